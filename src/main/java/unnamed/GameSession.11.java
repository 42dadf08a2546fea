package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSession extends Event implements Listener
{
	public static int[][] scoreTable;
	public static boolean paused = false;
	public static boolean exitPending;
	public static MenuList menuPause;
	public static Action buttonResume;
	public static Action buttonRestart;
	public static Action buttonOptions;
	public static Action buttonHome;
	public static Action buttonLeft;
	public static Action buttonRight;
	public static Action buttonUp;
	public static Action buttonDown;
	public static Action ballSecond;
	public static boolean dirty;
	public static int savedHeading;
	public static int currentPlayer = 1;
	public static FlockSimulation gameState;
	private int idleTimer = 0;
	private static boolean hasCommentator;
	public static final int MAX_ANGLE;
	public static boolean aiming;
	public static Font titleFont;
	public static byte[] savedState;
	public static ImageBundle font;
	public static Image foregroundImage;
	private static Bitmap activeSprite;
	private static Bitmap arrowSprites[] = new Bitmap[2];
	private int frameDelay = 500;
	private static boolean firstFrame;
	private static int[] ballPositionsX;
	public static int[] pathPoints = null;
	private static int[] angleHistory;
	private static int[] ballRadii;
	private static int[] rowSteps;
	private static int[] columnSteps;
	private static int[] aimSteps;
	private static int[] cushionSteps;
	public static int aimDirection;
	public static int savedAim;
	public static int aimMode;
	private final int cellSize = scaleFactor(6);
	public static byte[] replayBuffer;
	public static Vector currentReplay;
	public static Font dialogText = null;
	private int lastCheckpoint = -1;
	private static int cellX;
	private static int cellY;
	private static int cueDelay;
	private static int cueTarget;
	public static Panel menuScreen;
	public static int optionIndex;
	public static int returnState;
	public static MenuList dialog;
	public static Vector breakLog;
	public static int[] moveCounts = new int[2];
	public static boolean finished = false;
	private static int imageHeight;
	public static int inputLocked;
	public static int selectedIndex = 0;
	public static String messageText;
	public static int messageKey;
	public static int messageX;
	private static int fadeAlpha;
	public static int activeCar;
	public static boolean clipChanged = false;
	public static int aimX = 0;
	public static int aimY = 0;
	public static int cameraScale = 32768;
	public static int minPanelHeight = 0;
	public static boolean viewSettled;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean sessionFlag = false;
	public static boolean enterOnSelect;
	private static int breakTimer;
	public static int bestScore;

	public final void handleInput()
	{
		if (exitPending && !dirty)
		{
			if (Event.keyPressed(65536))
			{
				exitPending = false;
				updateTitles(gameState.mode);
			}
			else
			{
				dialog.handleInput();
				MathUtil.requestRepaint();
			}
		}
		else
		{
			switch (gameState.mode)
			{
			case 0:
				if (Event.keyPressed(16))
				{
					// The first press of key 16 only arms firstFrame. The second press acts.
					if (!firstFrame)
					{
						firstFrame = true;
					}
					else if (finished)
					{
						setLayoutMode();
						beginReplay();
					}
					else
					{
						if (FlockSimulation.playMode == 0)
						{
							aimDirection = 0;
							setTargetIndex(21);
						}
						else
						{
							aimDirection = 5;
							setTargetIndex(1);
						}
					}
				}
				break;
			case 2:
				// Counting presses of keys 2 and 4 unlocks the hidden option
				if (Event.keyPressed(2))
				{
					cellX++;
				}
				if (Event.keyPressed(4))
				{
					cellY++;
				}
				if (Event.keyPressed(9))
				{
					cellX = 0;
					cellY = 0;
				}
				// Seven presses of each key are needed, since both counters must exceed 6.
				// Pressing key 9 in between sets both back to zero.
				if (cellX > 6 && cellY > 6)
				{
					updateOnline();
					GameMenuScreen.cheatEnabled = true;
					gameState.modeElapsed = 0;
					// After a successful unlock both counters restart at -10. Triggering again
					// takes 17 more presses of each key, because -10 has to climb past 6.
					cellY = -10;
					cellX = -10;
				}
			// Mode 2 has no break, so it falls through into the handling for modes 3 and 4. The
			// mode checks below then route the key 65536 for mode 2 to its own branch.
			case 3:
			case 4:
				if (Event.keyPressed(32768))
				{
					setTargetIndex(8);
					return;
				}
				if (Event.keyPressed(65536))
				{
					if (gameState.mode == 2)
					{
						if (FlockSimulation.resetPending)
						{
							setTargetIndex(10);
						}
						else
						{
							goBack();
						}
					}
					else if (gameState.mode > 2 && gameState.mode < 5)
					{
						setTargetIndex(gameState.mode - 1);
					}
					return;
				}
				break;
			case 5:
				if (Event.keyPressed(65536))
				{
					goBack();
					return;
				}
				break;
			case 6:
				// Entering is only allowed when the current replay has entries.
				if (GameMenuScreen.menuMode != 3 && currentReplay.size() > 0 && Event.keyPressed(65536))
				{
					onEnter();
				}
				break;
			case 7:
				if (Event.keyPressed(32768) && !finished)
				{
					replayCurrent();
				}
				if (Event.keyPressed(65536))
				{
					if (!finished && GameMenuScreen.menuMode != 3)
					{
						goBack();
					}
				}
				break;
			case 8:
				if (enterOnSelect)
				{
					if ((Event.keyPressed(32768) || Event.keyPressed(16)) && currentReplay.size() > 0)
					{
						onEnter();
					}
				}
				else if (Event.keyPressed(32768) || Event.keyPressed(16))
				{
					setTargetIndex(gameState.prevMode);

					return;
				}
				if (Event.keyPressed(65536))
				{
					goBack();
					return;
				}
				break;
			case 9:
				if (Event.keyPressed(2))
				{
					activeCar = stepIndex(activeCar, columnSteps, false);
				}
				else if (Event.keyPressed(4))
				{
					activeCar = stepIndex(activeCar, columnSteps, true);
				}
				else if (Event.keyPressed(1))
				{
					activeCar = stepIndex(activeCar, rowSteps, false);
				}
				else if (Event.keyPressed(8))
				{
					activeCar = stepIndex(activeCar, rowSteps, true);
				}
				break;
			case 10:
				if (Event.keyPressed(32768))
				{
					setTargetIndex(8);

					return;
				}
				if (Event.keyPressed(65536))
				{
					goBack();
					return;
				}
				break;
			case 12:
				if (Event.keyPressed(65536))
				{
					if (currentReplay.size() > 0)
					{
						onEnter();
					}
				}
				break;
			case 13:
				if (Event.keyPressed(2))
				{
					FlockSimulation.focusUnit = stepIndex(FlockSimulation.focusUnit, columnSteps, false);
				}
				else if (Event.keyPressed(4))
				{
					FlockSimulation.focusUnit = stepIndex(FlockSimulation.focusUnit, columnSteps, true);
				}
				else if (Event.keyPressed(1))
				{
					FlockSimulation.focusUnit = stepIndex(FlockSimulation.focusUnit, rowSteps, false);
				}
				else if (Event.keyPressed(8))
				{
					FlockSimulation.focusUnit = stepIndex(FlockSimulation.focusUnit, rowSteps, true);
				}
				else if (Event.keyPressed(16))
				{
					setTargetIndex(14);
				}
				else if (Event.keyPressed(65536))
				{
					setTargetIndex(4);
				}
				break;
			case 14:
				if (Event.keyPressed(2))
				{
					// focusTarget moves on a grid of two columns and three rows, holding the
					// values 0 to 5. Even values sit in the left column and odd values in the
					// right. For example, 3 moves to 2 with key 2, to 1 with key 1 and to 5 with
					// key 8.
					if (FlockSimulation.focusTarget % 2 != 0)
					{
						FlockSimulation.focusTarget = FlockSimulation.focusTarget - 1 < 0 ? 0
								: FlockSimulation.focusTarget - 1 > 4 ? 4 : FlockSimulation.focusTarget - 1;
					}
				}
				if (Event.keyPressed(4))
				{
					if (FlockSimulation.focusTarget % 2 == 0)
					{
						FlockSimulation.focusTarget = FlockSimulation.focusTarget + 1 < 1 ? 1
								: FlockSimulation.focusTarget + 1 > 5 ? 5 : FlockSimulation.focusTarget + 1;
					}
				}
				if (Event.keyPressed(1))
				{
					if (FlockSimulation.focusTarget > 1)
					{
						FlockSimulation.focusTarget = FlockSimulation.focusTarget - 2 < 0 ? 0
								: FlockSimulation.focusTarget - 2 > 3 ? 3 : FlockSimulation.focusTarget - 2;
					}
				}
				if (Event.keyPressed(8))
				{
					if (FlockSimulation.focusTarget < 4)
					{
						FlockSimulation.focusTarget = FlockSimulation.focusTarget + 2 < 2 ? 2
								: FlockSimulation.focusTarget + 2 > 5 ? 5 : FlockSimulation.focusTarget + 2;
					}
				}
				if (Event.keyPressed(16))
				{
					// The state is snapshotted before mode 5. saveState later restores this
					// snapshot when it runs in mode 5.
					FlockSimulation.resetPending = false;
					savedState = gameState.serialize();
					savedHeading = FlockSimulation.scores[0];
					setTargetIndex(5);
				}
				else if (Event.keyPressed(65536))
				{
					setTargetIndex(13);
				}
				break;
			case 15:
				// 32784 is 32768 plus 16, the two bits tested separately in the other modes.
				if (Event.keyPressed(32784))
				{
					clearMessage();
					setTargetIndex(returnState);
				}
				if (Event.keyPressed(65536))
				{
					goBack();
					return;
				}
				break;
			case 17:
				if (Event.keyPressed(32784))
				{
					clearMessage();
					if (FlockSimulation.playMode == 2)
					{
						setTargetIndex(1);
					}
					else
					{
						setTargetIndex(6);
					}
				}
				if (Event.keyPressed(65536))
				{
					if (currentReplay.size() > 0)
					{
						onEnter();
						return;
					}
				}
				break;
			case 19:
				if (Event.keyPressed(1))
				{
					// playerCount stays between 2 and defaultOffset(selectedIndex).
					FlockSimulation.playerCount = FlockSimulation.playerCount + 1 < 2 ? 2
							: FlockSimulation.playerCount + 1 > gameState.defaultOffset(selectedIndex)
							? gameState.defaultOffset(selectedIndex) : FlockSimulation.playerCount + 1;
				}
				if (Event.keyPressed(8))
				{
					FlockSimulation.playerCount = FlockSimulation.playerCount - 1 < 2 ? 2
							: FlockSimulation.playerCount - 1 > gameState.defaultOffset(selectedIndex)
							? gameState.defaultOffset(selectedIndex) : FlockSimulation.playerCount - 1;
				}
				break;
			case 21:
				if (Event.keyPressed(16))
				{
					setTargetIndex(1);
				}
				break;
			}
			if (gameState.mode == 8 && inputLocked == 0)
			{
				// aimDirection wraps within 1..8. For example, 8 plus one gives 9, which becomes
				// 1, and 1 minus one gives 0, which becomes 8.
				if (Event.keyPressed(2) && aimMode == 1)
				{
					aimDirection++;
					while (aimDirection < 1)
					{
						aimDirection += 8;
					}
					while (aimDirection > 8)
					{
						aimDirection -= 8;
					}
				}
				if (Event.keyPressed(4) && aimMode == 1)
				{
					aimDirection--;
					while (aimDirection < 1)
					{
						aimDirection += 8;
					}
					while (aimDirection > 8)
					{
						aimDirection -= 8;
					}
				}
				if (Event.keyPressed(1))
				{
					if (aimMode == 1)
					{
						// Leaving aim mode 1 keeps the direction in savedAim and zeroes it. Key 8
						// restores it later.
						aimMode = 0;
						savedAim = aimDirection;
						aimDirection = 0;
						if (GameMenuScreen.cheatEnabled)
						{
							gameState.modeElapsed = 0;
							updateOnline();
						}
					}
				}
				if (Event.keyPressed(8))
				{
					if (aimMode == 0)
					{
						aimMode++;
						aimDirection = savedAim;
						if (GameMenuScreen.cheatEnabled)
						{
							gameState.modeElapsed = 0;
							updateOnline();
						}
					}
					else if (aimMode == 1)
					{
						int closestSlot = findClosestSlot(1, 8);
						// A result of 0 means no slot was found, and the current direction is
						// kept.
						if (closestSlot != 0)
						{
							aimDirection = closestSlot;
						}
					}
				}
			}
			if (inputLocked == 0)
			{
				if (gameState.mode == 2)
				{
					if (Event.keyPressed(8))
					{
						// optionIndex stays within 0..3.
						if (optionIndex > 0)
						{
							optionIndex--;
						}
					}
					if (Event.keyPressed(1))
					{
						if (optionIndex < 3)
						{
							optionIndex++;
						}
					}
				}
				if (gameState.mode == 3)
				{
					// In mode 3 each press moves the aim by 11946 on one axis. In mode 4 each
					// press changes cameraScale by 512.
					if (Event.keyPressed(8))
					{
						aimY -= 11946;
					}
					if (Event.keyPressed(1))
					{
						aimY += 11946;
					}
					if (Event.keyPressed(2))
					{
						aimX -= 11946;
					}
					if (Event.keyPressed(4))
					{
						aimX += 11946;
					}
				}
				if (gameState.mode == 4)
				{
					if (Event.keyPressed(8))
					{
						cameraScale -= 512;
					}
					if (Event.keyPressed(1))
					{
						cameraScale += 512;
					}
				}
			}
		}
	}

	public final void handleHeldInput()
	{
		if (inputLocked == 0)
		{
			if (gameState.mode == 3)
			{
				if (Event.keyHeld(8))
				{
					// Any held direction marks the view as moving again by clearing viewSettled.
					aimY = divideFixed(aimY, 3);
					viewSettled = false;
				}
				if (Event.keyHeld(1))
				{
					aimY = divideFixed(aimY, 3);
					viewSettled = false;
				}
				if (Event.keyHeld(2))
				{
					aimX = divideFixed(aimX, 3);
					viewSettled = false;
				}
				if (Event.keyHeld(4))
				{
					aimX = divideFixed(aimX, 3);
					viewSettled = false;
				}
			}
			if (gameState.mode == 4)
			{
				if (Event.keyHeld(9))
				{
					cameraScale = divideFixed(cameraScale, 28);
					viewSettled = false;
				}
			}
		}
	}

	public static final void showMessage(Object source, Bitmap portrait, int x, int speaker, int offsetX, int offsetY)
	{
		messageKey = speaker;
		messageX = x;
	}

	public static final void showTextMessage(String text, int x, int speaker)
	{
		boolean hidePortrait = speaker == 2;
		// When a portrait is drawn, the panel is narrowed by the portrait frame width plus 3.
		// Speaker 2 never reserves this space.
		if (hasCommentator && !hidePortrait)
		{
			((TextPanel) menuScreen).bounds.width = (short) (screenWidth - scaleValue(fadeAlpha) * 2 - DifficultyTable.portraitFrame.frameWidth(0) - 3);
		}
		else
		{
			((TextPanel) menuScreen).bounds.width = (short) (screenWidth - scaleValue(fadeAlpha) * 2);
		}
		menuScreen.clear();
		menuScreen.setText(dialogText, text);
		// The first layout measures the text at the new width. The height is then set to at least
		// minPanelHeight, or to the content height plus half a line. The second layout applies
		// that height.
		menuScreen.layout();
		((TextPanel) menuScreen).bounds.height = (short) (minPanelHeight > menuScreen.contentBounds.height + dialogText.lineHeight() / 2
				? minPanelHeight : menuScreen.contentBounds.height + dialogText.lineHeight() / 2);
		menuScreen.layout();
		messageKey = speaker;
		messageX = x;
	}

	public static final void drawMessage(Graphics graphics1)
	{
		// No message panel is drawn while the exit dialog is up.
		if (exitPending)
		{
			return;
		}
		boolean isCommentator = messageKey == DifficultyTable.parseRoleIndex("COMMENTATOR");
		int margin = scaleValue(fadeAlpha);
		int endX = 0;
		int nextX = 0;
		// targetX aligns the panel to the right edge, leaving a margin of scaleValue(fadeAlpha).
		int targetX = screenWidth - ((TextPanel) menuScreen).bounds.width - scaleValue(fadeAlpha);
		int offset = 0;
		((TextPanel) menuScreen).bounds.x = (short) lerp(gameState.modeElapsed * 4 - 32768, screenWidth, targetX);
		((TextPanel) menuScreen).bounds.y = (short) (0);
		drawTable(graphics1, menuScreen, 199168, false);
		short panelHeight = ((TextPanel) menuScreen).bounds.height;
		short portraitHeight = DifficultyTable.portraitSheet.frameHeight(0);
		int midX = 0;
		if (hasCommentator && !isCommentator)
		{
			FramedImageItem.drawFramed(graphics1, DifficultyTable.portraitFrame, messageX, margin, 0 + (panelHeight - portraitHeight) / 2, null);
		}
	}

	private static void drawTable(Graphics g, Panel p, int style, boolean isSpotlight)
	{
		int gap;
		int progress;
		int bandHeight;
		DifficultyTable.parseRoleIndex("COMMENTATOR");
		int pass = 0;
		// The clip is reset to the full screen only once per clipDirty flag.
		if (Bitmap.clipDirty)
		{
			g.setClip(0, 0, MathUtil.halfWidth * 2, MathUtil.halfHeight * 2);
			Bitmap.clipDirty = false;
		}
		short ry = ((TextPanel) p).bounds.y;
		short rh = ((TextPanel) p).bounds.height;
		// progress is clamped to 0..65536, which is 0 to 1.0 in 16.16.
		progress = gameState.modeElapsed * 8 < 0 ? 0 : gameState.modeElapsed * 8 > 65536 ? 65536 : gameState.modeElapsed * 8;
		// The band is centred on the panel's vertical middle. For example, with rh 40 and progress
		// 32768, bandHeight is 20 and gap is ry + 10.
		gap = ry + rh / 2;
		// Band height grows with the transition progress (16.16 fixed point)
		bandHeight = rh * progress < 0 ? -(-(rh * progress) >> 16) : rh * progress >> 16;
		gap -= bandHeight / 2;
		Colors.fillRect(g, 0, 0, gap, screenWidth, bandHeight);
		p.paint(g);
		Colors.setColor(g, 16777148);
		// Lines are drawn along the top and bottom edges of the band.
		g.drawLine(0, gap, screenWidth, gap);
		g.drawLine(0, gap + bandHeight, screenWidth, gap + bandHeight);
	}

	public static final void showRefMessage(String text)
	{
		int roleIndex = DifficultyTable.parseRoleIndex("REF");
		int padding = 0;
		aimDirection = 5;
		showMessage(null, DifficultyTable.portraitFrame, 2, roleIndex, 0, 0);
		showTextMessage(text, 2, roleIndex);
	}

	public static final void showCommentary(String text)
	{
		int padding = 0;
		int spacing = 0;
		if (FlockSimulation.playMode == 1 || FlockSimulation.playMode == 2)
		{
			aimDirection = 9;
		}
		else
		{
			aimDirection = 5;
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
		// messageText has no initial value, so clearMessage or another assignment must run before
		// this is called.
		if (messageText.length() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes the session in a fixed field order that loadState reads back in the same order. Any
	 * field added here must be added there at the same position.
	 */
	public final void saveState(DataOutputStream dos)
	{
		try
		{
			if (isNotBusy() && GameMenuScreen.menuMode != 3)
			{
				// A leading false marks an empty save. Nothing else follows it, and loadState then
				// reads nothing more.
				dos.writeBoolean(true);
				if (gameState.mode == 7)
				{
					// In mode 7 the live state is rolled back to replayBuffer before anything is
					// written.
					gameState.deserialize(replayBuffer);
				}
				if (gameState.mode == 5)
				{
					gameState.deserialize(savedState);
					// In mode 5 the live state is rolled back to the snapshot taken on leaving
					// mode 14. The tick count written below is then one less than the snapshot's.
					FlockSimulation.tickCount--;
				}
				dos.writeBoolean(sessionFlag);
				dos.writeBoolean(clipChanged);
				dos.writeInt(FlockSimulation.playMode);
				dos.writeInt(selectedIndex);
				dos.writeInt(currentPlayer);
				dos.writeInt(moveCounts[0]);
				dos.writeInt(moveCounts[1]);
				dos.writeInt(FlockSimulation.controlMode);
				dos.writeInt(FlockSimulation.seed);
				dos.writeInt(FlockSimulation.spareCounter);
				dos.writeBoolean(FlockSimulation.turnDone);
				dos.writeInt(FlockSimulation.tickCount);
				dos.writeInt(FlockSimulation.turnCost);
				dos.writeInt(FlockSimulation.waitFrames);
				dos.writeInt(FlockSimulation.playerCount);
				// Score slots start at 2 and stop before playerCount. The reader reads playerCount
				// first, so both sides loop over the same count.
				for (int i = 2; i < FlockSimulation.playerCount; i++)
				{
					dos.writeInt(FlockSimulation.scores[i]);
				}
				gameState.writePositions(dos);
				gameState.writeFlags(dos);
				gameState.writeTrailer(dos);
				// The six columns of both rows are written interleaved, row 0 before row 1 for
				// each column.
				for (int i = 0; i < 6; i++)
				{
					dos.writeInt(scoreTable[0][i]);
					dos.writeInt(scoreTable[1][i]);
				}
				dos.writeInt(bestScore);
				dos.writeInt(FlockSimulation.difficulty);
				dos.writeInt(FlockSimulation.bonusTimer);
				dos.writeInt(FlockSimulation.timeoutMs);
				dos.writeInt(FlockSimulation.limit);
				dos.writeInt(FlockSimulation.remaining);
				dos.writeBoolean(aiming);
				// The live replay is stored first, before the swap below replaces currentReplay.
				GameApp.saveReplay("CurrentReplay", 11);
				// Swap the best break in temporarily so it is stored too
				Vector saved = new Vector();
				copyVector(currentReplay, saved);
				copyVector(breakLog, currentReplay);
				GameApp.saveReplay("BestBreak", 10);
				// This restores the live replay, so the caller still sees currentReplay unchanged
				// after saving.
				copyVector(saved, currentReplay);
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
			boolean hasGameData;
			if (hasGameData = dis.readBoolean())
			{
				sessionFlag = dis.readBoolean();
				clipChanged = dis.readBoolean();
				FlockSimulation.playMode = dis.readInt();
				// The value in this slot is selectedIndex. It is applied through selectCar only
				// after resetGame, so the reset cannot overwrite it.
				int readInt = dis.readInt();
				currentPlayer = dis.readInt();
				moveCounts[0] = dis.readInt();
				moveCounts[1] = dis.readInt();
				FlockSimulation.controlMode = dis.readInt();
				int seed = dis.readInt();
				// computeCutoff always runs with difficulty 2. The stored difficulty is only read
				// later and replaces this value.
				FlockSimulation.difficulty = 2;
				FlockSimulation.computeCutoff(seed);
				FlockSimulation.spareCounter = dis.readInt();
				// Everything read after this call is assigned after the reset, so the reset cannot
				// overwrite those fields.
				resetGame();
				selectCar(readInt);
				FlockSimulation.turnDone = dis.readBoolean();
				FlockSimulation.tickCount = dis.readInt();
				// A negative stored tick count is clamped to 0.
				if (FlockSimulation.tickCount < 0)
				{
					FlockSimulation.tickCount = 0;
				}
				FlockSimulation.turnCost = dis.readInt();
				FlockSimulation.waitFrames = dis.readInt();
				FlockSimulation.playerCount = dis.readInt();
				for (int i = 2; i < FlockSimulation.playerCount; i++)
				{
					FlockSimulation.scores[i] = dis.readInt();
				}
				gameState.readPositions(dis);
				gameState.readFlags(dis);
				gameState.readTrailer(dis);
				gameState.changeMode(1);
				for (int i = 0; i < 6; i++)
				{
					scoreTable[0][i] = dis.readInt();
					scoreTable[1][i] = dis.readInt();
				}
				bestScore = dis.readInt();
				FlockSimulation.difficulty = dis.readInt();
				FlockSimulation.bonusTimer = dis.readInt();
				FlockSimulation.timeoutMs = dis.readInt();
				FlockSimulation.limit = dis.readInt();
				FlockSimulation.remaining = dis.readInt();
				aiming = dis.readBoolean();
				// This mirrors the swap in saveState. Slot 10 is loaded into currentReplay and
				// copied to breakLog, then slot 11 becomes the live replay.
				GameApp.loadReplay(10);
				copyVector(currentReplay, breakLog);
				GameApp.loadReplay(11);
				// A session saved before its first tick that still needs setup is flagged for
				// reset.
				if (FlockSimulation.tickCount == 0 && FlockSimulation.needsSetup)
				{
					FlockSimulation.resetPending = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static final void setScore(int v, int r, int score)
	{
		scoreTable[v][r] = score;
	}

	public static final void addScore(int v, int r, int delta)
	{
		setScore(v, r, scoreTable[v][r] + delta);
	}

	/**
	 * The score is only ever raised here, never lowered.
	 */
	public static final void setMaxScore(int v, int r, int value)
	{
		if (value > scoreTable[v][r])
		{
			setScore(v, r, value);
		}
	}

	/**
	 * Columns 0 to 4 are summed into the target row. Column 5 keeps the larger of the two values.
	 */
	public static final void mergeScores(int target, int offset)
	{
		for (int i = 0; i < 5; i++)
		{
			setScore(target, i, scoreTable[target][i] + scoreTable[offset][i]);
		}
		for (int i = 5; i < 6; i++)
		{
			if (scoreTable[offset][i] > scoreTable[target][i])
			{
				setScore(target, i, scoreTable[offset][i]);
			}
		}
	}

	public static final void clearScores(int v)
	{
		for (int i = 0; i < 6; i++)
		{
			scoreTable[v][i] = 0;
		}
	}
}
