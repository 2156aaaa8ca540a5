/*
 * Plays single races, name entry and the best-times page, with one Phone per test, stopped in
 * @After. modeMenu and chooseLevelAndCharacter walk the menus while checking list wrapping and
 * stat bars, and race() holds accelerate to the finish. levelRecords stores time and character
 * pairs, three rows per level, and recordNames stores one name per row.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Single race, name entry after a new record, and the best times page, played through the MIDlet. */
public class SingleRaceAndRecordsTest {
    private Phone p;

    // Stops the phone also after a failure, so the next test's phone starts alone.
    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
    }

    // From start-up through language, sound, title and main menu to the mode menu (screen 4).
    private Phone modeMenu() {
        p = new Phone();
        assertTrue(p.waitScreen(10));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(13));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(2));
        p.frames(30).press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(4));
        return p;
    }

    // Mode menu -> level list -> character choice: walks the lists, picks level 0 and character 1.
    private static void chooseLevelAndCharacter(Phone p) {
        GameScreen s = p.screen;
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(17));
        // With only world 0 unlocked the list holds its three levels, wrapping both ways.
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            // choice after each RIGHT from level 0 is 1, then 2, then wraps to 0, then 1.
            seen[i] = p.press(Phone.RIGHT).screen.choice;
        }
        assertEquals("1 2 0 1", seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[3]);
        // Two LEFT presses from 1 wrap through 0 to 2.
        p.press(Phone.LEFT, 2);
        assertEquals(2, s.choice);
        // RIGHT from 2 wraps back to level 0.
        p.press(Phone.RIGHT).press(Phone.FIRE);
        assertTrue(p.waitScreen(18));
        assertEquals(0, s.levelIndex);
        // Four characters in a ring; each one's three bars grow to 18 / its divisor (within 1 pixel).
        for (int c : new int[] {1, 2, 3, 0, 1}) {
            p.press(Phone.RIGHT).frames(12);
            assertEquals(c, s.characterIndex);
            for (int k = 0; k < 3; k++) {
                assertTrue("character " + c + " bar " + k, Math.abs(18 / s.statDivisors[c * 3 + k] - s.statBars[k]) <= 1);
            }
        }
        p.press(Phone.FIRE);
    }

    // Holds accelerate through the race once it has loaded; returns when the race screen is left.
    private static void race(Phone p) {
        GameScreen s = p.screen;
        // Waits up to 4000 frames for loading, with a 1 ms sleep each frame for the loader thread.
        for (int i = 0; i < 4000 && (s.currentScreen != 0 || s.racePhase == 0); i++) {
            p.frames(1);
            Phone.sleep(1);
        }
        assertEquals(1, s.racePhase);
        s.keyPressed(Phone.UP);
        for (int i = 0; i < 5000 && s.currentScreen == 0; i++) {
            p.frames(1);
        }
        s.keyReleased(Phone.UP);
        // 24 is the finish screen that scores the results. Two more frames move on from it.
        assertEquals(24, s.currentScreen);
        p.frames(2);
    }

    private static String name(char[] c) {
        // Only the first three chars make the name.
        return new String(c, 0, 3);
    }

    @Test
    public void singleRaceWithARecordAsksForANameAndEntersIt() {
        modeMenu();
        GameScreen s = p.screen;
        chooseLevelAndCharacter(p);
        race(p);
        // The default records are 5400 (see the last test), so a finish under that reaches name
        // entry.
        assertEquals(19, s.currentScreen);
        assertTrue(p.waitScreen(19));
        int time = s.playerTime;
        assertTrue(time > 0 && time < 5400);
        // "2" "2" gives B, "3" moves on and gives D, DOWN steps D to E, RIGHT moves on, UP steps A back.
        p.press('2', 2).press('3').press(Phone.DOWN).press(Phone.RIGHT).press(Phone.UP);
        assertEquals("BE", s.nameBuffer.toString().substring(0, 2));
        char third = s.nameBuffer.charAt(2);
        assertNotEquals('A', third);
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(20));
        // The new time heads level 0; the old first and second records move down, the third drops.
        assertEquals(time, s.levelRecords[0]);
        // levelRecords[1] is row 0's character, 1 as chosen. levelRecords[2] is row 1's time, the
        // old first row's 5400.
        assertEquals(1, s.levelRecords[1]);
        assertEquals("BE" + third, name(s.recordNames[0]));
        assertEquals("COC", name(s.recordNames[1]));
        assertEquals("SHI", name(s.recordNames[2]));
        assertEquals(5400, s.levelRecords[2]);
        // The results list the player's character with the same time.
        boolean listed = false;
        for (int i = 0; i < 4; i++) {
            // results holds character and time pairs.
            listed |= s.results[i << 1] == 1 && s.results[(i << 1) + 1] == time;
        }
        assertTrue(listed);
        // Results of a record go on to that level's best times, then back to the level list.
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(7));
        // The best-times page opens on level 0, where the record was set.
        assertEquals(0, s.choice);
        assertEquals("BE" + third, s.labels[1].toString());
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(17));
    }

    @Test
    public void singleRaceSlowerThanTheThirdRecordAsksNoName() {
        modeMenu();
        GameScreen s = p.screen;
        // Level 0's three rows get times 10, 11 and 12, which the finish time stays above, so no
        // name is asked.
        for (int i = 0; i < 3; i++) {
            s.levelRecords[i << 1] = 10 + i;
        }
        chooseLevelAndCharacter(p);
        race(p);
        assertEquals(20, s.currentScreen);
        assertTrue(p.waitScreen(20));
        assertTrue(s.playerTime > 12);
        assertEquals("10 11 12", s.levelRecords[0] + " " + s.levelRecords[2] + " " + s.levelRecords[4]);
        assertEquals("COC", name(s.recordNames[0]));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(17));
    }

    // Waits out the 750 ms between level changes, then presses the key and waits for the page.
    private static void browse(Phone p, int key) {
        Phone.sleep(800);
        p.frames(1).press(key).frames(6);
        // ready 1 shows the new page has filled in its rows.
        assertEquals(1, p.screen.ready);
    }

    @Test
    public void bestTimesBrowseTheUnlockedLevels() {
        modeMenu();
        GameScreen s = p.screen;
        // Two worlds are open, which gives the six levels the browsing below wraps through.
        s.unlockedWorld = 1;
        // Item 2 of the mode menu opens best times.
        p.press(Phone.DOWN, 2).press(Phone.FIRE);
        assertTrue(p.waitScreen(7));
        p.frames(6);
        assertEquals(0, s.choice);
        assertEquals("COC SHI BOB", s.labels[1] + " " + s.labels[2] + " " + s.labels[3]);
        // Six levels are unlocked: left from the first wraps to level 5, whose rows are 15..17.
        browse(p, Phone.LEFT);
        assertEquals(5, s.choice);
        assertEquals("ZAR COC SHI", s.labels[1] + " " + s.labels[2] + " " + s.labels[3]);
        // A second change within 750 ms is ignored.
        p.press(Phone.RIGHT).frames(6);
        assertEquals(5, s.choice);
        browse(p, Phone.RIGHT);
        assertEquals(0, s.choice);
        browse(p, Phone.RIGHT);
        assertEquals(1, s.choice);
        assertEquals("ZAR COC SHI", s.labels[1] + " " + s.labels[2] + " " + s.labels[3]);
        // The three rows fit on this screen, so holding down does not scroll the page.
        s.keyPressed(Phone.DOWN);
        p.frames(10);
        s.keyReleased(Phone.DOWN);
        assertEquals(0, s.scrollOffset);
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitScreen(4));
    }

    // Name entry as the championship opens it (mode menu -> cup -> world -> character -> name).
    @Test
    public void nameEntryMultiTapCursorAndCodes() {
        modeMenu();
        GameScreen s = p.screen;
        // One DOWN reaches the cup entry from item 0.
        p.press(Phone.DOWN).press(Phone.FIRE);
        assertTrue(p.waitScreen(16));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(18));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(19));
        // Repeated presses of one digit cycle its letters ("ABC2", then A again); another digit moves on.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            seen.append(p.press('2').screen.nameBuffer.charAt(0));
        }
        assertEquals("ABC2A", seen.toString());
        p.press('9');
        assertEquals(1, s.cursorPos);
        assertEquals("AW", s.nameBuffer.toString().substring(0, 2));
        // A pending letter is kept and the cursor moves on after more than 15 idle frames.
        p.frames(20);
        assertEquals(2, s.cursorPos);
        // Two presses of '9' give X at position 2.
        p.press('9').press('9');
        assertEquals("AWX", s.nameBuffer.toString());
        // Left/right move the cursor; up/down step through the character list.
        p.press(Phone.LEFT).press(Phone.DOWN);
        assertEquals(1, s.cursorPos);
        assertEquals("AXX", s.nameBuffer.toString());
        // Two UP presses step X back through W to V.
        p.press(Phone.UP, 2);
        assertEquals("AVX", s.nameBuffer.toString());
        // Cancel gives -1 and keeps the screen; confirm gives 1 and keeps the name.
        s.keyPressed(Phone.RIGHT_SOFT);
        p.frames(1);
        assertEquals(-1, s.selection);
        s.keyReleased(Phone.RIGHT_SOFT);
        p.frames(3);
        assertEquals(19, s.currentScreen);
        p.frames(1);
        s.keyPressed(Phone.FIRE);
        p.frames(1);
        assertEquals(1, s.selection);
        s.keyReleased(Phone.FIRE);
        assertTrue(p.waitScreen(23));
        assertEquals("AVX", name(s.playerName));
    }

    @Test
    public void insertRecordKeepsALevelsThreeTimesInOrder() {
        p = new Phone();
        GameScreen s = p.screen;
        // Loads the default tables first, so the levels the test leaves alone keep their 5400
        // times.
        s.loadRecords();
        // Level 1's rows are 3..5: times at levelRecords[6], [8] and [10], names at
        // recordNames[3..5].
        s.levelIndex = 1;
        int[] times = {100, 200, 300};
        for (int i = 0; i < 3; i++) {
            // The index is (3 + i) << 1, since + binds tighter than <<.
            s.levelRecords[3 + i << 1] = times[i];
            s.recordNames[3 + i] = new char[] {'R', 'O', (char) ('1' + i)};
        }
        s.selectedCharacter = 2;
        // Only the first letter is set, and the stored name reads NAA.
        s.playerName[0] = 'N';
        s.playerTime = 150;
        s.insertRecord();
        assertEquals("100 150 200", s.levelRecords[6] + " " + s.levelRecords[8] + " " + s.levelRecords[10]);
        assertEquals("RO1 NAA RO2", name(s.recordNames[3]) + " " + name(s.recordNames[4]) + " " + name(s.recordNames[5]));
        // levelRecords[9] is row 4's character, selectedCharacter 2.
        assertEquals(2, s.levelRecords[9]);
        // A time equal to the best goes below it; the worst drops out.
        s.playerTime = 100;
        s.insertRecord();
        assertEquals("100 100 150", s.levelRecords[6] + " " + s.levelRecords[8] + " " + s.levelRecords[10]);
        assertEquals("RO1", name(s.recordNames[3]));
        // 7 beats all three rows and takes the top, so the worst row drops out.
        s.playerTime = 7;
        s.insertRecord();
        assertEquals("7 100 100", s.levelRecords[6] + " " + s.levelRecords[8] + " " + s.levelRecords[10]);
        // Levels 0 and 2 keep their default records.
        assertEquals("5400 5400 5400 5400", s.levelRecords[4] + " " + s.levelRecords[12] + " " + s.levelRecords[0] + " " + s.levelRecords[16]);
        assertEquals("BOB BOB", name(s.recordNames[2]) + " " + name(s.recordNames[6]));
    }
}
