/*
 * Runs the in-game screen of a cue-ball table game. It loads sprites, fonts and per-camera
 * background images, reads keys, steps through the numbered states of game.mode, and paints the
 * table, balls, cue, aiming guides, gauges, messages and score bar. Nearly all state is static and
 * shared with FlockSimulation, PoolTable, GameMenuScreen and GameApp. A state change goes through
 * requestMode: updateTransition ramps transitionProgress down and calls game.changeMode when that
 * ramp ends, and enterState sets transitionPhase to 1 so the ramp climbs again while it sets up
 * the entered state. While aiming, updateAimPreview runs trial moves of the simulation to place
 * the guide lines and then undoes them. Each shot is kept as a serialized snapshot in history for
 * undo and replay, and saveState and loadState write and read the session in one fixed field
 * order.
 */
package unnamed;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen: loads the game graphics and builds the in-game menus. Session state is held in
// statics, so only one session exists at a time. Instances hold only the blink counters and the followed unit.
public final class GameSession extends Event implements Listener
{
  /**
   * Single simulation instance, created in the constructor. The static methods below reach it
   * directly, so it must exist before any of them runs.
   */
  public static FlockSimulation game;
  public static boolean sessionFlag = false;
  public static boolean clipChanged = false;
  public static boolean paused = false;
  /**
   * loadFrame does nothing while this is false, so the current background and foreground images
   * stay as they are. The constructor sets it to true.
   */
  public static boolean backgroundEnabled = false;
  /**
   * Rack choice 0 to 3 from the pause menu. startRack, setPlayerCount and maxPlayers take it, and
   * saveState writes it right after playMode.
   */
  public static int rackOption = 0;
  /**
   * Once set, replayCurrent returns at once, beginReplay leaves replayBuffer null, updateTitles
   * gives mode 7 no labels, and drawAll and drawTitles skip the score bar and its frame.
   */
  public static boolean finished = false;
  /**
   * endFrame offers a best-break high-score entry only while this is null; resetGame sets it back
   * to null.
   */
  public static int[] fame = null;
  /**
   * Frame tally of the match. Index 0 counts endFrame results of 0 and index 1 every other result;
   * isMatchOver and the mode 12 key handler compare them with matchFrames.
   */
  public static int[] framesWon = new int[2];
  /**
   * Frames in the match. setMatchFrames clears both tallies before storing it, and buildTexts
   * shows it between them in the summary.
   */
  public static int matchFrames = 1;
  /**
   * Aim heading where a full turn is 65536. Mode 2 wraps it back into 0..65536, and it is shifted
   * left by 8 before FixedMath.sin, whose argument spans 2^24 per turn.
   */
  public static int aimAngle = 64;
  /**
   * Side spin in 16.16, held to -65536..65536 in mode 3, which also keeps |sideSpin| + |topSpin|
   * at most 65536. topSpin below follows the same rules.
   */
  public static int sideSpin = 0;
  public static int topSpin = 0;
  /**
   * Shot strength as a 16.16 fraction from 0 to 65536. 32768 is the half-strength default that
   * resetShot and enterState restore; drawCue and the replay sound choice read it.
   */
  public static int shotPower = 32768;
  /**
   * Lower bound for messagePanel height in showTextMessage: one bar frame, one small-font line,
   * and footerPadding above and below.
   */
  public static int minPanelHeight = 0;
  private static int footerPadding = 0;
  /**
   * Its load and unload follow onResume and onPause, as do those of ballBundle and shadowBundle.
   */
  public static ImageBundle gameBundle;
  public static ImageBundle ballBundle;
  public static ImageBundle shadowBundle;
  /**
   * Image for the current camera slot. loadFrame replaces it and unloadFrame drops it; drawScene
   * draws nothing for it while it is null.
   */
  public static Image backgroundImage;
  public static Image foregroundImage;
  /**
   * When true, computeFaceSector skips backSector and packs a back sector of 0.
   */
  public static boolean active = false;
  /**
   * When true, packSector returns the front sector alone and sectorFlags returns 0.
   */
  public static boolean mirrored = false;
  /**
   * One ball sprite per colour index, in colorNames order. A colour missing from balls.is falls
   * back to its top-down sprite from game.is.
   */
  private static Bitmap[] ballSprites = new Bitmap[8];
  /**
   * Drawn instead of ballSprites when cameraView is 0; drawUnits then always uses frame 0.
   */
  private static Bitmap[] topDownSprites = new Bitmap[8];
  /**
   * Depth-framed shadow for camera views other than 0. drawUnits draws no shadows at all while it
   * is null.
   */
  private static Bitmap ballShadowSprite;
  private static Bitmap topShadowSprite;
  private static Bitmap replaySprite;
  private static Bitmap spinSprite;
  private static Bitmap playerTurnSprite;
  private static Bitmap cueTipSprite;
  /**
   * Index 0 is drawn above a gauge and index 1 below it, each showing frame 1 while isUpHeld or
   * isDownHeld is set. Their frame width also sets the gauge width.
   */
  private static Bitmap[] arrowSprites = new Bitmap[2];
  /**
   * The bundle font when gamefont.is holds a gamefont sprite, otherwise BaseCanvas.largeFont.
   */
  public static Font gameFont;
  public static Font messageFont = null;

  // Colors
  public static final String[] colorNames = { "white", "yellow", "green", "brown", "blue", "pink", "black", "red" };

  /**
   * Two rows of six statistics. Columns 0 to 4 are counts that mergeScores adds up, and column 5
   * holds a maximum that setMaxScore and mergeScores only ever raise. saveState writes both rows
   * one column at a time.
   */
  public static int[][] scoreTable;
  // Both ends of the cue in world space
  public static int[][] cueEnds;
  /**
   * Text shown in state 15. hasMessage reports whether it is non-empty, and clearMessage empties
   * it without touching messagePanel.
   */
  public static String messageText;
  public static boolean lastFrameWon;
  /**
   * Scratch output of Vectors.project for isOnScreen.
   */
  private static int[] projectedPoint;

  // Menu logic/actions
  public static MenuList dialog;
  /**
   * In-game menu for every play mode except 1. openMenu sets its items' hidden flags each time
   * before laying it out.
   */
  public static MenuList menuRoot;
  public static Action rootHeader;
  public static Action buttonHints;
  public static Action buttonRestart;
  public static Action buttonGiveUp;
  public static Action buttonOptions;
  public static Action buttonQuit;
  public static Action buttonShowDemo;
  public static Action buttonForceWin;
  public static MenuList menuOptions;
  public static Action optionsHeader;
  public static Action buttonSound;
  /**
   * While set, update returns right after updateTransition, handleInput feeds keys to dialog,
   * paint overlays dialog and drawMessage draws nothing. Menu handlers clear it to close the menu.
   */
  public static boolean menuOpen;
  /**
   * handleInput passes keys to dialog only while this is false, even when menuOpen is set.
   */
  public static boolean overlayShown;
  /**
   * Opened instead of menuRoot when FlockSimulation.playMode is 1.
   */
  public static MenuList menuPause;
  public static Action pauseHeader;
  public static Action buttonRackOne;
  public static Action buttonRackTwo;
  public static Action buttonRackThree;
  public static Action buttonRackFour;
  public static Action buttonRespot;
  public static Action buttonUndo;
  public static Action buttonBallInHand;
  public static Action buttonHome;
  /**
   * Centre panel for the end-of-frame result in state 12 and for hint text while hints are on. The
   * constructor sets its bounds, and state 12 changes its height.
   */
  public static Panel infoPanel;
  /**
   * Drawn under messagePanel in mode 0; paintHud resizes it every frame before painting it.
   */
  public static Panel hintPanel;
  /**
   * Replay choices (last shot, full replay, save), opened by showReplayMenu.
   */
  public static MenuList menuReplay;
  public static Action replayHeader;
  public static Action buttonLastShot;
  public static Action buttonFullReplay;
  public static Action buttonSaveReplay;

  /**
   * Per-instance milliseconds since blinkOn last flipped; update adds Application.frameMillis to
   * it.
   */
  private int blinkTimer = 0;
  /**
   * Milliseconds between blinkOn flips.
   */
  private int blinkPeriod = 500;
  /**
   * Shared blink phase, read by the hint, gauge highlight, target bar and mode 8 arrow drawing.
   */
  private static boolean blinkOn;
  /**
   * Index into aimSpeedRates, 0 to 3. Keys 1 and 8 step it in mode 2, and entering state 1 sets it
   * to 3.
   */
  public static int aimSpeed;
  /**
   * Camera slot index into slotFrames and frameMap. 0 is the view panned with viewportY and drawn
   * with topDownSprites; mode 8 cycles through 1 to 8, and other code sets 5 or 9.
   */
  public static int cameraView;
  /**
   * Recorded on entering state 5, outside autoplay, as whether cameraView was 0. States 1 and 2
   * use it to pick the starting camera for the next shot.
   */
  public static boolean defaultView;
  /**
   * View restored by key 8 in mode 8 after key 1 switched to view 0.
   */
  public static int savedCameraView;
  /**
   * Mode 8 sub-view. 0 is the panned view with a bottom arrow, 1 lets keys cycle the cameras, and
   * paintHud draws 2 the same way as 1.
   */
  public static int viewMode;
  /**
   * Unit moved or placed in modes 9 and 10; the camera follows it there.
   */
  public static int selectedBall;
  /**
   * Last cueTarget that drawBar saw without a warning. Mode 4 passes it to mustCallShot and uses
   * it as the called unit.
   */
  public static int lastValidTarget;
  /**
   * Mode that state 15 requests when its message is dismissed or times out.
   */
  public static int nextMode;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Clip rectangle passed to every font draw, taken from MathUtil.viewRect in the constructor.
   */
  public static Rect textClip;
  /**
   * Set by showResult when a win unlocks the next opponent option; it then chooses the message
   * shown.
   */
  private static boolean opponentUnlocked;
  /**
   * Slot that loadFrame last handled; -1 forces the next loadFrame to run.
   */
  private int loadedFrame = -1;
  /**
   * Image base names per camera set and loaded camera, filled by setupCameraSet; the load methods
   * add .png.
   */
  public static String[][] backgroundNames;
  public static String[][] foregroundNames;
  /**
   * Height of backgroundImage, or 0 without one. It drives panLimit and the black fill under the
   * panned view.
   */
  private static int imageHeight;
  /**
   * Camera index (a frameMap value) whose image pair is loaded; -1 forces a reload.
   */
  public int loadedImageIndex = -1;
  /**
   * Mode handed to game.changeMode when the outgoing ramp ends; -1 before any request.
   */
  public static int pendingMode;
  /**
   * 0 is idle, 1 an incoming ramp, and 2 an outgoing ramp toward pendingMode. update runs the mode
   * logic only at 0, and most single-press key handling also waits for 0.
   */
  public static int transitionPhase;
  /**
   * Time into the current ramp, summed from Application.frameDelta and held to 0..16384.
   */
  public static int transitionTime;
  /**
   * Ramp value from 0 to 65536 that the drawing code passes to lerp to slide gauges, prompts and
   * arrows in and out.
   */
  public static int transitionProgress;
  /**
   * While true, key 16 in mode 1 starts nothing and drawBar draws nothing.
   */
  public static boolean shotPending;
  /**
   * Presses of keys 2 and 4 counted in mode 2. When both pass 6 the hidden option unlocks and both
   * drop to -10; key 9 zeroes them.
   */
  private static int leftPresses;
  private static int rightPresses;
  /**
   * Gates hintPanel painting in mode 0. There a key 16 press that finds it false only sets it, and
   * the next press acts.
   */
  private static boolean hintPanelShown;
  private static int[] direction;
  private static int[] aimVector;
  private static int[] delta;
  /**
   * Serialized game taken before an uncalled shot, on confirming a called pocket, and on entering
   * state 10. Undo, play mode 3 replays, the play mode 3 and 4 restore in mode 6, and saveState in
   * mode 5 read it back.
   */
  public static byte[] savedState;
  /**
   * scores[0] at the time savedState was taken. popSnapshot restores both scores[0] and
   * currentBreak from it.
   */
  public static int savedScore;
  /**
   * Highest currentBreak recorded by updateBestBreak. It is saved, loaded and offered to the break
   * high-score table.
   */
  public static int bestBreak;
  /**
   * Most recent array added by pushSnapshot, which is also the last element of history.
   */
  public static byte[] currentSnapshot;
  /**
   * State to return to after a replay. replayCurrent deserializes it, and saveState restores it
   * when saving in mode 7.
   */
  public static byte[] replayBuffer;
  /**
   * Serialized snapshots of the current replay, oldest first; playNextSnapshot indexes it with
   * shotCount.
   */
  public static Vector history;
  /**
   * Copy of history taken when bestBreak last rose. endFrame and saveState swap it into history
   * around saveReplay calls.
   */
  public static Vector bestBreakHistory;
  /**
   * Aim turn rates per aimSpeed. Mode 2 adds rate * frameDelta >> 16 to aimAngle for each frame a
   * turn key is held.
   */
  public static final int[] aimSpeedRates;
  /**
   * Milliseconds until modes 5 and 7 may pick a new follow camera; update subtracts frameMillis
   * from it every unpaused frame.
   */
  private static int retargetTimer;
  /**
   * Unit that the follow camera last chose in modes 5 and 7.
   */
  private int followedUnit = 0;
  /**
   * Set by armRetarget and cleared when modes 5 or 7 next pick a camera.
   */
  private static boolean retargetNow;
  /**
   * Frames for which update zeroes frameMillis and frameDelta. loadFrame sets it to 1 after a
   * load, so that frame advances no timers.
   */
  public static int freezeFrames;
  /**
   * Unit table-plane axes of the current camera. selectPose takes the vertical one from row 1 of
   * the frame in pose 0 and from row 2 otherwise, and the horizontal one from row 0. Placement in
   * mode 10 and the neighbour search in modes 9 and 13 move along them.
   */
  private static int[] verticalAxis;
  private static int[] horizontalAxis;
  /**
   * Scratch offset of the placed ball from PoolTable.HEAD_SPOT in mode 10.
   */
  private static int[] spotOffset;

  // Model pose matrices
  private static int[][] cameraFrame;
  /**
   * Camera transform that selectPose passes to Vectors. toViewSpace reads row 3 as the camera
   * position and crosses row 1 with the view direction.
   */
  private static int[][] cameraMatrix;
  /**
   * Perspective built by selectPose from the near, far and field-of-view values of the camera in
   * use.
   */
  private static int[][] projectionMatrix;
  /**
   * Camera slots to try for each pocket index 0 to 5 that pocketAhead reports; findPocketCamera
   * scores each entry of a row in order.
   */
  private static final int[][] pocketCameras;
  /**
   * Field of view per camera set and loaded camera, copied from Vectors.cameraFov by
   * setupCameraSet.
   */
  public static int[][] cameraFov;
  /**
   * Near planes indexed by camera set, then by frameMap value; cameraFar below is indexed the same
   * way.
   */
  public static final int[][] cameraNear;
  public static final int[][] cameraFar;
  /**
   * Aspect ratio passed to every Vectors.buildPerspective call.
   */
  public static final int CAMERA_ASPECT;

  // Projection / display
  public static int viewportY;
  /**
   * Half of how much taller the background is than viewHeight. moveCamera and mode 8 keep the pan
   * within this distance either side of -viewMargin.
   */
  public static int panLimit;
  /**
   * Screen height less one bar frame, set when frame 0 loads.
   */
  public static int viewHeight;
  /**
   * Half of the screen height not covered by viewHeight.
   */
  public static int viewMargin;
  /**
   * Camera set in use. slotFrames, cameraFov, cameraNear, cameraFar and the name arrays are all
   * indexed by it first.
   */
  public static int activeSet;
  /** Per cushion set and slot: three axis rows followed by the position row. */
  public static int[][][][] slotFrames;
  /**
   * Maps each of the ten camera slots to a loaded camera index. Slots 4 to 8 reuse cameras 1 to 3
   * with flipped frames, so loadFrame keeps the image pair whenever the mapped index does not
   * change.
   */
  public static final int[] frameMap;
  /**
   * 1 marks slots 4 and 8, whose images drawScene draws mirrored.
   */
  public static final int[] mirroredViews;
  /**
   * Per-axis 16.16 multipliers applied by setupCameraSet: flipX negates x, flipY negates y and
   * flipXY negates both, leaving z alone.
   */
  public static final int[] flipX;
  public static final int[] flipY;
  public static final int[] flipXY;
  /**
   * Slot that selectPose last built. -1 forces a rebuild on the next call, as onResume, resetGame
   * and seekSnapshot do.
   */
  private static int currentPose;
  /**
   * Scratch for computeDirection output, shared by updateCameraFollow and findClosestSlot.
   */
  private static int[] aimPoint;
  private static int[] aimDir;
  private static int[] tempVector;
  private static int[] diffVector;
  private static int[] candidatePoint;
  /**
   * Sampled once per update from keys 1 and 8 to pick gauge arrow frames.
   */
  public static boolean isUpHeld;
  public static boolean isDownHeld;
  /**
   * Height of one power gauge segment; the gauge holds 28 segments plus a one-pixel closing row.
   */
  private final int rowHeight = scaleY(4);
  private final Rect powerGaugeRect = new Rect(scaleX(6), scaleY(90), scaleX(12), rowHeight * 28 + 1);
  /**
   * Height of one speed gauge cell; the gauge holds four.
   */
  private final int cellSize = scaleY(6);
  private final Rect speedGaugeRect = new Rect(scaleX(4), scaleY(138), scaleX(12), cellSize * 4 + 1);
  /**
   * Side length of the mode 8 direction triangles.
   */
  private int arrowSize = scaleX(10);
  /**
   * Banner text for the current mode, set by setPromptText; null hides the banner.
   */
  private static String promptText;
  private static int promptY;
  private static String hintText;
  private static String scoreText;
  /**
   * 16.16 phase of the called ball and pocket rings in modes 13 and 14, reset to 0 after it passes
   * 65536.
   */
  private static int pulseTimer;
  /**
   * Baseline of the blinking hint and bottom of infoPanel. The constructor sets it from the large
   * font, and paintHud recomputes it every frame from the small font.
   */
  private int hintY;
  /**
   * Width of the target bar. drawBar recomputes it from its labels every frame, and it is also the
   * bar's slide distance.
   */
  private static int barWidth;
  /**
   * frameDelta time since the bar target last changed; drawBar slides the bar out once it passes
   * 196608.
   */
  private static int barTimer;
  /**
   * scrollOffset is in 16.16 pixels and is kept within 0..barWidth<<16 while input is unlocked.
   */
  private static int scrollOffset;
  /**
   * lastBarTarget holds the last bar target seen and is set to -1 by resetScroll.
   */
  private static int lastBarTarget;
  /**
   * Display names indexed by side. updateLabels and setPlayerLabels fill them, keeping their
   * large-font widths in labelWidths.
   */
  public static String[] playerNames;
  /**
   * Centre text of the score bar, built by buildTexts.
   */
  public static String summaryText;
  public static int[] labelWidths;
  /**
   * Score strings per player slot, built by buildTexts and drawn in the score bar.
   */
  private static String[] valueTexts;
  /**
   * Rectangle reused by every score bar draw, so each draw overwrites it.
   */
  private static Rect drawRect;
  /** Default aim point. */
  public static int[] anchor;
  /**
   * End of the cue ball's first preview leg; cuePathEnd below ends its second. The two are equal
   * when only one leg is shown.
   */
  public static int[] cueBendPoint;
  public static int[] cuePathEnd;
  /** The starting and end points of aiming direction. */
  public static int[] startPoint;
  /**
   * End of the hit ball's first preview leg, with targetPathEnd ending its second.
   * computeDirection also uses startPoint to endPoint as the hit ball's heading.
   */
  public static int[] endPoint;
  public static int[] targetPathEnd;
  /**
   * Cue ball position and velocity that updateAimPreview saves and writes back after its trial
   * run.
   */
  private static int[] savedCuePos;
  private static int[] savedVelocity;
  /**
   * Hit search result of the latest preview. drawCue and updateCameraFollow treat values above 0
   * as a hit ball, and computeDirection treats -1 as none.
   */
  private static int cueTarget;
  /**
   * Set once a preview has been computed. update runs a new preview in modes 2 to 4 only while it
   * is false, and aim, spin and power changes clear it.
   */
  public static boolean aimPreviewReady;
  /**
   * Cue ball preview length per difficulty level 0 to 2 (50.0, 42.0, 42.0 in 16.16); it is halved
   * when the cue is obstructed.
   */
  public static final int[] stepTable;
  /**
   * The hit ball's preview limit per level is distanceTable minus its distance from the cue ball,
   * kept between minTable (20.0) and maxTable (42.0, 36.0 or 32.0).
   */
  public static final int[] distanceTable;
  private static final int[] minTable;
  private static final int[] maxTable;
  /**
   * Scratch start points of the guide lines in drawCue.
   */
  private static int[] tmpPoint;
  private static int[] tmpDir;
  /** Reference direction the aim is compared against. */
  public static int[] shotDirection;
  /**
   * Table-plane direction from the cue ball back along the cue, the reverse of shotDirection.
   */
  private static int[] cueAxis;
  /**
   * Cross product of cueAxis with row 2 of the current camera frame; the cue outline points are
   * offset along it.
   */
  private static int[] cueSide;
  /**
   * Four points on the cue axis at dist, dist + 42.0, dist + 59.0 and dist + 60.0 from the cue
   * origin.
   */
  private static int[][] cornerBase;
  /**
   * Near piece of the cue, built around cornerBase 0 to 2.
   */
  private static int[][] cornersA;
  /**
   * Three triangles over cornersA: two for the quad 0-1-2-3, and one joining 2 and 3 to the axis
   * point 4.
   */
  private static final short[] nearTriangles;
  /**
   * Closed outline order of the cornersA quad; faceOrderB outlines its end triangle.
   */
  private static final short[] faceOrderA;
  private static final short[] faceOrderB;
  /**
   * Far piece of the cue. Slots 5 and 6 copy cornersA 2 and 3, so the two pieces meet.
   */
  private static int[][] cornersB;
  /**
   * Two triangles covering the far quad 0-1-5-6 of cornersB; faceOrderD outlines the same quad.
   */
  private static final short[] faceOrderC;
  private static final short[] faceOrderD;
  /**
   * Half widths at the cue tip and butt, 0.3 and 0.9 in 16.16.
   */
  private static final int minCueHalfWidth;
  private static final int maxCueHalfWidth;
  /**
   * Half widths at the four cornerBase points, growing from tip to butt.
   */
  private static final int[] cueHalfWidths;
  private static int[] worldPoint;
  private static int[] tmpVertex;
  /**
   * Two-point strip reused by drawSegment.
   */
  private static int[][] segmentBuffer;
  /**
   * Endpoints of the line drawn across the table at y = -BAULK_LINE_DISTANCE, with x from
   * -(QUARTER_LENGTH_INSET - EDGE_INSET) to the same value positive.
   */
  private static final int[][] baulkLine;
  /**
   * Eleven points of a half circle of radius D_RADIUS, filled by buildBaulkArc.
   */
  private static int[][] baulkArc;
  /**
   * Two projected-point slots that drawRing and drawStrip alternate between. drawMarker,
   * moveCamera and drawUnits also write them, so their contents do not last across calls.
   */
  private static int[][] screenPoints;
  /**
   * Camera depth of each screenPoints slot, used in drawStrip.
   */
  private static int[] pointDepths;
  /**
   * Per unit: projected x and y in 16.16, and after drawUnits a depth fraction from 0 to 65536
   * that picks sprite frames and the draw order.
   */
  private static int[][] projectedUnits;
  /**
   * Unit indices sorted by that depth, largest first, for camera views other than 0.
   */
  private static int[] sortOrder;
  /**
   * One bit per unit that drawUnits will draw.
   */
  private static int visibleMask;

  // Model positions / orientations
  public static int[] faceIndex;
  /**
   * faceIndex and faceFlags hold each unit's packed result from computeFaceSector.
   */
  public static int[] faceFlags;
  /**
   * One unit vector per unit, seeded by randomizeOrientations and turned by updateOrientations
   * from the unit's spins.
   */
  public static int[][] orientations;
  /**
   * Scratch output of toViewSpace in computeFaceSector.
   */
  private static int[] viewOrientation;
  private static int[] rotationAxis;
  private static int[] transformedVec;

  // Default orientations
  public static final int[] referenceVec;
  /**
   * Instance scratch for toViewSpace; normalVec and localPos complete the frame it builds.
   */
  public int[] tangent = new int[3];
  public int[] normalVec = new int[3];
  public int[] localPos = new int[3];
  /**
   * 2D axes used by frontSector and backSector. diagonalAxis holds 0.7071 and -0.7071 in 16.16.
   */
  public static final int[] unitY;
  public static final int[] diagonalAxis;
  private static int[] scratchVec;
  /**
   * Makes drawUnits reproject every active unit and sort again. loadFrame, resetGame, camera moves
   * and ball placement set it; only drawUnits clears it, and only for views other than 0.
   */
  public static boolean dirty;
  /**
   * Pixel rectangle x, y, width, height that clips shadows in view 0.
   */
  private static int[] topViewClip;
  /**
   * Soft key labels built by updateTitles and drawn by drawTitles; a null label is not drawn.
   */
  public static String titleText;
  public static String subtitleText;
  /**
   * Styles passed with the labels to drawSoftKey.
   */
  public static int titleStyle;
  public static int subtitleStyle;
  /**
   * Set when a label's text changes. drawTitles fades that label in and clears the flag once the
   * fade completes.
   */
  public static boolean titleChanged;
  public static boolean subtitleChanged;
  /**
   * 16.16 alpha that drawTitles uses for changed labels.
   */
  private static int fadeAlpha;
  /**
   * Top panel for referee and commentary messages. showTextMessage fills and sizes it, and
   * drawMessage slides it in.
   */
  public static Panel messagePanel;
  /**
   * Panel sized alongside messagePanel in the constructor.
   */
  public static Panel menuSide;
  /**
   * Role index of the current message; drawMessage leaves out the portrait when it is the
   * commentator's.
   */
  public static int messageSpeaker;
  public static int messagePortraitFrame;
  /**
   * Margin in unscaled units, passed through scaleX wherever it is used.
   */
  private static int messageMargin;
  /**
   * When false no portrait is drawn, and messagePanel takes the full width less the margins.
   */
  private static boolean portraitsShown;
  private static int auxCounter;
  /**
   * Changes mode 8 so that its select keys open the replay menu instead of returning to
   * game.prevMode.
   */
  public static boolean enterOnSelect;


  /**
   * Runs once when the class loads, before any constructor. screenWidth is still 0 at that point,
   * so barWidth and scrollOffset start at 0 until drawBar and resetScroll set them.
   */
  static
  {
    String[] modeNames = { "", "practice", "time", "trick", "talent", "venue" };
    (new String[1][])[0] = new String[] { "6red", "10red", "15red" };
    scoreTable = new int[3][6];
    cueEnds = new int[2][3];
    messageText = new String();
    lastFrameWon = false;
    projectedPoint = new int[4];
    dialog = null;
    menuRoot = new MenuList();
    rootHeader = new Action(false);
    buttonHints = new Action(true);
    buttonRestart = new Action(true);
    buttonGiveUp = new Action(true);
    buttonOptions = new Action(true);
    buttonQuit = new Action(true);
    buttonShowDemo = new Action(true);
    buttonForceWin = new Action(true);
    menuOptions = new MenuList();
    optionsHeader = new Action(false);
    buttonSound = new Action(true);
    menuOpen = false;
    overlayShown = false;
    menuPause = new MenuList();
    pauseHeader = new Action(false);
    buttonRackOne = new Action(true);
    buttonRackTwo = new Action(true);
    buttonRackThree = new Action(true);
    buttonRackFour = new Action(true);
    buttonRespot = new Action(true);
    buttonUndo = new Action(true);
    buttonBallInHand = new Action(true);
    buttonHome = new Action(true);
    hintPanel = new Panel();
    menuReplay = new MenuList();
    replayHeader = new Action(false);
    buttonLastShot = new Action(true);
    buttonFullReplay = new Action(true);
    buttonSaveReplay = new Action(true);
    blinkOn = false;
    aimSpeed = 0;
    cameraView = 0;
    defaultView = true;
    savedCameraView = 1;
    viewMode = 0;
    selectedBall = 0;
    lastValidTarget = -1;
    nextMode = -1;
    opponentUnlocked = false;
    backgroundNames = new String[1][];
    foregroundNames = new String[1][];
    pendingMode = -1;
    transitionPhase = 1;
    transitionTime = 0;
    transitionProgress = 0;
    shotPending = false;
    leftPresses = 0;
    rightPresses = 0;
    hintPanelShown = true;
    direction = new int[2];
    aimVector = new int[2];
    delta = new int[3];
    savedScore = 0;
    bestBreak = 0;
    history = new Vector();
    bestBreakHistory = new Vector();
    // Each rate is four or eight times the one before it: with frameDelta at 65536, a held key
    // turns the aim by 64, 256, 2048 or 16384 per frame.
    aimSpeedRates = new int[] { 64, 256, 2048, 16384 };
    retargetTimer = 0;
    retargetNow = false;
    freezeFrames = 0;
    verticalAxis = new int[2];
    horizontalAxis = new int[2];
    spotOffset = new int[2];
    int[] zAxis = { 0, 0, 65536 };
    cameraFrame = new int[4][4];
    cameraMatrix = null;
    projectionMatrix = new int[4][4];
    pocketCameras = new int[][] { { 4 }, { 6 }, { 3 }, { 7 }, { 2 }, { 8 } };
    cameraFov = new int[1][];
    // Both rows of cameraNear hold the same six values, as do both rows of cameraFar. An edit made to one
    // row leaves the two sets out of step.
    cameraNear = new int[][] { { FixedMath.parse("240"), FixedMath.parse("150.0"), FixedMath.parse("44.5"), FixedMath.parse("34.0"), FixedMath.parse("100.28"), FixedMath.parse("24") }, { FixedMath.parse("240"), FixedMath.parse("150.0"), FixedMath.parse("44.5"), FixedMath.parse("34.0"), FixedMath.parse("100.28"), FixedMath.parse("24") } };
    cameraFar = new int[][] { { FixedMath.parse("400"), FixedMath.parse("300.0"), FixedMath.parse("300.0"), FixedMath.parse("160.0"), FixedMath.parse("200.35"), FixedMath.parse("144") }, { FixedMath.parse("400"), FixedMath.parse("300.0"), FixedMath.parse("300.0"), FixedMath.parse("160.0"), FixedMath.parse("200.35"), FixedMath.parse("144") } };
    CAMERA_ASPECT = FixedMath.parse("0.75");
    viewportY = 0;
    panLimit = 0;
    viewHeight = 0;
    viewMargin = 0;
    activeSet = 0;
    // The second dimension of 10 matches the 10 entries of frameMap and mirroredViews. Keep all three
    // the same length.
    slotFrames = new int[1][10][4][3];
    // Example: slots 2, 4, 6 and 8 all map to camera 2, so moving among them keeps the loaded
    // images.
    frameMap = new int[] { 0, 1, 2, 3, 2, 1, 2, 3, 2, 4 };
    mirroredViews = new int[] { 0, 0, 0, 0, 1, 0, 0, 0, 1, 0 };
    flipX = new int[] { -65536, 65536, 65536 };
    flipY = new int[] { 65536, -65536, 65536 };
    flipXY = new int[] { -65536, -65536, 65536 };
    currentPose = -1;
    aimPoint = new int[2];
    aimDir = new int[3];
    tempVector = new int[2];
    diffVector = new int[3];
    candidatePoint = new int[3];
    isUpHeld = false;
    isDownHeld = false;
    promptText = "";
    promptY = 0;
    hintText = "";
    scoreText = "";
    pulseTimer = 0;
    barWidth = 2 * screenWidth / 5;
    barTimer = 0;
    // 16.16 fixed-point copy of barWidth
    scrollOffset = barWidth < 0 ? -(-barWidth << 16) : barWidth << 16;
    lastBarTarget = -1;
    playerNames = new String[8];
    summaryText = "";
    labelWidths = new int[8];
    valueTexts = new String[8];
    drawRect = new Rect(0, 0, 0, 0);
    anchor = new int[2];
    cueBendPoint = new int[2];
    cuePathEnd = new int[2];
    startPoint = new int[2];
    endPoint = new int[2];
    targetPathEnd = new int[2];
    savedCuePos = new int[2];
    savedVelocity = new int[2];
    cueTarget = -1;
    aimPreviewReady = false;
    stepTable = new int[] { 3276800, 2752512, 2752512 };
    distanceTable = new int[] { 3276800, 2752512, 2752512 };
    minTable = new int[] { 1310720, 1310720, 1310720 };
    maxTable = new int[] { 2752512, 2359296, 2097152 };
    tmpPoint = new int[3];
    tmpDir = new int[3];
    shotDirection = new int[3];
    cueAxis = new int[3];
    cueSide = new int[3];
    cornerBase = new int[4][3];
    cornersA = new int[5][3];
    nearTriangles = new short[] { 0, 1, 2, 0, 2, 3, 2, 4, 3 };
    faceOrderA = new short[] { 3, 0, 1, 2 };
    faceOrderB = new short[] { 2, 4, 3 };
    cornersB = new int[7][3];
    faceOrderC = new short[] { 0, 1, 5, 0, 6, 1 };
    faceOrderD = new short[] { 6, 0, 1, 5 };
    minCueHalfWidth = FixedMath.parse("0.3");
    maxCueHalfWidth = FixedMath.parse("0.9");
    // Fixed-point interpolation between minCueHalfWidth and maxCueHalfWidth
    cueHalfWidths = new int[] { minCueHalfWidth,
        minCueHalfWidth + (((maxCueHalfWidth - minCueHalfWidth ^ 0xb333) & 0x8000000) != 0 ? -(int) (-(maxCueHalfWidth - minCueHalfWidth) * 45875L >> 16)
            : (int) ((maxCueHalfWidth - minCueHalfWidth) * 45875L >> 16)),
        minCueHalfWidth + (((maxCueHalfWidth - minCueHalfWidth ^ 0xfbbb) & 0x8000000) != 0 ? -(int) (-(maxCueHalfWidth - minCueHalfWidth) * 64443L >> 16)
            : (int) ((maxCueHalfWidth - minCueHalfWidth) * 64443L >> 16)), maxCueHalfWidth };
    worldPoint = new int[3];
    tmpVertex = new int[3];
    segmentBuffer = new int[2][3];
    baulkLine = new int[][] { { -PoolTable.QUARTER_LENGTH_INSET + PoolTable.EDGE_INSET, -PoolTable.BAULK_LINE_DISTANCE, 0 }, { PoolTable.QUARTER_LENGTH_INSET - PoolTable.EDGE_INSET, -PoolTable.BAULK_LINE_DISTANCE, 0 } };
    screenPoints = new int[2][4];
    pointDepths = new int[2];
    // Fixed at 22 rows, so FlockSimulation.unitCount must not exceed 22 for drawUnits.
    projectedUnits = new int[22][4];
    sortOrder = new int[22];
    // These arrays take their size from FlockSimulation.unitCount as it stands when this class
    // loads.
    faceIndex = new int[FlockSimulation.unitCount];
    faceFlags = new int[FlockSimulation.unitCount];
    orientations = new int[FlockSimulation.unitCount][3];
    viewOrientation = new int[4];
    rotationAxis = new int[3];
    transformedVec = new int[3];
    referenceVec = new int[] { 0, 0, 65536 };
    int[] zAxisCopy = { 0, 0, 65536 };
    unitY = new int[] { 0, 65536 };
    diagonalAxis = new int[] { 46341, -46341 };
    int[] xAxis = { 65536, 0 };
    scratchVec = new int[3];
    dirty = true;
    topViewClip = new int[4];
    titleChanged = true;
    subtitleChanged = true;
    fadeAlpha = 65536;
    messageMargin = 8;
    portraitsShown = true;
  }

