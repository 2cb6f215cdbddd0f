/*
 * Paints one frame of the card-table screen and keeps the per-frame counters that animate it.
 * paint draws the scrolling background and title image, the footer and title bar, the seats with
 * their cards, chips and speech boxes, the community cards, the option box, a sliding toast
 * message and any overlay menu. Game data comes from the TableScreen bound by handleAction(4),
 * which must run before paint, and from TableScreen's static flags; this class writes several of
 * those flags back (locked, sliding, menuOpen, dealingCards, bubbleSlot). Most counters
 * (flipFrames, hoverFrames, slideStep, dealCount, messageTimer, pressIndex) advance by one per
 * painted frame and only while TableScreen.isAnimating() is false. startNewGame computes the
 * layout sizes that every later paint relies on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the table screen and holds the HUD state.
 */
public final class MenuScreen {
    /**
     * Cleared by setPaused(true). Without it, a dealt community card lands on the first frame
     * instead of sliding in from the screen edge.
     */
    private static boolean animateDeal = true;
    /**
     * Cleared by setPaused(true). Without it, paintSpeechBox draws the full box every frame
     * instead of the shrinking and flickering frames.
     */
    private static boolean animateBubbles = true;
    /**
     * Can only become true when MainCanvas.gameMode is 2, because setPaused forces false
     * otherwise. While set, a scroll step is half of handWidth, the toast timer starts at 7, and
     * the toast starts centred.
     */
    public static boolean paused = false;
    public PlayerProfile settings = PlayerProfile.getInstance();
    public MainCanvas app;
    public TableScreen gameState;
    public TableScreen playerHand;
    public TableScreen menu;
    /**
     * While true, paintSeat skips the bet labels. paintToast clears it when a message finishes.
     */
    public static boolean hintShown = false;
    /**
     * Equals topLineY after startNewGame. It is the bottom edge of the table region, and the
     * drawing helpers reset the clip to (0, 0, screenWidth, areaHeight - 1).
     */
    public static int areaHeight;
    /**
     * Width of the table background image, or the screen width when there is none. moveScroll
     * derives its scroll step from it.
     */
    public static int handWidth = 0;
    /**
     * Equals screenWidth minus handWidth, which is the lowest value scrollPosition may take. It is
     * negative when the background is wider than the screen.
     */
    public static int scrollMinX = 0;
    private static int topLineY;
    private static int titleY;
    public static int titleWidth;
    public static int backgroundHeight;
    public static int panelHeight;
    /**
     * Frame threshold recomputed by updateState on every paint. It compares against pressIndex in
     * computeTouchState, hoverFrames in paintHand and flipFrames in paintSpeechBox.
     */
    public static byte stepDelay = 11;
    /**
     * Row of the character frame table in paintCharacter, set by actionLabel from the seat's last
     * action.
     */
    public static int expressionRow = 0;
    /**
     * Copy of playerHand.bettingRound taken by updateState. It stays -1 until startNewGame sets it
     * to 0.
     */
    public int phase = -1;
    /**
     * Frames left for the toast. showMessage sets it to 10 (7 when paused), and paintToast counts
     * it down and derives the strip colour from it.
     */
    public int messageTimer;
    /**
     * Kept equal to scrollPosition minus handWidth: startNewGame sets both that way, moveScroll
     * moves both by the same step, and both of its clamps restore the relation. Seat positions add
     * dragOffset.
     */
    public int dragOffset = 0;
    /**
     * Right edge of the background image. The mirrored or overlay half starts there, so the table
     * spans twice handWidth.
     */
    public int scrollPosition = 0;
    /**
     * Frame counter shared by several steps. setPendingState adds 1 to it while the touch state is
     * 2 and resets it to -1 when it reaches stepDelay. paintHand turns it into the gap between
     * face-down cards.
     */
    public byte pressIndex;
    /**
     * Seat being highlighted, or -1 for none. paintTopBar copies gameState.selectedIndex into it,
     * except while the hand is being revealed in stage 4.
     */
    public byte focusIndex;
    /**
     * Result of the last computeTouchState call (0 busy, 1 step done, 2 counting), read by
     * isStepComplete.
     */
    public byte lastTouchState;
    /**
     * Number of community cards that have finished sliding in, from 0 up to the count paintScores
     * asks for.
     */
    public byte dealCount = 0;
    /**
     * The three option lines. A non-empty third line tells buildStatusLines they are current;
     * paintMessages empties all three so they are rebuilt for the next decision.
     */
    public String[] statusLines = new String[] { "", "", "" };
    /**
     * paintCardFace overwrites cardWidth and cardHeight on every call with the face size plus a
     * 2-pixel border. The defaults 22 by 31 match the full-size 20 by 29 face.
     */
    public int cardWidth = 0;
    public int cardHeight = 0;
    /**
     * Width kept free at the right of the option box for the player's two hole cards.
     * paintSelection sets it and paintStatusBox shifts its right edge by it.
     */
    public int sideSpace = 0;
    public String labelText = new String();
    /**
     * Font for labelText. actionLabel picks 10 when the text fits under 79 pixels and 3 otherwise.
     */
    public int labelFont = 3;
    /**
     * Pixels the sliding community card has travelled. It grows by 10 per frame and is reset to 0
     * when the card lands.
     */
    public int slideDelta = 0;
    public int drawX = 0;
    public int drawY = 0;
    /**
     * The focused seat's bet is added here while its bubble is on frame 0. The chip slide toward
     * the pot only runs while it is above zero, and it is reset to 0 when the slide ends.
     */
    public int pot = 0;
    public boolean chipsMoving = false;
    /**
     * Per-step x and y movement of the chips, a third of their distance to the pot point.
     * slideStep counts steps from 0 to 10.
     */
    public int slideStepX = 0;
    public int slideStepY = 0;
    public int slideStep = 0;
    /**
     * Colour of the chip mark for the highest digit group. digitColorAlt is the colour for the
     * next lower group, or -1 when there is only one group.
     */
    public int digitColor = -1;
    public int digitColorAlt = -1;
    /**
     * Indexed by the number of three-digit groups in a chip amount minus one.
     */
    public int[] chipColors = { 16777215, 7196662, 3716425, 16765440, 16225308, 11035560, 15538979, 9803157, 0 };
    /**
     * Number of seats in orderedIndices. startNewGame sets it to 1 so that entry 0 can hold the
     * player's seat, where the card reveal begins.
     */
    public int activeCount = 0;
    /**
     * Seats in reveal order during stage 4. initRanking re-sorts them by place for the ranking
     * list.
     */
    public int[] orderedIndices = { -1, -1, -1, -1, -1, -1 };
    /**
     * Where each seat's two hole cards sit in stage 4. paintInfoBox records it without dragOffset,
     * so that paintHand can add the current scroll.
     */
    public int[] cardScreenX = new int[6];
    public int[] cardScreenY = new int[6];
    /**
     * Gap between a seat's two face-down cards. It grows with pressIndex up to cardWidth + 3 and,
     * on reaching that width, starts the reveal.
     */
    public int stackOffset = 0;
    /**
     * Seat whose cards are being turned over, or -1 before the reveal. hoverFrames counts that
     * seat's frames: the first card shows after 3, the second after 5, and the next seat is picked
     * after stepDelay.
     */
    public int focusSlot = -1;
    public int hoverFrames = -1;
    public boolean handRevealed = false;
    /**
     * Seats whose hole cards have been turned. paintCardFace and isHighlightedCard only show a
     * seat's faces or highlights once it is set.
     */
    public boolean[] faceUp = new boolean[6];
    /**
     * 0 until initRanking has sorted the seats, then 1. paintRanking shows its second page once
     * the value exceeds 12.
     */
    public int initPhase = 0;
    /**
     * Number of best-hand cards isHighlightedCard checks, counted from card 4 downward.
     * handDescription sets it to 5.
     */
    public int checkDepth = 0;
    /**
     * Speech-bubble frame per seat, from 0 to 9. A value of -1 marks a bubble that has just
     * finished, and the next paintSpeechBox turns it back to 0 and clears bubbleSlot.
     */
    public int[] flipFrames = new int[6];
    /**
     * Text of the sliding message, or null when no message is shown.
     */
    public String toastText = new String();
    /**
     * Recomputed per seat by paintSeat. It is true only for the focused seat while nothing is
     * moving or open.
     */
    public boolean cardActive;
    public boolean showBanner;
    public boolean draggingRight;
    public boolean draggingLeft;
    public boolean atStart;
    public boolean atEnd;
    /**
     * The three tables below hold 12 columns per layer, two per seat (column 2 * seat for a left
     * seat, 2 * seat + 1 otherwise). cardOffset reads horizontal offsets from cardOffsets and
     * vertical offsets from slotOffsets.
     */
    public static final short[] cardOffsets;
    private static final short[] altCardOffsets;
    public static final short[] slotOffsets;
    public int dialogWidth = 0;
    public int rowHeight = 0;
    /**
     * Rows on one ranking page: 6 on screens taller than 160 pixels, 4 on others.
     */
    public static int maxVisibleRows = (MainCanvas.screenHeight > 160) ? 6 : 4;
    /**
     * Shared by every instance and built once by initMenuLabels. The four arrays after it run
     * parallel to its entries: enabled, arrow-highlight and kind.
     */
    public static String[] menuLabels;
    public boolean[] menuEnabled = { false, false, true, true };
    public boolean[] menuVisible = { true, true, false, false };
    public int[] menuIcons = { 3, 4, 7, 5 };
    public String[] listItems;
    public boolean[] listEnabled;
    public boolean[] listHighlight;
    public int[] listKinds;
    public boolean[] listChecked;
    /**
     * Horizontal centre of the toast text. It starts at the right edge or the centre and moves
     * left by centerX / 2 per frame outside the hold window.
     */
    public int messageX = 0;
    private static String topLabel;
    private static String middleLabel;
    private static String bottomLabel;
    private static String starLabel;

    static {
        // 72 entries: six layers of 12 columns. Layer 0 is the seat's base point, and layers 1 to
        // 5 are offsets from it.
        cardOffsets = new short[] {
            0, 6, 18, 23, 152, 170,
            323, 310, 466, 453, 476, 474,
            60, 53, 59, 51, 41, 20,
            -10, -15, -60, -37, -58, -54,
            110, 105, 44, 51, 25, 20,
            2, 0, -41, -25, -89, -81,
            63, 62, 82, 70, -2, -2,
            -58, 5, -92, -68, -69, -57,
            0, -5, -17, -23, -46, -46,
            47, 49, 12, 25, 2, 4,
            79, 66, 70, 64, 30, 21,
            -30, -30, -72, -55, -74, -68
        };
        // A single row of 12 columns. cardOffset uses it to replace layer 0's slotOffsets value in
        // its vertical correction.
        altCardOffsets = new short[] {
            199, 197, 98, 99, 69, 76,
            66, 76, 98, 100, 197, 192
        };
        // Vertical counterpart of cardOffsets, with the same six-layer by 12-column layout.
        slotOffsets = new short[] {
            298, 294, 123, 118, 99, 110,
            96, 109, 122, 119, 299, 298,
            14, 16, 16, 18, 28, 21,
            32, 28, 27, 30, 11, 21,
            29, 38, 51, 43, 49, 42,
            52, 47, 56, 50, 32, 41,
            5, 10, 15, 16, 43, 35,
            46, 36, 21, 22, 2, 9,
            55, 55, 13, 7, 6, -2,
            7, -2, 17, 14, 52, 60,
            10, 5, 37, 36, 47, 43,
            48, 41, 40, 28, 2, 12
        };
    }

    /**
     * Builds a numbered line, for example 1 and string 79 give "1. " followed by that text.
     */
    private static String formatMenuLine(int no, int stringId) {
        return new StringBuffer().append(String.valueOf(no)).append(". ").append(MainCanvas.getString(stringId)).toString();
    }

    private static void initMenuLabels() {
        // The labels are static, so the null test builds them only for the first instance.
        if (menuLabels == null) {
            menuLabels = new String[4];
            menuLabels[0] = formatMenuLine(1, 79);
            menuLabels[1] = formatMenuLine(2, 48);
            menuLabels[2] = formatMenuLine(3, 64);
            menuLabels[3] = formatMenuLine(4, 15);
        }
    }

    public MenuScreen(MainCanvas app) {
        this.app = app;
        // gameState and playerHand stay null here. handleAction(4) must bind them before paint is
        // called.
        menu = MainCanvas.pulseTable;
        initMenuLabels();
    }

