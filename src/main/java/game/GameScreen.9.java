package game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public int counter = 0;
   public int[] activeSprites;
   /** スクリーン横幅(px) */
   public static final int SCREEN_WIDTH  = 132;
   /** スクリーン縦幅(px) */
   public static final int SCREEN_HEIGHT = 176;

   public void paint(Graphics graphics) {
       if ((graphics == null) || paused) {
           return;
       }

       // This counts painted frames. Code that sets it to 0 later in the same frame makes the
       // focusIndex2 == 0 setup at 110 run; -1 at 62 makes the next frame read 0.
       this.focusIndex2++;


       this.screenGraphics2 = graphics;
       this.screenGraphics = graphics;
       this.screenGraphics2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
       // bufferWidth bits 1, 2 and 4 mark the three load stages as done; 7 means all done. Each
       // paint advances at most one stage.
       if (this.bufferWidth != 7) {
           if (this.focusIndex2 == 0) {
               this.screenGraphics2.setColor(0xffffff);
               this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
           }

           // A zero frameDelay runs load frames back to back; the saved value returns at 63.
           long savedDelay = this.frameDelay;
           this.frameDelay = 0;
           // The total is read before the load calls and used as the bar maximum.
           int total = this.getSlotCount() + this.getMode() + this.getTrackCount();
           if ((this.bufferWidth & 1) == 0) {
               if (this.loadNextTrack()) {
                   this.bufferHeight = this.getTrackCount() - 1;
                   this.bufferWidth |= 1;
               }
           } else if ((this.bufferWidth & 2) == 0) {
               // Progress is raised to the count already covered by earlier stages, so the bar
               // never runs backwards.
               if (this.bufferHeight < this.getTrackCount()) {
                   this.bufferHeight = this.getTrackCount();
               }
               if (this.loadNextBank()) {
                   this.bufferHeight = this.getSlotCount() - 1;
                   this.bufferHeight += this.getTrackCount();
                   this.bufferWidth |= 2;
               }
           } else if ((this.bufferWidth & 4) == 0) {
               if (this.bufferHeight < this.getTrackCount() + this.getSlotCount()) {
                   this.bufferHeight = this.getTrackCount() + this.getSlotCount();
               }
               if (this.advanceLoad()) {
                   this.bufferWidth |= 4;
               }
           }

           if (this.bufferWidth == 7) {
               // With the +1 below, the bar reaches total on the finishing frame.
               this.bufferHeight = total - 1;
               this.focusIndex2 = -1;
               this.frameDelay = savedDelay;
           }

           this.bufferHeight += 1;
           this.drawProgressBar(0, 165, SCREEN_WIDTH, 11, this.bufferHeight, total, 0, 0,
                   this.screenGraphics2);
       } else {
           // exitRequested is cleared at 669 only if exitCode did not change during this frame.
           int savedExitCode = this.exitCode;
           if (this.exitRequested) {
               this.screenGraphics2.setColor(0xffffff);
               this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               this.resetInput();
               this.focusIndex2 = 0;
           }

           // A level change resets input and restarts the frame count, so first-frame setup runs
           // again.
           if (this.baseLevel != this.lastLevel) {
               this.resetInput();
               this.baseLevel = this.lastLevel;

               this.focusIndex2 = 0;
           }

           if (this.lastLevel != 0) {
               this.processNextKey();
               this.updateFrame();
           } else {
               this.frameDelay = 33;
               if (this.bufferMode == 0) {
                   if (!this.gameState.isDone()) {
                       this.bufferMode = 1;
                       this.activeSprites = this.curveTable;
                   }
                   int fade = this.focusIndex2 & 0xF;
                   // The low 4 bits ramp the fade and bit 4 picks rising or falling, a 32-frame
                   // cycle. For example, focusIndex2=3 gives 63<<20 | 63 = 0x3F0003F.
                   int fadeColor = (this.focusIndex2 & 0x10) == 0 ? ((fade << 4) + 15 << 20 | (fade << 4) + 15) : ((15 - fade << 4) + 15 << 20 | (15 - fade << 4) + 15);
                   if (this.bonusScore != 14) {
                       this.drawProgressBar(0, 165, SCREEN_WIDTH, 11, this.animLength, 17, 0, fadeColor,
                               this.screenGraphics2);
                   }
                   if (this.exitRequested) {
                       this.screenGraphics2.setColor(0x2FA410);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, 165);
                       this.drawWrappedText(this.getString(65606), this.screenGraphics2,
                               66, 144, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                   }
               } else {
                   this.updateKeyEdges();
                   // Flag 0x100 blanks one frame white and is cleared at 660.
                   if ((this.channels[18] & 0x100) == 0) {
                       if (this.focusIndex2 == 0) {
                           this.activeSprites = this.curveTable;
                           this.screenGraphics2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                           this.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                       }
                       if ((this.exitRequested) || (((this.keysPressed & 0x80) != 0)
                               && ((this.channels[18] & 0x20000) == 0))) {
                           this.activeSprites = this.bufferSizes;
                           // Both fields take 14.
                           this.nextSceneId = (this.lastLevel = 14);
                       }

                       this.frameDelay = 100;
                       this.elapsedTicks += 1;
                       // bossHealth builds up -channels[7] every frame. Its shifted values are the
                       // scroll positions of the background layers.
                       this.bossHealth -= this.channels[7];
                       int i;
                       // Zero marks unfilled rows, and the interpolation at 242 relies on that.
                       for (i = 0; i < SCREEN_HEIGHT; i++) {
                           this.platformY[i] = 0;
                       }
                       // This starts below row 176 so the i=0 row is accepted. Afterwards it holds
                       // the topmost filled row.
                       this.enemySpeed = SCREEN_HEIGHT + 1;
                       this.cutoffY = 106;
                       int segmentPos = this.cameraX2 >> 8;
                       // curveStart is the distance left to the next segment boundary, from 1 to
                       // 256. For example, cameraX2 = 0x12C80 gives segmentPos 300, low byte 44,
                       // curveStart 212 and trackData index 1.
                       this.curveStart = -(segmentPos & 0xFF) + 256;
                       // The curve before the boundary uses only the current segment's value, so
                       // curveSlope is the slope reached at the boundary.
                       this.curveSlope = this.curveStart
                               * this.trackData[(segmentPos >> 8) % this.trackData.length];
                       // baseOffset is the triangular sum (c+1)*c*k/2 of the curve up to the
                       // boundary. Rows past the boundary continue from it with slope curveSlope,
                       // so the road stays continuous across segments.
                       this.baseOffset = (this.curveStart + 1) * (this.curveStart
                               * this.trackData[(segmentPos >> 8) % this.trackData.length]) >> 1;
                       // project track segments onto scanlines, stepping coarser with distance
                       i = 0;
                       while (i < 24) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.trackData.length;
                           // Row for distance i is 176 - i*74/(i+16). For example, i=0 gives 176,
                           // i=16 gives 139 and i=95 gives 113. Row 176 is one past the last
                           // visible row, so platformY, depthBuffer and clipBuffer need at least
                           // SCREEN_HEIGHT + 1 entries.
                           int y = SCREEN_HEIGHT - i * 74 / (i + 16);
                           // Rows only move upward as i grows. A row is written only if it lies
                           // strictly above the last one written, so distances that round to an
                           // already-filled row are dropped.
                           if ((y >= 0) && (this.enemySpeed > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.trackData[segment]) >> 1;
                               } else {
                                   offset = this.baseOffset + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart)
                                                   * ((i - this.curveStart)
                                                           * this.trackData[segment])
                                                   >> 1);
                               }
                               this.enemySpeed = y;
                               // The width shrinks as 16/(i+16): full roadWidth at i=0, half at
                               // i=16. It must stay non-zero, because zero marks a row the
                               // projection missed.
                               this.platformY[y] = this.roadWidth * 16 / (i + 16);
                               // 66 is the screen centre. The left edge is the centre plus the
                               // curve shift, minus the lateral camera offset, minus half the
                               // width.
                               this.depthBuffer[y] = 66 + ((offset >> 10) - (this.cameraX3 >> 8)
                                       - (this.platformY[y] >> 1));
                               // clipBuffer holds the unwrapped track distance of each row. Near
                               // the end of the track it can exceed one lap, which the second
                               // branch at 308 handles.
                               this.clipBuffer[y] = i + segmentPos;
                           }
                           i += 1;
                       }
                       while (i < 36) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.trackData.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.enemySpeed > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.trackData[segment]) >> 1;
                               } else {
                                   offset = this.baseOffset + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.trackData[segment]) >> 1);

                               }
                               this.enemySpeed = y;
                               this.platformY[y] = this.roadWidth * 16 / (i + 16);
                               this.depthBuffer[y] = 66 + ((offset >> 10) - (this.cameraX3 >> 8)
                                       - (this.platformY[y] >> 1));
                               this.clipBuffer[y] = i + segmentPos;
                           }
                           i += 2;
                       }
                       while (i < 48) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.trackData.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.enemySpeed > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.trackData[segment]) >> 1;
                               } else {
                                   offset = this.baseOffset + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.trackData[segment]) >> 1);

                               }
                               this.enemySpeed = y;
                               this.platformY[y] = this.roadWidth * 16 / (i + 16);
                               this.depthBuffer[y] = 66 + ((offset >> 10) - (this.cameraX3 >> 8)
                                       - (this.platformY[y] >> 1));
                               this.clipBuffer[y] = i + segmentPos;
                           }
                           i += 3;
                       }
                       while (i < 96) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.trackData.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.enemySpeed > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.trackData[segment]) >> 1;
                               } else {
                                   offset = this.baseOffset + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.trackData[segment]) >> 1);

                               }
                               this.enemySpeed = y;
                               this.platformY[y] = this.roadWidth * 16 / (i + 16);
                               this.depthBuffer[y] = 66 + ((offset >> 10) - (this.cameraX3 >> 8)
                                       - (this.platformY[y] >> 1));
                               this.clipBuffer[y] = i + segmentPos;
                           }
                           i += 4;
                       }
                       // The step-4 loop stops at 92, so the farthest distance, 95, is projected
                       // here. That pins the top road row to the horizon at row 113.
                       int lastSegment = ((95 + segmentPos) >> 8) % this.trackData.length;
                       int horizon = SCREEN_HEIGHT - 95 * 74 / (95 + 16);
                       if ((horizon >= 0) && (this.enemySpeed > horizon)) {
                           int offset;
                           if (95 < this.curveStart) {
                               offset = (95 + 1) * (95 * this.trackData[lastSegment]) >> 1;
                           } else {
                               offset = this.baseOffset + this.curveSlope * (95 - this.curveStart)
                                       + ((95 + 1 - this.curveStart) * ((95 - this.curveStart)
                                               * this.trackData[lastSegment]) >> 1);
                           }
                           this.enemySpeed = horizon;
                           this.platformY[horizon] = this.roadWidth * 16 / (95 + 16);
                           this.depthBuffer[horizon] = 66 + ((offset >> 10) - (this.cameraX3 >> 8)
                                   - (this.platformY[horizon] >> 1));
                           this.clipBuffer[horizon] = 95 + segmentPos;
                       }
                       // fill the scanlines skipped by the projection by linear interpolation
                       for (int row = this.enemySpeed; row < SCREEN_HEIGHT; row++) {
                           if (this.platformY[row] == 0) {
                               int next = row + 1;
                               while ((next < SCREEN_HEIGHT) && (this.platformY[next] == 0)) {
                                   next++;
                               }
                               // Gap rows get fractions 1/span to (span-1)/span between their
                               // filled neighbours. For example, filled rows 120 and 123 give 121
                               // at 1/3 and 122 at 2/3.
                               int span = next - row + 1;
                               int widthDelta = this.platformY[next] - this.platformY[row - 1];
                               int widthStart = this.platformY[row - 1];
                               int xDelta = this.depthBuffer[next] - this.depthBuffer[row - 1];
                               int depthDelta = this.clipBuffer[next] - this.clipBuffer[row - 1];
                               int xStart = this.depthBuffer[row - 1];
                               int depthStart = this.clipBuffer[row - 1];
                               int step = 1;
                               int fill;
                               for (fill = row; fill < next; fill++) {
                                   this.clipBuffer[fill] = depthStart + depthDelta * step / span;
                                   this.depthBuffer[fill] = xStart + xDelta * step / span;
                                   this.platformY[fill] = widthStart + widthDelta * step / span;
                                   step++;
                               }
                               // This resumes at the filled row that closed the gap; the loop
                               // increment then moves past it.
                               row = fill - 1;
                           }
                       }
                       // Empty ranges (start after end) mean the test at 386 skips no row when no
                       // event is in view.
                       this.gapStart = SCREEN_HEIGHT;
                       this.gapEnd = -1;
                       this.markerStart = SCREEN_HEIGHT;
                       this.markerEnd = -1;
                       for (int event = 0; event < this.activeEventCount; event++) {
                           int type = this.bestScores[this.activeEvents[event] + 1] >> 16 & 0xFF;
                           if ((type == 105) || (type == 106) || (type == 100)) {
                               // The event position is shifted back by a type-specific amount and
                               // wrapped to one track period, then scaled by >> 8 into clipBuffer
                               // units. Types 100, 105 and 106 differ only in shift, length and
                               // which range they set.
                               int start = (this.bestScores[this.activeEvents[event]] - 5120)
                                       % (this.trackData.length << 16) >> 8;
                               int length = 20;
                               this.outroTimer = 8042191;
                               if (type == 106) {
                                   start = (this.bestScores[this.activeEvents[event]] - 8704)
                                           % (this.trackData.length << 16) >> 8;
                                   length = 34;
                                   this.outroTimer = this.colorC;
                               } else if (type == 100) {
                                   start = (this.bestScores[this.activeEvents[event]] - 3584)
                                           % (this.trackData.length << 16) >> 8;
                                   length = 14;
                               }
                               // The event is in view if [start, start+length] overlaps the
                               // distances on screen. The farthest is at row enemySpeed and the
                               // nearest at row 175.
                               if ((start < this.clipBuffer[this.enemySpeed])
                                       && (start + length > this.clipBuffer[SCREEN_HEIGHT - 1])) {
                                   int row = this.enemySpeed;

                                   // Rows run from far to near. The first scan skips rows beyond
                                   // the event; the second consumes rows inside it.
                                   while ((row < SCREEN_HEIGHT)
                                           && (this.clipBuffer[row] > start + length)) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.markerStart = row;
                                   } else {
                                       this.gapStart = row;
                                   }
                                   while ((row < SCREEN_HEIGHT)
                                           && (this.clipBuffer[row] >= start)) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.markerEnd = row;
                                   } else {
                                       this.gapEnd = row;
                                   }
                               } else if ((start + (this.trackData.length << 8)
                                       < this.clipBuffer[this.enemySpeed])
                                       && (start + length + (this.trackData.length << 8)
                                               > this.clipBuffer[SCREEN_HEIGHT - 1])) {
                                   int row = this.enemySpeed;
                                   while ((row < SCREEN_HEIGHT) && (this.clipBuffer[row] > start + length
                                           + (this.trackData.length << 8))) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.markerStart = row;
                                   } else {
                                       this.gapStart = row;
                                   }

                                   while ((row < SCREEN_HEIGHT) && (this.clipBuffer[row] >= start
                                           + (this.trackData.length << 8))) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.markerEnd = row;
                                   } else {
                                       this.gapEnd = row;
                                   }
                               }
                           }
                       }
                       int d = 1;
                       this.screenGraphics2.setColor(this.colorA);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, horizon - this.groundHeight + d);
                       // Each layer scrolls at a different rate (>>10, >>9, >>8). The remainder
                       // can be negative, from -131 to 131, so four copies from -W to 2W always
                       // cover the width.
                       this.drawCell(-SCREEN_WIDTH + (this.bossHealth >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.bossHealth >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.bossHealth >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(2 * SCREEN_WIDTH + (this.bossHealth >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(-SCREEN_WIDTH + (this.bossHealth >> 9) % SCREEN_WIDTH,
                               horizon, 0x100001 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.bossHealth >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.bossHealth >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(
                               2 * SCREEN_WIDTH + (this.bossHealth >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(-SCREEN_WIDTH + (this.bossHealth >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.bossHealth >> 8) % SCREEN_WIDTH, horizon - d,
                               0x100002 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.bossHealth >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(2 * SCREEN_WIDTH + (this.bossHealth >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.colorBase, this.screenGraphics2,
                               this.screenGraphics);
                       // Rows are grouped by 256-unit distance block (distance & 0xFFFFFF00). A
                       // block is drawn when the next row starts a new block.
                       int blockDepth = this.clipBuffer[this.enemySpeed] & 0xFFFFFF00;
                       int blockStart = this.enemySpeed;
                       int lastBlock = 0;
                       int scan = this.enemySpeed;
                       while (lastBlock == 0) {
                           // At the bottom, lastBlock forces the final block to flush, including
                           // row 175.
                           if (scan >= SCREEN_HEIGHT) {
                               scan--;
                               lastBlock = 1;
                           }
                           if (lastBlock != 0 || (blockDepth != (this.clipBuffer[scan] & 0xFFFFFF00))) {
                               for (int line = blockStart; line < scan + lastBlock; line++) {
                                   if ((line >= this.gapStart) && (line <= this.gapEnd)) {
                                       continue;
                                   }
                                   // Seeding from the row's track distance keeps jitter and
                                   // stripes fixed to the road while it scrolls, instead of
                                   // changing every frame. boundary must be non-zero.
                                   this.rng.setSeed(this.clipBuffer[line] / 2);
                                   // nextInt() % 10 lies in -9..9. It is scaled by the row's width
                                   // relative to boundary, so near rows jitter more.
                                   int jitter = this.rng.nextInt() % 10 * this.platformY[line]
                                           / this.boundary;
                                   int shade = this.clipBuffer[line] - (this.cameraX2 >> 8);
                                   // Half the distance from the camera is added to each RGB
                                   // channel. For example, shade 40 adds 0x141414.
                                   int shadeColor = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                   int left = this.depthBuffer[line] + jitter;
                                   int width = this.platformY[line];
                                   this.screenGraphics2.setColor(this.colorB + shadeColor);
                                   this.screenGraphics2.drawLine(left, line, left + width, line);
                                   this.screenGraphics2.setColor(this.colorC + shadeColor);
                                   this.screenGraphics2.drawLine(0, line, left, line);
                                   this.screenGraphics2.drawLine(left + width, line, SCREEN_WIDTH, line);
                                   // Bit 2 of the distance flips every 4 units, which gives
                                   // alternating bands.
                                   if ((this.clipBuffer[line] & 4) == 0) {
                                       this.screenGraphics2.setColor(this.colorB + shadeColor - 0x202020);
                                       int stripe = Math
                                               .abs(this.rng.nextInt()) % this.boundary
                                               * width / this.boundary;
                                       this.screenGraphics2.drawLine(left + stripe, line, left + stripe
                                               + (width >> 6), line);
                                   }
                               }

                               blockDepth = this.clipBuffer[scan] & 0xFFFFFF00;
                               blockStart = scan;
                           }

                           scan++;
                       }
                       this.drawTrackObjects();
                       // 37 - 2t > 0 holds for t up to 18, so the lights show until elapsedTicks
                       // reaches 19.
                       if ((this.elapsedTicks < 10)
                               || (14 - (this.elapsedTicks << 1) + 33 - 10 > 0)) {
                           int lightRight = 0;
                           int lightMiddle = 0;
                           int lightLeft = 0;
                           // Three lights at t <= -11, two from -10 to -6, one from -5 to -2, and
                           // none from -1 onward.
                           if (this.elapsedTicks <= -11) {
                               lightLeft = 1;
                               lightMiddle = 1;
                               lightRight = 1;
                           } else if (this.elapsedTicks <= -6) {
                               lightLeft = 0;
                               lightMiddle = 1;
                               lightRight = 1;
                           } else if (this.elapsedTicks < -1) {
                               lightLeft = 0;
                               lightMiddle = 0;
                               lightRight = 1;
                           } else if (-1 <= this.elapsedTicks && this.elapsedTicks <= 1) {
                               lightLeft = 0;
                               lightMiddle = 0;
                               lightRight = 0;
                               // A press of key bit 4 is checked only while t is in -1..1. It sets
                               // flags 0x1400 and channel fields 11 and 10; 1536 is half of the
                               // 3072 gauge scale.
                               if ((this.keysPressed & 4) != 0) {
                                   this.channels[18] |= 0x1400;
                                   this.channels[11] = 50;
                                   this.channels[10] = 1536;
                                   for (i = 0; i < 10; i++) {
                                       this.initStar(i);
                                   }
                               }

                           }
                           int lightX = 0;
                           if ((lightLeft != 0) || (lightMiddle != 0) || (lightRight != 0)) {
                               lightX = 16;
                           } else {
                               // Once all lights are off, they slide left 2 px per tick: t=2 gives
                               // x=10 and t=18 gives x=-22.
                               lightX = 14 - (this.elapsedTicks << 1);
                           }
                           this.drawCell(lightX, 88 + (this.elapsedTicks & 3), 0x16001C,
                                   this.screenGraphics2, this.screenGraphics);
                           this.drawCell(lightX, 88 + (this.elapsedTicks & 3),
                                   0x16001D + Math.abs(this.elapsedTicks % 2),
                                   this.screenGraphics2, this.screenGraphics);
                           this.drawCell(lightX, 88 + (this.elapsedTicks & 3),
                                   0x160020 + lightLeft, this.screenGraphics2,
                                   this.screenGraphics);
                           this.drawCell(lightX + 8, 88 + (this.elapsedTicks & 3),
                                   0x160020 + lightMiddle, this.screenGraphics2,
                                   this.screenGraphics);
                           this.drawCell(lightX + 8 + 8, 88 + (this.elapsedTicks & 3),
                                   0x160020 + lightRight, this.screenGraphics2,
                                   this.screenGraphics);
                       }
                       // This sorts channelIndex[0..3] by field 6, highest first. After a swap,
                       // first-- and break rescan the same slot, so slot 0 ends with the largest
                       // value.
                       for (int first = 0; first < 4; first++) {
                           for (i = first; i < 4; i++) {
                               if (this.channels[this.channelIndex[i] * 23 + 6] <= this.channels[this.channelIndex[first] * 23 + 6]) {
                                   continue;
                               }
                               int swap = this.channelIndex[i];
                               this.channelIndex[i] = this.channelIndex[first];
                               this.channelIndex[first] = swap;
                               first--;
                               break;
                           }
                       }
                       i = 10;
                       d = 0;
                       while (d < 4) {
                           // Field 22 gets each car's order. The loop stops once car 0 is reached,
                           // after drawing its cells.
                           this.channels[this.channelIndex[d] * 23 + 22] = d;
                           int shakeY = 0;
                           int shakeX = 0;
                           if (this.channelIndex[d] == 0) {
                               if ((this.channels[this.channelIndex[d] * 23 + 18] & 0x62) != 0) {
                                   // (frame + d) & 3 cycles 0..3. The Y offset runs -1, 0, 1, 0
                                   // and the X offset runs 0, -1, 0, 1.
                                   shakeY = (this.focusIndex2 + d & 3) - 1;
                                   if (shakeY == 2) {
                                       shakeY = 0;
                                   }
                                   shakeX = (this.focusIndex2 + d & 3) - 2;
                                   if (shakeX == -2) {
                                       shakeX = 0;
                                   }
                               }
                               if ((this.channels[this.channelIndex[d] * 23 + 18] & 0x20000) == 0) {
                                   this.drawCell(i + shakeX, 2 + shakeY,
                                           0x160000 + this.channels[this.channelIndex[d] * 23],
                                           this.screenGraphics2, this.screenGraphics);
                                   this.drawCell(i + 8 + 2, 4,
                                           0x160010 + this.channels[this.channelIndex[d] * 23 + 22] + 1,
                                           this.screenGraphics2, this.screenGraphics);
                               }
                                   break;
                           }
                           d++;
                       }
                       // channels[6] / trackLength counts whole track lengths covered. The cell is
                       // clamped to 0x160005..0x160007.
                       int positionCell = 0x160004 + ((this.channels[6]) / this.trackLength);
                       if (positionCell < 1441797) {
                           positionCell = 1441797;
                       } else if (positionCell > 1441799) {
                           positionCell = 1441799;
                       }
                       int positionWidth = this.getCellWidth(positionCell);
                       if ((this.channels[18] & 0x20000) == 0) {
                           this.drawCell(2, 166, positionCell, this.screenGraphics2, this.screenGraphics);
                           this.drawCell(3 + positionWidth, 166, 1441807, this.screenGraphics2,
                                   this.screenGraphics);
                           this.drawCell(3 + positionWidth + 1 + 6, 166, 1441799,
                                   this.screenGraphics2, this.screenGraphics);
                       }
                       int lapCell = 0;
                       if (this.autoPlay != 0) {
                           // + binds tighter than &, so this is (1 + elapsedTicks) & 3, in 0..3.
                           // Zero draws nothing.
                           lapCell = 1 + this.elapsedTicks & 3;
                       } else {
                           lapCell = this.channels[19] > 4 ? 1 : this.channels[19];
                       }
                       if ((lapCell != 0) && ((this.channels[18] & 0x20000) == 0)) {
                           this.drawCell(62, 2, 1441826 + lapCell - 1, this.screenGraphics2,
                                   this.screenGraphics);
                           if ((this.channels[19] > 4) && (this.autoPlay == 0)) {
                               this.drawCell(68, 2, 1441796 + (this.channels[19] - 4),
                                       this.screenGraphics2, this.screenGraphics);
                           }
                       }
                       this.drawCell(94, 2, 1441830, this.screenGraphics2, this.screenGraphics);
                       // A field 10 value of 3072 fills 27 px; 1536 gives 13 px.
                       int gaugeWidth = 27 * this.channels[10] / 3072;
                       // While flag 0x4000 is set, the gauge is drawn only on even ticks and
                       // overlaid by a second cell.
                       if (((this.channels[18] & 0x4000) == 0) || ((this.elapsedTicks & 1) == 0)) {
                           this.drawClipped(94, 2, 1441831, this.screenGraphics2,
                                   this.screenGraphics, 0, 0, gaugeWidth, 7);
                       }
                       if (((this.channels[18] & 0x4000) != 0) && ((this.elapsedTicks & 1) == 0)) {
                           this.drawCell(94, 2, 1441832, this.screenGraphics2, this.screenGraphics);
                       }

                       if ((this.channels[18] & 0x20000) != 0) {
                           int rowY = 40;
                           i = 0;
                           // cardValues holds pairs of car id and time in tenths. bossPhase counts
                           // used ints, two per car.
                           while (i < this.bossPhase) {
                               this.drawCell(32, rowY, 0x160000 + this.cardValues[i],
                                       this.screenGraphics2, this.screenGraphics);
                               int rightX = 32 + 68;
                               rowY += 4;
                               int time = this.cardValues[i + 1];
                               // For example, 1234 tenths gives 2 minutes, 03 seconds and 4
                               // tenths. Digits are drawn right to left from x=100, each shifted
                               // by its cell width.
                               int tenths = time % 10;
                               int seconds = time / 10;
                               if (tenths > 10) {
                                   tenths /= 10;
                               }
                               int secondsOfMinute = seconds % 60;
                               int secondsUnits = secondsOfMinute % 10;
                               int secondsTens = secondsOfMinute / 10;
                               int minutes = seconds / 60;
                               int minutesUnits = minutes % 10;
                               int minutesTens = minutes / 10;
                               // 100 minutes or more shows as all nines.
                               if ((minutes / 100) != 0) {
                                   minutesTens = 9;
                                   minutesUnits = 9;
                                   secondsTens = 9;
                                   secondsUnits = 9;
                                   tenths = 9;
                               }
                               int x = rightX - this.getCellWidth(0x160004 + tenths);
                               this.drawCell(x, rowY, 0x160004 + tenths, this.screenGraphics2,
                                       this.screenGraphics);

                               x -= 5;
                               this.drawCell(x, rowY, 0x16000E, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= 5;
                               this.drawCell(x, rowY, 0x16000E, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= this.getCellWidth(0x160004 + secondsUnits);
                               this.drawCell(x, rowY, 0x160004 + secondsUnits, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= this.getCellWidth(0x160004 + secondsTens);
                               this.drawCell(x, rowY, 0x160004 + secondsTens, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= 5;
                               this.drawCell(x, rowY, 0x16000E, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= this.getCellWidth(0x160004 + minutesUnits);
                               this.drawCell(x, rowY, 0x160004 + minutesUnits, this.screenGraphics2,
                                       this.screenGraphics);
                               x -= this.getCellWidth(0x160004 + minutesTens);
                               this.drawCell(x, rowY, 0x160004 + minutesTens, this.screenGraphics2,
                                       this.screenGraphics);
                               rowY += 30;
                               i += 2;
                           }
                       }
                       // Cars stay still until elapsedTicks reaches 0.
                       if ((this.elapsedTicks >= 0)) {
                           this.updateCar(0);
                           this.updateCar(1);
                           this.updateCar(2);
                           this.updateCar(3);
                       }
                       this.updateVehicles();
                       int target;
                       if ((this.channels[18] & 2) != 0) {
                           // The camera target trails the car by 768 units and is wrapped into [0,
                           // trackLength). The +trackLength keeps it non-negative near the start.
                           target = (this.channels[6] - 768 + this.trackLength) % this.trackLength;
                       } else {
                           this.cameraX3 = this.channels[3] >> 1;
                           target = (this.channels[6] - 768 + this.trackLength) % this.trackLength;
                       }
                       int delta = target - this.scrollPos;
                       // A drop below -29184 is taken as crossing the lap end, so the step goes
                       // forward instead of back.
                       if (delta < -29184) {
                           delta += this.trackLength;
                       }
                       // Steps up to 2304 are taken in full; beyond that only a quarter of the
                       // excess is added. For example, delta 4304 moves 2804.
                       if (delta > 2304) {
                           this.scrollPos += 2304 + (delta - 2304 >> 2);
                       } else {
                           this.scrollPos += delta;
                       }
                       this.scrollPos = (this.scrollPos + this.trackLength) % this.trackLength;
                       // Each trackData entry spans 65536 scroll units, so the camera repeats
                       // every trackData.length entries.
                       this.cameraX2 = this.scrollPos % (this.trackData.length << 16);
                       // This loads the bank of the other parity for the position one entry ahead.
                       this.loadSegmentBank(((this.cameraX2 >> 16) + 1) % 2,
                               (this.scrollPos + 65536) % this.trackLength);
                       // This runs once, since bufferMode then leaves 1. The choice depends on
                       // whether the first recorded id is car 0's.
                       if ((((this.channels[18] & 0x20000) != 0)) && (this.bufferMode == 1)) {
                           if (this.cardValues[0] == this.channels[0]) {
                               this.playTrack(1, 0, this.choice, 1);
                           } else {
                               this.playTrack(2, 0, this.choice, 1);
                           }
                           this.bufferMode++;
                       } else if ((((this.channels[18] & 0x20000) != 0))
                               && ((this.elapsedTicks - 20 > this.lastTickEvent)
                                       && (((this.keysPressed & 0x10) != 0) || ((this.bossPhase >= 8)
                                               && (this.elapsedTicks - this.cardValues[7] > 30))))) {
                           for (i = 0; i < 4; i++) {
                               if ((this.channels[this.channelIndex[i] * 23 + 18] & 0x20000) == 0) {
                                   this.cardValues[this.bossPhase++] = this.channels[this.channelIndex[i] * 23];
                                   // A car not yet finished gets elapsedTicks plus its remaining
                                   // distance at 1792 units per tick. For example, 17920 units
                                   // left adds 10.
                                   int remaining = (this.trackLength * 4
                                           - this.channels[this.channelIndex[i] * 23 + 6])
                                           / 1792;
                                   this.cardValues[this.bossPhase++] = this.elapsedTicks + remaining;
                               }
                           }
                           this.releaseResources();
                           this.activeSprites = this.bufferSizes;
                           this.nextSceneId = (this.lastLevel = 24);
                       }
                   } else {
                       this.screenGraphics2.setColor(0xffffff);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                       this.channels[18] &= 0xFFFFFEFF;
                   }
               }
               // At ticks -15 and -14 the whole screen is painted over.
               if ((this.elapsedTicks == -15) || (this.elapsedTicks == -14)) {
                   this.screenGraphics2.setColor(0x2FA410);
                   this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               }
           }

           if (savedExitCode == this.exitCode) {
               this.exitRequested = false;
           }
       }

       if (this.menuIndex == 1) {
           this.menuIndex = 0;
           this.screenGraphics2.setColor(0xffffff);
           this.screenGraphics2.setClip(0, 161, SCREEN_WIDTH, 15);
           this.screenGraphics2.fillRect(0, 161, SCREEN_WIDTH, 15);
           this.screenGraphics2.setColor(0);
           // 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
           font = Font.getFont(0, 0, 8);
           this.screenGraphics2.setFont(font);
           if (this.message2 != null) {
               // Anchor 24 is RIGHT|TOP and anchor 20 is LEFT|TOP.
               this.screenGraphics2.drawString(this.message2.toString(), 130, 163, 24);
           }
           if (this.message != null) {
               this.screenGraphics2.drawString(this.message.toString(), 2, 163, 20);
           }
       }

       // The Graphics passed to paint is valid only during the call, so no reference is kept.
       this.screenGraphics = (this.screenGraphics2 = null);
       debugMode = true;
   }

   public long frameDelay;
   public long lastTick;
   public boolean paused = false;
   public long elapsed = 0L;
   public static boolean debugMode = false;
   public int menuIndex = 0;
   public StringBuffer message2 = null;
   public StringBuffer message = null;
   public int focusIndex2 = 0;
   public Graphics screenGraphics2;
   public Graphics screenGraphics;
   /**
    * Bitmask of finished load stages; 7 means all are done.
    */
   public int bufferWidth = 0;
   public int bufferHeight = 0;
   public int choice = 1;
   public byte phase = 0;
   public byte subPhase;
   public byte[] buffer;
   public static Font font;
   public int keysPressed;
   public GameState gameState;
   public Random rng;
   public int cameraX3;
   public int cameraX2;
   public int scrollPos;
   public int bossHealth;
   public int colorA;
   public int colorB;
   public int colorC;
   public Random random;
   public int lastLevel = 1;
   public int baseLevel = 0;
   public int nextSceneId = 1;
   public int bonusScore;
   public byte loadPhase = 0;
   public boolean arrowsShown;
   public int[] cardValues;
   /**
    * 23 ints per car; car k's field f is at k*23+f, so bare indices below 23 are car 0's fields.
    */
   public int[] channels;
   public int[] channelIndex;
   public int autoPlay;
   public int[] activeSprites2;
   public int boundary;
   public int roadWidth;
   public int enemySpeed;
   public int cutoffY;
   public byte[] trackData;
   public int[] depthBuffer;
   public int[] platformY;
   /**
    * Track distance per screen row, indexed by row from 0 to SCREEN_HEIGHT.
    */
   public int[] clipBuffer;
   public int curveStart;
   public int curveSlope;
   public int baseOffset;
   public int gapStart;
   public int gapEnd;
   public int outroTimer;
   public int markerStart;
   public int markerEnd;
   public int trackLength;
   public int bossPhase;
   public int animLength;
   public int[] curveTable;
   public int elapsedTicks;
   public int lastTickEvent;
   public int colorBase;
   public int groundHeight;
   public int[] bestScores;
   public int[] activeEvents;
   public int activeEventCount;
   public int bufferMode = 0;
   public int[] bufferSizes;
   public boolean exitRequested = false;
   public int exitCode = 0;
}
