package rubik;

import javax.microedition.m3g.Transform;

/** SKELETON */
public class RubikFlying {
    public RubikFlying(RubikWorld w) {}
    public boolean isFlying() { return false; }
    public boolean isAbortable() { return true; }
    public Transform computeFlying() { return null; }
    public void startFlying(float[] from, float fromDist, float[] to, float toDist, int steps, boolean abortable) {}
    public void startRandomFlying(float[] from, float dist, int steps) {}
    public void abortFlying() {}
}
