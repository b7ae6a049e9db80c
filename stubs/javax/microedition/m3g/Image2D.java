/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;

    /** The lcdui Image that Graphics3D.clear draws. */
    final Object image;

    public Image2D(int format, Object image) {
        // format is ignored here; JSR-184 converts the image into it.
        this.image = image;
    }
}
