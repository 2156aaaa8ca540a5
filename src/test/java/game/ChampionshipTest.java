/*
 * Plays whole cups through Phone. The helpers walk the menus by screen number. race() either holds
 * accelerate or runs an autopilot that steers toward the road's line, and cup() chains three
 * rounds while checking the round label and the point totals. The other tests set GameScreen
 * fields directly and jump to screen 24 or 22 to check scoring, ranking and world unlocking
 * without racing. The @After method ends each test's MIDlet, so the next Phone starts from a fresh
 * launch.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Championship (cup) play-through and its rules: points, standings, world unlocking. */
public class ChampionshipTest {
    Phone p;

    // Ends the game after each test, also a failed one, so the next test's game starts clean.
    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
    }

    // Boots to the mode menu and opens the cup's world select, with worlds up to `unlocked` open
    // (as a saved setting would have it).
    Phone toWorldSelect(int unlocked) {
        p = new Phone();
        p.waitScreen(10);
        p.press(Phone.FIRE);
        p.waitScreen(13);
        p.press(Phone.FIRE);
        p.waitScreen(2);
        p.frames(25).press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
        // This is written once the main menu (screen 3) is up and before world select opens, so
        // world select sees this value.
        p.screen.unlockedWorld = (byte) unlocked;
        return openCup(p);
    }

    // From the main menu to the cup's world select.
    static Phone openCup(Phone p) {
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(4));
        // The loop steps down from wherever the cursor starts until item 1 is selected. This works
        // on the first visit and also on the return after a lost cup.
        while (p.screen.cursor != 1) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(16));
        return p;
    }

    // Drives one race to its end. steer: keep to the road (centre line plus the curve's pull),
    // start on the lights, use items and jump the pits; otherwise only hold accelerate.
    static void race(Phone p, boolean steer) {
        GameScreen g = p.screen;
        // The loop waits until the race screen is shown and racePhase has left 0, that is, until
        // loading has finished.
        while (g.currentScreen != 0 || g.racePhase == 0) {
            p.frames(1);
        }
        // With steer, accelerate is pressed only once elapsedTicks reaches 0. Without steer it is
        // pressed at once.
        while (steer && g.elapsedTicks < 0) {
            p.frames(1);
        }
        g.keyPressed(Phone.UP);
        int held = 0;
        for (int n = 0; g.currentScreen == 0; n++) {
            if (steer) {
                int x = g.objects[3];
                // objects[5] >> 16 is used as the segment index, wrapped by the length of the
                // curve table.
                int curve = g.segmentCurves[(g.objects[5] >> 16) % g.segmentCurves.length];
                // The target is asin(curve / 64), clamped to [-1, 1] and scaled at 512 * 256 units
                // per turn, minus half of x to pull the kart back toward the centre. Example:
                // curve 32 gives asin(0.5) = π/6, that is 131072 / 12 ≈ 10922, and with x = 4000
                // the target is 8922.
                int target = (int) (Math.asin(Math.max(-1, Math.min(1, curve / 64.0))) * 512 * 256 / (2 * Math.PI)) - x / 2;
                // The clamp keeps a sharp curve from asking for more than ±0x6000.
                target = Math.max(-0x6000, Math.min(0x6000, target));
                // objects[15] is steered to within 0x400 of the target. The dead band means
                // neither key is held near the target, so the keys do not flicker every frame.
                int want = g.objects[15] > target + 0x400 ? Phone.LEFT : g.objects[15] < target - 0x400 ? Phone.RIGHT : 0;
                // Keys change only when the wanted direction changes. The old key is released
                // first, so LEFT and RIGHT are never held together.
                if (want != held) {
                    if (held != 0) g.keyReleased(held);
                    if (want != 0) g.keyPressed(want);
                    held = want;
                }
                // Events are checked on even frames only, so FIRE presses have a frame between
                // them.
                for (int i = 0; i < g.activeEventCount && n % 2 == 0; i++) {
                    int ev = g.activeEvents[i];
                    // gap is the event's distance ahead, with both positions taken modulo
                    // trackLength and kept non-negative. Example: trackLength 1048576, event at
                    // 10000 and kart at 1040000 give (10000 - 1040000 + 1048576) % 1048576 =
                    // 18576.
                    int gap = (g.trackEvents[ev] % g.trackLength - g.objects[6] % g.trackLength + g.trackLength) % g.trackLength;
                    // Only event kind 0x69 gets the FIRE press, and only when it lies ahead within
                    // 6 * objects[9] + 1024.
                    if ((g.trackEvents[ev + 1] >> 16 & 0xff) == 0x69 && gap > 0 && gap < 6 * g.objects[9] + 1024) {
                        g.keyPressed(Phone.FIRE);
                        g.keyReleased(Phone.FIRE);
                    }
                }
                // An item is used only after its roulette has stopped (rouletteTicks 0), and on
                // even frames, so each press lands on an item that is held.
                if (g.objects[19] != 0 && g.rouletteTicks == 0 && n % 2 == 0) {
                    g.keyPressed(Phone.LEFT_SOFT);
                    g.keyReleased(Phone.LEFT_SOFT);
                }
            }
            p.frames(1);
        }
    }

    // From world select on `world`: character, name, then three announced rounds, each a race
    // and the standings with 6/4/2/0 points added. Ends on the won or lost page.
    static void cup(Phone p, int world, int character, boolean steer) {
        GameScreen g = p.screen;
        // RIGHT is pressed `world` times from the cursor's opening place, so `world` is counted
        // from there.
        p.press(Phone.RIGHT, world).press(Phone.FIRE);
        assertTrue(p.waitScreen(18));
        // Characters form a ring of four, so 4 - character presses to the left reach the same
        // place as `character` presses to the right. Character 0 takes four presses and comes back
        // to the start.
        p.press(Phone.LEFT, 4 - character).press(Phone.FIRE);
        assertTrue(p.waitScreen(19));
        p.press(Phone.FIRE);
        for (int round = 0; round < 3; round++) {
            assertTrue(p.waitScreen(23));
            assertEquals(round, g.round);
            // The round announcement's label ends in the round number, counted from 1.
            assertTrue(g.labels[0].toString().endsWith(" " + (round + 1)));
            p.press(Phone.FIRE);
            race(p, steer);
            assertTrue(p.waitScreen(20));
            p.press(Phone.FIRE);
            assertTrue(p.waitScreen(21));
            // Each race hands out 6 + 4 + 2 + 0 = 12 points, so after round r the four totals sum
            // to 12 * (r + 1).
            assertEquals(12 * (round + 1), g.totals[0] + g.totals[1] + g.totals[2] + g.totals[3]);
            // labels[1] shows the total of the leader, who is ranking[0].
            assertEquals(g.totals[g.ranking[0]] + " pts", g.labels[1].toString());
            p.press(Phone.FIRE);
        }
        assertTrue(p.waitScreen(22));
    }

    @Test
    public void lockedWorldShakesAndLostCupReturnsToMenu() {
        // With unlocked 0, world 1 is locked, so FIRE on it stays on world select and starts the
        // shake.
        p = toWorldSelect(0);
        p.press(Phone.RIGHT).press(Phone.FIRE).frames(2);
        assertEquals(16, p.screen.currentScreen);
        assertTrue(p.screen.shakeTimer > 0);
        p.press(Phone.LEFT);
        // Back on world 0, a cup that only holds accelerate is expected to be lost. That gives
        // page 12, with someone other than slot 0 on top.
        cup(p, 0, 0, false);
        assertEquals(12, p.screen.pageId);
        assertTrue(p.screen.ranking[0] != 0);
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
        // A lost cup leaves unlockedWorld at 0.
        assertEquals(0, p.screen.unlockedWorld);
    }

    @Test
    public void wonCupOnHighestWorldUnlocksNextAndSaves() {
        // The AI karts are random and close: a lost cup is played again, as a player would.
        p = toWorldSelect(0);
        // At most four cups are played. After each loss, FIRE returns to the main menu and the cup
        // is opened again.
        for (int attempt = 0; attempt < 4; attempt++) {
            cup(p, 0, 3, true);
            if (p.screen.pageId == 13) {
                break;
            }
            p.press(Phone.FIRE);
            assertTrue(p.waitScreen(3));
            openCup(p);
        }
        assertEquals(13, p.screen.pageId);
        assertEquals(0, p.screen.ranking[0]);
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(22));
        assertEquals(16, p.screen.pageId);
        // A win on the highest unlocked world raises unlockedWorld to 1. Byte 7 of record S0 then
        // holds the same value.
        assertEquals(1, p.screen.unlockedWorld);
        assertEquals(1, GameScreen.loadRecord("S0", 0)[7]);
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
    }

    // The race-finished screen (24) scores the finishing order in results: 6/4/2/0 points to
    // totals, rotated so the player's slot is 0, then ranks the slots by total, ties kept in order.
    static void score(Phone p, int... order) {
        // Even entries of results hold the finishing character and odd entries its time. 6000 + i
        // only gives each kart a distinct, rising time.
        for (int i = 0; i < 4; i++) {
            p.screen.results[i << 1] = order[i];
            p.screen.results[(i << 1) + 1] = 6000 + i;
        }
        // Setting both the current and next screen to 24 makes the next frame run the scoring,
        // which is checked to end on screen 20.
        p.screen.currentScreen = p.screen.nextScreen = 24;
        p.frames(1);
        assertEquals(20, p.screen.currentScreen);
    }

    @Test
    public void pointsAndStandings() {
        p = toWorldSelect(0);
        GameScreen g = p.screen;
        g.gameMode = 0;
        g.levelIndex = 0;
        // The player is character 2, so slot 0 is character 2 and slots 1, 2, 3 are characters 3,
        // 0, 1. That is, slot = (character - 2) mod 4.
        g.selectedCharacter = 2;
        g.totals = new int[4];
        g.ranking = new int[] {0, 1, 2, 3};
        // Characters 2, 1, 3, 0 finish in that order. Slot 0 gets 6, slot 3 gets 4, slot 1 gets 2
        // and slot 2 gets 0.
        score(p, 2, 1, 3, 0);
        assertArrayEquals(new int[] {6, 2, 0, 4}, g.totals);
        assertArrayEquals(new int[] {0, 3, 1, 2}, g.ranking);
        // Slot 2 gets 6, slot 1 gets 4, slot 3 gets 2 and slot 0 gets 0, so all totals are 6. The
        // ranking is unchanged because ties keep the earlier order.
        score(p, 0, 3, 1, 2);
        assertArrayEquals(new int[] {6, 6, 6, 6}, g.totals);
        assertArrayEquals(new int[] {0, 3, 1, 2}, g.ranking);
        // Slot 1 reaches 12, slot 2 reaches 10, slot 0 reaches 8 and slot 3 reaches 6, so the
        // player drops to third.
        score(p, 3, 0, 2, 1);
        assertArrayEquals(new int[] {8, 12, 10, 6}, g.totals);
        assertArrayEquals(new int[] {1, 2, 0, 3}, g.ranking);
    }

    // The won page (22, page 13) as the final standings leave it, for a given world.
    static void wonPage(Phone p, int world, int unlocked) {
        p.screen.selectedWorld = world;
        p.screen.unlockedWorld = (byte) unlocked;
        p.screen.pageId = 13;
        p.screen.currentScreen = p.screen.nextScreen = 22;
        p.frames(1);
        assertTrue(p.waitScreen(22));
        p.press(Phone.FIRE);

    }

    @Test
    public void unlockOnlyFromHighestWorldAndEndingAfterLast() {
        p = toWorldSelect(0);
        byte saved = GameScreen.loadRecord("S0", 0)[7];
        // World 0 is below the highest unlocked world 1, so the win unlocks nothing and the saved
        // byte stays as it was.
        wonPage(p, 0, 1);
        assertTrue(p.waitScreen(3));
        assertEquals(1, p.screen.unlockedWorld);
        assertEquals(saved, GameScreen.loadRecord("S0", 0)[7]);
        // World 2 won with 2 unlocked leads to screen 12 instead of the menu, and unlockedWorld
        // stays 2.
        wonPage(p, 2, 2);
        // The ending takes keys during its fade-in, which never ends (it sets no ready).
        for (int i = 0; i < 50 && p.screen.currentScreen != 12; i++) {
            p.frames(1);
        }
        assertEquals(12, p.screen.currentScreen);
        assertEquals(2, p.screen.unlockedWorld);
        p.frames(5).press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
    }
}
