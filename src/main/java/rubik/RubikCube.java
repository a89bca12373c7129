/*
 * Models a size-by-size Rubik cube for M3G rendering, with each of the 6*size*size tiles kept as
 * its own four-vertex quad with its own vertex and normal arrays. Positions are byte coordinates:
 * the cube spans -size to size on each axis and each tile is two units wide. Turns come in through
 * scheduleRotation, either from two keypad keys read against the front face that RubikWorld
 * reports or directly as axis, quarter-turn count and slice; two turns of parallel slices can run
 * at once. Each render call first runs prepareMatrices to advance the active turns, then draws
 * turning tiles with a rotation matrix and the others only when their face is visible. When a turn
 * reaches its target, transposeTiles rewrites the moved tiles' vertices and normals so they are
 * static again, and the curface, currow and curcol tables it updates drive both slice membership
 * and isSolved.
 */
package rubik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
* Implements the actual cube as a 3D model.
*/
public class RubikCube
{
  /**
   * Face indices. Besides naming a side, they index app, mate and tex and the first dimension of
   * every per-tile array, and curface stores them. NONE is returned when no face or axis can be
   * determined.
   */
  public static final int NONE = -1;
  public static final int FRONT = 0;
  public static final int BACK = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;
  public static final int TOP = 4;
  public static final int BOTTOM = 5;
  
  /**
   * Rotation axes. They select the axis in prepareMatrices and index insbuf, which holds the
   * inside quad built for each axis.
   */
  public static final int VECTX = 0;
  public static final int VECTY = 1;
  public static final int VECTZ = 2;
  
  /**
   * Bit set of active turn slots: 1 means slot 1 turns, 2 means slot 2 turns, 3 means both.
   * Scheduling adds 1 or sets 3, and prepareMatrices subtracts 1 or 2 as each slot completes.
   */
  private int numRotations;
  /**
   * Axis shared by both slots. A second turn is accepted only on the same axis, so the two turning
   * slices are always parallel.
   */
  private int rotVector;
  /**
   * Angles in degrees. currAngle* is the angle reached so far and rotAngle* is the signed target,
   * a multiple of 90.
   */
  private int currAngle1, currAngle2, rotAngle1, rotAngle2;
  /**
   * rotRowCol* is the 1-based slice index along the rotation axis, counted from the negative end,
   * so 1 and size are the outer layers. rotSpeed* is the number of degrees added per rendered
   * frame.
   */
  private int rotRowCol1, rotRowCol2, rotSpeed1, rotSpeed2;
  /**
   * Tiles per edge, read once from RubikRMS. Every coordinate is stored as a byte in the range
   * -size to size.
   */
  private int size;
  /**
   * Texture coordinates shared by every tile buffer.
   */
  private VertexArray texarr;
  /**
   * Per-tile arrays indexed [starting side][col][row]. The first index never changes, so it also
   * picks the tile's color appearance, while positions and normals are rewritten as the tile
   * moves.
   */
  private VertexArray [][][] verarr;
  private VertexBuffer [][][] verbuf;
  private VertexArray [][][] norarr;
  /**
   * Where each tile is now: its current face and its 1-based slice indices, as computed by
   * getCurRow and getCurCol from its vertices.
   */
  private byte [][][] curface, currow, curcol;
  /**
   * Scratch space for one quad: 4 vertices of 3 bytes, reused for positions and normals.
   * VertexArray.set copies from it, so it may be overwritten right after each set.
   */
  private byte [] buffer = new byte[12];
  /**
   * Output of Transform.transform, four floats per vertex for four vertices.
   */
  private float [] floatbuf = new float[16];
  /**
   * One appearance per side, all sharing the PolygonMode poly.
   */
  private Appearance [] app = new Appearance[6];
  private Texture2D [] tex = new Texture2D[6];
  private Material [] mate = new Material[6];
  /**
   * rotMat1 and rotMat2 hold each slot's current rotation. tran stays the identity and is used for
   * tiles that are not turning.
   */
  private Transform rotMat1, rotMat2, tran;
  /**
   * A single four-vertex triangle strip, shared by every tile and by the inside quads.
   */
  private IndexBuffer inde;
  private PolygonMode poly;
  private RubikWorld world;
  /**
   * Inside quads indexed by axis. Each is a square through the cube's center, perpendicular to
   * that axis, drawn in flat black.
   */
  private VertexBuffer [] insbuf;
  private VertexArray [] insarr;
  private VertexArray [] insnor;
  private Appearance insapp = new Appearance();
  private Material insmat = new Material();
  private PolygonMode inspol = new PolygonMode();

  /**
  * Creates the cube's data structures.
  */
  public RubikCube(RubikWorld w)
  {
    int sd;
    Image [] img = new Image[6];
    Image2D [] img2d = new Image2D[6];

    world = w;
    // size must be known before any array is built, because prepareTiles and allocateInside size
    // everything from it.
    size = RubikRMS.getCubesize();
    
    poly = new PolygonMode();
    poly.setCulling(PolygonMode.CULL_FRONT);
    poly.setShading(PolygonMode.SHADE_SMOOTH);
    
    try
    {
      // Image order follows the face indices FRONT to BOTTOM, since the loop below uses img[sd]
      // for side sd.
      img[0] = Image.createImage("/red.png");
      img[1] = Image.createImage("/orange.png");
      img[2] = Image.createImage("/white.png");
      img[3] = Image.createImage("/yellow.png");
      img[4] = Image.createImage("/blue.png");
      img[5] = Image.createImage("/green.png");
    }
    catch (Exception ex) { ex.printStackTrace(); }

    // Builds one material, appearance and texture per side. Diffuse and specular use the same
    // color.
    for (sd = 0; sd <= 5; sd ++)
    {
      mate[sd] = new Material();
      switch (sd)
      {
        case FRONT: mate[sd].setColor(Material.DIFFUSE, 0xFFFF0000); mate[sd].setColor(Material.SPECULAR, 0xFFFF0000); break;
        case BACK: mate[sd].setColor(Material.DIFFUSE, 0xFFFF8600); mate[sd].setColor(Material.SPECULAR, 0xFFFF8600); break;
        case LEFT: mate[sd].setColor(Material.DIFFUSE, 0xFFFFFFFF); mate[sd].setColor(Material.SPECULAR, 0xFFFFFFFF); break;
        case RIGHT: mate[sd].setColor(Material.DIFFUSE, 0xFFFFFF00); mate[sd].setColor(Material.SPECULAR, 0xFFFFFF00); break;
        case TOP: mate[sd].setColor(Material.DIFFUSE, 0xFF0000FF); mate[sd].setColor(Material.SPECULAR, 0xFF0000FF); break;
        case BOTTOM: mate[sd].setColor(Material.DIFFUSE, 0xFF00FF00); mate[sd].setColor(Material.SPECULAR, 0xFF00FF00); break;
      }
      mate[sd].setShininess(50.0f);
  
      app[sd] = new Appearance();
      app[sd].setMaterial(mate[sd]);
      // All six appearances share poly, so its culling and smooth shading apply to every tile.
      app[sd].setPolygonMode(poly);
  
      img2d[sd] = new Image2D(Image2D.RGB, img[sd]);
      tex[sd] = new Texture2D(img2d[sd]);
      app[sd].setTexture(0, tex[sd]);
      // The local references are dropped once the texture has been built.
      img[sd] = null;
      img2d[sd] = null;
    }

    // One strip of four vertices starting at index 0, which draws the two triangles of a quad.
    int[] strip = { 4 };
    inde = new TriangleStripArray(0, strip);
    
    tran = new Transform();
    tran.setIdentity();
    
    rotMat1 = new Transform();
    rotMat1.setIdentity();
    
    rotMat2 = new Transform();
    rotMat2.setIdentity();
    
    // One texture coordinate per quad vertex, in the vertex order used for every tile.
    byte [] texCoords = { 
                                 0, 1,
                                 1, 1,
                                 0, 0,
                                 1, 0 };
    texarr = new VertexArray(4, 2, 1);
    texarr.set(0, 4, texCoords);
    
    numRotations = 0;
    
    // texarr and buffer must exist before these run, because prepareTiles binds texarr to every
    // tile buffer and both methods fill buffer.
    prepareTiles();
    allocateInside();
  } // RubikCube

