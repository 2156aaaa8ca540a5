/*
 * Builds the game screen once in the constructor, runs it on its own thread, and makes it the
 * current display on the first startApp call, tracking lifecycle in state.
 */
package CKR;

import game.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CKR_2 extends MIDlet{

    public GameScreen worker;
    public Display display;
    // 1 = created, 2 = shown, 0 = destroyed
    public byte state;


    public CKR_2() {
        state = 1;
        display = Display.getDisplay(this);
        if (state == 1) {
            worker = new GameScreen(this);
            // Initialization runs on the constructing thread before the worker thread starts.
            worker.initialize(); 
            new Thread(worker).start();
            
        }
    }

    public void startApp() {
        // Only the first startApp shows the screen; later calls find state 2 and change nothing.
        if (state == 1) {
            display.setCurrent(worker);
            state = 2;
        }
    }

    public void pauseApp() {
       
    }

    public void destroyApp(boolean unconditional) {
        state = 0;
    }
}
