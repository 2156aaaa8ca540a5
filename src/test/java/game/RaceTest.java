/*
 * Plays single races on fresh Phones and checks parts of GameScreen. toRace walks the menus and
 * waits for loading, and steer and hold drive the player's kart from the test. The later tests
 * write objects, trackEvents and segments directly, then call updateCar, updateItemObjects or
 * drawTrackObjects to check one rule at a time. Kart k's fields start at objects[k * 23], with its
 * position at +6 and sideways place at +3. Each test calls p.stop() itself, since this class has
 * no @After.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Plays races through the MIDlet: the race itself, the pause menu, and the race rules. */
public class RaceTest {
    // Splash, language, sound (off), title, main menu, single race, level, character: the race.
    static Phone toRace(int level, int unlocked) {
        Phone p = new Phone();
        GameScreen s = p.screen;
        assertTrue(p.waitScreen(10));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(13));
        p.press(Phone.RIGHT).press(Phone.FIRE);
        assertTrue(p.waitScreen(2));
        p.frames(30).press(Phone.FIRE);
        // Screens 3, 4 and 17 each take one FIRE. On 17, unlockedWorld is set first, so RIGHT
        // presses from the first level can reach the levels of every open world.
        for (int screen : new int[] {3, 4, 17}) {
            assertTrue(p.waitScreen(screen));
            if (screen == 17) {
                s.unlockedWorld = (byte) unlocked; // a saved game with that many worlds open
                p.press(Phone.RIGHT, level);
            }
            p.press(Phone.FIRE);
        }
        assertTrue(p.waitScreen(18));
        p.press(Phone.FIRE);
        loaded(p);
        return p;
    }

    // Paints frames until the game shows the screen.
    static void until(Phone p, int screen) {
        // At most 50 frames are painted. The assert then reports the screen that was actually
        // reached.
        for (int i = 0; i < 50 && p.screen.currentScreen != screen; i++) {
            p.frames(1);
        }
        assertEquals(screen, p.screen.currentScreen);
    }

    // The loading bar shows until LoadTask's loadTrack has returned.
    static void loaded(Phone p) {
        until(p, 0);
        // racePhase leaves 0 once the load is done. The 2 ms sleeps give the loader thread time,
        // over at most 1000 frames.
        for (int i = 0; i < 1000 && p.screen.racePhase == 0; i++) {
            p.frames(1);
            Phone.sleep(2);
        }
        assertTrue(p.screen.loadTask.isDone());
        assertEquals(1, p.screen.racePhase);
    }

    // Holds a key down or lets it go.
    static void hold(GameScreen s, int key, boolean down) {
        if (down) {
            s.keyPressed(key);
        } else {
            s.keyReleased(key);
        }
    }

    // Steers back to the middle of the road when the kart drifts off it.
    static void steer(GameScreen s, int range) {
        int x = s.objects[3];
        // LEFT is held while x > range and RIGHT while x < -range. Inside ±range both are
        // released, so the kart runs free near the middle.
        hold(s, Phone.LEFT, x > range);
        hold(s, Phone.RIGHT, x < -range);
    }

    static int lapOf(GameScreen s) {
        // objects[6] is the distance covered, so dividing it by trackLength gives completed laps.
        // The value is 4 after the fourth crossing.
        return s.objects[6] / s.trackLength;
    }

    @Test
    public void raceFromLoadingToResults() {
        Phone p = toRace(0, 0);
        GameScreen s = p.screen;
        // Track 0 has 16 segments of 65536 units, the same count TRACKS gives it.
        assertEquals(16 << 16, s.trackLength);
        // Start lights: accelerating just as they go out gives the start boost.
        while (s.elapsedTicks < -2) {
            p.frames(1);
        }
        // UP is pressed when elapsedTicks is -2, and after one frame the boost flag 0x1000 is set
        // and the speed is 1536.
        s.keyPressed(Phone.UP);
        p.frames(1);
        assertEquals(0x1000, s.objects[18] & 0x1000);
        assertEquals(1536, s.objects[10]);
        boolean roulette = false;
        int used = 0, hudLaps = 0, lap = lapOf(s);
        // The loop runs for at most 3000 frames, stopping when flag 0x20000 of objects[18] is set,
        // by which time lapOf reaches 4.
        for (int i = 0; i < 3000 && (s.objects[18] & 0x20000) == 0; i++) {
            steer(s, 8000);
            // An item is used only after its roulette has stopped and while flag 0x80 is clear.
            // `used` counts the presses after which the item slot is empty.
            if (s.objects[19] != 0 && s.rouletteTicks == 0 && (s.objects[18] & 0x80) == 0) {
                p.press(Phone.LEFT_SOFT); // use the item
                used += s.objects[19] == 0 ? 1 : 0;
            }
            p.frames(1);
            roulette |= s.rouletteTicks != 0;
            // Each new lap up to 3 is appended as a digit, so laps 1, 2, 3 give 123. A skipped or
            // repeated lap would give a different number.
            if (lapOf(s) != lap && lapOf(s) < 4) {
                lap = lapOf(s);
                hudLaps = hudLaps * 10 + lap;
            }
        }
        assertTrue(roulette);
        assertTrue(used > 0);
        // Three laps, counted 1 to 3 on the HUD; the fourth crossing is the finish.
        assertEquals(123, hudLaps);
        assertEquals(4, lapOf(s));
        s.keyReleased(Phone.UP);
        // The finish table waits for the other karts or a jump key press; the end music is started.
        p.frames(25);
        assertEquals(2, s.racePhase);
        p.press(Phone.FIRE);
        // The finish time beats the default table, so screen 19 (name entry) comes before the
        // results.
        until(p, 19); // a best time on this track: the name entry, then the results
        // results holds four karts as character and time pairs, eight ints.
        assertEquals(8, s.resultsLength);
        assertTrue(s.playerTime > 0 && s.playerTime < 3000); // the player's time from the table
        p.stop();
    }

    static void choose(Phone p, int item) {
        assertTrue(p.waitScreen(14));
        // The loop is bounded at 8 DOWN presses, so it stops even if the item is never reached.
        for (int i = 0; i < 8 && p.screen.cursor != item; i++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
    }

    @Test
    public void pauseMenu() {
        Phone p = toRace(0, 0);
        GameScreen s = p.screen;
        s.keyPressed(Phone.UP);
        p.frames(60);
        p.press(Phone.RIGHT_SOFT);
        assertEquals(14, s.currentScreen);
        int ticks = s.elapsedTicks;
        choose(p, 0); // resume: the same race goes on
        until(p, 0);
        p.frames(10);
        // Resume keeps the race clock: ten frames add ten ticks, within 1.
        assertEquals(ticks + 10, s.elapsedTicks, 1);
        p.press(Phone.RIGHT_SOFT);
        choose(p, 1); // restart: loaded again, from the grid
        loaded(p);
        p.frames(5);
        // After a restart the clock is back before the start (negative) and the kart is on its
        // first lap.
        assertTrue(s.elapsedTicks < 0 && s.objects[6] < s.trackLength);
        p.press(Phone.RIGHT_SOFT);
        // Item 2 opens screen 8, the confirmation. RIGHT_SOFT answers no and returns to the pause
        // menu.
        choose(p, 2); // quit: "no" goes back to the pause menu
        assertTrue(p.waitScreen(8));
        p.press(Phone.RIGHT_SOFT);
        choose(p, 2); // "yes" goes to the main menu and frees the race
        assertTrue(p.waitScreen(8));
        p.press(Phone.FIRE);
        assertTrue(p.waitScreen(3));
        // Quitting to the main menu sets objects to null.
        assertNull(s.objects);
        p.stop();

        p = toRace(0, 0);
        p.press(Phone.RIGHT_SOFT);
        choose(p, 3); // exit the game after the confirmation
        assertTrue(p.waitScreen(8));
        p.press(Phone.FIRE);
        // FIRE on the exit confirmation sets the MIDlet's state to 0, which ends the game's loops.
        assertEquals(0, p.midlet.state);
        p.stop();
    }

    // Segments and objects (kinds 101..106) of the nine tracks in D3 (data/tracks.py --show).
    static final int[][] TRACKS = {
        {16, 3, 2, 0, 0, 0, 0}, {18, 3, 2, 0, 1, 0, 0}, {20, 4, 2, 0, 1, 1, 0},
        {20, 4, 2, 0, 1, 1, 1}, {22, 4, 1, 0, 1, 2, 1}, {24, 5, 2, 0, 1, 2, 2},
        {22, 3, 2, 0, 2, 2, 1}, {26, 5, 1, 0, 2, 3, 1}, {28, 6, 2, 0, 2, 4, 2},
    };

    @Test
    public void tracksLoadFromD3() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        for (int t = 0; t < 9; t++) {
            // loadTrack is called on the test's own thread, with world t / 3, so there are three
            // tracks per world.
            s.loadTrack(t, 0, 0, t / 3);
            int[] found = new int[7];
            found[0] = s.trackLength >> 16;
            for (int seg = 0; seg < found[0]; seg++) {
                // The low 16 bits of a segment hold up to two byte entries, read low byte first.
                // Each byte's high nibble minus 1 is its kind. Example: 0x3000 gives byte 0x00
                // (kind -1, skipped) and then 0x30 (nibble 3, kind 2).
                for (int nibble = s.segments[seg] & 0xffff; nibble != 0; nibble >>= 8) {
                    int kind = (nibble >> 4 & 15) - 1;
                    if (kind >= 1 && kind <= 6) {
                        found[kind]++;
                    }
                }
            }
            assertArrayEquals("track " + t, TRACKS[t], found);
            assertEquals(16, s.segments[0] & 0xff); // the start line
        }
        p.stop();
    }

    @Test
    public void carPhysics() {
        // Track 1-1: a pit at 4.5 segments, a slow patch at 14.5, a big ring at 19 (in the air).
        Phone p = toRace(3, 1);
        GameScreen s = p.screen;
        int pit = 4 * 65536 + 32768, slow = 14 * 65536 + 32768, ring = 19 * 65536;
        // cap is speedTable[1]. wall is the sideways place a kart steered right is expected to be
        // held at, derived from trackWidth.
        int cap = s.speedTable[1], wall = (s.trackWidth << 7) + 9472;
        boolean[] fell = new boolean[3];
        boolean slowed = false, boosted = false, braked = false, walled = false;
        int calm = 0, atWall = 0, lastJump = -99999;
        s.keyPressed(Phone.UP);
        while (lapOf(s) < 3) {
            int pos = s.objects[6] % s.trackLength, lap = lapOf(s), speed = s.objects[10];
            // Braking happens only on lap 2, from 65536 to 90000 units (about 1 to 1.37 segments),
            // and only while faster than 1500.
            boolean brake = lap == 2 && pos > 65536 && pos < 90000 && speed > 1500;
            // Also on lap 2, RIGHT is held from segment 6 to segment 10 to drive the kart into the
            // wall.
            boolean toWall = lap == 2 && pos > 6 * 65536 && pos < 10 * 65536;
            if (toWall) {
                hold(s, Phone.LEFT, false);
                hold(s, Phone.RIGHT, true);
            } else {
                steer(s, 8000);
            }
            hold(s, Phone.DOWN, brake);
            hold(s, Phone.UP, !brake);
            // On lap 2, FIRE is pressed 11000..7000 units before the pit. On every lap it is
            // pressed 6000..2000 before the ring. Lap 1 gets no pit jump.
            boolean jump = lap == 2 && pos > pit - 11000 && pos < pit - 7000 || pos > ring - 6000 && pos < ring - 2000;
            // lastJump keeps presses at least 20000 units apart, so each window gives a single
            // jump.
            if (jump && s.objects[6] - lastJump > 20000) {
                lastJump = s.objects[6];
                p.press(Phone.FIRE);
            } else {
                p.frames(1);
            }
            // Flag 2 is recorded per lap. Lap 1 runs over the pit without a jump and lap 2 jumps
            // it.
            fell[lap] |= (s.objects[18] & 2) != 0;
            boosted |= (s.objects[18] & 0x4000) != 0 && s.objects[10] > cap;
            boolean near = false; // a kart bumping into this one swaps speeds
            for (int k = 1; k < 4; k++) {
                near |= Math.abs(s.objects[k * 23 + 6] - s.objects[6]) < 3000;
            }
            // calm counts frames with flags 0x1000 and 0x4000 both clear and no kart within 3000
            // along the track. After more than 10 such frames the speed must not exceed cap.
            calm = (s.objects[18] & 0x5000) != 0 || near ? 0 : calm + 1;
            // slowed needs the 9000 units before the slow patch, the kart near the middle with
            // nobody close, flag 1 set, and a drop of more than 200 in one frame.
            slowed |= pos > slow - 9000 && pos < slow && Math.abs(s.objects[3]) < 20000 && !near
                    && (s.objects[18] & 1) != 0 && s.objects[10] < speed - 200;
            if (calm > 10) {
                assertTrue(s.objects[10] <= cap);
            }
            // Frames before 75536 are skipped. The expected drop per frame is 1024 / ((speed >> 8)
            // + 1). Example: speed 2000 gives 2000 >> 8 = 7, so 1024 / 8 = 128.
            if (brake && s.objects[6] % s.trackLength > 65536 + 10000) {
                braked |= s.objects[10] <= speed - 1024 / ((speed >> 8) + 1);
            }
            // atWall counts frames held exactly at wall while steering right. walled needs more
            // than 20 such frames with flag 1 set and speed under 1600.
            atWall = toWall && s.objects[3] == wall ? atWall + 1 : 0;
            walled |= atWall > 20 && (s.objects[18] & 1) != 0 && s.objects[10] < 1600;
        }
        assertTrue("falls into the pit", fell[1]);
        assertFalse("jumps over the pit", fell[2]);
        assertTrue(slowed);
        assertTrue(boosted);
        assertTrue(braked);
        assertTrue(walled);
        p.stop();
    }

    // Puts kart k at a track position, sideways place and speed, in view and not steering.
    static void place(GameScreen s, int k, int pos, int x, int speed) {
        // Each kart takes 23 ints of objects.
        int o = k * 23;
        s.objects[o + 6] = pos;
        // Offset 5 is the position wrapped to the curve table's length in segments; race() in
        // ChampionshipTest reads the segment index from it.
        s.objects[o + 5] = pos % (s.segmentCurves.length << 16);
        s.objects[o + 3] = x;
        s.objects[o + 9] = s.objects[o + 10] = speed;
        s.objects[o + 15] = s.objects[o + 16] = 0;
        // The flag word is replaced, not OR-ed, so no flag from the race before is left.
        s.objects[o + 18] = 0x18000;
    }

    @Test
    public void aiLanesTrackEventsAndCollisions() {
        Phone p = toRace(0, 0);
        GameScreen s = p.screen;
        // base is three track lengths in, and every kart below is placed around it.
        int base = 3 * s.trackLength;
        s.activeEventCount = 0; // no item boxes or rings in view
        // Karts 0 and 3 are put 200000 and 300000 behind, away from karts 1 and 2.
        place(s, 0, base - 200000, 0, 0);
        place(s, 3, base - 300000, 0, 0);
        // Lane choice: a clear road keeps the lane; a slower kart ahead makes the AI change lanes.
        place(s, 1, base, 0, 2000);
        place(s, 2, base + 100000, 0, 1000);
        // With kart 2 100000 ahead, kart 1's steering at offset 15 stays 0. At 3000 ahead it turns
        // negative.
        s.updateCar(1);
        assertEquals(0, s.objects[23 + 15]);
        place(s, 1, base, 0, 2000);
        place(s, 2, base + 3000, 0, 1000);
        s.updateCar(1);
        assertTrue(s.objects[23 + 15] < 0);
        // Nose to tail: the faster kart behind is pushed back and the two swap speeds.
        place(s, 1, base, 0, 1000);
        place(s, 2, base - 2000, 0, 2500);
        // For the collision case, karts 1 and 2 are listed in visibleObjects.
        s.visibleObjectCount = 2;
        s.visibleObjects[0] = 1;
        s.visibleObjects[1] = 2;
        s.updateCar(2);
        // Kart 1 had 1000 and kart 2 had 2500. Afterwards kart 1 is above 2000 and kart 2 is under
        // 1500, and kart 1 stays ahead.
        assertTrue(s.objects[23 + 10] > 2000);
        assertTrue(s.objects[46 + 10] < 1500);
        assertTrue(s.objects[23 + 6] > s.objects[46 + 6]);
        // Side by side: karts closer than 14848 sideways are pushed apart to 14848.
        place(s, 1, base + 1000, 0, 2000);
        place(s, 2, base, 6000, 2000);
        // Kart 2 steers left toward kart 1 at -0x4000. The push still leaves at least 14848
        // between them, less 2 for rounding.
        s.objects[46 + 15] = -0x4000;
        s.updateCar(2);
        assertTrue(s.objects[46 + 3] - s.objects[23 + 3] >= 14848 - 2);
        // A ring boosts a kart once as it passes: its countdown runs down while the kart is in it.
        s.visibleObjectCount = 0;
        s.activeEvents[0] = 0;
        s.trackEvents[0] = base + 50000;
        // Event 0 sits at kart 1's position with kind 0x66 in bits 16..23. After two updates in
        // it, the countdown at offset 11 reads 8.
        s.trackEvents[1] = 0x66 << 16;
        s.activeEventCount = 1;
        place(s, 1, base + 50000, 0, 0);
        s.updateCar(1);
        s.updateCar(1);
        assertEquals(8, s.objects[23 + 11]);
        s.activeEventCount = 0;
        // A kart not steering takes a segment's halfway kind (here a boost, as it is behind the
        // player) as it crosses the halfway point, and not before.
        for (int k = 4; k < 12; k++) {
            // Kart slots 4..11 are moved off the track (position -1), so kart 1 meets nothing
            // else.
            s.objects[k * 23 + 6] = -1;
        }
        int segment = base + 5 * 65536;
        // 0x3000 gives segment 5 a kind-2 entry in its high byte, decoded as in tracksLoadFromD3.
        s.segments[5] = 0x3000;
        // The player is 10 segments further on, so kart 1 in segment 5 is behind it.
        place(s, 0, base + 10 * 65536, 0, 0);
        // 10000 into the segment is before the halfway point at 32768, so no boost flag is set
        // yet.
        place(s, 1, segment + 10000, 0, 1000);
        s.objects[23 + 18] = 0;
        s.updateCar(1);
        assertEquals(0, s.objects[23 + 18] & 0x1000);
        // 500 past the halfway point, flag 0x1000 is set.
        place(s, 1, segment + 32768 + 500, 0, 1000);
        s.objects[23 + 18] = 0;
        s.updateCar(1);
        assertTrue((s.objects[23 + 18] & 0x1000) != 0);
        // An item meeting the player's kart in the air passes under it; on the ground it hits.
        place(s, 0, base, 0, 0);
        s.objects[12] = 0;
        int v = 4 * 23;
        // Slot 4 becomes an item of kind 51 at the player's position.
        s.objects[v + 0] = 51;
        s.objects[v + 2] = -1;
        s.objects[v + 3] = 0;
        s.objects[v + 6] = base;
        s.objects[v + 10] = 0;
        s.visibleObjectCount = 1;
        s.visibleObjects[0] = 0;
        // objects[4] = 3000 is the case in the air. The item keeps its place and flag 64 stays
        // clear.
        s.objects[4] = 3000;
        s.updateItemObjects();
        assertEquals(base, s.objects[v + 6]);
        assertEquals(0, s.objects[18] & 64);
        // With objects[4] = 0 the item hits: it is removed (position -1) and flag 64 is set on the
        // player.
        s.objects[4] = 0;
        s.updateItemObjects();
        assertEquals(-1, s.objects[v + 6]);
        assertTrue((s.objects[18] & 64) != 0);
        p.stop();
    }

    // The road objects as drawTrackObjects paints them over the last race frame.
    static int[] drawn(Phone p) {
        int[] rgb = new int[132 * 176];
        // Both graphics fields point at the Phone's image, so drawTrackObjects paints there and
        // the pixels can be compared.
        p.screen.screenGraphics = p.screen.screenGraphics2 = p.graphics;
        p.screen.drawTrackObjects();
        // Reads the whole 132 x 176 image, with a row stride of 132.
        p.image.getRGB(rgb, 0, 132, 0, 0, 132, 176);
        return rgb;
    }

    @Test
    public void drawsBackToFront() {
        Phone p = toRace(0, 0);
        GameScreen s = p.screen;
        s.keyPressed(Phone.UP);
        p.frames(40);
        // A kart just in front of an item box, both between the same two scenery slots.
        int section = (s.cameraPos >> 11) + 3;
        // All karts are moved off the track and the first four events are pushed to
        // Integer.MAX_VALUE, so only what the test places is drawn.
        for (int k = 0; k < 12; k++) {
            s.objects[k * 23 + 6] = -1;
        }
        for (int i = 0; i < 4; i++) {
            s.trackEvents[i << 1] = Integer.MAX_VALUE;
        }
        int[] empty = drawn(p);
        place(s, 1, (section << 11) + 200, 0, 0);
        int[] kart = drawn(p);
        // The box at +700 is farther than the kart at +200, so the kart is the nearer of the two.
        s.trackEvents[0] = (section << 11) + 700;
        s.trackEvents[1] = 101 << 16;
        s.eventStartTicks[0] = s.elapsedTicks;
        int[] both = drawn(p);
        s.objects[23 + 6] = -1;
        int[] box = drawn(p);
        int covered = 0;
        for (int i = 0; i < empty.length; i++) {
            // Only pixels the kart changed are compared. Where the box alone also changed one
            // (covered), the two overlap, and the picture with both must show the kart's pixel.
            if (kart[i] != empty[i]) {
                covered += box[i] != empty[i] ? 1 : 0;
                assertEquals(kart[i], both[i]); // the nearer kart is drawn over the box
            }
        }
        // At least one pixel must overlap, so the drawing order was really put to the test.
        assertTrue(covered > 0);
        p.stop();
    }

    @Test
    public void spriteAndTextBanks() {
        Phone p = new Phone();
        GameScreen s = p.screen;
        assertTrue(p.waitScreen(10));
        // Sprite banks: a free slot 1..30, the same slot again, freed by unloadImageBank.
        int slot = s.loadImageBank(30);
        // A second load of the same bank returns the same slot, and imageBankSlots records it.
        assertTrue(slot >= 1 && slot == s.loadImageBank(30) && slot == s.imageBankSlots[30]);
        s.unloadImageBank(30);
        assertEquals(-1, s.imageBankSlots[30]);
        assertNull(s.bankImages[slot]);
        // Drawing an unloaded bank loads it into slot 0; with slots 1..30 full, slot 0 is evicted.
        assertTrue(s.getCellWidth(30 << 16) > 0);
        assertEquals(0, s.imageBankSlots[30]);
        for (int b = 0; b < 30; b++) {
            s.loadImageBank(b);
        }
        // With banks 0..29 in slots 1..30 no slot is free, so bank 30 goes to slot 0.
        assertEquals(0, s.loadImageBank(30));
        s.unloadImageBank(22);
        // Bank 22 is drawn while no slot is free, so it takes slot 0 and bank 30 is evicted from
        // it.
        s.getCellWidth(22 << 16);
        assertEquals(0, s.imageBankSlots[22]);
        assertEquals(-1, s.imageBankSlots[30]);
        assertTrue(s.loadImageBank(30) > 0); // the slot that 22 left
        s.unloadImageBank(5);
        assertTrue(s.loadImageBank(22) > 0); // from slot 0 to the slot that 5 left
        // Text banks: bank 1 goes to slot 1, bank 0 to slot 0; released, read again on use.
        assertEquals(1, s.loadTextBank(1));
        assertEquals("Results", s.getText(65541).toString());
        assertEquals(0, s.textBankSlots[0]);
        s.releaseTextBank(1);
        assertEquals(-1, s.textBankSlots[1]);
        assertNull(s.bankStrings[1]);
        assertEquals("Results", s.getText(65541).toString()); // back in slot 0, evicting bank 0
        assertEquals(0, s.textBankSlots[1]);
        assertEquals(-1, s.textBankSlots[0]);
        p.stop();
    }
}