  /**
  * Returns whether or not the cube is in solved state.
  *
  * @return True if all sides have a single color, False otherwise.
  */
  public boolean isSolved()
  {
    int sd, row, col;
    byte facecolor;
    
    // Tests each color by the face its tiles now lie on, not by where they sit on it. Only sides 0
    // to 4 are checked. Each face holds size*size tiles, so when five colors each fill a single
    // face, the last color's tiles occupy the remaining face.
    for (sd = 0; sd < 5; sd ++)
    {
      // Current face of the color's first tile. Every other tile of that color must lie on the
      // same face.
      facecolor = curface[sd][0][0];
      for (row = 0; row < size; row ++)
        for (col = 0; col < size; col ++)
          if (facecolor != curface[sd][col][row])
            return false;
    }
    
    return true;
  }

  /**
  * Returns the rotation state (0 none, 1 or 2 a single rotation, 3 both).
  *
  * @return The rotation state.
  */
  public int numRotations() { return numRotations; }

  /**
  * Schedules a rotation through key presses.
  *
  * @param prevkey The previous key pressed.
  * @param currkey The current key pressed.
  * @param speed The rotation speed (degrees per frame)
  */
  public void scheduleRotation(int prevkey, int currkey, int speed)
  {
    // Keys are read against the face now in front and its orientation, so the same keys turn
    // different slices as the view of the cube changes.
    int face = world.getFrontFace();
    int orie = world.getFaceOrientation(face);

    int prevx = getX(orie, prevkey);
    int prevy = getY(orie, prevkey);
    int currx = getX(orie, currkey);
    int curry = getY(orie, currkey);

    // Example with orientation 0 and size 3 on FRONT: keys 1 then 3 give (1,1) and (3,1). That
    // yields axis VECTY, angle 90*(3-1) = 180, and slice 3 - 1 + 1 = 3, the top layer.
    int tmpRotVector = getRotVector(face, prevx, prevy, currx, curry);
    int tmpRotAngle = getRotAngle(face, prevx, prevy, currx, curry);
    int tmpRotRowCol = getRotRowCol(face, prevx, prevy, currx, curry);

    if (tmpRotVector != NONE)
    {
      // Slot 1 is free when nothing turns, or when only slot 2 turns and the new turn shares its
      // axis with another slice. numRotations++ turns 0 into 1 and 2 into 3.
      if ((numRotations == 0) ||
          ((numRotations == 2) && (tmpRotVector == rotVector) && (tmpRotRowCol != rotRowCol2)))
      {
        rotVector = tmpRotVector;
        rotAngle1 = tmpRotAngle;
        rotRowCol1 = tmpRotRowCol;
        rotSpeed1 = speed;
        currAngle1 = 0;
        numRotations ++;
      }
      
      else if ((numRotations == 1) && (tmpRotVector == rotVector) && (tmpRotRowCol != rotRowCol1))
      {
        // Slot 2 is filled only while slot 1 alone turns, on the same axis and another slice. Any
        // other request, including one made while both slots turn, is dropped.
        rotAngle2 = tmpRotAngle;
        rotRowCol2 = tmpRotRowCol;
        rotSpeed2 = speed;
        currAngle2 = 0;
        numRotations = 3;
      }
    }
  } // scheduleRotation

  /**
  * Sets a rotation directly into the data structes.
  *
  * @param rotV The rotation vector (X, Y or Z).
  * @param rotA The rotation angle (0, 1, 2, 3 for 0, 90, 180, 270 degrees).
  * @param rotRC The rotation row or column.
  * @param rotS The rotation speed.
  */
  public void scheduleRotation(int rotV, int rotA, int rotRC, int rotS)
  {
    // A count of 0 turns nothing. A slot with a zero target would never complete.
    if (rotA == 0)
      return;

    // Same slot rules as the key version. rotA counts quarter turns, so rotA = -1 gives a target
    // of -90 and rotA = 3 gives 270.
    if ((numRotations == 0) ||
        ((numRotations == 2) && (rotV == rotVector) && (rotRC != rotRowCol2)))
    {
      rotVector = rotV;
      rotAngle1 = rotA * 90;
      rotRowCol1 = rotRC;
      rotSpeed1 = rotS;
      currAngle1 = 0;
      numRotations ++;
    }
    
    else if ((numRotations == 1) && (rotV == rotVector) && (rotRC != rotRowCol1))
    {
      rotAngle2 = rotA * 90;
      rotRowCol2 = rotRC;
      rotSpeed2 = rotS;
      currAngle2 = 0;
      numRotations = 3;
    }
  } // scheduleRotation

  /**
  * Returns whether or not the current keypress would cause a legal rotation.
  *
  * @param prevkey The previous key pressed.
  * @param currkey The current key pressed.
  * @return True if the cube can schedule this rotation, False otherwise.
  */
  public boolean readyToScheduleDigit(int prevkey, int currkey)
  {
    int face = world.getFrontFace();
    int orie = world.getFaceOrientation(face);

    int prevx = getX(orie, prevkey);
    int prevy = getY(orie, prevkey);
    int currx = getX(orie, currkey);
    int curry = getY(orie, currkey);

    // The angle is not needed to decide legality. getRotVector may return NONE here, and with
    // nothing turning the result is true whatever the keys.
    int rotV = getRotVector(face, prevx, prevy, currx, curry);
    int rotRC = getRotRowCol(face, prevx, prevy, currx, curry);
  
    // Mirrors the slot tests of scheduleRotation. With both slots busy (3) the result is always
    // false.
    if ((numRotations == 0) ||
        ((numRotations == 1) && (rotVector == rotV) && (rotRowCol1 != rotRC)) ||
        ((numRotations == 2) && (rotVector == rotV) && (rotRowCol2 != rotRC)))
      return true;
    
    else
      return false;
  } // readyToScheduleDigit

  /**
  * Returns whether or not this rotation would be legal.
  *
  * @param rotV The rotation vector (X, Y or Z).
  * @param rotRC The rotation row or column.
  * @return True if it is legal to schedule a rotation at this time.
  */
  public boolean readyToSchedule(int rotV, int rotRC)
  {
    // These are the same conditions the direct scheduleRotation accepts, so a true result means
    // that call will take the turn, provided rotA is not zero.
    if ((numRotations == 0) ||
        ((numRotations == 1) && (rotVector == rotV) && (rotRowCol1 != rotRC)) ||
        ((numRotations == 2) && (rotVector == rotV) && (rotRowCol2 != rotRC)))
      return true;
    else
      return false;
  } // readyToSchedule

