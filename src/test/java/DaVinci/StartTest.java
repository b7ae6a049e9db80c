/*
 * Checks the launch through the real startApp, the language and music prompts of a fresh start,
 * the splash timeout and pausing. started is the canvas the emulator itself showed and is shared
 * by every test, while firstStart gives each test a new canvas on a deleted record.
 */
package DaVinci;

import static DaVinci.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    private final Emulator emulator;

    public StartTest() throws Exception {
        emulator = new Emulator();
    }

    @Test
    public void startAppShowsTheSplashAndStoresTheFirstSettings() throws Exception {
        midlet();
        assertEquals("1.1.0", GameStorage.version);
        // started may already be past the splash when this runs, so scene 1 and scene 12 are both
        // accepted.
        int scene = scene(started);
        assertTrue("splash, or the language choice after it", scene == 1 || scene == 12);
        byte[] saved = record();
        assertArrayEquals(new byte[] {0, 0, -1, -1, 0}, new byte[] {saved[0], saved[1], saved[2], saved[3], saved[4]});
    }

    @Test
    public void firstStartAsksLanguageThenMusicThenShowsTheMainMenu() throws Exception {
        GameCanvas canvas = emulator.firstStart();
        assertEquals(1, scene(canvas));
        emulator.press(canvas, FIRE);
        assertEquals(12, scene(canvas));
        emulator.press(canvas, DOWN, FIRE);
        assertEquals(13, scene(canvas));
        assertEquals(1, record()[2]);
        emulator.press(canvas, FIRE);
        assertEquals(2, scene(canvas));
        assertEquals("Gioca", canvas.getText(0));

        // A second canvas reads the language now stored, so FIRE on its splash goes to scene 13
        // without asking for a language again.
        GameCanvas later = new GameCanvas(midlet());
        emulator.press(later, FIRE);
        assertEquals("a later start skips the language choice", 13, scene(later));
    }

    @Test
    public void splashGoesOnByItselfAfterFiveSeconds() throws Exception {
        GameCanvas canvas = emulator.firstStart();
        set(canvas, "timeoutAt", 1);
        // With timeoutAt forced to 1, a single frame moves the splash on to scene 12.
        emulator.frame(canvas);
        assertEquals(12, scene(canvas));
    }

    @Test
    public void pauseShowsThePausedScreenAndAKeyResumes() throws Exception {
        midlet();
        // A key press leaves started unpaused; pauseApp on the MIDlet is what pauses it.
        started.keyPressed(FIRE);
        assertFalse(started.paused);
        midlet().pauseApp();
        assertTrue("pauseApp pauses the shown game", started.paused);

        GameCanvas canvas = emulator.firstStart();
        // hideNotify pauses this canvas, the next frame paints pixel (1,1) black, and LEFT clears
        // paused and leaves resumePending set.
        canvas.hideNotify();
        emulator.frame(canvas);
        assertEquals("the paused screen is black", 0, emulator.pixel(1, 1));
        canvas.keyPressed(LEFT);
        assertFalse(canvas.paused);
        assertTrue("the frame loop restarts the music", canvas.resumePending);
    }
}
