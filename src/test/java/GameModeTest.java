import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tournament (game mode 1) and the practice table (game mode 2). */
public class GameModeTest extends TableTestBase {
    @Test
    public void theTournamentShowsItsStandingsBetweenHandsAndEndsWithOnePlayerLeft() throws Exception {
        toMenu();
        TableScreen game = startGame(1, true);
        TableScreen hand = game.currentHand;
        assertEquals(1, MainCanvas.gameMode);
        assertEquals(6000L, chipsAtTable(hand));
        // The player folds, as calling a computer seat's all in could end the tournament in this hand.
        untilMyTurn(() -> hand.bettingRound >= 2);
        // 51 is Canvas.KEY_NUM3, which folds here.
        MidletHost.press(51);
        play(() -> PlayerProfile.overlay.state == 5);
        MidletHost.frames(1);
        assertTrue(MenuScreen.isOverlayActive());
        // Folding only moves chips between seats, so the table total stays at 6000.
        assertEquals(6000L, chipsAtTable(hand));
        key(8);
        until(() -> game.stage == 1);
        // Everyone else is out: the next standings are the final ones and the table goes back to the tournament screen.
        for (int i = 1; i < 6; i++) {
            hand.slots[i].cash = 0L;
        }
        // Seat 0 holds all 6000, so the tournament total is kept while every other seat is out.
        hand.slots[0].cash = 6000L;
        play(() -> PlayerProfile.overlay.state == 5);
        key(8);
        until(() -> MainCanvas.state == 6);
        assertEquals(7, canvas.gameTable.state);
    }

    @Test
    public void practiceShowsTheFoldedHandPlayedOutFaceUpAndKeepsTheProfile() throws Exception {
        toMenu();
        TableScreen game = startGame(2, true);
        TableScreen hand = game.currentHand;
        long chips = canvas.playerProfile.chips;
        untilMyTurn(() -> hand.bettingRound >= 2);
        MidletHost.press(51);
        assertTrue(hand.slots[TableScreen.activeSlot].folded);
        assertTrue(MenuScreen.paused);
        until(() -> game.stage == 5);
        MidletHost.frames(1);
        for (int i = 0; i < 6; i++) {
            // The player's seat folded, so both sides are false there. Every other seat is face up
            // exactly when it is in the hand (state 1) and has not folded.
            assertEquals(hand.slots[i].state == 1 && !hand.slots[i].folded, canvas.menuScreen.faceUp[i] && i != TableScreen.activeSlot);
        }
        // Practice leaves the profile's chips as they were.
        assertEquals(chips, canvas.playerProfile.chips);
        key(8);
        until(() -> game.stage == 1);
        assertTrue(!MenuScreen.paused);
    }
}
