package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, depths and times here are 16.16 fixed point with 65536 as 1.0, and each `x < 0 ? -(-x
 * >> 16) : x >> 16` converts to whole pixels rounding toward zero rather than down.
 */
public final class GameSession extends Screen implements Listener {
    public static Game currentGame;
    public static boolean paused = false;
    public static boolean finished = false;
    public static int[] moveCounts = new int[2];
    public static int zoom = 64;
    public static int cameraScale = 32768;
    public static int cameraOffset = 0;
    public static Image backgroundImage;
    public static Image foregroundImage;
    private static Sprite[] unitSprites = new Sprite[8];
    private static Sprite[] backSprites = new Sprite[8];
    private static Sprite overlaySprite;
    private static Sprite ballSprite;
    private static Sprite aiRacerA;
    public static MenuList dialog;
    public static MenuItem buttonRestart;
    public static boolean exitPending;
    public static MenuItem bounds;
    public static MenuItem anchorRect;
    public static MenuItem buttonRight;
    private static boolean bannerVisible;
    public static int aimDirection;
    public static int screenWidth;
    public static int screenHeight;
    public static Rect shadowStyle;
    private static int imageHeight;
    public static int fadeProgress;
    private static int[] ballRadii;
    public static Vector entries;
    public static final int MAX_ANGLE;
    public static int baseY;
    public static int cameraY;
    public static int centerX;
    public static int activeSet;
    public static int[][][][] viewPoints;
    public static final int[] modeTypes;
    private static int[] carVector;
    private static int[][] anchorPoints;
    private static int[][] unitPositions;
    private static int[] sortOrder;
    private static int activeMask;
    public static boolean dirty;
    private static int[] hintBounds;
    public static String titleText;
    public static String subtitleText;
    public static int titleStyle;
    public static int subtitleStyle;
    public static boolean titleChanged;
    public static boolean subtitleChanged;
    private static int fadeAlpha;
    private static int auxState;

