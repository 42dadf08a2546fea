package unnamed;
import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Main game screen: loads the game graphics and builds the in-game menus.
public final class GameSession extends Screen implements Listener
{
  public static FlockSimulation gameState2;
  public static boolean started = false;
  public static boolean finished = false;
  public static boolean paused = false;
  public static int currentPlayer = 0;
  public static boolean clipChanged = false;
  public static int[] pathPoints = null;
  public static int[] playerScores = new int[2];
  public static int playerCount = 1;
  public static int zoom = 64;
  public static int aimX = 0;
  public static int aimY = 0;
  /**
   * 32768 is 0.5 in the 16.16 format used by the tables here.
   */
  public static int cameraScale = 32768;
  public static int footerHeight = 0;
  private static int footerPadding = 0;
  public static ImageBundle font;
  public static ImageBundle fontMedium;
  public static ImageBundle fontLarge;
  public static Image backgroundImage;
  public static Image foregroundImage;
  public static boolean active = false;
  public static boolean mirrored = false;
  /**
   * Both sprite arrays are indexed by colorNames in the constructor loop. Adding a color needs
   * these sizes raised, or the loop throws ArrayIndexOutOfBoundsException.
   */
  private static Sprite[] ballSprites = new Sprite[8];
  private static Sprite[] backSprites = new Sprite[8];
  private static Sprite overlaySprite;
  private static Sprite ballSprite;
  private static Sprite aiRacerA;
  private static Sprite aiRacerB;
  private static Sprite activeSprite;
  private static Sprite cueTipSprite;
  private static Sprite[] arrowSprites = new Sprite[2];
  public static Font gameState;
  public static Font dialogText = null;

  // Colors
  public static final String[] colorNames = { "white", "yellow", "green", "brown", "blue", "pink", "black", "red" };

  public static int[][] scoreTable;
  public static int[][] teamTable;
  public static String messageText;
  public static boolean aiming;
  private static int[] lapProgress;

  // Menu logic/actions
  public static MenuList dialog;
  public static MenuList menuRoot;
  public static Action buttonPlay;
  public static Action buttonBack;
  public static Action buttonStart;
  public static Action buttonHelp;
  public static Action buttonOptions;
  public static Action ballSecond;
  public static Action buttonContinue;
  public static Action buttonRestart;
  public static MenuList menuOptions;
  public static Action buttonCancel;
  public static Action buttonSound;
  public static boolean exitPending;
  public static boolean dirty;
  public static MenuList menuPause;
  public static Action pauseHeader;
  public static Action buttonLevelOne;
  public static Action buttonLevelTwo;
  public static Action buttonLevelThree;
  public static Action buttonLevelFour;
  public static Action buttonMenu;
  public static Action anchorRect;
  public static Action buttonResume;
  public static Action buttonHome;
  public static Panel infoPanel;
  public static Panel hintPanel;
  public static MenuList menuLevel;
  public static Action levelHeader;
  public static Action levelFirst;
  public static Action levelSecond;
  public static Action levelThird;

  private int elapsedMs = 0;
  private int delayMs = 500;
  private static boolean introDone;
  public static int aiDifficulty;
  public static int turnCount;
  public static boolean firstShot;
  public static int savedAim;
  public static int aimMode;
  public static int activeBall;
  public static int selectedBall;
  public static int targetBall;
  public static int screenWidth;
  public static int screenHeight;
  public static Rect shadowStyle;
  private static boolean hasTarget;
  private int loadedIndex = -1;
  public static String[][] slotNames;
  public static String[][] imageNames;
  private static int messageTimer;
  public int highlightedItem = -1;
  public static int ballType;
  public static int inputLocked;
  public static int level;
  public static int angle;
  public static boolean shotPending;
  private static int cellX;
  private static int cellY;
  private static boolean firstFrame;
  private static int[] ballPositionsX;
  private static int[] ballPositionsY;
  private static int[] ballRadii;
  public static byte[] savedState;
  public static int savedHeading;
  public static int bestScore;
  public static byte[] currentSnapshot;
  public static byte[] replayBuffer;
  public static Vector replayQueue;
  public static Vector breakLog;
  public static final int[] steerTable;
  private static int cooldownTimer;
  private int exitCountdown = 0;
  private static boolean isTimerExpired;
  public static int freezeFrames;
  private static int[] aimStepsNeg;
  private static int[] aimStepsPos;
  private static int[] aimSteps;