  /**
  * Aborts the current rotation(s) by ending them at the next quarter turn.
  */
  public void abortRotation()
  {
    // The target becomes the next multiple of 90 in the direction of travel: 130 gives 90 + 90 =
    // 180, -130 gives -90 - 90 = -180, and exactly 90 gives 180. At 0 the target becomes -90. A
    // target of 270 reached only to 100 now stops at 180; prepareMatrices then finishes the turn
    // there.
    if ((numRotations == 1) || (numRotations == 3))
      rotAngle1 = (currAngle1 - (currAngle1 % 90)) + ((currAngle1 > 0) ? 90 : -90);
    if ((numRotations == 2) || (numRotations == 3))
      rotAngle2 = (currAngle2 - (currAngle2 % 90)) + ((currAngle2 > 0) ? 90 : -90);
  }

  /**
  * Renders the Rubik cube on scene.
  *
  * @param g The graphics object to use for rendering.
  */
  public void render(Graphics3D g)
  {
    int row, col, sd;
    
    // Must run first. It advances the angles and may complete a turn, transposing tiles and
    // lowering numRotations before anything is drawn this frame.
    if (numRotations > 0)
      prepareMatrices();

    // Tiles are drawn with app[sd] from their starting side, so each tile keeps its color wherever
    // it moves.
    for (row = 0; row < size; row ++)
      for (col = 0; col < size; col ++)
        for (sd = 0; sd <= 5; sd ++)
          if (numRotations == 0)
          {
            // With nothing turning, tiles on hidden faces are skipped.
            if (world.faceIsVisible(curface[sd][col][row]))
              g.render(verbuf[sd][col][row], inde, app[sd], tran);
          }
          
          else if ((numRotations == 1) || (numRotations == 2))
          { // only one rotation is taking place; use it if required, but check visibility for others
            // The active slot is 1 when numRotations is 1, and 2 otherwise. Tiles in the turning
            // slice are drawn whatever their face's visibility, since the turn can swing them into
            // view.
            boolean belongs = tileBelongsToRotation(
              curface[sd][col][row], curcol[sd][col][row], currow[sd][col][row],
              rotVector, (numRotations == 1) ? rotRowCol1 : rotRowCol2);
            
              if (belongs)
                g.render(verbuf[sd][col][row], inde, app[sd], (numRotations == 1) ? rotMat1 : rotMat2);
              else
            {
                if (world.faceIsVisible(curface[sd][col][row]))
                g.render(verbuf[sd][col][row], inde, app[sd], tran);
            }
          }
          else
          { // two rotations are taking place; use the matching matrix, check visibility for others
            // Slot 1 is tested first. A tile cannot belong to both, because the two slots use
            // different slices on one axis.
            byte f = curface[sd][col][row];
            byte c = curcol[sd][col][row];
            byte r = currow[sd][col][row];
            boolean belongs1 = tileBelongsToRotation(f, c, r, rotVector, rotRowCol1);
            boolean belongs2 = tileBelongsToRotation(f, c, r, rotVector, rotRowCol2);
            if (belongs1)
              g.render(verbuf[sd][col][row], inde, app[sd], rotMat1);
            
            else if (belongs2)
              g.render(verbuf[sd][col][row], inde, app[sd], rotMat2);
            
            else if (world.faceIsVisible(f))
              g.render(verbuf[sd][col][row], inde, app[sd], tran);
          }

    // The inside quad is drawn only for sizes 3 and 4, and only when the turning slice is not an
    // outer one (1 or size); it turns with that slot's matrix. When both slots turn inner slices,
    // the same quad is drawn twice with the two matrices.
    if ((size == 3) || (size == 4))
    { // render inside tiles, if applicable
      if (((numRotations == 1) || (numRotations == 3)) && (rotRowCol1 != 1) && (rotRowCol1 != size))
        g.render(insbuf[rotVector], inde, insapp, rotMat1);

      if (((numRotations == 2) || (numRotations == 3)) && (rotRowCol2 != 1) && (rotRowCol2 != size))
        g.render(insbuf[rotVector], inde, insapp, rotMat2);
    }
  } // render

  /**
  * Prepares the needed rotation matrix/matrices.
  */
  private void prepareMatrices()
  {
    // Advances the angle toward the target by the slot's speed and clamps it so it lands exactly.
    // A target of 90 at speed 20 gives 20, 40, 60, 80 and then 90 instead of 100.
    if ((numRotations == 1) || (numRotations == 3))
    {
      if (rotAngle1 < 0)
      {
        currAngle1 -= rotSpeed1;
        if (currAngle1 < rotAngle1)
          currAngle1 = rotAngle1;
      }
      else
      {
        currAngle1 += rotSpeed1;
        if (currAngle1 > rotAngle1)
          currAngle1 = rotAngle1;
      }

      // The matrix is rebuilt from the identity every frame. It rotates about an axis through the
      // origin, which is the cube's center; % 360 keeps the angle within one turn, since targets
      // reach 270.
      rotMat1.setIdentity();
      switch (rotVector)
      {
        case VECTX: rotMat1.postRotate(currAngle1 % 360, 1, 0, 0); break;
        case VECTY: rotMat1.postRotate(currAngle1 % 360, 0, 1, 0); break;
        case VECTZ: rotMat1.postRotate(currAngle1 % 360, 0, 0, 1); break;
      }
    }

    if ((numRotations == 2) || (numRotations == 3))
    {
      if (rotAngle2 < 0)
      {
        currAngle2 -= rotSpeed2;
        if (currAngle2 < rotAngle2)
          currAngle2 = rotAngle2;
      }
      else
      {
        currAngle2 += rotSpeed2;
        if (currAngle2 > rotAngle2)
          currAngle2 = rotAngle2;
      }

      rotMat2.setIdentity();
      switch (rotVector)
      {
        case VECTX: rotMat2.postRotate(currAngle2 % 360, 1, 0, 0); break;
        case VECTY: rotMat2.postRotate(currAngle2 % 360, 0, 1, 0); break;
        case VECTZ: rotMat2.postRotate(currAngle2 % 360, 0, 0, 1); break;
      }
    }

    // Completion is tested after the matrix has been built for the final angle, because
    // transposeTiles moves vertices through that matrix. Resetting currAngle to 0 keeps this test
    // false on later frames for a finished slot, and a target still at its initial 0 never
    // triggers it.
    if (((rotAngle1 > 0) && (currAngle1 >= rotAngle1)) ||
        ((rotAngle1 < 0) && (currAngle1 <= rotAngle1)))
    {
      currAngle1 = 0;
      transposeTiles(1);
      numRotations --;
    }

    // Both slots may finish in one frame, taking numRotations from 3 to 0. Transposing slot 1
    // first does not change slot 2's membership, because a turn about the axis keeps each tile's
    // slice index along that axis.
    if (((rotAngle2 > 0) && (currAngle2 >= rotAngle2)) ||
        ((rotAngle2 < 0) && (currAngle2 <= rotAngle2)))
    {
      currAngle2 = 0;
      transposeTiles(2);
      numRotations -= 2;
    }
  } // prepareMatrices