  //Utility methods
  public static final String ballColorName(int color) {
    String text = "";
    // Colour codes 0 to 7 give strings 144 to 151 in colorNames order; any other code returns an
    // empty string.
    switch (color) {
      case 0:
        text = "" + Strings.text(144) + "";
        break;
      case 1:
        text = "" + Strings.text(145) + "";
        break;
      case 2:
        text = "" + Strings.text(146) + "";
        break;
      case 3:
        text = "" + Strings.text(147) + "";
        break;
      case 4:
        text = "" + Strings.text(148) + "";
        break;
      case 5:
        text = "" + Strings.text(149) + "";
        break;
      case 6:
        text = "" + Strings.text(150) + "";
        break;
      case 7:
        text = "" + Strings.text(151) + "";
        break;
    }
    return text;
  }

  /**
   * Names for player slots. 0 and 1 come from strings 200 and 201, 2 to 7 are fixed literals, and
   * any other index gives an empty string.
   */
  public static final String defaultPlayerName(int index) {
    String text = "";
    switch (index) {
      case 0:
        text = "" + Strings.text(200) + "";
        break;
      case 1:
        text = "" + Strings.text(201) + "";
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

  public static final String categoryOptionLabel(int category, int index) {
    String text = "";
    // Only category 0 with index 0 to 2 has a label (strings 21 to 23); every other pair returns
    // an empty string.
    switch (category) {
      case 0:
        switch (index) {
          case 0:
            text = "" + Strings.text(21) + "";
            break;
          case 1:
            text = "" + Strings.text(22) + "";
            break;
          case 2:
            text = "" + Strings.text(23) + "";
            break;
        }
        break;
    }
    return text;
  }

  public static final int scaleX(int i)
  {
    // Shorthand for MathUtil.scaleX, used for layout positions and sizes throughout; scaleY below
    // does the same for MathUtil.scaleY.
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
   * onResume always runs. While the menu is open, the root menu also moves to its next item and
   * is laid out again.
   */
  public final void show()
  {
    onResume();
    if (menuOpen)
    {
      menuRoot.selectNext();
      menuRoot.refresh();
    }
  }

  /**
   * Hides hintPanel and releases the images through onPause; show reverses this through onResume.
   */
  public final void hide()
  {
    onPause();
  }

  /**
   * The order matters: screen size first, then the simulation, sprites and fonts, then camera
   * data, table markings and menus, and last the panel layout, which needs font and bar sizes.
   */
  public GameSession()
  {
    // Instance field initialisers such as powerGaugeRect have already run by now, using MathUtil
    // scaling rather than these fields.
    screenWidth = MathUtil.screenWidth;
    screenHeight = MathUtil.screenHeight;
    textClip = MathUtil.viewRect;

    System.out.println("Creating GameLogic");
    Application.checkMemory();
    game = new FlockSimulation();
    Application.checkMemory();
    System.out.println("Created GameLogic");

    // getSprite can return null, as the fallback checks below expect.
    gameBundle = new ImageBundle("/game.is", false, false, false);
    replaySprite = gameBundle.getSprite("replay");
    spinSprite = gameBundle.getSprite("ballspin");
    cueTipSprite = gameBundle.getSprite("cuetip");
    arrowSprites[0] = gameBundle.getSprite("topbar");
    arrowSprites[1] = gameBundle.getSprite("bottombar");
    topShadowSprite = gameBundle.getSprite("topshadow");
    playerTurnSprite = gameBundle.getSprite("playerturn");

    ImageBundle fontBundle = new ImageBundle("/gamefont.is", false, true, true);
    gameFont = new Font(fontBundle, "gamefont");
    // Fall back to the system font when the bundle has no game font
    if (fontBundle.getSprite("gamefont") == null) {
      gameFont = BaseCanvas.largeFont;
    }
    messageFont = BaseCanvas.smallFont;

    ballBundle = new ImageBundle("/balls.is", false, false, false);
    // One lookup per colour name, so ballSprites and topDownSprites line up with the colorNames
    // indexes.
    for (int index = 0; index < colorNames.length; index++)
    {
      ballSprites[index] = ballBundle.getSprite("ball-" + colorNames[index]);
      topDownSprites[index] = gameBundle.getSprite("topdown-" + colorNames[index]);
      if (ballSprites[index] == null) {
        ballSprites[index] = topDownSprites[index];
      }
    }

    shadowBundle = new ImageBundle("/shadow.is", false, false, false);
    ballShadowSprite = shadowBundle.getSprite("ball-shadow");

    // Camera data must be loaded before selectPose, which reads slotFrames, frameMap and cameraFov
    // for pose 0.
    setupCameraSet(0, "/cam_", "/cameras.bin");
    selectPose(0);
    // The arc is built once; drawTableMarkings draws it whenever FlockSimulation.isVisible() is
    // true.
    buildBaulkArc();
    PoolTable.initPocketCircles();
    // The menus come after the fonts because their labels use BaseCanvas fonts and
    // GameMenuScreen.soundButton.
    buildMainMenu();
    buildReplayMenu();
    buildPauseMenu();

    // Worked example: screenHeight 320, bar frame height 30 and large font height 20 give
    // hintY 320 - 60 - 20 = 240. The infoPanel below then starts at y 40 and is 200 high.
    hintY = screenHeight - GameMenuScreen.barImage.frameHeight(0) * 2 - BaseCanvas.largeFont.height();
    // infoPanel runs from two large-font lines below the top down to hintY, 7/8 of the screen wide
    // with 1/16 margins.
    infoPanel = new Panel();
    infoPanel.alignment = 3;
    infoPanel.bounds.y = (short) (BaseCanvas.largeFont.height() * 2);
    infoPanel.bounds.height = (short) (hintY - infoPanel.bounds.y);
    infoPanel.bounds.x = (short) (screenWidth / 16);
    infoPanel.bounds.width = (short) (screenWidth * 7 / 8);
    hintPanel.bounds.x = infoPanel.bounds.x;
    hintPanel.bounds.width = infoPanel.bounds.width;
    // hintPanel shares infoPanel's columns and runs from just below the screen middle down to
    // hintY; paintHud resizes it again in mode 0.
    hintPanel.bounds.y = (short) (screenHeight / 2 + scaleY(10));
    hintPanel.bounds.height = (short) (hintY - hintPanel.bounds.y);
    hintPanel.alignment = 3;
    footerPadding = scaleY(8);
    // Example: bar frame 30, small font 12 and footerPadding 8 give 30 + 12 + 16 = 58.
    minPanelHeight = GameMenuScreen.barImage.frameHeight(0) + BaseCanvas.smallFont.height() + footerPadding * 2;
    messagePanel = new Panel();
    messagePanel.alignment = 3;
    messagePanel.bounds.width = (short) scaleX(160);
    menuSide = new Panel();
    menuSide.alignment = 1;
    menuSide.bounds.width = messagePanel.bounds.width;
    // messagePanel and menuSide take infoPanel's vertical span; drawMessage later moves
    // messagePanel to y 0.
    menuSide.bounds.y = messagePanel.bounds.y = infoPanel.bounds.y;
    menuSide.bounds.height = messagePanel.bounds.height = infoPanel.bounds.height;
    // These flags are set last, once everything above has loaded.
    paused = true;
    backgroundEnabled = true;
  }

  /**
   * Builds fresh TextLabels from Strings, so calling it again picks up whatever Strings.text
   * returns now; each menu is refreshed after its labels change.
   */
  public final void buildLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    rootHeader.content = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.text(163)).append("").toString());
    buttonHints.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(164)).append("").toString());
    buttonRestart.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(166)).append("").toString());
    buttonGiveUp.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(167)).append("").toString());
    buttonShowDemo.content = new TextLabel(smallFont, "$menu.showdemo$");
    buttonOptions.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(11)).append("").toString());
    buttonQuit.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(168)).append("").toString());
    menuRoot.refresh();
    optionsHeader.content = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.text(11)).append("").toString());
    // buttonSound shares the content object of GameMenuScreen.soundButton, so both show the same
    // label.
    buttonSound.content = GameMenuScreen.soundButton.content;
    menuOptions.refresh();
  }

  /**
   * Pause menu labels. It also rebuilds the options header and sound label, as buildLabels does.
   */
  public final void buildPauseLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    pauseHeader.content = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.text(34)).append("").toString());
    buttonRackOne.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(35)).append("").toString());
    buttonRackTwo.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(36)).append("").toString());
    buttonRackThree.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(37)).append("").toString());
    buttonUndo.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(40)).append("").toString());
    buttonBallInHand.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(41)).append("").toString());
    buttonHome.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(42)).append("").toString());
    buttonRackFour.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(38)).append("").toString());
    buttonRespot.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(39)).append("").toString());
    optionsHeader.content = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.text(11)).append("").toString());
    buttonSound.content = GameMenuScreen.soundButton.content;
    menuOptions.refresh();
  }

  public final void buildReplayLabels()
  {
    Font smallFont = BaseCanvas.smallFont;
    replayHeader.content = new TextLabel(BaseCanvas.largeFont, new StringBuffer().append("").append(Strings.text(171)).append("").toString());
    buttonLastShot.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(172)).append("").toString());
    buttonFullReplay.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(173)).append("").toString());
    buttonSaveReplay.content = new TextLabel(smallFont, new StringBuffer().append("").append(Strings.text(174)).append("").toString());
    menuReplay.refresh();
  }

  private void buildMainMenu()
  {
    buildLabels();
    // This item keeps its fixed text; openMenu hides it unless MathUtil.cheatsEnabled is set.
    buttonForceWin.content = new TextLabel(BaseCanvas.smallFont, "CHEAT: FORCE WIN");
    // Items are added in display order, with the header first.
    menuRoot.addItem(rootHeader);
    menuRoot.addItem(buttonHints);
    menuRoot.addItem(buttonGiveUp);
    menuRoot.addItem(buttonRestart);
    menuRoot.addItem(buttonForceWin);
    menuRoot.addItem(buttonOptions);
    menuRoot.addItem(buttonQuit);
    menuRoot.bounds.width = (short)screenWidth;
    menuRoot.bounds.x = 0;
    // This y uses the height from before layout; layoutMenu recomputes both just below.
    menuRoot.bounds.y = (short)((screenHeight - menuRoot.bounds.height) / 2);
    menuRoot.listener = this;
    layoutMenu(menuRoot);
    menuRoot.show();
    menuOptions.addItem(optionsHeader);
    menuOptions.addItem(buttonSound);
    menuOptions.bounds.width = (short)screenWidth;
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
      // Hidden items take no space, so any change to hidden flags needs another layoutMenu call,
      // as openMenu and onToggle make. Example: five visible items 20 high on a 320 screen give
      // height 100 and y 110.
      if (!item.hidden) {
        menu.bounds.height += item.bounds.height;
      }
    }
    menu.bounds.y = (short)((screenHeight - menu.bounds.height) / 2);
  }

  // The practice menu: header, four racks, re-spot, undo, ball in hand, options and quit.
  private void buildPauseMenu()
  {
    buildPauseLabels();
    menuPause.addItem(pauseHeader);
    menuPause.addItem(buttonRackOne);
    menuPause.addItem(buttonRackTwo);
    menuPause.addItem(buttonRackThree);
    menuPause.addItem(buttonRackFour);
    menuPause.addItem(buttonRespot);
    menuPause.addItem(buttonUndo);
    menuPause.addItem(buttonBallInHand);
    // The same Action as in menuRoot; onEvent tells the two apart by the menu that reports it.
    menuPause.addItem(buttonOptions);
    menuPause.addItem(buttonHome);
    menuPause.bounds.width = (short)screenWidth;
    menuPause.listener = this;
    layoutMenu(menuPause);
    menuPause.show();
  }

  private void buildReplayMenu()
  {
    buildReplayLabels();
    menuReplay.bounds.width = (short)screenWidth;
    menuReplay.bounds.x = 0;
    // Height is set to four bar frames here; onToggle later recomputes it from the items through
    // layoutMenu.
    menuReplay.bounds.height = (short)(4 * GameMenuScreen.barImage.frameHeight(0));
    menuReplay.bounds.y = (short)((screenHeight - menuReplay.bounds.height) / 2);
    menuReplay.addItem(replayHeader);
    menuReplay.addItem(buttonLastShot);
    menuReplay.addItem(buttonFullReplay);
    menuReplay.addItem(buttonSaveReplay);
    menuReplay.listener = this;
    menuReplay.show();
  }

  /**
   * Casts screen to MenuList, so only menus may be passed. dialog becomes the menu that paint
   * draws and handleInput feeds, and layoutMenu runs first so hidden items take no space.
   */
  public final void onToggle(Event screen, boolean flag)
  {
    dialog = (MenuList) screen;
    layoutMenu(dialog);
    dialog.show();
  }

  private void updateUndoEnabled()
  {
    // Undo is hidden while game.mode is 5.
    buttonUndo.hidden = (game.mode == 5);
  }



	public final void openMenu() {
		// updateTitles(-1) sets the menu soft key labels, and audio channel 1 is stopped while the
		// menu is up.
		updateTitles(-1);
		AudioPlayer.stopChannel(1);
		// Play mode 1 gets the practice menu. Every other mode gets menuRoot, with its items shown
		// or hidden below.
		if (FlockSimulation.playMode == 1) {
			updateUndoEnabled();
			onToggle(menuPause, true);
		} else {
			// The hints label shows string 165 or 164 depending on hintsOn, and the button is
			// hidden in this state.
			if (isHintMode()) {
				TextLabel hintsLabel = (TextLabel)buttonHints.content;
				if (GameMenuScreen.hintsOn) {
					hintsLabel.setText(new StringBuffer().append("").append(Strings.text(165)).append("").toString());
				} else {
					hintsLabel.setText(new StringBuffer().append("").append(Strings.text(164)).append("").toString());
				}
				buttonHints.hidden = false;
			} else {
				buttonHints.hidden = true;
			}
			// Give up shows only in gameMode 1 and the cheat item only with cheats on; restart is
			// hidden in gameMode 3 and in autoplay.
			buttonGiveUp.hidden =
			GameMenuScreen.gameMode != 1;
			buttonForceWin.hidden =
			!MathUtil.cheatsEnabled;
			buttonRestart.hidden =
			GameMenuScreen.gameMode == 3
			|| FlockSimulation.autoPlay;
			buttonShowDemo.hidden =
			FlockSimulation.playMode != 3
			|| !FlockSimulation.sameHitsRequired
			|| game.mode == 5;

			// Laid out again because the hidden flags above may have changed.
			layoutMenu(menuRoot);
			onToggle(menuRoot, true);
		}
		// Set on both branches once the menu has been shown.
		menuOpen = true;
	}

	public final void showReplayMenu() {
		// Reached from modes 6, 8, 12 and 17 through handleInput, each time only when history is
		// not empty.
		menuOpen = true;
		updateTitles(-1);
		menuReplay.refresh();
		onToggle(menuReplay, true);
	}

	/**
	 * Pauses the simulation, records frameResult and requests state 12. In game.mode 7 the
	 * statistics and frame tallies are left alone.
	 */
	public static final void endFrame(int frameResult) {
		// In gameMode 3 no turn bookkeeping happens at all.
		if (GameMenuScreen.gameMode != 3) {
			FlockSimulation.paused = true;
			FlockSimulation.lastResult = frameResult;
			lastFrameWon = (frameResult == 0);
			if (game.mode != 7) {
				if (FlockSimulation.sideToMove == 0) {
					// With side 0 to move, the current break can raise row 0 column 5 and
					// bestBreak. Row 0 column 2 then gains one if bestBreak, after that update, is
					// 100 or more.
					setMaxScore(0, 5, FlockSimulation.currentBreak);
					updateBestBreak(FlockSimulation.currentBreak);
					if (bestBreak >= 100) addScore(0, 2, 1);
				}
				// Adds row 0's counts into row 1 and keeps the larger column 5; row 0 is not
				// cleared here. Row 1 column 3 then counts the frame.
				mergeScores(1, 0);
				addScore(1, 3, 1);
				// A frameResult of 0 counts toward framesWon[0] and also sets lastFrameWon; any other value
				// counts toward framesWon[1].
				if (frameResult == 0) {
					framesWon[0]++;
					addScore(1, 4, 1);
				} else {
					framesWon[1]++;
				}
			}
			// The break high score is offered only while fame is null, outside replays, and with
			// controlMode 1 and playMode 0.
			if (fame == null
					&& game.mode != 7
					&& FlockSimulation.controlMode == 1
					&& FlockSimulation.playMode == 0) {
				// lowestEntry picks the row of table 2 to replace, and threshold is the score to
				// beat.
				int lowestEntry = GameApp.hiScores.lowestEntry(2);
				int threshold = GameApp.hiScores.getThreshold(2);
				// Qualifies only when bestBreak beats the table's threshold and is at least 2.
				if (bestBreak > threshold && bestBreak >= 2) {
					Vector liveHistory = new Vector();
					// history is swapped for bestBreakHistory while the name prompt runs, then restored
					// from liveHistory, so the prompt sees the best run.
					copyVector(history, liveHistory);
					copyVector(bestBreakHistory, history);
					// The score and name are saved unless saveReplay returns 1.
					if (GameApp.saveReplay("BREAK", 5 + lowestEntry) != 1) {
						GameApp.hiScores.setScore(2, lowestEntry, bestBreak);
						GameApp.hiScores.setName(2, lowestEntry, playerNames[1]);
					}
					copyVector(liveHistory, history);
				}
			}
			// Requested even when the statistics were skipped, so game.mode 7 still moves on to
			// state 12.
			requestMode(12);
		}
	}

	/**
	 * Dispatches a menu choice by the menu that reported it. Several handlers clear menuOpen, and
	 * the last line then refreshes the titles for game.mode.
	 */
	public final void onEvent(Event target, Action action) {
		if (target == menuRoot) {
			if (action == buttonQuit) {
				// A game with a save slot is saved and paused before going back to the menu.
				if (GameMenuScreen.saveSlot != -1) {
					GameApp.saveCurrentSlot();
					FlockSimulation.paused = true;
				}
				GameApp.showMenu();
			}
			if (action == buttonRestart) {
				// Restart and give up both return to the menu and hand GameMenuScreen a message
				// (string 169 or 170) with codes it interprets.
				GameApp.showMenu();
				GameMenuScreen.instance.showMessage(
					new StringBuffer().append("").append(Strings.text(169)).append("").toString(),
					23, 24, true);
			}
			if (action == buttonGiveUp) {
				GameApp.showMenu();
				GameMenuScreen.instance.showMessage(
					new StringBuffer().append("").append(Strings.text(170)).append("").toString(),
					29, 30, true);
			}
			if (action == buttonOptions) {
				// Options opens as the next dialog while menuOpen stays set.
				onToggle(menuOptions, false);
			}
			if (action == buttonHints) {
				// Turning hints on refreshes infoPanel and zeroes modeElapsed, which restarts the
				// window in which paintHud shows the hint overlay.
				GameMenuScreen.hintsOn = !GameMenuScreen.hintsOn;
				if (GameMenuScreen.hintsOn) {
					refreshHint();
					game.modeElapsed = 0;
				}
				menuOpen = false;
			}
			if (action == buttonForceWin) {
				// Scores the current break as a normal end of frame would, then ends the frame
				// with result 0 and endReason 2.
				if (FlockSimulation.sideToMove == 0) {
					updateBestBreak(FlockSimulation.currentBreak);
				}
				if (FlockSimulation.sideToMove == 0) {
					setMaxScore(0, 5, FlockSimulation.currentBreak);
				}
				FlockSimulation.endReason = 2;
				endFrame(0);
				menuOpen = false;
			}
		}

		if (target == menuOptions
			&& action == buttonSound) {
			// The sound choice is forwarded to GameMenuScreen as if it had been made in its
			// settings menu, so both menus change one setting.
			GameMenuScreen.instance.onEvent(GameMenuScreen.settingsMenu, GameMenuScreen.soundButton);
		}

		if (target == menuReplay) {
			if (action == buttonLastShot) {
				// Last shot replays only the final snapshot, and full replay starts from the
				// first.
				rewindReplay();
				menuOpen = false;
			}
			if (action == buttonFullReplay) {
				beginReplay();
				menuOpen = false;
			}
			if (action
					== buttonSaveReplay) {
				// Saving switches to the saved-games screen in save mode.
				GameMenuScreen.saveMode = true;
				GameApp.showScreen(GameMenuScreen.savedGamesMenu);
				menuOpen = false;
			}
		}
		if (target == menuPause) {
			if (action == buttonOptions) {
				onToggle(menuOptions, false);
			}
			if (action == buttonHome) {
				// Home always saves the current slot, while quit in menuRoot checks saveSlot
				// first.
				GameApp.saveCurrentSlot();
				FlockSimulation.paused = true;
				GameApp.showMenu();
			}
			if (action == buttonUndo) {
				// Undo drops the newest snapshot and restores savedState.
				popSnapshot();
				menuOpen = false;
			}
			if (action
					== buttonBallInHand) {
				// Ball in hand moves to placement (state 10) with viewMode 0.
				FlockSimulation.ballInHand = true;
				viewMode = 0;
				requestMode(10);
				menuOpen = false;
			}
			if (action == buttonRackOne || action == buttonRackTwo || action == buttonRackThree || action == buttonRackFour) {
				// Rack buttons map to options 0 to 3. The game is reset and re-racked for one
				// player, then the cue ball is placed by hand.
				rackOption = action == buttonRackOne ? 0 : action == buttonRackTwo ? 1 : action == buttonRackThree ? 2 : 3;
				resetGame();
				game.setPlayerCount(rackOption, 1);
				game.applyUnitCountOption();
				game.resetUnits();
				FlockSimulation.ballInHand = true;
				viewMode = 0;
				requestMode(10);
				menuOpen = false;
			}
			if (action == buttonRespot) {
				// Respot clears active bits 1 to 6 first, then respots each of those units, so all
				// six are placed again whether or not they were on the table.
				for (int slot = 1; slot < 7; slot++) {
					FlockSimulation.activeMask &= ~(1 << slot);
				}
				for (int slot = 1; slot < 7; slot++) {
					game.respotUnit(slot);
				}
				menuOpen = false;
			}
		}
		// Any handler that cleared menuOpen gets its titles refreshed here with the current mode.
		if (!menuOpen) updateTitles(game.mode);
	}

	/**
	 * Leaves the game screen after a match or replay, choosing the next screen from gameMode and
	 * playMode. It does nothing unless GameApp.gameState is 2.
	 */
	public static final void showResult() {
		if (GameApp.gameState != 2) return;
		// gameMode 3 opens the replays menu, then the saved games list when
		// GameMenuScreen.loadedFromSave is set and the best breaks list otherwise.
		if (GameMenuScreen.gameMode == 3) {
			FlockSimulation.paused = true;
			GameApp.setGameState(1);
			GameMenuScreen.instance.setRootMenu(GameMenuScreen.mainMenu);
			GameMenuScreen.instance.onToggle(GameMenuScreen.replaysMenu, false);
			if (GameMenuScreen.loadedFromSave) GameMenuScreen.instance.onToggle(GameMenuScreen.savedGamesMenu, false);
			else GameMenuScreen.instance.onToggle(GameMenuScreen.bestBreaksMenu, false);
			GameMenuScreen.instance.startTransition(0);
			return;
		}
		opponentUnlocked = false;
		// A win in gameMode 0 tries to unlock the option after the current opponent's; the last
		// option has no next one.
		if (GameMenuScreen.gameMode == 0
				&& FlockSimulation.lastResult == 0) {
			int option = DifficultyTable.indexOfOption(FlockSimulation.opponent);
			int nextOption = -1;
			if (option < DifficultyTable.optionValues.length - 1) nextOption = option + 1;
			if (nextOption != -1 && GameMenuScreen.unlock(0, nextOption)) {
				opponentUnlocked = true;
			}
		}
		if (GameMenuScreen.gameMode == 0) {
			// A finished gameMode 0 match no longer keeps its save slot.
			GameApp.deleteSaveSlot(GameMenuScreen.saveSlot);
			switch (FlockSimulation.playMode) {
				case 0:
					// controlMode 0 goes straight to the main menu without the unlock message.
					if (FlockSimulation.controlMode == 0) {
						GameApp.showScreen(GameMenuScreen.mainMenu);
						return;
					}
					if (opponentUnlocked) {
						// The message names the opponent at the option index held in unlocks[0].
						int opponent = DifficultyTable.optionValues[GameMenuScreen.unlocks[0]];
						GameApp.showMenu();
						GameMenuScreen.instance.showMessage(
							new StringBuffer().append("").append(Strings.text(183)).append(" ")
								.append(DifficultyTable.getRoleName(opponent)).toString(), 19, -1,
							true);
						return;
					}
					GameApp.showScreen(GameMenuScreen.mainMenu);
					return;
				case 2:
				case 3:
					GameApp.showScreen(GameMenuScreen.optionsMenu);
					return;
				default:
					GameApp.showMenu();
					return;
			}
		}
		if (GameMenuScreen.gameMode == 2) {
			GameApp.showScreen(GameMenuScreen.mainMenu);
			return;
		}
		// gameMode 4 also deletes its save slot before returning to the options menu.
		if (GameMenuScreen.gameMode == 4) {
			GameApp.deleteSaveSlot(GameMenuScreen.saveSlot);
			GameApp.showScreen(GameMenuScreen.optionsMenu);
			return;
		}
		GameApp.showMenu();
	}

	/**
	 * Forgets the loaded pose and images so the next loadFrame and selectPose load them again,
	 * then loads frame 0 and the three bundles. Exceptions are printed and do not reach the
	 * caller.
	 */
	public final void onResume() {
		currentPose = -1;
		loadedFrame = -1;
		loadedImageIndex = -1;
		hintPanel.show();
		try {
			initLevel();
			gameBundle.load();
			ballBundle.load();
			shadowBundle.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the frame images and unloads the three sprite bundles; onResume loads them again.
	 */
	public final void onPause() {
		hintPanel.hide();
		try {
			unloadFrame();
			gameBundle.unload();
			ballBundle.unload();
			shadowBundle.unload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns to camera set 0 and frame 0 and lays out menuRoot. Exceptions are only printed.
	 */
	public final void initLevel() {
		try {
			activeSet = 0;
			loadFrame(0);
			layoutMenu(menuRoot);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads names[activeSet][index] plus .png; index is a camera index from frameMap, not a slot.
	 * loadBackgroundImage below does the same with backgroundNames.
	 */
	public final Image loadForegroundImage(int index) {
		return ImageBundle.loadImage(new StringBuffer().append(foregroundNames[activeSet][index]).append(".png").toString());
	}

	public final Image loadBackgroundImage(int index) {
		return ImageBundle.loadImage(new StringBuffer().append(backgroundNames[activeSet][index]).append(".png").toString());
	}

	public final void loadFrame(int frame) {
		if (loadedFrame != frame && backgroundEnabled) {
			dirty = true;
			// Images are cached by camera index, not by slot: going from slot 1 to slot 5, which
			// both map to camera 1, keeps the pair and updates only the view values.
			if (loadedImageIndex != frameMap[frame]) {
				// The old images are released before the new pair is loaded.
				backgroundImage = null;
				foregroundImage = null;
				backgroundImage = loadBackgroundImage(frameMap[frame]);
				foregroundImage = loadForegroundImage(frameMap[frame]);
				loadedImageIndex = frameMap[frame];
			}
			if (backgroundImage != null) {
				imageHeight = backgroundImage.getHeight();
			} else {
				imageHeight = 0;
			}
			// Only frame 0 recentres the view. Example: screenHeight 320 and a bar 40 high give
			// viewHeight 280 and viewMargin 20; a background 400 high gives panLimit 60.
			if (frame == 0) {
				viewHeight = screenHeight - GameMenuScreen.barImage.frameHeight(0);
				panLimit = (imageHeight - viewHeight) / 2;
				viewMargin = (screenHeight - viewHeight) / 2;
			}
			loadedFrame = frame;
			// The next update then runs with zero frame time.
			freezeFrames = 1;
		}
	}

	/**
	 * Resetting both indexes makes the next loadFrame load again.
	 */
	public final void unloadFrame() {
		loadedFrame = -1;
		loadedImageIndex = -1;
		backgroundImage = null;
		foregroundImage = null;
	}

	/**
	 * A new match length clears both tallies first.
	 */
	public static final void setMatchFrames(int frames) {
		resetFramesWon();
		matchFrames = frames;
	}

	public static final void resetFramesWon() {
		framesWon[0] = 0;
		framesWon[1] = 0;
		lastFrameWon = false;
	}

	public static final void resetShot() {
		// The new aim comes from randomInRange(60, 68); spin is cleared and power goes back to
		// half.
		aimAngle = FlockSimulation.randomInRange(60, 68);
		sideSpin = 0;
		topSpin = 0;
		shotPower = 32768;
	}

	/**
	 * Clears the per-game session state (menu, history, best break, shot settings, camera view and
	 * result flags), then resets the round, reorients the balls and rebuilds the names before a
	 * garbage collection.
	 */
	public static final void resetGame() {
		menuOpen = false;
		overlayShown = false;
		dirty = true;
		history.removeAllElements();
		bestBreak = 0;
		resetShot();
		currentPose = -1;
		resetView();
		fame = null;
		finished = false;
		game.resetRound();
		randomizeOrientations();
		updateLabels();
		Application.collectGarbage();
	}

	/** Starts play on this screen (and again on resume): the menu music on channel 0 stops. */
	public final void begin() {
		AudioPlayer.stopChannel(0);
	}

	public static final boolean isNotBusy() {
		if (!FlockSimulation.paused) return true;
		return false;
	}

	/**
	 * A repeated request for the target already in flight is ignored, as is a request for the
	 * current mode when idle. transitionTime is not reset here, so a switch made during an incoming ramp
	 * continues from its present progress.
	 */
	public static final void requestMode(int targetMode) {
		if (transitionPhase == 2
			&& pendingMode == targetMode)
			return;
		if (transitionPhase != 2
			&& game.mode == targetMode) return;
		// Example: during an outgoing ramp toward 6, a request for 4 replaces pendingMode with 4
		// and keeps the ramp's progress.
		pendingMode = targetMode;
		transitionPhase = 2;
	}

	/**
	 * update calls this before its menu check, so a transition still finishes while a menu is
	 * open.
	 */
	public final void updateTransition() {
		if (transitionPhase != 0) {
			// Clamps transitionTime to 0..16384 so the ramp below never overshoots; a frame delta that
			// would pass 16384 stops at exactly 16384.
			transitionTime = transitionTime + Application.frameDelta < 0 ? 0 : transitionTime + Application.frameDelta > 16384 ? 16384 : transitionTime + Application.frameDelta;
			// 16.16 fixed-point product with the sign handled separately
			if (transitionPhase == 1) {
				// transitionTime * 262144 >> 16 is transitionTime * 4, so 16384 maps to 65536 (1.0 in 16.16)
				// and 8192 maps to 32768. Phase 1 ramps transitionProgress up from 0 towards 65536; phase 2
				// ramps it back down.
				transitionProgress = ((transitionTime ^ 0x40000) & 0x8000000) != 0 ? -(int)(-transitionTime * 262144L >> 16) : (int)(transitionTime * 262144L >> 16);
			} else {
				transitionProgress = 65536 - (((transitionTime ^ 0x40000) & 0x8000000) != 0 ? -(int)(-transitionTime * 262144L >> 16)
						: (int)(transitionTime * 262144L >> 16));
			}
			// On reaching 16384 the time resets. An outgoing ramp switches modes, and an incoming
			// one goes idle.
			if (transitionTime >= 16384) {
				transitionTime = 0;
				if (transitionPhase == 2) {
					// transitionPhase is left at 2 here; enterState sets it to 1 when the new
					// state is set up.
					game.changeMode(pendingMode);
					return;
				}
				transitionPhase = 0;
				return;
			}
		} else {
			// With no transition running, transitionProgress stays at full value 65536.
			transitionProgress = 65536;
		}
	}

	/**
	 * True only when findNearest, searching from origin along the unit direction toward target,
	 * reports unit itself. direction is shared static scratch, so calls must not overlap.
	 */
	public static final boolean hasClearPath(int[] target, int[] origin, int unit) {
		direction[0] = target[0] - origin[0];
		direction[1] = target[1] - origin[1];
		Vec.normalizeCopy(direction, direction);
		if (FlockSimulation.findNearest(FlockSimulation.positions, origin, direction, null, FlockSimulation.activeMask) == unit)
			return true;
		else return false;
	}

	/**
	 * Returns the target ball nearest the cue ball among those hasClearPath reaches first, or -1
	 * when there is none.
	 */
	public static final int findNearestClearBall() {
		int nearest = -1;
		int targets = game.targetMask();
		int unit = 0;
		int bestDist = Integer.MAX_VALUE;
		int[] cuePos = FlockSimulation.positions[0];
		// Walks the indices nextSetBit yields from targetMask's set, ending at -1; nearest stays -1
		// when no candidate qualifies.
		while ((unit = FixedMath.nextSetBit(targets, unit)) != -1) {
			int[] pos;
			// Example: offsets of 3.0 and 4.0 give 9.0 + 16.0 = 25.0. Squared distances compare
			// the same way as distances, so no square root is taken.
			int dist;
			// squared distance in 16.16 fixed point
			if ((dist = (int)((long)((pos = FlockSimulation.positions[unit])[0] - cuePos[0]) * (pos[0] - cuePos[0]) >> 16)
				+ (int)((long)(pos[1] - cuePos[1]) * (pos[1] - cuePos[1]) >> 16)) < bestDist && hasClearPath(pos, cuePos, unit)) {
				nearest = unit;
				bestDist = dist;
			}
		}
		return nearest;
	}

	/**
	 * Sets up a newly entered state. It restarts the incoming ramp, applies that state's own
	 * setup, and then refreshes the hint, titles and prompt for it.
	 */
	public static final void enterState(int state) {
		// Keys are cleared only while GameApp.gameState is 2.
		if (GameApp.gameState == 2) MathUtil.resetKeys();
		transitionTime = 0;
		transitionPhase = 1;
		transitionProgress = 0;
		switch (state) {
			// State 0 shows the hint panel except in gameMode 1; gameMode 2 also shows commentary
			// string 43.
			case 0:
				hintPanelShown = false;
				if (GameMenuScreen.gameMode == 1) {
					break;
				}
				if (GameMenuScreen.gameMode == 2) {
					hintPanelShown = true;
					showCommentary(new StringBuffer().append("").append(Strings.text(43)).append("").toString());
					break;
				}
				hintPanelShown = true;
				break;
			case 1:
				{
					// State 1 starts a turn: the target bar scrolls in afresh, spin and power
					// reset, aim speed goes to its fastest, and a camera retarget is armed.
					resetScroll();
					sideSpin = 0;
					topSpin = 0;
					shotPower = 32768;
					aimSpeed = 3;
					aimPreviewReady = false;
					leftPresses = 0;
					rightPresses = 0;
					armRetarget();
					// Camera 5 is used when the ball is not in hand and either the last shot was
					// not taken from view 0 or autoplay is on; otherwise view 0.
					if (!FlockSimulation.ballInHand && (!defaultView || FlockSimulation.autoPlay)) {
						cameraView = 5;
						savedCameraView = 1;
					} else {
						cameraView = 0;
						savedCameraView = 0;
					}
					int nearest;
					// On the break-off the aim keeps its value.
					if (!game.isBreakOff() && (nearest = findNearestClearBall()) != -1) {
						int[] pos = FlockSimulation.positions[nearest];
						// angleOf's range of 0..2^24 is scaled to 0..65536 and subtracted from
						// 65536. For example, 4194304 gives 16384, so aimAngle becomes 49152.
						aimVector[0] = pos[0] - FlockSimulation.positions[0][0];
						aimVector[1] = pos[1] - FlockSimulation.positions[0][1];
						// point the aim at the nearest reachable ball
						aimAngle = 65536 - (int)(((long)FixedMath.angleOf(aimVector) << 16) / 16777216L);
					}
					break;
				}
			case 2:
				// Coming from state 1 the camera is chosen again: view 0 when the player used it,
				// otherwise the slot from 1 to 7 nearest the cue ball.
				if (game.prevMode == 1) {
					if (defaultView && !FlockSimulation.autoPlay) {
						cameraView = 0;
					} else {
						cameraView = nearestIndex(FlockSimulation.positions[0], 1, 8);
					}
				}
				aimPreviewReady = false;
				break;
			case 5:
				if (!FlockSimulation.autoPlay) {
					// Outside autoplay, the view used for this shot is remembered for the next
					// one.
					defaultView = (cameraView == 0);
				}
				// Hints turn off once a shot starts.
				GameMenuScreen.hintsOn = false;
				break;
			case 6:
				if (FlockSimulation.playMode == 1) {
					// Practice shows a rating of the break as commentary, and other modes show the
					// referee's score line.
					scoreText = buildSummaryText();
					showCommentary(scoreText);
				} else {
					scoreText = buildScoreText();
					showRefMessage(scoreText);
				}
				// A break above 10 triggers an AudioPlayer call.
				if (FlockSimulation.currentBreak > 10) AudioPlayer.play(1, 7, false, 5);
				break;
			case 10:
				// Placement starts in view 0 with a fresh savedState for undo.
				cameraView = 0;
				savedCameraView = 0;
				savedState = null;
				savedState = game.serialize();
				break;
			case 12:
				// The AudioPlayer call is made for results 0 and 5, or whenever controlMode is 0.
				if (FlockSimulation.lastResult == 0
				|| FlockSimulation.lastResult == 5
				|| FlockSimulation.controlMode == 0) AudioPlayer.play(1, 7, false, 8);
				resetView();
				// infoPanel is rebuilt from the result, then cut to two large-font lines and
				// animated in.
				infoPanel.clear();
				if (GameMenuScreen.gameMode == 0) {
					int twoPlayers = FlockSimulation.controlMode == 0 ? 1 : 0;
					String text;
					// Results 0 and 1 pick their strings by whether controlMode is 0, results 4
					// and 5 show a player's name, and any other value shows ERROR!.
					switch (FlockSimulation.lastResult) {
						case 0:
							text = twoPlayers != 0 ? new StringBuffer().append("").append(Strings.text(279)).append("").toString() : new StringBuffer().append("").append(Strings.text(273)).append("").toString();
							break;
						case 1:
							text = twoPlayers != 0 ? new StringBuffer().append("").append(Strings.text(280)).append("").toString() : new StringBuffer().append("").append(Strings.text(274)).append("").toString();
							break;
						case 4:
							text = playerNames[0];
							break;
						case 5:
							text = playerNames[1];
							break;
						default:
							text = "ERROR!";
							break;
					}
					infoPanel.addText(gameFont,
						new StringBuffer().append(text).append("\n").toString());
					// Results 4 and 5 add string 278 under the name.
					if (FlockSimulation.lastResult == 4
					|| FlockSimulation.lastResult == 5)
						infoPanel.addText(gameFont, new StringBuffer().append("").append(Strings.text(278)).append("\n").toString());
				} else if (GameMenuScreen.gameMode != 1 && GameMenuScreen.gameMode == 4 && FlockSimulation.playMode == 2) {
					if (FlockSimulation.lastResult == 0)
						infoPanel.addText(gameFont, new StringBuffer().append("").append(Strings.text(273)).append("").toString());
					else infoPanel.addText(gameFont, new StringBuffer().append("").append(Strings.text(274)).append("").toString());
				}
				infoPanel.show();
				Application.resetTimer();
				infoPanel.bounds.height = (short)(BaseCanvas.largeFont.height() * 2);
				BaseCanvas.animate(infoPanel, 17, 500, 500);
				break;
			case 15:
				{
					// State 15 shows messageText with portrait frame 1 and speaker 0.
					showMessage(null, DifficultyTable.portraitFrame, 1, 0, 0, 0);
					showTextMessage(messageText, 1, 0);
					break;
				}
			case 17:
				// Practice builds the play text as commentary, and other modes build the outcome
				// text for the referee.
				if (FlockSimulation.playMode == 1) {
					hintText = buildPlayText();
					showCommentary(hintText);
					break;
				}
				hintText = buildOutcomeText();
				showRefMessage(hintText);
				break;
			case 18:
				{
					// A roll above 50 gives side 0; gameMode 1 always forces side 0.
					FlockSimulation.sideToMove = FlockSimulation.randomInRange(0, 100) > 50 ? 0 : 1;
					if (GameMenuScreen.gameMode == 1) {
						FlockSimulation.sideToMove =
						0;
					}
					// The cue ball is placed in hand and unit 6 respotted, then the AI board
					// copies the positions.
					game.placeCueBall();
					FlockSimulation.ballInHand = true;
					FlockSimulation.turnDone =
					false;
					game.respotUnit(6);
					game.aiBoard.copyPositions(FlockSimulation.positions, FlockSimulation.activeMask, FlockSimulation.activeMask);

					// startingPlayer is always playerNames[sideToMove], the starting side, and otherPlayer is
					// the other player.
					String otherPlayer = FlockSimulation.sideToMove == 1 ? playerNames[0] : playerNames[1];
					String startingPlayer = FlockSimulation.sideToMove == 0 ? playerNames[0] : playerNames[1];

					showRefMessage(new StringBuffer().append(otherPlayer).append(" ")
							.append(Strings.text(264)).append(" ")
							.append(startingPlayer).append(" ").append(Strings.text(265)).append(".")
							.toString());
					break;
				}
			case 21:
				if (GameMenuScreen.gameMode == 1
				&& !FlockSimulation.firstVisit) {
					FlockSimulation.sideToMove =
					0;
					showRefMessage(new StringBuffer().append(playerNames[0]).append(" to play").toString());
				} else if (framesWon[0] == 0 && framesWon[1] == 0) {
					// The first frame of a match starts with a random side; later frames start
					// with the side other than game.startSide.
					FlockSimulation.sideToMove = FlockSimulation.randomInRange(0, 1);
					// playerNames is indexed by sideToMove here, so sideToMove must be 0 or 1.
					showRefMessage(new StringBuffer().append(playerNames[FlockSimulation.sideToMove])
							.append(" ").append(Strings.text(220)).append("").toString());
				} else {
					FlockSimulation.sideToMove = 1 - game.startSide;
					showRefMessage(new StringBuffer().append(playerNames[FlockSimulation.sideToMove])
							.append(" ").append(Strings.text(221)).append("").toString());
				}
				// Autoplay is worked out again for the side that now starts.
				game.updateAutoPlay();
				break;
			default:
				break;
		}
		// After every state the hint refreshes if hints are on, then the titles and prompt follow
		// the state number.
		if (GameMenuScreen.hintsOn) refreshHint();
		updateTitles(state);
		setPromptText();
	}

	private boolean isOnScreen(int unit) {
		Vectors.project(projectedPoint, FlockSimulation.positions[unit]);
		// Projected values are 16.16, and truncating toward zero gives pixels. A unit counts as on
		// screen inside a 32-pixel margin on the left and right, anywhere strictly between the top
		// and bottom edges.
		int screenX = projectedPoint[0] < 0 ? -((-projectedPoint[0]) >> 16) : projectedPoint[0] >> 16;
		int screenY = projectedPoint[1] < 0 ? -((-projectedPoint[1]) >> 16) : projectedPoint[1] >> 16;
		if (screenX > 32 && screenX < screenWidth - 32 && screenY > 0 && screenY < screenHeight) return true;
		else return false;
	}

	private boolean isInView(int slot, int unit) {
		// delta is the unit direction from the slot's camera position (row 3) to the unit; below
		// it is compared with the camera's row 2 axis.
		delta[0] = FlockSimulation.positions[unit][0] - slotFrames[activeSet][slot][3][0];
		delta[1] = FlockSimulation.positions[unit][1] - slotFrames[activeSet][slot][3][1];
		delta[2] = FlockSimulation.positions[unit][2] - slotFrames[activeSet][slot][3][2];
		Vec.normalizeInto(delta, delta);
		// fixed-point dot product of the direction with the camera's forward axis
		// In 16.16 terms this is 64.0 minus asin(dot) below 24.0, so the result is true when
		// asin returns more than 40.0 (2621440).
		if (4194304 - FixedMath.asin((((delta[0] ^ slotFrames[activeSet][slot][2][0]) & 0x8000000)
				!= 0 ? -(int)((long)-delta[0] * slotFrames[activeSet][slot][2][0] >> 16)
						: (int)((long)delta[0] * slotFrames[activeSet][slot][2][0] >> 16))
				+ (((delta[1] ^ slotFrames[activeSet][slot][2][1]) & 0x8000000)
						!= 0 ? -(int)((long)-delta[1] * slotFrames[activeSet][slot][2][1] >> 16)
						: (int)((long)delta[1] * slotFrames[activeSet][slot][2][1] >> 16))
				+ (((delta[2] ^ slotFrames[activeSet][slot][2][2]) & 0x8000000)
						!= 0 ? -(int)((long)-delta[2] * slotFrames[activeSet][slot][2][2] >> 16)
						: (int)((long)delta[2] * slotFrames[activeSet][slot][2][2] >> 16)))
						< 1572864) {

			return true;
		} else return false;
	}

	/**
	 * Each candidate scores 0 to 2, one point each for having unit and unit 0 in view. On a tie
	 * the earlier entry wins. If nothing scores at least 1, or the row is empty, the result is 0.
	 */
	private int findPocketCamera(int unit, int pocket) {
		int count = pocketCameras[pocket].length;
		int bestPoints = 0;
		int best = -1;
		for (int k = 0; k < count; k++) {
			int slot = pocketCameras[pocket][k];
			int points = 0;
			if (isInView(slot, unit)) points++;
			if (isInView(slot, 0)) points++;
			if (points > bestPoints) {
				bestPoints = points;
				best = slot;
			}
		}
		if (best == -1) return 0;
		else return best;
	}

	private int findFollowCamera(int unit) {
		int pocket;
		// 327680 is 5.0 in 16.16. When no pocket lies ahead within it, the fallback result is 5.
		if ((pocket = FlockSimulation.pocketAhead(unit, 327680)) != -1) {
			return findPocketCamera(unit, pocket);
		}
		return 5;
	}

	/**
	 * Replaces the contents of to with the element references of from, so the byte arrays are
	 * shared, not copied. A null on either side does nothing.
	 */
	public static final void copyVector(Vector from, Vector to) {
		if (from != null && to != null) {
			to.removeAllElements();
			for (int k = 0; k < from.size(); k++) {
				to.addElement(from.elementAt(k));
			}
		} else return;
	}

	/**
	 * Only a strictly higher score replaces bestBreak, and it then takes a copy of history as its
	 * replay.
	 */
	public static final void updateBestBreak(int score) {
		if (score > bestBreak) {
			bestBreak = score;
			copyVector(history, bestBreakHistory);
		}
	}

    /**
     * Appends the serialized game to history and keeps the same array in currentSnapshot.
     */
    public static final void pushSnapshot(){
        // A new history list starts whenever shotCount or currentBreak is zero, so that shot begins a
        // fresh replay.
        if(FlockSimulation.shotCount==0||FlockSimulation.currentBreak==0)history.removeAllElements();
        currentSnapshot=game.serialize();
        history.addElement(currentSnapshot);
    }
    /**
     * Undo needs savedState and at least one snapshot. The newest snapshot is dropped, but the
     * game is restored from savedState rather than from a snapshot.
     */
    public static final void popSnapshot(){
        if(savedState!=null&&history.size()>0){
            history.removeElement(history.lastElement());
            // After the drop, shotCount equals the number of snapshots left.
            FlockSimulation.shotCount=history.size();
            game.deserialize(savedState);
            // Both scores[0] and currentBreak take savedScore.
            FlockSimulation.scores[0]=savedScore;
            FlockSimulation.currentBreak=savedScore;
            updateLabels();
        }
    }
    // Layout: entry count, then each entry as a length byte followed by its bytes.
    public static final byte[] packSnapshots(){
        // Counts and lengths are single bytes, so there may be at most 255 entries, each at most
        // 255 bytes long. Example: entries of 10 and 20 bytes give 1 + 11 + 21 = 33 bytes.
        int total=0;
        for(int i=0;i<history.size();i++){
            total+=((byte[])history.elementAt(i)).length+1;
        }
        total++;
        byte[] out=new byte[total];
        out[0]=(byte)history.size();
        int pos=1;
        for(int idx=0;idx<history.size();idx++){
            byte[] entry=(byte[])history.elementAt(idx);
            out[pos]=(byte)entry.length;
            pos++;
            System.arraycopy(entry,0,out,pos,entry.length);
            pos+=entry.length;
        }
        return out;
    }
    /**
     * Reads the layout that packSnapshots writes, masking each byte to 0..255. history is cleared
     * first, and a read failure is swallowed, keeping the entries read so far.
     */
    public static final void loadSnapshots(DataInputStream stream){
        history.removeAllElements();
        try{
            int snapshots=stream.readByte()&0xff;
            for(int k=0;k<snapshots;k++){
                byte[] buf=new byte[stream.readByte()&0xff];
                stream.readFully(buf,0,buf.length);
                history.addElement(buf);
            }
        }catch(Exception ignored){
        }
    }
    public static final void beginReplay(){
        if(finished){
            replayBuffer=null;
        }else if(FlockSimulation.playMode==3){
            replayBuffer=savedState;
        }else{
            replayBuffer=game.serialize();
        }
        FlockSimulation.shotCount=0;
        playNextSnapshot();
    }
    public static final void rewindReplay(){
        if(FlockSimulation.playMode==3){
            replayBuffer=savedState;
        }else{
            replayBuffer=game.serialize();
        }
        FlockSimulation.shotCount=history.size()-1;
        playNextSnapshot();
    }
    public static final boolean playNextSnapshot(){
        // Each call advances shotCount by one. The method returns false once every snapshot has
        // been played.
        if(FlockSimulation.shotCount<history.size()){
            game.deserialize((byte[])history.elementAt(FlockSimulation.shotCount));
            // As startMove: the snapshot was taken before the shot cleared ball in hand.
            FlockSimulation.ballInHand=false;
            game.changeMode(7);
            FlockSimulation.pendingSound=shotPower>32768?5:4;
            if(FlockSimulation.shotCount==0&&GameMenuScreen.gameMode==3)FlockSimulation.currentBreak=0;
            game.applyPush(shotDirection,shotPower,sideSpin,topSpin);
            FlockSimulation.shotCount++;
            return true;
        }
        else return false;
    }
    public static final void replayCurrent(){
        if(finished)return;
        if(replayBuffer!=null){
            if(FlockSimulation.paused){
                requestMode(12);
            }else{
                game.changeMode(6);
            }
            game.deserialize(replayBuffer);
        }
        if(GameMenuScreen.gameMode==3)showResult();
    }
    public static final void resetReplay(){
        FlockSimulation.currentBreak=0;
        seekSnapshot(0);
    }
    public static final void seekSnapshot(int index){
        menuOpen=false;
        currentPose=-1;
        FlockSimulation.shotCount=index;
        playNextSnapshot();
    }
    public static  final void startRack(int option){
        rackOption=option;
        if(FlockSimulation.playMode==1){
            game.setPlayerCount(rackOption,1);
            game.resetUnits();
            game.changeMode(0);
        }
        if(FlockSimulation.playMode==0){
            game.setPlayerCount(rackOption,2);
            game.resetUnits();
            if(FlockSimulation.controlMode==0&& game.maxPlayers(rackOption)>2){
                game.changeMode(19);
            }
        }
        if(FlockSimulation.playMode==3||FlockSimulation.playMode==4)game.changeMode(11);
    }
    public final void confirmSelection(){
        if(GameMenuScreen.gameMode==1){
            requestMode(0);
        }else{
            resetGame();
            startRack(rackOption);
        }
    }
    public static final boolean isHintMode(){
        return game.mode==2||game.mode==3||game.mode==4||game.mode==8||game.mode==10;
    }
    public static final void refreshHint(){
        if(isHintMode())infoPanel.refresh();
    }
    public static final void armRetarget(){
        // Setting retargetNow lets the next mode 5 or 7 update pick a direction at once instead
        // of waiting out the cooldown.
        retargetTimer=2000;
        retargetNow=true;
    }
    // Eases the vertical view offset toward the row that keeps the given point in view.
    public final void moveCamera(int[] pos){
        worldPoint[0]=pos[0];
        worldPoint[1]=pos[1];
        worldPoint[2]= PoolTable.BALL_RADIUS;
        Vectors.setViewport(0,0,screenWidth,screenHeight);
        Vectors.project(screenPoints[0],worldPoint);
        // The projected screen y is shifted out of 16.16 with truncation toward zero for both
        // signs. It is then measured from viewHeight/2.
        int dy=(screenPoints[0][1]<0?-(-screenPoints[0][1]>>16):screenPoints[0][1]>>16)-viewHeight/2;
        // The offset grows with dy, points the opposite way and is then clamped to ±panLimit. For
        // example, panLimit 40, viewHeight 100 and dy 10 give -16.
        int rawY =-4*panLimit *dy/viewHeight;
        int clamped=rawY <-panLimit?-panLimit:rawY >panLimit?panLimit:rawY;
        int target=clamped-(screenHeight-viewHeight)/2;
        if(target!=viewportY){
            int dist=(viewportY-target<0?-(viewportY-target):viewportY-target)*3;
            int rate=75>dist?75:dist;
            // The easing rate is three times the gap, never below 75, scaled by
            // Application.frameDelta in 16.16. For example, a gap of 10 gives 30, which is raised
            // to 75; with frameDelta at 32768 that makes 37 steps this frame.
            int scaled=(((rate<0?-(-rate<<16):rate<<16)^Application.frameDelta)&0x8000000)!=0?-(int)((long)-(rate<0?-(-rate<<16):rate<<16)*Application.frameDelta >>16):(int)((long)(rate<0?-(-rate<<16):rate<<16)*Application.frameDelta >>16);
            int steps=scaled<0?-(-scaled>>16):scaled>>16;
            // Each step moves viewportY one unit toward target and does nothing once they are equal,
            // so a step count larger than the gap never overshoots.
            for(int s=0;s<steps;s++){
                if(target<viewportY)viewportY--;else
                if(target>viewportY)viewportY++;
            }
        }
        Vectors.setViewport(0,viewportY,screenWidth,screenHeight);
        dirty=true;
    }
    public final void updateCameraFollow(){
        // Camera follow is suspended while cameraView is nonzero.
        if(cameraView!=0)return;
        try{
            if(game.mode==9||game.mode==10){
                moveCamera(FlockSimulation.positions[selectedBall]);
            }else if(game.mode==13){
                moveCamera(FlockSimulation.positions[FlockSimulation.calledUnit]);
            }else if(game.mode==14){
                moveCamera(PoolTable.POCKET_MOUTHS[FlockSimulation.calledPocket]);
            }else if(game.mode<5){
                if(aimPreviewReady){
                    computeDirection(aimPoint,aimDir);
                    if(cueTarget>0){
                        aimPoint[1]=aimPoint[1]<FlockSimulation.positions[cueTarget][1]-PoolTable.HALF_OUTER_WIDTH?FlockSimulation.positions[cueTarget][1]-PoolTable.HALF_OUTER_WIDTH: aimPoint[1]>FlockSimulation.positions[cueTarget][1]+PoolTable.HALF_OUTER_WIDTH?FlockSimulation.positions[cueTarget][1]+PoolTable.HALF_OUTER_WIDTH: aimPoint[1];
                    }
                    moveCamera(aimPoint);
                }
            }else
            if(game.mode!=8){
                moveCamera(FlockSimulation.positions[game.bestUnit()]);
            }
        }catch(Exception e){
            viewportY=0;
            dirty=true;
            e.printStackTrace();
        }
    }

    private static boolean isMatchOver(){
        int half=matchFrames/2+1;
        // Play goes on while neither count has reached matchFrames/2+1 and the two counts do not
        // add up to matchFrames. For example, with matchFrames 5 it ends when a count reaches
        // 3 or the total reaches 5.
        if(framesWon[0] < half&& framesWon[1] < half&&framesWon[0]+ framesWon[1]!= GameSession.matchFrames){
            return false;
        }
        return true;
    }
    public final void update(){
        if(Application.paused) return;
        handleInput();
        handleHeldInput();
        isUpHeld=Event.isKeyHeld(1);
        isDownHeld=Event.isKeyHeld(8);
        // Frozen frames zero both deltas before updateTransition and every timer below reads them, so
        // nothing advances during those frames.
        if(freezeFrames>0){
            Application.frameMillis=0;
            Application.frameDelta=0;
            freezeFrames--;
        }
        updateTransition();
        if(menuOpen) return;
        // blinkOn toggles every blinkPeriod of frameMillis. Subtracting, rather than resetting,
        // keeps the remainder so the blink rate does not drift with frame length.
        if((blinkTimer +=Application.frameMillis)>blinkPeriod){
            blinkOn=!blinkOn;
            blinkTimer -=blinkPeriod;
        }
        retargetTimer-=Application.frameMillis;
        if((game.mode==2||game.mode==3||game.mode==4)&& FlockSimulation.randomInRange(0,5000)<5&&AudioPlayer.currentSound!=6){
            int spare=FlockSimulation.randomInRange(0,70);
            AudioPlayer.play(1,6,false,3);
        }
        int frameStep=Application.frameDelta;
        if(transitionPhase==0)
        switch(game.mode){
            case 1:
                game.updateAutoPlay();
                if(FlockSimulation.autoPlay&&!FlockSimulation.paused){
                    // Waits until modeElapsed passes 2.0 in 16.16 or the current sound ends.
                    if(game.modeElapsed <=131072&&AudioPlayer.currentSound!=-1) break;
                    if(FlockSimulation.withinBudget){
                        game.commitMove();
                    }else{
                        game.finishRound(FlockSimulation.sideToMove);
                    }
                }else{
                    if(Event.keyPressed(16)&&!shotPending){
                        if(FlockSimulation.ballInHand){
                            requestMode(10);
                        }else{
                            requestMode(2);
                        }
                    }
                }
                break;
            case 2:
                if(Event.isKeyHeld(2)){
                    // This is the 16.16 product of frame time and the steer rate for the current
                    // aim speed. With frameStep at 65536 the whole aimSpeedRates entry is added.
                    aimAngle+=((frameStep^ aimSpeedRates[aimSpeed])&0x8000000)!=0? -(int)((long)-frameStep*aimSpeedRates[aimSpeed]>>16):(int)((long)frameStep*aimSpeedRates[aimSpeed]>>16);
                    aimPreviewReady=false;
                }
                if(Event.isKeyHeld(4)){
                    aimAngle-=((frameStep^ aimSpeedRates[aimSpeed])&0x8000000)!=0? -(int)((long)-frameStep*aimSpeedRates[aimSpeed]>>16):(int)((long)frameStep*aimSpeedRates[aimSpeed]>>16);
                    aimPreviewReady=false;
                }
                while(aimAngle<0)aimAngle+=65537;
                while(aimAngle>65536)aimAngle-=65537;
                if(Event.keyPressed(16)) requestMode(3);
                break;
            case 3:
                if(Event.isKeyHeld(2))
                    sideSpin-=((frameStep^65536)&0x8000000)!=0? -(int)((long)-frameStep*65536 >>16):(int)((long)frameStep*65536 >>16);
                if(Event.isKeyHeld(4))
                    sideSpin+=((frameStep^65536)&0x8000000)!=0? -(int)((long)-frameStep*65536 >>16):(int)((long)frameStep*65536 >>16);
                if(Event.isKeyHeld(1))
                    topSpin +=((frameStep^65536)&0x8000000)!=0? -(int)((long)-frameStep*65536 >>16):(int)((long)frameStep*65536 >>16);
                if(Event.isKeyHeld(8))
                    topSpin -=((frameStep^65536)&0x8000000)!=0? -(int)((long)-frameStep*65536 >>16):(int)((long)frameStep*65536 >>16);
                sideSpin=sideSpin<-65536?-65536:sideSpin>65536?65536:sideSpin;
                // While cueObstructed is set, topSpin may not go below 0.
                topSpin =topSpin <(FlockSimulation.cueObstructed?0:-65536)?FlockSimulation.cueObstructed?0:-65536: topSpin >65536?65536: topSpin;
                int absX=sideSpin<0?-sideSpin:sideSpin;
                int absY = topSpin <0?-topSpin : topSpin;
                // This keeps |sideSpin|+|topSpin| at most 65536 by shrinking the smaller axis. For
                // example, sideSpin 50000 with topSpin 30000 sets topSpin to 15536.
                if(absX+absY>65536){
                    if(absX>absY) topSpin =(topSpin >0?1: topSpin <0?-1:0)*(65536-absX);else
                        sideSpin=(sideSpin>0?1:sideSpin<0?-1:0)*(65536-absY);
                }
                if(Event.keyPressed(16)) requestMode(4);
                break;
            case 4:
                if(Event.keyPressed(16)){
                    // aimAngle<<8 spans 0..2^24. The second component adds 4194304, a quarter of that
                    // span, to the same sine argument.
                    shotDirection[0]=-FixedMath.sin(aimAngle<<8);
                    shotDirection[1]=FixedMath.sin((aimAngle<<8)+4194304);
                    shotPower=quantize(shotPower,28);
                    sideSpin=quantize(sideSpin,3);
                    topSpin =quantize(topSpin,3);
                    // Only a shot that need not be called records savedState and savedScore.
                    // popSnapshot and play modes 3 and 4 restore from these later.
                    if(!game.mustCallShot(lastValidTarget)){
                        FlockSimulation.ballInHand=false;
                        savedState=game.serialize();
                        savedScore=FlockSimulation.scores[0];
                    }
                    game.startMove(shotDirection,shotPower,sideSpin, topSpin);
                    if(game.mustCallShot(lastValidTarget)){
                        FlockSimulation.calledUnit=lastValidTarget !=-1?lastValidTarget:0;
                        FlockSimulation.calledPocket=PoolTable.pocketRegion(FlockSimulation.positions[FlockSimulation.calledUnit]);
                        cameraView =0;
                    }else{
                        FlockSimulation.calledPocket=-1;
                        FlockSimulation.calledUnit=-1;
                        requestMode(5);
                    }
                }else{
                    if(Event.isKeyHeld(1)) shotPower+=((frameStep^32768)&0x8000000)!=0?-(int)((long)-frameStep*32768>>16):(int)((long)frameStep*32768>>16);
                    if(Event.isKeyHeld(8)) shotPower-=((frameStep^32768)&0x8000000)!=0?-(int)((long)-frameStep*32768>>16):(int)((long)frameStep*32768>>16);
                    // While adjusting, shotPower stays in 0..65536.
                    shotPower=shotPower<0?0:shotPower>65536?65536:shotPower;
                }
                break;
            case 5:
            case 7:
                // Retargeting waits for the cooldown to run out, unless armRetarget has set
                // retargetNow.
                if(retargetTimer>=0&&!retargetNow) break;
                // With five or more units moving, cameraView becomes 5 and the next check waits
                // 4000.
                if(FixedMath.bitCount(FlockSimulation.movingMask)>=5){
                    cameraView =5;
                    retargetTimer=4000;
                    break;
                }
                int unitIdx;
                if((unitIdx= game.bestUnit())!=followedUnit)
                    followedUnit=unitIdx;
                boolean onScreen=isOnScreen(unitIdx);
                if(retargetNow||!onScreen){
                    retargetNow=false;
                    cameraView =findFollowCamera(unitIdx);
                    retargetTimer=1000;
                }
                break;
            case 6:
                if(Event.keyPressed(32784)){
                    if(GameMenuScreen.gameMode==3){
                        showResult();
                    }else if(FlockSimulation.paused){
                        requestMode(12);
                    }else{
                        switch(FlockSimulation.playMode){
                            case 0:
                            case 2:
                                clearMessage();
                                if(FlockSimulation.respottedBlack){
                                    requestMode(18);
                                    break;
                                }
                                requestMode(1);
                               break;
                            case 1:
                                clearMessage();
                                FlockSimulation.currentBreak=0;
                                FlockSimulation.scores[0]=0;
                                if(FlockSimulation.activeMask==1){
                                    game.setPlayerCount(rackOption,1);
                                    game.applyUnitCountOption();
                                    game.resetUnits();
                                    FlockSimulation.ballInHand=true;
                                    selectedBall=0;
                                    requestMode(10);
                                }else{
                                    requestMode(1);
                                }
                                    updateLabels();
                                break;
                            case 3:
                            case 4:
                                // deserialize overwrites rackOption, so the value is kept
                                // across the restore.
                                int savedRackOption=rackOption;
                                game.deserialize(savedState);
                                rackOption=savedRackOption;
                                requestMode(1);
                                break;
                            default:
                                requestMode(1);
                                break;
                        }
                    }
                }
                if(FlockSimulation.playMode==0&&transitionPhase==0){
                    // Auto-commit fires once modeElapsed exceeds 2.5 in 16.16 or the sound has
                    // stopped.
                    if((game.modeElapsed >163840||AudioPlayer.currentSound==-1)&& FlockSimulation.autoPlay&&
                            !FlockSimulation.turnDone&&!FlockSimulation.paused&&GameMenuScreen.gameMode!=3)game.commitMove();
                }
                break;
            case 8:
                if(cameraView != 0) break;
                    if(Event.isKeyHeld(2)){
                        viewportY+=8;
                        dirty=true;
                    }
                    if(Event.isKeyHeld(4)){
                        viewportY-=8;
                        dirty=true;
                    }
                    // Manual panning moves 8 per frame and stays within panLimit either side of
                    // -viewMargin.
                    viewportY =viewportY<-panLimit-viewMargin?-panLimit-viewMargin: viewportY >panLimit-viewMargin?panLimit-viewMargin: viewportY;
                    Vectors.setViewport(0, viewportY,screenWidth,screenHeight);
                break;
            case 9:
                if(Event.keyPressed(16)){
                    requestMode(10);
                }
                break;
            case 10:
                FlockSimulation.activeMask|=1<<selectedBall;
                FlockSimulation.positions[selectedBall][2]= PoolTable.BALL_RADIUS;
                int dxStep=0;
                int dyStep=0;
                if(Event.isKeyHeld(2)){
                    // 655360 is 10.0 in 16.16, so a held key moves 10 units per unit of
                    // frameDelta.
                    dxStep+=((frameStep^655360)&0x8000000)!=0?-(int)((long)-frameStep*655360 >>16):(int)((long)frameStep*655360 >>16);
                    dirty = true;
                }
                if(Event.isKeyHeld(4)){
                    dxStep-=((frameStep^655360)&0x8000000)!=0?-(int)((long)-frameStep*655360 >>16):(int)((long)frameStep*655360 >>16);
                    dirty = true;
                }
                if(Event.isKeyHeld(1)){
                    dyStep+=((frameStep^655360)&0x8000000)!=0?-(int)((long)-frameStep*655360 >>16):(int)((long)frameStep*655360 >>16);
                    dirty = true;
                }
                if(Event.isKeyHeld(8)){
                    dyStep-=((frameStep^655360)&0x8000000)!=0?-(int)((long)-frameStep*655360 >>16):(int)((long)frameStep*655360 >>16);
                    dirty = true;
                }
                // Vertical input moves along verticalAxis and horizontal input along horizontalAxis.
                FlockSimulation.positions[selectedBall][0]+=((verticalAxis[0]^dyStep)&0x8000000)!=0?-(int)((long)-verticalAxis[0]*dyStep>>16):(int)((long)verticalAxis[0]*dyStep>>16);
                FlockSimulation.positions[selectedBall][1]+=((verticalAxis[1]^dyStep)&0x8000000)!=0?-(int)((long)-verticalAxis[1]*dyStep>>16):(int)((long)verticalAxis[1]*dyStep>>16);
                FlockSimulation.positions[selectedBall][0]+=((horizontalAxis[0]^dxStep)&0x8000000)!=0?-(int)((long)-horizontalAxis[0]*dxStep>>16):(int)((long)horizontalAxis[0]*dxStep>>16);
                FlockSimulation.positions[selectedBall][1]+=((horizontalAxis[1]^dxStep)&0x8000000)!=0?-(int)((long)-horizontalAxis[1]*dxStep>>16):(int)((long)horizontalAxis[1]*dxStep>>16);
                // There are three placement areas. One is the band from -INNER_HALF_Y to
                // -BAULK_LINE_DISTANCE, one is the whole inner rectangle, and one is a D_RADIUS box
                // above -BAULK_LINE_DISTANCE limited around HEAD_SPOT.
                if(FlockSimulation.playMode==1||!FlockSimulation.isEnabled()){
                    if(FlockSimulation.playMode!=1&&(game.isBreakOff()||!FlockSimulation.hasPendingBonus())){
                        FlockSimulation.positions[selectedBall][1]= FlockSimulation.positions[selectedBall][1] < -PoolTable.INNER_HALF_Y ? -PoolTable.INNER_HALF_Y : FlockSimulation.positions[selectedBall][1] > -PoolTable.BAULK_LINE_DISTANCE ? -PoolTable.BAULK_LINE_DISTANCE : FlockSimulation.positions[selectedBall][1];
                        FlockSimulation.positions[selectedBall][0]= FlockSimulation.positions[selectedBall][0] < -PoolTable.INNER_HALF_X ? -PoolTable.INNER_HALF_X : FlockSimulation.positions[selectedBall][0] > PoolTable.INNER_HALF_X ? PoolTable.INNER_HALF_X : FlockSimulation.positions[selectedBall][0];
                    }else{
                        FlockSimulation.positions[selectedBall][0]= FlockSimulation.positions[selectedBall][0] < -PoolTable.INNER_HALF_X ? -PoolTable.INNER_HALF_X : FlockSimulation.positions[selectedBall][0] > PoolTable.INNER_HALF_X ? PoolTable.INNER_HALF_X : FlockSimulation.positions[selectedBall][0];
                        FlockSimulation.positions[selectedBall][1] = FlockSimulation.positions[selectedBall][1] < -PoolTable.INNER_HALF_Y ? -PoolTable.INNER_HALF_Y : FlockSimulation.positions[selectedBall][1] > PoolTable.INNER_HALF_Y ? PoolTable.INNER_HALF_Y : FlockSimulation.positions[selectedBall][1];
                    }
                }else{
                    FlockSimulation.positions[selectedBall][0]= FlockSimulation.positions[selectedBall][0] < -PoolTable.D_RADIUS ? -PoolTable.D_RADIUS : FlockSimulation.positions[selectedBall][0] > PoolTable.D_RADIUS ? PoolTable.D_RADIUS : FlockSimulation.positions[selectedBall][0];
                    FlockSimulation.positions[selectedBall][1]= FlockSimulation.positions[selectedBall][1] < -PoolTable.BAULK_LINE_DISTANCE - PoolTable.D_RADIUS ? -PoolTable.BAULK_LINE_DISTANCE - PoolTable.D_RADIUS : FlockSimulation.positions[selectedBall][1] > -PoolTable.BAULK_LINE_DISTANCE ? -PoolTable.BAULK_LINE_DISTANCE : FlockSimulation.positions[selectedBall][1];
                    spotOffset[0]=FlockSimulation.positions[selectedBall][0] -PoolTable.HEAD_SPOT[0];
                    spotOffset[1]=FlockSimulation.positions[selectedBall][1] -PoolTable.HEAD_SPOT[1];
                    // When the length returned by normalizeCopy exceeds D_RADIUS, the position
                    // is reset to HEAD_SPOT plus spotOffset scaled by D_RADIUS.
                    if(Vec.normalizeCopy(spotOffset, spotOffset)>PoolTable.D_RADIUS){
                        FlockSimulation.positions[selectedBall][0]=PoolTable.HEAD_SPOT[0]+(((spotOffset[0]^PoolTable.D_RADIUS)&0x8000000)!=0?-(int)((long)-spotOffset[0]* PoolTable.D_RADIUS >>16):(int)((long)spotOffset[0]* PoolTable.D_RADIUS >>16));
                        FlockSimulation.positions[selectedBall][1]=PoolTable.HEAD_SPOT[1]+(((spotOffset[1]^PoolTable.D_RADIUS)&0x8000000)!=0?-(int)((long)-spotOffset[1]* PoolTable.D_RADIUS >>16):(int)((long)spotOffset[1]* PoolTable.D_RADIUS >>16));
                    }
                }
                game.separateFromOthers(FlockSimulation.positions[selectedBall],selectedBall);
                if(Event.keyPressed(16))requestMode(2);
                break;
            case 11:
                if(Event.keyPressed(16))
                    requestMode(1);
                break;
            case 12:
                if(Event.keyPressed(32784))
                    if(game.modeElapsed>65536) {
                        if (GameMenuScreen.gameMode == 1) {
                            if (!isMatchOver()) {
                                GameApp.nextRound();
                                requestMode(0);
                            } else {
                                showResult();
                            }
                        } else if (GameMenuScreen.gameMode == 0) {
                            // This is the same threshold test as isMatchOver, without the
                            // total-count check.
                            if (GameSession.framesWon[0] < GameSession.matchFrames / 2 + 1 && GameSession.framesWon[1] < GameSession.matchFrames / 2 + 1) {
                                resetGame();
                            } else {
                                showResult();
                            }
                        } else {
                            showResult();
                        }
                    }
                break;
            case 16:
                if(Event.keyPressed(16)){
                    if(game.modeElapsed>65536){
                        showResult();
                    }
                }
                break;
            case 18:
                if(Event.keyPressed(16)){
                    clearMessage();
                    FlockSimulation.respottedBlack=false;
                    requestMode(1);
                }
                break;
            case 19:
                if(Event.keyPressed(16)){
                    if(game.modeElapsed>13107){
                        clearMessage();
                        requestMode(1);
                    }
                }
                break;
            case 20:
                if(Event.keyPressed(16)){
                    if(game.modeElapsed>65536){
                        requestMode(1);
                    }
                }
                break;
            default:
                break;
        }
        if(transitionPhase==0) game.tickFrame();
        // updateAimPreview also runs at lock state 1, but not while aimPreviewReady is set or during
        // autoplay.
        if((transitionPhase==0||transitionPhase==1)&&!aimPreviewReady&&!FlockSimulation.autoPlay)
            if(game.mode>=2&&game.mode<=4)
            {
                updateAimPreview();
            }
    }


	/** 16.16 fixed-point product. */
	private static int scale(int a, int b)
	{
		return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	private static void resetView()
	{
		if((GameMenuScreen.gameMode == 1 || GameMenuScreen.gameMode == 2) && GameMenuScreen.gameMode != 3)
		{
			cameraView = 9;
			viewMode = 1;
		}
		else
		{
			cameraView = 5;
			viewMode = 0;
		}
	}

	/**
	 * Sets up the image names, fields of view and frames of a cushion set's cameras.
	 */
	public final void setupCameraSet(int set, String prefix, String cameraFile)
	{
		int unitScale = FixedMath.parse("1.0");
		int slotCount = Vectors.loadCameras(cameraFile, -PoolTable.ARC_RADIUS, unitScale);
		backgroundNames[set] = new String[slotCount];
		foregroundNames[set] = new String[slotCount];
		cameraFov[set] = new int[slotCount];

		int i=0;
		while(i<slotCount)
		{
			backgroundNames[set][i] = prefix + i;
			foregroundNames[set][i] = backgroundNames[set][i] + "-cushion";
			// Vectors.cameraFov must hold at least slotCount entries.
			cameraFov[set][i] = Vectors.cameraFov[i];
			++i;
		}
		// slotFrames[set] needs at least frameMap.length entries; frames at indexes 0 to 3 are
		// copied unscaled.
		for(i=0; i<frameMap.length; ++i)
		{
			Vectors.copyFrame(slotFrames[set][i], Vectors.cameraFrames[frameMap[i]]);
			//Scales the frame; where needed the first axis is rebuilt as the cross product of the other two.
			switch(i)
			{
			case 4:
				slotFrames[set][i][1][0] = scale(slotFrames[set][i][1][0], flipY[0]);
				slotFrames[set][i][1][1] = scale(slotFrames[set][i][1][1], flipY[1]);
				slotFrames[set][i][1][2] = scale(slotFrames[set][i][1][2], flipY[2]);
				slotFrames[set][i][2][0] = scale(slotFrames[set][i][2][0], flipY[0]);
				slotFrames[set][i][2][1] = scale(slotFrames[set][i][2][1], flipY[1]);
				slotFrames[set][i][2][2] = scale(slotFrames[set][i][2][2], flipY[2]);
				slotFrames[set][i][0][0] = scale(slotFrames[set][i][1][1], slotFrames[set][i][2][2]) - scale(slotFrames[set][i][1][2], slotFrames[set][i][2][1]);
				slotFrames[set][i][0][1] = scale(slotFrames[set][i][1][2], slotFrames[set][i][2][0]) - scale(slotFrames[set][i][1][0], slotFrames[set][i][2][2]);
				slotFrames[set][i][0][2] = scale(slotFrames[set][i][1][0], slotFrames[set][i][2][1]) - scale(slotFrames[set][i][1][1], slotFrames[set][i][2][0]);
				slotFrames[set][i][3][0] = scale(slotFrames[set][i][3][0], flipY[0]);
				slotFrames[set][i][3][1] = scale(slotFrames[set][i][3][1], flipY[1]);
				slotFrames[set][i][3][2] = scale(slotFrames[set][i][3][2], flipY[2]);
				break;
			case 5:
			case 6:
			case 7:
				slotFrames[set][i][0][0] = scale(slotFrames[set][i][0][0], flipXY[0]);
				slotFrames[set][i][0][1] = scale(slotFrames[set][i][0][1], flipXY[1]);
				slotFrames[set][i][0][2] = scale(slotFrames[set][i][0][2], flipXY[2]);
				slotFrames[set][i][1][0] = scale(slotFrames[set][i][1][0], flipXY[0]);
				slotFrames[set][i][1][1] = scale(slotFrames[set][i][1][1], flipXY[1]);
				slotFrames[set][i][1][2] = scale(slotFrames[set][i][1][2], flipXY[2]);
				slotFrames[set][i][2][0] = scale(slotFrames[set][i][2][0], flipXY[0]);
				slotFrames[set][i][2][1] = scale(slotFrames[set][i][2][1], flipXY[1]);
				slotFrames[set][i][2][2] = scale(slotFrames[set][i][2][2], flipXY[2]);
				slotFrames[set][i][3][0] = scale(slotFrames[set][i][3][0], flipXY[0]);
				slotFrames[set][i][3][1] = scale(slotFrames[set][i][3][1], flipXY[1]);
				slotFrames[set][i][3][2] = scale(slotFrames[set][i][3][2], flipXY[2]);
				break;
			case 8:
				slotFrames[set][i][1][0] = scale(slotFrames[set][i][1][0], flipX[0]);
				slotFrames[set][i][1][1] = scale(slotFrames[set][i][1][1], flipX[1]);
				slotFrames[set][i][1][2] = scale(slotFrames[set][i][1][2], flipX[2]);
				slotFrames[set][i][2][0] = scale(slotFrames[set][i][2][0], flipX[0]);
				slotFrames[set][i][2][1] = scale(slotFrames[set][i][2][1], flipX[1]);
				slotFrames[set][i][2][2] = scale(slotFrames[set][i][2][2], flipX[2]);
				slotFrames[set][i][0][0] = scale(slotFrames[set][i][1][1], slotFrames[set][i][2][2]) - scale(slotFrames[set][i][1][2], slotFrames[set][i][2][1]);
				slotFrames[set][i][0][1] = scale(slotFrames[set][i][1][2], slotFrames[set][i][2][0]) - scale(slotFrames[set][i][1][0], slotFrames[set][i][2][2]);
				slotFrames[set][i][0][2] = scale(slotFrames[set][i][1][0], slotFrames[set][i][2][1]) - scale(slotFrames[set][i][1][1], slotFrames[set][i][2][0]);
				slotFrames[set][i][3][0] = scale(slotFrames[set][i][3][0], flipX[0]);
				slotFrames[set][i][3][1] = scale(slotFrames[set][i][3][1], flipX[1]);
				slotFrames[set][i][3][2] = scale(slotFrames[set][i][3][2], flipX[2]);
				break;
			}
		}
		Vectors.releaseCameras();
	}

	/**
	 * Switches to the given pose and rebuilds the camera for it.
	 * @param pose The pose to show; pose 0 uses the base Y offset.
	 */
	public final void selectPose(int pose)
	{
		if(currentPose != pose)
		{
			currentPose = pose;
			loadFrame(pose);
			// cameraFrame must be set before the camera is built from its position row (3) and
			// axis rows.
			cameraFrame = slotFrames[activeSet][pose];
			int camera = frameMap[pose];
			Vectors.buildMatrix(cameraMatrix, cameraFrame[3],
								cameraFrame[0], cameraFrame[1], cameraFrame[2]);
			Vectors.buildPerspective(projectionMatrix, cameraNear[activeSet][camera], cameraFar[activeSet][camera], cameraFov[activeSet][camera], CAMERA_ASPECT);
			Vectors.transform(cameraMatrix, projectionMatrix, cameraFrame[3]);
			if(pose == 0)
			{
				Vec.normalizeCopy(verticalAxis, cameraFrame[1]);
				Vectors.setViewport(0, viewportY,  screenWidth, screenHeight);
			}
			else
			{
				Vec.normalizeCopy(verticalAxis, cameraFrame[2]);
				Vectors.setViewport(0, 0, screenWidth, screenHeight);
			}
			Vec.normalizeCopy(horizontalAxis, slotFrames[activeSet][pose][0]);

			for( int n=0; n<FlockSimulation.unitCount; ++n )
                if( (FlockSimulation.activeMask & 1<<n)!=0 && FlockSimulation.isHidden(n) )
                    computeFaceSector(n);
		}
	}

	public static final int findNearestUnitToward(int pivot, int[] steering, boolean invert)
	{
		int closestIndex;
		int bestDistance;
		int i, dot;

		closestIndex = pivot;	bestDistance = Integer.MAX_VALUE;
		for(i=0; i < FlockSimulation.unitCount; ++i)
		{
			if((FlockSimulation.activeMask & 1<<i)!=0 && i!=pivot)
			{
				diffVector[0] = FlockSimulation.positions[i][0] - FlockSimulation.positions[pivot][0];
				diffVector[1] = FlockSimulation.positions[i][1] - FlockSimulation.positions[pivot][1];
				int distance = Vec.normalizeCopy(diffVector, diffVector);
				dot = scale(diffVector[0], steering[0]) + scale(diffVector[1], steering[1]);
				if(invert){ dot=-dot; }
				if(dot >= 46341) // about 0.7071 in 16.16
				{
					if(distance<bestDistance)
					{
						bestDistance = distance;
						closestIndex = i;
					}
				}
			}
		}
		return closestIndex;
	}


	public static final void computeDirection(int[] outPoint, int[] directionVector)
	{

        directionVector[0] = endPoint[0] - startPoint[0];
        directionVector[1] = endPoint[1] - startPoint[1];

        Vec.normalizeCopy(directionVector, directionVector);

        int dot = scale(directionVector[0], shotDirection[0]) + scale(directionVector[1], shotDirection[1]);

        // 16384 is 0.25 in 16.16, so the cushion hit is used only when the aim is within about
        // 75.5° of shotDirection and a cue target is set (not -1).
        if(cueTarget != -1 && dot > 16384)
        {
            PoolTable.projectToCushion(outPoint, startPoint, directionVector);
            return;
        }

		//Otherwise aim from the first unit towards the anchor.
		directionVector[0] = anchor[0] - FlockSimulation.positions[0][0];
		directionVector[1] = anchor[1] - FlockSimulation.positions[0][1];
		Vec.normalizeCopy(directionVector, directionVector);
        outPoint[0] = anchor[0];
        outPoint[1] = anchor[1];
	}


	//Returns the slot in [first, last) near the aim point whose facing gives the smallest dot product.
	public static final int findClosestSlot(int first, int last){
		int closestIndex, minDot;
		int dot, dx, dy;
		closestIndex = 0;
		minDot = 65536;
		// Fills aimPoint with the aim point; aimDir is then reused below as scratch.
		computeDirection(aimPoint, aimDir);
		for(int slot=first; slot<last; ++slot){
			Vec.normalizeCopy(tempVector, slotFrames[activeSet][slot][2]);
			if(slot!=1 && slot!=8)
			{
				candidatePoint[0] = slotFrames[activeSet][slot][3][0] + scale(tempVector[0], (PoolTable.zoneWidth / 2));
				candidatePoint[1] = slotFrames[activeSet][slot][3][1] + scale(tempVector[1], (PoolTable.zoneWidth / 2));
			}else
			{												// only for slots 1 and 8
				candidatePoint[0] = slotFrames[activeSet][slot][3][0] + scale(tempVector[0], (PoolTable.zoneWidth / 2));
				candidatePoint[1] = slotFrames[activeSet][slot][3][1] + scale(tempVector[1], (PoolTable.zoneWidth / 2));
				dx = (aimPoint[0] - candidatePoint[0]<0? -(aimPoint[0] - candidatePoint[0]) : (aimPoint[0] - candidatePoint[0]) );
				if(dx > 786432) continue;
			}
			aimDir[0] = candidatePoint[0] - startPoint[0];
			aimDir[1] = candidatePoint[1] - startPoint[1];
			Vec.normalizeCopy(aimDir, aimDir);
			dot = scale(aimDir[0],tempVector[0]) + scale(aimDir[1],tempVector[1]);
			dx = aimPoint[0] - candidatePoint[0]<0?-(aimPoint[0] - candidatePoint[0]) : (aimPoint[0] - candidatePoint[0]);
			dy = aimPoint[1] - candidatePoint[1]<0?-(aimPoint[1] - candidatePoint[1]) : (aimPoint[1] - candidatePoint[1]);
			if((dx < (PoolTable.zoneWidth / 2) && dy < (PoolTable.zoneHeight / 2)) && dot < minDot)
			{
				minDot = dot;
				closestIndex = slot;
			}
		}
		return closestIndex;
	}

    private static String buildPlayText()
    {
        GameSession.hintText = (new StringBuffer()).append("").append(Strings.text(240)).append("").append("\n").toString();
        switch(FlockSimulation.situation)
        {
        default:
            break;

        case 1: // '\001'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.text(241)).append("").toString();
            break;

        case 2: // '\002'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(242)).append("").toString();
            break;

        case 4: // '\004'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(243)).append("").toString();
            break;

        case 3: // '\003'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(244)).append("").toString();
            break;
        }
        return GameSession.hintText;
    }

    private void drawHint(Graphics g, boolean visible)
    {
        Font font = BaseCanvas.smallFont;
        if(!GameSession.menuOpen && visible)
        {
            // In play mode 1 during mode 0 the hint is pinned to the bottom of the screen.
            // Otherwise it is drawn at hintY. Nothing is drawn while the menu is open.
            if(FlockSimulation.playMode == 1 && GameSession.game.mode == 0)
            {
                drawCentered(g, font, (new StringBuffer()).append("").append(Strings.text(160)).append("").toString(), MathUtil.screenHeight - font.height());
                return;
            }
            drawCentered(g, font, (new StringBuffer()).append("").append(Strings.text(160)).append("").toString(), hintY);
        }
    }

    private static void drawTimer(Graphics g, int time)
    {
        if(FlockSimulation.autoPlay)
        {
            return;
        } else
        {
            int seconds = time / 1000 % 60;
            int minutes = time / 60000;
            String text = (new StringBuffer()).append("").append(minutes).append(":").append(Application.padLeft(seconds, 2, '0')).toString();
            // Drawn at the top, just right of the spinSprite frame.
            BaseCanvas.largeFont.drawString(g, text, spinSprite.frameWidth(0), 0, textClip);
            return;
        }
    }

    private void drawAimGrid(Graphics g)
    {
        int cell = spinSprite.frameWidth(0) / 7;
        int left = spinSprite.frameWidth(0) - cell >> 1;
        int top = spinSprite.frameHeight(0) - cell >> 1;
        int offsetX = 0;
        if(GameSession.game.prevMode == 8 && GameSession.transitionPhase == 1
                || GameSession.pendingMode != 3 && GameSession.pendingMode != 4 && GameSession.transitionPhase == 2
                || GameSession.game.prevMode == 2 && GameSession.game.mode == 3 && GameSession.transitionPhase == 1
                || GameSession.game.mode == 4 && GameSession.pendingMode != 3 && GameSession.transitionPhase == 2)
            offsetX = lerp(GameSession.transitionProgress, -spinSprite.frameWidth(0), 0);
        spinSprite.drawFrame(g, FlockSimulation.cueObstructed ? 1 : 0, offsetX, 0);
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        // fixed-point to integer, rounding toward zero
        int column = quantize(GameSession.sideSpin, 3) * 4 < 0 ? -(-(quantize(GameSession.sideSpin, 3) * 4) >> 16) : quantize(GameSession.sideSpin, 3) * 4 >> 16;
        // Row is negated so that a positive topSpin gives a negative gridRow, which is drawn higher
        // on screen.
        int row = -quantize(GameSession.topSpin, 3) * 4 < 0 ? -(-(-quantize(GameSession.topSpin, 3) * 4) >> 16) : -quantize(GameSession.topSpin, 3) * 4 >> 16;
        column = column < -3 ? -3 : column > 3 ? 3 : column;
        row = row < -3 ? -3 : row > 3 ? 3 : row;
        for(int gridRow = -3; gridRow < 4; gridRow++)
        {
            int inset = 3 - (gridRow < 0 ? -gridRow : gridRow);
            for(int gridColumn = 0; gridColumn < 7 - (gridRow < 0 ? -gridRow : gridRow) * 2; gridColumn++)
            {
                int x = left + gridColumn * cell - cell * inset + offsetX;
                int y = top + gridRow * cell;
                if(column != gridColumn - inset || row != gridRow)
                    continue;
                if(cueTipSprite != null)
                {
                    cueTipSprite.drawFrame(g, 0, x, y);
                    continue;
                }
                ColorUtil.setColor(g, 65280);
                g.fillRect(x, y, cell, cell);
                ColorUtil.setColor(g, 0);
                g.drawRect(x, y, cell, cell);
            }

        }

    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        // The given colour goes through fillTriangle, then a black outline is drawn over the
        // three edges.
        ColorUtil.setColor(g, color);
        ColorUtil.fillTriangle(g, x1, y1, x2, y2, x3, y3);
        ColorUtil.setColor(g, 0);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    private void drawGaugeFrame(Graphics g, Rect rect)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        ColorUtil.setColor(g, 0);
        g.fillRect(rect.x - 3, rect.y, 3, rect.height);
        g.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
        ColorUtil.setColor(g, 8618883);
        g.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        g.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
        arrowSprites[0].drawFrame(g, isUpHeld ? 1 : 0, rect.x - 3, rect.y - arrowSprites[0].frameHeight(0));
        arrowSprites[1].drawFrame(g, isDownHeld ? 1 : 0, rect.x - 3, rect.y + rect.height);
    }

    private void drawPowerGauge(Graphics g)
    {
        powerGaugeRect.x = (short)lerp(GameSession.transitionProgress, -powerGaugeRect.width, scaleX(4));
        powerGaugeRect.width = (short)(arrowSprites[0].frameWidth(0) - 6);
        drawGaugeFrame(g, powerGaugeRect);
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        // Filled segment count from shotPower. It is clamped to 0..28 so the loop lights none or
        // all at the extremes. The default shotPower of 32768 is 0.5 in 16.16.
        int step = quantize(GameSession.shotPower, 28);
        int total = step * 28 + 64;
        int rounded = total < 0 ? -(-total >> 16) : total >> 16;
        int filled = rounded < 0 ? 0 : rounded > 28 ? 28 : rounded;
        for(int segment = 0; segment < 28; segment++)
        {
            // segment position as a 16.16 fraction of 27
            int fraction = (int)(((long)(segment < 0 ? -(-segment << 16) : segment << 16) << 16) / 1769472L);
            int outlineColor;
            int fillColor;
            if(segment < filled)
            {
                outlineColor = ColorUtil.blend(fraction, 707, 49980);
                if(fraction < 32768)
                    fillColor = ColorUtil.blend(fraction * 2, 4337151, 3014653);
                else
                    fillColor = ColorUtil.blend(fraction * 2, 3014504, 3014653);
            } else
            {
                fillColor = 4144959;
                outlineColor = 2039583;
            }
            ColorUtil.setColor(g, outlineColor);
            g.drawRect(powerGaugeRect.x, powerGaugeRect.y + (28 - segment - 1) * rowHeight, powerGaugeRect.width - 1, rowHeight);
            ColorUtil.setColor(g, fillColor);
            g.fillRect(powerGaugeRect.x + 1, powerGaugeRect.y + (28 - segment - 1) * rowHeight + 1, powerGaugeRect.width - 2, rowHeight - 1);
        }

    }

    private static int lerp(int progress, int from, int to)
    {
        int clamped = progress < 0 ? 0 : progress > 65536 ? 65536 : progress;
        int range = to - from;
        int offset;
        if(((range ^ clamped) & 0x8000000) != 0)
            offset = -(int)((long)(-range) * clamped >> 16);
        else
            offset = (int)((long)range * clamped >> 16);
        return offset + from;
    }

    private void drawSpeedGauge(Graphics g)
    {
        int progress = GameSession.transitionProgress;
        if(cameraView == 0)
        {
            // With cameraView 0 the gauge slides out no further than |viewportY + viewMargin| /
            // speedGaugeRect.height in 16.16. Example: a distance half the height caps progress at
            // 32768.
            int distance = viewportY + viewMargin < 0 ? -(viewportY + viewMargin) : viewportY + viewMargin;
            int scaled = (distance < 0 ? -(-distance << 16) : distance << 16) / speedGaugeRect.height;
            progress = scaled < progress ? scaled : progress;
        }
        speedGaugeRect.x = (short)lerp(progress, -speedGaugeRect.width, scaleX(4));
        speedGaugeRect.width = (short)(arrowSprites[0].frameWidth(0) - 6);
        drawGaugeFrame(g, speedGaugeRect);
        if(blinkOn && GameMenuScreen.hintsOn && GameSession.transitionPhase == 0 && GameSession.game.modeElapsed < 327680)
        {
            ColorUtil.setColor(g, 16776960);
            if(Bitmap.clipDirty)
            {
                g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Bitmap.clipDirty = false;
            }
            g.drawRect(speedGaugeRect.x - scaleX(3), speedGaugeRect.y - scaleY(8), speedGaugeRect.width + scaleX(6), speedGaugeRect.height + scaleY(16));
        }
        // Levels up to and including aimSpeed are lit. Level 0 sits in the bottom cell.
        int litCount = GameSession.aimSpeed + 1;
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        for(int level = 0; level < 4; level++)
        {
            int color = 0;
            if(level < litCount)
            {
                switch(level)
                {
                case 0: // '\0'
                    color = 244929;
                    break;

                case 1: // '\001'
                    color = 2424777;
                    break;

                case 2: // '\002'
                    color = 2293628;
                    break;

                case 3: // '\003'
                    color = 2424648;
                    break;

                default:
                    break;
                }
            } else
            {
                color = 4144959;
            }
            ColorUtil.setColor(g, 0);
            g.drawRect(speedGaugeRect.x, speedGaugeRect.y + (4 - level - 1) * cellSize, speedGaugeRect.width - 1, cellSize);
            ColorUtil.setColor(g, color);
            g.fillRect(speedGaugeRect.x + 1, speedGaugeRect.y + (4 - level - 1) * cellSize + 1, speedGaugeRect.width - 2, cellSize - 1);
        }

    }

    private void drawPrompt(Graphics g)
    {
        if(promptText != null)
        {
            short fontHeight = BaseCanvas.largeFont.height();
            int progress = GameSession.transitionProgress;
            if(GameSession.game.mode >= 2 && GameSession.game.mode <= 4)
            {
                int fade = GameSession.game.modeElapsed > 196608 ? 65536 - (GameSession.game.modeElapsed - 196608) : 65536;
                fade = fade < 0 ? 0 : fade > 65536 ? 65536 : fade;
                progress = fade < GameSession.transitionProgress ? fade : GameSession.transitionProgress;
            }
            promptY = lerp(progress, -fontHeight, fontHeight);
            drawCentered(g, BaseCanvas.largeFont, promptText, promptY);
            if(promptText.indexOf((new StringBuffer()).append("").append(Strings.text(215)).append("").toString()) != -1)
            {
                short textWidth = BaseCanvas.largeFont.stringWidth((new StringBuffer()).append("").append(Strings.text(215)).append("").toString());
                int arrowY = promptY + (BaseCanvas.largeFont.height() >> 1) - (BaseCanvas.buttonIcon.frameHeight(3) >> 1);
                BaseCanvas.buttonIcon.drawFrame(g, 2, (MathUtil.screenWidth >> 1) - (textWidth >> 1) - BaseCanvas.buttonIcon.frameWidth(2) - 1, arrowY);
                BaseCanvas.buttonIcon.drawFrame(g, 3, (MathUtil.screenWidth >> 1) + (textWidth >> 1) + 1, arrowY);
            }
        }
    }

    private static void setPromptText()
    {
        switch(GameSession.game.mode)
        {
        default:
            promptText = null;
            break;

        case 11: // '\013'
            // keeps the current prompt
            break;

        case 19: // '\023'
            promptText = "$menu.game.select.killer$";
            break;

        case 20: // '\024'
            promptText = "$game.killer.livesleft$";
            break;

        case 13: // '\r'
            promptText = "$game.nominateball$";
            break;

        case 14: // '\016'
            promptText = "$game.nominatepocket$";
            break;

        case 8: // '\b'
            promptText = (new StringBuffer()).append("").append(Strings.text(215)).append("").toString();
            break;

        case 2: // '\002'
            promptText = (new StringBuffer()).append("").append(Strings.text(210)).append("").toString();
            break;

        case 3: // '\003'
            promptText = (new StringBuffer()).append("").append(Strings.text(211)).append("").toString();
            break;

        case 4: // '\004'
            promptText = (new StringBuffer()).append("").append(Strings.text(212)).append("").toString();
            break;

        case 9: // '\t'
            promptText = (new StringBuffer()).append("").append(Strings.text(216)).append("").toString();
            break;

        case 10: // '\n'
            promptText = (new StringBuffer()).append("").append(Strings.text(217)).append("").toString();
            break;
        }
    }

    private static String buildScoreText()
    {
        GameSession.scoreText = "";
        switch(FlockSimulation.nextAction)
        {
        // Action -5 shows a fixed text. Actions 0 to -3 show the side to move with its currentBreak,
        // or string 261 when the cost is 0. Any other action leaves an empty string.
        case -5: 
            GameSession.scoreText = (new StringBuffer()).append(GameSession.scoreText).append("").append(Strings.text(262)).append("").toString();
            break;

        case -1: 
        case -2: 
        case -3: 
        case 0: // '\0'
            if(FlockSimulation.currentBreak == 0)
            {
                GameSession.scoreText = (new StringBuffer()).append(playerNames[FlockSimulation.sideToMove]).append(": ").append(Strings.text(261)).append("").toString();
                break;
            }
            GameSession.scoreText = (new StringBuffer()).append(playerNames[FlockSimulation.sideToMove]).append(": ").append(FlockSimulation.currentBreak).toString();
            break;

        default:
            break;
        }
        return GameSession.scoreText;
    }

    private static String buildOutcomeText()
    {
        GameSession.hintText = (new StringBuffer()).append("").append(Strings.text(230)).append("").append("\n").toString();
        switch(FlockSimulation.situation)
        {
        default:
            break;

        case 1: // '\001'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.text(256)).append("").toString();
            break;

        case 2: // '\002'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(257)).append("").toString();
            break;

        case 8: // '\b'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("$game.outcome.notnominated$").toString();
            break;

        case 3: // '\003'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(260)).append("").toString();
            break;

        case 4: // '\004'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(259)).append("").toString();
            break;

        case 9: // '\t'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.text(258)).append("").toString();
            break;
        }
        GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("\n\n").toString();
        if(FlockSimulation.playMode != 1)
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append(playerNames[GameSession.game.otherSide()]).append(" +").append(FlockSimulation.penalty).toString();
        else
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.text(239)).append("").toString();
        return GameSession.hintText;
    }

    private static String buildSummaryText()
    {
        GameSession.scoreText = "";
        switch(FlockSimulation.nextAction)
        {
        default:
            break;

        case -1: 
        case -2: 
        case -3: 
        case -5: 
        case 0: // '\0'
            int score = FlockSimulation.currentBreak;
            if(score < 20)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(245)).append("").toString();
            else
            if(score < 40)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(246)).append("").toString();
            else
            if(score < 80)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(247)).append("").toString();
            else
            if(score < 100)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(248)).append("").toString();
            else
            if(score >= 100 && score < 140)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(249)).append("").toString();
            else
            if(score < 147)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(250)).append("").toString();
            else
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.text(251)).append("").toString();
            // A second line with the label from string 255 and the raw currentBreak.
            GameSession.scoreText = (new StringBuffer()).append(GameSession.scoreText).append("\n").append(Strings.text(255)).append(": ").append(FlockSimulation.currentBreak).toString();
            break;
        }
        return GameSession.scoreText;
    }

    public static final int nearestIndex(int point[], int from, int to)
    {
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = 0;
        for(int index = from; index < to; index++)
        {
            Vec.normalizeCopy(candidatePoint, slotFrames[activeSet][index][2]);
            if(index != 1 && index != 8)
            {
                diffVector[0] = slotFrames[activeSet][index][3][0] + (((candidatePoint[0] ^ PoolTable.pocketDepth) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[0]) * PoolTable.pocketDepth >> 16)
                        : (int)((long)candidatePoint[0] * PoolTable.pocketDepth >> 16));
                diffVector[1] = slotFrames[activeSet][index][3][1] + (((candidatePoint[1] ^ PoolTable.pocketDepth) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[1]) * PoolTable.pocketDepth >> 16)
                        : (int)((long)candidatePoint[1] * PoolTable.pocketDepth >> 16));
            } else
            {
                diffVector[0] = slotFrames[activeSet][index][3][0] + (((candidatePoint[0] ^ PoolTable.railWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[0]) * (PoolTable.railWidth * 3 / 4) >> 16)
                        : (int)((long)candidatePoint[0] * (PoolTable.railWidth * 3 / 4) >> 16));
                diffVector[1] = slotFrames[activeSet][index][3][1] + (((candidatePoint[1] ^ PoolTable.railWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[1]) * (PoolTable.railWidth * 3 / 4) >> 16)
                        : (int)((long)candidatePoint[1] * (PoolTable.railWidth * 3 / 4) >> 16));
            }
            diffVector[0] = point[0] - diffVector[0];
            diffVector[1] = point[1] - diffVector[1];
            int distance;
            if((distance = Vec.normalizeInto(diffVector, diffVector)) < bestDistance)
            {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        return bestIndex;
    }



    private void paintHud(Graphics graphics) {
        int topY = BaseCanvas.mediumFont.height() * 5;
        short smallHeight = BaseCanvas.smallFont.height();
        this.hintY = screenHeight - GameMenuScreen.barImage.frameHeight(0) * 2 - smallHeight;
        int statusY = this.hintY - smallHeight * 2;
        if (GameSession.game.shotClockRunning()) {
            switch (GameSession.game.mode) {
                case 2:
                case 3:
                case 4:
                    drawTimer(graphics, FlockSimulation.timeoutMs);
                    break;
            }
        }

        if (FlockSimulation.bonusTimer >= 0) {
            switch (GameSession.game.mode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    drawTimer(graphics, FlockSimulation.bonusTimer);
                    break;
            }
        }

        switch (GameSession.game.mode) {
        case 0:
            // hintPanel is resized every frame to fill the space from the bottom of messagePanel
            // down to hintY before it is drawn.
            if ((FlockSimulation.playMode == 0 || FlockSimulation.playMode == 1 || FlockSimulation.playMode == 2) && GameMenuScreen.gameMode != 0) {
                drawMessage(graphics);
                hintPanel.bounds.y = (short) (messagePanel.bounds.y + messagePanel.bounds.height);
                hintPanel.bounds.height = (short) (this.hintY - hintPanel.bounds.y);
                if (hintPanelShown) {
                    hintPanel.paint(graphics);
                }
            }

            drawHint(graphics, blinkOn);
            break;
        case 1: 
            if (!FlockSimulation.autoPlay && FlockSimulation.playMode == 2 && FlockSimulation.situation != 0) {
                drawCentered(graphics, BaseCanvas.smallFont, (new StringBuffer()).append("").append(Strings.text(266)).append("").toString(), screenHeight - smallHeight * 5);
            }

            int iconX = (screenWidth - DifficultyTable.portraitFrame.frameWidth(0)) >> 1;
            int iconY = ((screenHeight - DifficultyTable.portraitFrame.frameHeight(0)) >> 1) - smallHeight;
            if (FlockSimulation.controlMode == 1 && FlockSimulation.sideToMove == 0) {
                FramedImageItem.drawFramed(graphics, DifficultyTable.portraitFrame, FlockSimulation.sideToMove, iconX, iconY, null);
            }

            drawCentered(graphics, BaseCanvas.mediumFont, playerNames[FlockSimulation.sideToMove], iconY + DifficultyTable.portraitFrame.frameHeight(0) + 4);
            if (FlockSimulation.ballInHand) {
                drawCentered(graphics, BaseCanvas.mediumFont, (new StringBuffer()).append("").append(Strings.text(224)).append("").toString(), statusY);
            } else if (FlockSimulation.freeBall) {
                drawCentered(graphics, BaseCanvas.mediumFont, (new StringBuffer()).append("").append(Strings.text(158)).append("").toString(), statusY);
            } else if (FlockSimulation.snookered) {
                drawCentered(graphics, BaseCanvas.mediumFont, (new StringBuffer()).append("").append(Strings.text(225)).append("").toString(), statusY);
            }

            if (transitionTime > 8192 || transitionPhase == 0 || transitionPhase == 2) {
                if (FlockSimulation.autoPlay) {
                    drawCentered(graphics, BaseCanvas.smallFont, (new StringBuffer()).append("").append(Strings.text(159)).append("").toString(), this.hintY);
                } else {
                    if (transitionPhase == 0) {
                        drawHint(graphics, blinkOn);
                    }
                    break;
                }
            }
            break;
        case 2: 
            drawSpeedGauge(graphics);
            if (FlockSimulation.cueObstructed) {
                drawCentered(graphics, BaseCanvas.mediumFont, (new StringBuffer()).append("").append(Strings.text(229)).append("").toString(), statusY);
            }
            break;
         
        case 3: 
            drawAimGrid(graphics);
            if (FlockSimulation.cueObstructed) {
                drawCentered(graphics, BaseCanvas.mediumFont, (new StringBuffer()).append("").append(Strings.text(229)).append("").toString(), statusY);
            }
            break;
        case 4: 
            drawAimGrid(graphics);
            drawPowerGauge(graphics);
            break;
        case 5: 
            FlockSimulation.tickBonusPopup();
            if (FlockSimulation.bonusPopupTimer > 0) {
                // textY is the vertical position, centred on the screen height.
                int textY = screenHeight / 2 - smallHeight / 2;
                drawCentered(graphics, gameFont, (new StringBuffer()).append("").append(Strings.text(267)).append("").toString(), textY);
                drawCentered(graphics, gameFont, (new StringBuffer()).append("+").append(FlockSimulation.bonusPopupPoints[FlockSimulation.bonusPopupIndex]).append(" ").append(Strings.text(268)).append("").toString(), textY + smallHeight);
            }
            break;
        case 6: 
            if (GameMenuScreen.gameMode == 3) {
                if (transitionPhase == 0) {
                    drawHint(graphics, blinkOn);
                }
                break;
            }

            drawMessage(graphics);

            if (FlockSimulation.playMode == 0) {
                if (transitionPhase == 0 && GameSession.game.modeElapsed > 81920) {

                    if (FlockSimulation.playMode == 0 && FlockSimulation.autoPlay && !FlockSimulation.paused && !FlockSimulation.turnDone && GameMenuScreen.gameMode != 3) {

                        drawCentered(graphics, BaseCanvas.smallFont, (new StringBuffer()).append("").append(Strings.text(159)).append("").toString(), hintY);
                        break;
                    }

                    drawHint(graphics, blinkOn);
                }
            } else {
                drawHint(graphics, blinkOn);
            }
            break;
            
        case 8:
            final int color = blinkOn ? 16776960 : 12566272;
            
            if (viewMode == 0) {
            	// The arrow slides between just below the screen and just above the bottom bar as
            	// transitionProgress changes.
            	final int edgeY = lerp(transitionProgress, screenHeight, screenHeight - GameMenuScreen.barImage.frameHeight(0) - arrowSize);
                // bottom edge
                drawTriangle(graphics, screenWidth / 2 - arrowSize / 2, edgeY, screenWidth / 2 + arrowSize / 2, edgeY, screenWidth / 2, edgeY + arrowSize, color);
            }

            if (viewMode == 1 || viewMode == 2) {
            	final int edgeY = lerp(transitionProgress, -arrowSize, 0);
                // top edge
                drawTriangle(graphics, screenWidth / 2 - arrowSize / 2, edgeY + arrowSize, screenWidth / 2 + arrowSize / 2, edgeY + arrowSize, screenWidth / 2, edgeY, color);
            }

            if (viewMode == 1 || viewMode == 2) {
            	final int leftEdgeX = lerp(transitionProgress, -arrowSize, 0);
            	// rightEdgeX is an x position, used for the right-edge arrow that slides in from
            	// beyond screenWidth.
            	final int rightEdgeX = lerp(transitionProgress, screenWidth + arrowSize, screenWidth);
                // left edge
                drawTriangle(graphics, leftEdgeX + arrowSize, screenHeight/ 2 - arrowSize / 2, leftEdgeX + arrowSize, screenHeight/ 2 + arrowSize / 2, leftEdgeX, screenHeight/ 2, color);
                // right edge
                drawTriangle(graphics, rightEdgeX - arrowSize, screenHeight / 2 -arrowSize / 2, rightEdgeX - arrowSize, screenHeight/ 2 + arrowSize / 2, rightEdgeX, screenHeight/ 2, color);
            }
            break;
        case 9: 
            drawRing(graphics, FlockSimulation.positions[selectedBall][0], 
            		FlockSimulation.positions[selectedBall][1],
            		PoolTable.BALL_RADIUS,
            		PoolTable.BALL_RADIUS * 2,
            		14939352);
            break;
        case 10:
            drawRing(graphics, 
             FlockSimulation.positions[selectedBall][0],
             FlockSimulation.positions[selectedBall][1],
             PoolTable.BALL_RADIUS,
             PoolTable.BALL_RADIUS *3/2,
             14939352);
            break;
       
        case 12: 
            if (GameSession.game.modeElapsed > 32768) {
                if (!menuOpen) {
                    infoPanel.paint(graphics);
                }
                if (GameSession.game.modeElapsed > 65536) {
                    drawHint(graphics, blinkOn);
                }
            }
            break;
        case 13: {
            pulseTimer += Application.frameDelta;
            if (pulseTimer > 65536) {
                pulseTimer = 0;
            }
            // pulse phase in 16.16 fixed point
            int phase = (int) (((long) pulseTimer << 16) / 65536L);
            // Scales BALL_RADIUS by the phase and adds it, so the ring radius grows from
            // BALL_RADIUS to twice that over one cycle. At phase 0.5 it is 1.5 times.
            int ringRadius = PoolTable.BALL_RADIUS + (((PoolTable.BALL_RADIUS ^ phase) & 134217728) != 0
                    ? -(int) ((long) (-PoolTable.BALL_RADIUS) * phase >> 16)
                    : (int) ((long) PoolTable.BALL_RADIUS * phase >> 16));
            
            // calledUnit -1 means no unit to mark, and it is not used as a position index.
            if (FlockSimulation.calledUnit != -1) {
                drawRing(graphics,
               		 FlockSimulation.positions[FlockSimulation.calledUnit][0],
               		 FlockSimulation.positions[FlockSimulation.calledUnit][1],
                		 PoolTable.BALL_RADIUS, 
                		 ringRadius,
                		 14939352);
            }
            break;
        }
        case 14: {
        	pulseTimer += Application.frameDelta;
        	if (pulseTimer > 65536) {
        		pulseTimer = 0;
        	}
        	// pulse phase in 16.16 fixed point
        	int phase = (int) (((long) pulseTimer << 16) / 65536L);
        	 
        	// outer circle
        	int outerRadius = PoolTable.BALL_RADIUS + (((PoolTable.BALL_RADIUS ^ phase) & 134217728) != 0
        			? -(int) ((long) (-PoolTable.BALL_RADIUS) * phase >> 16)
        			: (int) ((long) PoolTable.BALL_RADIUS * phase >> 16));
        	  
        	// inner circle
        	int innerRadius = ((PoolTable.BALL_RADIUS ^ phase) & 134217728) != 0
        			? -(int) ((long) (-PoolTable.BALL_RADIUS) * phase >> 16)
        			: (int) ((long) PoolTable.BALL_RADIUS * phase >> 16);
        	// calledPocket -1 means no pocket to mark, and it is not used as an index.
        	if (FlockSimulation.calledPocket != -1) {
        		drawRing(graphics, 
        				PoolTable.POCKET_MOUTHS[FlockSimulation.calledPocket][0],
        				PoolTable.POCKET_MOUTHS[FlockSimulation.calledPocket][1],
        				PoolTable.BALL_RADIUS,
        				outerRadius,
        				14939352);
        		
        		drawRing(graphics, 
        				PoolTable.POCKET_MOUTHS[FlockSimulation.calledPocket][0],
        				PoolTable.POCKET_MOUTHS[FlockSimulation.calledPocket][1],
        				PoolTable.BALL_RADIUS,
        				innerRadius,
        				14939352);
            }
            break;
        }
        case 15: 
            drawMessage(graphics);
            if (GameSession.game.modeElapsed > 327680) {
                clearMessage();
                requestMode(nextMode);
            }
            drawHint(graphics, blinkOn);
            break;
        case 17:
            drawMessage(graphics);
            break;
        case 18: 
            drawMessage(graphics);
            break;

        case 19:

            drawCentered(graphics, BaseCanvas.smallFont, "$game.killer.howmany1$", topY + smallHeight*3);
            drawCentered(graphics, BaseCanvas.smallFont, "$game.killer.howmany2$", topY + smallHeight*4);

            drawCentered(graphics, BaseCanvas.smallFont, (new StringBuffer()).append("").append(FlockSimulation.playerCount).append("").toString(), topY + smallHeight * 5);

            short countWidth = gameFont.stringWidth((new StringBuffer()).append("").append(FlockSimulation.playerCount).append("").toString());
            int triangleSize = scaleX(8);
            int upArrowX = screenWidth/2 - countWidth;
            int downArrowX = screenWidth/2 + countWidth;
            int upArrowY = topY + smallHeight * 5 + triangleSize + smallHeight / 4;

            // The up arrow sits left of the count and the down arrow right of it, each countWidth from the
            // centre.
            drawTriangle(graphics, upArrowX - triangleSize / 2, upArrowY, upArrowX + triangleSize / 2, upArrowY, upArrowX, upArrowY - triangleSize, 16776960);

            final int downArrowY = topY + smallHeight * 5 + smallHeight / 4;

            drawTriangle(graphics, downArrowX - triangleSize / 2, downArrowY, downArrowX + triangleSize / 2, downArrowY, downArrowX, downArrowY + triangleSize, 16776960);

            drawHint(graphics, blinkOn);
            break;
        case 20: 
            if (GameSession.game.modeElapsed > 98304) {
                drawHint(graphics, blinkOn);
            }
            break;
        case 21: 
            drawMessage(graphics);
            if (GameSession.game.modeElapsed > 327680) {
                clearMessage();
                requestMode(1);
            }
            break;
            
        default:
            break;
        }

        drawPrompt(graphics);
        if (FlockSimulation.playMode == 0 || FlockSimulation.playMode == 2 || FlockSimulation.playMode == 1) {
            drawBar(graphics);
        }

        // In a hint mode the overlay shows only during the first 327680 (5.0) of a mode, and
        // only while the menu is closed.
        if (GameMenuScreen.hintsOn && isHintMode() && transitionPhase == 0 && GameSession.game.modeElapsed < 327680 && infoPanel != null && !menuOpen) {
            infoPanel.paint(graphics);
        }
        
    }


