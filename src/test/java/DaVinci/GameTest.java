/*
 * Plays through the menus, settings, help, levels, the model view and the gallery on the headless
 * emulator, asserting scene numbers, table cells, reflected fields and bytes of the saved record.
 * Each test builds its own Emulator, but Emulator.midlet starts the MIDlet once per JVM, so static
 * GameStorage values set by one test stay for the tests after it. Emulator.press runs frames after
 * each key until animOffset is 0, so an assertion after a press sees the finished slide-in.
 */
package DaVinci;

import static DaVinci.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

    private final Emulator emulator;

    /**
     * Creating the Emulator starts the MIDlet on first use and makes the 176x220 image that every
     * frame paints into.
     */
    public GameTest() throws Exception {
        emulator = new Emulator();
    }

    /**
     * Moves selectedIndex down with at most ten DOWN presses, then FIRE places the part; if the
     * wanted index is never reached, FIRE acts on wherever the cursor stopped.
     */
    private void place(GameCanvas canvas, int part) throws Exception {
        emulator.choose(canvas, "selectedIndex", part);
        emulator.press(canvas, FIRE);
    }

    @Test
    public void settingsLanguageSwitchesTheTextsAndIsSaved() throws Exception {
        GameCanvas canvas = emulator.mainMenu();
        emulator.choose(canvas, "cursor", 2);
        emulator.press(canvas, FIRE, DOWN, FIRE);
        assertEquals(8, scene(canvas));
        emulator.press(canvas, DOWN, FIRE);
        assertEquals(3, scene(canvas));
        // Byte 2 of the record holds the language, as RulesTest's short record shows; choosing the
        // second entry stores 1 and text 16 switches with it.
        assertEquals(1, record()[2]);
        assertEquals("Lingua", canvas.getText(16));
    }

    @Test
    public void musicCyclesOffLowMediumHighAndIsSaved() throws Exception {
        GameCanvas canvas = emulator.mainMenu();
        emulator.choose(canvas, "cursor", 2);
        emulator.press(canvas, FIRE, FIRE);
        // The music entry's cell cycles 14, 44, 45, 15 over four FIRE presses, and byte 0 of the
        // record goes from 1 after the first press to 0 after the last.
        assertEquals(14, canvas.table[3][3]);
        assertEquals(1, record()[0]);
        // player is read by reflection: non-null while the volume is above 0 and null once it
        // returns to 0.
        assertNotNull("a track plays", value(canvas, "player"));
        emulator.press(canvas, FIRE);
        assertEquals(44, canvas.table[3][3]);
        emulator.press(canvas, FIRE);
        assertEquals(45, canvas.table[3][3]);
        emulator.press(canvas, FIRE);
        assertEquals(15, canvas.table[3][3]);
        assertEquals(0, record()[0]);
        assertNull(value(canvas, "player"));
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        GameCanvas canvas = emulator.mainMenu();
        emulator.choose(canvas, "cursor", 3);
        emulator.press(canvas, FIRE);
        assertEquals(4, scene(canvas));
        // itemCount is the number of scroll positions; pressing DOWN two more times than that
        // shows the cursor stops at itemCount - 1 instead of wrapping.
        int positions = get(canvas, "itemCount");
        assertTrue("the help text is longer than the screen", positions > 1);
        for (int i = 0; i < positions + 2; i++) {
            emulator.press(canvas, DOWN);
        }
        assertEquals("scrolling stops at the end", positions - 1, get(canvas, "cursor"));
        emulator.press(canvas, UP);
        assertEquals(positions - 2, get(canvas, "cursor"));

        emulator.press(canvas, LEFT_SOFT);
        emulator.choose(canvas, "cursor", 4);
        emulator.press(canvas, FIRE);
        assertEquals(5, scene(canvas));
        // Text 37 is expected to end with the same version string that StartTest reads from
        // GameStorage.version, followed by text 57.
        assertTrue(canvas.getText(37).endsWith("1.1.0" + canvas.getText(57)));
    }

    @Test
    public void newGameStartsLevelZeroAndContinueTheSavedLevel() throws Exception {
        GameCanvas canvas = emulator.newGame();
        assertEquals(19, scene(canvas));
        // table[15][0] follows the level as 50 plus its number: 50 here, 53 after continuing with
        // savedLevel 3 and 51 for level 1 below.
        assertEquals(50, canvas.table[15][0]);

        // Set before the Continue path, so the level that path loads comes from this static.
        GameStorage.savedLevel = 3;
        emulator.press(canvas, LEFT_SOFT);
        emulator.choose(canvas, "cursor", 3);
        emulator.press(canvas, FIRE, FIRE, DOWN, FIRE);
        // One more frame after the last press, as newGame also runs, before the scene and level
        // cell are read.
        emulator.frame(canvas);
        assertEquals(19, scene(canvas));
        assertEquals(53, canvas.table[15][0]);
    }

    @Test
    public void aLevelIsAssembledInOrderAndItsProgressSaved() throws Exception {
        GameCanvas canvas = emulator.newGame();
        // Part 2 placed first gives scene 24 with 56 in table[24][0]; after FIRE, parts 0 then 2
        // give 34 there instead.
        place(canvas, 2);
        assertEquals(24, scene(canvas));
        assertEquals(56, canvas.table[24][0]);
        emulator.press(canvas, FIRE);
        place(canvas, 0);
        place(canvas, 2);
        assertEquals(34, canvas.table[24][0]);
        emulator.press(canvas, FIRE);
        // Parts 1 to 4 after part 0 complete level 0: scene 25, with bytes 3 and 4 of the record
        // both set to 1.
        for (int part = 1; part < 5; part++) {
            place(canvas, part);
        }
        assertEquals(25, scene(canvas));
        assertEquals(1, record()[3]);
        assertEquals(1, record()[4]);
        assertEquals("next level", 43, canvas.table[16][4]);

        // From the completed level the soft-key path reaches scene 22, and the next one returns to
        // scene 19 on level 1, so table[15][0] reads 51.
        emulator.press(canvas, FIRE, RIGHT_SOFT, FIRE);
        assertEquals("a complete model animates", 22, scene(canvas));
        emulator.press(canvas, RIGHT_SOFT, RIGHT_SOFT, DOWN, FIRE);
        emulator.frame(canvas);
        assertEquals(19, scene(canvas));
        assertEquals(51, canvas.table[15][0]);
    }

    @Test
    public void modelViewTurnsTiltsAndZooms() throws Exception {
        GameCanvas canvas = emulator.newGame();
        place(canvas, 0);
        emulator.press(canvas, RIGHT_SOFT, FIRE);
        assertEquals(15, scene(canvas));
        // The anim array is fetched once, and the later checks read the canvas's values through
        // this reference.
        int[] anim = (int[]) value(canvas, "anim");
        // RIGHT sets anim[2] to -15 at once; two more frames bring anim[1] to -15 too.
        emulator.press(canvas, RIGHT);
        assertEquals(-15, anim[2]);
        emulator.frame(canvas);
        emulator.frame(canvas);
        assertEquals(-15, anim[1]);
        // UP is held over eight frames with no release, so only key repeat can bring anim[9] to
        // -15 or less, written as 15 - 2 * 15.
        canvas.keyPressed(UP);
        for (int i = 0; i < 8; i++) {
            emulator.frame(canvas);
        }
        canvas.keyReleased(UP);
        assertTrue("a held key repeats", anim[9] <= 15 - 2 * 15);
        // Key code 49 is not one of Emulator's named keys; after it anim[16] is expected to be 26.
        emulator.press(canvas, 49);
        assertEquals(26, anim[16]);
    }

    @Test
    public void optionsUndoHelpAndPlacingFromThePreview() throws Exception {
        GameCanvas canvas = emulator.newGame();
        place(canvas, 0);
        // With one part placed, this path reaches scene 23, which the test labels not complete;
        // the next path undoes that part and placedCount goes back to 0.
        emulator.press(canvas, RIGHT_SOFT, FIRE, RIGHT_SOFT, FIRE);
        assertEquals("not complete", 23, scene(canvas));
        emulator.press(canvas, FIRE, RIGHT_SOFT, DOWN, FIRE);
        assertEquals(15, scene(canvas));
        assertEquals("undone", 0, get(canvas, "placedCount"));
        emulator.press(canvas, RIGHT_SOFT);
        emulator.choose(canvas, "cursor", 2);
        emulator.press(canvas, FIRE);
        assertEquals(14, scene(canvas));
        emulator.press(canvas, FIRE);

        // Scene 20 is the preview; RIGHT_SOFT and FIRE from it place a part, giving scene 17 and
        // placedCount 1.
        emulator.press(canvas, LEFT_SOFT, RIGHT_SOFT, DOWN, FIRE);
        assertEquals("preview", 20, scene(canvas));
        emulator.press(canvas, RIGHT_SOFT, FIRE);
        assertEquals(17, scene(canvas));
        assertEquals(1, get(canvas, "placedCount"));
    }

    @Test
    public void galleryShowsUnlockedLevelsAndAssemblesTheChosenOne() throws Exception {
        GameCanvas canvas = emulator.mainMenu();
        // Set after mainMenu, whose firstStart has already read the settings, and before the
        // gallery opens and reads it.
        GameStorage.completedLevels = 2;
        emulator.press(canvas, DOWN, FIRE);
        assertArrayEquals(new int[] {1, 5, 7, 107, 108, 112, 112, 112}, canvas.table[9]);
        emulator.choose(canvas, "cursor", 2);
        emulator.press(canvas, FIRE);
        // Entry 2 is expected to be locked, so FIRE stays on scene 9; UP and FIRE open level 1,
        // shown by 51 in table[15][0], with every part placed.
        assertEquals("a locked level ignores fire", 9, scene(canvas));
        emulator.press(canvas, UP, FIRE);
        assertEquals(15, scene(canvas));
        assertEquals(51, canvas.table[15][0]);
        assertEquals("all five parts placed", 5, get(canvas, "placedCount"));

        emulator.press(canvas, LEFT_SOFT);
        assertEquals(12, canvas.table[7][6]);
        emulator.choose(canvas, "cursor", 3);
        emulator.press(canvas, FIRE);
        assertEquals(9, scene(canvas));
    }

    @Test
    public void inGameMenuContinuesShowsHelpAndLeadsToTheMainMenu() throws Exception {
        // LEFT_SOFT in a level opens scene 7; its first entry returns to the level at scene 17,
        // help opens scene 4 and goes back to 7, and entry 3 reaches scene 2.
        GameCanvas canvas = emulator.newGame();
        emulator.press(canvas, LEFT_SOFT);
        assertEquals(7, scene(canvas));
        emulator.press(canvas, FIRE);
        assertEquals(17, scene(canvas));
        emulator.press(canvas, LEFT_SOFT);
        emulator.choose(canvas, "cursor", 2);
        emulator.press(canvas, FIRE);
        assertEquals(4, scene(canvas));
        emulator.press(canvas, LEFT_SOFT);
        assertEquals(7, scene(canvas));
        emulator.choose(canvas, "cursor", 3);
        emulator.press(canvas, FIRE);
        assertEquals(2, scene(canvas));
    }
}
