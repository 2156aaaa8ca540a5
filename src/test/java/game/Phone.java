/*
 * Each Phone launches a fresh MIDlet in a headless MicroEmulator and keeps handles to it and its
 * GameScreen. The game is advanced only by calling paint on an offscreen image, so the tests
 * decide every frame. The key helpers pair keyPressed and keyReleased with a frame each.
 * waitScreen polls paint against the wall clock. stop() must finish before the next Phone is
 * built.
 */
package game;

import CKR.CKR_2;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet CKR.CKR_2 on MicroEmulator's headless device described by
 * stubs/ckr-phone/device.xml (record store in memory), then drives the game as the phone does:
 * key presses with the phone's key codes, and frames through paint on an offscreen image.
 */
public class Phone {
    /**
     * These are the negative key codes the game reads. Digit keys are passed as their characters,
     * such as '2'.
     */
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -5;

    public final CKR_2 midlet;
    public final GameScreen screen;
    public final Image image;
    public final Graphics graphics;

    public Phone() {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "ckr-phone/device.xml", "CKR.CKR_2"});
        // The MIDlet that Headless.main has just started is taken from the bridge. Its worker is
        // the GameScreen the tests drive.
        midlet = (CKR_2) MIDletBridge.getCurrentMIDlet();
        screen = midlet.worker;
        // The emulator paints only the current screen: a blank one is shown instead, so that frames
        // come from this helper alone.
        midlet.display.setCurrent(new Form(""));
        long end = System.currentTimeMillis() + 5000;
        // The emulator shows the game (hideCount 1, as showNotify goes through hideNotify) and then
        // hides it (hideCount 2) on its own event thread.
        while (screen.hideCount < 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        sleep(50);
        // The pause flags are cleared only after the emulator's show and hide have both run, so
        // the game is not left paused by them.
        screen.paused = false;
        screen.wasHidden = false;
        // This is the size the tests read pixels at; RaceTest.drawn reads back the whole 132 x 176
        // image.
        image = Image.createImage(132, 176);
        graphics = image.getGraphics();
        screen.paused = false;
    }

    // Paints n frames, as the game's own loop does at its frame rate.
    public Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(graphics);
        }
        return this;
    }

    // Presses and releases a key, with a frame while it is held and one after.
    public Phone press(int keyCode) {
        screen.keyPressed(keyCode);
        frames(1);
        screen.keyReleased(keyCode);
        return frames(1);
    }

    public Phone press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    // Paints frames until the game shows the given screen and takes input, for at most 20 s: a few
    // screens wait on the clock.
    public boolean waitScreen(int screenId) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // animState 1 is taken as the screen taking input. A screen that is shown but still
            // animating keeps the loop going.
            if (screen.currentScreen == screenId && screen.animState == 1) {
                return true;
            }
            frames(1);
            // The short sleep lets screens driven by the clock advance in real time between
            // frames.
            sleep(5);
        }
        // Returns false after 20 s; callers assert on the result.
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Ends the MIDlet, as the game's exit does, and lets its loops stop.
    public void stop() {
        // State 0 ends the loops of GameScreen.run and LoadTask.run. One more frame is painted
        // after it is set.
        midlet.state = 0;
        frames(1);
        // The game's thread destroys the MIDlet on its own, and the emulator then makes its launcher
        // the current MIDlet; a new Phone must not start before both have happened.
        long end = System.currentTimeMillis() + 5000;
        while ((MIDletBridge.getMIDletContext(midlet) != null || MIDletBridge.getCurrentMIDlet() == midlet)
                && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }
}