  // Model pose matrices
  private static int[][] modelMatrix;
  private static int[][] cameraMatrix;
  private static int[][] viewMatrix;
  private static final int[][] neighbours;
  public static int[][] slotValues;
  public static final int[][] slotX;
  public static final int[][] slotY;
  public static final int MAX_ANGLE;

  // Projection / display
  public static int baseY;
  public static int cameraY;
  public static int halfHeight;
  public static int centerX;
  public static int activeSet;
  public static int[][][][] frameGrid;
  public static final int[] frameMap;
  public static final int[] modeTypes;
  public static final int[] scaleSmall;
  public static final int[] scaleMedium;
  public static final int[] scaleLarge;
  private static int lastSelection;
  private static int[] cushionSteps;
  private static int[] steerForceOld;
  private static int[] tempVector;
  private static int[] diffVector;
  private static int[] candidatePoint;
  public static boolean isLeftHeld;
  public static boolean isRightHeld;
  /**
   * Instance field initializers run before the constructor body. These rects are therefore sized
   * by MathUtil scaling alone and do not use the screenWidth copy taken in the constructor.
   */
  private final int rowHeight = scaleY(4);
  /**
   * The gauge is 28 rows of rowHeight plus one extra pixel. With rowHeight 4 that is 113 high.
   */
  private final Rect gaugeRect = new Rect(scaleX(6), scaleY(90), scaleX(12), rowHeight * 28 + 1);
  private final int cellSize = scaleY(6);
  /**
   * The pocket box is 4 cells of cellSize plus one pixel, so it is 25 high when cellSize is 6.
   */
  private final Rect pocketRect = new Rect(scaleX(4), scaleY(138), scaleX(12), cellSize * 4 + 1);
  private int columnWidth = scaleX(10);
  private static String promptText;
  private static int promptY;
  private static String hintText;
  private static String secondHintText;
  private static int stepW;
  private int contentHeight;
  private static int maxWidth;
  private static int breakTimer;
  private static int maxWidthFixed;
  private static int cueDelay;
  public static String[] playerNames;
  public static String summaryText;
  public static int[] labelWidths;
  private static String[] valueTexts;
  private static Rect drawRect;
  public static int[] anchor;
  public static int[] vecA;
  public static int[] vecB;
  public static int[] startPoint;
  public static int[] endPoint;
  public static int[] targetPoint;
  private static int[] savedOrigin;
  private static int[] savedDirection;
  private static int cueTarget;
  public static boolean cueMoved;
  public static final int[] stepTable;
  public static final int[] distanceTable;
  private static final int[] minTable;
  private static final int[] maxTable;
  private static int[] bufferA;
  private static int[] bufferB;
  public static int[] cameraVector;
  private static int[] bufferC;
  private static int[] bufferD;
  private static int[][] cushionDist;
  private static int[][] pocketDist;
  private static final short[] triIndicesA;
  private static final short[] triIndicesB;
  private static final short[] triIndicesC;
  private static int[][] railDist;
  private static final short[] quadIndicesA;
  private static final short[] quadIndicesB;
  private static final int minSpeed;
  private static final int maxSpeed;
  private static final int[] sideSteps;
  private static int[] carVector;
  private static int[] angleBuffer;
  private static int[][] segmentBuffer;
  private static final int[][] baseShape;
  private static int[][] ringPoints;
  private static int[][] anchorPoints;
  private static int[] pointDepths;
  private static int[][] unitPositions;
  private static int[] sortOrder;
  private static int activeMask;

  // Model positions / orientations
  public static int[] faceIndex;
  public static int[] faceFlags;
  public static int[][] orientations;
  private static int[] localVec;
  private static int[] normalScratch;
  private static int[] transformedVec;

  // Default orientations
  public static final int[] referenceVec;
  public int[] tangent = new int[3];
  public int[] normalVec = new int[3];
  public int[] localPos = new int[3];
  public static final int[] axisX;
  public static final int[] axisY;
  private static int[] scratchVec;
  public static boolean dirty2;
  private static int[] hintBounds;
  public static String titleText;
  public static String subtitleText;
  public static int boundsA;
  public static int boundsB;
  public static boolean titleChanged;
  public static boolean subtitleChanged;
  private static int fadeAlpha;
  public static Panel menuScreen;
  public static Panel menuSide;
  public static int markerX;
  public static int markerY;
  private static int fadeStep;
  private static boolean firstDraw;

