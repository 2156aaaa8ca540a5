/*
 * A single loader thread runs this loop, waking every 100 ms or on notifyAll, and calls loadTrack
 * once for each start() it sees, then sets done. The race values and both flags are written and
 * read under this object's monitor, so start() and the loader thread agree on them, while the
 * painting side only polls isDone().
 */
package game;

/**
 * The background loader: runs GameScreen.loadTrack on its own thread while paint shows the
 * loading bar, and tells paint when that load has finished.
 */
public class LoadTask implements Runnable {
    public GameScreen screen;
    public int level, character, kart, world;
    public boolean requested = false;
    public boolean done = false;

    public LoadTask(GameScreen screen) {
        this.screen = screen;
    }

    // Asks the loader thread to load this race; isDone() is false until loadTrack has returned.
    public synchronized void start(int level, int character, int kart, int world) {
        this.level = level;
        this.character = character;
        this.kart = kart;
        this.world = world;
        done = false;
        requested = true;
        notifyAll();
    }

    public synchronized boolean isDone() {
        return done;
    }

    // Runs until the midlet's state drops to 0, as GameScreen.run does.
    public void run() {
        while (screen.midlet.state != 0) {
            synchronized (this) {
                if (!requested) {
                    try {
                        // The timed wait makes the loop check the midlet's state at least every
                        // 100 ms, even when no start() ever calls notifyAll.
                        wait(100);
                    } catch (InterruptedException e) {}
                    continue;
                }
                // The request is cleared while the lock is still held, so a request seen here
                // leads to one load.
                requested = false;
            }
            // loadTrack runs without the lock, so start() and isDone() never wait for a long load.
            screen.loadTrack(level, character, kart, world);
            synchronized (this) {
                done = true;
            }
        }
    }
}
