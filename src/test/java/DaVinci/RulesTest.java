/*
 * Calls GameCanvas's rule and text methods directly on a canvas from firstStart, with no key
 * presses. Placement is checked against the slot lists that loadLevel reads, given in the line
 * comments, where a value of 100 or more marks a slot and a negative one ends a level. Other tests
 * cover reading the settings record, language fallback, wrapping, glyph measuring and drawing a
 * menu taller than the screen.
 */
package DaVinci;

import static DaVinci.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {

    private final Emulator emulator;
    private final GameCanvas canvas;

    public RulesTest() throws Exception {
        emulator = new Emulator();
        canvas = emulator.firstStart();
    }

    @Test
    public void markedSlotsLetAPartFollowThePartTwoBack() throws Exception {
        canvas.loadLevel(1); // slots 0, 1, 102, 3, 4
        // canPlace changes state: canPlace(1) fails at first and succeeds once canPlace(0) and
        // canPlace(2) have returned true, and placedOrder then holds three parts.
        assertFalse("only the first part starts", canvas.canPlace(1));
        assertTrue(canvas.canPlace(0));
        assertFalse("its previous slot is marked and the one before is unplaced", canvas.canPlace(3));
        assertTrue(canvas.canPlace(2));
        assertTrue(canvas.canPlace(1));
        assertArrayEquals("placed before the marked part", new int[] {0, 1, 2, -1, -1}, (int[]) value(canvas, "placedOrder"));
        assertTrue(canvas.canPlace(3));

        canvas.loadLevel(3); // slots 0, 101, 2, 3, 4
        // Level 3 marks the second slot instead, so part 1 may start and part 2 still waits for
        // part 0.
        assertTrue("a marked second part may start", canvas.canPlace(1));
        assertFalse(canvas.canPlace(2));
        assertTrue(canvas.canPlace(0));
        assertTrue(canvas.canPlace(2));
    }

    @Test
    public void aNegativeSlotEndsTheLevelEarly() throws Exception {
        // With -1 in the last slot, four tryPlace calls already reach scene 25, and part 4 stays
        // refused.
        canvas.loadLevel(2); // slots 0, 1, 2, 3, -1
        for (int part = 0; part < 4; part++) {
            assertFalse(canvas.isComplete());
            assertTrue(canvas.tryPlace(part));
        }
        assertEquals(25, scene(canvas));
        assertFalse("part 4 is never placed", canvas.canPlace(4));
    }

    @Test
    public void theLastLevelOffersFinishAndThenTheMainMenu() throws Exception {
        set(canvas, "level", 4);
        // With level also set to 4, cell [16][4] is expected to hold 58 instead of the 43 seen
        // after level 0, and nextLevel then goes to scene 2.
        canvas.loadLevel(4); // slots 0, 1, 2, 103, 4, 5
        for (int part = 0; part < 6; part++) {
            canvas.tryPlace(part);
        }
        assertEquals(58, canvas.table[16][4]);
        canvas.nextLevel();
        assertEquals(2, scene(canvas));
    }

    @Test
    public void settingsAreReadBackAndAShortRecordKeepsTheRest() throws Exception {
        // syncSettings(true) writes the statics and syncSettings(false) reads them back; zeroing
        // them between the calls shows the values came from the record.
        GameStorage.musicVolume = 2;
        GameStorage.completedLevels = 3;
        GameStorage.syncSettings(true);
        GameStorage.musicVolume = 0;
        GameStorage.completedLevels = 0;
        GameStorage.syncSettings(false);
        assertEquals(2, GameStorage.musicVolume);
        assertEquals(3, GameStorage.completedLevels);

        // A three-byte record gives bytes 0 to 2, volume 1, sound on and language 1, while
        // completedLevels, absent from it, keeps the 3 already in memory.
        RecordStore.deleteRecordStore("davinci1");
        RecordStore rs = RecordStore.openRecordStore("davinci1", true);
        rs.addRecord(new byte[] {1, 1, 1}, 0, 3);
        rs.closeRecordStore();
        GameStorage.syncSettings(false);
        assertEquals(1, GameStorage.musicVolume);
        assertTrue(GameStorage.soundEnabled);
        assertEquals(1, GameStorage.language);
        assertEquals(3, GameStorage.completedLevels);
    }

    @Test
    public void anUnknownLanguageFallsBackToTheDefaultThenToTheFirst() throws Exception {
        // Language 5 is unknown: with defaultLang 1 text 0 reads Gioca, and with defaultLang 7
        // also unknown getText uses language 0 and writes 0 back into GameStorage.language.
        try {
            GameStorage.language = 5;
            GameStorage.defaultLang = 1;
            assertEquals("Gioca", canvas.getText(0));
            GameStorage.language = 5;
            GameStorage.defaultLang = 7;
            assertEquals("Play", canvas.getText(0));
            assertEquals(0, GameStorage.language);
        } finally {
            // defaultLang is static and outlives this test, so it is put back to 0 even if an
            // assertion fails.
            GameStorage.defaultLang = 0;
        }
    }

    @Test
    public void wrapTextBreaksAtSeparatorsAndBarsAndInsideAWordWiderThanTheLine() throws Exception {
        // 6 pixels a glyph: 20 pixels hold three
        assertEquals(4, canvas.wrapText("abc def,ghi|jk", 20));
        // lineOffsets holds start and end pairs: 0-3 abc, 4-8 def with its comma, 8-11 ghi and
        // 12-14 jk, so the space and the bar fall between lines.
        assertLines(0, 3, 4, 8, 8, 11, 12, 14);
        assertEquals(4, canvas.wrapText("abcdefgh ij", 20));
        // The nine-letter word is cut every three glyphs, 18 pixels, into 0-3, 3-6 and 6-8, and ij
        // takes 9-11 after the space.
        assertLines(0, 3, 3, 6, 6, 8, 9, 11);
    }

    /**
     * Compares only as many lineOffsets entries as given, so entries left from an earlier wrap are
     * not checked.
     */
    private void assertLines(int... offsets) {
        for (int i = 0; i < offsets.length; i++) {
            assertEquals(offsets[i], canvas.lineOffsets[i]);
        }
    }

    @Test
    public void aFontGlyphAbove127IsMeasuredLikeAnyOther() throws Exception {
        // The cloned rows swap the last character of row 0 for U+00E9, so the canvas keeps its own
        // array while buildGlyphTable indexes a character above 127.
        String[] rows = ((String[]) value(canvas, "glyphRows")).clone();
        rows[0] = rows[0].substring(0, rows[0].length() - 1) + "\u00e9";
        canvas.buildGlyphTable(rows);
        assertEquals(6, canvas.measureText("\u00e9", -1, -1));
    }

    @Test
    public void aTextMenuTooLongForTheScreenIsDrawn() throws Exception {
        GameCanvas menu = emulator.mainMenu();
        // A 176x80 screen is shorter than the main menu; the test passes as long as paintContent
        // throws nothing.
        menu.sizeChanged(176, 80);
        menu.paintContent(Image.createImage(176, 80).getGraphics());
    }
}
