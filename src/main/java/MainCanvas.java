/*
 * Drives the whole game from one full-screen canvas. A background thread requests a repaint about
 * every 66 ms, and each paint first advances a byte-coded state machine in updateState, then draws
 * that state in renderState and the soft-key labels in drawHud. Startup runs through logo, splash,
 * language choice, sound prompt and an asset-loading screen. It then hands drawing and keys to
 * TableScreen, GameController and MenuScreen objects that it creates and drops as states change,
 * and other code can request a state through setPendingState, which applies after the current
 * update. Localized strings are read by id from a per-language resource loaded into babbleData,
 * and application properties prefixed "HO-" tune screen size, soft keys, languages and buy links.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Set in the constructor so static helpers such as drawDialog, drawTextBox, showSplash and
     * playSound can reach the live canvas.
     */
    public static MainCanvas instance;
    public WPT2 midlet;

    /**
     * Defaults used unless the HO-WIDTH or HO-HEIGHT properties replace them in the constructor;
     * centerX and centerY are derived once from the final values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX;
    public static int centerY;

    public static Image backgroundImage = null;
    /**
     * Current state for both updateState and renderState; it starts at 17, whose first update
     * restarts the timer and moves to the logo state 0.
     */
    public static byte state = 17;
    /**
     * -1 means no request; any other value replaces state once the current updateState pass ends.
     */
    private static int pendingState = -1;
    public static boolean cheatsEnabled = false;
    /**
     * Target frame length in milliseconds for the run loop.
     */
    private static int frameDelay = 66;
    private long frameStartTime;
    private long frameEndTime;
    private long sleepTime;
    private boolean running;
    public static boolean dynamicSeats = false;
    /**
     * Set in the constructor from whether the matching image resources exist.
     */
    public static boolean backgroundLoaded = false;
    public static boolean charFemaleLoaded = false;
    public static boolean charMaleLoaded = false;
    public static boolean charAltLoaded = false;

    public static String lskProperty = null;
    public static String rskProperty = null;
    public static String widthProperty = null;
    public static String heightProperty = null;

    /**
     * Codes treated as the left and right soft keys once HO-LSK or HO-RSK supplies them; handleKey
     * only compares against them when lskSet or rskSet is true, so these defaults alone change
     * nothing.
     */
    public static int lskCode = -6;
    public static int rskCode = -7;

    public static int widthOverride;
    public static int heightOverride;

    public GameController controller;
    public TableScreen tableScreen;
    public MenuScreen menuScreen;
    public TableScreen gameTable;
    /**
     * drawPulse draws nothing while this is null.
     */
    public static TableScreen pulseTable = TableScreen.newInstance();
    public SoundPlayer soundPlayer;
    public PlayerProfile playerProfile;

    /**
     * Selects what state 5 does to the table on its next update; startTableGame sets it to 1, 3 or
     * 5.
     */
    public int tableAction;
    private Graphics paintGraphics;
    public Thread gameThread;
    /**
     * Highlighted row in the language menu, state 1, wrapping at both ends.
     */
    public int selectedIndex;
    /**
     * Copied each frame in state 7 from tableScreen.isMenuRequested; while it is true, keys in
     * state 7 are ignored.
     */
    public boolean menuPending;
    public boolean inputLocked;

    /**
     * Start time for the timed states 0, 2, 4 and 9.
     */
    private long stateTimer;

    public static int gameMode;
    public static int variant = 2;

    /**
     * Indexes into languageCodes offered in the language menu, filled by getLanguageList.
     */
    private int[] languageChoices;

    public boolean visible;
    /**
     * Set by showNotify so the next paint clears the whole screen to black before drawing.
     */
    private boolean repaintAll;
    /**
     * Step of the loading sequence in processMenu; applyPendingState resets it to 0, and
     * drawTextBox uses it to pick the highlighted quarter.
     */
    public int stepCounter;

    /**
     * Encoded text shared by the synchronized text methods.
     */
    public static byte[] textBuffer;
    /**
     * Computed once when the class loads, from the default width of 240, so it is 80 even when
     * HO-WIDTH changes screenWidth; soft-key boxes and the header bar use it as their width.
     */
    public static final int thirdWidth = screenWidth / 3;

    /**
     * Suffixes for formatNumber; index k is used when k+1 groups of three digits are dropped.
     */
    private static final char[] suffixLetters = { 'K', 'M', 'B', 'T', 'Q' };
    /**
     * Frame counter for drawPulse, cycling from 0 to 40.
     */
    private static int pulseStep = 0;
    /**
     * Colours of the nine 10-pixel strips drawPulse slides across the loading screens; the list
     * reads the same both ways, so the band is mirrored about its middle strip.
     */
    public static final int[] pulseColors = { 11354, 15204, 19061, 22917, 25745, 22917, 19061, 15204, 11354 };

    /**
     * Set by getLanguageList when the language list names en-US, so getUrl looks up the en-US link
     * while en-GB text is shown.
     */
    private static boolean usedEnUs = false;
    public static boolean menuBuy = false;
    public static boolean menuExit = false;
    /**
     * These and the demo strings below are filled by loadDemoSettings after a language is chosen.
     */
    public static boolean demoMode = false;
    public static boolean demoLoaded = false;
    public static String demoUrl = "";
    public static String demoLabel = "";
    public static String demoInfo = "";
    public static String demoInfoLive = "";
    /**
     * From HO-Platform-Request-No-Exit; when true, state 18 returns to the table after the
     * platform request instead of moving to state 11.
     */
    public static boolean noExitRequest;
    public static boolean lskSet;
    public static boolean rskSet;
    public static boolean widthSet;
    public static boolean heightSet;

    /**
     * Ids of the current soft-key labels, -1 for none; drawHud skips an id of -1, and
     * setSoftKeyLabels compares new ids against these to rebuild only changed sides.
     */
    public int leftLabelId;
    public int rightLabelId;
    public int centerLabelId;

    public String leftLabel;
    public String rightLabel;
    public String centerLabel;

    /**
     * The loaded string table and a stream over it; babbleLanguage indexes languageCodes and the
     * columns of fixedStrings.
     */
    public static byte[] babbleData;
    public static byte babbleLanguage = 0;
    public static DataInputStream babbleStream;

    /**
     * The order here fixes the indexes used by fixedStrings columns, babbleLanguage and the
     * resource name suffix, as in /language.en-GB.
     */
    public static final String[] languageCodes = { "en-GB", "fr-FR" };
    /**
     * Strings 0 to 2 in each language, so the language menu can show every language's own name
     * without loading its table.
     */
    public static final String[][] fixedStrings = { { "ENGLISH", "FRAN\u00c7AIS" }, { "SELECT", "S\u00c9LECT." }, { "EXIT", "QUITT." } };

    /**
     * Reads screen-size overrides, loads fonts, the player profile, table resources and sound,
     * records which optional images exist, then starts the frame thread.
     */
    public MainCanvas(WPT2 midlet) {
        this.running = true;
        this.soundPlayer = new SoundPlayer();
        this.playerProfile = PlayerProfile.getInstance();
        this.tableAction = 0;
        this.menuPending = false;
        this.inputLocked = false;
        this.visible = true;
        this.repaintAll = false;
        this.stepCounter = 0;
        this.leftLabelId = -1;
        this.rightLabelId = -1;
        this.centerLabelId = -1;
        this.leftLabel = null;
        this.rightLabel = null;
        this.centerLabel = null;
        this.selectedIndex = 0;
        // A non-numeric HO-WIDTH or HO-HEIGHT makes parseInt throw NumberFormatException out of
        // the constructor.
        widthProperty = midlet.getAppProperty("HO-WIDTH");
        heightProperty = midlet.getAppProperty("HO-HEIGHT");
        if (widthProperty != null) {
            widthOverride = Integer.parseInt(widthProperty);
            widthSet = true;
        }
        if (heightProperty != null) {
            heightOverride = Integer.parseInt(heightProperty);
            heightSet = true;
        }
        if (widthSet) {
            screenWidth = widthOverride;
        }
        if (heightSet) {
            screenHeight = heightOverride;
        }
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Assigned before fonts, profile and resources are loaded, so static helpers that go
        // through instance are usable from here on.
        instance = this;
        initFonts();
        this.playerProfile.canvas = this;
        this.playerProfile.load();
        // The blind index is derived from the saved big blind through TableScreen.indexFor.
        this.playerProfile.blindIndex = (byte) TableScreen.indexFor(this.playerProfile.bigBlind);
        TableScreen.loadResources();
        this.soundPlayer.init();
        backgroundLoaded = resourceExists("/bg.png");
        charMaleLoaded = resourceExists("/charb0.png");
        charFemaleLoaded = resourceExists("/charf0.png");
        // When both the male and female base images exist, charMaleLoaded is cleared;
        // charAltLoaded is checked against charb6 in that branch and char2 otherwise.
        if (charMaleLoaded) {
            charAltLoaded = resourceExists("/charb6.png");
            if (charFemaleLoaded) {
                charMaleLoaded = false;
            }
        } else {
            charAltLoaded = resourceExists("/char2.png");
        }
        cheatsEnabled = "true".equals(this.midlet.getAppProperty("CHEATS_ENABLED"));
        // The table exists before the thread starts, since state 6 paints gameTable.
        this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        (this.gameThread = new Thread(this)).start();
        // State 17 resets this timer on the first update as well.
        this.stateTimer = System.currentTimeMillis();
    }

    /**
     * Probes a resource path by opening and closing it; any exception counts as absent.
     */
    private static boolean resourceExists(final String s) {
        boolean b = false;
        try {
            final InputStream resourceAsStream;
            // Runtime's class is used only to reach Class.getResourceAsStream, which resolves
            // paths starting with "/" from the root of the application resources.
            if (b = ((resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(s)) != null)) {
                resourceAsStream.close();
            }
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Each pass requests a repaint, then sleeps what is left of frameDelay, at least 1 ms so the
     * thread always yields.
     */
    public final void run() {
        while (this.running) {
            this.frameStartTime = System.currentTimeMillis();
            this.repaint();
            this.frameEndTime = System.currentTimeMillis();
            // Example: if 20 ms passed, it sleeps 46 ms; if 70 ms passed, it sleeps 1 ms.
            this.sleepTime = frameDelay - (this.frameEndTime - this.frameStartTime);
            if (this.sleepTime < 1L) {
                this.sleepTime = 1L;
            }
            try {
                Thread.sleep(this.sleepTime);
            }
            catch (Exception ex) {}
            // Once an exit is requested, the exit URL (if any) is opened and the MIDlet is
            // destroyed. A failure opening the URL still lets it close.
            if (!WPT2.exitPending) {
                continue;
            }
            try {
                if (WPT2.exitUrl != null) {
                    this.midlet.platformRequest(WPT2.exitUrl);
                }
            }
            catch (Exception ex2) {}
            this.midlet.notifyDestroyed();
            return;
        }
    }

    /**
     * Ends the run loop after its current pass; the MIDlet is not destroyed by this.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * Sound stops and, during play in state 7, the table is paused; visible set to false holds the
     * exit screen in state 9 until the canvas returns.
     */
    public final void hideNotify() {
        if (this.soundPlayer != null) {
            this.soundPlayer.stop();
        }
        this.visible = false;
        if (state == 7 && this.tableScreen != null) {
            this.tableScreen.pause();
        }
    }

    public static boolean isFullVersion() {
        return false;
    }

    public static final int imageWidth(final Image image) {
        return image.getWidth();
    }

    public static final int imageHeight(final Image image) {
        return image.getHeight();
    }

    public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void setColor(final Graphics graphics, final int color) {
        graphics.setColor(color);
    }

    /**
     * The next paint clears the whole screen first.
     */
    public final void showNotify() {
        this.visible = true;
        this.repaintAll = true;
    }

    /**
     * Game logic runs inside paint: every frame advances updateState and then draws, so logic and
     * drawing share the paint thread and the pace set by run.
     */
    public final void paint(final Graphics graphics) {
        this.updateState();
        this.paintGraphics = graphics;
        this.renderState(this.paintGraphics);
    }

    /**
     * Loads the string table for entry n of languageChoices, where a negative n falls back to
     * locale matching, reads demo and soft-key settings for that language, and moves to the sound
     * prompt, state 13.
     */
    private final void startLanguage(final int n) {
        loadBabble("/language", (n >= 0) ? MainCanvas.languageCodes[this.languageChoices[n]] : null, -1);
        // babbleLanguage now holds the index loadBabble actually used, which loadDemoSettings
        // needs for property names.
        this.loadDemoSettings(MainCanvas.babbleLanguage);
        this.stateTimer = System.currentTimeMillis();
        this.playerProfile.refresh();
        if (!MainCanvas.demoMode) {
            // Skipped in demo mode.
            TableScreen.configure(false, true);
        }
        MainCanvas.state = 13;
    }

    /**
     * One step of the state machine per frame. Startup runs 17, then 0 (logo, 2 s), then 2
     * (splash, 2 s), then 12, which goes to the language menu 1 or straight to 13 when only one
     * language is offered. Keys move 13 to 3, which clears the cache and plays sound 0; 4 waits 3
     * s, loads assets and goes to 5. State 5 performs tableAction and hands over to the table
     * screen in 6, and 8 runs the loading steps that end in play, state 7.
     */
    private void updateState() {
        switch (MainCanvas.state) {
            case 0: {
                if (System.currentTimeMillis() - this.stateTimer > 2000L) {
                    MainCanvas.state = 2;
                    this.stateTimer = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 2: {
                if (System.currentTimeMillis() - this.stateTimer > 2000L) {
                    // Zeroed rather than restarted; state 12 does not read the timer.
                    this.stateTimer = 0L;
                    MainCanvas.state = 12;
                    break;
                }
                break;
            }
            case 3: {
                TableScreen.clearCache();
                MainCanvas.state = 4;
                this.soundPlayer.play(0);
                this.stateTimer = System.currentTimeMillis();
                break;
            }
            case 4: {
                // A failing loadAssets leaves state 4, so the load is retried on every later
                // frame.
                if (System.currentTimeMillis() - this.stateTimer > 3000L) {
                    try {
                        TableScreen.loadAssets();
                        MainCanvas.state = 5;
                    }
                    catch (Exception ex) {}
                }
                break;
            }
            case 5: {
                // All per-game objects are dropped first, then the action below picks which table
                // screen to show.
                this.resetGame();
                switch (this.tableAction) {
                    case 0: {
                        this.gameTable.resetTable();
                        this.resetGame();
                        break;
                    }
                    case 1: {
                        this.resetGame();
                        // Screen 5 when TableScreen.altMode is set, else screen 0.
                        this.gameTable.setScreen(TableScreen.altMode ? ((byte)5) : ((byte)0));
                        // Pending chips move into the balance; with 100 or fewer chips afterwards,
                        // the low-chip path runs and message 52 is shown.
                        this.playerProfile.chips += this.playerProfile.pendingChips;
                        this.playerProfile.pendingChips = 0L;
                        if (this.playerProfile.chips <= 100L) {
                            TableScreen.configure(true, false);
                            this.gameTable.onLowChips();
                            TableScreen.showMessage(getString(52), 1, (byte)4);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        this.resetGame();
                        // gameTable can be null here after disposeTable, so it is rebuilt before
                        // use.
                        if (this.gameTable == null) {
                            this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                            this.gameTable.init();
                        }
                        if (this.tableAction == 2) {
                            this.gameTable.setScreen((byte)8);
                        }
                        else if (this.tableAction == 3) {
                            PlayerProfile.startSession();
                            this.gameTable.setScreen((byte)7);
                        }
                        break;
                    }
                    case 4: {
                        this.gameTable.resetTable();
                        this.resetGame();
                        this.gameTable.setScreen((byte)10);
                        break;
                    }
                    case 5: {
                        this.gameTable.resetTable();
                        this.resetGame();
                        this.gameTable.setScreen((byte)12);
                        break;
                    }
                }
                // State 6 then hands both drawing and keys to gameTable.
                TableScreen.clearCache();
                MainCanvas.state = 6;
                break;
            }
            case 7: {
                // While the table asks for the menu, message 152 is shown first, and the rest of
                // this update, including applyPendingState, is skipped until the next frame.
                if (this.menuPending) {
                    if (this.menuScreen.toastText == null) {
                        this.menuScreen.showMessage(getString(152));
                        this.menuScreen.messageX = centerX;
                        this.menuScreen.messageTimer = 5;
                        this.repaint();
                        return;
                    }
                    // Once the message exists, the controller and table are stepped in a tight
                    // loop with input unlocked until the table reaches stage 4; no frame is drawn
                    // between those steps.
                    while (this.tableScreen.stage < 4) {
                        this.inputLocked = false;
                        this.controller.update(this.inputLocked);
                        this.tableScreen.update();
                    }
                }
                else {
                    this.controller.update(this.inputLocked);
                    this.tableScreen.update();
                }
                if (this.tableScreen != null) {
                    // Read after the update, so a request made during this frame takes effect on
                    // the next one.
                    this.menuPending = this.tableScreen.isMenuRequested();
                    break;
                }
                break;
            }
            case 8: {
                this.processMenu();
                break;
            }
            case 9: {
                this.setSoftKeyLabels(-1, -1);
                // The exit screen stays up at least 2 s, and longer while the canvas is hidden.
                if (System.currentTimeMillis() - this.stateTimer > 2000L && this.visible) {
                    MainCanvas.state = 14;
                }
                break;
            }
            case 12: {
                // A single offered language skips the menu; otherwise state 1 lets the player
                // pick.
                this.languageChoices = this.getLanguageList();
                if (this.languageChoices.length == 1) {
                    this.startLanguage(0);
                    break;
                }
                MainCanvas.state = 1;
                break;
            }
            case 14: {
                if (!MainCanvas.demoMode) {
                    // Skipped in demo mode; state 11, which neither switch here handles, follows
                    // the exit request.
                    TableScreen.configure(true, true);
                }
                MainCanvas.state = 11;
                this.midlet.requestExit(null, false);
                break;
            }
            case 17: {
                this.stateTimer = System.currentTimeMillis();
                MainCanvas.state = 0;
                break;
            }
            case 18: {
                // Opens the demo link through requestExit; with noExitRequest the game returns to
                // the table in state 6, otherwise it moves to 11.
                this.midlet.requestExit(MainCanvas.demoUrl, MainCanvas.noExitRequest);
                if (!MainCanvas.noExitRequest) {
                    MainCanvas.state = 11;
                    break;
                }
                MainCanvas.state = 6;
                break;
            }
        }
        // Runs after the switch, so a state requested during this update replaces whatever the
        // case set.
        this.applyPendingState();
    }

    /**
     * Stores the request only; the state changes at the end of the next updateState pass.
     */
    public static final void setPendingState(final int pendingState) {
        MainCanvas.pendingState = pendingState;
    }

    // A state requested from elsewhere takes effect after the current update.
    private void applyPendingState() {
        if (MainCanvas.pendingState != -1) {
            MainCanvas.state = (byte)MainCanvas.pendingState;
            MainCanvas.pendingState = -1;
            // Restarting the step counter makes a new state 8 begin processMenu at step 0.
            this.stepCounter = 0;
        }
    }

    /**
     * Leaves play for the exit screen, state 9; updateState moves on after 2 s of visibility.
     */
    public final void exitGame() {
        TableScreen.loadResources();
        MainCanvas.state = 9;
        this.disposeTable();
        this.stateTimer = System.currentTimeMillis();
    }

    /**
     * Builds the menu's languages from HO-LangList, a comma-separated list of codes such as
     * "en-GB,fr-FR". Unknown codes are dropped, and a code listed twice appears twice. Without the
     * property, or with no known code, every entry of languageCodes is offered in order.
     */
    private int[] getLanguageList() {
        final String appProperty;
        if ((appProperty = this.midlet.getAppProperty("HO-LangList")) == null) {
            final int[] array = new int[MainCanvas.languageCodes.length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = i;
            }
            return array;
        }
        final String[] splitString = split(appProperty, ",");
        for (int j = 0; j < splitString.length; ++j) {
            // en-US has no table of its own; it is shown as en-GB and remembered in usedEnUs.
            if (splitString[j].compareTo("en-US") == 0) {
                System.out.println("found EN-US");
                System.out.println(new StringBuffer().append("babble_languages.length:").append(MainCanvas.languageCodes.length).toString());
                splitString[j] = "en-GB";
                MainCanvas.usedEnUs = true;
            }
        }
        // Holds matching indexes as text; they are parsed back into ints below.
        final Vector<String> vector = new Vector<String>();
        for (int k = 0; k < splitString.length; ++k) {
            for (int l = 0; l < MainCanvas.languageCodes.length; ++l) {
                if (splitString[k].equals(MainCanvas.languageCodes[l])) {
                    vector.addElement(Integer.toString(l));
                }
            }
        }
        if (vector.size() == 0) {
            final int[] array2 = new int[MainCanvas.languageCodes.length];
            for (int n = 0; n < array2.length; ++n) {
                array2[n] = n;
            }
            return array2;
        }
        final int[] array3 = new int[vector.size()];
        for (int n2 = 0; n2 < array3.length; ++n2) {
            array3[n2] = Integer.parseInt(vector.elementAt(n2));
        }
        return array3;
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces: "a,,b" gives "a", "" and
     * "b", and a string without the separator gives one element.
     */
    private static String[] split(String substring, final String s) {
        int index;
        final Vector<String> vector = new Vector<String>();
        while ((index = substring.indexOf(s)) >= 0) {
            vector.addElement(substring.substring(0, index));
            substring = substring.substring(index + s.length());
        }
        vector.addElement(substring);
        final String[] array = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                array[i] = vector.elementAt(i);
            }
        }
        return array;
    }

    /**
     * Fills the screen, draws a 9-pixel band at row n and the game title centred in it with font
     * 8.
     */
    private static void drawTitle(final Graphics graphics, final int n) {
        fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
        fillRect(graphics, 0, n, MainCanvas.screenWidth, 9, 13303811);
        drawText(graphics, "ACE TEXAS HOLD 'EM 2", MainCanvas.centerX, n + 2, 17, 8);
    }

    /**
     * Draws the state that updateState has just set. States without a case here draw nothing of
     * their own, but still get the soft keys at the end.
     */
    private void renderState(final Graphics graphics) {
        if (this.repaintAll) {
            if (graphics != null) {
                fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
            }
            this.repaintAll = false;
        }
        switch (MainCanvas.state) {
            case 13: {
                // The sound prompt: title at a quarter of the height, text 162 wrapped below the
                // middle, and soft keys 3 and 4; in state 13 the left key or fire turns sound on
                // and the right key turns it off.
                drawTitle(graphics, MainCanvas.screenHeight >> 2);
                drawWrappedText(graphics, getString(162), MainCanvas.centerX, MainCanvas.screenHeight >> 1, 17, 8, MainCanvas.screenWidth - 10, MainCanvas.screenHeight, 0);
                this.setSoftKeyLabels(3, 4);
                break;
            }
            case 9: {
                fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 16777215);
                drawWrappedText(graphics, "\u00a92007 Example Studios", MainCanvas.centerX, 8, 17, 1, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
                if (TableScreen.logoImage != null) {
                    drawImage(graphics, TableScreen.logoImage, MainCanvas.centerX, MainCanvas.centerY - (imageHeight(TableScreen.logoImage) >> 1), 17);
                }
                drawText(this.paintGraphics, getString(108), MainCanvas.centerX, MainCanvas.screenHeight - 8 - 6, 17, 1);
                break;
            }
            case 8:
            case 15:
            case 16: {
                // All three loading states show text 83 with one quarter highlighted per step.
                drawTextBox(graphics, getString(83), this.stepCounter);
                break;
            }
            case 1: {
                drawTitle(graphics, 7);
                // Highlight bar 2 pixels above the selected row; rows are 15 pixels apart,
                // starting at y 30.
                drawBox(graphics, 0, 30 + 15 * this.selectedIndex - 2, MainCanvas.screenWidth, 9, 24741, true);
                for (int i = 0; i < this.languageChoices.length; ++i) {
                    // babbleLanguage is switched for each row so getString(0) yields that
                    // language's own name, then left on the selected language, so the soft key and
                    // later strings follow the highlight.
                    MainCanvas.babbleLanguage = (byte)this.languageChoices[i];
                    drawText(graphics, getString(0), MainCanvas.centerX, 30 + 15 * i, 17, 8);
                }
                MainCanvas.babbleLanguage = (byte)this.languageChoices[this.selectedIndex];
                // Label id 10 is fixed string 1. Because setSoftKeyLabels rebuilds only changed
                // ids, handleKey clears them to -1 on each move, so this call re-reads the label
                // in the newly highlighted language.
                this.setSoftKeyLabels(10, -1);
                break;
            }
            case 5: {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
                drawPulse(graphics);
                break;
            }
            case 4: {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
                drawPulse(graphics);
                if (TableScreen.titleImage != null && TableScreen.subtitleImage != null) {
                    // The title and subtitle images are centred together as one block with a
                    // 20-pixel gap.
                    final int n2 = TableScreen.titleImage.getHeight() + TableScreen.subtitleImage.getHeight() + 20;
                    final int n3 = (MainCanvas.screenHeight >> 1) - (n2 >> 1);
                    drawImage(graphics, TableScreen.titleImage, MainCanvas.centerX, n3, 17);
                    drawImage(graphics, TableScreen.subtitleImage, MainCanvas.centerX, n3 + imageHeight(TableScreen.titleImage) + 20, 17);
                    break;
                }
                break;
            }
            case 6: {
                this.gameTable.paint(graphics);
                break;
            }
            case 7: {
                // In game mode 1 with the profile overlay in state 5, the overlay replaces the
                // menu screen; the soft keys are drawn here only when the menu overlay is active,
                // and the return skips the drawing at the end.
                if (MainCanvas.gameMode == 1 && PlayerProfile.overlay.state == 5) {
                    PlayerProfile.overlay.paint(graphics);
                    if (MenuScreen.isOverlayActive()) {
                        this.drawHud(graphics);
                    }
                    return;
                }
                // A drawing error is printed instead of escaping paint.
                try {
                    this.menuScreen.paint(graphics);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 2: {
                setColor(graphics, 16777215);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (TableScreen.splashImage != null) {
                    drawImage(graphics, TableScreen.splashImage, MainCanvas.centerX, MainCanvas.centerY - (imageHeight(TableScreen.splashImage) >> 1), 17);
                    break;
                }
                break;
            }
            case 0: {
                setColor(graphics, 16777215);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (TableScreen.logoImage != null) {
                    drawImage(graphics, TableScreen.logoImage, MainCanvas.centerX, MainCanvas.centerY - (imageHeight(TableScreen.logoImage) >> 1), 17);
                    break;
                }
                break;
            }
        }
        // During play the menu screen owns the bottom line, unless MenuScreen reports an active
        // overlay.
        if (MainCanvas.state != 7 || MenuScreen.isOverlayActive()) {
            this.drawHud(graphics);
        }
    }

    /**
     * Left and right labels are also skipped when their text is empty; the centre one depends only
     * on its id.
     */
    private void drawHud(final Graphics graphics) {
        if (this.centerLabelId != -1) {
            drawSoftKey(graphics, this.centerLabel, false, true);
        }
        if (this.leftLabelId != -1 && this.leftLabel.length() > 0) {
            drawSoftKey(graphics, this.leftLabel, true, false);
        }
        if (this.rightLabelId != -1 && this.rightLabel.length() > 0) {
            drawSoftKey(graphics, this.rightLabel, false, false);
        }
    }

    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode);
    }

    /**
     * Normalizes a raw key before dispatch. Configured soft-key codes become '*' (42) or '#' (35),
     * while digits 48-57, '*', '#' and -8 pass through. Platform soft keys and the clear key are
     * mapped through FontRenderer, and any other code except -10 and 0 becomes a Canvas game
     * action such as UP (1), DOWN (6) or FIRE (8). A result of 0 is dropped.
     */
    private void handleKey(int gameAction) {
        if (MainCanvas.lskSet && gameAction == MainCanvas.lskCode) {
            gameAction = 42;
        }
        if (MainCanvas.rskSet && gameAction == MainCanvas.rskCode) {
            gameAction = 35;
        }
        if ((gameAction < 48 || gameAction > 57) && gameAction != 42 && gameAction != 35 && gameAction != -8) {
            if (FontRenderer.isLeftSoftKey(gameAction)) {
                gameAction = 42;
            }
            else if (FontRenderer.isRightSoftKey(gameAction)) {
                gameAction = 35;
            }
            else if (FontRenderer.clearKeyPressed()) {
                gameAction = -8;
            }
            else if (gameAction != -10 && gameAction != 0) {
                gameAction = this.getGameAction(gameAction);
            }
        }
        if (gameAction == 0) {
            return;
        }
        // Keys reach only states 1, 6, 7 and 13; all others, including the loading state 5, ignore
        // them.
        switch (MainCanvas.state) {
            case 1: {
                if (gameAction != 8 && gameAction != 42) {
                    if (gameAction != 1 && gameAction != 6) {
                        break;
                    }
                    // With three languages, UP from row 0 wraps to row 2, and DOWN from row 2
                    // wraps to row 0.
                    this.selectedIndex += ((gameAction == 1) ? -1 : 1);
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.languageChoices.length - 1;
                    }
                    else if (this.selectedIndex > this.languageChoices.length - 1) {
                        this.selectedIndex = 0;
                    }
                    this.setSoftKeyLabels(-1, -1);
                    return;
                }
                this.setSoftKeyLabels(-1, -1);
                this.startLanguage(this.selectedIndex);
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                this.gameTable.handleKey(gameAction);
                return;
            }
            case 7: {
                if (this.menuPending) {
                    return;
                }
                // Same overlay check as renderState, so keys go to whatever is being drawn.
                if (MainCanvas.gameMode == 1 && PlayerProfile.overlay.state == 5) {
                    PlayerProfile.overlay.handleKey(gameAction);
                    return;
                }
                this.tableScreen.handleGameKey(gameAction);
                return;
            }
            case 13: {
                switch (gameAction) {
                    case 8:
                    case 42: {
                        // The sound choice is saved to the profile before loading starts in state
                        // 3.
                        PlayerProfile.getInstance().soundEnabled = true;
                        this.playerProfile.save();
                        MainCanvas.state = 3;
                        this.setSoftKeyLabels(-1, -1);
                        return;
                    }
                    case 35: {
                        PlayerProfile.getInstance().soundEnabled = false;
                        this.playerProfile.save();
                        MainCanvas.state = 3;
                        this.setSoftKeyLabels(-1, -1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * tableScreen exists only from loading step 1 until resetGame, so releases outside that span
     * are dropped.
     */
    public final void keyReleased(final int keyCode) {
        if (this.tableScreen != null) {
            this.tableScreen.handleKeyRelease(this.getGameAction(keyCode));
        }
    }

    // Loads the game one step per frame while the loading screen is shown.
    private void processMenu() {
        // One step runs per frame, so the loading text redraws between steps; drawTextBox
        // highlights by the same counter.
        switch (this.stepCounter) {
            case 0: {
                this.disposeTable();
                TableScreen.prepare();
                break;
            }
            case 1: {
                this.controller = new GameController(this);
                this.tableScreen = new TableScreen(this, this.controller);
                this.menuScreen = new MenuScreen(this);
                TableScreen.stepDelay = 5;
                break;
            }
            // Step 2 loads the cards and then falls through to also run loadStep(2); step 3 runs
            // loadStep(3).
            case 2: {
                TableScreen.loadCards();
            }
            case 3: {
                this.tableScreen.loadStep(this.stepCounter);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.menuScreen.handleAction(this.stepCounter);
                break;
            }
            case 9: {
                // An empty balance is refilled to 10000 before the profile is saved.
                if (this.playerProfile.chips <= 0L) {
                    this.playerProfile.chips = 10000L;
                }
                this.playerProfile.save();
                break;
            }
            case 11: {
                // Options 0-4 go back to their defaults, and option 5 keeps lastOption.
                for (int i = 0; i < 6; ++i) {
                    this.playerProfile.setOption(i, (i == 5) ? this.playerProfile.lastOption : PlayerProfile.optionDefaults[i]);
                }
                this.controller.setActive(true);
                // Step 10 does nothing; step 11 activates the controller and switches to play.
                MainCanvas.state = 7;
                break;
            }
            default: {
                break;
            }
        }
        ++this.stepCounter;
    }

    /**
     * Stops TableScreen activity and drops the controller, table and menu screens so processMenu
     * can build fresh ones; only the table screen gets dispose.
     */
    private void resetGame() {
        TableScreen.stopAll();
        if (this.menuScreen != null) {
            this.menuScreen = null;
        }
        if (this.tableScreen != null) {
            this.tableScreen.dispose();
            this.tableScreen = null;
        }
        if (this.controller != null) {
            this.controller = null;
        }
        TableScreen.cleanup();
    }

    /**
     * Releases the table's shared resources through TableScreen.releaseTable and drops gameTable;
     * state 5 rebuilds it when needed.
     */
    private void disposeTable() {
        if (this.gameTable != null) {
            TableScreen.releaseTable();
            this.gameTable = null;
        }
    }

    /**
     * Builds a new table and enters state 5, whose next update applies tableAction. n of 5 picks
     * action 5; otherwise game mode 0 gives 1 and mode 1 gives 3, and any other mode keeps the
     * previous action.
     */
    public final void startTableGame(final int n) {
        this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        this.gameTable.init();
        MainCanvas.state = 5;
        if (n == 5) {
            this.tableAction = 5;
            return;
        }
        switch (MainCanvas.gameMode) {
            case 0: {
                this.tableAction = 1;
                break;
            }
            case 1: {
                this.tableAction = 3;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws with a font from ResourceCache, one pixel higher than asked; it shares the class lock
     * with the other text methods.
     */
    public static synchronized void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontId) {
        final FontRenderer font = ResourceCache.fonts.get(fontId);
        font.drawString(graphics, text, x, y - 1, anchor);
    }

    public static synchronized void drawTextAt(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontId) {
        drawText(graphics, text, x, y, anchor, fontId);
    }

    public static synchronized void drawTextWide(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontId) {
        final FontRenderer font = ResourceCache.fonts.get(fontId);
        font.drawStringWidth(graphics, text, x, y - 1, 200000, anchor);
    }

    // With a negative height only the line count is returned; nothing is drawn.
    public static synchronized int drawWrappedText(final Graphics graphics, String text, final int x, final int y, final int anchor, final int fontId, final int width, final int height, final int firstLine) {
        final FontRenderer font = ResourceCache.fonts.get(fontId);
        MainCanvas.textBuffer = FontRenderer.encode(text);
        // textBuffer is static, and all text drawing goes through these synchronized methods on
        // the class lock, so it is not overwritten mid-call.
        final int lines = font.countLines(MainCanvas.textBuffer, width, false);
        if (height < 0) {
            return lines;
        }
        if (lines > 1) {
            MainCanvas.textBuffer = FontRenderer.encode(text);
        }
        // firstLine lines are skipped by starting that many line heights into the text: with
        // 10-pixel lines and firstLine 2, drawing starts 20 pixels in.
        final int startPixel = firstLine * font.lineHeight();
        final int drawn = font.drawLines(graphics, MainCanvas.textBuffer, x, y, width, height, startPixel, anchor);
        // The low 10 bits of drawLines' result, plus the skipped pixels, divided by the line
        // height give the line reached: with 10-pixel lines, 30 plus 20 returns 5.
        return ((drawn & 0x3FF) + startPixel) / font.lineHeight();
    }

    public static int measureText(final String text, final int fontId) {
        return ResourceCache.fonts.get(fontId).stringWidth(text);
    }

    private static void initFonts() {
        ResourceCache.init();
    }

    // A height of -1 makes drawWrappedText only count the lines for the width.
    public static int countTextLines(final String text, final int fontId, final int width) {
        return drawWrappedText(null, text, 0, 0, 20, fontId, width, -1, 0);
    }

    // Shortens large amounts with a K/M/B/T/Q suffix.
    public static String formatNumber(final long n, final int n2, final boolean b) {
        // Mode 3 starts shortening at 10000 and keeps a decimal only when one digit leads; other
        // modes start at 100000 and keep one decimal unless it is 0.
        final boolean b2 = n2 == 3;
        final int n3 = b2 ? 10000 : 100000;
        StringBuffer sb = null;
        if (n >= n3) {
            sb = new StringBuffer(String.valueOf(n));
            // n4 counts the groups of three digits and n5 the leading digits: 1234567 has 7
            // digits, so n4 is 2 and n5 is 1.
            int n4 = sb.length() / 3;
            int n5 = sb.length() % 3;
            boolean b3 = b2;
            // For 18 or more digits the suffix stops at Q, the extra groups join the leading
            // digits and decimals are dropped.
            if (n4 > MainCanvas.suffixLetters.length) {
                n5 += (n4 - MainCanvas.suffixLetters.length) * 3;
                n4 = MainCanvas.suffixLetters.length;
                b3 = true;
            }
            // A digit count divisible by three means a full leading group: 100000 gives n4 1 and
            // n5 3, so "100K".
            if (n5 == 0) {
                --n4;
                n5 = 3;
            }
            // When the first decimal is 0 the suffix overwrites the point: 100000 becomes
            // "100.000" and then "100K". Otherwise the decimal stays: 1234567 becomes "1.234567"
            // and then "1.2M".
            if (!b3 || n5 == 1) {
                sb.insert(n5, '.');
                if (sb.charAt(n5 + 1) != '0') {
                    n5 += 2;
                }
            }
            sb.setCharAt(n5, MainCanvas.suffixLetters[n4 - 1]);
            // StringBuffer.delete clamps the end index to the length, so 20 covers any long.
            sb.delete(n5 + 1, 20);
        }
        // b prefixes a dollar sign, also to unshortened values: 500 gives "$500".
        if (b) {
            if (sb == null) {
                sb = new StringBuffer(String.valueOf(n));
            }
            sb.insert(0, '$');
            return sb.toString();
        }
        if (sb == null) {
            return String.valueOf(n);
        }
        return sb.toString();
    }

    /**
     * Restores the previous colour afterwards, so callers' colour settings survive; fillRect does
     * the same.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        final int previous = graphics.getColor();
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(previous);
    }

    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        final int previous = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(previous);
    }

    /**
     * A rounded box is two overlapping fills, one inset a pixel on every side and one inset two
     * pixels horizontally at full height. The top and bottom rows are therefore one pixel shorter
     * at each end, and the outer columns stay empty.
     */
    public static void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final boolean rounded) {
        if (rounded) {
            fillRect(graphics, x + 1, y + 1, width - 2, height - 2, color);
            fillRect(graphics, x + 2, y, width - 4, height, color);
        }
        else {
            fillRect(graphics, x, y, width, height, color);
        }
    }

    /**
     * Sizes a centred 160-pixel dialog to the text wrapped at 148 pixels in font 0: 8 pixels per
     * line after the first plus 20, at least 90. Five lines give 4*8+20 = 52, raised to 90, and
     * fifteen give 132.
     */
    public static void drawMessage(final Graphics graphics, final String s, final int n, final byte b) {
        final int lines = drawWrappedText(graphics, s, MainCanvas.screenWidth - 148 >> 1, 10, 20, 0, 148, -1, 0) - 1;
        final int n2 = MainCanvas.centerY - lines * 8 / 2 + 2;
        int n3 = lines * 8 + 20;
        if (n3 < 90) {
            n3 = 90;
        }
        drawDialog(graphics, 160, n3, n, TableScreen.leftSelected, b);
        // Drawn after the dialog so the dialog's fill does not cover it.
        drawWrappedText(graphics, s, MainCanvas.centerX, n2, 17, 0, 148, 261, 0);
    }

    /**
     * Draws a black box centred on the screen with a white frame, thickened by two more frames one
     * pixel wider and one pixel taller. With b2 of 7 the buttons for n3 are drawn 15 pixels above
     * the bottom; otherwise only soft keys are set: 1 gives id 0 on the left, 2 gives 11 and 2,
     * and 0 gives 3 and 4.
     */
    public static void drawDialog(final Graphics graphics, final int n, final int n2, final int n3, final boolean b, final byte b2) {
        fillRect(graphics, MainCanvas.centerX - n / 2, MainCanvas.centerY - n2 / 2, n, n2, 0);
        drawFrame(graphics, MainCanvas.centerX - n / 2, MainCanvas.centerY - n2 / 2, n, n2, 16777215);
        drawFrame(graphics, MainCanvas.centerX - n / 2 - 1, MainCanvas.centerY - n2 / 2, n + 2, n2, 16777215);
        drawFrame(graphics, MainCanvas.centerX - n / 2, MainCanvas.centerY - n2 / 2 - 1, n, n2 + 2, 16777215);
        final int n4 = MainCanvas.centerY + n2 / 2 - 15;
        if (b2 == 7) {
            if (n3 == 1) {
                fillRect(graphics, MainCanvas.centerX - 30 + 1, n4 + 1, 58, 5, 24741);
                fillRect(graphics, MainCanvas.centerX - 30 + 1 + 1, n4, 56, 7, 24741);
                drawText(graphics, getString(73), MainCanvas.centerX, n4 + 1, 17, 5);
            }
            else if (n3 == 0) {
                // The two-choice bar shows strings 75 and 76, the same ones soft-key ids 3 and 4
                // show, and b picks the highlighted half.
                drawLabelBar(graphics, getString(75), getString(76), n4 - 3, b);
            }
            else if (n3 == 2) {
                drawLabelBar(graphics, getString(14), getString(2), n4 - 3, b);
            }
            return;
        }
        if (n3 == 1) {
            MainCanvas.instance.setSoftKeyLabels(0, -1);
            return;
        }
        if (n3 == 2) {
            MainCanvas.instance.setSoftKeyLabels(11, 2);
            return;
        }
        if (n3 == 0) {
            MainCanvas.instance.setSoftKeyLabels(3, 4);
        }
    }

    /**
     * Each half is as wide as the wider label plus 18 pixels, and the bar is 12 pixels tall.
     * Labels 30 and 22 pixels wide give halves of 48 and a 96-pixel frame starting 48 pixels left
     * of centre.
     */
    private static void drawLabelBar(final Graphics graphics, final String s, final String s2, final int n, final boolean b) {
        final int measureText = measureText(s, 0);
        int n2;
        if ((n2 = measureText(s2, 0)) <= measureText) {
            n2 = measureText;
        }
        final int n3 = n2 + 18;
        final int n4 = MainCanvas.centerX - n3;
        drawFrame(graphics, n4, n, n3 << 1, 12, 24741);
        // Zero-size rectangles draw a single pixel each in colour 0, over the four corners of the
        // frame.
        drawFrame(graphics, n4, n, 0, 0, 0);
        drawFrame(graphics, n4 + (n3 << 1), n, 0, 0, 0);
        drawFrame(graphics, n4, n + 12, 0, 0, 0);
        drawFrame(graphics, n4 + (n3 << 1), n + 12, 0, 0, 0);
        // b highlights the left half, otherwise the right half.
        fillRect(graphics, b ? n4 + 2 : MainCanvas.centerX + 1, n + 2, n3 - 2, 9, 24741);
        drawText(graphics, s, n4 + n3 / 2, n + 4, 17, 0);
        drawText(graphics, s2, MainCanvas.centerX + n3 / 2, n + 4, 17, 0);
    }

    // Draws a triangle from one-pixel strips; 0 and 1 are built from rows, 2 and 3 from columns.
    public static void drawPattern(final Graphics graphics, final int n, final int n2, final int n3, final byte b, final int n4) {
        int n11 = 0;
        // n and n2 place the shape, with x shifted left by one; n3 is its size, b the direction
        // and n4 the colour.
        final int n12 = n - 1;
        final int n13 = n2;
        // Even sizes go up by one so the shape has a single middle strip.
        final int n14 = n3 % 2 == 0 ? n3 + 1 : n3;
        switch (b) {
            case 0:
            case 1: {
                // Traced for size 3: five strips with lengths 1, 2, 3, 2, 1. Direction 0 keeps the
                // right ends at x-1+3, so the tip points left; direction 1 keeps the left ends at
                // x-1, so it points right.
                final int n15 = n14 + 2;
                for (int i = 0; i < n15; ++i) {
                    int x;
                    int y;
                    if (b == 0) {
                        if (i <= n15 >> 1) {
                            x = n12 + n14 - i;
                            y = n13 + i;
                            ++n11;
                        }
                        else {
                            --n11;
                            x = n12 + n14 - (n11 - 1);
                            y = n13 + i;
                        }
                    }
                    else if (i <= n15 >> 1) {
                        x = n12;
                        y = n13 + i;
                        ++n11;
                    }
                    else {
                        x = n12;
                        y = n13 + i;
                        --n11;
                    }
                    fillRect(graphics, x, y, n11, 1, n4);
                }
                break;
            }
            case 2:
            case 3: {
                final int n15 = n14 + 2;
                for (int i = 0; i < n15; ++i) {
                    int x;
                    int y;
                    // Direction 2 aligns the column bottoms at y plus the size, pointing up;
                    // direction 3 hangs the columns from y+2, pointing down.
                    if (b == 2) {
                        if (i <= n15 >> 1) {
                            x = n12 + i;
                            y = n13 + n14 - i;
                            ++n11;
                        }
                        else {
                            --n11;
                            x = n12 + i;
                            y = n13 + n14 - (n11 - 1);
                        }
                    }
                    else if (i <= n15 >> 1) {
                        x = n12 + i;
                        y = n13 + 2;
                        ++n11;
                    }
                    else {
                        x = n12 + i;
                        y = n13 + 2;
                        --n11;
                    }
                    fillRect(graphics, x, y, 1, n11, n4);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The label carries the '*' prefix that left soft keys use, in a box thirdWidth wide and 8
     * pixels tall.
     */
    public static void drawHeaderBar(final Graphics graphics, final int y, final int color, final int fontId) {
        fillRect(graphics, 0, y, MainCanvas.thirdWidth, 8, color);
        drawText(graphics, "* " + getString(73), MainCanvas.thirdWidth >> 1, y + 1, 17, fontId);
    }

    /**
     * Fits a label into a black 8-pixel box on the bottom row, at least thirdWidth wide in font 8.
     * If font 8 is too wide, font 0 is measured instead and the box takes that width, or that
     * width plus 2 when it still exceeds thirdWidth. b2 centres the box, b puts it at the left
     * edge, and otherwise it sits flush right.
     */
    private static void drawSoftKey(final Graphics g, final String s, final boolean b, final boolean b2) {
        int n = 8;
        int measureText;
        if ((measureText = measureText(s, 8)) < MainCanvas.thirdWidth) {
            measureText = MainCanvas.thirdWidth;
        }
        if (measureText > MainCanvas.thirdWidth) {
            n = 0;
            measureText = measureText(s, 0);
        }
        final int measureText2;
        if ((measureText2 = measureText(s, n)) > MainCanvas.thirdWidth) {
            measureText = measureText2 + 2;
        }
        int n2;
        if (b2) {
            n2 = MainCanvas.centerX - measureText / 2;
        }
        else if (b) {
            n2 = 0;
        }
        else {
            n2 = MainCanvas.screenWidth - measureText;
        }
        final int n4 = MainCanvas.screenHeight - 8;
        fillRect(g, n2, n4, measureText, 8, 0);
        drawText(g, s, n2 + measureText / 2, n4 + 2, 17, n);
    }

    // The text is split into four parts; the part matching the step is highlighted.
    private static void drawTextBox(final Graphics graphics, final String s, final int n) {
        // Soft keys are cleared even when no Graphics is given.
        MainCanvas.instance.setSoftKeyLabels(-1, -1);
        if (graphics == null) {
            return;
        }
        // Only text 83 clears the whole screen to black first; any other text is drawn over what
        // is already there.
        if (s.compareTo(getString(83)) == 0) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            setColor(graphics, 0);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        final int n2;
        // A 12-pixel band with white lines above and below sits just above the centre, and the
        // text goes 3 pixels below the band's top.
        final int n3 = (n2 = MainCanvas.centerY - 1) + 4;
        setColor(graphics, 16777215);
        graphics.fillRect(0, n2, MainCanvas.screenWidth, 1);
        graphics.fillRect(0, n2 + 12 + 1, MainCanvas.screenWidth, 1);
        setColor(graphics, 13144);
        graphics.fillRect(0, n2 + 1, MainCanvas.screenWidth, 12);
        // For a 10-character text the quarter is (10+1)/4 = 2, so the parts are 0-2, 2-4, 4-6 and
        // 6 to the end; the last part takes any remainder.
        final int n5 = (s.length() + ((s.length() / 2 == 0) ? 0 : 1)) / 4;
        // The first two parts are right-anchored (24) and the last two left-anchored (20) around
        // the centre, each outer part offset by its neighbour's width so all four sit side by
        // side; step % 4 picks the one drawn in font 5 instead of 7.
        drawText(graphics, s.substring(0, n5), MainCanvas.centerX - measureText(s.substring(n5, n5 * 2), 0) - 2, n3, 24, (n % 4 == 0) ? 5 : 7);
        drawText(graphics, s.substring(n5, n5 * 2), MainCanvas.centerX - 1, n3, 24, (n % 4 == 1) ? 5 : 7);
        drawText(graphics, s.substring(n5 * 2, n5 * 3), MainCanvas.centerX + 1, n3, 20, (n % 4 == 2) ? 5 : 7);
        drawText(graphics, s.substring(n5 * 3), MainCanvas.centerX + measureText(s.substring(n5 * 2, n5 * 3), 0) + 2, n3, 20, (n % 4 == 3) ? 5 : 7);
    }

    /**
     * Drawn only when bg.png exists and pulseTable and the pulse image are present. The strips
     * start fully off the left edge (x -90 to -10 at step 0) and move 20 pixels right per frame,
     * covering 10 to 100 at step 5. After step 40, at x 710, the counter wraps to 0. The pulse
     * image goes on top at the left edge, centred vertically, with the strips matching its height.
     */
    public static void drawPulse(final Graphics graphics) {
        if (!MainCanvas.backgroundLoaded || MainCanvas.pulseTable == null || TableScreen.pulseImage == null) {
            return;
        }
        final int n = MainCanvas.pulseColors.length * 10;
        final int imageHeight = imageHeight(TableScreen.pulseImage);
        final int n2 = MainCanvas.screenHeight - imageHeight >> 1;
        final int n3 = n - MainCanvas.pulseStep++ * 20;
        for (int i = 0; i < MainCanvas.pulseColors.length; ++i) {
            fillRect(graphics, i * 10 - n3, n2, 10, imageHeight, MainCanvas.pulseColors[i]);
        }
        if (MainCanvas.pulseStep > 40) {
            MainCanvas.pulseStep = 0;
        }
        drawImage(graphics, TableScreen.pulseImage, 0, n2, 20);
    }

    public static void showSplash() {
        MainCanvas.instance.soundPlayer.play(11);
    }

    public static void playSound(final int id) {
        if (MainCanvas.instance.soundPlayer != null) {
            MainCanvas.instance.soundPlayer.play(id);
        }
    }

    /**
     * Keeps one record per store: a store that already has records is deleted and recreated before
     * the write, so the data becomes record 1 of a fresh store, which loadRecord reads.
     */
    public static void saveRecord(final String name, final byte[] data) throws Exception {
        RecordStore recordStore;
        if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
        }
        // The store is closed even when the write fails, or it stays open and the next save
        // cannot delete it.
        try {
            recordStore.addRecord(data, 0, data.length);
        }
        finally {
            recordStore.closeRecordStore();
        }
    }

    /**
     * Opening with false does not create a store; a missing or unreadable store gives null.
     */
    public static byte[] loadRecord(final String name) throws Exception {
        byte[] data = null;
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(name, false)) != null) {
                data = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return data;
    }

    /**
     * Reads, for language n, the buy link, label, info texts and HO-LSK/HO-RSK key codes. Demo
     * mode is on only when HO-Demo equals a fixed string, ignoring case. In demo mode the buy and
     * exit entries follow HO-BuySetup but are both turned off when there is no link. Otherwise a
     * link turns both on, and without one only the menu entry follows HO-BuySetup.
     */
    private void loadDemoSettings(final int n) {
        MainCanvas.menuBuy = false;
        MainCanvas.menuExit = false;
        MainCanvas.demoUrl = this.getUrl(n);
        int compareTo = -1;
        MainCanvas.noExitRequest = "true".equals(this.midlet.getAppProperty("HO-Platform-Request-No-Exit"));
        final String s = "4e7100babe";
        final String appProperty;
        if ((appProperty = ((MIDlet) this.midlet).getAppProperty("HO-Demo")) != null) {
            compareTo = appProperty.toLowerCase().compareTo(s.toLowerCase());
        }
        MainCanvas.demoMode = (compareTo == 0);
        MainCanvas.demoLoaded = true;
        // Defaults from strings 160 and 161; outside demo mode, HO-DEMOINFO-<code> and
        // HO-DEMOINFOLIVE-<code> replace them when set, with the two characters backslash and n
        // turned into line breaks.
        MainCanvas.demoInfo = getString(160);
        MainCanvas.demoInfoLive = getString(161);
        if (MainCanvas.demoMode) {
            MainCanvas.demoLabel = this.getLabel(n, 163);
            MainCanvas.menuBuy = this.hasBuyMenu(true);
            MainCanvas.menuExit = this.hasBuyMenu(false);
        }
        else {
            MainCanvas.demoLabel = this.getLabel(n, 157);
            boolean buyOnExit;
            if (MainCanvas.demoUrl != null) {
                MainCanvas.menuBuy = true;
                buyOnExit = true;
            }
            else {
                MainCanvas.menuBuy = this.hasBuyMenu(true);
                buyOnExit = false;
            }
            MainCanvas.menuExit = buyOnExit;
            final String s2 = new StringBuffer().append("HO-DEMOINFO-").append(MainCanvas.languageCodes[n]).toString();
            final String appProperty2;
            if ((appProperty2 = this.midlet.getAppProperty(s2)) != null && appProperty2.length() > 0) {
                MainCanvas.demoInfo = replaceAll(appProperty2, "\\n", "\n");
            }
            final String s3 = new StringBuffer().append("HO-DEMOINFOLIVE-").append(MainCanvas.languageCodes[n]).toString();
            final String appProperty3;
            if ((appProperty3 = this.midlet.getAppProperty(s3)) != null && appProperty3.length() > 0) {
                MainCanvas.demoInfoLive = replaceAll(appProperty3, "\\n", "\n");
            }
        }
        if (MainCanvas.demoMode && MainCanvas.demoUrl == null) {
            MainCanvas.menuBuy = false;
            MainCanvas.menuExit = false;
        }
        lskProperty = this.midlet.getAppProperty("HO-LSK");
        rskProperty = this.midlet.getAppProperty("HO-RSK");
        if (lskProperty != null) {
            // parseInt throws on a non-numeric value; lskSet makes handleKey treat this code as
            // the left soft key.
            MainCanvas.lskCode = Integer.parseInt(lskProperty);
            MainCanvas.lskSet = true;
        }
        if (rskProperty != null) {
            MainCanvas.rskCode = Integer.parseInt(rskProperty);
            MainCanvas.rskSet = true;
        }
    }

    /**
     * Replaces every occurrence; searching resumes after the inserted text, so a replacement that
     * contains the search string is not rescanned.
     */
    private static String replaceAll(String s, final String s2, final String s3) {
        for (int indexOf = s.indexOf(s2); indexOf != -1; indexOf = s.indexOf(s2, indexOf + s3.length())) {
            s = new StringBuffer().append(s.substring(0, indexOf)).append(s3).append(s.substring(indexOf + s2.length())).toString();
        }
        return s;
    }

    /**
     * Returns HO-URL-<code>, or null when it is unset or empty; with usedEnUs, en-GB looks up
     * en-US instead.
     */
    private String getUrl(final int n) {
        String string = MainCanvas.languageCodes[n];
        if (MainCanvas.usedEnUs && string.compareTo("en-GB") == 0) {
            string = "en-US";
        }
        final String s = new StringBuffer().append("HO-URL-").append(string).toString();
        String appProperty;
        if ((appProperty = this.midlet.getAppProperty(s)) == null || appProperty.length() == 0) {
            appProperty = null;
        }
        return appProperty;
    }

    // Uses the label from the application properties, decoding \\uXXXX escapes.
    private String getLabel(final int n, final int n2) {
        final String s = new StringBuffer().append("HO-Label-").append(MainCanvas.languageCodes[n]).toString();
        String appProperty;
        if ((appProperty = this.midlet.getAppProperty(s)) == null || appProperty.length() == 0) {
            // Falls back to string n2 when the property is missing or empty.
            appProperty = getString(n2);
        }
        else if (appProperty.indexOf("\\u") >= 0) {
            final StringBuffer sb = new StringBuffer(appProperty);
            int index = 0;
            final char[] dst = new char[4];
            do {
                if (sb.charAt(index++) == '\\' && sb.charAt(index) == 'u') {
                    sb.getChars(index + 1, index + 5, dst, 0);
                    sb.setCharAt(index - 1, (char)Integer.parseInt(new String(dst), 16));
                    sb.delete(index, index + 5);
                }
            } while (index < sb.length());
            appProperty = sb.toString();
        }
        return appProperty;
    }

    /**
     * Substring test on HO-BuySetup: true asks for "menu" and false for "exit", so a value such as
     * "menu,exit" enables both.
     */
    private boolean hasBuyMenu(final boolean b) {
        final String appProperty;
        if ((appProperty = this.midlet.getAppProperty("HO-BuySetup")) == null || appProperty.length() == 0) {
            return false;
        }
        if (b) {
            if (appProperty.indexOf("menu") > -1) {
                return true;
            }
        }
        else if (appProperty.indexOf("exit") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Maps soft-key ids to strings; ids without a case, including -1, give a single space.
     */
    private static String getActionName(final int n) {
        String s = " ";
        switch (n) {
            case 0: {
                s = getString(73);
                break;
            }
            case 1: {
                s = getString(77);
                break;
            }
            case 2: {
                s = getString(2);
                break;
            }
            case 3: {
                s = getString(75);
                break;
            }
            case 4: {
                s = getString(76);
                break;
            }
            case 12: {
                s = readBabbleString(163);
                break;
            }
            case 13: {
                s = getString(78);
                break;
            }
            case 10: {
                s = getString(1);
                break;
            }
            case 11: {
                s = getString(14);
                break;
            }
        }
        return s;
    }

    /**
     * Rebuilds only a side whose id changed, so a label keeps its text while its id stays the same
     * even if babbleLanguage changes. Left labels get a "* " prefix and right ones "# ", matching
     * the keys handleKey maps them to; the centre id is cleared on every call.
     */
    public final void setSoftKeyLabels(final int leftId, final int rightId) {
        this.centerLabelId = -1;
        final boolean rightChanged = this.rightLabelId != rightId;
        final boolean leftChanged = this.leftLabelId != leftId;
        String rightText = "";
        String leftText = "";
        if (rightChanged) {
            rightText = getActionName(rightId);
        }
        if (leftChanged) {
            leftText = getActionName(leftId);
        }
        if (leftId != -1 && leftText.length() > 0) {
            leftText = new StringBuffer().append("* ").append(leftText).toString();
        }
        if (rightId != -1 && rightText.length() > 0) {
            rightText = new StringBuffer().append("# ").append(rightText).toString();
        }
        if (leftChanged) {
            this.leftLabelId = leftId;
            this.leftLabel = leftText;
        }
        if (rightChanged) {
            this.rightLabelId = rightId;
            this.rightLabel = rightText;
        }
    }

    public static String getString(final int id) {
        return readBabbleString(id);
    }

    // Returns the exact match, or a language match with 0x8000 set, or -1.
    private static int findLocaleIndex(String s) {
        int n = -1;
        try {
            if (s == null) {
                // A null argument falls back to the device locale property; if reading it fails,
                // no locale is known and -1 is returned.
                s = System.getProperty("microedition.locale");
            }
        }
        catch (Exception ex) {
            s = null;
        }
        if (s != null) {
            for (int i = 0; i < MainCanvas.languageCodes.length; ++i) {
                if (MainCanvas.languageCodes[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
                    n = i;
                    break;
                }
            }
            if (n == -1) {
                for (int j = 0; j < MainCanvas.languageCodes.length; ++j) {
                    // "fr-CA" has no exact match, but its first two letters match fr-FR, giving 1
                    // | 0x8000.
                    if (MainCanvas.languageCodes[j].toLowerCase().substring(0, 2).compareTo(s.toLowerCase().substring(0, 2)) == 0) {
                        return j | 0x8000;
                    }
                }
                return n;
            }
            return n;
        }
        return n;
    }

    /**
     * Reads the string table from the resource s + "." + code, such as "/language.fr-FR": a 4-byte
     * length, then that many bytes into babbleData. A negative localeIndex is resolved from s2 or
     * the device locale, falling back to 0, en-GB.
     */
    private static void loadBabble(final String s, final String s2, int localeIndex) {
        InputStream resourceAsStream = null;
        try {
            if (localeIndex < 0 && (localeIndex = findLocaleIndex(s2)) == -1) {
                localeIndex = 0;
            }
            // Masking clears the partial-match flag that findLocaleIndex may set.
            MainCanvas.babbleLanguage = (byte)(localeIndex & 0x7FFF);
            resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(s).append(".").append(MainCanvas.languageCodes[MainCanvas.babbleLanguage]).toString());
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int int1 = dataInputStream.readInt();
            MainCanvas.babbleData = new byte[int1];
            int n = 0;
            // read may return fewer bytes than asked, so it loops until the whole table is in.
            while ((n += dataInputStream.read(MainCanvas.babbleData, n, int1 - n)) < int1) {}
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer().append("ERROR: Couldn't load babble file.").append(ex).toString());
        }
        finally {
            // The resource stream is closed whether the table was read or not.
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (IOException ex) {}
        }
        // Rebuilt after every load; readBabbleString rewinds this stream before each lookup.
        MainCanvas.babbleStream = new DataInputStream(new ByteArrayInputStream(MainCanvas.babbleData));
    }

    // Ids 0-2 are built in; the rest are found through an offset table at the start of the data.
    public static String readBabbleString(int id) {
        try {
            if (id <= 2) {
                return MainCanvas.fixedStrings[id][MainCanvas.babbleLanguage];
            }
            id -= 3;
            // Without a mark, reset returns to the start of the byte array.
            MainCanvas.babbleStream.reset();
            // Each id has a 4-byte offset entry, so id 5 becomes 2 and its entry is 8 bytes in.
            // The offset read there is skipped from just after the entry, then 2 more bytes, and
            // readUTF reads a length-prefixed string.
            MainCanvas.babbleStream.skip(id << 2);
            MainCanvas.babbleStream.skip(MainCanvas.babbleStream.readInt());
            MainCanvas.babbleStream.skip(2L);
            return MainCanvas.babbleStream.readUTF();
        }
        catch (IOException ex) {
            // The printed id is already reduced by 3, and null is returned.
            System.out.println(new StringBuffer().append("Couldn't find word ").append(id).append(" ").append(ex).toString());
            return null;
        }
    }
}