public static final void resetScroll() {
    barTimer = 0;
    // Starts the bar fully scrolled out (offset = barWidth in 16.16). lastBarTarget -1 makes the next
    // real target count as a change in drawBar and restart the timer.
    scrollOffset = barWidth < 0 ? -(-barWidth << 16) : barWidth << 16;
    lastBarTarget = -1;
}



public final void drawBar(Graphics graphics) {
    if (!shotPending && GameSession.game.mode != 0 && (GameSession.game.mode < 6 || GameSession.game.mode == 10) && pendingMode != 6) {
        Font font = BaseCanvas.largeFont;
        int mask = GameSession.game.targetMask();

        // warn only applies in modes 2 to 4, when a cue target is set and its bit is absent from
        // the mask returned by targetMask.
        boolean warn = GameSession.game.mode >= 2 && GameSession.game.mode <= 4 && cueTarget != -1 && (mask & (1 << cueTarget)) == 0;
        int target = FixedMath.nextSetBit(mask, -1);
        if (FlockSimulation.autoPlay && FlockSimulation.lastChosen != -1) {
            target = FlockSimulation.lastChosen;
        }

        // lastValidTarget keeps the last cue target that was not in warning, so it is not overwritten
        // by a rejected one.
        if (!warn) {
            lastValidTarget = cueTarget;
        }

        if (FlockSimulation.playMode == 0 || FlockSimulation.playMode == 2 || FlockSimulation.playMode == 1) {
            final int rowOffset = ballSprites[0].frameCount * 4 / 7;

            final short labelWidth = font.stringWidth((new StringBuffer()).append("").append(Strings.text(161)).append("").toString());
            // barWidth covers the label plus the icon and is widened below to fit the value label.
            // It is also the slide distance, so a longer label slides further.
            barWidth = labelWidth + ballSprites[0].frameWidth(rowOffset);
            String label = "";
            short valueWidth;
            if (FlockSimulation.freeBall) {
                label = (new StringBuffer()).append("").append(Strings.text(158)).append("").toString();
            } else if (FlockSimulation.onColour) {
                label = (new StringBuffer()).append("").append(Strings.text(162)).append("").toString();
            } else if (target != -1 && (FlockSimulation.redMask & (1 << target)) != 0) {
                label = "$game.reds$";
            } else if (target != -1) {
                label = ballColorName(FlockSimulation.colourOf(target));
            }

            if ((valueWidth = font.stringWidth(label)) > barWidth) {
                barWidth = valueWidth;
            }

            int scrollX = 0;
            if (transitionPhase == 0) {
                // A new target, or any frame with warn set, restarts barTimer so the bar slides
                // back in. While warn holds, the timer restarts every frame and the bar stays
                // shown.
                if (target != lastBarTarget || warn) {
                    barTimer = 0;
                    lastBarTarget = target;
                }

                barTimer += Application.frameDelta;
                // scrollOffset is a 16.16 pixel shift that slides the bar right off screen. After
                // 196608 (3.0 in frameDelta units) without a target change it slides out at
                // 2*barWidth per unit, so a full slide takes half a unit. With barWidth 40 and
                // frameDelta 3277, each frame moves 40*3277*2 = 262160, about 4 px.
                if (barTimer > 196608 && scrollOffset < barWidth << 16) {
                    scrollOffset += barWidth * Application.frameDelta << 1;
                }

                if (barTimer < 196608 && scrollOffset > 0) {
                    scrollOffset -= barWidth * Application.frameDelta << 1;
                }

                // Clamp to [0, barWidth<<16] so a large frameDelta cannot overshoot. 0 means fully
                // shown and barWidth<<16 means fully hidden.
                scrollOffset = scrollOffset < 0 ? 0 : scrollOffset > (barWidth << 16) ? (barWidth << 16) : scrollOffset;
            }

            scrollX = scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16;
            short textH = font.height();
            int spriteX = screenWidth - ballSprites[0].frameWidth(rowOffset);
            if (target != -1) {
                int spriteIndex = FlockSimulation.colourOf(target);
                if (FlockSimulation.onColour && !FlockSimulation.autoPlay) {
                    // modeElapsed*65536/32768 doubles the elapsed time, so after >>16 the count
                    // steps every half unit. Frames then cycle colourOf(1..6). For example,
                    // modeElapsed 98304 gives 196608, then 3, then colourOf(4).
                    int fixed = (int) ((long) GameSession.game.modeElapsed * 65536L / 32768);
                    fixed = fixed < 0 ? -(-fixed >> 16) : fixed >> 16;
                    spriteIndex = FlockSimulation.colourOf(1 + fixed % 6);
                }

                ballSprites[spriteIndex].drawFrame(graphics, rowOffset, scrollX + spriteX, 0);
            }

            font.drawString(graphics, (new StringBuffer()).append("").append(Strings.text(161)).append("").toString(), scrollX + spriteX - labelWidth, 0, textClip);
            short labelPx = font.stringWidth(label);
            font.drawString(graphics, label, scrollX + screenWidth - labelPx, textH, textClip);
            if (blinkOn) {
                if (target == -1) {
                    short questionWidth = font.stringWidth("?");
                    font.drawString(graphics, "?", scrollX + spriteX + (ballSprites[0].frameWidth(rowOffset) >> 1) - (questionWidth >> 1), 0, textClip);
                } else if (warn) {
                    short bangWidth = font.stringWidth("!");
                    font.drawString(graphics, "!", scrollX + spriteX + (ballSprites[0].frameWidth(rowOffset) >> 1) - (bangWidth >> 1), 0, textClip);
                }
            }
        }
    }
}

    public static final void updateLabels() {
        int player;
        if (FlockSimulation.controlMode == 0) {
            if (FlockSimulation.playMode == 1) {
                playerNames[0] = "BREAK";
                playerNames[1] = "";
                labelWidths[0] = BaseCanvas.largeFont.stringWidth(playerNames[0]);
                labelWidths[1] = BaseCanvas.largeFont.stringWidth(playerNames[1]);
            } else {
                for (player = 0; player < FlockSimulation.playerCount; player++) {
                    playerNames[player] = defaultPlayerName(player);
                    labelWidths[player] = BaseCanvas.largeFont.stringWidth(playerNames[player]);
                }

            }
        } else {
            playerNames[0] = DifficultyTable.getRoleName(FlockSimulation.playerRole);
            if (GameMenuScreen.gameMode == 3) {
                playerNames[1] = (new StringBuffer()).append("").append(Strings.text(204)).append("").toString();
            } else if (FlockSimulation.playMode == 2) {
                playerNames[1] = "$game.playername.survival$";
            } else if (FlockSimulation.playMode == 1) {
                playerNames[1] = "PRACTICE";
            } else if (GameMenuScreen.gameMode == 1) {
                playerNames[1] = (new StringBuffer()).append("").append(Strings.text(203)).append("").toString();
            } else {
                playerNames[1] = DifficultyTable.getRoleName(FlockSimulation.opponent);
            }

            labelWidths[0] = BaseCanvas.largeFont.stringWidth(playerNames[0]);
            labelWidths[1] = BaseCanvas.largeFont.stringWidth(playerNames[1]);
        }
    }

