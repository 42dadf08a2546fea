package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameSession extends Event implements Listener {

	public static FlockSimulation gameState2;
	public static boolean gameStarted = false;
	public static boolean pauseGame = false;
	public static boolean backgroundEnabled = false;
	public static int selectedLevel = 0;
	public static boolean roundOver = false;
	public static int[] fame = null;
	public static int[] round = new int[2];
	public static int currentPlayer = 1;
	public static int aim = 64;
	public static int ballX = 0;
	public static int ballY = 0;
	public static int phi = 32768;
	public static ImageBundle font;
	public static ImageBundle fontMedium;
	public static ImageBundle fontLarge;
	public static Image background;
	public static Image foreground;
	public static boolean sectionHasTitle = false;
	private static Bitmap[] sprites = new Bitmap[8];
	private static Bitmap[] altSprites = new Bitmap[8];
	private static Bitmap ballSprite;
	private static Bitmap overlaySprite;
	private static Bitmap highlightSprite;
	private static Bitmap shadowSprite;
	public static Font gameState;
	public static final String[] CAR_NAMES_EN = {
		"white", "yellow", "green", "brown", "blue", "pink", "black", "red" };
	public static String promptText;
	public static boolean pointing;
	private static int[] temp;
	public static MenuList dialog;
	public static MenuList mainMenu;
	public static Action buttonBack;
	public static Action buttonStart;
	public static Action buttonHelp;
	public static Action buttonOptions;
	public static Action buttonQuit;
	public static Action buttonContinue;
	public static Action buttonRestart;
	public static MenuList OptionsMenu;
	public static Action buttonSound;
	public static boolean sA;
	public static boolean overlayShown;
	public static MenuList menuPause;
	public static Action buttonLevelOne;
	public static Action buttonLevelTwo;
	public static Action buttonLevelThree;
	public static Action buttonLevelFour;
	public static Action buttonMenu;
	public static Action anchorRect;
	public static Action buttonResume;
	public static Action buttonHome;
	public static Panel menuText;
	public static Panel perspectiveText;
	public static MenuList menuLevel;
	public static Action buttonLeft;
	public static Action buttonRight;
	public static Action buttonUp;
	public static Action buttonDown;
	private int cursor = 0;
	public static int attemptsLeft;
	public static int viewMode;
	public static boolean defaultView;
	public static int viewStep;
	public static int phaseStep;
	public static int screenWidth;
	public static int screenHeight;
	private static boolean levelUnlocked;
	private int loadedFrame = -1;
	public static String[][] backgroundNames;
	public static String[][] foregroundNames;
	private static int height;
	public int loadedImageIndex = -1;
	public static int type;
	public static int transitionPhase;
	public static int shotProg;
	public static int shot;
	private static int sx;
	private static int sy;
	private static boolean showIntro;
	private static int[] direction;
	private static int[] aimVector;
	private static int[] delta;
	public static byte[] savedState;
	public static int bestScore;
	public static Vector currentRun;
	public static Vector bestRun;
	private static int tickCount;
	private int stepIndex = 0;
	public static int needsRedraw;
	private static int[] mX;
	private static int[] mUp;
	private static int[] mDiff;
	private static final int[][] neighbourTable;
	public static final int MAX_DIFFICULTY;
	public static int backgroundOffset;
	public static int viewHeight;
	public static int viewTop;
	public static int levelIndex;
	public static int[][][][] coll;
	public static final int[] back;
	private static int save;
	private static String messageText;
	private static String statusText;
	public static String[] players;
	public static boolean shotStarted;
	public static boolean backgroundDirty;

	public final void update() {
		updateTitles(-1);
		AudioPlayer.setMusicOn(1);
		if (FlockSimulation.playMode == 1) {
			resetCooldown();
			showMenu(menuPause, true);
		} else {
			// The Back label shows string 165 or 164 depending on unlockedFlag, and the button is
			// disabled in this state.
			if (isOnlineState()) {
				TextLabel _l = (TextLabel)buttonBack.label;
				if (GameMenuScreen.unlockedFlag) {
					_l.setText(new StringBuffer().append("").append(Strings.getString(165)).append("").toString());
				} else {
					_l.setText(new StringBuffer().append("").append(Strings.getString(164)).append("").toString());
				}
				buttonBack.enabled = false;
			} else {
				buttonBack.enabled = true;
			}
			buttonHelp.enabled =
			GameMenuScreen.menuMode != 1;
			buttonRestart.enabled =
			!MathUtil.isDemo;
			buttonStart.enabled =
			GameMenuScreen.menuMode == 3
			|| FlockSimulation.autoPlay;
			buttonContinue.enabled =
			FlockSimulation.playMode != 3
			|| !FlockSimulation.sameSideRequired
			|| gameState2.mode == 5;

			selectMenu(mainMenu);
			showMenu(mainMenu, true);
		}
		sA = true;
	}

	public final void onEnter() {
		sA = true;
		updateTitles(-1);
		menuLevel.layoutItems();
		showMenu(menuLevel, true);
	}

	public static final void startTurn(int f_11) {
		// In menuMode 3 no turn bookkeeping happens at all.
		if (GameMenuScreen.menuMode != 3) {
			FlockSimulation.paused = true;
			FlockSimulation.phaseState = f_11;
			pointing = (f_11 == 0);
			if (gameState2.mode != 7) {
				if (FlockSimulation.gameState == 0) {
					// The best score and best run are recorded before mergeScores, so they reflect
					// this turn's score.
					setMaxScore(0, 5, FlockSimulation.turnScore);
					updateBest(FlockSimulation.turnScore);
					if (bestScore >= 100) addScore(0, 2, 1);
				}
				mergeScores(1, 0);
				addScore(1, 3, 1);
				// A phaseState of 0 counts toward round[0] and also sets pointing; any other value
				// counts toward round[1].
				if (f_11 == 0) {
					round[0]++;
					addScore(1, 4, 1);
				} else {
					round[1]++;
				}
			}
			if (fame == null
					&& gameState2.mode != 7
					&& FlockSimulation.controlMode == 1
					&& FlockSimulation.playMode == 0) {
				int _s = GameApp.hiScores.getScore(2);
				int _s_2 = GameApp.hiScores.getThreshold(2);
				// Qualifies only when bestScore beats the table's threshold and is at least 2.
				if (bestScore > _s_2 && bestScore >= 2) {
					Vector _v = new Vector();
					// currentRun is swapped for bestRun while the name prompt runs, then restored
					// from _v, so the prompt sees the best run.
					copyVector(currentRun, _v);
					copyVector(bestRun, currentRun);
					int choice;
					// The score and name are saved unless promptName returns 1.
					if ((choice = GameApp.promptName("BREAK", 5 + _s)) != 1) {
						GameApp.hiScores.saveScore(2, _s, bestScore);
						GameApp.hiScores.saveName(2, _s, players[1]);
					}
					copyVector(_v, currentRun);
				}
			}
			setTargetIndex(12);
		}
	}

	public final void onEvent(Event target, Action action) {
		if (target == mainMenu) {
			if (action == buttonQuit) {
				if (GameMenuScreen.menuIndex != -1) {
					GameApp.endGame();
					FlockSimulation.paused = true;
				}
				GameApp.returnToMenu();
			}
			if (action == buttonStart) {
				GameApp.returnToMenu();
				((BCanvas)GameMenuScreen.instance).showDialog(
					new StringBuffer().append("").append(Strings.getString(169)).append("").toString(),
					23, 24, true);
			}
			if (action == buttonHelp) {
				GameApp.returnToMenu();
				((BCanvas)GameMenuScreen.instance).showDialog(
					new StringBuffer().append("").append(Strings.getString(170)).append("").toString(),
					29, 30, true);
			}
			if (action == buttonOptions) {
				showMenu(OptionsMenu, false);
			}
			if (action == buttonBack) {
				// Turning the flag on restarts modeElapsed from 0.
				GameMenuScreen.unlockedFlag = !GameMenuScreen.unlockedFlag;
				if (GameMenuScreen.unlockedFlag) {
					updateOnline();
					gameState2.modeElapsed = 0;
				}
				sA = false;
			}
			if (action == buttonRestart) {
				if (FlockSimulation.gameState == 0) {
					updateBest(FlockSimulation.turnScore);
				}
				if (FlockSimulation.gameState == 0) {
					setMaxScore(0, 5, FlockSimulation.turnScore);
				}
				FlockSimulation.endReason = 2;
				startTurn(0);
				sA = false;
			}
		}

		if (target == OptionsMenu
			&& action == buttonSound) {
			GameMenuScreen.instance.bindButton(GameMenuScreen.settingsMenu, GameMenuScreen.soundToggleButton);
		}

		if (target == menuLevel) {
			if (action == buttonRight) {
				rewindReplay();
				sA = false;
			}
			if (action == buttonUp) {
				beginReplay();
				sA = false;
			}
			if (action
					== buttonDown) {
				GameMenuScreen.newHighScore = true;
				GameApp.showScreen(GameMenuScreen.hiScoreMenu);
				sA = false;
			}
		}
		if (target == menuPause) {
			if (action == buttonOptions) {
				showMenu(OptionsMenu, false);
			}
			if (action == buttonHome) {
				GameApp.endGame();
				FlockSimulation.paused = true;
				GameApp.returnToMenu();
			}
			if (action == anchorRect) {
				popSnapshot();
				sA = false;
			}
			if (action
					== buttonResume) {
				FlockSimulation.resetPending = true;
				phaseStep = 0;
				setTargetIndex(10);
				sA = false;
			}
			if (action == buttonLevelOne || action == buttonLevelTwo || action == buttonLevelThree || action == buttonLevelFour) {
				selectedLevel = action == buttonLevelOne ? 0 : action == buttonLevelTwo ? 1 : action == buttonLevelThree ? 2 : 3;
				resetGame();
				gameState2.setPlayerCount(selectedLevel, 1);
				gameState2.chooseDifficultyTimer();
				gameState2.resetUnits();
				FlockSimulation.resetPending = true;
				phaseStep = 0;
				setTargetIndex(10);
				sA = false;
			}
			if (action == buttonMenu) {
				// Bits 1..6 are cleared before slots 1..6 are respawned; bit 0 and bits above 6
				// keep their state.
				for (int slot = 1; slot < 7; slot++) {
					FlockSimulation.activeMask &= ~(1 << slot);
				}
				for (int slot = 1; slot < 7; slot++) {
					gameState2.spawnUnit(slot);
				}
				sA = false;
			}
		}
		// Any handler that cleared sA gets its titles refreshed here with the current mode.
		if (!sA) updateTitles(gameState2.mode);
	}

	public static final void showResult() {
		// Only acts while GameApp.gameState is 2.
		if (GameApp.gameState != 2) return;
		if (GameMenuScreen.menuMode == 3) {
			FlockSimulation.paused = true;
			GameApp.showScreen(1);
			((BCanvas)GameMenuScreen.instance).setInteractive(false);
			((BCanvas)GameMenuScreen.instance).showMenu(GameMenuScreen.gameMenu, false);
			if (GameMenuScreen.pendingReplay) ((BCanvas)GameMenuScreen.instance).showMenu(GameMenuScreen.hiScoreMenu, false);
			else ((BCanvas)GameMenuScreen.instance).showMenu(GameMenuScreen.replayMenu, false);
			GameMenuScreen.instance.showScreen(BCanvas.returnState);
			return;
		}
		levelUnlocked = false;
		if (GameMenuScreen.menuMode == 0
				&& FlockSimulation.phaseState == 0) {
			int _i = DifficultyTable.indexOfOption(FlockSimulation.seed);
			int _i_2 = -1;
			// The next option is unlocked only when the current one is not the last; an index of
			// -1 yields 0.
			if (_i < DifficultyTable.optionCounts.length - 1) _i_2 = _i + 1;
			if (_i_2 != -1 && GameMenuScreen.setUnlockLevel(0, _i_2)) {
				levelUnlocked = true;
			}
		}
		if (GameMenuScreen.menuMode == 0) {
			GameApp.setMenuIndex(GameMenuScreen.menuIndex);
			switch (FlockSimulation.playMode) {
				case 0:
					if (FlockSimulation.controlMode == 0) {
						GameApp.showScreen(GameMenuScreen.mainMenu);
						return;
					}
					if (levelUnlocked) {
						int _i = DifficultyTable.optionCounts[GameMenuScreen.optionState[0]];
						GameApp.returnToMenu();
						((BCanvas)GameMenuScreen.instance).showDialog(
							new StringBuffer().append("").append(Strings.getString(183)).append(" ")
								.append(DifficultyTable.getRoleName(_i)).toString(), 19, -1,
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
					GameApp.returnToMenu();
					return;
			}
		}
		if (GameMenuScreen.menuMode == 2) {
			GameApp.showScreen(GameMenuScreen.mainMenu);
			return;
		}
		if (GameMenuScreen.menuMode == 4) {
			GameApp.setMenuIndex(GameMenuScreen.menuIndex);
			GameApp.showScreen(GameMenuScreen.optionsMenu);
			return;
		}
		GameApp.returnToMenu();
	}

	public final void onResume() {
		save = -1;
		// Resetting the cache markers makes loadFrame reload images instead of trusting stale
		// ones.
		loadedFrame = -1;
		loadedImageIndex = -1;
		perspectiveText.activate();
		try {
			onLoad();
			// Exceptions are printed and swallowed, so a failure here skips the remaining font
			// loads without leaving the method.
			font.load();
			fontMedium.load();
			fontLarge.load();
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	public final void onPause() {
		perspectiveText.deactivate();
		try {
			unloadFrame();
			font.unload();
			fontMedium.unload();
			fontLarge.unload();
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	public final void onLoad() {
		try {
			levelIndex = 0;
			loadFrame(0);
			selectMenu(mainMenu);
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	public final Image loadLevelImage(int _i) {
		return ImageBundle.loadImage(new StringBuffer().append(foregroundNames[levelIndex][_i]).append(".png").toString());
	}

	public final Image loadBackgroundImage(int _i) {
		return ImageBundle.loadImage(new StringBuffer().append(backgroundNames[levelIndex][_i]).append(".png").toString());
	}

	public final void loadFrame(int frame) {
		// Does nothing while backgrounds are disabled or the frame is already loaded.
		if (loadedFrame != frame && backgroundEnabled) {
			backgroundDirty = true;
			// Images reload only when this frame maps to a different image index. The old
			// references are dropped first so they can be freed before the new load.
			if (loadedImageIndex != back[frame]) {
				background = null;
				foreground = null;
				background = loadBackgroundImage(back[frame]);
				foreground = loadLevelImage(back[frame]);
				loadedImageIndex = back[frame];
			}
			if (background != null) {
				height = background.getHeight();
			} else {
				// A failed background load leaves height at 0.
				height = 0;
			}
			// Only frame 0 recentres the view. Example: screenHeight 320 and a bar 40 wide give
			// viewHeight 280 and viewTop 20; a background 400 high gives backgroundOffset 60.
			if (frame == 0) {
				viewHeight = screenHeight - GameMenuScreen.barImage.frameWidth(0);
				backgroundOffset = (height - viewHeight) / 2;
				viewTop = (screenHeight - viewHeight) / 2;
			}
			loadedFrame = frame;
			needsRedraw = 1;
		}
	}

	public final void unloadFrame() {
		// The -1 markers force the next loadFrame to reload.
		loadedFrame = -1;
		loadedImageIndex = -1;
		background = null;
		foreground = null;
	}

	public static final void setMode(int _i) {
		resetMoves();
		currentPlayer = _i;
	}

	public static final void resetMoves() {
		round[0] = 0;
		round[1] = 0;
		pointing = false;
	}

	public static final void resetScroll2() {
		aim = FlockSimulation.randomInRange(60, 68);
		ballX = 0;
		ballY = 0;
		phi = 32768;
	}

	public static final void resetGame() {
		sA = false;
		overlayShown = false;
		backgroundDirty = true;
		currentRun.removeAllElements();
		bestScore = 0;
		resetScroll2();
		save = -1;
		setLayoutMode();
		fame = null;
		roundOver = false;
		gameState2.resetRound();
		randomizeOrientations();
		updateLabels();
		Object o = null;
		// Runs last, after the run, fame and round state have dropped their references.
		Application.collectGarbage();
	}

	public final void onExit() {
		AudioPlayer.setMusicOn(0);
	}

	public static final boolean isNotBusy() {
		if (!FlockSimulation.paused) return true;
		return false;
	}

	/**
	 * A repeated request for the target already in flight is ignored, as is a request for the
	 * current mode when idle. shotProg is not reset here, so a switch made during an incoming ramp
	 * continues from its present progress.
	 */
	public static final void setTargetIndex(int targetIndex) {
		if (transitionPhase == 2
			&& type == targetIndex)
			return;
		if (transitionPhase != 2
			&& gameState2.mode == targetIndex) return;
		type = targetIndex;
		transitionPhase = 2;
	}

	public final void updateScroll() {
		if (transitionPhase != 0) {
			// Clamps shotProg to 0..16384 so the ramp below never overshoots; a frame delta that
			// would pass 16384 stops at exactly 16384.
			shotProg = shotProg + Application.frameDelta < 0 ? 0 : shotProg + Application.frameDelta > 16384 ? 16384 : shotProg + Application.frameDelta;
			// 16.16 fixed-point product with the sign handled separately
			if (transitionPhase == 1) {
				// shotProg * 262144 >> 16 is shotProg * 4, so 16384 maps to 65536 (1.0 in 16.16)
				// and 8192 maps to 32768. Phase 1 ramps shot up from 0 towards 65536; phase 2
				// ramps it back down.
				shot = ((shotProg ^ 0x40000) & 0x8000000) != 0 ? -(int)(-shotProg * 262144L >> 16) : (int)(shotProg * 262144L >> 16);
			} else {
				shot = 65536 - (((shotProg ^ 0x40000) & 0x8000000) != 0 ? -(int)(-shotProg * 262144L >> 16)
						: (int)(shotProg * 262144L >> 16));
			}
			// Phase 2 hands over to changeMode with the pending target and returns with
			// transitionPhase still 2; only a finished phase 1 drops back to 0 here.
			if (shotProg >= 16384) {
				shotProg = 0;
				if (transitionPhase == 2) {
					gameState2.changeMode(type);
					return;
				}
				transitionPhase = 0;
				return;
			}
		} else {
			// With no transition running, shot stays at full value 65536.
			shot = 65536;
		}
	}

	/**
	 * True only when findNearest, searching from notB along the unit direction toward nearPos,
	 * reports n itself. direction is shared static scratch, so calls must not overlap.
	 */
	public static final boolean isNearPoint(int[] nearPos, int[] notB, int n) {
		direction[0] = nearPos[0] - notB[0];
		direction[1] = nearPos[1] - notB[1];
		FixedVector.normalizeCopy(direction, direction);
		int a;
		if ((a = FlockSimulation.findNearest(FlockSimulation.positions, notB, direction, null, FlockSimulation.activeMask)) == n)
			return true;
		else return false;
	}

	public static final int findNearestPoint() {
		int nearest = -1;
		int a = gameState2.randomTarget();
		int n = 0;
		int m = Integer.MAX_VALUE;
		int[] pos1 = FlockSimulation.positions[0];
		// Walks the indices nextBit yields from randomTarget's set, ending at -1; nearest stays -1
		// when no candidate qualifies.
		while ((n = FixedMath.nextBit(a, n)) != -1) {
			int[] pos2;
			int dist;
			// squared distance in 16.16 fixed point
			if ((dist = (int)((long)((pos2 = FlockSimulation.positions[n])[0] - pos1[0]) * (pos2[0] - pos1[0]) >> 16)
				+ (int)((long)(pos2[1] - pos1[1]) * (pos2[1] - pos1[1]) >> 16)) < m && isNearPoint(pos2, pos1, n)) {
				nearest = n;
				m = dist;
			}
		}
		return nearest;
	}

	public static final void enterState(int state) {
		// Every state entry restarts the incoming ramp from 0.
		if (GameApp.gameState == 2) MathUtil.clearTimers();
		shotProg = 0;
		transitionPhase = 1;
		shot = 0;
		switch (state) {
			case 0:
				showIntro = false;
				if (GameMenuScreen.menuMode == 1) {
					break;
				}
				if (GameMenuScreen.menuMode == 2) {
					showIntro = true;
					showCommentary(new StringBuffer().append("").append(Strings.getString(43)).append("").toString());
					break;
				}
				showIntro = true;
				break;
			case 1:
				{
					scrollUp();
					ballX = 0;
					ballY = 0;
					phi = 32768;
					attemptsLeft = 3;
					shotStarted = false;
					sx = 0;
					sy = 0;
					resetShotState();
					// The overview view (5) is used unless a reset is pending, or the default view
					// was chosen outside autoPlay.
					if (!FlockSimulation.resetPending && (!defaultView || FlockSimulation.autoPlay)) {
						viewMode = 5;
						viewStep = 1;
					} else {
						viewMode = 0;
						viewStep = 0;
					}
					int nearest;
					if (!gameState2.isAimFixed() && (nearest = findNearestPoint()) != -1) {
						int[] pos = FlockSimulation.positions[nearest];
						aimVector[0] = pos[0] - FlockSimulation.positions[0][0];
						aimVector[1] = pos[1] - FlockSimulation.positions[0][1];
						// point the aim at the nearest reachable ball
						aim = 65536 - (int)(((long)Trig.angleOf(aimVector) << 16) / 16777216L);
					}
					break;
				}
			case 2:
				if (gameState2.prevMode == 1) {
					if (defaultView && !FlockSimulation.autoPlay) {
						viewMode = 0;
					} else {
						viewMode = nearestIndex(FlockSimulation.positions[0], 1, 8);
					}
				}
				shotStarted = false;
				break;
			case 5:
				if (!FlockSimulation.autoPlay) {
					// Only a manual player's view choice is remembered for later turns.
					defaultView = (viewMode == 0);
				}
				GameMenuScreen.unlockedFlag = false;
				break;
			case 6:
				if (FlockSimulation.playMode == 1) {
					statusText = buildSummaryText();
					showCommentary(statusText);
				} else {
					statusText = buildScoreText();
					showRefMessage(statusText);
				}
				if (FlockSimulation.turnScore > 10) AudioPlayer.playCue(1, 7, false, 5);
				break;
			case 10:
				viewMode = 0;
				viewStep = 0;
				// Dropping the old snapshot first lets it be freed before serialize builds the new
				// one.
				savedState = null;
				savedState = gameState2.serialize();
				break;
			case 12:
				if (FlockSimulation.phaseState == 0
				|| FlockSimulation.phaseState == 5
				|| FlockSimulation.controlMode == 0) AudioPlayer.playCue(1, 7, false, 8);
				setLayoutMode();
				menuText.clear();
				if (GameMenuScreen.menuMode == 0) {
					int _v = FlockSimulation.controlMode == 0 ? 1 : 0;
					String text;
					switch (FlockSimulation.phaseState) {
						case 0:
							text = _v != 0 ? new StringBuffer().append("").append(Strings.getString(279)).append("").toString() : new StringBuffer().append("").append(Strings.getString(273)).append("").toString();
							break;
						case 1:
							text = _v != 0 ? new StringBuffer().append("").append(Strings.getString(280)).append("").toString() : new StringBuffer().append("").append(Strings.getString(274)).append("").toString();
							break;
						case 4:
							text = players[0];
							break;
						case 5:
							text = players[1];
							break;
						default:
							text = "ERROR!";
							break;
					}
					menuText.addLine(gameState,
						new StringBuffer().append(text).append("\n").toString());
					if (FlockSimulation.phaseState == 4
					|| FlockSimulation.phaseState == 5)
						menuText.addLine(gameState, new StringBuffer().append("").append(Strings.getString(278)).append("\n").toString());
				} else if (GameMenuScreen.menuMode != 1 && GameMenuScreen.menuMode == 4 && FlockSimulation.playMode == 2) {
					if (FlockSimulation.phaseState == 0)
						menuText.addLine(gameState, new StringBuffer().append("").append(Strings.getString(273)).append("").toString());
					else menuText.addLine(gameState, new StringBuffer().append("").append(Strings.getString(274)).append("").toString());
				}
				menuText.activate();
				BCanvas.prepareLayout();
				((TextPanel)menuText).frame.height = (short)(BCanvas.frameCounter.count() * 2);
				BCanvas.showPanel(menuText, 17, 500, 500);
				break;
			case 15:
				{
					int i_9 = 0;
					int i_10 = 0;
					showMessage(null, DifficultyTable.portraitFrame, 1, 0, 0, 0);
					showTextMessage(promptText, 1, 0);
					break;
				}
			case 17:
				if (FlockSimulation.playMode == 1) {
					messageText = buildPlayText();
					showCommentary(messageText);
					break;
				}
				messageText = buildOutcomeText();
				showRefMessage(messageText);
				break;
			case 18:
				{
					// A roll above 50 gives side 0; menuMode 1 always forces side 0.
					FlockSimulation.gameState = FlockSimulation.randomInRange(0, 100) > 50 ? 0 : 1;
					if (GameMenuScreen.menuMode == 1) {
						FlockSimulation.gameState =
						0;
					}
					gameState2.initFirstUnit();
					FlockSimulation.resetPending = true;
					FlockSimulation.turnDone =
					false;
					gameState2.spawnUnit(6);
					gameState2.renderer.render(FlockSimulation.positions, FlockSimulation.activeMask, FlockSimulation.activeMask);

					// _player2 is always players[gameState], the starting side, and _player1 is
					// the other player.
					String _player1 = FlockSimulation.gameState == 1 ? players[0] : players[1];
					String _player2 = FlockSimulation.gameState == 0 ? players[0] : players[1];

					showRefMessage(new StringBuffer().append(_player1).append(" ")
							.append(Strings.getString(264)).append(" ")
							.append(_player2).append(" ").append(Strings.getString(265)).append(".")
							.toString());
					break;
				}
			case 21:
				if (GameMenuScreen.menuMode == 1
				&& !FlockSimulation.needsSetup) {
					FlockSimulation.gameState =
					0;
					showRefMessage(new StringBuffer().append(players[0]).append(" to play").toString());
				} else if (round[0] == 0 && round[1] == 0) {
					FlockSimulation.gameState = FlockSimulation.randomInRange(0, 1);
					// players is indexed by gameState here, so gameState must be 0 or 1.
					showRefMessage(new StringBuffer().append(players[FlockSimulation.gameState])
							.append(" ").append(Strings.getString(220)).append("").toString());
				} else {
					FlockSimulation.gameState = 1 - gameState2.startSide;
					showRefMessage(new StringBuffer().append(players[FlockSimulation.gameState])
							.append(" ").append(Strings.getString(221)).append("").toString());
				}
				gameState2.updateAutoPlay();
				break;
			default:
				break;
		}
		if (GameMenuScreen.unlockedFlag) updateOnline();
		updateTitles(state);
		refreshScene();
	}

	private boolean isOnScreen(int _i) {
		Vectors.copyInto(temp, FlockSimulation.positions[_i]);
		// Converts 16.16 to whole pixels, truncating toward zero for negatives, so -1.5 gives -1,
		// not -2.
		int _i_2 = temp[0] < 0 ? -((-temp[0]) >> 16) : temp[0] >> 16;
		int _i_3 = temp[1] < 0 ? -((-temp[1]) >> 16) : temp[1] >> 16;
		// Keeps a 32-pixel margin on the left and right, but none at the top or bottom.
		if (_i_2 > 32 && _i_2 < screenWidth - 32 && _i_3 > 0 && _i_3 < screenHeight) return true;
		else return false;
	}

	private boolean isNearLevel(int _i, int _i_4) {
		delta[0] = FlockSimulation.positions[_i_4][0] - coll[levelIndex][_i][3][0];
		delta[1] = FlockSimulation.positions[_i_4][1] - coll[levelIndex][_i][3][1];
		delta[2] = FlockSimulation.positions[_i_4][2] - coll[levelIndex][_i][3][2];
		FixedVector.normalizeInto(delta, delta);
		// fixed-point dot product of the direction with the shape's axis
		int dist;
		// In 16.16 terms this is 64.0 minus lengthOf(dot) below 24.0, so the result is true when
		// lengthOf returns more than 40.0 (2621440).
		if ((dist = 4194304 - FixedMath.lengthOf((((delta[0] ^ coll[levelIndex][_i][2][0]) & 0x8000000)
				!= 0 ? -(int)((long)-delta[0] * coll[levelIndex][_i][2][0] >> 16)
						: (int)((long)delta[0] * coll[levelIndex][_i][2][0] >> 16))
				+ (((delta[1] ^ coll[levelIndex][_i][2][1]) & 0x8000000)
						!= 0 ? -(int)((long)-delta[1] * coll[levelIndex][_i][2][1] >> 16)
						: (int)((long)delta[1] * coll[levelIndex][_i][2][1] >> 16))
				+ (((delta[2] ^ coll[levelIndex][_i][2][2]) & 0x8000000)
						!= 0 ? -(int)((long)-delta[2] * coll[levelIndex][_i][2][2] >> 16)
						: (int)((long)delta[2] * coll[levelIndex][_i][2][2] >> 16))))
						< 1572864) {

			return true;
		} else return false;
	}

	/**
	 * Each candidate scores 0 to 2, one point each for being near centre and near slot 0. On a tie
	 * the earlier entry wins. If nothing scores at least 1, or the row is empty, the result is 0.
	 */
	private int findBestNeighbour(int centre, int base) {
		int i_15 = neighbourTable[base].length;
		int i_16 = 0;
		int i_17 = -1;
		for (int k = 0; k < i_15; k++) {
			int i_17_2 = neighbourTable[base][k];
			int i_18 = 0;
			if (isNearLevel(i_17_2, centre)) i_18++;
			if (isNearLevel(i_17_2, 0)) i_18++;
			if (i_18 > i_16) {
				i_16 = i_18;
				i_17 = i_17_2;
			}
		}
		if (i_17 == -1) return 0;
		else return i_17;
	}

	private int findClosestNeighbour(int centre) {
		int b;
		// 327680 is 5.0 in 16.16. When no shape slot lies within it, the fallback result is 5.
		if ((b = FlockSimulation.nearestShapeSlot(centre, 327680)) != -1) {
			int k;

			return k = findBestNeighbour(centre, b);
		}
		return 5;
	}

	/**
	 * Copies element references only, and does nothing if either vector is null. Passing the same
	 * vector as both arguments leaves it empty.
	 */
	public static final void copyVector(Vector from, Vector to) {
		if (from != null && to != null) {
			to.removeAllElements();
			for (int k = 0; k < from.size(); k++) {
				to.addElement(from.elementAt(k));
			}
		} else return;
	}

	public static final void updateBest(int s) {
		// Strictly greater, so an equal score keeps the earlier best run.
		if (s > bestScore) {
			bestScore = s;
			copyVector(currentRun, bestRun);
		}
	}

}
