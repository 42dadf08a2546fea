package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is static and shared, and the drawing and orientation helpers reuse static scratch
 * arrays, so none of them is reentrant.
 */
public final class GameSession extends Canvas implements Listener {
   public static boolean ready = false;
   public static boolean paused = false;
   public static int cameraScale = 32768;
   private static int drawCount = 0;
   public static boolean active = false;
   public static boolean mirrored = false;
   public static int[][] scoreTable;
   private int depthBias = 0;
   private static int[][] cameraMatrix;
   public static final int MAX_ANGLE;
   private static int[][] segmentBuffer;
   private static final int[][] baseShape;
   private static int[][] ringPoints;
   private static int[][] anchorPoints;
   private static int[] pointDepths;
   public static int[] faceIndex;
   public static int[] faceFlags;
   public static int[][] orientations;
   private static int[] viewOrientation;
   private static int[] rotationAxis;
   private static int[] transformedVec;
   public static final int[] referenceVec;
   public int[] tangent = new int[3];
   public int[] normalVec = new int[3];
   public int[] localPos = new int[3];
   public static final int[] axisX;
   public static final int[] axisY;
   private static int[] scratchVec;

   // Draws the projected polyline; each visible segment gets an outline in edgeColor, then the line itself in faceColor.
   public static final void drawStrip(Graphics g, int[][] strip, int startIdx, int endIdx, int faceColor, int edgeColor) {
      int n = 0;
      // Restores a full-screen clip (2*centerX by 2*centerY) only when Renderer flags a change,
      // then clears the flag.
      if(Renderer.clipChanged) {
         g.setClip(0, 0, 2 * MathUtil.centerX, 2 * MathUtil.centerY);
         Renderer.clipChanged = false;
      }

      // The end is clamped to [startIdx, strip.length] and the start to [0, end-1], so a range
      // past the strip's end is cut short.
      int j = endIdx < startIdx?startIdx:(endIdx > strip.length?strip.length:endIdx);
      int k = startIdx < 0?0:(startIdx > j - 1?j - 1:startIdx);

      for(int i = k; i < j; ++i) {
         Vectors.project(anchorPoints[n], strip[i]);
         pointDepths[n] = Vectors.camera.depthOf(strip[i]);
         // A segment is drawn only from the second point on, and only when both ends lie beyond
         // Vectors.nearDepth. A point at or before that depth drops both segments touching it.
         if(i > k && pointDepths[n] > Vectors.nearDepth && pointDepths[1 - n] > Vectors.nearDepth) {
            int dx = anchorPoints[n][0] - anchorPoints[1 - n][0] < 0?-(anchorPoints[n][0] - anchorPoints[1 - n][0]):anchorPoints[n][0] - anchorPoints[1 - n][0];
            int dy = anchorPoints[n][1] - anchorPoints[1 - n][1] < 0?-(anchorPoints[n][1] - anchorPoints[1 - n][1]):anchorPoints[n][1] - anchorPoints[1 - n][1];
            Colors.setColor(g, edgeColor);
            // Mostly horizontal segment: two copies shifted left and right by off pixels form the
            // outline. off is half the run-to-rise ratio, kept in 1..2; dx=30, dy=5 gives 6>>1=3,
            // clamped to 2. A flat segment (dy 0) gets no outline, which also avoids dividing by
            // zero.
            if(dx > dy) {
               if(dy > 0) {
                  int off = dx / dy >> 1;
                  if(off < 1) {
                     off = 1;
                  } else if(off > 2) {
                     off = 2;
                  }

                  // Coordinates are 16.16. a<0 ? -(-a>>16) : a>>16 truncates toward zero, so -1.5
                  // (-98304) becomes -1 where a plain shift gives -2.
                  Vectors.drawLine(g, (anchorPoints[n][0] < 0?-(-anchorPoints[n][0] >> 16):anchorPoints[n][0] >> 16) - off, anchorPoints[n][1] < 0?-(-anchorPoints[n][1] >> 16):anchorPoints[n][1] >> 16, (anchorPoints[1 - n][0] < 0?-(-anchorPoints[1 - n][0] >> 16):anchorPoints[1 - n][0] >> 16) - off, anchorPoints[1 - n][1] < 0?-(-anchorPoints[1 - n][1] >> 16):anchorPoints[1 - n][1] >> 16);
                  Vectors.drawLine(g, (anchorPoints[n][0] < 0?-(-anchorPoints[n][0] >> 16):anchorPoints[n][0] >> 16) + off, anchorPoints[n][1] < 0?-(-anchorPoints[n][1] >> 16):anchorPoints[n][1] >> 16, (anchorPoints[1 - n][0] < 0?-(-anchorPoints[1 - n][0] >> 16):anchorPoints[1 - n][0] >> 16) + off, anchorPoints[1 - n][1] < 0?-(-anchorPoints[1 - n][1] >> 16):anchorPoints[1 - n][1] >> 16);
               }
            } else if(dx > 0) {
               int off = dy / dx >> 1;
               if(off < 1) {
                  off = 1;
               } else if(off > 2) {
                  off = 2;
               }

               Vectors.drawLine(g, anchorPoints[n][0] < 0?-(-anchorPoints[n][0] >> 16):anchorPoints[n][0] >> 16, (anchorPoints[n][1] < 0?-(-anchorPoints[n][1] >> 16):anchorPoints[n][1] >> 16) - off, anchorPoints[1 - n][0] < 0?-(-anchorPoints[1 - n][0] >> 16):anchorPoints[1 - n][0] >> 16, (anchorPoints[1 - n][1] < 0?-(-anchorPoints[1 - n][1] >> 16):anchorPoints[1 - n][1] >> 16) - off);
               Vectors.drawLine(g, anchorPoints[n][0] < 0?-(-anchorPoints[n][0] >> 16):anchorPoints[n][0] >> 16, (anchorPoints[n][1] < 0?-(-anchorPoints[n][1] >> 16):anchorPoints[n][1] >> 16) + off, anchorPoints[1 - n][0] < 0?-(-anchorPoints[1 - n][0] >> 16):anchorPoints[1 - n][0] >> 16, (anchorPoints[1 - n][1] < 0?-(-anchorPoints[1 - n][1] >> 16):anchorPoints[1 - n][1] >> 16) + off);
            }

            // The face line is drawn last so it sits on top of its outline.
            Colors.setColor(g, faceColor);
            Vectors.drawLine(g, anchorPoints[n][0] < 0?-(-anchorPoints[n][0] >> 16):anchorPoints[n][0] >> 16, anchorPoints[n][1] < 0?-(-anchorPoints[n][1] >> 16):anchorPoints[n][1] >> 16, anchorPoints[1 - n][0] < 0?-(-anchorPoints[1 - n][0] >> 16):anchorPoints[1 - n][0] >> 16, anchorPoints[1 - n][1] < 0?-(-anchorPoints[1 - n][1] >> 16):anchorPoints[1 - n][1] >> 16);
         }

         // Slot n holds the current point and 1-n the previous one. After the copy and flip, the
         // slot the next point overwrites is not the one holding this point.
         anchorPoints[1 - n][0] = anchorPoints[n][0];
         anchorPoints[1 - n][1] = anchorPoints[n][1];
         pointDepths[1 - n] = pointDepths[n];
         n = 1 - n;
      }

   }

