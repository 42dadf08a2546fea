/*
 * Simulates a table of up to 22 discs in 16.16 fixed point and applies the scoring and turn rules
 * of a cue game on top of it. A shot starts in startMove or commitMove, which call applyPush to
 * reset all per-shot state and give unit 0 its velocity and spin. tickFrame then drives
 * advanceTime, which runs stepPhysics in fixed sub-steps: friction, the swept unit test in
 * nearestUnit, bounceApart, cushions and pockets act on the shared position, velocity and spin
 * arrays. Once movingMask is empty, playTurn classifies the shot, scores it, picks nextAction,
 * re-spots colours and asks GameSession for the next mode, and changeMode then sets up the
 * following turn. Sets of units are int bitmasks in which bit i stands for unit i, and serialize
 * and readState write and read one snapshot in a fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Almost every field is static, so all instances share one table and one rule state; the
 * constructor also replaces the static rng and planner each time it runs.
 */
public final class FlockSimulation {
	/**
	 * Bits of units 7 and up, set by recomputeMasks for each such unit active at that moment;
	 * pointValue scores these units 1 each.
	 */
	public static int redMask = 0;
	/**
	 * Units that otherPotted may report; recomputeMasks rebuilds it as unit 0, the colour bits
	 * 1..6 and redMask.
	 */
	public static int allowedMask = 0;
	/**
	 * Re-spot positions of units 0..6, indexed by unit, as x and y in table coordinates; slotFor
	 * chooses between this table and alternateSlots.
	 */
	public static final int[][] defaultSlots = {
		{PoolTable.D_RADIUS / 2, -PoolTable.BAULK_LINE_DISTANCE - PoolTable.BALL_DIAMETER}, {PoolTable.D_RADIUS, -PoolTable.BAULK_LINE_DISTANCE}, {-PoolTable.D_RADIUS, -PoolTable.BAULK_LINE_DISTANCE}, {0, -PoolTable.BAULK_LINE_DISTANCE}, {0, 0}, {0, PoolTable.QUARTER_OUTER_LENGTH}, {0, PoolTable.BLACK_SPOT_Y}};
	/**
	 * Used in place of defaultSlots while playMode is 2; it has the same seven rows, so slotFor
	 * accepts the same indexes.
	 */
	public static final int[][] alternateSlots = new int[7][2];
	public static int[] bonusPopupPoints = new int[2];
	/**
	 * bonusPopupIndex, bonusPopupCount and bonusPopupTimer drive tickBonusPopup; applyPush zeroes
	 * all three at the start of every shot.
	 */
	public static int bonusPopupIndex = 0;
	public static int bonusPopupCount = 0;
	public static int bonusPopupTimer = 0;
	/** 1 single match, 0 tournament or challenge (set by the menus). */
	public static int matchType = 0;
	/** 9 for a challenge, 0 otherwise (set by the menus). */
	public static int variant = 0;
	/** Why the frame ended early (2 = forced from the pause menu). */
	public static int endReason = 0;
	/**
	 * Shared random source for randomInRange; the constructor seeds it from the clock, so
	 * sequences differ between runs.
	 */
	public static SeedRng rng;
	/**
	 * Copy of the table handed to the planner; resetUnits and playTurn refresh it in playMode 0,
	 * and readPositions refreshes it in every mode.
	 */
	public BoardView aiBoard;
	public static Planner planner;
	/**
	 * mode is the state set by changeMode; prevMode keeps the one it replaced.
	 */
	public int mode = -1;
	public int prevMode = -1;
	/**
	 * Sum of Application.frameDelta since the last changeMode; modes 5 and 7 wait until it passes
	 * getStrokeTime before stepping physics.
	 */
	public int modeElapsed;
	/**
	 * 16.16 factor applied in mode 7 while a shot is pending, both to the time fed to advanceTime
	 * and, as a divisor, to getStrokeTime.
	 */
	public int speedScale = 0x30000;
	/**
	 * Per-unit x, y and z in 16.16; z equals BALL_RADIUS while a unit is on the surface, and only
	 * such units take part in unit collisions.
	 */
	public static int[][] positions = new int[22][3];
	/**
	 * Per-unit velocity x, y and z; only dropIntoPocket gives z a nonzero value, which then sinks
	 * the unit.
	 */
	public static int[][] velocities = new int[22][3];
	/**
	 * Per-unit spin: index 0 is the side spin, index 1 the spin that moveUnit and ForceField
	 * compare with the rolling spin for the current speed.
	 */
	public static int[][] spins = new int[22][2];
	/**
	 * Per-unit direction along which the spin acts; applyPush sets it to the shot direction for
	 * unit 0, and stepPhysics clears it once a unit is at rest.
	 */
	public static int[][] spinDirs = new int[22][2];
	/**
	 * Symmetric masks of pairs marked in contact by bounceApart; nearestUnit skips these pairs and
	 * pruneContacts drops them once the units separate.
	 */
	public static int[] contactMasks = new int[22];
	/**
	 * Neighbour masks built by rebuildContacts at each push; mergeContacts clears each pair as it
	 * is used or found apart.
	 */
	public static int[] pendingContacts = new int[22];
	/**
	 * Number of units in play; resetUnits snaps it to 7, 13, 17 or 22, while the arrays and some
	 * loops always cover 22 rows.
	 */
	public static int unitCount = 22;

	/**
	 * Units still on the table; markPotted clears a bit, and respotting, resetUnits or
	 * placeCueBall set bits again.
	 */
	public static int activeMask = 0;
	/**
	 * Units for which ForceField.applyFriction last returned true or that just hit a cushion;
	 * bounceApart clears both units of a pair.
	 */
	public static int spinLockedMask = 0;
	/**
	 * Rebuilt at the top of every stepPhysics call from the units not at rest; advanceTime treats
	 * zero as the end of the shot.
	 */
	public static int movingMask = 0;
	/**
	 * Union of movingMask over the shot, starting as unit 0; playTurn passes it to aiBoard and
	 * clears it.
	 */
	public static int accumulatedMask = 0;
	/**
	 * Units other than 0 that dropped into a pocket, plus any unit that hit a cushion after the
	 * first contact of the shot.
	 */
	public static int collidedMask = 0;
	/**
	 * Units that hit a cushion after unit 0 struck its first unit.
	 */
	public static int boundaryMask = 0;
	/**
	 * Units other than 0 that collided with another unit other than 0 during the shot.
	 */
	public static int linkMask = 0;
	/**
	 * Side from PoolTable.nearestCushionSide for the first cushion hit after first contact, or -1
	 * until then.
	 */
	public static int firstCushionSide = -1;
	/**
	 * Seconds per turn by difficulty index 0..2; updateCountdown multiplies the entry by 1000.
	 */
	public static final int[] timeLimits = {50, 35, 25};
	/**
	 * Milliseconds left on the shot clock, or -1 when it is off; when tickFrame counts it down to
	 * 0, classifySituation reports situation 9.
	 */
	public static int timeoutMs = -1;
	/**
	 * Read by updateAutoPlay, where 2 makes both sides automatic and 1 only side 1; with 0,
	 * resetRound always starts side 0.
	 */
	public static int controlMode = 1;
	/**
	 * Selects the rule set; many methods branch on values 0 to 5, and maskForTurn applies its
	 * rules only in 0, 1 and 2.
	 */
	public static int playMode = 0;
	public static int playerRole = 0;
	public static int opponent = 0;
	/**
	 * Index 0 or 1 of the side whose turn it is; scores[sideToMove] receives clean points and the
	 * other index receives penalties.
	 */
	public static int sideToMove = 0;
	/**
	 * calledUnit and calledPocket hold the declared shot, -1 when none; markPotted stores the
	 * region where calledUnit went down in pocketOfCalledUnit, and classifySituation compares the
	 * two.
	 */
	public static int calledUnit = -1;
	public static int calledPocket = -1;
	public static int pocketOfCalledUnit = -1;
	/**
	 * Wait before physics starts in modes 5 and 7, in 16.16; applyPush sets it from the shot
	 * power.
	 */
	public static int strokeTime = 0x10000;
	public static int playerCount = 2;
	/**
	 * Index into timeLimits and the DifficultyTable lookups; updateCountdown needs it within 0..2.
	 */
	public static int difficulty = 1;
	/**
	 * Target index of the last move chosen by commitMove, -1 before a choice or when the planner
	 * has none.
	 */
	public static int lastChosen = -1;
	public static boolean autoPlay = false;
	/**
	 * While set, playTurn only requests mode 12; resetRound clears it.
	 */
	public static boolean paused = true;
	/**
	 * Outcome code passed to GameSession.endFrame or set by finishRound; resetRound puts it back
	 * to -1.
	 */
	public static int lastResult = -1;
	/**
	 * Only indexes 0 and 1 are read by the rules; resetRound sets all 8 to the base score.
	 */
	public static int[] scores = new int[8];
	/**
	 * Shots taken in the current visit; playTurn adds one per shot and isBreakOff checks it
	 * against 0 and 1.
	 */
	public static int shotCount = 0;
	/**
	 * Points scored in the current visit; prepareNextTurn clears it.
	 */
	public static int currentBreak = 0;
	/**
	 * Units that went down in the current shot, set by markPotted and cleared by applyPush.
	 */
	public static int pottedMask = 0;
	/**
	 * candidateMask and allowedPots are fixed from the legal targets by applyPush before any unit
	 * moves, so pots during the shot do not change them.
	 */
	public static int candidateMask = 0;
	public static int allowedPots = 0;
	/**
	 * Copy of currentMask refreshed at each push; playTurn checks whether any pot fell inside it.
	 */
	public static int reachableMask = 0;
	/**
	 * Special unit index read by classifySituation, commitMove and playTurn; the final check of
	 * classifySituation and the one in playTurn treat 0 or less as none.
	 */
	public static int guardIndex = 0;
	/**
	 * Outcome chosen by playTurn and acted on by its switch; changeMode(1) resets it to 0 after
	 * reading it.
	 */
	public static int nextAction = 0;
	/**
	 * Foul code from classifySituation, 0 for a clean shot; scoreTurn and penaltyAction turn it
	 * into points and nextAction.
	 */
	public static int situation = 0;
	/**
	 * Points awarded to the other side by the last foul in scoreTurn.
	 */
	public static int penalty = 0;
	/**
	 * First unit struck by unit 0 this shot, 0 while none has been struck.
	 */
	public static int firstHitUnit = 0;
	/**
	 * Pocket region of the first unit potted this shot, -1 before any.
	 */
	public static int firstPocket = -1;
	/**
	 * Latest unit in the chain of hits that started at unit 0; scoreUnit ranks it higher.
	 */
	public static int lastHitUnit = 0;
	public static boolean bonusOn = false;
	public static boolean extraFlag = false;
	public static boolean turnDone = false;
	/**
	 * Set by changeMode after a foul that leaves the side snookered; it widens maskForTurn to all
	 * reds and colours and is cleared at the end of each unpaused playTurn.
	 */
	public static boolean freeBall = false;
	/**
	 * True when no direct or offset line from unit 0 reaches a legal target; kept false outside
	 * playMode 0 and while ballInHand is set.
	 */
	public static boolean snookered = false;
	/**
	 * startMove clears it; changeMode may set it after unit 0 was replaced or after nextAction -9.
	 */
	public static boolean ballInHand = false;
	/**
	 * Result of probeCueRoom; when set, commitMove halves the accuracy.
	 */
	public static boolean cueObstructed = false;
	/**
	 * Chooses between the red and colour rules in maskForTurn, and remainingValue adds 7 when it
	 * is passed in.
	 */
	public static boolean onColour = false;
	/**
	 * Whether the side to move can still catch up, recomputed by changeMode(1) from
	 * isWithinBudget.
	 */
	public static boolean withinBudget = true;
	/**
	 * When set outside mode 7, the end of a shot goes to mode 2 instead of playTurn.
	 */
	public static boolean restartPending = false;
	public static boolean respottedBlack = false;
	/**
	 * Enables the shot clock, which updateCountdown still leaves off on the break-off.
	 */
	public static boolean shotClockOn = false;
	/**
	 * Visits left before countdownTurn marks the turn done; it goes back to 1 each time it does.
	 */
	public static int turnsLeft = 0;
	/**
	 * When false, matchesSavedState ignores firstHitUnit and firstPocket.
	 */
	public static boolean sameHitsRequired = true;
	/**
	 * Total of fixed sub-steps simulated since applyPush.
	 */
	public static int simulatedTotal = 0;
	/**
	 * State for playModes 3 and 4: 0 records a baseline, changeMode(1) sets 1, and playTurn sets
	 * 3, or 2 when the shot matched the baseline.
	 */
	public static int phaseState = -1;
	/**
	 * Baseline of active set, first hit and first pocket taken at phaseState 0; a savedActive of 0
	 * means no baseline yet.
	 */
	public static int savedActive = 0;
	public static int savedFirstHitUnit = 0;
	public static int savedFirstPocket = -1;
	/**
	 * Attempts left in playModes 3 and 4; reaching 0 without a match ends the frame with result 1.
	 */
	public static int remaining = 0;
	/**
	 * Position of unit 0 in the baseline, stored only in playMode 4.
	 */
	public static int[] savedPos = new int[2];
	/**
	 * Largest distance of unit 0 from savedPos that still counts as a match in playMode 4; 0 or
	 * less turns the check off.
	 */
	public static int tolerance = 0;
	/**
	 * Milliseconds left, -1 when off; when tickFrame runs it to 0, classifySituation reports
	 * situation 10.
	 */
	public static int bonusTimer = -1;
	/**
	 * Break that countdownTurn and checkPenalty aim at; 0 turns that goal off.
	 */
	public static int targetBreak = 0;
	/**
	 * Depth below 0 that a falling unit must pass before markPotted removes it; 0x10000 is 1.0.
	 */
	private static int pottedDepth = 0x10000;
	/**
	 * Position of unit 0 when the shot was pushed.
	 */
	public static int[] cueStart = new int[3];
	/**
	 * Sound chosen by startMove and played once when physics begins; -1 when none is waiting.
	 */
	public static int pendingSound = -1;
	public static int lastStrength = 0;
	/**
	 * resetRound starts the other side, and countdownTurn stores the side whose first visit ended.
	 */
	public int startSide = 1;
	/**
	 * True until the first visit of the frame ends; isBreakOff depends on it.
	 */
	public static boolean firstVisit = true;
	/**
	 * The two parts of the last matchesSavedState result.
	 */
	public static boolean sameActive = false;
	public static boolean sameHits = false;
	/**
	 * probeStart and probeDir are scratch for probeCueRoom only.
	 */
	private static int[] probeStart = new int[2];
	private static int[] probeDir = new int[2];
	/**
	 * BALL_RADIUS times 0.5 in 16.16.
	 */
	private static final int aimJitterScale = ((PoolTable.BALL_RADIUS ^ 0x8000) & 0x8000000) != 0 ? -(int)(-PoolTable.BALL_RADIUS * 32768L >> 16) : (int)(PoolTable.BALL_RADIUS * 32768L >> 16);
	/**
	 * aimDir and targetPos are scratch for commitMove.
	 */
	private static int[] aimDir = new int[2];
	private static int[] targetPos = new int[2];
	/**
	 * relVec is the direct line of hasEscapeRoute and is scaled in place afterwards; perpVecA and
	 * perpVecB hold its two offset lines.
	 */
	private static int[] relVec = new int[2];
	private static int[] perpVecA = new int[2];
	private static int[] perpVecB = new int[2];
	private static int[] scratchCollide = new int[2];
	private static int[] touchPoint = new int[2];
	private static int[] relScratch = new int[2];
	private static int[] closestOnLine = new int[2];
	private static int[] perpScratch = new int[2];
	/**
	 * Time summed by moveUnit; resetMotion clears it.
	 */
	public int trialTime = 0;
	/**
	 * lastMoveUnit, lastPos and stuckCount let moveUnit give up on a unit that keeps moving 1.0 or
	 * less between calls.
	 */
	private static int lastMoveUnit = -1;
	private static int[] lastPos = new int[2];
	private static int stuckCount = 0;
	/**
	 * Positions saved by moveUnit before it first moves each unit; savedMask marks the valid rows
	 * until undoTrialMoves.
	 */
	private static int[][] savedPositions = new int[22][2];
	private static int savedMask = 0;
	private static int[] candidatePos = new int[2];
	private static int[] altPos = new int[2];
	private static int[] heading = new int[2];
	private static int[] headingOut = new int[2];
	public static final int damping = FixedMath.parse("0.95");
	public static final int turnLimit = FixedMath.parse("0.99");
	/**
	 * Contact and neighbour checks reach 0.125 beyond BALL_DIAMETER.
	 */
	public static final int neighborRadius = PoolTable.BALL_DIAMETER + 8192;
	/**
	 * Same reach as neighborRadius; isNear uses it, and so do rebuildContacts and mergeContacts
	 * through isNear.
	 */
	public static final int contactRadius = PoolTable.BALL_DIAMETER + 8192;
	private static int[] sepVec = new int[2];
	public static final int overlapLimit = PoolTable.BALL_DIAMETER - 2048;
	private static int[] pushA = new int[2];
	private static int[] pushB = new int[2];
	/**
	 * Pairs in contactMasks stay linked until they are farther apart than this, 0.5 beyond
	 * BALL_DIAMETER.
	 */
	public static final int contactDropRadius = PoolTable.BALL_DIAMETER + 32768;
	private static int[] oldPos = new int[2];
	/**
	 * Normal written by PoolTable.resolveCushionBounce and then read by ForceField.cushionRebound.
	 */
	public static int[] cushionNormal = new int[2];
	private static int[] pocketVec = new int[2];
	/**
	 * Counts stepPhysics calls.
	 */
	private static int iterations = 0;
	private static int[] sweepDir = new int[2];
	private static int[] hitPos = new int[2];

