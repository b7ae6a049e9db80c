/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    /** Graphics3D.clear draws the background that it is handed. */
    public void setBackground(Background background) {
    }

    /** Nothing in the blank scene is animated. */
    public int animate(int worldTime) {
        return 0;
    }
}
