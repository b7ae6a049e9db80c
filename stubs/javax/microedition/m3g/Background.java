/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    Image2D image;

    /**
     * No format check here; JSR-184 rejects images that are not RGB or RGBA.
     */
    public void setImage(Image2D image) {
        this.image = image;
    }
}
