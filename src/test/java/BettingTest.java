/*
 * Plays real hands on the table to check side pots, split pots, the options offered to the player
 * and the raise rules. Each test starts from the menu through startGame. Three tests switch the
 * controller off and call act for each seat directly. The options test instead waits for the
 * player's turn, changes the stack and presses keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The betting rules the table rests on, through the real game. */
public class BettingTest extends TableTestBase {
    /** The first seats go all in with these stacks and hole cards on a board that helps nobody; the hand runs out at once. */
    private static TableScreen allIn(long[] stacks, int[] hole) throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        canvas.controller.setActive(false);
        TableScreen hand = game.currentHand;
        int[] board = { 28, 45, 34, 49, 4 };
        System.arraycopy(board, 0, hand.board, 0, 5);
        System.arraycopy(hole, 0, hand.hole, 0, hole.length);
        for (int i = 0; i < 6; i++) {
            // Seats past the given stacks get no chips, state 2 and a fold, so only the listed
            // seats take part.
            hand.slots[i].cash = i < stacks.length ? stacks[i] : 0L;
            hand.slots[i].state = i < stacks.length ? 1 : 2;
            hand.slots[i].folded = i >= stacks.length;
        }
        hand.bettingRound = 2;
        for (int i = 0; i < stacks.length; i++) {
            game.act(i, TableScreen.ALL_IN, 0L);
        }
        canvas.menuPending = true;
        // The loop stops after 20 updates at most, and the assert below fails if the hand never
        // reaches stage 4.
        for (int i = 0; i < 20 && game.stage < 4; i++) {
            game.update();
        }
        assertEquals(4, game.stage);
        return hand;
    }

    @Test
    public void sidePotsGoToTheBestHandThatPaidIntoThem() throws Exception {
        // Aces, kings and deuces, all in for 100, 300 and 1000.
        TableScreen hand = allIn(new long[] { 100L, 300L, 1000L }, new int[] { 0, 13, 12, 25, 1, 14 });
        // Seat 0 takes the main pot of 3 × 100 = 300. Seat 1 takes the side pot of 2 × 200 = 400.
        // Seat 2 gets back the 700 that nobody matched.
        assertEquals(300L, hand.slots[0].cash);
        assertEquals(400L, hand.slots[1].cash);
        assertEquals(700L, hand.slots[2].cash);
        assertEquals(1, TableScreen.results.cards[6]);
        // Winnings are net of the stake: 300 − 100 = 200 for seat 0 and 700 − 1000 = −300 for seat
        // 2.
        assertEquals(200L, TableScreen.results.winnings[0]);
        assertEquals(-300L, TableScreen.results.winnings[2]);
    }

    @Test
    public void aTieSplitsThePotWithTheOddChipToOneWinner() throws Exception {
        // Two ace-king hands and a queen high, all in for 101 each.
        TableScreen hand = allIn(new long[] { 101L, 101L, 101L }, new int[] { 0, 12, 13, 25, 11, 20 });
        // The two tied seats share all 303 chips; since 303 is odd, one gets 152 and the other
        // 151.
        assertEquals(303L, hand.slots[0].cash + hand.slots[1].cash);
        assertEquals(1L, Math.abs(hand.slots[0].cash - hand.slots[1].cash));
        assertEquals(0L, hand.slots[2].cash);
        assertEquals(TableScreen.results.cards[6], TableScreen.results.cards[13]);
    }

    @Test
    public void theOptionsFollowThePlayersStackAndThePickerBetsWithinItsLimits() throws Exception {
        toMenu();
        canvas.playerProfile.advancedMode = true;
        TableScreen game = startGame(0, false);
        TableScreen hand = game.currentHand;
        TableScreen.Seat me = hand.slots[TableScreen.activeSlot];
        untilMyTurn(() -> hand.bettingRound >= 2 && hand.currentBet > me.bet);
        String[] lines = canvas.menuScreen.statusLines;
        long toCall = hand.currentBet - me.bet;
        // Here the stack is just enough to call and make the smallest raise.
        me.cash = toCall + hand.minRaise();
        lines[2] = "";
        until(() -> lines[2].length() != 0);
        assertEquals("2." + MainCanvas.getString(24), lines[1]);
        // With only the call amount, string 24 moves to the first option and raising is switched
        // off.
        me.cash = toCall;
        lines[2] = "";
        until(() -> lines[2].length() != 0);
        assertEquals("1." + MainCanvas.getString(24), lines[0]);
        assertTrue(TableScreen.raiseDisabled);
        me.cash = 5000L;
        lines[2] = "";
        // The flag is cleared by hand, so the assert shows that a stack of 5000 leaves raising
        // enabled.
        TableScreen.raiseDisabled = false;
        until(() -> lines[2].length() != 0);
        assertFalse(TableScreen.raiseDisabled);
        // The chip picker opens on the smallest raise, steps by the big blind and jumps to the maximum.
        key(6);
        key(8);
        assertTrue(game.betting);
        assertEquals(hand.minRaise(), game.raiseAmount);
        key(6);
        // Stepping down from the minimum leaves the amount there.
        assertEquals(hand.minRaise(), game.raiseAmount);
        key(1);
        assertTrue(game.raiseAmount > hand.minRaise());
        key(2);
        assertEquals(hand.maxRaise(), game.raiseAmount);
        // Confirming the maximum puts in the whole stack, which counts as ALL_IN.
        key(8);
        assertEquals(0L, me.cash);
        assertEquals(TableScreen.ALL_IN, TableScreen.playerActions[TableScreen.activeSlot]);
        assertEquals(me.bet, hand.currentBet);
    }

    @Test
    public void aRaiseSetsTheNextMinimumAndAShortCallGoesAllIn() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        canvas.controller.setActive(false);
        TableScreen hand = game.currentHand;
        hand.bettingRound = 2;
        // The first raise of 300 sets both the table bet and the next minimum raise to 300.
        game.act(1, TableScreen.RAISE, 300L);
        assertEquals(300L, hand.currentBet);
        assertEquals(300L, hand.minRaise());
        // The raise is added on top, 300 + 500 = 800, and 500 becomes the new minimum.
        game.act(2, TableScreen.RAISE, 500L);
        assertEquals(800L, hand.currentBet);
        assertEquals(500L, hand.minRaise());
        // With 200 the seat cannot cover 800, so its call puts in everything while the table bet
        // stays 800.
        hand.slots[3].cash = 200L;
        game.act(3, TableScreen.CALL, 0L);
        assertEquals(TableScreen.ALL_IN, TableScreen.playerActions[3]);
        assertEquals(200L, hand.slots[3].bet);
        assertEquals(800L, hand.currentBet);
    }
}
