package rubik;

import javax.microedition.m3g.Graphics3D;

/**
 * SKELETON: to be written.
 */
public class RubikDigits {

    public RubikDigits(RubikWorld w) {
    }

    public void render(Graphics3D g, int face, int orientation, int mask) {
    }
}
