package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Selection panel showing two portraits separated by a "VS" label, with
 * animated arrows beside the lower selection and a description panel below.
 *
 * <p>The static tables hold per-index percentages that {@link #getScaledEntry}
 * scales by one of the fixed-point step multipliers.</p>
 */
public final class DifficultyTable extends GridLayout {

    /** Portrait sheet loaded from {@link #portraitBundle}. */
    public static Bitmap portraitSheet;
    private static boolean active = false; /* Tracks whether paint() should draw. */

    /** Current selections, as indices into {@link #optionValues}. */
    public static int playerIndex = 0;
    public static int opponentIndex = 0;

    static {
        /* Result discarded; only the lookup of string 15 remains. */
        (new String[1])[0] = new StringBuffer().append("").append(Strings.text(15)).append("").toString();
    }

    /** Selectable options, indexed by {@link #playerIndex} and {@link #opponentIndex}. */
    public static final int[] optionValues = {3, 4, 5, 6, 7, 8, 0};

    /** Percentage rows, four columns each. */
    public static final int[][] tableValues = new int[][]{
        {95, 95, 100, 95}, {0, 0, 0, 0}, {0, 0, 0, 0}, {15, 20, 20, 50}, {25, 30, 30, 40},
        {50, 50, 50, 80}, {60, 60, 40, 70}, {70, 70, 50, 80}, {80, 85, 85, 85}, {95, 95, 100, 95},
        {50, 50, 50, 50}, {50, 50, 50, 50}, {60, 60, 60, 60}, {70, 70, 70, 70}, {70, 70, 70, 70},
        {70, 70, 70, 70}, {80, 80, 80, 80}, {90, 90, 90, 90}, {90, 90, 90, 90}, {90, 90, 90, 90},
        {90, 90, 90, 90}, {90, 90, 90, 90}, {95, 90, 90, 90}, {95, 90, 90, 90}, {95, 90, 90, 90},
        {95, 90, 90, 90}, {95, 90, 90, 90},
    };

    /** 16.16 fixed-point multipliers selected by the step argument of getScaledEntry(). */
    private static final int[] scaleSteps = new int[]{32768, 49152, 65536}; /* 0.50, 0.75, 1.00 */

    private int arrowFrame = 0;
    private int arrowTimer = 200;
    /* Arrow visibility for the lower selection. */
    private boolean showLeftArrow  = true;
    private boolean showRightArrow = true;
    public Racer descriptionPage;
    public Panel descriptionBody;

    /* Internal UI */
    public ImageButton playerImage;
    public ImageButton opponentImage;
    public TextLabel titleText;
    public TextLabel playerText;
    public TextLabel vsText;
    public TextLabel opponentText;

    /** Bundle that backs {@link #portraitSheet}. */
    public static ImageBundle portraitBundle;

    /**
     * Four-frame composite built from cells of {@link #portraitSheet}.
     */
    public static Bitmap portraitFrame;

    /**
     * Display name for a table index.
     */
    public static final String getRoleName(int index) {
        // Callers pass option values from optionValues (3 to 8, or 0), not slot positions; any
        // value without a case gives an empty string.
        switch (index) {
            case 0:  return new StringBuffer().append("").append(Strings.text(122)).append("").toString();
            case 1:  return "REFEREE";
            case 2:  return "COMMENTATOR";
            case 3:  return new StringBuffer().append("").append(Strings.text(123)).append("").toString();
            case 4:  return new StringBuffer().append("").append(Strings.text(124)).append("").toString();
            case 5:  return new StringBuffer().append("").append(Strings.text(125)).append("").toString();
            case 6:  return new StringBuffer().append("").append(Strings.text(126)).append("").toString();
            case 7:  return new StringBuffer().append("").append(Strings.text(127)).append("").toString();
            case 8:  return new StringBuffer().append("").append(Strings.text(128)).append("").toString();
            case 9:  return new StringBuffer().append("").append(Strings.text(122)).append("").toString();
            case 10: return "1_SCN1";
            case 11: return "1_SCN2";
            case 12: return "1_SCN3";
            case 13: return "2_SCN1";
            case 14: return "2_SCN2";
            case 15: return "2_SCN3";
            case 16: return "3_SCN1";
            case 17: return "3_SCN2";
            case 18: return "3_SCN3";
            case 19: return "4_SCN1";
            case 20: return "4_SCN2";
            case 21: return "4_SCN3";
            case 22: return "5_SCN1";
            case 23: return "5_SCN2";
            case 24: return "5_SCN3";
            case 25: return "5_SCN4";
            case 26: return "5_SCN5";
            default: return "";
        }
    }

    /** Short label for a table index; matched by parseRoleIndex. */
    public static final String getRoleShortName(int index) {
        // Keyed by option value like getRoleName; the returned text is what parseRoleIndex
        // compares labels against.
        switch (index) {
            case 0:  return new StringBuffer().append("").append(Strings.text(129)).append("").toString();
            case 1:  return "REF";
            case 2:  return "COMMENTATOR";
            case 3:  return new StringBuffer().append("").append(Strings.text(130)).append("").toString();
            case 4:  return new StringBuffer().append("").append(Strings.text(131)).append("").toString();
            case 5:  return new StringBuffer().append("").append(Strings.text(132)).append("").toString();
            case 6:  return new StringBuffer().append("").append(Strings.text(133)).append("").toString();
            case 7:  return new StringBuffer().append("").append(Strings.text(134)).append("").toString();
            case 8:  return new StringBuffer().append("").append(Strings.text(135)).append("").toString();
            case 9:  return new StringBuffer().append("").append(Strings.text(129)).append("").toString();
            case 10: return "1_SCN1";
            case 11: return "1_SCN2";
            case 12: return "1_SCN3";
            case 13: return "2_SCN1";
            case 14: return "2_SCN2";
            case 15: return "2_SCN3";
            case 16: return "3_SCN1";
            case 17: return "3_SCN2";
            case 18: return "3_SCN3";
            case 19: return "4_SCN1";
            case 20: return "4_SCN2";
            case 21: return "4_SCN3";
            case 22: return "5_SCN1";
            case 23: return "5_SCN2";
            case 24: return "5_SCN3";
            case 25: return "5_SCN4";
            case 26: return "5_SCN5";
            default: return "";
        }
    }

    /**
     * Keyed by option value like getRoleName; options 1, 2 and 9, and anything unlisted, have no
     * description and yield an empty string.
     */
    public static final String getRoleDescription(int index) {
        switch (index) {
            case 0:  return new StringBuffer().append("").append(Strings.text(136)).append("").toString();
            case 1:
            case 2:
                return "";
            case 3:  return new StringBuffer().append("").append(Strings.text(137)).append("").toString();
            case 4:  return new StringBuffer().append("").append(Strings.text(138)).append("").toString();
            case 5:  return new StringBuffer().append("").append(Strings.text(139)).append("").toString();
            case 6:  return new StringBuffer().append("").append(Strings.text(140)).append("").toString();
            case 7:  return new StringBuffer().append("").append(Strings.text(141)).append("").toString();
            case 8:  return new StringBuffer().append("").append(Strings.text(142)).append("").toString();
            case 9:  return "";
            default: return "";
        }
    }

    /**
     * Portrait frame for an option; values above 9 map to 0.
     */
    public static final int clampIndex(int option) {
        // Every value in optionValues passes through unchanged, so option 0 shows frame 0;
        // negative values are not clamped.
        if (option > 9) return 0;
        return option;
    }

    /** Identity mapping from an index to its table row. */
    public static final int normalizeIndex(int index) {
        return index;
    }

    /**
     * Returns a table entry scaled by the step multiplier.
     *
     * <p>Columns below 5 are converted to 16.16, multiplied by the step
     * multiplier and shifted back into integer space; other columns are
     * returned as stored.</p>
     */
    public static final int getScaledEntry(int row, int col, int step) {
        // Row must be 0..26, column 0..3 and step 0..2, or an array access throws. Example: row 0,
        // column 2 (100) with step 1 (49152, or 0.75) gives 100 << 16 = 6553600, times 49152 >> 16
        // = 4915200, then >> 16 = 75.
        int base = tableValues[row][col] << 16;
        if (col < 5) {
            int scaled;
            if (((scaleSteps[step] ^ base) & 0x8000000) != 0) {
                scaled = -(int) ((long) -scaleSteps[step] * base >> 16);
            } else {
                scaled = (int) ((long) scaleSteps[step] * base >> 16);
            }
            // Shifting the magnitude rounds negative results toward zero instead of toward minus
            // infinity.
            if (scaled < 0) {
                scaled = -(-scaled >> 16);
            } else {
                scaled >>= 16;
            }
            return scaled;
        }
        return tableValues[row][col];
    }

    /**
     * Row 0..26 and column 0..3; unlike getScaledEntry, the stored percentage comes back
     * unscaled.
     */
    public static final int getTableEntry(int rowIndex, int col) {
        int row = normalizeIndex(rowIndex);
        return tableValues[row][col];
    }

    /**
     * First match wins. An unmatched option also returns 0, which is the slot of option 3, so a
     * miss looks the same as that match.
     */
    public static final int indexOfOption(int option) {
        for (int i = 0; i < optionValues.length; i++) {
            if (option == optionValues[i]) return i;
        }
        return 0;
    }

    /**
     * Look up an index by matching the start of the label against its short name.
     */
    public static final int parseRoleIndex(String shortLabel) {
        // Case-insensitive prefix match in index order, and the first hit wins. Indices 0..26 are
        // tried. No match returns 0, and a null label throws.
        for (int i = 0; i < 27; i++) {
            if (shortLabel.regionMatches(true, 0, getRoleShortName(i), 0, getRoleShortName(i).length())) {
                return i;
            }
        }
        return 0;
    }

    public DifficultyTable() {
        // Five rows, matching the setGrid calls for rows 0 to 4.
        super(5); /* 5 layout rows. */
        // The static bundle and sheet are replaced on every construction.
        portraitBundle = new ImageBundle("/portraits.is", false, false, false);
        portraitSheet = portraitBundle.getSprite("portrait");

        // Without the sheet, both portrait widgets stay null; show() checks for that before
        // placing them.
        if (portraitSheet != null) {
            int cellIdx = 0; /* cell 0 fills every frame of the composite. */
            // Four cells side by side in one bitmap: a 40 by 50 cell gives a 160 by 50 composite.
            portraitFrame = Bitmap.create(portraitSheet.frameWidth(cellIdx) * 4, portraitSheet.frameHeight(cellIdx), 4);
            portraitFrame.copyFrame(portraitSheet, cellIdx, 0);
            portraitFrame.copyFrame(portraitSheet, cellIdx, 1);
            portraitFrame.copyFrame(portraitSheet, cellIdx, 2);
            portraitFrame.copyFrame(portraitSheet, cellIdx, 3);
            playerImage = new FramedImageItem(portraitSheet, cellIdx);      /* Both sides start from the same portrait. */
            opponentImage = new FramedImageItem(portraitSheet, cellIdx);
        }

        Font font = BaseCanvas.smallFont;

        /* Title row above the two portrait cells. */
        titleText    = new TextLabel(BaseCanvas.smallFont, new StringBuffer().append("").append(Strings.text(112)).append("").toString());

        /* Upper selection label, "VS" label and lower selection label. */
        playerIndex = optionValues.length - 1;
        // playerIndex was just set to the last slot, whose option is 0.
        playerText = new TextLabel(font, getRoleName(getPlayerOption()));
        vsText  = new TextLabel(BaseCanvas.mediumFont, "VS");
        opponentText    = new TextLabel(font, getRoleName(getOpponentOption()));

        /* Description panel below the selection. */
        descriptionPage = new Racer();
        descriptionBody = descriptionPage.body;
        descriptionBody.spacing = 1;

        defineRow(0, 1, -1, 0);
        defineRow(1, 1, +1, 0);
        // Row 2 is the only row given three cells, for the two portraits and the VS label added at
        // columns 0 to 2.
        defineRow(2, 3, -1, 0);
        defineRow(3, 1, +1, 0);
        defineRow(4, 1, +4, 0);

        add(0, 0, titleText, 1, 1);
        add(1, 0, playerText, 1, 3);
        add(2, 0, playerImage, 1, 3);
        add(2, 1, vsText, 1, 3);
        add(2, 2, opponentImage, 1, 3);
        add(3, 0, opponentText, 1, 3);
        add(4, 0, descriptionPage, 1, 1);
    }

    public final void loadPortraits() {
        try {
            portraitBundle.load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void unloadPortraits() {
        try {
            portraitBundle.unload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void show() {
        // Outside mode 1, the lower selection starts at the unlocked limit, capped at the last
        // slot. An unlocks[0] of 2 gives slot 2 (option 5), and 9 gives slot 6.
        if (GameMenuScreen.gameMode != 1) {
            if (GameMenuScreen.unlocks[0] < optionValues.length - 1) {
                opponentIndex = GameMenuScreen.unlocks[0];
            } else {
                opponentIndex = optionValues.length - 1;
            }
            // Runs before selectOpponent, so the arrows beside the lower selection follow its slot.
            selectPlayer(optionValues.length - 1);
            selectOpponent(opponentIndex);
        } else {
            selectPlayer(optionValues.length - 1);
        }

        if (GameMenuScreen.saveSlot == -1 && GameMenuScreen.gameMode == 0) {
            GameMenuScreen.saveSlot = 1;
        }

        AudioPlayer.play(0, 1, true, 0);
        // The bundle is loaded before super.show(); hide() releases it through unloadPortraits().
        loadPortraits();
        super.show();

        /* Position the widgets. */
        BaseCanvas.animate(titleText, 20, 200, 300);
        BaseCanvas.animate(playerText, 17, 600, 350);
        if (playerImage != null) {
            BaseCanvas.animate(playerImage, 17, 600, 350);
        }
        BaseCanvas.animate(opponentText, 18, 800, 350);
        if (opponentImage != null) {
            BaseCanvas.animate(opponentImage, 18, 800, 350);
        }
        BaseCanvas.animate(descriptionPage, 18, 900, 350);

        // Set only after placement, so paint() draws nothing until the widgets are positioned.
        active = true;
    }

    public final void hide() {
        // Cleared before the superclass hides and the bundle is released, so paint() stops drawing
        // first.
        active = false;
        super.hide();
        unloadPortraits();
    }

    /* Option at playerIndex. */
    public static final int getPlayerOption() {
        return optionValues[playerIndex];
    }

    /* Option at opponentIndex. */
    public static final int getOpponentOption() {
        return optionValues[opponentIndex];
    }

    public final void refresh() {
        super.refresh();
        titleText.setText(new StringBuffer().append("").append(Strings.text(117)).append("").toString());
        playerText.setText(getRoleName(getPlayerOption()));
        // Frames come from option values; option 0 and any option above 9 show frame 0. Without
        // the portrait sheet there are no portrait widgets to set.
        if (playerImage != null) {
            playerImage.frame = clampIndex(getPlayerOption());
            opponentImage.frame = clampIndex(getOpponentOption());
        }
        opponentText.setText(getRoleName(getOpponentOption()));
        add(2, 0, playerImage, 1, 3);
        add(2, 1, vsText, 1, 3);
        add(2, 2, opponentImage, 1, 3);
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }

        arrowTimer -= Application.frameMillis;
        // At most one toggle per paint. After a frame longer than 200 ms the timer stays negative,
        // and the arrows toggle on following paints until it catches up.
        if (arrowTimer < 0) {
            arrowTimer += 200; /* Toggle the arrow frame every 200 ms. */
            arrowFrame = 1 - arrowFrame;
        }

        super.paint(g);

        /* Draw the selection arrows beside opponentText. */
        if (GameMenuScreen.gameMode == 0 || GameMenuScreen.gameMode == 2) {
            Widget w = opponentText;
            short baseY = w.bounds.y;

            if (showLeftArrow) {
                GameMenuScreen.leftTriImage.drawFrame(g, arrowFrame, (w.bounds.x - GameMenuScreen.leftTriImage.frameWidth(0) - 2), (baseY + w.bounds.height / 2 - GameMenuScreen.leftTriImage.frameHeight(0) / 2)); /* Two-px breathing room between arrow and label. */
            }

            if (showRightArrow) {
                GameMenuScreen.rightTriImage.drawFrame(g, arrowFrame, w.bounds.x + w.bounds.width + 2,
                    baseY + w.bounds.height / 2 - GameMenuScreen.rightTriImage.frameHeight(0) / 2);
            }
        }
    }

    /**
     * Rebuild the portrait composite.
     *
     * <p>Frame 0 gets the sheet cell for {@link FlockSimulation#playerRole},
     * frame 1 the cell for {@link FlockSimulation#opponent}, and frames 2 and 3
     * get sheet cells 1 and 2.</p>
     */
    public static final void refreshPortrait() {
        if (portraitFrame == null || portraitSheet == null) return;
        portraitSheet.beginEdit();
        int left  = clampIndex(FlockSimulation.playerRole);
        int right = clampIndex(FlockSimulation.opponent);
        portraitFrame.copyFrame(portraitSheet, left,  0);
        portraitFrame.copyFrame(portraitSheet, right, 1);
        portraitFrame.copyFrame(portraitSheet, 1, 2);
        portraitFrame.copyFrame(portraitSheet, 2, 3);
        portraitSheet.endEdit();
    }

    /**
     * Store both selections, rebuild the portraits and start the game.
     */
    public final void confirmSelection() {
        // Stores the option value, not the slot index. refreshPortrait reads FlockSimulation
        // fields, so it runs after both are set.
        FlockSimulation.playerRole = optionValues[playerIndex];
        FlockSimulation.setOpponent(optionValues[opponentIndex]);
        refreshPortrait();
        GameMenuScreen.instance.startGame();
    }

    /**
     * Show option {@code index} in the lower label and description and recompute the arrow visibility.
     *
     * <p>The right arrow is hidden at the unlocked limit
     * ({@code GameMenuScreen.unlocks[0]}) and at the last option.</p>
     */
    public final void selectOpponent(int index) {
        // index must be 0..6. The arrow flags read opponentIndex rather than index; every caller here
        // passes opponentIndex.
        int option = optionValues[index];
        opponentText.setText(getRoleName(option));
        setDescription(option);
        refresh();
        showLeftArrow = opponentIndex > 0;
        // Example: with unlocks[0] at 3, slot 3 hides the right arrow; slot 6 always hides it.
        showRightArrow = opponentIndex != GameMenuScreen.unlocks[0] && opponentIndex != optionValues.length - 1;
    }

    /**
     * Show option {@code index} in the upper label and recompute arrow visibility.
     */
    public final void selectPlayer(int index) {
        int option = optionValues[index];
        playerText.setText(getRoleName(option));
        // These flags are shared with selectOpponent; whichever runs last decides which arrows paint()
        // draws.
        showLeftArrow = index > 0;
        showRightArrow = index < optionValues.length - 1;
        refresh();
    }

    /**
     * Replace the description text for {@code option} and relayout.
     */
    private void setDescription(int option) {
        Font font = BaseCanvas.largeFont;
        descriptionBody.clear();
        descriptionBody.addText(font, getRoleDescription(option));
        descriptionPage.refresh();
        refresh();
    }

    /**
     * Handle key presses: left/right change the lower selection, confirm
     * starts the game, and the other key pauses the canvas.
     */
    public final void handleInput() {
        // Input is ignored unless the canvas is in transition phase 1.
        if (BaseCanvas.transitionPhase != 1) {
            return;
        }

        if (GameMenuScreen.gameMode == 0 || GameMenuScreen.gameMode == 2) {
            if (Event.keyPressed(2)) {
                // Clamped at slot 0: slots 1 and 0 both go to 0.
                opponentIndex = (opponentIndex - 1 > 0) ? (opponentIndex - 1) : 0;
                selectOpponent(opponentIndex);
            }
            if (Event.keyPressed(4)) {
                // Capped first at the unlocked limit, then at slot 6; a slot already above the
                // limit drops to the limit. Example: with limit 3, slot 3 stays 3.
                opponentIndex = (opponentIndex + 1 < GameMenuScreen.unlocks[0]) ? (opponentIndex + 1) : GameMenuScreen.unlocks[0];
                opponentIndex = (opponentIndex < optionValues.length - 1) ? opponentIndex : (optionValues.length - 1); /* Cap at the last option. */
                selectOpponent(opponentIndex);
            }
        }

        // Not exclusive with the arrow keys; a left or right press in the same call is applied
        // before the game starts.
        if (Event.keyPressed(32784)) {
            confirmSelection();
        }

        // Checked after confirm, so both can act in one call.
        if (Event.keyPressed(65536)) {
            GameMenuScreen.instance.goBack(true);
        }
    }
}