   /**
    * Copies only x and y of both points and sets both z values to PoolTable.HALF_LINE_WIDTH.
    * segmentBuffer is shared static scratch, so this call is not reentrant.
    */
   public static final void drawSegment(Graphics g, int[] p1, int[] p2, int faceColor, int edgeColor) {
      segmentBuffer[0][0] = p1[0];
      segmentBuffer[0][1] = p1[1];
      segmentBuffer[1][0] = p2[0];
      segmentBuffer[1][1] = p2[1];
      segmentBuffer[0][2] = segmentBuffer[1][2] = PoolTable.HALF_LINE_WIDTH;
      drawStrip(g, segmentBuffer, 0, 2, faceColor, edgeColor);
   }

   public final void buildRingPoints() {
      int n = 10;
      ringPoints = new int[11][3];
      int currentX = 0;
      int currentY = 0;
      int z = PoolTable.PIXEL_SCALE;
      // i is the angle step: 2^39 / (10 << 16) = 838860. Point s uses angle s*i, so the 11 points
      // run from 0 to 8388600.
      int i = (int)(549755813888L / (long)(n << 16));
      int x = 0;
      int y = -PoolTable.CUE_Y_OFFSET;

      for(int s = 0; s <= n; ++s) {
         int angle = s < 0?-(-s << 16):s << 16;
         // Each ternary is a 16.16 multiply that truncates toward zero. It reads bit 27 as the
         // sign, which matches the real sign only while both operands stay under 2048.0 in
         // magnitude.
         int angleFraction = FixedMath.sin((((angle ^ i) & 134217728) != 0?-(int)((long)(-angle) * (long)i >> 16):(int)((long)angle * (long)i >> 16)) + 4194304);
         int radiusY = FixedMath.sin((((angle ^ i) & 134217728) != 0?-(int)((long)(-angle) * (long)i >> 16):(int)((long)angle * (long)i >> 16)) + 4194304 + 4194304);
         // Both offsets are scaled by PIXEL_SCALE. The ring is offset by -CUE_Y_OFFSET in y and
         // lies at z = 0.
         int xOffset = ((angleFraction ^ z) & 134217728) != 0?-(int)((long)(-angleFraction) * (long)z >> 16):(int)((long)angleFraction * (long)z >> 16);
         int yOffset = ((radiusY ^ z) & 134217728) != 0?-(int)((long)(-radiusY) * (long)z >> 16):(int)((long)radiusY * (long)z >> 16);
         ringPoints[s][0] = xOffset + 0;
         ringPoints[s][1] = yOffset + y;
         ringPoints[s][2] = 0;
      }

   }

