package unnamed;

public final class GameSession extends Screen implements Listener
{
	public static ImageBundle fontMedium;
	public static Font gameState;

	public static int aimDirection;
	public static int aimMode;

    public static int screenWidth;
    public static int screenHeight;

	public static String[][] slotNames;
	public static String[][] imageNames;

	private int idleTimer = 0;

	private static int[] aimStepsNeg;
	private static int[] aimStepsPos;
	private static int[][] modelMatrix;
	private static int[][] cameraMatrix;
	private static int[][] carPoints;

	public static int[][] slotValues;

	public static int[][] slotX;
	public static int[][] slotY;
	public static int MAX_ANGLE;

	public static int baseY;
	public static int activeSet;
	/** Per cushion set and slot: three axis rows followed by the position row. */
	public static int[][][][] slotFrames;

	public static int[] frameMap;
	public static int[] scaleSmall;
	public static int[] scaleLarge;
	public static int[] scaleMedium;

	private static int currentPose;

	private static int[] cushionSteps;
	private static int[] steerForceOld;
	private static int[] tempVector;
	private static int[] diffVector;
	private static int[] candidatePoint;

	/** Default aim point. */
	public static int[] anchor;

    /** The starting and end points of aiming direction. */
    public static int[] startPoint;
    public static int[] endPoint;

	private static int cueTarget;

	/** Reference direction the aim is compared against. */
	public static int[] cameraVector;

