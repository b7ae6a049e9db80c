/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public class Group extends Object3D {

    /** No renderer reads the transform. */
    public void setTransform(Transform transform) {
    }
}
