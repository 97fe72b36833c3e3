/**
 * Shares one constant table of 64 entries, eight rows of eight, each between 0 and 7.
 */
public interface RotationTable {

    public static final int[] transforms =
        {
            0, 1, 2, 3, 4, 5, 6, 7, 1, 2,
            3, 0, 5, 6, 7, 4, 2, 3, 0, 1,
            6, 7, 4, 5, 3, 0, 1, 2, 7, 4,
            5, 6, 4, 7, 6, 5, 0, 3, 2, 1,
            5, 4, 7, 6, 1, 0, 3, 2, 6, 5,
            4, 7, 2, 1, 0, 3, 7, 6, 5, 4,
            3, 2, 1, 0
        };
}
