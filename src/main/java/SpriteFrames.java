import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with a table of frame regions. Each long holds one region: x, y, width and height,
 * 16 bits each, x in the top bits. Draw modes 0..7 follow SpriteData.computeOffset: 0 none,
 * 1 rotated 270, 2 rotated 180, 3 rotated 90, 4 mirrored, 5 mirrored and rotated 270, 6 mirrored
 * and rotated 180, 7 mirrored and rotated 90.
 */
public final class SpriteFrames {

    /** The drawRegion transform of each mode. */
    private static final int[] transforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90
    };

    private final Image image;
    private final long[] frames;

    private SpriteFrames(Image image, long[] frames) {
        this.image = image;
        this.frames = frames;
    }

    /**
     * imageId is a packed resource id for GameCanvas.loadImage. spriteX and spriteY are not read.
     */
    static SpriteFrames create(int imageId, long[] frames, byte[] spriteX, byte[] spriteY) {
        return new SpriteFrames(GameCanvas.loadImage(imageId), frames);
    }

    /** The width of frame f. */
    int getWidth(int f) {
        // Width is bits 16 to 31. A frame of 0x0010002000180030L gives x 16, y 32, width 0x18 = 24
        // and height 0x30 = 48.
        return (int) (frames[f] >>> 16) & 0xFFFF;
    }

    /** The height of frame f. */
    int getHeight(int f) {
        // The int cast keeps the low 32 bits, and the mask leaves bits 0 to 15, which hold the
        // height.
        return (int) frames[f] & 0xFFFF;
    }

    /** The width of frame f as drawn in mode: the odd modes turn it a quarter, swapping the sides. */
    int getDrawnWidth(int f, int mode) {
        return (mode & 1) != 0 ? getHeight(f) : getWidth(f);
    }

    /** The height of frame f as drawn in mode. */
    int getDrawnHeight(int f, int mode) {
        return (mode & 1) != 0 ? getWidth(f) : getHeight(f);
    }

    /** Draws frame f in mode on GameCanvas.graphics with its top-left corner at x, y. */
    void drawTransformed(int f, int mode, int x, int y) {
        long frame = frames[f];
        // The unsigned shift and the 0xFFFF mask keep x and y from 0 to 65535, so a value of
        // 0x8000 or more never turns negative.
        GameCanvas.graphics.drawRegion(image, (int) (frame >>> 48) & 0xFFFF, (int) (frame >>> 32) & 0xFFFF,
                getWidth(f), getHeight(f), transforms[mode], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