  static
  {
    String[] modeNames = { "", "practice", "time", "trick", "talent", "venue" };
    (new String[1][])[0] = new String[] { "6red", "10red", "15red" };
    scoreTable = new int[3][6];
    teamTable = new int[2][3];
    messageText = new String();
    aiming = false;
    lapProgress = new int[4];
    dialog = null;
    menuRoot = new MenuList();
    buttonPlay = new Action(false);
    buttonBack = new Action(true);
    buttonStart = new Action(true);
    buttonHelp = new Action(true);
    buttonOptions = new Action(true);
    ballSecond = new Action(true);
    buttonContinue = new Action(true);
    buttonRestart = new Action(true);
    menuOptions = new MenuList();
    buttonCancel = new Action(false);
    buttonSound = new Action(true);
    exitPending = false;
    dirty = false;
    menuPause = new MenuList();
    pauseHeader = new Action(false);
    buttonLevelOne = new Action(true);
    buttonLevelTwo = new Action(true);
    buttonLevelThree = new Action(true);
    buttonLevelFour = new Action(true);
    buttonMenu = new Action(true);
    anchorRect = new Action(true);
    buttonResume = new Action(true);
    buttonHome = new Action(true);
    hintPanel = new Panel();
    menuLevel = new MenuList();
    levelHeader = new Action(false);
    levelFirst = new Action(true);
    levelSecond = new Action(true);
    levelThird = new Action(true);
    introDone = false;
    aiDifficulty = 0;
    turnCount = 0;
    firstShot = true;
    savedAim = 1;
    aimMode = 0;
    activeBall = 0;
    selectedBall = -1;
    targetBall = -1;
    hasTarget = false;
    slotNames = new String[1][];
    imageNames = new String[1][];
    ballType = -1;
    inputLocked = 1;
    level = 0;
    angle = 0;
    shotPending = false;
    cellX = 0;
    cellY = 0;
    firstFrame = true;
    ballPositionsX = new int[2];
    ballPositionsY = new int[2];
    ballRadii = new int[3];
    savedHeading = 0;
    bestScore = 0;
    replayQueue = new Vector();
    breakLog = new Vector();
    steerTable = new int[] { 64, 256, 2048, 16384 };
    cooldownTimer = 0;
    isTimerExpired = false;
    freezeFrames = 0;
    aimStepsNeg = new int[2];
    aimStepsPos = new int[2];
    aimSteps = new int[2];
    int[] zAxis = { 0, 0, 65536 };
    modelMatrix = new int[4][4];
    cameraMatrix = (int[][]) null;
    viewMatrix = new int[4][4];
    neighbours = new int[][] { { 4 }, { 6 }, { 3 }, { 7 }, { 2 }, { 8 } };
    slotValues = new int[1][];
    // Both rows of slotX hold the same six values, as do both rows of slotY. An edit made to one
    // row leaves the two sets out of step.
    slotX = new int[][] { { FixedMath.parse("240"), FixedMath.parse("150.0"), FixedMath.parse("44.5"), FixedMath.parse("34.0"), FixedMath.parse("100.28"), FixedMath.parse("24") }, { FixedMath.parse("240"), FixedMath.parse("150.0"), FixedMath.parse("44.5"), FixedMath.parse("34.0"), FixedMath.parse("100.28"), FixedMath.parse("24") } };
    slotY = new int[][] { { FixedMath.parse("400"), FixedMath.parse("300.0"), FixedMath.parse("300.0"), FixedMath.parse("160.0"), FixedMath.parse("200.35"), FixedMath.parse("144") }, { FixedMath.parse("400"), FixedMath.parse("300.0"), FixedMath.parse("300.0"), FixedMath.parse("160.0"), FixedMath.parse("200.35"), FixedMath.parse("144") } };
    MAX_ANGLE = FixedMath.parse("0.75");
    baseY = 0;
    cameraY = 0;
    halfHeight = 0;
    centerX = 0;
    activeSet = 0;
    // The second dimension of 10 matches the 10 entries of frameMap and modeTypes. Keep all three
    // the same length.
    frameGrid = new int[1][10][4][3];
    frameMap = new int[] { 0, 1, 2, 3, 2, 1, 2, 3, 2, 4 };
    modeTypes = new int[] { 0, 0, 0, 0, 1, 0, 0, 0, 1, 0 };
    // These are 16.16 sign vectors: the first flips x, the second flips y, the third flips both. z
    // always stays +1.
    scaleSmall = new int[] { -65536, 65536, 65536 };
    scaleMedium = new int[] { 65536, -65536, 65536 };
    scaleLarge = new int[] { -65536, -65536, 65536 };
    lastSelection = -1;
    cushionSteps = new int[2];
    steerForceOld = new int[3];
    tempVector = new int[2];
    diffVector = new int[3];
    candidatePoint = new int[3];
    isLeftHeld = false;
    isRightHeld = false;
    promptText = "";
    promptY = 0;
    hintText = "";
    secondHintText = "";
    stepW = 0;
    maxWidth = 2 * screenWidth / 5;
    breakTimer = 0;
    // 16.16 fixed-point copy of maxWidth
    maxWidthFixed = maxWidth < 0 ? -(-maxWidth << 16) : maxWidth << 16;
    cueDelay = -1;
    playerNames = new String[8];
    summaryText = "";
    labelWidths = new int[8];
    valueTexts = new String[8];
    drawRect = new Rect(0, 0, 0, 0);
    anchor = new int[2];
    vecA = new int[2];
    vecB = new int[2];
    startPoint = new int[2];
    endPoint = new int[2];
    targetPoint = new int[2];
    savedOrigin = new int[2];
    savedDirection = new int[2];
    cueTarget = -1;
    cueMoved = false;
    // In 16.16, 3276800 is 50 and 2752512 is 42.
    stepTable = new int[] { 3276800, 2752512, 2752512 };
    distanceTable = new int[] { 3276800, 2752512, 2752512 };
    // In 16.16, 1310720 is 20. The maxTable entries are 42, 36 and 32, so each maximum is above
    // its minimum.
    minTable = new int[] { 1310720, 1310720, 1310720 };
    maxTable = new int[] { 2752512, 2359296, 2097152 };
    bufferA = new int[3];
    bufferB = new int[3];
    cameraVector = new int[3];
    bufferC = new int[3];
    bufferD = new int[3];
    cushionDist = new int[4][3];
    pocketDist = new int[5][3];
    triIndicesA = new short[] { 0, 1, 2, 0, 2, 3, 2, 4, 3 };
    triIndicesB = new short[] { 3, 0, 1, 2 };
    triIndicesC = new short[] { 2, 4, 3 };
    railDist = new int[7][3];
    quadIndicesA = new short[] { 0, 1, 5, 0, 6, 1 };
    quadIndicesB = new short[] { 6, 0, 1, 5 };
    minSpeed = FixedMath.parse("0.3");
    maxSpeed = FixedMath.parse("0.9");
    // Fixed-point interpolation between minSpeed and maxSpeed
    sideSteps = new int[] { minSpeed,
        minSpeed + (((maxSpeed - minSpeed ^ 0xb333) & 0x8000000) != 0 ? -(int) (-(maxSpeed - minSpeed) * 45875L >> 16)
            : (int) ((maxSpeed - minSpeed) * 45875L >> 16)),
        minSpeed + (((maxSpeed - minSpeed ^ 0xfbbb) & 0x8000000) != 0 ? -(int) (-(maxSpeed - minSpeed) * 64443L >> 16)
            : (int) ((maxSpeed - minSpeed) * 64443L >> 16)), maxSpeed };
    carVector = new int[3];
    angleBuffer = new int[3];
    segmentBuffer = new int[2][3];
    // The two points sit mirror-symmetric about x = 0 at the same y, with z = 0.
    baseShape = new int[][] { { -PoolTable.QUARTER_LENGTH_INSET + PoolTable.EDGE_INSET, -PoolTable.CUE_Y_OFFSET, 0 }, { PoolTable.QUARTER_LENGTH_INSET - PoolTable.EDGE_INSET, -PoolTable.CUE_Y_OFFSET, 0 } };
    anchorPoints = new int[2][4];
    pointDepths = new int[2];
    // sortOrder has one slot for each of the 22 rows here, so the two sizes must change together.
    unitPositions = new int[22][4];
    sortOrder = new int[22];
    // These three arrays read FlockSimulation.unitCount once, when this class is initialised. A
    // later change to unitCount does not resize them.
    faceIndex = new int[FlockSimulation.unitCount];
    faceFlags = new int[FlockSimulation.unitCount];
    orientations = new int[FlockSimulation.unitCount][3];
    localVec = new int[4];
    normalScratch = new int[3];
    transformedVec = new int[3];
    referenceVec = new int[] { 0, 0, 65536 };
    int[] zAxisCopy = { 0, 0, 65536 };
    axisX = new int[] { 0, 65536 };
    // 46341/65536 is about 0.7071, so this is a 16.16 unit vector on the diagonal.
    axisY = new int[] { 46341, -46341 };
    int[] xAxis = { 65536, 0 };
    scratchVec = new int[3];
    dirty2 = true;
    hintBounds = new int[4];
    titleChanged = true;
    subtitleChanged = true;
    // 65536 is full opacity (1.0) in 16.16.
    fadeAlpha = 65536;
    fadeStep = 8;
    firstDraw = true;
  }

