import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand values of the showdown: types, the best five of seven, the ace-low straight, ties. */
public class HandValueTest {
    /** "AS" is the ace of suit 0: card v has rank v % 13 + 1 and suit v / 13. */
    private static int[] cards(String... names) {
        int[] cards = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Rank index 0..12 is ace first, and suit 0..3 follows "SHDC". For example, "TH" is 9
            // + 13 * 1 = 22.
            cards[i] = "A23456789TJQK".indexOf(names[i].charAt(0)) + 13 * "SHDC".indexOf(names[i].charAt(1));
        }
        return cards;
    }

    private static int value(String... names) {
        // When the byte array is given, it receives the best five cards. These tests pass null
        // when only the value matters.
        return TableScreen.evaluate(cards(names), names.length, null, 0);
    }

    private static int type(String... names) {
        // The hand type sits at bit 20 and up. The lower bits order hands of the same type.
        return value(names) >> 20;
    }

    @Test
    public void eachHandTypeIsNamedByItsValue() {
        assertEquals(0, type("AS", "3H", "7D", "9C", "JS"));
        assertEquals(1, type("AS", "AH", "7D", "9C", "JS"));
        assertEquals(2, type("AS", "AH", "7D", "7C", "JS"));
        assertEquals(3, type("AS", "AH", "AD", "9C", "JS"));
        assertEquals(4, type("9S", "TH", "JD", "QC", "KS"));
        assertEquals(5, type("2S", "5S", "7S", "9S", "JS"));
        assertEquals(6, type("AS", "AH", "AD", "9C", "9S"));
        assertEquals(7, type("AS", "AH", "AD", "AC", "9S"));
        assertEquals(8, type("9S", "TS", "JS", "QS", "KS"));
        // Within one type the ranks compare with the ace high, so a pair of aces beats a pair of
        // kings.
        assertTrue(value("AS", "AH", "7D", "9C", "JS") > value("KS", "KH", "QD", "JC", "9S"));
    }

    @Test
    public void theBestFiveOfSevenAreStoredLeastSignificantFirst() {
        byte[] best = new byte[7];
        int value = TableScreen.evaluate(cards("KS", "2H", "KD", "5C", "5S", "9H", "3D"), 7, best, 0);
        assertEquals(2, value >> 20);
        // Two pair names bytes 1 and 4: the low pair and the high pair; the kicker comes first.
        assertEquals(8, best[0] % 13);
        assertEquals(4, best[1] % 13);
        assertEquals(12, best[4] % 13);
        // A royal flush keeps the ace in byte 4, which MenuScreen.handDescription tests for.
        TableScreen.evaluate(cards("AH", "KH", "2C", "QH", "JH", "TH", "3D"), 7, best, 0);
        assertEquals(0, best[4] % 13);
    }

    @Test
    public void theAceCountsLowInTheWheel() {
        byte[] best = new byte[7];
        int wheel = TableScreen.evaluate(cards("AS", "2H", "3D", "4C", "5S", "KH", "KD"), 7, best, 0);
        assertEquals(4, wheel >> 20);
        // The top card of the wheel is the 5 (index 4), not the ace, so 2 to 6 beats it.
        assertEquals(4, best[4] % 13);
        assertTrue(value("2H", "3D", "4C", "5S", "6H") > wheel);
        assertEquals(8, type("AS", "2S", "3S", "4S", "5S"));
        // Straights do not wrap around: Q K A 2 3 is only a high card.
        assertEquals(0, type("QS", "KH", "AD", "2C", "3S"));
    }

    @Test
    public void equalHandsTieAndKickersDecide() {
        assertEquals(value("AS", "AH", "7D", "9C", "JS"), value("AD", "AC", "7S", "9H", "JH"));
        assertTrue(value("AS", "AH", "7D", "9C", "QS") > value("AD", "AC", "7S", "9H", "JH"));
        assertTrue(value("AS", "AH", "AD", "2C", "2S") > value("KS", "KH", "KD", "QC", "QS"));
    }
}
