/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Graphics3D {

    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;

    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    /** Draws the background image at the target's top left. */
    public void clear(Background background) {
        // A null background draws nothing here; JSR-184 clears to transparent black.
        if (background != null && background.image != null) {
            target.drawImage((Image) background.image.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** No renderer is rebuilt: the world draws nothing. */
    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
