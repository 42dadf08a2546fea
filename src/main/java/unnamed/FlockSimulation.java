package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FlockSimulation {
	public static int fixedMask = 0;
	public static int allowedMask = 0;
	/**
	 * Start positions of units 0..6, in table units. alternateSlots replaces them in playMode 2.
	 */
	public static final int[][] defaultSlots = {
		{PoolTable.PIXEL_SCALE / 2, -PoolTable.CUE_Y_OFFSET - PoolTable.LINE_WIDTH}, {PoolTable.PIXEL_SCALE, -PoolTable.CUE_Y_OFFSET}, {-PoolTable.PIXEL_SCALE, -PoolTable.CUE_Y_OFFSET}, {0, -PoolTable.CUE_Y_OFFSET}, {0, 0}, {0, PoolTable.QUARTER_OUTER_LENGTH}, {0, PoolTable.CUE_Y_SHORT_OFFSET}};
	public static final int[][] alternateSlots = new int[7][2];
	public static int[] scratchPair = new int[2];
	public static int stage = 0;
	public static int stageCount = 0;
	public static int stageTimer = 0;
	/** 1 single match, 0 tournament or challenge (set by the menus). */
	public static int matchType = 0;
	/** 9 for a challenge, 0 otherwise (set by the menus). */
	public static int variant = 0;
	/** Why the frame ended early (2 = forced from the pause menu). */
	public static int endReason = 0;
	public static SeedRng rng;
	public BoardView renderer;
	public static Planner stateHistory;
	public int mode = -1;
	public int prevMode = -1;
	public int modeElapsed;
	public int speedScale = 0x30000;
	public static int[][] positions = new int[22][3];
	public static int[][] velocities = new int[22][3];
	public static int[][] forces = new int[22][2];
	public static int[][] impulses = new int[22][2];
	public static int[] contactMasks = new int[22];
	public static int[] pendingContacts = new int[22];
	public static int unitCount = 22;

	public static int activeMask = 0;
	public static int latchedMask = 0;
	public static int movingMask = 0;
	public static int accumulatedMask = 0;
	public static int collidedMask = 0;
	public static int boundaryMask = 0;
	public static int linkMask = 0;
	public static int targetUnit = -1;
	public static final int[] timeLimits = {50, 35, 25};
	public static int timeoutMs = -1;
	public static int controlMode = 1;
	public static int playMode = 0;
	public static int spareCounter = 0;
	public static int seed = 0;
	public static int sideToMove = 0;
	public static int focusUnit = -1;
	public static int focusTarget = -1;
	public static int focusDistance = -1;
	public static int baseScale = 0x10000;
	public static int playerCount = 2;
	public static int difficulty = 1;
	public static int lastChosen = -1;
	public static boolean autoPlay = false;
	public static boolean paused = true;
	public static int lastResult = -1;
	public static int[] scores = new int[8];
	public static int tickCount = 0;
	public static int turnCost = 0;
	public static int inputMask = 0;
	public static int candidateMask = 0;
	public static int allowedInputs = 0;
	public static int reachableMask = 0;
	public static int guardIndex = 0;
	public static int nextAction = 0;
	public static int situation = 0;
	public static int penalty = 0;
	public static int anchorIndex = 0;
	public static int firstHit = -1;
	public static int lastAnchor = 0;
	public static boolean bonusOn = false;
	public static boolean extraFlag = false;
	public static boolean turnDone = false;
	public static boolean pendingEvent = false;
	public static boolean blocked = false;
	public static boolean resetPending = false;
	public static boolean hitTarget = false;
	public static boolean actionTaken = false;
	public static boolean canSkip = true;
	public static boolean restartPending = false;
	public static boolean checkedFlag = false;
	public static boolean waitingFlag = false;
	public static int waitFrames = 0;
	public static boolean sameSideRequired = true;
	public static int simulatedTotal = 0;
	public static int phaseState = -1;
	public static int savedActive = 0;
	public static int savedAnchor = 0;
	public static int savedFirst = -1;
	public static int remaining = 0;
	public static int[] savedPos = new int[2];
	public static int tolerance = 0;
	public static int bonusTimer = -1;
	public static int limit = 0;
	private static int unitScale = 0x10000;
	public static int[] anchorPos = new int[3];
	public static int pendingSound = -1;
	public static int lastStrength = 0;
	public int startSide = 1;
	public static boolean needsSetup = true;
	public static boolean sameSide = false;
	public static boolean bothMatch = false;
	private static int[] savedPosA = new int[2];
	private static int[] impulseTmp = new int[2];
	/**
	 * HALF_LINE_WIDTH times 0.5 in 16.16.
	 */
	private static final int scaledRate = ((PoolTable.HALF_LINE_WIDTH ^ 0x8000) & 0x8000000) != 0 ? -(int)(-PoolTable.HALF_LINE_WIDTH * 32768L >> 16) : (int)(PoolTable.HALF_LINE_WIDTH * 32768L >> 16);
	private static int[] stepDelta = new int[2];
	private static int[] targetPos = new int[2];
	private static int[] relVec = new int[2];
	private static int[] perpVecA = new int[2];
	private static int[] perpVecB = new int[2];
	private static int[] scratchCollide = new int[2];
	private static int[] scratchB = new int[2];
	private static int[] relScratch = new int[2];
	private static int[] collideOut = new int[2];
	private static int[] perpScratch = new int[2];
	public int accumCost = 0;
	private static int lastMoveUnit = -1;
	private static int[] lastPos = new int[2];
	private static int stuckCount = 0;
	private static int[][] savedTargets = new int[22][2];
	private static int savedMask = 0;
	private static int[] candidatePos = new int[2];
	private static int[] altPos = new int[2];
	private static int[] heading = new int[2];
	private static int[] headingOut = new int[2];
	public static final int damping = FixedMath.parse("0.95");
	public static final int turnLimit = FixedMath.parse("0.99");
	/**
	 * Contact and neighbour checks reach 0.125 beyond LINE_WIDTH.
	 */
	public static final int neighborRadius = PoolTable.LINE_WIDTH + 8192;
	public static final int contactRadius = PoolTable.LINE_WIDTH + 8192;
	private static int[] jitter = new int[2];
	/**
	 * Overlap is corrected only when it exceeds 0.03125.
	 */
	public static final int overlapLimit = PoolTable.LINE_WIDTH - 2048;
	private static int[] pushA = new int[2];
	private static int[] pushB = new int[2];
	public static final int cohesionRadius = PoolTable.LINE_WIDTH + 32768;
	private static int[] oldPos = new int[2];
	public static int[] tmpOut = new int[2];
	private static int[] wallVec = new int[2];
	private static int iterations = 0;
	private static int[] ringVec = new int[2];
	private static int[] hitPos = new int[2];

	private static int[] edgeVec = new int[2];
	private static int[] sumVec = new int[3];
	private static int[] shareVec = new int[3];
	private static int[] deltaVec = new int[2];
	private static int[] normVec = new int[2];
	private static int timeAccum = 0;

	public static final int[][][] shapeTable = {{PoolTable.POCKET_MOUTHS[0], {0x10000, 0, 0}}, {PoolTable.POCKET_MOUTHS[4], {0x10000, 0, 0}}, {PoolTable.POCKET_MOUTHS[4], {0, 0x10000, 0}}, {PoolTable.POCKET_MOUTHS[5], {0, 0x10000, 0}}};
	private static int[] probeVec = new int[3];
	private static int[] probePos = new int[3];
	private static int[] bestVec = new int[3];
	private static int[] tmpVec = new int[3];



public static final boolean noFixedActive() {
	if ((activeMask & fixedMask) == 0)
		return true;
	return false;
}



/**
 * Maps 0 to 0, 1..6 to 2..7, and anything else to 1.
 */
public static final int mapSpeedLevel(int level)
	{
		if (level == 0)
			return 0;
		if (level <= 6)
			return level + 1;
		return 1;
	}



/**
 * Only playModes 0, 1 and 2 narrow the mask. 0x7e and 126 both mean units 1..6.
 */
public final int maskForTurn(int mask)
{
	if (playMode != 0 && playMode != 1 && playMode != 2)
		return mask;
	if (pendingEvent)
		return fixedMask | 0x7e;
	if (noFixedActive())
	{
		if (actionTaken)
			return 126;
		// With no fixed unit active, the turn is limited to the lowest active unit from 1 to 6, or
		// to unit 0.
		return 1 << firstFreeUnit();
	}
	if (actionTaken)
		return 126;
	return fixedMask & mask;
}


public final int maskForLevel(int mask, int level)
{
	if (playMode != 0 && playMode != 1)
		return mask;
	int fixedCount = FixedMath.bitCount(mask & fixedMask);
	if (!actionTaken)
	{
		if (fixedCount == 0)
		{
			return 1 << firstFreeUnit();
		}
		return 126 & mask;
	}
	else
	{
		if (fixedCount == 0)
		{
			return 1 << firstFreeUnit();
		}
		return fixedMask & mask;
	}
}

public final int currentMask()
{
	return maskForTurn(activeMask);
}

public final void refreshReachable()
{
	reachableMask = currentMask();
}



public static final boolean hasPendingBonus()
	{
		return false;
	}



public static final boolean isUnlocked()
	{
		return false;
	}



public static final boolean bothActive(int first, int second)
{
	if ((fixedMask & (1 << first)) != 0)
	{
		if ((fixedMask & (1 << second)) != 0)
			return true;
		return false;
	}
	else
		return false;
}


public static final boolean isSelectable(int idx)
{
	switch (idx)
	{
			case 6:
				return false;
	}
		return true;
}


public final boolean isSpecialAt(int idx)
{
	return false;
}



public static final boolean isHidden(int idx)
{
	return false;
}


public static final boolean isEnabled()
{
	return true;
}


public static final boolean isVisible()
{
	return true;
}


public static final boolean isDisabled()
{
	return false;
}



public static final boolean isFrozen()
{
	return false;
}


public static final int clampLevel(int level)
{
	if (level < 0)
		return 0;
	if (level > 7)
		return 7;
	return level;
}


public static final boolean canPlace(int mask)
{
	return true;
}



public final void initFirstUnit()
{
	activeMask |= 1;
	positions[0][0] = slotFor(0)[0];
	positions[0][1] = slotFor(0)[1];
	positions[0][2] = PoolTable.HALF_LINE_WIDTH;
}


/**
 * Snaps unitCount to 7, 13, 17 or 22 and lays out the rows for that size. The rows hold 1, 2, ...
 * up to rows-1 units, starting at index 7. For example, rows = 6 gives 1+2+3+4+5 = 15 units, and 7
 * + 15 = 22. rows = 5 gives 17, rows = 4 gives 13, and rows = 0 adds none, leaving 7.
 */
public final void resetUnits()
{
	if (playMode != 3 && playMode != 4 && playMode != 2)
	{
		for (int idx = 0; idx < 7; ++idx)
		{
			resetUnit(idx);
		}
	}
	int next = 7;
	// The row pitch is LINE_WIDTH * 0.886, the spacing that lets the rows nest.
	int rowSpacing = ((PoolTable.LINE_WIDTH ^ FixedMath.parse("0.886")) & 0x8000000) != 0 ? -(int)((long)-PoolTable.LINE_WIDTH * FixedMath.parse("0.886") >> 16):(int)((long)PoolTable.LINE_WIDTH * FixedMath.parse("0.886") >> 16);
	int rows;
	if (unitCount >= 22)
	{
		rows = 6;
		unitCount = 22;
	}
	else
	if (unitCount <= 7)
	{
		rows = 0;
		unitCount = 7;
	}
	else
	if (unitCount <= 13)
	{
		rows = 4;
		unitCount = 13;
	}
	else
	{
		rows = 5;
		unitCount = 17;
	}
	if (playMode != 3 && playMode != 4 && playMode != 2)
	{
		for (int row = 1; row < rows; ++row)
		{
			layoutRow(next, row, PoolTable.QUARTER_OUTER_LENGTH + PoolTable.HALF_LINE_WIDTH + rowSpacing * row);
			next = next + row;
		}
	}
	// activeMask is rebuilt to hold exactly indices 0..unitCount-1, and all of them start at rest.
	activeMask = 0;
	for (int idx = 0; idx < unitCount; ++idx)
	{
		velocities[idx][2] = 0;
		velocities[idx][1] = 0;
		velocities[idx][0] = 0;
		forces[idx][1] = 0;
		forces[idx][0] = 0;
		activeMask |= 1 << idx;
	}
	recomputeMasks();
	tickCount = 0;
	if (playMode == 0)
	{
		renderer.render(positions, allowedMask, activeMask);
	}
}



/**
 * fixedMask only gains bits here and is never cleared. allowedMask always includes unit 0 and bits
 * 1..6 (0x7e).
 */
public final void recomputeMasks()
{
	for (int idx = 7; idx < unitCount; ++idx)
	{
		if ((activeMask & (1 << idx)) != 0)
		fixedMask |= 1 << idx;
	}
	allowedMask = 1 | fixedMask | 0x7e;
}


/**
 * Centres count units on x. Example: count 3 gives -LINE_WIDTH, 0, +LINE_WIDTH.
 */
private void layoutRow(int start, int count, int y)
{
	for (int idx = 0; idx < count; ++idx)
	{
		positions[start + idx][0] = (-PoolTable.LINE_WIDTH * (count - 1)) / 2 + PoolTable.LINE_WIDTH * idx;
		positions[start + idx][1] = y;
		positions[start + idx][2] = PoolTable.HALF_LINE_WIDTH;
	}
}


public final boolean isBehind()
{
	if (estimateCost(actionTaken) + scores[sideToMove] - scores[1 - sideToMove] < 0)
		return true;
	return false;
}


/**
 * Value left on the board: units 1..6 are worth idx+1 (2..7), each unit from 7 up is worth 8, and
 * withCue adds 7.
 */
public final int estimateCost(boolean withCue)
{
	int cost = 0;
	int idx;
	for (idx = 1; idx <= 6; ++idx)
	{
		if ((activeMask & (1 << idx)) != 0)
		cost += idx + 1;
	}
	for (idx = 7; idx < unitCount; ++idx)
	{
		if ((activeMask & (1 << idx)) != 0)
		cost += 8;
	}
	if (withCue)
		cost += 7;
	return cost;
}


/**
 * A side stays within budget unless it trails by more than the remaining value plus 8.
 */
public final boolean isWithinBudget(int side)
{
	int deficit = scores[1 - side] - scores[side];
	if (deficit > estimateCost(actionTaken) + 8)
		return false;
	return true;
}


/**
 * On a clean turn, a first unit in fixedMask scores its mapped value times the number of units
 * potted. Otherwise it scores its value once. On a foul the other side gains at least 4, raised to
 * the mapped value of the anchor or the highest bit 1..6 potted. situation 9 always gives 5.
 */
public final void scoreTurn()
	{
		int potted = inputMask & allowedInputs;
		if (situation == 0)
		{
			// With nothing potted, the result of nextSetBit is used as it stands.
			int first = FixedMath.nextSetBit(potted, 0);
			int gained;
			if ((fixedMask & (1 << first)) != 0)
			gained = mapSpeedLevel(first) * FixedMath.bitCount(potted);
			else
			gained = mapSpeedLevel(first);
			scores[sideToMove] += gained;
			turnCost += gained;
			return;
		}
		penalty = 4;
		int colored = 0x7e & inputMask;
		if ((0x7e & (1 << anchorIndex)) != 0)
			penalty = ((penalty > mapSpeedLevel(anchorIndex)) ? penalty:mapSpeedLevel(anchorIndex));
		if (colored != 0)
		{
			int last = FixedMath.lastSetBit(colored, -1);
			penalty = ((penalty > mapSpeedLevel(last)) ? penalty:mapSpeedLevel(last));
		}
		if (situation == 9)
			penalty = 5;
		scores[1 - sideToMove] += penalty;
	}



	public static final int[] slotFor(int idx)
	{
		if (playMode == 2)
		return alternateSlots[idx];
		else
		return defaultSlots[idx];
	}



public final void resetUnit(int idx)
{
	if (idx < 7)
	{
		positions[idx][0] = slotFor(idx)[0];
		positions[idx][1] = slotFor(idx)[1];
	}
	positions[idx][2] = PoolTable.HALF_LINE_WIDTH;
	velocities[idx][2] = 0;
	velocities[idx][1] = 0;
	velocities[idx][0] = 0;
	forces[idx][1] = 0;
	forces[idx][0] = 0;
}




public final boolean isOccupied(int slot)
{
	if (findBlocker(positions, slotFor(slot), activeMask, 0) != -1)
		return true;
	return false;
}



public static final boolean hasAnyFlag()
{
	if (!actionTaken && !pendingEvent)
		return false;
	return true;
}



public final int[] findFreeSlot(int idx)
{
	if (!isOccupied(idx))
		return slotFor(idx);
	if (idx > 0)
	{
		for (int slot = 6; slot > 0; --slot)
		{
			if (!isOccupied(slot))
		return slotFor(slot);
		}
	}
	int[] spot;
	(spot = new int[2])[0] = slotFor(idx)[0];
	spot[1] = slotFor(idx)[1];
	separateFromOthers(spot, idx);
	return spot;
}



public final void applyInputs()
{
	int allowed = inputMask & allowedInputs;
	int blockedIn = inputMask & (~allowed);
	int bits = blockedIn & 0x7e;
	if (hasAnyFlag())
		bits |= allowed & 0x7e;
	if (bits > 0)
		GameSession.dirty = true;
	for (int idx = unitCount - 1; idx >= 0; --idx)
	{
		if ((bits & (1 << idx)) != 0)
		{
			int[] slot = findFreeSlot(idx);
			positions[idx][0] = slot[0];
			positions[idx][1] = slot[1];
			positions[idx][2] = PoolTable.HALF_LINE_WIDTH;
		}
	}
	activeMask |= bits;
}



public final void spawnUnit(int idx)
{
	GameSession.dirty = true;
	int[] slot = findFreeSlot(idx);
	positions[idx][0] = slot[0];
	positions[idx][1] = slot[1];
	activeMask |= 1 << idx;
}




/**
 * In playMode 2 the turn ends when at most unit 0 remains. Otherwise it ends when only unit 0 is
 * left, or when only units 0 and 6 remain (65) with nothing potted and a gap of more than 7
 * points.
 */
private boolean shouldEndTurn()
{
	int potted = inputMask & allowedInputs;
	if (playMode == 2)
	{
		if (activeMask <= 1)
			return true;
		return false;
	}
	int diff = scores[0] - scores[1];
	if (activeMask > 1 && (potted != 0 || activeMask != 65 || (diff < 0 ? -diff : diff) <= 7))
		return false;
	return true;
}


private void chooseWinner()
{
	// 0 means side 0 leads, 1 means side 1 leads, and 2 is a tie. A tie in anything but playMode 1
	// leaves nextAction unchanged.
	int outcome = (scores[0] > scores[1]) ? 0:((scores[0] < scores[1]) ? 1:2);
	if (playMode == 1 || outcome != 2)
		nextAction = -5;
}



private void setDefaultAction()
{
	if ((inputMask & fixedMask) == 0)
	nextAction = 2;
	else
	nextAction = 1;
}



/**
 * A draw with only unit 0 left sets -8. A default turn that cannot reach limit even by taking
 * every remaining point sets -7.
 */
private void checkPenalty()
{
	if (activeMask == 1)
	{
		if (scores[0] == scores[1])
			nextAction = -8;
	}
	if (nextAction == 2 && turnCost + estimateCost(actionTaken) < limit)
	{
		nextAction = -7;
	}
}


private void setInPlay()
{
	actionTaken = true;
}


private void setInPlayIfActive()
{
	if ((0x7e & activeMask) != 0)
		actionTaken = true;
}


public final int otherSide()
{
	return 1 - sideToMove;
}


public final void updateAutoPlay()
{
	if (playMode == 0)
	{
		autoPlay = ((controlMode == 2) || (controlMode == 1 && sideToMove == 1));
		return;
	}
	autoPlay = false;
}


private void handleRestart()
{
	int restart = playMode == 0 && nextAction == -6 ? 1 : 0;
	if (restart != 0)
	{
		resetUnits();
		needsSetup = true;
		tickCount = 0;
		resetPending = true;
	}
}

private int selectedMask()
{
	int selected = inputMask & allowedInputs;
	if ((0x7e & (1 << anchorIndex)) != 0)
	selected = 1 << anchorIndex;
	return selected;
}


private int unheldInputs(int selected)
{
	return inputMask & (~selected) & allowedMask;
}


public final int penaltyAction()
{
	if (playMode == 2)
	{
		if (situation == 10)
		return -7;
		return 3;
	}
	switch (situation)
	{
		case 1:
		case 9:
		return -2;
		case 2:
		case 3:
		case 4:
		case 6:
		return -1;
		case 10:
		return -7;
		default:
		return -3;
	}
}


public final int chooseDifficultyTimer()
{
	switch (GameSession.rackOption)
	{
			case 0:
			unitCount = 13;
			break;
			case 1:
			unitCount = 17;
			break;
			case 2:
			unitCount = 22;
			break;
			case 3:
			unitCount = 7;
			break;
			default:
			break;
	}
		return 0;
}

public final int defaultOffset(int idx)
{
	return 2;
}


/**
 * While running, the stage advances every 2000 ms until the last stage is reached.
 */
public static final void tickStageTimer()
{
	if (stageTimer > 0)
	{
		stageTimer -= Application.frameMillis;
		if (stageTimer <= 0 && stage < stageCount - 1)
		{
			stage++;
			stageTimer = 2000;
		}
	}
}

    public FlockSimulation() {
         rng = new SeedRng();
         this.renderer = new BoardView();
         stateHistory = new Planner();
         int seedValue = (int)System.currentTimeMillis();

         rng.seed(seedValue);
         stateHistory.bind(this.renderer, this);
    }


   public final boolean canAcceptInput() {
      return playMode == 0 && needsSetup && tickCount == 0?true:(playMode == 0 && needsSetup && this.mode == 7 && tickCount == 1?true:false);
   }

   /**
    * A lower skill gives a deeper search: 6 below 30, 4 below 70, otherwise 2.
    */
   public static final void computeCutoff(int level) {
      seed = level;
      int cutoff = DifficultyTable.getTableEntry(seed, 2);
      int skill = DifficultyTable.interpolateTable(seed, 1, difficulty);
      int depth = 2;
      if(skill < 30) {
         depth = 6;
      } else if(skill < 70) {
         depth = 4;
      }

      Planner.configure(cutoff, 15, depth, skill / 10);
   }

   public final int firstFreeUnit() {
      if(!noFixedActive()) {
         return 0;
      } else {
         for(int idx = 1; idx < 7; ++idx) {
            if((activeMask & 1 << idx) != 0) {
               return idx;
            }
         }

         return 0;
      }
   }

   /**
    * Both bounds are inclusive.
    */
   public static final int randomInRange(int min, int max) {
      return Math.abs(rng.nextInt()) % (max - min + 1) + min;
   }

   /**
    * Flips sideToMove only around the call and restores it before returning.
    */
   public final int scoreForOpponent() {
      sideToMove = 1 - sideToMove;
      int mask = randomTarget();
      sideToMove = 1 - sideToMove;
      return mask;
   }

   public final int randomTarget() {
      return maskForTurn(activeMask);
   }

   public static final boolean isAutoMode() {
      return playMode == 0 || playMode == 4;
   }

   /**
    * The checks run in priority order and the first match wins. Timeout comes first, then the
    * bonus timer, then placement, then unit 0 potted, then multiple pots. Any foul with the guard
    * unit potted is overridden to 7.
    */
   public final void classifySituation() {
      situation = 0;
      int selected = selectedMask();
      int unheld = unheldInputs(selected);
      if(timeoutMs == 0) {
         situation = 9;
      } else if(bonusTimer == 0) {
         situation = 10;
      } else if(playMode == 0 && canAcceptInput() && !canPlace(selected)) {
         situation = 5;
      } else if((inputMask & 1) != 0) {
         situation = 2;
      } else if(actionTaken && FixedMath.bitCount(inputMask) > 1) {
         situation = 3;
      } else if(playMode == 0 && anchorIndex == 0 && (!pendingEvent || !isFrozen())) {
         situation = 1;
      } else if((candidateMask & 1 << anchorIndex) != 0) {
         if(unheld > 0) {
            situation = 3;
         } else if((unheld & 1 << guardIndex) != 0) {
            situation = 3;
         } else if(selected > 0 && focusUnit != -1 && focusTarget != focusDistance) {
            situation = 8;
         } else if(isSelectable(6) && collidedMask == 0) {
            situation = 6;
         }
      } else {
         situation = 4;
      }

      if(situation != 0 && guardIndex > 0 && (inputMask & 1 << guardIndex) != 0) {
         situation = 7;
      }

   }

   public final void setPlayerCount(int side, int count) {
      playerCount = count;
   }

   public final void markSettled(int idx) {
      inputMask |= 1 << idx;
      int region = PoolTable.pocketRegion(positions[idx]);
      if(idx == focusUnit) {
         focusDistance = region;
      }

      if(firstHit == -1) {
         firstHit = region;
      }

      activeMask &= ~(1 << idx);
   }

   public final void setSpawnPoint(int direction, int power, int sideSpin, int topSpin) {
      impulses[0][0] = -FixedMath.sin(direction);
      impulses[0][1] = FixedMath.sin(direction + 4194304);
      startMove(impulses[0], power, sideSpin, topSpin);
   }

   public final void startMove(int[] dir, int power, int sideSpin, int topSpin) {
      pendingSound = power > 32768?5:4;
      lastStrength = power;
      GameSession.shotDirection[0] = dir[0];
      GameSession.shotDirection[1] = dir[1];
      GameSession.shotPower = power;
      GameSession.sideSpin = sideSpin;
      GameSession.topSpin = topSpin;
      GameSession.pushSnapshot();
      updateCountdown();
      resetPending = false;
      checkedFlag = false;
      applyPush(dir, power, sideSpin, topSpin);
   }

   public final void resetRound() {
      int baseScore = chooseDifficultyTimer();

      for(int side = 0; side < 8; ++side) {
         scores[side] = baseScore;
      }

      GameSession.buildTexts();
      turnCost = 0;
      tickCount = 0;
      sideToMove = 1 - startSide;
      if(controlMode == 0) {
         sideToMove = 0;
      }

      updateAutoPlay();
      bonusOn = false;
      extraFlag = isUnlocked();
      actionTaken = false;
      checkedFlag = false;
      focusUnit = -1;
      focusTarget = -1;
      nextAction = 0;
      situation = 0;
      needsSetup = true;
      paused = false;
      pendingEvent = false;
      lastResult = -1;
      canSkip = true;
      limit = 0;
      bonusTimer = -1;
      if(playMode == 0) {
         resetPending = true;
      } else {
         resetPending = false;
      }

      resetUnits();
      if(playMode == 1) {
         playerCount = 1;
         changeMode(1);
      } else {
         playerCount = 2;
         changeMode(0);
      }

      GameSession.clearScores(0);
   }

   public final void countdownTurn(boolean force) {
      if(limit > 0) {
         int loser = turnCost >= limit?0:1;
         GameSession.endFrame(loser);
      } else {
         if(bonusTimer > 0) {
            GameSession.endFrame(1);
         }

         if(force || --waitFrames <= 0) {
            turnDone = true;
            if(needsSetup) {
               startSide = sideToMove;
               needsSetup = false;
            }

            waitFrames = 1;
         }
      }

   }

   /**
    * Order matters. The turn is classified before it is scored, and inputs are applied only after
    * nextAction and checkPenalty are settled, so re-spotted units do not affect the outcome.
    */
   public final void playTurn() {
      if(paused) {
         if(mode != 12 && mode != 16) {
            GameSession.requestMode(12);
         }

      } else {
         classifySituation();
         if(situation != 0 && GameMenuScreen.menuMode != 3) {
            GameSession.requestMode(17);
         }
         else
         {
            GameSession.requestMode(6);
         }

         scoreTurn();
         nextAction = 0;
         if(situation == 0) {
            int potted = inputMask & allowedInputs;
            if(mode != 7 && sideToMove == 0 && potted > 0) {
               GameSession.addScore(0, 1, 1);
            }

            if(shouldEndTurn()) {
               chooseWinner();
            } else if((inputMask & reachableMask) != 0) {
               setDefaultAction();
            }
         } else if(shouldEndTurn()) {
            chooseWinner();
         } else {
            nextAction = penaltyAction();
         }

         checkPenalty();
         GameSession.buildTexts();
         ++tickCount;
         if(mode != 7 && sideToMove == 0) {
            GameSession.addScore(0, 0, 1);
         }

         applyInputs();
         if(playMode == 0) {
            renderer.render(positions, accumulatedMask, activeMask);
         }

         accumulatedMask = 0;
         if(playMode == 0) {
            switch(nextAction) {
            case -11:
               lastResult = sideToMove == 1?1:0;
               GameSession.endFrame(lastResult);
               break;
            case -10:
               countdownTurn(true);
               waitFrames = 2;
               break;
            case -9:
               countdownTurn(true);
               break;
            case -8:
               countdownTurn(false);
               checkedFlag = true;
               break;
            case -7:
               lastResult = sideToMove == 0?1:0;
               GameSession.endFrame(lastResult);
               break;
            case -5:
               lastResult = scores[0] > scores[1]?0:1;
               GameSession.endFrame(lastResult);
               break;
            case -4:
            case 3:
               countdownTurn(true);
               break;
            case -3:
               countdownTurn(true);
               break;
            case -2:
               countdownTurn(true);
               break;
            case -1:
               countdownTurn(true);
               break;
            case 0:
               countdownTurn(false);
               break;
            case 1:
               setInPlay();
               break;
            case 2:
               actionTaken = false;
               break;
            default:
               break;
            }

            if(!turnDone && !paused) {
               if(!GameSession.hasMessage()) {
                  int targets = randomTarget();
                  if((guardIndex <= 0 || (targets & 1 << guardIndex) == 0) && turnCost > 1) {
                     // draws a value only to advance the random sequence
                     randomInRange(0, 2);
                  }
               }

               if(GameMenuScreen.menuMode != 3) {
                  if(GameSession.hasMessage()) {
                     GameSession.nextMode = 1;
                     GameSession.requestMode(15);
                  } else {
                     GameSession.requestMode(1);
                  }
               }
            }

            if(nextAction == -6) {
               GameSession.requestMode(6);
            }

            if(turnDone && !paused && sideToMove == 0 && mode != 7) {
               GameSession.setMaxScore(0, 5, turnCost);
               GameSession.updateBestBreak(turnCost);
            }
         } else if(playMode == 2) {
            if(situation == 0) {
               GameSession.requestMode(1);
            }

            switch(nextAction) {
            case -7:
               GameSession.endFrame(1);
               break;
            case -5:
               GameSession.endFrame(0);
               break;
            case 1:
               setInPlayIfActive();
               break;
            case 2:
               actionTaken = false;
               break;
            default:
               actionTaken = false;
            }

         } else if(playMode == 1) {
            if(situation == 0) {
               GameSession.requestMode(1);
            }

            switch(nextAction) {
            case -5:
               GameSession.requestMode(6);
               break;
            case 0:
               if(turnCost > 0) {
                  GameSession.requestMode(6);
               }

               actionTaken = false;
               break;
            case 1:
               setInPlayIfActive();
               break;
            case 2:
               actionTaken = false;
               break;
            default:
               actionTaken = false;
            }

         } else if(playMode == 3 || playMode == 4) {
            // In playModes 3 and 4, the first pass records the target state. Each later shot is
            // compared against it, and remaining counts down the attempts.
            if(phaseState == 0) {
               if(savedActive == 0) {
                  savedActive = activeMask;
                  savedAnchor = anchorIndex;
                  savedFirst = firstHit;
                  if(playMode == 4) {
                     savedPos[0] = positions[0][0];
                     savedPos[1] = positions[0][1];
                  }

                  tickCount = 0;
               }
            } else if(mode != 7) {
               phaseState = 3;
               --remaining;
               if(matchesSavedState()) {
                  phaseState = 2;
                  GameSession.endFrame(0);
               } else if(remaining == 0) {
                  GameSession.endFrame(1);
               }

               countdownTurn(true);
            }
         }

         // An extra wait frame that was set for this turn is reduced to one if the turn did not
         // finish.
         if(!turnDone && waitFrames == 2) {
            waitFrames = 1;
         }

         pendingEvent = false;
         GameSession.buildTexts();
      }
   }

    /**
     * Both the active set and the anchor/first hit must match unless sameSideRequired is false. In
     * playMode 4 the position of unit 0 must also be within tolerance of the saved spot.
     */
    public final boolean matchesSavedState() {
        sameSide = savedActive == activeMask;
        bothMatch = sameSideRequired ? savedAnchor == anchorIndex && savedFirst == firstHit : true;
        if(sameSide && bothMatch && situation != 2) {
            if(playMode == 4 && tolerance > 0) {
                int dist;
                if((dist = FixedMath.sqrt((int)((long)(savedPos[0] - positions[0][0]) * (long)(savedPos[0] - positions[0][0]) >> 16) + (int)((long)(savedPos[1] - positions[0][1]) * (long)(savedPos[1] - positions[0][1]) >> 16))) < tolerance) {
                    return true;
                }

                return false;
            }

            return true;
        }

        return false;
    }

   public final void finishRound(int outcome) {
      if(outcome == 0) {
         lastResult = 4;
      } else {
         lastResult = 5;
      }

      if(sideToMove == 0) {
         GameSession.setMaxScore(0, 5, turnCost);
         GameSession.updateBestBreak(turnCost);
      }

      GameSession.mergeScores(1, 0);
      int result = outcome == 0?1:0;
      GameSession.endFrame(result);
   }

   public final void prepareNextTurn() {
      if(playMode == 0) {
         sideToMove = otherSide();
         updateAutoPlay();
      } else {
         sideToMove = 0;
      }

      turnDone = false;
      actionTaken = false;
      tickCount = 0;
      turnCost = 0;
   }

   public final boolean noValidTarget() {
      int targets = randomTarget();
      if(!hasEscapeRoute(targets)) {
         return true;
      } else {
         return false;
      }
   }

   public final void updateCheckFlag() {
      if(playMode == 0 && !resetPending) {
         blocked = noValidTarget();
      } else {
         blocked = false;
      }

   }

   public final boolean isWaiting() {
      return waitingFlag && !canAcceptInput();
   }

   private void updateCountdown() {
	   if (isWaiting())
	   {
		   // timeLimits holds seconds, so difficulty 1 gives 35000 ms.
		   timeoutMs = 1000 * timeLimits[difficulty];
		   return;
	   }
	   timeoutMs = -1;
   }

   /**
    * Re-entrant: entering mode 1 may immediately switch to mode 2 or 8. The recursive call runs
    * after GameSession.enterState has seen the first mode.
    */
   public final void changeMode(int newMode)
	{
		MathUtil.resetKeys();
		prevMode = mode;
		this.mode = newMode;
		modeElapsed = 0;
		int followMode = -1;
		switch (mode)
		{
			case 1:
			{
				boolean placedCue = false;
				if ((activeMask & 1) == 0)
				{
					initFirstUnit();
					placedCue = true;
				}
				handleRestart();
				anchorIndex = 0;
				firstHit = -1;
				lastAnchor = 0;
				updateCountdown();

				if (turnDone)
				{
					prepareNextTurn();
					updateCheckFlag();
				}
				else
				{
					updateCheckFlag();
					updateAutoPlay();
					if (!autoPlay && !blocked && !resetPending)
					{
						if (GameSession.sessionFlag)
						{
							followMode = 2;
						}
						else
						{
							// Without a ready screen, mode 2 is recorded directly and the
							// follow-up switches to 8.
							mode = 2;
							followMode = 8;
						}
					}
				}
				canSkip = isWithinBudget(sideToMove);
				if ((nextAction == -9 || placedCue) && isAutoMode())
				{
					resetPending = true;
				}
				if ((situation != 0 && !resetPending && blocked) || nextAction == -10)
				{
					pendingEvent = true;
				}
				situation = 0;
				nextAction = 0;
				if (playMode == 3 || playMode == 4)
					phaseState = 1;
				break;
			}
			default:
				break;
		}

		GameSession.enterState(newMode);

		if (followMode != -1)
		changeMode(followMode);
	}

    /**
     * During a shot in mode 7, the wait is baseScale / speedScale in 16.16. With the default 3.0,
     * it is one third.
     */
    public final int getScaledBase() {
        int scaled = baseScale;
        if(this.mode == 7 && GameSession.shotPending) {
            scaled = (int)(((long)scaled << 16) / (long)this.speedScale);
        }

        return scaled;
    }

    public final void tickFrame() {
         int step = Application.frameDelta;
         if((mode == 8 || mode == 2 || mode == 3 || mode == 4) && timeoutMs > 0) {
            timeoutMs = timeoutMs - Application.frameMillis > 0?timeoutMs - Application.frameMillis:0;
            if(timeoutMs == 0) {
               playTurn();
            }
         }

         modeElapsed += step;
         // The bonus timer does not tick in the listed idle or replay modes, nor when only unit 0
         // is on the board.
         if(bonusTimer > 0 && mode != 0 && mode != 6 && mode != 7 && mode != 17 && mode != 11 && mode != 12 && activeMask != 1) {
            bonusTimer = bonusTimer - Application.frameMillis > 0?bonusTimer - Application.frameMillis:0;
            if(bonusTimer == 0 && mode != 5) {
               playTurn();
            }
         }

         switch(mode) {
         case 1:
         case 2:
         case 3:
         case 4:
            return;
         case 5:
         case 7:
            if(modeElapsed > this.getScaledBase()) {
               if(pendingSound >= 0) {
                  AudioPlayer.play(1, pendingSound, false, 3);
                  pendingSound = -1;
               }

               if(movingMask != 0) {
                  this.advanceTime();
               }
            }
            break;
         default:
            break;
         }
   }


   /**
    * Probes a unit-power move of unit 0 against dir and then restores every position. hitTarget is
    * set when unit 0 ends up within 3.0 of its start (589824 is 9.0 squared).
    */
   public final void aimAt(int[] dir)
{
	savedPosA[0] = positions[0][0];
	savedPosA[1] = positions[0][1];
	clearPending();
	impulseTmp[0] = -dir[0];
	impulseTmp[1] = -dir[1];
	applyPush(impulseTmp, 0x10000, 0, 0);
	int hit = moveUnit(0, true);
	hitTarget = false;

	if (hit >= 0 || hit == -1)
	{
		int distSq;
		if ((distSq = (int)((long)(positions[0][0] - savedPosA[0]) * (long)(positions[0][0] - savedPosA[0]) >> 16) + (int)((long)(positions[0][1] - savedPosA[1]) * (long)(positions[0][1] - savedPosA[1]) >> 16)) <= 589824)
		hitTarget = true;
	}
	flushSaved();
}


/**
 * Picks a magnitude from 10 to 30 (sign optional), multiplies it by scale, and divides by 100.
 * Example: 20 at scale 1.0 gives 0.2, which is 13107.
 */
private static int randomOffset(int scale, int range, boolean signed)
{
	int offset = randomInRange(10, 30) << 16;
	if (signed && randomInRange(0, 1) == 0)
	offset = -offset;
	int scaled = ((offset ^ scale) & 0x8000000) != 0 ? -(int)((long)-offset * scale >> 16):(int)((long)offset * scale >> 16);
	return (int)(((long)scaled << 16) / 6553600L);
}


/**
 * Snapshots the state, lets the planner choose a shot, and then degrades it by difficulty.
 * Accuracy halves on a failed guard roll and again when the aim probe lands near unit 0.
 */
public final void commitMove()
{
	lastChosen = -1;
	situation = 0;
	nextAction = 0;
	GameSession.savedState = serialize();
	stateHistory.plan(activeMask);
	if (stateHistory.hasCandidates())
	{
		Move best = stateHistory.pickBest();
		if (isSpecialAt(best.targetIndex) && !best.isMeleeType())
		{
			focusUnit = best.targetIndex;
			focusTarget = best.sideIndex;
		}
		else
		{
			focusUnit = -1;
			focusTarget = -1;
		}
		lastChosen = best.targetIndex;
		targetPos[0] = best.velocity[0];
		targetPos[1] = best.velocity[1];
		if (best.hasStatus(2))
		{
			positions[0][0] = best.position[0];
			positions[0][1] = best.position[1];
			renderer.displayPos[0][0] = best.position[0];
			renderer.displayPos[0][1] = best.position[1];
		}
		int accuracy = DifficultyTable.interpolateTable(seed, 0, difficulty);
		if (best.targetIndex == guardIndex)
		{
			int guardChance = DifficultyTable.getTableEntry(seed, 3);
			if (randomInRange(0, 100) >= guardChance)
			accuracy >>= 1;
		}
		stepDelta[0] = targetPos[0] - positions[0][0];
		stepDelta[1] = targetPos[1] - positions[0][1];
		Vec.normalizeCopy(stepDelta, stepDelta);
		aimAt(stepDelta);
		if (hitTarget)
		accuracy >>= 1;
		int powerJitter = 0;
		int spinJitter = 0;
		// The chance to shoot without error is clamped to 10..99. Aim, power and spin are jittered
		// only when the roll fails or a placement is pending.
		int chance = accuracy - best.result + accuracy / 2;
		if (chance < 10)
		chance = 10;
		else
		if (chance > 99)
		chance = 99;
		if (randomInRange(0, 100) > chance || canAcceptInput())
		{
			int offsetX = randomOffset(scaledRate, accuracy, true);
			int offsetY = randomOffset(scaledRate, accuracy, true);
			targetPos[0] += offsetX;
			targetPos[1] += offsetY;
			int powerSkill = DifficultyTable.interpolateTable(seed, 0, difficulty);
			int spinSkill = DifficultyTable.interpolateTable(seed, 1, difficulty);
			powerJitter = randomOffset(21845, (powerSkill < 0 ? -(-powerSkill << 16):powerSkill << 16), false);
			spinJitter = randomOffset(21845, (spinSkill < 0 ? -(-spinSkill << 16):spinSkill << 16), false);
		}
		stepDelta[0] = targetPos[0] - positions[0][0];
		stepDelta[1] = targetPos[1] - positions[0][1];
		Vec.normalizeCopy(stepDelta, stepDelta);
		// Power is clamped to 0..1.0.
		int power = best.originX + powerJitter < 0 ? 0:(best.originX + powerJitter > 0x10000 ? 0x10000:best.originX + powerJitter);
		startMove(stepDelta, power, best.facing + spinJitter, best.originY + spinJitter);
	}
	else
	{
		setSpawnPoint(0, 32768, 0, 0);
	}
	MathUtil.resetKeys();
	Application.actionTime = System.currentTimeMillis();
	GameSession.requestMode(5);
}


/**
 * Tests the direct line to each target, then lines to points offset sideways by LINE_WIDTH - 0.25
 * on each side. The first line whose nearest unit is the target counts as a route.
 */
public final boolean hasEscapeRoute(int targets)
	{
		int[] cue = positions[0];
		for (int idx = 0; idx < unitCount; ++idx)
		{
			if ((targets & (1 << idx)) != 0)
			{
				int[] other = positions[idx];
				relVec[0] = other[0] - cue[0];
				relVec[1] = other[1] - cue[1];
				Vec.normalizeCopy(relVec, relVec);
				if (findNearest(positions, cue, relVec, scratchCollide, activeMask) == idx)
				return true;
				relVec[0] = ((relVec[0] ^ PoolTable.LINE_WIDTH - 16384) & 0x8000000) != 0 ? -(int)((long)-relVec[0] * (PoolTable.LINE_WIDTH - 16384) >> 16):(int)((long)relVec[0] * (PoolTable.LINE_WIDTH - 16384) >> 16);
				relVec[1] = ((relVec[1] ^ PoolTable.LINE_WIDTH - 16384) & 0x8000000) != 0 ? -(int)((long)-relVec[1] * (PoolTable.LINE_WIDTH - 16384) >> 16):(int)((long)relVec[1] * (PoolTable.LINE_WIDTH - 16384) >> 16);
				perpVecA[0] = -relVec[1];
				perpVecA[1] = relVec[0];
				perpVecA[0] = perpVecA[0] + other[0];
				perpVecA[1] = perpVecA[1] + other[1];
				perpVecA[0] = perpVecA[0] - cue[0];
				perpVecA[1] = perpVecA[1] - cue[1];
				Vec.normalizeCopy(perpVecA, perpVecA);
				if (findNearest(positions, cue, perpVecA, scratchCollide, activeMask) == idx)
				return true;
				perpVecB[0] = relVec[1];
				perpVecB[1] = -relVec[0];
				perpVecB[0] = perpVecB[0] + other[0];
				perpVecB[1] = perpVecB[1] + other[1];
				perpVecB[0] = perpVecB[0] - cue[0];
				perpVecB[1] = perpVecB[1] - cue[1];
				Vec.normalizeCopy(perpVecB, perpVecB);
				if (findNearest(positions, cue, perpVecB, scratchCollide, activeMask) == idx)
				return true;
			}
		}
		return false;
	}


/**
 * Resets all per-shot state, so it must run before any physics step of the new shot. baseScale
 * becomes 1.5 - power, so a harder shot gets a shorter wait.
 */
public final void applyPush(int[] dir, int power, int sideSpin, int topSpin)
	{
		int speed = ((power ^ ForceField.mass) & 0x8000000) != 0 ? -(int)((long)-power * ForceField.mass >> 16):(int)((long)power * ForceField.mass >> 16);
		int side = ((sideSpin ^ power) & 0x8000000) != 0 ? -(int)((long)-sideSpin * power >> 16):(int)((long)sideSpin * power >> 16);
		int top = ((topSpin ^ power) & 0x8000000) != 0 ? -(int)((long)-topSpin * power >> 16):(int)((long)topSpin * power >> 16);
		impulses[0][0] = velocities[0][0] = dir[0];
		impulses[0][1] = velocities[0][1] = dir[1];
		velocities[0][2] = 0;
		velocities[0][0] = ((velocities[0][0] ^ speed) & 0x8000000) != 0 ? -(int)((long)-velocities[0][0] * speed >> 16):(int)((long)velocities[0][0] * speed >> 16);
		velocities[0][1] = ((velocities[0][1] ^ speed) & 0x8000000) != 0 ? -(int)((long)-velocities[0][1] * speed >> 16):(int)((long)velocities[0][1] * speed >> 16);
		forces[0][0] = ((-side ^ ForceField.stiffness) & 0x8000000) != 0 ? -(int)((long)-(-side) * ForceField.stiffness >> 16):(int)((long)-side * ForceField.stiffness >> 16);
		forces[0][1] = ((top ^ ForceField.stiffness) & 0x8000000) != 0 ? -(int)((long)-top * ForceField.stiffness >> 16):(int)((long)top * ForceField.stiffness >> 16);
		anchorPos[0] = positions[0][0];
		anchorPos[1] = positions[0][1];
		anchorIndex = 0;
		firstHit = -1;
		lastAnchor = 0;
		timeAccum = 0;
		nextAction = 0;
		situation = 0;
		simulatedTotal = 0;
		movingMask = 1;
		latchedMask = 0;
		accumulatedMask = 1;
		boundaryMask = 0;
		linkMask = 0;
		collidedMask = 0;
		targetUnit = -1;
		stageCount = 0;
		stage = 0;
		stageTimer = 0;
		baseScale = 0x10000 - power + 32768;
		inputMask = 0;
		candidateMask = randomTarget();
		allowedInputs = currentMask();
		focusDistance = -1;
		refreshReachable();
		rebuildContacts();
	}


/**
 * Returns the first unit from mask, minus excluded, within neighborRadius of point, checked
 * against positions. Returns -1 if none is found.
 */
public static final int findBlocker(int[][] table, int[] point, int mask, int excluded)
	{
		for (int idx = 0; idx < unitCount; ++idx)
		{
			if ((mask & (1 << idx)) != 0 && (excluded & (1 << idx)) == 0)
			{
				int[] other = positions[idx];
				int dx = point[0] - other[0];
				int dy = point[1] - other[1];
				int absX = dx < 0 ? -dx:dx;
				int absY = dy < 0 ? -dy:dy;
				if (absX < neighborRadius && absY < neighborRadius && FixedMath.sqrt((int)((long)(point[0] - other[0]) * (long)(point[0] - other[0]) >> 16) + (int)((long)(point[1] - other[1]) * (long)(point[1] - other[1]) >> 16)) < neighborRadius)
				{
				return idx;
				}
			}
		}
		return -1;
	}


/**
 * Returns the closest unit from 1 up that lies ahead of pos along dir and whose disc the line
 * crosses. Unit 0 is never returned.
 */
public static final int findNearest(int[][] positions, int[] pos, int[] dir, int[] outHit, int activeMask)
	{
		int bestDist = 0x1000000;
		int best = -1;
		for (int idx = 1; idx < unitCount; ++idx)
		{
			if ((activeMask & 1 << idx) != 0)
			{
				int[] other = positions[idx];
				relScratch[0] = other[0] - pos[0];
				relScratch[1] = other[1] - pos[1];
				Vec.normalizeCopy(relScratch, relScratch);
				int facing = (((relScratch[0] ^ dir[0]) & 0x8000000) != 0 ? -(int)((long)-relScratch[0] * dir[0] >> 16):(int)((long)relScratch[0] * dir[0] >> 16))
						+ (((relScratch[1] ^ dir[1]) & 0x8000000) != 0 ? -(int)((long)-relScratch[1] * dir[1] >> 16):(int)((long)relScratch[1] * dir[1] >> 16));
				int dist;
				if (facing > 0 && segmentClear(scratchB, pos, dir, other)
						&& (dist = FixedMath.sqrt((int)((long)(pos[0] - other[0]) * (long)(pos[0] - other[0]) >> 16)
								+ (int)((long)(pos[1] - other[1]) * (long)(pos[1] - other[1]) >> 16))) < bestDist)
				{
					bestDist = dist;
					best = idx;
					if (outHit != null)
					{
						outHit[0] = scratchB[0];
						outHit[1] = scratchB[1];
					}
				}
			}
		}
		return best;
	}


/**
 * Passes when target lies within LINE_WIDTH of the line. out then gets the contact point of two
 * discs of radius HALF_LINE_WIDTH.
 */
public static final boolean segmentClear(int[] out, int[] origin, int[] dir, int[] target)
	{
		perpScratch[0] = -dir[1];
		perpScratch[1] = dir[0];
		PoolTable.intersectSegments(collideOut, origin, dir, target, perpScratch);
		if (FixedMath.sqrt((int) ((long) (target[0] - collideOut[0]) * (long) (target[0] - collideOut[0]) >> 16)
				+ (int) ((long) (target[1] - collideOut[1]) * (long) (target[1] - collideOut[1]) >> 16)) < PoolTable.LINE_WIDTH)
		{
			PoolTable.resolveBallCollision(out, origin, collideOut, target, PoolTable.HALF_LINE_WIDTH, PoolTable.HALF_LINE_WIDTH);
			return true;
		}
		return false;
	}


public final void clearPending()
	{
		accumCost = 0;
		lastMoveUnit = -1;
		lastPos[0] = 0;
		lastPos[1] = 0;
		stuckCount = 0;
		for (int idx = 0; idx < 22; ++idx)
		{
			contactMasks[idx] = 0;
			forces[idx][0] = 0;
			forces[idx][1] = 0;
			velocities[idx][0] = 0;
			velocities[idx][1] = 0;
			velocities[idx][2] = 0;
			impulses[idx][0] = 0;
			impulses[idx][1] = 0;
		}
	}


public final void flushSaved()
	{
		for (int idx = 0; idx < 22; ++idx)
		{
			if ((savedMask & (1 << idx)) != 0 && (activeMask & (1 << idx)) != 0)
			{
				int[] pos = positions[idx];
				pos[0] = savedTargets[idx][0];
				pos[1] = savedTargets[idx][1];
				pos[2] = PoolTable.HALF_LINE_WIDTH;
			}
		}
		savedMask = 0;
		clearPending();
	}


/**
 * Advances unit idx by one trial step along its heading and returns the outcome. A value of 0 or
 * more is the index of the unit hit. -1 means a cushion was met, -3 means the path curved under
 * spin, and -2 means the unit stopped, left the board or got stuck. With probe set, bounce effects
 * are skipped so the move only predicts a path.
 */
public final int moveUnit(int idx, boolean probe)
	{
		// The position from before the first move of each unit is saved once. flushSaved can then
		// put back every unit that a probe disturbed.
		if ((savedMask & (1 << idx)) == 0)
		{
			int[] current = positions[idx];
			int[] saved = savedTargets[idx];
			saved[0] = current[0];
			saved[1] = current[1];
			savedMask |= 1 << idx;
		}
		if (isOutOfBounds(idx))
			return -2;
		if (idx != lastMoveUnit)
		{
			lastMoveUnit = idx;
			stuckCount = 0;
		}
		else
		{
			int movedSq = (int)((long)(lastPos[0] - positions[idx][0]) * (long)(lastPos[0] - positions[idx][0]) >> 16)
					+ (int)((long)(lastPos[1] - positions[idx][1]) * (long)(lastPos[1] - positions[idx][1]) >> 16);
			// movedSq is in 16.16 squared units, so 65536 means a move of at most 1.0. After more
			// than 20 such calls in a row on the same unit, it counts as stuck.
			if (movedSq <= 65536)
			{
				++stuckCount;
				if (stuckCount > 20)
					return -2;
			}
			else
			{
				stuckCount = 0;
			}
		}
		lastPos[0] = positions[idx][0];
		lastPos[1] = positions[idx][1];
		int[] pos = positions[idx];
		int[] force = forces[idx];
		int[] vel = velocities[idx];
		int speed = Vec.normalizeCopy(heading, vel);
		int alignment = (((impulses[idx][0] ^ heading[0]) & 0x8000000) != 0 ? -(int)((long)-impulses[idx][0] * heading[0] >> 16):(int)((long)impulses[idx][0] * heading[0] >> 16))
				+ (((impulses[idx][1] ^ heading[1]) & 0x8000000) != 0 ? -(int)((long)-impulses[idx][1] * heading[1] >> 16):(int)((long)impulses[idx][1] * heading[1] >> 16));
		// When the impulse lies almost along the heading (|dot| at or above 0.99), the path is
		// treated as straight and the velocity is damped by 0.95.
		if ((alignment < 0 ? -alignment:alignment) >= turnLimit)
		{
			vel[0] = ((vel[0] ^ damping) & 0x8000000) != 0 ? -(int)((long)-vel[0] * damping >> 16):(int)((long)vel[0] * damping >> 16);
			vel[1] = ((vel[1] ^ damping) & 0x8000000) != 0 ? -(int)((long)-vel[1] * damping >> 16):(int)((long)vel[1] * damping >> 16);
		}
		if (speed == 0)
			return -2;
		int stepLen = ForceField.scaleFor(speed, force[1]);
		int stepCost = ForceField.cutoffFor(speed, force[1]);
		int result = -2;
		if ((alignment < 0 ? -alignment:alignment) < turnLimit)
		{
			int cap = ForceField.capFor(speed, force[1]);
			// A curved step is capped at 8192 (0.125), so the spin-driven turn is applied in small
			// pieces.
			stepCost = 8192 < cap ? 8192:cap;
			result = -3;
			int curve = ((ForceField.gain ^ stepCost) & 0x8000000) != 0 ? -(int)((long)-ForceField.gain * stepCost >> 16):(int)((long)ForceField.gain * stepCost >> 16);
			int spinDelta = force[1] - ForceField.speedFor(speed);
			int spinSign = spinDelta > 0 ? 1:(spinDelta < 0 ? -1:0);
			int push = curve * spinSign;
			vel[0] += ((impulses[idx][0] ^ push) & 0x8000000) != 0 ? -(int)((long)-impulses[idx][0] * push >> 16):(int)((long)impulses[idx][0] * push >> 16);
			vel[1] += ((impulses[idx][1] ^ push) & 0x8000000) != 0 ? -(int)((long)-impulses[idx][1] * push >> 16):(int)((long)impulses[idx][1] * push >> 16);
			int newSpeed = Vec.normalizeCopy(headingOut, vel);
			// The step length is limited to stepCost times the average of the old and new speed.
			stepLen = stepLen < (int)((long)stepCost * ((speed + newSpeed) / 2) >> 16) ? stepLen:(int)((long)stepCost * ((speed + newSpeed) / 2) >> 16);
			force[1] = ForceField.stepVelocity(force[1], speed, stepCost, ForceField.gain);
			force[0] = ForceField.clampBy(force[0], stepCost, ForceField.limit);
			int turn = (((heading[0] ^ headingOut[0]) & 0x8000000) != 0 ? -(int)((long)-heading[0] * headingOut[0] >> 16):(int)((long)heading[0] * headingOut[0] >> 16))
						+ (((heading[1] ^ headingOut[1]) & 0x8000000) != 0 ? -(int)((long)-heading[1] * headingOut[1] >> 16):(int)((long)heading[1] * headingOut[1] >> 16));
			// A negative dot product between the old and new headings means the velocity reversed,
			// so the sign of the spin flips with it.
			if (turn < 0)
			{
				force[1] = -force[1];
			}
			else
			{
				int rolling = ForceField.speedFor(newSpeed);
				if (spinSign != (force[1] - rolling > 0 ? 1:(force[1] - rolling < 0 ? -1:0)))
				{
					Vec.normalizeCopy(impulses[idx], vel);
					force[1] = rolling;
				}
			}
			heading[0] = headingOut[0];
			heading[1] = headingOut[1];
		}
		candidatePos[0] = pos[0] + (((heading[0] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[0] * stepLen >> 16):(int)((long)heading[0] * stepLen >> 16));
		candidatePos[1] = pos[1] + (((heading[1] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[1] * stepLen >> 16):(int)((long)heading[1] * stepLen >> 16));

		int hitUnit;
		// nearestUnit rewrites candidatePos to the contact point when it finds a hit, so the
		// distance checks below measure up to that contact.
		if ((hitUnit = nearestUnit(pos, candidatePos, 0)) != -1)
		{
			int dx = pos[0] - candidatePos[0];
			int dy = pos[1] - candidatePos[1];
			if ((dx < 0 ? -dx:dx) < stepLen && (dy < 0 ? -dy:dy) < stepLen)
			{
				int dist = FixedMath.sqrt((int)((long)(pos[0] - candidatePos[0]) * (long)(pos[0] - candidatePos[0]) >> 16)
						+ (int)((long)(pos[1] - candidatePos[1]) * (long)(pos[1] - candidatePos[1]) >> 16));
				int cushionDist;
				// If a cushion lies closer than the unit that was found, the cushion wins and the
				// unit hit is dropped.
				if ((candidatePos[0] < -PoolTable.CUSHION_X + 64 || candidatePos[0] > PoolTable.CUSHION_X - 64
						|| candidatePos[1] < -PoolTable.CUSHION_Y + 64 || candidatePos[1] > PoolTable.CUSHION_Y - 64)
						&& PoolTable.projectToCushion(altPos, pos, heading) != -1
						&& (cushionDist = FixedMath.sqrt((int)((long)(pos[0] - altPos[0]) * (long)(pos[0] - altPos[0]) >> 16)
								+ (int)((long)(pos[1] - altPos[1]) * (long)(pos[1] - altPos[1]) >> 16))) < dist)
				{
					hitUnit = -1;
				}
				if (dist < stepLen && hitUnit != -1)
				{
					pos[0] = candidatePos[0];
					pos[1] = candidatePos[1];
					if (!probe)
					{
						accumCost += ForceField.bounceForce(vel, force, impulses[idx], dist);
						bounceApart(idx, hitUnit);
						Vec.normalizeCopy(impulses[hitUnit], velocities[hitUnit]);
					}
					return hitUnit;
				}
			}
		}
		if (hitUnit == -1 && PoolTable.projectToCushion(candidatePos, pos, heading) != -1)
		{
			int dx = pos[0] - candidatePos[0];
			int dy = pos[1] - candidatePos[1];
			int dist;
			if ((dx < 0 ? -dx:dx) < stepLen && (dy < 0 ? -dy:dy) < stepLen && (dist = FixedMath.sqrt((int)((long)(pos[0] - candidatePos[0]) * (long)(pos[0] - candidatePos[0]) >> 16)
					+ (int)((long)(pos[1] - candidatePos[1]) * (long)(pos[1] - candidatePos[1]) >> 16))) < stepLen)
			{
				// The reach extends at least 0.25 beyond the cushion contact. The unit itself
				// stops 0.25 short of it, so the bounce test has a segment that crosses the
				// cushion.
				int reach = (dist + 16384 > stepLen) ? dist + 16384:stepLen;
				altPos[0] = pos[0] + (((heading[0] ^ (dist + PoolTable.EDGE_INSET * 2)) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (dist + PoolTable.EDGE_INSET * 2) >> 16)
						:(int)((long)heading[0] * (dist + PoolTable.EDGE_INSET * 2) >> 16));
				altPos[1] = pos[1] + (((heading[1] ^ (dist + PoolTable.EDGE_INSET * 2)) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (dist + PoolTable.EDGE_INSET * 2) >> 16)
						:(int)((long)heading[1] * (dist + PoolTable.EDGE_INSET * 2) >> 16));
				candidatePos[0] = pos[0] + (((heading[0] ^ reach) & 0x8000000) != 0 ? -(int)((long)-heading[0] * reach >> 16):(int)((long)heading[0] * reach >> 16));
				candidatePos[1] = pos[1] + (((heading[1] ^ reach) & 0x8000000) != 0 ? -(int)((long)-heading[1] * reach >> 16):(int)((long)heading[1] * reach >> 16));
				pos[0] += ((heading[0] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (dist - 16384) >> 16):(int)((long)heading[0] * (dist - 16384) >> 16);
				pos[1] += ((heading[1] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (dist - 16384) >> 16):(int)((long)heading[1] * (dist - 16384) >> 16);

				if (PoolTable.resolveCushionBounce(pos, tmpOut, pos, candidatePos) != -1)
				{
					if (!probe)
					{
						accumCost += ForceField.bounceForce(vel, force, impulses[idx], dist);
						force[0] = ForceField.shiftAlong(force[0], vel, tmpOut);
						Vec.normalizeCopy(impulses[idx], vel);
					}
				}
				else
				{
					pos[0] = candidatePos[0];
					pos[1] = candidatePos[1];
					vel[0] = 0;
					vel[1] = 0;
					// If the unit slid off the cushion and went out of bounds, it is returned to
					// the point just past the cushion and reported as stopped.
					if (isOutOfBounds(idx))
					{
						pos[0] = altPos[0];
						pos[1] = altPos[1];
						return -2;
					}
				}
				return -1;
			}
		}
		pos[0] += ((heading[0] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[0] * stepLen >> 16):(int)((long)heading[0] * stepLen >> 16);
		pos[1] += ((heading[1] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[1] * stepLen >> 16):(int)((long)heading[1] * stepLen >> 16);
		if (result == -2)
		{
			vel[0] = 0;
			vel[1] = 0;
		}
		accumCost += stepCost;
		return result;
	}


/**
 * Plays the heavy or light sound by speed, then sends the unit downward at -48.0 and drops it
 * 0.0625 below the surface. Unit 0 is never added to collidedMask.
 */
private static void markBlocked(int idx)
	{
		if (Vec.length(velocities[idx]) > ForceField.mass / 2)
		{
			AudioPlayer.play(1, 3, false, 5);
		}
		else
		{
			AudioPlayer.play(1, 2, false, 5);
		}
		velocities[idx][0] = 0;
		velocities[idx][1] = 0;
		velocities[idx][2] = -3145728;
		positions[idx][2] = PoolTable.HALF_LINE_WIDTH - 4096;
		if (idx > 0)
		collidedMask |= 1 << idx;
	}


/**
 * Finds the closest active surface unit whose disc lies across the segment from `from` to `to`.
 * When one is found, `to` is overwritten with the contact point and that unit's index is returned.
 * Units already in contact with fromIndex are skipped, so a pair that is touching does not collide
 * again on every step.
 */
public final int nearestUnit(int[] from, int[] to, int fromIndex)
	{
		int best = -1;
		int firstCandidate = 1;
		int minX = (from[0] < to[0] ? from[0]:to[0]) - PoolTable.LINE_WIDTH;
		int minY = (from[1] < to[1] ? from[1]:to[1]) - PoolTable.LINE_WIDTH;
		int maxX = (from[0] > to[0] ? from[0]:to[0]) + PoolTable.LINE_WIDTH;
		int maxY = (from[1] > to[1] ? from[1]:to[1]) + PoolTable.LINE_WIDTH;
		int bestDist;
		// Exact squared distances are used only when the box spans less than 128.0 on each side.
		// Past that, the 16.16 squares could overflow int, so bestDist starts at MAX_VALUE.
		if (maxX - minX < 8388608 && maxY - minY < 8388608)
		{
			bestDist = (int)((long)(from[0] - to[0]) * (long)(from[0] - to[0]) >> 16)
					+ (int)((long)(from[1] - to[1]) * (long)(from[1] - to[1]) >> 16);
		}
		else
		{
			bestDist = Integer.MAX_VALUE;
		}
		for (int idx = 0; idx < unitCount; ++idx)
		{
			int[] pos = positions[idx];
			if (idx != fromIndex && (activeMask & (1 << idx)) != 0 && pos[2] == PoolTable.HALF_LINE_WIDTH
					&& (contactMasks[idx] & (1 << fromIndex)) == 0 && pos[0] > minX && pos[0] < maxX && pos[1] > minY && pos[1] < maxY)
			{
				if (firstCandidate != 0)
				{
					// The direction is normalized lazily, only once a candidate has passed the
					// cheap box test.
					ringVec[0] = to[0] - from[0];
					ringVec[1] = to[1] - from[1];
					Vec.normalizeCopy(ringVec, ringVec);
					firstCandidate = 0;
				}
				if (segmentClear(hitPos, from, ringVec, pos))
				{
					int dx = (int) ((long) (from[0] - hitPos[0]) * (long) (from[0] - hitPos[0]) >> 16);
					int dy = (int) ((long) (from[1] - hitPos[1]) * (long) (from[1] - hitPos[1]) >> 16);
					int distSq = dx + dy;
					if (distSq < bestDist)
					{
						bestDist = distSq;
						best = idx;
						to[0] = hitPos[0];
						to[1] = hitPos[1];
					}
				}
			}
		}
		return best;
	}


/**
 * Spreads the velocity of target across its pending neighbours that lie ahead of its motion. Each
 * neighbour gets a share weighted by its dot product with the direction of travel. Every pair
 * handled here is removed from pendingContacts on both sides.
 */
public final void mergeContacts(int source, int target)
	{
		pendingContacts[target] &= ~(1 << source);
		pendingContacts[source] &= ~(1 << target);
		int hits = 0;
		int total = 0;
		int hitMask = 0;

		Vec.normalizeCopy(normVec, velocities[target]);
		for (int other = 0; other < unitCount; ++other)
		{
			if ((pendingContacts[target] & (1 << other)) != 0 && target != source)
			{
				if (this.isNear(positions[other], positions[target]))
				{
					edgeVec[0] = positions[other][0] - positions[target][0];
					edgeVec[1] = positions[other][1] - positions[target][1];
					Vec.normalizeCopy(edgeVec, edgeVec);
					int share = (((normVec[0] ^ edgeVec[0]) & 0x8000000) != 0 ? -(int)((long)-normVec[0] * edgeVec[0] >> 16):(int)((long)normVec[0] * edgeVec[0] >> 16))
							+ (((normVec[1] ^ edgeVec[1]) & 0x8000000) != 0 ? -(int)((long)-normVec[1] * edgeVec[1] >> 16):(int)((long)normVec[1] * edgeVec[1] >> 16));
					if (share > 0)
					{
						total += share;
						++hits;
						hitMask |= 1 << other;
					}
				}
				else
				{
					// A neighbour that has drifted out of contactRadius is dropped from the
					// pending set in both directions.
					pendingContacts[target] &= ~(1 << other);
					pendingContacts[other] &= ~(1 << target);
				}
			}
		}

		if (hits > 0)
		{
			if (hits == 1)
			{
				for (int other = 0; other < unitCount; ++other)
				{
					if ((hitMask & (1 << other)) != 0)
					{
						ForceField.resolvePair(velocities[target], velocities[other], positions[target], positions[other], forces[target][1]);
						pendingContacts[target] &= ~(1 << other);
						pendingContacts[other] &= ~(1 << target);
					}
				}
				return;
			}
			// 2^32 / total gives 1/total in 16.16. total is always positive here, because only
			// shares above zero are added. Example: two shares of 0.5 give total 0x10000 and
			// inverse 0x10000.
			int inverse = (int) (4294967296L / total);
			sumVec[0] = ((velocities[target][0] ^ inverse) & 0x8000000) != 0 ? -(int)((long)-velocities[target][0] * inverse >> 16):(int)((long)velocities[target][0] * inverse >> 16);
			sumVec[1] = ((velocities[target][1] ^ inverse) & 0x8000000) != 0 ? -(int)((long)-velocities[target][1] * inverse >> 16):(int)((long)velocities[target][1] * inverse >> 16);
			for (int other = 0; other < unitCount; ++other)
			{
				if ((hitMask & (1 << other)) != 0)
				{
					shareVec[0] = sumVec[0];
					shareVec[1] = sumVec[1];
					shareVec[2] = sumVec[2];
					ForceField.resolvePair(shareVec, velocities[other], positions[target], positions[other], forces[target][1]);
					deltaVec[0] = shareVec[0] - sumVec[0];
					deltaVec[1] = shareVec[1] - sumVec[1];
					velocities[target][0] = velocities[target][0] + deltaVec[0];
					velocities[target][1] = velocities[target][1] + deltaVec[1];
					pendingContacts[target] &= ~(1 << other);
					pendingContacts[other] &= ~(1 << target);
				}
			}
		}
	}


/**
 * Resolves a hit of idx against fromIndex, then scales every velocity axis of idx by the
 * restitution. Afterwards the two are marked as in contact, so nearestUnit ignores the pair until
 * pruneContacts separates them.
 */
public final void bounceApart(int idx, int fromIndex)
	{
		ForceField.resolvePair(velocities[idx], velocities[fromIndex], positions[idx], positions[fromIndex], forces[idx][1]);
		velocities[idx][0] = ((velocities[idx][0] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[idx][0] * ForceField.restitution >> 16):
			(int)((long)velocities[idx][0] * ForceField.restitution >> 16);
		velocities[idx][1] = ((velocities[idx][1] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[idx][1] * ForceField.restitution >> 16):
			(int)((long)velocities[idx][1] * ForceField.restitution >> 16);
		velocities[idx][2] = ((velocities[idx][2] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[idx][2] * ForceField.restitution >> 16):
			(int)((long)velocities[idx][2] * ForceField.restitution >> 16);
		if (pendingContacts[fromIndex] != 0)
		{
			try
			{
				// Exceptions from the contact merge are printed and swallowed, so a bad merge
				// cannot stop the physics step.
				mergeContacts(idx, fromIndex);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		ForceField.mergeInto(forces[idx], forces[fromIndex]);
		contactMasks[idx] |= 1 << fromIndex;
		contactMasks[fromIndex] |= 1 << idx;
		// Both units lose their latched state after a collision.
		latchedMask &= ~(1 << fromIndex | 1 << idx);
	}


public final void advanceTime()
{
	int step = Application.frameDelta;
	if (mode == 7 && GameSession.shotPending)
	{
		step = ((step ^ speedScale) & 0x8000000) != 0 ? -(int)((long)-step * speedScale >> 16):(int)((long)step * speedScale >> 16);
	}
	// Each frame adds at most 6553 (about 0.1) of time. After a long stall the simulation
	// therefore catches up by no more than two sub-steps.
	timeAccum += step < 6553 ? step:6553;
	// runs the simulation in fixed sub-steps
	while (timeAccum > 3276)
	{
		simulatedTotal += 3276;
		boolean moved = stepPhysics(3276);
		// The world is stepped by the same dt right after the physics, so the two stay in
		// lockstep.
		GameApp.gameSession.updateOrientations(3276);
		timeAccum -= 3276;
		if (moved)
			GameSession.dirty = true;
	}
	// The turn resolves only after every unit has come to rest. flushSaved runs first, so any
	// probe positions are restored before scoring.
	if (movingMask == 0)
	{
		flushSaved();
		if (mode == 7)
		{
			if (playMode == 5 || !GameSession.playNextSnapshot())
			{
				playTurn();
				// A pending shot ends the turn here and resets tickCount, so the shot that follows
				// starts a fresh count.
				if (GameSession.shotPending)
				{
					GameSession.shotPending = false;
					tickCount = 0;
					GameSession.pushSnapshot();
					return;
				}
			}
		}
		else
		{
			if (restartPending)
			{
				restartPending = false;
				changeMode(2);
				return;
			}
			playTurn();
		}
	}
}


public final boolean isNear(int[] first, int[] second)
{
	int dx = first[0] - second[0];
	int dy = first[1] - second[1];
	int absX = dx < 0 ? -dx:dx;
	int absY = dy < 0 ? -dy:dy;
	if (absX < contactRadius && absY < contactRadius && FixedMath.sqrt((int)((long)(first[0] - second[0]) * (long)(first[0] - second[0]) >> 16) +
			(int)((long)(first[1] - second[1]) * (long)(first[1] - second[1]) >> 16)) < contactRadius)
	{
		return true;
	}
	return false;
}



public final void rebuildContacts()
{
	for (int idx = 0; idx < unitCount; ++idx)
	{
		pendingContacts[idx] = 0;
		if ((activeMask & (1 << idx)) != 0)
		{
			int[] pos = positions[idx];
			for (int other = 0; other < unitCount; ++other)
			{
				if ((activeMask & (1 << other)) != 0 && idx != other && isNear(pos, positions[other]))
				pendingContacts[idx] |= 1 << other;
			}
		}
	}
}


/**
 * Moves outPos out of every active unit other than idx, in at most 100 passes.
 */
public final void separateFromOthers(int[] outPos, int idx)
{
	boolean moved;
	int tries = 100;
	do
	{
		moved = false;
		for (int other = 0; other < unitCount; ++other)
		{
			if ((activeMask & (1 << other)) != 0 && idx != other)
			{
				jitter[0] = outPos[0] - positions[other][0];
				jitter[1] = outPos[1] - positions[other][1];
				// Points within 16 raw units of each other have no usable direction, so a random
				// offset of up to ±1.0 is used to pick one.
				if (jitter[0] > -16 && jitter[0] < 16 && jitter[1] > -16 && jitter[1] < 16)
				{
					jitter[0] = randomInRange(-65536, 65536);
					jitter[1] = randomInRange(-65536, 65536);
				}
				if ((jitter[0] < 0 ? -jitter[0]:jitter[0]) < PoolTable.LINE_WIDTH && (jitter[1] < 0 ? -jitter[1]:jitter[1]) < PoolTable.LINE_WIDTH)
				{
					int len;
					if ((len = Vec.normalizeCopy(jitter, jitter)) < PoolTable.LINE_WIDTH)
					{
						// After this subtraction len is negative, so moving by -len pushes outPos
						// away by the overlap plus 0.5.
						len -= PoolTable.LINE_WIDTH + 32768;
						outPos[0] += ((jitter[0] ^ -len) & 0x8000000) != 0 ? -(int)((long)-jitter[0] * -len >> 16):(int)((long)jitter[0] * -len >> 16);
						outPos[1] += ((jitter[1] ^ -len) & 0x8000000) != 0 ? -(int)((long)-jitter[1] * -len >> 16):(int)((long)jitter[1] * -len >> 16);
						moved = true;
					}
				}
			}
		}
	} while (moved && --tries > 0);
}


/**
 * Pushes apart every active pair that overlaps by more than 0.03125 (LINE_WIDTH - 2048). Each unit
 * moves half of the overlap, then is pulled back inside the cushions. Each pair is visited twice,
 * once in each order.
 */
public final void resolveContacts()
{
	for (int first = 0; first < unitCount; ++first)
	{
		if ((activeMask & (1 << first)) != 0)
		{
			int[] posA = positions[first];
			for (int second = 0; second < unitCount; ++second)
			{
				if ((activeMask & (1 << second)) != 0 && first != second)
				{
					int[] posB = positions[second];
					int dx = posA[0] - posB[0];
					int dy = posA[1] - posB[1];
					if ((dx < 0 ? -dx:dx) < overlapLimit && (dy < 0 ? -dy:dy) < overlapLimit)
					{
						jitter[0] = posA[0] - posB[0];
						jitter[1] = posA[1] - posB[1];
						int dist;
						if ((dist = Vec.normalizeCopy(jitter, jitter)) < PoolTable.LINE_WIDTH - 2048)
						{
							int half = (dist - PoolTable.LINE_WIDTH) / 2;
							oldPos[0] = posA[0];
							oldPos[1] = posA[1];
							posA[0] += ((jitter[0] ^ -half) & 0x8000000) != 0 ? -(int)((long)-jitter[0] * -half >> 16):(int)((long)jitter[0] * -half >> 16);
							posA[1] += ((jitter[1] ^ -half) & 0x8000000) != 0 ? -(int)((long)-jitter[1] * -half >> 16):(int)((long)jitter[1] * -half >> 16);
							PoolTable.resolveCushionBounce(posA, tmpOut, oldPos, posA);
							oldPos[0] = posB[0];
							oldPos[1] = posB[1];
							posB[0] += ((jitter[0] ^ half) & 0x8000000) != 0 ? -(int)((long)-jitter[0] * half >> 16):(int)((long)jitter[0] * half >> 16);
							posB[1] += ((jitter[1] ^ half) & 0x8000000) != 0 ? -(int)((long)-jitter[1] * half >> 16):(int)((long)jitter[1] * half >> 16);
							PoolTable.resolveCushionBounce(posB, tmpOut, oldPos, posB);
							// Two units already marked as touching get a bounce only when at least
							// one is moving (speed at or above 1024) and they are closing on each
							// other. A new overlap always bounces, and the faster unit acts as the
							// striker.
							if ((contactMasks[first] & (1 << second)) != 0 && (contactMasks[second] & (1 << first)) != 0)
							{
								int speedA = Vec.normalizeCopy(pushA, velocities[first]);
								int speedB = Vec.normalizeCopy(pushB, velocities[second]);
								if (speedA >= 1024 || speedB >= 1024)
								{
									if (speedA < speedB)
									{
										pushA[0] = positions[second][0] - positions[first][0];
										pushA[1] = positions[second][1] - positions[first][1];
										Vec.normalizeCopy(pushA, pushA);
									}
									else
									{
										pushB[0] = positions[first][0] - positions[second][0];
										pushB[1] = positions[first][1] - positions[second][1];
										Vec.normalizeCopy(pushB, pushB);
									}
									int facing = (((pushA[0] ^ pushB[0]) & 0x8000000) != 0 ? -(int)((long)-pushA[0] * pushB[0] >> 16):(int)((long)pushA[0] * pushB[0] >> 16))
											+ (((pushA[1] ^ pushB[1]) & 0x8000000) != 0 ? -(int)((long)-pushA[1] * pushB[1] >> 16):(int)((long)pushA[1] * pushB[1] >> 16));
									if (facing < 0)
									{
										if (speedA > speedB)
										bounceApart(first, second);
										else
										bounceApart(second, first);
									}
								}
							}
							else if (Vec.normalizeCopy(pushA, velocities[first]) > Vec.normalizeCopy(pushB, velocities[second]))
							{
								bounceApart(first, second);
							}
							else
							{
								bounceApart(second, first);
							}
						}
					}
				}
			}
		}
	}
}


/**
 * Drops contacts with units that are gone, or farther than cohesionRadius, or at rest alongside a
 * resting idx. The box test comes first, so the square root runs only near the edge of the radius.
 */
public final void pruneContacts(int unitIdx)
{
	int resting = velocities[unitIdx][0] > -16 && velocities[unitIdx][0] < 16 && velocities[unitIdx][1] > -16 && velocities[unitIdx][1] < 16 ? 1:0;
	int[] pos = positions[unitIdx];
	for (int other = 0; other < unitCount; ++other)
	{
		if ((contactMasks[unitIdx] & 1 << other) != 0)
		{
			if ((activeMask & 1 << other) != 0 && unitIdx != other)
			{
				int[] otherPos = positions[other];
				int dx = pos[0] - otherPos[0];
				int dy = pos[1] - otherPos[1];
				int absX = dx < 0 ? -dx:dx;
				int absY = dy < 0 ? -dy:dy;
				if (absX <= cohesionRadius && absY <= cohesionRadius)
				{
					jitter[0] = pos[0] - otherPos[0];
					jitter[1] = pos[1] - otherPos[1];
					if (resting != 0 && velocities[other][0] > -16 && velocities[other][0] < 16 && velocities[other][1] > -16 && velocities[other][1] < 16)
					contactMasks[unitIdx] &= ~(1 << other);
					else if (Vec.normalizeCopy(jitter, jitter) > cohesionRadius)
					contactMasks[unitIdx] &= ~(1 << other);
				}
				else
				{
					contactMasks[unitIdx] &= ~(1 << other);
				}
			}
			else
			{
				contactMasks[unitIdx] &= ~(1 << other);
			}
		}
	}
}



/**
 * Only positions near the rails are checked further. A unit is out when it is past the outer edge
 * or inside the radius of one of the six RACK_SPOTS.
 */
public final boolean isOutOfBounds(int unitIdx)
	{
		int[] pos = positions[unitIdx];
		int absX = pos[0] < 0 ? -pos[0]:pos[0];
		int absY = pos[1] < 0 ? -pos[1]:pos[1];
		if (absX > PoolTable.HALF_OUTER_WIDTH - PoolTable.HALF_LINE_WIDTH - PoolTable.EDGE_INSET || absY > PoolTable.HALF_OUTER_LENGTH - PoolTable.HALF_LINE_WIDTH - PoolTable.EDGE_INSET)
		{
			if (absX > PoolTable.HALF_OUTER_WIDTH || absY > PoolTable.HALF_OUTER_LENGTH)
				return true;

			for (int pocket = 0; pocket < 6; ++pocket)
			{
				wallVec[0] = PoolTable.RACK_SPOTS[pocket][0] - pos[0];
				wallVec[1] = PoolTable.RACK_SPOTS[pocket][1] - pos[1];
				int radius = PoolTable.RACK_SPOTS[pocket][2];
				if (Vec.normalizeCopy(wallVec, wallVec) < radius)
					return true;
			}
		}
		return false;
	}


/**
 * With no spot within 256.0, the position is clamped to the outer rectangle. Otherwise the unit is
 * pulled toward the nearest spot until it lies inside the spot radius less HALF_LINE_WIDTH.
 */
public final void clampToBoard(int unitIdx)
{
	int quadrant = -1;
	int len = 0x1000000;
	int[] pos = positions[unitIdx];
	for (int i = 0; i < 6; ++i)
	{
		wallVec[0] = PoolTable.RACK_SPOTS[i][0] - pos[0];
		wallVec[1] = PoolTable.RACK_SPOTS[i][1] - pos[1];
		int dx = wallVec[0] < 0 ? -wallVec[0]:wallVec[0];
		int dy = wallVec[1] < 0 ? -wallVec[1]:wallVec[1];
		int dr;
		if (dx < len && dy < len && (dr = Vec.normalizeCopy(wallVec, wallVec)) < len)
		{
			len = dr;
			quadrant = i;
		}
	}
	if (quadrant == -1)
	{
		pos[0] = pos[0] < -PoolTable.HALF_OUTER_WIDTH ? -PoolTable.HALF_OUTER_WIDTH:pos[0] > PoolTable.HALF_OUTER_WIDTH ? PoolTable.HALF_OUTER_WIDTH:pos[0];
		pos[1] = pos[1] < -PoolTable.HALF_OUTER_LENGTH ? -PoolTable.HALF_OUTER_LENGTH:pos[1] > PoolTable.HALF_OUTER_LENGTH ? PoolTable.HALF_OUTER_LENGTH:pos[1];
		return;
	}
	int radius = PoolTable.RACK_SPOTS[quadrant][2];
	wallVec[0] = PoolTable.RACK_SPOTS[quadrant][0] - pos[0];
	wallVec[1] = PoolTable.RACK_SPOTS[quadrant][1] - pos[1];
	int dr;
	if ((dr = Vec.normalizeCopy(wallVec, wallVec)) > radius - PoolTable.HALF_LINE_WIDTH)
	{
		dr = dr - radius + PoolTable.HALF_LINE_WIDTH;
		pos[0] += ((wallVec[0] ^ dr) & 0x8000000) != 0 ? -(int)((long)-wallVec[0] * dr >> 16):(int)((long)wallVec[0] * dr >> 16);
		pos[1] += ((wallVec[1] ^ dr) & 0x8000000) != 0 ? -(int)((long)-wallVec[1] * dr >> 16):(int)((long)wallVec[1] * dr >> 16);
	}
}


/**
 * Inside the outer box, a surface unit within a spot radius plus 0.5 is drawn toward that spot,
 * and one deep enough in is blocked. A unit already below the surface just loses its horizontal
 * velocity. Outside the box, a surface unit is blocked and clamped.
 */
public final void pushFromWalls(int idx, int dt)
{
	int[] pos = positions[idx];
	int[] vel = velocities[idx];
	if ((pos[0] < 0 ? -pos[0]:pos[0]) <= PoolTable.HALF_OUTER_WIDTH && (pos[1] < 0 ? -pos[1]:pos[1]) <= PoolTable.HALF_OUTER_LENGTH)
	{
		for (int pocket = 0; pocket < 6; ++pocket)
		{
			wallVec[0] = PoolTable.RACK_SPOTS[pocket][0] - pos[0];
			wallVec[1] = PoolTable.RACK_SPOTS[pocket][1] - pos[1];
			int reach = PoolTable.RACK_SPOTS[pocket][2] + 32768;
			int dx = wallVec[0] < 0 ? -wallVec[0]:wallVec[0];
			int dy = wallVec[1] < 0 ? -wallVec[1]:wallVec[1];
			int dr;
			if (dx < reach && dy < reach && (dr = Vec.normalizeCopy(wallVec, wallVec)) < reach)
			{
				if (positions[idx][2] == PoolTable.HALF_LINE_WIDTH)
				{
					if (dr < reach - PoolTable.HALF_LINE_WIDTH)
					{
						markBlocked(idx);
					}
					else
					{
						int pull = ((ForceField.wallPush ^ dt) & 0x8000000) != 0 ? -(int)((long)-ForceField.wallPush * dt >> 16):(int)((long)ForceField.wallPush * dt >> 16);
						vel[0] += ((wallVec[0] ^ pull) & 0x8000000) != 0 ? -(int)((long)-wallVec[0] * pull >> 16):(int)((long)wallVec[0] * pull >> 16);
						vel[1] += ((wallVec[1] ^ pull) & 0x8000000) != 0 ? -(int)((long)-wallVec[1] * pull >> 16):(int)((long)wallVec[1] * pull >> 16);
					}
				}
				else
				{
					vel[0] = 0;
					vel[1] = 0;
				}
			}
		}
		return;
	}
	if (pos[2] == PoolTable.HALF_LINE_WIDTH)
	{
		markBlocked(idx);
		clampToBoard(idx);
		return;
	}
	velocities[idx][0] = 0;
	velocities[idx][1] = 0;
}

/**
 * Advances every active unit by one sub-step of dt (16.16 time). Returns true when any unit struck
 * another unit or a cushion, so the caller knows to redraw. It rebuilds movingMask from scratch,
 * so a unit only keeps moving if this pass finds it moving.
 */
public final boolean stepPhysics(int dt) {
	movingMask = 0;
	boolean unitHit = false;
	boolean cushionHit = false;

	++iterations;

    for (int unitIdx = 0; unitIdx < unitCount; ++unitIdx) {
        if ((activeMask & 1 << unitIdx) != 0) {
            int[] pos = positions[unitIdx];
            int[] vel = velocities[unitIdx];
            int[] force = forces[unitIdx];
            // Below 16 (about 0.00024 in 16.16) on every velocity axis and on force[1], the unit
            // counts as at rest. Its spin and impulse are cleared so it cannot start moving again
            // on its own.
            if(vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16 && force[1] > -16 && force[1] < 16) {
               force[0] = 0;
               impulses[unitIdx][0] = 0;
               impulses[unitIdx][1] = 0;
            } else {
               movingMask |= 1 << unitIdx;
               if(pos[2] == PoolTable.HALF_LINE_WIDTH) {
                  boolean latched = (latchedMask & 1 << unitIdx) != 0;
                  if(ForceField.applyImpulse(dt, vel, force, impulses[unitIdx], latched)) {
                     latchedMask |= 1 << unitIdx;
                  } else {
                     latchedMask &= ~(1 << unitIdx);
                  }
               }

               oldPos[0] = pos[0];
               oldPos[1] = pos[1];
               // Every ((a ^ b) & 0x8000000) ? -(-a*b >> 16) : (a*b >> 16) in this class is a
               // 16.16 fixed-point product. The two branches differ only in which way the shifted
               // result rounds.
               pos[0] += ((vel[0] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[0] * dt >> 16) : (int)((long)vel[0] * dt >> 16);
               pos[1] += ((vel[1] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[1] * dt >> 16) : (int)((long)vel[1] * dt >> 16);
               pos[2] += ((vel[2] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[2] * dt >> 16) : (int)((long)vel[2] * dt >> 16);
               // Once a unit has dropped more than unitScale below the surface, it is removed from
               // activeMask through markSettled and stops at once.
               if(pos[2] < -unitScale) {
                  markSettled(unitIdx);
                  vel[2] = 0;
                  vel[1] = 0;
                  vel[0] = 0;
                  movingMask &= ~(1 << unitIdx);
               } else {
                  int other;
                  // Only units on the surface (z == HALF_LINE_WIDTH) test for unit collisions. The
                  // sweep runs from oldPos to pos, so a fast unit cannot pass through another
                  // within one sub-step.
                  if(positions[unitIdx][2] == PoolTable.HALF_LINE_WIDTH && (other = nearestUnit(oldPos, pos, unitIdx)) != -1) {
                     unitHit = true;
                     Vec.length(vel);
                     bounceApart(unitIdx, other);
                     // The first unit struck by unit 0 becomes the anchor. It is set to moving at
                     // once so that it is stepped in this same pass if its index is higher.
                     if(unitIdx == 0 && anchorIndex == 0) {
                        anchorIndex = other;
                        lastAnchor = other;
                        movingMask |= 1 << anchorIndex;
                        GameSession.armRetarget();
                     } else if(unitIdx == lastAnchor) {
                        lastAnchor = other;
                        GameSession.armRetarget();
                     }

                     // linkMask records only contacts between two non-zero units.
                     if(unitIdx != 0 && other != 0) {
                        linkMask |= 1 << unitIdx;
                        linkMask |= 1 << other;
                     }
                  }

                  // The cushion is tested after the unit collision, because bounceApart may
                  // already have changed vel.
                  if(((pos[0] < 0?-pos[0]:pos[0]) >= PoolTable.CUSHION_X || (pos[1] < 0?-pos[1]:pos[1]) >= PoolTable.CUSHION_Y) && PoolTable.resolveCushionBounce(pos, tmpOut, oldPos, pos) != -1) {
                     if(anchorIndex > 0) {
                        boundaryMask |= 1 << unitIdx;
                        collidedMask |= 1 << unitIdx;
                        if(targetUnit == -1) {
                           targetUnit = PoolTable.nearestCushionSide(pos);
                        }
                     }

                     force[0] = ForceField.shiftAlong(force[0], vel, tmpOut);
                     latchedMask |= 1 << unitIdx;
                     cushionHit = true;
                  }

                  if((pos[0] < 0?-pos[0]:pos[0]) >= PoolTable.CUSHION_X || (pos[1] < 0?-pos[1]:pos[1]) >= PoolTable.CUSHION_Y) {
                     pushFromWalls(unitIdx, dt);
                  }
               }
            }

            if(contactMasks[unitIdx] != 0) {
               pruneContacts(unitIdx);
            }
         }
      }

	// accumulatedMask keeps every unit that moved at any point since applyPush. playTurn renders
	// it and then clears it.
	accumulatedMask |= movingMask;
	// Overlaps are pushed apart after all units have moved, so every unit is corrected against its
	// final position for this sub-step.
	resolveContacts();
	if(unitHit)
		AudioPlayer.play(1, 0, false, 3);
	if (!unitHit && !cushionHit)
		return false;
	return true;
}


/**
 * Score = 3 times speed over mass, plus 5.0 for the last anchor, plus 6.0 when the path reaches a
 * shape slot within 5.0.
 */
private int scoreUnit(int idx)
	{
		int speed = Vec.length(velocities[idx]);
		int ratio = (int)(((long)speed << 16) / ForceField.mass);
		int score = 0 + (((ratio ^ 0x30000) & 0x8000000) != 0 ? -(int)(-ratio * 196608L >> 16) : (int)(ratio * 196608L >> 16));
		if (idx == lastAnchor)
			score += 327680;
		if (nearestShapeSlot(idx, 327680) != -1)
			score += 393216;
		return score;
	}



public final int bestUnit()
{
	if (movingMask == 0)
		return 0;
	int mask = movingMask;
	int bestScore = -0x10000;
	int bestIdx = 0;
	int idx = -1;
	while ((idx = FixedMath.nextSetBit(mask, idx)) != -1)
	{
		int score;
		if ((score = scoreUnit(idx)) > bestScore)
		{
			bestScore = score;
			bestIdx = idx;
		}
	}
	return bestIdx;
}


/**
 * Casts the velocity of the unit over `reach` against the four shapeTable edges. The closest
 * crossing counts only when it lies within 12.0 of its RACK_POINTS region.
 */
public static final int nearestShapeSlot(int idx, int reach)
	{
		probeVec[0] = velocities[idx][0];
		probeVec[1] = velocities[idx][1];
		probeVec[2] = 0;
		int[] pos = positions[idx];

		probePos[0] = pos[0] + (((probeVec[0] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[0] * reach >> 16):(int)((long)probeVec[0] * reach >> 16));
		probePos[1] = pos[1] + (((probeVec[1] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[1] * reach >> 16):(int)((long)probeVec[1] * reach >> 16));
		probePos[2] = pos[2] + (((probeVec[2] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[2] * reach >> 16):(int)((long)probeVec[2] * reach >> 16));
		int speed = Vec.normalizeCopy(probeVec, probeVec);
		int travel = ((speed ^ reach) & 0x8000000) != 0 ? -(int)((long)-speed * reach >> 16):(int)((long)speed * reach >> 16);
		int found = 0;
		int bestDist = travel;
		for (int side = 0; side < 4; ++side)
		{
			if (!(PoolTable.intersectSegments(tmpVec, pos, probeVec, shapeTable[side][0], shapeTable[side][1])))
				continue;
			int dx = (pos[0] - tmpVec[0]) < 0 ? -(pos[0] - tmpVec[0]):(pos[0] - tmpVec[0]);
			int dy = (pos[1] - tmpVec[1]) < 0 ? -(pos[1] - tmpVec[1]):(pos[1] - tmpVec[1]);
			int dist = dx > dy ? dx:dy;
			if (dist < bestDist)
			{
				bestDist = dist;
				bestVec[0] = tmpVec[0];
				bestVec[1] = tmpVec[1];
				found = 1;
			}
		}
		if (found != 0)
		{
			int edge = 786432;
			int region = PoolTable.pocketRegion(bestVec);
			if (FixedMath.sqrt((int)((long)(PoolTable.POCKET_MOUTHS[region][0] - bestVec[0]) * (long)(PoolTable.POCKET_MOUTHS[region][0] - bestVec[0]) >> 16) + (int)((long)(PoolTable.POCKET_MOUTHS[region][1] - bestVec[1]) * (long)(PoolTable.POCKET_MOUTHS[region][1] - bestVec[1]) >> 16)) < edge)
			return region;
		}
		return -1;
	}



/**
 * Only the initial buffer capacity, in bytes: (2 + 2*unitCount + 10) * 4. For 22 units that is (2
 * + 44 + 10) * 4 = 224. The stream grows if more is written.
 */
public final int snapshotSize()
	{
		int size = 2 + 2 * unitCount + 5 + 5;
		size *= 4;
		return size;
	}


/**
 * The write order must match readState exactly: positions, then flags, then trailer, all as 4-byte
 * ints.
 */
public final byte[] serialize()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(this.snapshotSize());
		DataOutputStream out = new DataOutputStream(buffer);
		this.writePositions(out);
		this.writeFlags(out);
		this.writeTrailer(out);
		return buffer.toByteArray();
	}


	public final void deserialize(byte[] data)
	{
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		readState(new DataInputStream(buffer));
		GameSession.dirty = true;
	}



public final void readState(DataInputStream in)
{
	readPositions(in);
	readFlags(in);
	readTrailer(in);
}


	/**
	 * unitCount and activeMask are read before the positions, and recomputeMasks runs before any
	 * position is read. Probe state is flushed first so that restored positions are not undone
	 * later.
	 */
	public final void readPositions(DataInputStream in)
	{
		try
		{
			flushSaved();
			unitCount = in.readInt();
			activeMask = in.readInt();
			recomputeMasks();
			for (int idx = 0; idx < unitCount; ++idx)
			{
				positions[idx][0] = in.readInt();
				positions[idx][1] = in.readInt();
				positions[idx][2] = PoolTable.HALF_LINE_WIDTH;
			}
			renderer.render(positions, activeMask, activeMask);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	public final void readFlags(DataInputStream in)
	{
		try
		{
			int flags;
			sideToMove = in.readInt();
			scores[0] = in.readInt();
			scores[1] = in.readInt();
			focusUnit = in.readInt();
			GameSession.rackOption = in.readInt();
			flags = in.readInt();
			actionTaken = (flags & 1) != 0;
			extraFlag = (flags & 2) != 0;
			bonusOn = (flags & 4) != 0;
			pendingEvent = (flags & 16) != 0;
			resetPending = (flags & 32) != 0;
			needsSetup = (flags & 64) != 0;
			// In playMode 2 the reset and event flags are never restored from a snapshot.
			if (playMode == 2)
			{
				resetPending = false;
				pendingEvent = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		GameSession.buildTexts();
	}



public final void writeFlags(DataOutputStream out)
{
	try
	{
		int flags = 0;
		out.writeInt(sideToMove);
		out.writeInt(scores[0]);
		out.writeInt(scores[1]);
		out.writeInt(focusUnit);
		out.writeInt(GameSession.rackOption);
		// Bit 1 is actionTaken, 2 is extraFlag, 4 is bonusOn, 16 is pendingEvent, 32 is
		// resetPending and 64 is needsSetup. readFlags decodes the same bits.
		if (actionTaken)
		flags = 1;
		if (extraFlag)
		flags |= 2;
		if (bonusOn)
		flags |= 4;
		if (pendingEvent)
		flags |= 16;
		if (resetPending)
		flags |= 32;
		if (needsSetup)
		flags |= 64;
		out.writeInt(flags);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}



public final void writePositions(DataOutputStream out)
	{
		try {
			out.writeInt(unitCount);
			out.writeInt(activeMask);
			for (int idx = 0; idx < unitCount; ++idx) {
				out.writeInt(positions[idx][0]);
				out.writeInt(positions[idx][1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




public final void readTrailer(DataInputStream in)
	{
		try
		{
			GameSession.shotDirection[0] = in.readInt();
			GameSession.shotDirection[1] = in.readInt();
			GameSession.sideSpin = in.readInt();
			GameSession.topSpin = in.readInt();
			GameSession.shotPower = in.readInt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}




public final void writeTrailer(DataOutputStream out)
{
	try
	{
		out.writeInt(GameSession.shotDirection[0]);
		out.writeInt(GameSession.shotDirection[1]);
		out.writeInt(GameSession.sideSpin);
		out.writeInt(GameSession.topSpin);
		out.writeInt(GameSession.shotPower);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

}
