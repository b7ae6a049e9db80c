/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    /** The blank placeholder scene holds no object with a user ID, so nothing is found. */
    public Object3D find(int userID) {
        return null;
    }
}