  /**
  * Creates a Normal vector array for one of the cube's sides.
  *
  * @param sd The side to create normal vector array for.
  * @param buf Buffer to store the normals in.
  */
  private void generateNormalBuffer(int sd, byte [] buf)
  {
    // Each vertex normal points outward at full length (127) along the face's axis and leans ±70
    // toward that vertex's own corner, so smooth shading varies across a tile. The vertex order
    // matches the position order used for that face in initializeVertexData and transposeTiles.
    final byte PLUS = 70;
    final byte MINU = -70;

    switch (sd)
    {
      case FRONT: buf[0] = MINU; buf[1] = PLUS; buf[2] = 127;
      buf[3] = PLUS; buf[4] = PLUS; buf[5] = 127;
      buf[6] = MINU; buf[7] = MINU; buf[8] = 127;
      buf[9] = PLUS; buf[10] = MINU; buf[11] = 127;
      break;

      case BACK: buf[0] = PLUS; buf[1] = PLUS; buf[2] = -127;
      buf[3] = MINU; buf[4] = PLUS; buf[5] = -127;
      buf[6] = PLUS; buf[7] = MINU; buf[8] = -127;
      buf[9] = MINU; buf[10] = MINU; buf[11] = -127;
      break;

      case LEFT: buf[0] = -127; buf[1] = PLUS; buf[2] = MINU;
      buf[3] = -127; buf[4] = PLUS; buf[5] = PLUS;
      buf[6] = -127; buf[7] = MINU; buf[8] = MINU;
      buf[9] = -127; buf[10] = MINU; buf[11] = PLUS;
      break;

      case RIGHT: buf[0] = 127; buf[1] = PLUS; buf[2] = PLUS;
      buf[3] = 127; buf[4] = PLUS; buf[5] = MINU;
      buf[6] = 127; buf[7] = MINU; buf[8] = PLUS;
      buf[9] = 127; buf[10] = MINU; buf[11] = MINU;
      break;

      case TOP: buf[0] = MINU; buf[1] = 127; buf[2] = MINU;
      buf[3] = PLUS; buf[4] = 127; buf[5] = MINU;
      buf[6] = MINU; buf[7] = 127; buf[8] = PLUS;
      buf[9] = PLUS; buf[10] = 127; buf[11] = PLUS;
      break;

      case BOTTOM: buf[0] = MINU; buf[1] = -127; buf[2] = PLUS;
      buf[3] = PLUS; buf[4] = -127; buf[5] = PLUS;
      buf[6] = MINU; buf[7] = -127; buf[8] = MINU;
      buf[9] = PLUS; buf[10] = -127; buf[11] = MINU;
      break;
    }
  } // generateNormalBuffer

  /**
  * Allocates the inside cube tiles (required for 3 by 3 cube and 4 by 4 cube).
  */
  private void allocateInside()
  {
    int i;

    // No culling, so the inside quad shows from both sides. Diffuse, specular and ambient are all
    // black.
    inspol.setCulling(PolygonMode.CULL_NONE);
    inspol.setShading(PolygonMode.SHADE_FLAT);
    insmat.setColor(Material.DIFFUSE, 0xFF000000);
    insmat.setColor(Material.SPECULAR, 0xFF000000);
    insmat.setColor(Material.AMBIENT, 0xFF000000);
    
    insapp.setMaterial(insmat);
    insapp.setPolygonMode(inspol);

    insbuf = new VertexBuffer[3];
    insarr = new VertexArray[3];
    insnor = new VertexArray[3];
    
    // For each axis, every vertex gets a normal along that axis, and the quad is a square in the
    // plane through the origin spanning -size to size on the other two axes.
    for (i = 0; i <= 2; i ++)
    {
      insnor[i] = new VertexArray(4, 3, 1);
      insarr[i] = new VertexArray(4, 3, 1);
      insbuf[i] = new VertexBuffer();
      
      switch (i)
      {
        case VECTX:
          buffer[0] = 127;
          buffer[1] = 0;
          buffer[2] = 0;
          buffer[3] = 127;
          buffer[4] = 0;
          buffer[5] = 0;
          buffer[6] = 127;
          buffer[7] = 0;
          buffer[8] = 0;
          buffer[9] = 127;
          buffer[10] = 0;
          buffer[11] = 0;
          break;

        case VECTY:
          buffer[0] = 0;
          buffer[1] = 127;
          buffer[2] = 0;
          buffer[3] = 0;
          buffer[4] = 127;
          buffer[5] = 0;
          buffer[6] = 0;
          buffer[7] = 127;
          buffer[8] = 0;
          buffer[9] = 0;
          buffer[10] = 127;
          buffer[11] = 0;
          break;

        case VECTZ:
          buffer[0] = 0;
          buffer[1] = 0;
          buffer[2] = 127;
          buffer[3] = 0;
          buffer[4] = 0;
          buffer[5] = 127;
          buffer[6] = 0;
          buffer[7] = 0;
          buffer[8] = 127;
          buffer[9] = 0;
          buffer[10] = 0;
          buffer[11] = 127;
          break;
      } // switch

      // set copies the normals, so buffer can be refilled with positions next.
      insnor[i].set(0, 4, buffer);

      switch (i)
      {
        case VECTX:
          buffer[0] = 0;
          buffer[1] = (byte) size;
          buffer[2] = (byte) size;
          buffer[3] = 0;
          buffer[4] = (byte) size;
          buffer[5] = (byte) (-size);
          buffer[6] = 0;
          buffer[7] = (byte) (-size);
          buffer[8] = (byte) size;
          buffer[9] = 0;
          buffer[10] = (byte) (-size);
          buffer[11] = (byte) (-size);
          break;

        case VECTY:
          buffer[0] = (byte) (-size);
          buffer[1] = 0;
          buffer[2] = (byte) size;
          buffer[3] = (byte) (-size);
          buffer[4] = 0;
          buffer[5] = (byte) (-size);
          buffer[6] = (byte) size;
          buffer[7] = 0;
          buffer[8] = (byte) size;
          buffer[9] = (byte) size;
          buffer[10] = 0;
          buffer[11] = (byte) (-size);
          break;

        case VECTZ:
          buffer[0] = (byte) (-size);
          buffer[1] = (byte) size;
          buffer[2] = 0;
          buffer[3] = (byte) size;
          buffer[4] = (byte) size;
          buffer[5] = 0;
          buffer[6] = (byte) (-size);
          buffer[7] = (byte) (-size);
          buffer[8] = 0;
          buffer[9] = (byte) size;
          buffer[10] = (byte) (-size);
          buffer[11] = 0;
          break;
      } // switch

      insarr[i].set(0, 4, buffer);
      insbuf[i].setPositions(insarr[i], 1.0f, null);
      insbuf[i].setNormals(insnor[i]);
    } // for i
  } // allocateInside

