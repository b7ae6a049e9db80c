package DaVinci;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game on MicroEmulator's headless device and drives a GameCanvas frame by frame. */
class Emulator {

    /**
     * Canvas key codes of the number keys 5, 2, 8, 4 and 6; the soft keys use negative codes.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MainMIDlet midlet;

    /** The GameCanvas that the started MIDlet showed. */
    static GameCanvas started;

    private final Image screen;

    Emulator() throws Exception {
        midlet();
        // Off-screen 176 by 220 image that every frame paints into and pixel reads.
        screen = Image.createImage(176, 220);
    }

    /** The MIDlet as the emulator starts it through startApp, once for the test JVM. */
    static synchronized MainMIDlet midlet() throws Exception {
        if (midlet == null) {
            // The system class loader runs the MIDlet on the test's own classes, so the
            // GameStorage statics the tests set are the ones the game reads.
            Headless.main(new String[] {"DaVinci.MainMIDlet", "--propertiesjad", "DaVinci.jad", "--appclassloader", "system"});
            // Up to 100 tries 50 ms apart, about 5 seconds; if no GameCanvas shows, midlet stays
            // null and null is returned.
            for (int i = 0; i < 100 && midlet == null; i++) {
                if (MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas) {
                    midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
                    started = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                    // Its frames no longer draw, so they leave the settings that the tests set alone;
                    // the latch waits out a paint already under way on the event thread.
                    started.running = false;
                    CountDownLatch painted = new CountDownLatch(1);
                    Display.getDisplay(midlet).callSerially(painted::countDown);
                    // The await result is not checked: after 5 seconds the start goes on
                    // regardless.
                    painted.await(5, TimeUnit.SECONDS);
                } else {
                    Thread.sleep(50);
                }
            }
        }
        return midlet;
    }

    /** A first start: no saved record, settings read, and a GameCanvas made as constructorMainApp makes it. */
    GameCanvas firstStart() throws Exception {
        MainMIDlet m = midlet();
        try {
            // Throws when no store exists yet, which is already the wanted state.
            RecordStore.deleteRecordStore("davinci1");
        } catch (Exception none) {
        }
        GameStorage.syncSettings(false);
        GameCanvas canvas = new GameCanvas(m);
        frame(canvas);
        return canvas;
    }

    /** Past the splash, the language and the music prompt to the main menu. */
    GameCanvas mainMenu() throws Exception {
        GameCanvas canvas = firstStart();
        press(canvas, FIRE, FIRE, FIRE);
        return canvas;
    }

    /** Play > New game: level 0, waiting for its first part. */
    GameCanvas newGame() throws Exception {
        GameCanvas canvas = mainMenu();
        press(canvas, FIRE, FIRE);
        frame(canvas);
        return canvas;
    }

    /** One pass of the game loop: update, the key consumed, an animation tick in the 3D views, paint. */
    void frame(GameCanvas canvas) throws Exception {
        canvas.update();
        set(canvas, "keyAction", 0);
        int scene = scene(canvas);
        if (scene == 15 || scene == 22 || scene == 20 || scene == 17 || scene == 18) {
            canvas.animateAxes();
        }
        canvas.paint(screen.getGraphics());
    }

    /** Presses and releases each key in turn, with frames after each until a menu has slid in. */
    void press(GameCanvas canvas, int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            // At least one frame, then more while animOffset is above 0; nothing bounds this wait.
            do {
                frame(canvas);
            } while (get(canvas, "animOffset") > 0);
        }
    }

    /** Moves the cursor down until it stands on entry or part number wanted. */
    void choose(GameCanvas canvas, String field, int wanted) throws Exception {
        // At most 10 presses; if wanted is never reached it returns quietly and the caller's
        // asserts fail instead.
        for (int i = 0; i < 10 && get(canvas, field) != wanted; i++) {
            press(canvas, DOWN);
        }
    }

    static int scene(GameCanvas canvas) throws Exception {
        return get(canvas, "currentScene");
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("davinci1", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so black reads as 0.
        return rgb[0] & 0xFFFFFF;
    }

    static int get(Object object, String name) throws Exception {
        // Going through Number lets byte, short and int fields read alike.
        return ((Number) value(object, name)).intValue();
    }

    static Object value(Object object, String name) throws Exception {
        return field(name).get(object);
    }

    static void set(Object object, String name, int value) throws Exception {
        field(name).setInt(object, value);
    }

    private static Field field(String name) throws Exception {
        Field f;
        try {
            f = GameCanvas.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            // getDeclaredField sees no inherited field, so BaseCanvas3D fields need this second
            // lookup; a name in neither throws NoSuchFieldException.
            f = BaseCanvas3D.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }
}
