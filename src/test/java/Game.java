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
            for (int i = 0; i < 200 && DOSMidlet.levelWidth == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            midlet = (DOSMidlet) GameMidlet.instance;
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
}
