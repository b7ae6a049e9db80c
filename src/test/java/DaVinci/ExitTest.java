/*
 * Drives a fresh start to the main menu and tries the right soft key's prompt twice. DOWN and FIRE
 * on that prompt return to scene 2, while FIRE ends the MIDlet after saving.
 */
package DaVinci;

import static DaVinci.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noGoesBackAndYesSavesAndEndsTheMidlet() throws Exception {
        Emulator emulator = new Emulator();
        GameCanvas canvas = emulator.firstStart();
        emulator.press(canvas, FIRE, FIRE, FIRE, RIGHT_SOFT);
        assertEquals(6, scene(canvas));
        emulator.press(canvas, DOWN, FIRE);
        assertEquals(2, scene(canvas));

        emulator.press(canvas, RIGHT_SOFT);
        // Set just before the confirming FIRE, so byte 4 of the record shows what that press
        // wrote.
        GameStorage.savedLevel = 3;
        emulator.press(canvas, FIRE);
        assertEquals(3, record()[4]);
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(midlet()));
    }
}
