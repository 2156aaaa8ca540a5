/*
 * Tests drive a GameScreen through the Phone harness, which presses keys, advances frames and
 * waits for a screen id. The helpers select, back, choose and mainMenu chain a key press with a
 * wait, so each step asserts the screen it reached before the next step runs. The tests cover
 * loading and splashes, menu navigation, hide and show, key edges, wrapped text and settings saved
 * in the record store. Some tests also change GameScreen statics such as labels and
 * widestLineWidth, and call GameScreen methods directly.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** Start-up, the menus outside the race, settings kept in the record store, hide and show. */
public class StartupAndMenusTest {

    /**
     * The assert message carries the expected id, so a failure names the screen that never
     * appeared.
     */
    private static void select(Phone p, int screenId) {
        p.press(Phone.FIRE);
        assertTrue("screen " + screenId, p.waitScreen(screenId));
    }

    private static void back(Phone p, int screenId) {
        p.press(Phone.RIGHT_SOFT);
        assertTrue("screen " + screenId, p.waitScreen(screenId));
    }

    /**
     * Moves only downward, at most 8 times, and relies on the cursor wrapping; if the item is
     * never reached, select fails on the screen wait instead of hanging.
     */
    private static void choose(Phone p, int item, int screenId) {
        for (int i = 0; i < 8 && p.screen.cursor != item; i++) {
            p.press(Phone.DOWN);
        }
        select(p, screenId);
    }

    /**
     * The pixel is read as ARGB; masking off alpha lets it be compared with plain 0 or 0xFFFFFF.
     */
    private static int pixel(Phone p, int x, int y) {
        int[] px = new int[1];
        p.image.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    // Language and sound are taken as offered; the title is left once select is taken.
    private static Phone mainMenu() {
        Phone p = new Phone();
        assertTrue(p.waitScreen(10));
        select(p, 13);
        select(p, 2);
        p.frames(25);
        select(p, 3);
        return p;
    }

    @Test
    public void startUpRunsBarSplashesLanguageSoundTitleToMainMenu() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        // At the end loadProgress must equal this sum, so every image bank, text bank and track
        // adds one unit.
        int total = s.getImageBankCount() + s.getTextBankCount() + s.getTrackCount();
        int last = 0;
        // Allows at most 100 frames for all seven stages, and progress must never go backwards
        // between frames.
        for (int i = 0; i < 100 && s.loadedStages != 7; i++) {
            p.frames(1);
            assertTrue(s.loadProgress >= last);
            last = s.loadProgress;
        }
        assertEquals(7, s.loadedStages);
        assertEquals(total, s.loadProgress);
        assertEquals(0, pixel(p, 60, 168));
        // First splash: two pictures with white between; the second fills the middle.
        boolean first = false, second = false;
        // Sleeping lets the splash advance in time while screen 1 is shown; each flag is ORed in
        // because its condition holds only during its own splashStep.
        for (int i = 0; i < 1500 && s.currentScreen == 1; i++) {
            p.frames(1);
            Phone.sleep(5);
            first |= s.splashStep == 0 && pixel(p, 66, 44) != 0xFFFFFF && pixel(p, 66, 95) == 0xFFFFFF;
            second |= s.splashStep == 1 && pixel(p, 66, 95) != 0xFFFFFF;
        }
        assertTrue(first && second);
        assertTrue(p.waitScreen(10));
        int start = s.choice;
        // With five languages the choice wraps: five presses to the right return to start, and two
        // to the left land on (start + 3) % 5, e.g. 0 gives 3.
        p.press(Phone.RIGHT, 5);
        assertEquals(start, s.choice);
        p.press(Phone.LEFT, 2);
        assertEquals((start + 3) % 5, s.choice);
        select(p, 13);
        assertEquals((start + 3) % 5, s.languageIndex);
        // Each RIGHT flips the sound choice, so two presses land back on the offered setting,
        // which is 1.
        p.press(Phone.RIGHT, 2);
        select(p, 2);
        assertEquals(1, s.soundSetting);
        p.frames(25);
        // Sound on: the title's track is started (the machine has no audio line, so it stays silent).
        assertNotNull(s.musicPlayer);
        assertEquals(1, s.playAttempted);
        select(p, 3);
        p.stop();
    }

    @Test
    public void mainMenuLeadsToPlayOptionsInfoAndExitAsks() {
        Phone p = mainMenu();
        // Main menu items 0 to 3 open screens 4, 5, 6 and 8, and back returns to 3 each time.
        choose(p, 0, 4);
        back(p, 3);
        choose(p, 1, 5);
        back(p, 3);
        choose(p, 2, 6);
        back(p, 3);
        choose(p, 3, 8);
        back(p, 3);
        // Backing out of the exit prompt leaves midlet state 2; confirming it with FIRE sets 0.
        assertEquals(2, p.midlet.state);
        choose(p, 3, 8);
        p.press(Phone.FIRE);
        assertEquals(0, p.midlet.state);
        p.stop();
    }