    public final void drawUnits(Graphics graphics) {
        int count;
        if(dirty){
            activeMask=0;
        }
        count = 0;
        for(int idx = 0; idx < Game.unitCount; ++idx) {
            if(dirty){
                sortOrder[idx] = idx;
            }
            // Unit state lives in int bit masks, one bit per index, so no more than 32 units can
            // be tracked.
            if((Game.activeMask & 1 << idx) != 0) {
                if(dirty || (Game.movingMask & 1 << idx) != 0) {
                    unitPositions[idx][2] = 16777216;
                    activeMask &= ~(1 << idx);
                    Projector.assign(unitPositions[idx],Game.positions[idx]);
                    activeMask |= 1 << idx;
                    count += 1;
                    // Maps projected z to a 16.16 depth of (1 - z) / 2, widened to long so the
                    // 16-bit shift cannot overflow; z = 0 gives 32768, z = -65536 gives 65536, z =
                    // 65536 gives 0.
                    unitPositions[idx][2] = (int) (((long) (131072 - (unitPositions[idx][2] + 65536)) << 16) / 131072L);
                    if(aimDirection == 0) {
                        unitPositions[idx][2] = PoolTable.BOUNCE_FACTOR;
                    } else if(Game.positions[idx][2] < 0){
                        int dx=(Game.positions[idx][0] - viewPoints[activeSet][aimDirection][3][0])< 0? -(Game.positions[idx][0] - viewPoints[activeSet][aimDirection][3][0]):Game.positions[idx][0] - viewPoints[activeSet][aimDirection][3][0];
                        int dy=(Game.positions[idx][1] - viewPoints[activeSet][aimDirection][3][1])< 0? -(Game.positions[idx][1] - viewPoints[activeSet][aimDirection][3][1]):Game.positions[idx][1] - viewPoints[activeSet][aimDirection][3][1];
                        // units too far from the view point are hidden
                        if (((dx > dy) ? dx : dy) > 2359296) {
                            activeMask &= ~(1 << idx);
                            // Units hidden here no longer count as updated, so they alone do not
                            // trigger a re-sort.
                            count -= 1;
                        }
                    }
                }
            } else {
                unitPositions[idx][2] = 16777216;
                activeMask &= ~(1 << idx);
            }
        }
        if(aimDirection == 0) {
            carVector[0] = PoolTable.POCKET_CENTERS[0][0];
            carVector[1] = PoolTable.POCKET_CENTERS[0][1];
            carVector[2] = PoolTable.HALF_LINE_WIDTH;
            Projector.assign(anchorPoints[0],carVector);
            carVector[0] = PoolTable.POCKET_CENTERS[1][0];
            carVector[1] = PoolTable.POCKET_CENTERS[1][1];
            carVector[2] = PoolTable.HALF_LINE_WIDTH;
            Projector.assign(anchorPoints[1],carVector);
            // The two projected pocket centres give a pixel rectangle x, y, width, height, widened
            // by 2 pixels on each side, that is handed to the ball sprite.
            hintBounds[0] = ((anchorPoints[0][0] < 0) ? -(-anchorPoints[0][0] >> 16) : anchorPoints[0][0] >> 16) - 2;
            hintBounds[1] = ((anchorPoints[1][1] < 0) ? -(-anchorPoints[1][1] >> 16) : anchorPoints[1][1] >> 16) - 2;
            hintBounds[2] = (((anchorPoints[1][0] - anchorPoints[0][0]) < 0) ? -(-(anchorPoints[1][0] - anchorPoints[0][0]) >> 16) : (anchorPoints[1][0] - anchorPoints[0][0]) >> 16) + 4;
            hintBounds[3] = (((anchorPoints[0][1] - anchorPoints[1][1]) < 0) ? -(-(anchorPoints[0][1] - anchorPoints[1][1]) >> 16) : (anchorPoints[0][1] - anchorPoints[1][1]) >> 16) + 4;
        } else if(dirty || count > 0) {
            sortByDepth(sortOrder,unitPositions);
            dirty = false;
        }
        // This loop runs before the unit loop, so overlays and balls are drawn beneath the units.
        if(GameSession.overlaySprite != null) {
            for(int idx = 0; idx < Game.unitCount; ++idx) {
                int slot;
                if(aimDirection == 0) {
                    slot = idx;
                } else {
                    slot = GameSession.sortOrder[idx];
                }
                if((GameSession.activeMask & 1 << slot) == 0) {
                    continue;
                }
                int px = unitPositions[slot][0] < 0 ? -(-unitPositions[slot][0] >> 16):unitPositions[slot][0] >> 16;
                int py = unitPositions[slot][1] < 0 ? -(-unitPositions[slot][1] >> 16):unitPositions[slot][1] >> 16;
                if ((aimDirection != 0)) {
                    if (Game.positions[slot][2] == PoolTable.HALF_LINE_WIDTH) {
                        try {
                            int fy;
                            int fz;
                            // Picks a frame from depth: depth * frameCount >> 16, clamped to
                            // 0..frameCount-1, with the shift rounding toward zero; depth 32768
                            // with 8 frames gives 4.
                            int frame = (fz = ((fy = this.unitPositions[slot][2] * this.overlaySprite.frameCount) < 0 ? -(-fy >> 16) : fy >> 16)) < 0 ? 0 : (fz > this.overlaySprite.frameCount - 1 ? this.overlaySprite.frameCount - 1 : fz);
                            // Reverses the index so a larger depth selects a lower frame; with 8
                            // frames, 4 becomes 3 and full depth 65536 (clamped to 7) becomes 0.
                            int frameIdx = this.overlaySprite.frameCount - 1 - frame;//and properly flip the image with minus 1
                            int drawX = px - (this.overlaySprite.frameWidth(frameIdx) >> 1);
                            // Subtraction binds tighter than the shift, so this centres the
                            // overlay vertically on the height of unit sprite 0 at the same frame.
                            int drawY = py + (GameSession.unitSprites[0].frameHeight(frameIdx) - this.overlaySprite.frameHeight(frameIdx) >> 1);
                            this.overlaySprite.drawFrame(graphics, frameIdx, drawX, drawY);
                        } catch (final Exception e1) {
                        }

                    }
                } else {
                    // Offsets the ball by a twelfth of the unit's x and minus an eighteenth of its
                    // y, both in whole pixels, then centres the frame.
                    int drawX = px + (((Game.positions[slot][0] < 0)?-(-Game.positions[slot][0] >> 16):Game.positions[slot][0] >> 16) / 12 - (GameSession.ballSprite.frameWidth(0) >> 1));
                    int drawY = py + ( -((Game.positions[slot][1] < 0)?-(-Game.positions[slot][1] >> 16):Game.positions[slot][1] >> 16) / 18 - (GameSession.ballSprite.frameHeight(0) >> 1));
                    GameSession.ballSprite.drawFrame(graphics, 0, drawX, drawY, hintBounds);
                }
            }
        }
        for(int idx = 0; idx < Game.unitCount; ++idx) {
            int slot;
            if(aimDirection == 0) {
                slot = idx;
            } else {
                slot = GameSession.sortOrder[idx];
            }
            if((GameSession.activeMask & 1 << slot) == 0) {
                continue;
            }
            int spriteIndex = Game.clampLevel(slot);
            int px = unitPositions[slot][0] < 0 ? -(-unitPositions[slot][0] >> 16):unitPositions[slot][0] >> 16;
            int py = unitPositions[slot][1] < 0 ? -(-unitPositions[slot][1] >> 16):unitPositions[slot][1] >> 16;
                int fy;
                int fz;
                int frame = (fz = ((fy = this.unitPositions[slot][2] * unitSprites[spriteIndex].frameCount) < 0 ? -(-fy >> 16) : fy >> 16)) < 0 ? 0 : (fz > unitSprites[spriteIndex].frameCount - 1 ? unitSprites[spriteIndex].frameCount - 1 : fz);
                int frameIdx = unitSprites[spriteIndex].frameCount - 1 - frame;//and properly flip the image with minus 1
                int flipMode = 0;
                Sprite[] sprites = GameSession.unitSprites;
                // With aimDirection 0 the back sprites are used and frame 0 is always drawn,
                // whatever the depth.
                if (this.aimDirection == 0) {
                    sprites = GameSession.backSprites;
                    frameIdx = 0;
                }
                try {
                    final short w = sprites[spriteIndex].frameWidth(frameIdx);
                    final short h = sprites[spriteIndex].frameHeight(frameIdx);
                    sprites[spriteIndex].drawFrame(graphics, frameIdx, px - (w >> 1), py - (h >> 1));
                } catch (final Exception e1) {
                }

        }
    }
    
