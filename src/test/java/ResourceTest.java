/*
 * Checks the packed resources and their loaders on the running headless game. Every id named by
 * the tables, ParticleEffect, and the player and warp sets must load, and every animation step
 * must draw. The archive layout in b.mbf is compared with what openResource returns, alongside the
 * compact id encoding and SpriteData's clamp, wrap and ping-pong stepping. It also checks the side
 * swap of quarter-turn modes and the image cache, which keeps an image only while each cache frame
 * reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    /** The image ParticleEffect.initParticle draws each frame set with; set 23 it never draws. */
    private static final int[] PARTICLE_IMAGE_OF_SET =
        { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, -1, 7 };

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    // Every id the tables and ParticleEffect name, through the loaders the game uses.

    @Test
    public void everyIdResolvesAndEachAnimationDrawsOnItsFrames() throws IOException {
        // Prepares a frame first, as the loop does before every draw.
        GameCanvas.prepareFrame();
        // This frame set is used for entry rows whose frame column is 99; every other row draws on
        // its own type's frames.
        SpriteFrames overlay = GameCanvas.loadAnimation(ResourceTables.resourceIds[Sprite.sharedFrames], false);
        // Loads every resource id, including ones that no table row points at.
        for (int i = 0; i < ResourceTables.resourceIds.length; i++) {
            GameCanvas.loadAnimation(ResourceTables.resourceIds[i], false);
        }
        // entryTable has three rows per sprite type. The first row holds an index into
        // resourceIds, followed by pairs of frame choice and an animation index into idFlagPairs.
        for (int t = 0; t < ResourceTables.entryTable.length; t += 3) {
            int[] table = ResourceTables.entryTable[t];
            SpriteFrames frames = GameCanvas.loadAnimation(ResourceTables.resourceIds[table[0]], false);
            for (int i = 1; i < table.length; i += 2) {
                drawEveryStep("sprite type " + t / 3, ResourceTables.idFlagPairs, table[i + 1],
                        table[i] == 99 ? overlay : frames);
            }
        }
        // actorTypes also has three rows per type. Its first row is an index into spriteIds, then
        // pairs of state and an animation index into animationSteps.
        for (int t = 0; t < SpriteTables.actorTypes.length; t += 3) {
            int[] info = SpriteTables.actorTypes[t];
            SpriteFrames frames = GameCanvas.loadAnimation(SpriteTables.spriteIds[info[0]], false);
            for (int i = 1; i < info.length; i += 2) {
                drawEveryStep("projectile type " + t / 3, SpriteTables.animationSteps, info[i + 1], frames);
            }
        }
        // There is one image entry per id and mode pair in spriteTable; -1 loads the set without
        // drawing it.
        assertEquals(ParticleEffect.spriteTable.length / 2, PARTICLE_IMAGE_OF_SET.length);
        for (int set = 0; set < PARTICLE_IMAGE_OF_SET.length; set++) {
            SpriteData data = SpriteData.load(ParticleEffect.spriteTable[set * 2],
                    ParticleEffect.spriteTable[set * 2 + 1]);
            if (PARTICLE_IMAGE_OF_SET[set] >= 0) {
                drawEveryStep("particle set " + set, data, ParticleEffect.images[PARTICLE_IMAGE_OF_SET[set]]);
            }
        }
        SpriteFrames player = GameCanvas.loadAnimation(ResourceTables.playerFrames, false);
        for (int i = 0; i < ResourceTables.playerAnimations.length / 2; i++) {
            drawEveryStep("player", ResourceTables.playerAnimations, i, player);
        }
        drawEveryStep("warp", ResourceTables.burstAnimation, 0,
                GameCanvas.loadAnimation(ResourceTables.burstFrames, false));
    }

    private static void drawEveryStep(String what, int[] pairs, int animation, SpriteFrames frames)
            throws IOException {
        // pairs holds the SpriteData id and then its loop mode, two ints per animation, so
        // animation 2 reads pairs[4] and pairs[5].
        SpriteData data = SpriteData.load(pairs[animation * 2], pairs[animation * 2 + 1]);
        drawEveryStep(what + " animation " + animation, data, frames);
    }

    private static void drawEveryStep(String what, SpriteData data, SpriteFrames frames) {
        // Each animation needs at least one step and a nonzero upper half in packedEnd.
        assertTrue(what + " runs for some time", data.getCount() > 0 && data.packedEnd() >>> 16 > 0);
        for (int step = 0; step < data.getCount(); step++) {
            // Draws in modes 0 and 4, plain and mirrored, at 40, 40; a failure names the
            // animation, step and mode.
            for (int mode = 0; mode <= 4; mode += 4) {
                try {
                    data.drawFrames(data.packedStart(step), frames, 40, 40, mode);
                } catch (RuntimeException e) {
                    throw new AssertionError(what + " step " + step + " mode " + mode + ": " + e, e);
                }
            }
        }
    }

    // The archive: T, an unread int, T/8 pairs (length, start from the end of the table), the bytes.

    @Test
    public void anArchiveEntrySpansItsLengthFromItsStartAfterTheTable() throws IOException {
        // Reads the archive as one length-prefixed block. It skips the unread int plus 8 bytes for
        // each earlier entry, where the entry index is the id's low 24 bits, so entry 3 skips 4 +
        // 24 bytes. The stored start is counted from the end of the table, so 8 is added for the
        // two leading ints, and then the table size.
        int imageId = imageOf(ResourceTables.playerFrames);
        DataInputStream file = new DataInputStream(ResourceTest.class.getResourceAsStream("/b.mbf"));
        byte[] blob = new byte[file.readInt()];
        file.readFully(blob);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(blob));
        int tableSize = table.readInt();
        table.skipBytes(4 + (imageId & 0xFFFFFF) * 8);
        int length = table.readInt();
        int begin = 8 + tableSize + table.readInt();
        byte[] png = Arrays.copyOfRange(blob, begin, begin + length);

        // openResource must yield exactly the bytes the table points at.
        byte[] opened = new byte[length];
        GameCanvas.openResource(imageId).readFully(opened);
        assertArrayEquals(png, opened);
        // The bytes must form a PNG. The PNG signature opens them, and the IEND chunk type sits 8
        // bytes from the end, before its CRC. The IHDR width and height at offsets 16 and 20 must
        // match the loaded image.
        assertEquals(0x89504E47, readInt(png, 0));
        assertEquals(0x49454E44, readInt(png, length - 8));
        Image image = GameCanvas.loadImage(imageId);
        assertEquals(readInt(png, 16), image.getWidth());
        assertEquals(readInt(png, 20), image.getHeight());
    }

    private static int readInt(byte[] bytes, int at) throws IOException {
        // Reads a big-endian int from the four bytes at offset at.
        return new DataInputStream(new ByteArrayInputStream(bytes, at, 4)).readInt();
    }

    private static int imageOf(int framesId) {
        // A frame-set resource opens with the compact id of its image.
        return GameCanvas.readCompactInt(GameCanvas.openResource(framesId));
    }

    @Test
    public void compactIdsMoveTheTopBitsIntoTheSlotByTag() throws IOException {
        // A single byte 0xC5 gives slot 3 over value 5, and 0xF1 0x23 gives slot 0x0F over 0x123.
        // A first byte of 0x12 reads four bytes as they are, and a lone 0x03 gives -1.
        assertEquals(0x03000005, readCompact(1, 0xC5));
        assertEquals(0x0F000123, readCompact(2, 0xF1, 0x23));
        assertEquals(0x12345678, readCompact(4, 0x12, 0x34, 0x56, 0x78));
        assertEquals(-1, readCompact(3));
    }

    private static int readCompact(int... bytes) throws IOException {
        // One spare zero byte follows the listed ones, so reading too many or too few bytes leaves
        // available() different from 1.
        byte[] data = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int id = GameCanvas.readCompactInt(in);
        assertEquals("bytes left after tag " + bytes[0], 1, in.available());
        return id;
    }

    // SpriteData's loop rules, on the player's four-step walk loaded with each mode.

    private static SpriteData walk(int loopMode) throws IOException {
        // playerAnimations[2] is the id of animation 1, loaded with loopMode in place of the
        // table's mode. At least three steps keep the first, a middle and the last step apart.
        SpriteData data = SpriteData.load(ResourceTables.playerAnimations[2], loopMode);
        assertTrue(data.getCount() >= 3);
        return data;
    }

    @Test
    public void clampStopsOnTheLastStepAndStays() throws IOException {
        SpriteData data = walk(0);
        // Steps 10 ms at a time. The packed mode becomes 0 once the clamp reaches the last step,
        // and stepping further returns the same packed frame.
        int frame = data.packedStart(0);
        for (int i = 0; i < 1000 && SpriteData.unpackMode(frame) != 0; i++) {
            frame = data.stepFrame(frame, 10);
        }
        assertEquals(0, SpriteData.unpackMode(frame));
        assertEquals(data.getCount() - 1, SpriteData.unpackIndex(frame));
        assertEquals(frame, data.stepFrame(frame, 10));
    }

    @Test
    public void wrapComesBackToStepZeroAfterTheLast() throws IOException {
        SpriteData data = walk(1);
        int last = data.getCount() - 1;
        // Steps until index 0 comes back after the last step has been seen; the mode stays 1
        // throughout.
        int frame = data.packedStart(0);
        boolean reachedLast = false;
        for (int i = 0; i < 1000 && !(reachedLast && SpriteData.unpackIndex(frame) == 0); i++) {
            frame = data.stepFrame(frame, 10);
            reachedLast |= SpriteData.unpackIndex(frame) == last;
        }
        assertTrue(reachedLast);
        assertEquals(0, SpriteData.unpackIndex(frame));
        assertEquals(1, SpriteData.unpackMode(frame));
    }

    @Test
    public void pingPongTurnsBackAtTheLastStepAndForwardAtTheFirst() throws IOException {
        SpriteData data = walk(2);
        // Mode 1 runs forward and turns to 2 on the last step. Indices then never rise until mode
        // 1 is back at step 0, and from there it runs forward to the last step again.
        int frame = data.packedStart(0);
        for (int i = 0; i < 1000 && SpriteData.unpackMode(frame) == 1; i++) {
            frame = data.stepFrame(frame, 10);
        }
        assertEquals(2, SpriteData.unpackMode(frame));
        assertEquals(data.getCount() - 1, SpriteData.unpackIndex(frame));
        for (int i = 0; i < 1000 && SpriteData.unpackMode(frame) == 2; i++) {
            int before = SpriteData.unpackIndex(frame);
            frame = data.stepFrame(frame, 10);
            assertTrue(SpriteData.unpackIndex(frame) <= before);
        }
        assertEquals(1, SpriteData.unpackMode(frame));
        assertEquals(0, SpriteData.unpackIndex(frame));
        for (int i = 0; i < 1000 && SpriteData.unpackMode(frame) == 1; i++) {
            frame = data.stepFrame(frame, 10);
        }
        assertEquals(data.getCount() - 1, SpriteData.unpackIndex(frame));
    }

    @Test
    public void onlyQuarterTurnModesSwapAFramesSides() {
        SpriteFrames frames = GameCanvas.loadAnimation(ResourceTables.playerFrames, false);
        // Frame 0 of the player's set must not be square, or a swap of its sides would not show.
        int width = frames.getWidth(0);
        int height = frames.getHeight(0);
        assertNotEquals(width, height);
        for (int mode = 0; mode < 8; mode++) {
            boolean turned = mode == 1 || mode == 3 || mode == 5 || mode == 7;
            assertEquals("mode " + mode, turned ? height : width, frames.getDrawnWidth(0, mode));
            assertEquals("mode " + mode, turned ? width : height, frames.getDrawnHeight(0, mode));
        }
    }

    // The frame cache.

    @Test
    public void aSecondLoadInACacheFrameGivesTheSameImage() {
        int id = imageOf(ResourceTables.playerFrames);
        // Inside one cache frame, a second load of the same id returns the same Image object.
        GameCanvas.beginCacheFrame(0);
        try {
            assertSame(GameCanvas.loadImage(id), GameCanvas.loadImage(id));
        } finally {
            GameCanvas.endCacheFrame();
        }
    }

    @Test
    public void nothingIsCachedOutsideACacheFrame() {
        int id = imageOf(ResourceTables.playerFrames);
        Image kept;
        GameCanvas.beginCacheFrame(0);
        try {
            kept = GameCanvas.loadImage(id);
        } finally {
            GameCanvas.endCacheFrame();
        }
        // After endCacheFrame, getCached returns nothing, and a new load builds a new Image.
        assertNull(GameCanvas.getCached(id));
        assertNotSame(kept, GameCanvas.loadImage(id));
    }

    @Test
    public void endCacheFrameDropsWhatTheFrameDidNotTouch() {
        int touched = imageOf(ResourceTables.playerFrames);
        int untouched = imageOf(ResourceTables.burstFrames);
        Image kept;
        GameCanvas.beginCacheFrame(0);
        try {
            kept = GameCanvas.loadImage(touched);
            GameCanvas.loadImage(untouched);
        } finally {
            GameCanvas.endCacheFrame();
        }
        // The second frame reads only touched. The third frame still finds it as the same object,
        // while untouched, read only in the first frame, is gone.
        GameCanvas.beginCacheFrame(0);
        GameCanvas.getCached(touched);
        GameCanvas.endCacheFrame();
        GameCanvas.beginCacheFrame(0);
        try {
            assertSame(kept, GameCanvas.getCached(touched));
            assertNull(GameCanvas.getCached(untouched));
        } finally {
            GameCanvas.endCacheFrame();
        }
    }
}