    @Test
    public void optionsSetLanguageAndSoundThenAboutAndCredits() {
        Phone p = mainMenu();
        GameScreen s = p.screen;
        choose(p, 1, 5);
        int lang = s.languageIndex;
        String item = s.getText(s.getMenu(3)[0]).toString();
        // The first language change is left with back and is not kept; the second is confirmed
        // with select and gives (lang + 1) % 5, after which the first item of menu 3 reads
        // differently.
        select(p, 10);
        p.press(Phone.RIGHT);
        back(p, 5);
        assertEquals(lang, s.languageIndex);
        select(p, 10);
        p.press(Phone.RIGHT);
        select(p, 5);
        assertEquals((lang + 1) % 5, s.languageIndex);
        assertNotEquals(item, s.getText(s.getMenu(3)[0]).toString());
        int sound = s.soundSetting;
        choose(p, 1, 13);
        p.press(Phone.LEFT);
        select(p, 5);
        assertEquals(1 - sound, s.soundSetting);
        // The third options item opens screen 11 on page 6; select moves to page 7, and the next
        // select returns to options.
        choose(p, 2, 11);
        assertEquals(6, s.pageId);
        select(p, 11);
        assertEquals(7, s.pageId);
        select(p, 5);
        p.stop();
    }

    @Test
    public void infoMenuShowsHelpAndTwoPartPage() {
        Phone p = mainMenu();
        GameScreen s = p.screen;
        choose(p, 2, 6);
        choose(p, 0, 9);
        assertEquals(5, s.pageId);
        back(p, 6);
        choose(p, 1, 9);
        assertEquals(8, s.pageId);
        // DOWN is held across ten frames through the raw key calls, which leaves scrollTarget
        // negative.
        s.keyPressed(Phone.DOWN);
        p.frames(10);
        s.keyReleased(Phone.DOWN);
        p.frames(5);
        assertTrue(s.scrollTarget < 0);
        // Select on page 8 opens screen 22 with page 9, and select from there returns to the info
        // menu.
        select(p, 22);
        assertEquals(9, s.pageId);
        select(p, 6);
        p.stop();
    }