public static final void setPlayerLabels(boolean blank) {
    playerNames[0] = (new StringBuffer()).append("").append(Strings.text(204)).append("").toString();
    labelWidths[0] = BaseCanvas.largeFont.stringWidth(playerNames[0]);
    if (blank) {
        playerNames[1] = "";
        labelWidths[1] = 0;
    } else {
        playerNames[1] = (new StringBuffer()).append("").append(Strings.text(204)).append("").toString();
        labelWidths[1] = BaseCanvas.largeFont.stringWidth(playerNames[0]);
    }
}

    /**
     * valueTexts needs playerCount entries. In play mode 0 the summary reads "a(b)c", so
     * framesWon {3,5} with matchFrames 1 gives "3(1)5". Other modes get an empty summary.
     */
    public static final void buildTexts() {
        for (int i = 0; i < FlockSimulation.playerCount; ++i) {
            valueTexts[i] = "" + FlockSimulation.scores[i];
        }
        if (FlockSimulation.playMode == 0) {
            summaryText = (new StringBuffer()).append("").append(framesWon[0]).
                    append("(").append(matchFrames).append(")").
                    append(framesWon[1]).append("").
                    toString();
        }
        else {
            summaryText = "";
        }
    }

  public final void drawScoreBar(Graphics graphics) { 
    final int statusFontH = 
    	BaseCanvas.largeFont.height();
    
    final int barTop = screenHeight - GameMenuScreen.barImage.frameHeight(0);

    final boolean drawRightSide = (FlockSimulation.playMode != 2 && FlockSimulation.playMode!=1);
    final int statusTextY = barTop + (GameMenuScreen.barImage.frameHeight(0) - statusFontH) / 2;
    final int statusIconY = barTop + (GameMenuScreen.barImage.frameHeight(0) - playerTurnSprite.frameHeight(0)) / 2;
    // With two or fewer players the pair is always slots 0 and 1 and the marker side follows
    // sideToMove. With more players the mover is shown left against otherSide, and the marker
    // always uses frame 0 on the left.
    final int leftSlot = FlockSimulation.playerCount <= 2 ? 0 : FlockSimulation.sideToMove;
    final int rightSlot = FlockSimulation.playerCount <= 2 ? 1 : GameSession.game.otherSide();
    final boolean markerOnLeft = FlockSimulation.playerCount <= 2 ? FlockSimulation.sideToMove == 0 : true;

    short textWidth = BaseCanvas.largeFont.stringWidth(playerNames[leftSlot]);
    			  drawRect.x = (short)( scaleX(64) - textWidth);
    			  drawRect.y = (short) statusTextY;
    			  drawRect.width = textWidth;
    			  drawRect.height = (short)statusFontH;
     // draw the name into the rect
     BaseCanvas.largeFont.drawString(graphics, playerNames[leftSlot], drawRect.x, drawRect.y, drawRect);
     
     if(drawRightSide) {
       textWidth = BaseCanvas.largeFont.stringWidth(playerNames[rightSlot]);
        
         drawRect.x = (short)(screenWidth - scaleX(64) );
         drawRect.y = (short)statusTextY;
         drawRect.width = textWidth;
         drawRect.height = (short) statusFontH;
         
         // draw the name into the rect
         BaseCanvas.largeFont.drawString(graphics, playerNames[rightSlot], drawRect.x, drawRect.y, drawRect);
     }
     textWidth = BaseCanvas.largeFont.stringWidth(valueTexts[leftSlot]);
     drawRect.x = (short)( scaleX(89) - textWidth);
    drawRect.y = (short) statusTextY;
    drawRect.width = textWidth;
    drawRect.height = (short) statusFontH;
    // draw the score into the rect
    BaseCanvas.largeFont.drawString(graphics, valueTexts[leftSlot], drawRect.x, drawRect.y, drawRect);
    
    if(drawRightSide) { 
    textWidth = BaseCanvas.largeFont.stringWidth(valueTexts[rightSlot]);
    
    drawRect.x = (short)( screenWidth - scaleX(89) );
    drawRect.y = (short) statusTextY;
    drawRect.width = textWidth;
    drawRect.height = (short) statusFontH;
    
    // draw the score into the rect
    BaseCanvas.largeFont.drawString(graphics, valueTexts[rightSlot], drawRect.x, drawRect.y, drawRect);
    
    }

    if (FlockSimulation.playMode != 2) {
        textWidth = BaseCanvas.largeFont.stringWidth(summaryText);
        drawRect.x = (short) (screenWidth / 2 - (textWidth / 2));
        drawRect.y = (short) statusTextY;
        drawRect.width = textWidth;
        drawRect.height = (short) statusFontH;
        BaseCanvas.largeFont.drawString(graphics, summaryText, drawRect.x, drawRect.y, drawRect);
    }
   
    if(markerOnLeft)
   {
    drawRect.x = (short)(0 + scaleX(1));
     drawRect.y = (short) statusIconY;
    drawRect.width = playerTurnSprite.frameWidth(0);
    drawRect.height = playerTurnSprite.frameHeight(0);
	
    playerTurnSprite.drawFrame(graphics, 0, drawRect.x, drawRect.y);
  }
   else {
	   drawRect.x = (short)((screenWidth - scaleX(1) - playerTurnSprite.frameWidth(1)));
	    drawRect.y = (short) statusIconY;
	    drawRect.width = playerTurnSprite.frameWidth(0);
	    drawRect.height = playerTurnSprite.frameHeight(0);
		playerTurnSprite.drawFrame(graphics, 1, drawRect.x, drawRect.y);
    }
  }




