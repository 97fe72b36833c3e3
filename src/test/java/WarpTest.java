/*
 * Tests warping between two portals. openPortalA enters level 1 holding the portal item and FIRE;
 * tapping UP then starts the warp, which raises the tick rate until finishWarp has run enough
 * frames. restore releases every key, lets any warp finish, and gives the item back for the next
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WarpTest {

    private static final int UP = '2';
    private static final int FIRE = '5';
    private static final int LEFT = '4';

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @AfterClass
    public static void backToTheStart() {
        Game.enter(0, 40);
    }

    @After
    public void restore() {
        Game.release(UP);
        Game.release(FIRE);
        Game.release(LEFT);
        finishWarp();
        // Given back because noWarpWithoutThePortalItemOrWithoutFireHeld takes the item away.
        DOSMidlet.inventory[6][2] = 1;
    }

    @Test
    public void upWithFireHeldAtAPortalWarpsThePlayerToTheOtherOne() {
        openPortalA();
        Game.tap(UP);
        assertTrue(DOSMidlet.warping);
        // A warp sets the tick rate to 50, and the end of the warp returns it to 10.
        assertEquals(50, DOSMidlet.tickRate);
        Game.release(FIRE);
        finishWarp();
        assertFalse(DOSMidlet.warping);
        assertEquals(10, DOSMidlet.tickRate);
        assertEquals(Sprite.portalB.posX, DOSMidlet.playerX);
        // The player lands at portal B's x and 17 pixels above it, in 16.16 fixed point.
        assertEquals(Sprite.portalB.posY - (17 << 16), DOSMidlet.playerY);

        Game.press(LEFT);
        Game.frames(30);
        Game.release(LEFT);
        Game.frames(100);
        int width = GameCanvas.screenWidth;
        // The camera centres on the player, clamped to the range 0 to levelWidth minus width. For
        // example, with the player at 100, a width of 240 and a level of 960, 100 - 120 = -20,
        // which clamps to 0. The comparison allows a difference of 1.
        int left = Math.max(0, Math.min((DOSMidlet.playerX >> 16) - (width >> 1), DOSMidlet.levelWidth - width));
        assertEquals(left, DOSMidlet.cameraX, 1);
    }

    @Test
    public void noWarpWithoutThePortalItemOrWithoutFireHeld() {
        openPortalA();
        DOSMidlet.inventory[6][2] = 0;
        Game.tap(UP);
        assertFalse(DOSMidlet.warping);

        DOSMidlet.inventory[6][2] = 1;
        Game.release(FIRE);
        Game.frames(1);
        // With FIRE released, a tap of UP must not warp even while the item is held.
        Game.tap(UP);
        assertFalse(DOSMidlet.warping);
    }

    /** Stands at the left portal holding FIRE until it has opened. */
    private static void openPortalA() {
        Game.enter(1, 120);
        DOSMidlet.inventory[6][2] = 1;
        Game.press(FIRE);
        Game.frames(10);
    }

    private static void finishWarp() {
        // Stops after 200 frames so a warp that never ends cannot hang the test.
        for (int i = 0; i < 200 && DOSMidlet.warping; i++) {
            Game.frames(1);
        }
    }
}
