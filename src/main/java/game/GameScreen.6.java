package game;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameDelay;
    public long lastTick;
    public boolean paused = false;
    public long elapsed = 0L;
    public StringBuffer message = null;
    public int focusIndex2 = 0;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public int choice = 1;
    public byte stateCode;
    public short[] channelIndex3;
    public LoadTask gameState;
    public Random random;
    public Random particleRandom;
    public int cameraX3;
    public int scrollPos2;
    public int cameraX2;
    public int scrollPos;
    public int animFrame;
    public byte animSpeed;
    public int themeFrame;
    public int colorA;
    public int colorB;
    public int colorC;
    public byte stage = 0;
    public int[] counters;
    public boolean active;
    public int[] racerData;
    public int[] objectOrder;
    public int[] objectValues;
    public int[] laneTable;
    public int[] pathTable;
    public int boundary;
    public int boundary2;
    public byte[] trackData;
    public byte[] mapFlags;
    public int[] clipBuffer;
    public int[] depthBuffer;
    public int[] platformY;
    public int curveStart;
    public int curveSlope;
    public int baseOffset;
    public int centerX;
    public int centerY;
    public int respawnX;
    public int respawnY;
    public int carIndex;
    public int trackLength;
    public int[] itemCounts;
    public int bossPhase;
    public byte[] randomTable;
    public byte[][] behaviorTable;
    public int animLength;
    public int[] curveTable;
    public int[] handlingTable;
    public int[] gripTable;
    public int aheadScale = 100;
    public int behindScale = 100;
    public int elapsedTicks;
    public int lastTickEvent;
    public int colorBase;
    public int groundHeight;
    public int[] spriteX;
    public int[] spriteY;
    public int[] spriteId;
    public int activeIndex;
    public int[] bestScores;
    public int[] bestTimes;
    public int[] recordFlags;
    public int[] hudValues;
    public int[] activeEvents;
    public int activeBank;
    public int[] bufferIndex;
    public int bufferMode = 0;

    public void drawObject(int slot) {
        // Each object uses 23 ints of racerData. Slot 0 is the player.
        int slotBase = slot * 23;
        if ((racerData[slotBase + 18] & 2) == 0) {
            // Objects with flag 0x60 are drawn only on every other frame, so they blink.
            if ((racerData[slotBase + 18] & 0x60) == 0 || (focusIndex2 & 1) == 0) {
                int xOff = 0;
                int yOff = 0;
                if ((racerData[slotBase + 18] & 0x4000) != 0) {
                    yOff = 256;
                    xOff = -256;
                }
                if (projectPoint(racerData[slotBase + 3] + (racerData[slotBase + 15] >> 3), racerData[slotBase + 4], racerData[slotBase + 5] + yOff)) {
                    int leftScreenX = centerX;
                    int leftScreenY = centerY;
                    // Adding the bank span before % keeps the position non-negative when xOff is
                    // -256.
                    projectPoint(racerData[slotBase + 3], racerData[slotBase + 4], (racerData[slotBase + 5] + xOff + (trackData.length << 16)) % (trackData.length << 16));
                    int curX = centerX;
                    int curY = centerY;
                    int groundY = respawnX;
                    // The offset point is kept within 6 pixels of the object.
                    if (leftScreenX > curX + 6)
                        leftScreenX = curX + 6;
                    else if (leftScreenX < curX - 6)
                        leftScreenX = curX - 6;
                    // Size step from the scale: 0 up close, and 7 near the view limit, where
                    // (55188 - 9446) / 5728 is about 7.98.
                    int ity = (55188 - respawnY) / 5728;
                    if (ity < 0)
                        ity = 0;
                    else if (ity >= 8)
                        ity = 7;
                    int longShadowX, longShadowY;
                    if (ity > 0) {
                        longShadowX = ((ity - 1) << 3) + 65536;
                        longShadowY = (ity - 1) * 7 + 65536;
                    } else {
                        longShadowX = longShadowY = 0;
                    }
                    int temp;
                    int z2 = temp = 0 + racerData[slotBase + 1] * 131072;
                    int mid = 524291 + racerData[slotBase + 0] * 131072;
                    if (getCellWidth(1507328 + ity) > 1)
                        drawCell(curX, groundY, 1507328 + ity, screenGraphics2, screenGraphics);
                    int yawRoadTilt = racerData[slotBase + 14] >> 6;
                    int roadBottomTilt = yawRoadTilt;
                    if (roadBottomTilt < -1)
                        roadBottomTilt = -1;
                    int wheelTiltLeft = yawRoadTilt;
                    if (wheelTiltLeft > 2)
                        wheelTiltLeft = 2;
                    else if (wheelTiltLeft < -2)
                        wheelTiltLeft = -2;
                    int roadBottomX = roadBottomTilt * respawnY >> 16;
                    int wheelX = wheelTiltLeft * respawnY >> 16;
                    // Only the four nearest size steps and step 0 draw these extra parts and the
                    // handling shift.
                    if (ity <= 4) {
                        drawCell(leftScreenX, leftScreenY - roadBottomX, temp + 3 + longShadowX, screenGraphics2, screenGraphics);
                        drawCell(leftScreenX, leftScreenY - roadBottomX, z2 + 3 + 4 + longShadowX, screenGraphics2, screenGraphics);
                        int carHandling = racerData[slotBase + 7] >> 9;
                        if (carHandling < -3)
                            carHandling = -3;
                        else if (carHandling > 3)
                            carHandling = 3;
                        mid -= carHandling;
                    }
                    int drift = racerData[slotBase + 10] >> 9;
                    int rightRoadY = 0, rightRoadX;
                    if (drift > 3) {
                        int magnitude = 1;
                        // nextInt() % 2 gives -1, 0 or 1, so fast objects jitter one pixel either
                        // way.
                        rightRoadX = -magnitude * (particleRandom.nextInt() % 2);
                        rightRoadY = -magnitude * (particleRandom.nextInt() % 2);
                    } else {
                        if (drift > 1)
                            drift = 1;
                        rightRoadX = -drift * (particleRandom.nextInt() & 1);
                        rightRoadY = -drift * (particleRandom.nextInt() & 1);
                    }
                    drawCell(curX, curY + (rightRoadX * respawnY >> 16) + wheelX, mid + longShadowY, screenGraphics2, screenGraphics);
                    int leftRoadX = 0, leftRoadY = 0;
                    int leftRoadSpeed = racerData[slotBase + 10] >> 9;
                    if (leftRoadSpeed > 3) {
                        int value4 = 1;
                        leftRoadX -= value4 * (particleRandom.nextInt() % 2);
                        leftRoadY -= value4 * (particleRandom.nextInt() % 2);
                    } else {
                        if (leftRoadSpeed > 1)
                            leftRoadSpeed = 1;
                        leftRoadX -= leftRoadSpeed * (particleRandom.nextInt() & 1);
                        leftRoadY -= leftRoadSpeed * (particleRandom.nextInt() & 1);
                    }
                    int nTurbo = racerData[slotBase + 10] >> 7;
                    if (nTurbo > 3)
                        nTurbo = 3;
                    // Mask 4, 2 or 1 for levels 1..3, so sprites alternate every 4, 2 or 1 frames.
                    // Level 0 gives mask 0, which always takes the first branch.
                    if (nTurbo != 0)
                        nTurbo = 1 << (3 - nTurbo);
                    // The jitter is scaled by the projection, so it shrinks with distance.
                    leftRoadX = leftRoadX * respawnY >> 16;
                    leftRoadY = leftRoadY * respawnY >> 16;
                    if ((focusIndex2 & nTurbo) == nTurbo) {
                        drawCell(curX, curY + leftRoadX, temp + longShadowX, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + leftRoadY, z2 + 2 + 4 + longShadowX, screenGraphics2, screenGraphics);
                    } else {
                        drawCell(curX, curY + leftRoadX, temp + 2 + longShadowX, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + leftRoadY, z2 + 4 + longShadowX, screenGraphics2, screenGraphics);
                    }
                    drawCell(curX, curY + wheelX, temp + 1 + longShadowX, screenGraphics2, screenGraphics);
                    drawCell(curX, curY + wheelX, z2 + 1 + 4 + longShadowX, screenGraphics2, screenGraphics);
                    // racerData[10] is field 10 of the player, slot 0.
                    if ((racerData[slotBase + 18] & 0x5000) != 0 && slot == 0 && racerData[10] >= 1536 && (elapsedTicks & 3) != 1)
                        drawStars(curX);
                    // Values of 8 or less make the sparkle blink.
                    if (racerData[slotBase + 12] != 0 && (racerData[slotBase + 12] > 8 || (focusIndex2 & 1) == 0)) {
                        // Cycles through three sparkle sets 48 apart. The third, 1573072, has two
                        // parts per size step instead of three.
                        int sparkle = 1572976 + elapsedTicks % 3 * 16 * 3;
                        int divider = sparkle == 1573072 ? 2 : 3;
                        drawCell(curX, curY + wheelX, sparkle + ity * divider, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + wheelX, sparkle + 1 + ity * divider, screenGraphics2, screenGraphics);
                        if (divider == 3)
                            drawCell(curX, curY + wheelX, sparkle + 2 + ity * divider, screenGraphics2, screenGraphics);
                    }
                    if ((racerData[slotBase + 18] & 0x60) != 0 && (racerData[slotBase + 18] & 0x10) != 0) {
                        if ((focusIndex2 & 1) == 0)
                            drawCell(curX, curY + wheelX, 1573104 + ity, screenGraphics2, screenGraphics);
                    }
                }
            }
        } else if (slot == 0) {
            projectPoint(racerData[slotBase + 3], racerData[slotBase + 4], (animFrame + (trackData.length << 16)) % (trackData.length << 16));
            int explosionX = centerX;
            int explosionY = centerY;
            // Keeps the explosion above the bottom row, 176.
            if (explosionY > 176)
                explosionY = 176;
            // animSpeed is used as the explosion frame. It advances on each draw and stops after
            // four frames.
            if (animSpeed < 4)
                drawCell(explosionX, explosionY, 1573120 + animSpeed++, screenGraphics2, screenGraphics);
        }
    }

    // Projects a track point to the screen; false when it lies beyond the view distance.
    public boolean projectPoint(int r, int obj, int screenY) {
        // Both offsets are scaled to 3/4; for example, 256 becomes 192.
        r = r * 192 >> 8;
        obj = obj * 192 >> 8;
        int segment = (screenY >> 16) % trackData.length;
        // This is the distance ahead of the camera in 1/256 segment units. Points 16 or more
        // behind wrap forward by the bank span, so screenY + 16 stays positive.
        screenY = (screenY >> 8) - (cameraX2 >> 8);
        if (screenY <= -16)
            screenY += trackData.length << 8;
        // 96 units is the view distance.
        if (screenY >= 96)
            return false;
        // At distance 0 this gives 177; at distance 95 it gives 177 - 95 * 74 / 111 = 114.
        respawnX = 177 - screenY * 74 / (screenY + 16);
        centerY = 176 - screenY * (74 - (obj >> 8)) / (screenY + 16) - (obj >> 8);
        int curve;
        if (screenY < curveStart) {
            curve = ((screenY + 1) * (screenY * trackData[segment]) >> 1);
        } else {
            // Beyond curveStart, the bend continues from baseOffset with slope curveSlope, plus
            // its own quadratic term.
            curve = (((screenY + 1 - curveStart) * ((screenY - curveStart) * trackData[segment]) >> 1) + baseOffset) + (curveSlope * (screenY - curveStart));
        }
        centerX = (66 + ((curve >> 10) - (cameraX3 >> 8))) + ((r * 16 >> 8) / (screenY + 16));
        // The scale in 16.16: 65536 at distance 0 and 32768 at distance 16.
        respawnY = 1048576 / (screenY + 16);
        return true;
    }

    public void initRenderer(int a, int b, int c, int d) {
        // Resets the loading counter before the load starts.
        animLength = 0;
        bufferMode = 0;
        gameState.start(a, b, c, d);
    }

    public int loadTrack(int playerIndex, int botCount, int difficulty, int trackId) {
        curveTable = new int[35];
        handlingTable = new int[9];
        gripTable = new int[9];
        InputStream stream = openDataStream("D2");
        skipBytes(stream, 6577);
        readInts(stream, curveTable, 0, 35);
        readInts(stream, handlingTable, 0, 9);
        readInts(stream, gripTable, 0, 9);
        closeStream(stream);
        // Turns a percentage into a 1/256 factor. For example, a grip of 20 gives 120 * 256 / 100
        // = 307.
        aheadScale = (100 + gripTable[playerIndex]) * 256 / 100;
        behindScale = (100 + handlingTable[playerIndex]) * 256 / 100;
        bossPhase = 0;
        elapsedTicks = -16;
        lastTickEvent = -16;
        clipBuffer = new int[177];
        depthBuffer = new int[177];
        platformY = new int[177];
        randomTable = new byte[128];
        // Three passes place 38 ones, 32 twos and 19 threes at distinct indices, which uses 89 of
        // the 128. Free indices always remain, so the retry loops end.
        for (int i3 = 0; i3 < 38; i3++) {
            int i2 = particleRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = particleRandom.nextInt() & 0x7f;
            randomTable[i2] = 1;
        }
        for (int i3 = 0; i3 < 32; i3++) {
            int i2 = particleRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = particleRandom.nextInt() & 0x7f;
            randomTable[i2] = 2;
        }

        for (int i3 = 0; i3 < 19; i3++) {
            int i2 = particleRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = particleRandom.nextInt() & 0x7f;
            randomTable[i2] = 3;
        }
        behaviorTable = new byte[4][];
        InputStream behaviorStream = openDataStream("D2");
        skipBytes(behaviorStream, 6789);
        for (int i2 = 0; i2 < 4; i2++) {
            behaviorTable[i2] = new byte[4];
            readBytes(behaviorStream, behaviorTable[i2], 0, 4);
        }
        closeStream(behaviorStream);
        mapFlags = new byte[256];
        // There are two segment banks. Positions everywhere are taken modulo trackData.length <<
        // 16, so objects and the camera wrap within two segments.
        trackData = new byte[2];
        activeIndex = -1;
        spriteX = new int[24];
        spriteY = new int[24];
        spriteId = new int[24];
        bestTimes = new int[4];
        recordFlags = new int[4];
        bestScores = new int[8];
        hudValues = new int[12];
        activeEvents = new int[4];
        bufferIndex = new int[70];
        carIndex = playerIndex;
        itemCounts = new int[80];
        InputStream trackStream = openDataStream("D3");
        // Skip the records of the tracks before this one.
        for (int i2 = 0; i2 < playerIndex; i2++) {
            readUnsignedByte(trackStream);
            int l = 0;
            while (l != 0xff) {
                l = readUnsignedByte(trackStream);
                if (l != 0xff)
                    skipBytes(trackStream, 8);
            }
        }
        // The seed is fixed per playerIndex, so the same track always gets the same curves and
        // objects.
        random.setSeed((playerIndex << 7) + 151293);
        int i2 = 0;
        while (i2 < itemCounts.length)
            itemCounts[i2++] = random.nextInt() % 5 << 24;
        trackLength = 0;
        boundary = readUnsignedByte(trackStream) << 1;
        boundary2 = boundary * 192 >> 8;
        int j2;
        // Each record is a length byte, a count, a frequency and six object counts. The byte 255
        // ends the list.
        do {
            j2 = readUnsignedByte(trackStream);
            if (j2 != 255) {
                j2 <<= 1;
                int type4Loop = readUnsignedByte(trackStream);
                int type4Freq = readUnsignedByte(trackStream);
                for (int i4 = 0; i4 < type4Loop; i4++) {
                    // type4Freq must be at least 3, or this divides by zero. The result lies
                    // between 2/3 of type4Freq and type4Freq, on either side of zero. For example,
                    // with type4Freq 30 the result is 20..29 or -21..-29.
                    int multiplier = random.nextInt() % (type4Freq / 3);
                    int type4Pos;
                    if (multiplier < 0)
                        type4Pos = multiplier - type4Freq * 2 / 3;
                    else
                        type4Pos = multiplier + type4Freq * 2 / 3;
                    // The doubled length byte must not be 0, or this % throws ArithmeticException.
                    int si2 = random.nextInt() % j2;
                    if (si2 < 0)
                        si2 = -si2;
                    itemCounts[trackLength + si2] = type4Pos << 24;
                }
                itemCounts[0] = 16;
                for (int i4 = 0; i4 < 6; i4++) {
                    int bci = readUnsignedByte(trackStream);
                    for (int k4 = 0; k4 < bci; k4++) {
                        // Low nibble is 0, 1 or 15, because nextInt() % 2 gives -1, 0 or 1 and -1
                        // & 15 is 15. High nibble is the kind, from 2 to 7. loadSegmentBank reads
                        // 15 as the left side, 1 as the right side and 0 as centred.
                        int l4 = ((random.nextInt() % 2) & 15) | ((i4 + 2) * 16);
                        // Each segment entry holds at most two objects, one in byte 0 and one in
                        // byte 1. After 10 failed tries to find a free byte, the object is
                        // dropped.
                        for (int i5 = 0; i5 < 10; i5++) {
                            int sint = random.nextInt() % j2;
                            if (sint < 0)
                                sint = -sint;
                            sint += trackLength;
                            if ((itemCounts[sint] & 0xffff) == 0) {
                                if ((random.nextInt() & 0xff) >= 128)
                                    itemCounts[sint] |= l4 << 8;
                                else
                                    itemCounts[sint] |= l4;
                                break;
                            }
                            if ((itemCounts[sint] & 0xff) == 0) {
                                itemCounts[sint] |= l4;
                                break;
                            }
                            if ((itemCounts[sint] & 0xff00) == 0) {
                                itemCounts[sint] |= l4 << 8;
                                break;
                            }
                        }
                    }
                }
                trackLength += j2;
            }
        } while (j2 != 255);
        closeStream(trackStream);
        // animLength counts loading steps, so callers can show progress.
        animLength++;
        // From here on, track positions are 16.16 fixed point, one segment per 65536.
        trackLength <<= 16;
        cameraX3 = -boundary / 8 << 7;
        scrollPos2 = 0;
        // Starts 6144 units (3/32 of a segment) before the end of the lap, wrapping to stay
        // non-negative.
        scrollPos = (-6144 + trackLength) % trackLength;
        cameraX2 = (scrollPos % (trackData.length << 16));
        powers(trackId);
        animLength++;
        initialize(botCount, difficulty);
        animLength++;
        getBankSlot(22);
        animLength++;
        getBankSlot(24);
        getBankSlot(23);
        animLength++;
        System.gc();
        animLength++;
        return 100;
    }

    public void releaseResources() {
        handlingTable = null;
        gripTable = null;
        curveTable = null;
        pathTable = null;
        laneTable = null;
        clipBuffer = null;
        depthBuffer = null;
        platformY = null;
        mapFlags = null;
        trackData = null;
        racerData = null;
        spriteX = null;
        spriteY = null;
        spriteId = null;
        bestTimes = null;
        recordFlags = null;
        bestScores = null;
        hudValues = null;
        activeEvents = null;
        itemCounts = null;
        objectOrder = null;
        objectValues = null;
        bufferIndex = null;
        unloadBank(1);
        unloadBank(3);
        unloadBank(5);
        unloadBank(7);
        unloadBank(9);
        unloadBank(11);
        unloadBank(13);
        unloadBank(15);
        // Frees the pair of theme banks that powers loaded.
        unloadBank(16 + (colorBase >> 16));
        unloadBank(17 + (colorBase >> 16));
        unloadBank(22);
        unloadBank(24);
        unloadBank(23);
        randomTable = null;
        for (int j = 0; j < 4; j++)
            behaviorTable[j] = null;
        System.gc();
        behaviorTable = null;
        System.gc();
    }

    public void powers(int _tempMe) {
        int i = _tempMe;
        if (i == 0) {
            getBankSlot(16);
            animLength++;
            getBankSlot(17);
            animLength++;
            colorA = 16110953;
            colorB = 12876839;
            colorC = 11154193;
            groundHeight = 122;
        } else if (i == 1) {
            getBankSlot(18);
            animLength++;
            getBankSlot(19);
            animLength++;
            colorA = 3351159;
            colorB = 5084074;
            colorC = 210503;
            groundHeight = 90;
        } else {
            getBankSlot(20);
            animLength++;
            getBankSlot(21);
            animLength++;
            colorA = 6014463;
            colorB = 12952357;
            colorC = 4047148;
            groundHeight = 91;
        }
        // colorBase >> 16 is 0, 2 or 4, which picks the theme banks 16/17, 18/19 or 20/21 in
        // releaseResources.
        colorBase = i << 17;
        themeFrame = 0;
        activeBank = -1;
        // Segments alternate between the two banks by parity. The current segment and the next one
        // are loaded.
        int thisTrackIndex = (cameraX2 >> 16) % 2;
        int modulusTrackLength = scrollPos % trackLength;
        loadSegmentBank(thisTrackIndex, modulusTrackLength);
        loadSegmentBank(((cameraX2 >> 16) + 1) % 2, (scrollPos + 0x10000) % trackLength);
    }


    public void loadSegmentBank(int thisTrackIndex, int modulusTrackLength) {
        int a = thisTrackIndex;
        // Banks are reloaded only when the index changes.
        if (a != activeBank) {
            int thisTrackIndex2 = (modulusTrackLength) & ~0xffff;
            int thisTrackIndex3 = thisTrackIndex2 >> 16;
            // The top byte of the segment entry is its curve, which projectPoint reads as
            // trackData[segment].
            trackData[a] = (byte) (itemCounts[thisTrackIndex3] >> 24);
            int bitmask1 = 240;
            int bitmask2 = 15;
            for (int j = 0; j < 2; j++) {
                if ((itemCounts[thisTrackIndex3] & bitmask1) == 0) {
                    // Integer.MAX_VALUE marks an empty object entry. Each bank owns two entries in
                    // recordFlags and bestTimes and four ints in bestScores.
                    recordFlags[j + a * 2] = bestTimes[j + a * 2] = bestScores[(j << 1) + 0 + a * 2 * 2] = (Integer.MAX_VALUE);
                } else {
                    recordFlags[j + a * 2] = 0;
                    bestTimes[j + a * 2] = -50;
                    // The second object of a segment sits half a segment (32768) further on.
                    bestScores[(j << 1) + 0 + a * 2 * 2] = thisTrackIndex2 + ((j * 128) << 8);
                    // High nibbles 2..7 map to kinds 101..106. Kind 101 is 120 wide and all others
                    // are 60 wide.
                    int i2 = ((itemCounts[thisTrackIndex3] & bitmask1) >> ((j << 3) + 4)) + 100 - 1;
                    int i3 = 60;
                    if (i2 == 100 + 1) {
                        i3 = 120;
                    }
                    int i4 = (itemCounts[thisTrackIndex3] & bitmask2) >> (j << 3);
                    int i5 = 0;
                    // The object sits half the spare road width off centre: negative for nibble
                    // 15, positive for any other nonzero value.
                    if (i4 == 15) {
                        i5 = -((boundary - i3) >> 1);
                    } else if (i4 != 0) {
                        i5 = (boundary - i3) >> 1;
                    }
                    int xpos = i5;
                    bestScores[(j << 1) + 1 + a * 2 * 2] = (xpos << 24) | (i2 << 16) | (8 << 8) | (0);
                    // Kind 106 in the first byte fills both entries of the bank. The first becomes
                    // kind 104, and the break skips the second byte.
                    if (i2 == 106) {
                        if (j == 0) {
                            recordFlags[j + 1 + a * 2] = 0;
                            bestTimes[j + 1 + a * 2] = -50;
                            bestScores[((j + 1) << 1) + 0 + a * 2 * 2] = thisTrackIndex2 + (((j + 1) * 128) << 8);
                            bestScores[((j + 1) << 1) + 1 + a * 2 * 2] = (xpos << 24) | (i2 << 16) | (8 << 8) | (0);
                            i2 = 104;
                            recordFlags[j + a * 2] = 0;
                            bestTimes[j + a * 2] = -50;
                            bestScores[(j << 1) + 0 + a * 2 * 2] = thisTrackIndex2 + ((j * 128) << 8);
                            bestScores[(j << 1) + 1 + a * 2 * 2] = (xpos << 24) | (i2 << 16) | (8 << 8) | (0);
                            break;
                        }
                    }
                }
                bitmask1 <<= 8;
                bitmask2 <<= 8;
            }
            activeBank = a;
        }
    }


    // Returns an unused object slot, or else the one farthest ahead of the player.
    public int findFreeSlot() {
        // Objects 4..11 start at index 92 = 4 * 23. Field 6 set to -1 marks a free object.
        int slot = 92;
        for (int i = 4; i < 12; i++, slot += 23)
            if (racerData[slot + 6] == -1)
                return slot;

        int bestDist = 0;
        int bestSlot = -1;
        slot = 92;
        for (int i = 4; i < 12; i++, slot += 23) {
            if ((racerData[slot + 18] & 0x8000) == 0) {
                // Distance ahead of the player, taken around the looping lap when the object's lap
                // position is smaller. Objects with flag 0x8000 are never reused.
                if ((racerData[slot + 6] % this.trackLength) < (racerData[6] % this.trackLength)) {
                    if (racerData[slot + 6] % this.trackLength + this.trackLength - racerData[6] % this.trackLength > bestDist) {
                        bestDist = racerData[slot + 6] % this.trackLength + this.trackLength - racerData[6] % this.trackLength;
                        bestSlot = slot;
                    }
                } else if (racerData[slot + 6] % this.trackLength - racerData[6] % this.trackLength > bestDist) {
                    bestDist = racerData[slot + 6] % this.trackLength - racerData[6] % this.trackLength;
                    bestSlot = slot;
                }
            }
        }
        if (bestSlot != -1)
            return bestSlot;
        // Falls back to object 4 when every object has flag 0x8000.
        return 92;
    }

    public void clearObject(int offset, int index) {
        // Field 2 gets the slot number of index. Fields 0, 3, 5, 6, 13, 17, 21 and 22 keep their
        // values.
        racerData[offset + 2] = index / 23;
        racerData[offset + 4] = racerData[offset + 10] = racerData[offset + 20] = racerData[offset + 19] = racerData[offset + 18] = racerData[offset + 16] = racerData[offset + 15] =
                racerData[offset + 14] = racerData[offset + 12] = racerData[offset + 11] = racerData[offset + 9] = racerData[offset + 8] = racerData[offset + 7] = racerData[offset + 1] = 0;
    }

    public void spawnObject(int ndx, int cplrIndex) {
        racerData[cplrIndex + 19] = 0;
        clearObject(ndx, cplrIndex);
        racerData[ndx + 0] = 50;
        racerData[ndx + 11] = 100;
        racerData[ndx + 10] = 2832;
        racerData[ndx + 3] = racerData[cplrIndex + 3];
        racerData[ndx + 4] = 4096;
        // Places the new object 768 units ahead of cplrIndex's object, wrapping at the lap length.
        racerData[ndx + 6] = (racerData[cplrIndex + 6] + 768 + trackLength) % trackLength;
        // Field 5 is the same position reduced to the two-segment bank span.
        racerData[ndx + 5] = (racerData[ndx + 6] + (trackData.length << 16)) % (trackData.length << 16);
    }

}
