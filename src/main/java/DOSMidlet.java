import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the host starts. It runs one level of rooms in a row on a flat ground: the player,
 * the camera, the collision lists, the purse, the shop's question and the warp between portals.
 */
public final class DOSMidlet extends GameMidlet {

    /** The loop aims at one frame every 40 ms. */
    private static final int FRAME_MILLIS = 40;
    /** The ground's height in world pixels; everything stands on it. */
    static final int GROUND = 160;
    /** The height of a room in world pixels. */
    private static final int ROOM_HEIGHT = 200;
    /** The bottom bar that drawOverlay paints. */
    private static final int BAR_HEIGHT = 20;
    private static final int WALK_SPEED = 96 << 16;
    private static final int GRAVITY = 700 << 16;
    private static final int HURT_MILLIS = 1000;
    private static final int TEXT_MILLIS = 800;
    /** Where the player starts in a room, in pixels from its left edge. */
    private static final int START_X = 40;
    /** The player's lob in SpriteTables. */
    private static final int PLAYER_THROW = 3;
    private static final String SAVE_NAME = "save";

    /**
     * The level: per room its width, then per sprite six ints: type, x, y, minX, maxX (pixels) and
     * a shop's price.
     */
    private static final int[][] rooms = {
        {
            960,
            0, 300, 100, 0, 960, 0,
            1, 380, GROUND, 320, 520, 0,
            2, 620, GROUND, 560, 760, 0,
            5, 860, GROUND, 860, 860, 20
        },
        {
            960,
            3, 240, 96, 160, 400, 0,
            4, 460, GROUND, 400, 560, 0,
            7, 660, GROUND, 600, 720, 0,
            6, 120, GROUND, 120, 120, 0,
            6, 880, GROUND, 880, 880, 0
        }
    };

    private static final int[] sines = new int[360];
    private static final Random rng = new Random();

    public static long timeScale;

    public static int levelIndex;
    public static int roomIndex;
    private static int loadedRoom = -1;
    private static int entrySide;
    public static int levelWidth;
    public static int collisionY;

