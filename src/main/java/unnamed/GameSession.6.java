package unnamed;
import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSession extends Event implements Listener {

    public static FlockSimulation gameState2;

    public static boolean inverted = false;
    
    public static boolean clipChanged = false;
    
    public static boolean paused = false;
    
    public static boolean finished = false;
    
    public static int[] moveCounts = new int[2];
    
    public static int currentPlayer = 1;
    
    public static int zoom = 64;
    
    public static int aimX = 0;
    
    public static int aimY = 0;
    public static int cameraScale = 32768; 

    public static ImageBank font, fontMedium, fontLarge;
    
    public static Image backgroundImage,foregroundImage;

    public static boolean active = false;

    private static Sprite[] ballIcons = new Sprite[8];

    private static Sprite[] backSprites = new Sprite[8];

    private static Sprite ballSprite;

    private static Sprite aiRacerA;

    private static Sprite activeSprite;

    private static Sprite barSprite;

    public static Font gameState;
    
    public static boolean aiming;

    public static Action buttonOptions, buttonContinue, buttonRestart;

    public static boolean exitPending; 

    public static boolean dirty; 
    
    public static Action buttonLevelThree, buttonMenu, anchorRect, buttonHome; 

    public static Panel overlayPanel, lowerPanel;

    public static Action buttonLeft,buttonRight;
    
    private static boolean bannerVisible;

    public static boolean pendingFlag;
    
    public static int aimMode; 
    
    public static int activeCar;
    
    public static int shownTarget;
    
    public static int nextTarget;
    
    public static int screenWidth, 
    screenHeight; 

    public static Rect shadowStyle;
    
    private static int imageHeight; 

    public static int ballType; 
    
    public static int inputLocked, 
    hintTimer, 
    slideProgress;

    public static boolean barHidden;

    private static int cellY;

    private static boolean firstFrame;
    
    public static Vector items;

    public static int freezeFrames;
    
    private static int[] angleHistory;
    
    private static int[] aimStepsNeg,
    aimStepsPos;
    
    private static int[] aimSteps;
    
    public static final int MAX_ANGLE;

    public static int[][][][] grid;

    private int arrowSize = scale(10);

    private static int pulseTimer;
    
    private int hintY;
    
    private static int maxWidth;
    
    private static int breakTimer;
    
    /**
     * scrollOffset is in 16.16 pixels and is kept within 0..maxWidth<<16 while input is unlocked.
     */
    private static int scrollOffset; 
    
	/**
	 * cueDelay holds the last bar target seen and is set to -1 by resetScroll.
	 */
	private static int cueDelay;
	
	public static String[] playerNames;
	private static String[] valueTexts ;
	
	public static String summaryText;
	
	public static int[] labelWidths;

    private static final short[] widthTable;

    public static Panel menuScreen; 
	
		private static int cueTarget;
		
		private static Rect drawRect;
		
		private static int auxCounter;


    private void paintHud(Graphics graphics) {
        int topY = FontSet.mediumFont.height() * 5;
        short smallHeight = FontSet.smallFont.height();
        // The hint line sits above two bar-image heights plus one small line, and the status line
        // sits two small lines above the hint.
        this.hintY = screenHeight - GameMenuScreen.barImage.frameHeight(0) * 2 - smallHeight;
        int statusY = this.hintY - smallHeight * 2;
        // The countdown shows only while the simulation waits in modes 2 to 4. The bonus timer
        // below shows whenever it is non-negative, so both can draw in the same frame.
        if (GameSession.gameState2.isWaiting()) {
            switch (GameSession.gameState2.mode) {
                case 2:
                case 3:
                case 4:
                    drawTimer(graphics, FlockSimulation.timeoutMs);
                    break;
            }
        }

        if (FlockSimulation.bonusTimer >= 0) {
            switch (GameSession.gameState2.mode) {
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

        switch (GameSession.gameState2.mode) {
        case 0:
            // lowerPanel is resized every frame to fill the space from the bottom of menuScreen
            // down to hintY before it is drawn.
            if ((FlockSimulation.playMode == 0 || FlockSimulation.playMode == 1 || FlockSimulation.playMode == 2) && GameMenuScreen.menuMode != 0) {
                drawMessage(graphics);
                ((BoundedPanel) lowerPanel).bounds.y = (short) (((BoundedPanel) menuScreen).bounds.y + ((BoundedPanel) menuScreen).bounds.height);
                ((BoundedPanel) lowerPanel).bounds.height = (short) (this.hintY - ((BoundedPanel) lowerPanel).bounds.y);
                if (firstFrame) {
                    lowerPanel.draw(graphics);
                }
            }

            drawHint(graphics, bannerVisible);
            break;
        case 1: 
            if (!FlockSimulation.autoPlay && FlockSimulation.playMode == 2 && FlockSimulation.situation != 0) {
                drawCentered(graphics, FontSet.smallFont, (new StringBuffer()).append("").append(Strings.lookup(266)).append("").toString(), screenHeight - smallHeight * 5);
            }

            int iconX = (screenWidth - Metrics.frameSprite.frameWidth(0)) >> 1;
            int iconY = ((screenHeight - Metrics.frameSprite.frameHeight(0)) >> 1) - smallHeight;
            if (FlockSimulation.controlMode == 1 && FlockSimulation.sideToMove == 0) {
                FramedImageItem.drawFramed(graphics, Metrics.frameSprite, FlockSimulation.sideToMove, iconX, iconY, null);
            }

            drawCentered(graphics, FontSet.mediumFont, playerNames[FlockSimulation.sideToMove], iconY + Metrics.frameSprite.frameHeight(0) + 4);
            if (FlockSimulation.resetPending) {
                drawCentered(graphics, FontSet.mediumFont, (new StringBuffer()).append("").append(Strings.lookup(224)).append("").toString(), statusY);
            } else if (FlockSimulation.pendingEvent) {
                drawCentered(graphics, FontSet.mediumFont, (new StringBuffer()).append("").append(Strings.lookup(158)).append("").toString(), statusY);
            } else if (FlockSimulation.blocked) {
                drawCentered(graphics, FontSet.mediumFont, (new StringBuffer()).append("").append(Strings.lookup(225)).append("").toString(), statusY);
            }

            // 8192 is 0.125 in 16.16. After that delay, or with input state 0 or 2, either the
            // auto-play text or the hint is drawn.
            if (hintTimer > 8192 || inputLocked == 0 || inputLocked == 2) {
                if (FlockSimulation.autoPlay) {
                    drawCentered(graphics, FontSet.smallFont, (new StringBuffer()).append("").append(Strings.lookup(159)).append("").toString(), this.hintY);
                } else {
                    if (inputLocked == 0) {
                        drawHint(graphics, bannerVisible);
                    }
                    break;
                }
            }
            break;
        case 2: 
            drawPocketGauge(graphics);
            if (FlockSimulation.hitTarget) {
                drawCentered(graphics, FontSet.mediumFont, (new StringBuffer()).append("").append(Strings.lookup(229)).append("").toString(), statusY);
            }
            break;
         
        case 3: 
            drawAimGrid(graphics);
            if (FlockSimulation.hitTarget) {
                drawCentered(graphics, FontSet.mediumFont, (new StringBuffer()).append("").append(Strings.lookup(229)).append("").toString(), statusY);
            }
            break;
        case 4: 
            drawAimGrid(graphics);
            drawBallGauge(graphics);
            break;
        case 5: 
            FlockSimulation.tickStageTimer();
            if (FlockSimulation.stageTimer > 0) {
                // textX is used as a vertical position, centred on the screen height.
                int textX = screenHeight / 2 - smallHeight / 2;
                drawCentered(graphics, gameState, (new StringBuffer()).append("").append(Strings.lookup(267)).append("").toString(), textX);
                drawCentered(graphics, gameState, (new StringBuffer()).append("+").append(FlockSimulation.scratchPair[FlockSimulation.stage]).append(" ").append(Strings.lookup(268)).append("").toString(), textX + smallHeight);
            }
            break;
        case 6: 
            if (GameMenuScreen.menuMode == 3) {
                if (inputLocked == 0) {
                    drawHint(graphics, bannerVisible);
                }
                break;
            }

            drawMessage(graphics);

            if (FlockSimulation.playMode == 0) {
                // In play mode 0 nothing is drawn here until input is unlocked and 81920 (1.25)
                // has passed.
                if (inputLocked == 0 && GameSession.gameState2.modeElapsed > 81920) {

                    if (FlockSimulation.playMode == 0 && FlockSimulation.autoPlay && !FlockSimulation.paused && !FlockSimulation.turnDone && GameMenuScreen.menuMode != 3) {

                        drawCentered(graphics, FontSet.smallFont, (new StringBuffer()).append("").append(Strings.lookup(159)).append("").toString(), hintY);
                        break;
                    }

                    drawHint(graphics, bannerVisible);
                }
            } else {
                drawHint(graphics, bannerVisible);
            }
            break;
            
        case 8:
            final int color = bannerVisible ? 16776960 : 12566272;
            
            if (aimMode == 0) {
            	// The arrow slides between just below the screen and just above the bottom bar as
            	// slideProgress changes.
            	final int edgeY = lerp(slideProgress, screenHeight, screenHeight - GameMenuScreen.barImage.frameHeight(0) - arrowSize);
                // bottom edge
                drawTriangle(graphics, screenWidth / 2 - arrowSize / 2, edgeY, screenWidth / 2 + arrowSize / 2, edgeY, screenWidth / 2, edgeY + arrowSize, color);
            }

            if (aimMode == 1 || aimMode == 2) {
            	final int edgeY = lerp(slideProgress, -arrowSize, 0);
                // top edge
                drawTriangle(graphics, screenWidth / 2 - arrowSize / 2, edgeY + arrowSize, screenWidth / 2 + arrowSize / 2, edgeY + arrowSize, screenWidth / 2, edgeY, color);
            }

            if (aimMode == 1 || aimMode == 2) {
            	final int edgeY = lerp(slideProgress, -arrowSize, 0);
            	// edgeY2 is an x position, used for the right-edge arrow that slides in from
            	// beyond screenWidth.
            	final int edgeY2 = lerp(slideProgress, screenWidth + arrowSize, screenWidth);
                // left edge
                drawTriangle(graphics, edgeY + arrowSize, screenHeight/ 2 - arrowSize / 2, edgeY + arrowSize, screenHeight/ 2 + arrowSize / 2, edgeY, screenHeight/ 2, color);
                // right edge
                drawTriangle(graphics, edgeY2 - arrowSize, screenHeight / 2 -arrowSize / 2, edgeY2 - arrowSize, screenHeight/ 2 + arrowSize / 2, edgeY2, screenHeight/ 2, color);
            }
            break;
        case 9: 
            drawLine(graphics, FlockSimulation.positions[activeCar][0], 
            		FlockSimulation.positions[activeCar][1],
            		PoolTable.HALF_LINE_WIDTH,
            		PoolTable.HALF_LINE_WIDTH * 2,
            		14939352);
            break;
        case 10:
            drawLine(graphics, 
             FlockSimulation.positions[activeCar][0],
             FlockSimulation.positions[activeCar][1],
             PoolTable.HALF_LINE_WIDTH,
             PoolTable.HALF_LINE_WIDTH *3/2,
             14939352);
            break;
       
        case 12: 
            // The overlay appears after 0.5 and the hint after 1.0 of time in this mode.
            if (GameSession.gameState2.modeElapsed > 32768) {
                if (!exitPending) {
                    overlayPanel.draw(graphics);
                }
                if (GameSession.gameState2.modeElapsed > 65536) {
                    drawHint(graphics, bannerVisible);
                }
            }
            break;
        case 13: {
            pulseTimer += Application.frameDelta;
            // pulseTimer is shared by modes 13 and 14 and wraps to 0 once it passes 65536, so the
            // pulse restarts each cycle.
            if (pulseTimer > 65536) {
                pulseTimer = 0;
            }
            // pulse phase in 16.16 fixed point
            int offsetAngle = (int) (((long) pulseTimer << 16) / 65536L);
            // Scales HALF_LINE_WIDTH by the phase and adds it, so the ring radius grows from
            // HALF_LINE_WIDTH to twice that over one cycle. At phase 0.5 it is 1.5 times.
            int focusTarget = PoolTable.HALF_LINE_WIDTH + (((PoolTable.HALF_LINE_WIDTH ^ offsetAngle) & 134217728) != 0
                    ? -(int) ((long) (-PoolTable.HALF_LINE_WIDTH) * offsetAngle >> 16)
                    : (int) ((long) PoolTable.HALF_LINE_WIDTH * offsetAngle >> 16));
            
            // focusUnit -1 means no unit to mark, and it is not used as a position index.
            if (FlockSimulation.focusUnit != -1) {
                drawLine(graphics,
               		 FlockSimulation.positions[FlockSimulation.focusUnit][0],
               		 FlockSimulation.positions[FlockSimulation.focusUnit][1],
                		 PoolTable.HALF_LINE_WIDTH, 
                		 focusTarget,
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
        	int offsetAngle = (int) (((long) pulseTimer << 16) / 65536L);
        	 
        	// outer circle
        	int focusTargetX = PoolTable.HALF_LINE_WIDTH + (((PoolTable.HALF_LINE_WIDTH ^ offsetAngle) & 134217728) != 0
        			? -(int) ((long) (-PoolTable.HALF_LINE_WIDTH) * offsetAngle >> 16)
        			: (int) ((long) PoolTable.HALF_LINE_WIDTH * offsetAngle >> 16));
        	  
        	// inner circle
        	int focusTargetY = ((PoolTable.HALF_LINE_WIDTH ^ offsetAngle) & 134217728) != 0
        			? -(int) ((long) (-PoolTable.HALF_LINE_WIDTH) * offsetAngle >> 16)
        			: (int) ((long) PoolTable.HALF_LINE_WIDTH * offsetAngle >> 16);
        	// focusTarget -1 means no pocket to mark, and it is not used as an index.
        	if (FlockSimulation.focusTarget != -1) {
        		drawLine(graphics, 
        				PoolTable.POCKET_MOUTHS[FlockSimulation.focusTarget][0],
        				PoolTable.POCKET_MOUTHS[FlockSimulation.focusTarget][1],
        				PoolTable.HALF_LINE_WIDTH,
        				focusTargetX,
        				14939352);
        		
        		drawLine(graphics, 
        				PoolTable.POCKET_MOUTHS[FlockSimulation.focusTarget][0],
        				PoolTable.POCKET_MOUTHS[FlockSimulation.focusTarget][1],
        				PoolTable.HALF_LINE_WIDTH,
        				focusTargetY,
        				14939352);
            }
            break;
        }
        case 15: 
            drawMessage(graphics);
            // After 327680 (5.0) the message is cleared and the next target is applied. This
            // repeats on every frame the mode stays past that time.
            if (GameSession.gameState2.modeElapsed > 327680) {
                clearMessage();
                setTargetIndex(nextTarget);
            }
            drawHint(graphics, bannerVisible);
            break;
        case 17:
            drawMessage(graphics);
            break;
        case 18: 
            drawMessage(graphics);
            break;

        case 19:

            final int g = 0;

            drawCentered(graphics, FontSet.smallFont, "$game.killer.howmany1$", topY + smallHeight*3);
            drawCentered(graphics, FontSet.smallFont, "$game.killer.howmany2$", topY + smallHeight*4);

            drawCentered(graphics, FontSet.smallFont, (new StringBuffer()).append("").append(FlockSimulation.playerCount).append("").toString(), topY + smallHeight * 5);

            short f5 = gameState.stringWidth((new StringBuffer()).append("").append(FlockSimulation.playerCount).append("").toString());
            int halfTriangle = scale(8);
            int offsetX = screenWidth/2 - f5;
            int rightX = screenWidth/2 + f5;
            int offsetY = topY + smallHeight * 5 + halfTriangle + smallHeight / 4;

            // The up arrow sits left of the count and the down arrow right of it, each f5 from the
            // centre.
            drawTriangle(graphics, offsetX - halfTriangle / 2, offsetY, offsetX + halfTriangle / 2, offsetY, offsetX, offsetY - halfTriangle, 16776960);

            final int bottomY = topY + smallHeight * 5 + smallHeight / 4;

            drawTriangle(graphics, rightX - halfTriangle / 2, bottomY, rightX + halfTriangle / 2, bottomY, rightX, bottomY + halfTriangle, 16776960);

            drawHint(graphics, bannerVisible);
            break;
        case 20: 
            if (GameSession.gameState2.modeElapsed > 98304) {
                drawHint(graphics, bannerVisible);
            }
            break;
        case 21: 
            drawMessage(graphics);
            // Same 5.0 cutoff as mode 15, but it always moves to target 1.
            if (GameSession.gameState2.modeElapsed > 327680) {
                clearMessage();
                setTargetIndex(1);
            }
            break;
            
        default:
            break;
        }

        drawPrompt(graphics);
        // The same play-mode check repeats inside drawBar, so the bar is skipped in other play
        // modes either way.
        if (FlockSimulation.playMode == 0 || FlockSimulation.playMode == 2 || FlockSimulation.playMode == 1) {
            drawBar(graphics);
        }

        // In the online state the overlay shows only during the first 327680 (5.0) of a mode, and
        // only while no exit is pending.
        if (GameMenuScreen.unlockedFlag && isOnlineState() && inputLocked == 0 && GameSession.gameState2.modeElapsed < 327680 && overlayPanel != null && !exitPending) {
            overlayPanel.draw(graphics);
        }
        
    }


public static final void resetScroll() {
    breakTimer = 0;
    // Starts the bar fully scrolled out (offset = maxWidth in 16.16). cueDelay -1 makes the next
    // real target count as a change in drawBar and restart the timer.
    scrollOffset = maxWidth < 0 ? -(-maxWidth << 16) : maxWidth << 16;
    cueDelay = -1;
}



public final void drawBar(Graphics graphics) {
    if (!barHidden && GameSession.gameState2.mode != 0 && (GameSession.gameState2.mode < 6 || GameSession.gameState2.mode == 10) && ballType != 6) {
        Font font = FontSet.largeFont;
        int mask = GameSession.gameState2.randomTarget();

        // warn only applies in modes 2 to 4, when a cue target is set and its bit is absent from
        // the mask returned by randomTarget.
        boolean warn = GameSession.gameState2.mode >= 2 && GameSession.gameState2.mode <= 4 && cueTarget != -1 && (mask & (1 << cueTarget)) == 0;
        int target = FixedMath.firstSetIndex(mask, -1);
        if (FlockSimulation.autoPlay && FlockSimulation.lastChosen != -1) {
            target = FlockSimulation.lastChosen;
        }

        // shownTarget keeps the last cue target that was not in warning, so it is not overwritten
        // by a rejected one.
        if (!warn) {
            shownTarget = cueTarget;
        }

        if (FlockSimulation.playMode == 0 || FlockSimulation.playMode == 2 || FlockSimulation.playMode == 1) {
            final int rowOffset = ballIcons[0].rowHeight * 4 / 7;

            final short labelWidth = font.stringWidth((new StringBuffer()).append("").append(Strings.lookup(161)).append("").toString());
            // maxWidth covers the label plus the icon and is widened below to fit the value label.
            // It is also the slide distance, so a longer label slides further.
            maxWidth = labelWidth + ballIcons[0].frameWidth(rowOffset);
            String label = "";
            short valueWidth;
            if (FlockSimulation.pendingEvent) {
                label = (new StringBuffer()).append("").append(Strings.lookup(158)).append("").toString();
            } else if (FlockSimulation.actionTaken) {
                label = (new StringBuffer()).append("").append(Strings.lookup(162)).append("").toString();
            } else if ((FlockSimulation.fixedMask & target) != 0) {
                label = "$game.reds$";
            } else if (target != -1) {
                label = positionLabel(FlockSimulation.clampLevel(target));
            }

            if ((valueWidth = font.stringWidth(label)) > maxWidth) {
                maxWidth = valueWidth;
            }

            int scrollX = 0;
            // While input is locked the slide state is frozen and the bar keeps its last offset.
            if (inputLocked == 0) {
                // A new target, or any frame with warn set, restarts breakTimer so the bar slides
                // back in. While warn holds, the timer restarts every frame and the bar stays
                // shown.
                if (target != cueDelay || warn) {
                    breakTimer = 0;
                    cueDelay = target;
                }

                breakTimer += Application.frameDelta;
                // scrollOffset is a 16.16 pixel shift that slides the bar right off screen. After
                // 196608 (3.0 in frameDelta units) without a target change it slides out at
                // 2*maxWidth per unit, so a full slide takes half a unit. With maxWidth 40 and
                // frameDelta 3277, each frame moves 40*3277*2 = 262160, about 4 px.
                if (breakTimer > 196608 && scrollOffset < maxWidth << 16) {
                    scrollOffset += maxWidth * Application.frameDelta << 1;
                }

                if (breakTimer < 196608 && scrollOffset > 0) {
                    scrollOffset -= maxWidth * Application.frameDelta << 1;
                }

                // Clamp to [0, maxWidth<<16] so a large frameDelta cannot overshoot. 0 means fully
                // shown and maxWidth<<16 means fully hidden.
                scrollOffset = scrollOffset < 0 ? 0 : scrollOffset > (maxWidth << 16) ? (maxWidth << 16) : scrollOffset;
            }

            // Converting back to pixels truncates toward zero for negative values as well,
            // matching the sign handling in resetScroll.
            scrollX = scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16;
            int extra = 0;
            short textH = font.height();
            int spriteX = screenWidth - ballIcons[0].frameWidth(rowOffset);
            int slotA = 0;
            int slotB = 0;
            if (target != -1) {
                int spriteIndex = FlockSimulation.clampLevel(target);
                if (FlockSimulation.actionTaken && !FlockSimulation.autoPlay) {
                    // modeElapsed*65536/32768 doubles the elapsed time, so after >>16 the count
                    // steps every half unit. Frames then cycle clampLevel(1..6). For example,
                    // modeElapsed 98304 gives 196608, then 3, then clampLevel(4).
                    int fixed = (int) ((long) GameSession.gameState2.modeElapsed * 65536L / 32768);
                    fixed = fixed < 0 ? -(-fixed >> 16) : fixed >> 16;
                    spriteIndex = FlockSimulation.clampLevel(1 + fixed % 6);
                }

                ballIcons[spriteIndex].drawFrame(graphics, rowOffset, scrollX + spriteX, 0);
            }

            font.drawString(graphics, (new StringBuffer()).append("").append(Strings.lookup(161)).append("").toString(), scrollX + spriteX - labelWidth, 0, shadowStyle);
            short labelPx = font.stringWidth(label);
            font.drawString(graphics, label, scrollX + screenWidth - labelPx, textH, shadowStyle);
            if (bannerVisible) {
                if (target == -1) {
                    short questionWidth = font.stringWidth("?");
                    font.drawString(graphics, "?", scrollX + spriteX + (ballIcons[0].frameWidth(rowOffset) >> 1) - (questionWidth >> 1), 0, shadowStyle);
                } else if (warn) {
                    short bangWidth = font.stringWidth("!");
                    font.drawString(graphics, "!", scrollX + spriteX + (ballIcons[0].frameWidth(rowOffset) >> 1) - (bangWidth >> 1), 0, shadowStyle);
                }
            }
        }
    }
}

    /**
     * playerNames and labelWidths need at least two entries and at least playerCount entries.
     * Widths are cached here so drawing does not need to re-measure.
     */
    public static final void updateLabels() {
        int k2;
        if (FlockSimulation.controlMode == 0) {
            // Break practice shows a single label and leaves the second slot empty with width 0.
            if (FlockSimulation.playMode == 1) {
                playerNames[0] = "BREAK";
                playerNames[1] = "";
                labelWidths[0] = FontSet.largeFont.stringWidth(playerNames[0]);
                labelWidths[1] = FontSet.largeFont.stringWidth(playerNames[1]);
            } else {
                for (k2 = 0; k2 < FlockSimulation.playerCount; k2++) {
                    playerNames[k2] = playerName(k2);
                    labelWidths[k2] = FontSet.largeFont.stringWidth(playerNames[k2]);
                }

            }
        } else {
            playerNames[0] = Metrics.labelFor(FlockSimulation.spareCounter);
            if (GameMenuScreen.menuMode == 3) {
                playerNames[1] = (new StringBuffer()).append("").append(Strings.lookup(204)).append("").toString();
            } else if (FlockSimulation.playMode == 2) {
                playerNames[1] = "$game.playername.survival$";
            } else if (FlockSimulation.playMode == 1) {
                playerNames[1] = "PRACTICE";
            } else if (GameMenuScreen.menuMode == 1) {
                playerNames[1] = (new StringBuffer()).append("").append(Strings.lookup(203)).append("").toString();
            } else {
                playerNames[1] = Metrics.labelFor(FlockSimulation.seed);
            }

            labelWidths[0] = FontSet.largeFont.stringWidth(playerNames[0]);
            labelWidths[1] = FontSet.largeFont.stringWidth(playerNames[1]);
        }
    }

public static final void setLabelsFlag(boolean blank) {
    playerNames[0] = (new StringBuffer()).append("").append(Strings.lookup(204)).append("").toString();
    labelWidths[0] = FontSet.largeFont.stringWidth(playerNames[0]);
    if (blank) {
        playerNames[1] = "";
        labelWidths[1] = 0;
    } else {
        playerNames[1] = (new StringBuffer()).append("").append(Strings.lookup(204)).append("").toString();
        // Both slots hold the same text, so measuring slot 0 gives the same width.
        labelWidths[1] = FontSet.largeFont.stringWidth(playerNames[0]);
    }
}

    /**
     * valueTexts needs playerCount entries. In play mode 0 the summary reads "a(b)c", so
     * moveCounts {3,5} with currentPlayer 1 gives "3(1)5". Other modes get an empty summary.
     */
    public static final void buildTexts() {
        for (int i = 0; i < FlockSimulation.playerCount; ++i) {
            String pre = "" + FlockSimulation.scores[i];
            valueTexts[i] = pre;
        }
        if (FlockSimulation.playMode == 0) {
            summaryText = (new StringBuffer()).append("").append(moveCounts[0]).
                    append("(").append(currentPlayer).append(")").
                    append(moveCounts[1]).append("").
                    toString();
        }
        else {
            summaryText = "";
        }
    }

  public final void drawPanel2(Graphics graphics) { 
    final int statusFontH = 
    	FontSet.largeFont.height();
    
    final int g = screenHeight - GameMenuScreen.barImage.frameHeight(0);

    // Play modes 1 and 2 show only the left name and score.
    final boolean drawCenterDivider = (FlockSimulation.playMode != 2 && FlockSimulation.playMode!=1);
    final int statusTextY = g + (GameMenuScreen.barImage.frameHeight(0) - statusFontH) / 2;
    final int statusIconY = g + (GameMenuScreen.barImage.frameHeight(0) - activeSprite.frameHeight(0)) / 2;
    // With two or fewer players the pair is always slots 0 and 1 and the marker side follows
    // sideToMove. With more players the mover is shown left against opponentSide, and the marker
    // always uses frame 0 on the left.
    final int statusTextPairBase = FlockSimulation.playerCount <= 2 ? 0 : FlockSimulation.sideToMove;
    final int statusTextPairEnd = FlockSimulation.playerCount <= 2 ? 1 : GameSession.gameState2.opponentSide();
    final boolean statusInvertPair = FlockSimulation.playerCount <= 2 ? FlockSimulation.sideToMove == 0 : true;

    short f5 = FontSet.largeFont.stringWidth(playerNames[statusTextPairBase]);
    			  // Left texts are right-aligned to end at scale(64) for names and scale(89) for
    			  // scores. Right texts start at the mirrored positions.
    			  drawRect.x = (short)( scale(64) - f5);
    			  drawRect.y = (short) statusTextY;
    			  drawRect.width = (short) f5;
    			  // drawRect is a single shared static reused for every text and icon, so these
    			  // calls must not interleave with other users of it.
    			  drawRect.height = (short)statusFontH;
     // draw the name into the rect
     FontSet.largeFont.drawString(graphics, playerNames[statusTextPairBase], drawRect.x, drawRect.y, drawRect);
     
     if(drawCenterDivider) {
       f5 = FontSet.largeFont.stringWidth(playerNames[statusTextPairEnd]);
        
         drawRect.x = (short)(screenWidth - scale(64) );
         drawRect.y = (short)statusTextY;
         drawRect.width = (short) f5;
         drawRect.height = (short) statusFontH;
         
         // draw the name into the rect
         FontSet.largeFont.drawString(graphics, playerNames[statusTextPairEnd], drawRect.x, drawRect.y, drawRect);
     }
     f5 = FontSet.largeFont.stringWidth(valueTexts[statusTextPairBase]);
     drawRect.x = (short)( scale(89) - f5);
    drawRect.y = (short) statusTextY;
    drawRect.width = (short) f5;
    drawRect.height = (short) statusFontH;
    // draw the score into the rect
    FontSet.largeFont.drawString(graphics, valueTexts[statusTextPairBase], drawRect.x, drawRect.y, drawRect);
    
    if(drawCenterDivider) { 
    f5 = FontSet.largeFont.stringWidth(valueTexts[statusTextPairEnd]);
    
    drawRect.x = (short)( screenWidth - scale(89) );
    drawRect.y = (short) statusTextY;
    drawRect.width = (short) f5;
    drawRect.height = (short) statusFontH;
    
    // draw the score into the rect
    FontSet.largeFont.drawString(graphics, valueTexts[statusTextPairEnd], drawRect.x, drawRect.y, drawRect);
    
    }

    if (FlockSimulation.playMode != 2) {
        f5 = FontSet.largeFont.stringWidth(summaryText);
        drawRect.x = (short) (screenWidth / 2 - (f5 / 2));
        drawRect.y = (short) statusTextY;
        drawRect.width = (short) f5;
        drawRect.height = (short) statusFontH;
        FontSet.largeFont.drawString(graphics, summaryText, drawRect.x, drawRect.y, drawRect);
    }
   
    if(statusInvertPair)
   {
    drawRect.x = (short)(0 + scale(1));
     drawRect.y = (short) statusIconY;
    drawRect.width = activeSprite.frameWidth(0);
    drawRect.height = activeSprite.frameHeight(0);
	
    activeSprite.drawFrame(graphics, 0, drawRect.x, drawRect.y);
  }
   else {
	   drawRect.x = (short)((screenWidth - scale(1) - activeSprite.frameWidth(1)));
	    drawRect.y = (short) statusIconY;
	    drawRect.width = activeSprite.frameWidth(0);
	    drawRect.height = activeSprite.frameHeight(0);
		activeSprite.drawFrame(graphics, 1, drawRect.x, drawRect.y);
    }
  }




/**
 * Titles, then panel, then HUD, so the HUD paints on top. The panel is skipped once finished or in
 * mode 0.
 */
public final void drawAll(Graphics graphics) {
        drawTitles(graphics);
        if (!finished && GameSession.gameState2.mode != 0 ) {
            drawPanel2(graphics);
        }
    paintHud(graphics);
}

}
