import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends TableTestBase {
    @Test
    public void aHandIsPlayedToTheResultsAndTheNextHandIsDealt() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        TableScreen hand = game.currentHand;
        // A new profile is given 10000 chips when the game loads; the computer players bring as much.
        assertEquals(10000L, canvas.playerProfile.chips);
        // Six seats of 10000 each make 60000.
        assertEquals(60000L, chipsAtTable(hand));
        // Deep enough that two hands cannot bust anyone: a busted computer seat would be re-seated with new chips.
        for (int i = 0; i < 6; i++) {
            hand.slots[i].cash = 1000000L;
        }
        // Kept equal to the player's seat, since the hand's result is copied back into the
        // profile.
        canvas.playerProfile.chips = 1000000L;
        play(() -> hand.bettingRound == 2);
        assertTrue(hand.totalPot() >= 150L);
        play(() -> game.stage >= 3);
        // 6 seats × 1000000: the chips only move between seats.
        assertEquals(6000000L, chipsAtTable(hand));
        long won = 0L;
        for (int i = 0; i < 6; i++) {
            won += TableScreen.results.winnings[i];
        }
        // Winnings net to zero across the seats.
        assertEquals(0L, won);
        assertEquals(hand.slots[TableScreen.activeSlot].cash, canvas.playerProfile.chips);
        int handsBefore = hand.activeIndex;
        // activeIndex moves on when the next hand is dealt.
        play(() -> game.stage == 1 && hand.activeIndex != handsBefore);
        assertEquals(6000000L, chipsAtTable(hand));
    }

    @Test
    public void aHandWonByFoldsAfterTheFlopGoesOnToTheNextHand() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        TableScreen hand = game.currentHand;
        // The player calls to the flop: deep enough not to bust on the way.
        hand.slots[TableScreen.activeSlot].cash = 1000000L;
        canvas.playerProfile.chips = 1000000L;
        untilMyTurn(() -> hand.bettingRound >= 3);
        for (int i = 0; i < 6; i++) {
            // With every other seat folded, the player wins by folds. |= keeps seats that had
            // already folded.
            hand.slots[i].folded |= i != TableScreen.activeSlot;
        }
        int button = hand.activeIndex;
        // 49 is Canvas.KEY_NUM1, the player's action here. The test only needs the hand to end and
        // the next one to reach the player.
        MidletHost.press(49);
        untilMyTurn(() -> hand.activeIndex != button);
    }
}