  //Utility methods
  public static final String categoryLabel(int category) {
    String text = "";
    switch (category) {
      case 0:
        text = "" + Strings.get(144) + "";
        break;
      case 1:
        text = "" + Strings.get(145) + "";
        break;
      case 2:
        text = "" + Strings.get(146) + "";
        break;
      case 3:
        text = "" + Strings.get(147) + "";
        break;
      case 4:
        text = "" + Strings.get(148) + "";
        break;
      case 5:
        text = "" + Strings.get(149) + "";
        break;
      case 6:
        text = "" + Strings.get(150) + "";
        break;
      case 7:
        text = "" + Strings.get(151) + "";
        break;
    }
    return text;
  }

  /**
   * Only indices 0 and 1 are looked up in Strings, as ids 200 and 201. Indices 2 to 7 return fixed
   * literal keys, and anything else returns "".
   */
  public static final String playerNameTag(int index) {
    String text = "";
    switch (index) {
      case 0:
        text = "" + Strings.get(200) + "";
        break;
      case 1:
        text = "" + Strings.get(201) + "";
        break;
      case 2:
        text = "$game.playername.2player.name2$";
        break;
      case 3:
        text = "$game.playername.2player.name3$";
        break;
      case 4:
        text = "$game.playername.2player.name4$";
        break;
      case 5:
        text = "$game.playername.2player.name5$";
        break;
      case 6:
        text = "$game.playername.2player.name6$";
        break;
      case 7:
        text = "$game.playername.2player.name7$";
        break;
    }
    return text;
  }