public final void drawAll(Graphics graphics) {
        drawTitles(graphics);
        if (!finished && GameSession.game.mode != 0 ) {
            drawScoreBar(graphics);
        }
    paintHud(graphics);
}


	/**
	 * Computes the preview positions of the cue ball and of the first ball it
	 * hits, then restores the simulated state.
	 */
	public static final void updateAimPreview() {
		shotDirection[0] = -FixedMath.sin(aimAngle << 8);
		shotDirection[1] = FixedMath.sin((aimAngle << 8) + 4194304);
		savedCuePos[0] = FlockSimulation.positions[0][0];
		savedCuePos[1] = FlockSimulation.positions[0][1];
		savedVelocity[0] = FlockSimulation.velocities[0][0];
		savedVelocity[1] = FlockSimulation.velocities[0][1];

		game.probeCueRoom(shotDirection);
		// State is saved after the direction is set and before applyPush, so undoTrialMoves
		// undoes every preview step.
		game.resetMotion();

		boolean skipPreview = Event.isKeyHeld(15);

		if (!skipPreview)
			aimPreviewReady = true;

		game.applyPush(shotDirection, shotPower, sideSpin, topSpin);

		// Index of the ball reported by the first simulation step.
		int bestIndex = game.moveUnit(0, skipPreview);

		// Remember the cue ball position before stepping the preview.
		anchor[0] = FlockSimulation.positions[0][0];
		anchor[1] = FlockSimulation.positions[0][1];

		if (!skipPreview) {
			int level = FlockSimulation.difficulty;
			if (FlockSimulation.playMode == 2 || GameMenuScreen.gameMode == 2)
				level = 0;
			int stepLimit = stepTable[level];

			if (FlockSimulation.cueObstructed) stepLimit >>= 1;
			// Step the cue ball while the simulation reports -3 and store the
			// limited preview points into cueBendPoint and cuePathEnd.
			int cueIdx;
			while ((cueIdx = game.moveUnit(0, false)) == -3);

			cueBendPoint[0] = FlockSimulation.positions[0][0] - anchor[0];
			cueBendPoint[1] = FlockSimulation.positions[0][1] - anchor[1];
			// A first run longer than stepLimit is cut at that length and both preview points
			// coincide; otherwise cueBendPoint is where the ball stopped and cuePathEnd follows the next run.
			if (Vec.length(cueBendPoint) > stepLimit) {
				Vec.normalizeCopy(cueBendPoint, cueBendPoint);
				cueBendPoint[0] = anchor[0] + (((cueBendPoint[0] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -cueBendPoint[0] * stepLimit >> 16) : (int)((long)cueBendPoint[0] * stepLimit >> 16));
				cueBendPoint[1] = anchor[1] + (((cueBendPoint[1] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -cueBendPoint[1] * stepLimit >> 16) : (int)((long)cueBendPoint[1] * stepLimit >> 16));
				PoolTable.clamp(cueBendPoint);
				cuePathEnd[0] = cueBendPoint[0];
				cuePathEnd[1] = cueBendPoint[1];
			} else {
				if (cueIdx != -1 && bestIndex == -1)
					bestIndex = cueIdx;
				cueBendPoint[0] = FlockSimulation.positions[0][0];
				cueBendPoint[1] = FlockSimulation.positions[0][1];
				while (game.moveUnit(0, true) == -3);
				cuePathEnd[0] = FlockSimulation.positions[0][0] - cueBendPoint[0];
				cuePathEnd[1] = FlockSimulation.positions[0][1] - cueBendPoint[1];
				if (Vec.length(cuePathEnd) < stepLimit / 2) {
					cuePathEnd[0] = FlockSimulation.positions[0][0];
					cuePathEnd[1] = FlockSimulation.positions[0][1];
				} else {
					Vec.normalizeCopy(cuePathEnd, cuePathEnd);
					cuePathEnd[0] = cueBendPoint[0] + (((cuePathEnd[0] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -cuePathEnd[0] * stepLimit >> 16) : (int)((long)cuePathEnd[0] * stepLimit >> 16));
					cuePathEnd[1] = cueBendPoint[1] + (((cuePathEnd[1] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -cuePathEnd[1] * stepLimit >> 16) : (int)((long)cuePathEnd[1] * stepLimit >> 16));
					PoolTable.clamp(cuePathEnd);
				}
			}

			// Do the same for the hit ball, starting at startPoint and storing
			// the preview points into endPoint and targetPathEnd.
			if (bestIndex > 0) {
				startPoint[0] = FlockSimulation.positions[bestIndex][0];
				startPoint[1] = FlockSimulation.positions[bestIndex][1];
				int dist = FixedMath.sqrt(((int)((long)(savedCuePos[0] - startPoint[0]) * (savedCuePos[0] - startPoint[0]) >> 16) + (int)((long)(savedCuePos[1] - startPoint[1]) * (savedCuePos[1] - startPoint[1]) >> 16)));
				int raw;
				int limit = (raw = distanceTable[level] - dist) < minTable[level] ? minTable[level]
						: raw > maxTable[level] ? maxTable[level] : raw;

				if (FlockSimulation.cueObstructed) limit >>= 1;
				while (game.moveUnit(bestIndex, false) == -3);
				endPoint[0] = FlockSimulation.positions[bestIndex][0] - startPoint[0];
				endPoint[1] = FlockSimulation.positions[bestIndex][1] - startPoint[1];
				if (Vec.length(endPoint) > limit) {
					Vec.normalizeCopy(endPoint, endPoint);
					endPoint[0] = startPoint[0] + (((endPoint[0] ^ limit) & 0x8000000) != 0 ? -(int)((long) -endPoint[0] * limit >> 16) : (int)((long)endPoint[0] * limit >> 16));
					endPoint[1] = startPoint[1] + (((endPoint[1] ^ limit) & 0x8000000) != 0 ? -(int)((long) -endPoint[1] * limit >> 16) : (int)((long)endPoint[1] * limit >> 16));
					PoolTable.clamp(endPoint);
					targetPathEnd[0] = endPoint[0];
					targetPathEnd[1] = endPoint[1];
				} else {
					endPoint[0] = FlockSimulation.positions[bestIndex][0];
					endPoint[1] = FlockSimulation.positions[bestIndex][1];
					while (game.moveUnit(bestIndex, true) == -3);
					targetPathEnd[0] = FlockSimulation.positions[bestIndex][0] - endPoint[0];
					targetPathEnd[1] = FlockSimulation.positions[bestIndex][1] - endPoint[1];
					if (Vec.length(targetPathEnd) < limit / 2) {
						targetPathEnd[0] = FlockSimulation.positions[bestIndex][0];
						targetPathEnd[1] = FlockSimulation.positions[bestIndex][1];
					} else {
						Vec.normalizeCopy(targetPathEnd, targetPathEnd);
						targetPathEnd[0] = endPoint[0] + (((targetPathEnd[0] ^ limit) & 0x8000000) != 0 ? -(int)((long) -targetPathEnd[0] * limit >> 16) : (int)((long)targetPathEnd[0] * limit >> 16));
						targetPathEnd[1] = endPoint[1] + (((targetPathEnd[1] ^ limit) & 0x8000000) != 0 ? -(int)((long) -targetPathEnd[1] * limit >> 16) : (int)((long)targetPathEnd[1] * limit >> 16));
						PoolTable.clamp(targetPathEnd);
					}
				}
				FlockSimulation.positions[bestIndex][0] = startPoint[0];
				FlockSimulation.positions[bestIndex][1] = startPoint[1];
			}
		} else {
			if (bestIndex > 0) {
				startPoint[0] = FlockSimulation.positions[bestIndex][0];
				startPoint[1] = FlockSimulation.positions[bestIndex][1];
				endPoint[0] = FlockSimulation.positions[bestIndex][0];
				endPoint[1] = FlockSimulation.positions[bestIndex][1];
				targetPathEnd[0] = FlockSimulation.positions[bestIndex][0];
				targetPathEnd[1] = FlockSimulation.positions[bestIndex][1];
			}

			cueBendPoint[0] = anchor[0];
			cueBendPoint[1] = anchor[1];
			cuePathEnd[0] = anchor[0];
			cuePathEnd[1] = anchor[1];
		}

		// Reset the simulated state and put back the cue ball position
		// saved at the start.
		game.undoTrialMoves();
		FlockSimulation.positions[0][0] = savedCuePos[0];
		FlockSimulation.positions[0][1] = savedCuePos[1];

		// Restore the velocity of the cue ball as well.
		FlockSimulation.velocities[0][0] = savedVelocity[0];
		FlockSimulation.velocities[0][1] = savedVelocity[1];

		// Store the index of the ball found by the preview.
		cueTarget = bestIndex;
	}

	public final int getColor(int ball) {
		switch (ball) {
			case 0:
				return 14939352;
			case 1:
				return 16772669;
			case 2:
				return 4325185;
			case 3:
				return 8272128;
			case 4:
				return 17630;
			case 5:
				return 16751268;
			case 6:
				return 789516;
			default:
				return 14811136;
		}
	}

	public final int getShade(int ball) {
		switch (ball) {
			case 0:
				return 9881722;
			case 1:
				return 8364077;
			case 2:
				return 2978575;
			case 3:
				return 6576655;
			case 4:
				return 1399423;
			case 5:
				return 8360252;
			case 6:
				return 3232534;
			default:
				return 8346122;
		}
	}

  // Draws the cue and its aiming guide lines.
    // All products below are 16.16 fixed-point multiplications done on the magnitudes.
    public final void drawCue(Graphics g)
    {
        int origin[] = FlockSimulation.cueStart;
        boolean cueVisible = true;
        if(game.mode > 7 || game.mode == 6)
            return;
        cueAxis[0] = -shotDirection[0];
        cueAxis[1] = -shotDirection[1];
        cueAxis[2] = 0;
        // Side direction: cross product of the reversed view vector with the orientation's third row
        cueSide[0] = (((cueAxis[1] ^ slotFrames[activeSet][cameraView][2][2]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)slotFrames[activeSet][cameraView][2][2] >> 16) : (int)((long)cueAxis[1] * (long)slotFrames[activeSet][cameraView][2][2] >> 16)) - (((cueAxis[2] ^ slotFrames[activeSet][cameraView][2][1]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)slotFrames[activeSet][cameraView][2][1] >> 16) : (int)((long)cueAxis[2] * (long)slotFrames[activeSet][cameraView][2][1] >> 16));
        cueSide[1] = (((cueAxis[2] ^ slotFrames[activeSet][cameraView][2][0]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)slotFrames[activeSet][cameraView][2][0] >> 16) : (int)((long)cueAxis[2] * (long)slotFrames[activeSet][cameraView][2][0] >> 16)) - (((cueAxis[0] ^ slotFrames[activeSet][cameraView][2][2]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)slotFrames[activeSet][cameraView][2][2] >> 16) : (int)((long)cueAxis[0] * (long)slotFrames[activeSet][cameraView][2][2] >> 16));
        cueSide[2] = (((cueAxis[0] ^ slotFrames[activeSet][cameraView][2][1]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)slotFrames[activeSet][cameraView][2][1] >> 16) : (int)((long)cueAxis[0] * (long)slotFrames[activeSet][cameraView][2][1] >> 16)) - (((cueAxis[1] ^ slotFrames[activeSet][cameraView][2][0]) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)slotFrames[activeSet][cameraView][2][0] >> 16) : (int)((long)cueAxis[1] * (long)slotFrames[activeSet][cameraView][2][0] >> 16));
        // This is the gap from origin to the cue tip. With the default shotPower of 0.5, it is
        // 12.0 + 6.0 + BALL_RADIUS.
        int dist = 0xc0000 + shotPower * 12 + PoolTable.BALL_RADIUS;
        // In modes 5 and 7 the cue distance is animated over three phases, then the cue is hidden
        if(game.mode == 5 || game.mode == 7)
        {
            int active = 0;
            int phaseLength = game.getStrokeTime();
            if(game.modeElapsed < phaseLength)
            {
                int elapsed = game.modeElapsed;
                if(elapsed < 0)
                    elapsed = 0;
                if(elapsed > phaseLength)
                    elapsed = phaseLength;
                int angle = (int)(((long)elapsed << 16) / phaseLength);
                int scale = 0x800000;
                angle = ((angle ^ scale) & 0x8000000) != 0 ? -(int)((long)(-angle) * (long)scale >> 16) : (int)((long)angle * (long)scale >> 16);
                scale = FixedMath.sin(angle);
                int delta = 0x10000 - scale;
                if(angle > 0x400000)
                    delta *= 2;
                delta = 0x10000 - delta;
                delta = ((delta ^ dist) & 0x8000000) != 0 ? -(int)((long)(-delta) * (long)dist >> 16) : (int)((long)delta * (long)dist >> 16);
                dist += delta;
                active = 1;
            } else
            if(game.modeElapsed < phaseLength * 2)
            {
                dist -= dist;
                active = 1;
            } else
            if(game.modeElapsed < phaseLength * 3)
            {
                int elapsed = game.modeElapsed - phaseLength * 2;
                if(elapsed < 0)
                    elapsed = 0;
                if(elapsed > phaseLength)
                    elapsed = phaseLength;
                int angle = (int)(((long)elapsed << 16) / phaseLength);
                int scale = 0x400000;
                angle = ((angle ^ scale) & 0x8000000) != 0 ? -(int)((long)(-angle) * (long)scale >> 16) : (int)((long)angle * (long)scale >> 16);
                scale = FixedMath.sin(angle);
                scale = ((scale ^ 0x600000) & 0x8000000) != 0 ? -(int)((long)(-scale) * 0x600000L >> 16) : (int)((long)scale * 0x600000L >> 16);
                dist += scale - dist;
                active = 1;
            }
            if(active != 0)
                cueVisible = true;
            else
                cueVisible = false;
        }
        if(cueVisible)
        {
            // The cue spans from dist to dist + 60.0 along cueAxis.
            cueEnds[0][0] = origin[0] + ((((cueAxis[0] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)dist >> 16) : (int)((long)cueAxis[0] * (long)dist >> 16)));
            cueEnds[0][1] = origin[1] + ((((cueAxis[1] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)dist >> 16) : (int)((long)cueAxis[1] * (long)dist >> 16)));
            cueEnds[0][2] = origin[2] + ((((cueAxis[2] ^ dist) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)dist >> 16) : (int)((long)cueAxis[2] * (long)dist >> 16)));
            cueEnds[1][0] = origin[0] + ((((cueAxis[0] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)cueAxis[0] * (long)(dist + 0x3c0000) >> 16)));
            cueEnds[1][1] = origin[1] + ((((cueAxis[1] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)cueAxis[1] * (long)(dist + 0x3c0000) >> 16)));
            cueEnds[1][2] = origin[2] + ((((cueAxis[2] ^ dist + 0x3c0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)(dist + 0x3c0000) >> 16) : (int)((long)cueAxis[2] * (long)(dist + 0x3c0000) >> 16)));
            cornerBase[0][0] = cueEnds[0][0];
            cornerBase[0][1] = cueEnds[0][1];
            cornerBase[0][2] = cueEnds[0][2];
            cornerBase[3][0] = cueEnds[1][0];
            cornerBase[3][1] = cueEnds[1][1];
            cornerBase[3][2] = cueEnds[1][2];
            cornerBase[1][0] = origin[0] + ((((cueAxis[0] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)cueAxis[0] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[1][1] = origin[1] + ((((cueAxis[1] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)cueAxis[1] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[1][2] = origin[2] + ((((cueAxis[2] ^ dist + 0x2a0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)(dist + 0x2a0000) >> 16) : (int)((long)cueAxis[2] * (long)(dist + 0x2a0000) >> 16)));
            cornerBase[2][0] = origin[0] + ((((cueAxis[0] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)cueAxis[0] * (long)(dist + 0x3b0000) >> 16)));
            cornerBase[2][1] = origin[1] + ((((cueAxis[1] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)cueAxis[1] * (long)(dist + 0x3b0000) >> 16)));
            cornerBase[2][2] = origin[2] + ((((cueAxis[2] ^ dist + 0x3b0000) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[2]) * (long)(dist + 0x3b0000) >> 16) : (int)((long)cueAxis[2] * (long)(dist + 0x3b0000) >> 16)));
            // cornersA is the near piece. Points 0 and 1 straddle cornerBase[0] by cueHalfWidths[0]
            // and points 2 and 3 straddle cornerBase[1] by cueHalfWidths[1]. They go round the
            // outline in that order, and point 4 sits on the axis. The face tables index these
            // slots, so reordering them breaks every face.
            cornersA[0][0] = cornerBase[0][0] + ((((cueSide[0] ^ cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)cueHalfWidths[0] >> 16) : (int)((long)cueSide[0] * (long)cueHalfWidths[0] >> 16)));
            cornersA[0][1] = cornerBase[0][1] + ((((cueSide[1] ^ cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)cueHalfWidths[0] >> 16) : (int)((long)cueSide[1] * (long)cueHalfWidths[0] >> 16)));
            cornersA[0][2] = cornerBase[0][2] + ((((cueSide[2] ^ cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)cueHalfWidths[0] >> 16) : (int)((long)cueSide[2] * (long)cueHalfWidths[0] >> 16)));
            cornersA[1][0] = cornerBase[0][0] + ((((cueSide[0] ^ -cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)(-cueHalfWidths[0]) >> 16) : (int)((long)cueSide[0] * (long)(-cueHalfWidths[0]) >> 16)));
            cornersA[1][1] = cornerBase[0][1] + ((((cueSide[1] ^ -cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)(-cueHalfWidths[0]) >> 16) : (int)((long)cueSide[1] * (long)(-cueHalfWidths[0]) >> 16)));
            cornersA[1][2] = cornerBase[0][2] + ((((cueSide[2] ^ -cueHalfWidths[0]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)(-cueHalfWidths[0]) >> 16) : (int)((long)cueSide[2] * (long)(-cueHalfWidths[0]) >> 16)));
            cornersA[2][0] = cornerBase[1][0] + ((((cueSide[0] ^ -cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)(-cueHalfWidths[1]) >> 16) : (int)((long)cueSide[0] * (long)(-cueHalfWidths[1]) >> 16)));
            cornersA[2][1] = cornerBase[1][1] + ((((cueSide[1] ^ -cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)(-cueHalfWidths[1]) >> 16) : (int)((long)cueSide[1] * (long)(-cueHalfWidths[1]) >> 16)));
            cornersA[2][2] = cornerBase[1][2] + ((((cueSide[2] ^ -cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)(-cueHalfWidths[1]) >> 16) : (int)((long)cueSide[2] * (long)(-cueHalfWidths[1]) >> 16)));
            cornersA[3][0] = cornerBase[1][0] + ((((cueSide[0] ^ cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)cueHalfWidths[1] >> 16) : (int)((long)cueSide[0] * (long)cueHalfWidths[1] >> 16)));
            cornersA[3][1] = cornerBase[1][1] + ((((cueSide[1] ^ cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)cueHalfWidths[1] >> 16) : (int)((long)cueSide[1] * (long)cueHalfWidths[1] >> 16)));
            cornersA[3][2] = cornerBase[1][2] + ((((cueSide[2] ^ cueHalfWidths[1]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)cueHalfWidths[1] >> 16) : (int)((long)cueSide[2] * (long)cueHalfWidths[1] >> 16)));
            cornersA[4][0] = cornerBase[2][0];
            cornersA[4][1] = cornerBase[2][1];
            cornersA[4][2] = cornerBase[2][2];
            cornersB[0][0] = cornerBase[3][0] + ((((cueSide[0] ^ cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)cueHalfWidths[3] >> 16) : (int)((long)cueSide[0] * (long)cueHalfWidths[3] >> 16)));
            cornersB[0][1] = cornerBase[3][1] + ((((cueSide[1] ^ cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)cueHalfWidths[3] >> 16) : (int)((long)cueSide[1] * (long)cueHalfWidths[3] >> 16)));
            cornersB[0][2] = cornerBase[3][2] + ((((cueSide[2] ^ cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)cueHalfWidths[3] >> 16) : (int)((long)cueSide[2] * (long)cueHalfWidths[3] >> 16)));
            cornersB[1][0] = cornerBase[3][0] + ((((cueSide[0] ^ -cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)(-cueHalfWidths[3]) >> 16) : (int)((long)cueSide[0] * (long)(-cueHalfWidths[3]) >> 16)));
            cornersB[1][1] = cornerBase[3][1] + ((((cueSide[1] ^ -cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)(-cueHalfWidths[3]) >> 16) : (int)((long)cueSide[1] * (long)(-cueHalfWidths[3]) >> 16)));
            cornersB[1][2] = cornerBase[3][2] + ((((cueSide[2] ^ -cueHalfWidths[3]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)(-cueHalfWidths[3]) >> 16) : (int)((long)cueSide[2] * (long)(-cueHalfWidths[3]) >> 16)));
            cornersB[2][0] = cornerBase[2][0] + ((((cueSide[0] ^ -cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)(-cueHalfWidths[2]) >> 16) : (int)((long)cueSide[0] * (long)(-cueHalfWidths[2]) >> 16)));
            cornersB[2][1] = cornerBase[2][1] + ((((cueSide[1] ^ -cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)(-cueHalfWidths[2]) >> 16) : (int)((long)cueSide[1] * (long)(-cueHalfWidths[2]) >> 16)));
            cornersB[2][2] = cornerBase[2][2] + ((((cueSide[2] ^ -cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)(-cueHalfWidths[2]) >> 16) : (int)((long)cueSide[2] * (long)(-cueHalfWidths[2]) >> 16)));
            cornersB[3][0] = cornerBase[2][0] + ((((cueSide[0] ^ cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[0]) * (long)cueHalfWidths[2] >> 16) : (int)((long)cueSide[0] * (long)cueHalfWidths[2] >> 16)));
            cornersB[3][1] = cornerBase[2][1] + ((((cueSide[1] ^ cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[1]) * (long)cueHalfWidths[2] >> 16) : (int)((long)cueSide[1] * (long)cueHalfWidths[2] >> 16)));
            cornersB[3][2] = cornerBase[2][2] + ((((cueSide[2] ^ cueHalfWidths[2]) & 0x8000000) != 0 ? -(int)((long)(-cueSide[2]) * (long)cueHalfWidths[2] >> 16) : (int)((long)cueSide[2] * (long)cueHalfWidths[2] >> 16)));
            cornersB[4][0] = cornersA[4][0];
            cornersB[4][1] = cornersA[4][1];
            cornersB[4][2] = cornersA[4][2];
            cornersB[5][0] = cornersA[2][0];
            cornersB[5][1] = cornersA[2][1];
            cornersB[5][2] = cornersA[2][2];
            cornersB[6][0] = cornersA[3][0];
            cornersB[6][1] = cornersA[3][1];
            cornersB[6][2] = cornersA[3][2];
            if(Bitmap.clipDirty)
            {
                g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                Bitmap.clipDirty = false;
            }
            if(game.mode >= 2 && game.mode < 5)
            {
                int color = getColor(0);
                int shade = getShade(0);
                // The guide starts 2 * BALL_RADIUS from positions[0], on the side opposite the
                // cue. Only x and y are set here.
                tmpPoint[0] = FlockSimulation.positions[0][0] + ((((cueAxis[0] ^ -PoolTable.BALL_RADIUS * 2) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[0]) * (long)(-PoolTable.BALL_RADIUS * 2) >> 16) : (int)((long)cueAxis[0] * (long)(-PoolTable.BALL_RADIUS * 2) >> 16)));
                tmpPoint[1] = FlockSimulation.positions[0][1] + ((((cueAxis[1] ^ -PoolTable.BALL_RADIUS * 2) & 0x8000000) != 0 ? -(int)((long)(-cueAxis[1]) * (long)(-PoolTable.BALL_RADIUS * 2) >> 16) : (int)((long)cueAxis[1] * (long)(-PoolTable.BALL_RADIUS * 2) >> 16)));
                drawSegment(g, tmpPoint, anchor, color, shade);
                drawRing(g, anchor[0], anchor[1], PoolTable.BALL_RADIUS, PoolTable.BALL_RADIUS, color);
                if(cuePathEnd[0] == cueBendPoint[0] && cuePathEnd[1] == cueBendPoint[1])
                    drawSegment(g, anchor, cueBendPoint, color, shade);
                else
                {
                    drawSegment(g, anchor, cueBendPoint, color, shade);
                    drawRing(g, cueBendPoint[0], cueBendPoint[1], PoolTable.BALL_RADIUS, PoolTable.BALL_RADIUS, color);
                    drawSegment(g, cueBendPoint, cuePathEnd, color, shade);
                }
                if(cueTarget > 0)
                {
                    int targetColor = getColor(cueTarget);
                    int targetShade = getShade(cueTarget);
                    // The direction is normalised so the path starts exactly 2 * BALL_RADIUS
                    // past startPoint, whatever the path length.
                    tmpDir[0] = endPoint[0] - startPoint[0];
                    tmpDir[1] = endPoint[1] - startPoint[1];
                    Vec.normalizeCopy(tmpDir, tmpDir);
                    tmpPoint[0] = startPoint[0] + (((tmpDir[0] ^ PoolTable.BALL_RADIUS * 2) & 0x8000000) != 0 ? -(int)((long)(-tmpDir[0]) * (long)(PoolTable.BALL_RADIUS * 2) >> 16) : (int)((long)tmpDir[0] * (long)(PoolTable.BALL_RADIUS * 2) >> 16));
                    tmpPoint[1] = startPoint[1] + (((tmpDir[1] ^ PoolTable.BALL_RADIUS * 2) & 0x8000000) != 0 ? -(int)((long)(-tmpDir[1]) * (long)(PoolTable.BALL_RADIUS * 2) >> 16) : (int)((long)tmpDir[1] * (long)(PoolTable.BALL_RADIUS * 2) >> 16));
                    drawSegment(g, tmpPoint, endPoint, targetColor, targetShade);
                    // The bend ring and the final leg are drawn only when targetPathEnd differs from
                    // endPoint in x or y.
                    if(targetPathEnd[0] != endPoint[0] || targetPathEnd[1] != endPoint[1])
                    {
                        drawRing(g, endPoint[0], endPoint[1], PoolTable.BALL_RADIUS, PoolTable.BALL_RADIUS, targetColor);
                        drawSegment(g, endPoint, targetPathEnd, targetColor, targetShade);
                    }
                }
            }
            ColorUtil.setColor(g, 10454635);
            Vectors.drawLineStrip(g, cornersA, faceOrderA);

            ColorUtil.setColor(g, 7822915);
            Vectors.drawLineStrip(g, cornersB, faceOrderD);

            ColorUtil.setColor(g, 13744285);
            Vectors.fillPolygons(g, cornersA, nearTriangles);

            ColorUtil.setColor(g, 3092271);
            Vectors.drawLineStrip(g, cornersA, faceOrderB);

            ColorUtil.setColor(g, 5253892);
            Vectors.fillPolygons(g, cornersB, faceOrderC);
        }
        return;
    }
    
    public final void drawRing(Graphics g, int x, int y, int z, int radius, int color)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            Bitmap.clipDirty = false;
        }
        ColorUtil.setColor(g, color);
        // Alternates between the two projected vertex slots so each step draws one edge
        int slot = 0;
        for(int step = 0; step < 17; step++)
        {
            int sinValue = FixedMath.sin((step < 0 ? -(-step << 16) : step << 16) * 16);
            int cosValue = FixedMath.sin((step < 0 ? -(-step << 16) : step << 16) * 16 + 0x400000);
            worldPoint[0] = x + (((sinValue ^ radius) & 0x8000000) != 0 ? -(int)((long)(-sinValue) * (long)radius >> 16) : (int)((long)sinValue * (long)radius >> 16));
            worldPoint[1] = y + (((cosValue ^ radius) & 0x8000000) != 0 ? -(int)((long)(-cosValue) * (long)radius >> 16) : (int)((long)cosValue * (long)radius >> 16));
            worldPoint[2] = z;
            Vectors.project(screenPoints[slot], worldPoint);
            if(step > 0)
            {
                int x1 = screenPoints[slot][0] < 0 ? -(-screenPoints[slot][0] >> 16) : screenPoints[slot][0] >> 16;
                int y1 = screenPoints[slot][1] < 0 ? -(-screenPoints[slot][1] >> 16) : screenPoints[slot][1] >> 16;
                int x2 = screenPoints[1 - slot][0] < 0 ? -(-screenPoints[1 - slot][0] >> 16) : screenPoints[1 - slot][0] >> 16;
                int y2 = screenPoints[1 - slot][1] < 0 ? -(-screenPoints[1 - slot][1] >> 16) : screenPoints[1 - slot][1] >> 16;
                g.drawLine(x1, y1, x2, y2);
            }
            slot = 1 - slot;
        }

        return;
    }   
    
    /**
     * Projects (x, y) on the z = 0 plane and marks it with a dot plus a one-pixel centre in
     * a second colour. It uses screenPoints[0] as scratch, which drawRing also writes.
     */
    public final void drawMarker(Graphics g, int x, int y)
    {
        if(Bitmap.clipDirty)
        {
            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            Bitmap.clipDirty = false;
        }
        tmpVertex[0] = x;
        tmpVertex[1] = y;
        tmpVertex[2] = 0;
        Vectors.project(screenPoints[0], tmpVertex);
        int screenX = screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16;
        int screenY = screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16;
        ColorUtil.setColor(g, 9881722);
        ColorUtil.drawDot(g, screenX, screenY);
        ColorUtil.setColor(g, 14939352);
        g.drawLine(screenX, screenY, screenX, screenY);
        return;
    }

  // Most state is static and shared, and the drawing and orientation helpers reuse static scratch
  // arrays, so none of them is reentrant.
   // Draws the projected polyline; each visible segment gets an outline in edgeColor, then the line itself in faceColor.
   public static final void drawStrip(Graphics g, int[][] strip, int startIdx, int endIdx, int faceColor, int edgeColor) {
      int n = 0;
      // Restores a full-screen clip only when Bitmap.clipDirty flags a change, then clears the
      // flag.
      if(Bitmap.clipDirty) {
         g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
         Bitmap.clipDirty = false;
      }

      int end = endIdx < startIdx?startIdx:(endIdx > strip.length?strip.length:endIdx);
      int start = startIdx < 0?0:(startIdx > end - 1?end - 1:startIdx);

      for(int i = start; i < end; ++i) {
         Vectors.project(screenPoints[n], strip[i]);
         pointDepths[n] = Vectors.camera.depthOf(strip[i]);
         if(i > start && pointDepths[n] > Vectors.nearDepth && pointDepths[1 - n] > Vectors.nearDepth) {
            int dx = screenPoints[n][0] - screenPoints[1 - n][0] < 0?-(screenPoints[n][0] - screenPoints[1 - n][0]):screenPoints[n][0] - screenPoints[1 - n][0];
            int dy = screenPoints[n][1] - screenPoints[1 - n][1] < 0?-(screenPoints[n][1] - screenPoints[1 - n][1]):screenPoints[n][1] - screenPoints[1 - n][1];
            ColorUtil.setColor(g, edgeColor);
            if(dx > dy) {
               if(dy > 0) {
                  int off = dx / dy >> 1;
                  if(off < 1) {
                     off = 1;
                  } else if(off > 2) {
                     off = 2;
                  }

                  Vectors.drawLine(g, (screenPoints[n][0] < 0?-(-screenPoints[n][0] >> 16):screenPoints[n][0] >> 16) - off, screenPoints[n][1] < 0?-(-screenPoints[n][1] >> 16):screenPoints[n][1] >> 16, (screenPoints[1 - n][0] < 0?-(-screenPoints[1 - n][0] >> 16):screenPoints[1 - n][0] >> 16) - off, screenPoints[1 - n][1] < 0?-(-screenPoints[1 - n][1] >> 16):screenPoints[1 - n][1] >> 16);
                  Vectors.drawLine(g, (screenPoints[n][0] < 0?-(-screenPoints[n][0] >> 16):screenPoints[n][0] >> 16) + off, screenPoints[n][1] < 0?-(-screenPoints[n][1] >> 16):screenPoints[n][1] >> 16, (screenPoints[1 - n][0] < 0?-(-screenPoints[1 - n][0] >> 16):screenPoints[1 - n][0] >> 16) + off, screenPoints[1 - n][1] < 0?-(-screenPoints[1 - n][1] >> 16):screenPoints[1 - n][1] >> 16);
               }
            } else if(dx > 0) {
               int off = dy / dx >> 1;
               if(off < 1) {
                  off = 1;
               } else if(off > 2) {
                  off = 2;
               }

               Vectors.drawLine(g, screenPoints[n][0] < 0?-(-screenPoints[n][0] >> 16):screenPoints[n][0] >> 16, (screenPoints[n][1] < 0?-(-screenPoints[n][1] >> 16):screenPoints[n][1] >> 16) - off, screenPoints[1 - n][0] < 0?-(-screenPoints[1 - n][0] >> 16):screenPoints[1 - n][0] >> 16, (screenPoints[1 - n][1] < 0?-(-screenPoints[1 - n][1] >> 16):screenPoints[1 - n][1] >> 16) - off);
               Vectors.drawLine(g, screenPoints[n][0] < 0?-(-screenPoints[n][0] >> 16):screenPoints[n][0] >> 16, (screenPoints[n][1] < 0?-(-screenPoints[n][1] >> 16):screenPoints[n][1] >> 16) + off, screenPoints[1 - n][0] < 0?-(-screenPoints[1 - n][0] >> 16):screenPoints[1 - n][0] >> 16, (screenPoints[1 - n][1] < 0?-(-screenPoints[1 - n][1] >> 16):screenPoints[1 - n][1] >> 16) + off);
            }

            ColorUtil.setColor(g, faceColor);
            Vectors.drawLine(g, screenPoints[n][0] < 0?-(-screenPoints[n][0] >> 16):screenPoints[n][0] >> 16, screenPoints[n][1] < 0?-(-screenPoints[n][1] >> 16):screenPoints[n][1] >> 16, screenPoints[1 - n][0] < 0?-(-screenPoints[1 - n][0] >> 16):screenPoints[1 - n][0] >> 16, screenPoints[1 - n][1] < 0?-(-screenPoints[1 - n][1] >> 16):screenPoints[1 - n][1] >> 16);
         }

         screenPoints[1 - n][0] = screenPoints[n][0];
         screenPoints[1 - n][1] = screenPoints[n][1];
         pointDepths[1 - n] = pointDepths[n];
         n = 1 - n;
      }

   }

   /**
    * Copies only x and y of both points and sets both z values to PoolTable.BALL_RADIUS.
    * segmentBuffer is shared static scratch, so this call is not reentrant.
    */
   public static final void drawSegment(Graphics g, int[] p1, int[] p2, int faceColor, int edgeColor) {
      segmentBuffer[0][0] = p1[0];
      segmentBuffer[0][1] = p1[1];
      segmentBuffer[1][0] = p2[0];
      segmentBuffer[1][1] = p2[1];
      segmentBuffer[0][2] = segmentBuffer[1][2] = PoolTable.BALL_RADIUS;
      drawStrip(g, segmentBuffer, 0, 2, faceColor, edgeColor);
   }

   public final void buildBaulkArc() {
      int n = 10;
      baulkArc = new int[11][3];
      int radius = PoolTable.D_RADIUS;
      // step is the angle step: 2^39 / (10 << 16) = 838860. Point s uses angle s*step, so the 11 points
      // run from 0 to 8388600.
      int step = (int)(549755813888L / (long)(n << 16));
      int y = -PoolTable.BAULK_LINE_DISTANCE;

      for(int s = 0; s <= n; ++s) {
         int angle = s < 0?-(-s << 16):s << 16;
         int xFactor = FixedMath.sin((((angle ^ step) & 134217728) != 0?-(int)((long)(-angle) * (long)step >> 16):(int)((long)angle * (long)step >> 16)) + 4194304);
         int yFactor = FixedMath.sin((((angle ^ step) & 134217728) != 0?-(int)((long)(-angle) * (long)step >> 16):(int)((long)angle * (long)step >> 16)) + 4194304 + 4194304);
         // Both offsets are scaled by D_RADIUS. The ring is offset by -BAULK_LINE_DISTANCE in y and
         // lies at z = 0.
         int xOffset = ((xFactor ^ radius) & 134217728) != 0?-(int)((long)(-xFactor) * (long)radius >> 16):(int)((long)xFactor * (long)radius >> 16);
         int yOffset = ((yFactor ^ radius) & 134217728) != 0?-(int)((long)(-yFactor) * (long)radius >> 16):(int)((long)yFactor * (long)radius >> 16);
         baulkArc[s][0] = xOffset + 0;
         baulkArc[s][1] = yOffset + y;
         baulkArc[s][2] = 0;
      }

   }

   /**
    * The baulk line, then the optional arc, then the spot marker, so each draws over the ones before.
    */
   public final void drawTableMarkings(Graphics g) {
      drawStrip(g, baulkLine, 0, baulkLine.length, 14939352, 9881722);
      if(FlockSimulation.isVisible()) {
         drawStrip(g, baulkArc, 0, baulkArc.length, 14939352, 9881722);
      }

      drawMarker(g, 0, PoolTable.BLACK_SPOT_Y);
   }

   public static final void sortByDepth(int[] indices, int[][] values) {
      int n = FlockSimulation.unitCount;
      int begin = 0;
      int end = n - 1;

      while(begin < end) {
         int newBegin = end;
         int newEnd = begin;
         begin = indices.length;

         for(int i = newEnd; i < newBegin; ++i) {
            if(values[indices[i]][2] < values[indices[i + 1]][2]) {
               int tmp = indices[i];
               indices[i] = indices[i + 1];
               indices[i + 1] = tmp;
               if(i < begin) {
                  begin = i - 1;
                  if(begin < 0) {
                     begin = 0;
                  }
               } else if(i > end) {
                  end = i + 1;
               }
            }
         }
      }

   }

   public final void updateOrientations(int timeDelta) {
      for(int i = 0; i < FlockSimulation.unitCount; ++i) {
         if((FlockSimulation.movingMask & 1 << i) != 0) {
            int force = FlockSimulation.spins[i][0];
            int w = 0;
            if(force <= -16 || force >= 16) {
               force *= 4;
               w = -(((force ^ timeDelta) & 134217728) != 0?-(int)((long)(-force) * (long)timeDelta >> 16):(int)((long)force * (long)timeDelta >> 16));

               // wrap the angle into one turn
               for(; w < 0; w += 16777217) {
                  ;
               }

               while(w > 16777216) {
                  w -= 16777217;
               }

               Vectors.rotate(orientations[i], w);
            }

            force = FlockSimulation.spins[i][1];
            if(force <= -16 || force >= 16) {
               force *= 16;
               w = -(((force ^ timeDelta) & 134217728) != 0?-(int)((long)(-force) * (long)timeDelta >> 16):(int)((long)force * (long)timeDelta >> 16));

               for(; w < 0; w += 16777217) {
                  ;
               }

               while(w > 16777216) {
                  w -= 16777217;
               }

               Vec.normalizeInto(transformedVec, FlockSimulation.velocities[i]);
               // rotation axis = direction of travel x reference vector
               rotationAxis[0] = ((transformedVec[1] ^ referenceVec[2]) & 134217728) != 0?-(int)((long)(-transformedVec[1]) * (long)referenceVec[2] >> 16):(int)((long)transformedVec[1] * (long)referenceVec[2] >> 16);
               rotationAxis[0] -= ((transformedVec[2] ^ referenceVec[1]) & 134217728) != 0?-(int)((long)(-transformedVec[2]) * (long)referenceVec[1] >> 16):(int)((long)transformedVec[2] * (long)referenceVec[1] >> 16);
               rotationAxis[1] = ((transformedVec[2] ^ referenceVec[0]) & 134217728) != 0?-(int)((long)(-transformedVec[2]) * (long)referenceVec[0] >> 16):(int)((long)transformedVec[2] * (long)referenceVec[0] >> 16);
               rotationAxis[1] -= ((transformedVec[0] ^ referenceVec[2]) & 134217728) != 0?-(int)((long)(-transformedVec[0]) * (long)referenceVec[2] >> 16):(int)((long)transformedVec[0] * (long)referenceVec[2] >> 16);
               rotationAxis[2] = ((transformedVec[0] ^ referenceVec[1]) & 134217728) != 0?-(int)((long)(-transformedVec[0]) * (long)referenceVec[1] >> 16):(int)((long)transformedVec[0] * (long)referenceVec[1] >> 16);
               rotationAxis[2] -= ((transformedVec[1] ^ referenceVec[0]) & 134217728) != 0?-(int)((long)(-transformedVec[1]) * (long)referenceVec[0] >> 16):(int)((long)transformedVec[1] * (long)referenceVec[0] >> 16);
               Vectors.rotateAround(orientations[i], rotationAxis, w);
            }
         }
      }

   }

   public final void computeFaceSector(int idx) {
      toViewSpace(viewOrientation, FlockSimulation.positions[idx], orientations[idx]);
      int front = this.frontSector(viewOrientation);
      int back = 0;
      if(!active) {
         back = this.backSector(viewOrientation);
      }

      faceIndex[idx] = this.packSector(back, front);
      faceFlags[idx] = this.sectorFlags(back, front);
   }

   public static final void randomizeOrientations() {
      for(int i = 0; i < FlockSimulation.unitCount; ++i) {
         orientations[i][0] = 65536 * FlockSimulation.randomInRange(0, 10);
         orientations[i][1] = 65536 * FlockSimulation.randomInRange(0, 10);
         orientations[i][2] = 65536 * FlockSimulation.randomInRange(0, 10);
         Vec.normalizeInto(orientations[i], orientations[i]);
      }

   }

   // Maps vec from the frame that faces the camera at position into world space.
   public final void toViewSpace(int[] out, int[] position, int[] vec) {
      this.localPos[0] = position[0] - cameraMatrix[3][0];
      this.localPos[1] = position[1] - cameraMatrix[3][1];
      this.localPos[2] = position[2] - cameraMatrix[3][2];
      Vec.normalizeInto(this.localPos, this.localPos);
      this.normalVec[0] = ((cameraMatrix[1][1] ^ this.localPos[2]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][1]) * (long)this.localPos[2] >> 16):(int)((long)cameraMatrix[1][1] * (long)this.localPos[2] >> 16);
      this.normalVec[0] -= ((cameraMatrix[1][2] ^ this.localPos[1]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][2]) * (long)this.localPos[1] >> 16):(int)((long)cameraMatrix[1][2] * (long)this.localPos[1] >> 16);
      this.normalVec[1] = ((cameraMatrix[1][2] ^ this.localPos[0]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][2]) * (long)this.localPos[0] >> 16):(int)((long)cameraMatrix[1][2] * (long)this.localPos[0] >> 16);
      this.normalVec[1] -= ((cameraMatrix[1][0] ^ this.localPos[2]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][0]) * (long)this.localPos[2] >> 16):(int)((long)cameraMatrix[1][0] * (long)this.localPos[2] >> 16);
      this.normalVec[2] = ((cameraMatrix[1][0] ^ this.localPos[1]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][0]) * (long)this.localPos[1] >> 16):(int)((long)cameraMatrix[1][0] * (long)this.localPos[1] >> 16);
      this.normalVec[2] -= ((cameraMatrix[1][1] ^ this.localPos[0]) & 134217728) != 0?-(int)((long)(-cameraMatrix[1][1]) * (long)this.localPos[0] >> 16):(int)((long)cameraMatrix[1][1] * (long)this.localPos[0] >> 16);
      this.tangent[0] = ((this.localPos[1] ^ this.normalVec[2]) & 134217728) != 0?-(int)((long)(-this.localPos[1]) * (long)this.normalVec[2] >> 16):(int)((long)this.localPos[1] * (long)this.normalVec[2] >> 16);
      this.tangent[0] -= ((this.localPos[2] ^ this.normalVec[1]) & 134217728) != 0?-(int)((long)(-this.localPos[2]) * (long)this.normalVec[1] >> 16):(int)((long)this.localPos[2] * (long)this.normalVec[1] >> 16);
      this.tangent[1] = ((this.localPos[2] ^ this.normalVec[0]) & 134217728) != 0?-(int)((long)(-this.localPos[2]) * (long)this.normalVec[0] >> 16):(int)((long)this.localPos[2] * (long)this.normalVec[0] >> 16);
      this.tangent[1] -= ((this.localPos[0] ^ this.normalVec[2]) & 134217728) != 0?-(int)((long)(-this.localPos[0]) * (long)this.normalVec[2] >> 16):(int)((long)this.localPos[0] * (long)this.normalVec[2] >> 16);
      this.tangent[2] = ((this.localPos[0] ^ this.normalVec[1]) & 134217728) != 0?-(int)((long)(-this.localPos[0]) * (long)this.normalVec[1] >> 16):(int)((long)this.localPos[0] * (long)this.normalVec[1] >> 16);
      this.tangent[2] -= ((this.localPos[1] ^ this.normalVec[0]) & 134217728) != 0?-(int)((long)(-this.localPos[1]) * (long)this.normalVec[0] >> 16):(int)((long)this.localPos[1] * (long)this.normalVec[0] >> 16);
      out[0] = ((vec[0] ^ this.normalVec[0]) & 134217728) != 0?-(int)((long)(-vec[0]) * (long)this.normalVec[0] >> 16):(int)((long)vec[0] * (long)this.normalVec[0] >> 16);
      out[0] += ((vec[1] ^ this.tangent[0]) & 134217728) != 0?-(int)((long)(-vec[1]) * (long)this.tangent[0] >> 16):(int)((long)vec[1] * (long)this.tangent[0] >> 16);
      out[0] += ((vec[2] ^ this.localPos[0]) & 134217728) != 0?-(int)((long)(-vec[2]) * (long)this.localPos[0] >> 16):(int)((long)vec[2] * (long)this.localPos[0] >> 16);
      out[1] = ((vec[0] ^ this.normalVec[1]) & 134217728) != 0?-(int)((long)(-vec[0]) * (long)this.normalVec[1] >> 16):(int)((long)vec[0] * (long)this.normalVec[1] >> 16);
      out[1] += ((vec[1] ^ this.tangent[1]) & 134217728) != 0?-(int)((long)(-vec[1]) * (long)this.tangent[1] >> 16):(int)((long)vec[1] * (long)this.tangent[1] >> 16);
      out[1] += ((vec[2] ^ this.localPos[1]) & 134217728) != 0?-(int)((long)(-vec[2]) * (long)this.localPos[1] >> 16):(int)((long)vec[2] * (long)this.localPos[1] >> 16);
      out[2] = ((vec[0] ^ this.normalVec[2]) & 134217728) != 0?-(int)((long)(-vec[0]) * (long)this.normalVec[2] >> 16):(int)((long)vec[0] * (long)this.normalVec[2] >> 16);
      out[2] += ((vec[1] ^ this.tangent[2]) & 134217728) != 0?-(int)((long)(-vec[1]) * (long)this.tangent[2] >> 16):(int)((long)vec[1] * (long)this.tangent[2] >> 16);
      out[2] += ((vec[2] ^ this.localPos[2]) & 134217728) != 0?-(int)((long)(-vec[2]) * (long)this.localPos[2] >> 16):(int)((long)vec[2] * (long)this.localPos[2] >> 16);
   }

   /**
    * Only x and y of the normalized copy enter the dot products. Within 45 degrees of diagonalAxis the
    * sector is (1 - at)*4 truncated, 0..3: at = 65536 gives 0 and at = 0 gives 4, clamped to 3.
    * Otherwise it is 4 + at*4 truncated, 4..7: at = 46341 gives 6.
    */
   public final int frontSector(int[] v) {
      Vec.normalizeCopy(scratchVec, v);
      int at = (((scratchVec[0] ^ unitY[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)unitY[0] >> 16):(int)((long)scratchVec[0] * (long)unitY[0] >> 16)) + (((scratchVec[1] ^ unitY[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)unitY[1] >> 16):(int)((long)scratchVec[1] * (long)unitY[1] >> 16));
      at = at < 0?-at:at;
      int an = (((scratchVec[0] ^ diagonalAxis[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)diagonalAxis[0] >> 16):(int)((long)scratchVec[0] * (long)diagonalAxis[0] >> 16)) + (((scratchVec[1] ^ diagonalAxis[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)diagonalAxis[1] >> 16):(int)((long)scratchVec[1] * (long)diagonalAxis[1] >> 16));
      an = an < 0?-an:an;
      int scaled;
      int sector;
      // 46341 is cos 45 degrees in 16.16 fixed point
      if(an > 46341) {
         scaled = (65536 - at) * 4;
         sector = scaled < 0?-(-scaled >> 16):scaled >> 16;
         sector = sector < 0?0:(sector > 3?3:sector);
      } else {
         scaled = at * 4;
         sector = scaled < 0?-(-scaled >> 16):scaled >> 16;
         sector = sector + 4;
         sector = sector < 4?4:(sector > 7?7:sector);
      }

      return sector;
   }

   /**
    * Uses (v[2], v[0]) as the 2D vector and overwrites scratchVec. Near diagonalAxis the range is 4..6
    * from at*3: at = 30000 gives 90000>>16 = 1, so sector 5. Otherwise it is 0..3, as in
    * frontSector.
    */
   public final int backSector(int[] v) {
      scratchVec[0] = v[2];
      scratchVec[1] = v[0];
      Vec.normalizeCopy(scratchVec, scratchVec);
      int at = (((scratchVec[0] ^ unitY[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)unitY[0] >> 16):(int)((long)scratchVec[0] * (long)unitY[0] >> 16)) + (((scratchVec[1] ^ unitY[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)unitY[1] >> 16):(int)((long)scratchVec[1] * (long)unitY[1] >> 16));
      at = at < 0?-at:at;
      int an = (((scratchVec[0] ^ diagonalAxis[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)diagonalAxis[0] >> 16):(int)((long)scratchVec[0] * (long)diagonalAxis[0] >> 16)) + (((scratchVec[1] ^ diagonalAxis[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)diagonalAxis[1] >> 16):(int)((long)scratchVec[1] * (long)diagonalAxis[1] >> 16));
      an = an < 0?-an:an;
      int scaled;
      int sector;
      if(an > 46341) {
         scaled = at * 3;
         sector = scaled < 0?-(-scaled >> 16):scaled >> 16;
         sector = sector + 4;
         sector = sector < 4?4:(sector > 6?6:sector);
      } else {
         scaled = (65536 - at) * 4;
         sector = scaled < 0?-(-scaled >> 16):scaled >> 16;
         sector = sector < 0?0:(sector > 3?3:sector);
      }

      return sector;
   }

   public final int packSector(int x, int y) {
      if(mirrored) {
         return y;
      } else {
         if(y >= 4) {
            y -= 4;
         }

         if(x >= 4) {
            x = 8 - x - 1;
         }

         return y * 4 + x;
      }
   }

   public final int sectorFlags(int x, int y) {
      if(mirrored) {
         return 0;
      } else if(y >= 4 && x >= 4) {
         return 6;
      } else if(y >= 4) {
         return 5;
      } else {
         return x >= 4?3:0;
      }
   }

    public final void drawUnits(Graphics graphics) {
        int count;
        if(dirty){
            visibleMask=0;
        }
        count = 0;
        for(int idx = 0; idx < FlockSimulation.unitCount; ++idx) {
            if(dirty){
                sortOrder[idx] = idx;
            }
            if((FlockSimulation.activeMask & 1 << idx) != 0) {
                if(dirty || (FlockSimulation.movingMask & 1 << idx) != 0) {
                    projectedUnits[idx][2] = 16777216;
                    visibleMask &= ~(1 << idx);
                    Vectors.project(projectedUnits[idx],FlockSimulation.positions[idx]);
                    visibleMask |= 1 << idx;
                    count += 1;
                    projectedUnits[idx][2] = (int) (((long) (131072 - (projectedUnits[idx][2] + 65536)) << 16) / 131072L);
                    if(cameraView == 0) {
                        projectedUnits[idx][2] = PoolTable.TOP_VIEW_DEPTH;
                    } else if(FlockSimulation.positions[idx][2] < 0){
                        int dx=(FlockSimulation.positions[idx][0] - slotFrames[activeSet][cameraView][3][0])< 0? -(FlockSimulation.positions[idx][0] - slotFrames[activeSet][cameraView][3][0]):FlockSimulation.positions[idx][0] - slotFrames[activeSet][cameraView][3][0];
                        int dy=(FlockSimulation.positions[idx][1] - slotFrames[activeSet][cameraView][3][1])< 0? -(FlockSimulation.positions[idx][1] - slotFrames[activeSet][cameraView][3][1]):FlockSimulation.positions[idx][1] - slotFrames[activeSet][cameraView][3][1];
                        // units too far from the view point are hidden
                        if (((dx > dy) ? dx : dy) > 2359296) {
                            visibleMask &= ~(1 << idx);
                            count -= 1;
                        }
                    }
                }
            } else {
                projectedUnits[idx][2] = 16777216;
                visibleMask &= ~(1 << idx);
            }
        }
        if(cameraView == 0) {
            worldPoint[0] = PoolTable.VIEW_CORNERS[0][0];
            worldPoint[1] = PoolTable.VIEW_CORNERS[0][1];
            worldPoint[2] = PoolTable.BALL_RADIUS;
            Vectors.project(screenPoints[0],worldPoint);
            worldPoint[0] = PoolTable.VIEW_CORNERS[1][0];
            worldPoint[1] = PoolTable.VIEW_CORNERS[1][1];
            worldPoint[2] = PoolTable.BALL_RADIUS;
            Vectors.project(screenPoints[1],worldPoint);
            // The two projected view corners give a pixel rectangle x, y, width, height, widened
            // by 2 pixels on each side, that is handed to the ball sprite.
            topViewClip[0] = ((screenPoints[0][0] < 0) ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2;
            topViewClip[1] = ((screenPoints[1][1] < 0) ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2;
            topViewClip[2] = (((screenPoints[1][0] - screenPoints[0][0]) < 0) ? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16) : (screenPoints[1][0] - screenPoints[0][0]) >> 16) + 4;
            topViewClip[3] = (((screenPoints[0][1] - screenPoints[1][1]) < 0) ? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16) : (screenPoints[0][1] - screenPoints[1][1]) >> 16) + 4;
        } else if(dirty || count > 0) {
            sortByDepth(sortOrder,projectedUnits);
            dirty = false;
        }
        if(GameSession.ballShadowSprite != null) {
            for(int idx = 0; idx < FlockSimulation.unitCount; ++idx) {
                int slot;
                if(cameraView == 0) {
                    slot = idx;
                } else {
                    slot = GameSession.sortOrder[idx];
                }
                if((GameSession.visibleMask & 1 << slot) == 0) {
                    continue;
                }
                int px = projectedUnits[slot][0] < 0 ? -(-projectedUnits[slot][0] >> 16):projectedUnits[slot][0] >> 16;
                int py = projectedUnits[slot][1] < 0 ? -(-projectedUnits[slot][1] >> 16):projectedUnits[slot][1] >> 16;
                if ((cameraView != 0)) {
                    if (FlockSimulation.positions[slot][2] == PoolTable.BALL_RADIUS) {
                        try {
                            int scaledDepth;
                            int rawFrame;
                            int frame = (rawFrame = ((scaledDepth = this.projectedUnits[slot][2] * this.ballShadowSprite.frameCount) < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16)) < 0 ? 0 : (rawFrame > this.ballShadowSprite.frameCount - 1 ? this.ballShadowSprite.frameCount - 1 : rawFrame);
                            int frameIdx = this.ballShadowSprite.frameCount - 1 - frame;//and properly flip the image with minus 1
                            int drawX = px - (this.ballShadowSprite.frameWidth(frameIdx) >> 1);
                            int drawY = py + (GameSession.ballSprites[0].frameHeight(frameIdx) - this.ballShadowSprite.frameHeight(frameIdx) >> 1);
                            this.ballShadowSprite.drawFrame(graphics, frameIdx, drawX, drawY);
                        } catch (final Exception e) {
                        }

                    }
                } else {
                    int drawX = px + (((FlockSimulation.positions[slot][0] < 0)?-(-FlockSimulation.positions[slot][0] >> 16):FlockSimulation.positions[slot][0] >> 16) / 12 - (GameSession.topShadowSprite.frameWidth(0) >> 1));
                    int drawY = py + ( -((FlockSimulation.positions[slot][1] < 0)?-(-FlockSimulation.positions[slot][1] >> 16):FlockSimulation.positions[slot][1] >> 16) / 18 - (GameSession.topShadowSprite.frameHeight(0) >> 1));
                    GameSession.topShadowSprite.drawFrame(graphics, 0, drawX, drawY, topViewClip);
                }
            }
        }
        for(int idx = 0; idx < FlockSimulation.unitCount; ++idx) {
            int slot;
            if(cameraView == 0) {
                slot = idx;
            } else {
                slot = GameSession.sortOrder[idx];
            }
            if((GameSession.visibleMask & 1 << slot) == 0) {
                continue;
            }
            int spriteIndex = FlockSimulation.colourOf(slot);
            int px = projectedUnits[slot][0] < 0 ? -(-projectedUnits[slot][0] >> 16):projectedUnits[slot][0] >> 16;
            int py = projectedUnits[slot][1] < 0 ? -(-projectedUnits[slot][1] >> 16):projectedUnits[slot][1] >> 16;
                int scaledDepth;
                int rawFrame;
                int frame = (rawFrame = ((scaledDepth = this.projectedUnits[slot][2] * ballSprites[spriteIndex].frameCount) < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16)) < 0 ? 0 : (rawFrame > ballSprites[spriteIndex].frameCount - 1 ? ballSprites[spriteIndex].frameCount - 1 : rawFrame);
                int frameIdx = ballSprites[spriteIndex].frameCount - 1 - frame;//and properly flip the image with minus 1
                Bitmap[] sprites = GameSession.ballSprites;
                // With cameraView 0 the back sprites are used and frame 0 is always drawn,
                // whatever the depth.
                if (this.cameraView == 0) {
                    sprites = GameSession.topDownSprites;
                    frameIdx = 0;
                }
                try {
                    final short w = sprites[spriteIndex].frameWidth(frameIdx);
                    final short h = sprites[spriteIndex].frameHeight(frameIdx);
                    sprites[spriteIndex].drawFrame(graphics, frameIdx, px - (w >> 1), py - (h >> 1));
                } catch (final Exception e) {
                }

        }
    }
    
    public final void drawReplayScene(Graphics graphics) {
       drawScene(graphics);
       if(blinkOn) {
          replaySprite.drawFrame(graphics, 0, scaleX(4), scaleX(4));
       }

    }
    
    public final void drawScene(Graphics graphics) {
        int top;
        selectPose(cameraView);
        if(!menuOpen){
            updateCameraFollow();
        }
        if(Bitmap.clipDirty) {
            graphics.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipDirty = false;
        }
        top=0;
        if((cameraView != 0)) {
            // Transform 2 is Sprite.TRANS_MIRROR, mirroring the image horizontally for a mirrored
            // view; anchor 20 is TOP | LEFT.
            int flipMode = (mirroredViews[cameraView] == 1) ? 2 : 0;
            if(backgroundImage != null) {
                try {
                    graphics.drawRegion(backgroundImage, 0, 0, screenWidth, imageHeight, flipMode, 0, 0, 20);
                } catch (final Exception e) {
                }
            }
        } else {
            top = -panLimit + viewportY + viewMargin;
            if(backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, top, 20);
            }
            if(top + imageHeight < screenHeight) {
                ColorUtil.setColor(graphics, 0);
                graphics.fillRect(0, top + imageHeight, screenWidth, screenHeight);
            }
        }
        drawTableMarkings(graphics);
        if((FlockSimulation.playMode == 4) && (FlockSimulation.tolerance > 0) && ((game.mode == 6) || (game.mode == 12))) {
            int colour;
            colour = FixedMath.sqrt((int) (((long) (FlockSimulation.savedPos[0] - FlockSimulation.positions[0][0]) * ( FlockSimulation.savedPos[0] - FlockSimulation.positions[0][0])) >> 16) + (int) (((long) (FlockSimulation.savedPos[1] - FlockSimulation.positions[0][1])*( FlockSimulation.savedPos[1] - FlockSimulation.positions[0][1])) >> 16)) < FlockSimulation.tolerance ? 65280 : 16711680;
            drawRing(graphics, FlockSimulation.savedPos[0], FlockSimulation.savedPos[1], PoolTable.BALL_RADIUS, FlockSimulation.tolerance, colour);
            drawRing(graphics, FlockSimulation.savedPos[0], FlockSimulation.savedPos[1], PoolTable.BALL_RADIUS, FlockSimulation.tolerance, colour);
        }
        drawUnits(graphics);
        if((cameraView != 0)) {
            int flipMode = (mirroredViews[cameraView] == 1) ? 2 : 0;
            if(foregroundImage != null) {
                try {
                    graphics.drawRegion(foregroundImage, 0, 0, foregroundImage.getWidth(), foregroundImage.getHeight(), flipMode, 0, screenHeight - foregroundImage.getHeight(), 20);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        drawCue(graphics);
        drawAll(graphics);
    }

    public static final void drawCentered(Graphics g, Font font, String text, int y) {
        short width = font.stringWidth(text);
        font.drawString(g, text, screenWidth - width >> 1, y, textClip);
    }
    
    public static final void updateTitles(int mode) {
       String title = null;
       String subtitle = null;

       switch(mode) {
       case -1:{
          title = ("") + Strings.text(179) + ("");
          titleStyle = 0;
          subtitle = ("") + Strings.text(175) + ("");
         subtitleStyle = 1;
         break;
      }
      case 2:
      case 3:
      case 4: {
         title = ("") + Strings.text(176) + ("");
         titleStyle = 5;
         if((game.mode <= 2) && !FlockSimulation.ballInHand) {
             subtitle = ("") + Strings.text(178) + ("");
             subtitleStyle = 4;
         } else {
             subtitle = ("") + Strings.text(177) + ("");
             subtitleStyle = 2;
         }
         break;
      }
      case 5: {
         subtitle = ("") + Strings.text(178) + ("");
         subtitleStyle = 4;
          break;
      }
      case 6: {
         title = ("") + Strings.text(179) + ("");
         titleStyle = 0;
         if ((GameMenuScreen.gameMode != 3) && (history.size() > 0)) {
            subtitle = ("") + Strings.text(180) + ("");
            subtitleStyle = 3;
         }
         break;
      }
      case 7: {
         if(finished) {
            break;
         }

         title = ("") + Strings.text(181) + ("");
         titleStyle = 6;
         if ((GameMenuScreen.gameMode != 3)) {
            subtitle = ("") + Strings.text(178) + ("");
            subtitleStyle = 4;
         }
         break;
      }
      case 8: {
         title = ("") + Strings.text(182) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.text(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 9:
      case 10: {
         title = ("") + Strings.text(176) + ("");
         titleStyle = 5;
         subtitle = ("") + Strings.text(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 12: {
         title = ("") + Strings.text(179) + ("");
         titleStyle = 0;
         if (history.size() > 0) {
            subtitle = ("") + Strings.text(180) + ("");
            subtitleStyle = 3;
         }
         break;
      }



      case 13:
      case 14: {
         title = ("") + Strings.text(103) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.text(102) + ("");
         subtitleStyle = 2;
         break;
      }
      case 15: {
         title = ("") + Strings.text(179) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.text(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 17: {
         title = ("") + Strings.text(179) + ("");
         titleStyle = 0;
         if (history.size() > 0) {
            subtitle = ("") + Strings.text(180) + ("");
            subtitleStyle = 3;
         }
      }
      }

      if(title != null && !title.equals(titleText)) {
         titleChanged = true;
      }

      if(subtitle != null && !subtitle.equals(subtitleText)) {
         subtitleChanged = true;
      }

      titleText = title;
      subtitleText = subtitle;
   }
    
    public final void drawTitles(Graphics graphics) {
        short barHeight = GameMenuScreen.barImage.frameHeight(0);
        int y = screenHeight - barHeight;
        if(!finished && game.mode != 0) {
            GameMenuScreen.barImage.drawFrame(graphics, 0, 0, y);
            y -= barHeight;
        }

        if(menuOpen) {
            fadeAlpha = 0;
            GameMenuScreen.instance.drawSoftKey(graphics, 0, titleText, y, barHeight, 0, titleStyle);
            GameMenuScreen.instance.drawSoftKey(graphics, 1, subtitleText, y, barHeight, 0, subtitleStyle);
        } else {
            fadeAlpha = 65536 - transitionProgress;
            if(game.modeElapsed > 196608) {
                fadeAlpha = (game.modeElapsed - 196608) < 0? 0:(game.modeElapsed - 196608) > 65536?65536:game.modeElapsed - 196608;
                if(fadeAlpha == 65536) {
                    titleChanged = false;
                    subtitleChanged = false;
                }
            }

            if(titleText != null) {
                GameMenuScreen.instance.drawSoftKey(graphics, 0, titleText, y, barHeight, titleChanged?fadeAlpha:65536, titleStyle);
            }

            if(subtitleText != null) {
                GameMenuScreen.instance.drawSoftKey(graphics, 1, subtitleText, y, barHeight, subtitleChanged?fadeAlpha:65536, subtitleStyle);
            }
        }
   }
    
    public final void paint(Graphics graphics) {
        // In mode 7, when not paused, drawReplayScene also draws the replay sprite.
        if ((game.mode == 7) && !FlockSimulation.paused) {
            drawReplayScene(graphics);
        } else {
            drawScene(graphics);
        }
        if (menuOpen) {
            if ((Bitmap.clipDirty)) {
                graphics.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Bitmap.clipDirty = false;
            }
            ColorUtil.setColor(graphics, 1919533);
            // The dialog fill extends half a font height below its bounds, with 2-pixel bands
            // along the top and bottom edges; dialog must be a MenuList.
            graphics.fillRect(dialog.bounds.x, dialog.bounds.y, dialog.bounds.width, dialog.bounds.height + (BaseCanvas.largeFont.height() / 2));
            ColorUtil.setColor(graphics, 5048842);
           
            graphics.fillRect(dialog.bounds.x, dialog.bounds.y, dialog.bounds.width, 2);
            graphics.fillRect(dialog.bounds.x, dialog.bounds.y + dialog.bounds.height + (BaseCanvas.largeFont.height() / 2) - 2, dialog.bounds.width, 2);
            GameMenuScreen.instance.drawCursor(graphics, dialog);
            dialog.paint(graphics);
        }
    }
    
    // rounds the product to a whole 16.16 unit, then divides by steps
    public final int quantize(int value, int steps) {
        value *= steps;
        value = value < 32768 ? value - 32768 : value + 32768;
        int q = (value < 0 ? -(-value & ~0xffff) : value & ~0xffff);
        return q/steps;
    }


	public final void handleInput()
	{
		if (menuOpen && !overlayShown)
		{
			if (Event.keyPressed(65536))
			{
				menuOpen = false;
				updateTitles(game.mode);
			}
			else
			{
				dialog.handleInput();
				MathUtil.requestRepaint();
				// The key that chose an item closing the menu does not act on the table as well.
				if (!menuOpen) MathUtil.keysPressed = 0;
			}
		}
		else
		{
			switch (game.mode)
			{
			case 0:
				if (Event.keyPressed(16))
				{
					// The first press of key 16 only arms hintPanelShown. The second press acts.
					if (!hintPanelShown)
					{
						hintPanelShown = true;
					}
					else if (finished)
					{
						resetView();
						beginReplay();
					}
					else
					{
						if (FlockSimulation.playMode == 0)
						{
							cameraView = 0;
							requestMode(21);
						}
						else
						{
							cameraView = 5;
							requestMode(1);
						}
					}
				}
				break;
			case 2:
				// Counting presses of keys 2 and 4 unlocks the hidden option
				if (Event.keyPressed(2))
				{
					leftPresses++;
				}
				if (Event.keyPressed(4))
				{
					rightPresses++;
				}
				if (Event.keyPressed(9))
				{
					leftPresses = 0;
					rightPresses = 0;
				}
				if (leftPresses > 6 && rightPresses > 6)
				{
					refreshHint();
					GameMenuScreen.hiddenOptionUnlocked = true;
					game.modeElapsed = 0;
					rightPresses = -10;
					leftPresses = -10;
				}
			case 3:
			case 4:
				if (Event.keyPressed(32768))
				{
					requestMode(8);
					return;
				}
				if (Event.keyPressed(65536))
				{
					if (game.mode == 2)
					{
						if (FlockSimulation.ballInHand)
						{
							requestMode(10);
						}
						else
						{
							openMenu();
						}
					}
					else if (game.mode > 2 && game.mode < 5)
					{
						requestMode(game.mode - 1);
					}
					return;
				}
				break;
			case 5:
				if (Event.keyPressed(65536))
				{
					openMenu();
					return;
				}
				break;
			case 6:
				if (GameMenuScreen.gameMode != 3 && history.size() > 0 && Event.keyPressed(65536))
				{
					showReplayMenu();
				}
				break;
			case 7:
				if (Event.keyPressed(32768) && !finished)
				{
					replayCurrent();
				}
				if (Event.keyPressed(65536))
				{
					if (!finished && GameMenuScreen.gameMode != 3)
					{
						openMenu();
					}
				}
				break;
			case 8:
				if (enterOnSelect)
				{
					if ((Event.keyPressed(32768) || Event.keyPressed(16)) && history.size() > 0)
					{
						showReplayMenu();
					}
				}
				else if (Event.keyPressed(32768) || Event.keyPressed(16))
				{
					requestMode(game.prevMode);

					return;
				}
				if (Event.keyPressed(65536))
				{
					openMenu();
					return;
				}
				break;
			case 9:
				if (Event.keyPressed(2))
				{
					selectedBall = findNearestUnitToward(selectedBall, horizontalAxis, false);
				}
				else if (Event.keyPressed(4))
				{
					selectedBall = findNearestUnitToward(selectedBall, horizontalAxis, true);
				}
				else if (Event.keyPressed(1))
				{
					selectedBall = findNearestUnitToward(selectedBall, verticalAxis, false);
				}
				else if (Event.keyPressed(8))
				{
					selectedBall = findNearestUnitToward(selectedBall, verticalAxis, true);
				}
				break;
			case 10:
				if (Event.keyPressed(32768))
				{
					requestMode(8);

					return;
				}
				if (Event.keyPressed(65536))
				{
					openMenu();
					return;
				}
				break;
			case 12:
				if (Event.keyPressed(65536))
				{
					if (history.size() > 0)
					{
						showReplayMenu();
					}
				}
				break;
			case 13:
				if (Event.keyPressed(2))
				{
					FlockSimulation.calledUnit = findNearestUnitToward(FlockSimulation.calledUnit, horizontalAxis, false);
				}
				else if (Event.keyPressed(4))
				{
					FlockSimulation.calledUnit = findNearestUnitToward(FlockSimulation.calledUnit, horizontalAxis, true);
				}
				else if (Event.keyPressed(1))
				{
					FlockSimulation.calledUnit = findNearestUnitToward(FlockSimulation.calledUnit, verticalAxis, false);
				}
				else if (Event.keyPressed(8))
				{
					FlockSimulation.calledUnit = findNearestUnitToward(FlockSimulation.calledUnit, verticalAxis, true);
				}
				else if (Event.keyPressed(16))
				{
					requestMode(14);
				}
				else if (Event.keyPressed(65536))
				{
					requestMode(4);
				}
				break;
			case 14:
				if (Event.keyPressed(2))
				{
					// calledPocket moves on a grid of two columns and three rows, holding the
					// values 0 to 5. Even values sit in the left column and odd values in the
					// right. For example, 3 moves to 2 with key 2, to 1 with key 1 and to 5 with
					// key 8.
					if (FlockSimulation.calledPocket % 2 != 0)
					{
						FlockSimulation.calledPocket = FlockSimulation.calledPocket - 1 < 0 ? 0
								: FlockSimulation.calledPocket - 1 > 4 ? 4 : FlockSimulation.calledPocket - 1;
					}
				}
				if (Event.keyPressed(4))
				{
					if (FlockSimulation.calledPocket % 2 == 0)
					{
						FlockSimulation.calledPocket = FlockSimulation.calledPocket + 1 < 1 ? 1
								: FlockSimulation.calledPocket + 1 > 5 ? 5 : FlockSimulation.calledPocket + 1;
					}
				}
				if (Event.keyPressed(1))
				{
					if (FlockSimulation.calledPocket > 1)
					{
						FlockSimulation.calledPocket = FlockSimulation.calledPocket - 2 < 0 ? 0
								: FlockSimulation.calledPocket - 2 > 3 ? 3 : FlockSimulation.calledPocket - 2;
					}
				}
				if (Event.keyPressed(8))
				{
					if (FlockSimulation.calledPocket < 4)
					{
						FlockSimulation.calledPocket = FlockSimulation.calledPocket + 2 < 2 ? 2
								: FlockSimulation.calledPocket + 2 > 5 ? 5 : FlockSimulation.calledPocket + 2;
					}
				}
				if (Event.keyPressed(16))
				{
					FlockSimulation.ballInHand = false;
					savedState = game.serialize();
					savedScore = FlockSimulation.scores[0];
					requestMode(5);
				}
				else if (Event.keyPressed(65536))
				{
					requestMode(13);
				}
				break;
			case 15:
				if (Event.keyPressed(32784))
				{
					clearMessage();
					requestMode(nextMode);
				}
				if (Event.keyPressed(65536))
				{
					openMenu();
					return;
				}
				break;
			case 17:
				if (Event.keyPressed(32784))
				{
					clearMessage();
					if (FlockSimulation.playMode == 2)
					{
						requestMode(1);
					}
					else
					{
						requestMode(6);
					}
				}
				if (Event.keyPressed(65536))
				{
					if (history.size() > 0)
					{
						showReplayMenu();
						return;
					}
				}
				break;
			case 19:
				if (Event.keyPressed(1))
				{
					// playerCount stays between 2 and maxPlayers(rackOption).
					FlockSimulation.playerCount = FlockSimulation.playerCount + 1 < 2 ? 2
							: FlockSimulation.playerCount + 1 > game.maxPlayers(rackOption)
							? game.maxPlayers(rackOption) : FlockSimulation.playerCount + 1;
				}
				if (Event.keyPressed(8))
				{
					FlockSimulation.playerCount = FlockSimulation.playerCount - 1 < 2 ? 2
							: FlockSimulation.playerCount - 1 > game.maxPlayers(rackOption)
							? game.maxPlayers(rackOption) : FlockSimulation.playerCount - 1;
				}
				break;
			case 21:
				if (Event.keyPressed(16))
				{
					requestMode(1);
				}
				break;
			}
			if (game.mode == 8 && transitionPhase == 0)
			{
				// cameraView wraps within 1..8. For example, 8 plus one gives 9, which becomes
				// 1, and 1 minus one gives 0, which becomes 8.
				if (Event.keyPressed(2) && viewMode == 1)
				{
					cameraView++;
					while (cameraView < 1)
					{
						cameraView += 8;
					}
					while (cameraView > 8)
					{
						cameraView -= 8;
					}
				}
				if (Event.keyPressed(4) && viewMode == 1)
				{
					cameraView--;
					while (cameraView < 1)
					{
						cameraView += 8;
					}
					while (cameraView > 8)
					{
						cameraView -= 8;
					}
				}
				if (Event.keyPressed(1))
				{
					if (viewMode == 1)
					{
						// Leaving view mode 1 keeps the view in savedCameraView and zeroes it. Key 8
						// restores it later.
						viewMode = 0;
						savedCameraView = cameraView;
						cameraView = 0;
						if (GameMenuScreen.hiddenOptionUnlocked)
						{
							game.modeElapsed = 0;
							refreshHint();
						}
					}
				}
				if (Event.keyPressed(8))
				{
					if (viewMode == 0)
					{
						viewMode++;
						cameraView = savedCameraView;
						if (GameMenuScreen.hiddenOptionUnlocked)
						{
							game.modeElapsed = 0;
							refreshHint();
						}
					}
					else if (viewMode == 1)
					{
						int closestSlot = findClosestSlot(1, 8);
						if (closestSlot != 0)
						{
							cameraView = closestSlot;
						}
					}
				}
			}
			if (transitionPhase == 0)
			{
				if (game.mode == 2)
				{
					if (Event.keyPressed(8))
					{
						// aimSpeed stays within 0..3.
						if (aimSpeed > 0)
						{
							aimSpeed--;
						}
					}
					if (Event.keyPressed(1))
					{
						if (aimSpeed < 3)
						{
							aimSpeed++;
						}
					}
				}
				if (game.mode == 3)
				{
					// In mode 3 each press moves the aim by 11946 on one axis. In mode 4 each
					// press changes shotPower by 512.
					if (Event.keyPressed(8))
					{
						topSpin -= 11946;
					}
					if (Event.keyPressed(1))
					{
						topSpin += 11946;
					}
					if (Event.keyPressed(2))
					{
						sideSpin -= 11946;
					}
					if (Event.keyPressed(4))
					{
						sideSpin += 11946;
					}
				}
				if (game.mode == 4)
				{
					if (Event.keyPressed(8))
					{
						shotPower -= 512;
					}
					if (Event.keyPressed(1))
					{
						shotPower += 512;
					}
				}
			}
		}
	}

	public final void handleHeldInput()
	{
		if (transitionPhase == 0)
		{
			if (game.mode == 3)
			{
				if (Event.isKeyHeld(8))
				{
					// Any held direction clears aimPreviewReady, so the preview is computed again.
					topSpin = quantize(topSpin, 3);
					aimPreviewReady = false;
				}
				if (Event.isKeyHeld(1))
				{
					topSpin = quantize(topSpin, 3);
					aimPreviewReady = false;
				}
				if (Event.isKeyHeld(2))
				{
					sideSpin = quantize(sideSpin, 3);
					aimPreviewReady = false;
				}
				if (Event.isKeyHeld(4))
				{
					sideSpin = quantize(sideSpin, 3);
					aimPreviewReady = false;
				}
			}
			if (game.mode == 4)
			{
				if (Event.isKeyHeld(9))
				{
					shotPower = quantize(shotPower, 28);
					aimPreviewReady = false;
				}
			}
		}
	}

	public static final void showMessage(Object source, Bitmap portrait, int portraitFrame, int speaker, int offsetX, int offsetY)
	{
		messageSpeaker = speaker;
		messagePortraitFrame = portraitFrame;
	}

	public static final void showTextMessage(String text, int portraitFrame, int speaker)
	{
		boolean hidePortrait = speaker == 2;
		if (portraitsShown && !hidePortrait)
		{
			messagePanel.bounds.width = (short) (screenWidth - scaleX(messageMargin) * 2 - DifficultyTable.portraitFrame.frameWidth(0) - 3);
		}
		else
		{
			messagePanel.bounds.width = (short) (screenWidth - scaleX(messageMargin) * 2);
		}
		messagePanel.clear();
		messagePanel.addText(messageFont, text);
		messagePanel.refresh();
		messagePanel.bounds.height = (short) (minPanelHeight > messagePanel.textBounds.height + messageFont.height() / 2
				? minPanelHeight : messagePanel.textBounds.height + messageFont.height() / 2);
		messagePanel.refresh();
		messageSpeaker = speaker;
		messagePortraitFrame = portraitFrame;
	}

	public static final void drawMessage(Graphics graphics)
	{
		// No message panel is drawn while the menu is open.
		if (menuOpen)
		{
			return;
		}
		boolean isCommentator = messageSpeaker == DifficultyTable.parseRoleIndex("COMMENTATOR");
		int margin = scaleX(messageMargin);
		// targetX aligns the panel to the right edge, leaving a margin of scaleX(messageMargin).
		int targetX = screenWidth - messagePanel.bounds.width - scaleX(messageMargin);
		messagePanel.bounds.x = (short) lerp(game.modeElapsed * 4 - 32768, screenWidth, targetX);
		messagePanel.bounds.y = 0;
		drawBandedPanel(graphics, messagePanel, 199168, false);
		short panelHeight = messagePanel.bounds.height;
		short portraitHeight = DifficultyTable.portraitSheet.frameHeight(0);
		if (portraitsShown && !isCommentator)
		{
			FramedImageItem.drawFramed(graphics, DifficultyTable.portraitFrame, messagePortraitFrame, margin, 0 + (panelHeight - portraitHeight) / 2, null);
		}
	}

	private static void drawBandedPanel(Graphics g, Panel panel, int style, boolean isSpotlight)
	{
		int bandTop;
		int progress;
		int bandHeight;
		DifficultyTable.parseRoleIndex("COMMENTATOR");
		if (Bitmap.clipDirty)
		{
			g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
			Bitmap.clipDirty = false;
		}
		short panelY = panel.bounds.y;
		short panelHeight = panel.bounds.height;
		progress = game.modeElapsed * 8 < 0 ? 0 : game.modeElapsed * 8 > 65536 ? 65536 : game.modeElapsed * 8;
		// The band is centred on the panel's vertical middle. For example, with panelHeight 40 and progress
		// 32768, bandHeight is 20 and bandTop is panelY + 10.
		bandTop = panelY + panelHeight / 2;
		// Band height grows with the transition progress (16.16 fixed point)
		bandHeight = panelHeight * progress < 0 ? -(-(panelHeight * progress) >> 16) : panelHeight * progress >> 16;
		bandTop -= bandHeight / 2;
		ColorUtil.fillRect(g, 0, 0, bandTop, screenWidth, bandHeight);
		panel.paint(g);
		ColorUtil.setColor(g, 16777148);
		g.drawLine(0, bandTop, screenWidth, bandTop);
		g.drawLine(0, bandTop + bandHeight, screenWidth, bandTop + bandHeight);
	}

	public static final void showRefMessage(String text)
	{
		int roleIndex = DifficultyTable.parseRoleIndex("REF");
		cameraView = 5;
		showMessage(null, DifficultyTable.portraitFrame, 2, roleIndex, 0, 0);
		showTextMessage(text, 2, roleIndex);
	}

	public static final void showCommentary(String text)
	{
		if (FlockSimulation.playMode == 1 || FlockSimulation.playMode == 2)
		{
			cameraView = 9;
		}
		else
		{
			cameraView = 5;
		}
		showMessage(null, DifficultyTable.portraitFrame, 0, 0, 0, 0);
		showTextMessage(text, 0, 0);
	}

	public static final void clearMessage()
	{
		messageText = "";
	}

	public static final boolean hasMessage()
	{
		if (messageText.length() > 0)
		{
			return true;
		}
		return false;
	}

	public final void saveState(DataOutputStream dos)
	{
		try
		{
			if (isNotBusy() && GameMenuScreen.gameMode != 3)
			{
				dos.writeBoolean(true);
				if (game.mode == 7)
				{
					game.deserialize(replayBuffer);
				}
				if (game.mode == 5)
				{
					game.deserialize(savedState);
					// In mode 5 the live state is rolled back to the snapshot taken on leaving
					// mode 14. The shotCount written below is then one less than the snapshot's.
					FlockSimulation.shotCount--;
				}
				dos.writeBoolean(sessionFlag);
				dos.writeBoolean(clipChanged);
				dos.writeInt(FlockSimulation.playMode);
				dos.writeInt(rackOption);
				dos.writeInt(matchFrames);
				dos.writeInt(framesWon[0]);
				dos.writeInt(framesWon[1]);
				dos.writeInt(FlockSimulation.controlMode);
				dos.writeInt(FlockSimulation.opponent);
				dos.writeInt(FlockSimulation.playerRole);
				dos.writeBoolean(FlockSimulation.turnDone);
				dos.writeInt(FlockSimulation.shotCount);
				dos.writeInt(FlockSimulation.currentBreak);
				dos.writeInt(FlockSimulation.turnsLeft);
				dos.writeInt(FlockSimulation.playerCount);
				for (int i = 2; i < FlockSimulation.playerCount; i++)
				{
					dos.writeInt(FlockSimulation.scores[i]);
				}
				game.writePositions(dos);
				game.writeFlags(dos);
				game.writeTrailer(dos);
				for (int i = 0; i < 6; i++)
				{
					dos.writeInt(scoreTable[0][i]);
					dos.writeInt(scoreTable[1][i]);
				}
				dos.writeInt(bestBreak);
				dos.writeInt(FlockSimulation.difficulty);
				dos.writeInt(FlockSimulation.bonusTimer);
				dos.writeInt(FlockSimulation.timeoutMs);
				dos.writeInt(FlockSimulation.targetBreak);
				dos.writeInt(FlockSimulation.remaining);
				dos.writeBoolean(lastFrameWon);
				// The live replay is stored first, before the swap below replaces history.
				GameApp.saveReplay("CurrentReplay", 11);
				// Swap the best break in temporarily so it is stored too
				Vector saved = new Vector();
				copyVector(history, saved);
				copyVector(bestBreakHistory, history);
				GameApp.saveReplay("BestBreak", 10);
				// This restores the live replay, so the caller still sees history unchanged
				// after saving.
				copyVector(saved, history);
			}
			else
			{
				dos.writeBoolean(false);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	public final void loadState(DataInputStream dis) throws IOException
	{
		try
		{
			if (dis.readBoolean())
			{
				sessionFlag = dis.readBoolean();
				clipChanged = dis.readBoolean();
				FlockSimulation.playMode = dis.readInt();
				// The value in this slot is rackOption. It is applied through startRack only
				// after resetGame, so the reset cannot overwrite it.
				int selection = dis.readInt();
				matchFrames = dis.readInt();
				framesWon[0] = dis.readInt();
				framesWon[1] = dis.readInt();
				FlockSimulation.controlMode = dis.readInt();
				int opponent = dis.readInt();
				// setOpponent always runs with difficulty 2. The stored difficulty is only read
				// later and replaces this value.
				FlockSimulation.difficulty = 2;
				FlockSimulation.setOpponent(opponent);
				FlockSimulation.playerRole = dis.readInt();
				resetGame();
				startRack(selection);
				FlockSimulation.turnDone = dis.readBoolean();
				FlockSimulation.shotCount = dis.readInt();
				// A negative stored shotCount is clamped to 0.
				if (FlockSimulation.shotCount < 0)
				{
					FlockSimulation.shotCount = 0;
				}
				FlockSimulation.currentBreak = dis.readInt();
				FlockSimulation.turnsLeft = dis.readInt();
				FlockSimulation.playerCount = dis.readInt();
				for (int i = 2; i < FlockSimulation.playerCount; i++)
				{
					FlockSimulation.scores[i] = dis.readInt();
				}
				game.readPositions(dis);
				game.readFlags(dis);
				game.readTrailer(dis);
				game.changeMode(1);
				for (int i = 0; i < 6; i++)
				{
					scoreTable[0][i] = dis.readInt();
					scoreTable[1][i] = dis.readInt();
				}
				bestBreak = dis.readInt();
				FlockSimulation.difficulty = dis.readInt();
				FlockSimulation.bonusTimer = dis.readInt();
				FlockSimulation.timeoutMs = dis.readInt();
				FlockSimulation.targetBreak = dis.readInt();
				FlockSimulation.remaining = dis.readInt();
				lastFrameWon = dis.readBoolean();
				// This mirrors the swap in saveState. Slot 10 is loaded into history and
				// copied to bestBreakHistory, then slot 11 becomes the live replay.
				GameApp.loadReplay(10);
				copyVector(history, bestBreakHistory);
				GameApp.loadReplay(11);
				if (FlockSimulation.shotCount == 0 && FlockSimulation.firstVisit)
				{
					FlockSimulation.ballInHand = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static final void setScore(int row, int column, int score)
	{
		scoreTable[row][column] = score;
	}

	public static final void addScore(int row, int column, int delta)
	{
		setScore(row, column, scoreTable[row][column] + delta);
	}

	public static final void setMaxScore(int row, int column, int value)
	{
		if (value > scoreTable[row][column])
		{
			setScore(row, column, value);
		}
	}

	public static final void mergeScores(int target, int source)
	{
		for (int i = 0; i < 5; i++)
		{
			setScore(target, i, scoreTable[target][i] + scoreTable[source][i]);
		}
		for (int i = 5; i < 6; i++)
		{
			if (scoreTable[source][i] > scoreTable[target][i])
			{
				setScore(target, i, scoreTable[source][i]);
			}
		}
	}

	public static final void clearScores(int row)
	{
		for (int i = 0; i < 6; i++)
		{
			scoreTable[row][i] = 0;
		}
	}
}
