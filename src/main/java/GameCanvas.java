/*
 * Full-screen MIDP canvas that also holds the game's shared static state. The constructor must run
 * first, because it sets the instance, graphics and screen size that later code reads. Platform
 * key and pointer callbacks collect bits and coordinates into private fields, and once per frame
 * swapInputState copies them into the public fields the game reads. Two-int resource ids (pack in
 * the top byte, entry in the low 24 bits) drive openResource, loadImage, loadAnimation and
 * loadPlayer, and a usage-marked object cache sits in front of the loaders. Audio, vibration,
 * record-store saves and a one-row pixel buffer for solid fills complete the shared services.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    /**
     * Set only by the constructor; keyToMask, openStream, loadResourceData and prepareFrame all
     * dereference it.
     */
    public static GameCanvas instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;

    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static Player currentPlayer;
    /**
     * Up to 17 prefetched players; playerIds holds the resource id loaded in each slot (-1 when
     * free) and is allocated lazily by loadPlayer before any slot is filled.
     */
    private static Player[] players = new Player[17];
    private static int[] playerIds = null;

    /**
     * Indexed by key code in mapAction; each value picks which of action0..action2 receive that
     * key.
     */
    private static byte[] actionMap;
    private static int action0 = -1;
    private static int action1 = -1;
    private static int action2 = -1;
    public static int currentAction = -1;
    private static int pendingAction = -1;

    /**
     * keysHeld, keysReleased, keysPressed and anyKeyHeld are the per-frame snapshot; the private
     * fields below collect callback events between swaps.
     */
    public static int keysHeld;
    public static int keysReleased;
    public static int keysPressed;
    public static boolean anyKeyHeld;
    private static int keysDown;
    private static int keysUpAccumulated;
    private static int keyEventBits;
    private static boolean anyKeyDown;

    public static int pointerX;
    public static int pointerY;
    private static int pointerXNow;
    private static int pointerYNow;
    public static boolean pointerDown;
    private static boolean pointerDownNow;

    /**
     * One slot per saveResource/loadResource slot index. storageMode bits: 1 writes the record
     * store, 2 fills this cache, 4 reads the record store, 8 reads this cache.
     */
    private static final byte[][] recordCache = new byte[4][];
    public static int storageMode = 0xF;

    private static String[] resourceNames;
    private static int[] resourceTypes;
    /**
     * Whole pack file per resource slot, loaded on first use; entries stay null for type 0 (loose
     * files) until clearResourceData or setResources.
     */
    private static byte[][] resourceData;
    private static String[] resourcePaths;

    private static int[] frameBuffer;
    private static int fillColor;

    private static Object[] cacheObjects;
    /**
     * Two ints per cacheObjects slot: the key at 2*i and a usage word at 2*i+1. cacheMask is ORed
     * into the usage word on access; while it is 0 the cache neither returns nor stores anything.
     */
    private static int[] cacheKeys;
    private static int cacheMask;
    private static int cacheGrowth;

    public GameCanvas() {
        // false keeps key events flowing to keyPressed, keyReleased and keyRepeated instead of
        // suppressing them.
        super(false);
        setFullScreenMode(true);
        instance = this;
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        GameMidlet.changeState(4);
    }

    protected final void showNotify() {
        GameMidlet.changeState(3);
    }

    protected final void hideNotify() {
        GameMidlet.changeState(1);
    }

    private static void stopPlayer() {
        // currentPlayer is cleared only when stop succeeds, so a player whose stop throws stays
        // current.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the sound that is playing and closes every loaded player, freeing its slot.
     */
    public static void releaseAudio(boolean unused) {
        stopPlayer();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
                playerIds[i] = -1;
            }
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopPlayer();
        }
    }

    /**
     * Returns the slot index to pass to playSound/stopSound, or -1 when every slot is taken or the
     * player cannot be created.
     */
    public static int loadPlayer(int resId) {
        if (playerIds == null) {
            playerIds = new int[players.length];
            for (int i = 0; i < playerIds.length; i++) {
                playerIds[i] = -1;
            }
        }
        int freeIndex = -1;
        int foundIndex = -1;
        // The loop stops at a matching id; until then freeIndex keeps the last free slot seen.
        // With ids {-1, 5, -1, ...}, resId 5 returns 1 and nothing is loaded.
        for (int i = 0; i < playerIds.length; i++) {
            if (playerIds[i] == -1) {
                freeIndex = i;
            } else if (playerIds[i] == resId) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex >= 0) {
            return foundIndex;
        }
        if (freeIndex < 0) {
            return -1;
        }
        // On any failure the slot stays free, so a later call retries the load.
        try {
            DataInputStream stream = openResource(resId);
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.prefetch();
            players[freeIndex] = player;
            playerIds[freeIndex] = resId;
            return freeIndex;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void playBeep(boolean enabled) {
        if (!enabled) {
            return;
        }
        try {
            // MIDI note 80 for 4000 ms at volume 100, the top of the playTone volume range.
            Manager.playTone(80, 4000, 100);
        } catch (MediaException e) {
        }
    }

    public static void playSound(int index, int loopCount) {
        if (index < 0 || !soundEnabled || players[index] == null) {
            return;
        }
        // Only one player sounds at a time: the previous one is stopped before this one starts.
        stopPlayer();
        Player player = players[index];
        try {
            // Each step fails on its own, and currentPlayer is set even if start threw, so
            // stopSound can still reach it.
            player.setLoopCount(loopCount);
        } catch (Exception e) {
        }
        try {
            player.start();
        } catch (Exception e) {
        }
        currentPlayer = player;
    }

    public static void stopSound(int index) {
        // A slot that is loaded but not current is left alone.
        if (index < 0 || players[index] != currentPlayer) {
            return;
        }
        stopPlayer();
    }

    public static boolean isVibrationOn() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        try {
            vibrationEnabled = enabled;
            if (!enabled) {
                // A duration of 0 stops any vibration already running.
                GameMidlet.display.vibrate(0);
            }
        } catch (Exception e) {
        }
    }

    public static void vibrate(int ms) {
        try {
            if (vibrationEnabled) {
                GameMidlet.display.vibrate(ms);
            }
        } catch (Exception e) {
        }
    }

    public static void setActionData(byte[] data) {
        resetActions();
        actionMap = data;
    }

    public static void mapAction(int key) {
        // Value 0 maps the key to action 0, value 1 to actions 1 and 2, value 2 to actions 0 and
        // 2; other values change nothing. A later key with the same value replaces the earlier
        // one.
        switch (actionMap[key]) {
            case 0:
                action0 = key;
                break;
            case 1:
                action1 = key;
                action2 = key;
                break;
            case 2:
                action0 = key;
                action2 = key;
                break;
        }
    }

    public static void resetActions() {
        action0 = -1;
        action1 = -1;
        action2 = -1;
        currentAction = -1;
        pendingAction = -1;
    }

    public static void commitAction() {
        // Each pending action is published for one commit only; without another press the next
        // commit yields -1.
        currentAction = pendingAction;
        pendingAction = -1;
    }

    public static int getActionState(int action) {
        if (action == 0) {
            return action0;
        }
        if (action == 2) {
            return action2;
        }
        // Any value other than 0 or 2 reads action 1.
        return action1;
    }

    private static void setPendingAction(int action) {
        // An action with no mapped key leaves pendingAction unchanged rather than clearing it.
        if (action == 0 && action0 >= 0) {
            pendingAction = action0;
        } else if (action == 1 && action1 >= 0) {
            pendingAction = action1;
        } else if (action == 2 && action2 >= 0) {
            pendingAction = action2;
        }
    }

    public static void resetInputState() {
        keysHeld = 0;
        keysReleased = 0;
        keysPressed = 0;
        anyKeyHeld = false;
        keysDown = 0;
        keysUpAccumulated = 0;
        keyEventBits = 0;
        anyKeyDown = false;
        pointerXNow = 0;
        pointerYNow = 0;
        pointerDownNow = false;
        pointerX = 0;
        pointerY = 0;
        pointerDown = false;
    }

    protected final void keyPressed(int keyCode) {
        // Key code 0 maps to no bits and does not count as a key press.
        if (keyCode != 0) {
            anyKeyDown = true;
        }
        int mask = keyToMask(keyCode);
        if ((mask & 0x40000) != 0) {
            setPendingAction(0);
        } else if ((mask & 0x80000) != 0) {
            setPendingAction(1);
        } else if ((mask & 0x100000) != 0) {
            setPendingAction(2);
        }
        // keysDown becomes keysHeld at the next swap, so it marks keys pressed since the last
        // frame; keyEventBits stays set until the key is released.
        keysDown |= mask;
        keyEventBits |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysUpAccumulated |= mask;
    }

    protected final void keyRepeated(int keyCode) {
        int mask = keyToMask(keyCode);
        if (keyCode != 0) {
            anyKeyDown = true;
        }
        keyEventBits |= mask;
        // A repeat sets the key in keyEventBits but removes it from keysDown, so repeats never
        // show up in keysHeld.
        keysDown &= ~mask;
    }

    public final void pointerPressed(int x, int y) {
        pointerDownNow = true;
        pointerXNow = x;
        pointerYNow = y;
        // Bottom-right 32-pixel corner triggers action 1, bottom-left triggers action 0. The
        // bounds are strict: on a 240-wide screen x must be 209..239 on the right and 1..31 on the
        // left.
        if (x < screenWidth && x > screenWidth - 32 && y < screenHeight && y > screenHeight - 32) {
            setPendingAction(1);
        }
        if (x > 0 && x < 32 && y < screenHeight && y > screenHeight - 32) {
            setPendingAction(0);
        }
    }

    /**
     * Call once per frame before reading input. The pointer snapshot only holds a press made since
     * the previous swap.
     */
    public static void swapInputState() {
        keysHeld = keysDown;
        keysReleased = keysUpAccumulated;
        keysPressed = keyEventBits;
        anyKeyHeld = anyKeyDown;
        keysDown = 0;
        keysUpAccumulated = 0;
        // Released keys are cleared after publishing, so a key pressed and released within one
        // frame still appears in keysPressed for that frame and is gone on the next.
        keyEventBits = keyEventBits & ~keysReleased;
        anyKeyDown = false;
        pointerDown = pointerDownNow;
        pointerX = pointerXNow;
        pointerY = pointerYNow;
        pointerDownNow = false;
        pointerXNow = 0;
        pointerYNow = 0;
    }

    /**
     * Bit layout: digits 0..9 use 0x2..0x400, # 0x800, * 0x1000, left 0x2000, right 0x4000, up
     * 0x8000, down 0x10000, fire 0x20000, soft keys 0x40000 and 0x80000. Soft keys are checked
     * first so they never reach getGameAction.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        if (keyCode == -6 || keyCode == 6) {
            return 0x40000;
        }
        if (keyCode == -7 || keyCode == 7) {
            return 0x80000;
        }
        int mask = 0;
        switch (keyCode) {
            case KEY_POUND:
                mask = 0x800;
                break;
            case KEY_STAR:
                mask = 0x1000;
                break;
            case KEY_NUM0:
                mask = 2;
                break;
            case KEY_NUM1:
                mask = 4;
                break;
            case KEY_NUM2:
                mask = 8;
                break;
            case KEY_NUM3:
                mask = 0x10;
                break;
            case KEY_NUM4:
                mask = 0x20;
                break;
            case KEY_NUM5:
                mask = 0x40;
                break;
            case KEY_NUM6:
                mask = 0x80;
                break;
            case KEY_NUM7:
                mask = 0x100;
                break;
            case KEY_NUM8:
                mask = 0x200;
                break;
            case KEY_NUM9:
                mask = 0x400;
                break;
        }
        if (mask == 0) {
            try {
                int gameAction = instance.getGameAction(keyCode);
                // getGameAction throws IllegalArgumentException for key codes that are not valid.
                switch (gameAction) {
                    case UP:
                        mask = 0x8000;
                        break;
                    case LEFT:
                        mask = 0x2000;
                        break;
                    case RIGHT:
                        mask = 0x4000;
                        break;
                    case DOWN:
                        mask = 0x10000;
                        break;
                    case FIRE:
                        mask = 0x20000;
                        break;
                }
            } catch (IllegalArgumentException e) {
                mask = 0;
            }
        }
        return mask;
    }

    /**
     * A fresh Graphics each frame: no translation, the whole screen as clip, the current size.
     */
    public static void prepareFrame() {
        graphics = instance.getGraphics();
    }

    public static void setViewport(int x, int y, int width, int height) {
        if (graphics != null) {
            // translate is relative, so the current translation is subtracted first to put the
            // origin at exactly (x, y). The clip is then set in translated coordinates, which
            // covers x..x+width on screen.
            graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
            graphics.setClip(0, 0, width, height);
        }
    }

    public static void saveResource(String storeName, int slot, byte[] data) {
        try {
            if ((storageMode & 2) != 0) {
                // A null save also stores null here, so later cached reads fall through to the
                // record store.
                recordCache[slot] = data;
            }
            if ((storageMode & 1) == 0) {
                return;
            }
            try {
                // The store is rebuilt each save so the new data is its only record and gets id 1,
                // which loadResource reads. A null save only deletes the store.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e) {
            }
            if (data == null) {
                return;
            }
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            // Record-store failures leave this method as unchecked throws.
            throw sneakyThrow(t);
        }
    }

    public static byte[] loadResource(String storeName, int slot) {
        try {
            byte[] data;
            // Cache hit only when bit 8 is set and the slot holds data; otherwise bit 4 decides
            // whether the record store is read at all.
            if ((storageMode & 8) != 0 && (data = recordCache[slot]) != null) {
                return data;
            }
            if ((storageMode & 4) == 0) {
                return null;
            }
            // Opening with create=false throws when nothing was saved under storeName, and the
            // exception is rethrown.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(1);
            store.closeRecordStore();
            if ((storageMode & 2) != 0) {
                recordCache[slot] = data;
            }
            return data;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void setResources(String[] names, int[] types, String[] paths, int[] sizes) {
        resourceNames = names;
        resourceTypes = types;
        // Pack contents start empty and are filled on demand by loadResourceData.
        resourceData = new byte[names.length][];
        resourcePaths = paths;
    }

    public static void clearResourceData() {
        for (int i = 0; i < resourceData.length; i++) {
            resourceData[i] = null;
        }
    }

    private static void loadResourceData(int index) throws IOException {
        if (resourceTypes[index] == 0) {
            return;
        }
        // Only type-1 slots are loaded, and only once. The file starts with a four-byte length
        // followed by that many bytes.
        if (resourceTypes[index] != 1 || resourceData[index] != null) {
            return;
        }
        DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
        int length = in.readInt();
        resourceData[index] = new byte[length];
        in.readFully(resourceData[index]);
        in.close();
    }

    public static DataInputStream openResource(int resId) {
        try {
            // Example: resId 0x01000005 gives pack 1, entry 5.
            int slot = resId >>> 24;
            int entryIndex = resId & 0xFFFFFF;
            int type = resourceTypes[slot];
            loadResourceData(slot);
            DataInputStream result = null;
            if (type == 0) {
                // For loose-file slots the entry index selects resourcePaths directly, not an
                // offset from the slot.
                result = openStream(resourcePaths[entryIndex]);
            } else if (type == 1) {
                // Pack layout: int tableLen, one more int, then 8-byte table entries, then the
                // payload. The second int of an entry is an offset into the payload, which starts
                // at tableLen + 8. Example: tableLen 16 and offset 300 put the stream at byte 324.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData[slot]));
                int dataLen = stream.readInt();
                stream.readInt();
                stream.skipBytes(entryIndex << 3);
                stream.readInt();
                int entryLen = stream.readInt();
                // reset returns the byte-array stream to its start, because no mark was set; any
                // type other than 0 or 1 returns null.
                stream.reset();
                stream.skipBytes(dataLen + 4 + 4 + entryLen);
                result = stream;
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static DataInputStream openStream(String name) {
        StringBuffer sb = new StringBuffer(name.length() + 1);
        // Class.getResourceAsStream treats names without a leading slash as relative to the
        // class's package, so the slash anchors the path at the JAR root.
        if (name.indexOf('/') != 0) {
            sb.append('/');
        }
        sb.append(name);
        InputStream raw = instance.getClass().getResourceAsStream(sb.toString());
        return new DataInputStream(raw);
    }

    public static int readCompactInt(DataInputStream in) {
        try {
            // A tag byte gives the encoded size and the result uses the resId layout. Tag 1: 0x45
            // gives 0x40<<18 | 5 = 0x01000005. Tag 2: 0x2003 gives 0x02000003. Tag 4 is a plain
            // int; other tags give -1.
            switch (in.readUnsignedByte()) {
                case 1:
                    int b = in.readUnsignedByte();
                    return (b & 0xC0) << 18 | b & 0x3F;
                case 2:
                    int s = in.readUnsignedShort();
                    return (s & 0xF000) << 12 | s & 0xFFF;
                case 4:
                    return in.readInt();
                default:
                    return -1;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Image loadImage(int resId) {
        try {
            Image img = (Image) getCached(resId);
            if (img != null) {
                return img;
            }
            int slot = resId >>> 24;
            int entryIndex = resId & 0xFFFFFF;
            int type = resourceTypes[slot];
            loadResourceData(slot);
            if (type == 0) {
                // Unlike openResource, images by path always get a leading slash added.
                img = Image.createImage("/" + resourcePaths[entryIndex]);
            } else {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData[slot]));
                int dataLen = stream.readInt();
                stream.readInt();
                stream.skipBytes(entryIndex << 3);
                int entryOffset = stream.readInt();
                int entryLen = stream.readInt();
                stream.close();
                // createImage(data, offset, length): the entry's second int plus the header size
                // is the offset, and its first int is the byte count.
                img = Image.createImage(resourceData[slot], dataLen + 4 + 4 + entryLen, entryOffset);
            }
            putCached(img, resId);
            return img;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static SpriteFrames loadAnimation(int resId, boolean colored) {
        try {
            SpriteFrames sf = (SpriteFrames) getCached(resId);
            if (sf != null) {
                return sf;
            }
            DataInputStream stream = openResource(resId);
            // Animation layout: compact image id, unsigned frame count, one long per frame,
            // unsigned sprite count, then a signed x,y byte pair per sprite.
            int imageId = readCompactInt(stream);
            int numFrames = stream.readUnsignedByte();
            long[] frameData = new long[numFrames];
            for (int i = 0; i < numFrames; i++) {
                frameData[i] = stream.readLong();
            }
            int numSprites = stream.readUnsignedByte();
            byte[] spriteX = new byte[numSprites];
            byte[] spriteY = new byte[numSprites];
            for (int i = 0; i < numSprites; i++) {
                spriteX[i] = stream.readByte();
                spriteY[i] = stream.readByte();
            }
            stream.close();
            sf = SpriteFrames.create(imageId, frameData, spriteX, spriteY);
            putCached(sf, resId);
            return sf;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void allocateFrame() {
        // The new row is all zeros, which matches fillColor 0 at start and after releaseFrame.
        frameBuffer = new int[screenWidth];
    }

    public static void releaseFrame() {
        frameBuffer = null;
        fillColor = 0;
    }

    public static void fillFrame(int rgb) {
        // The row is rewritten only when the colour changes, so repeated fills of one colour cost
        // nothing.
        if (fillColor == rgb) {
            return;
        }
        fillColor = rgb;
        for (int i = frameBuffer.length - 1; i >= 0; i--) {
            frameBuffer[i] = rgb;
        }
    }

    public static void drawFrameRows(int x, int y, int width, int rows) {
        rows--;

        while (rows >= 0) {
            // The single row is drawn once per screen row, bottom to top, with alpha applied. rows
            // of 0 or less draws nothing; a width larger than the row makes drawRGB throw
            // ArrayIndexOutOfBoundsException.
            graphics.drawRGB(frameBuffer, 0, frameBuffer.length, x, y + rows, width, 1, true);
            rows--;
        }
    }

    public static void drawFrame(int x, int y, int width) {
        graphics.drawRGB(frameBuffer, 0, frameBuffer.length, x, y, width, 1, true);
    }

    public static void initCache(int maxStat, int field) {
        // 400 slots to start, each growth adds 50. cacheMask stays 0, so the cache is off until
        // beginCacheFrame.
        cacheObjects = new Object[400];
        cacheKeys = new int[800];
        cacheGrowth = 50;
    }

    public static void beginCacheFrame(int frameCount) {
        // Turns caching on and clears the usage bit, so only entries read or stored before
        // endCacheFrame survive it.
        cacheMask = 1;
        for (int i = 0; i < cacheKeys.length; i += 2) {
            cacheKeys[i + 1] &= ~1;
        }
    }

    public static void endCacheFrame() {
        // cacheMask is only ever 0 or 1, so a zero usage word means untouched since
        // beginCacheFrame. A freed slot keeps its old key, but getCached skips it because the
        // object is null.
        cacheMask = 0;
        for (int i = 0; i < cacheKeys.length; i += 2) {
            if (cacheKeys[i + 1] == 0) {
                cacheObjects[i / 2] = null;
            }
        }
    }

    public static void sweepCache(int frameCount) {
        for (int i = 0; i < cacheKeys.length; i += 2) {
            int usedFrames = cacheKeys[i + 1];
            // Frees entries unused since the last sweep and starts a new usage period; it does not
            // change cacheMask.
            cacheKeys[i + 1] = 0;
            if (usedFrames == 0) {
                cacheObjects[i / 2] = null;
            }
        }
    }

    public static Object getCached(int key) {
        if (cacheMask == 0) {
            return null;
        }
        // Linear scan. Duplicate keys are not prevented, and the lowest matching slot wins.
        for (int i = 0; i < cacheKeys.length; i += 2) {
            if (cacheKeys[i] == key) {
                Object value = cacheObjects[i / 2];
                if (value != null) {
                    cacheKeys[i + 1] |= cacheMask;
                    return value;
                }
            }
        }
        return null;
    }

    public static void putCached(Object value, int key) {
        if (cacheMask == 0) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < cacheObjects.length; i++) {
            if (cacheObjects[i] == null) {
                slot = i;
                break;
            }
        }
        // Both arrays grow together and keep the two-to-one ratio. With 400 full slots, the value
        // goes to slot 400, its key to index 800 and its usage word to 801.
        if (slot < 0) {
            slot = cacheObjects.length;
            Object[] newObjects = new Object[cacheObjects.length + cacheGrowth];
            System.arraycopy(cacheObjects, 0, newObjects, 0, cacheObjects.length);
            cacheObjects = newObjects;
            int[] newKeys = new int[cacheKeys.length + (cacheGrowth << 1)];
            System.arraycopy(cacheKeys, 0, newKeys, 0, cacheKeys.length);
            cacheKeys = newKeys;
        }
        cacheObjects[slot] = value;
        cacheKeys[(slot << 1) + 1] |= cacheMask;
        cacheKeys[slot << 1] = key;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged, and
        // callers write "throw sneakyThrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
