/*
 * Checks the game loop's pause, resume and resize handling, the row-buffer blit, saving on exit
 * and the per-frame collision pass, all on the one headless game that Game.start brings up. The
 * tests that use the loop thread hand it control with showNotify and poll real time until the loop
 * has acted. They then stop it again through pause, so later tests can step frames themselves.
 * Every test works on the game's shared static state, so each one sets up its own room through
 * Game.enter or walkerAt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoopTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void ready() {
        GameCanvas.resetInputState();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 60 tries, about three seconds, then checks the condition
        // once more, so a timeout gives false instead of throwing.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private static void pause() throws InterruptedException {
        // The sleep gives the loop thread time to stop after hideNotify before the test goes on to
        // read state.
        GameCanvas.instance.hideNotify();
        Thread.sleep(150);
    }

    private static Sprite walkerAt(int x) {
        Game.enter(0, 100);
        Sprite walker = PlayTest.kind(3);
        walker.posX = PlayTest.px(x);
        return walker;
    }

    private static Actor hazardAtThePlayer(int damage) {
        // Puts a type 0 actor at the player's x, 12 pixels above the ground line; the last
        // argument is the damage it deals.
        return Actor.spawn(0, DOSMidlet.playerX, PlayTest.GROUND - PlayTest.px(12), 1, 0, 1, damage);
    }

    @Test
    public void pausingAndResumingKeepsTheRoomAsItWas() throws Exception {
        Game.enter(1, 60);
        Sprite jumper = PlayTest.kind(5);
        jumper.posX = PlayTest.px(555);
        // Zeroing timeScale first lets the wait below see that the running loop has set it again.
        DOSMidlet.timeScale = 0;
        GameCanvas.instance.showNotify();
        try {
            assertTrue(waitFor(() -> DOSMidlet.timeScale != 0));
        } finally {
            pause();
        }
        // The loop set timeScale away from 0 while it ran, so a 0 that lasts 300 ms shows that the
        // pause held.
        DOSMidlet.timeScale = 0;
        Thread.sleep(300);
        assertEquals(0, DOSMidlet.timeScale);
        assertEquals(1, DOSMidlet.roomIndex);
        assertEquals(PlayTest.px(60), DOSMidlet.playerX);
        assertEquals(PlayTest.px(555), jumper.posX);
        // Room 1 as loaded holds these five sprite types, so resuming neither reloaded nor changed
        // the room.
        assertArrayEquals(new int[] { 3, 4, 7, 6, 6 }, PlayTest.activeTypes());
    }

    @Test
    public void aNewScreenSizeResizesThePlayAreaOnTheLoopsNextFrame() throws Exception {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        Game.enter(1, 60);
        // The canvas reports 160 by 180, yet the view below comes out 160 pixels in both
        // directions.
        GameCanvas.instance.sizeChanged(160, 180);
        GameCanvas.instance.showNotify();
        try {
            assertTrue(waitFor(() -> DOSMidlet.viewRight - DOSMidlet.viewLeft == PlayTest.px(160)));
            assertEquals(PlayTest.px(160), DOSMidlet.viewBottom - DOSMidlet.viewTop);
        } finally {
            GameCanvas.instance.sizeChanged(width, height);
            waitFor(() -> DOSMidlet.viewRight - DOSMidlet.viewLeft == PlayTest.px(width));
            pause();
        }
    }

    @Test
    public void theRowBufferIsDrawnFromTheCornerItIsGiven() {
        Image screen = Image.createImage(12, 12);
        GameCanvas.graphics = screen.getGraphics();
        // A new mutable MIDP image is all white, so only the 4 by 2 block drawn at 5, 7 should
        // change: pixels x 5 to 8 on rows 7 and 8.
        GameCanvas.fillFrame(0xFF102030);
        GameCanvas.drawFrameRows(5, 7, 4, 2);
        int[] expected = new int[12 * 12];
        for (int i = 0; i < expected.length; i++) {
            int x = i % 12;
            int y = i / 12;
            expected[i] = x >= 5 && x < 9 && y >= 7 && y < 9 ? 0xFF102030 : 0xFFFFFFFF;
        }
        int[] drawn = new int[12 * 12];
        screen.getRGB(drawn, 0, 12, 0, 0, 12, 12);
        assertArrayEquals(expected, drawn);
    }

    @Test
    public void quittingSavesTheGameInTheRecordStore() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // Not saved yet.
        }
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        // The expected record is the sprite state written just before exiting; exitGame must store
        // exactly these bytes as record 1.
        Sprite.writeState(new DataOutputStream(state));
        Game.midlet.exitGame();
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertArrayEquals(state.toByteArray(), store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void theCollisionPassFlagsSightReachAndTouchAndHurtsOnAnAttackZone() {
        Sprite walker = walkerAt(660);
        int[] sight = new int[4];
        walker.readInto(sight, 0, 3);
        // sight[2] is the right edge, in pixels, of the walker's box 3. Past 700 it reaches right
        // of the walker at 660, so the player stands 60 pixels that way, otherwise 60 to the left.
        // Being in sight alone gives flags 1, and standing on the walker gives 7.
        PlayTest.stand(walker.posX + PlayTest.px(sight[2] > 700 ? 60 : -60));
        Game.frames(1);
        assertEquals(1, walker.flags);
        int health = PlayTest.health();
        PlayTest.stand(walker.posX);
        Game.frames(1);
        assertEquals(7, walker.flags);
        assertEquals(health, PlayTest.health());

        // The same 7 flags on a freshly loaded walker do cost health, so the flags alone do not
        // decide damage.
        walker = walkerAt(660);
        PlayTest.stand(walker.posX);
        Game.frames(1);
        assertEquals(7, walker.flags);
        assertNotEquals(health, PlayTest.health());
    }

    @Test
    public void noHealthLeftSendsThePlayerToTheStartAndAHazardEndsOnlyWhenItHurts() {
        Game.enter(0, 100);
        // Damage equal to the health left is fatal: the player goes back to x 40 with health
        // refilled to 8.
        hazardAtThePlayer(PlayTest.health());
        Game.frames(1);
        assertEquals(PlayTest.px(40), DOSMidlet.playerX);
        assertEquals(8, PlayTest.health());
        // Two hits of 3 in one frame take only 3, from 8 to 5; the hazard that hurt ends and the
        // other stays active.
        Actor first = hazardAtThePlayer(3);
        Actor second = hazardAtThePlayer(3);
        Game.frames(1);
        assertFalse(first.active);
        assertTrue(second.active);
        assertEquals(5, PlayTest.health());
    }
}
