import java.util.Random;

/**
 * The computer players. Each frame, when a computer seat is to act and the canvas is not
 * waiting for the table's animation, that seat decides from its cards and the pot.
 */
public final class GameController {
    private final MainCanvas canvas;
    private final Random random = new Random();
    private boolean active;
    private int thinkFrames;

    public GameController(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void update(boolean wait) {
        TableScreen game = canvas.tableScreen;
        if (!active || wait || game == null) {
            return;
        }
        int seat = game.computerToAct();
        if (seat < 0) {
            return;
        }
        // A short pause before each decision, skipped when the hand is being finished at once.
        if (!canvas.menuPending && ++thinkFrames < TableScreen.stepDelay) {
            return;
        }
        thinkFrames = 0;
        decide(game, game.currentHand, seat);
    }

    private void decide(TableScreen game, TableScreen hand, int seat) {
        // In the blinds round a computer always posts.
        if (hand.bettingRound == 1) {
            game.act(seat, TableScreen.BLIND, 0L);
            return;
        }
        long toCall = hand.currentBet - hand.slots[seat].bet;
        long pot = hand.totalPot();
        // The chance of winning that a call needs, in percent of the pot after calling.
        int odds = toCall == 0L ? 0 : (int) (toCall * 100L / (pot + toCall));
        // Up to 10 points of noise either way, so equal cards do not always play the same.
        int strength = hand.strength(seat) + random.nextInt(21) - 10;
        long room = hand.maxRaiseFor(seat);
        // && binds before ||. A strong hand with room raises; a fair hand raises only when
        // checking is free and a 1 in 3 draw allows it.
        if (strength >= 80 && room > 0L || strength >= 60 && toCall == 0L && random.nextInt(3) == 0) {
            long raise = Math.max(hand.minRaise(), pot / 2L);
            // The raise is half the pot, at least the minimum raise, and all in once it reaches
            // the seat's room.
            game.act(seat, raise >= room ? TableScreen.ALL_IN : TableScreen.RAISE, Math.min(raise, room));
        } else if (toCall == 0L || strength >= 55 || strength >= odds + 20) {
            game.act(seat, TableScreen.CALL, 0L);
        } else {
            game.act(seat, TableScreen.FOLD, 0L);
        }
    }
}
