/*
 * Runs the game's front end on a canvas. It covers the startup splash and sound question, the
 * menus for starting a single match, tournament or challenge, saving and loading replays,
 * settings, language and help pages, and an optional operator "more games" link read from
 * application properties. loadResources must run before any menu is shown: it creates fonts,
 * sprites and menu items, and calls refreshMenuText to label every item in the current language.
 * Menu choices arrive in onEvent and message-box answers in handleAction. Both set shared static
 * state, such as gameMode, saveSlot and FlockSimulation settings, before startGame, continueGame
 * or playReplay switches to game state 2. update, paint and startTransition run per frame or per
 * screen change, and save and load persist unlock levels and volume.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single canvas that holds all menu state in static fields, so every menu, label and setting is
 * shared by whichever instance was built last.
 */
public final class GameMenuScreen extends BaseCanvas {
    /**
     * Pixels left free below the blinking splash prompt drawn by paint; 0 puts the text flush with
     * the bottom edge of the screen.
     */
    public static int bottomMargin = 0;
    /**
     * Set by the constructor to the most recently built instance.
     */
    public static GameMenuScreen instance;
    /**
     * True while startMenu shows the continue choices. In that state a mode button loads that
     * mode's save instead of starting setup, and onScreenShown clears the flag on every screen
     * except startMenu.
     */
    private static boolean continueMenuShown = false;
    /**
     * Main-menu item for the operator link. setupMoreGames adds it only in operator modes 1 and 2,
     * and onEvent sends it to onMoreGamesSelected.
     */
    public static Action moreGamesItem = new Action(true);
    /**
     * Operator link mode set by setupMoreGames. 0 turns the feature off, 1 opens the URL and exits
     * on success, 2 opens the URL and stays, and 3 shows a logo or message at startup.
     */
    public static int operatorMode = 0;
    /**
     * Operator texts filled by readOperatorSettings. Any of them stays null when its property is
     * missing, and the prompt, message and menu label are stored upper-cased.
     */
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogo = null;
    public static String operatorMessage = null;
    public static String operatorMenu = null;
    /**
     * Characters at which showOperatorMessage may break a long URL. The delimiter itself stays at
     * the end of the broken line.
     */
    public String[] urlDelimiters = new String[]{"/", "?", "."};
    /**
     * Kind of play being set up. onEvent, startChallenge and playReplay set 0 for a single match
     * or tournament, 2 for a challenge and 3 for a loaded replay; restoreSaveSlot also maps modes
     * 1 and 4.
     */
    public static int gameMode = 0;
    /**
     * Save slot of the mode being set up or played, reset to -1 on the main menu.
     * showContinueItems checks 1 for single match, 2 for tournament and 4 for challenge;
     * restoreSaveSlot also uses 0 and 3.
     */
    public static int saveSlot = -1;
    public static boolean soundOn = false;
    /**
     * Set true by resetUnlocks and false by unlockAll, and written and read by save and load.
     */
    public static boolean unlocksAtDefault = true;
    /**
     * Four-row layout owned by this canvas. The title sprite sits in row 0, the current menu or
     * page in row 2 (placed by onScreenShown), and softKeyBar in row 3.
     */
    public static GridLayout mainLayout = new GridLayout(4);
    public Widget softKeyBar;
    public static DifficultyTable opponentScreen;
    public static MenuList mainMenu = new MenuList();
    public static MenuList replaysMenu = new MenuList();
    public static MenuList optionsMenu = new MenuList();
    public static MenuList settingsMenu = new MenuList();
    public static MenuList helpMenu = new MenuList();
    public static MenuList startMenu = new MenuList();
    public static MenuList redsMenu = new MenuList();
    public static MenuList difficultyMenu = new MenuList();
    public static MenuList matchLengthMenu = new MenuList();
    public static MenuList savedGamesMenu;
    public static MenuList bestBreaksMenu;
    private static MenuList languageMenu;
    private static Action languageButton;
    private static Action languageHeader;
    private static Action[] languageItems;
    private static Racer howToPlayPage;
    private static Racer controlsPage;
    private static Racer rulesPage;
    private static Racer aboutPage;
    public static Panel creditsScreen;
    public static Action startButton;
    private static Action settingsButton;
    private static Action helpButton;
    private static Action quitButton;
    public static Action startMenuHeader;
    public static Action singleMatchButton;
    public static Action tournamentButton;
    public static Action challengeButton;
    public static Action redsHeader;
    public static Action[] redsItems;
    public static Action continueHeader;
    public static Action continueLabel;
    public static Action newGameButton;
    public static Action difficultyHeader;
    public static Action[] difficultyItems;
    public static Action matchLengthHeader;
    public static Action[] matchLengthItems;
    public static Action practiceHeader;
    public static Action breakBuildingButton;
    public static Action replaysMenuButton;
    public static Action replaysMenuHeader;
    public static Action savedGamesButton;
    public static Action bestBreaksButton;
    public static Action savedGamesHeader;
    public static Action bestBreaksHeader;
    public static Action[] savedGameRows;
    public static Action[] bestBreakRows;
    private static Action settingsHeader;
    public static Action volumeButton;
    public static Action soundButton;
    private static TextLabel soundLabel;
    private static ImageButton soundIcon;
    private static Action resetUnlocksButton;
    private static Action unlockAllButton;
    private static Action helpHeader;
    private static Action howToPlayButton;
    private static Action controlsButton;
    private static Action rulesButton;
    private static Action creditsButton;
    private static Action aboutButton;
    /**
     * When set, fillCredits adds an extra line of text, and the soft keys for pages and credits
     * change in onScreenShown and drawSoftKeys.
     */
    public static boolean gameOverFlag;
    /**
     * True while a replay is being saved from the game rather than loaded. It changes the
     * saved-games header, its soft keys, what a row choice does, and where the back item leads.
     */
    public static boolean saveMode;
    public static boolean hintsOn, hiddenOptionUnlocked;
    /**
     * Accumulated frameDelta toward the next chalk cursor frame in drawCursor.
     */
    private static int cursorTimer;
    private static int cursorFrame;
    private static ImageButton titleSprite;
    private static ImageButton[] introSprites;
    private static ImageButton leftArrow;
    private static ImageButton rightArrow;
    public static ImageBundle menuBundle;
    public static ImageBundle menubarBundle;
    public static Bitmap barImage;
    public static Bitmap stickIcons;
    public static Bitmap titleImage;
    public static Bitmap chalkImage;
    public static Bitmap leftTriImage;
    public static Bitmap rightTriImage;
    /**
     * Two background layers loaded by loadBackgrounds and panned by drawBackground; releaseTitle
     * sets both to null.
     */
    public Image[] backgroundImages = new Image[2];
    /**
     * Vertical position of each background layer: the first at the top, the second at the scaled
     * 287 px.
     */
    public static int[] backgroundOffsets;
    public static boolean loadedFromSave;
    /**
     * Alignment given to each MenuList when onScreenShown places it.
     */
    public int menuAlignment = 1;
    /**
     * Levels restored by resetUnlocks. Index 0 indexes opponents in DifficultyTable.optionValues,
     * and index 1 is the difficulty level that updateDifficultyItems checks.
     */
    public static final int[] defaultUnlocks;
    /**
     * Highest unlocked level per category; isUnlocked accepts any level up to this value. save and
     * load write and read its three entries in index order.
     */
    public static int[] unlocks;
    /**
     * Row of savedGamesMenu chosen while saving. saveReplayToSlot writes to it, including after
     * the overwrite confirmation of action 21.
     */
    private static int replaySlot;
    /**
     * Milliseconds within the current second, kept in 0..1000. The splash prompt is drawn only
     * while the value is above 500, so it blinks on and off every half second.
     */
    private static int blinkTimer;
    /**
     * Accumulated frameDelta that drawBackground turns into the back-and-forth pan phase.
     */
    private int backgroundScroll = 0;

    static {
        // Builds every menu and action before loadResources runs, so refreshMenuText can set their
        // content. Actions built from a menu or page are tied to that screen, and the row arrays
        // get sizes 5, 3, 3 and 3, which every loop over them uses as its bound.
        new MenuList();
        savedGamesMenu = new MenuList();
        bestBreaksMenu = new MenuList();
        languageMenu = new MenuList();
        languageButton = new Action(languageMenu);
        languageHeader = new Action(false);
        howToPlayPage = new Racer();
        controlsPage = new Racer();
        rulesPage = new Racer();
        aboutPage = new Racer();
        creditsScreen = new Panel();
        new Action(false);
        startButton = new Action(true);
        settingsButton = new Action(true);
        helpButton = new Action(true);
        quitButton = new Action(true);
        startMenuHeader = new Action(false);
        singleMatchButton = new Action(true);
        new Action(true);
        tournamentButton = new Action(true);
        challengeButton = new Action(true);
        redsHeader = new Action(false);
        redsItems = new Action[3];
        continueHeader = new Action(false);
        continueLabel = new Action(true);
        newGameButton = new Action(true);
        difficultyHeader = new Action(false);
        difficultyItems = new Action[3];
        matchLengthHeader = new Action(false);
        matchLengthItems = new Action[3];
        practiceHeader = new Action(false);
        breakBuildingButton = new Action(true);
        replaysMenuButton = new Action(true);
        replaysMenuHeader = new Action(false);
        savedGamesButton = new Action(savedGamesMenu);
        bestBreaksButton = new Action(bestBreaksMenu);
        savedGamesHeader = new Action(false);
        bestBreaksHeader = new Action(false);
        savedGameRows = new Action[5];
        bestBreakRows = new Action[5];
        settingsHeader = new Action(false);
        volumeButton = new Action(true);
        soundButton = new Action(true);
        resetUnlocksButton = new Action(true);
        unlockAllButton = new Action(true);
        helpHeader = new Action(false);
        howToPlayButton = new Action(howToPlayPage);
        controlsButton = new Action(controlsPage);
        rulesButton = new Action(rulesPage);
        creditsButton = new Action(creditsScreen);
        aboutButton = new Action(aboutPage);
        gameOverFlag = false;
        saveMode = false;
        cursorTimer = 0;
        cursorFrame = 0;
        introSprites = new ImageButton[4];
        // The second layer's offset is scaled to the screen through MathUtil.scaleY.
        backgroundOffsets = new int[]{0, MathUtil.scaleY(287)};
        defaultUnlocks = new int[]{0, 1, 0};
        // unlocks starts at {3, 1, 0}, while defaultUnlocks is {0, 1, 0}; load later overwrites it
        // with saved values.
        unlocks = new int[]{3, 1, 0};
        replaySlot = -1;
        blinkTimer = 0;
    }

