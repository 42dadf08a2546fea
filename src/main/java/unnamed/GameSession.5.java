package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class GameSession extends Screen implements Listener
{
    private static String buildPlayText()
    {
        GameSession.hintText = (new StringBuffer()).append("").append(Strings.lookup(240)).append("").append("\n").toString();
        // Situation 1 replaces the header line entirely. Situations 2 to 4 append to it. Others
        // leave just the header and newline.
        switch(FlockSimulation.situation)
        {
        default:
            break;

        case 1: // '\001'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.lookup(241)).append("").toString();
            break;

        case 2: // '\002'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(242)).append("").toString();
            break;

        case 4: // '\004'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(243)).append("").toString();
            break;

        case 3: // '\003'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(244)).append("").toString();
            break;
        }
        return GameSession.hintText;
    }

    private void drawHint(Graphics g, boolean visible)
    {
        Font font = BaseCanvas.smallFont;
        if(!GameSession.exitPending && visible)
        {
            // In play mode 1 during mode 0 the hint is pinned to the bottom of the screen.
            // Otherwise it is drawn at hintY. Nothing is drawn while an exit is pending.
            if(FlockSimulation.playMode == 1 && GameSession.gameState.mode == 0)
            {
                drawCentered(g, font, (new StringBuffer()).append("").append(Strings.lookup(160)).append("").toString(), MathUtil.screenHeight - font.getHeight());
                return;
            }
            drawCentered(g, font, (new StringBuffer()).append("").append(Strings.lookup(160)).append("").toString(), hintY);
        }
    }

    private static void drawTimer(Graphics g, int time)
    {
        // No timer is drawn during autoPlay.
        if(FlockSimulation.autoPlay)
        {
            return;
        } else
        {
            // time is in milliseconds. Example: 125000 gives "2:05".
            int seconds = time / 1000 % 60;
            int minutes = time / 60000;
            String text = (new StringBuffer()).append("").append(minutes).append(":").append(Application.padLeft(seconds, 2, '0')).toString();
            // Drawn at the top, just right of the aiRacerB frame.
            BaseCanvas.font.drawString(g, text, aiRacerB.getWidth(0), 0, shadowStyle);
            return;
        }
    }

    private void drawAimGrid(Graphics g)
    {
        int cell = aiRacerB.getWidth(0) / 7;
        // The shift binds after the subtraction, so this centres one cell in the frame. Example:
        // width 70 gives cell 10 and left 30.
        int left = aiRacerB.getWidth(0) - cell >> 1;
        int top = aiRacerB.getHeight(0) - cell >> 1;
        int offsetX = 0;
        if(GameSession.gameState.prevMode == 8 && GameSession.inputLocked == 1
                || GameSession.ballType != 3 && GameSession.ballType != 4 && GameSession.inputLocked == 2
                || GameSession.gameState.prevMode == 2 && GameSession.gameState.mode == 3 && GameSession.inputLocked == 1
                || GameSession.gameState.mode == 4 && GameSession.ballType != 3 && GameSession.inputLocked == 2)
            offsetX = lerp(GameSession.slideProgress, -aiRacerB.getWidth(0), 0);
        aiRacerB.drawFrame(g, FlockSimulation.hitTarget ? 1 : 0, offsetX, 0);
        // If the flag shows the clip was changed, restore a clip covering the whole screen before
        // drawing primitives. Clearing the flag avoids resetting the clip on every call.
        if(Bitmap.clipChanged)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipChanged = false;
        }
        // fixed-point to integer, rounding toward zero
        int column = divideFixed(GameSession.aimX, 3) * 4 < 0 ? -(-(divideFixed(GameSession.aimX, 3) * 4) >> 16) : divideFixed(GameSession.aimX, 3) * 4 >> 16;
        // Row is negated so that a positive aimY gives a negative gridRow, which is drawn higher
        // on screen.
        int row = -divideFixed(GameSession.aimY, 3) * 4 < 0 ? -(-(-divideFixed(GameSession.aimY, 3) * 4) >> 16) : -divideFixed(GameSession.aimY, 3) * 4 >> 16;
        column = column < -3 ? -3 : column > 3 ? 3 : column;
        row = row < -3 ? -3 : row > 3 ? 3 : row;
        // The grid is a diamond. Row r holds 7 - 2|r| cells, shifted right by inset = 3 - |r|
        // cells, so row 0 has 7 cells and rows ±3 have one. A cell's column index is gridColumn -
        // inset, which runs from -(3-|r|) to 3-|r|.
        for(int gridRow = -3; gridRow < 4; gridRow++)
        {
            int inset = 3 - (gridRow < 0 ? -gridRow : gridRow);
            for(int gridColumn = 0; gridColumn < 7 - (gridRow < 0 ? -gridRow : gridRow) * 2; gridColumn++)
            {
                int x = left + gridColumn * cell - cell * inset + offsetX;
                int y = top + gridRow * cell;
                // Only the cell matching the clamped aim is drawn. An aim clamped to a corner such
                // as (3, 3) lies outside the diamond, so no marker appears.
                if(column != gridColumn - inset || row != gridRow)
                    continue;
                if(aimMarker != null)
                {
                    aimMarker.drawFrame(g, 0, x, y);
                    continue;
                }
                Colors.setColor(g, 65280);
                g.fillRect(x, y, cell, cell);
                Colors.setColor(g, 0);
                g.drawRect(x, y, cell, cell);
            }

        }

    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if(Bitmap.clipChanged)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipChanged = false;
        }
        // The given colour goes through setTriangleClip, then a black outline is drawn over the
        // three edges.
        Colors.setColor(g, color);
        Colors.setTriangleClip(g, x1, y1, x2, y2, x3, y3);
        Colors.setColor(g, 0);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    private void drawPocket(Graphics g, Rect rect)
    {
        if(Bitmap.clipChanged)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipChanged = false;
        }
        Colors.setColor(g, 0);
        // Black 3-pixel bars flank the rectangle on both sides. Arrow sprites sit directly above
        // and below it and switch to frame 1 while their key is held.
        g.fillRect(rect.x - 3, rect.y, 3, rect.height);
        g.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
        Colors.setColor(g, 8618883);
        g.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        g.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
        arrowSprites[0].drawFrame(g, isLeftHeld ? 1 : 0, rect.x - 3, rect.y - arrowSprites[0].getHeight(0));
        arrowSprites[1].drawFrame(g, isRightHeld ? 1 : 0, rect.x - 3, rect.y + rect.height);
    }

    private void drawBallGauge(Graphics g)
    {
        // x is computed before width is updated, so the off-screen start uses the previous width.
        // The first frame uses the width from the constructor.
        gaugeRect.x = (short)lerp(GameSession.slideProgress, -gaugeRect.width, scaleX(4));
        gaugeRect.width = (short)(arrowSprites[0].getWidth(0) - 6);
        drawPocket(g, gaugeRect);
        if(Bitmap.clipChanged)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipChanged = false;
        }
        // Filled segment count from cameraScale. It is clamped to 0..28 so the loop lights none or
        // all at the extremes. The default cameraScale of 32768 is 0.5 in 16.16.
        int step = divideFixed(GameSession.cameraScale, 28);
        int total = step * 28 + 64;
        int rounded = total < 0 ? -(-total >> 16) : total >> 16;
        int filled = rounded < 0 ? 0 : rounded > 28 ? 28 : rounded;
        for(int segment = 0; segment < 28; segment++)
        {
            // segment position as a 16.16 fraction of 27
            int fraction = (int)(((long)(segment < 0 ? -(-segment << 16) : segment << 16) << 16) / 1769472L);
            int outlineColor;
            int fillColor;
            // Segments 0 to 13 have fraction below 32768 and use the first fill pair. Segments 14
            // to 27 use the second. Example: segment 13 gives about 31550, segment 14 about 33981.
            if(segment < filled)
            {
                outlineColor = Colors.blend(fraction, 707, 49980);
                if(fraction < 32768)
                    fillColor = Colors.blend(fraction * 2, 4337151, 3014653);
                else
                    fillColor = Colors.blend(fraction * 2, 3014504, 3014653);
            } else
            {
                fillColor = 4144959;
                outlineColor = 2039583;
            }
            Colors.setColor(g, outlineColor);
            // Segment 0 is drawn in the bottom row and segment 27 in the top. Each outline is
            // rowHeight + 1 tall, so neighbours share an edge.
            g.drawRect(gaugeRect.x, gaugeRect.y + (28 - segment - 1) * rowHeight, gaugeRect.width - 1, rowHeight);
            Colors.setColor(g, fillColor);
            g.fillRect(gaugeRect.x + 1, gaugeRect.y + (28 - segment - 1) * rowHeight + 1, gaugeRect.width - 2, rowHeight - 1);
        }

    }

    /**
     * Linear blend in 16.16 fixed point. Progress is clamped to 0..65536 (0.0..1.0), so the result
     * stays between from and to. Example: from -20, to 8, progress 32768 gives -20 + (28 * 32768
     * >> 16) = -6.
     */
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

    private void drawPocketGauge(Graphics g)
    {
        int progress = GameSession.slideProgress;
        if(aimDirection == 0)
        {
            // With aimDirection 0 the gauge slides out no further than |baseY + centerX| /
            // pocketRect.height in 16.16. Example: a distance half the height caps progress at
            // 32768.
            int distance = baseY + centerX < 0 ? -(baseY + centerX) : baseY + centerX;
            int scaled = (distance < 0 ? -(-distance << 16) : distance << 16) / pocketRect.height;
            progress = scaled < progress ? scaled : progress;
        }
        pocketRect.x = (short)lerp(progress, -pocketRect.width, scaleX(4));
        pocketRect.width = (short)(arrowSprites[0].getWidth(0) - 6);
        drawPocket(g, pocketRect);
        // The highlight frame shows only while modeElapsed is below 327680, which is 5.0 in 16.16.
        if(bannerVisible && GameMenuScreen.unlockedFlag && GameSession.inputLocked == 0 && GameSession.gameState.modeElapsed < 327680)
        {
            Colors.setColor(g, 16776960);
            if(Bitmap.clipChanged)
            {
                g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
                Bitmap.clipChanged = false;
            }
            g.drawRect(pocketRect.x - scaleX(3), pocketRect.y - scaleY(8), pocketRect.width + scaleX(6), pocketRect.height + scaleY(16));
        }
        // Levels up to and including difficultyLevel are lit. Level 0 sits in the bottom cell.
        int litCount = GameSession.difficultyLevel + 1;
        if(Bitmap.clipChanged)
        {
            g.setClip(0, 0, MathUtil.screenWidth * 2, MathUtil.screenHeight * 2);
            Bitmap.clipChanged = false;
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
            Colors.setColor(g, 0);
            g.drawRect(pocketRect.x, pocketRect.y + (4 - level - 1) * cellSize, pocketRect.width - 1, cellSize);
            Colors.setColor(g, color);
            g.fillRect(pocketRect.x + 1, pocketRect.y + (4 - level - 1) * cellSize + 1, pocketRect.width - 2, cellSize - 1);
        }

    }

    private void drawPrompt(Graphics g)
    {
        if(promptText != null)
        {
            short fontHeight = BaseCanvas.font.getHeight();
            int progress = GameSession.slideProgress;
            if(GameSession.gameState.mode >= 2 && GameSession.gameState.mode <= 4)
            {
                // In modes 2 to 4 the prompt stays fully out while modeElapsed is up to 3.0
                // (196608). It then withdraws linearly, reaching 0 at 4.0.
                int fade = GameSession.gameState.modeElapsed > 196608 ? 65536 - (GameSession.gameState.modeElapsed - 196608) : 65536;
                fade = fade < 0 ? 0 : fade > 65536 ? 65536 : fade;
                progress = fade < GameSession.slideProgress ? fade : GameSession.slideProgress;
            }
            // The prompt slides from fully above the screen (-fontHeight) down to fontHeight.
            promptY = lerp(progress, -fontHeight, fontHeight);
            drawCentered(g, BaseCanvas.font, promptText, promptY);
            // When the prompt contains string 215, arrow icons are placed on either side of that
            // string's width, centred on the screen. This happens in mode 8.
            if(promptText.indexOf((new StringBuffer()).append("").append(Strings.lookup(215)).append("").toString()) != -1)
            {
                short textWidth = BaseCanvas.font.stringWidth((new StringBuffer()).append("").append(Strings.lookup(215)).append("").toString());
                int arrowY = promptY + (BaseCanvas.font.getHeight() >> 1) - (BaseCanvas.arrowIcons.getHeight(3) >> 1);
                BaseCanvas.arrowIcons.drawFrame(g, 2, (MathUtil.screenWidth >> 1) - (textWidth >> 1) - BaseCanvas.arrowIcons.getWidth(2) - 1, arrowY);
                BaseCanvas.arrowIcons.drawFrame(g, 3, (MathUtil.screenWidth >> 1) + (textWidth >> 1) + 1, arrowY);
            }
        }
    }

    private static void setPromptText()
    {
        // Unlisted modes clear the prompt, so drawPrompt draws nothing. Mode 11 keeps whatever was
        // set before.
        switch(GameSession.gameState.mode)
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
            promptText = (new StringBuffer()).append("").append(Strings.lookup(215)).append("").toString();
            break;

        case 2: // '\002'
            promptText = (new StringBuffer()).append("").append(Strings.lookup(210)).append("").toString();
            break;

        case 3: // '\003'
            promptText = (new StringBuffer()).append("").append(Strings.lookup(211)).append("").toString();
            break;

        case 4: // '\004'
            promptText = (new StringBuffer()).append("").append(Strings.lookup(212)).append("").toString();
            break;

        case 9: // '\t'
            promptText = (new StringBuffer()).append("").append(Strings.lookup(216)).append("").toString();
            break;

        case 10: // '\n'
            promptText = (new StringBuffer()).append("").append(Strings.lookup(217)).append("").toString();
            break;
        }
    }

    private static String buildScoreText()
    {
        GameSession.scoreText = "";
        switch(FlockSimulation.nextAction)
        {
        // Action -5 shows a fixed text. Actions 0 to -3 show the side to move with its turnCost,
        // or string 261 when the cost is 0. Any other action leaves an empty string.
        case -5: 
            GameSession.scoreText = (new StringBuffer()).append(GameSession.scoreText).append("").append(Strings.lookup(262)).append("").toString();
            break;

        case -1: 
        case -2: 
        case -3: 
        case 0: // '\0'
            if(FlockSimulation.turnCost == 0)
            {
                GameSession.scoreText = (new StringBuffer()).append(playerNames[FlockSimulation.sideToMove]).append(": ").append(Strings.lookup(261)).append("").toString();
                break;
            }
            GameSession.scoreText = (new StringBuffer()).append(playerNames[FlockSimulation.sideToMove]).append(": ").append(FlockSimulation.turnCost).toString();
            break;

        default:
            break;
        }
        return GameSession.scoreText;
    }

    private static String buildOutcomeText()
    {
        GameSession.hintText = (new StringBuffer()).append("").append(Strings.lookup(230)).append("").append("\n").toString();
        // Situations 1 and 9 replace the header rather than appending to it.
        switch(FlockSimulation.situation)
        {
        default:
            break;

        case 1: // '\001'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.lookup(256)).append("").toString();
            break;

        case 2: // '\002'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(257)).append("").toString();
            break;

        case 8: // '\b'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("$game.outcome.notnominated$").toString();
            break;

        case 3: // '\003'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(260)).append("").toString();
            break;

        case 4: // '\004'
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(259)).append("").toString();
            break;

        case 9: // '\t'
            GameSession.hintText = (new StringBuffer()).append("").append(Strings.lookup(258)).append("").toString();
            break;
        }
        GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("\n\n").toString();
        // Outside play mode 1 the penalty is credited to the other player. In play mode 1, string
        // 239 is shown instead.
        if(FlockSimulation.playMode != 1)
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append(playerNames[GameSession.gameState.otherPlayer()]).append(" +").append(FlockSimulation.penalty).toString();
        else
            GameSession.hintText = (new StringBuffer()).append(GameSession.hintText).append("").append(Strings.lookup(239)).append("").toString();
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
            int score = FlockSimulation.turnCost;
            // Bands: below 20, 20-39, 40-79, 80-99, 100-139, 140-146, and 147 or more. A negative
            // score falls into the first band.
            if(score < 20)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(245)).append("").toString();
            else
            if(score < 40)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(246)).append("").toString();
            else
            if(score < 80)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(247)).append("").toString();
            else
            if(score < 100)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(248)).append("").toString();
            else
            if(score >= 100 && score < 140)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(249)).append("").toString();
            else
            if(score < 147)
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(250)).append("").toString();
            else
                GameSession.scoreText = (new StringBuffer()).append("").append(Strings.lookup(251)).append("").toString();
            // A second line with the label from string 255 and the raw turnCost.
            GameSession.scoreText = (new StringBuffer()).append(GameSession.scoreText).append("\n").append(Strings.lookup(255)).append(": ").append(FlockSimulation.turnCost).toString();
            break;
        }
        return GameSession.scoreText;
    }

    public static final int nearestIndex(int point[], int from, int to)
    {
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = 0;
        // Returns the index in [from, to) whose target point lies nearest to point. A strict <
        // keeps the earliest on ties. An empty range returns 0.
        for(int index = from; index < to; index++)
        {
            // Uses shared static scratch arrays, so overlapping calls would overwrite each other's
            // values.
            FixedVector.normalizeCopy(candidatePoint, targetGeometry[activeSet][index][2]);
            // Each target point is moved along its normalised direction by pocketDepth. Indices 1
            // and 8 use three quarters of railWidth instead.
            if(index != 1 && index != 8)
            {
                diffVector[0] = targetGeometry[activeSet][index][3][0] + (((candidatePoint[0] ^ PoolTable.pocketDepth) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[0]) * PoolTable.pocketDepth >> 16)
                        : (int)((long)candidatePoint[0] * PoolTable.pocketDepth >> 16));
                diffVector[1] = targetGeometry[activeSet][index][3][1] + (((candidatePoint[1] ^ PoolTable.pocketDepth) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[1]) * PoolTable.pocketDepth >> 16)
                        : (int)((long)candidatePoint[1] * PoolTable.pocketDepth >> 16));
            } else
            {
                diffVector[0] = targetGeometry[activeSet][index][3][0] + (((candidatePoint[0] ^ PoolTable.railWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[0]) * (PoolTable.railWidth * 3 / 4) >> 16)
                        : (int)((long)candidatePoint[0] * (PoolTable.railWidth * 3 / 4) >> 16));
                diffVector[1] = targetGeometry[activeSet][index][3][1] + (((candidatePoint[1] ^ PoolTable.railWidth * 3 / 4) & 0x8000000) != 0
                        ? -(int)((long)(-candidatePoint[1]) * (PoolTable.railWidth * 3 / 4) >> 16)
                        : (int)((long)candidatePoint[1] * (PoolTable.railWidth * 3 / 4) >> 16));
            }
            diffVector[0] = point[0] - diffVector[0];
            diffVector[1] = point[1] - diffVector[1];
            int distance;
            // The value returned by normalizeInto is taken as the distance for this comparison.
            if((distance = FixedVector.normalizeInto(diffVector, diffVector)) < bestDistance)
            {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        return bestIndex;
    }

    public static FlockSimulation gameState;
    public static boolean aiming = false;
    public static boolean finished = false;
    public static boolean ballsMoving = false;
    public static boolean shotTaken = false;
    public static int moveCounts[] = new int[2];
    public static int aimX = 0;
    public static int aimY = 0;
    public static int cameraScale = 32768;
    public static ImageBundle font;
    private static Bitmap backSprites[] = new Bitmap[8];
    private static Bitmap ballSprite;
    private static Bitmap aiRacerA;
    private static Bitmap aiRacerB;
    private static Bitmap aimMarker;
    private static Bitmap arrowSprites[] = new Bitmap[2];
    public static final String colorNames[] = {
        "white", "yellow", "green", "brown", "blue", "pink", "black", "red"
    };
    public static boolean paused;
    public static Action buttonRestart;
    public static boolean exitPending;
    public static Action buttonLevelThree;
    private static boolean bannerVisible;
    public static int difficultyLevel;
    public static int aimDirection;
    public static Rect shadowStyle;
    public static int ballType;
    public static int inputLocked;
    public static int slideProgress;
    public static final int MAX_ANGLE;
    public static int baseY;
    public static int centerX;
    public static int activeSet;
    public static int targetGeometry[][][][];
    private static int tickCount;
    private static int diffVector[];
    private static int candidatePoint[];
    public static boolean isLeftHeld;
    public static boolean isRightHeld;
    /**
     * Instance fields initialise in textual order, so rowHeight and cellSize must stay above the
     * rectangles that use them.
     */
    private final int rowHeight = scaleY(4);
    /**
     * The height fits 28 rows of rowHeight plus 1 for the last outline edge.
     */
    private final Rect gaugeRect = new Rect(scaleX(6), scaleY(90), scaleX(12), rowHeight * 28 + 1);
    private final int cellSize = scaleY(6);
    private final Rect pocketRect = new Rect(scaleX(4), scaleY(138), scaleX(12), cellSize * 4 + 1);
    private static String promptText;
    private static int promptY;
    private static String hintText;
    private static String scoreText;
    private int hintY;
    public static String playerNames[];
    private static int cursorIndex;

}
