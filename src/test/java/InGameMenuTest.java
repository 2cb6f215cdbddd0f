/*
 * Checks the menu that # opens on the table. Its toggles are written to the saved profile, help
 * pages scroll forward and back, leaving asks for a confirmation and carries the seat's cash into
 * the saved profile, and hiding the canvas opens the menu by itself. Each test reaches a running
 * game with toMenu and startGame, then checks TableScreen fields and a PlayerProfile freshly
 * loaded from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu on the table: toggles, help pages, leaving with its confirm box, and the pause. */
public class InGameMenuTest extends TableTestBase {
    @Test
    public void theTogglesAreSavedAndHelpScrollsBothWays() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        MidletHost.press(35);
        assertEquals(1, TableScreen.overlayState);
        key(2);
        key(6);
        key(5);
        // A new PlayerProfile loaded from the store shows that both toggles were saved at the
        // moment they changed, with no separate save step.
        PlayerProfile saved = new PlayerProfile();
        saved.load();
        assertTrue(saved.advancedMode);
        assertFalse(saved.soundEnabled);
        key(6);
        key(8);
        assertTrue(TableScreen.helpOpen);
        assertTrue(game.helpPageCount > 0);
        key(6);
        key(6);
        key(1);
        assertEquals(2, game.activeIndex);
        MidletHost.frames(1);
        // The first # closes the help, and the second closes the menu itself.
        MidletHost.press(35);
        assertFalse(TableScreen.helpOpen);
        MidletHost.press(35);
        assertEquals(0, TableScreen.overlayState);
    }

    @Test
    public void leavingFoldsFinishesTheHandAndKeepsTheChips() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        TableScreen hand = game.currentHand;
        untilMyTurn(() -> hand.bettingRound >= 2);
        MidletHost.press(35);
        for (int i = 0; i < 3; i++) {
            key(6);
        }
        key(8);
        assertTrue(TableScreen.showMenu);
        // No goes back to the table.
        key(8);
        assertFalse(TableScreen.showMenu);
        assertEquals(7, MainCanvas.state);
        // This time leave is chosen again, key 5 moves the choice, and select confirms it.
        key(8);
        key(5);
        key(8);
        assertTrue(game.isMenuRequested());
        until(() -> MainCanvas.state == 6);
        assertTrue(hand.slots[TableScreen.activeSlot].folded);
        // The folded seat's remaining cash becomes the profile's chips and is saved as well.
        assertEquals(hand.slots[TableScreen.activeSlot].cash, canvas.playerProfile.chips);
        PlayerProfile saved = new PlayerProfile();
        saved.load();
        assertEquals(canvas.playerProfile.chips, saved.chips);
        assertEquals(0, canvas.gameTable.state);
    }

    @Test
    public void losingTheScreenOpensTheMenu() throws Exception {
        toMenu();
        startGame(0, false);
        canvas.hideNotify();
        assertEquals(1, TableScreen.overlayState);
        assertTrue(TableScreen.isAnimating());
    }
}