    @Test
    public void settingsChosenAtStartAreReadBackAtNextStart() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        assertTrue(p.waitScreen(10));
        // Two steps right from the offered language; the read-back below expects index 2.
        p.press(Phone.RIGHT, 2);
        select(p, 13);
        p.press(Phone.RIGHT);
        select(p, 2);
        p.frames(25);
        // Sound off: the title starts no track.
        assertEquals(0, s.playAttempted);
        assertEquals(-1, s.playingIndex);
        // The emulator's record store lives in memory per start (a second Phone gets an empty one),
        // so the next start is the game's own load of what it saved.
        assertEquals(305, GameScreen.loadRecord("S0", 0).length);
        s.unlockedWorld = 2;
        s.saveSettings();
        // The fields are changed and recordsLoaded is set to -1 before loadRecords, so the
        // asserted values can only come from the saved record.
        s.languageIndex = 0;
        s.soundSetting = 1;
        s.unlockedWorld = 0;
        s.recordsLoaded = -1;
        s.loadRecords();
        assertEquals(2, s.languageIndex);
        assertEquals(0, s.soundSetting);
        assertEquals(2, s.unlockedWorld);
        p.stop();
    }

    @Test
    public void hiddenGamePausesAndRedrawsWhenShown() {
        Phone p = mainMenu();
        GameScreen s = p.screen;
        p.frames(5);
        int cursor = s.cursor;
        // While hidden, stateFrame stays fixed even though a key is pressed and frames run.
        s.hideNotify();
        assertTrue(s.paused);
        int before = s.stateFrame;
        p.press(Phone.DOWN).frames(5);
        assertEquals(before, s.stateFrame);
        // After show, one frame resets animState to 0, and the main menu returns with its cursor
        // kept.
        s.showNotify();
        p.frames(1);
        assertEquals(0, s.animState);
        assertTrue(p.waitScreen(3));
        assertEquals(cursor, s.cursor);
        // In a race the game stops at the pause menu.
        choose(p, 0, 4);
        // Play, then its first item, then select reach screen 18; FIRE starts the race, and the
        // loop waits at most 1000 frames for racePhase to leave 0.
        choose(p, 0, 17);
        select(p, 18);
        p.press(Phone.FIRE);
        for (int i = 0; i < 1000 && s.racePhase == 0; i++) {
            p.frames(1);
            Phone.sleep(5);
        }
        p.frames(30);
        // Screen 0 is the race itself; hiding and showing it leads to screen 14.
        assertEquals(0, s.currentScreen);
        s.hideNotify();
        s.showNotify();
        assertTrue(p.waitScreen(14));
        p.stop();
    }

    @Test
    public void keyQueueKeepsShortTapsAndTellsHeldFromNew() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        assertTrue(p.waitScreen(10));
        int b = s.choice;
        // Pressed and released between two frames: still one step.
        s.keyPressed(Phone.RIGHT);
        s.keyReleased(Phone.RIGHT);
        p.frames(3);
        assertEquals((b + 1) % 5, s.choice);
        // Held over many frames: one step only.
        s.keyPressed(Phone.RIGHT);
        p.frames(8);
        s.keyReleased(Phone.RIGHT);
        p.frames(3);
        assertEquals((b + 2) % 5, s.choice);
        // The race reads the live mask: new on the first frame, held after.
        s.keyPressed(Phone.UP);
        // updateKeyEdges is called by hand: keysPressed holds a key only on the first call after
        // it goes down, while keyState keeps it until release.
        s.updateKeyEdges();
        int up = s.keysPressed;
        assertTrue(up != 0);
        assertEquals(up, s.keyState);
        s.updateKeyEdges();
        assertEquals(0, s.keysPressed);
        assertEquals(up, s.keyState);
        s.keyReleased(Phone.UP);
        s.updateKeyEdges();
        assertEquals(0, s.keyState);
        p.stop();
    }

    @Test
    public void menuCursorWrapsAndSkipsTitleItem() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        assertTrue(p.waitScreen(10));
        // On the start screen both UP and DOWN leave the cursor at 1, because item 0 is skipped.
        // On the main menu UP wraps from 0 to 3 and DOWN wraps back to 0.
        assertEquals(1, s.cursor);
        p.press(Phone.UP);
        assertEquals(1, s.cursor);
        p.press(Phone.DOWN);
        assertEquals(1, s.cursor);
        select(p, 13);
        select(p, 2);
        p.frames(25);
        select(p, 3);
        assertEquals(0, s.cursor);
        p.press(Phone.UP);
        assertEquals(3, s.cursor);
        p.press(Phone.DOWN);
        assertEquals(0, s.cursor);
        p.stop();
    }

    private static int lines(String text, int width) {
        // Draws with a null graphics and divides the returned height by 15; as the asserts show,
        // "one two" at width 120 gives 1.
        return GameScreen.drawWrappedText(new StringBuffer(text), null, 66, 0, 17, 0, 0, 0, 15, width, 0, -1, 0, 0, 0) / 15;
    }

    @Test
    public void textWrapsAtWidthAndAtSignAndInsertsLabels() {
        Phone p = new Phone();
        Font f = Font.getFont(0, 0, 0);
        assertEquals(1, lines("one two", 120));
        // '@' forces a break, and widestLineWidth then holds the width of "one"; in "a@@b" the two
        // signs leave an empty middle line, so there are 3 lines.
        assertEquals(2, lines("one@two", 120));
        assertEquals(f.stringWidth("one"), GameScreen.widestLineWidth);
        assertEquals(3, lines("a@@b", 120));
        assertTrue(lines("one two three four five six", 40) > 3);
        assertTrue(GameScreen.widestLineWidth <= 40);
        // "&1" inserts labels[0] and "&3" inserts labels[2]; widestLineWidth measures the text
        // after the label is put in.
        GameScreen.labels[0] = new StringBuffer("Hello");
        GameScreen.labels[2] = new StringBuffer("Big World");
        assertEquals(1, lines("say &1 now", 120));
        assertEquals(f.stringWidth("say Hello now"), GameScreen.widestLineWidth);
        assertEquals(2, lines("&1@&3", 120));
        assertEquals(f.stringWidth("Big World"), GameScreen.widestLineWidth);
        p.stop();
    }

    @Test
    public void recordsSurviveSaveAndLoadAndBadLengthGivesDefaults() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        s.levelRecords[8] = 1234;
        s.levelRecords[9] = 3;
        s.recordNames[4] = new char[] {'X', 'Y', 'Z'};
        s.saveSettings();
        s.levelRecords[8] = 0;
        s.recordNames[4] = new char[] {'A', 'A', 'A'};
        s.recordsLoaded = -1;
        s.loadRecords();
        assertEquals(1234, s.levelRecords[8]);
        assertEquals(3, s.levelRecords[9]);
        assertEquals("XYZ", new String(s.recordNames[4]));
        byte[] b = GameScreen.loadRecord("S0", 0);
        // Overwrites the leading int with 304 in the 305-byte record; loadRecords then falls back
        // to defaults, replacing both the saved values and the ones set by hand.
        GameScreen.writeInt(304, b, 0);
        GameScreen.saveRecord("S0", 0, b.length, b);
        s.unlockedWorld = 2;
        s.recordsLoaded = -1;
        s.loadRecords();
        assertEquals(0, s.unlockedWorld);
        assertEquals(1, s.soundSetting);
        assertEquals(5400, s.levelRecords[8]);
        assertEquals(0, s.levelRecords[9]);
        assertEquals("COC", new String(s.recordNames[4]));
        p.stop();
    }
}
