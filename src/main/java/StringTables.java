/**
 * Three string groups, of six, three and three entries, are filled when the interface initializes
 * by passing fixed indices to DOSMidlet.unscramble. Implementing classes see them as constants.
 */
public interface StringTables {
    String[] firstGroup = {
            DOSMidlet.unscramble(110),
            DOSMidlet.unscramble(111),
            DOSMidlet.unscramble(112),
            DOSMidlet.unscramble(113),
            DOSMidlet.unscramble(114),
            DOSMidlet.unscramble(115)
    };

    String[] secondGroup = {
            DOSMidlet.unscramble(102),
            DOSMidlet.unscramble(103),
            DOSMidlet.unscramble(104)
    };

    String[] thirdGroup = {
            DOSMidlet.unscramble(105),
            DOSMidlet.unscramble(106),
            DOSMidlet.unscramble(107)
    };
}
