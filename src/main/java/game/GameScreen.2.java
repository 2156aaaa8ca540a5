package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas: key input queues, menu and label drawing, text entry and the high-score table.
public class GameScreen
  extends GameCanvas
  implements Runnable, PlayerListener
{
  public long frameDelay;
  public boolean paused = false;
  public long elapsed = 0L;
  
  public static boolean debugMode = false;
  
  public StringBuffer message = null;
  public int focusIndex2 = 0;
  public Graphics screenGraphics2;
  public Graphics screenGraphics;
  public int choice = 1;
  public byte count;
  public byte[] buffer;
  public short[] lookupShorts;
  public ByteArrayInputStream[] streams;
  public static Font font;
  public static int fontHeight;
  public int readPos;
  public int scrollY;
  public int cameraX;
  public int cameraY;
  public int[] pressQueue;
  public int[] releaseQueue;
  public int keyState;
  public int keysPrev;
  public int keysPressed;
  public int ammo;
  public int prevIndex;
  public int repeatCount;
  public int[] activeSprites;
  public Random random;
  public int counter;
  public byte difficulty2 = 0;
  public int[] itemDelays2 = { 2000, 2000 };
  public Random rng;
  public int lastLevel = 1;
  public int keepItemsVisible = 1;
  public int flags = 0;
  public byte animState = 0;
  public byte drawDone = 0;
  public byte dirFlag = 0;
  public int animFrame2 = 0;
  public int endY = 0;
  public int cursor = 1;
  public int baseY = 0;
  public int lastKey = -1;
  public int fadeStep = 0;
  public int[] fontWidths;
  public int[] colX;
  public Image[] images;
  public int[] hitBoxes;
  public int[] frameDurations;
  public int coinCount = 0;
  public int[] itemIds;
  public int originX;
  public int originY;
  public boolean arrowsShown;
  public int flags2 = 0;
  public int[] pTable;
  public int cursorPos;
  public StringBuffer dialogText;
  public int dialogLines;
  public int bulletCount;
  public int[] bulletX;
  public byte maxLevel = 0;
  public int parallaxX;
  public int flashTimer;
  public int fillColor;
  public int newScore;
  public char[] charBuffer;
  public int[] glyphIndex;
  public char[][] labelChars;
  public char[][] defaultNames = {
    { 'C', 'O', 'C' }, { 'S', 'H', 'I' }, { 'B', 'O', 'B' }, { 'Z', 'A', 'R' } };
  public int[] cardValues;
  public int[] cardCounts;
  public int[] cardStates;
  public int loadState = -1;
  public int fontWidth2 = 0;
  public int fontHeight2 = 0;
  public int shakeX = 1;
  public int shakeDir = 1;
  public int[] auxValues;
  public int[] buttonCodes;
  
  public void keyReleased(int keyCode)
  {
    // Releases that arrive while paused are dropped, so a key let go during a pause keeps its bit
    // in cameraX until resetInput.
    if (this.paused) {
      return;
    }
    queueKeyRelease(this.activeSprites[mapKeyToButton(keyCode)]);
  }
  
  public void keyPressed(int keyCode)
  {
    if (this.paused) {
      return;
    }
    this.prevIndex = this.focusIndex2;
    // repeatCount counts consecutive presses of the same key code. handleTextInput uses it to
    // cycle through letters.
    if (this.ammo == keyCode) {
      this.repeatCount += 1;
    } else {
      this.repeatCount = 1;
    }
    this.ammo = keyCode;
    queueKeyPress(this.activeSprites[mapKeyToButton(keyCode)]);
  }
  
  public void queueKeyPress(int button)
  {
    // cameraX keeps the live held mask. The queue keeps each change, so a press shorter than a
    // frame is not lost.
    this.cameraX |= button;
    // This is a sixteen-slot ring and scrollY is the write slot, wrapping through 0..15. More than
    // 16 events between reads are ORed into slots that have not been read yet.
    this.pressQueue[this.scrollY] |= button;
    this.scrollY += 1;
    this.scrollY &= 0xF;
  }
  
  public void queueKeyRelease(int button)
  {
    // -1 - button equals ~button, so only this button's bits are cleared.
    this.cameraX &= -1 - button;
    this.releaseQueue[this.scrollY] |= button;
    this.scrollY += 1;
    this.scrollY &= 0xF;
  }
  
  public void updateKeyEdges()
  {
    this.keyState = this.cameraX;
    // Gives the bits set now but not last frame. & binds before ^, so with prev 0110 and now 0011
    // this is 0011 ^ 0010 = 0001.
    this.keysPressed = (this.keyState ^ this.keysPrev & this.keyState);
    this.keysPrev = this.keyState;
  }
  
  public void processNextKey()
  {
    // Releases are cleared before presses are applied, so a key pressed and released within one
    // slot still reads as held for one frame.
    this.cameraY &= (-1 - this.releaseQueue[this.readPos]);
    this.cameraY |= this.pressQueue[this.readPos];
    this.releaseQueue[this.readPos] = (this.pressQueue[this.readPos] = 0);
    // readPos stops at the write slot and reads it again on each call, so it never runs past
    // unread slots.
    if (this.readPos != this.scrollY) {
      this.readPos += 1;
    }
    this.readPos &= 0xF;
    this.keyState = this.cameraY;
    this.keysPressed = (this.keyState ^ this.keysPrev & this.keyState);
    this.keysPrev = this.keyState;
  }
  
  public void resetInput()
  {
    for (this.focusIndex2 = 0; this.focusIndex2 < 16; this.focusIndex2 += 1) {
      this.releaseQueue[this.focusIndex2] = (this.pressQueue[this.focusIndex2] = 0);
    }
    this.repeatCount = (this.prevIndex = this.ammo = this.keysPressed = this.keysPrev = this.keyState = this.cameraY = this.cameraX = this.scrollY = 0);
    // This is one slot behind write slot 0. The first processNextKey reads empty slot 15 and then
    // lines up with slot 0.
    this.readPos = 15;
  }
  
  // Record layout: length at 0, settings at 5..7, 27 score pairs from 8, 27 names from 224.
  public void saveRecords()
  {
    // 305 = 8 header bytes + 27 × 8 score pairs (ending at 224) + 27 × 3 name bytes. Byte 4 stays
    // 0.
    byte[] dst = new byte[305];
    
    dst[5] = ((byte)this.choice);
    dst[6] = this.dirFlag;
    dst[7] = this.maxLevel;
    for (int i = 0; i < 27; i++)
    {
      writeInt(this.glyphIndex[(i << 1)], dst, 8 + i * 8);
      writeInt(this.glyphIndex[((i << 1) + 1)], dst, 8 + i * 8 + 4);
      for (int j = 0; j < 3; j++) {
        // Each char is stored in one byte, so only its low 8 bits survive.
        dst[(224 + i * 3 + j)] = ((byte)this.labelChars[i][j]);
      }
    }
    // The length is written last. If the store does not report 305 bytes written, a 4-byte record
    // with length 0 replaces it, so loadRecords falls back to defaults.
    writeInt(305, dst, 0);
    if (saveRecord("S0", 0, 305, dst) != 305)
    {
      writeInt(0, dst, 0);
      saveRecord("S0", 0, 4, dst);
    }
  }
  
  public void loadRecords()
  {
    // This runs only once, so later calls keep the in-memory table.
    if (this.loadState == 1) {
      return;
    }
    this.loadState = 1;
    byte[] b = loadRecord("S0", 0);
    int j;
    // A missing record, or one whose length field is not 305, gives every row score 5400, second
    // field i % 4, and the four default names in turn.
    if ((b == null) || (readInt(b, 0) != 305))
    {
      this.choice = 1;
      this.maxLevel = 0;
      for (int i = 0; i < 27; i++)
      {
        this.glyphIndex[(i << 1)] = 5400;
        this.glyphIndex[((i << 1) + 1)] = (i % 4);
        for (j = 0; j < 3; j++) {
          this.labelChars[i][j] = this.defaultNames[(i % 4)][j];
        }
      }
    }
    else
    {
      // The settings bytes are signed, so values above 127 read back negative.
      this.choice = b[5];
      this.dirFlag = b[6];
      this.maxLevel = b[7];
      for (int i = 0; i < 27; i++)
      {
        this.glyphIndex[(i << 1)] = readInt(b, 8 + i * 8);
        this.glyphIndex[((i << 1) + 1)] = readInt(b, 8 + i * 8 + 4);
        for (j = 0; j < 3; j++) {
          this.labelChars[i][j] = ((char)b[(224 + i * 3 + j)]);
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      this.charBuffer[i] = 'A';
    }
  }
  
  public void insertRecord()
  {
    // The 27 rows form 9 groups of three, and flashTimer picks the group. Scores in a group are
    // kept ascending.
    int base = this.flashTimer * 3;
    byte insertAt = 0;
    byte pos;
    for (pos = 0; pos < 3; pos++) {
      // (base + pos << 1) means (base + pos) * 2, because + binds before <<. The strict < places a
      // new score after any equal ones.
      if (this.newScore < this.glyphIndex[(base + pos << 1)])
      {
        insertAt = pos;
        break;
      }
    }
    // This needs pos in 0..2, meaning newScore is below one of the group's three scores. Rows from
    // pos onward move down one place and the third row is dropped. For example, 100, 200, 300 with
    // 150 becomes 100, 150, 200.
    for (int i = 2; i != pos; i--)
    {
      for (int j = 0; j < 3; j++) {
        this.labelChars[(base + i)][j] = this.labelChars[(base + i - 1)][j];
      }
      this.glyphIndex[(base + i << 1)] = this.glyphIndex[(base + i - 1 << 1)];
      this.glyphIndex[((base + i << 1) + 1)] = this.glyphIndex[((base + i - 1 << 1) + 1)];
    }
    for (int i = 0; i < 3; i++) {
      this.labelChars[(base + insertAt)][i] = this.charBuffer[i];
    }
    this.glyphIndex[(base + insertAt << 1)] = this.newScore;
    this.glyphIndex[((base + insertAt << 1) + 1)] = this.parallaxX;
    saveRecords();
  }
  
  public void freeImages()
  {
    for (int i = 0; i < 16; i++) {
      this.images[i] = null;
    }
    // Drops all 16 images, including the selection image.
    System.gc();
  }
  
  public void drawLabel(int s, Graphics g, int img, int y, int w, int color)
  {
    // Anchor 17 is HCENTER | TOP, with x at half the target image's width.
    drawWrappedText(getString(s), g, this.images[img].getWidth() >> 1, y + 1, 17, 0, 0, 0, 15, w, 0, color, 1, 0, 16711680);
  }
  
  public void createSelectionImage()
  {
    this.images[15] = Image.createImage(this.fontWidth2 + 8, this.fontHeight2 + 4);
    Graphics g = this.images[15].getGraphics();
    g.setColor(16711680);
    g.fillRect(1, 1, this.images[15].getWidth() - 2, this.images[15].getHeight() - 2);
    g.setColor(16777215);
    g.drawRect(0, 0, this.images[15].getWidth() - 1, this.images[15].getHeight() - 1);
  }
  
  public int layoutItem(Graphics graphics, int stringID, int idx, int y, int margin, int imageWidth, int unused)
  {
    // Levels 11, 9 and 22 draw bordered boxes 4 pixels larger, wrap text 8 pixels narrower, and
    // get no shared selection image.
    if ((this.lastLevel == 11) || (this.lastLevel == 9) || (this.lastLevel == 22)) {
      imageWidth -= 8;
    }
    int h = drawWrappedText(getString(stringID), null, 66, 0, 17, 0, 0, 0, 15, imageWidth, 0, -1, 0, 0, 0) + 1;
    
    int vcenter = h - h >> 1;
    
    // Rounds fontHeight + 6 up to a multiple of 8. For example, fontHeight 13 gives 24.
    int w = fontHeight + 6 + 7 >> 3 << 3;
    // Bit 0 of flags lets an item be narrower than 66. flags is cleared at the end, so this
    // applies to one item only.
    if (((this.flags & 0x1) == 0) && (w < 66)) {
      w = 66;
    }
    // fontWidth2 keeps the widest item's width and fontHeight2 the last item's height.
    // createSelectionImage sizes its image from both.
    if (this.fontWidth2 < w) {
      this.fontWidth2 = w;
    }
    this.fontHeight2 = h;
    
    int pos = idx << 1;
    // Centers the item on the 132-pixel-wide screen. For example, w 66 gives x 33.
    this.fontWidths[pos] = (132 - w >> 1);
    this.fontWidths[(pos + 1)] = y;
    if ((this.lastLevel == 11) || (this.lastLevel == 9) || (this.lastLevel == 22))
    {
      imageWidth = w;
      w += 4;
      h = this.fontHeight2 + 4;
      vcenter += 2;
    }
    idx = pos >> 1;
    this.images[idx] = Image.createImage(w, h);
    Graphics g = this.images[idx].getGraphics();
    g.setColor(16711680);
    g.fillRect(0, 0, this.images[idx].getWidth(), this.images[idx].getHeight());
    if ((this.lastLevel == 11) || (this.lastLevel == 9) || (this.lastLevel == 22))
    {
      g.setColor(16777215);
      g.drawRect(0, 0, w - 1, h - 1);
    }
    drawLabel(stringID, g, idx, vcenter, imageWidth, 16777215);
    
    this.itemIds[idx] = 31;
    
    int box = idx << 1;
    this.hitBoxes[box] = w;
    this.hitBoxes[(box + 1)] = h;
    
    this.flags = 0;
    return h;
  }
  
  public void drawItem(int idx)
  {
    int pos = idx << 1;
    if ((this.keepItemsVisible == 0) && (this.animFrame2 >= 4)) {
      return;
    }
    int x = this.fontWidths[pos];
    int y = this.fontWidths[(pos + 1)];
    if (this.animState == 0) {
      // Slides in from the right: frame 0 is 132 pixels off, frame 5 is 66 off, and frame 10 is in
      // place.
      x += 132 * (10 - this.animFrame2) / 10;
    } else if (this.animState == 2) {
      if ((this.endY == -1) || ((this.flags2 & 0x8) != 0) || ((this.flags2 & 0x10) == 0) || (idx != 0))
      {
        int end_x = 132;int animation_ends_at_the_end = 5;
        if (((this.flags2 & 0x8) == 0) && (((this.flags2 & 0x10) == 0) || (this.cursor != 0)) && (this.endY != -1))
        {
          end_x = 198;
          animation_ends_at_the_end = 7;
        }
        // The stored x moves half its distance to end_x each frame. In the last frame x is set
        // past end_x, so the item is drawn off screen.
        this.fontWidths[pos] += (end_x - x >> 1);
        if (this.animFrame2 >= animation_ends_at_the_end - 1) {
          x = end_x + 66;
        }
      }
    }
    int x_offset = 0;
    if (this.images[15] != null) {
      // Centers the shared selection image horizontally on this item.
      x_offset = this.images[15].getWidth() - this.hitBoxes[(idx << 1)] >> 1;
    }
    int dx = x - x_offset;
    int dy = y - 2;
    int selectioncacheX = x;
    int selectioncacheY = y;
    // Every fourth frame shakeX steps by shakeDir and the direction flips, so the cursor item
    // wobbles between two positions.
    if ((this.animState == 1) && (idx == this.cursor) && ((this.animFrame2 & 0x3) == 3))
    {
      this.shakeX += this.shakeDir;
      this.shakeDir = (-this.shakeDir);
    }
    if (((this.flags2 & 0x2000) == 0) && ((this.flags2 & 0x8) == 0) && (idx == this.cursor)) {
      dx += this.shakeX;
    }
    int maxH = this.hitBoxes[((idx << 1) + 1)];
    if ((this.flags2 & 0x1000) == 0)
    {
      if (this.images[15] != null) {
        this.screenGraphics2.drawImage(this.images[15], dx, dy + this.originX, 0);
      }
    }
    else
    {
      int startY = dy + this.originX;
      // In band mode a row is at least 16 tall, plus 2, and the item image is centered vertically
      // in it.
      if (16 > maxH) {
        maxH = 16;
      }
      maxH += 2;
      this.screenGraphics2.setColor(16711680);
      this.screenGraphics2.fillRect(0, startY, 132, maxH);
      
      this.screenGraphics2.setColor(16777215);
      this.screenGraphics2.drawLine(0, startY - 1, 132, startY - 1);
      this.screenGraphics2.drawLine(0, startY + maxH, 132, startY + maxH);
      
      selectioncacheY = startY + (maxH - this.hitBoxes[((idx << 1) + 1)] >> 1) - this.originX;
    }
    this.screenGraphics2.drawImage(this.images[idx], selectioncacheX, selectioncacheY + this.originX, 0);
    if (this.animState == 1)
    {
      // Any item reaching past 161 turns on the scroll arrows.
      if (y + this.originX + this.hitBoxes[((idx << 1) + 1)] > 161) {
        this.arrowsShown = true;
      }
    }
    else {
      this.arrowsShown = false;
    }
    this.colX[pos] = x;
    this.colX[(pos + 1)] = y;
    if ((this.flags2 & 0x1000) != 0)
    {
      int cellY = dy + this.originX + (maxH - 16 >> 1);
      int cH = 16;
      if (((this.flags2 & 0x10) != 0) && (idx == 0)) {
        return;
      }
      // Item idx uses cardStates[idx - 1]. Item 0 must already have left through the 0x10 return
      // above.
      if (this.cardStates[(idx - 1)] == 0) {
        // A card in state 0 blinks by one pixel every four frames. Its fill color steps through
        // four values with parallaxX.
        cH += this.animFrame2 >> 2 & 0x1;
      }
      drawCell(cH, cellY, this.fillColor + (this.cardStates[(idx - 1)] + this.parallaxX) % 4, this.screenGraphics2, this.screenGraphics);
    }
    if (((this.flags2 & 0x8) == 0) && (((this.flags2 & 0x10) == 0) || (this.cursor != 0)) && (this.endY != -1) && (idx == this.cursor))
    {
      dx = x - x_offset;
      dy = y + ((this.hitBoxes[((idx << 1) + 1)] >> 1) + this.originX);
      int arrowCell = 1638400;
      if (this.animState == 1) {
        drawCell(dx - 8 - 4 + this.shakeX, dy, arrowCell, this.screenGraphics2, this.screenGraphics);
      }
    }
  }
  
  public int updateMenu(Graphics graphics, int[] strings, int fadeIn, int count, int width)
  {
    // Lays out one item per call and returns 128 until count items exist. After that it returns -1
    // on back, the cursor on select, or 0x80 | cursor otherwise. In scroll mode (flags2 0x40)
    // select returns 1.
    if (this.drawDone == 0)
    {
      if (this.animFrame2 == 0)
      {
        this.endY = 0;
        this.fontWidth2 = 0;
        this.fontHeight2 = 0;
        for (int i = 0; i < 16; i++) {
          this.images[i] = null;
        }
        this.fadeStep = 0;
        this.coinCount = 0;
        this.arrowsShown = false;
        System.gc();
        this.baseY = 6;
      }
      int py = this.baseY + 2;
      if (this.fadeStep != 0) {
        // Each item goes 10 pixels below the previous item's bottom.
        py = this.fontWidths[(1 + (this.fadeStep - 1 << 1))] + this.hitBoxes[(1 + (this.fadeStep - 1 << 1))] + 10;
      }
      if (strings[(this.fadeStep + fadeIn)] >= 0) {
        // coinCount marks the items with a string id of 0 or more. The cursor stops only on these.
        this.coinCount |= 1 << this.fadeStep;
      }
      if (((this.flags2 & 0x1000) != 0) && (this.fadeStep != 0)) {}
      if ((this.lastKey != -1) && (count == 1))
      {
        py = this.lastKey;
        this.lastKey = -1;
      }
      layoutItem(graphics, strings[(this.fadeStep + fadeIn)], this.fadeStep, py, width, 112, 132);
      this.fadeStep += 1;
      if (this.fadeStep != count) {
        return 128;
      }
      this.drawDone = 1;
      if ((this.flags2 & 0x10) != 0)
      {
        // With 0x10 set, item 0 is not selectable. If this level's remembered cursor was 0, it
        // moves to 1.
        this.coinCount &= 0xFFFFFFFE;
        if (this.frameDurations[this.lastLevel] == 0) {
          this.frameDurations[this.lastLevel] = 1;
        }
      }
      if ((this.flags2 & 0x20) != 0)
      {
        int limitBulletCount = 156;
        int lastItem = 1 + (this.fadeStep - 1 << 1);
        // Moves every item down by half the space left above 156. For example, a last bottom at
        // 120 shifts each item by 18.
        if (this.fontWidths[lastItem] + this.hitBoxes[lastItem] < limitBulletCount)
        {
          int tempBulletCount = 0;
          if ((this.flags2 & 0x10) != 0) {
            tempBulletCount++;
          }
          int shift = limitBulletCount - (this.fontWidths[lastItem] + this.hitBoxes[lastItem]);
          for (; tempBulletCount < this.fadeStep; tempBulletCount++) {
            this.fontWidths[(1 + (tempBulletCount << 1))] += (shift >> 1);
          }
        }
      }
      // frameDurations holds the remembered cursor for each lastLevel.
      this.cursor = this.frameDurations[this.lastLevel];
      this.originX = (this.originY = 0);
      if ((this.lastLevel != 11) && (this.lastLevel != 9) && (this.lastLevel != 22)) {
        createSelectionImage();
      }
    }
    if (this.animState == 1)
    {
      if ((this.flags2 & 0x40) == 0)
      {
        this.originY = 0;
        int lastItem = (this.cursor << 1) + 1;
        if (this.fontWidths[lastItem] + this.hitBoxes[lastItem] > 156) {
          this.originY = (156 - (this.fontWidths[lastItem] + this.hitBoxes[lastItem]));
        }
      }
      // originX eases halfway toward originY each frame. A difference of +1 gives 1 >> 1 = 0, so
      // it stays.
      int vshiftDiff = this.originX - this.originY;
      if (vshiftDiff != 0) {
        this.originX -= (vshiftDiff >> 1);
      }
    }
    for (int i = 0; i < this.fadeStep; i++) {
      drawItem(i);
    }
    if (this.arrowsShown)
    {
      int color = 1638402;
      int xpos = 127;
      if (this.fadeStep == 1) {
        xpos = 127;
      }
      drawCell(xpos, this.baseY + 5 + 11, color, graphics, this.screenGraphics);
      drawCell(xpos, 145, color + 1, graphics, this.screenGraphics);
    }
    if ((this.flags2 & 0x40) == 0)
    {
      int v = 0;
      if ((this.keysPressed & 0x80) != 0) {
        return -1;
      }
      if ((this.keysPressed & 0x8) != 0) {
        v = 1;
      } else if ((this.keysPressed & 0x4) != 0) {
        v = -1;
      } else if ((this.keysPressed & 0x10) != 0) {
        return this.cursor;
      }
      // Tries at most count steps, wrapping at both ends, and stops on the first selectable item.
      for (int i = 0; i < count; i++)
      {
        this.cursor += v;
        if (this.cursor < 0) {
          this.cursor = (count - 1);
        } else if (this.cursor == count) {
          this.cursor = 0;
        }
        if ((this.coinCount & 1 << this.cursor) != 0) {
          break;
        }
      }
      return 0x80 | this.cursor;
    }
    // Scroll mode moves 8 pixels per new press and 2 per frame while a key is held.
    if ((this.keysPressed & 0x4) != 0) {
      this.originY += 8;
    } else if ((this.keysPressed & 0x8) != 0) {
      this.originY -= 8;
    } else if ((this.keyState & 0x4) != 0) {
      this.originY += 2;
    } else if ((this.keyState & 0x8) != 0) {
      this.originY -= 2;
    } else if ((this.keysPressed & 0x80) != 0) {
      return -1;
    } else if ((this.keysPressed & 0x10) != 0) {
      return 1;
    }
    int lastItem = (this.fadeStep - 1 << 1) + 1;
    // Keeps the last item's bottom from rising above 146, and originY from going positive.
    if (this.originY + this.fontWidths[lastItem] + this.hitBoxes[lastItem] + 10 + 5 < 161) {
      this.originY = (156 - this.fontWidths[lastItem] - this.hitBoxes[lastItem] - 10);
    }
    if (this.originY > 0) {
      this.originY = 0;
    }
    return 128;
  }
  
  public int handleTextInput(char[] name, int length)
  {
    // On the first call this copies name and swaps in buttonCodes as the key map, keeping the
    // previous map in bulletX. Both exits restore it. Returns 0 after a change, 1 on confirm, -1
    // on cancel and 128 otherwise.
    if ((this.animFrame2 == 0) && (this.animState == 0))
    {
      this.dialogLines = (this.cursorPos = 0);
      this.dialogText = new StringBuffer().append(name);
      if (this.activeSprites != this.buttonCodes)
      {
        resetInput();
        this.bulletX = this.activeSprites;
        this.activeSprites = this.buttonCodes;
      }
      return 0;
    }
    if (this.keysPressed != 0)
    {
      this.dialogLines = this.animFrame2;
      // Codes 48..57 are '0'..'9'. Repeated presses of one digit give repeatCount 0, 1, 2, picking
      // the first, second and third letter of a three-letter list. A different digit first moves
      // the cursor right, unless no digit was pending.
      if ((this.ammo >= 48) && (this.ammo <= 57))
      {
        // Digit keys cycle through the letters assigned to that key.
        StringBuffer lchars = getString(this.ammo - 48 + 65544);
        if (this.bulletCount != this.ammo)
        {
          if ((this.bulletCount != 0) && (this.cursorPos < length - 1)) {
            this.cursorPos += 1;
          }
          this.repeatCount = 0;
          this.bulletCount = this.ammo;
        }
        this.dialogText.setCharAt(this.cursorPos, lchars.charAt(this.repeatCount % lchars.length()));
        
        return 0;
      }
      this.bulletCount = 0;
      if ((this.keysPressed & 0x80) != 0)
      {
        resetInput();
        this.activeSprites = this.bulletX;
        return -1;
      }
      if ((this.keysPressed & 0x10) != 0)
      {
        resetInput();
        this.activeSprites = this.bulletX;
        return 1;
      }
      if ((this.cursorPos > 0) && ((this.keysPressed & 0x1) != 0)) {
        this.cursorPos -= 1;
      }
      if ((this.cursorPos < length - 1) && ((this.keysPressed & 0x2) != 0)) {
        this.cursorPos += 1;
      }
      if ((this.keysPressed & 0xC) != 0)
      {
        // A character missing from the list gives indexOf -1. Stepping forward then lands on the
        // first entry, and stepping back on the last.
        String list = getString(65543).toString();
        int l = list.indexOf(this.dialogText.charAt(this.cursorPos));
        
        l++;
        if (this.keysPressed == 4) {
          l -= 2;
        }
        if (l >= list.length()) {
          l = 0;
        }
        if (l < 0) {
          l = list.length() - 1;
        }
        this.dialogText.setCharAt(this.cursorPos, list.charAt(l));
        
        return 0;
      }
    }
    else if ((this.animFrame2 - this.dialogLines > 15) && (this.cursorPos < length - 1) && (this.bulletCount != 0))
    {
      // After more than 15 frames with no key, a pending digit letter is kept and the cursor moves
      // on.
      this.bulletCount = 0;
      this.repeatCount = 0;
      this.cursorPos += 1;
    }
    return 128;
  }
  
  // Draws a row with its label and, when a score is set, the time as m:ss.t from right to left.
  public void drawRow(int intValue, int color, int y, int style, int id)
  {
    int c = 32;
    if (style == 1) {
      // With style 1 the cell x shifts by one pixel every four frames.
      c += (this.animFrame2 >> 2 & 0x1);
    }
    int h = 16;
    if (id != -1)
    {
      c = 13;
      if (h < this.hitBoxes[((id << 1) + 1)]) {
        h = this.hitBoxes[((id << 1) + 1)];
      }
      h += 2;
      this.screenGraphics2.setColor(16711680);
      this.screenGraphics2.fillRect(0, y, 132, h);
      
      this.screenGraphics2.drawImage(this.images[id], c + 8 + 5, y + (h - this.hitBoxes[((id << 1) + 1)] >> 1), 0);
      if (this.lastLevel != 7)
      {
        this.screenGraphics2.setColor(16777215);
        this.screenGraphics2.drawLine(0, y - 1, 132, y - 1);
        this.screenGraphics2.drawLine(0, y + h, 132, y + h);
      }
    }
    drawCell(c, y, 1703940 + color, this.screenGraphics2, this.screenGraphics);
    int right;
    if (id == -1) {
      right = 132 - c;
    } else {
      right = 127;
    }
    if (this.newScore != -1)
    {
      int digitY = y + (h - 8 >> 1);
      
      // intValue is in tenths of a second, so 754 shows as 01:15.4. Values of 60000 or more (100
      // minutes) show all nines.
      int tenths = intValue % 10;
      int seconds = intValue / 10;
      if (tenths > 10) {
        tenths /= 10;
      }
      int secs = seconds % 60;
      int secOnes = secs % 10;
      int secTens = secs / 10;
      int minutes = seconds / 60;
      int minOnes = minutes % 10;
      int minTens = minutes / 10;
      if (minutes / 100 != 0)
      {
        minTens = 9;
        minOnes = 9;
        secTens = 9;
        secOnes = 9;
        tenths = 9;
      }
      // Digits are drawn right to left, each stepped by its own cell width.
      int gap = right - getCellWidth(1703944 + tenths);
      drawCell(gap, digitY, 1703944 + tenths, this.screenGraphics2, this.screenGraphics);
      gap -= 5;
      drawCell(gap, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      gap -= 5;
      drawCell(gap, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      
      gap -= getCellWidth(1703944 + secOnes);
      drawCell(gap, digitY, 1703944 + secOnes, this.screenGraphics2, this.screenGraphics);
      gap -= getCellWidth(1703944 + secTens);
      drawCell(gap, digitY, 1703944 + secTens, this.screenGraphics2, this.screenGraphics);
      gap -= 5;
      drawCell(gap, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      gap -= getCellWidth(1703944 + minOnes);
      drawCell(gap, digitY, 1703944 + minOnes, this.screenGraphics2, this.screenGraphics);
      drawCell(gap - getCellWidth(1703944 + minTens), digitY, 1703944 + minTens, this.screenGraphics2, this.screenGraphics);
    }
  }
  
  public void initGame(GameScreen canvas)
  {
    // Items use x,y or w,h pairs (15 × 2 = 30). images slot 15 holds the selection image, and
    // glyphIndex holds 27 score pairs.
    this.frameDurations = new int[26];
    this.fontWidths = new int[30];
    this.itemIds = new int[15];
    this.colX = new int[30];
    this.hitBoxes = new int[30];
    this.images = new Image[16];
    this.glyphIndex = new int[54];
    this.labelChars = new char[27][3];
    this.charBuffer = new char[3];
    
    this.cardValues = new int[8];
    this.cardCounts = new int[4];
    this.cardStates = new int[4];
    this.rng = new Random();
    this.rng.setSeed(System.currentTimeMillis());
    // Must come after the array allocations above, which loadRecords fills.
    loadRecords();
    this.pTable = new int[26];
    InputStream in = openResource("D0");
    skipBytes(in, 0);
    readInts(in, this.pTable, 0, 26);
    closeStream(in);
  }
  
  public void drawBackground(int height)
  {
    // Fills the top height rows inside the full 132 × 161 clip, then leaves both clips limited to
    // that band.
    setClip(0, 0, 132, 161);
    this.screenGraphics2.setClip(0, 0, 132, 161);
    this.screenGraphics2.setColor(3122192);
    this.screenGraphics2.fillRect(0, 0, 132, height);
    setClip(0, 0, 132, height);
    this.screenGraphics2.setClip(0, 0, 132, height);
  }
}
