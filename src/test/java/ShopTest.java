/*
 * Tests the coin economy: coins paid for kills, enemy item drops, and buying from the shop through
 * a confirmation prompt. Each test drives the running game through the Game helper with key taps,
 * a touch and single frames, and reads private state by reflection through read. The tests share
 * static game state, so remember and restore put back the collected records and the kill count,
 * close any open prompt, and reset the mode, difficulty, storage mode and save after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {

    /**
     * Key codes passed to Game.tap; the tests assert that YES accepts a pending confirmation and
     * NO declines it.
     */
    private static final int UP = '2';
    private static final int YES = -6;
    private static final int NO = -7;

    private int[] collected;
    private int killCount;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @AfterClass
    public static void backToTheStart() {
        Game.enter(0, 40);
    }

    @Before
    public void remember() {
        // Cloned so that changes made to the live array during the test cannot reach the saved
        // copy.
        collected = Sprite.collected.clone();
        killCount = Sprite.killCount;
    }

    @After
    public void restore() {
        // Declining a prompt left open by a failed test keeps it from blocking input in the next
        // test.
        if (DOSMidlet.isConfirmPending()) {
            Game.tap(NO);
        }
        DOSMidlet.gameMode = 0;
        DOSMidlet.difficulty = 0;
        GameCanvas.storageMode = 0xF;
        // Writes a null save under "save", the same step withNoSavedGameAStartIsANewGame uses to
        // start with no saved game.
        GameCanvas.saveResource("save", 0, null);
        Sprite.collected = collected;
        Sprite.killCount = killCount;
    }

    @Test
    public void killingAnEnemyPaysItsCoinsWhichFlyToThePlayer() {
        Sprite enemy = enemy();
        int coins = DOSMidlet.getCoins();
        enemy.hit(100);
        int gained = DOSMidlet.getCoins() - coins;
        // The payout must fall within the enemy's range, which params[30] and params[31] bound
        // inclusively.
        assertTrue(gained >= enemy.params[30] && gained <= enemy.params[31]);

        int[][] particles = coinParticles();
        boolean[] homing = new boolean[particles.length];
        int arrived = 0;
        // Frames continue until every particle has arrived, or until 200 frames have passed; the
        // final assertEquals then catches any particle that never arrived.
        for (int frame = 0; frame < 200 && arrived < particles.length; frame++) {
            Game.frames(1);
            for (int i = 0; i < particles.length; i++) {
                int[] p = particles[i];
                // A particle arrives when its status drops to 0 after having been 2. Positions are
                // 16.16 fixed point, so its x must equal the player's pixel x and its y must sit
                // 20 pixels above the player.
                if (homing[i] && p[5] == 0) {
                    assertEquals(DOSMidlet.playerX >> 16, p[0] >> 16);
                    assertEquals((DOSMidlet.playerY >> 16) - 20, p[1] >> 16);
                    homing[i] = false;
                    arrived++;
                }
                homing[i] |= p[5] == 2;
            }
        }
        assertEquals(particles.length, arrived);
    }

    @Test
    public void flyingCoinsWhoseLayerIsPausedAndResumedArePaintedAsBefore() {
        Game.enter(0, 100);
        DOSMidlet.spawnCoins(8, 8, DOSMidlet.playerX, DOSMidlet.playerY);
        Game.frames(1);
        int[] before = paintedEffects();
        // A fresh mutable Image is white, so opaque white pixels read back as -1; any other value
        // proves that the coins painted something.
        assertTrue(Arrays.stream(before).anyMatch(rgb -> rgb != -1));
        // Takes the third entry of the static pool and expects it to be the layer holding the
        // coins spawned above.
        ParticleEffect layer = (ParticleEffect) ((Object[]) read(ParticleEffect.class, null, "pool"))[2];
        layer.pause(true);
        layer.pause(false);
        assertArrayEquals(before, paintedEffects());
    }

    /** The effects' layers painted on a white screen. */
    private static int[] paintedEffects() {
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics = screen.getGraphics();
        ParticleEffect.paintLayers(false);
        // The buffer holds one int per pixel, in row-major order.
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    @Test
    public void aKillDropsTheTypesItemWhenTheRollIsUnderTheChanceWhichHardDoubles() {
        int[] drops = new int[2];
        // Even passes play on difficulty 0 and odd passes on difficulty 3, giving 30 kills on
        // each, all with the same dropChance of 48.
        for (int i = 0; i < 60; i++) {
            DOSMidlet.difficulty = i % 2 == 0 ? 0 : 3;
            Sprite enemy = enemy();
            enemy.dropChance = 48;
            int items = DOSMidlet.inventory[4][0];
            enemy.hit(100);
            drops[i % 2] += DOSMidlet.inventory[4][0] - items;
        }
        // Every kill on difficulty 3 must drop; difficulty 0 must drop on some kills but not on
        // all of them.
        assertEquals(30, drops[1]);
        assertTrue(drops[0] > 0 && drops[0] < 30);
    }

    @Test
    public void gameModeOneGivesNoCoinsNoItemsAndNoShop() {
        DOSMidlet.gameMode = 1;
        Sprite enemy = enemy();
        enemy.dropChance = 100;
        int coins = DOSMidlet.getCoins();
        int items = DOSMidlet.inventory[4][0];
        enemy.hit(100);
        assertEquals(coins, DOSMidlet.getCoins());
        assertEquals(items, DOSMidlet.inventory[4][0]);

        // Writes the triple (20, 0, 0) into the first record slot, the same triple the buying test
        // finds after a purchase; the shop must still show one live zone in this mode.
        Sprite.collected[0] = 20;
        Sprite.collected[1] = 0;
        Sprite.collected[2] = 0;
        Sprite shop = shopWithCoins();
        assertEquals(1, shop.getLiveZones());
        Game.tap(UP);
        assertFalse(DOSMidlet.isConfirmPending());
        assertFalse(hintShown(shop));
    }

    @Test
    public void upWithTooFewCoinsShowsTheHintAndAsksNothing() {
        Sprite shop = shop();
        // One coin short of the price.
        shop.value = DOSMidlet.getCoins() + 1;
        Game.tap(UP);
        assertFalse(DOSMidlet.isConfirmPending());
        // A refused purchase leaves input enabled, while a pending prompt disables it.
        assertTrue(DOSMidlet.inputEnabled);
        assertTrue(hintShown(shop));
    }

    @Test
    public void theLeftSoftKeyBuysAndTheShopStaysSoldAfterAQuitAndARestart() {
        Sprite shop = shopWithCoins();
        int coins = DOSMidlet.getCoins();
        Game.tap(UP);
        assertTrue(DOSMidlet.isConfirmPending());
        assertFalse(DOSMidlet.inputEnabled);
        Game.tap(YES);
        assertTrue(DOSMidlet.isConfirmAccepted());
        assertTrue(DOSMidlet.inputEnabled);
        assertEquals(coins - 20, DOSMidlet.getCoins());
        // The shop's zones may take several frames to clear, so frames run until they do or until
        // 100 frames have passed.
        for (int i = 0; i < 100 && shop.getLiveZones() != 0; i++) {
            Game.frames(1);
        }
        assertEquals(0, shop.getLiveZones());
        assertTrue(recorded(20, 0, 0));

        // A different storage mode is used for the quit and restart, which must keep the purchase
        // record and the sold shop.
        GameCanvas.storageMode = 1 | 4;
        Game.midlet.exitGame();
        Game.midlet.initGame();
        assertTrue(recorded(20, 0, 0));
        assertEquals(0, shop().getLiveZones());
    }

    @Test
    public void theRightSoftKeyDeclinesAndABottomLeftTouchAccepts() {
        Sprite shop = shopWithCoins();
        int coins = DOSMidlet.getCoins();
        Game.tap(UP);
        Game.tap(NO);
        assertTrue(DOSMidlet.isConfirmDeclined());
        assertTrue(DOSMidlet.inputEnabled);
        assertEquals(coins, DOSMidlet.getCoins());
        assertTrue(hintShown(shop));

        Game.tap(UP);
        assertTrue(DOSMidlet.isConfirmPending());
        // A touch 10 pixels in from the bottom-left corner stands in for YES, and takes one frame
        // to be handled.
        GameCanvas.instance.pointerPressed(10, GameCanvas.screenHeight - 10);
        Game.frames(1);
        assertTrue(DOSMidlet.isConfirmAccepted());
        assertEquals(coins - 20, DOSMidlet.getCoins());
    }

    @Test
    public void withNoSavedGameAStartIsANewGame() {
        GameCanvas.saveResource("save", 0, null);
        Game.midlet.initGame();
        assertEquals(0, Sprite.killCount);
        assertEquals(1, shop().getLiveZones());
    }

    /** A kind 3 enemy past any hurt time, far from the player. */
    private static Sprite enemy() {
        Game.enter(0, 100);
        Game.frames(8);
        return live(2);
    }

    private static Sprite shop() {
        Game.enter(0, 860);
        return live(5);
    }

    private static Sprite shopWithCoins() {
        Sprite shop = shop();
        // Spawns 20 coins at the shop; the buying tests expect the price to take exactly 20.
        DOSMidlet.spawnCoins(20, 20, shop.posX, shop.posY);
        return shop;
    }

    private static Sprite live(int type) {
        // Returns the first match in array order and fails the test if no active sprite has the
        // type.
        for (int i = 0; i < Sprite.sprites.length; i++) {
            if (Sprite.sprites[i].active && Sprite.sprites[i].type == type) {
                return Sprite.sprites[i];
            }
        }
        throw new AssertionError("no live sprite of type " + type);
    }

    private static boolean recorded(int value, int level, int room) {
        // The collected array holds triples of value, level and room, so the loop steps by 3.
        for (int i = 0; i < Sprite.collected.length; i += 3) {
            if (Sprite.collected[i] == value && Sprite.collected[i + 1] == level
                    && Sprite.collected[i + 2] == room) {
                return true;
            }
        }
        return false;
    }

    /** A number that rose this frame above the shop: the player's coins. */
    private static boolean hintShown(Sprite shop) {
        int[] kind = (int[]) read(DOSMidlet.class, null, "textKind");
        int[] value = (int[]) read(DOSMidlet.class, null, "textValue");
        int[] x = (int[]) read(DOSMidlet.class, null, "textX");
        int[] age = (int[]) read(DOSMidlet.class, null, "textAge");
        for (int i = 0; i < age.length; i++) {
            // An age of 40 marks a text created this frame. It must be of kind 1, show the current
            // coin count, and sit at the shop's pixel x.
            if (age[i] == 40 && kind[i] == 1 && value[i] == DOSMidlet.getCoins() && x[i] == shop.posX >> 16) {
                return true;
            }
        }
        return false;
    }

    /** The rows (x, y, ..., status) of the coin effect (type 26) in play. */
    private static int[][] coinParticles() {
        Object[] pool = (Object[]) read(ParticleEffect.class, null, "pool");
        for (Object effect : pool) {
            // Skips coin effects whose state is 2 and returns the particle rows of the first other
            // coin effect.
            if ((Integer) read(ParticleEffect.class, effect, "effectType") == 26
                    && ((ParticleEffect) effect).getState() != 2) {
                return (int[][]) read(ParticleEffect.class, effect, "particles");
            }
        }
        throw new AssertionError("no coin effect");
    }

    /**
     * Reads a private field; with a null owner it reads a static field. Any reflection failure
     * becomes an AssertionError.
     */
    private static Object read(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