    /**
     * In modes 1 and 2, asks for confirmation with operatorPrompt, and the OK action 25 leads to
     * openOperatorUrl. With an empty or missing prompt it goes straight to action 25. Mode 3 shows
     * the operator message, and mode 0 does nothing.
     */
    private void onMoreGamesSelected() {
        if (operatorMode == 1 || operatorMode == 2) {
            if (operatorPrompt == null || operatorPrompt.length() == 0) {
                handleAction(25);
                return;
            }
            // The message box opens with empty text, and its body is then replaced by the prompt
            // in largeFont. Cancel uses action 3, which handleAction simply returns from.
            showMessage("", 25, 3, true);
            messageScreen.clear();
            messageScreen.addText(largeFont, operatorPrompt);
            messageScreen.refresh();
        } else if (operatorMode == 3) {
            showOperatorMessage(false);
        }
    }

    /**
     * Stops all audio, then asks the platform to open operatorUrl. In mode 1 a successful request
     * exits through action 2, while mode 2 stays in the menu. A failed request shows
     * operatorMessage only when it has text, and any exception exits the application.
     */
    private void openOperatorUrl() {
        AudioPlayer.stopAll();

        try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            if (openUrl(operatorUrl)) {
                if (operatorMode == 1) {
                    System.out.println("Connected OK, quitting...");
                    handleAction(2);
                }
            } else if (operatorMessage != null && operatorMessage.length() != 0) {
                System.out.println("Failed to connect, showing error message...");
                showOperatorMessage(false);
            }

        } catch (Exception e) {
            System.out.println("Exception reading app property: " + e);
            handleAction(2);
        }
    }

    /**
     * Chooses operatorMode from the Operator-Mode property, or from GameLinkEnabled when that is
     * absent. It then reads the link texts and either adds the menu item (modes 1 and 2) or loads
     * the logo (mode 3). loadResources calls it after aboutButton is added and before quitButton,
     * so the item lands just above quit.
     */
    private void setupMoreGames() {
        String mode;
        if ((mode = Application.midlet.getAppProperty("Operator-Mode")) != null) {
            // Digits are tested in the order 0, 1, 2, 3, and the first one present wins: "21"
            // gives mode 1 and "30" gives mode 0. A value with none of these digits leaves the
            // mode at 0.
            if (mode.indexOf("0") != -1) {
                operatorMode = 0;
            } else if (mode.indexOf("1") != -1) {
                operatorMode = 1;
            } else if (mode.indexOf("2") != -1) {
                operatorMode = 2;
            } else if (mode.indexOf("3") != -1) {
                operatorMode = 3;
            }
        } else {
            String linkEnabled;
            // Only the spellings TRUE, True and true turn the link on, as mode 2; any other value,
            // such as "yes", leaves the mode at 0.
            if ((linkEnabled = Application.midlet.getAppProperty("GameLinkEnabled")) != null
                    && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1 || linkEnabled.indexOf("true") != -1)) {
                operatorMode = 2;
            }
        }

        if (operatorMode != 0) {
            readOperatorSettings();
            operatorLogo = readOperatorProperty("Operator-Logo");
            if (operatorLogo == null) {
                // Logo file used when no Operator-Logo property is found.
                operatorLogo = "gmg.png";
            }

            // In mode 3 the logo becomes the canvas background. If it fails to load, operatorLogo
            // is cleared, so checkOperatorMessage shows the text message instead.
            if (operatorMode == 3) {
                Application.showLoading();
                loadBackground(new StringBuffer().append("/").append(operatorLogo).toString());
                if (background == null) {
                    operatorLogo = null;
                }
            }

            if (operatorMode == 1 || operatorMode == 2) {
                // The link needs both a non-empty menu label and a non-empty URL. Without both,
                // the mode drops back to 0 and no item is added.
                if (operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0) {
                    moreGamesItem.content = new TextLabel(largeFont, operatorMenu);
                    mainMenu.addItem(moreGamesItem);
                } else {
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    operatorMode = 0;
                }
            }

        }
    }

    /**
     * Returns the smallest index after from at which any urlDelimiters entry occurs, or -1 when
     * none does. The search starts at from + 1, so a delimiter at from itself is skipped. For
     * "A/B.C" with from 0, "/" is at 1, "?" is absent and "." is at 3, giving 1; calling again
     * with from 1 gives 3.
     */
    private int findDelimiter(String text, int from) {
        int best = -1;

        for (int i = 0; i < urlDelimiters.length; ++i) {
            int index;
            if ((index = text.indexOf(urlDelimiters[i], from + 1)) != -1 && (index < best || best == -1)) {
                best = index;
            }
        }

        return best;
    }

    // Turns \\uXXXX sequences from JAD properties into characters.
    private String decodeUnicodeEscapes(String text) {
        int pos = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();

        while (pos < length) {
            char ch;
            if ((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
                buffer.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
                pos += 6;
                continue;
            }
            buffer.append(ch);
            ++pos;
        }

        return buffer.toString();
    }

    /**
     * Looks the key up in three places in turn: key-<locale code>, then key-gn, then the bare key.
     * The first value found has its escapes decoded. Returns null when none exists or when reading
     * or decoding throws.
     */
    private String readOperatorProperty(String key) {
        try {
            String locale = Strings.localeCode();
            String value;
            if ((value = Application.midlet.getAppProperty(new StringBuffer().append(key).append("-").append(locale).toString())) == null) {
                value = Application.midlet.getAppProperty(new StringBuffer().append(key).append("-gn").toString());
            }

            if (value == null) {
                value = Application.midlet.getAppProperty(key);
            }

            if (value == null) {
                return null;
            } else {
                return decodeUnicodeEscapes(value);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the link texts, falling back from Operator-URL to GameUrl and from Operator-Menu to
     * GameLinkName. It runs from both setupMoreGames and refreshMenuText, so a language change
     * re-reads the locale-specific values.
     */
    private void readOperatorSettings() {
        try {
            operatorUrl = readOperatorProperty("Operator-URL");
            if (operatorUrl == null) {
                operatorUrl = readOperatorProperty("GameUrl");
            }

            operatorPrompt = readOperatorProperty("Operator-Prompt");
            if (operatorPrompt != null) {
                operatorPrompt = operatorPrompt.toUpperCase();
            }

            operatorMessage = readOperatorProperty("Operator-Message");
            if (operatorMessage != null) {
                operatorMessage = operatorMessage.toUpperCase();
            }

            operatorMenu = readOperatorProperty("Operator-Menu");
            if (operatorMenu == null) {
                operatorMenu = readOperatorProperty("GameLinkName");
            }

            if (operatorMenu != null) {
                operatorMenu = operatorMenu.toUpperCase();
            }

            // The label is rebuilt only once setupMoreGames has given the item content, so a
            // language change renames the existing item without adding it again.
            if (moreGamesItem.content != null) {
                moreGamesItem.content = new TextLabel(largeFont, operatorMenu);
            }

        } catch (Exception e) {
            Application.reportError(4);
        }
    }

    // Shows the operator message followed by the URL, broken at delimiters to fit the screen width.
    private void showOperatorMessage(boolean fromStartup) {
        // Any exception leaves the screen unchanged and shows no message.
        try {
            // Without a URL the message is shown alone.
            String remaining = operatorUrl != null ? operatorUrl.toUpperCase() : "";
            String wrapped = "";

            // Each pass moves into wrapped the longest prefix that ends in a delimiter and still
            // fits, followed by a space. It stops once the rest fits or has no usable delimiter.
            // The width limit is screenWidth minus the scaled 16 px.
            while (remaining != null) {
                int pos = findDelimiter(remaining, 0);

                int lastBreak;
                // Walks forward over delimiters while the text before each one is narrower than
                // the limit. lastBreak ends at the last delimiter that passed, or -1 when even the
                // first prefix is too wide or there is no delimiter.
                for (lastBreak = -1; pos != -1 && smallFont.stringWidth(remaining.substring(0, pos)) < MathUtil.screenWidth - MathUtil.scaled(16); pos = findDelimiter(remaining, pos)) {
                    lastBreak = pos;
                }

                // A break is made only when the rest is too wide and some delimiter fits.
                // substring(0, lastBreak + 1) keeps the delimiter on the line: if "ABC/DEF" is too
                // wide but "ABC" fits, the line becomes "ABC/ " and "DEF" is handled on the next
                // pass.
                if (lastBreak != -1 && smallFont.stringWidth(remaining) > MathUtil.screenWidth - MathUtil.scaled(16)) {
                    wrapped = new StringBuffer().append(wrapped).append(remaining.substring(0, lastBreak + 1)).append(" ").toString();
                    remaining = remaining.substring(lastBreak + 1, remaining.length());
                } else {
                    wrapped = new StringBuffer().append(wrapped).append(remaining).toString();
                    remaining = null;
                }
            }

            // The message is followed by a blank line and the wrapped URL. The startup call uses
            // action 26, which shows the main menu once dismissed; other calls use action 3, which
            // does nothing. Passing -1 as the second action leaves only one soft key.
            showMessage(new StringBuffer().append(operatorMessage).append("\n\n").append(wrapped).toString(), fromStartup ? 26 : 3, -1, true);
        } catch (Exception e) {
        }
    }

    /**
     * Called after the startup sound question. It returns true only in mode 3 when no logo is set
     * and operatorMessage has text, after showing that message; handleAction then skips
     * showMainMenu, and action 26 shows the menu later. In mode 3 without a message, the mode is
     * turned off.
     */
    private boolean checkOperatorMessage() {
        if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
            if (operatorMessage != null && operatorMessage.length() != 0) {
                System.out.println("GetMoreGames: showing screen");
                showOperatorMessage(true);
                return true;
            } else {
                System.out.println("GetMoreGames: error reading Operator-Message from JAD");
                operatorMode = 0;
                System.out.println("GetMoreGames: Message not active");
                System.out.println(new StringBuffer().append("gmgMode=").append(operatorMode).append(" gmgLogo=").append(operatorLogo).toString());
                return false;
            }
        } else {
            System.out.println("GetMoreGames: Message not active");
            System.out.println(new StringBuffer().append("gmgMode=").append(operatorMode).append(" gmgLogo=").append(operatorLogo).toString());
            return false;
        }
    }

    /**
     * Returns true when platformRequest returns without throwing; a ConnectionNotFoundException or
     * any other exception is printed and gives false.
     */
    public static final boolean openUrl(String url) {
        boolean opened = false;

        try {
            Application.midlet.platformRequest(url);
            opened = true;
        } catch (ConnectionNotFoundException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return opened;
    }

    /**
     * Maps difficulty index 0..2 to its localized label; any other index gives an empty string.
     */
    public static final String getDifficultyLabel(int index) {
        switch (index) {
            case 0:
                return new StringBuffer().append("").append(Strings.text(26)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Strings.text(27)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Strings.text(28)).append("").toString();
            default:
                return "";
        }
    }

    /**
     * Maps match length index 0..2 to its localized label; any other index gives an empty string.
     */
    public static final String getMatchLengthLabel(int index) {
        switch (index) {
            case 0:
                return new StringBuffer().append("").append(Strings.text(30)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Strings.text(31)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Strings.text(32)).append("").toString();
            default:
                return "";
        }
    }

    /**
     * Records itself as the shared instance; resources are created later, by loadResources.
     */
    public GameMenuScreen() {
        instance = this;
    }

    /**
     * Resets the session and starts a rack with GameSession.rackOption, then switches to game
     * state 2. Only gameMode 1 keeps GameSession.sessionFlag; every other mode clears it.
     */
    public final void startGame() {
        if (gameMode != 1) {
            GameSession.sessionFlag = false;
        }

        // Sound effects are kept only for gameMode 1 or play mode 2. Music is kept only for
        // gameMode 1.
        if (gameMode != 1 && FlockSimulation.playMode != 2) {
            GameSession.clipChanged = false;
        }

        GameSession.resetGame();
        // The chosen rack option is passed, so the setup screens must set rackOption before this runs.
        GameSession.startRack(GameSession.rackOption);
        GameApp.setGameState(2);
    }

    /**
     * Loads fonts and menu sprites, builds the layout, creates the row items, labels them through
     * refreshMenuText, then fills every menu. The order matters: fonts, arrows and buttonIcon must
     * exist before refreshMenuText builds the volume and sound rows.
     */
    public final void loadResources() {
        ImageBundle smallFontBundle = new ImageBundle("/smallfont.is", false, true, true);
        smallFont = new Font(smallFontBundle, "smallfont");
        ImageBundle mediumFontBundle = new ImageBundle("/mediumfont.is", false, true, true);
        // When the medium font sheet has no mediumfont sprite, mediumFont becomes the same object
        // as smallFont. The two spacing lines below then act on one font, which ends with spacing
        // -1.
        if (mediumFontBundle.getSprite("mediumfont") != null) {
            mediumFont = new Font(mediumFontBundle, "mediumfont");
            mediumFont.paddingX = 0;
            mediumFont.paddingY = 0;
        } else {
            mediumFont = smallFont;
        }

        mediumFont.spacing = 0;
        smallFont.spacing = -1;
        // largeFont is built from smallFont and then given its own tighter spacing of -2.
        largeFont = new Font(smallFont);
        largeFont.spacing = -2;
        menubarBundle = new ImageBundle("/menubars.is", false, true, false);
        barImage = menubarBundle.getSprite("bar");
        titleImage = Bitmap.load("/menu-title_00.png");
        menuBundle = new ImageBundle("/menu.is", false, true, false);
        buttonIcon = menuBundle.getSprite("button-icon");
        stickIcons = menuBundle.getSprite("stick");
        leftTriImage = menuBundle.getSprite("left-tri");
        rightTriImage = menuBundle.getSprite("right-tri");
        chalkImage = menuBundle.getSprite("chalk");
        leftArrow = new ImageButton(leftTriImage, 0);
        rightArrow = new ImageButton(rightTriImage, 0);
        Application.showLoading();
        loadBackground("/slglogo.png");
        titleSprite = new ImageButton(titleImage, 0);
        softKeyBar = new Widget();
        // The soft-key bar is as tall as the larger of largeFont's line height and the height of
        // frame 2 of the button icon.
        softKeyBar.bounds.height = largeFont.height() > buttonIcon.frameHeight(2) ? largeFont.height() : buttonIcon.frameHeight(2);
        mainLayout.owner = this;
        // Rows 0 and 3 hold the title and the soft-key bar; row 2 stays empty until onScreenShown
        // puts the current screen there.
        mainLayout.defineRow(0, 1, -1, 0);
        mainLayout.defineRow(1, 1, 1, 0);
        mainLayout.defineRow(2, 1, 6, 0);
        mainLayout.defineRow(3, 1, -1, 0);
        mainLayout.add(0, 0, titleSprite, 1, 3);
        mainLayout.add(3, 0, softKeyBar, 1, 0);

        try {
            // The opponent screen takes the whole height above the soft keys. A failure here is
            // printed and leaves opponentScreen null.
            opponentScreen = new DifficultyTable();
            opponentScreen.bounds.y = 0;
            opponentScreen.bounds.height = (short) (MathUtil.screenHeight - softKeyHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The items must exist before refreshMenuText sets their labels. The loop counts match the
        // array sizes: 5, languageCount and 3.
        for (int i = 0; i < 5; ++i) {
            savedGameRows[i] = new Action(true);
            bestBreakRows[i] = new Action(true);
        }

        languageItems = new Action[Strings.languageCount];

        for (int i = 0; i < Strings.languageCount; ++i) {
            languageItems[i] = new Action(true);
        }

        for (int i = 0; i < 3; ++i) {
            redsItems[i] = new Action(true);
        }

        for (int i = 0; i < 3; ++i) {
            difficultyItems[i] = new Action(true);
        }

        for (int i = 0; i < 3; ++i) {
            matchLengthItems[i] = new Action(true);
        }

        refreshMenuText();
        mainMenu.addItem(startButton);
        mainMenu.addItem(replaysMenuButton);
        mainMenu.addItem(settingsButton);
        mainMenu.addItem(helpButton);
        mainMenu.addItem(aboutButton);

        try {
            // Any exception while setting up the link is printed, and the menu goes on without the
            // item.
            setupMoreGames();
        } catch (Exception e) {
            System.out.println("Exception in setupGetMoreGames()");
        }

        mainMenu.addItem(quitButton);
        // startMenu holds both the new-game and the continue entries; showNewGameItems and
        // showContinueItems hide whichever set is not wanted.
        startMenu.addItem(newGameButton);
        startMenu.addItem(continueHeader);
        startMenu.addItem(startMenuHeader);
        startMenu.addItem(singleMatchButton);
        startMenu.addItem(tournamentButton);
        startMenu.addItem(challengeButton);
        redsMenu.addItem(redsHeader);

        for (int i = 0; i < 3; ++i) {
            redsMenu.addItem(redsItems[i]);
        }

        difficultyMenu.addItem(difficultyHeader);

        for (int i = 0; i < 3; ++i) {
            difficultyMenu.addItem(difficultyItems[i]);
        }

        matchLengthMenu.addItem(matchLengthHeader);

        for (int i = 0; i < 3; ++i) {
            matchLengthMenu.addItem(matchLengthItems[i]);
        }

        replaysMenu.addItem(replaysMenuHeader);
        replaysMenu.addItem(bestBreaksButton);
        replaysMenu.addItem(savedGamesButton);
        savedGamesMenu.addItem(savedGamesHeader);
        bestBreaksMenu.addItem(bestBreaksHeader);

        // Both lists get their five rows in one loop, after their headers, so row i is always item
        // i + 1 of its menu.
        for (int i = 0; i < 5; ++i) {
            savedGamesMenu.addItem(savedGameRows[i]);
            bestBreaksMenu.addItem(bestBreakRows[i]);
        }

        settingsMenu.addItem(settingsHeader);
        settingsMenu.addItem(soundButton);
        settingsMenu.addItem(unlockAllButton);
        settingsMenu.addItem(resetUnlocksButton);
        settingsMenu.addItem(languageButton);
        languageMenu.addItem(languageHeader);

        for (int i = 0; i < Strings.languageCount; ++i) {
            languageMenu.addItem(languageItems[i]);
        }

        helpMenu.addItem(helpHeader);
        helpMenu.addItem(howToPlayButton);
        helpMenu.addItem(controlsButton);
        helpMenu.addItem(rulesButton);
        helpMenu.addItem(creditsButton);
    }

    /**
     * Rebuilds the label of every item from the current language and builds fresh volume and sound
     * rows. loadResources and a language choice call it, so it replaces soundLabel and soundIcon;
     * later writes to soundIcon.frame act on the new icon.
     */
    public final void refreshMenuText() {
        readOperatorSettings();
        continueHeader.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(9)).append("").toString());
        continueLabel.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(9)).append("").toString());
        newGameButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(8)).append("").toString());
        startButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(7)).append("").toString());
        replaysMenuButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(10)).append("").toString());
        settingsButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(11)).append("").toString());
        helpButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(12)).append("").toString());
        quitButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(13)).append("").toString());
        startMenuHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(14)).append("").toString());
        singleMatchButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(15)).append("").toString());
        tournamentButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(18)).append("").toString());
        challengeButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(19)).append("").toString());
        Font font = smallFont;
        redsHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(20)).append("").toString());
        for (int i = 0; i < 3; i++) {
            // The reds labels come from GameSession.categoryOptionLabel for category 0 and indices
            // 0..2.
            redsItems[i].content = new TextLabel(font, GameSession.categoryOptionLabel(0, i));
        }
        // updateDifficultyItems replaces this text before each path in onEvent and handleAction
        // opens difficultyMenu.
        difficultyHeader.content = new TextLabel(smallFont, "DIFF_DUMMY");
        for (int i = 0; i < 3; i++) {
            difficultyItems[i].content = new TextLabel(font, getDifficultyLabel(i));
        }
        matchLengthHeader.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(29)).append("").toString());
        for (int i = 0; i < 3; i++) {
            matchLengthItems[i].content = new TextLabel(font, getMatchLengthLabel(i));
        }
        practiceHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(33)).append("").toString());
        breakBuildingButton.content = new TextLabel(smallFont, "$menu.game.practice.breakbuilding$");
        replaysMenuHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(44)).append("").toString());
        savedGamesButton.content = new TextLabel(font, new StringBuffer().append("").append(Strings.text(45)).append("").toString());
        bestBreaksButton.content = new TextLabel(font, new StringBuffer().append("").append(Strings.text(47)).append("").toString());
        savedGamesHeader.content = new TextLabel(font, new StringBuffer().append("").append(Strings.text(48)).append("").toString());
        bestBreaksHeader.content = new TextLabel(font, new StringBuffer().append("").append(Strings.text(47)).append("").toString());
        for (int i = 0; i < 5; i++) {
            savedGameRows[i].content = new TextLabel(font, new StringBuffer().append("").append(Strings.text(50)).append("").toString());
            // Best-break rows start as "0.REPLAY" to "4.REPLAY"; refreshBestBreaks rewrites them
            // when the menu is shown.
            bestBreakRows[i].content = new TextLabel(font, new StringBuffer().append("").append(i).append(".REPLAY").toString());
        }
        for (int i = 0; i < Strings.languageCount; i++) {
            languageItems[i].content = new TextLabel(smallFont, Strings.languageNames[i]);
        }
        languageHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(58)).append("").toString());
        languageButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(58)).append("").toString());
        settingsHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(11)).append("").toString());
        // The volume row places the label between the left and right arrows in a one-row,
        // three-column layout.
        TextLabel volumeLabel = new TextLabel(smallFont, new StringBuffer().append(" ").append(Strings.text(56)).append(" ").toString());
        GridLayout volumeRow = new GridLayout(1);
        volumeRow.defineRow(0, 3, -1, 0);
        volumeRow.add(0, 0, leftArrow, -1, 2);
        volumeRow.add(0, 1, volumeLabel, -1, 2);
        volumeRow.add(0, 2, rightArrow, -1, 2);
        volumeRow.refresh();
        volumeButton.content = volumeRow;
        soundLabel = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(57)).append(" ").toString());
        // Frame 0 shows sound on and frame 1 sound off, the same mapping used wherever
        // soundIcon.frame is set.
        soundIcon = new ImageButton(buttonIcon, soundOn ? 0 : 1);
        GridLayout soundRow = new GridLayout(1);
        soundRow.defineRow(0, 2, -1, 0);
        soundRow.add(0, 0, soundLabel, -1, 2);
        soundRow.add(0, 1, soundIcon, -1, 2);
        soundRow.refresh();
        soundButton.content = soundRow;
        // These two items are shown only when MathUtil.cheatsEnabled is set, through
        // updateCheatItems.
        resetUnlocksButton.content = new TextLabel(smallFont, "CHEAT: RESET HISCORES");
        unlockAllButton.content = new TextLabel(smallFont, "CHEAT: UNLOCK ALL");
        helpHeader.content = new TextLabel(mediumFont, new StringBuffer().append("").append(Strings.text(12)).append("").toString());
        howToPlayButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(59)).append("").toString());
        aboutButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(63)).append("").toString());
        howToPlayPage.body.alignment = 1;
        controlsPage.body.alignment = 1;
        rulesPage.body.alignment = 1;
        controlsButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(60)).append("").toString());
        rulesButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(61)).append("").toString());
        creditsButton.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(62)).append("").toString());
        creditsScreen.alignment = 1;
        aboutPage.body.alignment = 1;
    }

    /**
     * Clears and refills the about page each time onScreenShown shows it. The version line appends
     * the MIDlet-Version application property after a "V".
     */
    public final void fillAboutPage() {
        Application.resetTimer();
        aboutPage.body.clear();
        aboutPage.body.addText(mediumFont, new StringBuffer().append("").append(Strings.text(76)).append("").toString());
        aboutPage.body.addText(smallFont,
                new StringBuffer().append("").append(Strings.text(77)).append("V")
                .append(Application.midlet.getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
        aboutPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(78)).append("\n\n").toString());
        aboutPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(79)).append("\n\n").toString());
        aboutPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(80)).append("\n\n").toString());
        aboutPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(81)).append("\n\n").toString());
        aboutPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(82)).append("\n\n").toString());
    }

    /**
     * Clears and refills the how-to-play page each time it is shown: a heading in mediumFont and
     * two paragraphs in smallFont.
     */
    public final void fillHowToPlayPage() {
        Application.resetTimer();
        howToPlayPage.body.clear();
        howToPlayPage.body.addText(mediumFont, new StringBuffer().append("").append(Strings.text(65)).append("").toString());
        howToPlayPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(66)).append(" \n\n").toString());
        howToPlayPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(68)).append(" \n\n").toString());
    }

    /**
     * Clears and refills the controls page each time it is shown: a heading and two text blocks.
     */
    public final void fillControlsPage() {
        Application.resetTimer();
        controlsPage.body.clear();
        controlsPage.body.addText(mediumFont, new StringBuffer().append("").append(Strings.text(71)).append("").toString());
        controlsPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(72)).append("").toString());
        controlsPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(74)).append("").toString());
    }

    /**
     * Clears and refills the rules page each time it is shown: a heading and one text block.
     */
    public final void fillRulesPage() {
        Application.resetTimer();
        rulesPage.body.clear();
        rulesPage.body.addText(mediumFont, new StringBuffer().append("").append(Strings.text(61)).append("").toString());
        rulesPage.body.addText(smallFont, new StringBuffer().append("").append(Strings.text(64)).append("").toString());
    }

    /**
     * Builds the scrolling credits: a blank lead-in, localized headings, names, and end padding.
     * update scrolls the panel and goes back once scrollBy reports the end. The extra line from
     * Strings.text(90) is added only when gameOverFlag is set.
     */
    public final void fillCredits() {
        Application.resetTimer();
        String padding = "";
        // Enough blank lines to let the last line scroll past the title area.
        int remaining = softKeyBar.bounds.y - titleImage.frameHeight(0);
        // Example: with the bar at y 200, a title frame 60 tall and a font height of 12, remaining
        // goes 140, 128, ..., 8, -4, so 12 newlines are added.
        while (remaining > 0) {
            remaining -= mediumFont.height();
            padding = new StringBuffer().append(padding).append("\n").toString();
        }
        creditsScreen.clear();
        creditsScreen.addText(mediumFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText(smallFont, "***\n\n");
        creditsScreen.addText(mediumFont, new StringBuffer().append("").append(Strings.text(83)).append("").toString());
        creditsScreen.addText(smallFont, "\n\n***\n\n\n");
        creditsScreen.addText(smallFont, new StringBuffer().append("").append(Strings.text(84)).append("").toString());
        creditsScreen.addText(smallFont, "\n\n\n***\n\n\n\n");
        if (gameOverFlag) {
            creditsScreen.addText(smallFont, new StringBuffer().append("").append(Strings.text(90)).append("\n\n").toString());
        }
        creditsScreen.addText(mediumFont, new StringBuffer().append("").append(Strings.text(62)).append("\n\n\n\n").toString());
        creditsScreen.addText(smallFont, new StringBuffer().append("").append(Strings.text(85)).append("\n\n").toString());
        creditsScreen.addText(mediumFont, "ALEX MORGAN\nSAM TAYLOR\n\n\n\n");
        creditsScreen.addText(smallFont, new StringBuffer().append("").append(Strings.text(86)).append("\n\n").toString());
        creditsScreen.addText(mediumFont, "JORDAN REED\nCASEY BROOKS\nROBIN 'ACE' HALE\n\n");
        creditsScreen.addText(smallFont, new StringBuffer().append("").append(Strings.text(89)).append("\n\n").toString());
        creditsScreen.addText(mediumFont, "JAMIE FOSTER\n");
        creditsScreen.addText(mediumFont, padding);
    }

    /**
     * Runs each time the settings menu is opened from the main menu, so the flag set on the splash
     * screen takes effect.
     */
    private void updateCheatItems() {
        resetUnlocksButton.hidden = !MathUtil.cheatsEnabled;
        unlockAllButton.hidden = !MathUtil.cheatsEnabled;
    }

    /**
     * The header text depends on whether saveSlot is 1. Each of the three items is hidden unless
     * its level is unlocked in category 1: with unlocks[1] = 1, items 0 and 1 show and item 2 is
     * hidden.
     */
    private void updateDifficultyItems() {
        TextLabel header = (TextLabel) difficultyHeader.content;
        if (saveSlot == 1) {
            header.setText(new StringBuffer().append("").append(Strings.text(25)).append("").toString());
        } else {
            header.setText(new StringBuffer().append("").append(Strings.text(24)).append("").toString());
        }
        for (int i = 0; i < 3; i++) {
            difficultyItems[i].hidden = !isUnlocked(1, i);
        }
    }

    /**
     * Shows the mode buttons under their header, hides the new-game and continue entries, and
     * moves the selection to the top.
     */
    private void showNewGameItems() {
        continueMenuShown = false;
        startMenuHeader.hidden = false;
        singleMatchButton.hidden = false;
        tournamentButton.hidden = false;
        challengeButton.hidden = false;
        newGameButton.hidden = true;
        continueHeader.hidden = true;
        startMenu.selectedIndex = 0;
        startMenu.refresh();
    }

    /**
     * Turns startMenu into the continue list. It shows the new-game entry and only the mode
     * buttons that have a save, and clears continueMenuShown's counterpart state by setting it
     * true.
     */
    private void showContinueItems() {
        startMenu.selectedIndex = 0;
        continueMenuShown = true;
        startMenuHeader.hidden = true;
        newGameButton.hidden = false;
        // Each button is shown only when its mode has a save. Indices 1, 2 and 4 match the
        // saveSlot values for those modes.
        singleMatchButton.hidden = !GameApp.hasSaveSlot(1);
        tournamentButton.hidden = !GameApp.hasSaveSlot(2);
        challengeButton.hidden = !GameApp.hasSaveSlot(4);
        continueHeader.hidden = singleMatchButton.hidden && tournamentButton.hidden && challengeButton.hidden;
        startMenu.refresh();
    }

    /**
     * Fills the five rows from GameApp.loadReplayNames. A missing name, or one starting with EMPTY
     * in any letter case, shows the empty-slot text, which onEvent later tests for. The header
     * text depends on saveMode.
     */
    public final void refreshSavedGames() {
        String[] names = GameApp.loadReplayNames();
        for (int i = 0; i < 5; i++) {
            TextLabel label = (TextLabel) savedGameRows[i].content;
            if (names != null && i < names.length && !names[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
                label.setText(names[i]);
            } else {
                label.setText(new StringBuffer().append("").append(Strings.text(50)).append("").toString());
            }
        }
        TextLabel header = (TextLabel) savedGamesHeader.content;
        if (saveMode) {
            header.setText(new StringBuffer().append("").append(Strings.text(49)).append("").toString());
            return;
        }
        header.setText(new StringBuffer().append("").append(Strings.text(48)).append("").toString());
    }

    public final void refreshBestBreaks() {
        // Assumes score table category 2 has at most five entries, since bestBreakRows has five rows.
        for (int i = 0; i < GameApp.hiScores.size(2); i++) {
            TextLabel label = (TextLabel) bestBreakRows[i].content;
            int score;
            // A score of zero or less counts as empty. Otherwise the row reads as the prefix text,
            // the player name, " : " and the score, such as "<prefix> NAME : 57".
            if ((score = GameApp.hiScores.score(2, i)) > 0) {
                label.setText(new StringBuffer().append("").append(Strings.text(51)).append(" ").append(GameApp.hiScores.playerName(2, i))
                        .append(" : ").append(score).toString());
            } else {
                label.setText(new StringBuffer().append("").append(Strings.text(50)).append("").toString());
            }
        }
    }

    /**
     * Drops the current background and collects garbage before loading title.png, falling back to
     * menu-title_00.png. Then clears the menu focus and sets softKeys to 4, the bit that update
     * reads as back.
     */
    public final void loadTitle() {
        Application.showLoading();
        Application.resetTimer();
        background = null;
        Application.collectGarbage();
        loadBackground("/title.png");
        if (background == null) {
            loadBackground("/menu-title_00.png");
        }
        menuFocus = -1;
        softKeys = 4;
    }

    /**
     * Starts the first three intro sprites with effect 17, passing 400, 800 and 1200 in turn, and
     * the fourth with effect 18 and 1600, each with 500. Null sprites are skipped.
     */
    public final void animateIntro() {
        for (int i = 0; i < 3; i++) {
            if (introSprites[i] != null) {
                animate(introSprites[i], 17, 400 * (i + 1), 500);
            }
        }
        if (introSprites[3] != null) {
            animate(introSprites[3], 18, 1600, 500);
        }
    }

    /**
     * Frees the title resources: hides the current screen, unloads the title image, drops intro
     * sprites 0..2, the background and both layers. Garbage is collected between steps so each
     * release happens before the next. Sprite 3 is left in place, and prepareMenu reloads what is
     * needed.
     */
    public final void releaseTitle() {
        Application.collectGarbage();
        if (currentScreen != null) {
            currentScreen.hide();
        }
        titleImage.unload();
        for (int i = 0; i < 3; i++) {
            introSprites[i] = null;
        }
        background = null;
        Application.collectGarbage();
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;
        }
        Application.collectGarbage();
    }

    /**
     * Reloads what releaseTitle freed (the background layers, the menu sprite sheet and the title
     * image), then collects garbage and resets the key state.
     */
    public final void prepareMenu() {
        Application.collectGarbage();
        loadBackgrounds();
        menuBundle.load();
        if (titleImage != null) {
            titleImage.reload();
        }
        Application.collectGarbage();
        MathUtil.resetKeys();
    }

    /**
     * Loads menu-bg_0.png and menu-bg_1.png only when layer 0 is missing. If layer 0 still fails
     * to load, the single image menu_bg.png becomes the background, which drawBackground uses when
     * the layers are null.
     */
    public final void loadBackgrounds() {
        if (backgroundImages[0] == null) {
            for (int i = 0; i < backgroundImages.length; i++) {
                backgroundImages[i] = ImageBundle.loadImage(new StringBuffer().append("/menu-bg_").append(i).append(".png").toString());
            }
        }
        if (backgroundImages[0] == null) {
            loadBackground("/menu_bg.png");
        }
    }

    /**
     * Makes mainMenu the root screen with focus on its first slot, restarting music track 0 when
     * sound is on and another track is current.
     */
    public final void showMainMenu() {
        super.setRootMenu(mainMenu);
        menuFocus = 0;
        if (soundOn && AudioPlayer.currentTrack != 0) {
            AudioPlayer.play(0, 0, true, 0);
        }
    }

    /**
     * Copies defaultUnlocks into unlocks entry by entry and marks the unlocks as default.
     */
    public static final void resetUnlocks() {
        unlocks[0] = defaultUnlocks[0];
        unlocks[1] = defaultUnlocks[1];
        unlocks[2] = defaultUnlocks[2];
        unlocksAtDefault = true;
    }

    /**
     * Opens every level: category 0 reaches the number of opponent options, category 1 reaches
     * level 2, and category 2 stays at 0.
     */
    public static final void unlockAll() {
        unlocks[0] = DifficultyTable.optionValues.length;
        unlocks[1] = 2;
        unlocks[2] = 0;
        unlocksAtDefault = false;
    }

    /**
     * Raises a category's level and never lowers it. With unlocks[1] = 1, unlock(1, 2) stores 2
     * and returns true, while unlock(1, 1) changes nothing and returns false.
     */
    public static final boolean unlock(int category, int level) {
        if (unlocks[category] < level) {
            unlocks[category] = level;
            return true;
        }
        return false;
    }

    /**
     * True when level is at or below the stored level. With unlocks[1] = 1, levels 0 and 1 pass
     * and level 2 fails.
     */
    public static final boolean isUnlocked(int category, int level) {
        if (level <= unlocks[category]) {
            return true;
        }
        return false;
    }

    /**
     * Called for each screen shown. It places the screen in layout row 2, sets softKeys and fills
     * text pages. Checks later in the method override earlier ones: the about page is a Racer, so
     * it first gets 1 or 2 and then 1; the credits panel first gets 1 or 2 and then 0 or 1.
     */
    public final void onScreenShown(Event screen) {
        // The game session screen is left out of the menu layout and only reaches the checks
        // below.
        if (screen != GameApp.gameSession) {
            mainLayout.add(2, 0, screen, 1, 0);
            if (screen instanceof MenuList) {
                ((MenuList) screen).alignment = menuAlignment;
            }
            if (screen == opponentScreen) {
                // The opponent screen sets rows 0 and 1 to size 0. Other menus set row 0 to -1 and
                // row 1 to 1, and Racer or Panel pages set row 1 to 0.
                mainLayout.setRowSize(0, 0, 0);
                mainLayout.setRowSize(1, 0, 0);
            } else if (!(screen instanceof Panel) && !(screen instanceof Racer)) {
                mainLayout.setRowSize(0, -1, 0);
                mainLayout.setRowSize(1, 1, 0);
            } else {
                mainLayout.setRowSize(0, -1, 0);
                mainLayout.setRowSize(1, 0, 0);
            }
            mainLayout.refresh();
        }
        if (screen instanceof MenuList) {
            MenuList menu = (MenuList) screen;
            // The selection is cleared before selectNext so the list chooses its own first
            // selectable item.
            menu.selectedIndex = -1;
            menu.selectNext();
            if (menu == mainMenu) {
                // Bit value 2 draws the slot 0 soft key and bit value 1 the slot 1 key in
                // drawSoftKeys; the main menu gets only bit 2.
                softKeys = 2;
            } else {
                softKeys = 3;
            }
        }
        if (screen instanceof Racer || screen instanceof Panel) {
            if (gameOverFlag) {
                softKeys = 2;
            } else {
                softKeys = 1;
            }
        }
        if (screen == aboutPage || screen == howToPlayPage || screen == rulesPage || screen == controlsPage) {
            softKeys = 1;
        }
        if (screen == aboutPage) {
            fillAboutPage();
        }
        if (screen == howToPlayPage) {
            fillHowToPlayPage();
        }
        if (screen == controlsPage) {
            fillControlsPage();
        }
        if (screen == rulesPage) {
            fillRulesPage();
        }
        if (screen == creditsScreen) {
            if (gameOverFlag) {
                softKeys = 0;
            } else {
                softKeys = 1;
            }
            fillCredits();
        }
        if (screen == messageScreen) {
            // Bit 2 (slot 0) is always set; bit 1 (slot 1) is added only when a cancel action was
            // given.
            softKeys = 2 | (messageCancelAction == -1 ? 0 : 1);
        }
        if (screen == opponentScreen) {
            // gameMode 1 gives the opponent screen only the slot 0 key. Any other mode gives the
            // value 4, which drawSoftKeys draws as both keys.
            if (gameMode == 1) {
                softKeys = 2;
            } else {
                softKeys = 4;
            }
        }
        if (screen == savedGamesMenu) {
            refreshSavedGames();
            softKeys = 2;
        }
        if (screen == bestBreaksMenu) {
            refreshBestBreaks();
        }
        if (screen == mainMenu) {
            // Returning to the main menu clears saveSlot to -1 and shows the settings item again.
            saveSlot = -1;
            settingsButton.hidden = false;
        }
        if (soundOn && AudioPlayer.currentTrack != 0) {
            AudioPlayer.play(0, 0, true, 0);
        }
        if (screen == startMenu) {
            // Checks all five save slots, 0 through 4, for any save.
            boolean hasSavedGame = GameApp.hasSaveSlot(0) || GameApp.hasSaveSlot(1) || GameApp.hasSaveSlot(2)
                    || GameApp.hasSaveSlot(3) || GameApp.hasSaveSlot(4);
            // Example: entering startMenu from the main menu with a save shows the continue items.
            // Choosing newGameButton enters startMenu again; previousScreen is then startMenu, so
            // that duplicate entry is dropped and the new-game items show.
            if (hasSavedGame && previousScreen() != startMenu && !continueMenuShown) {
                showContinueItems();
            } else {
                if (previousScreen() == startMenu) {
                    dropPrevious();
                }
                showNewGameItems();
            }
            return;
        }
        // Any other screen leaves the continue view, so the next visit to startMenu decides
        // afresh.
        continueMenuShown = false;
    }

    /**
     * Clears the score totals in GameSession category 1; handleAction calls this before deleting a
     * save it overwrites.
     */
    public static final void clearScoreTotals() {
        GameSession.clearScores(1);
    }

    /**
     * Sets gameMode 3 so later save-slot restores know the game came from a load.
     */
    public final void playReplay(int slot, String name) {
        gameMode = 3;
        boolean challenge = false;
        // A name containing the challenge label, as saveReplayToSlot writes for challenge play,
        // restores play mode 1 and variant 9. Any other name plays mode 0 with variant 0.
        if (name.indexOf(new StringBuffer().append("").append(Strings.text(19)).append("").toString()) != -1) {
            FlockSimulation.playMode = 1;
            FlockSimulation.variant = 9;
            challenge = true;
        } else {
            FlockSimulation.variant = 0;
            FlockSimulation.playMode = 0;
        }
        GameSession.resetGame();
        // The rack is started with option 0 before the replay data is loaded over it.
        GameSession.startRack(0);
        // setPlayerLabels runs even when loading fails. The game screen is opened only on success.
        boolean loaded = GameApp.loadReplay(slot);
        GameSession.setPlayerLabels(challenge);
        if (loaded) {
            GameApp.setGameState(2);
            GameSession.resetReplay();
        }
    }

    /**
     * Builds the slot name from player 1's name and the current break, such as "NAME : 42", and
     * writes it to replaySlot. Both result messages use action 20, which returns to the game
     * state, and saveMode is cleared whatever the result.
     */
    public final void saveReplayToSlot() {
        int slot = replaySlot;
        String name = new StringBuffer().append(GameSession.playerNames[1]).append(" : ").append(FlockSimulation.currentBreak).toString();
        // With sideToMove 0 and a shotCount of 5 or more the name gets the replay prefix, the same
        // prefix refreshBestBreaks uses.
        if (FlockSimulation.sideToMove == 0 && FlockSimulation.shotCount >= 5) {
            name = new StringBuffer().append("").append(Strings.text(51)).append(" ").append(name).toString();
        }
        // Challenge play modes replace the whole name with the challenge label and score. playReplay
        // later detects challenge saves from that label.
        if (FlockSimulation.playMode == 1 || FlockSimulation.playMode == 2) {
            name = new StringBuffer().append("").append(Strings.text(19)).append(" : ").append(FlockSimulation.currentBreak).toString();
        }
        // A result of 0 is reported as success. Any other value shows the failure message with the
        // name.
        if (GameApp.saveReplay(name, slot) == 0) {
            showMessage(new StringBuffer().append("").append(Strings.text(94)).append("").toString(), 20, -1, false);
        } else {
            showMessage(new StringBuffer().append("").append(Strings.text(95)).append("").append(name).append("")
                    .append(Strings.text(96)).append("").toString(), 20, -1, false);
        }
        saveMode = false;
    }

    /**
     * Configures a challenge: matchType 0, rackOption 2, play mode 1, variant 9, gameMode 2 and
     * save slot 4. From the continue list it loads that slot. If a save exists otherwise, it asks
     * to overwrite with action 4, whose handler deletes the slot and calls startChallenge again,
     * which now starts at once.
     */
    public final void startChallenge() {
        FlockSimulation.matchType = 0;
        GameSession.rackOption = 2;
        FlockSimulation.playMode = 1;
        FlockSimulation.variant = 9;
        gameMode = 2;
        saveSlot = 4;
        if (continueMenuShown) {
            GameApp.hasSaveSlot(saveSlot);
            continueGame();
            return;
        }
        if (GameApp.hasSaveSlot(saveSlot)) {
            showMessage(new StringBuffer().append("").append(Strings.text(91)).append("").toString(), 4, 3, false);
            return;
        }
        startGame();
    }

    /**
     * Handles a chosen item on the given screen. A single match goes through difficulty, match
     * length, reds and then the opponent screen; a tournament goes through match length and reds,
     * then starts. Several checks can run for one event, since they are independent ifs rather
     * than a chain.
     */
    public final void onEvent(Event screen, Action item) {
        // While the menu state is active, events are dropped unless the transition is in phase 1,
        // the settled phase.
        if (transitionPhase != 1 && GameApp.gameState == 1) {
            return;
        }
        if (item == moreGamesItem) {
            onMoreGamesSelected();
        }
        if (screen == mainMenu) {
            if (item == startButton) {
                onToggle(startMenu, true);
            }
            if (item == replaysMenuButton) {
                onToggle(replaysMenu, true);
            }
            if (item == helpButton) {
                onToggle(helpMenu, true);
            }
            if (item == settingsButton) {
                updateCheatItems();
                onToggle(settingsMenu, true);
            }
            if (item == quitButton) {
                showMessage(new StringBuffer().append("").append(Strings.text(92)).append("").toString(), 2, 3, false);
            }
        }
        if (screen == difficultyMenu) {
            int selected = -1;
            for (int i = 0; i < 3; i++) {
                if (item == difficultyItems[i]) {
                    selected = i;
                    break;
                }
            }
            // Difficulty is accepted only outside saveSlot 0. Unlocking is enforced through the
            // hidden flags set by updateDifficultyItems.
            if (selected != -1 && saveSlot != 0) {
                FlockSimulation.difficulty = selected;
                onToggle(matchLengthMenu, true);
            }
        }
        if (screen == matchLengthMenu) {
            int selected = -1;
            for (int i = 0; i < 3; i++) {
                if (item == matchLengthItems[i]) {
                    selected = i;
                    break;
                }
            }
            if (selected != -1) {
                // Match length choices 0, 1, 2 map to the odd values 1, 3, 5.
                GameSession.setMatchFrames(2 * selected + 1);
                onToggle(redsMenu, true);
            }
        }
        if (screen == startMenu) {
            if (item == newGameButton) {
                onToggle(startMenu, true);
            }
            if (item == singleMatchButton) {
                FlockSimulation.matchType = 1;
                gameMode = 0;
                FlockSimulation.playMode = 0;
                saveSlot = 1;
                if (continueMenuShown) {
                    // The return value is discarded. Continuing relies on the buttons having been
                    // hidden in showContinueItems when no save exists.
                    GameApp.hasSaveSlot(saveSlot);
                    continueGame();
                } else if (GameApp.hasSaveSlot(saveSlot)) {
                    showMessage(new StringBuffer().append("").append(Strings.text(91)).append("").toString(), 4, 3, false);
                } else {
                    updateDifficultyItems();
                    onToggle(difficultyMenu, true);
                }
            }
            if (item == tournamentButton) {
                FlockSimulation.matchType = 0;
                gameMode = 0;
                FlockSimulation.playMode = 0;
                saveSlot = 2;
                if (continueMenuShown) {
                    GameApp.hasSaveSlot(saveSlot);
                    continueGame();
                } else {
                    // The tournament path resets the bonus popup index before setup continues.
                    FlockSimulation.bonusPopupIndex = 0;
                    if (GameApp.hasSaveSlot(saveSlot)) {
                        showMessage(new StringBuffer().append("").append(Strings.text(91)).append("").toString(), 4, 3, false);
                    } else {
                        onToggle(matchLengthMenu, true);
                    }
                }
            }
            if (item == challengeButton) {
                startChallenge();
            }
        }
        if (screen == redsMenu) {
            int selected;
            // Finds the index of the selected reds item. A value of 3 means the item is not a
            // reds item.
            for (selected = 0; selected < 3 && item != redsItems[selected]; selected++) {}
            if (selected != 3) {
                FlockSimulation.playMode = 0;
                GameSession.rackOption = selected;
                // Single matches (matchType 1) go through the opponent screen first. Tournaments
                // start at once.
                if (FlockSimulation.matchType == 1) {
                    onToggle(opponentScreen, true);
                } else {
                    // A tournament plays the last unlocked opponent, the one the opponent screen starts at.
                    FlockSimulation.setOpponent(DifficultyTable.optionValues[Math.min(unlocks[0], DifficultyTable.optionValues.length - 1)]);
                    startGame();
                }
            }
        }
        if (screen == savedGamesMenu) {
            if (item == backItem) {
                // In save mode the back item returns straight to the game instead of the previous
                // screen.
                if (saveMode) {
                    GameApp.setGameState(2);
                } else {
                    goBack(true);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    if (item == savedGameRows[i]) {
                        TextLabel label = (TextLabel) savedGameRows[i].content;
                        String emptyText = new StringBuffer().append("").append(Strings.text(50)).append("").toString();
                        boolean isEmpty = label.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                        // When saving, an empty row is written at once; a full row asks first,
                        // with action 21 to overwrite and 22 to cancel. When loading, an empty row
                        // only shows a message.
                        if (saveMode) {
                            replaySlot = i;
                            if (isEmpty) {
                                saveReplayToSlot();
                            } else {
                                showMessage(new StringBuffer().append("").append(Strings.text(97)).append("").append(label.text)
                                        .append("").append(Strings.text(98)).append("").toString(), 21, 22, false);
                            }
                        } else if (isEmpty) {
                            showMessage(new StringBuffer().append("").append(Strings.text(99)).append("").toString(), -1, -1,
                                    false);
                        } else {
                            loadedFromSave = true;
                            playReplay(i, label.text);
                        }
                    }
                }
            }
        }
        if (screen == bestBreaksMenu) {
            for (int i = 0; i < 5; i++) {
                if (item == bestBreakRows[i]) {
                    TextLabel label = (TextLabel) bestBreakRows[i].content;
                    String emptyText = new StringBuffer().append("").append(Strings.text(50)).append("").toString();
                    if (label.text.regionMatches(true, 0, emptyText, 0, emptyText.length())) {
                        showMessage(new StringBuffer().append("").append(Strings.text(100)).append("").toString(), -1, -1,
                                false);
                    } else {
                        loadedFromSave = false;
                        // Best-break rows load slots 5..9, so row 0 reads slot 5, after the
                        // saved-game slots 0..4.
                        playReplay(i + 5, label.text);
                    }
                }
            }
        }
        if (screen == settingsMenu) {
            if (item == soundButton) {
                soundOn = !soundOn;
                soundIcon.frame = soundOn ? 0 : 1;
                AudioPlayer.setEnabled(soundOn);
                // In the menu state the menu music restarts; otherwise the game session's begin
                // runs.
                if (GameApp.gameState == 1) {
                    AudioPlayer.play(0, 0, true, 0);
                } else {
                    GameApp.gameSession.begin();
                }
            }
            // These messages pass -1 for both actions, so dismissing them runs no action code.
            if (item == unlockAllButton) {
                unlockAll();
                showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
            } else if (item == resetUnlocksButton) {
                resetUnlocks();
                showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
        }
        if (screen == languageMenu) {
            for (int i = 0; i < Strings.languageCount; i++) {
                if (item == languageItems[i]) {
                    Strings.setLanguage(i);
                    refreshMenuText();
                    // The game's own menus take the new texts (and the new sound row) too.
                    GameApp.gameSession.buildLabels();
                    GameApp.gameSession.buildPauseLabels();
                    GameApp.gameSession.buildReplayLabels();
                    GameApp.saveEverything();
                    goBack(true);
                }
            }
        }
    }

    /**
     * Loads the save for saveSlot. It switches to game state 2 only when the session is not busy,
     * and never for gameMode 4 with play mode 2.
     */
    private void continueGame() {
        GameApp.loadSaveSlot(saveSlot);
        if (gameMode == 4 && FlockSimulation.playMode == 2) {
            return;
        }
        if (GameSession.isNotBusy()) {
            GameApp.setGameState(2);
        }
    }

    // Scrolls a text page with the up/down keys when its text is taller than the page.
    private void scrollPage(Racer page) {
        // 0x800000 is 128.0 in 16.16 fixed point, so speed is 128 scaled by scaleFactor; step
        // multiplies that by frameDelta and drops 16 fractional bits. With scaleFactor 0x10000
        // (1.0), speed is 0x800000 and step is frameDelta * 128.
        if (page.body.textBounds.height > page.bounds.height) {
            int speed = ((0x800000 ^ MathUtil.scaleFactor) & 0x8000000) != 0 ? -(int) (-8388608L * MathUtil.scaleFactor >> 16) : (int) (8388608L * MathUtil.scaleFactor >> 16);
            int step = ((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * speed >> 16)
                    : (int) ((long) Application.frameDelta * speed >> 16);
            // Holding key code 1 scrolls by step, and key code 8 scrolls the other way.
            if (Event.isKeyHeld(1)) {
                page.body.scrollBy(step);
            } else if (Event.isKeyHeld(8)) {
                page.body.scrollBy(-step);
            }
            // scrollY runs negative as the text moves up, so its negation feeds the scroll bar.
            page.scrollBar.setValue(-page.body.scrollY);
        }
    }

    /**
     * In splash state 0 only the splash logic runs. Otherwise it advances the blink timer, handles
     * back, scrolls pages or credits, then runs the base update.
     */
    public final void update() {
        if (GameApp.gameState == 0) {
            updateSplash();
            super.update();
            return;
        }
        // Wraps at 1000 by subtracting, so the remainder carries over: 980 plus 50 becomes 30.
        blinkTimer += Application.frameMillis;
        if (blinkTimer > 1000) {
            blinkTimer -= 1000;
        }
        // Back with bit 4 set works on every screen except the opponent screen, which handles its own
        // keys.
        if ((softKeys & 4) != 0 && currentScreen != opponentScreen && Event.keyPressed(1048575)) {
            goBack(true);
        }
        if (currentScreen instanceof Racer) {
            scrollPage((Racer) currentScreen);
        }
        // The opponent screen scrolls through its description page, which drawSoftKeys also checks
        // for the scroll icon.
        if (currentScreen == opponentScreen) {
            scrollPage(opponentScreen.descriptionPage);
        }
        if (currentScreen == creditsScreen) {
            Panel credits = (Panel) currentScreen;
            // The same fixed-point product as scrollPage, with 0x200000 (32.0): at scaleFactor 1.0
            // the credits move up by frameDelta * 32 each frame. When scrollBy returns false, the
            // screen goes back.
            int speed = ((0x200000 ^ MathUtil.scaleFactor) & 0x8000000) != 0 ? -(int) (-2097152L * MathUtil.scaleFactor >> 16) : (int) (2097152L * MathUtil.scaleFactor >> 16);
            if (!credits.scrollBy(-(((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * speed >> 16)
                    : (int) ((long) Application.frameDelta * speed >> 16)))) {
                goBack(true);
            }
        }
        super.update();
    }

    private void restoreSaveSlot() {
        // Maps gameMode back to saveSlot: mode 0 gives 1 for single match and 2 for tournament, 1
        // gives 0, 4 gives 3, and 2 gives 4. Mode 3 leaves it unchanged.
        if (gameMode == 0) {
            if (FlockSimulation.matchType == 1) {
                saveSlot = 1;
                return;
            }
            saveSlot = 2;
            return;
        }
        if (gameMode == 1) {
            saveSlot = 0;
            return;
        }
        if (gameMode == 4) {
            saveSlot = 3;
            return;
        }
        if (gameMode == 2) {
            saveSlot = 4;
        }
    }

    /**
     * Runs the base handler, then the action codes this class passes to showMessage. Codes not
     * listed fall through with no further effect.
     */
    public final void handleAction(int action) {
        super.handleAction(action);
        switch (action) {
            case 2:
                Application.exit();
                return;
            case 3:
                return;
            case 4:
                {
                    MenuList target = null;
                    // Once the overwrite is confirmed, setup resumes at the screen for the chosen
                    // mode. Any other saveSlot leaves target null.
                    switch (saveSlot) {
                        case 1:
                            updateDifficultyItems();
                            target = difficultyMenu;
                            break;
                        case 2:
                            target = matchLengthMenu;
                            break;
                        case 4:
                            target = startMenu;
                            break;
                        default:
                            break;
                    }
                    // The overwrite clears the score totals and deletes the old save before setup
                    // resumes.
                    clearScoreTotals();
                    GameApp.deleteSaveSlot(saveSlot);
                    if (saveSlot == 4) {
                        startChallenge();
                    } else {
                        onToggle(target, true);
                        dropPrevious();
                    }
                    // Restores saveSlot from gameMode, because startChallenge and screen changes
                    // may have overwritten it.
                    restoreSaveSlot();
                    return;
                }
            case 5:
                showMainMenu();
                restoreSaveSlot();
                return;
            case 10:
                goBack(true);
                return;
            case 11:
                startGame();
                return;
            case 12:
                GameApp.enterMenu();
                return;
            case 17:
                // Action 17 is the first answer to the startup sound question. It turns sound on,
                // resets the timer, starts track 0 and applies the stored volume. The operator
                // message or the main menu follows.
                soundOn = true;
                Application.resetTimer();
                soundIcon.frame = soundOn ? 0 : 1;
                AudioPlayer.setEnabled(soundOn);
                AudioPlayer.play(0, 0, true, 0);
                AudioPlayer.setVolume(0, AudioPlayer.volume);
                if (!checkOperatorMessage()) {
                    showMainMenu();
                    return;
                }
                // Reached only when the operator message was shown; its action 26 brings up the
                // main menu later.
                break;
            case 18:
                // Action 18 is the other answer to the sound question: sound stays off and no
                // track is started.
                soundOn = false;
                soundIcon.frame = soundOn ? 0 : 1;
                AudioPlayer.setEnabled(soundOn);
                if (!checkOperatorMessage()) {
                    showMainMenu();
                    return;
                }
                break;
            case 19:
                GameApp.saveEverything();
                GameApp.showScreen(mainMenu);
                return;
            case 20:
                GameApp.setGameState(2);
                return;
            case 21:
                goBack(true);
                // Goes back off the confirmation screen first, then writes to the slot saved in
                // replaySlot.
                saveReplayToSlot();
                return;
            case 22:
                return;
            // Action 23 returns to the game, confirms the session's current selection and unpauses
            // before restoring the slot.
            case 23:
                GameApp.setGameState(2);
                GameApp.gameSession.confirmSelection();
                GameSession.paused = false;
                restoreSaveSlot();
                return;
            case 24:
                GameApp.setGameState(2);
                restoreSaveSlot();
                return;
            case 25:
                openOperatorUrl();
                return;
            // Dismissing the startup operator message shows the main menu.
            case 26:
                showMainMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 brings a screen in, and phases 2 and 3 take it out. Menus animate each item with 75
     * and 250, then schedule phase 1 at 325, the sum of the two. Racer and Panel pages use effect
     * 24 or 40 for 500 ms. Other screens move to phase 1 at once, except the opponent screen,
     * which waits 800 ms.
     */
    public final void startTransition(int phase) {
        super.startTransition(phase);
        switch (phase) {
            case 0:
                if (currentScreen instanceof MenuList) {
                    MenuList menu = (MenuList) currentScreen;
                    menu.refresh();
                    for (int i = 0; i < menu.items.size(); i++) {
                        animate((Action) menu.items.elementAt(i), 18, 75, 250);
                    }
                    scheduleTransition(1, 325);
                    return;
                }
                if (!(currentScreen instanceof Racer) && !(currentScreen instanceof Panel)) {
                    if (currentScreen == opponentScreen) {
                        // The opponent screen gets a fixed 800 ms before it becomes active.
                        scheduleTransition(1, 800);
                        return;
                    }
                    scheduleTransition(1, 0);
                    return;
                }
                animate(currentScreen, 24, 0, 500);
                scheduleTransition(1, 500);
                return;
            case 1:
                return;
            case 2:
                if (currentScreen instanceof MenuList) {
                    MenuList menu = (MenuList) currentScreen;
                    menu.refresh();
                    // This branch does no work.
                    if (menu.selectedIndex <= menu.items.size() - menu.selectedIndex) {
                        menu.items.size();
                    }
                    for (int i = 0; i < menu.items.size(); i++) {
                        Action item = (Action) menu.items.elementAt(i);
                        // Phase 2 animates every item except the selected one, which stays in
                        // place.
                        if (menu.selectedIndex != i) {
                            animate(item, 34, 75, 250);
                        }
                    }
                    scheduleTransition(1, 325);
                    return;
                }
                scheduleTransition(1, 0);
                return;
            case 3:
                if (currentScreen instanceof MenuList) {
                    MenuList menu = (MenuList) currentScreen;
                    menu.refresh();
                    for (int i = 0; i < menu.items.size(); i++) {
                        animate((Action) menu.items.elementAt(i), 34, 75, 250);
                    }
                    scheduleTransition(1, 325);
                    return;
                }
                if (!(currentScreen instanceof Racer) && !(currentScreen instanceof Panel)) {
                    scheduleTransition(1, 0);
                    break;
                }
                animate(currentScreen, 40, 0, 500);
                scheduleTransition(1, 500);
                return;
            default:
                break;
        }
    }

    /**
     * With a logo background it waits for a key in mask 1048575, then clears the logo and sets the
     * cheat flag if key 16384 is also pressed. Both paths then enter menu state 1, ask the sound
     * question with actions 17 and 18, and animate the title in.
     */
    public final void updateSplash() {
        if (background != null) {
            blinkTimer += Application.frameMillis;
            if (blinkTimer > 1000) {
                blinkTimer -= 1000;
            }
            if (Event.keyPressed(1048575)) {
                background = null;
                if (Event.keyPressed(16384)) {
                    MathUtil.cheatsEnabled = true;
                }
                GameApp.enterMenu();
                MathUtil.resetKeys();
                GameApp.gameState = 1;
                showMessage(new StringBuffer().append("").append(Strings.text(93)).append("").toString(), 17, 18, true);
                animate(titleSprite, 20, 250, 500);
                return;
            }
        } else {
            GameApp.gameState = 1;
            showMessage(new StringBuffer().append("").append(Strings.text(93)).append("").toString(), 17, 18, true);
            animate(titleSprite, 20, 250, 500);
        }
    }

    public final boolean animatesBackground() {
        return true;
    }

    /**
     * Draws the two panning layers when layer 0 is loaded; otherwise the single background image,
     * or a vertical gradient when neither exists.
     */
    public final void drawBackground(Graphics graphics) {
        if (backgroundImages[0] != null) {
            if (animatesBackground()) {
                backgroundScroll += Application.frameDelta;
            }
            // Fixed-point phase that runs 0..1..0 so the layers pan back and forth.
            int phase;
            // Example: a scroll of 1,280,000 gives 40000 after dividing by 32, then 80000 after
            // doubling; that is above 65536, so it folds to 65536 - 14464 = 51072. The phase thus
            // rises from 0 to 65536 and falls back.
            if ((phase = backgroundScroll / 32 < 0 ? -(backgroundScroll / 32) & 0xffff : (backgroundScroll / 32 & 0xffff) * 2) > 65536) {
                phase = 65536 - (phase - 65536);
            }
            for (int i = backgroundImages.length - 1; i >= 0; i--) {
                // Phase 0 draws a layer at x 0, and phase 65536 draws it at -(width -
                // screenWidth), showing its right edge. Layers are drawn last to first, so layer 0
                // is on top. Anchor 20 is TOP | LEFT.
                int offset = phase * (backgroundImages[i].getWidth() - MathUtil.screenWidth);
                graphics.drawImage(backgroundImages[i], -(offset < 0 ? -(-offset >> 16) : offset >> 16), backgroundOffsets[i], 20);
            }
            return;
        }
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
            return;
        }
        drawGradient(graphics);
    }

    /**
     * Draws according to the game state. In menu state 1 it draws the background, the chalk cursor
     * for menus, the layout and the soft keys. In splash state 0 it draws the base canvas, the
     * intro sprites and the blinking prompt. In game state 2 it draws only the current screen.
     */
    public final void paint(Graphics graphics) {
        if (GameApp.gameState == 1 && barImage != null) {
            drawBackground(graphics);
            // Because the whole condition also requires a MenuList, only menus reach drawCursor.
            if ((currentScreen != null && currentScreen instanceof MenuList || currentScreen == aboutPage || currentScreen == howToPlayPage
                    || currentScreen == controlsPage || currentScreen == rulesPage || currentScreen == creditsScreen)
                    && currentScreen instanceof MenuList) {
                drawCursor(graphics, (MenuList) currentScreen);
            }
            mainLayout.paint(graphics);
            drawSoftKeys(graphics);
            return;
        }
        if (GameApp.gameState == 0) {
            super.paint(graphics);
            if (introSprites[0] != null) {
                for (int i = 0; i < 3; i++) {
                    // Sprites are drawn in the order 2, 1, 0, then 3, so sprite 0 covers 1 and 2
                    // and sprite 3 is drawn over all of them.
                    introSprites[2 - i].paint(graphics);
                }
                introSprites[3].paint(graphics);
            }
            if (blinkTimer > 500) {
                short textHeight = largeFont.height();
                short textWidth = largeFont.stringWidth(new StringBuffer().append("").append(Strings.text(6)).append("").toString());
                // The prompt is centered: with a screen 240 wide and text 100 wide, x is 70.
                largeFont.drawString(graphics, new StringBuffer().append("").append(Strings.text(6)).append("").toString(), (MathUtil.screenWidth - textWidth) / 2,
                        MathUtil.screenHeight - textHeight - bottomMargin, MathUtil.viewRect);
                return;
            }
        } else if (GameApp.gameState == 2) {
            currentScreen.paint(graphics);
        }
    }

    /**
     * Fills one line per pixel row. Each row's colour comes from ColorUtil.blend with the ratio y
     * / screenHeight in 16.16 fixed point: at row 120 of 240 the ratio is 32768 (0.5). The clip is
     * widened first when Bitmap.clipDirty is set.
     */
    public final void drawGradient(Graphics graphics) {
        if (Bitmap.clipDirty) {
            graphics.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        for (int y = 0; y < MathUtil.screenHeight; y++) {
            int ratio;
            graphics.setColor(ColorUtil.blend(ratio = (int) (((long) (y < 0 ? -(-y << 16) : y << 16) << 16)
                    / (MathUtil.screenHeight < 0 ? -(-MathUtil.screenHeight << 16) : MathUtil.screenHeight << 16)), 666411, 438924));
            graphics.fillRect(0, 0 + y, MathUtil.screenWidth, 1);
        }
    }

    public final void drawCursor(Graphics graphics, MenuList menu) {
        // Requires selectedIndex to be a valid item index. elementAt throws on -1, which
        // onScreenShown sets before selectNext.
        drawCursor(graphics, (Widget) menu.items.elementAt(menu.selectedIndex));
    }

    /**
     * Advances the chalk frame each time cursorTimer passes 21845 units of frameDelta, keeping the
     * remainder and wrapping at frameCount. It draws the chalk left of the widget by its width
     * plus a scaled 5 px, centered vertically: a chalk 20 px tall beside an item 10 px tall sits 5
     * px higher.
     */
    public final void drawCursor(Graphics graphics, Widget widget) {
        cursorTimer += Application.frameDelta;
        if (cursorTimer > 21845) {
            cursorTimer -= 21845;
            cursorFrame = (cursorFrame + 1) % chalkImage.frameCount;
        }
        int x = widget.bounds.x - chalkImage.frameWidth(0) - MathUtil.scaled(5);
        int y = widget.bounds.y - (chalkImage.frameHeight(0) - widget.bounds.height) / 2;
        chalkImage.drawFrame(graphics, cursorFrame, x, y);
    }

    /**
     * Chooses the stick icon frame and the soft-key labels for the current screen. In settings the
     * icon is frame 0 on the volume item and 2 elsewhere; on a page or the opponent screen it is 3
     * when the text is taller than the page, otherwise 2. Slot 0 and slot 1 keys follow softKeys
     * bits 2 and 1 except on the message, opponent and saved-games screens, which choose their own
     * labels.
     */
    public final void drawSoftKeys(Graphics graphics) {
        int icon = -1;
        short barY = softKeyBar.bounds.y;
        if (currentScreen != null && currentScreen instanceof MenuList) {
            MenuList menu;
            if ((menu = (MenuList) currentScreen) == settingsMenu) {
                if (menu.getSelected() == volumeButton) {
                    icon = 0;
                } else {
                    icon = 2;
                }
            } else {
                icon = 2;
            }
        }
        if (currentScreen != null && (currentScreen instanceof Racer || currentScreen == opponentScreen)) {
            Racer page;
            if (currentScreen == opponentScreen) {
                page = opponentScreen.descriptionPage;
            } else {
                page = (Racer) currentScreen;
            }
            if (page.body.textBounds.height > page.bounds.height) {
                icon = 3;
            } else {
                icon = 2;
            }
        }
        if (currentScreen == messageScreen) {
            if (messageCancelAction == -1) {
                drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                        softKeyHeight, 0, 0);
            } else {
                drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(104)).append("").toString(), barY,
                        softKeyHeight, 0, 0);
                drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(105)).append("").toString(), barY,
                        softKeyHeight, 0, 1);
            }
        } else if (currentScreen == opponentScreen) {
            if (softKeys == 4) {
                drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                        softKeyHeight, 0, 0);
                drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(102)).append("").toString(), barY,
                        softKeyHeight, 0, 2);
            } else {
                if ((softKeys & 2) != 0) {
                    drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                            softKeyHeight, 0, 0);
                }
                if ((softKeys & 1) != 0) {
                    drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(102)).append("").toString(), barY,
                            softKeyHeight, 0, 2);
                }
                if (icon == -1) {
                    icon = 2;
                }
            }
        } else if (currentScreen == savedGamesMenu) {
            if (saveMode) {
                drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                        softKeyHeight, 0, 0);
                drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(106)).append("").toString(), barY,
                        softKeyHeight, 0, 2);
            } else {
                drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                        softKeyHeight, 0, 0);
                drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(102)).append("").toString(), barY,
                        softKeyHeight, 0, 2);
            }
        } else {
            if ((softKeys & 1) != 0) {
                drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.text(102)).append("").toString(), barY,
                        softKeyHeight, 0, 2);
            }
            // On the remaining screens, slot 0 is drawn only while the icon is -1 or 2, so a
            // scrollable page's icon 3 hides it; gameOverFlag picks which text it shows.
            if ((softKeys & 2) != 0 && (icon == -1 || icon == 2)) {
                if (gameOverFlag) {
                    drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(101)).append("").toString(), barY,
                            softKeyHeight, 0, 0);
                } else {
                    drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.text(103)).append("").toString(), barY,
                            softKeyHeight, 0, 0);
                }
            }
        }
        if (icon != -1 && stickIcons != null) {
            int centeredY;
            // Centers the icon in the space below the bar, clamped so it ends at the screen
            // bottom. Example: bar at 300, screen 320 and icon 12 give 300 + 4 = 304, which is
            // below the limit of 308, so 304 is used.
            int top = (centeredY = barY + (MathUtil.screenHeight - barY - stickIcons.frameHeight(icon)) / 2) < MathUtil.screenHeight - stickIcons.frameHeight(icon)
                    ? centeredY : MathUtil.screenHeight - stickIcons.frameHeight(icon);
            stickIcons.drawFrame(graphics, icon, (MathUtil.screenWidth - stickIcons.frameWidth(icon)) / 2, top);
        }
    }

    /**
     * Writes the three unlock levels, unlocksAtDefault and the volume, in the order load reads
     * them. Any exception is printed and ignored, which can leave the stream partly written.
     */
    public final void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < unlocks.length; i++) {
                stream.writeInt(unlocks[i]);
            }
            stream.writeBoolean(unlocksAtDefault);
            stream.writeInt(AudioPlayer.volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads data in the order save writes it. The volume goes to AudioPlayer. The sound icon frame
     * comes from the current soundOn, which is not stored. An exception is printed and leaves any
     * unlocks read so far in place.
     */
    public final void load(DataInputStream stream) throws IOException {
        try {
            for (int i = 0; i < unlocks.length; i++) {
                unlocks[i] = stream.readInt();
            }
            unlocksAtDefault = stream.readBoolean();
            int volume = stream.readInt();
            if (soundIcon != null) {
                soundIcon.frame = soundOn ? 0 : 1;
            }
            AudioPlayer.setVolume(0, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