   /**
    * The base shape, then the optional ring, then the overlay, so each draws over the ones before.
    */
   public final void render(Graphics g) {
      drawStrip(g, baseShape, 0, baseShape.length, 14939352, 9881722);
      if(FlockSimulation.isRingVisible()) {
         drawStrip(g, ringPoints, 0, ringPoints.length, 14939352, 9881722);
      }

      drawOverlay(g, 0, PoolTable.CUE_Y_SHORT_OFFSET);
   }

   /**
    * In-place bubble sort of the first FlockSimulation.unitCount entries, largest values[idx][2]
    * first, so indices needs at least that many entries. A pass with no swap leaves begin at
    * indices.length, which ends the loop; otherwise the next pass starts one before the first
    * swap.
    */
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
         // 1 << i uses i modulo 32, so unit 32 reads the same mask bit as unit 0.
         if((FlockSimulation.movingMask & 1 << i) != 0) {
            int forces1 = FlockSimulation.forces[i][0];
            int w = 0;
            // Forces under 16 in magnitude (16/65536) are a dead zone and skip this rotation.
            if(forces1 <= -16 || forces1 >= 16) {
               forces1 *= 4;
               // w is -(force * 4 * timeDelta) in 16.16. Force 100 and timeDelta 65536 give -400,
               // which the wrap below turns into 16776817.
               w = -(((forces1 ^ timeDelta) & 134217728) != 0?-(int)((long)(-forces1) * (long)timeDelta >> 16):(int)((long)forces1 * (long)timeDelta >> 16));

               // wrap the angle into one turn
               for(; w < 0; w += 16777217) {
                  ;
               }

               while(w > 16777216) {
                  w -= 16777217;
               }

               Vectors.rotate(orientations[i], w);
            }

            forces1 = FlockSimulation.forces[i][1];
            if(forces1 <= -16 || forces1 >= 16) {
               // The second force component is weighted 16, against 4 for the first.
               forces1 *= 16;
               w = -(((forces1 ^ timeDelta) & 134217728) != 0?-(int)((long)(-forces1) * (long)timeDelta >> 16):(int)((long)forces1 * (long)timeDelta >> 16));

               for(; w < 0; w += 16777217) {
                  ;
               }

               while(w > 16777216) {
                  w -= 16777217;
               }

               FixedVector.normalizeInto(transformedVec, FlockSimulation.velocities[i]);
               // rotation axis = direction of travel x reference vector
               rotationAxis[0] = ((transformedVec[1] ^ referenceVec[2]) & 134217728) != 0?-(int)((long)(-transformedVec[1]) * (long)referenceVec[2] >> 16):(int)((long)transformedVec[1] * (long)referenceVec[2] >> 16);
               rotationAxis[0] -= ((transformedVec[2] ^ referenceVec[1]) & 134217728) != 0?-(int)((long)(-transformedVec[2]) * (long)referenceVec[1] >> 16):(int)((long)transformedVec[2] * (long)referenceVec[1] >> 16);
               rotationAxis[1] = ((transformedVec[2] ^ referenceVec[0]) & 134217728) != 0?-(int)((long)(-transformedVec[2]) * (long)referenceVec[0] >> 16):(int)((long)transformedVec[2] * (long)referenceVec[0] >> 16);
               rotationAxis[1] -= ((transformedVec[0] ^ referenceVec[2]) & 134217728) != 0?-(int)((long)(-transformedVec[0]) * (long)referenceVec[2] >> 16):(int)((long)transformedVec[0] * (long)referenceVec[2] >> 16);
               rotationAxis[2] = ((transformedVec[0] ^ referenceVec[1]) & 134217728) != 0?-(int)((long)(-transformedVec[0]) * (long)referenceVec[1] >> 16):(int)((long)transformedVec[0] * (long)referenceVec[1] >> 16);
               rotationAxis[2] -= ((transformedVec[1] ^ referenceVec[0]) & 134217728) != 0?-(int)((long)(-transformedVec[1]) * (long)referenceVec[0] >> 16):(int)((long)transformedVec[1] * (long)referenceVec[0] >> 16);
               // A zero velocity, or one parallel to referenceVec, gives a zero axis.
               Vectors.rotateAround(orientations[i], rotationAxis, w);
            }
         }
      }

   }

   /**
    * When active, the back sector stays 0, so packSector never folds x and sectorFlags never
    * reports it.
    */
   public final void computeFaceSector(int idx) {
      toViewSpace(viewOrientation, FlockSimulation.positions[idx], orientations[idx]);
      int fx = this.frontSector(viewOrientation);
      int bx = 0;
      if(!active) {
         bx = this.backSector(viewOrientation);
      }

      faceIndex[idx] = this.packSector(bx, fx);
      faceFlags[idx] = this.sectorFlags(bx, fx);
   }

   /**
    * Before normalizing, each component is a whole multiple of 65536 from randomInRange(0, 10), so
    * directions come from a coarse integer grid.
    */
   public static final void randomizeOrientations() {
      for(int i = 0; i < FlockSimulation.unitCount; ++i) {
         orientations[i][0] = 65536 * FlockSimulation.randomInRange(0, 10);
         orientations[i][1] = 65536 * FlockSimulation.randomInRange(0, 10);
         orientations[i][2] = 65536 * FlockSimulation.randomInRange(0, 10);
         FixedVector.normalizeInto(orientations[i], orientations[i]);
      }

   }

   // Maps vec from the frame that faces the camera at position into world space.
   public final void toViewSpace(int[] out, int[] position, int[] vec) {
      // localPos becomes the unit direction from the camera position (cameraMatrix[3]) to
      // position. normalVec = cameraMatrix[1] x localPos and tangent = localPos x normalVec
      // complete the frame. normalVec is not renormalized, so it is unit length only when
      // cameraMatrix[1] is unit and perpendicular to localPos. All three fields are overwritten on
      // every call.
      this.localPos[0] = position[0] - cameraMatrix[3][0];
      this.localPos[1] = position[1] - cameraMatrix[3][1];
      this.localPos[2] = position[2] - cameraMatrix[3][2];
      FixedVector.normalizeInto(this.localPos, this.localPos);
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
      // out = vec[0]*normalVec + vec[1]*tangent + vec[2]*localPos.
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
    * Only x and y of the normalized copy enter the dot products. Within 45 degrees of axisY the
    * sector is (1 - at)*4 truncated, 0..3: at = 65536 gives 0 and at = 0 gives 4, clamped to 3.
    * Otherwise it is 4 + at*4 truncated, 4..7: at = 46341 gives 6.
    */
   public final int frontSector(int[] v) {
      FixedVector.normalizeCopy(scratchVec, v);
      int at = (((scratchVec[0] ^ axisX[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)axisX[0] >> 16):(int)((long)scratchVec[0] * (long)axisX[0] >> 16)) + (((scratchVec[1] ^ axisX[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)axisX[1] >> 16):(int)((long)scratchVec[1] * (long)axisX[1] >> 16));
      at = at < 0?-at:at;
      int an = (((scratchVec[0] ^ axisY[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)axisY[0] >> 16):(int)((long)scratchVec[0] * (long)axisY[0] >> 16)) + (((scratchVec[1] ^ axisY[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)axisY[1] >> 16):(int)((long)scratchVec[1] * (long)axisY[1] >> 16));
      an = an < 0?-an:an;
      int f2;
      int sector;
      // 46341 is cos 45 degrees in 16.16 fixed point
      if(an > 46341) {
         f2 = (65536 - at) * 4;
         sector = f2 < 0?-(-f2 >> 16):f2 >> 16;
         sector = sector < 0?0:(sector > 3?3:sector);
      } else {
         f2 = at * 4;
         sector = f2 < 0?-(-f2 >> 16):f2 >> 16;
         sector = sector + 4;
         sector = sector < 4?4:(sector > 7?7:sector);
      }

      return sector;
   }

   /**
    * Uses (v[2], v[0]) as the 2D vector and overwrites scratchVec. Near axisY the range is 4..6
    * from at*3: at = 30000 gives 90000>>16 = 1, so sector 5. Otherwise it is 0..3, as in
    * frontSector.
    */
   public final int backSector(int[] v) {
      scratchVec[0] = v[2];
      scratchVec[1] = v[0];
      FixedVector.normalizeCopy(scratchVec, scratchVec);
      int at = (((scratchVec[0] ^ axisX[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)axisX[0] >> 16):(int)((long)scratchVec[0] * (long)axisX[0] >> 16)) + (((scratchVec[1] ^ axisX[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)axisX[1] >> 16):(int)((long)scratchVec[1] * (long)axisX[1] >> 16));
      at = at < 0?-at:at;
      int an = (((scratchVec[0] ^ axisY[0]) & 134217728) != 0?-(int)((long)(-scratchVec[0]) * (long)axisY[0] >> 16):(int)((long)scratchVec[0] * (long)axisY[0] >> 16)) + (((scratchVec[1] ^ axisY[1]) & 134217728) != 0?-(int)((long)(-scratchVec[1]) * (long)axisY[1] >> 16):(int)((long)scratchVec[1] * (long)axisY[1] >> 16));
      an = an < 0?-an:an;
      int f2;
      int sector;
      if(an > 46341) {
         f2 = at * 3;
         sector = f2 < 0?-(-f2 >> 16):f2 >> 16;
         sector = sector + 4;
         sector = sector < 4?4:(sector > 6?6:sector);
      } else {
         f2 = (65536 - at) * 4;
         sector = f2 < 0?-(-f2 >> 16):f2 >> 16;
         sector = sector < 0?0:(sector > 3?3:sector);
      }

      return sector;
   }

   /**
    * When mirrored, returns the front sector y unchanged (0..7). Otherwise y 4..7 folds to 0..3
    * and x 4..7 reverses to 3..0, giving 0..15; y = 6, x = 5 gives 2*4 + 2 = 10.
    */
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

   /**
    * Nonzero exactly when packSector folded an input: 5 for y, 3 for x, 6 for both. Always 0 when
    * mirrored.
    */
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
}
