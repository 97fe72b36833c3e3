import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator without a window, then pauses its loop so that a
 * test drives the frames itself.
 */
final class Game {

    static DOSMidlet midlet;

    private Game() {
    }

    static synchronized DOSMidlet start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "DOSMidlet" });
            // Waits up to 200 × 50 ms = 10 s for the level to load. If levelWidth stays 0, start
            // goes on anyway.
            for (int i = 0; i < 200 && DOSMidlet.levelWidth == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            midlet = (DOSMidlet) GameMidlet.instance;
            // Pauses the game's own loop, so that only frames() advances play from here on. The
            // sleeps give the loop thread time to stop.
            GameCanvas.instance.hideNotify();
            Thread.sleep(600);
        }
        return midlet;
    }

    /** Runs frames of 40 ms as the loop does: input, frame, update, draw. */
    static void frames(int count) {
        GameMidlet.clampedDelta = 40;
        for (int i = 0; i < count; i++) {
            GameCanvas.swapInputState();
            GameCanvas.prepareFrame();
            midlet.update();
            midlet.draw();
            midlet.drawOverlay();
        }
    }

    /** Loads room index afresh, as walking into it does, and stands the player at x pixels. */
    static void enter(int room, int x) {
        // Loads a different room first, so that loading room runs in full rather than finding it
        // already current.
        DOSMidlet.roomIndex = room == 0 ? 1 : 0;
        midlet.loadLevel();
        DOSMidlet.roomIndex = room;
        midlet.loadLevel();
        // setFocus takes 16.16 positions, so x and GROUND are shifted left by 16.
        DOSMidlet.setFocus(x << 16, DOSMidlet.GROUND << 16);
        Game.frames(1);
    }

    /** Presses a key as the phone reports it ('4', '5', '6', '2', -6, -7 ...). */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Presses a key for one frame. */
    static void tap(int keyCode) {
        press(keyCode);
        frames(1);
        release(keyCode);
    }
}
