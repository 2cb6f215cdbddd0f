import org.junit.runner.RunWith;

/** What the tests share: start the MIDlet, reach the main menu, run frames, press keys. */
@RunWith(MidletHost.class)
public abstract class TableTestBase {
    static MainCanvas canvas;

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet in English with these extra properties and brings it to the main menu, sound on. */
    static MainCanvas toMenu(String... props) throws Exception {
        // One row for the language plus one per key and value, so four props give three rows; an
        // odd count makes the loop read past the end and throw.
        String[][] all = new String[props.length / 2 + 1][];
        all[0] = new String[] { "HO-LangList", "en-GB" };
        for (int i = 0; i < props.length; i += 2) {
            all[i / 2 + 1] = new String[] { props[i], props[i + 1] };
        }
        MidletHost.start(all);
        canvas = MainCanvas.instance;
        // The logo, splash and title wait in real time; StartupTest sits through them once.
        MainCanvas.state = 12;
        until(() -> MainCanvas.state == 13);
        MidletHost.press(42);
        until(() -> MainCanvas.state == 4);
        TableScreen.loadAssets();
        MainCanvas.state = 5;
        until(() -> MainCanvas.state == 6);
        return canvas;
    }

    /** From the main menu, the menu item at this row starts a game; returns once it plays. */
    static TableScreen startGame(int row, boolean viaLobby) throws Exception {
        // Row 0 presses no DOWN and takes the first item.
        for (int i = 0; i < row; i++) {
            key(6);
        }
        key(8);
        if (viaLobby) {
            // Going through the lobby takes a second FIRE.
            key(8);
        }
        until(() -> MainCanvas.state == 7 && canvas.tableScreen.stage == 1);
        return canvas.tableScreen;
    }

    /** Frames until the check holds; fails after 20000. */
    static void until(Check check) throws Exception {
        for (int i = 0; i < 20000; i++) {
            if (check.holds()) {
                return;
            }
            MidletHost.frames(1);
        }
        // Before a game starts there is no table, so only the state goes into the message.
        TableScreen g = canvas.tableScreen;
        throw new AssertionError("never reached: state " + MainCanvas.state + (g == null ? "" : ", stage " + g.stage + ", round "
                + g.currentHand.bettingRound + ", waiting " + canvas.inputLocked + ", message " + TableScreen.menuOpen + ", slide " + TableScreen.sliding));
    }

    /** Plays on, the player checking or calling and moving past the results, until the check holds. */
    static void play(Check check) throws Exception {
        until(() -> {
            // Checked first, as the standings of a hand won by folds come up with the results stage and a key would pass them.
            if (check.holds()) {
                return true;
            }
            if (TableScreen.selecting && !canvas.tableScreen.betting) {
                MidletHost.press(49);
            } else if (canvas.tableScreen != null && canvas.tableScreen.stage == 5) {
                key(8);
            }
            // Checked again so the wait ends this frame if the key press already made it hold.
            return check.holds();
        });
    }

    /** Runs on, moving past the results and, on each turn of the player's where the check fails, posting, checking or calling, until it holds on the player's turn. */
    static void untilMyTurn(Check check) throws Exception {
        until(() -> {
            // Computed before any key is pressed, and only on the player's turn, so the turn where
            // it first holds is left unplayed.
            boolean holds = TableScreen.selecting && check.holds();
            if (canvas.tableScreen.stage == 5) {
                key(8);
            } else if (TableScreen.selecting && !holds) {
                MidletHost.press(49);
            }
            return holds;
        });
    }

    /** Presses the key of a game action (Canvas.UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8). */
    static void key(int action) throws Exception {
        MidletHost.press(canvas.getKeyCode(action));
    }

    /**
     * Pot plus the cash of all six seats.
     */
    static long chipsAtTable(TableScreen hand) {
        long sum = hand.totalPot();
        for (int i = 0; i < 6; i++) {
            sum += hand.slots[i].cash;
        }
        return sum;
    }
}
