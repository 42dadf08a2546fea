package unnamed;

public final class GameSession extends Screen implements Listener{
    public static Game gameState2;

	public static int zoom = 64;

	public static int aimX = 0;

	public static int aimY = 0;
	public static int cameraScale = 0x8000; // 0.5




	private static Sprite[] arrowSprites = new Sprite[2];
	public static MenuItem buttonHelp;

	public final static int MAX_ANGLE;

    private static int[] cushionSteps;
	public static int[] anchor;
	public static int[] vecA;
	public static int[] vecB;

	public static int[] startPoint;
	public static int[] endPoint;
	public static int[] targetC;



	private static int[] savedOrigin;
	private static int[] savedDirection;
	private static int cueTarget;
	public static boolean cueMoved;

    public static final int[] stepTable;
	public static final int[] distanceTable;
    private static final int[] minTable;

	private static final int[] maxTable;

	public static int[] cameraVector;

	/**
	 * Computes the preview positions of the cue ball and of the first ball it
	 * hits, then restores the simulated state.
	 */
	public static final void updatePosition() {
		cameraVector[0] = -Bits.sin(zoom << 8);
		cameraVector[1] = Bits.sin((zoom << 8) + 4194304);
		// The preview moves the cue ball, so its position and velocity are kept here and written
		// back at the end.
		savedOrigin[0] = Game.positions[0][0];
		savedOrigin[1] = Game.positions[0][1];
		savedDirection[0] = Game.velocities[0][0];
		savedDirection[1] = Game.velocities[0][1];

		gameState2.setDirection(cameraVector);
		// State is saved after the direction is set and before applyShot, so restoreState undoes
		// every preview step.
		gameState2.saveState();

		boolean skipPreview = Screen.isActive(15);

		if (!skipPreview)
			cueMoved = true;

		gameState2.applyShot(cameraVector, cameraScale, aimX, aimY);

		// Index of the ball reported by the first simulation step.
		int bestIndex = gameState2.stepBall(0, skipPreview);

		// Remember the cue ball position before stepping the preview.
		int idx = 0;
		anchor[0] = Game.positions[0][0];
		anchor[1] = Game.positions[0][1];

		if (!skipPreview) {
			int level = Game.difficulty;
			// level indexes all four tables, so each needs an entry for every difficulty value.
			if (Game.playMode == 2 || Hud.state == 2)
				level = 0;
			int stepLimit = stepTable[level];

			// Hitting the target halves the preview length.
			if (Game.hitTarget) stepLimit >>= 1;
			// Step the cue ball while the simulation reports -3 and store the
			// limited preview points into vecA and vecB.
			int cueIdx;
			while ((cueIdx = gameState2.stepBall(0, false)) == -3);

			vecA[0] = Game.positions[0][0] - anchor[0];
			vecA[1] = Game.positions[0][1] - anchor[1];
			int lenA;
			// A first run longer than stepLimit is cut at that length and both preview points
			// coincide; otherwise vecA is where the ball stopped and vecB follows the next run.
			if ((lenA = Vec.length(vecA)) > stepLimit) {
				Vec.normalize(vecA, vecA);
				// Scales the unit vector by stepLimit in 16.16 fixed point and adds it to anchor;
				// a component of 0x8000 (0.5) with stepLimit 0x40000 (4.0) adds 0x20000 (2.0). The
				// long product keeps the multiply from overflowing int before the shift.
				vecA[0] = anchor[0] + (((vecA[0] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -vecA[0] * stepLimit >> 16) : (int)((long)vecA[0] * stepLimit >> 16));
				vecA[1] = anchor[1] + (((vecA[1] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -vecA[1] * stepLimit >> 16) : (int)((long)vecA[1] * stepLimit >> 16));
				Geometry.clamp(vecA);
				vecB[0] = vecA[0];
				vecB[1] = vecA[1];
			} else {
				// The cue ball's stop supplies a hit ball only when the first step reported none.
				if (cueIdx != -1 && bestIndex == -1)
					bestIndex = cueIdx;
				vecA[0] = Game.positions[0][0];
				vecA[1] = Game.positions[0][1];
				int rawB;
				while ((rawB = gameState2.stepBall(0, true)) == -3);
				vecB[0] = Game.positions[0][0] - vecA[0];
				vecB[1] = Game.positions[0][1] - vecA[1];
				int lenB;
				if ((lenB = Vec.length(vecB)) < stepLimit / 2) {
					vecB[0] = Game.positions[0][0];
					vecB[1] = Game.positions[0][1];
				} else {
					Vec.normalize(vecB, vecB);
					vecB[0] = vecA[0] + (((vecB[0] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -vecB[0] * stepLimit >> 16) : (int)((long)vecB[0] * stepLimit >> 16));
					vecB[1] = vecA[1] + (((vecB[1] ^ stepLimit) & 0x8000000) != 0 ? -(int)((long) -vecB[1] * stepLimit >> 16) : (int)((long)vecB[1] * stepLimit >> 16));
					Geometry.clamp(vecB);
				}
			}

			// Do the same for the hit ball, starting at startPoint and storing
			// the preview points into endPoint and targetC.
			if (bestIndex > 0) {
				// Index 0 is the cue ball, so only another struck ball gets its own preview.
				startPoint[0] = Game.positions[bestIndex][0];
				startPoint[1] = Game.positions[bestIndex][1];
				int dist = Bits.sqrt(((int)((long)(savedOrigin[0] - startPoint[0]) * (savedOrigin[0] - startPoint[0]) >> 16) + (int)((long)(savedOrigin[1] - startPoint[1]) * (savedOrigin[1] - startPoint[1]) >> 16)));
				int raw;
				// limit is distanceTable[level] minus dist, clamped between minTable and maxTable;
				// with 10, 2 and 6, a dist of 3 gives 6 and a dist of 9 gives 2.
				int limit = (raw = distanceTable[level] - dist) < minTable[level] ? minTable[level]
						: raw > maxTable[level] ? maxTable[level] : raw;

				if (Game.hitTarget) limit >>= 1;
				int lenC;
				while ((lenC = gameState2.stepBall(bestIndex, false)) == -3);
				endPoint[0] = Game.positions[bestIndex][0] - startPoint[0];
				endPoint[1] = Game.positions[bestIndex][1] - startPoint[1];
				int lenD;
				if ((lenD = Vec.length(endPoint)) > limit) {
					Vec.normalize(endPoint, endPoint);
					endPoint[0] = startPoint[0] + (((endPoint[0] ^ limit) & 0x8000000) != 0 ? -(int)((long) -endPoint[0] * limit >> 16) : (int)((long)endPoint[0] * limit >> 16));
					endPoint[1] = startPoint[1] + (((endPoint[1] ^ limit) & 0x8000000) != 0 ? -(int)((long) -endPoint[1] * limit >> 16) : (int)((long)endPoint[1] * limit >> 16));
					Geometry.clamp(endPoint);
					targetC[0] = endPoint[0];
					targetC[1] = endPoint[1];
				} else {
					endPoint[0] = Game.positions[bestIndex][0];
					endPoint[1] = Game.positions[bestIndex][1];
					int rawC;
					while ((rawC = gameState2.stepBall(bestIndex, true)) == -3);
					targetC[0] = Game.positions[bestIndex][0] - endPoint[0];
					targetC[1] = Game.positions[bestIndex][1] - endPoint[1];
					int lenE;
					if ((lenE = Vec.length(targetC)) < limit / 2) {
						targetC[0] = Game.positions[bestIndex][0];
						targetC[1] = Game.positions[bestIndex][1];
					} else {
						Vec.normalize(targetC, targetC);
						targetC[0] = endPoint[0] + (((targetC[0] ^ limit) & 0x8000000) != 0 ? -(int)((long) -targetC[0] * limit >> 16) : (int)((long)targetC[0] * limit >> 16));
						targetC[1] = endPoint[1] + (((targetC[1] ^ limit) & 0x8000000) != 0 ? -(int)((long) -targetC[1] * limit >> 16) : (int)((long)targetC[1] * limit >> 16));
						Geometry.clamp(targetC);
					}
				}
				// The struck ball goes back to where it was before its preview steps.
				Game.positions[bestIndex][0] = startPoint[0];
				Game.positions[bestIndex][1] = startPoint[1];
			}
		} else {
			// With the preview skipped, every point collapses onto the current positions.
			if (bestIndex > 0) {
				startPoint[0] = Game.positions[bestIndex][0];
				startPoint[1] = Game.positions[bestIndex][1];
				endPoint[0] = Game.positions[bestIndex][0];
				endPoint[1] = Game.positions[bestIndex][1];
				targetC[0] = Game.positions[bestIndex][0];
				targetC[1] = Game.positions[bestIndex][1];
			}

			vecA[0] = anchor[0];
			vecA[1] = anchor[1];
			vecB[0] = anchor[0];
			vecB[1] = anchor[1];
		}

		// Reset the simulated state and put back the cue ball position
		// saved at the start.
		gameState2.restoreState();
		Game.positions[0][0] = savedOrigin[0];
		Game.positions[0][1] = savedOrigin[1];

		// Restore the velocity of the cue ball as well.
		Game.velocities[0][0] = savedDirection[0];
		Game.velocities[0][1] = savedDirection[1];

		// Store the index of the ball found by the preview.
		cueTarget = bestIndex;
	}

	/**
	 * Indices 0 to 6 have their own value; any other index gets the default.
	 */
	public final int getColor(int i) {
		switch (i) {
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

	public final int getShade(int i) {
		switch (i) {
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
}
