package game;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen
  extends GameCanvas
  implements Runnable, PlayerListener
{
  public boolean paused = false;
  public long lastTime = 0L;
  public StringBuffer textBuffer = null;
  public StringBuffer lineBuffer = null;
  public Graphics screenGraphics2;
  public Graphics screenGraphics;
  public byte screenMode = 0;
  public byte lastScreenMode;
  public StringBuffer[] textLines;
  public short[] textOffsets;
  public Player musicPlayer;
  public byte[][] soundData;
  public int frameCounter = 0;
  public Random random;
  public Random particleRandom;
  public int cameraX2;
  public int scrollPos;
  public byte gameState = 0;
  public Random levelRandom;
  public byte difficulty = 0;
  public int[] counters;
  public boolean soundEnabled;
  public int[] playerData;
  public int eventCode;
  // Objects are stored as records of 23 ints each.
  public int[] channels;
  public int[] scratch;
  public int boundary;
  public int enemySpeed;
  public byte[] trackData;
  public int[] depthBuffer;
  public int[] platformY;
  public int[] clipBuffer;
  public int centerX;
  public int centerY;
  public int respawnY;
  public int cameraLimit;
  public int endRow;
  public int outroTimer;
  public int bandStart;
  public int bandEnd;
  public int carIndex;
  public int trackLength;
  public int[] lapTimes;
  public int elapsedTicks;
  public int colorBase;
  public int[] slotScores;
  public int[] slotNames;
  public int[] slotLevels;
  public int activeIndex;
  public int[] bestScores;
  public int[] bestTimes;
  public int[] hudValues;
  public int recordCount;
  public int[] activeEvents;
  public int activeEventCount;
  // Star field: 7 ints per star.
  public int[] bufferIndex;
  /**
   * This maps a bank number to its slot and holds -1 when the bank is not loaded.
   */
  public byte[] bankIndex;
  public short[][] cellIds;
  public short[][] cellFlags;
  public short[][] cellDx;
  public short[][] cellDy;
  public short[][] cellTimes;
  public short[][] cellDurations;
  public Image[] bankImages;
  public int cursorX = 0;
  
  public void initObject(int k, int i)
  {
    channels[(i + 19)] = 0;
    
    clearObject(k, i);
    channels[(k + 0)] = 51;
    channels[(k + 3)] = channels[(i + 3)];
    // The new record is placed 512 behind record i, wrapping below zero. Position 300 on a 65536
    // track gives 65324.
    channels[(k + 6)] = ((channels[(i + 6)] - 512 + trackLength) % trackLength);
    // Field 5 holds the same position wrapped to trackData.length << 16.
    channels[(k + 5)] = ((channels[(k + 6)] + (trackData.length << 16)) % (trackData.length << 16));
  }
  
  public void deactivateOthers(int index)
  {
    for (int i = 0; i < 4; i++) {
      if (i != index) {
        if (channels[(i * 23 + 12)] == 0)
        {
          if (i == 0) {
            channels[(i * 23 + 18)] |= 0x180;
          }
          channels[(i * 23 + 8)] = 4608;
          channels[(i * 23 + 18)] &= ~0x5620;
          channels[(i * 23 + 18)] |= 0x50;
        }
      }
    }
  }
  
  public void drawVehicle(int index)
  {
    int j = index * 23;
    int k = 1572912;
    if (projectPoint(channels[(j + 3)], channels[(j + 4)], channels[(j + 5)]))
    {
      // This picks one of eight cell sizes from respawnY, clamped to 0..7. For example, respawnY
      // 20828 gives 5.
      int n = (55188 - respawnY) / 5728;
      if (n < 0) {
        n = 0;
      } else if (n >= 8) {
        n = 7;
      }
      if (channels[(j + 0)] == 50) {
        drawCell(centerX, centerY, 1572912 + n, screenGraphics2, screenGraphics);
      } else if (channels[(j + 0)] == 51)
      {
        // Type 51 uses the next smaller size, still clamped at 0.
        if (--n < 0) {
          n = 0;
        }
        drawCell(centerX, centerY, 1572928 + n, screenGraphics2, screenGraphics);
      }
    }
  }
  
  public void updateVehicles()
  {
    // Offset 92 is record 4. Records 4 to 11 are vehicles, and records 0 to 3 are drawn through
    // drawObject.
    int j = 92;
    for (int k = 4; k < 12; k++) {
      if (channels[(j + 6)] != -1)
      {
        if (channels[(j + 0)] == 50)
        {
          // Field 11 counts down for type 50 records. At zero the record is freed and no later
          // vehicle is updated this call.
          if (--channels[(j + 11)] <= 0)
          {
            channels[(j + 6)] = -1;
            break;
          }
          int m;
          // This finds the vehicle in the sorted visible list, then steers it 2560 toward the next
          // record further along with an index below 4.
          for (m = 0; (m < recordCount) && (hudValues[m] != k); m++) {}
          if (m < recordCount)
          {
            while ((m < recordCount) && (hudValues[m] >= 4)) {
              m++;
            }
            if (m < recordCount) {
              if (channels[(j + 3)] > channels[(hudValues[m] * 23 + 3)]) {
                channels[(j + 3)] -= 2560;
              } else {
                channels[(j + 3)] += 2560;
              }
            }
          }
        }
        // Field 6 is the track position and is -1 when the record is free. Field 10 is added to it
        // each call.
        channels[(j + 6)] += channels[(j + 10)];
        
        channels[(j + 5)] = ((channels[(j + 6)] + (trackData.length << 16)) % (trackData.length << 16));
        
        int t0 = (channels[(j + 6)] - 1024 + trackLength) % trackLength;
        
        int t1 = (channels[(j + 6)] + 1024) % trackLength;
        for (int i1 = 0; i1 < recordCount; i1++) {
          if ((hudValues[i1] < 4) && (channels[(j + 2)] != hudValues[i1]) && ((channels[(hudValues[i1] * 23 + 18)] & 0x62) == 0))
          {
            int t2 = (channels[(hudValues[i1] * 23 + 6)] + 768) % trackLength;
            
            int t3 = (channels[(hudValues[i1] * 23 + 6)] - 768 + trackLength) % trackLength;
            // The four cases cover each window wrapping or not at the track end. The last two
            // terms need the two lanes to be less than 11520 apart.
            if ((((t3 < t2) && (t0 < t1) && (t1 > t3) && (t0 < t2)) || ((t3 > t2) && (t0 < t1) && (t1 > t3) && (t0 > t2)) || ((t3 > t2) && (t0 > t1) && (t1 < t3) && (t0 > t2)) || ((t3 < t2) && (t0 > t1) && (t1 > t3) && (t0 > t2))) && (channels[(j + 3)] - 4096 < channels[(hudValues[i1] * 23 + 3)] + 7424) && (channels[(j + 3)] + 4096 > channels[(hudValues[i1] * 23 + 3)] - 7424))
            {
              if (!((j == 0) && ((channels[4] > 0) || ((channels[18] & 0x2) != 0))))
              {
                channels[(j + 6)] = -1;
                triggerChannel(hudValues[i1]);
                int count = recordCount; break;
              }
              break;
            }
          }
        }
      }
      j += 23;
    }
  }
  
  public void drawTrackObject(int y, int type, int z, int x)
  {
    // Kinds 4 to 100 draw nothing, and kinds 105 and 106 draw nothing below.
    if (((x >= 4) && (x < 100)) || (!projectPoint(y, type, z))) {
      return;
    }
    int n = (55188 - respawnY) / 5728;
    if (n < 0) {
      n = 0;
    } else if (n >= 8) {
      n = 7;
    }
    int vid;
    if (x == 101)
    {
      int k = 1572864;
      drawCell(centerX - (getCellWidth(k + n) << 1), centerY, k + n, screenGraphics2, screenGraphics);
      
      drawCell(centerX, centerY, k + n + 16, screenGraphics2, screenGraphics);
      
      drawCell(centerX + (getCellWidth(k + n) << 1), centerY, k + n + 32, screenGraphics2, screenGraphics);
    }
    else
    {
      int m;
      if ((x == 102) || (x == 104))
      {
        if (projectPoint(y, 20480, z))
        {
          // Ring kinds use 16 sizes at half the step, clamped to 0..15.
          m = (55188 - respawnY) / 2864;
          if (m < 0) {
            m = 0;
          } else if (m >= 16) {
            m = 15;
          }
          int k = 1572944;
          if (x == 104) {
            k = 1572960;
          }
          int depth = z >> 8 == 0 ? 512 : z >> 8;
          // The ring draws only while cameraX2 >> 8 is below z >> 8. When z >> 8 is zero, the
          // limit becomes 512 once the camera is past 255.
          int limit = cameraX2 >> 8 > 255 ? depth : z >> 8;
          if (cameraX2 >> 8 < limit)
          {
            int z1 = getCellHeight(k + m);
            int w = getCellWidth(k + m);
            drawCell(centerX, centerY - 3 * z1, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX, centerY + 3 * z1, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX - 3 * w, centerY, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX + 3 * w, centerY, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX - 2 * w, centerY - 2 * z1, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX + 2 * w, centerY - 2 * z1, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX - 2 * w, centerY + 2 * z1, k + m, screenGraphics2, screenGraphics);
            
            drawCell(centerX + 2 * w, centerY + 2 * z1, k + m, screenGraphics2, screenGraphics);
          }
        }
      }
      else if ((x != 105) && 
      
        (x != 106) && 
        
        (x != 100))
      {
        // Other kinds use a 16-cell set per kind, offset by colorBase and then by the size step.
        m = 1114112 + x * 16 + colorBase;
        vid = m + n;
        drawCell(centerX, centerY, vid, screenGraphics2, screenGraphics);
      }
    }
  }
  
  public void initStar(int i)
  {
    // Offsets span -66..66 and -88..88, which matches the 133 by 177 area that drawStars checks.
    // Depth restarts at 256.
    bufferIndex[(0 + 7 * i)] = Math.abs(particleRandom.nextInt() % 133);
    bufferIndex[(0 + 7 * i)] -= 66;
    
    bufferIndex[(1 + 7 * i)] = Math.abs(particleRandom.nextInt() % 177);
    bufferIndex[(1 + 7 * i)] -= 88;
    
    bufferIndex[(5 + 7 * i)] = 0;
    bufferIndex[(6 + 7 * i)] = 0;
    
    bufferIndex[(2 + 7 * i)] = 256;
  }
  
  public void drawStars(int camz)
  {
    for (int i = 0; i < 10; i++)
    {
      // This projects at the depth before the step, so fields 5 and 6 hold the old point and
      // fields 3 and 4 the new one, and each star is drawn as a streak between them.
      bufferIndex[(5 + 7 * i)] = ((bufferIndex[(0 + 7 * i)] << 8) / bufferIndex[(2 + 7 * i)] + camz);
      
      bufferIndex[(6 + 7 * i)] = ((bufferIndex[(1 + 7 * i)] << 8) / bufferIndex[(2 + 7 * i)] + enemySpeed);
      
      // Depth starts at 256 and falls by 24, passing 16 and then -8, so it never reaches zero. A
      // start or step that lands on zero would make the next division throw. Example: x offset 33
      // gives 33 at depth 256 and 36 at 232, each plus camz.
      bufferIndex[(2 + 7 * i)] -= 24;
      
      bufferIndex[(3 + 7 * i)] = ((bufferIndex[(0 + 7 * i)] << 8) / bufferIndex[(2 + 7 * i)] + camz);
      
      bufferIndex[(4 + 7 * i)] = ((bufferIndex[(1 + 7 * i)] << 8) / bufferIndex[(2 + 7 * i)] + enemySpeed);
      if ((bufferIndex[(3 + 7 * i)] > 132) || (bufferIndex[(4 + 7 * i)] > 176) || (bufferIndex[(3 + 7 * i)] < 0) || (bufferIndex[(4 + 7 * i)] < 0) || (bufferIndex[(2 + 7 * i)] <= 0))
      {
        initStar(i);
      }
      else
      {
        screenGraphics2.setColor(16777215);
        
        screenGraphics2.drawLine(bufferIndex[(5 + 7 * i)], bufferIndex[(6 + 7 * i)], bufferIndex[(3 + 7 * i)], bufferIndex[(4 + 7 * i)]);
      }
    }
  }
  
  public void renderScene()
  {
    for (int i = cameraLimit; i <= endRow; i++)
    {
      int col = clipBuffer[i] - (cameraX2 >> 8);
      
      screenGraphics2.setColor(outroTimer + (col >> 1 << 16 | col >> 1 << 8 | col >> 1));
      
      screenGraphics2.drawLine(0, i, 132, i);
    }
    for (int i = bandStart; i < bandEnd; i++)
    {
      screenGraphics2.setColor(16777215);
      
      screenGraphics2.drawLine(depthBuffer[i], i, depthBuffer[i] + platformY[i], i);
      
      screenGraphics2.setColor(0);
      // Every other segment of the eight is black. The starting parity comes from clipBuffer[i] /
      // 3, so the stripes shift as it changes.
      for (int j = clipBuffer[i] / 3 & 0x1; j < 8; j += 2)
      {
        screenGraphics2.drawLine(depthBuffer[i] + (platformY[i] * j >> 3), i, depthBuffer[i] + (platformY[i] * (j + 1) >> 3), i);
      }
    }
    int step = 8;
    // The track is cut into sections of 8 units of 256. trackLength must be at least 2048, or the
    // modulo divides by zero. Example: scrollPos 0x5000 gives section 10.
    int k = (scrollPos >> 8) / step % ((trackLength >> 8) / step);
    if (k != activeIndex)
    {
      activeIndex = k;
      for (int i = 0; i < 24; i += 2)
      {
        // Seeding from carIndex and the section number makes a section give the same scenery every
        // time it is rebuilt.
        random.setSeed((carIndex << 11) + k);
        // There are two slots per section, one on each side, for 12 sections ahead. Each lies in
        // the back half of its section, so section 5 gives units 44 to 47.
        int n = k * step + (step >> 1) + Math.abs(random.nextInt() >> 11) % (step >> 1);
        slotScores[(i + 0)] = ((n << 8) % trackLength);
        int m = Math.abs(random.nextInt() >> 17) % 192;
        // The distance from the centre is 60 plus half of boundary plus 0..191, in 1/256 units.
        // The second slot is its mirror on the negative side.
        slotNames[(i + 0)] = ((m + (boundary >> 1) + 60) << 8);
        slotLevels[(i + 0)] = ((random.nextInt() >> 23 & 0x7F) % 4);
        int n1 = k * step + (step >> 1) + Math.abs(random.nextInt() >> 11) % (step >> 1);
        slotScores[(i + 1)] = ((n1 << 8) % trackLength);
        int m1 = Math.abs(random.nextInt() >> 17) % 192;
        slotNames[(i + 1)] = ((-m1 - (boundary >> 1) - 60) << 8);
        slotLevels[(i + 1)] = ((random.nextInt() >> 23 & 0x7F) % 4);
        k = (k + 1) % ((trackLength >> 8) / step);
      }
    }
    // The window runs from 4096 behind scrollPos to 24576 ahead. When t0 > t1 it straddles the
    // track end, so each range test splits in two.
    int t0 = (scrollPos - 4096 + trackLength) % trackLength;
    
    int t1 = (scrollPos + 24576) % trackLength;
    
    int pos = recordCount = 0;
    for (int i0 = 0; i0 < 12; i0++)
    {
      // Bit 0x10000 is set only on a record that already had 0x8000, so it marks a record seen in
      // this frame and the one before. Both bits are cleared first, so records that left the
      // window lose them.
      int inc = (channels[(pos + 18)] & 0x8000) != 0 ? 98304 : 32768;
      
      channels[(pos + 18)] &= 0xFFFE7FFF;
      if (channels[(pos + 6)] != -1)
      {
        int p = channels[(pos + 6)] % trackLength;
        if (t0 < t1) {
          if ((p > t0) && (p < t1))
          {
            hudValues[(recordCount++)] = i0;
            channels[(pos + 18)] |= inc;
          }
        } else if (((p > t0) && (p < trackLength)) || ((p >= 0) && (p < t1)))
        {
          hudValues[(recordCount++)] = i0;
          channels[(pos + 18)] |= inc;
        }
      }
      pos += 23;
    }
    for (int i1 = 0; i1 < recordCount; i1++)
    {
      // Positions behind t0 are raised by trackLength, so the order follows distance from the
      // window's rear edge across the wrap. After a swap the index steps back and the same place
      // is scanned again, which leaves hudValues in ascending order.
      int p1 = channels[(hudValues[i1] * 23 + 6)] % trackLength;
      if (p1 < (scrollPos - 4096 + trackLength) % trackLength) {
        p1 += trackLength;
      }
      for (int i2 = i1 + 1; i2 < recordCount; i2++)
      {
        int p2 = channels[(hudValues[i2] * 23 + 6)] % trackLength;
        if (p2 < (scrollPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        if (p2 < p1)
        {
          int t = hudValues[i2];
          hudValues[i2] = hudValues[i1];
          hudValues[i1] = t;
          
          i1--;
          break;
        }
      }
    }
    activeEventCount = 0;
    for (int i3 = 0; i3 < 4; i3++) {
      // Each event is a pair in bestScores: a position, then a packed word with the subtype in
      // bits 16 to 23. It is listed only when the position is not Integer.MAX_VALUE, the low byte
      // is zero and its bestTimes entry has been reached.
      if ((bestScores[(i3 << 1)] != Integer.MAX_VALUE) && ((bestScores[((i3 << 1) + 1)] & 0xFF) == 0) && (bestTimes[i3] - elapsedTicks <= 0))
      {
        int p1 = bestScores[(i3 << 1)] % trackLength;
        
        int p2 = p1;
        int subtype = bestScores[((i3 << 1) + 1)] >> 16 & 0xFF;
        if ((subtype == 105) || (subtype == 106))
        {
          // Subtypes 105 and 106 reach 5120 or 8704 behind their position, so their rear end is
          // what gets tested against the window.
          p2 = (bestScores[(i3 << 1)] - (subtype == 105 ? 5120 : 8704)) % trackLength;
        }
        if (t0 < t1) {
          if ((p1 > t0) && (p2 < t1)) {
            activeEvents[(activeEventCount++)] = (i3 << 1);
          }
        } else if (((p1 > t0) && (p2 < trackLength)) || ((p1 >= 0) && (p2 < t1))) {
          activeEvents[(activeEventCount++)] = (i3 << 1);
        }
      }
    }
    for (int i4 = 0; i4 < activeEventCount; i4++)
    {
      int p1 = bestScores[activeEvents[i4]] % trackLength;
      if (p1 < (scrollPos - 4096 + trackLength) % trackLength) {
        p1 += trackLength;
      }
      int i5 = bestScores[(activeEvents[i4] + 1)] >> 16 & 0xFF;
      if ((i5 == 102) || (i5 == 104) || (i5 == 105) || (i5 == 106)) {
        // Subtypes 102, 104, 105 and 106 sort last, so the back-to-front merge draws them first.
        p1 = Integer.MAX_VALUE;
      }
      for (int i6 = i4 + 1; i6 < activeEventCount; i6++)
      {
        int p2 = bestScores[activeEvents[i6]] % trackLength;
        if (p2 < (scrollPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        i5 = bestScores[(activeEvents[i6] + 1)] >> 16 & 0xFF;
        if ((i5 == 102) || (i5 == 104) || (i5 == 105) || (i5 == 106)) {
          p2 = Integer.MAX_VALUE;
        }
        if (p2 < p1)
        {
          int t = activeEvents[i6];
          activeEvents[i6] = activeEvents[i4];
          activeEvents[i4] = t;
          
          i4--;
          break;
        }
      }
    }
    int index = activeEventCount - 1;
    
    int index2 = recordCount - 1;
    
    int ignoreSlot = -1;
    // Merge scenery slots, events and objects back to front.
    for (int index3 = 23; (index3 >= 0) || (index >= 0) || (index2 >= 0);)
    {
      int n1 = 0;
      
      int p1 = Integer.MIN_VALUE;
      int p2 = Integer.MIN_VALUE;
      int p3 = Integer.MIN_VALUE;
      if (index3 >= 0)
      {
        p1 = slotScores[index3];
        if (p1 < (scrollPos - 4096 + trackLength) % trackLength) {
          p1 += trackLength;
        }
      }
      if (index >= 0)
      {
        p2 = bestScores[activeEvents[index]] % trackLength;
        if (p2 < (scrollPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        int i7 = bestScores[(activeEvents[index] + 1)] >> 16 & 0xFF;
        if ((i7 == 102) || (i7 == 104)) {
          p2 = Integer.MAX_VALUE;
        }
        if ((i7 == 105) || (i7 == 106))
        {
          p2 = Integer.MAX_VALUE;
          // A 105 or 106 event hides scenery slots up to 8704 behind its position. Because it
          // sorts last, it is reached before those slots are drawn.
          ignoreSlot = activeEvents[index];
        }
        if (p2 > p1)
        {
          int previous = p1;
          n1 = 1;
        }
      }
      if (index2 >= 0)
      {
        p3 = channels[(hudValues[index2] * 23 + 6)] % trackLength;
        if (p3 < (scrollPos - 4096 + trackLength) % trackLength) {
          p3 += trackLength;
        }
        if (p3 > p1) {
          n1 = 2;
        }
      }
      int x;
      int y;
      if (n1 == 0)
      {
        y = slotNames[index3];
        int height = 0;
        x = slotScores[index3] % (trackData.length << 16);
        int mode = slotLevels[index3];
        boolean ignore = false;
        if (ignoreSlot != -1)
        {
          int p = bestScores[ignoreSlot];
          if ((p - 8704 <= slotScores[index3]) && (slotScores[index3] <= p)) {
            ignore = true;
          }
        }
        if (!ignore) {
          drawTrackObject(y, height, x, mode);
        }
        index3--;
      }
      else if (n1 == 1)
      {
        // Bits 24 and up give the y argument and bits 8 to 15 the type argument, each scaled by
        // 256.
        drawTrackObject(bestScores[(activeEvents[index] + 1)] >> 24 << 8, (bestScores[(activeEvents[index] + 1)] >> 8 & 0xFF) << 8, bestScores[activeEvents[index]] % (trackData.length << 16), bestScores[(activeEvents[index] + 1)] >> 16 & 0xFF);
        
        index--;
      }
      else
      {
        if (hudValues[index2] < 4) {
          drawObject(hudValues[index2]);
        } else {
          drawVehicle(hudValues[index2]);
        }
        index2--;
      }
    }
  }
  
  public int getSlotCount()
  {
    return 31;
  }
  
  public boolean loadNextBank()
  {
    if (bankIndex[cursorX] >= 0) {
      loadBank(cursorX, bankIndex[cursorX]);
    }
    cursorX++;
    
    // Each call handles one bank, and the result is true once all 31 have been visited.
    return cursorX == 31;
  }
  
  public void unloadBank(int index)
  {
    int bn = bankIndex[index];
    if (bn < 0) {
      return;
    }
    bankImages[bn] = null;
    cellDurations[bn] = null;
    cellTimes[bn] = null;
    cellDy[bn] = null;
    cellDx[bn] = null;
    cellFlags[bn] = null;
    cellIds[bn] = null;
    bankIndex[index] = -1;
    System.gc();
  }
  
  public int getBankSlot(int bn)
  {
    // Slot 0 is the fallback that gets overwritten when slots 1 to 30 are full. A bank held there
    // is not returned directly; it moves to a free slot when one exists.
    if (bankIndex[bn] > 0) {
      return bankIndex[bn];
    }
    for (int slot = 1; slot < 31; slot++) {
      if (bankImages[slot] == null) {
        return loadBank(bn, slot);
      }
    }
    return loadBank(bn, 0);
  }
  
  public int loadBank(int b, int slot)
  {
    if ((bankIndex[b] == (byte)slot) && (bankImages[slot] != null)) {
      return slot;
    }
    // Any bank mapped to this slot is unmapped, since the slot's arrays are about to be replaced.
    for (int n = 0; n < 31; n++) {
      if (bankIndex[n] == slot) {
        bankIndex[n] = -1;
      }
    }
    bankImages[slot] = null;
    cellDurations[slot] = null;
    cellTimes[slot] = null;
    cellDy[slot] = null;
    cellDx[slot] = null;
    cellFlags[slot] = null;
    cellIds[slot] = null;
    System.gc();
    InputStream is = getClass().getResourceAsStream("D1");
    
    skipBytes(is, 0);
    // Sum the cell counts of the preceding banks to find this bank's records.
    int cellsBefore = 0;
    for (int n = 0; n < b; n++) {
      cellsBefore += readShort(is);
    }
    short nCells = readShort(is);
    // The header holds 31 two-byte counts. Skipping the ones after bank b makes the header 62
    // bytes for any b.
    for (int n = 0; n < (31 - b - 1) * 2; n++) {
      readUnsignedByte(is);
    }
    // Each cell is six shorts, or 12 bytes. Earlier counts of 10 and 5 skip 180 bytes.
    skipBytes(is, cellsBefore * 12);
    
    cellIds[slot] = new short[nCells];
    cellFlags[slot] = new short[nCells];
    cellDx[slot] = new short[nCells];
    cellDy[slot] = new short[nCells];
    cellTimes[slot] = new short[nCells];
    cellDurations[slot] = new short[nCells];
    for (int n = 0; n < nCells; n++)
    {
      cellIds[slot][n] = readShort(is);
      cellFlags[slot][n] = readShort(is);
      cellDx[slot][n] = readShort(is);
      cellDy[slot][n] = readShort(is);
      cellTimes[slot][n] = readShort(is);
      cellDurations[slot][n] = readShort(is);
    }
    closeStream(is);
    bankImages[slot] = loadImage("BS" + b + ".png");
    bankIndex[b] = ((byte)slot);
    return slot;
  }
}
