import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table and everything MenuScreen paints from. The two files type four roles as
 * TableScreen, so this one class holds them: the statics shared by the painters, the front end
 * (main menu and its screens, made with the ten-int constructor), the game (made with the
 * canvas and controller) and the hand (the game's currentHand: seats, cards, bets).
 */
public final class TableScreen {
    // Action codes stored in playerActions, as MenuScreen.actionLabel names them.
    public static final int BET = 0;
    public static final int CALL = 1;
    public static final int FOLD = 2;
    public static final int CHECK = 3;
    public static final int RAISE = 4;
    public static final int ALL_IN = 5;
    /**
     * playerActions also holds 7 for a big blind (6 is shown for the small one), and -1 for a seat
     * that has not acted this hand.
     */
    public static final int BLIND = 6;

    // Menu items of the front end, by string id; the buy item uses demoLabel.
    private static final int PLAY = 3;
    private static final int TOURNAMENT = 4;
    private static final int PRACTICE = 5;
    private static final int HELP = 64;
    private static final int BUY = 163;
    private static final int EXIT = 2;

    /** Big blinds: the cash table's comes from the profile, the tournament climbs a level every five hands. */
    private static final long[] BLINDS = { 20L, 40L, 100L, 200L, 400L, 1000L };
    /**
     * The chip picker's steps, in big blinds.
     */
    private static final long[] CHIP_STEPS = { 1L, 5L, 25L };
    public static final String[] SEAT_NAMES = { "", "ANNA", "BORIS", "CLARA", "DAVID", "ELENA" };

    // Art. Missing images stay null where the painters allow it.
    public static Image logoImage;
    public static Image splashImage;
    public static Image titleImage;
    public static Image subtitleImage;
    public static Image pulseImage;
    public static Image tableBackground;
    public static Image tableOverlay;
    public static Image markerImage;
    public static Image cardBackImage;
    public static Image smallCardImage;
    public static Image miniCardImage;
    public static Image rankImage;
    public static Image suitImage;
    public static Image chipImage;
    public static Image[] avatarImages;
    public static Image[] playerAvatars;
    public static Image[] characterImages;
    public static byte[][] avatarBounds;
    /** x, y, width and height of the stacks of 1 to 5 chips; the sheet has three columns of 7 px. */
    public static final byte[][] chipFrames = { { 0, 0, 21, 4 }, { 0, 4, 21, 6 }, { 0, 10, 21, 8 }, { 0, 18, 21, 10 }, { 0, 28, 21, 12 } };
    /** The large and the small suit rows, four suits each. */
    public static final byte[][] suitFrames = { { 0, 0, 28, 9 }, { 0, 9, 20, 6 } };
    /**
     * Three chip steps, then MIN and MAX, as openPicker fills them.
     */
    public static final String[] chipLabels = new String[5];

    // Seats.
    public static int activeSlot = 0;
    public static int playerSlot = 0;
    /**
     * -1 means no speech bubble.
     */
    public static int bubbleSlot = -1;
    public static final int[] playerActions = new int[6];
    public static final String[] playerNames = new String[6];
    public static final String[] cashLabels = new String[6];
    /**
     * Per seat: the ranks of the two hole cards (1..13, with 1 the ace), then their suits (0..3).
     */
    public static final int[][] cardFrames = new int[6][4];
    /**
     * Per board card: rank 1..13, then suit 0..3.
     */
    public static final int[][] tableCards = new int[5][2];
    public static final long[] winAmounts = new long[6];
    public static final Results results = new Results();

    // Table flags shared with MenuScreen.
    public static boolean locked;
    public static boolean sliding;
    public static boolean menuOpen;
    public static boolean dealingCards;
    public static boolean reset;
    public static boolean handOver;
    public static boolean showdown;
    public static boolean roundOver;
    public static boolean showBanner;
    public static boolean selecting;
    public static boolean resultShown;
    public static boolean rankingPaged;
    public static boolean moveToLeftSide;
    public static boolean moveToRightSide;
    public static boolean raiseDisabled;
    public static boolean messagePending;
    public static boolean showTutorial;
    public static boolean showMenu;
    public static boolean yesSelected;
    public static boolean helpOpen;
    public static boolean dialogOpen;
    public static int overlayState;
    public static int menuItemCount;
    public static boolean leftSelected;
    public static String quote;
    public static boolean altMode;
    /** Frames a computer player waits before it acts. */
    public static int stepDelay = 5;

    // The front end's message box, cursor and the item the main menu opens on.
    static String message;
    static int messageKind;
    private static byte messageStyle;
    private static int cursor;
    /**
     * Kept across setScreen, so the main menu reopens where configure put it.
     */
    private static int menuStart;

    /** The front end's screen: 0 main menu, 5 tournament standings, 7 tournament, 8 practice, 10 help. */
    public byte state;

    // The game.
    private MainCanvas canvas;
    public TableScreen currentHand;
    public int stage;
    public int selectedIndex = -1;
    public int optionCursor;
    public boolean betting;
    public int chipCursor;
    public boolean chipChanged;
    public long raiseAmount;
    public int menuCursor;
    public String helpText;
    public int activeIndex;
    public int helpPageCount;
    public boolean dialogHidden;
    private boolean leaving;
    private int handsPlayed;

    // The hand.
    public Seat[] slots;
    public int bettingRound;
    public long currentBet;
    public long animationTimer;
    public int betMode;
    private long bigBlind;
    private long raiseSize;
    /**
     * -1 means nobody is to act, which ends the betting round in play.
     */
    private int turn = -1;
    private int lastActor;
    private int smallBlindSeat;
    /**
     * Seat i holds hole[2i] and hole[2i + 1]. Cards are 0..51, with suit card / 13.
     */
    final int[] hole = new int[12];
    final int[] board = new int[5];
    private final Random random = new Random();

    /** One seat of the hand. unwinnable is the part of the pot the seat cannot win. */
    public static final class Seat {
        /**
         * 1 means dealt in, 2 means sitting out with no chips; a seat sitting out is also marked
         * folded.
         */
        public int state;
        public boolean folded;
        public boolean acted;
        /**
         * bet holds this round's chips; total holds the whole hand's, which the pots are shared
         * from.
         */
        public long bet;
        public long total;
        public long cash;
        public long unwinnable;
    }

    /** The showdown: per seat 7 bytes (best five lowest first, hand type, place), names and net winnings. */
    public static final class Results {
        /**
         * 6 seats times 7 bytes. Byte 6 stays 127 for a seat not dealt in.
         */
        public final byte[] cards = new byte[42];
        public final String[] names = new String[6];
        public final long[] winnings = new long[6];
    }

    /**
     * Only the hand is made this way, and it has no canvas.
     */
    private TableScreen() {
    }

    /** The front end; the ten values are not used by this table layout. */
    public TableScreen(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
    }

    public TableScreen(MainCanvas canvas, GameController controller) {
        this.canvas = canvas;
        helpText = MainCanvas.getString(65);
        showTutorial = true;
    }

    public static TableScreen newInstance() {
        return new TableScreen();
    }

    public static int indexFor(int bigBlind) {
        for (int i = 0; i < BLINDS.length; i++) {
            if (BLINDS[i] == bigBlind) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A missing image comes back null instead of throwing.
     */
    private static Image image(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** The start-up and credits art. */
    public static void loadResources() {
        logoImage = image("/logo.png");
        splashImage = image("/splash.png");
        titleImage = image("/title.png");
        subtitleImage = image("/subtitle.png");
    }

    /** The art that the table keeps for the whole run. */
    public static void loadAssets() {
        cardBackImage = image("/cardback.png");
        chipImage = image("/chips.png");
    }

    public static void loadCards() {
        smallCardImage = image("/smallcard.png");
        rankImage = image("/ranks.png");
        suitImage = image("/suits.png");
    }

    /** The logo and splash are only needed at start-up and for the credits. */
    public static void clearCache() {
        logoImage = null;
        splashImage = null;
    }

    public static void cleanup() {
        smallCardImage = null;
        rankImage = null;
        suitImage = null;
    }

    public static void stopAll() {
        MainCanvas.instance.soundPlayer.stop();
    }

    public static void releaseTable() {
        message = null;
    }

    /** A new game starts with no menu, box or bubble left over from the last one. */
    public static void prepare() {
        overlayState = 0;
        helpOpen = false;
        showMenu = false;
        selecting = false;
        menuOpen = false;
        bubbleSlot = -1;
    }

    /** Where the main menu opens: on the buy item when buying is offered, else on play at the start. */
    public static void configure(boolean offerBuy, boolean atStart) {
        // Index 4 is the buy item of the six-item list that menuItems gives when menuBuy is set.
        // With neither flag, menuStart stays as it was.
        if (offerBuy && MainCanvas.menuBuy) {
            menuStart = 4;
        } else if (atStart) {
            menuStart = 0;
        }
        cursor = menuStart;
    }

    /** The table's painters freeze while the in-game menu is open. */
    public static boolean isAnimating() {
        return overlayState != 0;
    }

    public static void showMessage(String text, int kind, byte style) {
        message = text;
        messageKind = kind;
        messageStyle = style;
    }

    // ---------------------------------------------------------------- the front end

    public final void init() {
        message = null;
    }

    public final void resetTable() {
        setScreen((byte) 0);
    }

    public final void setScreen(byte screen) {
        state = screen;
        // Only the main menu reopens at menuStart; the other screens start at the top.
        cursor = screen == 0 ? menuStart : 0;
    }

    public final void onLowChips() {
        showMessage(MainCanvas.getString(52), 1, (byte) 4);
    }

    private static int[] menuItems() {
        return MainCanvas.menuBuy ? new int[] { PLAY, TOURNAMENT, PRACTICE, HELP, BUY, EXIT }
                : new int[] { PLAY, TOURNAMENT, PRACTICE, HELP, EXIT };
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
        switch (state) {
        case 0:
            paintMainMenu(g);
            break;
        case 5:
            paintStandings(g);
            break;
        case 7:
            paintPage(g, TOURNAMENT, MainCanvas.getString(6), 0);
            break;
        case 8:
            paintPage(g, PRACTICE, MainCanvas.getString(7), 0);
            break;
        // State 10, help, lands here and scrolls from the cursor's line.
        default:
            paintPage(g, HELP, MainCanvas.getString(65), cursor);
            break;
        }
        if (message != null) {
            MainCanvas.drawMessage(g, message, messageKind, messageStyle);
        }
    }

    private static void paintTitle(Graphics g, String title) {
        MainCanvas.fillRect(g, 0, 20, MainCanvas.screenWidth, 9, 13303811);
        MainCanvas.drawText(g, title, MainCanvas.centerX, 22, 17, 8);
    }

    private void paintMainMenu(Graphics g) {
        if (titleImage != null) {
            MainCanvas.drawImage(g, titleImage, MainCanvas.centerX, 10, 17);
        }
        int[] items = menuItems();
        // The items are centred on centerY, 15 px apart: six items start 45 px above it.
        int top = MainCanvas.centerY - items.length * 15 / 2;
        MainCanvas.drawBox(g, 0, top + 15 * cursor - 2, MainCanvas.screenWidth, 9, 24741, true);
        for (int i = 0; i < items.length; i++) {
            String label = items[i] == BUY ? MainCanvas.demoLabel : MainCanvas.getString(items[i]);
            MainCanvas.drawText(g, label, MainCanvas.centerX, top + 15 * i, 17, 8);
        }
        PlayerProfile profile = PlayerProfile.getInstance();
        MainCanvas.drawText(g, labelled(8, MainCanvas.formatNumber(profile.chips, 6, true)),
                MainCanvas.centerX, top + 15 * items.length + 10, 17, 3);
        if (MainCanvas.menuBuy) {
            MainCanvas.drawWrappedText(g, MainCanvas.demoInfo, MainCanvas.centerX, MainCanvas.screenHeight - 60, 17, 0,
                    MainCanvas.screenWidth - 10, 48, 0);
        }
        MainCanvas.instance.setSoftKeyLabels(0, -1);
    }

    /** A titled page of wrapped text starting at the given line; help pages scroll, the others start a game. */
    private void paintPage(Graphics g, int titleId, String text, int line) {
        paintTitle(g, MainCanvas.getString(titleId));
        MainCanvas.drawWrappedText(g, text, 10, 49, 20, 5, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 59, line);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.instance.setSoftKeyLabels(state == 10 ? -1 : 0, 1);
    }

    /** A string of the table followed by a value. StringBuffer, not '+': javac turns '+' into StringBuilder, which CLDC lacks. */
    private static String labelled(int id, String value) {
        return new StringBuffer(MainCanvas.getString(id)).append(' ').append(value).toString();
    }

    private void paintStandings(Graphics g) {
        TableScreen game = MainCanvas.instance.tableScreen;
        TableScreen hand = game.currentHand;
        int place = game.tournamentPlace();
        paintTitle(g, MainCanvas.getString(place > 0 ? 41 : 9));
        int y = 40;
        if (place > 0) {
            MainCanvas.drawText(g, labelled(13, String.valueOf(place)), MainCanvas.centerX, y, 17, 3);
        } else {
            // paintStandings runs after beginHand has counted the hand, so this is the level the
            // next hand plays at.
            long bigBlind = BLINDS[game.level()];
            MainCanvas.drawText(g, labelled(10, String.valueOf(game.level() + 1)), MainCanvas.centerX, y, 17, 0);
            // The small blind is half the big blind: the second level shows "20/40".
            MainCanvas.drawText(g, labelled(11, new StringBuffer().append(bigBlind / 2L).append('/').append(bigBlind).toString()),
                    MainCanvas.centerX, y + 12, 17, 0);
            MainCanvas.drawText(g, labelled(12, String.valueOf(hand.seatsWithCash())), MainCanvas.centerX, y + 24, 17, 0);
        }
        y += 42;
        // Seats by cash, the richest first.
        boolean[] listed = new boolean[6];
        for (int row = 0; row < 6; row++) {
            // Strict '>' keeps the lower seat first on equal cash. Every seat is listed once.
            int best = -1;
            for (int i = 0; i < 6; i++) {
                if (!listed[i] && (best < 0 || hand.slots[i].cash > hand.slots[best].cash)) {
                    best = i;
                }
            }
            listed[best] = true;
            int font = best == activeSlot ? 3 : 0;
            MainCanvas.drawText(g, playerNames[best], 20, y + row * 14, 20, font);
            MainCanvas.drawText(g, MainCanvas.formatNumber(hand.slots[best].cash, 6, true), MainCanvas.screenWidth - 20, y + row * 14, 24, font);
        }
        MainCanvas.instance.setSoftKeyLabels(0, -1);
    }

    public final void handleKey(int key) {
        boolean select = key == 8 || key == 42;
        if (message != null) {
            messageKey(key, select);
            return;
        }
        switch (state) {
        case 0:
            if (key == 1 || key == 6) {
                int count = menuItems().length;
                // Adding count - 1 moves up without a negative remainder, so up from the first
                // item wraps to the last.
                cursor = (cursor + (key == 1 ? count - 1 : 1)) % count;
            } else if (select) {
                choose(menuItems()[cursor]);
            }
            break;
        case 5:
            if (select) {
                state = 0;
                // This runs on the overlay, so the game it resumes is the canvas's tableScreen.
                MainCanvas.instance.tableScreen.nextHand();
            }
            break;
        case 10:
            if (key == 1 && cursor > 0) {
                cursor--;
            } else if (key == 6 && cursor < MainCanvas.countTextLines(MainCanvas.getString(65), 5, MainCanvas.screenWidth - 20) - 1) {
                cursor++;
            } else if (key == 35) {
                setScreen((byte) 0);
            }
            break;
        default:
            if (select) {
                // The practice table comes back to its own screen (tableAction 2) after the game.
                MainCanvas.gameMode = state == 7 ? 1 : 2;
                MainCanvas.instance.tableAction = 2;
                MainCanvas.setPendingState(8);
            } else if (key == 35) {
                setScreen((byte) 0);
            }
            break;
        }
    }

    private void choose(int item) {
        switch (item) {
        case PLAY:
            MainCanvas.gameMode = 0;
            MainCanvas.setPendingState(8);
            break;
        case TOURNAMENT:
            PlayerProfile.startSession();
            setScreen((byte) 7);
            break;
        case PRACTICE:
            setScreen((byte) 8);
            break;
        case HELP:
            setScreen((byte) 10);
            break;
        case BUY:
            MainCanvas.setPendingState(18);
            break;
        default:
            // With the buy-on-exit setup the player is offered the link before the credits.
            if (MainCanvas.menuExit) {
                showMessage(MainCanvas.demoInfoLive, 2, (byte) 4);
            } else {
                MainCanvas.instance.exitGame();
            }
            break;
        }
    }

    private void messageKey(int key, boolean select) {
        // A kind 2 box answers only 42 (buy, state 18) and 35 (exit). Other boxes close on either
        // select key.
        if (messageKind == 2) {
            if (key == 42) {
                message = null;
                MainCanvas.setPendingState(18);
            } else if (key == 35) {
                message = null;
                MainCanvas.instance.exitGame();
            }
        } else if (select) {
            message = null;
        }
    }

    // ---------------------------------------------------------------- the game

    /** Load step 2 makes the hand, step 3 seats the players with the stacks of the game mode. */
    public final void loadStep(int step) {
        if (step == 2) {
            currentHand = new TableScreen();
            currentHand.slots = new Seat[6];
            // The button starts on a random seat; deal moves it on before the first hand.
            currentHand.activeIndex = currentHand.random.nextInt(6);
            return;
        }
        // Tournament seats all start at 1000. The other tables start at 100 big blinds: 10000 at a
        // big blind of 100.
        long stack = MainCanvas.gameMode == 1 ? 1000L : 100L * BLINDS[canvas.playerProfile.blindIndex];
        for (int i = 0; i < 6; i++) {
            currentHand.slots[i] = new Seat();
            currentHand.slots[i].cash = stack;
        }
    }

    public final boolean isMenuRequested() {
        return leaving;
    }

    /** When the phone takes the screen away, the in-game menu is up on return. */
    public final void pause() {
        overlayState = 1;
    }

    public final void dispose() {
        currentHand = null;
    }

    public final void setPhase(int phase) {
        stage = phase;
        if (phase == 5) {
            canvas.menuScreen.initRanking();
        }
    }

    private int level() {
        // Five hands per level, capped at the last: level() is 0 while handsPlayed is 0..4, and 5
        // from 25 on.
        return Math.min(handsPlayed / 5, BLINDS.length - 1);
    }

    /** The player's final place once the tournament is decided, else 0. */
    private int tournamentPlace() {
        // seatsWithCash counts the player too, so others is 1 when the player alone has chips.
        int others = currentHand.seatsWithCash();
        if (currentHand.slots[activeSlot].cash > 0L) {
            return others == 1 ? 1 : 0;
        }
        // A player who is out while three seats still hold chips placed fourth.
        return others + 1;
    }

    /**
     * Stages: 0 a hand is dealt next, 1 the hand is played, 3 it ended with no showdown, 4 the
     * showdown reveal, 5 the results list.
     */
    public final void update() {
        if (currentHand == null) {
            return;
        }
        if (stage == 0) {
            beginHand();
        } else if (stage == 3 && !busy()) {
            handOver = true;
            afterHand();
        } else if (stage == 1 && !busy()) {
            play();
        }
    }

    /** The table waits for MenuScreen's bubbles, messages, chip slides and deals, unless the hand is being finished at once. */
    private boolean busy() {
        return !canvas.menuPending && (canvas.inputLocked || overlayState != 0 || sliding || dealingCards || menuOpen && !roundOver);
    }

    /** The seat of a computer player that is to act now, or -1. */
    public final int computerToAct() {
        if (stage != 1 || currentHand.bettingRound == 0 || currentHand.turn < 0 || currentHand.turn == activeSlot || busy()) {
            return -1;
        }
        return currentHand.turn;
    }

    private void beginHand() {
        TableScreen hand = currentHand;
        PlayerProfile profile = canvas.playerProfile;
        if (MainCanvas.gameMode == 0) {
            // The cash table plays from the saved bankroll, and finishHand writes it back.
            hand.slots[activeSlot].cash = profile.chips;
        }
        // level() uses handsPlayed before this hand is counted below.
        hand.bigBlind = BLINDS[MainCanvas.gameMode == 1 ? level() : profile.blindIndex];
        // Cash and practice tables refill busted computer seats with 100 big blinds. The
        // tournament passes 0, so those seats stay out.
        hand.deal(MainCanvas.gameMode == 1 ? 0L : 100L * hand.bigBlind);
        refresh();
        dialogHidden = profile.advancedMode;
        MenuScreen.setPaused(false);
        canvas.inputLocked = false;
        roundOver = false;
        handOver = false;
        showdown = false;
        messagePending = true;
        handsPlayed++;
        stage = 1;
    }

    /** The seat labels follow the hand's cash. */
    public final void refresh() {
        TableScreen hand = MainCanvas.instance.tableScreen.currentHand;
        for (int i = 0; i < 6; i++) {
            cashLabels[i] = MainCanvas.formatNumber(hand.slots[i].cash, 6, false);
        }
    }

    private void play() {
        TableScreen hand = currentHand;
        if (hand.bettingRound == 0) {
            // The new-hand message has run: the blinds are posted.
            hand.bettingRound = 1;
            // The small blind sits after the button and posts first; act then passes the turn to
            // the big blind.
            hand.smallBlindSeat = hand.nextSeat(hand.activeIndex);
            hand.turn = hand.blindSeat(hand.activeIndex);
        } else if (hand.turn < 0) {
            endRound();
        } else if (hand.turn == activeSlot && !selecting) {
            startHumanTurn();
        }
    }

    private void startHumanTurn() {
        // Advanced mode posts the player's blinds without asking.
        if (currentHand.bettingRound == 1 && dialogHidden) {
            act(activeSlot, BLIND, 0L);
            return;
        }
        selecting = true;
        betting = false;
        raiseDisabled = false;
        optionCursor = currentHand.bettingRound == 1 ? 0 : 1;
        selectedIndex = activeSlot;
    }

    /** Applies one action of a seat: the bet moves, the bubble shows and the canvas waits for it. */
    public final void act(int seat, int action, long raiseBy) {
        TableScreen hand = currentHand;
        Seat s = hand.slots[seat];
        long toCall = hand.currentBet - s.bet;
        int shown;
        if (action == FOLD) {
            s.folded = true;
            shown = FOLD;
        } else if (action == BLIND) {
            // In the blinds round, a seat posts the small blind (half) when nothing is bet yet,
            // and the big blind otherwise.
            shown = hand.currentBet == 0L ? 6 : 7;
            hand.put(s, shown == 6 ? hand.bigBlind / 2L : hand.bigBlind);
        } else if (action == CALL) {
            shown = toCall == 0L ? CHECK : CALL;
            hand.put(s, toCall);
        } else {
            shown = hand.currentBet == 0L ? BET : RAISE;
            // A raise puts in the call plus raiseBy. put caps every amount at the seat's cash.
            hand.put(s, action == ALL_IN ? s.cash : toCall + raiseBy);
        }
        // A seat left with no chips shows all in, whatever it chose.
        if (s.cash == 0L && action != FOLD) {
            shown = ALL_IN;
        }
        if (s.bet > hand.currentBet) {
            // raiseSize keeps the largest raise of the round, which is the floor for minRaise.
            hand.raiseSize = Math.max(hand.raiseSize, s.bet - hand.currentBet);
            hand.currentBet = s.bet;
            // A raise reopens the betting for every seat; the raiser is marked as acted again just
            // below.
            for (int i = 0; i < 6; i++) {
                hand.slots[i].acted = false;
            }
        }
        s.acted = true;
        playerActions[seat] = shown;
        bubbleSlot = seat;
        selectedIndex = seat;
        hand.lastActor = seat;
        if (hand.bettingRound == 1) {
            // After the small blind the big blind posts; after the big blind the blinds round
            // ends.
            hand.turn = seat == hand.smallBlindSeat ? hand.blindSeat(seat) : -1;
        } else {
            hand.turn = hand.nextToAct(seat);
        }
        // Run after every action, as totals and cash change.
        hand.markSidePots();
        if (seat == activeSlot) {
            selecting = false;
            betting = false;
            // In practice (game mode 2) a folded player watches the rest played out fast and face up.
            MenuScreen.setPaused(s.folded);
        }
        canvas.inputLocked = true;
    }

    private void endRound() {
        TableScreen hand = currentHand;
        // The blinds stay in front of the seats as their pre-flop bets.
        if (hand.bettingRound == 1 && hand.inHand() > 1) {
            // The blinds are not collected. currentBet stays at the big blind, so pre-flop calls
            // count from it.
            hand.bettingRound = 2;
            // Pre-flop betting starts after the big blind.
            hand.newStreet(hand.nextSeat(hand.smallBlindSeat));
            hand.raiseSize = hand.bigBlind;
            messagePending = true;
            return;
        }
        hand.collect();
        // One seat left wins without a showdown. After round 5, the river, the cards are shown.
        if (hand.inHand() <= 1) {
            finishHand(false);
        } else if (hand.bettingRound == 5) {
            finishHand(true);
        } else {
            // Rounds are 1 blinds, 2 pre-flop, 3 flop, 4 turn and 5 river; strength reads the same
            // numbers as board cards.
            hand.bettingRound++;
            // After the flop, betting starts from the seat after the button.
            hand.newStreet(hand.activeIndex);
            messagePending = true;
        }
    }

    private void finishHand(boolean atShowdown) {
        TableScreen hand = currentHand;
        showdown = atShowdown;
        hand.settle();
        if (MainCanvas.gameMode == 0) {
            canvas.playerProfile.chips = hand.slots[activeSlot].cash;
        }
        canvas.menuScreen.handleAction(5);
        if (leaving) {
            leave();
        } else if (atShowdown) {
            stage = 4;
            selectedIndex = -1;
            messagePending = true;
        } else if (MenuScreen.paused) {
            setPhase(5);
        } else {
            // handOver waits for the last bets to slide in: MenuScreen stops scrolling the table once
            // it is set. The message names the winner and, when it ends, releases the table.
            stage = 3;
            // The last seat still in the hand is the winner the message names.
            canvas.menuScreen.showMessage(new StringBuffer(playerNames[hand.nextToShow()]).append(' ').append(MainCanvas.getString(47)).toString());
        }
    }

    private void afterHand() {
        if (MainCanvas.gameMode == 1) {
            stage = 5;
            // The tournament shows its standings on the overlay between hands.
            PlayerProfile.overlay.setScreen((byte) 5);
        } else {
            nextHand();
        }
    }

    /** The next hand, or back to the front end when the player is out or the tournament is decided. */
    public final void nextHand() {
        // The player is out, or one seat holds every chip.
        if (currentHand.slots[activeSlot].cash == 0L || currentHand.seatsWithCash() < 2) {
            leave();
            return;
        }
        // MenuScreen copies the round into its deal count as it starts the new hand: not the old one.
        currentHand.bettingRound = 0;
        canvas.menuScreen.startNewGame();
        stage = 0;
    }

    /** The request is answered here, so the canvas does not carry it into the next game. */
    private void leave() {
        stage = 5;
        leaving = false;
        canvas.startTableGame(0);
    }

    private void requestLeave() {
        if (stage != 1) {
            leave();
            return;
        }
        // The hand is finished at once with the player folded; finishHand then leaves.
        TableScreen hand = currentHand;
        hand.slots[activeSlot].folded = true;
        selecting = false;
        betting = false;
        if (hand.turn == activeSlot) {
            // The turn moves on so the hand can be played out without the player.
            hand.turn = hand.nextToAct(activeSlot);
        }
        leaving = true;
    }

    public final void handleKeyRelease(int action) {
        // Every choice is made on the key press; releases need nothing.
    }

    public final void handleGameKey(int key) {
        if (overlayState == 1) {
            menuKey(key);
        } else if (selecting && betting) {
            pickerKey(key);
        } else if (key == 35) {
            overlayState = 1;
            menuCursor = 0;
        } else if (stage == 5 && (key == 8 || key == 42)) {
            // A second page of results is shown before the table goes on.
            if (!rankingPaged) {
                canvas.menuScreen.initPhase = 13;
            } else {
                afterHand();
            }
        } else if (selecting) {
            optionKey(key);
        }
    }

    private void optionKey(int key) {
        // The blinds round asks only "post" or "leave" (rows 1 and 2); the other rounds have rows 0..2.
        boolean banner = currentHand.bettingRound == 1;
        int first = banner ? 1 : 0;
        // Outside the blinds round, cursor 0 is row 1 (raise), 1 is row 0 (call) and 2 is row 2
        // (fold). In the blinds round, cursor 0 is row 1 (post) and 1 is row 2 (leave).
        int row = banner ? optionCursor + 1 : optionCursor == 2 ? 2 : 1 - optionCursor;
        if (key == 1 || key == 6) {
            row += key == 1 ? -1 : 1;
            // Wraps within first..2.
            row = row < first ? 2 : row > 2 ? first : row;
        } else if (key >= 49 && key <= 51 - first) {
            row = key - 49 + first;
            chooseRow(row, banner);
        } else if (key == 8 || key == 42) {
            chooseRow(row, banner);
        }
        // MenuScreen.paintStatusBox maps cursor 1 to row 0, 0 to row 1 and 2 to row 2.
        optionCursor = banner ? row - 1 : row == 2 ? 2 : 1 - row;
    }

    private void chooseRow(int row, boolean banner) {
        if (row == 2 && banner) {
            overlayState = 1;
            showMenu = true;
            yesSelected = false;
        } else if (banner) {
            act(activeSlot, BLIND, 0L);
        } else if (row == 0) {
            act(activeSlot, CALL, 0L);
        } else if (row == 2) {
            act(activeSlot, FOLD, 0L);
        } else if (!raiseDisabled) {
            openPicker();
        }
    }

    private void openPicker() {
        TableScreen hand = currentHand;
        betting = true;
        chipCursor = 0;
        // The same rule as the label of MenuScreen.buildStatusLines: all in when a full raise does not fit.
        hand.betMode = !hand.isLimitReached() && hand.canRaise() ? 2 : hand.currentBet == 0L ? 0 : 1;
        raiseAmount = hand.betMode == 2 ? hand.maxRaise() : hand.minRaise();
        for (int i = 0; i < 3; i++) {
            chipLabels[i] = MainCanvas.formatNumber(hand.bigBlind * CHIP_STEPS[i], 3, false);
        }
        chipLabels[3] = "MIN";
        chipLabels[4] = "MAX";
    }

    private void pickerKey(int key) {
        TableScreen hand = currentHand;
        if (key == 35) {
            betting = false;
        } else if (key == 8 || key == 42) {
            // An amount that reaches the player's chips is sent as all in.
            act(activeSlot, hand.betMode == 2 || raiseAmount >= hand.maxRaise() ? ALL_IN : RAISE, raiseAmount);
        } else if (hand.betMode == 2) {
            // With only all in left, the amount is fixed.
            return;
        } else if (key == 2 || key == 5) {
            // Keys 2 and 5 move through the five chip cells, wrapping. MIN and MAX set the amount
            // at once.
            chipCursor = (chipCursor + (key == 2 ? 4 : 1)) % 5;
            if (chipCursor == 3) {
                raiseAmount = hand.minRaise();
            } else if (chipCursor == 4) {
                raiseAmount = hand.maxRaise();
            }
        } else if ((key == 1 || key == 6) && chipCursor < 3) {
            long step = hand.bigBlind * CHIP_STEPS[chipCursor];
            // Key 1 adds a step and key 6 takes one off, clamped to minRaise..maxRaise. At a big
            // blind of 40 the middle step is 200.
            raiseAmount = Math.max(hand.minRaise(), Math.min(hand.maxRaise(), raiseAmount + (key == 1 ? step : -step)));
            chipChanged = true;
        }
    }

    private void menuKey(int key) {
        boolean select = key == 8 || key == 42;
        if (showMenu) {
            if (key == 2 || key == 5) {
                yesSelected = !yesSelected;
            } else if (select || key == 35) {
                showMenu = false;
                if (select && yesSelected) {
                    overlayState = 0;
                    requestLeave();
                }
            }
        } else if (helpOpen) {
            // activeIndex runs 1..helpPageCount + 1.
            if (key == 1 && activeIndex > 1) {
                activeIndex--;
            } else if (key == 6 && activeIndex - 1 < helpPageCount) {
                activeIndex++;
            } else if (key == 35) {
                helpOpen = false;
            }
        } else if (key == 1 || key == 6) {
            // Rows are 0 advanced mode, 1 sound, 2 help and 3 leave; adding 3 moves up with wrap.
            menuCursor = (menuCursor + (key == 1 ? 3 : 1)) % 4;
        } else if ((key == 2 || key == 5) && menuCursor < 2) {
            toggle(canvas.playerProfile);
        } else if (select && menuCursor == 2) {
            helpOpen = true;
            activeIndex = 1;
            int lines = MainCanvas.countTextLines(helpText, 5, 220);
            // helpPageCount is how many lines the help scrolls past what fits in 261 px of font 5.
            // It is never negative.
            helpPageCount = Math.max(0, lines - 261 / ResourceCache.fonts.get(5).lineHeight());
        } else if (select && menuCursor == 3) {
            showMenu = true;
            yesSelected = false;
        } else if (key == 35) {
            overlayState = 0;
        }
    }

    private void toggle(PlayerProfile profile) {
        if (menuCursor == 0) {
            profile.advancedMode = !profile.advancedMode;
        } else {
            profile.soundEnabled = !profile.soundEnabled;
            if (!profile.soundEnabled) {
                stopAll();
            }
        }
        // Every change is saved at once.
        profile.save();
    }

    // ---------------------------------------------------------------- the hand

    /** Seats the players for a new hand, moves the button and deals. A stack above 0 re-seats busted computer seats. */
    private void deal(long stack) {
        int[] pack = new int[52];
        for (int i = 0; i < 52; i++) {
            pack[i] = i;
        }
        // Fisher-Yates shuffle: with j drawn from 0..i, every order of the pack is equally likely,
        // given an even random.
        for (int i = 51; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = pack[i];
            pack[i] = pack[j];
            pack[j] = swap;
        }
        for (int i = 0; i < 6; i++) {
            Seat s = slots[i];
            // The player's seat is never refilled.
            if (s.cash == 0L && i != activeSlot) {
                s.cash = stack;
            }
            s.state = s.cash > 0L ? 1 : 2;
            s.folded = s.state != 1;
            s.bet = 0L;
            s.total = 0L;
            s.unwinnable = 0L;
            s.acted = false;
            playerActions[i] = -1;
            // Every seat gets cards 2i and 2i + 1 of the pack, dealt in or not. The board takes
            // cards 12..16, so no card repeats.
            hole[i * 2] = pack[i * 2];
            hole[i * 2 + 1] = pack[i * 2 + 1];
            cardFrames[i][0] = pack[i * 2] % 13 + 1;
            cardFrames[i][1] = pack[i * 2 + 1] % 13 + 1;
            cardFrames[i][2] = pack[i * 2] / 13;
            cardFrames[i][3] = pack[i * 2 + 1] / 13;
        }
        for (int i = 0; i < 5; i++) {
            board[i] = pack[12 + i];
            tableCards[i][0] = board[i] % 13 + 1;
            tableCards[i][1] = board[i] / 13;
        }
        // The button moves to the next seat dealt in.
        activeIndex = nextSeat(activeIndex);
        bettingRound = 0;
        currentBet = 0L;
        raiseSize = bigBlind;
        turn = -1;
    }

    private int nextSeat(int from) {
        // k reaches 6, so from itself is found last. With no seat dealt in, from comes back.
        for (int k = 1; k <= 6; k++) {
            if (slots[(from + k) % 6].state == 1) {
                return (from + k) % 6;
            }
        }
        return from;
    }

    /** The seat that posts the next blind after the given one; a seat that has left the hand posts none. */
    private int blindSeat(int after) {
        int seat = nextSeat(after);
        // -1 ends the blinds round, as a turn of -1 does anywhere.
        return slots[seat].folded ? -1 : seat;
    }

    private boolean canAct(int i) {
        Seat s = slots[i];
        return s.state == 1 && !s.folded && s.cash > 0L;
    }

    /** The next seat after from that still owes a call, or has not acted while someone else can still bet; -1 ends the round. */
    private int nextToAct(int from) {
        for (int k = 1; k <= 6; k++) {
            int i = (from + k) % 6;
            // A seat acts when it owes a call, or when it has not acted while another seat could
            // still answer a bet. A seat alone with chips only calls.
            if (canAct(i) && (slots[i].bet < currentBet || !slots[i].acted && othersCanAct(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean othersCanAct(int seat) {
        for (int i = 0; i < 6; i++) {
            if (i != seat && canAct(i)) {
                return true;
            }
        }
        return false;
    }

    /** The seat the table shows next: the one to act, or the last to act when the round is over. */
    public final int nextActiveIndex() {
        return turn >= 0 ? turn : lastActor;
    }

    private void newStreet(int after) {
        for (int i = 0; i < 6; i++) {
            slots[i].acted = false;
        }
        turn = nextToAct(after);
    }

    private void put(Seat s, long amount) {
        // A short stack puts in all it has, which makes it all in for less.
        amount = Math.min(amount, s.cash);
        s.cash -= amount;
        s.bet += amount;
        s.total += amount;
    }

    /** The bets go into the pot; MenuScreen slides them to the middle from winAmounts. */
    private void collect() {
        for (int i = 0; i < 6; i++) {
            winAmounts[i] = slots[i].bet;
            // |= keeps an earlier true, so any moved chip starts the slide.
            sliding |= slots[i].bet > 0L;
            slots[i].bet = 0L;
        }
        currentBet = 0L;
        raiseSize = bigBlind;
    }

    /** The first seat still in the hand. */
    private int nextToShow() {
        int i = 0;
        // This expects at least one seat still in the hand; the loop has no bound of its own.
        while (slots[i].state != 1 || slots[i].folded) {
            i++;
        }
        return i;
    }

    private int inHand() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (slots[i].state == 1 && !slots[i].folded) {
                count++;
            }
        }
        return count;
    }

    private int seatsWithCash() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (slots[i].cash > 0L) {
                count++;
            }
        }
        return count;
    }

    public final long totalPot() {
        long pot = 0L;
        for (int i = 0; i < 6; i++) {
            pot += slots[i].total;
        }
        return pot;
    }

    /** The most a seat can win from another is what it put in itself: the rest is unwinnable for the seat. */
    private void markSidePots() {
        for (int i = 0; i < 6; i++) {
            long winnable = 0L;
            for (int j = 0; j < 6; j++) {
                winnable += Math.min(slots[j].total, slots[i].total);
            }
            // Only an all-in seat has an unwinnable part. With totals of 100 (all in), 300 and
            // 300, 300 of the 700 pot is winnable, so 400 is unwinnable.
            slots[i].unwinnable = slots[i].cash == 0L && !slots[i].folded ? totalPot() - winnable : 0L;
        }
    }

    /** The smallest raise: the last raise of the round, and never less than the big blind. */
    public final long minRaise() {
        return Math.max(raiseSize, bigBlind);
    }

    /** The player's largest raise: all the chips left after calling. */
    public final long maxRaise() {
        return maxRaiseFor(activeSlot);
    }

    public final long maxRaiseFor(int seat) {
        // Cash less the call; negative when the seat cannot cover the call.
        return slots[seat].cash - (currentBet - slots[seat].bet);
    }

    /** The player has chips beyond the call. */
    public final boolean canRaise() {
        return maxRaise() > 0L;
    }

    /** The player's chips reach a full raise beyond the minimum, so raising is not all in. */
    public final boolean isLimitReached() {
        return maxRaise() > minRaise();
    }

    /** At a tournament table the seats that are out leave it; at the other tables their badge stays. */
    public final int checkDepth() {
        return MainCanvas.gameMode == 1 ? 1 : 0;
    }

    /** A computer player's view of its cards, 0..100: the hole cards before the flop, then the best hand on the board so far. */
    public final int strength(int seat) {
        int high = Math.max(rankOf(hole[seat * 2]), rankOf(hole[seat * 2 + 1]));
        int low = Math.min(rankOf(hole[seat * 2]), rankOf(hole[seat * 2 + 1]));
        if (bettingRound <= 2) {
            if (high == low) {
                // Pairs run from 56 (deuces) to 92 (aces).
                return 50 + high * 3;
            }
            // Suited ace-king gives 42 + 26 - 10 + 6 + 4 = 68.
            return high * 3 + low * 2 - 10 + (hole[seat * 2] / 13 == hole[seat * 2 + 1] / 13 ? 6 : 0) + (high - low == 1 ? 4 : 0);
        }
        int[] known = new int[7];
        known[0] = hole[seat * 2];
        known[1] = hole[seat * 2 + 1];
        // Rounds 3, 4 and 5 see 3, 4 and 5 board cards, so evaluate gets 5 to 7 cards.
        System.arraycopy(board, 0, known, 2, bettingRound);
        int value = evaluate(known, bettingRound + 2, null, 0);
        int type = value >> 20;
        final int[] byType = { 10, 35, 70, 78, 84, 87, 92, 97, 100 };
        // A pair adds twice its rank, read from the top rank field: a pair of sevens gives 35 + 14
        // = 49.
        return type == 1 ? byType[1] + 2 * (value >> 16 & 15) : byType[type];
    }

    /** Values every seat dealt in, shares out the main and side pots and fills results for the reveal and results. */
    private void settle() {
        int[] value = new int[6];
        int[] seven = new int[7];
        int contenders = inHand();
        System.arraycopy(board, 0, seven, 2, 5);
        for (int i = 0; i < 6; i++) {
            results.names[i] = playerNames[i];
            // 127 marks a seat not dealt in; the loop below gives dealt seats their place.
            results.cards[i * 7 + 6] = 127;
            if (slots[i].state == 1) {
                seven[0] = hole[i * 2];
                seven[1] = hole[i * 2 + 1];
                // Folded seats are valued too, for the reveal; share passes them over.
                value[i] = evaluate(seven, 7, results.cards, i * 7);
                results.cards[i * 7 + 5] = (byte) (value[i] >> 20);
            }
        }
        long[] won = share(value);
        for (int i = 0; i < 6; i++) {
            if (slots[i].state == 1) {
                // Folded seats share the place after every contender.
                int place = contenders + 1;
                if (!slots[i].folded) {
                    place = 1;
                    for (int j = 0; j < 6; j++) {
                        // Equal hands share a place; only better ones push it down.
                        if (slots[j].state == 1 && !slots[j].folded && value[j] > value[i]) {
                            place++;
                        }
                    }
                }
                results.cards[i * 7 + 6] = (byte) place;
            }
            // Net of what the seat put in, so a loss is negative.
            results.winnings[i] = won[i] - slots[i].total;
            slots[i].cash += won[i];
            slots[i].total = 0L;
            slots[i].unwinnable = 0L;
        }
    }

    /**
     * Each pot level up to a seat's total goes to the best hand among the unfolded seats that
     * put in at least that much; ties split it, the odd chip to the first winner after the button.
     */
    private long[] share(int[] value) {
        long[] won = new long[6];
        long done = 0L;
        while (true) {
            long level = Long.MAX_VALUE;
            for (int i = 0; i < 6; i++) {
                // The next smallest total above the last level handled.
                if (slots[i].total > done && slots[i].total < level) {
                    level = slots[i].total;
                }
            }
            if (level == Long.MAX_VALUE) {
                return won;
            }
            long part = 0L;
            int best = -1;
            int winners = 0;
            for (int i = 0; i < 6; i++) {
                // Each seat's chips between the last level and this one, folded seats included.
                part += Math.min(slots[i].total, level) - Math.min(slots[i].total, done);
                // best starts at -1, below any value, so the first eligible seat sets it.
                if (!slots[i].folded && slots[i].total >= level && value[i] >= best) {
                    winners = value[i] == best ? winners + 1 : 1;
                    best = value[i];
                }
            }
            for (int k = 1; k <= 6; k++) {
                int i = (activeIndex + k) % 6;
                if (!slots[i].folded && slots[i].total >= level && value[i] == best) {
                    // The first winner takes the odd chips, then part drops to a multiple of
                    // winners: 101 between two gives 51 and 50.
                    won[i] += part / winners + (part % winners);
                    part -= part % winners;
                }
            }
            done = level;
        }
    }

    /** Ace high: card v has rank v % 13 + 1 with 1 the ace. */
    private static int rankOf(int card) {
        // The ace is 14, the others 2..13.
        return card % 13 == 0 ? 14 : card % 13 + 1;
    }

    /**
     * The value of the best five of the first n cards: the hand type (0 high card .. 8 straight
     * flush) in bits 20..23, then the five ranks by significance. When best is given, the five
     * cards are stored from index at, least significant first.
     */
    public static int evaluate(int[] cards, int n, byte[] best, int at) {
        int top = -1;
        int[] five = new int[5];
        // Every subset of the n cards is tried, and those of exactly five are valued: 21 of 128
        // masks for seven cards.
        for (int mask = 0; mask < 1 << n; mask++) {
            int k = 0;
            for (int i = 0; i < n; i++) {
                if ((mask >> i & 1) != 0) {
                    // This guards five against masks of more than five cards, which are skipped
                    // below.
                    if (k < 5) {
                        five[k] = cards[i];
                    }
                    k++;
                }
            }
            if (k != 5) {
                continue;
            }
            int value = valueOf(five);
            // Strict '>' keeps the first five of equal value.
            if (value > top) {
                top = value;
                for (int i = 0; best != null && i < 5; i++) {
                    // valueOf left five most significant first, so it is stored reversed.
                    best[at + i] = (byte) five[4 - i];
                }
            }
        }
        return top;
    }

    /** The value of five cards; leaves them ordered most significant first. */
    private static int valueOf(int[] c) {
        // Indexed by rankOf, 2..14.
        int[] count = new int[15];
        boolean flush = true;
        for (int i = 0; i < 5; i++) {
            count[rankOf(c[i])]++;
            flush &= c[i] / 13 == c[0] / 13;
        }
        // Insertion sort by how often the rank occurs, then by rank, highest first.
        for (int i = 1; i < 5; i++) {
            for (int j = i; j > 0 && key(count, c[j]) > key(count, c[j - 1]); j--) {
                int swap = c[j];
                c[j] = c[j - 1];
                c[j - 1] = swap;
            }
        }
        // After the sort, the first card is of the most frequent rank; a count of 1 means all five
        // ranks differ.
        boolean distinct = count[rankOf(c[0])] == 1;
        boolean straight = distinct && rankOf(c[0]) - rankOf(c[4]) == 4;
        // The wheel, A-2-3-4-5: the ace counts low and moves to the end.
        boolean wheel = distinct && rankOf(c[0]) == 14 && rankOf(c[1]) == 5;
        if (wheel) {
            int ace = c[0];
            System.arraycopy(c, 1, c, 0, 4);
            c[4] = ace;
        }
        straight |= wheel;
        int first = count[rankOf(c[0])];
        // c[first] starts the second group: index 2 for both a full house and two pair.
        int second = count[rankOf(c[first])];
        int type = straight && flush ? 8 : first == 4 ? 7 : first == 3 && second == 2 ? 6 : flush ? 5 : straight ? 4
                : first == 3 ? 3 : first == 2 && second == 2 ? 2 : first == 2 ? 1 : 0;
        int value = type;
        for (int i = 0; i < 5; i++) {
            // Four bits per rank with the type above them, so the type sits in bits 20..23. Nines
            // with K, 7, 3 give 0x199D73. A wheel's ace counts as 1, so it ranks below a six-high
            // straight.
            value = value * 16 + (wheel && i == 4 ? 1 : rankOf(c[i]));
        }
        return value;
    }

    private static int key(int[] count, int card) {
        // Frequency first, then rank: a pair of twos (2 * 16 + 2 = 34) sorts before a lone king
        // (29).
        return count[rankOf(card)] * 16 + rankOf(card);
    }
}