    public final void handleAction(int action) {
        // Action 4 binds the table and its current hand. 5 saves the profile unless gameMode is 2.
        // 6 resets the screen. 7 closes the menu and unpauses. 8 picks the phase message. Other
        // values do nothing.
        switch (action) {
        case 4:
            gameState = app.tableScreen;
            playerHand = gameState.currentHand;
            menu.refresh();
            return;
        case 5:
            if (MainCanvas.gameMode != 2) {
                PlayerProfile.saveProfile();
                return;
            }
            break;
        case 6:
            startNewGame();
            return;
        case 7:
            TableScreen.menuOpen = false;
            setPaused(false);
            return;
        case 8:
            handleConfirm();
            break;
        default:
            break;
        }
    }

    /**
     * Order matters. paintTopBar runs moveScroll(1) to choose a scroll direction, the middle steps
     * draw with the current offsets, moveScroll(2) then applies the step for the next frame, and
     * the touch state is computed last from what this frame changed.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        paintTopBar(g);
        paintBottomBars(g);
        paintHandArea(g);
        paintMessages(g);
        paintOverlay(g);
        if (!TableScreen.isAnimating()) {
            moveScroll(2);
        }
        lastTouchState = computeTouchState();
        setPendingState(lastTouchState);
    }

    private void paintTopBar(Graphics g) {
        // During the stage 4 reveal, focusIndex follows focusSlot (set in paintHand) instead of
        // the table's selection.
        if (gameState.stage != 4 || !handRevealed) {
            focusIndex = (byte) gameState.selectedIndex;
        }
        if (TableScreen.reset) {
            pressIndex = -1;
            focusIndex = -1;
        }
        int handY;
        moveScroll(1);
        // The title image sits 135 pixels below the top of the table panel.
        handY = panelHeight + 135;
        MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
        if (TableScreen.tableBackground != null) {
            // Anchor 24 (TOP | RIGHT) puts the background's right edge at scrollPosition. The
            // overlay, or the mirrored copy, is then drawn from that point with anchor 20 (TOP |
            // LEFT).
            MainCanvas.drawImage(g, TableScreen.tableBackground, scrollPosition,
                    panelHeight, 24);
            if (TableScreen.tableOverlay != null) {
                MainCanvas.drawImage(g, TableScreen.tableOverlay, scrollPosition,
                        panelHeight, 20);
            } else {
                drawImageRegion(g, TableScreen.tableBackground, scrollPosition,
                        panelHeight, 20);
            }
        } else {
            MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 16128);
        }
        if (TableScreen.titleImage != null) {
            // Because dragOffset + handWidth equals scrollPosition, the title image is centred on
            // the seam between the two halves. For example, with a 40-pixel image it starts at
            // scrollPosition - 20.
            MainCanvas.drawImage(g, TableScreen.titleImage, handWidth
                    - MainCanvas.imageWidth(TableScreen.titleImage) / 2
                    + dragOffset, handY, 20);
        }
    }

    private void paintBottomBars(Graphics g) {
        paintFooter(g);
        paintTitleBar(g);
    }

    /**
     * Draws the image mirrored horizontally.
     */
    private static void drawImageRegion(Graphics g, Image image, int x, int y, int anchor) {
        // Transform 2 is Sprite.TRANS_MIRROR in the MIDP Graphics API.
        g.drawRegion(image, 0, 0, MainCanvas.imageWidth(image),
                MainCanvas.imageHeight(image), 2, x, y, anchor);
    }

    private void paintHandArea(Graphics g) {
        // updateState runs first, so phase and stepDelay are current before any seat or card is
        // drawn. In stage 5 the ranking list is painted over the table.
        updateState();
        paintTable(g);
        if (gameState.stage == 5) {
            paintRanking(g);
        }
    }

    private void paintMessages(Graphics g) {
        if (!TableScreen.locked && !TableScreen.reset) {
            // While the player chooses and a seat is focused, pressIndex is held at 0 so the touch
            // step cannot complete. The option box waits until the chips stop sliding.
            if (TableScreen.selecting && focusIndex != -1) {
                pressIndex = 0;
                if (!TableScreen.sliding) {
                    paintStatusIfNeeded(g);
                }
            } else if (statusLines[2].length() != 0) {
                // Emptying the third line makes buildStatusLines rebuild the options for the next
                // decision.
                int i = 0;
                while (i < statusLines.length) {
                    statusLines[i] = "";
                    i++;
                }
            }
        }
        if (TableScreen.menuOpen) {
            paintToast(g);
        }
    }

    private void paintOverlay(Graphics g) {
        // Only overlay state 1 draws anything here. paintMenuScreen then picks the confirm dialog,
        // the help page or the list menu.
        switch (TableScreen.overlayState) {
        case 1:
            paintMenuScreen(g);
            break;
        default:
            break;
        }
    }

    private void paintTable(Graphics g) {
        // Clip to the table region so nothing drawn here covers the footer strip at areaHeight -
        // 1.
        g.setClip(0, 0, MainCanvas.screenWidth, areaHeight - 1);
        paintScores(g);
        paintCards(g);
        if (gameState.stage == 4) {
            // In stage 4 the reveal has come round to the seat just before the player's. Once that
            // seat is dropped (place 127) or has been shown longer than stepDelay frames, the
            // screen switches to the ranking stage and skips paintSelection for this frame.
            if ((focusIndex != -1)
                    && (focusIndex == findPreviousSlot(TableScreen.playerSlot))
                    && ((TableScreen.results.cards[(focusIndex * 7) + 6] == 127) || (hoverFrames > stepDelay))) {
                gameState.setPhase(5);
                gameState.selectedIndex = -1;
                TableScreen.showBanner = false;
                return;
            } else {
                paintHand(g);
            }
        }
        paintSelection(g);
    }

