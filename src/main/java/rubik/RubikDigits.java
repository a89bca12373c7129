package rubik;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Draws the digits of the numeric keys onto the tiles that those keys pick
 * on a side of the cube, as textured quads just outside its surface.
 */
public class RubikDigits {
    /**
     * Per side, in RubikCube order: the outward normal, then the directions in
     * which the side's column and row grow (as in
     * RubikCube.initializeVertexData), each as x, y, z.
     */
    private static final int[] AXES = {
         0,  0,  1,    1,  0,  0,    0, -1,  0,   // front
         0,  0, -1,   -1,  0,  0,    0, -1,  0,   // back
        -1,  0,  0,    0,  0,  1,    0, -1,  0,   // left
         1,  0,  0,    0,  0, -1,    0, -1,  0,   // right
         0,  1,  0,    1,  0,  0,    0,  0,  1,   // top
         0, -1,  0,    1,  0,  0,    0,  0, -1    // bottom
    };

    private int size;

    /**
     * One quad per digit; positions are refilled on each render.
     */
    private VertexArray[] posArr = new VertexArray[9];

    private VertexBuffer[] verBuf = new VertexBuffer[9];

    private IndexBuffer inde;

    private Appearance app;

    /**
     * Scratch space for one quad: 4 vertices of x, y, z.
     */
    private byte[] buffer = new byte[12];

    /**
     * Constructor. Builds the quads and loads the digit strip for the
     * current cube size.
     * @param w The world; not used, as each render call gives the side.
     */
    public RubikDigits(RubikWorld w) {
        Image img = null;
        size = RubikRMS.getCubesize();
        try {
            img = Image.createImage("/digits.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Same winding as the cube tiles, unlit so the digits read in any light.
        PolygonMode poly = new PolygonMode();
        poly.setCulling(PolygonMode.CULL_FRONT);
        app = new Appearance();
        app.setPolygonMode(poly);
        app.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, img)));
        int[] strip = { 4 };
        inde = new TriangleStripArray(0, strip);
        for (int i = 0; i < 9; i++) {
            // Digit i+1 is the i-th ninth of a horizontal strip; M3G puts t = 0 at the top edge.
            byte[] texCoords = { (byte) i, 0, (byte) (i + 1), 0, (byte) i, 1, (byte) (i + 1), 1 };
            VertexArray texArr = new VertexArray(4, 2, 1);
            texArr.set(0, 4, texCoords);
            posArr[i] = new VertexArray(4, 3, 1);
            verBuf[i] = new VertexBuffer();
            // Positions are in tenths of a unit.
            verBuf[i].setPositions(posArr[i], 0.1f, null);
            verBuf[i].setTexCoords(0, texArr, 1.0f / 9, null);
        }
    }

    /**
     * Renders the digits of the given keys onto the tiles they pick.
     * @param g The graphics object to use for rendering.
     * @param face Side facing the viewer, from 0 to 5; -1 draws nothing.
     * @param orientation Quarter turns of the key block on the side, as
     * given to RubikCube.getX and getY.
     * @param mask Bits 0 to 8 for keys 1 to 9.
     */
    public void render(Graphics3D g, int face, int orientation, int mask) {
        if (face < 0) {
            return;
        }
        int a = 9 * face;
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            int row = i / 3;
            // Keys beyond the cube (3, 6, 7, 8 and 9 on size 2) pick no tile.
            if ((mask & (1 << i)) == 0 || col >= size || row >= size) {
                continue;
            }
            for (int v = 0; v < 4; v++) {
                // Corner v (top-left, top-right, bottom-left, bottom-right) on the upright block,
                // in tenths from the side's centre: tile centres at odd units, glyph 1.6 wide.
                int u = 10 * (2 * col + 1 - size) + ((v & 1) == 0 ? -8 : 8);
                int d = 10 * (2 * row + 1 - size) + (v < 2 ? -8 : 8);
                // Each quarter turn moves key 1 from column 1 to column size, as in getX and
                // getY, and turns the glyph with it.
                for (int t = 0; t < orientation; t++) {
                    int tmp = u;
                    u = -d;
                    d = tmp;
                }
                for (int c = 0; c < 3; c++) {
                    buffer[3 * v + c] = (byte) ((10 * size + 1) * AXES[a + c]
                            + u * AXES[a + 3 + c] + d * AXES[a + 6 + c]);
                }
            }
            posArr[i].set(0, 4, buffer);
            g.render(verBuf[i], inde, app, null);
        }
    }
}