	private static int[] edgeVec = new int[2];
	private static int[] sumVec = new int[3];
	private static int[] shareVec = new int[3];
	private static int[] deltaVec = new int[2];
	private static int[] normVec = new int[2];
	/**
	 * Unsimulated time carried between advanceTime calls; applyPush clears it.
	 */
	private static int timeAccum = 0;

	/**
	 * Four lines, each a POCKET_MOUTHS point and a direction along x or y, tested by pocketAhead.
	 */
	public static final int[][][] cushionLines = {{PoolTable.POCKET_MOUTHS[0], {0x10000, 0, 0}}, {PoolTable.POCKET_MOUTHS[4], {0x10000, 0, 0}}, {PoolTable.POCKET_MOUTHS[4], {0, 0x10000, 0}}, {PoolTable.POCKET_MOUTHS[5], {0, 0x10000, 0}}};
	private static int[] probeVec = new int[3];
	private static int[] probePos = new int[3];
	private static int[] bestVec = new int[3];
	private static int[] tmpVec = new int[3];



/**
 * True whenever no unit of redMask is active, which includes a rack without reds.
 */
public static final boolean noRedsActive() {
	if ((activeMask & redMask) == 0)
		return true;
	return false;
}



/**
 * Unit 0 scores 0, units 1..6 score 2..7 and any higher index scores 1; for example unit 4 scores
 * 5.
 */
public static final int pointValue(int unit)
	{
		if (unit == 0)
			return 0;
		if (unit <= 6)
			return unit + 1;
		return 1;
	}



/**
 * Example: reds active, no free ball, onColour clear and mask 0x381 give 0x380, the reds in mask;
 * a free ball ignores mask and allows every red and colour.
 */
public final int maskForTurn(int mask)
{
	if (playMode != 0 && playMode != 1 && playMode != 2)
		return mask;
	if (freeBall)
		return redMask | 0x7e;
	if (noRedsActive())
	{
		if (onColour)
			return 126;
		// With no red active, the turn is limited to the lowest active unit from 1 to 6, or
		// to unit 0.
		return 1 << lowestColour();
	}
	if (onColour)
		return 126;
	return redMask & mask;
}


/**
 * Only playModes 0 and 1 are filtered. The branch without onColour keeps colours and the one with
 * onColour keeps reds. lowestColour reads activeMask rather than mask, so while any red is still
 * active it gives unit 0 and the result is 1.
 */
public final int maskForLevel(int mask, int level)
{
	if (playMode != 0 && playMode != 1)
		return mask;
	int redCount = FixedMath.bitCount(mask & redMask);
	if (!onColour)
	{
		if (redCount == 0)
		{
			return 1 << lowestColour();
		}
		return 126 & mask;
	}
	else
	{
		if (redCount == 0)
		{
			return 1 << lowestColour();
		}
		return redMask & mask;
	}
}

/**
 * Same value as targetMask; applyPush takes both at the push.
 */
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



public static final boolean bothRed(int first, int second)
{
	if ((redMask & (1 << first)) != 0)
	{
		if ((redMask & (1 << second)) != 0)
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


public final boolean mustCallShot(int idx)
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


/**
 * Clamps any index to 0..7; for example 15 gives 7 and -1 gives 0.
 */
public static final int colourOf(int unit)
{
	if (unit < 0)
		return 0;
	if (unit > 7)
		return 7;
	return unit;
}


public static final boolean canPlace(int mask)
{
	return true;
}



/**
 * Puts unit 0 back on slot 0, or on its playMode 2 alternate, at surface height, without checking
 * whether the slot is taken.
 */
public final void placeCueBall()
{
	activeMask |= 1;
	positions[0][0] = slotFor(0)[0];
	positions[0][1] = slotFor(0)[1];
	positions[0][2] = PoolTable.BALL_RADIUS;
}


/**
 * Racks the table. Outside playModes 2, 3 and 4, units 0..6 go back to their slots and reds are
 * laid out in rows, row r holding r units; in those modes the existing positions stay. Every unit
 * below unitCount then becomes active and motionless.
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
	// The row pitch is BALL_DIAMETER * 0.886, the spacing that lets the rows nest.
	int rowSpacing = ((PoolTable.BALL_DIAMETER ^ FixedMath.parse("0.886")) & 0x8000000) != 0 ? -(int)((long)-PoolTable.BALL_DIAMETER * FixedMath.parse("0.886") >> 16):(int)((long)PoolTable.BALL_DIAMETER * FixedMath.parse("0.886") >> 16);
	int rows;
	// The row count fixes the rack size: rows 1..5 hold 15 reds, so 6 gives 7 + 15 = 22 units, 5
	// gives 17, 4 gives 13 and 0 gives 7. A request of 15 falls into the last branch and becomes
	// 17.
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
			// Each row starts at the next free index and lies rowSpacing further along y; row 3,
			// for example, takes units 10, 11 and 12 after rows 1 and 2 used 7..9.
			layoutRow(next, row, PoolTable.QUARTER_OUTER_LENGTH + PoolTable.BALL_RADIUS + rowSpacing * row);
			next = next + row;
		}
	}
	// activeMask is rebuilt from scratch, so every unit below unitCount is back in play, including
	// any potted before.
	activeMask = 0;
	for (int idx = 0; idx < unitCount; ++idx)
	{
		velocities[idx][2] = 0;
		velocities[idx][1] = 0;
		velocities[idx][0] = 0;
		spins[idx][1] = 0;
		spins[idx][0] = 0;
		activeMask |= 1 << idx;
	}
	// Runs after activeMask is set, so every active unit from 7 up joins redMask.
	recomputeMasks();
	shotCount = 0;
	if (playMode == 0)
	{
		aiBoard.copyPositions(positions, allowedMask, activeMask);
	}
}



/**
 * redMask only gains bits here and is never cleared. allowedMask always includes unit 0 and bits
 * 1..6 (0x7e).
 */
public final void recomputeMasks()
{
	for (int idx = 7; idx < unitCount; ++idx)
	{
		if ((activeMask & (1 << idx)) != 0)
		redMask |= 1 << idx;
	}
	allowedMask = 1 | redMask | 0x7e;
}


/**
 * Centres count units on x. Example: count 3 gives -BALL_DIAMETER, 0, +BALL_DIAMETER.
 */
private void layoutRow(int start, int count, int y)
{
	for (int idx = 0; idx < count; ++idx)
	{
		positions[start + idx][0] = (-PoolTable.BALL_DIAMETER * (count - 1)) / 2 + PoolTable.BALL_DIAMETER * idx;
		positions[start + idx][1] = y;
		positions[start + idx][2] = PoolTable.BALL_RADIUS;
	}
}


/**
 * Compares the best case for the side to move with the other side: own 20, other 60 and 35 on the
 * table give 20 + 35 - 60 = -5, so it is behind.
 */
public final boolean isBehind()
{
	if (remainingValue(onColour) + scores[sideToMove] - scores[1 - sideToMove] < 0)
		return true;
	return false;
}


/**
 * Value left on the board: units 1..6 are worth idx+1 (2..7), each unit from 7 up is worth 8, and
 * withColour adds 7.
 */
public final int remainingValue(boolean withColour)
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
	if (withColour)
		cost += 7;
	return cost;
}


/**
 * Allows a gap of up to remainingValue plus 8: with 40 left, a deficit of 48 passes and one of 50
 * does not.
 */
public final boolean isWithinBudget(int side)
{
	int deficit = scores[1 - side] - scores[side];
	if (deficit > remainingValue(onColour) + 8)
		return false;
	return true;
}


/**
 * On a clean turn, a first unit in redMask scores its point value times the number of units
 * potted. Otherwise it scores its value once. On a foul the other side gains at least 4, raised to
 * the point value of firstHitUnit or the highest bit 1..6 potted. situation 9 always gives 5.
 */
public final void scoreTurn()
	{
		// Only pots inside allowedPots, fixed at the push, count as legal.
		int potted = pottedMask & allowedPots;
		if (situation == 0)
		{
			// The lowest potted index sets the value: potting reds 7 and 8 gives 1 times 2 = 2,
			// while potting colour 5 alone gives 6.
			int first = FixedMath.nextSetBit(potted, 0);
			int gained;
			if ((redMask & (1 << first)) != 0)
			gained = pointValue(first) * FixedMath.bitCount(potted);
			else
			gained = pointValue(first);
			scores[sideToMove] += gained;
			currentBreak += gained;
			return;
		}
		// Example: a first hit on colour 3 leaves 4 as it is, since pointValue(3) is 4, and a pot
		// of colour 6 then raises it to 7.
		penalty = 4;
		int colored = 0x7e & pottedMask;
		if ((0x7e & (1 << firstHitUnit)) != 0)
			penalty = ((penalty > pointValue(firstHitUnit)) ? penalty:pointValue(firstHitUnit));
		if (colored != 0)
		{
			int last = FixedMath.lastSetBit(colored, -1);
			penalty = ((penalty > pointValue(last)) ? penalty:pointValue(last));
		}
		if (situation == 9)
			penalty = 5;
		scores[1 - sideToMove] += penalty;
	}



	/**
	 * idx must be 0..6, as both tables have seven rows. The row itself is returned, not a copy,
	 * and the callers here only read from it.
	 */
	public static final int[] slotFor(int idx)
	{
		if (playMode == 2)
		return alternateSlots[idx];
		else
		return defaultSlots[idx];
	}



/**
 * Units from 7 up keep their x and y and only lose motion; units 0..6 also go back to their slot.
 */
public final void resetUnit(int idx)
{
	if (idx < 7)
	{
		positions[idx][0] = slotFor(idx)[0];
		positions[idx][1] = slotFor(idx)[1];
	}
	positions[idx][2] = PoolTable.BALL_RADIUS;
	velocities[idx][2] = 0;
	velocities[idx][1] = 0;
	velocities[idx][0] = 0;
	spins[idx][1] = 0;
	spins[idx][0] = 0;
}




/**
 * Nothing is excluded, so a unit already standing on the slot counts as occupying it.
 */
public final boolean isOccupied(int slot)
{
	if (findBlocker(positions, slotFor(slot), activeMask, 0) != -1)
		return true;
	return false;
}



public static final boolean onColourOrFreeBall()
{
	if (!onColour && !freeBall)
		return false;
	return true;
}



/**
 * Order of choice: the unit's own slot, then, for units other than 0, the free slot with the
 * highest index from 6 down to 1, and last a new point pushed clear by separateFromOthers. For
 * example, colour 2 with its own slot and slot 6 taken lands on slot 5.
 */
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



/**
 * Potted colours outside allowedPots always come back; legal colour pots come back too while
 * onColour or freeBall is set. Reds never return here, because only bits 1..6 enter respotMask.
 */
public final void respotColours()
{
	int legalPots = pottedMask & allowedPots;
	int illegalPots = pottedMask & (~legalPots);
	int respotMask = illegalPots & 0x7e;
	if (onColourOrFreeBall())
		respotMask |= legalPots & 0x7e;
	if (respotMask > 0)
		GameSession.dirty = true;
	// Going from the highest index down gives higher colours the first pick of slots, so with
	// colours 3 and 5 both down, 5 is placed first.
	for (int idx = unitCount - 1; idx >= 0; --idx)
	{
		if ((respotMask & (1 << idx)) != 0)
		{
			int[] slot = findFreeSlot(idx);
			positions[idx][0] = slot[0];
			positions[idx][1] = slot[1];
			positions[idx][2] = PoolTable.BALL_RADIUS;
		}
	}
	activeMask |= respotMask;
}



/**
 * Leaves z and velocity as they were and always marks the session dirty.
 */
public final void respotUnit(int idx)
{
	GameSession.dirty = true;
	int[] slot = findFreeSlot(idx);
	positions[idx][0] = slot[0];
	positions[idx][1] = slot[1];
	activeMask |= 1 << idx;
}




/**
 * In playMode 2 the frame ends when at most unit 0 remains. Otherwise it ends when only unit 0 is
 * left, or when only units 0 and 6 remain (65) with nothing potted and a gap of more than 7
 * points.
 */
private boolean shouldEndFrame()
{
	int potted = pottedMask & allowedPots;
	if (playMode == 2)
	{
		if (activeMask <= 1)
			return true;
		return false;
	}
	int diff = scores[0] - scores[1];
	// Example outside playMode 2: activeMask 65, nothing legally potted and scores 50 to 40 give a
	// gap of 10, so the frame ends; at 50 to 45 it goes on.
	if (activeMask > 1 && (potted != 0 || activeMask != 65 || (diff < 0 ? -diff : diff) <= 7))
		return false;
	return true;
}


/**
 * outcome is 0 or 1 for the leading side and 2 for a tie; a tie outside playMode 1 leaves
 * nextAction as it was.
 */
private void chooseWinner()
{
	int outcome = (scores[0] > scores[1]) ? 0:((scores[0] < scores[1]) ? 1:2);
	if (playMode == 1 || outcome != 2)
		nextAction = -5;
}



/**
 * playTurn turns 1 into onColour set and 2 into onColour cleared, so a red pot puts the colours
 * next.
 */
private void setDefaultAction()
{
	if ((pottedMask & redMask) == 0)
	nextAction = 2;
	else
	nextAction = 1;
}



/**
 * A draw with only unit 0 left sets -8. A default turn that cannot reach targetBreak even by
 * taking every remaining point sets -7.
 */
private void checkPenalty()
{
	if (activeMask == 1)
	{
		if (scores[0] == scores[1])
			nextAction = -8;
	}
	// Example: a break of 10, 30 left and targetBreak 50 give 40 < 50, so the default action
	// becomes -7.
	if (nextAction == 2 && currentBreak + remainingValue(onColour) < targetBreak)
	{
		nextAction = -7;
	}
}


private void setOnColour()
{
	onColour = true;
}


private void setOnColourIfAny()
{
	if ((0x7e & activeMask) != 0)
		onColour = true;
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


/**
 * Only playMode 0 with nextAction -6 re-racks; changeMode calls this before it clears nextAction.
 */
private void handleRestart()
{
	int restart = playMode == 0 && nextAction == -6 ? 1 : 0;
	if (restart != 0)
	{
		resetUnits();
		firstVisit = true;
		shotCount = 0;
		ballInHand = true;
	}
}

/**
 * A first hit on a colour makes that single colour the selection whatever was potted; a first hit
 * on 4 gives 0x10.
 */
private int selectedMask()
{
	int selected = pottedMask & allowedPots;
	if ((0x7e & (1 << firstHitUnit)) != 0)
	selected = 1 << firstHitUnit;
	return selected;
}


/**
 * The rest of the pots within allowedMask; with 0x10 selected and colour 4 plus a red potted, only
 * the red remains.
 */
private int otherPotted(int selected)
{
	return pottedMask & (~selected) & allowedMask;
}


/**
 * Maps the foul code to nextAction: 1 and 9 give -2, 2, 3, 4 and 6 give -1, 10 gives -7 and any
 * other code -3; playMode 2 only tells 10 apart from the rest.
 */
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


/**
 * Maps rackOption 0..3 to 13, 17, 22 or 7 units and leaves unitCount alone for other values; the 0
 * it returns becomes every starting score in resetRound.
 */
public final int applyUnitCountOption()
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

public final int maxPlayers(int rackOption)
{
	return 2;
}


/**
 * While the popup runs, bonusPopupIndex advances every 2000 ms until the last entry is reached.
 */
public static final void tickBonusPopup()
{
	// Example with 3 entries: the index goes 0, 1, 2 and then stops, because the timer is no
	// longer reset once the last entry is shown.
	if (bonusPopupTimer > 0)
	{
		bonusPopupTimer -= Application.frameMillis;
		if (bonusPopupTimer <= 0 && bonusPopupIndex < bonusPopupCount - 1)
		{
			bonusPopupIndex++;
			bonusPopupTimer = 2000;
		}
	}
}

    /**
     * rng and planner are static, so each new instance replaces the ones every other instance
     * uses; planner is bound to this instance's aiBoard.
     */
    public FlockSimulation() {
         rng = new SeedRng();
         this.aiBoard = new BoardView();
         planner = new Planner();
         rng.seed((int)System.currentTimeMillis());
         planner.bind(this.aiBoard, this);
    }


   /**
    * The second case keeps the break-off status in mode 7 once shotCount has reached 1.
    */
   public final boolean isBreakOff() {
      return playMode == 0 && firstVisit && shotCount == 0?true:(playMode == 0 && firstVisit && this.mode == 7 && shotCount == 1?true:false);
   }

   /**
    * Search depth falls as skill rises: skill 25 gives depth 6, 55 gives 4 and 80 gives 2; skill /
    * 10 is passed too, so 55 passes 5.
    */
   public static final void setOpponent(int team) {
      opponent = team;
      int cutoff = DifficultyTable.getTableEntry(opponent, 2);
      int skill = DifficultyTable.getScaledEntry(opponent, 1, difficulty);
      int depth = 2;
      if(skill < 30) {
         depth = 6;
      } else if(skill < 70) {
         depth = 4;
      }

      Planner.configure(cutoff, 15, depth, skill / 10);
   }

   /**
    * Returns 0 while any red is active; once none is, the lowest active colour from 1 to 6, or 0
    * if none of them is left.
    */
   public final int lowestColour() {
      if(!noRedsActive()) {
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
    * Both ends are inclusive: (0, 2) takes the remainder by 3 and yields 0, 1 or 2.
    */
   public static final int randomInRange(int min, int max) {
      return Math.abs(rng.nextInt()) % (max - min + 1) + min;
   }

   /**
    * Flips sideToMove around the call and restores it, so the caller sees the field unchanged.
    */
   public final int opponentTargetMask() {
      sideToMove = 1 - sideToMove;
      int mask = targetMask();
      sideToMove = 1 - sideToMove;
      return mask;
   }

   public final int targetMask() {
      return maskForTurn(activeMask);
   }

   public static final boolean isAutoMode() {
      return playMode == 0 || playMode == 4;
   }

   /**
    * The first matching rule wins, so their order sets the priority: a clock timeout comes before
    * an ended bonus timer, which comes before a potted unit 0. Any foul found here becomes 7 when
    * guardIndex was potted.
    */
   public final void classifySituation() {
      situation = 0;
      int selected = selectedMask();
      int otherPots = otherPotted(selected);
      if(timeoutMs == 0) {
         situation = 9;
      } else if(bonusTimer == 0) {
         situation = 10;
      } else if(playMode == 0 && isBreakOff() && !canPlace(selected)) {
         situation = 5;
      } else if((pottedMask & 1) != 0) {
         situation = 2;
      } else if(onColour && FixedMath.bitCount(pottedMask) > 1) {
         // With onColour set, potting more than one unit is a foul even when the first hit was
         // legal.
         situation = 3;
      } else if(playMode == 0 && firstHitUnit == 0 && (!freeBall || !isFrozen())) {
         // In playMode 0, hitting nothing is situation 1 unless a free ball is on and isFrozen
         // holds.
         situation = 1;
      } else if((candidateMask & 1 << firstHitUnit) != 0) {
         if(otherPots > 0) {
            situation = 3;
         } else if((otherPots & 1 << guardIndex) != 0) {
            situation = 3;
         } else if(selected > 0 && calledUnit != -1 && calledPocket != pocketOfCalledUnit) {
            situation = 8;
         } else if(isSelectable(6) && collidedMask == 0) {
            situation = 6;
         }
      } else {
         situation = 4;
      }

      if(situation != 0 && guardIndex > 0 && (pottedMask & 1 << guardIndex) != 0) {
         situation = 7;
      }

   }

   public final void setPlayerCount(int rackOption, int count) {
      playerCount = count;
   }

   /**
    * stepPhysics calls this once a unit is deep enough; the pocket region comes from the unit's
    * position at that moment.
    */
   public final void markPotted(int idx) {
      pottedMask |= 1 << idx;
      int region = PoolTable.pocketRegion(positions[idx]);
      if(idx == calledUnit) {
         pocketOfCalledUnit = region;
      }

      if(firstPocket == -1) {
         firstPocket = region;
      }

      activeMask &= ~(1 << idx);
   }

   /**
    * Builds a direction from two sine lookups of the angle and stores it in spinDirs[0] before
    * passing it on; applyPush then writes the same values there.
    */
   public final void startMoveAtAngle(int direction, int power, int sideSpin, int topSpin) {
      spinDirs[0][0] = -FixedMath.sin(direction);
      spinDirs[0][1] = FixedMath.sin(direction + 4194304);
      startMove(spinDirs[0], power, sideSpin, topSpin);
   }

   /**
    * The shot is pushed as a GameSession snapshot before applyPush changes any state. Power above
    * 0.5 picks sound 5, else 4.
    */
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
      ballInHand = false;
      respottedBlack = false;
      applyPush(dir, power, sideSpin, topSpin);
   }

   /**
    * unitCount is chosen first so that resetUnits racks the right size, and resetUnits runs before
    * changeMode so the mode setup sees the new rack.
    */
   public final void resetRound() {
      int baseScore = applyUnitCountOption();

      for(int side = 0; side < 8; ++side) {
         scores[side] = baseScore;
      }

      GameSession.buildTexts();
      currentBreak = 0;
      shotCount = 0;
      // The side that did not open last time starts; with controlMode 0, side 0 always starts.
      sideToMove = 1 - startSide;
      if(controlMode == 0) {
         sideToMove = 0;
      }

      updateAutoPlay();
      bonusOn = false;
      extraFlag = isUnlocked();
      onColour = false;
      respottedBlack = false;
      calledUnit = -1;
      calledPocket = -1;
      nextAction = 0;
      situation = 0;
      firstVisit = true;
      paused = false;
      freeBall = false;
      lastResult = -1;
      withinBudget = true;
      targetBreak = 0;
      bonusTimer = -1;
      if(playMode == 0) {
         ballInHand = true;
      } else {
         ballInHand = false;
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

   /**
    * With a targetBreak the frame ends at once, with result 0 when the break was reached.
    * Otherwise a running bonusTimer ends the frame with 1, and the turn is done when forced or
    * when turnsLeft runs out; the first finished visit records its side in startSide.
    */
   public final void countdownTurn(boolean force) {
      if(targetBreak > 0) {
         int result = currentBreak >= targetBreak?0:1;
         GameSession.endFrame(result);
      } else {
         if(bonusTimer > 0) {
            GameSession.endFrame(1);
         }

         if(force || --turnsLeft <= 0) {
            turnDone = true;
            if(firstVisit) {
               startSide = sideToMove;
               firstVisit = false;
            }

            turnsLeft = 1;
         }
      }

   }

   /**
    * Order matters. The turn is classified before it is scored, and potted colours are re-spotted only after
    * nextAction and checkPenalty are settled, so re-spotted units do not affect the outcome.
    */
   public final void playTurn() {
      // While paused nothing else runs; mode 12 is requested unless the mode is already 12 or 16.
      if(paused) {
         if(mode != 12 && mode != 16) {
            GameSession.requestMode(12);
         }

      } else {
         classifySituation();
         // A foul requests mode 17 unless GameMenuScreen.gameMode is 3; anything else requests 6.
         if(situation != 0 && GameMenuScreen.gameMode != 3) {
            GameSession.requestMode(17);
         }
         else
         {
            GameSession.requestMode(6);
         }

         // scoreTurn reads situation, so it must follow classifySituation.
         scoreTurn();
         // nextAction is rebuilt from 0 for each shot.
         nextAction = 0;
         if(situation == 0) {
            int potted = pottedMask & allowedPots;
            if(mode != 7 && sideToMove == 0 && potted > 0) {
               GameSession.addScore(0, 1, 1);
            }

            if(shouldEndFrame()) {
               chooseWinner();
            } else if((pottedMask & reachableMask) != 0) {
               setDefaultAction();
            }
         } else if(shouldEndFrame()) {
            chooseWinner();
         } else {
            nextAction = penaltyAction();
         }

         checkPenalty();
         GameSession.buildTexts();
         ++shotCount;
         if(mode != 7 && sideToMove == 0) {
            GameSession.addScore(0, 0, 1);
         }

         respotColours();
         if(playMode == 0) {
            aiBoard.copyPositions(positions, accumulatedMask, activeMask);
         }

         accumulatedMask = 0;
         if(playMode == 0) {
            switch(nextAction) {
            case -11:
               // -11 passes sideToMove as the result, and -7 passes the other side's index.
               lastResult = sideToMove == 1?1:0;
               GameSession.endFrame(lastResult);
               break;
            case -10:
               // -10 forces the handover and then gives the incoming side two visits.
               countdownTurn(true);
               turnsLeft = 2;
               break;
            case -9:
               countdownTurn(true);
               break;
            case -8:
               countdownTurn(false);
               // -8 counts down as usual and flags respottedBlack.
               respottedBlack = true;
               break;
            case -7:
               lastResult = sideToMove == 0?1:0;
               GameSession.endFrame(lastResult);
               break;
            case -5:
               // -5 passes 0 when side 0 leads and 1 otherwise, a tie included.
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
               setOnColour();
               break;
            case 2:
               onColour = false;
               break;
            default:
               break;
            }

            // While the visit goes on, the next mode is 15 if GameSession holds a message, else 1;
            // with gameMode 3 nothing is requested.
            if(!turnDone && !paused) {
               if(!GameSession.hasMessage()) {
                  int targets = targetMask();
                  if((guardIndex <= 0 || (targets & 1 << guardIndex) == 0) && currentBreak > 1) {
                     // draws a value only to advance the random sequence
                     randomInRange(0, 2);
                  }
               }

               if(GameMenuScreen.gameMode != 3) {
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

            // Break records are updated only for side 0 and only outside mode 7.
            if(turnDone && !paused && sideToMove == 0 && mode != 7) {
               GameSession.setMaxScore(0, 5, currentBreak);
               GameSession.updateBestBreak(currentBreak);
            }
         } else if(playMode == 2) {
            // playModes 2 and 1 react to a few actions only; any other value clears onColour.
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
               setOnColourIfAny();
               break;
            case 2:
               onColour = false;
               break;
            default:
               onColour = false;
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
               if(currentBreak > 0) {
                  GameSession.requestMode(6);
               }

               onColour = false;
               break;
            case 1:
               setOnColourIfAny();
               break;
            case 2:
               onColour = false;
               break;
            default:
               onColour = false;
            }

         } else if(playMode == 3 || playMode == 4) {
            // In playModes 3 and 4, the first result at phaseState 0 becomes the baseline; later
            // shots outside mode 7 each use one attempt and end the frame on a match or when none
            // are left.
            if(phaseState == 0) {
               if(savedActive == 0) {
                  savedActive = activeMask;
                  savedFirstHitUnit = firstHitUnit;
                  savedFirstPocket = firstPocket;
                  if(playMode == 4) {
                     savedPos[0] = positions[0][0];
                     savedPos[1] = positions[0][1];
                  }

                  shotCount = 0;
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

         // A turnsLeft of 2 that was set for this turn is reduced to one if the turn did not
         // finish.
         if(!turnDone && turnsLeft == 2) {
            turnsLeft = 1;
         }

         // A free ball lasts for one shot only.
         freeBall = false;
         GameSession.buildTexts();
      }
   }

    /**
     * Both the active set and firstHitUnit/firstPocket must match unless sameHitsRequired is
     * false. In playMode 4 the position of unit 0 must also be within tolerance of the saved spot.
     */
    public final boolean matchesSavedState() {
        sameActive = savedActive == activeMask;
        sameHits = sameHitsRequired ? savedFirstHitUnit == firstHitUnit && savedFirstPocket == firstPocket : true;
        // A shot that potted unit 0 (situation 2) never matches.
        if(sameActive && sameHits && situation != 2) {
            // Example: unit 0 lying 3.0 from savedPos with tolerance 4.0 passes; at 5.0 it fails.
            if(playMode == 4 && tolerance > 0) {
                if(FixedMath.sqrt((int)((long)(savedPos[0] - positions[0][0]) * (long)(savedPos[0] - positions[0][0]) >> 16) + (int)((long)(savedPos[1] - positions[0][1]) * (long)(savedPos[1] - positions[0][1]) >> 16)) < tolerance) {
                    return true;
                }

                return false;
            }

            return true;
        }

        return false;
    }

   /**
    * outcome 0 sets lastResult 4 and passes 1 to endFrame; any other outcome sets 5 and passes 0.
    */
   public final void finishRound(int outcome) {
      if(outcome == 0) {
         lastResult = 4;
      } else {
         lastResult = 5;
      }

      if(sideToMove == 0) {
         GameSession.setMaxScore(0, 5, currentBreak);
         GameSession.updateBestBreak(currentBreak);
      }

      GameSession.mergeScores(1, 0);
      int result = outcome == 0?1:0;
      GameSession.endFrame(result);
   }

   /**
    * Outside playMode 0, side 0 plays on every turn.
    */
   public final void prepareNextTurn() {
      if(playMode == 0) {
         sideToMove = otherSide();
         updateAutoPlay();
      } else {
         sideToMove = 0;
      }

      turnDone = false;
      onColour = false;
      shotCount = 0;
      currentBreak = 0;
   }

   public final boolean isSnookered() {
      if(!hasEscapeRoute(targetMask())) {
         return true;
      } else {
         return false;
      }
   }

   public final void updateSnookered() {
      if(playMode == 0 && !ballInHand) {
         snookered = isSnookered();
      } else {
         snookered = false;
      }

   }

   public final boolean shotClockRunning() {
      return shotClockOn && !isBreakOff();
   }

   /**
    * Example: difficulty 2 gives 25 * 1000 = 25000 ms; on the break-off or with the clock off the
    * value becomes -1.
    */
   private void updateCountdown() {
	   if (shotClockRunning())
	   {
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
		// Key state is cleared first, so input from the old mode does not carry over.
		MathUtil.resetKeys();
		prevMode = mode;
		this.mode = newMode;
		modeElapsed = 0;
		int followMode = -1;
		switch (mode)
		{
			// Mode 1 starts a turn: it replaces unit 0 if it was potted, applies a pending
			// restart, clears the per-shot hit records and sets the clock.
			case 1:
			{
				boolean placedCue = false;
				if ((activeMask & 1) == 0)
				{
					placeCueBall();
					placedCue = true;
				}
				handleRestart();
				firstHitUnit = 0;
				firstPocket = -1;
				lastHitUnit = 0;
				updateCountdown();

				// A finished turn hands over before snookered is worked out, so the test runs for
				// the incoming side.
				if (turnDone)
				{
					prepareNextTurn();
					updateSnookered();
				}
				else
				{
					updateSnookered();
					updateAutoPlay();
					// A human turn with a shot to play goes on to mode 2 at once; without
					// GameSession.sessionFlag, this.mode becomes 2 before enterState sees 1, and
					// the follow-up call then moves on to 8.
					if (!autoPlay && !snookered && !ballInHand)
					{
						if (GameSession.sessionFlag)
						{
							followMode = 2;
						}
						else
						{
							mode = 2;
							followMode = 8;
						}
					}
				}
				withinBudget = isWithinBudget(sideToMove);
				// In playModes 0 and 4, a replaced unit 0 or nextAction -9 gives ball in hand.
				if ((nextAction == -9 || placedCue) && isAutoMode())
				{
					ballInHand = true;
				}
				// A foul that leaves the side snookered without ball in hand, or nextAction -10,
				// gives a free ball.
				if ((situation != 0 && !ballInHand && snookered) || nextAction == -10)
				{
					freeBall = true;
				}
				// situation and nextAction are cleared only after handleRestart and the checks
				// above have read them.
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
     * During a shot in mode 7, the wait is strokeTime / speedScale in 16.16. With the default 3.0,
     * it is one third.
     */
    public final int getStrokeTime() {
        int scaled = strokeTime;
        if(this.mode == 7 && GameSession.shotPending) {
            scaled = (int)(((long)scaled << 16) / this.speedScale);
        }

        return scaled;
    }

    /**
     * Timers use Application.frameMillis, while modeElapsed uses frameDelta.
     */
    public final void tickFrame() {
         int step = Application.frameDelta;
         // The shot clock runs only in modes 2, 3, 4 and 8 and is clamped at 0, so playTurn is
         // called once when it runs out; classifySituation then sees 0 and reports 9.
         if((mode == 8 || mode == 2 || mode == 3 || mode == 4) && timeoutMs > 0) {
            timeoutMs = timeoutMs - Application.frameMillis > 0?timeoutMs - Application.frameMillis:0;
            if(timeoutMs == 0) {
               playTurn();
            }
         }

         modeElapsed += step;
         // The bonus timer pauses in the listed modes and once only unit 0 is left; reaching 0
         // outside mode 5 plays the turn, which reports 10.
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
            // Physics waits until the stroke delay has passed; the sound plays once, on the first
            // frame after the delay.
            if(modeElapsed > this.getStrokeTime()) {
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
    * Probes a unit-power move of unit 0 against dir and then restores every position.
    * cueObstructed is set when unit 0 ends up within 3.0 of its start (589824 is 9.0 squared).
    */
   public final void probeCueRoom(int[] dir)
{
	// Only unit 0's start is kept here; moveUnit saves every unit it moves, so undoTrialMoves can
	// restore them.
	probeStart[0] = positions[0][0];
	probeStart[1] = positions[0][1];
	// Every velocity and spin is cleared here and again by undoTrialMoves, so the probe has to run
	// before a shot is pushed, as commitMove does.
	resetMotion();
	// The probe moves unit 0 opposite to dir at full power, with no spin.
	probeDir[0] = -dir[0];
	probeDir[1] = -dir[1];
	applyPush(probeDir, 0x10000, 0, 0);
	// With probe true, moveUnit neither bounces units nor adds time; a result of -2 or -3 leaves
	// cueObstructed false.
	int hit = moveUnit(0, true);
	cueObstructed = false;

	if (hit >= 0 || hit == -1)
	{
		if ((int)((long)(positions[0][0] - probeStart[0]) * (long)(positions[0][0] - probeStart[0]) >> 16) + (int)((long)(positions[0][1] - probeStart[1]) * (long)(positions[0][1] - probeStart[1]) >> 16) <= 589824)
		cueObstructed = true;
	}
	undoTrialMoves();
}


/**
 * Returns a random 10..30 whole units, negated at random when signed, times scale and divided by
 * 100. Example: 20 units and scale 21845 give 20 * 21845 = 436900, and 436900 / 100 = 4369.
 */
private static int randomOffset(int scale, int range, boolean signed)
{
	int offset = randomInRange(10, 30) << 16;
	if (signed && randomInRange(0, 1) == 0)
	offset = -offset;
	int scaled = ((offset ^ scale) & 0x8000000) != 0 ? -(int)((long)-offset * scale >> 16):(int)((long)offset * scale >> 16);
	return (int)(((long)scaled << 16) / 6553600L);
}


public final void commitMove()
{
	lastChosen = -1;
	situation = 0;
	nextAction = 0;
	// The position before the move is serialized into GameSession.savedState, with the turn codes
	// already cleared.
	GameSession.savedState = serialize();
	planner.plan(activeMask);
	if (planner.hasCandidates())
	{
		Move best = planner.pickBest();
		// A shot is called only when mustCallShot asks for it and the move is not a safety.
		if (mustCallShot(best.targetIndex) && !best.isSafetyType())
		{
			calledUnit = best.targetIndex;
			calledPocket = best.pocketIndex;
		}
		else
		{
			calledUnit = -1;
			calledPocket = -1;
		}
		lastChosen = best.targetIndex;
		targetPos[0] = best.aimPoint[0];
		targetPos[1] = best.aimPoint[1];
		// Status 2 carries a cue placement, which is written to both the live table and aiBoard.
		if (best.hasStatus(2))
		{
			positions[0][0] = best.cuePlacement[0];
			positions[0][1] = best.cuePlacement[1];
			aiBoard.displayPos[0][0] = best.cuePlacement[0];
			aiBoard.displayPos[0][1] = best.cuePlacement[1];
		}
		int accuracy = DifficultyTable.getScaledEntry(opponent, 0, difficulty);
		// Against guardIndex, a roll of guardChance or more halves accuracy; a cramped cue halves
		// it again.
		if (best.targetIndex == guardIndex)
		{
			int guardChance = DifficultyTable.getTableEntry(opponent, 3);
			if (randomInRange(0, 100) >= guardChance)
			accuracy >>= 1;
		}
		aimDir[0] = targetPos[0] - positions[0][0];
		aimDir[1] = targetPos[1] - positions[0][1];
		Vec.normalizeCopy(aimDir, aimDir);
		probeCueRoom(aimDir);
		if (cueObstructed)
		accuracy >>= 1;
		int powerJitter = 0;
		int spinJitter = 0;
		// The chance to shoot without error is clamped to 10..99. Aim, power and spin are jittered
		// only when the roll fails or on the break-off.
		int chance = accuracy - best.affinity + accuracy / 2;
		// Example: accuracy 80 and affinity 30 give 80 - 30 + 40 = 90, so a roll of 91..100 out of
		// 0..100 adds jitter.
		if (chance < 10)
		chance = 10;
		else
		if (chance > 99)
		chance = 99;
		if (randomInRange(0, 100) > chance || isBreakOff())
		{
			int offsetX = randomOffset(aimJitterScale, accuracy, true);
			int offsetY = randomOffset(aimJitterScale, accuracy, true);
			targetPos[0] += offsetX;
			targetPos[1] += offsetY;
			int powerSkill = DifficultyTable.getScaledEntry(opponent, 0, difficulty);
			int spinSkill = DifficultyTable.getScaledEntry(opponent, 1, difficulty);
			// signed is false here, so power and spin only ever gain from jitter.
			powerJitter = randomOffset(21845, (powerSkill < 0 ? -(-powerSkill << 16):powerSkill << 16), false);
			spinJitter = randomOffset(21845, (spinSkill < 0 ? -(-spinSkill << 16):spinSkill << 16), false);
		}
		aimDir[0] = targetPos[0] - positions[0][0];
		aimDir[1] = targetPos[1] - positions[0][1];
		Vec.normalizeCopy(aimDir, aimDir);
		// Power is clamped to 0..1.0 after jitter; the spin jitter is added to both spins without
		// a clamp.
		int power = best.power + powerJitter < 0 ? 0:(best.power + powerJitter > 0x10000 ? 0x10000:best.power + powerJitter);
		startMove(aimDir, power, best.sideSpin + spinJitter, best.topSpin + spinJitter);
	}
	else
	{
		// With no candidate move, unit 0 is pushed at angle 0 with half power and no spin.
		startMoveAtAngle(0, 32768, 0, 0);
	}
	MathUtil.resetKeys();
	Application.actionTime = System.currentTimeMillis();
	GameSession.requestMode(5);
}


/**
 * Tests the direct line to each target, then lines to points offset sideways by BALL_DIAMETER - 0.25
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
				// findNearest skips unit 0 and units behind the cue, so the nearest unit touching
				// the line must be the target itself.
				if (findNearest(positions, cue, relVec, scratchCollide, activeMask) == idx)
				return true;
				relVec[0] = ((relVec[0] ^ PoolTable.BALL_DIAMETER - 16384) & 0x8000000) != 0 ? -(int)((long)-relVec[0] * (PoolTable.BALL_DIAMETER - 16384) >> 16):(int)((long)relVec[0] * (PoolTable.BALL_DIAMETER - 16384) >> 16);
				relVec[1] = ((relVec[1] ^ PoolTable.BALL_DIAMETER - 16384) & 0x8000000) != 0 ? -(int)((long)-relVec[1] * (PoolTable.BALL_DIAMETER - 16384) >> 16):(int)((long)relVec[1] * (PoolTable.BALL_DIAMETER - 16384) >> 16);
				// The turned vectors (-y, x) and (y, -x) reach to the two sides of the target.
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
 * Resets all per-shot state, so it must run before any physics step of the new shot. strokeTime
 * becomes 1.5 - power, so a harder shot gets a shorter wait.
 */
public final void applyPush(int[] dir, int power, int sideSpin, int topSpin)
	{
		// Power scales everything: speed is power times maxSpeed, and both spins are power times
		// the requested spin, then times maxSpin; the side spin also has its sign flipped.
		int speed = ((power ^ ForceField.maxSpeed) & 0x8000000) != 0 ? -(int)((long)-power * ForceField.maxSpeed >> 16):(int)((long)power * ForceField.maxSpeed >> 16);
		int side = ((sideSpin ^ power) & 0x8000000) != 0 ? -(int)((long)-sideSpin * power >> 16):(int)((long)sideSpin * power >> 16);
		int top = ((topSpin ^ power) & 0x8000000) != 0 ? -(int)((long)-topSpin * power >> 16):(int)((long)topSpin * power >> 16);
		// spinDirs[0] keeps the unit direction, while velocities[0] is then scaled to speed.
		spinDirs[0][0] = velocities[0][0] = dir[0];
		spinDirs[0][1] = velocities[0][1] = dir[1];
		velocities[0][2] = 0;
		velocities[0][0] = ((velocities[0][0] ^ speed) & 0x8000000) != 0 ? -(int)((long)-velocities[0][0] * speed >> 16):(int)((long)velocities[0][0] * speed >> 16);
		velocities[0][1] = ((velocities[0][1] ^ speed) & 0x8000000) != 0 ? -(int)((long)-velocities[0][1] * speed >> 16):(int)((long)velocities[0][1] * speed >> 16);
		spins[0][0] = ((-side ^ ForceField.maxSpin) & 0x8000000) != 0 ? -(int)((long)-(-side) * ForceField.maxSpin >> 16):(int)((long)-side * ForceField.maxSpin >> 16);
		spins[0][1] = ((top ^ ForceField.maxSpin) & 0x8000000) != 0 ? -(int)((long)-top * ForceField.maxSpin >> 16):(int)((long)top * ForceField.maxSpin >> 16);
		cueStart[0] = positions[0][0];
		cueStart[1] = positions[0][1];
		firstHitUnit = 0;
		firstPocket = -1;
		lastHitUnit = 0;
		timeAccum = 0;
		nextAction = 0;
		situation = 0;
		simulatedTotal = 0;
		movingMask = 1;
		spinLockedMask = 0;
		accumulatedMask = 1;
		boundaryMask = 0;
		linkMask = 0;
		collidedMask = 0;
		firstCushionSide = -1;
		bonusPopupCount = 0;
		bonusPopupIndex = 0;
		bonusPopupTimer = 0;
		// Example: full power 1.0 gives 0.5, and power 0.5 gives 1.0.
		strokeTime = 0x10000 - power + 32768;
		pottedMask = 0;
		// Both target masks come from the active set before anything moves.
		candidateMask = targetMask();
		allowedPots = currentMask();
		pocketOfCalledUnit = -1;
		refreshReachable();
		// Runs last, on the final positions, so pendingContacts match the table at the push.
		rebuildContacts();
	}


/**
 * Returns the lowest active, non-excluded unit whose centre lies within neighborRadius of point,
 * or -1; the cheap box test runs before the square root.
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
 * bestDist starts at 256.0, so units farther away are never reported. Only units ahead, with a
 * positive dot against dir, whose disc the line touches are ranked, by centre distance from pos;
 * outHit, when not null, gets the contact point of the winner.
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
				if (facing > 0 && lineTouches(touchPoint, pos, dir, other)
						&& (dist = FixedMath.sqrt((int)((long)(pos[0] - other[0]) * (long)(pos[0] - other[0]) >> 16)
								+ (int)((long)(pos[1] - other[1]) * (long)(pos[1] - other[1]) >> 16))) < bestDist)
				{
					bestDist = dist;
					best = idx;
					if (outHit != null)
					{
						outHit[0] = touchPoint[0];
						outHit[1] = touchPoint[1];
					}
				}
			}
		}
		return best;
	}


/**
 * Passes when target lies within BALL_DIAMETER of the line. out then gets the contact point of two
 * discs of radius BALL_RADIUS.
 */
public static final boolean lineTouches(int[] out, int[] origin, int[] dir, int[] target)
	{
		perpScratch[0] = -dir[1];
		perpScratch[1] = dir[0];
		PoolTable.intersectSegments(closestOnLine, origin, dir, target, perpScratch);
		if (FixedMath.sqrt((int) ((long) (target[0] - closestOnLine[0]) * (long) (target[0] - closestOnLine[0]) >> 16)
				+ (int) ((long) (target[1] - closestOnLine[1]) * (long) (target[1] - closestOnLine[1]) >> 16)) < PoolTable.BALL_DIAMETER)
		{
			PoolTable.resolveBallCollision(out, origin, closestOnLine, target, PoolTable.BALL_RADIUS, PoolTable.BALL_RADIUS);
			return true;
		}
		return false;
	}


/**
 * Clears all 22 rows, not only those below unitCount, and the stuck tracking of moveUnit.
 */
public final void resetMotion()
	{
		trialTime = 0;
		lastMoveUnit = -1;
		lastPos[0] = 0;
		lastPos[1] = 0;
		stuckCount = 0;
		for (int idx = 0; idx < 22; ++idx)
		{
			contactMasks[idx] = 0;
			spins[idx][0] = 0;
			spins[idx][1] = 0;
			velocities[idx][0] = 0;
			velocities[idx][1] = 0;
			velocities[idx][2] = 0;
			spinDirs[idx][0] = 0;
			spinDirs[idx][1] = 0;
		}
	}


/**
 * Units potted since they were saved keep their last position; only active ones are put back, at
 * surface height.
 */
public final void undoTrialMoves()
	{
		for (int idx = 0; idx < 22; ++idx)
		{
			if ((savedMask & (1 << idx)) != 0 && (activeMask & (1 << idx)) != 0)
			{
				int[] pos = positions[idx];
				pos[0] = savedPositions[idx][0];
				pos[1] = savedPositions[idx][1];
				pos[2] = PoolTable.BALL_RADIUS;
			}
		}
		savedMask = 0;
		resetMotion();
	}


/**
 * Advances one unit by one step, without fixed sub-steps. Returns the unit hit, -1 after a
 * cushion, -2 when the unit stopped, left the table, stalled or was not moving, and -3 after a
 * skidding step with no contact. With probe set, positions still change, but no bounce, cushion
 * spin change or time is applied.
 */
public final int moveUnit(int idx, boolean probe)
	{
		// The position from before the first move of each unit is saved once. undoTrialMoves can
		// then put back every unit that a probe disturbed.
		if ((savedMask & (1 << idx)) == 0)
		{
			int[] current = positions[idx];
			int[] saved = savedPositions[idx];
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
			// Example: the unit moved 0.8 since the last call, so movedSq is 0.64 and counts as
			// stuck; after 21 such calls in a row the method gives up with -2.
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
		int[] spin = spins[idx];
		int[] vel = velocities[idx];
		int speed = Vec.normalizeCopy(heading, vel);
		int alignment = (((spinDirs[idx][0] ^ heading[0]) & 0x8000000) != 0 ? -(int)((long)-spinDirs[idx][0] * heading[0] >> 16):(int)((long)spinDirs[idx][0] * heading[0] >> 16))
				+ (((spinDirs[idx][1] ^ heading[1]) & 0x8000000) != 0 ? -(int)((long)-spinDirs[idx][1] * heading[1] >> 16):(int)((long)spinDirs[idx][1] * heading[1] >> 16));
		// When the spin direction lies almost along the heading (|dot| at or above 0.99), the path
		// is treated as straight and the velocity is damped by 0.95.
		if ((alignment < 0 ? -alignment:alignment) >= turnLimit)
		{
			vel[0] = ((vel[0] ^ damping) & 0x8000000) != 0 ? -(int)((long)-vel[0] * damping >> 16):(int)((long)vel[0] * damping >> 16);
			vel[1] = ((vel[1] ^ damping) & 0x8000000) != 0 ? -(int)((long)-vel[1] * damping >> 16):(int)((long)vel[1] * damping >> 16);
		}
		if (speed == 0)
			return -2;
		// In the straight case the step covers the full stopping distance and time, after which
		// the velocity is cleared.
		int stepLen = ForceField.stopDistance(speed, spin[1]);
		int stepTime = ForceField.stopTime(speed, spin[1]);
		int result = -2;
		if ((alignment < 0 ? -alignment:alignment) < turnLimit)
		{
			// Skidding steps last at most 0.125 (8192) and return -3 unless something is hit;
			// friction pushes along spinDirs with the sign of the spin minus the rolling spin.
			int cap = ForceField.skidTime(speed, spin[1]);
			stepTime = 8192 < cap ? 8192:cap;
			result = -3;
			int curve = ((ForceField.slideFriction ^ stepTime) & 0x8000000) != 0 ? -(int)((long)-ForceField.slideFriction * stepTime >> 16):(int)((long)ForceField.slideFriction * stepTime >> 16);
			int spinDelta = spin[1] - ForceField.rollingSpin(speed);
			int spinSign = spinDelta > 0 ? 1:(spinDelta < 0 ? -1:0);
			int push = curve * spinSign;
			vel[0] += ((spinDirs[idx][0] ^ push) & 0x8000000) != 0 ? -(int)((long)-spinDirs[idx][0] * push >> 16):(int)((long)spinDirs[idx][0] * push >> 16);
			vel[1] += ((spinDirs[idx][1] ^ push) & 0x8000000) != 0 ? -(int)((long)-spinDirs[idx][1] * push >> 16):(int)((long)spinDirs[idx][1] * push >> 16);
			int newSpeed = Vec.normalizeCopy(headingOut, vel);
			// The step length is limited to stepTime times the average of the old and new speed.
			stepLen = stepLen < (int)((long)stepTime * ((speed + newSpeed) / 2) >> 16) ? stepLen:(int)((long)stepTime * ((speed + newSpeed) / 2) >> 16);
			spin[1] = ForceField.skidSpin(spin[1], speed, stepTime, ForceField.slideFriction);
			spin[0] = ForceField.decaySideSpin(spin[0], stepTime, ForceField.sideSpinDecay);
			int turn = (((heading[0] ^ headingOut[0]) & 0x8000000) != 0 ? -(int)((long)-heading[0] * headingOut[0] >> 16):(int)((long)heading[0] * headingOut[0] >> 16))
						+ (((heading[1] ^ headingOut[1]) & 0x8000000) != 0 ? -(int)((long)-heading[1] * headingOut[1] >> 16):(int)((long)heading[1] * headingOut[1] >> 16));
			// If the push reversed the heading, the spin is negated; if the spin crossed the
			// rolling value, the unit switches to rolling along its new velocity.
			if (turn < 0)
			{
				spin[1] = -spin[1];
			}
			else
			{
				int rolling = ForceField.rollingSpin(newSpeed);
				if (spinSign != (spin[1] - rolling > 0 ? 1:(spin[1] - rolling < 0 ? -1:0)))
				{
					Vec.normalizeCopy(spinDirs[idx], vel);
					spin[1] = rolling;
				}
			}
			heading[0] = headingOut[0];
			heading[1] = headingOut[1];
		}
		// candidatePos is the planned end of the step; nearestUnit may pull it back to the contact
		// point.
		candidatePos[0] = pos[0] + (((heading[0] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[0] * stepLen >> 16):(int)((long)heading[0] * stepLen >> 16));
		candidatePos[1] = pos[1] + (((heading[1] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[1] * stepLen >> 16):(int)((long)heading[1] * stepLen >> 16));

		int hitUnit;
		if ((hitUnit = nearestUnit(pos, candidatePos, 0)) != -1)
		{
			int dx = pos[0] - candidatePos[0];
			int dy = pos[1] - candidatePos[1];
			if ((dx < 0 ? -dx:dx) < stepLen && (dy < 0 ? -dy:dy) < stepLen)
			{
				int dist = FixedMath.sqrt((int)((long)(pos[0] - candidatePos[0]) * (long)(pos[0] - candidatePos[0]) >> 16)
						+ (int)((long)(pos[1] - candidatePos[1]) * (long)(pos[1] - candidatePos[1]) >> 16));
				int cushionDist;
				// Near the cushions, a cushion closer along the heading than the unit hit wins,
				// and the unit contact is dropped.
				if ((candidatePos[0] < -PoolTable.CUSHION_X + 64 || candidatePos[0] > PoolTable.CUSHION_X - 64
						|| candidatePos[1] < -PoolTable.CUSHION_Y + 64 || candidatePos[1] > PoolTable.CUSHION_Y - 64)
						&& PoolTable.projectToCushion(altPos, pos, heading) != -1
						&& (cushionDist = FixedMath.sqrt((int)((long)(pos[0] - altPos[0]) * (long)(pos[0] - altPos[0]) >> 16)
								+ (int)((long)(pos[1] - altPos[1]) * (long)(pos[1] - altPos[1]) >> 16))) < dist)
				{
					hitUnit = -1;
				}
				// The unit stops at the contact point; outside a probe the travel time is added
				// and both units bounce.
				if (dist < stepLen && hitUnit != -1)
				{
					pos[0] = candidatePos[0];
					pos[1] = candidatePos[1];
					if (!probe)
					{
						trialTime += ForceField.travel(vel, spin, spinDirs[idx], dist);
						bounceApart(idx, hitUnit);
						Vec.normalizeCopy(spinDirs[hitUnit], velocities[hitUnit]);
					}
					return hitUnit;
				}
			}
		}
		// Cushion case: the unit moves to 0.25 short of the crossing, and resolveCushionBounce
		// reflects it from there toward a point at least 0.25 past it. When no bounce is found,
		// the unit is placed at that point and stopped, or, if that is off the table, at altPos, 2
		// * EDGE_INSET past the crossing, returning -2.
		if (hitUnit == -1 && PoolTable.projectToCushion(candidatePos, pos, heading) != -1)
		{
			int dx = pos[0] - candidatePos[0];
			int dy = pos[1] - candidatePos[1];
			int dist;
			if ((dx < 0 ? -dx:dx) < stepLen && (dy < 0 ? -dy:dy) < stepLen && (dist = FixedMath.sqrt((int)((long)(pos[0] - candidatePos[0]) * (long)(pos[0] - candidatePos[0]) >> 16)
					+ (int)((long)(pos[1] - candidatePos[1]) * (long)(pos[1] - candidatePos[1]) >> 16))) < stepLen)
			{
				int reach = (dist + 16384 > stepLen) ? dist + 16384:stepLen;
				altPos[0] = pos[0] + (((heading[0] ^ (dist + PoolTable.EDGE_INSET * 2)) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (dist + PoolTable.EDGE_INSET * 2) >> 16)
						:(int)((long)heading[0] * (dist + PoolTable.EDGE_INSET * 2) >> 16));
				altPos[1] = pos[1] + (((heading[1] ^ (dist + PoolTable.EDGE_INSET * 2)) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (dist + PoolTable.EDGE_INSET * 2) >> 16)
						:(int)((long)heading[1] * (dist + PoolTable.EDGE_INSET * 2) >> 16));
				candidatePos[0] = pos[0] + (((heading[0] ^ reach) & 0x8000000) != 0 ? -(int)((long)-heading[0] * reach >> 16):(int)((long)heading[0] * reach >> 16));
				candidatePos[1] = pos[1] + (((heading[1] ^ reach) & 0x8000000) != 0 ? -(int)((long)-heading[1] * reach >> 16):(int)((long)heading[1] * reach >> 16));
				pos[0] += ((heading[0] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (dist - 16384) >> 16):(int)((long)heading[0] * (dist - 16384) >> 16);
				pos[1] += ((heading[1] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (dist - 16384) >> 16):(int)((long)heading[1] * (dist - 16384) >> 16);

				if (PoolTable.resolveCushionBounce(pos, cushionNormal, pos, candidatePos) != -1)
				{
					if (!probe)
					{
						trialTime += ForceField.travel(vel, spin, spinDirs[idx], dist);
						spin[0] = ForceField.cushionRebound(spin[0], vel, cushionNormal);
						Vec.normalizeCopy(spinDirs[idx], vel);
					}
				}
				else
				{
					pos[0] = candidatePos[0];
					pos[1] = candidatePos[1];
					vel[0] = 0;
					vel[1] = 0;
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
		// With no contact the full step is taken; in the straight case the unit then stops.
		pos[0] += ((heading[0] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[0] * stepLen >> 16):(int)((long)heading[0] * stepLen >> 16);
		pos[1] += ((heading[1] ^ stepLen) & 0x8000000) != 0 ? -(int)((long)-heading[1] * stepLen >> 16):(int)((long)heading[1] * stepLen >> 16);
		if (result == -2)
		{
			vel[0] = 0;
			vel[1] = 0;
		}
		trialTime += stepTime;
		return result;
	}


/**
 * Sound 3 above half of maxSpeed, else 2. Lowering z below BALL_RADIUS takes the unit out of unit
 * collisions, and stepPhysics then sinks it at the downward speed until markPotted.
 */
private static void dropIntoPocket(int idx)
	{
		if (Vec.length(velocities[idx]) > ForceField.maxSpeed / 2)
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
		positions[idx][2] = PoolTable.BALL_RADIUS - 4096;
		if (idx > 0)
		collidedMask |= 1 << idx;
	}


/**
 * Sweeps a disc from from to to and returns the nearest unit it would touch, or -1; on a hit, to
 * is overwritten with the contact point. Only active surface units other than fromIndex, not in
 * contact with it and inside the swept box grown by BALL_DIAMETER, are tested.
 */
public final int nearestUnit(int[] from, int[] to, int fromIndex)
	{
		int best = -1;
		int firstCandidate = 1;
		int minX = (from[0] < to[0] ? from[0]:to[0]) - PoolTable.BALL_DIAMETER;
		int minY = (from[1] < to[1] ? from[1]:to[1]) - PoolTable.BALL_DIAMETER;
		int maxX = (from[0] > to[0] ? from[0]:to[0]) + PoolTable.BALL_DIAMETER;
		int maxY = (from[1] > to[1] ? from[1]:to[1]) + PoolTable.BALL_DIAMETER;
		int bestDist;
		// The starting limit is the squared step length, so only contacts within the step count;
		// for boxes of 128.0 or more the limit is Integer.MAX_VALUE, since those squares would
		// overflow an int.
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
			if (idx != fromIndex && (activeMask & (1 << idx)) != 0 && pos[2] == PoolTable.BALL_RADIUS
					&& (contactMasks[idx] & (1 << fromIndex)) == 0 && pos[0] > minX && pos[0] < maxX && pos[1] > minY && pos[1] < maxY)
			{
				// The sweep direction is built only once a candidate is found, which saves a
				// normalisation when there is none.
				if (firstCandidate != 0)
				{
					sweepDir[0] = to[0] - from[0];
					sweepDir[1] = to[1] - from[1];
					Vec.normalizeCopy(sweepDir, sweepDir);
					firstCandidate = 0;
				}
				if (lineTouches(hitPos, from, sweepDir, pos))
				{
					int dxSq = (int) ((long) (from[0] - hitPos[0]) * (long) (from[0] - hitPos[0]) >> 16);
					int dySq = (int) ((long) (from[1] - hitPos[1]) * (long) (from[1] - hitPos[1]) >> 16);
					int distSq = dxSq + dySq;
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
 * Spreads the impact carried by target to the units it was already touching. The source pair is
 * cleared first, so the striker is not counted. Neighbours still within contactRadius and lying
 * ahead of target's motion (positive dot) share the impact by that dot; the others are dropped
 * from the lists.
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
					pendingContacts[target] &= ~(1 << other);
					pendingContacts[other] &= ~(1 << target);
				}
			}
		}

		if (hits > 0)
		{
			// One neighbour takes the whole velocity in a direct resolvePair.
			if (hits == 1)
			{
				for (int other = 0; other < unitCount; ++other)
				{
					if ((hitMask & (1 << other)) != 0)
					{
						ForceField.resolvePair(velocities[target], velocities[other], positions[target], positions[other], spins[target][1]);
						pendingContacts[target] &= ~(1 << other);
						pendingContacts[other] &= ~(1 << target);
					}
				}
				return;
			}
			// With several, inverse is 1.0 / total in 16.16: total 1.5 (98304) gives 4294967296 /
			// 98304 = 43690. Each neighbour is resolved against a copy of the scaled velocity, and
			// the change in that copy is added to target.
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
					ForceField.resolvePair(shareVec, velocities[other], positions[target], positions[other], spins[target][1]);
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
 * Resolves a hit of striker against struck, then scales every velocity axis of striker by the
 * restitution. Afterwards the two are marked as in contact, so nearestUnit ignores the pair until
 * pruneContacts separates them.
 */
public final void bounceApart(int striker, int struck)
	{
		// resolvePair changes both velocities; only the striker then loses energy to restitution.
		ForceField.resolvePair(velocities[striker], velocities[struck], positions[striker], positions[struck], spins[striker][1]);
		velocities[striker][0] = ((velocities[striker][0] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[striker][0] * ForceField.restitution >> 16):
			(int)((long)velocities[striker][0] * ForceField.restitution >> 16);
		velocities[striker][1] = ((velocities[striker][1] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[striker][1] * ForceField.restitution >> 16):
			(int)((long)velocities[striker][1] * ForceField.restitution >> 16);
		velocities[striker][2] = ((velocities[striker][2] ^ ForceField.restitution) & 0x8000000) != 0 ? -(int)((long)-velocities[striker][2] * ForceField.restitution >> 16):
			(int)((long)velocities[striker][2] * ForceField.restitution >> 16);
		// The impact is passed along the chain only when struck already had touching neighbours.
		if (pendingContacts[struck] != 0)
		{
			try
			{
				mergeContacts(striker, struck);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		ForceField.passSideSpin(spins[striker], spins[struck]);
		contactMasks[striker] |= 1 << struck;
		contactMasks[struck] |= 1 << striker;
		// Both units leave the locked state, so the next friction step re-evaluates them.
		spinLockedMask &= ~(1 << struck | 1 << striker);
	}


public final void advanceTime()
{
	int step = Application.frameDelta;
	if (mode == 7 && GameSession.shotPending)
	{
		// While a shot replays in mode 7, time runs speedScale times faster.
		step = ((step ^ speedScale) & 0x8000000) != 0 ? -(int)((long)-step * speedScale >> 16):(int)((long)step * speedScale >> 16);
	}
	// Each frame adds at most 0.1 (6553) and sub-steps are 0.05 (3276): a frame of 0.1 runs two
	// sub-steps and carries 1 over, so a long stall cannot queue a burst of steps.
	timeAccum += step < 6553 ? step:6553;
	// runs the simulation in fixed sub-steps
	while (timeAccum > 3276)
	{
		simulatedTotal += 3276;
		boolean moved = stepPhysics(3276);
		GameApp.gameSession.updateOrientations(3276);
		timeAccum -= 3276;
		if (moved)
			GameSession.dirty = true;
	}
	// The turn resolves only after every unit has come to rest. undoTrialMoves runs first, so any
	// probe positions are restored before scoring.
	if (movingMask == 0)
	{
		undoTrialMoves();
		if (mode == 7)
		{
			// In mode 7 the turn is played only in playMode 5 or when no stored snapshot is left
			// to replay.
			if (playMode == 5 || !GameSession.playNextSnapshot())
			{
				playTurn();
				// A pending shot ends the turn here and resets shotCount, so the shot that follows
				// starts a fresh count.
				if (GameSession.shotPending)
				{
					GameSession.shotPending = false;
					shotCount = 0;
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


/**
 * Box test first, then the exact distance against contactRadius; the result does not depend on
 * argument order.
 */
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



/**
 * Lists are cleared for every index below unitCount and filled only for active units, so inactive
 * units end with empty lists.
 */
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
 * Up to 100 passes push outPos away from every active unit closer than BALL_DIAMETER, until a pass
 * moves nothing. Each push sets the distance to BALL_DIAMETER + 0.5: len becomes len -
 * BALL_DIAMETER - 0.5, and moving by -len along the unit direction adds exactly that gap.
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
				sepVec[0] = outPos[0] - positions[other][0];
				sepVec[1] = outPos[1] - positions[other][1];
				// Centres within 16 raw units of each other get a random direction, since their
				// difference gives no usable one.
				if (sepVec[0] > -16 && sepVec[0] < 16 && sepVec[1] > -16 && sepVec[1] < 16)
				{
					sepVec[0] = randomInRange(-65536, 65536);
					sepVec[1] = randomInRange(-65536, 65536);
				}
				if ((sepVec[0] < 0 ? -sepVec[0]:sepVec[0]) < PoolTable.BALL_DIAMETER && (sepVec[1] < 0 ? -sepVec[1]:sepVec[1]) < PoolTable.BALL_DIAMETER)
				{
					int len;
					if ((len = Vec.normalizeCopy(sepVec, sepVec)) < PoolTable.BALL_DIAMETER)
					{
						len -= PoolTable.BALL_DIAMETER + 32768;
						outPos[0] += ((sepVec[0] ^ -len) & 0x8000000) != 0 ? -(int)((long)-sepVec[0] * -len >> 16):(int)((long)sepVec[0] * -len >> 16);
						outPos[1] += ((sepVec[1] ^ -len) & 0x8000000) != 0 ? -(int)((long)-sepVec[1] * -len >> 16):(int)((long)sepVec[1] * -len >> 16);
						moved = true;
					}
				}
			}
		}
	} while (moved && --tries > 0);
}


/**
 * Pushes apart every active pair that overlaps by more than 0.03125 (BALL_DIAMETER - 2048). Each unit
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
						sepVec[0] = posA[0] - posB[0];
						sepVec[1] = posA[1] - posB[1];
						int dist;
						if ((dist = Vec.normalizeCopy(sepVec, sepVec)) < overlapLimit)
						{
							// half is negative for an overlap, so posA moves away from posB and
							// posB the other way; a distance of BALL_DIAMETER - 1.0 gives half
							// -0.5.
							int half = (dist - PoolTable.BALL_DIAMETER) / 2;
							oldPos[0] = posA[0];
							oldPos[1] = posA[1];
							posA[0] += ((sepVec[0] ^ -half) & 0x8000000) != 0 ? -(int)((long)-sepVec[0] * -half >> 16):(int)((long)sepVec[0] * -half >> 16);
							posA[1] += ((sepVec[1] ^ -half) & 0x8000000) != 0 ? -(int)((long)-sepVec[1] * -half >> 16):(int)((long)sepVec[1] * -half >> 16);
							PoolTable.resolveCushionBounce(posA, cushionNormal, oldPos, posA);
							oldPos[0] = posB[0];
							oldPos[1] = posB[1];
							posB[0] += ((sepVec[0] ^ half) & 0x8000000) != 0 ? -(int)((long)-sepVec[0] * half >> 16):(int)((long)sepVec[0] * half >> 16);
							posB[1] += ((sepVec[1] ^ half) & 0x8000000) != 0 ? -(int)((long)-sepVec[1] * half >> 16):(int)((long)sepVec[1] * half >> 16);
							PoolTable.resolveCushionBounce(posB, cushionNormal, oldPos, posB);
							// A pair already marked in contact bounces again only when one unit
							// moves at 1024 (1/64) or faster and the two head toward each other;
							// the direction of the slower unit is replaced by the line toward the
							// other unit.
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
								// A new overlap is resolved with the faster unit as striker.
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
 * Drops contacts with units that are gone, or farther than contactDropRadius, or at rest alongside a
 * resting idx. The box test comes first, so the square root runs only near the edge of the radius.
 */
public final void pruneContacts(int unitIdx)
{
	// Below 16 on both axes counts as at rest, the same limit stepPhysics uses.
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
				if (absX <= contactDropRadius && absY <= contactDropRadius)
				{
					sepVec[0] = pos[0] - otherPos[0];
					sepVec[1] = pos[1] - otherPos[1];
					if (resting != 0 && velocities[other][0] > -16 && velocities[other][0] < 16 && velocities[other][1] > -16 && velocities[other][1] < 16)
					contactMasks[unitIdx] &= ~(1 << other);
					else if (Vec.normalizeCopy(sepVec, sepVec) > contactDropRadius)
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
 * or inside the radius of one of the six POCKET_CIRCLES.
 */
public final boolean isOutOfBounds(int unitIdx)
	{
		int[] pos = positions[unitIdx];
		int absX = pos[0] < 0 ? -pos[0]:pos[0];
		int absY = pos[1] < 0 ? -pos[1]:pos[1];
		if (absX > PoolTable.HALF_OUTER_WIDTH - PoolTable.BALL_RADIUS - PoolTable.EDGE_INSET || absY > PoolTable.HALF_OUTER_LENGTH - PoolTable.BALL_RADIUS - PoolTable.EDGE_INSET)
		{
			if (absX > PoolTable.HALF_OUTER_WIDTH || absY > PoolTable.HALF_OUTER_LENGTH)
				return true;

			for (int pocket = 0; pocket < 6; ++pocket)
			{
				pocketVec[0] = PoolTable.POCKET_CIRCLES[pocket][0] - pos[0];
				pocketVec[1] = PoolTable.POCKET_CIRCLES[pocket][1] - pos[1];
				int radius = PoolTable.POCKET_CIRCLES[pocket][2];
				if (Vec.normalizeCopy(pocketVec, pocketVec) < radius)
					return true;
			}
		}
		return false;
	}


/**
 * With no spot within 256.0, the position is clamped to the outer rectangle. Otherwise the unit is
 * pulled toward the nearest spot until it lies inside the spot radius less BALL_RADIUS.
 */
public final void clampToBoard(int unitIdx)
{
	int pocket = -1;
	int len = 0x1000000;
	int[] pos = positions[unitIdx];
	for (int i = 0; i < 6; ++i)
	{
		pocketVec[0] = PoolTable.POCKET_CIRCLES[i][0] - pos[0];
		pocketVec[1] = PoolTable.POCKET_CIRCLES[i][1] - pos[1];
		int dx = pocketVec[0] < 0 ? -pocketVec[0]:pocketVec[0];
		int dy = pocketVec[1] < 0 ? -pocketVec[1]:pocketVec[1];
		int dr;
		if (dx < len && dy < len && (dr = Vec.normalizeCopy(pocketVec, pocketVec)) < len)
		{
			len = dr;
			pocket = i;
		}
	}
	if (pocket == -1)
	{
		pos[0] = pos[0] < -PoolTable.HALF_OUTER_WIDTH ? -PoolTable.HALF_OUTER_WIDTH:pos[0] > PoolTable.HALF_OUTER_WIDTH ? PoolTable.HALF_OUTER_WIDTH:pos[0];
		pos[1] = pos[1] < -PoolTable.HALF_OUTER_LENGTH ? -PoolTable.HALF_OUTER_LENGTH:pos[1] > PoolTable.HALF_OUTER_LENGTH ? PoolTable.HALF_OUTER_LENGTH:pos[1];
		return;
	}
	int radius = PoolTable.POCKET_CIRCLES[pocket][2];
	pocketVec[0] = PoolTable.POCKET_CIRCLES[pocket][0] - pos[0];
	pocketVec[1] = PoolTable.POCKET_CIRCLES[pocket][1] - pos[1];
	int dr;
	// The pull distance is dr - (radius - BALL_RADIUS): with the spot 10.0 away and radius -
	// BALL_RADIUS at 6.0, the unit moves 4.0 toward it.
	if ((dr = Vec.normalizeCopy(pocketVec, pocketVec)) > radius - PoolTable.BALL_RADIUS)
	{
		dr = dr - radius + PoolTable.BALL_RADIUS;
		pos[0] += ((pocketVec[0] ^ dr) & 0x8000000) != 0 ? -(int)((long)-pocketVec[0] * dr >> 16):(int)((long)pocketVec[0] * dr >> 16);
		pos[1] += ((pocketVec[1] ^ dr) & 0x8000000) != 0 ? -(int)((long)-pocketVec[1] * dr >> 16):(int)((long)pocketVec[1] * dr >> 16);
	}
}


/**
 * Inside the outer box, a surface unit within a spot radius plus 0.5 is drawn toward that spot,
 * and one deep enough in is dropped. A unit already below the surface just loses its horizontal
 * velocity. Outside the box, a surface unit is dropped and clamped.
 */
public final void handlePockets(int idx, int dt)
{
	int[] pos = positions[idx];
	int[] vel = velocities[idx];
	if ((pos[0] < 0 ? -pos[0]:pos[0]) <= PoolTable.HALF_OUTER_WIDTH && (pos[1] < 0 ? -pos[1]:pos[1]) <= PoolTable.HALF_OUTER_LENGTH)
	{
		for (int pocket = 0; pocket < 6; ++pocket)
		{
			pocketVec[0] = PoolTable.POCKET_CIRCLES[pocket][0] - pos[0];
			pocketVec[1] = PoolTable.POCKET_CIRCLES[pocket][1] - pos[1];
			// reach adds 0.5 to each POCKET_CIRCLES radius; a surface unit within reach -
			// BALL_RADIUS drops, and one in the outer band is pulled by pocketPull times dt.
			int reach = PoolTable.POCKET_CIRCLES[pocket][2] + 32768;
			int dx = pocketVec[0] < 0 ? -pocketVec[0]:pocketVec[0];
			int dy = pocketVec[1] < 0 ? -pocketVec[1]:pocketVec[1];
			int dr;
			if (dx < reach && dy < reach && (dr = Vec.normalizeCopy(pocketVec, pocketVec)) < reach)
			{
				if (positions[idx][2] == PoolTable.BALL_RADIUS)
				{
					if (dr < reach - PoolTable.BALL_RADIUS)
					{
						dropIntoPocket(idx);
					}
					else
					{
						int pull = ((ForceField.pocketPull ^ dt) & 0x8000000) != 0 ? -(int)((long)-ForceField.pocketPull * dt >> 16):(int)((long)ForceField.pocketPull * dt >> 16);
						vel[0] += ((pocketVec[0] ^ pull) & 0x8000000) != 0 ? -(int)((long)-pocketVec[0] * pull >> 16):(int)((long)pocketVec[0] * pull >> 16);
						vel[1] += ((pocketVec[1] ^ pull) & 0x8000000) != 0 ? -(int)((long)-pocketVec[1] * pull >> 16):(int)((long)pocketVec[1] * pull >> 16);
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
	if (pos[2] == PoolTable.BALL_RADIUS)
	{
		dropIntoPocket(idx);
		clampToBoard(idx);
		return;
	}
	velocities[idx][0] = 0;
	velocities[idx][1] = 0;
}

public final boolean stepPhysics(int dt) {
	// movingMask is rebuilt in each call; units at rest in this call leave their bit clear.
	movingMask = 0;
	boolean unitHit = false;
	boolean cushionHit = false;

	++iterations;

    for (int unitIdx = 0; unitIdx < unitCount; ++unitIdx) {
        if ((activeMask & 1 << unitIdx) != 0) {
            int[] pos = positions[unitIdx];
            int[] vel = velocities[unitIdx];
            int[] spin = spins[unitIdx];
            // Below 16 (about 0.00024 in 16.16) on every velocity axis and on spin[1], the unit
            // counts as at rest. Its side spin and spin direction are cleared so it cannot start
            // moving again on its own.
            if(vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16 && spin[1] > -16 && spin[1] < 16) {
               spin[0] = 0;
               spinDirs[unitIdx][0] = 0;
               spinDirs[unitIdx][1] = 0;
            } else {
               movingMask |= 1 << unitIdx;
               // Friction acts only on units at surface height; falling units keep their velocity.
               if(pos[2] == PoolTable.BALL_RADIUS) {
                  boolean latched = (spinLockedMask & 1 << unitIdx) != 0;
                  if(ForceField.applyFriction(dt, vel, spin, spinDirs[unitIdx], latched)) {
                     spinLockedMask |= 1 << unitIdx;
                  } else {
                     spinLockedMask &= ~(1 << unitIdx);
                  }
               }

               // oldPos keeps the start of the sub-step for the swept unit test and the cushion
               // test.
               oldPos[0] = pos[0];
               oldPos[1] = pos[1];
               pos[0] += ((vel[0] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[0] * dt >> 16) : (int)((long)vel[0] * dt >> 16);
               pos[1] += ((vel[1] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[1] * dt >> 16) : (int)((long)vel[1] * dt >> 16);
               pos[2] += ((vel[2] ^ dt) & 0x8000000) != 0 ? -(int)((long)-vel[2] * dt >> 16) : (int)((long)vel[2] * dt >> 16);
               // Once a unit has dropped more than pottedDepth below the surface, it is removed from
               // activeMask through markPotted and stops at once.
               if(pos[2] < -pottedDepth) {
                  markPotted(unitIdx);
                  vel[2] = 0;
                  vel[1] = 0;
                  vel[0] = 0;
                  movingMask &= ~(1 << unitIdx);
               } else {
                  int other;
                  // Only units on the surface (z == BALL_RADIUS) test for unit collisions. The
                  // sweep runs from oldPos to pos, so a fast unit cannot pass through another
                  // within one sub-step.
                  if(positions[unitIdx][2] == PoolTable.BALL_RADIUS && (other = nearestUnit(oldPos, pos, unitIdx)) != -1) {
                     unitHit = true;
                     Vec.length(vel);
                     bounceApart(unitIdx, other);
                     // The first unit struck by unit 0 becomes firstHitUnit. It is set to moving at
                     // once so that it is stepped in this same pass if its index is higher.
                     if(unitIdx == 0 && firstHitUnit == 0) {
                        firstHitUnit = other;
                        lastHitUnit = other;
                        movingMask |= 1 << firstHitUnit;
                        GameSession.armRetarget();
                     } else if(unitIdx == lastHitUnit) {
                        lastHitUnit = other;
                        GameSession.armRetarget();
                     }

                     if(unitIdx != 0 && other != 0) {
                        linkMask |= 1 << unitIdx;
                        linkMask |= 1 << other;
                     }
                  }

                  // The cushion test follows the unit test: a bounce reflects pos from oldPos, and
                  // once the shot has made its first contact it also marks the unit in
                  // boundaryMask and collidedMask.
                  if(((pos[0] < 0?-pos[0]:pos[0]) >= PoolTable.CUSHION_X || (pos[1] < 0?-pos[1]:pos[1]) >= PoolTable.CUSHION_Y) && PoolTable.resolveCushionBounce(pos, cushionNormal, oldPos, pos) != -1) {
                     if(firstHitUnit > 0) {
                        boundaryMask |= 1 << unitIdx;
                        collidedMask |= 1 << unitIdx;
                        if(firstCushionSide == -1) {
                           firstCushionSide = PoolTable.nearestCushionSide(pos);
                        }
                     }

                     spin[0] = ForceField.cushionRebound(spin[0], vel, cushionNormal);
                     spinLockedMask |= 1 << unitIdx;
                     cushionHit = true;
                  }

                  // A unit still at or beyond the cushion line after any bounce is checked against
                  // the pockets.
                  if((pos[0] < 0?-pos[0]:pos[0]) >= PoolTable.CUSHION_X || (pos[1] < 0?-pos[1]:pos[1]) >= PoolTable.CUSHION_Y) {
                     handlePockets(unitIdx, dt);
                  }
               }
            }

            // Contact lists are pruned in every sub-step for any unit that has one, moving or not.
            if(contactMasks[unitIdx] != 0) {
               pruneContacts(unitIdx);
            }
         }
      }

	// Overlaps are settled only after every unit has moved, so they are pushed apart from their
	// final sub-step positions.
	accumulatedMask |= movingMask;
	resolveContacts();
	if(unitHit)
		AudioPlayer.play(1, 0, false, 3);
	// The result tells advanceTime whether to mark the session dirty; a step with neither kind of
	// hit returns false.
	if (!unitHit && !cushionHit)
		return false;
	return true;
}


/**
 * Score = 3 times speed over maxSpeed, plus 5.0 for lastHitUnit, plus 6.0 when the path reaches a
 * pocket within 5.0.
 */
private int scoreUnit(int idx)
	{
		int speed = Vec.length(velocities[idx]);
		int ratio = (int)(((long)speed << 16) / ForceField.maxSpeed);
		// Example: half of maxSpeed gives 1.5; as lastHitUnit with a pocket ahead, the unit gains
		// 5.0 and 6.0 for 12.5 in all.
		int score = 0 + (((ratio ^ 0x30000) & 0x8000000) != 0 ? -(int)(-ratio * 196608L >> 16) : (int)(ratio * 196608L >> 16));
		if (idx == lastHitUnit)
			score += 327680;
		if (pocketAhead(idx, 327680) != -1)
			score += 393216;
		return score;
	}



/**
 * The start score lies below any unit score, so the first moving unit is always taken; ties keep
 * the lower index, since only a strictly higher score replaces it.
 */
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
 * Casts the velocity of the unit over `reach` against the four cushionLines edges. The closest
 * crossing counts only when it lies within 12.0 of its POCKET_MOUTHS point.
 */
public static final int pocketAhead(int idx, int reach)
	{
		probeVec[0] = velocities[idx][0];
		probeVec[1] = velocities[idx][1];
		probeVec[2] = 0;
		int[] pos = positions[idx];

		probePos[0] = pos[0] + (((probeVec[0] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[0] * reach >> 16):(int)((long)probeVec[0] * reach >> 16));
		probePos[1] = pos[1] + (((probeVec[1] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[1] * reach >> 16):(int)((long)probeVec[1] * reach >> 16));
		probePos[2] = pos[2] + (((probeVec[2] ^ reach) & 0x8000000) != 0 ? -(int)((long)-probeVec[2] * reach >> 16):(int)((long)probeVec[2] * reach >> 16));
		int speed = Vec.normalizeCopy(probeVec, probeVec);
		// travel is the distance covered in reach at the current speed, and crossings farther than
		// that are ignored; distances use the larger of |dx| and |dy|.
		int travel = ((speed ^ reach) & 0x8000000) != 0 ? -(int)((long)-speed * reach >> 16):(int)((long)speed * reach >> 16);
		int found = 0;
		int bestDist = travel;
		for (int side = 0; side < 4; ++side)
		{
			if (!(PoolTable.intersectSegments(tmpVec, pos, probeVec, cushionLines[side][0], cushionLines[side][1])))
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
 * Initial buffer size in bytes at 4 per int; for 22 units that is (2 + 44 + 5 + 5) * 4 = 224.
 */
public final int snapshotSize()
	{
		int size = 2 + 2 * unitCount + 5 + 5;
		size *= 4;
		return size;
	}


/**
 * The order is positions, flags, trailer; readState reads in the same order, so the two sides must
 * change together.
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


	/**
	 * Marks the session dirty even when a read failed, since each reader catches its own
	 * exceptions.
	 */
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
	 * undoTrialMoves runs first, so saved probe positions cannot later overwrite the loaded ones.
	 * unitCount and activeMask come before the positions, and recomputeMasks adds the active reds
	 * to redMask. A failed read stops where it is and keeps the fields read so far.
	 */
	public final void readPositions(DataInputStream in)
	{
		try
		{
			undoTrialMoves();
			unitCount = in.readInt();
			activeMask = in.readInt();
			recomputeMasks();
			for (int idx = 0; idx < unitCount; ++idx)
			{
				positions[idx][0] = in.readInt();
				positions[idx][1] = in.readInt();
				positions[idx][2] = PoolTable.BALL_RADIUS;
			}
			// aiBoard gets the loaded table, with activeMask passed as both masks.
			aiBoard.copyPositions(positions, activeMask, activeMask);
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
			// Reads the side, both scores, the called unit, rackOption and the flags in the order
			// writeFlags writes them.
			sideToMove = in.readInt();
			scores[0] = in.readInt();
			scores[1] = in.readInt();
			calledUnit = in.readInt();
			GameSession.rackOption = in.readInt();
			flags = in.readInt();
			onColour = (flags & 1) != 0;
			extraFlag = (flags & 2) != 0;
			bonusOn = (flags & 4) != 0;
			freeBall = (flags & 16) != 0;
			ballInHand = (flags & 32) != 0;
			firstVisit = (flags & 64) != 0;
			// In playMode 2 the ballInHand and freeBall flags are never restored from a snapshot.
			if (playMode == 2)
			{
				ballInHand = false;
				freeBall = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Texts are rebuilt even when the read failed.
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
		out.writeInt(calledUnit);
		out.writeInt(GameSession.rackOption);
		// Bit 1 is onColour, 2 is extraFlag, 4 is bonusOn, 16 is freeBall, 32 is
		// ballInHand and 64 is firstVisit. readFlags decodes the same bits.
		if (onColour)
		flags = 1;
		if (extraFlag)
		flags |= 2;
		if (bonusOn)
		flags |= 4;
		if (freeBall)
		flags |= 16;
		if (ballInHand)
		flags |= 32;
		if (firstVisit)
		flags |= 64;
		out.writeInt(flags);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}



/**
 * Layout: unitCount, activeMask, then x and y for each index below unitCount; z is not stored, and
 * readPositions puts every unit back at surface height.
 */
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




/**
 * Reads the five shot values in the order writeTrailer writes them: direction x and y, side spin,
 * top spin, power.
 */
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