  /**
  * Used to create all necessary buffers; calls <code>initializeVertexData()</code>
  * to initialize them.
  */
  private void prepareTiles()
  {
    int row, col, sd;
    
    // Each tile gets its own normal array, because transposeTiles rewrites a tile's normals when
    // it moves to another face. Tiles of one side start with identical normals.
    norarr = new VertexArray[6][size][size];
    for (sd = 0; sd <= 5; sd ++)
    {
      generateNormalBuffer(sd, buffer);
      
      for (row = 0; row < size; row ++)
        for (col = 0; col < size; col ++)
        {
          norarr[sd][col][row] = new VertexArray(4, 3, 1);
          norarr[sd][col][row].set(0, 4, buffer);
        }
    }
    
    verarr = new VertexArray[6][size][size];
    verbuf = new VertexBuffer[6][size][size];

    curface = new byte[6][size][size];
    currow = new byte[6][size][size];
    curcol = new byte[6][size][size];

    for (row = 0; row < size; row ++)
      for (col = 0; col < size; col ++)
        for (sd = 0; sd <= 5; sd ++)
        {
          verarr[sd][col][row] = new VertexArray(4, 3, 1);
          verbuf[sd][col][row] = new VertexBuffer();
        }

    // Fills verarr and the tracking tables, which must be allocated above before this call.
    initializeVertexData();
    
    for (row = 0; row < size; row ++)
      for (col = 0; col < size; col ++)
        for (sd = 0; sd <= 5; sd ++)
        {
          // The buffers keep references to these arrays, so later set calls in transposeTiles and
          // initializeVertexData change what is drawn without rebinding.
          verbuf[sd][col][row].setPositions(verarr[sd][col][row], 1.0f, null);
          verbuf[sd][col][row].setNormals(norarr[sd][col][row]);
          verbuf[sd][col][row].setTexCoords(0, texarr, 1.0f, null);
        }
  } // prepareTiles

  /**
  * Resets each tile's normals to those of its starting side, as prepareTiles first set them.
  */
  public void initializeNormals()
  {
    int row, col, sd;

    for (sd = 0; sd <= 5; sd ++)
    {
      // Every tile in [sd] gets side sd's normals again, whatever face it sits on now. Positions
      // are not touched here.
      generateNormalBuffer(sd, buffer);
      for (row = 0; row < size; row ++)
        for (col = 0; col < size; col ++)
          norarr[sd][col][row].set(0, 4, buffer);
    }
  } // initializeNormals

  /**
  * Initializes the vertex buffers for each tile of the cube.
  */
  public void initializeVertexData()
  {
    byte minx, maxx, miny, maxy, minz, maxz;
    int row, col, x, y, z;

    // Rebuilds every tile at its starting place and resets its tracking entries, refilling the
    // existing arrays rather than replacing them. Tile centers are 2 units apart: on the front
    // face x = 2*col - size + 1, so size 3 gives -2, 0 and 2, and each tile spans one unit either
    // side of its center.
    for (row = 0; row < size; row ++)
      for (col = 0; col < size; col ++)
      {
        // front face tile, lying in the plane z = size

        x = 2 * col - size + 1;
        // Row 0 is the highest, at y = size - 1. getCurRow counts from the negative end, so row 0
        // is stored as currow = size.
        y = size - 1 - 2 * row;
        z = size;
        
        minx = (byte) (x - 1);
        maxx = (byte) (x + 1);
        maxy = (byte) (y + 1);
        miny = (byte) (y - 1);
        minz = maxz = (byte) z;
        
        // Vertices are written top-left, top-right, bottom-left, bottom-right. The first and last
        // are diagonal corners, which getFace, getCurFace, getCurRow and getCurCol rely on.
        buffer[0] = minx; buffer[1] = maxy; buffer[2] = minz;
        buffer[3] = maxx; buffer[4] = maxy; buffer[5] = minz;
        buffer[6] = minx; buffer[7] = miny; buffer[8] = maxz;
        buffer[9] = maxx; buffer[10] = miny; buffer[11] = maxz;

        verarr[FRONT][col][row].set(0, 4, buffer);
        curface[FRONT][col][row] = FRONT;
        // Example for size 3, col 0, row 0: x runs from -3 to -1 and y from 1 to 3. That gives
        // curcol (-3 - 1 + 8) / 4 = 1 and currow (3 + 1 + 8) / 4 = 3.
        currow[FRONT][col][row] = (byte) getCurRow(buffer);
        curcol[FRONT][col][row] = (byte) getCurCol(buffer);

        // back face tile, lying in the plane z = -size

        x = size - 1 - 2 * col;
        // Back columns count from positive x, so col 0 sits at x = size - 1 and its first vertex
        // takes maxx.
        y = size - 1 - 2 * row;
        z = -size;

        maxx = (byte) (x + 1);
        minx = (byte) (x - 1);
        maxy = (byte) (y + 1);
        miny = (byte) (y - 1);
        minz = maxz = (byte) z;

        buffer[0] = maxx; buffer[1] = maxy; buffer[2] = minz;
        buffer[3] = minx; buffer[4] = maxy; buffer[5] = minz;
        buffer[6] = maxx; buffer[7] = miny; buffer[8] = minz;
        buffer[9] = minx; buffer[10] = miny; buffer[11] = minz;

        verarr[BACK][col][row].set(0, 4, buffer);
        curface[BACK][col][row] = BACK;
        currow[BACK][col][row] = (byte) getCurRow(buffer);
        curcol[BACK][col][row] = (byte) getCurCol(buffer);

        // left face tile, lying in the plane x = -size

        x = -size;
        // Left columns run along z from the negative end; right columns start from the positive
        // end.
        y = size - 1 - 2 * row;
        z = 2 * col - size + 1;

        minx = maxx = (byte) x;
        maxy = (byte) (y + 1);
        miny = (byte) (y - 1);
        minz = (byte) (z - 1);
        maxz = (byte) (z + 1);

        buffer[0] = minx; buffer[1] = maxy; buffer[2] = minz;
        buffer[3] = minx; buffer[4] = maxy; buffer[5] = maxz;
        buffer[6] = minx; buffer[7] = miny; buffer[8] = minz;
        buffer[9] = minx; buffer[10] = miny; buffer[11] = maxz;

        verarr[LEFT][col][row].set(0, 4, buffer);
        curface[LEFT][col][row] = LEFT;
        currow[LEFT][col][row] = (byte) getCurRow(buffer);
        curcol[LEFT][col][row] = (byte) getCurCol(buffer);

        // right face tile, lying in the plane x = size

        x = size;
        y = size - 1 - 2 * row;
        z = size - 1 - 2 * col;

        minx = maxx = (byte) x;
        maxy = (byte) (y + 1);
        miny = (byte) (y - 1);
        maxz = (byte) (z + 1);
        minz = (byte) (z - 1);

        buffer[0] = minx; buffer[1] = maxy; buffer[2] = maxz;
        buffer[3] = minx; buffer[4] = maxy; buffer[5] = minz;
        buffer[6] = minx; buffer[7] = miny; buffer[8] = maxz;
        buffer[9] = minx; buffer[10] = miny; buffer[11] = minz;

        verarr[RIGHT][col][row].set(0, 4, buffer);
        curface[RIGHT][col][row] = RIGHT;
        currow[RIGHT][col][row] = (byte) getCurRow(buffer);
        curcol[RIGHT][col][row] = (byte) getCurCol(buffer);

        // top face tile, lying in the plane y = size

        x = 2 * col - size + 1;
        // Top rows run along z from the negative end; bottom rows start from the positive end.
        y = size;
        z = 2 * row - size + 1;

        minx = (byte) (x - 1);
        maxx = (byte) (x + 1);
        maxy = miny = (byte) y;
        minz = (byte) (z - 1);
        maxz = (byte) (z + 1);

        buffer[0] = minx; buffer[1] = maxy; buffer[2] = minz;
        buffer[3] = maxx; buffer[4] = maxy; buffer[5] = minz;
        buffer[6] = minx; buffer[7] = miny; buffer[8] = maxz;
        buffer[9] = maxx; buffer[10] = miny; buffer[11] = maxz;

        verarr[TOP][col][row].set(0, 4, buffer);
        curface[TOP][col][row] = TOP;
        currow[TOP][col][row] = (byte) getCurRow(buffer);
        curcol[TOP][col][row] = (byte) getCurCol(buffer);

        // bottom face tile, lying in the plane y = -size

        x = 2 * col - size + 1;
        y = -size;
        z = size - 1 - 2 * row;

        minx = (byte) (x - 1);
        maxx = (byte) (x + 1);
        maxy = miny = (byte) y;
        maxz = (byte) (z + 1);
        minz = (byte) (z - 1);

        buffer[0] = minx; buffer[1] = maxy; buffer[2] = maxz;
        buffer[3] = maxx; buffer[4] = maxy; buffer[5] = maxz;
        buffer[6] = minx; buffer[7] = miny; buffer[8] = minz;
        buffer[9] = maxx; buffer[10] = miny; buffer[11] = minz;

        verarr[BOTTOM][col][row].set(0, 4, buffer);
        curface[BOTTOM][col][row] = BOTTOM;
        currow[BOTTOM][col][row] = (byte) getCurRow(buffer);
        curcol[BOTTOM][col][row] = (byte) getCurCol(buffer);
      }
  } // initializeVertexData