  /**
   * Only category 0 with index 0 to 2 gives text, from string ids 21 to 23. Every other pair
   * returns "".
   */
  public static final String categoryOptionLabel(int category, int index) {
    String text = "";
    switch (category) {
      case 0:
        switch (index) {
          case 0:
            text = "" + Strings.get(21) + "";
            break;
          case 1:
            text = "" + Strings.get(22) + "";
            break;
          case 2:
            text = "" + Strings.get(23) + "";
            break;
        }
        break;
    }
    return text;
  }

  public static final int scaleX(int i)
  {
    return MathUtil.scaleX(i);
  }

  public static final int scaleY(int i)
  {
    return MathUtil.scaleY(i);
  }

  public final void refresh()
  {
  }

  /**
   * onResume always runs. When an exit is pending, the root menu also moves to its next item and
   * is laid out again.
   */
  public final void activate()
  {
    onResume();
    if (exitPending)
    {
      menuRoot.selectNext();
      menuRoot.layoutItems();
    }
  }

  public final void deactivate()
  {
    onPause();
  }

  public GameSession()
  {
    // The static screen size is still zero until these lines run. buildMainMenu and the panel
    // sizing below read these copies, so these assignments must come first.
    screenWidth = MathUtil.screenWidth;
    screenHeight = MathUtil.screenHeight;
    shadowStyle = MathUtil.viewRect;

    System.out.println("Creating GameLogic");
    Application.checkMemory();
    gameState2 = new FlockSimulation();
    Application.checkMemory();
    System.out.println("Created GameLogic");

    // game.is must be loaded before the ball loop, because the top-down sprites and the fallbacks
    // come from it.
    font = new ImageBundle("/game.is", false, false, false);
    aiRacerA = font.getSprite("replay");
    aiRacerB = font.getSprite("ballspin");
    cueTipSprite = font.getSprite("cuetip");
    arrowSprites[0] = font.getSprite("topbar");
    arrowSprites[1] = font.getSprite("bottombar");
    ballSprite = font.getSprite("topshadow");
    activeSprite = font.getSprite("playerturn");

    ImageBundle fontBundle = new ImageBundle("/gamefont.is", false, true, true);
    gameState = new Font(fontBundle, "gamefont");
    // Fall back to the system font when the bundle has no game font
    if (fontBundle.getSprite("gamefont") == null) {
      gameState = BaseCanvas.largeFont;
    }
    dialogText = BaseCanvas.smallFont;

    fontMedium = new ImageBundle("/balls.is", false, false, false);
    for (int index = 0; index < colorNames.length; index++)
    {
      ballSprites[index] = fontMedium.getSprite("ball-" + colorNames[index]);
      backSprites[index] = font.getSprite("topdown-" + colorNames[index]);
      // If balls.is has no sprite for a color, the top-down sprite is used instead. The entry is
      // still null when both bundles lack it.
      if (ballSprites[index] == null) {
        ballSprites[index] = backSprites[index];
      }
    }

    fontLarge = new ImageBundle("/shadow.is", false, false, false);
    overlaySprite = fontLarge.getSprite("ball-shadow");

    setupSlot(0, "/cam_", "/cameras.bin");
    selectPose(0);
    buildRingPoints();
    PoolTable.initCushionPoints();
    buildMainMenu();
    buildLevelMenu();

    // Worked example: screenHeight 320, bar frame height 30 and large font height 20 give
    // contentHeight 320 - 60 - 20 = 240. The infoPanel below then starts at y 40 and is 200 high.
    contentHeight = screenHeight - GameMenuScreen.barImage.frameHeight(0) * 2 - BaseCanvas.largeFont.getHeight();
    infoPanel = new Panel();
    infoPanel.alignment = 3;
    ((Widget) infoPanel).bounds.y = (short) (BaseCanvas.largeFont.getHeight() * 2);
    ((Widget) infoPanel).bounds.height = (short) (contentHeight - ((Widget) infoPanel).bounds.y);
    ((Widget) infoPanel).bounds.x = (short) (screenWidth / 16);
    ((Widget) infoPanel).bounds.width = (short) (screenWidth * 7 / 8);
    ((Widget) hintPanel).bounds.x = ((Widget) infoPanel).bounds.x;
    ((Widget) hintPanel).bounds.width = ((Widget) infoPanel).bounds.width;
    ((Widget) hintPanel).bounds.y = (short) (screenHeight / 2 + scaleY(10));
    ((Widget) hintPanel).bounds.height = (short) (contentHeight - ((Widget) hintPanel).bounds.y);
    hintPanel.alignment = 3;
    footerPadding = scaleY(8);
    // The footer is one bar frame plus one small-font line, with footerPadding above and below.
    footerHeight = HudScreen.barImage.frameHeight(0) + BaseCanvas.smallFont.getHeight() + footerPadding * 2;
    menuScreen = new Panel();
    menuScreen.alignment = 3;
    ((Widget) menuScreen).bounds.width = (short) scaleX(160);
    menuSide = new Panel();
    menuSide.alignment = 1;
    ((Widget) menuSide).bounds.width = ((Widget) menuScreen).bounds.width;
    ((Widget) menuSide).bounds.y = ((Widget) menuScreen).bounds.y = ((Widget) infoPanel).bounds.y;
    ((Widget) menuSide).bounds.height = ((Widget) menuScreen).bounds.height = ((Widget) infoPanel).bounds.height;
    // A newly created session starts paused.
    paused = true;
  }