    private void paintScores(Graphics g) {
        if (gameState.stage == 4 || phase >= 3 && phase <= 6) {
            // Card count is the phase (3, 4 or 5) before stage 4, and 5 from phase 6 or in stage
            // 4.
            paintDealAnimation(g, gameState.stage != 4 && phase <= 5 ? phase : 5);
        }
        // The labels scroll at half the table speed. With scrollPosition - scrollMinX = 100,
        // labelX is 53 and valueX is 165.
        int labelX = 3 + (scrollPosition - scrollMinX) / 2;
        int valueX = 80 + (scrollPosition - scrollMinX) / 2 + 35;
        // At round end the active seat's unwinnable part is cleared, which hides the second line below.
        if (TableScreen.roundOver && TableScreen.activeSlot != -1) {
            playerHand.slots[TableScreen.activeSlot].unwinnable = 0L;
            playerHand.animationTimer = 0L;
        }
        // Screens narrower than 160 pixels put label and amount in one left-aligned string. Wider
        // screens right-align the amount at valueX.
        if (MainCanvas.screenWidth < 160) {
            MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.getString(43)).append(" ")
                    .append(MainCanvas.formatNumber(playerHand.totalPot(), 6, false)).toString(), labelX, 185, 20, 0);
        } else {
            MainCanvas.drawText(g, MainCanvas.getString(43), labelX, 185, 20, 0);
            MainCanvas.drawText(g, MainCanvas.formatNumber(playerHand.totalPot(), 6, false), valueX, 185, 24, 0);
        }
        long unwinnable;
        // The second line shows totalPot minus the active seat's unwinnable part while that is
        // positive.
        if (TableScreen.activeSlot != -1 && (unwinnable = playerHand.slots[TableScreen.activeSlot].unwinnable) > 0L) {
            if (MainCanvas.screenWidth < 160) {
                MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.getString(44)).append(" ")
                        .append(MainCanvas.formatNumber(playerHand.totalPot() - unwinnable, 6, false)).toString(),
                        labelX, 191, 20, 0);
            } else {
                MainCanvas.drawText(g, MainCanvas.getString(44), labelX, 191, 20, 0);
                MainCanvas.drawText(g, MainCanvas.formatNumber(playerHand.totalPot() - unwinnable, 6, false), valueX, 191, 24, 0);
            }
        }
    }

    private void paintCards(Graphics g) {
        for (int i = 0; i < 6; i++) {
            // The dealer marker is drawn before the seat, so the seat's layers cover it.
            if (gameState.stage >= 0 && playerHand.activeIndex != -1 && i == playerHand.activeIndex) {
                paintDealerMarker(g, i);
            }
            // Seats are drawn for every state except 0, and for state 2 only while checkDepth()
            // is 0.
            if (playerHand.slots[i].state != 0 && playerHand.slots[i].state != 2 || playerHand.slots[i].state == 2 && playerHand.checkDepth() == 0) {
                paintSeat(g, i);
            }
        }
    }

    private void paintSelection(Graphics g) {
        sideSpace = 0;
        // Shows the player's own hole cards at the bottom right during phases 2 to 5, only while
        // the player's seat is in state 1 and the stage is below 4.
        if (TableScreen.activeSlot != -1 && phase >= 2 && phase <= 5) {
            if (playerHand.slots[TableScreen.activeSlot].state != 1 || gameState.stage >= 4) {
                return;
            }
            // With cardWidth 22 this reserves 48 pixels, and the first card starts at screenWidth
            // - 47. cardFrames[seat] holds rank, rank, suit, suit, so entries 0 and 2 form the
            // first card.
            sideSpace = (cardWidth + 1) * 2 + 2;
            int height = cardHeight + 2;
            int x = MainCanvas.screenWidth - sideSpace + 1;
            int y = areaHeight - height;
            paintCardFace(g, x, y, TableScreen.cardFrames[TableScreen.activeSlot][0], TableScreen.cardFrames[TableScreen.activeSlot][2]);
            paintCardFace(g, x + cardWidth + 2, y, TableScreen.cardFrames[TableScreen.activeSlot][1],
                    TableScreen.cardFrames[TableScreen.activeSlot][3]);
        }
    }

    private void paintDealerMarker(Graphics g, int slot) {
        // Position is the seat's base (layer 0) plus the layer 5 offset. The same sum is used for
        // the marker drawn in paintSeat's layer 5.
        int x1 = cardOffset((byte) 0, slot, (byte) 0) + dragOffset + cardOffset((byte) 5, slot, (byte) 0);
        int y1 = cardOffset((byte) 0, slot, (byte) 1) + cardOffset((byte) 5, slot, (byte) 1);
        if (TableScreen.markerImage != null) {
            MainCanvas.drawImage(g, TableScreen.markerImage, x1, y1, isLeftSide(slot) ? 20 : 24);
            return;
        }
        MainCanvas.setColor(g, 16776960);
        // Without a marker image, a filled circle of diameter screenWidth / 16 is centred on the
        // point. For example, 176 pixels give an 11-pixel circle.
        g.fillArc(x1 - (MainCanvas.screenWidth >> 5), y1 - (MainCanvas.screenWidth >> 5),
                MainCanvas.screenWidth >> 4, MainCanvas.screenWidth >> 4, 0, 360);
    }

    private static void paintFooter(Graphics g) {
        // An 11-pixel strip starts just above areaHeight, and a 1-pixel line is drawn on
        // areaHeight itself.
        MainCanvas.fillRect(g, 0, areaHeight - 1, MainCanvas.screenWidth, 11, 0);
        MainCanvas.fillRect(g, 0, areaHeight, MainCanvas.screenWidth, 1, 13303811);
    }

    private void paintTitleBar(Graphics graphics) {
        // Hidden while the bet panel is open.
        if (gameState.betting) {
            return;
        }
        // The alternate colour and bottomLabel are used while overlay 1 is up, unless the banner
        // and the confirm menu are both showing and the menu cursor is not on item 2.
        boolean flag = TableScreen.overlayState == 1 && (!showBanner || !TableScreen.showMenu || gameState.menuCursor == 2);
        MainCanvas.setColor(graphics, flag ? 61183 : 13303811);
        int i = topLineY + 8;
        int x;
        // The nine lines from topLineY + 8 up to topLineY each start one pixel further left, which
        // gives the bar a slanted left edge. sx keeps the starting x for the text.
        int sx = x = MainCanvas.screenWidth + 8 - titleWidth;
        for (; i >= topLineY; i--) {
            graphics.drawLine(x, i, MainCanvas.screenWidth, i);
            x--;
        }
        MainCanvas.drawText(graphics, flag ? bottomLabel : middleLabel, sx, titleY, 20, 13);
    }

    /**
     * Draws the player's seat layers in order (cards, avatar, bet, info box, marker).
     */
    private void paintSeat(Graphics graphics, int player) {
        // Base point of the seat's layer 0, moved with the table scroll. Every layer below adds
        // its own offset to it.
        int sx = cardOffset((byte) 0, player, (byte) 0) + dragOffset;
        int sy = cardOffset((byte) 0, player, (byte) 1);
        // A seat takes focus only when it is focusIndex and nothing is scrolling, open, dealing or
        // moving chips.
        cardActive = player == focusIndex && !TableScreen.locked && !TableScreen.menuOpen && !TableScreen.dealingCards
                && !chipsMoving && !TableScreen.sliding;
        int w = 0;
        int h = 0;
        int c = 0;
        boolean hasAvatar = false;
        if (player < 6) {
            // Avatar index. It is the seat number, except for the player's own seat when
            // settings.flag is false: then it becomes seat + 1 without character images, or 11
            // with them.
            c = player;
            if (player == TableScreen.activeSlot && !settings.flag) {
                if (!MainCanvas.charMaleLoaded && !MainCanvas.charFemaleLoaded) {
                    c++;
                } else {
                    c = 11;
                }
            }
            // Avatar size comes from the sprite-sheet frame when there is one, otherwise from the
            // per-seat character image. paintCharacter uses w and h to place the character beside
            // the avatar.
            if (TableScreen.avatarImages != null) {
                w = TableScreen.avatarBounds[c][2];
                h = TableScreen.avatarBounds[c][3];
                hasAvatar = true;
            } else if (MainCanvas.charMaleLoaded || MainCanvas.charFemaleLoaded) {
                w = MainCanvas.imageWidth(TableScreen.playerAvatars[c % 6]);
                h = MainCanvas.imageHeight(TableScreen.playerAvatars[c % 6]);
                hasAvatar = true;
            }
        }
        if (cardActive) {
            // The action's sound plays only on the first bubble frame of the player's own seat,
            // and not while overlay 1 is open.
            labelText = actionLabel(player, flipFrames[player] == 0 && TableScreen.bubbleSlot == player
                    && player == TableScreen.activeSlot && TableScreen.overlayState != 1);
        }
        // Layers are drawn in the order 1 to 5, so later layers cover earlier ones: card backs and
        // side-seat avatars, then the bet label and character, then chips, the info box and the
        // dealer marker.
        for (byte layer = 1; layer <= 5; layer++) {
            drawX = sx + cardOffset(layer, player, (byte) 0);
            drawY = sy + cardOffset(layer, player, (byte) 1);
            switch (layer) {
            case 1:
                paintCardBacks(graphics, player);
                // Seats 0 and 5 get their avatar in layer 2 instead, drawn after the bet label.
                if (hasAvatar && player != 0 && player != 5) {
                    if (TableScreen.avatarImages != null) {
                        drawFrame(graphics, TableScreen.avatarImages[0], TableScreen.avatarBounds, sx, sy, c, isLeftSide(player) ? 36 : 40);
                        break;
                    }
                    if (!MainCanvas.charMaleLoaded && !MainCanvas.charFemaleLoaded) {
                        break;
                    }
                    MainCanvas.drawImage(graphics, TableScreen.playerAvatars[c % 6], sx, sy, isLeftSide(player) ? 36 : 40);
                }
                break;
            case 2:
                if (!hintShown) {
                    paintBetLabel(graphics, player);
                }
                // Characters of seats 1 to 4 go in layer 2. Those of seats 0 and 5 go in layer 3,
                // after their chips. For right-side seats they are shifted left by the avatar
                // width.
                if (MainCanvas.charFemaleLoaded && player != 0 && player != 5) {
                    paintCharacter(graphics, player, sx - (isLeftSide(player) ? 0 : w), sy - h);
                }
                if (hasAvatar && player == 0 || player == 5) {
                    if (TableScreen.avatarImages != null) {
                        drawFrame(graphics, TableScreen.avatarImages[0], TableScreen.avatarBounds, sx, sy, c, isLeftSide(player) ? 36 : 40);
                        break;
                    }
                    if (!MainCanvas.charMaleLoaded && !MainCanvas.charFemaleLoaded) {
                        break;
                    }
                    MainCanvas.drawImage(graphics, TableScreen.playerAvatars[c % 6], sx, sy, isLeftSide(player) ? 36 : 40);
                }
                break;
            case 3:
                paintChips(graphics, playerHand.slots[player].bet, drawX, drawY, player);
                if (MainCanvas.charFemaleLoaded && (player == 0 || player == 5)) {
                    paintCharacter(graphics, player, sx - (isLeftSide(player) ? 0 : w), sy - h);
                }
                break;
            case 4:
                paintInfoBox(graphics, player);
                break;
            case 5:
                if (player == playerHand.activeIndex) {
                    if (TableScreen.markerImage != null) {
                        MainCanvas.drawImage(graphics, TableScreen.markerImage, drawX, drawY, isLeftSide(player) ? 20 : 24);
                        break;
                    }
                    MainCanvas.setColor(graphics, 16776960);
                    graphics.fillArc(drawX - (MainCanvas.screenWidth >> 5), drawY - (MainCanvas.screenWidth >> 5),
                            MainCanvas.screenWidth >> 4, MainCanvas.screenWidth >> 4, 0, 360);
                }
                break;
            default:
                break;
            }
        }
    }

    private void paintCardBacks(Graphics g, int slot) {
        // Folded seats show no backs. The second back is drawn 2 pixels over and up or down from
        // the first, so the pair looks fanned.
        if (!playerHand.slots[slot].folded && phase >= 2 && phase <= 5) {
            MainCanvas.drawImage(g, TableScreen.cardBackImage, drawX + 2, drawY + (isLeftSide(slot) ? 2 : -2), isLeftSide(slot) ? 20 : 24);
            MainCanvas.drawImage(g, TableScreen.cardBackImage, drawX, drawY, isLeftSide(slot) ? 20 : 24);
        }
    }

    private void paintBetLabel(Graphics g, int slot) {
        // The bet is turned into a string to test for zero and parsed back for formatNumber.
        String bet = String.valueOf(playerHand.slots[slot].bet);
        if (!TableScreen.dealingCards && !bet.equals("0")) {
            String text;
            int textWidth = MainCanvas.measureText(text = MainCanvas.formatNumber(Long.parseLong(bet), 3, false), 0);
            // A rounded box ending 2 pixels left of drawX, with the right-aligned amount inside
            // it.
            fillRoundRect(g, drawX - (textWidth + 4) - 2, drawY - 1, textWidth + 6, 7, 0);
            MainCanvas.drawText(g, text, drawX - 1 - 2, drawY, 24, 0);
        }
    }

    private void paintInfoBox(Graphics g, int slot) {
        // The info box is 83 by 16. For right-side seats paintSpeechBox draws it to the left of x.
        paintSpeechBox(g, slot, drawX, drawY, 83, 16);
        if (gameState.stage == 4) {
            // Left seats place both small cards right-aligned inside the box. Right seats start 83
            // pixels to the left. dragOffset is subtracted so the stored point does not depend on
            // scroll.
            cardScreenX[slot] = drawX + (slot < 3 ? 83 - MainCanvas.imageWidth(TableScreen.smallCardImage) * 2 - 1 : -83) - dragOffset;
            cardScreenY[slot] = drawY - MainCanvas.imageHeight(TableScreen.smallCardImage);
        }
    }

    /**
     * The player's info box; animates the action bubble of the seat that is speaking.
     */
    private void paintSpeechBox(Graphics g, int slot, int x, int y, int width, int height) {
        // From stage 4 on, the boxes are hidden so the revealed cards can use that space.
        if (gameState.stage >= 4) {
            return;
        }
        // A bubble that finished on the previous frame releases bubbleSlot and restarts at frame
        // 0.
        if (flipFrames[slot] == -1) {
            TableScreen.bubbleSlot = -1;
            flipFrames[slot] = 0;
        }
        // The bubble plays for the seat in bubbleSlot when that seat is focused, or when it is the
        // seat before the focused one and nothing is dealing or scrolling.
        if (TableScreen.bubbleSlot == slot && (cardActive || slot == findPreviousSlot(focusIndex) && !TableScreen.dealingCards && !TableScreen.locked)) {
            if (animateBubbles) {
                // Frames 0 to 2 and 6 to 8 draw a shrunken box. An odd frame insets it 6 pixels
                // top and bottom and an even frame 3, so frame 1 is 4 pixels high and frame 0 is
                // 10. Frames 3 to 5 show the full box with the action text, and frame 9 shows the
                // name and the refreshed cash.
                switch (flipFrames[slot]) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                    MainCanvas.fillRect(g, isLeftSide(slot) ? x : x - width, y + (flipFrames[slot] % 2 + 1) * 3, width,
                            height - (flipFrames[slot] % 2 + 1) * 6, 0);
                    MainCanvas.drawFrame(g, isLeftSide(slot) ? x : x - width, y + (flipFrames[slot] % 2 + 1) * 3, width,
                            height - 1 - (flipFrames[slot] % 2 + 1) * 6, 16776960);
                    break;
                case 3:
                case 4:
                case 5:
                    MainCanvas.fillRect(g, isLeftSide(slot) ? x : x - width, y, width, height, 0);
                    MainCanvas.drawFrame(g, isLeftSide(slot) ? x : x - width, y, width, height - 1, 16776960);
                    MainCanvas.drawText(g, labelText, (x * 2 + (isLeftSide(slot) ? width : -width)) / 2,
                            (y * 2 + height) / 2 - 2, 17, labelFont);
                    break;
                case 9:
                    TableScreen.cashLabels[slot] = MainCanvas.formatNumber(playerHand.slots[slot].cash, 6, false);
                    MainCanvas.fillRect(g, isLeftSide(slot) ? x : x - width, y, width, height, 0);
                    MainCanvas.drawFrame(g, isLeftSide(slot) ? x : x - width, y, width, height - 1, 16776960);
                    MainCanvas.drawText(g, TableScreen.playerNames[slot], (isLeftSide(slot) ? x : x - width) + 2, y + 2, 20, 0);
                    MainCanvas.drawText(g, new StringBuffer().append("$").append(TableScreen.cashLabels[slot]).toString(),
                            (isLeftSide(slot) ? x + width : x) - 1, y + height, 40, 3);
                    break;
                default:
                    break;
                }
            } else {
                MainCanvas.fillRect(g, isLeftSide(slot) ? x : x - width, y, width, height, 0);
                MainCanvas.drawFrame(g, isLeftSide(slot) ? x : x - width, y, width, height - 1, 16776960);
                // Without animation, the box is full size on every frame. The action text shows
                // until frame 9, and then the name and cash.
                if (flipFrames[slot] < 9) {
                    MainCanvas.drawText(g, labelText, (x * 2 + (isLeftSide(slot) ? width : -width)) / 2,
                            (y * 2 + height) / 2 - 2, 17, labelFont);
                } else if (flipFrames[slot] >= 9) {
                    TableScreen.cashLabels[slot] = MainCanvas.formatNumber(playerHand.slots[slot].cash, 6, false);
                    MainCanvas.drawText(g, TableScreen.playerNames[slot], (isLeftSide(slot) ? x : x - width) + 2, y + 2, 20, 0);
                    MainCanvas.drawText(g, new StringBuffer().append("$").append(TableScreen.cashLabels[slot]).toString(),
                            (isLeftSide(slot) ? x + width : x) - 1, y + height, 40, 3);
                }
            }
            // One frame per non-animating paint. With stepDelay 11, the focused seat's counter
            // reaches 10, hands the selection to the next active seat and in the same call exceeds
            // 9, which ends the bubble and clears the seat's action.
            if (!TableScreen.isAnimating() && TableScreen.bubbleSlot == slot) {
                flipFrames[slot]++;
                if (slot == focusIndex && flipFrames[slot] == stepDelay + 1 - 2) {
                    gameState.selectedIndex = playerHand.nextActiveIndex();
                }
                if (flipFrames[slot] > 9) {
                    flipFrames[slot] = -1;
                    TableScreen.playerActions[slot] = -1;
                    return;
                }
            }
        } else {
            // Idle box with the seat's name and cash. The focused seat gets the highlight frame
            // colour and font.
            MainCanvas.fillRect(g, isLeftSide(slot) ? x : x - width, y, width, height, 0);
            MainCanvas.drawFrame(g, isLeftSide(slot) ? x : x - width, y, width, height - 1, cardActive ? 16776960 : 7763574);
            MainCanvas.drawText(g, TableScreen.playerNames[slot], (isLeftSide(slot) ? x : x - width) + 2, y + 2, 20, cardActive ? 0 : 2);
            MainCanvas.drawText(g, new StringBuffer().append("$").append(TableScreen.cashLabels[slot]).toString(),
                    (isLeftSide(slot) ? x + width : x) - 1, y + height, 40, cardActive ? 3 : 2);
        }
    }

    /**
     * Deals the table cards; the card count moves on when the sliding card has arrived.
     */
    private void paintDealAnimation(Graphics g, int count) {
        if (TableScreen.sliding) {
            // While chips slide, one card fewer is shown, so a newly dealt card is not drawn
            // before the chips arrive. In stage 4, or once the hand is over, the count becomes 0
            // and nothing is drawn.
            count = gameState.stage != 4 && !TableScreen.handOver ? count - 1 : 0;
        }
        // Stays true until every requested card has landed.
        TableScreen.dealingCards = true;
        if (TableScreen.menuOpen) {
            return;
        }
        int slideX = 0;
        int[] cardX = new int[5];
        for (int i = 0; i < 5; i++) {
            // Cards sit 1 pixel apart, scroll at a third of the table speed, and move right by 43
            // pixels at the end position. With no scroll and cardWidth 22 they start at x 1, 24,
            // 47, 70 and 93.
            cardX[i] = 1 + (scrollPosition - scrollMinX) / 3 + (cardWidth + 1) * i + (atEnd ? 43 : 0);
        }
        if (dealCount < count && !TableScreen.sliding) {
            if (animateDeal) {
                if (!TableScreen.isAnimating()) {
                    slideDelta += 10;
                }
                // The new card slides in from the left edge when scrollPosition is left of centre,
                // otherwise from the right edge.
                slideX = scrollPosition < MainCanvas.centerX ? slideDelta : MainCanvas.screenWidth - slideDelta;
            }
            // Once the sliding card reaches or passes its slot, every card up to it is drawn in
            // place and the next card starts. When paused, this happens on the first frame.
            if (!animateDeal || (scrollPosition < MainCanvas.centerX ? slideX >= cardX[dealCount] : slideX <= cardX[dealCount])) {
                for (int i = 0; i <= dealCount; i++) {
                    paintCardFace(g, cardX[i], 144, TableScreen.tableCards[i][0], TableScreen.tableCards[i][1]);
                }
                if (!TableScreen.isAnimating()) {
                    dealCount++;
                }
                slideDelta = 0;
                return;
            }
            // A card coming from the right is drawn before the landed cards, so they cover it. A
            // card coming from the left is drawn after them and 2 pixels higher.
            if (scrollPosition >= MainCanvas.centerX) {
                MainCanvas.drawImage(g, TableScreen.smallCardImage, slideX, 144, 20);
            }
            if (dealCount > 0) {
                for (int i = 0; i < dealCount; i++) {
                    paintCardFace(g, cardX[i], 144, TableScreen.tableCards[i][0], TableScreen.tableCards[i][1]);
                }
            }
            if (scrollPosition < MainCanvas.centerX) {
                MainCanvas.drawImage(g, TableScreen.smallCardImage, slideX, 142, 20);
                return;
            }
        } else {
            TableScreen.dealingCards = false;
            // When dealing has settled, fewer than three community cards are not drawn.
            if (count < 3) {
                return;
            }
            for (int i = 0; i < count; i++) {
                paintCardFace(g, cardX[i], 144, TableScreen.tableCards[i][0], TableScreen.tableCards[i][1]);
            }
        }
    }

    private void paintCardFace(Graphics g, int x, int y, int rank, int suit) {
        // The rank image holds 13 equal columns and two rows. The suit frames hold four suits per
        // row, and row 1 is the small set used in stage 5.
        int rankWidth = MainCanvas.imageWidth(TableScreen.rankImage) / 13;
        int rankImageHeight = MainCanvas.imageHeight(TableScreen.rankImage);
        int suitRow = 0;
        boolean small = gameState.stage == 5;
        if (small) {
            suitRow = 1;
        }
        int rankHeight = rankImageHeight / 2;
        int faceWidth;
        int faceHeight;
        // Stage 5 uses the small face, 16 by 21 or the mini card image's size less 2. Other stages
        // use 20 by 29.
        if (small) {
            faceWidth = 16;
            faceHeight = 21;
            if (TableScreen.miniCardImage != null) {
                faceWidth = MainCanvas.imageWidth(TableScreen.miniCardImage) - 2;
                faceHeight = MainCanvas.imageHeight(TableScreen.miniCardImage) - 2;
            }
        } else {
            faceWidth = 20;
            faceHeight = 29;
        }
        int suitWidth = TableScreen.suitFrames[suitRow][2] / 4;
        byte suitHeight = TableScreen.suitFrames[suitRow][3];
        cardWidth = faceWidth + 2;
        cardHeight = faceHeight + 2;
        // In the ranking stage a seat whose cards are not turned, other than the player's own,
        // shows only the mini card back, and nothing at all when that image is missing.
        if (gameState.stage == 5 && (focusIndex == -1 || !faceUp[focusIndex]) && focusIndex != TableScreen.activeSlot) {
            if (TableScreen.miniCardImage == null) {
                return;
            }
            MainCanvas.drawImage(g, TableScreen.miniCardImage, x, y, 20);
            return;
        }
        MainCanvas.drawFrame(g, x, y, cardWidth - 1, cardHeight - 1, 0);
        // Once cards are shown in ranking or reveal, the seat's best-hand cards stay white and the
        // others are filled in the alternate colour.
        MainCanvas.fillRect(g, x + 1, y + 1, faceWidth, faceHeight,
                !isHighlightedCard(rank, suit) && (gameState.stage == 5 || handRevealed) ? 7763574 : 16777215);
        if (small) {
            drawCell(g, TableScreen.rankImage, x + 2, y + 2, rankWidth, rankHeight, rank - 1, 20);
            drawFrameAt(g, TableScreen.suitImage, TableScreen.suitFrames, x + (cardWidth - suitWidth) / 2, y + cardHeight - 2, suitRow, suit, 36);
            return;
        }
        // Full-size faces draw the rank at the top left, the suit in the centre, and the rank
        // again at the bottom right with anchor 40. With anchor 40, drawCell uses the second row
        // of the rank image.
        drawCell(g, TableScreen.rankImage, x + 2, y + 2, rankWidth, rankHeight, rank - 1, 20);
        drawFrameAt(g, TableScreen.suitImage, TableScreen.suitFrames, x + (cardWidth - suitWidth) / 2, y + (cardHeight - suitHeight) / 2, suitRow, suit, 20);
        drawCell(g, TableScreen.rankImage, x + cardWidth - 2, y + cardHeight - 2, rankWidth, rankHeight, rank - 1, 40);
    }

    /**
     * Whether the card is in the focused player's best hand.
     */
    private boolean isHighlightedCard(int rank, int suit) {
        // Each seat owns 7 bytes in results.cards: bytes 0..4 are cards, byte 5 the hand type and
        // byte 6 the place. A place of 127 drops the seat from reveal and ranking, and a place of
        // 1 is drawn as a winner. A card value v has rank v % 13 + 1 and suit v / 13, e.g. 27 is
        // rank 2 of suit 2.
        if (gameState.stage >= 4 && focusIndex != -1 && faceUp[focusIndex]) {
            // checkDepth 5 checks cards 4 down to 0, and checkDepth 0 checks none. Before
            // handDescription runs for a seat, nothing is highlighted.
            int base = focusIndex * 7;
            for (byte k = 4; k > 4 - checkDepth; k--) {
                if (rank == TableScreen.results.cards[k + base] % 13 + 1 && suit == TableScreen.results.cards[k + base] / 13) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the bet chips, moving them step by step while they slide to the pot.
     */
    private void paintChips(Graphics g, long amount, int x, int y, int slot) {
        // The focused seat's bet is added to pot on its bubble's frame 0. A positive pot is what
        // starts the slide below.
        if (cardActive && slot == focusIndex && flipFrames[slot] == 0) {
            pot = (int) (pot + playerHand.slots[slot].bet);
        }
        if (TableScreen.sliding && pot > 0 && !paused) {
            // During the slide the seat shows its win amount instead of its bet.
            amount = TableScreen.winAmounts[slot];
            chipsMoving = true;
            if (!TableScreen.locked) {
                TableScreen.moveToLeftSide = atStart;
                TableScreen.moveToRightSide = atEnd;
                TableScreen.showBanner = true;
            }
            int centerX = MainCanvas.centerX;
            // Each step moves the chips a third of the way to the pot point at (centerX, 202),
            // capped at three steps so they stop there. For example, from x 40 to centerX 88 the
            // step is 16: 56, 72, then 88.
            slideStepX = Math.abs(centerX - x) / 3;
            slideStepY = Math.abs(202 - y) / 3;
            // Step 10 ends the slide. It opens the message strip unless the hand is past phase 5
            // outside stage 4, and scrolls the table toward the focused seat's side.
            if (slideStep == 10) {
                if (phase < 6 || gameState.stage == 4) {
                    TableScreen.menuOpen = true;
                }
                TableScreen.moveToRightSide = false;
                TableScreen.moveToLeftSide = false;
                TableScreen.showBanner = false;
                TableScreen.sliding = false;
                chipsMoving = false;
                draggingLeft = focusIndex > 2;
                draggingRight = !draggingLeft;
                slideStep = 0;
                pot = 0;
            } else {
                x += slideStepX * (slideStep <= 3 ? slideStep : 3) * (centerX < x ? -1 : 1);
                y += slideStepY * (slideStep < 3 ? slideStep : 3) * (202 < y ? -1 : 1);
                // Only the first active seat advances slideStep, and only while the table is
                // centred, so the shared counter rises once per frame for all seats.
                if (slot == firstActiveSlot() && isCentered() && !TableScreen.isAnimating()) {
                    slideStep++;
                }
            }
        } else {
            if (TableScreen.sliding && toastText != null) {
                TableScreen.menuOpen = true;
            }
            chipsMoving = false;
            TableScreen.sliding = false;
            slideStep = 0;
        }
        if (!TableScreen.dealingCards && !TableScreen.menuOpen && amount != 0L) {
            int baseY = y;
            String digits;
            // Amounts are shown in three-digit groups. With more than 6 digits only the top two
            // groups are kept: 1234567 has 3 groups, so "1234" is shown, coloured by
            // chipColors[2], with chipColors[1] for the last three digits.
            int groups = (digits = String.valueOf(amount)).length() / 3 + (digits.length() % 3 != 0 ? 1 : 0);
            String shown;
            int length = (shown = digits.length() > 6 ? digits.substring(0, digits.length() - 3 * (groups - 2)) : digits).length();
            int[][] stacks = new int[length][7];
            digitColor = chipColors[groups - 1];
            digitColorAlt = groups > 1 ? chipColors[groups - 2] : -1;
            int chipWidth = MainCanvas.imageWidth(TableScreen.chipImage) / 3;
            int lastGroup = -1;
            boolean leftToRight = slot < 3;
            for (int d = 0; d < length; d++) {
                int index = leftToRight ? d : length - 1 - d;
                int value = Integer.parseInt(new StringBuffer().append(shown.charAt(index)).append("").toString());
                stacks[index][5] = index >= length - 3 ? digitColorAlt : digitColor;
                // Chip column is the digit's place within its group: 0 for units, 1 for tens, 2
                // for hundreds. In "1234", index 3 gives column 0, index 2 gives 1 and index 1
                // gives 2.
                stacks[index][6] = (length - index) % 3 == 0 ? 2 : (length - index) % 3 - 1;
                // Splits a digit into stacks of 5 down to 1 chips, at most one of each size. For
                // example, 8 becomes a 5-stack and a 3-stack, and 9 becomes 5 and 4.
                for (int size = 5; size > 0; size--) {
                    stacks[index][size - 1] = value / size;
                    value %= size;
                    if (stacks[index][size - 1] != 0) {
                        // A stack in the same column as the previous one is drawn 3 pixels left
                        // and 3 pixels lower, overlapping it. The x steps after drawing bring the
                        // next digit back to one chip width along.
                        if (lastGroup == stacks[index][6]) {
                            x += leftToRight ? -(chipWidth + 3) : chipWidth + 3;
                            y += 3;
                        }
                        // Chips are not drawn on slide steps 5 and 7, which makes them blink.
                        if (slideStep != 5 && slideStep != 7) {
                            drawFrameAt(g, TableScreen.chipImage, TableScreen.chipFrames, x, y, size - 1, stacks[index][6], 36);
                            // The two 1-pixel rectangles draw a small cross in the group colour on
                            // top of the stack.
                            MainCanvas.fillRect(g, x + 1, y - TableScreen.chipFrames[size - 1][3] + 1, 3, 1, stacks[index][5]);
                            MainCanvas.fillRect(g, x + 2, y - TableScreen.chipFrames[size - 1][3], 1, 3, stacks[index][5]);
                        }
                        int step;
                        if (lastGroup == stacks[index][6]) {
                            step = leftToRight ? chipWidth + 3 : -(chipWidth + 3);
                        } else {
                            step = leftToRight ? chipWidth : -chipWidth;
                        }
                        x += step;
                        lastGroup = stacks[index][6];
                    }
                }
                y = baseY;
            }
        }
    }

    private boolean isCentered() {
        // True when scrollPosition is at half the handWidth.
        if (scrollPosition == handWidth / 2) {
            return true;
        }
        return false;
    }

    /**
     * A layer's offset for a seat; axis 0 is horizontal, the others vertical.
     */
    private static int cardOffset(byte layer, int slot, byte axis) {
        // For example, seat 3 on the right uses column 7. Its horizontal offset for layer 2 is
        // cardOffsets[24 + 7].
        int base = slot * 2;
        int column = MainCanvas.dynamicSeats ? base + (PlayerProfile.isLeftSeat(slot) ? 0 : 1) : base + (PlayerProfile.leftSeats[slot] ? 0 : 1);
        if (axis == 0) {
            return cardOffsets[layer * 12 + column];
        }
        int offset = layer == 0 ? panelHeight : 0;
        // Read as charMaleLoaded XOR (layer != 0). With character images, layer 0 takes its value
        // from altCardOffsets. Without them, every other layer is shifted by the difference
        // between the two tables. For column 0, layer 0 gives panelHeight + 298 normally and
        // panelHeight + 199 with the flag.
        if (MainCanvas.charMaleLoaded ^ layer != 0) {
            offset += altCardOffsets[column] - slotOffsets[column];
        }
        return offset + slotOffsets[layer * 12 + column];
    }

    private void buildStatusLines() {
        // Lines are rebuilt only after paintMessages has emptied them.
        if (statusLines[2].length() != 0) {
            return;
        }
        // Simple mode in phase 1 shows a two-option banner whose first row stays empty.
        showBanner = !app.playerProfile.advancedMode && phase == 1;
        if (showBanner) {
            statusLines[0] = "";
            statusLines[1] = new StringBuffer().append("1.").append(MainCanvas.getString(playerHand.currentBet == 0L ? 17 : 18)).toString();
            statusLines[2] = new StringBuffer().append("2.").append(MainCanvas.getString(15)).toString();
        } else {
            boolean matched = playerHand.currentBet > 0L && playerHand.currentBet == playerHand.slots[TableScreen.activeSlot].bet;
            boolean behind = playerHand.currentBet > 0L && playerHand.currentBet > playerHand.slots[TableScreen.activeSlot].bet;
            // True when the seat cannot put in more than the current bet. For example, with a bet
            // of 100, 20 already in and 50 cash, 100 >= 70 holds: the first option becomes string
            // 24 and raising is disabled.
            boolean allIn = playerHand.currentBet >= playerHand.slots[TableScreen.activeSlot].bet + playerHand.slots[TableScreen.activeSlot].cash;
            int firstId;
            // The first option is string 24 or 21 when behind, otherwise 19. These ids are the
            // labels actionLabel shows for actions 5, 1 and 3.
            if (!matched && behind) {
                if (allIn) {
                    TableScreen.raiseDisabled = true;
                    firstId = 24;
                } else {
                    firstId = 21;
                }
            } else {
                firstId = 19;
            }
            statusLines[0] = new StringBuffer().append("1.").append(MainCanvas.getString(firstId)).toString();
            int secondId;
            // The second option is 24 while a raise is possible, 20 when nobody has bet, otherwise
            // 22. The third is always 23.
            if (!playerHand.isLimitReached() && playerHand.canRaise() && !allIn) {
                secondId = 24;
            } else if (!behind && !matched) {
                secondId = 20;
            } else {
                secondId = 22;
            }
            statusLines[1] = new StringBuffer().append("2.").append(MainCanvas.getString(secondId)).toString();
            statusLines[2] = new StringBuffer().append("3.").append(MainCanvas.getString(23)).toString();
        }
    }

    private void paintStatusBox(Graphics g, String[] lines) {
        // The banner is half the screen wide. The option list is as wide as its widest line in
        // font 13 plus 6 pixels.
        dialogWidth = showBanner ? MainCanvas.screenWidth >> 1 : MainCanvas.screenWidth / 3 - 7;
        rowHeight = 9;
        int right = showBanner ? MainCanvas.screenWidth : MainCanvas.screenWidth - sideSpace;
        int bottom = areaHeight - 1;
        int highlighted = 0;
        if (!showBanner) {
            dialogWidth = 1;
            for (int i = 0; i < 3; i++) {
                int width;
                if (!lines[i].equals("") && (width = MainCanvas.measureText(lines[i], 13)) > dialogWidth) {
                    dialogWidth = width;
                }
            }
            dialogWidth += 6;
        }
        // When a bet is being set, the bet panel replaces the option rows.
        if (gameState.betting) {
            paintBetPanel(g, playerHand.betMode, right, bottom);
            return;
        }
        if (showBanner) {
            // The banner's first row is empty, so cursor 0 highlights row 1. For the list, cursors
            // 0 and 4 map to row 1, 1 and 3 to row 0, and 2 to row 2.
            highlighted = gameState.optionCursor + 1;
        } else {
            switch (gameState.optionCursor) {
            case 0:
            case 4:
                highlighted = 1;
                break;
            case 1:
            case 3:
                highlighted = 0;
                break;
            case 2:
                highlighted = 2;
                break;
            default:
                break;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (!lines[i].equals("")) {
                // Rows are 9 pixels high and stacked upward from the bottom edge. With areaHeight
                // 200 they start at y 172, 181 and 190. A disabled raise greys row 1.
                MainCanvas.fillRect(g, right - dialogWidth, bottom - rowHeight * (3 - i), dialogWidth, rowHeight,
                        i == 1 && TableScreen.raiseDisabled ? 12763842 : i == highlighted ? 16745472 : 16766976);
                MainCanvas.drawFrame(g, right - dialogWidth, bottom - rowHeight * (3 - i), dialogWidth, rowHeight, 0);
                MainCanvas.drawText(g, lines[i], right - dialogWidth + 2, bottom - rowHeight * (3 - i) + 2, 20,
                        i == 1 && TableScreen.raiseDisabled ? 8 : 13);
            }
        }
        if (!gameState.betting && TableScreen.overlayState != 1) {
            // The clip is widened because the header bar lies below the table clip set by
            // paintTable.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.drawHeaderBar(g, topLineY + 1, 16745472, 13);
        }
    }

    private void paintStatusIfNeeded(Graphics g) {
        // Advanced mode in phase 1 can hide the box when the table asks for it.
        if (gameState.dialogHidden && app.playerProfile.advancedMode && phase == 1) {
            return;
        }
        buildStatusLines();
        paintStatusBox(g, statusLines);
    }

    private void paintBetPanel(Graphics g, int mode, int right, int bottom) {
        int width = right;
        // The panel starts four rows above the bottom edge.
        int top = bottom - rowHeight * 4;
        // Mode 2 shows only the target total, in a box left of the option column. Other modes show
        // a five-cell chip selector across the full width with the total at the right.
        if (mode == 2) {
            width -= dialogWidth;
            MainCanvas.fillRect(g, 0, top, width, rowHeight * 3 + 2, 16766976);
            MainCanvas.drawFrame(g, 0, top, width, rowHeight * 3 + 2, 13369858);
            MainCanvas.fillRect(g, 2, top + 2, width - 4, 8, 13369858);
            MainCanvas.fillRect(g, 2, top + 2 + 16, width - 4, 8, 13369858);
            top += 3;
            MainCanvas.drawText(g, MainCanvas.getString(40), width / 2, top, 17, 0);
            top += 8;
            MainCanvas.drawText(g, MainCanvas.formatNumber(playerHand.currentBet + gameState.raiseAmount, 9, true), width / 2, top, 17, 1);
            top += 8;
        } else {
            MainCanvas.fillRect(g, 0, top - 3, width, 16, 16775065);
            MainCanvas.fillRect(g, 0, top - 2, width - 3, 9, 19072);
            fillRoundRect(g, -2, top - 1, MainCanvas.measureText(MainCanvas.getString(40), 1) + 10, 10, 16775065);
            MainCanvas.fillRect(g, 0, top + 8, width, 18, 16766976);
            MainCanvas.fillRect(g, 0, top + 26, width, 8, 13369858);
            int chip = gameState.chipCursor;
            int cellWidth = right / 5;
            for (int i = 0; i < 5; i++) {
                MainCanvas.fillRect(g, cellWidth * i, top + 8 + 4, cellWidth, 10, chip == i ? 13369858 : i % 2 == 0 ? 19072 : 24741);
                MainCanvas.drawText(g, TableScreen.chipLabels[i], cellWidth * i + cellWidth / 2, top + 8 + 6, 17, 0);
                // The selected cell among the first three gets an up arrow while maxRaise is above
                // raiseAmount and a down arrow while minRaise is below it.
                if (chip == i && i < 3) {
                    gameState.chipChanged = false;
                    int upY = top + 8 - 1;
                    int downY = top + 8 + 8 + 5;
                    if (playerHand.maxRaise() > gameState.raiseAmount) {
                        MainCanvas.drawPattern(g, cellWidth * i + cellWidth / 2 - 1, upY, 3, (byte) 2, 16711680);
                    }
                    if (playerHand.minRaise() < gameState.raiseAmount) {
                        MainCanvas.drawPattern(g, cellWidth * i + cellWidth / 2 - 1, downY, 3, (byte) 3, 16711680);
                    }
                }
            }
            MainCanvas.drawText(g, MainCanvas.getString(40), 3, top + 1, 20, 1);
            MainCanvas.drawText(g, MainCanvas.formatNumber(playerHand.currentBet + gameState.raiseAmount, 8, true), width - 5, top, 24, 0);
            top += 26;
        }
        // Two soft-key labels along the panel's last row, built in startNewGame.
        MainCanvas.drawText(g, starLabel, 3, top + 1, 20, 0);
        MainCanvas.drawText(g, topLabel, width - 3, top + 1, 24, 0);
    }

    /**
     * The text of the seat's last action; plays the action's sound when asked.
     */
    private String actionLabel(int slot, boolean playSound) {
        // Each action also sets the character's expressionRow (0..3) for paintCharacter; unknown
        // actions give empty text and row 0.
        switch (TableScreen.playerActions[slot]) {
        case 0:
            labelText = MainCanvas.getString(20);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(7);
            }
            break;
        case 1:
            labelText = MainCanvas.getString(21);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(5);
            }
            break;
        case 2:
            labelText = MainCanvas.getString(23);
            expressionRow = 3;
            if (playSound) {
                app.soundPlayer.play(9);
            }
            break;
        case 3:
            labelText = MainCanvas.getString(19);
            expressionRow = 2;
            if (playSound) {
                app.soundPlayer.play(5);
            }
            break;
        case 4:
            labelText = MainCanvas.getString(22);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(7);
            }
            break;
        case 5:
            labelText = MainCanvas.getString(24);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(8);
            }
            break;
        case 6:
            labelText = MainCanvas.getString(17);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(5);
            }
            break;
        case 7:
            labelText = MainCanvas.getString(18);
            expressionRow = 1;
            if (playSound) {
                app.soundPlayer.play(5);
            }
            break;
        default:
            labelText = "";
            expressionRow = 0;
            break;
        }
        labelFont = 3;
        // The label box is 83 pixels wide. Font 10 is used when the text is narrower than 79
        // pixels, otherwise font 3.
        if (MainCanvas.measureText(labelText, 10) < 79) {
            labelFont = 10;
        }
        return labelText;
    }

    private String handDescription(int slot) {
        int base = slot * 7;
        String name = new String();
        // Byte 5 of the seat's record is the hand type. Type 8 uses string 33 when card 4 has rank
        // 1 (shown as "A") and string 34 otherwise.
        switch (TableScreen.results.cards[base + 5]) {
        case 0:
            name = MainCanvas.getString(25);
            break;
        case 1:
            name = MainCanvas.getString(26);
            break;
        case 2:
            name = MainCanvas.getString(27);
            break;
        case 3:
            name = MainCanvas.getString(28);
            break;
        case 4:
            name = MainCanvas.getString(29);
            break;
        case 5:
            name = new StringBuffer().append(" ").append(MainCanvas.getString(30)).toString();
            break;
        case 6:
            name = MainCanvas.getString(31);
            break;
        case 7:
            name = MainCanvas.getString(32);
            break;
        case 8:
            name = MainCanvas.getString(TableScreen.results.cards[4 + base] % 13 == 0 ? 33 : 34);
            break;
        default:
            break;
        }
        // Highlights all five best-hand cards from now on.
        checkDepth = 5;
        // Types 2 and 6 name the ranks of cards 1 and 4, for example "9, J " before the name. Type
        // 5 and the string-33 case get no rank. All others name card 4's rank.
        String prefix = !name.equals(MainCanvas.getString(27)) && !name.equals(MainCanvas.getString(31))
                ? !name.equals(new StringBuffer().append(" ").append(MainCanvas.getString(30)).toString()) && !name.equals(MainCanvas.getString(33))
                ? new StringBuffer().append(rankName(TableScreen.results.cards[4 + base] % 13 + 1)).append(" ").toString() : ""
                : new StringBuffer().append(rankName(TableScreen.results.cards[1 + base] % 13 + 1)).append(", ")
                .append(rankName(TableScreen.results.cards[4 + base] % 13 + 1)).append(" ").toString();
        return new StringBuffer().append(prefix).append(name).toString();
    }

    private static String rankName(int rank) {
        // Ranks 1 and 14 both print as "A". Ranks 2 to 10 print as numbers.
        return rank == 11 ? "J"
                : rank == 12 ? "Q"
                : rank == 13 ? "K" : rank != 1 && rank != 14 ? new StringBuffer().append(rank).append("").toString() : "A";
    }

    private static boolean isCardHidden() {
        return false;
    }

    private void selectNextSlot() {
        // Each newly picked seat starts its reveal from frame 0.
        hoverFrames = 0;
        int next;
        // Moves to the next seat, going from the last active seat back to the first.
        if (focusSlot == lastActiveSlot()) {
            next = firstActiveSlot();
        } else {
            next = focusSlot + 1;
        }
        focusSlot = next;
        // Reaching the player's seat again ends the round and records nothing. Otherwise dropped
        // seats (place 127) are skipped, wrapping as needed, and the seat is appended after those
        // already revealed.
        if (focusSlot != TableScreen.playerSlot) {
            while (focusSlot < 6) {
                if (focusSlot > lastActiveSlot()) {
                    focusSlot = firstActiveSlot();
                }
                if (TableScreen.results.cards[focusSlot * 7 + 6] != 127) {
                    break;
                }
                focusSlot++;
            }
            orderedIndices[activeCount] = focusSlot;
            activeCount++;
            return;
        }
    }

    /**
     * At the end of the hand, turns the players' cards over one by one and shows each hand's name.
     */
    private void paintHand(Graphics g) {
        if (TableScreen.sliding) {
            return;
        }
        if (hoverFrames > stepDelay) {
            selectNextSlot();
        }
        if (!TableScreen.menuOpen) {
            // The gap follows pressIndex, with (pressIndex + 1) * 2, until it reaches the full
            // spacing of cardWidth + 3 and then stays there. With cardWidth 22, pressIndex 11
            // gives 24 and 12 is capped at 25.
            if (stackOffset != cardWidth + 3) {
                stackOffset = (pressIndex + 1) * 2;
            }
            if (stackOffset >= cardWidth + 3) {
                stackOffset = cardWidth + 3;
            }
        }
        for (int i = 0; i < 6; i++) {
            // Dropped and folded seats show no cards. Others show two backs split by stackOffset,
            // or both faces once turned.
            if (TableScreen.results.cards[i * 7 + 6] != 127 && !playerHand.slots[i].folded) {
                if (!faceUp[i]) {
                    MainCanvas.drawImage(g, TableScreen.smallCardImage, cardScreenX[i] + dragOffset - 1, cardScreenY[i] - 1, 20);
                    if (stackOffset <= cardWidth + 3) {
                        MainCanvas.drawImage(g, TableScreen.smallCardImage, cardScreenX[i] + dragOffset + stackOffset - 1, cardScreenY[i] - 1, 20);
                    }
                } else {
                    paintCardFace(g, cardScreenX[i] + dragOffset, cardScreenY[i], TableScreen.cardFrames[i][0], TableScreen.cardFrames[i][2]);
                    paintCardFace(g, cardScreenX[i] + dragOffset + cardWidth + 3, cardScreenY[i], TableScreen.cardFrames[i][1], TableScreen.cardFrames[i][3]);
                }
            }
        }
        if (handRevealed) {
            // Scrolls the table toward the side of the seat being revealed.
            TableScreen.moveToLeftSide = focusSlot < 3 && focusSlot != -1;
            TableScreen.moveToRightSide = !TableScreen.moveToLeftSide;
            TableScreen.showBanner = true;
            focusIndex = (byte) focusSlot;
            if (hoverFrames > -1 && (focusIndex != -1 && !TableScreen.locked && !isCardHidden() && !playerHand.slots[focusIndex].folded
                    || focusIndex == TableScreen.activeSlot)) {
                if (hoverFrames > 3) {
                    paintCardFace(g, cardScreenX[focusIndex] + dragOffset, cardScreenY[focusIndex],
                            TableScreen.cardFrames[focusIndex][0], TableScreen.cardFrames[focusIndex][2]);
                }
                if (hoverFrames > 5) {
                    paintCardFace(g, cardScreenX[focusIndex] + dragOffset + cardWidth + 3, cardScreenY[focusIndex],
                            TableScreen.cardFrames[focusIndex][1], TableScreen.cardFrames[focusIndex][3]);
                    faceUp[focusIndex] = true;
                    if (!playerHand.slots[focusIndex].folded) {
                        int handType = TableScreen.results.cards[focusIndex * 7 + 5];
                        String text = handDescription(focusIndex);
                        // The name box starts 10 pixels left of the cards for seats 0, 1 and 3,
                        // and 50 pixels left for the others. It is at least 120 wide and is pulled
                        // back inside the screen's right edge.
                        int boxX = cardScreenX[focusIndex] - (focusIndex != 0 && focusIndex != 1 && focusIndex != 3 ? 50 : 10) + dragOffset;
                        int boxWidth;
                        if ((boxWidth = MainCanvas.measureText(text, 1) + 10) < 120) {
                            boxWidth = 120;
                        }
                        if (boxX + boxWidth > MainCanvas.screenWidth) {
                            boxX = MainCanvas.screenWidth - boxWidth - 4;
                        }
                        int textX = boxX + (boxWidth >> 1);
                        MainCanvas.fillRect(g, boxX, cardScreenY[focusIndex] - 13, boxWidth, 10, 16777215);
                        MainCanvas.drawFrame(g, boxX, cardScreenY[focusIndex] - 13, boxWidth, 10, 0);
                        // Types 5 and 8 get a suit icon from card 0 before the text, and the text
                        // moves 5 pixels right to make room.
                        if (handType == 5 || handType == 8) {
                            textX += 5;
                            int base = focusIndex * 7;
                            drawFrameAt(g, TableScreen.suitImage, TableScreen.suitFrames,
                                    textX - (2 + MainCanvas.measureText(text, 1) / 2 + TableScreen.suitFrames[1][2] / 4),
                                    cardScreenY[focusIndex] - 12, 1, TableScreen.results.cards[base] / 13, 20);
                        }
                        MainCanvas.drawText(g, text, textX, cardScreenY[focusIndex] - 10, 17, 1);
                    }
                }
            }
            // Folded or empty seats are skipped at once by pushing hoverFrames past stepDelay.
            if (handRevealed && (playerHand.slots[focusSlot].folded || playerHand.slots[focusSlot].state == 0)) {
                hoverFrames = stepDelay + 1;
            }
            if (!TableScreen.isAnimating()) {
                // A scroll in progress sets the counter to -1, so the reveal of the seat starts
                // over once the table stops.
                hoverFrames = !TableScreen.locked ? hoverFrames + 1 : -1;
            }
        }
        // The reveal begins once the face-down cards have spread fully, starting with the player's
        // seat.
        if (!handRevealed && stackOffset == cardWidth + 3) {
            handRevealed = true;
            orderedIndices[0] = focusSlot = TableScreen.playerSlot;
        }
    }

    private byte collectActive() {
        byte count = 0;
        for (byte i = 0; i < 6; i++) {
            // Seats not dropped (place other than 127), in seat order.
            if (TableScreen.results.cards[i * 7 + 6] != 127) {
                orderedIndices[count] = i;
                count++;
            }
        }
        return count;
    }

    private void sortByRank() {
        // Swap sort by place, ascending, with ties broken by seat number. For example, seat 0 in
        // place 2 and seat 2 in place 1 become the order 2, 0.
        for (int i = 0; i < activeCount; i++) {
            for (int j = i + 1; j < activeCount; j++) {
                if (TableScreen.results.cards[orderedIndices[i] * 7 + 6] > TableScreen.results.cards[orderedIndices[j] * 7 + 6]
                        || TableScreen.results.cards[orderedIndices[i] * 7 + 6] == TableScreen.results.cards[orderedIndices[j] * 7 + 6]
                        && orderedIndices[i] > orderedIndices[j]) {
                    int swap = orderedIndices[i];
                    orderedIndices[i] = orderedIndices[j];
                    orderedIndices[j] = swap;
                }
            }
        }
    }

    public final void initRanking() {
        // Runs once per hand: initPhase stays 1 afterward. Clearing toastText removes any pending
        // message.
        if (initPhase == 0) {
            toastText = null;
            // Without a showdown or pause, the seats kept are those the reveal appended to
            // orderedIndices.
            if (TableScreen.showdown || paused) {
                activeCount = collectActive();
                // In game mode 0, or when paused, every unfolded seat and the player's seat count
                // as turned, so their cards show in the list.
                if (MainCanvas.gameMode == 0 || paused) {
                    for (int i = 0; i < activeCount; i++) {
                        faceUp[orderedIndices[i]] = !playerHand.slots[orderedIndices[i]].folded || orderedIndices[i] == TableScreen.activeSlot;
                    }
                }
            }
            sortByRank();
            initPhase = 1;
        }
    }

    private void paintRanking(Graphics g) {
        try {
            int rows = maxVisibleRows;
            // With areaHeight 200 and 6 rows, rows are 31 high and the list starts at y 11, under
            // a 9-pixel title bar.
            int rowH = (areaHeight - 9) / rows;
            int top = (areaHeight - (rows * rowH + 9 + 2)) / 2 + 9 + 1;
            int handX = MainCanvas.screenWidth / 4;
            int tableX = MainCanvas.screenWidth / 2;
            if (activeCount == 0) {
                initRanking();
            }
            MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, areaHeight, 0);
            MainCanvas.fillRect(g, 0, top - 10, MainCanvas.screenWidth, 9, 13303811);
            MainCanvas.drawText(g, MainCanvas.getString(45), MainCanvas.centerX, top - 9 + 1, 17, 0);
            // With more seats than rows, an arrow marks the other page. Once initPhase exceeds 12,
            // the rows show entries from rows onward.
            if (activeCount > rows) {
                int arrowX = initPhase > 12 ? 5 : MainCanvas.screenWidth - 5;
                MainCanvas.drawPattern(g, arrowX, 2, 3, initPhase > 12 ? (byte) 0 : (byte) 1, 16777215);
            }
            for (int row = 0; row < rows && (activeCount > rows && initPhase > 12 ? row + rows : row) <= activeCount - 1; row++) {
                int index = activeCount > rows && initPhase > 12 ? row + rows : row;
                byte slot = (byte) orderedIndices[index];
                // True once every seat has been on screen.
                TableScreen.rankingPaged = activeCount <= rows || initPhase > 12;
                int rowY = top + row * rowH;
                int textY = rowY + 2;
                int lowerY = textY + 8 - 1;
                int valueX = MainCanvas.screenWidth - 5;
                MainCanvas.fillRect(g, 0, rowY, MainCanvas.screenWidth, rowH, row % 2 == 0 ? 20625 : 16251);
                boolean winner = TableScreen.results.cards[slot * 7 + 6] == 1;
                if (winner) {
                    MainCanvas.drawText(g, MainCanvas.getString(42), 3, lowerY, 20, 10);
                }
                MainCanvas.drawText(g, TableScreen.results.names[slot], 3, textY, 20, winner ? 3 : 0);
                // Amounts below 1, zero included, get a minus sign.
                MainCanvas.drawText(g,
                        new StringBuffer().append(TableScreen.results.winnings[slot] < 1L ? "-" : "+")
                        .append(MainCanvas.formatNumber(Math.abs(TableScreen.results.winnings[slot]), 6, false)).toString(),
                        valueX, textY, 24, winner ? 3 : 0);
                if (playerHand.slots[slot].folded) {
                    MainCanvas.drawText(g, MainCanvas.getString(23), 3, lowerY, 20, 0);
                }
                for (int c = 0; c < 5; c++) {
                    // Setting focusIndex lets paintCardFace apply this seat's highlights and
                    // face-up state. Each pass draws the two hole cards at handX and handX + 19,
                    // and table card c at tableX + 19c.
                    focusIndex = slot;
                    paintCardFace(g, handX, lowerY, TableScreen.cardFrames[slot][0], TableScreen.cardFrames[slot][2]);
                    paintCardFace(g, handX + 19, lowerY, TableScreen.cardFrames[slot][1], TableScreen.cardFrames[slot][3]);
                    paintCardFace(g, tableX + 19 * c, lowerY, TableScreen.tableCards[c][0], TableScreen.tableCards[c][1]);
                }
            }
            // Marks the round over once the list has been drawn.
            TableScreen.roundOver = true;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static boolean isOverlayActive() {
        // True while the confirm menu, help, a dialog or overlay state 5 is up, or in state 7 of
        // game mode 1 while the profile overlay is in state 5.
        if (!TableScreen.showMenu && !TableScreen.helpOpen
                && (MainCanvas.state != 7 || MainCanvas.gameMode != 1 || PlayerProfile.overlay.state != 5)
                && !TableScreen.dialogOpen && TableScreen.overlayState != 5) {
            return false;
        }
        return true;
    }

    private void paintMenuScreen(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The confirm dialog and the help page each fill the whole screen and end the method.
        if (TableScreen.showMenu) {
            MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
            MainCanvas.drawDialog(g, 160, 60, 0, TableScreen.yesSelected, MainCanvas.state);
            MainCanvas.drawText(g, MainCanvas.getString(16), MainCanvas.centerX, MainCanvas.centerY - 5, 17, 0);
            MainCanvas.instance.setSoftKeyLabels(0, -1);
            return;
        }
        if (TableScreen.helpOpen) {
            MainCanvas.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 9811);
            MainCanvas.fillRect(g, 0, 20, MainCanvas.screenWidth, 9, 13303811);
            MainCanvas.drawText(g, MainCanvas.getString(64), MainCanvas.centerX, 22, 17, 8);
            // The help text scrolls by page. The arrows show when there is a page above or below.
            MainCanvas.drawWrappedText(g, gameState.helpText, 10, 49, 20, 5, 220, 261, gameState.activeIndex - 1);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (gameState.activeIndex > 1) {
                MainCanvas.drawPattern(g, MainCanvas.screenWidth - 5, 49, 3, (byte) 2, 16777215);
            }
            if (gameState.helpPageCount > 0 && gameState.activeIndex - 1 < gameState.helpPageCount) {
                MainCanvas.drawPattern(g, MainCanvas.screenWidth - 5, 305, 3, (byte) 3, 16777215);
            }
            MainCanvas.instance.setSoftKeyLabels(-1, 1);
            return;
        }
        listItems = menuLabels;
        listEnabled = menuEnabled;
        listHighlight = menuVisible;
        listKinds = menuIcons;
        listChecked = new boolean[listItems.length];
        TableScreen.menuItemCount = listItems.length;
        int itemWidth;
        // The list box is 5/8 of the screen plus 5 pixels wide, with 9 pixels per item, and its
        // bottom sits on the table edge. For example, a 176-pixel screen with four items gives a
        // 115 by 41 box.
        int boxWidth = (itemWidth = (MainCanvas.screenWidth >> 1) + (MainCanvas.screenWidth >> 3)) + 5;
        int boxHeight = 9 * TableScreen.menuItemCount + 5;
        int boxX = MainCanvas.screenWidth - boxWidth;
        int boxY = areaHeight + 1 - boxHeight - 1;
        int itemX = boxX + 3;
        // Moves the cursor past checked items.
        for (int i = 0; i < listChecked.length && listChecked[gameState.menuCursor]; i++) {
            gameState.menuCursor = (gameState.menuCursor + 1) % listChecked.length;
        }
        int cursor = gameState.menuCursor;
        MainCanvas.fillRect(g, boxX, boxY, boxWidth, boxHeight, 0);
        MainCanvas.drawFrame(g, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 61183);
        for (int i = 0; i < TableScreen.menuItemCount; i++) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int rowY = boxY + 3 + 9 * i;
            String item = listItems[i];
            int textX = itemX + 2;
            int textY = rowY + 2;
            int valueX = textX + boxWidth - boxWidth / 4;
            int arrowGap = MainCanvas.screenWidth < 176 ? 12 : 18;
            int font = i == cursor ? 13 : 8;
            if (listChecked != null && listChecked.length > i && listChecked[i]) {
                font = 11;
            }
            if (cursor == i) {
                MainCanvas.fillRect(g, itemX, rowY, itemWidth, 9, 61183);
                if (listHighlight[cursor]) {
                    MainCanvas.drawPattern(g, valueX - arrowGap, textY, 3, (byte) 0, 0);
                    MainCanvas.drawPattern(g, valueX + arrowGap - 3, textY, 3, (byte) 1, 0);
                }
            }
            MainCanvas.drawText(g, item, textX, textY, 20, font);
            // Kind 3 items show the advanced-mode setting and kind 4 items show the sound setting,
            // each as string 71 or 72.
            if (listKinds[i] == 3) {
                MainCanvas.drawText(g, MainCanvas.getString(app.playerProfile.advancedMode ? 71 : 72), valueX, textY, 17, font);
            }
            if (listKinds[i] == 4) {
                MainCanvas.drawText(g, MainCanvas.getString(app.playerProfile.soundEnabled ? 71 : 72), valueX, textY, 17, font);
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // The header bar appears only when the item under the cursor is enabled.
        if (listEnabled[cursor]) {
            MainCanvas.drawHeaderBar(g, topLineY + 1, 61183, 13);
        }
    }

    private static void fillRoundRect(Graphics g, int x, int y, int width, int height, int color) {
        // One rectangle inset 1 pixel on every side and one inset 2 pixels only horizontally.
        // Together they leave each corner pixel unpainted.
        MainCanvas.fillRect(g, x + 1, y + 1, width - 2, height - 2, color);
        MainCanvas.fillRect(g, x + 1 + 1, y, width - 2 - 2, height, color);
    }

    /**
     * Draws and moves on the message sliding along the bottom strip.
     */
    private void paintToast(Graphics g) {
        if (TableScreen.sliding) {
            return;
        }
        if (toastText != null) {
            if (phase == 1 && !TableScreen.roundOver && TableScreen.showTutorial) {
                toastText = MainCanvas.getString(153);
            }
            // The strip colour follows messageTimer % 10. Counting down from 10: 10 and 1 use the
            // lightest colour, 9 and 2 the next, 8 and 3 the next, and 7 to 4 are dark.
            int color = messageTimer % 10 > 1 && messageTimer % 10 <= 9
                    ? messageTimer % 10 > 2 && messageTimer % 10 <= 8 ? messageTimer % 10 > 3 && messageTimer % 10 <= 7 ? 0 : 5263440 : 9408399
                    : 15132390;
            if (messageTimer > 0) {
                MainCanvas.fillRect(g, 0, MainCanvas.centerY, MainCanvas.screenWidth, 12, color);
                int font = 8;
                if (MainCanvas.measureText(toastText, 8) > MainCanvas.screenWidth) {
                    font = 0;
                }
                MainCanvas.drawText(g, toastText, messageX, MainCanvas.centerY + 2 + 2, 17, font);
            }
            // After the round, the timer stops during the dark frames, so the message stays
            // centred until replaced.
            if ((!TableScreen.roundOver || color != 0) && !TableScreen.isAnimating()) {
                messageTimer--;
            }
            if (TableScreen.roundOver && messageTimer > 5) {
                MainCanvas.fillRect(g, 0, MainCanvas.centerY - 1, MainCanvas.screenWidth, 1, 16777215);
                MainCanvas.fillRect(g, 0, MainCanvas.centerY + 12, MainCanvas.screenWidth, 1, 16777215);
            }
            if (TableScreen.roundOver) {
                return;
            }
            if (!TableScreen.isAnimating()) {
                // Timer values 7 to 3 hold the text at the centre. Other frames move it left by
                // centerX / 2. Starting at the right edge, it reaches the centre after two frames.
                if (messageTimer <= 7 && messageTimer >= 3) {
                    if (messageX < MainCanvas.centerX) {
                        messageX = MainCanvas.centerX;
                    }
                } else {
                    messageX = messageX - MainCanvas.centerX / 2;
                }
            }
            // The message ends once it has slid off the left edge, or as soon as it passes the
            // centre when paused. The tutorial message is followed by string 35, and in phase 0
            // the end starts the selected seat's bubble.
            if (paused && messageX < MainCanvas.centerX || messageX + MainCanvas.measureText(toastText, 8) < 0) {
                TableScreen.menuOpen = false;
                if (TableScreen.showTutorial && phase == 1) {
                    showMessage(MainCanvas.getString(35));
                    TableScreen.showTutorial = false;
                    return;
                }
                if (phase == 0) {
                    TableScreen.bubbleSlot = gameState.selectedIndex;
                }
                toastText = null;
                hintShown = false;
            }
        }
    }

    public final void handleConfirm() {
        TableScreen.messagePending = false;
        // During the stage 4 reveal, string 39 is always shown.
        if (gameState.stage == 4) {
            showMessage(MainCanvas.getString(39));
            return;
        }
        int textId;
        // Phase 0 shows string 45 after a round, otherwise the tutorial text once and then string
        // 35. Phase 2 shows a pending quote once. Phases 3 to 5 show strings 36 to 38 unless there
        // is a showdown. Any other phase shows nothing.
        switch (phase) {
        case 0:
            if (TableScreen.roundOver) {
                textId = 45;
            } else {
                textId = TableScreen.showTutorial ? 153 : 35;
                TableScreen.showTutorial = false;
            }
            break;
        case 2:
            if (TableScreen.quote != null) {
                showMessage(new StringBuffer().append("\"").append(TableScreen.quote).append("\"").toString());
                TableScreen.quote = null;
                return;
            }
            return;
        case 3:
            if (!TableScreen.showdown) {
                textId = 36;
                break;
            }
            return;
        case 4:
            if (!TableScreen.showdown) {
                textId = 37;
                break;
            }
            return;
        case 5:
            if (!TableScreen.showdown) {
                textId = 38;
                break;
            }
            return;
        default:
            return;
        }
        showMessage(MainCanvas.getString(textId));
    }

    public final void showMessage(String text) {
        // Opening the strip (menuOpen) stops seats from taking focus until the message ends.
        if (gameState.stage == 4 && !TableScreen.sliding || !TableScreen.handOver && phase < 3) {
            TableScreen.menuOpen = true;
        }
        // Normally the message enters from the right edge. When paused or after a round it starts
        // centred, and a paused timer of 7 starts inside the hold window.
        messageX = !paused && !TableScreen.roundOver ? MainCanvas.screenWidth : MainCanvas.centerX;
        messageX = !paused && !TableScreen.roundOver ? MainCanvas.screenWidth : MainCanvas.centerX;
        messageTimer = paused ? 7 : 10;
        this.toastText = text;
        TableScreen.messagePending = false;
    }

    private void drawFrame(Graphics g, Image image, byte[][] frames, int x, int y, int frame, int anchor) {
        drawFrameAt(g, image, frames, x, y, frame, 0, anchor);
    }

    /**
     * Draws one frame of a sprite sheet through a clip.
     */
    private static void drawFrameAt(Graphics g, Image image, byte[][] frames, int x, int y, int frame, int column, int anchor) {
        // Each frame row holds source x, source y, width and height. For the chip and suit sheets,
        // the width covers 3 or 4 columns, so it is divided down to one column.
        int width = frames[frame][2];
        byte height = frames[frame][3];
        int left = x - (anchor != 24 && anchor != 40 ? 0 : width);
        int top = y - (anchor != 36 && anchor != 40 ? 0 : height);
        if (image == TableScreen.chipImage) {
            width /= 3;
        }
        if (image == TableScreen.suitImage) {
            width /= 4;
        }
        // Clips to the one cell and shifts the image so the cell lands at (left, top). For
        // example, with source x 10, column 2 and width 8, the image is drawn at left - 26.
        g.setClip(left, top, width, height);
        MainCanvas.drawImage(g, image, left - frames[frame][0] - column * width, top - frames[frame][1], 20);
        // Restores the table clip, not the full screen. Callers drawing below areaHeight afterward
        // must widen the clip again.
        g.setClip(0, 0, MainCanvas.screenWidth, areaHeight - 1);
    }

    /**
     * Draws one cell of a strip image of equal cells.
     */
    private static void drawCell(Graphics g, Image image, int x, int y, int width, int height, int index, int anchor) {
        int left = x - (anchor != 24 && anchor != 40 ? 0 : width);
        int top = y - (anchor != 36 && anchor != 40 ? 0 : height);
        g.setClip(left, top, width, height);
        // With a two-dimensional image and anchor 40, the cell comes from the second row.
        // Otherwise a wide image is stepped across and a tall image is stepped down.
        if (MainCanvas.imageWidth(image) > width && MainCanvas.imageHeight(image) > height && anchor == 40) {
            MainCanvas.drawImage(g, image, left - width * index, top - height, 20);
        } else if (MainCanvas.imageWidth(image) > width) {
            MainCanvas.drawImage(g, image, left - width * index, top, 20);
        } else if (MainCanvas.imageHeight(image) > height) {
            MainCanvas.drawImage(g, image, left, top - height * index, 20);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, areaHeight - 1);
    }

    private void updateState() {
        // The phase stops following the betting round once the hand is over, at showdown, or in
        // stage 4.
        if (!TableScreen.handOver && !TableScreen.showdown && gameState.stage != 4) {
            phase = playerHand.bettingRound;
        }
        if (TableScreen.messagePending) {
            handleConfirm();
        }
        byte delay;
        // stepDelay becomes pressIndex in stages 0, 3 and 5, 18 in stage 4, and 11 otherwise. It
        // is forced back to 11 while a message, deal, scroll or chip slide is running.
        switch (gameState.stage) {
        case 0:
        case 3:
        case 5:
            delay = pressIndex;
            break;
        case 4:
            delay = 18;
            break;
        default:
            delay = 11;
            break;
        }
        stepDelay = delay;
        if (!TableScreen.roundOver && TableScreen.menuOpen || TableScreen.dealingCards || TableScreen.locked || TableScreen.sliding) {
            stepDelay = 11;
        }
    }

    /**
     * Mode 1 picks the scroll direction, mode 2 scrolls the table that way.
     */
    private void moveScroll(int mode) {
        // Scrolling runs only during play or in stage 4. While chips slide, the table stays put
        // once centred.
        if (!TableScreen.handOver && !TableScreen.showdown || gameState.stage == 4) {
            if (TableScreen.sliding && isCentered()) {
                return;
            }
            if (mode == 1) {
                // Clamps the table back into range, restoring scrollPosition = dragOffset +
                // handWidth at either end.
                if (dragOffset > 0) {
                    dragOffset = 0;
                    scrollPosition = handWidth;
                }
                if (scrollPosition < scrollMinX) {
                    dragOffset = scrollMinX - handWidth;
                    scrollPosition = scrollMinX;
                }
                atEnd = dragOffset == 0;
                atStart = scrollPosition == scrollMinX;
                // At an edge after a scroll, dragging stops. Unless a banner is up, pressIndex is
                // set so that the next action can complete: stepDelay right away when the focused
                // seat acts next and is not the player's, otherwise 0.
                if (TableScreen.locked && (atEnd || atStart)) {
                    draggingRight = false;
                    draggingLeft = false;
                    if (!TableScreen.showBanner) {
                        if (gameState.stage == 4) {
                            pressIndex = 0;
                        } else {
                            pressIndex = focusIndex == playerHand.nextActiveIndex() && focusIndex != TableScreen.activeSlot ? stepDelay : (byte) 0;
                        }
                    }
                } else if (TableScreen.showBanner && TableScreen.moveToRightSide || !TableScreen.showBanner && !isLeftSide(focusIndex) && !atStart) {
                    if (TableScreen.moveToRightSide && scrollPosition == scrollMinX) {
                        return;
                    }
                    draggingLeft = true;
                    draggingRight = false;
                    if (!TableScreen.showBanner) {
                        pressIndex = -1;
                        focusIndex = -1;
                    }
                } else if (TableScreen.showBanner && TableScreen.moveToLeftSide || focusIndex != -1 && isLeftSide(focusIndex) && !atEnd) {
                    if (TableScreen.moveToLeftSide && dragOffset == 0) {
                        return;
                    }
                    draggingRight = true;
                    draggingLeft = false;
                    if (!TableScreen.showBanner) {
                        pressIndex = -1;
                        focusIndex = -1;
                    }
                }
                // The table counts as locked while it moves or sits between its edges, unless a
                // banner is up with no chip slide and no reveal.
                TableScreen.locked = (draggingLeft || draggingRight || !atEnd && !atStart) && (!TableScreen.showBanner || chipsMoving || handRevealed);
                return;
            }
            if (mode == 2) {
                // Step size is handWidth / (8 / (3 - speed)). Speed 0 gives handWidth / 2, speed 1
                // gives / 4, and speed 2 gives / 8.
                int step = handWidth / (8 / (3 - app.playerProfile.animationSpeed));
                if (paused) {
                    step = handWidth / 2;
                }
                if (draggingLeft) {
                    dragOffset -= step;
                    scrollPosition -= step;
                } else {
                    if (!draggingRight) {
                        return;
                    }
                    dragOffset += step;
                    scrollPosition += step;
                }
            }
            return;
        }
    }

    private byte computeTouchState() {
        if (pressIndex == stepDelay) {
            return 1;
        }
        // The first test reduces to locked with a banner showing. The state is 0 while anything
        // moves or resets, while the player is choosing, or in stages above 0 other than 4 when
        // there is no focus or input is not locked.
        if (TableScreen.locked && (!TableScreen.locked || TableScreen.showBanner) || TableScreen.reset || TableScreen.isAnimating()
                || TableScreen.selecting && (focusIndex != -1 || pressIndex >= stepDelay)
                || gameState.stage > 0 && (focusIndex == -1 || !MainCanvas.instance.inputLocked) && gameState.stage != 4) {
            return 0;
        }
        return 2;
    }

    private void setPendingState(byte state) {
        switch (state) {
        // State 1 restarts the counter and, before stage 4, unlocks input. State 2 counts one more
        // frame.
        case 1:
            pressIndex = -1;
            if (gameState.stage < 4) {
                app.inputLocked = false;
                return;
            }
            break;
        case 2:
            pressIndex++;
            break;
        default:
            break;
        }
    }

    public final boolean isStepComplete() {
        if (lastTouchState == 1) {
            return true;
        }
        return false;
    }

    public final void startNewGame() {
        for (int i = 0; i < statusLines.length; i++) {
            statusLines[i] = "";
        }
        // Labels for the title bar and the bet panel, rebuilt on each new game.
        topLabel = new StringBuffer().append("#").append(MainCanvas.getString(77)).toString();
        middleLabel = new StringBuffer().append("#").append(MainCanvas.getString(78)).toString();
        bottomLabel = new StringBuffer().append("#").append(MainCanvas.getString(77)).toString();
        starLabel = new StringBuffer().append("*").append(MainCanvas.getString(73)).toString();
        titleWidth = Math.max(MainCanvas.measureText(bottomLabel, 13), MainCanvas.measureText(middleLabel, 13));
        int height;
        // Without a background image the table is one screen wide and fills the screen above the
        // 9-pixel footer.
        if (TableScreen.tableBackground == null) {
            handWidth = MainCanvas.screenWidth;
            height = MainCanvas.screenHeight - 9;
        } else {
            handWidth = MainCanvas.imageWidth(TableScreen.tableBackground);
            height = MainCanvas.imageHeight(TableScreen.tableBackground);
        }
        backgroundHeight = height;
        // For example, a 176 by 208 screen with a 352 by 190 background gives scrollMinX -176 and
        // panelHeight 9, which is clamped to 0. topLineY is then min(200, 191) = 191, titleY is
        // 193 and areaHeight is 191.
        scrollMinX = MainCanvas.screenWidth - handWidth;
        panelHeight = MainCanvas.screenHeight - (9 + backgroundHeight);
        if (panelHeight > 0) {
            panelHeight = 0;
        }
        topLineY = Math.min(MainCanvas.screenHeight - 8, panelHeight + 1 + backgroundHeight);
        titleY = topLineY + 1;
        titleY++;
        titleWidth += 9;
        areaHeight = topLineY;
        // The table starts at its start edge, with dragOffset = scrollMinX - handWidth.
        scrollPosition = scrollMinX;
        dragOffset = scrollMinX - handWidth;
        atEnd = false;
        atStart = false;
        draggingLeft = false;
        draggingRight = false;
        TableScreen.moveToLeftSide = false;
        TableScreen.moveToRightSide = false;
        pressIndex = -1;
        focusIndex = -1;
        TableScreen.selecting = false;
        showBanner = false;
        phase = 0;
        dealCount = 0;
        slideDelta = 0;
        TableScreen.dealingCards = false;
        cardWidth = 22;
        cardHeight = 31;
        sideSpace = 0;
        TableScreen.reset = false;
        TableScreen.handOver = false;
        TableScreen.showdown = false;
        TableScreen.roundOver = true;
        TableScreen.showBanner = false;
        TableScreen.sliding = false;
        TableScreen.resultShown = false;
        TableScreen.rankingPaged = false;
        stackOffset = 0;
        handRevealed = false;
        for (int i = 0; i < 6; i++) {
            faceUp[i] = false;
            orderedIndices[i] = -1;
            TableScreen.playerActions[i] = 0;
            flipFrames[i] = 0;
        }
        TableScreen.bubbleSlot = -1;
        focusSlot = -1;
        hoverFrames = -1;
        checkDepth = 0;
        initPhase = 0;
        // Entry 0 of orderedIndices is kept for the player's seat when the reveal starts.
        activeCount = 1;
        labelText = "";
    }

    private static boolean isLeftSide(int slot) {
        // Seats 0 to 2 sit on the left, and their boxes and cards grow to the right.
        if (slot < 3) {
            return true;
        }
        return false;
    }

    private int lastActiveSlot() {
        int i;
        // Returns -1 when no seat qualifies. In stage 4 a seat qualifies when it is not dropped,
        // otherwise when its state is 1.
        for (i = 5; i >= 0 && (gameState.stage == 4 ? TableScreen.results.cards[i * 7 + 6] == 127 : playerHand.slots[i].state != 1); i--) {}
        return i;
    }

    private int firstActiveSlot() {
        int i;
        // Returns 6 when no seat qualifies.
        for (i = 0; i < 6 && (gameState.stage == 4 ? TableScreen.results.cards[i * 7 + 6] == 127 : playerHand.slots[i].state != 1); i++) {}
        return i;
    }

    private int findPreviousSlot(int slot) {
        int i;
        // Walks backward from the seat, wrapping from the first active seat to the last. It stops
        // at a seat still in the hand: not dropped in stage 4, otherwise in state 1 and unfolded.
        for (i = slot == firstActiveSlot() ? lastActiveSlot() : slot - 1; i >= 0; i--) {
            if (i < firstActiveSlot()) {
                i = lastActiveSlot();
            }
            if (gameState.stage == 4 ? TableScreen.results.cards[i * 7 + 6] != 127 : playerHand.slots[i].state == 1 && !playerHand.slots[i].folded) {
                break;
            }
        }
        return i;
    }

    private static int seatColumn(int slot) {
        if (PlayerProfile.isLeftSeat(slot)) {
            return 0;
        }
        return 1;
    }

    private boolean isFacingDefault(int slot) {
        boolean left = seatColumn(slot) == 0;
        // Seat 5 faces the default way when its column is left. With dynamic seats the others must
        // match PlayerProfile.leftSeats. Without dynamic seats every other seat faces the default
        // way.
        if (slot == 5) {
            return left;
        }
        if (MainCanvas.dynamicSeats) {
            if (left == PlayerProfile.leftSeats[slot]) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Draws the seat's character in the frame of its action's animation.
     */
    private void paintCharacter(Graphics g, int slot, int x, int y) {
        // An expression shows only while the seat has focus and its bubble is on frames 0 to 4.
        // Otherwise row 0, which always uses frame 0, is drawn.
        int expression = cardActive && flipFrames[slot] >= 0 && flipFrames[slot] < 5 ? expressionRow : 0;
        int[] offsetX = {42, 5, 0, 21, 2, -19, 55, 1, 0, 52, -3, -5};
        int[] offsetY = {44, 84, 50, 62, 78, 37, 49, 72, 57, 68, 72, 41};
        int[][] frameTable = {{0, 0, 0, 0, 0}, {0, 1, 2, 2, 1}, {0, 3, 4, 3, 4}, {0, 2, 1, 0, 0}};
        int index = slot;
        // Indexes 6 to 11 hold the mirrored positions. The image itself is picked by index % 6.
        if (!isFacingDefault(slot)) {
            index += 6;
        }
        int step;
        // Two bubble frames per animation step, so frames 0 to 9 map to steps 0 to 4. For example,
        // expression 2 at bubble frame 3 gives step 1 and draws frame 3.
        if ((step = flipFrames[slot] / 2) < 0) {
            step = 0;
        }
        int frame = frameTable[expression][step];
        drawStrip(g, TableScreen.characterImages[index % 6], x + offsetX[index], y + offsetY[index], frame, 5);
    }

    private static void drawStrip(Graphics g, Image image, int x, int y, int frame, int frameCount) {
        if (image == null) {
            return;
        }
        // The image is a vertical strip of equal frames. It is shifted up so that only the chosen
        // frame falls inside the clip.
        int frameHeight = MainCanvas.imageHeight(image) / frameCount;
        g.setClip(x, y, MainCanvas.imageWidth(image), frameHeight);
        MainCanvas.drawImage(g, image, x, y - frame * frameHeight, 20);
        g.setClip(0, 0, MainCanvas.screenWidth, areaHeight - 1);
    }

    public static void setPaused(boolean value) {
        // Pausing only takes effect in game mode 2. Elsewhere it always clears the pause and turns
        // both animations back on.
        if (MainCanvas.gameMode != 2) {
            value = false;
        }
        animateDeal = !value;
        animateBubbles = !value;
        paused = value;
    }
}
