/*
 * Drives the shared headless game one 40 ms frame at a time to check walking, falling, the camera,
 * room changes at the level edges, the player's lob, each enemy kind's moves and hits, and enemy
 * throws. Positions are 16.16 fixed point, so px turns pixels into that form and GROUND is the
 * ground line in it. Sprites are found by kind; health is read from DOSMidlet's private field by
 * reflection. assertHurtWithin counts vibrations by putting a proxy in place of the emulator's
 * Device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class PlayTest {

    static final int GROUND = DOSMidlet.GROUND << 16;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void ready() {
        GameCanvas.resetInputState();
        // Input and vibration are global switches, so they are turned back on before every test.
        DOSMidlet.inputEnabled = true;
        GameCanvas.setVibrationEnabled(true);
    }

    static int px(int pixels) {
        // For example, px(60) is 60 << 16 = 3932160.
        return pixels << 16;
    }

    static boolean until(int frames, BooleanSupplier done) {
        // Steps one frame at a time, at most frames of them, and stops as soon as done holds; the
        // last check is the result.
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            Game.frames(1);
        }
        return done.getAsBoolean();
    }

    static int health() {
        try {
            // health is a private static field, so it is read by reflection with a null receiver;
            // a lookup failure fails the test.
            Field health = DOSMidlet.class.getDeclaredField("health");
            health.setAccessible(true);
            return health.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Sprite kind(int kind) {
        // Returns the first active sprite, in pool order, whose params[0] equals kind; get fails
        // if the room has none.
        return Arrays.stream(Sprite.sprites).filter(s -> s.active && s.params[0] == kind).findFirst().get();
    }

    static int[] activeTypes() {
        // The types of the active sprites in pool order, used as a fingerprint of what a room
        // holds.
        return Arrays.stream(Sprite.sprites).filter(s -> s.active).mapToInt(s -> s.type).toArray();
    }

    static void stand(int x) {
        DOSMidlet.setFocus(x, GROUND);
    }

    /** Runs frames until the player is hurt (a fatal hit refills its health), counting the phone's vibrations. */
    static void assertHurtWithin(int frames) {
        int before = health();
        int[] buzz = { 0 };
        Device phone = DeviceFactory.getDevice();
        // Each Device call goes through to the real device, and vibrate calls are counted. The
        // finally block restores the real device even when the wait fails, and a hurt must have
        // buzzed at least once.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, method, args) -> {
                    buzz[0] += method.getName().equals("vibrate") ? 1 : 0;
                    return method.invoke(phone, args);
                }));
        try {
            assertTrue(until(frames, () -> health() != before));
        } finally {
            DeviceFactory.setDevice(phone);
        }
        assertTrue(buzz[0] > 0);
    }

    static Actor throwFrom(int x, int facing) {
        stand(x);
        DOSMidlet.playerFacing = facing;
        // 53 is the '5' key, held for one frame; the throw appears as the first active type 3
        // actor, the player's lob.
        Game.press(53);
        Game.frames(1);
        Game.release(53);
        return Arrays.stream(Actor.pool).filter(a -> a.active && a.type == 3).findFirst().get();
    }

    @Test
    public void thePlayerFallsToTheGroundWalksWithTheKeysAndTheCameraFollows() {
        Game.enter(0, 60);
        // Drops the player from 30 pixels up; at x 60 the camera stays at 0.
        DOSMidlet.setFocus(px(60), GROUND - px(30));
        assertTrue(until(15, () -> DOSMidlet.playerY == GROUND));
        assertEquals(0, DOSMidlet.cameraX);
        // 54 is '6'. Twenty-five frames walking right turn the player to face 1 and carry it at
        // least 90 pixels; 52 ('4') below walks left.
        Game.press(54);
        Game.frames(25);
        Game.release(54);
        assertEquals(1, DOSMidlet.playerFacing);
        assertTrue(DOSMidlet.playerX >= px(150));
        Game.frames(60);
        // After 60 frames with no key down, the camera centres on the player: its pixel x minus
        // half the screen width, within 1.
        assertEquals((DOSMidlet.playerX >> 16) - GameCanvas.screenWidth / 2, DOSMidlet.cameraX, 1);
        int x = DOSMidlet.playerX;
        Game.press(52);
        Game.frames(5);
        Game.release(52);
        assertEquals(-1, DOSMidlet.playerFacing);
        assertTrue(DOSMidlet.playerX < x);
    }

    @Test
    public void walkingPastAnEdgeLoadsTheNextRoomAndWalkingBackReturns() {
        Game.enter(0, 950);
        Game.press(54);
        // Walking right from x 950 leaves room 0 within 10 frames. The player then stands at x 40
        // in room 1, and after walking back, at x 920 in room 0.
        assertTrue(until(10, () -> DOSMidlet.roomIndex == 1));
        Game.release(54);
        Game.midlet.loadLevel();
        assertEquals(px(40), DOSMidlet.playerX);
        assertArrayEquals(new int[] { 3, 4, 7, 6, 6 }, activeTypes());
        Game.frames(2);
        Game.press(52);
        assertTrue(until(20, () -> DOSMidlet.roomIndex == 0));
        Game.release(52);
        Game.midlet.loadLevel();
        assertEquals(px(920), DOSMidlet.playerX);
        assertArrayEquals(new int[] { 0, 1, 2, 5 }, activeTypes());
    }

    @Test
    public void theOuterEdgesOfTheLevelStopThePlayer() {
        Game.enter(0, 4);
        // At the far left of room 0 and the far right of room 1, the player stops at 0 and at 960
        // and no room change happens.
        Game.press(52);
        Game.frames(3);
        Game.release(52);
        assertEquals(0, DOSMidlet.playerX);
        Game.enter(1, 956);
        Game.press(54);
        Game.frames(3);
        Game.release(54);
        assertEquals(px(960), DOSMidlet.playerX);
        assertEquals(1, DOSMidlet.roomIndex);
    }

    @Test
    public void aThrowFliesInAnArcAndKillsTheJumper() {
        Game.enter(1, 40);
        Sprite jumper = kind(5);
        jumper.posX = px(560);
        int kills = Sprite.killCount;
        Actor lob = throwFrom(jumper.posX - px(125), 1);
        int[] box = new int[4];
        int x = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int y = 0;
        // box takes the lob's box 2 in pixels; with the -4..4 box from SpriteTables, box[0] + 4 is
        // its centre y. The lob must move right every frame.
        while (lob.active && lob.readInto(box, 0, 2)) {
            assertTrue(box[1] > x);
            x = box[1];
            y = box[0] + 4;
            top = Math.min(top, y);
            Game.frames(1);
        }
        // Thrown facing right from 125 pixels short of the jumper, the arc peaks more than 80
        // pixels above the ground. It ends still above the ground, without killing the jumper.
        assertTrue(top < DOSMidlet.GROUND - 80);
        assertTrue(y < DOSMidlet.GROUND);
        assertTrue(jumper.active);
        assertEquals(kills, Sprite.killCount);
        // Up to six more throws, each watched for 40 frames, until the kill count moves; it must
        // rise by exactly one.
        for (int i = 0; i < 6 && Sprite.killCount == kills; i++) {
            throwFrom(jumper.posX - px(125), 1);
            until(40, () -> Sprite.killCount != kills);
        }
        assertEquals(kills + 1, Sprite.killCount);
        assertTrue(jumper.active);
        // A killed jumper stays active with no live zones, then within 15 frames it ends with type
        // -1.
        assertEquals(0, jumper.getLiveZones());
        assertTrue(until(15, () -> !jumper.active));
        assertEquals(-1, jumper.type);
    }

    @Test
    public void theFlyerWaitsThenFliesAWaveAboveThePlayer() {
        Game.enter(0, 480);
        Sprite flyer = kind(1);
        // Waits up to 60 frames for live zones. For the next 30 frames the flyer must move left
        // every frame and span at least 10 pixels up and down. Its lowest point, the largest y,
        // must stay 28 pixels or more above the ground.
        assertTrue(until(60, () -> flyer.getLiveZones() != 0));
        int x = flyer.posX;
        int low = Integer.MIN_VALUE;
        int high = Integer.MAX_VALUE;
        for (int i = 0; i < 30; i++) {
            Game.frames(1);
            assertTrue(flyer.posX < x);
            x = flyer.posX;
            low = Math.max(low, flyer.posY);
            high = Math.min(high, flyer.posY);
        }
        assertTrue(low - high >= px(10));
        assertTrue(low <= GROUND - px(28));
    }

    @Test
    public void theLurkerRisesOnlyInViewThenChasesAndHurtsThePlayer() {
        Game.enter(0, 40);
        Sprite lurker = kind(2);
        // With the player at x 40, the lurker shows no live zones for 75 frames; with the player
        // at x 420 it rises.
        Game.frames(75);
        assertEquals(0, lurker.getLiveZones());
        stand(px(420));
        assertTrue(until(30, () -> lurker.getLiveZones() != 0));
        assertTrue(until(40, () -> lurker.getLiveZones() == 3));
        // Stands 40 pixels from the lurker on the side toward x 420; five frames must shrink the
        // gap between them.
        stand(lurker.posX + px(lurker.posX < px(420) ? 40 : -40));
        int gap = Math.abs(lurker.posX - DOSMidlet.playerX);
        Game.frames(5);
        assertTrue(Math.abs(lurker.posX - DOSMidlet.playerX) < gap);
        assertHurtWithin(40);
    }

    @Test
    public void theWalkerSeesThePlayerInFrontAndAttacksIt() {
        Game.enter(0, 100);
        Sprite walker = kind(3);
        walker.posX = px(660);
        int[] sight = new int[4];
        assertTrue(walker.readInto(sight, 0, 3));
        // sight[2] is the right edge of box 3, so the player stands 60 pixels on the side the
        // sight reaches; the walker's zones must then reach 13 within five frames.
        stand(walker.posX + px(sight[2] > 700 ? 60 : -60));
        assertTrue(until(5, () -> walker.getLiveZones() == 13));
        assertHurtWithin(150);
    }

    @Test
    public void theSwooperSwoopsAtThePlayerAndHoversBackUp() {
        Game.enter(1, 200);
        Sprite swooper = kind(4);
        int hover = swooper.posY;
        // The swooper must drop more than 30 pixels below its hover height and hurt the player.
        // With the player moved away to x 20, it must return to exactly that height.
        assertTrue(until(75, () -> swooper.posY > hover + px(30)));
        assertHurtWithin(60);
        stand(px(20));
        assertTrue(until(100, () -> swooper.posY == hover));
    }

    @Test
    public void theJumperJumpsAtThePlayerOnlyInSight() {
        Game.enter(1, 40);
        Sprite jumper = kind(5);
        jumper.posX = px(480);
        // With the player at x 40, the jumper stays put for 40 frames. With the player at x 400,
        // it jumps more than 20 pixels, hurts the player and lands at 416, 64 pixels nearer.
        Game.frames(40);
        assertEquals(px(480), jumper.posX);
        assertEquals(GROUND, jumper.posY);
        stand(px(400));
        assertTrue(until(50, () -> jumper.posY < GROUND - px(20)));
        assertHurtWithin(30);
        assertTrue(until(5, () -> jumper.posY == GROUND));
        assertEquals(px(416), jumper.posX);
    }

    @Test
    public void anEnemyThrowBurstsOnHittingThePlayerOrLeavesTheView() {
        Game.enter(0, 100);
        // Both throws start 50 pixels right of the player, 12 pixels above the ground. The one
        // given -1 reaches the player and ends on the hit; the one given 1 flies on until it
        // leaves the view.
        Actor hit = Actor.spawn(0, px(150), GROUND - px(12), -1, 0, 1, 1);
        Actor miss = Actor.spawn(0, px(150), GROUND - px(12), 1, 0, 1, 1);
        assertHurtWithin(20);
        assertFalse(hit.active);
        assertTrue(miss.active);
        assertTrue(until(100, () -> !miss.active));
        assertTrue(miss.isGone());
    }
}