  public final void buildLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    buttonPlay.label = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.get(163)).append("").toString());
    buttonBack.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(164)).append("").toString());
    buttonStart.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(166)).append("").toString());
    buttonHelp.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(167)).append("").toString());
    buttonContinue.label = new TextLabel(smallFont, "$menu.showdemo$");
    buttonOptions.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(11)).append("").toString());
    ballSecond.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(168)).append("").toString());
    menuRoot.layoutItems();
    buttonCancel.label = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.get(11)).append("").toString());
    // This shares the label object of GameMenuScreen's sound toggle rather than creating a new
    // one.
    buttonSound.label = GameMenuScreen.soundToggleButton.label;
    menuOptions.layoutItems();
  }

  public final void buildPauseLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    pauseHeader.label = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.get(34)).append("").toString());
    buttonLevelOne.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(35)).append("").toString());
    buttonLevelTwo.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(36)).append("").toString());
    buttonLevelThree.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(37)).append("").toString());
    anchorRect.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(40)).append("").toString());
    buttonResume.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(41)).append("").toString());
    buttonHome.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(42)).append("").toString());
    buttonLevelFour.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(38)).append("").toString());
    buttonMenu.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(39)).append("").toString());
    // These two lines repeat the work of buildLabels, so the options menu also gets fresh labels
    // when the pause labels are rebuilt.
    buttonCancel.label = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.get(11)).append("").toString());
    buttonSound.label = GameMenuScreen.soundToggleButton.label;
    menuOptions.layoutItems();
  }

  public final void buildNavLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    levelHeader.label = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.get(171)).append("").toString());
    levelFirst.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(172)).append("").toString());
    levelSecond.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(173)).append("").toString());
    levelThird.label = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.get(174)).append("").toString());
    menuLevel.layoutItems();
  }

  private void buildMainMenu()
  {
    buildLabels();
    buttonRestart.label = new TextLabel(BaseCanvas.smallFont, "CHEAT: FORCE WIN");
    // Items are kept in the order they are added, and layoutMenu sums their heights in that order.
    menuRoot.addItem(buttonPlay);
    menuRoot.addItem(buttonHelp);
    menuRoot.addItem(buttonStart);
    menuRoot.addItem(buttonRestart);
    menuRoot.addItem(buttonOptions);
    menuRoot.addItem(ballSecond);
    menuRoot.bounds.width = (short)screenWidth;
    menuRoot.bounds.x = 0;
    menuRoot.bounds.y = (short)((screenHeight - menuRoot.bounds.height) / 2);
    menuRoot.listener = this;
    layoutMenu(menuRoot);
    menuRoot.show();
    menuOptions.addItem(buttonCancel);
    menuOptions.addItem(buttonSound);
    menuOptions.listener = this;
    layoutMenu(menuOptions);
    menuOptions.show();
  }

  // Sums the heights of the visible items and centres the menu vertically
  public final void layoutMenu(MenuList menu)
  {
    menu.bounds.height = 0;
    for (int index = 0; index < menu.items.size(); index++)
    {
      Action item = (Action) menu.items.elementAt(index);
      Widget widget = item;
      if (!item.hidden) {
        menu.bounds.height += widget.bounds.height;
      }
    }
    // This overwrites any y the caller set before, such as the one in buildMainMenu.
    menu.bounds.y = (short)((screenHeight - menu.bounds.height) / 2);
  }

  private void buildLevelMenu()
  {
    buildNavLabels();
    menuLevel.bounds.width = (short)screenWidth;
    menuLevel.bounds.x = 0;
    // Unlike layoutMenu, the height here is fixed at four bar frames, one for each of the four
    // items added below.
    menuLevel.bounds.height = (short)(4 * GameMenuScreen.barImage.frameHeight(0));
    menuLevel.bounds.y = (short)((screenHeight - menuLevel.bounds.height) / 2);
    menuLevel.addItem(levelHeader);
    menuLevel.addItem(levelFirst);
    menuLevel.addItem(levelSecond);
    menuLevel.addItem(levelThird);
    menuLevel.listener = this;
    menuLevel.show();
  }

  public final void onToggle(Screen screen, boolean flag)
  {
    // The screen must be a MenuList, or the cast throws ClassCastException. The flag is not used.
    dialog = (MenuList) screen;
    layoutMenu(dialog);
    dialog.show();
  }

  private void updateQuitEnabled()
  {
    // In mode 5 this entry is hidden. layoutMenu leaves hidden items out of the height, so the
    // menu has to be laid out again after this changes, as onToggle does.
    anchorRect.hidden = (gameState2.mode == 5);
  }
}
