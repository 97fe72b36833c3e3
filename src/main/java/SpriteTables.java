/**
 * The thrown things (Actor types). Type 0 is a wave, 1 the lob enemies throw, 2 a sideways pull
 * and 3 the player's lob. Each type has three tables in actorTypes: frame info (index into
 * spriteIds, then state and animation pairs), motion (kind, speed in tenths of 32 pixels a second,
 * heading in degrees, wave amplitude in 16.16 pixels, wave period in ms) and hit boxes of 8 ints
 * (animation, zone, first step, last step, top, left, right, bottom; pixels from the position).
 */
public interface SpriteTables {

    /** SpriteFrames ids: 0 wave, 1 enemy lob, 2 pull, 3 the player's lob. */
    public static final int[] spriteIds =
        {
            0x01000000 | 120,
            0x01000000 | 121,
            0x01000000 | 122,
            0x01000000 | 123
        };

    /** Pairs of SpriteData id and loop mode: 0 wave, 1 lob, 2 pull. */
    public static final int[] animationSteps =
        {
            0x01000000 | 245, 1,
            0x01000000 | 246, 1,
            0x01000000 | 247, 1
        };

    /**
     * Each type takes three rows, at 3t, 3t+1 and 3t+2. The length must stay a multiple of 3,
     * because ResourceTest walks it in steps of 3. As a check, speed 40 is 40 × 32 / 10 = 128
     * pixels a second, 100 is 320, and 8 << 16 is 8 pixels in 16.16.
     */
    public static final int[][] actorTypes =
        {
            // 0: wave, 8 pixels up and down every 600 ms while it flies at 128 pixels a second
            { 0, 0, 0, 2, 0 },
            { 1, 40, 0, 8 << 16, 600 },
            { 0, 2, 0, 2, -4, -4, 4, 4 },

            // 1: the lob enemies throw
            { 1, 0, 1, 2, 1 },
            { 2, 40, 0, 0, 600 },
            { 1, 2, 0, 1, -4, -4, 4, 4 },

            // 2: sideways pull, out at 320 pixels a second and pulled back
            { 2, 0, 2, 2, 2 },
            { 3, 100, 0, 0, 600 },
            { 2, 2, 0, 1, -4, -4, 4, 4 },

            // 3: the player's lob
            { 3, 0, 1, 2, 1 },
            { 2, 40, 0, 0, 600 },
            { 1, 2, 0, 1, -4, -4, 4, 4 }
        };
}
