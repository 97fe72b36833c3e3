/*
 * Loads a sprite animation resource once, caches it by resource id, and answers timing and
 * geometry queries about it. Each sprite owns a run of frame entries, each a texture id plus an
 * anchor offset, and a cumulative end time. packedStart or packedEnd builds a packed cursor
 * holding time, sprite index and step direction, and stepFrame advances it according to the loop
 * mode. drawFrames and computeRange walk one sprite's entries, moving each anchor by a mirror mode
 * using SpriteFrames sizes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    /**
     * Shared static work buffer: computeOffset writes slots 0–1 and computeBounds takes range
     * results in slots 2–5, so the two never overlap.
     */
    private static final int[] scratch = new int[6];

    /**
     * Last entry index of each sprite; left null when spriteCount equals capacity, where sprite i
     * maps to entry i alone.
     */
    private byte[] frameIndex;
    private short[] frameRefs;
    /**
     * Cumulative end time of each sprite; delays 5, 3 and 4 give 5, 8 and 12.
     */
    private short[] offsets;
    /**
     * Loop mode sits in bits 0..1 as read by getMode, and the header byte sits from bit 8 up.
     */
    private int flags;
    /**
     * Sum of all sprite delays, the length of one pass.
     */
    private int total;

    private SpriteData(int spriteCount, int capacity, int loopMode, int headerByte) {
        frameRefs = new short[capacity * 3];
        if (spriteCount != capacity) {
            frameIndex = new byte[spriteCount];
        }
        offsets = new short[spriteCount];
        flags = loopMode | (headerByte << 8);
    }

    public final int getMode() {
        return flags & 3;
    }

    private boolean hasFrameIndex() {
        return frameIndex != null;
    }

    public final int getCount() {
        return offsets.length;
    }

    private int startFrame(int spriteIndex) {
        // With an index, a sprite starts one past the previous sprite's last entry, and sprite 0
        // starts at entry 0.
        return hasFrameIndex() && spriteIndex != 0 ? (frameIndex[spriteIndex - 1] & 0xFF) + 1 : spriteIndex;
    }

    private int endFrame(int spriteIndex) {
        return hasFrameIndex() ? frameIndex[spriteIndex] & 0xFF : spriteIndex;
    }

    private int frameRef(int index) {
        return frameRefs[index];
    }

    /**
     * Union of every sprite's range, seeded from sprite 0 so the minimum and maximum start from
     * real values.
     */
    public final void computeBounds(SpriteFrames frames, int mirrorMode, int[] out, int index) {
        int count = offsets.length;
        int[] work = scratch;
        // Offset 2 keeps the result out of slots 0–1, which the computeOffset calls inside
        // computeRange overwrite.
        computeRange(0, frames, mirrorMode, work, 2);
        int minX = work[2];
        int minY = work[3];
        int maxX = work[4];
        int maxY = work[5];

        for (int i = 0; i < count; i++) {
            computeRange(i, frames, mirrorMode, work, 2);
            minX = Math.min(minX, work[2]);
            minY = Math.min(minY, work[3]);
            maxX = Math.max(maxX, work[4]);
            maxY = Math.max(maxY, work[5]);
        }

        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = maxY;
    }

    /**
     * Finds the bounding box of one sprite's entries relative to its anchor. Each negated offset
     * gives an entry's top-left, and the drawn size for the mirror mode extends it right and down.
     * The box goes out as left, top, right, bottom from outOffset.
     */
    public final void computeRange(int spriteIndex, SpriteFrames frames, int mirrorMode, int[] out, int outOffset) {
        int frameStart = startFrame(spriteIndex) * 3;
        int frameEnd = endFrame(spriteIndex) * 3;
        int[] off = scratch;

        computeOffset(frameStart, frames, mirrorMode, off, 0);
        int left = -off[0];
        int top = -off[1];
        int right = left;
        int bottom = top;

        for (int i = frameStart; i <= frameEnd; i += 3) {
            int frameId = frameRef(i);
            computeOffset(i, frames, mirrorMode, off, 0);
            int x = -off[0];
            int y = -off[1];
            int frameRight = x + frames.getDrawnWidth(frameId, mirrorMode);
            int frameBottom = y + frames.getDrawnHeight(frameId, mirrorMode);
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, frameRight);
            bottom = Math.max(bottom, frameBottom);
        }

        out[outOffset++] = left;
        out[outOffset++] = top;
        out[outOffset++] = right;
        out[outOffset] = bottom;
    }

    /**
     * Maps an entry's stored anchor offset into the mirror mode using the frame's own width and
     * height. Modes 1, 3, 5 and 7 swap the axes, and other modes keep the offset. For example,
     * mode 4 with width 16 and dx 3 gives x 13 with y unchanged.
     */
    private void computeOffset(int index, SpriteFrames frames, int mirrorMode, int[] out, int outOffset) {
        int dx = frameRefs[index + 1];
        int dy = frameRefs[index + 2];
        int x = dx;
        int y = dy;

        switch (mirrorMode) {
            case 1:
                x = dy;
                y = frames.getWidth(frameRef(index)) - dx;
                break;
            case 2:
                x = frames.getWidth(frameRef(index)) - dx;
                y = frames.getHeight(frameRef(index)) - dy;
                break;
            case 3:
                x = frames.getHeight(frameRef(index)) - dy;
                y = dx;
                break;
            case 4:
                x = frames.getWidth(frameRef(index)) - dx;
                y = dy;
                break;
            case 5:
                x = dy;
                y = dx;
                break;
            case 6:
                x = dx;
                y = frames.getHeight(frameRef(index)) - dy;
                break;
            case 7:
                x = frames.getHeight(frameRef(index)) - dy;
                y = frames.getWidth(frameRef(index)) - dx;
                break;
        }

        out[0] = x;
        out[1] = y;
    }

    // Packs frame value (upper 16 bits), sprite index (bits 2..15) and step mode (bits 0..1).
    private static int pack(int value, int index, int mode) {
        return value << 16 | index << 2 | mode;
    }

    /**
     * Cursor at the start of sprite i, stepping forward: with ends 5, 8 and 12 and i of 2 the time
     * is 8, packing to (8 << 16) | (2 << 2) | 1 = 524297.
     */
    public final int packedStart(int i) {
        short start = i == 0 ? 0 : offsets[i - 1];
        return (start << 16) | (i << 2) | 1;
    }

    public final int packedEnd() {
        // Cursor at the end of the last sprite, stepping backward.
        return (total << 16) | ((offsets.length - 1) << 2) | 2;
    }

    public static int unpackIndex(int packed) {
        return (packed & 0xFFFC) >>> 2;
    }

    public static int unpackMode(int packed) {
        return packed & 3;
    }

    public final int stepFrame(int packed, int delta) {
        int mode = packed & 3;
        int spriteIndex = (packed & 0xFFFC) >>> 2;
        // The unsigned shift reads the time field as 0..65535.
        int frameValue = packed >>> 16;

        // Step mode 0 means stopped, so the time stays as it is.
        switch (mode) {
            case 1:
                frameValue += delta;
                break;
            case 2:
                frameValue -= delta;
                break;
        }

        switch (flags & 3) {
            case 0:
                // Loop mode 0 stops at either end without clamping the time.
                if (frameValue >= total || frameValue <= 0) {
                    mode = 0;
                }
                break;
            case 1:
                // Loop mode 1 wraps once and restarts the index search at sprite 0. With ends 5, 8
                // and 12, time 10 plus delta 3 gives 13, which wraps to 1 at sprite 0.
                if (frameValue >= total) {
                    frameValue -= total;
                    spriteIndex = 0;
                }
                break;
            // Ping-pong rule: crossing an end flips the step direction. A step past the start turns
            // back by as much, since the packed value holds no negative.
            case 2:
                if (frameValue < 0) {
                    frameValue = -frameValue;
                    mode = 1;
                } else if (frameValue >= total) {
                    mode = 2;
                }
                break;
        }

        // Moves the index from where it was, in the step direction, only as far as the time needs,
        // keeping it within 0..last.
        switch (mode) {
            case 1:
                int last = offsets.length - 1;

                // Stops at the first sprite whose end time lies past the time, so time 8 with ends
                // 5, 8 and 12 lands on sprite 2.
                while (spriteIndex < last && frameValue >= offsets[spriteIndex]) {
                    spriteIndex++;
                }
                break;
            case 2:
                // Backs up while the time is before the previous sprite's end.
                while (spriteIndex > 0 && frameValue < offsets[spriteIndex - 1]) {
                    spriteIndex--;
                }
                break;
        }

        return pack(frameValue, spriteIndex, mode);
    }

    /**
     * Draws every entry of the cursor's sprite, placing each so that its mirrored anchor lands on
     * x, y.
     */
    public final void drawFrames(int packed, SpriteFrames frames, int x, int y, int mirrorMode) {
        int spriteIndex = (packed & 0xFFFC) >>> 2;
        int first = startFrame(spriteIndex);
        int last = endFrame(spriteIndex);
        int[] off = scratch;

        // Entries are three shorts each in frameRefs.
        for (int entry = first * 3; entry <= last * 3; entry += 3) {
            computeOffset(entry, frames, mirrorMode, off, 0);
            frames.drawTransformed(frameRef(entry), mirrorMode, x - off[0], y - off[1]);
        }

    }

    public static SpriteData load(int resourceId, int loopMode) throws IOException {
        // On a cache hit loopMode has no effect, because flags were set when the object was first
        // built.
        SpriteData cached = (SpriteData) GameCanvas.getCached(resourceId);
        if (cached != null) {
            return cached;
        }

        DataInputStream in = GameCanvas.openResource(resourceId);
        // The layout is three unsigned header bytes: the header byte, the sprite count and the
        // total entry capacity. Each sprite then has a short delay and an entry count, and each
        // entry has a texture byte and two short offsets.
        int headerByte = in.readUnsignedByte();
        int spriteCount = in.readUnsignedByte();
        int capacity = in.readUnsignedByte();
        // The caller's loop mode becomes the low bits and the header byte goes above bit 8.
        SpriteData data = new SpriteData(spriteCount, capacity, loopMode, headerByte);
        int entryIndex = 0;

        for (int sprite = 0; sprite < spriteCount; sprite++) {
            short delay = in.readShort();
            int frameCount = in.readUnsignedByte();

            for (int i = 0; i < frameCount; i++) {
                int textureId = in.readUnsignedByte();
                short sx = in.readShort();
                short sy = in.readShort();
                int base = entryIndex * 3;
                data.frameRefs[base++] = (short) textureId;
                data.frameRefs[base++] = sx;
                data.frameRefs[base] = sy;

                if (data.frameIndex != null) {
                    // Overwritten for each entry, so it ends as the sprite's last entry index.
                    data.frameIndex[sprite] = (byte) entryIndex;
                }

                // Records the end time on the sprite's first entry only, so each delay is counted
                // once, and a sprite with no entries keeps 0.
                if (data.offsets[sprite] == 0) {
                    data.offsets[sprite] = (short) (sprite == 0 ? delay : data.offsets[sprite - 1] + delay);
                    data.total += delay;
                }

                entryIndex++;
            }
        }

        in.close();
        // Caching happens after the whole stream is read, so a failed read leaves nothing cached.
        GameCanvas.putCached(data, resourceId);
        return data;
    }
}