    public final void drawFrame(Graphics graphics) {
       drawScene(graphics);
       if(bannerVisible) {
          aiRacerA.drawFrame(graphics, 0, scaled(4), scaled(4));
       }

    }
    
    public final void drawScene(Graphics graphics) {
        int top;
        selectPose(aimDirection);
        if(!exitPending){
            updateSteering();
        }
        if(Sprite.clipDirty) {
            graphics.setClip(0, 0, MathUtil.width * 2, MathUtil.height * 2);
            Sprite.clipDirty = false;
        }
        top=0;
        if((aimDirection != 0)) {
            // Transform 2 is Sprite.TRANS_MIRROR, mirroring the image horizontally for mode type
            // 1; anchor 20 is TOP | LEFT.
            int flipMode = (modeTypes[aimDirection] == 1) ? 2 : 0;
            if(backgroundImage != null) {
                try {
                    graphics.drawRegion(backgroundImage, 0, 0, screenWidth, imageHeight, flipMode, 0, 0, 20);
                } catch (final Exception e1) {
                }
            }
        } else {
            // The background scrolls with the camera, and any rows below the image are filled with
            // colour 0.
            top = -cameraY + baseY + centerX;
            if(backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, top, 20);
            }
            if(top + imageHeight < screenHeight) {
                Colors.setColor(graphics, 0);
                graphics.fillRect(0, top + imageHeight, screenWidth, screenHeight);
            }
        }
        render(graphics);
        // The tolerance marker appears only in play mode 4, with a positive tolerance, in mode 6
        // or 12.
        if((Game.playMode == 4) && (Game.tolerance > 0) && ((currentGame.mode == 6) || (currentGame.mode == 12))) {
            int colour,dist;
            // Squares the offset of unit 0 from the saved position in long and shifts by 16 to
            // stay in 16.16 before the root; inside the tolerance it uses 0x00FF00, otherwise
            // 0xFF0000.
            colour = (dist=FixedMath.sqrt((int) (((long) (Game.savedPos[0] - Game.positions[0][0]) * ( Game.savedPos[0] - Game.positions[0][0])) >> 16) + (int) (((long) (Game.savedPos[1] - Game.positions[0][1])*( Game.savedPos[1] - Game.positions[0][1])) >> 16))) < Game.tolerance ? 65280 : 16711680;
            drawMarker(graphics, Game.savedPos[0], Game.savedPos[1], PoolTable.HALF_LINE_WIDTH, Game.tolerance, colour);
            drawMarker(graphics, Game.savedPos[0], Game.savedPos[1], PoolTable.HALF_LINE_WIDTH, Game.tolerance, colour);
        }
        // Units are drawn after the background and marker but before the foreground, which is
        // drawn along the bottom edge and covers them.
        drawUnits(graphics);
        if((aimDirection != 0)) {
            int flipMode = (modeTypes[aimDirection] == 1) ? 2 : 0;
            if(foregroundImage != null) {
                try {
                    graphics.drawRegion(foregroundImage, 0, 0, foregroundImage.getWidth(), foregroundImage.getHeight(), flipMode, 0, screenHeight - foregroundImage.getHeight(), 20);
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        drawOverlay(graphics);
        drawAll(graphics);
    }

    public static final void drawCentered(Graphics g, Font font, String text, int anchor) {
        short width = font.stringWidth(text);
        // The shift applies to the difference, giving the left edge of the centred text.
        font.drawString(g, text, screenWidth - width >> 1, anchor, shadowStyle);
    }
    
    public static final void updateTitles(int mode) {
       String title = null;
       String subtitle = null;

       switch(mode) {
       case -1:{
          title = ("") + Strings.getString(179) + ("");
          titleStyle = 0;
          subtitle = ("") + Strings.getString(175) + ("");
         subtitleStyle = 1;
         break;
      }
      case 2:
      case 3:
      case 4: {
         title = ("") + Strings.getString(176) + ("");
         titleStyle = 5;
         if((currentGame.mode <= 2) && !Game.resetPending) {
             subtitle = ("") + Strings.getString(178) + ("");
             subtitleStyle = 4;
         } else {
             subtitle = ("") + Strings.getString(177) + ("");
             subtitleStyle = 2;
         }
         break;
      }
      case 5: {
         subtitle = ("") + Strings.getString(178) + ("");
         subtitleStyle = 4;
          break;
      }
      case 6: {
         title = ("") + Strings.getString(179) + ("");
         titleStyle = 0;
         if ((GameMenuScreen.menuMode != 3) && (entries.size() > 0)) {
            subtitle = ("") + Strings.getString(180) + ("");
            subtitleStyle = 3;
         }
         break;
      }
      case 7: {
         if(finished) {
            break;
         }

         title = ("") + Strings.getString(181) + ("");
         titleStyle = 6;
         if ((GameMenuScreen.menuMode != 3)) {
            subtitle = ("") + Strings.getString(178) + ("");
            subtitleStyle = 4;
         }
         break;
      }
      case 8: {
         title = ("") + Strings.getString(182) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.getString(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 9:
      case 10: {
         title = ("") + Strings.getString(176) + ("");
         titleStyle = 5;
         subtitle = ("") + Strings.getString(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 12: {
         title = ("") + Strings.getString(179) + ("");
         titleStyle = 0;
         if (entries.size() > 0) {
            subtitle = ("") + Strings.getString(180) + ("");
            subtitleStyle = 3;
         }
         break;
      }



      case 13:
      case 14: {
         title = ("") + Strings.getString(103) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.getString(102) + ("");
         subtitleStyle = 2;
         break;
      }
      case 15: {
         title = ("") + Strings.getString(179) + ("");
         titleStyle = 0;
         subtitle = ("") + Strings.getString(178) + ("");
         subtitleStyle = 4;
         break;
      }
      case 17: {
         title = ("") + Strings.getString(179) + ("");
         titleStyle = 0;
         if (entries.size() > 0) {
            subtitle = ("") + Strings.getString(180) + ("");
            subtitleStyle = 3;
         }
      }
      }

      // A text counts as changed only if it is non-null and differs; the flags are cleared only in
      // drawTitles.
      if(title != null && !title.equals(titleText)) {
         titleChanged = true;
      }

      if(subtitle != null && !subtitle.equals(subtitleText)) {
         subtitleChanged = true;
      }

      // Modes not listed, and mode 7 once finished, leave both texts null, so drawTitles draws
      // neither.
      titleText = title;
      subtitleText = subtitle;
   }
    
    public final void drawTitles(Graphics graphics) {
        short barHeight = GameMenuScreen.barImage.frameHeight(0);
        int y = screenHeight - barHeight;
        // The bar is drawn only while not finished and outside mode 0; the labels then sit one bar
        // height above it.
        if(!finished && currentGame.mode != 0) {
            GameMenuScreen.barImage.drawFrame(graphics, 0, 0, y);
            y -= barHeight;
        }

        if(exitPending) {
            fadeAlpha = 0;
            ((BCanvas)GameMenuScreen.instance).drawLabel(graphics, 0, titleText, y, barHeight, 0, titleStyle);
            ((BCanvas)GameMenuScreen.instance).drawLabel(graphics, 1, subtitleText, y, barHeight, 0, subtitleStyle);
        } else {
            fadeAlpha = 65536 - fadeProgress;
            // Past 3.0 units of elapsed mode time (196608), the changed labels fade in over one
            // unit; at 3.5 elapsed the alpha is 32768.
            if(currentGame.modeElapsed > 196608) {
                fadeAlpha = (currentGame.modeElapsed - 196608) < 0? 0:(currentGame.modeElapsed - 196608) > 65536?65536:currentGame.modeElapsed - 196608;
                // Once the fade completes, the flags are cleared so later frames draw both labels
                // at full alpha.
                if(fadeAlpha == 65536) {
                    titleChanged = false;
                    subtitleChanged = false;
                }
            }

            if(titleText != null) {
                ((BCanvas)GameMenuScreen.instance).drawLabel(graphics, 0, titleText, y, barHeight, titleChanged?fadeAlpha:65536, titleStyle);
            }

            if(subtitleText != null) {
                ((BCanvas)GameMenuScreen.instance).drawLabel(graphics, 1, subtitleText, y, barHeight, subtitleChanged?fadeAlpha:65536, subtitleStyle);
            }
        }
   }
    
    public final void drawPanel(Graphics graphics) {
        // In mode 7, when not paused, drawFrame also draws the banner sprite.
        if ((currentGame.mode == 7) && !Game.paused) {
            drawFrame(graphics);
        } else {
            drawScene(graphics);
        }
        if (exitPending) {
            if ((Sprite.clipDirty)) {
                graphics.setClip(0, 0, MathUtil.width * 2, MathUtil.height * 2);
                Sprite.clipDirty = false;
            }
            Colors.setColor(graphics, 1919533);
            // The dialog fill extends half a font height below its bounds, with 2-pixel bands
            // along the top and bottom edges; dialog must be a ListPanel.
            graphics.fillRect(((ListPanel) dialog).bounds.x, ((ListPanel) dialog).bounds.y, ((ListPanel) dialog).bounds.width, ((ListPanel) dialog).bounds.height + (BCanvas.font.getHeight() / 2));
            Colors.setColor(graphics, 5048842);
           
            graphics.fillRect(((ListPanel) dialog).bounds.x, ((ListPanel) dialog).bounds.y, ((ListPanel) dialog).bounds.width, 2);
            graphics.fillRect(((ListPanel) dialog).bounds.x, ((ListPanel) dialog).bounds.y + ((ListPanel) dialog).bounds.height + (BCanvas.font.getHeight() / 2) - 2, ((ListPanel) dialog).bounds.width, 2);
            GameMenuScreen.instance.drawAnimatedItem(graphics, dialog);
            dialog.paint(graphics);
        }
    }
    
    // rounds the product to a whole 16.16 unit, then divides by b
    public final int divideFixed(int a, int b) {
        a *= b;
        a = a < 32768 ? a - 32768 : a + 32768;
        // Clears the low 16 bits of the magnitude so negative values truncate the same way as
        // positive ones; a product of 100000 becomes 132768, then 131072.
        int q = (a < 0 ? -(-a & ~0xffff) : a & ~0xffff);
        return q/b;
    }
}
