/**
 * Holds four constant tables built once in a static initializer, in two parallel pairs. fileNames
 * and fileTypes have 7 entries, where "/" has type 0 and the rest type 1. resourcePaths and
 * resourceSizes have 27 entries, so index i of one matches index i of the other.
 */
public final class GameResources {

    public static final String[] fileNames;
    public static final int[] fileTypes;
    public static final String[] resourcePaths;
    public static final int[] resourceSizes;

    static {
        fileNames = new String[] { "/", "b.mbf", "g.mbf", "c.mbf", "w.mbf", "o.mbf", "p.mbf" };
        fileTypes = new int[] { 0, 1, 1, 1, 1, 1, 1 };
        resourcePaths = new String[] {
                null, "b0.mid", "b1.mid", "b10.mid", "b11.mid", "b2.mid", "b3.mid", "b4.mid",
                "b5.mid", "b6.mid", "b7.mid", "b8.mid", "b9.mid", "bossmap.gamemap", "d.png", "d0.png",
                "gamemap.gamemap", "ico.png", null, "tmt.png", "TRAD_english.loc", "TRAD_french.loc", "TRAD_german.loc", "TRAD_italian.loc",
                "TRAD_spanish.loc", "TRAD_portuguese.loc", "TRAD.lang"
        };

        // resourceSizes runs parallel to resourcePaths, with -1 at the same slots where
        // resourcePaths holds null.
        resourceSizes = new int[] {
            -1, 20656, 21397, 18500, 23587, 8621, 8259, 16302, 21412, 17900, 19882, 16504, 18515, 346,
            686, 686, 8396, 376, -1, 2757, 18506, 20343, 20373, 19934, 19937, 19989, 80
        };
    }
}
