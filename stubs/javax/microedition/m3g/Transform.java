/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public class Transform {

    /** Nothing renders the transform, so scaling is not kept. */
    public void postScale(float sx, float sy, float sz) {
    }

    /** Nothing renders the transform, so rotation is not kept. */
    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