  /**
  * Transposes tiles after a rotation is accomplished.
  *
  * @param rotNum The rotation number being carried out (1 or 2).
  */
  private void transposeTiles(int rotNum)
  {
    // Uses the matrix that prepareMatrices has just built for this slot's final angle.
    Transform mat = (rotNum == 1) ? rotMat1 : rotMat2;
    int row, col, sd, newface;
    byte minx, maxx, miny, maxy, minz, maxz, x1, x2, x3, x4, y1, y2, y3, y4, z1, z2, z3, z4;

    for (row = 0; row < size; row ++)
      for (col = 0; col < size; col ++)
        for (sd = 0; sd <= 5; sd ++)
        {
          // Membership is read from each tile's place before this turn. Only tiles that move have
          // their tracking entries updated below.
          boolean belongs = tileBelongsToRotation(
            curface[sd][col][row], curcol[sd][col][row], currow[sd][col][row],
            rotVector, (rotNum == 1) ? rotRowCol1 : rotRowCol2);
          if (belongs)
          {
            
            // With W true, each vertex contributes x, y, z and w, so x values are at 0, 4, 8 and
            // 12, y at 1, 5, 9 and 13, and z at 2, 6, 10 and 14.
            mat.transform(verarr[sd][col][row], floatbuf, true);
            
            // Casting a float to byte drops the fraction toward zero, so 0.5 is added or
            // subtracted by sign to round to the nearest integer. A rotated 3 that comes out as
            // 2.9999 becomes 3, and -0.9998 becomes -1.
            x1 = (floatbuf[0] > 0) ? (byte) (floatbuf[0] + 0.5f) : (byte) (floatbuf[0] - 0.5f);
            x2 = (floatbuf[4] > 0) ? (byte) (floatbuf[4] + 0.5f) : (byte) (floatbuf[4] - 0.5f);
            x3 = (floatbuf[8] > 0) ? (byte) (floatbuf[8] + 0.5f) : (byte) (floatbuf[8] - 0.5f);
            x4 = (floatbuf[12] > 0) ? (byte) (floatbuf[12] + 0.5f) : (byte) (floatbuf[12] - 0.5f);
                  
            y1 = (floatbuf[1] > 0) ? (byte) (floatbuf[1] + 0.5f) : (byte) (floatbuf[1] - 0.5f);
            y2 = (floatbuf[5] > 0) ? (byte) (floatbuf[5] + 0.5f) : (byte) (floatbuf[5] - 0.5f);
            y3 = (floatbuf[9] > 0) ? (byte) (floatbuf[9] + 0.5f) : (byte) (floatbuf[9] - 0.5f);
            y4 = (floatbuf[13] > 0) ? (byte) (floatbuf[13] + 0.5f) : (byte) (floatbuf[13] - 0.5f);

            z1 = (floatbuf[2] > 0) ? (byte) (floatbuf[2] + 0.5f) : (byte) (floatbuf[2] - 0.5f);
            z2 = (floatbuf[6] > 0) ? (byte) (floatbuf[6] + 0.5f) : (byte) (floatbuf[6] - 0.5f);
            z3 = (floatbuf[10] > 0) ? (byte) (floatbuf[10] + 0.5f) : (byte) (floatbuf[10] - 0.5f);
            z4 = (floatbuf[14] > 0) ? (byte) (floatbuf[14] + 0.5f) : (byte) (floatbuf[14] - 0.5f);

            // The first and last vertices are diagonal corners, so they agree only on the
            // coordinate along the face's normal, and that coordinate names the new face.
            newface = getFace(x1, y1, z1, x4, y4, z4);        
            // The quad is rebuilt from its bounds in the layout initializeVertexData uses for that
            // face, so its vertex order, winding and texture coordinates match those of a tile
            // that started there.
            minx = min(x1, x2, x3, x4);
            maxx = max(x1, x2, x3, x4);
            miny = min(y1, y2, y3, y4);
            maxy = max(y1, y2, y3, y4);
            minz = min(z1, z2, z3, z4);
            maxz = max(z1, z2, z3, z4);

            switch (newface)
            {
              case FRONT:
                buffer[0] = minx;
                buffer[1] = maxy;
                buffer[2] = minz;
                buffer[3] = maxx;
                buffer[4] = maxy;
                buffer[5] = minz;
                buffer[6] = minx;
                buffer[7] = miny;
                buffer[8] = minz;
                buffer[9] = maxx;
                buffer[10] = miny;
                buffer[11] = minz;
                break;

              case BACK:
                buffer[0] = maxx;
                buffer[1] = maxy;
                buffer[2] = minz;
                buffer[3] = minx;
                buffer[4] = maxy;
                buffer[5] = minz;
                buffer[6] = maxx;
                buffer[7] = miny;
                buffer[8] = minz;
                buffer[9] = minx;
                buffer[10] = miny;
                buffer[11] = minz;
                break;

              case LEFT:
                buffer[0] = minx;
                buffer[1] = maxy;
                buffer[2] = minz;
                buffer[3] = minx;
                buffer[4] = maxy;
                buffer[5] = maxz;
                buffer[6] = minx;
                buffer[7] = miny;
                buffer[8] = minz;
                buffer[9] = minx;
                buffer[10] = miny;
                buffer[11] = maxz;
                break;

              case RIGHT:
                buffer[0] = minx;
                buffer[1] = maxy;
                buffer[2] = maxz;
                buffer[3] = minx;
                buffer[4] = maxy;
                buffer[5] = minz;
                buffer[6] = minx;
                buffer[7] = miny;
                buffer[8] = maxz;
                buffer[9] = minx;
                buffer[10] = miny;
                buffer[11] = minz;
                break;

              case TOP:
                buffer[0] = minx;
                buffer[1] = miny;
                buffer[2] = minz;
                buffer[3] = maxx;
                buffer[4] = miny;
                buffer[5] = minz;
                buffer[6] = minx;
                buffer[7] = miny;
                buffer[8] = maxz;
                buffer[9] = maxx;
                buffer[10] = miny;
                buffer[11] = maxz;
                break;

              case BOTTOM:
                buffer[0] = minx;
                buffer[1] = miny;
                buffer[2] = maxz;
                buffer[3] = maxx;
                buffer[4] = miny;
                buffer[5] = maxz;
                buffer[6] = minx;
                buffer[7] = miny;
                buffer[8] = minz;
                buffer[9] = maxx;
                buffer[10] = miny;
                buffer[11] = minz;
                break;
            }

            // Tracking is updated from the rebuilt quad, and positions are stored, before buffer
            // is reused for the normals.
            curface[sd][col][row] = getCurFace(buffer);
            currow[sd][col][row] = (byte) getCurRow(buffer);
            curcol[sd][col][row] = (byte) getCurCol(buffer);            
            verarr[sd][col][row].set(0, 4, buffer);
            
            // Normals follow the new face. getFace returns NONE when no coordinate matched.
            if (newface >= 0 && newface <= 5)
            {
              generateNormalBuffer(newface, buffer);
              norarr[sd][col][row].set(0, 4, buffer);
            }
            else
              System.out.println("ERROR transposing tiles!");
          }
        }
  } // transposeTiles

