/*
 * Runs the frame loop on its own thread for a MIDlet whose subclass supplies every game step
 * through abstract hooks. Lifecycle calls and changeState turn platform events into loopState and
 * pending flags, and run acts on those flags at the top of a frame on the game thread. loopState 0
 * initializes, 1 runs frames, 2 idles until a refresh is requested, and 3 marks the end. Each
 * running frame swaps input, updates, draws, flushes and draws an overlay, then sleeps so that a
 * frame takes at least 40 ms. Setting quitRequested ends the loop, runs exitGame and destroys the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    public static GameMidlet instance;
    private static Thread gameThread;
    private static int loopState;
    static boolean quitRequested;
    private static boolean repaintPending;
    private static boolean resetPending;
    private static boolean loadPending;
    private static long frameStartMillis;
    private static long lastFrameMillis;
    public static int deltaMillis;
    public static int clampedDelta;
    public static Display display;

    protected abstract void initGame();

    protected abstract void loadLevel();

    protected abstract void updateState();

    protected abstract void exitGame();

    protected abstract void resetGame();

    protected abstract void update();

    protected abstract void draw();

    protected abstract void drawOverlay();

    public GameMidlet() {
        // The static changeState reaches the game through this single instance.
        instance = this;
        loopState = 0;
    }

    protected final void startApp() {
        // The first call creates the display, the canvas and the game thread; a later call from
        // loopState 2 requests a refresh that resumes the loop.
        changeState(2);
    }

    protected final void destroyApp(boolean unconditional) {
        quitRequested = true;
    }

    protected final void pauseApp() {
        // While running, this calls loadLevel on the calling thread and switches the loop to state
        // 2.
        changeState(0);
    }

    public final void run() {
        try {
            lastFrameMillis = System.currentTimeMillis();
            while (!quitRequested) {
                deltaMillis = (int) ((frameStartMillis = System.currentTimeMillis()) - lastFrameMillis);
                lastFrameMillis = frameStartMillis;
                if (loopState == 0) {
                    initGame();
                    loopState = 1;
                    continue;
                }
                if (loopState == 1) {
                    if (resetPending) {
                        resetGame();
                        resetPending = false;
                    }
                    if (loadPending) {
                        loadLevel();
                        loadPending = false;
                    }
                    if (repaintPending) {
                        updateState();
                        repaintPending = false;
                    }
                    // Limits the step to 40 to 100 ms; for example, 250 becomes 100 and 16 becomes
                    // 40.
                    if ((clampedDelta = deltaMillis) > 100) {
                        clampedDelta = 100;
                    }
                    else if (clampedDelta < 40) {
                        clampedDelta = 40;
                    }
                    GameCanvas.swapInputState();
                    GameCanvas.prepareFrame();
                    update();
                    draw();
                    GameCanvas.instance.flushGraphics();
                    drawOverlay();

                    // After a fixed 20 ms pause, it tops up to 40 ms from the frame start; if 25
                    // ms have passed, it sleeps 15 more.
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                    }
                    long remaining;
                    if ((remaining = 40L - (System.currentTimeMillis() - frameStartMillis)) > 0L) {
                        try {
                            Thread.sleep(remaining);
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
                if (loopState == 2) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                    // Polls every 500 ms until changeState(2) or changeState(3) sets
                    // repaintPending, then refreshes and resumes running.
                    if (repaintPending) {
                        updateState();
                        repaintPending = false;
                        loopState = 1;
                    }
                }
            }
            exitGame();
            loopState = 3;
            display = null;
            gameThread = null;
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
            // From loopState 1, these two calls load the level, switch to state 2 and then request
            // the refresh that resumes it.
            changeState(1);
            changeState(3);
        }
    }

    public static final void changeState(int newState) {
        // The reset flag is set whatever the loop state; in state 1 the default branch then
        // returns without requesting a refresh.
        if (newState == 4) {
            resetPending = true;
        }
        switch (loopState) {
            case 0:
                // The display check makes sure the thread is started only once.
                if (newState == 2 && display == null) {
                    display = Display.getDisplay(instance);
                    new GameCanvas();
                    display.setCurrent(GameCanvas.instance);
                    (gameThread = new Thread(instance)).start();
                }
                break;
            case 1:
                switch (newState) {
                    case 0:
                    case 1:
                        instance.loadLevel();
                        loopState = 2;
                        return;
                    case 5:
                    // Schedules a level load and a state refresh for the start of the next frame.
                    case 6:
                        loadPending = true;
                        break;
                    default:
                        return;
                }
                repaintPending = true;
                break;
            case 2:
                if (newState == 2 || newState == 3) {
                    repaintPending = true;
                    break;
                }
                break;
        }
    }

    /**
     * Releases audio and waits 100 ms before handing the URI to the platform. quitRequested is set
     * only after platformRequest returns, so an exception leaves the game running.
     */
    public static final void openUrl(String uri) {
        try {
            GameCanvas.releaseAudio(false);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
            instance.platformRequest(uri);
            quitRequested = true;
        } catch (Exception ex) {
        }
    }
}