	/** 16.16 fixed-point product. */
	private static int scale(int a, int b)
	{
		// The product is taken in long so the 32x32-bit multiply cannot overflow before the shift,
		// e.g. scale(131072, 98304) = 196608, which is 2.0 * 1.5 = 3.0.
		return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	private static void setLayoutMode()
	{
		if((GameMenuScreen.menuMode == 1 || GameMenuScreen.menuMode == 2) && GameMenuScreen.menuMode != 3)
		{
			aimDirection = 9;
			aimMode = 1;
		}
		else
		{
			aimDirection = 5;
			aimMode = 0;
		}
	}

	/**
	 * Sets up the slot names, values and frames of a cushion set.
	 */
	public final void setupSlot(int t, String prefix, String layout)
	{
		int coords = Bits.parse("1.0");
		int slotCount = Vectors.readCount(layout, -PoolTable.ARC_RADIUS, coords);
		slotNames[t] = new String[slotCount];
		imageNames[t] = new String[slotCount];
		slotValues[t] = new int[slotCount];

		int i=0;
		while(i<slotCount)
		{
			slotNames[t][i] = prefix + i;
			imageNames[t][i] = slotNames[t][i] + "-cushion";
			// Vectors.defaultValues must hold at least slotCount entries.
			slotValues[t][i] = Vectors.defaultValues[i];
			++i;
		}
		// slotFrames[t] needs at least frameMap.length entries; frames at indexes 0 to 3 are
		// copied unscaled.
		for(i=0; i<frameMap.length; ++i)
		{
			Vectors.fillMatrix(slotFrames[t][i], Vectors.baseVectors[frameMap[i]]);
			//Scales the frame; where needed the first axis is rebuilt as the cross product of the other two.
			switch(i)
			{
			case 4:
				slotFrames[t][i][1][0] = scale(slotFrames[t][i][1][0], scaleMedium[0]);
				slotFrames[t][i][1][1] = scale(slotFrames[t][i][1][1], scaleMedium[1]);
				slotFrames[t][i][1][2] = scale(slotFrames[t][i][1][2], scaleMedium[2]);
				slotFrames[t][i][2][0] = scale(slotFrames[t][i][2][0], scaleMedium[0]);
				slotFrames[t][i][2][1] = scale(slotFrames[t][i][2][1], scaleMedium[1]);
				slotFrames[t][i][2][2] = scale(slotFrames[t][i][2][2], scaleMedium[2]);
				// Rows 1 and 2 must be scaled before this, since row 0 is rebuilt as their cross
				// product.
				slotFrames[t][i][0][0] = scale(slotFrames[t][i][1][1], slotFrames[t][i][2][2]) - scale(slotFrames[t][i][1][2], slotFrames[t][i][2][1]);
				slotFrames[t][i][0][1] = scale(slotFrames[t][i][1][2], slotFrames[t][i][2][0]) - scale(slotFrames[t][i][1][0], slotFrames[t][i][2][2]);
				slotFrames[t][i][0][2] = scale(slotFrames[t][i][1][0], slotFrames[t][i][2][1]) - scale(slotFrames[t][i][1][1], slotFrames[t][i][2][0]);
				slotFrames[t][i][3][0] = scale(slotFrames[t][i][3][0], scaleMedium[0]);
				slotFrames[t][i][3][1] = scale(slotFrames[t][i][3][1], scaleMedium[1]);
				slotFrames[t][i][3][2] = scale(slotFrames[t][i][3][2], scaleMedium[2]);
				break;
			case 5:
			case 6:
			case 7:
				slotFrames[t][i][0][0] = scale(slotFrames[t][i][0][0], scaleLarge[0]);
				slotFrames[t][i][0][1] = scale(slotFrames[t][i][0][1], scaleLarge[1]);
				slotFrames[t][i][0][2] = scale(slotFrames[t][i][0][2], scaleLarge[2]);
				slotFrames[t][i][1][0] = scale(slotFrames[t][i][1][0], scaleLarge[0]);
				slotFrames[t][i][1][1] = scale(slotFrames[t][i][1][1], scaleLarge[1]);
				slotFrames[t][i][1][2] = scale(slotFrames[t][i][1][2], scaleLarge[2]);
				slotFrames[t][i][2][0] = scale(slotFrames[t][i][2][0], scaleLarge[0]);
				slotFrames[t][i][2][1] = scale(slotFrames[t][i][2][1], scaleLarge[1]);
				slotFrames[t][i][2][2] = scale(slotFrames[t][i][2][2], scaleLarge[2]);
				slotFrames[t][i][3][0] = scale(slotFrames[t][i][3][0], scaleLarge[0]);
				slotFrames[t][i][3][1] = scale(slotFrames[t][i][3][1], scaleLarge[1]);
				slotFrames[t][i][3][2] = scale(slotFrames[t][i][3][2], scaleLarge[2]);
				break;
			case 8:
				slotFrames[t][i][1][0] = scale(slotFrames[t][i][1][0], scaleSmall[0]);
				slotFrames[t][i][1][1] = scale(slotFrames[t][i][1][1], scaleSmall[1]);
				slotFrames[t][i][1][2] = scale(slotFrames[t][i][1][2], scaleSmall[2]);
				slotFrames[t][i][2][0] = scale(slotFrames[t][i][2][0], scaleSmall[0]);
				slotFrames[t][i][2][1] = scale(slotFrames[t][i][2][1], scaleSmall[1]);
				slotFrames[t][i][2][2] = scale(slotFrames[t][i][2][2], scaleSmall[2]);
				slotFrames[t][i][0][0] = scale(slotFrames[t][i][1][1], slotFrames[t][i][2][2]) - scale(slotFrames[t][i][1][2], slotFrames[t][i][2][1]);
				slotFrames[t][i][0][1] = scale(slotFrames[t][i][1][2], slotFrames[t][i][2][0]) - scale(slotFrames[t][i][1][0], slotFrames[t][i][2][2]);
				slotFrames[t][i][0][2] = scale(slotFrames[t][i][1][0], slotFrames[t][i][2][1]) - scale(slotFrames[t][i][1][1], slotFrames[t][i][2][0]);
				slotFrames[t][i][3][0] = scale(slotFrames[t][i][3][0], scaleSmall[0]);
				slotFrames[t][i][3][1] = scale(slotFrames[t][i][3][1], scaleSmall[1]);
				slotFrames[t][i][3][2] = scale(slotFrames[t][i][3][2], scaleSmall[2]);
				break;
			}
		}
		Vectors.finish();
	}

	/**
	 * Switches to the given pose and rebuilds the camera for it.
	 * @param pos The pose to show; pose 0 uses the base Y offset.
	 */
	public final void selectPose(int pos)
	{
		// Calling again with the current pose does nothing, so the camera is not rebuilt.
		if(currentPose != pos)
		{
			currentPose = pos;
			loadFrame(pos);
			// modelMatrix must be set before the camera is built from its position row (3) and
			// axis rows.
			modelMatrix = slotFrames[activeSet][pos];
			int t = frameMap[pos];
			Vectors.buildMatrix(cameraMatrix, modelMatrix[3],
								modelMatrix[0], modelMatrix[1], modelMatrix[2]);
			Vectors.fillPoints(carPoints, slotX[activeSet][t], slotY[activeSet][t], slotValues[activeSet][t], MAX_ANGLE);
			Vectors.transform(cameraMatrix, carPoints, modelMatrix[3]);
			// Pose 0 takes its negative aim step from axis row 1 and the base Y offset; other
			// poses take it from row 2 with no offset.
			if(pos == 0)
			{
				FixedVector.normalizeCopy(aimStepsNeg, modelMatrix[1]);
				Vectors.setOffsets(0, baseY,  screenWidth, screenHeight);
			}
			else
			{
				FixedVector.normalizeCopy(aimStepsNeg, modelMatrix[2]);
				Vectors.setOffsets(0, 0, screenWidth, screenHeight);
			}
			FixedVector.normalizeCopy(aimStepsPos, slotFrames[activeSet][pos][0]);

			// Hidden active units get their face sector recomputed for the new camera.
			for( int n=0; n<FlockSimulation.unitCount; ++n )
                if( (FlockSimulation.activeMask & 1<<n)!=0 && FlockSimulation.isHidden(n) )
                    computeFaceSector(n);
		}
	}

	public static final int findNearestSlot(int pivot, int[] steering, boolean invert)
	{
		int closestIndex;
		int maxDistance;
		int i, f;

		// If no other active unit passes the angle test, the pivot itself is returned.
		closestIndex = pivot;	maxDistance = Integer.MAX_VALUE;
		// activeMask is an int, so 1<<i wraps for i >= 32 and only units 0 to 31 can be told
		// apart.
		for(i=0; i < FlockSimulation.unitCount; ++i)
		{
			if((FlockSimulation.activeMask & 1<<i)!=0 && i!=pivot)
			{
				diffVector[0] = FlockSimulation.positions[i][0] - FlockSimulation.positions[pivot][0];
				diffVector[1] = FlockSimulation.positions[i][1] - FlockSimulation.positions[pivot][1];
				// The value normalizeCopy returns is used as the distance to compare; diffVector
				// holds the unit direction afterwards.
				int distance = FixedVector.normalizeCopy(diffVector, diffVector);
				f = scale(diffVector[0], steering[0]) + scale(diffVector[1], steering[1]);
				if(invert){ f=-f; }
				// 46341 is about 0.7071 (cos 45°), so only units within 45° of the steering
				// direction count, or of its opposite when invert is set.
				if(f >= 46341) // about 0.7071 in 16.16
				{
					if(distance<maxDistance)
					{
						maxDistance = distance;
						closestIndex = i;
					}
				}
			}
		}
		return closestIndex;
	}


	/**
	 * Overwrites both arguments; directionVector ends up normalized on either path.
	 */
	public static final void computeDirection(int[] outPoint, int[] directionVector)
	{

        directionVector[0] = endPoint[0] - startPoint[0];
        directionVector[1] = endPoint[1] - startPoint[1];

        FixedVector.normalizeCopy(directionVector, directionVector);

        int dot = scale(directionVector[0], cameraVector[0]) + scale(directionVector[1], cameraVector[1]);

        // 16384 is 0.25 in 16.16, so the cushion hit is used only when the aim is within about
        // 75.5° of cameraVector and a cue target is set (not -1).
        if(cueTarget != -1 && dot > 16384)
        {
            PoolTable.nearestCushionHit(outPoint, startPoint, directionVector);
            return;
        }

		//Otherwise aim from the first unit towards the anchor.
		directionVector[0] = anchor[0] - FlockSimulation.positions[0][0];
		directionVector[1] = anchor[1] - FlockSimulation.positions[0][1];
		FixedVector.normalizeCopy(directionVector, directionVector);
        outPoint[0] = anchor[0];
        outPoint[1] = anchor[1];
	}


	//Returns the slot in [first, last) near the aim point whose facing gives the smallest dot product.
	public static final int findClosestSlot(int first, int last){
		int closestIndex, minDistance;
		int distance, m, n;
		closestIndex = 0;
		// 65536 is 1.0, so a slot qualifies only if its dot product is strictly below 1.0. If none
		// qualifies, 0 is returned even when 0 lies outside [first, last).
		minDistance = 65536;
		// Fills cushionSteps with the aim point; steerForceOld is then reused below as scratch.
		computeDirection(cushionSteps, steerForceOld);
		for(int slot=first; slot<last; ++slot){
			FixedVector.normalizeCopy(tempVector, slotFrames[activeSet][slot][2]);
			if(slot!=1 && slot!=8)
			{
				// Candidate point is the slot position moved half a zone width along its
				// normalized third axis.
				candidatePoint[0] = slotFrames[activeSet][slot][3][0] + scale(tempVector[0], (PoolTable.zoneWidth / 2));
				candidatePoint[1] = slotFrames[activeSet][slot][3][1] + scale(tempVector[1], (PoolTable.zoneWidth / 2));
			}else
			{												// only for slots 1 and 8
				candidatePoint[0] = slotFrames[activeSet][slot][3][0] + scale(tempVector[0], (PoolTable.zoneWidth / 2));
				candidatePoint[1] = slotFrames[activeSet][slot][3][1] + scale(tempVector[1], (PoolTable.zoneWidth / 2));
				m = (cushionSteps[0] - candidatePoint[0]<0? -(cushionSteps[0] - candidatePoint[0]) : (cushionSteps[0] - candidatePoint[0]) );
				// 786432 is 12.0 in 16.16; slots 1 and 8 are skipped when the aim point is farther
				// than that along x.
				if(m > 786432) continue;
			}
			steerForceOld[0] = candidatePoint[0] - startPoint[0];
			steerForceOld[1] = candidatePoint[1] - startPoint[1];
			FixedVector.normalizeCopy(steerForceOld, steerForceOld);
			distance = scale(steerForceOld[0],tempVector[0]) + scale(steerForceOld[1],tempVector[1]);
			m = cushionSteps[0] - candidatePoint[0]<0?-(cushionSteps[0] - candidatePoint[0]) : (cushionSteps[0] - candidatePoint[0]);
			n = cushionSteps[1] - candidatePoint[1]<0?-(cushionSteps[1] - candidatePoint[1]) : (cushionSteps[1] - candidatePoint[1]);
			// The aim point must lie within half a zone on both axes of the candidate.
			if((m < (PoolTable.zoneWidth / 2) && n < (PoolTable.zoneHeight / 2)) && distance < minDistance)
			{
				minDistance = distance;
				closestIndex = slot;
			}
		}
		return closestIndex;
	}
}