  /**
  * Returns the proper X coordinate according to key pressed.
  *
  * @param orie Face's orientation (0, 90, 180 or 270 degrees).
  * @param key The key pressed.
  * @return X coordinate for the key pressed.
  */
  private int getX(int orie, int key)
  {
    // Maps a keypad key to a 1-based grid column on the front face. With orie 0, keys 1, 2 and 3
    // give columns 1, 2 and 3; orie 1 to 3 turn this grid and count from size instead. For size 2,
    // keys 3, 6, 7, 8 and 9 give -1, and keys outside 1 to 9 give 0. For size 4 only three columns
    // are reachable: 1 to 3 at orie 0, size down to size - 2 at orie 2.
    switch (key)
    {
      case Canvas.KEY_NUM1:
        if (orie == 0) return 1;
        if (orie == 1) return size;
        if (orie == 2) return size;
        if (orie == 3) return 1;
        break;

      case Canvas.KEY_NUM2:
        if (orie == 0) return 2;
        if (orie == 1) return size;
        if (orie == 2) return size - 1;
        if (orie == 3) return 1;
        break;

      case Canvas.KEY_NUM3:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return size;
        if (orie == 2) return size - 2;
        if (orie == 3) return 1;
        break;

      case Canvas.KEY_NUM4:
        if (orie == 0) return 1;
        if (orie == 1) return size - 1;
        if (orie == 2) return size;
        if (orie == 3) return 2;
        break;

      case Canvas.KEY_NUM5:
        if (orie == 0) return 2;
        if (orie == 1) return size - 1;
        if (orie == 2) return size - 1;
        if (orie == 3) return 2;
        break;

      case Canvas.KEY_NUM6:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return size - 1;
        if (orie == 2) return size - 2;
        if (orie == 3) return 2;
        break;

      case Canvas.KEY_NUM7:
        if (size < 3) return -1;
        if (orie == 0) return 1;
        if (orie == 1) return size - 2;
        if (orie == 2) return size;
        if (orie == 3) return 3;
        break;

      case Canvas.KEY_NUM8:
        if (size < 3) return -1;
        if (orie == 0) return 2;
        if (orie == 1) return size - 2;
        if (orie == 2) return size - 1;
        if (orie == 3) return 3;
        break;

      case Canvas.KEY_NUM9:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return size - 2;
        if (orie == 2) return size - 2;
        if (orie == 3) return 3;
        break;
    }

    return 0;
  } // getX

  /**
  * Returns the proper Y coordinate according to key pressed.
  *
  * @param orie Face's orientation (0, 90, 180 or 270 degrees).
  * @param key The key pressed.
  * @return Y coordinate for the key pressed.
  */
  private int getY(int orie, int key)
  {
    // Row counterpart of getX, with the same orientations and the same -1 and 0 results. With orie
    // 0, keys 1 to 3 give row 1 and keys 7 to 9 give row 3; with orie 2, key 1 gives size and key
    // 7 gives size - 2.
    switch (key)
    {
      case Canvas.KEY_NUM1:
        if (orie == 0) return 1;
        if (orie == 1) return 1;
        if (orie == 2) return size;
        if (orie == 3) return size;
        break;

      case Canvas.KEY_NUM2:
        if (orie == 0) return 1;
        if (orie == 1) return 2;
        if (orie == 2) return size;
        if (orie == 3) return size - 1;
        break;

      case Canvas.KEY_NUM3:
        if (size < 3) return -1;
        if (orie == 0) return 1;
        if (orie == 1) return 3;
        if (orie == 2) return size;
        if (orie == 3) return size - 2;
        break;

      case Canvas.KEY_NUM4:
        if (orie == 0) return 2;
        if (orie == 1) return 1;
        if (orie == 2) return size - 1;
        if (orie == 3) return size;
        break;

      case Canvas.KEY_NUM5:
        if (orie == 0) return 2;
        if (orie == 1) return 2;
        if (orie == 2) return size - 1;
        if (orie == 3) return size - 1;
        break;

      case Canvas.KEY_NUM6:
        if (size < 3) return -1;
        if (orie == 0) return 2;
        if (orie == 1) return 3;
        if (orie == 2) return size - 1;
        if (orie == 3) return size - 2;
        break;

      case Canvas.KEY_NUM7:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return 1;
        if (orie == 2) return size - 2;
        if (orie == 3) return size;
        break;

      case Canvas.KEY_NUM8:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return 2;
        if (orie == 2) return size - 2;
        if (orie == 3) return size - 1;
        break;

      case Canvas.KEY_NUM9:
        if (size < 3) return -1;
        if (orie == 0) return 3;
        if (orie == 1) return 3;
        if (orie == 2) return size - 2;
        if (orie == 3) return size - 2;
        break;
    }

    return 0;
  } // getY

  /**
  * Returns the rotation vector for the requested action.
  *
  * @param face Face being rotated.
  * @param prevx Previous key's X coordinate.
  * @param prevy Previous key's Y coordinate.
  * @param currx Current key's X coordinate.
  * @param curry Current key's Y coordinate.
  * @return The appropriate rotation vector.
  */
  private int getRotVector(int face, int prevx, int prevy, int currx, int curry)
  {
    // A horizontal key move turns about Y, except on TOP and BOTTOM, where it turns about Z. A
    // vertical move turns about X, except on LEFT and RIGHT, where it turns about Z. Diagonal
    // moves and a repeated key give NONE.
    if ((prevx != currx) && (prevy == curry))
    {
      return ((face == TOP) || (face == BOTTOM)) ? VECTZ : VECTY;
    }

    else if ((prevx == currx) && (prevy != curry))
    {
      return ((face == RIGHT) || (face == LEFT)) ? VECTZ : VECTX;
    }

    return NONE;
  } // getRotVector

