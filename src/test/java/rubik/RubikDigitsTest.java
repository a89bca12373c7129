/*
 * Draws each key digit on every face and orientation for cube sizes 2 to 4, and checks through
 * RubikCube's private helpers that the digit lies just outside the tile its key pairs turn and
 * that digit 1 reads upright. A recording Graphics3D catches the vertex buffer of each render
 * call, and the quad's corners come from its byte positions, scaled and biased.
 */
package rubik;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.*;
import org.junit.jupiter.api.Test;

class RubikDigitsTest {

    /** Keeps the last vertex buffer handed to render. */
    static class Recorder extends Graphics3D {
        VertexBuffer last;

        public void render(VertexBuffer vb, IndexBuffer ib, Appearance app, Transform t) {
            last = vb;
        }
    }

    /** Calls one of RubikCube's private helpers. */
    private static int cube(RubikCube cube, String name, Object... args) throws Exception {
        // Picks the first declared method with that name, whatever its parameters; booleans come
        // back as 1 or 0 so every result compares as an int.
        for (Method m : RubikCube.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object r = m.invoke(cube, args);
                return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : ((Number) r).intValue();
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void eachDigitSitsJustOutsideTheTileThatItsKeyPairsTurn() throws Exception {
        Recorder g = new Recorder();
        float[] sb = new float[4];
        byte[] p = new byte[12];
        byte[] tile = new byte[12];
        for (int size = 2; size <= 4; size++) {
            RubikRMS.setCubesize(size);
            RubikCube cube = new RubikCube(null);
            RubikDigits digits = new RubikDigits(null);
            for (int face = 0; face < 6; face++) {
                for (int orie = 0; orie < 4; orie++) {
                    float[][] quads = new float[10][12];
                    for (int k = 1; k <= 9; k++) {
                        // Cleared so that a digit which draws nothing leaves it null.
                        g.last = null;
                        // The mask holds only bit k-1, so one digit is drawn: k = 5 gives 16.
                        digits.render(g, face, orie, 1 << (k - 1));
                        // On a 2x2 face only keys 1, 2, 4 and 5 map to tiles.
                        if (size == 2 && (k % 3 == 0 || k > 6)) {
                            assertNull(g.last);
                            continue;
                        }
                        // Four corners of three byte coordinates each; sb holds the scale, then
                        // the x, y and z bias.
                        g.last.getPositions(sb).get(0, 4, p);
                        float out = 0;
                        for (int j = 0; j < 12; j++) {
                            quads[k][j] = p[j] * sb[0] + sb[1 + j % 3];
                            out = Math.max(out, Math.abs(quads[k][j]));
                            // Rounded to whole units, the quad's corners are the tile's.
                            tile[j] = (byte) Math.round(quads[k][j]);
                        }
                        // The farthest coordinate lies less than half a unit beyond size, just off
                        // the face.
                        assertTrue(out > size && out < size + 0.5f);
                        assertEquals(face, cube(cube, "getCurFace", tile));
                        int tx = cube(cube, "getCurCol", tile);
                        int ty = cube(cube, "getCurRow", tile);
                        // The pairs along the key's row and column must both turn this tile.
                        int key = Canvas.KEY_NUM0 + k;
                        // One mate is the neighbour in the key's row, the other in its column: k =
                        // 1 gives 2 and 4, k = 5 gives 4 and 2, k = 9 gives 8 and 6.
                        int[] mates = { key + (k % 3 == 1 ? 1 : -1), key + (k <= 3 ? 3 : -3) };
                        for (int m = 0; m < 2; m++) {
                            Object[] pair = { face, cube(cube, "getX", orie, key),
                                cube(cube, "getY", orie, key), cube(cube, "getX", orie, mates[m]),
                                cube(cube, "getY", orie, mates[m]) };
                            int rv = cube(cube, "getRotVector", pair);
                            int rrc = cube(cube, "getRotRowCol", pair);
                            assertEquals(1, cube(cube, "tileBelongsToRotation", face, tx, ty, rv, rrc));
                        }
                    }
                    // Glyph 1 reads upright: its top edge runs toward digit 2, its left toward 4.
                    float right = 0, down = 0;
                    for (int j = 0; j < 3; j++) {
                        // Corners 0, 1 and 2 fill entries 0-2, 3-5 and 6-8; the dot products of
                        // glyph 1's edges with the offsets to digits 2 and 4, drawn at every size,
                        // must both be positive.
                        right += (quads[1][3 + j] - quads[1][j]) * (quads[2][j] - quads[1][j]);
                        down += (quads[1][6 + j] - quads[1][j]) * (quads[4][j] - quads[1][j]);
                    }
                    assertTrue(right > 0 && down > 0);
                }
            }
        }
    }
}
