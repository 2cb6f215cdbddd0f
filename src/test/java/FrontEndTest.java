/*
 * Drives the front-end menu of the running MIDlet through key presses and checks the state each
 * choice lands in: each menu entry and its way back, a game in each mode and the screen it returns
 * to, exit with and without a shop link, the demo buy entry, and the chip check after a game.
 * Every test first reaches the menu with toMenu, then reads MainCanvas, TableScreen and the
 * canvas's gameTable fields directly. The helper leave walks the in-game menu to a confirmed
 * leave, and closes paints frames until MidletHost records notifyDestroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest extends TableTestBase {
    static final String URL = "http://shop.example/wpt2";

    @Test
    public void eachMenuEntryOpensItsScreenAndTheRightSoftKeyComesBack() throws Exception {
        toMenu();
        int[] screens = { 7, 8, 10 };   // TOURNAMENT, PRACTICE, HELP
        // Row r is reached by pressing down r times, so row 1 takes one press and row 3 takes
        // three, and screens[row - 1] holds the state that selecting it must show.
        for (int row = 1; row <= 3; row++) {
            for (int i = 0; i < row; i++) {
                key(6);
            }
            key(8);
            assertEquals(screens[row - 1], canvas.gameTable.state);
            // Key code 35 is the # key, which serves as the right soft key here; state 0 is the
            // menu again.
            MidletHost.press(35);
            assertEquals(0, canvas.gameTable.state);
        }
    }

    @Test
    public void aGameInEachModeReturnsToTheMenuScreenItCameFrom() throws Exception {
        toMenu();
        // { menu row, game mode, front-end screen after the game }
        int[][] runs = { { 0, 0, 0 }, { 1, 1, 7 }, { 2, 2, 8 } };
        for (int[] run : runs) {
            // Only after a game in mode 1 or 2, which lands on screen 7 or 8, is # needed to get
            // back to the menu; after mode 0 the table is already at 0.
            if (canvas.gameTable.state != 0) {
                MidletHost.press(35);
            }
            // Left set, the next game would finish its hands in one frame and never end.
            assertFalse("the canvas still finishes the hand that was left", canvas.menuPending);
            // Row 0 starts with false, and rows 1 and 2 start with true.
            startGame(run[0], run[0] > 0);
            assertEquals(run[1], MainCanvas.gameMode);
            leave();
            assertEquals(run[2], canvas.gameTable.state);
        }
    }

    @Test
    public void exitShowsTheCreditsThenClosesWithoutALink() throws Exception {
        toMenu();
        key(1);   // up from PLAY wraps to EXIT
        key(8);
        assertEquals(9, MainCanvas.state);
        long start = System.currentTimeMillis();
        closes();
        // A lower bound of 1900 ms shows that state 9 is held for about two seconds before the
        // MIDlet closes; closes allows up to about five seconds.
        assertTrue(System.currentTimeMillis() - start >= 1900L);
        // No HO-BuySetup property is given, so exiting makes no platformRequest.
        assertTrue(MidletHost.platformRequests().isEmpty());
    }

    @Test
    public void withBuyOnExitTheStarKeyOpensTheShopAndCloses() throws Exception {
        // Arguments are JAD name and value pairs; with HO-BuySetup set to exit, choosing EXIT
        // shows a message of kind 2 in state 6 instead of closing.
        toMenu("HO-URL-en-GB", URL, "HO-BuySetup", "exit");
        key(1);
        key(8);
        assertNotNull(TableScreen.message);
        assertEquals(2, TableScreen.messageKind);
        assertEquals(6, MainCanvas.state);
        // Key code 42 is the * key, which sends the URL and then lets the MIDlet close.
        MidletHost.press(42);
        closes();
        assertEquals(URL, MidletHost.platformRequests().get(0));
    }

    @Test
    public void theDemoBuyEntryOpensTheShopAndTheGameStaysWithNoExit() throws Exception {
        toMenu("HO-Demo", "4E7100BABE", "HO-URL-en-GB", URL, "HO-BuySetup", "menu",
                "HO-Platform-Request-No-Exit", "true");
        assertTrue(MainCanvas.menuBuy);
        assertEquals(MainCanvas.getString(163), MainCanvas.demoLabel);
        key(1);   // from PLAY up past EXIT to BUY
        key(1);
        key(8);
        MidletHost.frames(2);   // state 18 is taken on, then run
        assertEquals(URL, MidletHost.platformRequests().get(0));
        assertEquals(6, MainCanvas.state);
        // HO-Platform-Request-No-Exit set to true must leave the MIDlet running after the request.
        Thread.sleep(300);   // the canvas thread would close the MIDlet here
        assertFalse(MidletHost.destroyed());
    }

    @Test
    public void lowChipsAreToldAtTheMenuAndAnEmptyProfileIsRefilled() throws Exception {
        toMenu();
        TableScreen game = startGame(0, false);
        assertEquals(0, game.currentHand.bettingRound);
        // The seat gets 50 chips before any betting has moved them, so leaving carries exactly 50
        // into the profile, which is low enough to show string 52.
        game.currentHand.slots[TableScreen.activeSlot].cash = 50L;
        leave();
        assertEquals(50L, canvas.playerProfile.chips);
        assertEquals(MainCanvas.getString(52), TableScreen.message);
        key(8);
        assertNull(TableScreen.message);
        // With the profile emptied, the next select refills it to 10000 chips before state 7 is
        // reached.
        canvas.playerProfile.chips = 0L;
        key(8);
        until(() -> MainCanvas.state == 7);
        assertEquals(10000L, canvas.playerProfile.chips);
    }

    /** Leaves the game through the in-game menu: # opens it, "leave table" asks, yes confirms. */
    static void leave() throws Exception {
        MidletHost.press(35);
        assertEquals(1, TableScreen.overlayState);
        // Three presses down put the cursor on entry 3, the leave entry; select opens the confirm
        // box, and key 2 moves the choice to yes.
        for (int i = 0; i < 3; i++) {
            key(6);
        }
        assertEquals(3, canvas.tableScreen.menuCursor);
        key(8);
        assertTrue(TableScreen.showMenu);
        key(2);
        assertTrue(TableScreen.yesSelected);
        key(8);
        until(() -> MainCanvas.state == 6);
    }

    /** The canvas thread calls notifyDestroyed: frames and waits until it has. */
    static void closes() throws Exception {
        // Up to 100 rounds of one frame and a 50 ms sleep, about five seconds, because the canvas
        // thread rather than the test calls notifyDestroyed.
        for (int i = 0; i < 100 && !MidletHost.destroyed(); i++) {
            MidletHost.frames(1);
            Thread.sleep(50);
        }
        assertTrue(MidletHost.destroyed());
    }
}