  /**
  * Returns the rotation angle for the requested action.
  *
  * @param face Face being rotated.
  * @param prevx Previous key's X coordinate.
  * @param prevy Previous key's Y coordinate.
  * @param currx Current key's X coordinate.
  * @param curry Current key's Y coordinate.
  * @return The appropriate rotation angle.
  */
  private int getRotAngle(int face, int prevx, int prevy, int currx, int curry)
  {
    // 90 degrees per key step, signed by the direction of the move. The sign is reversed on BACK
    // and RIGHT for vertical moves and on TOP for horizontal ones, so rows 1 to 3 give 180 on
    // FRONT and -180 on BACK. When both coordinates are equal, the first branch returns 0.
    if (prevx == currx)
    { // VECTX or VECTZ
      switch (face)
      {
        case FRONT: return 90 * (curry - prevy);
        case BACK: return 90 * (prevy - curry);
        case LEFT: return 90 * (curry - prevy);
        case RIGHT: return 90 * (prevy - curry);
        case TOP: return 90 * (curry - prevy);
        case BOTTOM: return 90 * (curry - prevy);
      }
    }

    if (prevy == curry)
    { // VECTY or VECTZ
      switch (face)
      {
        case FRONT: return 90 * (currx - prevx);
        case BACK: return 90 * (currx - prevx);
        case LEFT: return 90 * (currx - prevx);
        case RIGHT: return 90 * (currx - prevx);
        case TOP: return 90 * (prevx - currx);
        case BOTTOM: return 90 * (currx - prevx);
      }
    }

    return 0;
  } // getRotAngle

  /**
  * Returns the rotation row/column for the requested action.
  *
  * @param face Face being rotated.
  * @param prevx Previous key's X coordinate.
  * @param prevy Previous key's Y coordinate.
  * @param currx Current key's X coordinate.
  * @param curry Current key's Y coordinate.
  * @return The appropriate rotation row/column.
  */
  private int getRotRowCol(int face, int prevx, int prevy, int currx, int curry)
  {
    // Converts a grid coordinate into the slice index along the axis. Vertical moves use the
    // column, mirrored as size - x + 1 on RIGHT and BACK. Horizontal moves use the row, mirrored
    // on every face except TOP, so on FRONT with size 3, row 1 becomes slice 3.
    if (prevx == currx)
    { // VECTX or VECTZ
      if ((face == RIGHT) || (face == BACK))
        return size - prevx + 1;
      else
        return prevx;
    }

    if (prevy == curry)
    { // VECTY or VECTZ
      if (face == TOP)
        return prevy;
      else
        return size - prevy + 1;
    }

    return 0;
  } // getRotRowCol

  /**
  * Returns whether or not the given tile belongs to the specified rotation.
  *
  * @param tf Tile's face (0..5) for (FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM)
  * @param tx Tile's column (x)
  * @param ty Tile's row (y)
  * @param rv Rotation's vector (0..2) for (VECTX, VECTY, VECTZ)
  * @param rrc Rotation's row/column
  * @return True if the tile belongs to the rotation, false otherwise.
  */
  private boolean tileBelongsToRotation(int tf, int tx, int ty, int rv, int rrc)
  {
    // tx and ty are the tile's curcol and currow. About X, tiles on RIGHT and LEFT belong only to
    // the outer slices size and 1, and tiles on other faces belong when their column, an x slice,
    // equals rrc. Y and Z follow the same rule with whichever index runs along the axis: currow is
    // a y slice on X and Z faces and a z slice on Y faces, and curcol is a z slice on X faces.
    switch (rv)
    {
      case VECTX:
        if ((tf == RIGHT) || (tf == LEFT))
        {
          if (tf == RIGHT)
            return (rrc == size);
          else if (tf == LEFT)
            return (rrc == 1);
        }
        else
          return (rrc == tx);
        break;

      case VECTY:
        if ((tf == TOP) || (tf == BOTTOM))
        {
          if (tf == TOP)
            return (rrc == size);
          else if (tf == BOTTOM)
            return (rrc == 1);
        }
        else
          return (rrc == ty);
        break;

      case VECTZ:
        if ((tf == RIGHT) || (tf == LEFT))
          return (rrc == tx);

        else if ((tf == TOP) || (tf == BOTTOM))
          return (rrc == ty);

        else if (tf == FRONT)
          return (rrc == size);

        else if (tf == BACK)
          return (rrc == 1);
          
        break;
    }

    return false;
  } // tileBelongsToRotation

  /**
   * Smallest of four bytes, used for a rotated tile's lower bounds.
   */
  private byte min(byte a, byte b, byte c, byte d)
  {
    byte x = (a < b) ? a : b;	
    byte y = (c < d) ? c : d;	
		return (x < y) ? x : y;
  } // min

  /**
   * Largest of four bytes, used for a rotated tile's upper bounds.
   */
  private byte max(byte a, byte b, byte c, byte d)
  {
    byte x = (a > b) ? a : b;	
    byte y = (c > d) ? c : d;	
		return (x > y) ? x : y;
  } // max

  /**
   * Compares two diagonal corners. The axis on which they agree is the face's normal, and the sign
   * of that coordinate picks the side; NONE if no axis agrees.
   */
  private int getFace(byte x1, byte y1, byte z1, byte x2, byte y2, byte z2)
  {
    if (x1 == x2)
    {
      return (x1 < 0) ? LEFT : RIGHT;
    }

    else if (y1 == y2)
    {
      return (y1 < 0) ? BOTTOM : TOP;
    }

    else if (z1 == z2)
    {
      return (z1 < 0) ? BACK : FRONT;
    }
    
    return NONE;
  } // getFace

  /**
   * Same test as getFace on a stored quad, reading the first vertex (indices 0 to 2) and the last
   * (9 to 11). A face quad's diagonal corners differ in both in-plane coordinates, so only one
   * axis matches.
   */
  private byte getCurFace(byte [] buff)
  {
    if (buff[0] == buff[9])
    { // X
      return (buff[0] < 0) ? (byte) LEFT : (byte) RIGHT;
    }

    else if (buff[1] == buff[10])
    { // Y
      return (buff[1] < 0) ? (byte) BOTTOM : (byte) TOP;
    }

    else if (buff[2] == buff[11])
    { // Z
      return (buff[2] < 0) ? (byte) BACK : (byte) FRONT;
    }
    
    return NONE;
  } // getCurFace

  /**
   * Turns the corner values along the column's axis into a 1-based slice index. Their sum is twice
   * the tile center c, and c = 2k - size - 1 for slice k, so (2c + 2(size + 1)) / 4 = k. For a
   * size 3 tile from x = 1 to 3 this gives (1 + 3 + 8) / 4 = 3. X faces use z, Y and Z faces use
   * x.
   */
  private int getCurCol(byte [] buff)
  {
    if (buff[0] == buff[9])
    { // X
      return (buff[2] + buff[11] + 2 * (size + 1)) / 4;
    }

    else if (buff[1] == buff[10])
    { // Y
      return (buff[0] + buff[9] + 2 * (size + 1)) / 4;
    }

    else if (buff[2] == buff[11])
    { // Z
      return (buff[0] + buff[9] + 2 * (size + 1)) / 4;
    }
    
    return NONE;
  } // getCurCol

  /**
   * Same formula as getCurCol. X and Z faces use y, and Y faces use z. The Z test comes before Y
   * here, which gives the same result because only one axis matches for a face quad.
   */
  private int getCurRow(byte [] buff)
  {
    if (buff[0] == buff[9])
    { // X
      return (buff[1] + buff[10] + 2 * (size + 1)) / 4;
    }

    else if (buff[2] == buff[11])
    { // Z
      return (buff[1] + buff[10] + 2 * (size + 1)) / 4;
    }

    else if (buff[1] == buff[10])
    { // Y
      return (buff[2] + buff[11] + 2 * (size + 1)) / 4;
    }
    
    return NONE;
  } // getCurRow

} // RubikCube
