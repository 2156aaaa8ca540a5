package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public boolean paused = false;
    public long pauseTime = 0L;
    public StringBuffer textBuffer = null;
    public StringBuffer messageBuffer = null;
    public int pressedKey = 0;
    public Graphics bufferGraphics;
    public int heldKeys = 0;
    public byte currentSound;
    public byte soundHeader;
    public byte[] soundData;
    public byte soundCount;
    public byte[] soundTypes;
    public StringBuffer[] mediaTypes;
    public short[] soundOffsets;
    public byte[][] byteTables;
    public static Font font;
    public static StringBuffer[] labels;
    public int[] counters;
    public int[] timers;
    public int[] activeTable;
    public GameLoop gameLoop;
    public Thread gameThread;
    public Random random;
    public Random particleRandom;
    public byte mode;
    public long lastTick;
    public int levelCount = 1;
    public int levelIndex = 0;
    public boolean pending;
    public int[] sliderParams;
    public int[] errorCodes;
    public byte[] cellSlots;
    public short[][] cellSourceLefts;
    public short[][] cellSourceTops;
    public short[][] cellWidths;
    public short[][] cellHeights;
    public short[][] drawOffsetsX;
    public short[][] drawOffsetsY;
    public Image[] cellImages;
    public int cellX0;
    public int cellY0;
    public int cellWidth;
    public int cellHeight;
    public byte level;
    public byte[] bankIds;
    public StringBuffer[][] bankStrings;
    public int bankLoadStep = 0;
    public int[][] textOffsets;
    public StandardGame midlet;
    public boolean wasHidden = false;
    public int hideCount = 0;

    // An element packs the image bank in its high 16 bits and the cell index in its low 16 bits.
    public int getCellWidth(int element) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = cellSlots[bank];
        if (slot < 0) {
            // Cells are loaded lazily on first use; a slot of -1 means the bank is not loaded.
            slot = loadCells(bank, 0);
        }
        // The mask drops the mirror flag.
        return cellWidths[slot][id] & 32767;
    }

    public int getCellHeight(int element) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = cellSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }
        return cellHeights[slot][id] & 32767;
    }

    public void setClip(int x, int y, int width, int height) {
        cellX0 = x;
        cellY0 = y;
        cellWidth = width;
        cellHeight = height;
    }

    /**
     * Draws only the part of a cell starting srcX, srcY into it, at most maxW by maxH. Negative
     * starts count as 0.
     */
    public void drawClipped(int dstX, int dstY, int element, Graphics g, Graphics g2, int srcX, int srcY, int maxW, int maxH) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = cellSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }
        if (srcX < 0) {
            srcX = 0;
        }
        if (srcY < 0) {
            srcY = 0;
        }
        short oldWidth = cellWidths[slot][id];
        short oldHeight = cellHeights[slot][id];
        // The cell's own source rectangle is changed in place for one draw and restored after it,
        // so every exit must pass the restore below. For example, width 40 with srcX 10 becomes
        // 30, and maxW 20 then caps it at 20.
        cellSourceLefts[slot][id] += srcX;
        cellSourceTops[slot][id] += srcY;
        // The top bit holds the mirror flag, so only the low 15 bits are shrunk; the flag is kept.
        cellWidths[slot][id] = (short) (cellWidths[slot][id] & 32768 | (cellWidths[slot][id] & 32767) - srcX);
        cellHeights[slot][id] = (short) (cellHeights[slot][id] & 32768 | (cellHeights[slot][id] & 32767) - srcY);
        if ((cellWidths[slot][id] & 32767) > maxW) {
            cellWidths[slot][id] = (short) (cellWidths[slot][id] & 32768 | maxW);
        }

        if ((cellHeights[slot][id] & 32767) > maxH) {
            cellHeights[slot][id] = (short) (cellHeights[slot][id] & 32768 | maxH);

        }
        draw(dstX, dstY, element, g, g2);
        cellSourceLefts[slot][id] -= srcX;
        cellSourceTops[slot][id] -= srcY;
        cellWidths[slot][id] = oldWidth;
        cellHeights[slot][id] = oldHeight;
    }

    public void draw(int dstX, int dstY, int element, Graphics g, Graphics g2) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = cellSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }

        // The top bit of a cell width marks a mirrored cell.
        int drawOp = 0;
        if ((cellWidths[slot][id] & 32768) != 0) {
            drawOp = 2;
        }

        int x1 = dstX - drawOffsetsX[slot][id];
        int y1 = dstY - drawOffsetsY[slot][id];
        int x2 = x1;
        int y2 = y1;
        int w = cellWidths[slot][id] & 32767;
        int h = cellHeights[slot][id] & 32767;
        // The cell is trimmed to the clip rectangle: first the right and bottom, then the left and
        // top. Nothing is drawn once either size reaches 0 or less.
        if (x2 + w > cellX0 + cellWidth) {
            w = cellX0 + cellWidth - x2;
        }

        if (y2 + h > cellY0 + cellHeight) {
            h = cellY0 + cellHeight - y2;
        }

        if (x2 < cellX0) {
            w -= cellX0 - x2;
            x2 = cellX0;
        }

        if (y2 < cellY0) {
            h -= cellY0 - y2;
            y2 = cellY0;
        }

        if (w > 0 && h > 0) {
            if (drawOp != 0) {
                // A mirrored cell is drawn with its source window counted from the right edge,
                // because trimming the left of the destination trims the right of the source. For
                // example, a 40-wide cell with 5 pixels clipped on the left and w = 35 reads from
                // source left + 40 - 5 - 35 = source left + 0.
                g.drawRegion(cellImages[slot], cellSourceLefts[slot][id] + ((cellWidths[slot][id] & 32767) - x2 + x1) - w, cellSourceTops[slot][id] + y2 - y1, w, h, drawOp, x2, y2, 0);
            } else {
                g.drawRegion(cellImages[slot], cellSourceLefts[slot][id] + x2 - x1, cellSourceTops[slot][id] + y2 - y1, w, h, drawOp, x2, y2, 0);
            }
        }
    }

    public void setLevel(int level) {
        // bankIds is left as it is, so loadBanks reloads the same banks into the same slots with
        // the new level's strings.
        if (this.level != level) {
            releaseAllBanks();
            this.level = (byte) level;
            loadBanks();
        }
    }

    public int getMode() {
        return 2;
    }

    // Loads one text bank per call; returns true once both have been handled.
    public boolean loadNextBank() {
        if (bankIds[bankLoadStep] != -1) {
            loadBank(bankLoadStep, bankIds[bankLoadStep]);
        }
        if (bankLoadStep == 0 && bankIds[0] == -2) {
            loadHeader();
        }
        bankLoadStep++;
        return bankLoadStep == 2;
    }

    public void releaseAllBanks() {
        if (bankStrings == null) {
            return;
        }

        for (int i = 0; i < 2; ++i) {
            if (bankStrings[i] == null) continue;
            for (int j = 0; j < bankStrings[i].length; ++j) {
                bankStrings[i][j] = null;
            }
            bankStrings[i] = null;
        }
        bankStrings = null;
        System.gc();
    }

    public void loadBanks() {
        for (int i = 0; i < 2; ++i) {
            if (bankIds[i] == -1) continue;
            loadBank(i, bankIds[i]);
        }
        if (bankIds[0] == -2) {
            loadHeader();
        }
    }

    public void releaseBank(int i) {
        byte bank = bankIds[i];
        if (bank != -1) {
            for (int j = 0; j < bankStrings[bank].length; ++j) {
                bankStrings[bank][j] = null;
            }

            bankStrings[bank] = null;
            bankIds[i] = -1;
        }

        System.gc();
    }

    public int loadHeader() {
        loadBank(-2, 0);
        return 5;
    }

    // A text id packs the bank in its high 16 bits and the string index in its low 16 bits.
    public StringBuffer getString(int text) {
        int bank = text >> 16;
        // bank must be 0 or 1. An unloaded bank goes into slot 0 and replaces what was there.
        int slot = bankIds[bank];
        if (slot < 0) {
            slot = loadBank(bank, 0);
        }
        return bankStrings[slot][text & 0xffff];
    }

    public int loadBankToFreeSlot(int bankIndex) {
        if (bankIds[bankIndex] > 0) {
            return bankIds[bankIndex];
        }
        // Slot 1 is used if it is empty; otherwise slot 0 is overwritten.
        for (int slot = 1; slot < 2; slot++) {
            if (bankStrings == null || bankStrings[slot] == null) {
                return loadBank(bankIndex, slot);
            }
        }
        return loadBank(bankIndex, 0);
    }

    /**
     * Fills the given slot with the strings of bankIndex for the current level and returns the
     * slot.
     */
    public int loadBank(int bankIndex, int slot) {
        if (bankStrings == null) {
            bankStrings = new StringBuffer[2][];
        }

        // Any bank mapped to this slot loses it before the slot is refilled, so no id points at
        // the new strings by mistake.
        for (int i = 0; i < 2; ++i) {
            if (bankIds[i] == slot) {
                bankIds[i] = -1;
            }
        }

        if (bankStrings[slot] != null) {
            for (int j = 0; j < bankStrings[slot].length; ++j) {
                bankStrings[slot][j] = null;
            }

            bankStrings[slot] = null;
            System.gc();
        }

        short offset = 0;
        int offset2 = 0;
        int numStrings = 5;
        InputStream stream = getClass().getResourceAsStream("D2");
        skipBytes(stream, 5808);
        int j;
        if (bankIndex != -2) {
            readUnsignedByte(stream);

            for (int i = 0; i <= bankIndex; ++i) {
                numStrings = readUnsignedByte(stream);

                // Each bank lists five file/offset pairs; only the pair for the current level is
                // kept, and the rest are skipped so the next bank starts where expected. level
                // must be 0 to 4.
                for (j = 0; j <= level; ++j) {
                    offset2 = readUnsignedByte(stream);
                    offset = readShort(stream);
                }

                for (; j < 5; ++j) {
                    readUnsignedByte(stream);
                    readShort(stream);
                }
            }
        } else {
            offset2 = readUnsignedByte(stream);
        }

        closeStream(stream);
        stream = getClass().getResourceAsStream("D" + Integer.toString(offset2));
        skipBytes(stream, (int) offset);
        bankStrings[slot] = new StringBuffer[numStrings];

        for (j = 0; j < numStrings; ++j) {
            bankStrings[slot][j] = new StringBuffer();

            // Strings are zero-terminated, and each byte becomes one char.
            for (int c = readUnsignedByte(stream); c != 0; c = readUnsignedByte(stream)) {
                bankStrings[slot][j].append((char) c);
            }
        }

        closeStream(stream);
        // Bank -2 is loaded without being recorded in bankIds.
        if (bankIndex >= 0) {
            bankIds[bankIndex] = (byte) slot;
        }

        return slot;
    }

    /**
     * Reads all 19 tables on the first call and serves later calls from memory.
     */
    public int[] getSequence(int index) {
        if (textOffsets == null) {
            textOffsets = new int[19][];
            InputStream stream = getClass().getResourceAsStream("D2");
            skipBytes(stream, 5841);

            for (int i = 0; i < 19; ++i) {
                short len = readShort(stream);
                textOffsets[i] = new int[len];

                for (int j = 0; j < len; ++j) {
                    short offset = readShort(stream);
                    // The top 6 bits of each stored value move to bit 16 and up and the low 10
                    // bits stay, giving the same bank/index packing as an element. For example,
                    // 0x0401 becomes 0x10001, which is bank 1, index 1.
                    textOffsets[i][j] = (offset & 64512) << 6 | offset & 1023;
                }
            }

            closeStream(stream);
        }

        return textOffsets[index];
    }

    public GameScreen(StandardGame midlet) {
        super(false);
        this.midlet = midlet;
    }

    public void hideNotify() {
        paused = true;
        heldKeys = 0;
        wasHidden = true;
        pressedKey = -1;
        hideCount++;
    }

    public void showNotify() {
        // hideNotify is reused to clear input and count the hide, and then the pause is lifted.
        hideNotify();
        heldKeys = 0;
        pressedKey = -1;
        paused = false;
    }

    public void initialize() {
        currentSound = -1;
        try {
            // Sound data is read in this order: a header byte, a 16-bit length with that many
            // bytes, a count byte with one type byte per sound, two shorts per sound, and then
            // zero-terminated media type strings.
            InputStream stream = getClass().getResourceAsStream("SB");
            soundHeader = (byte) stream.read();
            short dataLength = readShort(stream);
            soundData = new byte[dataLength];
            readBytes(stream, soundData, 0, dataLength);
            soundCount = (byte) stream.read();
            soundTypes = new byte[soundCount];
            readBytes(stream, soundTypes, 0, soundCount);
            soundOffsets = new short[soundCount << 1];
            readShorts(stream, soundOffsets, 0, soundCount << 1);
            int len = stream.read();
            mediaTypes = new StringBuffer[len];

            for (int i = 0; i < len; ++i) {
                mediaTypes[i] = new StringBuffer();

                for (int c = stream.read(); c != 0; c = stream.read()) {
                    mediaTypes[i].append((char) c);
                }
            }

            stream.close();
        } catch (Exception e) {}

        initTrackSlots(2, soundCount);
        counters = new int[16];
        timers = new int[16];
        resetInput();
        setClip(0, 0, 132, 176);
        cellSlots = new byte[31];
        cellSourceLefts = new short[31][];
        cellSourceTops = new short[31][];
        cellWidths = new short[31][];
        cellHeights = new short[31][];
        drawOffsetsX = new short[31][];
        drawOffsetsY = new short[31][];
        cellImages = new Image[31];

        int i = 0;
        while (i < 31) {
            cellSlots[i++] = -1;
        }

        bankIds = new byte[2];
        level = 0;

        int j = 0;
        while (j < 2) {
            bankIds[j++] = -1;
        }

        labels = new StringBuffer[20];
        initGame(this);
        // This is set after initGame, which gets this screen and may change levelCount.
        levelIndex = levelCount - 1;
        random = new Random();
        particleRandom = new Random();
        sliderParams = new int[35];
        errorCodes = new int[35];
        InputStream stream = openResource("D3");
        skipBytes(stream, 306);
        readInts(stream, sliderParams, 0, 35);
        readInts(stream, errorCodes, 0, 35);
        closeStream(stream);
        activeTable = sliderParams;
        gameLoop = new GameLoop(this);
        // The loop thread starts last, so every field above is set before it runs.
        gameThread = new Thread(gameLoop);
        gameThread.start();
    }
}