    public static int cameraX;
    public static int cameraY;
    private static int cameraPosX;
    private static int cameraPosY;
    private static boolean cameraSnap;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] cameraCoords;
    private static int cameraXIndex;
    private static int cameraYIndex;
    public static int tickRate = 10;
    public static boolean warping;

    public static int playerX;
    public static int playerY;
    public static int playerFacing = 1;
    public static int velocityX;
    public static int velocityY;
    public static int targetX;
    public static int targetY;
    private static int health;
    private static int hurtTime;
    private static SpriteFrames playerFrames;
    private static SpriteData[] playerAnimations;
    private static int playerAnimation;
    private static int playerFrame;
    /** Max health, the throw's damage, and luck (index 5, a drop chance bonus times 3). */
    private static final int[] stats = { 8, 1, 0, 0, 0, 15 };

    public static final int fireKey = 0x20000;
    public static final int fireKeyAlt = 0x40;
    public static boolean actionPressed;
    public static boolean inputEnabled = true;

    private static int coins;
    private static int score;
    public static int[][] inventory;
    public static int difficulty;
    public static int gameMode;
    public static Sprite trackedEnemy;

    /** 0 closed, 1 open, 2 accepted, 3 declined. */
    private static int confirmState;
    private static int confirmPrice;
    /** Left soft key (action 0) answers yes, right soft key (action 1) no. */
    private static final byte[] confirmActions = { 0, 1 };

    private static final int[] textKind = new int[8];
    private static final int[] textValue = new int[8];
    private static final int[] textX = new int[8];
    private static final int[] textY = new int[8];
    private static final int[] textAge = {
        TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS, TEXT_MILLIS
    };

    /** Side 0 the player's throws, side 1 what hurts the player, side 2 sprites. */
    private static final Animation[][] lists = new Animation[3][64];
    private static final int[] listSizes = new int[3];
    private static final int[] box = new int[4];
    private static final int[] other = new int[4];
    private static final int[] body = new int[4];

    private static int music = -1;

    static {
        for (int i = 0; i < 360; i++) {
            sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536 + 0.5);
        }
    }

    public static long sqrt(long v) {
        long n = v << 16;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static int sin(int deg) {
        return sines[(deg % 360 + 360) % 360];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    public static int random(int a, int b) {
        if (b <= a) {
            return a;
        }
        return a + (int) ((rng.nextInt() & 0x7FFFFFFFL) % ((long) b - a + 1));
    }

    public static long fixedDiv(long a, long b) {
        return (a << 16) / b;
    }

    public static int lerp(int a, int b, int t, int d) {
        return (a << 16) + (int) ((((long) (b - a)) << 16) * t / d);
    }

    public static String unscramble(int index) {
        return String.valueOf(index);
    }

    public static boolean hasRoomLeft() {
        return roomIndex > 0;
    }

    public static boolean hasRoomRight() {
        return roomIndex < rooms.length - 1;
    }

    public static int checkCollision(int x0, int y0, int x1, int y1) {
        if (y1 >= GROUND << 16) {
            collisionY = GROUND << 16;
            return 2;
        }
        return 0;
    }

    public static void setCameraTarget(int[] coords, int xIndex, int yIndex, int mode) {
        cameraCoords = coords;
        cameraXIndex = xIndex;
        cameraYIndex = yIndex;
    }

    public static void endTransition() {
        cameraCoords = null;
    }

    public static void setTickRate(int rate) {
        tickRate = rate;
    }

    public static void setFocus(int x, int y) {
        playerX = x;
        playerY = y;
    }

    public static void setPlayerPose(int animation, int frame) {
        playerAnimation = animation;
        playerFrame = frame;
    }

    public static boolean isKeyDown(int a, int b) {
        return (GameCanvas.keysPressed & (a | b)) != 0;
    }

    public static int getCoins() {
        return coins;
    }

    public static void addScore(int n) {
        score += n;
    }

    public static int getStat(int i) {
        return stats[i];
    }

    public static void spawnCoins(int min, int max, int x, int y) {
        coins += random(min, max);
        ParticleEffect.createAt(-16, -16, 16, 0, x, y, 26);
    }

    public static void spawnItem(int kind, int variant, int x, int y) {
        inventory[kind][variant]++;
    }

    public static void spawnText(int kind, int value, int x, int y) {
        int slot = 0;
        for (int i = 1; i < textAge.length; i++) {
            if (textAge[i] > textAge[slot]) {
                slot = i;
            }
        }
        textKind[slot] = kind;
        textValue[slot] = value;
        textX[slot] = x;
        textY[slot] = y;
        textAge[slot] = 0;
    }

    public static void showPriceHint(int x) {
        spawnText(1, coins, x >> 16, GROUND - 48);
    }

    public static void askPurchase(int price) {
        confirmPrice = price;
        confirmState = 1;
        inputEnabled = false;
        GameCanvas.setActionData(confirmActions);
        GameCanvas.mapAction(0);
        GameCanvas.mapAction(1);
    }

    public static boolean isConfirmPending() {
        return confirmState == 1;
    }

    public static boolean isConfirmAccepted() {
        return confirmState == 2;
    }

    public static boolean isConfirmDeclined() {
        return confirmState == 3;
    }

    public static boolean isMenuBusy() {
        return confirmState == 1;
    }

    public static void register(int side, Animation a) {
        Animation[] list = lists[side];
        for (int i = 0; i < listSizes[side]; i++) {
            if (list[i] == a) {
                return;
            }
        }
        if (listSizes[side] == list.length) {
            Animation[] grown = new Animation[list.length << 1];
            System.arraycopy(list, 0, grown, 0, list.length);
            lists[side] = list = grown;
        }
        list[listSizes[side]++] = a;
    }

    protected void initGame() {
        GameCanvas.setResources(GameResources.fileNames, GameResources.fileTypes, GameResources.resourcePaths,
                GameResources.resourceSizes);
        GameCanvas.initCache(0, 0);
        GameCanvas.beginCacheFrame(0);
        Sprite.init();
        Sprite.scaleTables();
        Actor.loadAssets();
        try {
            ParticleEffect.loadResources();
            playerFrames = GameCanvas.loadAnimation(ResourceTables.playerFrames, false);
            playerAnimations = new SpriteData[ResourceTables.playerAnimations.length / 2];
            for (int i = 0; i < playerAnimations.length; i++) {
                playerAnimations[i] = SpriteData.load(ResourceTables.playerAnimations[i << 1],
                        ResourceTables.playerAnimations[(i << 1) + 1]);
            }
            Sprite.burstFrames = GameCanvas.loadAnimation(ResourceTables.burstFrames, false);
            Sprite.burstData = SpriteData.load(ResourceTables.burstAnimation[0], ResourceTables.burstAnimation[1]);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        GameCanvas.endCacheFrame();
        Sprite.particleFrames = new int[10];
        Sprite.particleSpeed = new int[10];
        Sprite.particleDelay = new int[10];
        Sprite.cameraTarget = new int[2];
        inventory = new int[7][4];
        inventory[6][2] = 1;
        health = stats[0];
        try {
            byte[] saved = GameCanvas.loadResource(SAVE_NAME, 0);
            if (saved != null) {
                Sprite.readState(new DataInputStream(new ByteArrayInputStream(saved)));
            }
        } catch (Exception e) {
            // No saved game yet: a new game.
        }
        music = GameCanvas.loadPlayer(1);
        resetGame();
        loadLevel();
        updateState();
    }

    /**
     * Also runs on another thread when the game pauses; the room is unchanged then, so only the
     * music stops.
     */
    protected void loadLevel() {
        GameCanvas.stopSound(music);
        if (roomIndex == loadedRoom) {
            return;
        }
        Sprite.resetAll();
        Actor.resetAll();
        ParticleEffect.releaseAll();
        for (int side = 0; side < lists.length; side++) {
            for (int i = 0; i < listSizes[side]; i++) {
                lists[side][i] = null;
            }
            listSizes[side] = 0;
        }
        Sprite.portalA = null;
        Sprite.portalB = null;
        trackedEnemy = null;
        int[] room = rooms[roomIndex];
        levelWidth = room[0];
        for (int i = 1; i < room.length; i += 6) {
            Sprite sprite = Sprite.spawn(room[i], room[i + 1], room[i + 2], room[i + 3], room[i + 4]);
            if (sprite == null) {
                continue;
            }
            sprite.value = room[i + 5];
            if (sprite.params[0] == 7) {
                if (Sprite.portalA == null) {
                    Sprite.portalA = sprite;
                } else {
                    Sprite.portalB = sprite;
                }
            }
            if (roomIndex == 0 && i == 1) {
                trackedEnemy = sprite;
            }
            sprite.activate();
        }
        loadedRoom = roomIndex;
        placePlayer(entrySide < 0 ? levelWidth - START_X : START_X);
        cameraSnap = true;
    }

    private static void placePlayer(int x) {
        playerX = x << 16;
        playerY = GROUND << 16;
        velocityX = 0;
        velocityY = 0;
        hurtTime = 0;
    }

    protected void updateState() {
        GameCanvas.playSound(music, -1);
        GameCanvas.resetInputState();
    }

    protected void resetGame() {
        // The new row buffer is empty: releasing the old one first makes fillFrame fill it again.
        GameCanvas.releaseFrame();
        GameCanvas.allocateFrame();
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight - BAR_HEIGHT;
    }

    protected void update() {
        timeScale = ((long) clampedDelta << 16) / FRAME_MILLIS;
        actionPressed = (GameCanvas.keysHeld & 0x8008) != 0;
        if (confirmState == 1) {
            answerPurchase();
        }
        updatePlayer();
        targetX = playerX;
        targetY = playerY;
        Sprite.updateAll();
        Actor.updateAll();
        ParticleEffect.updateAll();
        Sprite.updatePhase();
        collide();
        updateCamera();
        for (int i = 0; i < textAge.length; i++) {
            textAge[i] += clampedDelta;
        }
    }

    private static void answerPurchase() {
        GameCanvas.commitAction();
        if (GameCanvas.currentAction == 0) {
            coins -= confirmPrice;
            confirmState = 2;
        } else if (GameCanvas.currentAction == 1) {
            confirmState = 3;
        } else {
            return;
        }
        GameCanvas.resetActions();
        inputEnabled = true;
    }

    private static void updatePlayer() {
        if (hurtTime > 0) {
            hurtTime -= clampedDelta;
        }
        if (warping) {
            return;
        }
        int keys = GameCanvas.keysPressed;
        velocityX = 0;
        if (inputEnabled) {
            if ((keys & 0x2020) != 0) {
                velocityX = -WALK_SPEED;
                playerFacing = -1;
            } else if ((keys & 0x4080) != 0) {
                velocityX = WALK_SPEED;
                playerFacing = 1;
            }
            if ((GameCanvas.keysHeld & (fireKey | fireKeyAlt)) != 0) {
                Actor.spawn(PLAYER_THROW, playerX + (8 << 16) * playerFacing, playerY - (20 << 16), playerFacing, 0,
                        0, stats[1]);
            }
        }
        int pose = velocityX != 0 ? 1 : 0;
        if (pose != playerAnimation) {
            setPlayerPose(pose, 1);
        }
        playerFrame = playerAnimations[playerAnimation].stepFrame(playerFrame, clampedDelta);

        int x0 = playerX;
        int y0 = playerY;
        velocityY += (int) ((long) GRAVITY * clampedDelta / 1000);
        playerX += (int) ((long) velocityX * clampedDelta / 1000);
        playerY += (int) ((long) velocityY * clampedDelta / 1000);
        if (checkCollision(x0, y0, playerX, playerY) == 2) {
            playerY = collisionY;
            velocityY = 0;
        }
        if (playerX < 0) {
            if (hasRoomLeft()) {
                enterRoom(-1);
            } else {
                playerX = 0;
            }
        } else if (playerX > levelWidth << 16) {
            if (hasRoomRight()) {
                enterRoom(1);
            } else {
                playerX = levelWidth << 16;
            }
        }
    }

    /** The next room loads on the game thread, in loadLevel. */
    private static void enterRoom(int side) {
        roomIndex += side;
        entrySide = side;
        changeState(5);
    }

    /** False while the player cannot be hurt: just hurt, or warping. */
    private static boolean hurtPlayer(int damage) {
        if (hurtTime > 0 || warping) {
            return false;
        }
        health -= damage;
        hurtTime = HURT_MILLIS;
        GameCanvas.vibrate(300);
        if (health <= 0) {
            health = stats[0];
            placePlayer(START_X);
        }
        return true;
    }

    private static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[3] && b[0] < a[3] && a[1] < b[2] && b[1] < a[2];
    }

    private static boolean zoneBox(Animation a, int zone, int[] into) {
        return (a.getLiveZones() & (1 << (zone - 1))) != 0 && a.readInto(into, 0, zone);
    }

    private static void collide() {
        for (int side = 0; side < lists.length; side++) {
            Animation[] list = lists[side];
            int kept = 0;
            for (int i = 0; i < listSizes[side]; i++) {
                if (!list[i].isGone()) {
                    list[kept++] = list[i];
                }
            }
            for (int i = kept; i < listSizes[side]; i++) {
                list[i] = null;
            }
            listSizes[side] = kept;
        }
        body[0] = (playerY >> 16) - 28;
        body[1] = (playerX >> 16) - 8;
        body[2] = (playerX >> 16) + 8;
        body[3] = playerY >> 16;
        for (int i = 0; i < listSizes[2]; i++) {
            Animation sprite = lists[2][i];
            if (zoneBox(sprite, 3, box) && overlaps(box, body)) {
                ((Sprite) sprite).flags |= 1;
            }
            if (zoneBox(sprite, 4, box) && overlaps(box, body)) {
                ((Sprite) sprite).flags |= 2;
            }
            if (zoneBox(sprite, 1, box) && overlaps(box, body)) {
                sprite.touch();
            }
            if (zoneBox(sprite, 2, box) && overlaps(box, body)) {
                hurtPlayer(sprite.getDamage(0));
            }
            for (int j = 0; j < listSizes[0]; j++) {
                Animation shot = lists[0][j];
                if (zoneBox(shot, 2, other) && zoneBox(sprite, 1, box) && overlaps(box, other)) {
                    sprite.hit(shot.getDamage(0));
                    shot.hit(1);
                }
            }
        }
        for (int i = 0; i < listSizes[1]; i++) {
            Animation hazard = lists[1][i];
            if (zoneBox(hazard, 2, box) && overlaps(box, body) && hurtPlayer(hazard.getDamage(0))) {
                hazard.hit(1);
            }
        }
    }

    private static void updateCamera() {
        int goalX = playerX;
        int goalY = playerY;
        if (cameraCoords != null) {
            goalX = cameraCoords[cameraXIndex];
            goalY = cameraCoords[cameraYIndex];
        }
        int left = (goalX >> 16) - (viewWidth >> 1);
        int top = (goalY >> 16) - (viewHeight >> 1);
        if (left > levelWidth - viewWidth) {
            left = levelWidth - viewWidth;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (top > ROOM_HEIGHT - viewHeight) {
            top = ROOM_HEIGHT - viewHeight;
        }
        if (cameraSnap) {
            cameraPosX = left << 16;
            cameraPosY = top << 16;
            cameraSnap = false;
        }
        cameraPosX += (int) ((long) ((left << 16) - cameraPosX) * tickRate / 100);
        cameraPosY += (int) ((long) ((top << 16) - cameraPosY) * tickRate / 100);
        cameraX = cameraPosX >> 16;
        cameraY = cameraPosY >> 16;
        viewLeft = cameraX << 16;
        viewTop = cameraY << 16;
        viewRight = (cameraX + viewWidth) << 16;
        viewBottom = (cameraY + viewHeight) << 16;
    }

    protected void draw() {
        Graphics g = GameCanvas.graphics;
        GameCanvas.setViewport(0, 0, viewWidth, viewHeight);
        int groundY = GROUND - cameraY;
        GameCanvas.fillFrame(0x6090D0);
        GameCanvas.drawFrameRows(0, 0, viewWidth, Math.max(0, Math.min(groundY, viewHeight)));
        g.setColor(0x507030);
        g.fillRect(0, groundY, viewWidth, viewHeight - groundY);
        Sprite.drawStatic();
        Sprite.drawByTag(0);
        if (!warping && (hurtTime <= 0 || (hurtTime / 100 & 1) == 0)) {
            playerAnimations[playerAnimation].drawFrames(playerFrame, playerFrames, (playerX >> 16) - cameraX,
                    (playerY >> 16) - cameraY, playerFacing > 0 ? 0 : 4);
        }
        Sprite.drawByTag(1);
        Actor.drawAll();
        ParticleEffect.paintLayers(false);
        Sprite.drawPhaseEffects();
        for (int i = 0; i < textAge.length; i++) {
            if (textAge[i] < TEXT_MILLIS) {
                g.setColor(textKind[i] == 3 ? 0xFF3030 : 0xFFE040);
                g.drawString(String.valueOf(textValue[i]), textX[i] - cameraX, textY[i] - cameraY - textAge[i] / 20,
                        Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    /** Paints the bottom bar: health, coins and score; the price and the soft keys' marks while asking. */
    protected void drawOverlay() {
        Graphics g = GameCanvas.graphics;
        int width = GameCanvas.screenWidth;
        GameCanvas.setViewport(0, viewHeight, width, GameCanvas.screenHeight - viewHeight);
        g.setColor(0x202020);
        g.fillRect(0, 0, width, BAR_HEIGHT);
        int y = BAR_HEIGHT - 4;
        g.setColor(0xFF3030);
        g.fillRect(2, 5, 8, 8);
        g.drawString(String.valueOf(health), 12, y, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(0xFFE040);
        g.fillRect(34, 5, 8, 8);
        g.drawString(String.valueOf(coins), 44, y, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(score), width - 2, y, Graphics.BASELINE | Graphics.RIGHT);
        if (confirmState == 1) {
            g.setColor(0x202020);
            g.fillRect(0, 0, width, BAR_HEIGHT);
            g.setColor(0x30D030);
            g.fillRect(2, 4, 12, 12);
            g.setColor(0xD03030);
            g.fillRect(width - 14, 4, 12, 12);
            g.setColor(0xFFE040);
            g.drawString(String.valueOf(confirmPrice), width >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    protected void exitGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Sprite.writeState(new DataOutputStream(bytes));
            GameCanvas.saveResource(SAVE_NAME, 0, bytes.toByteArray());
        } catch (IOException e) {
        }
        GameCanvas.releaseAudio(true);
    }
}
