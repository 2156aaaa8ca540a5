/*
 * Runs a small-screen racing game on a 132×176 GameCanvas. run() drives the frame loop: it asks
 * for a repaint, waits for paint to set frameDrawn, then waits out frameDelay. paint first works
 * through three load stages (sound tracks, image banks, text banks), one step per frame, and then
 * runs either the menu state machine in updateMenus or, on screen 0, a race frame. A race frame
 * projects the road row by row, updates four cars and eight item records, draws scenery, cars and
 * the HUD back to front, and moves the camera. Key events are queued into 16-slot rings and turned
 * into keyState and keysPressed once per frame through the active keyMap. Graphics come from
 * numbered image banks addressed by packed cell ids, text from packed string ids, sound from one
 * Player over in-memory data, and best times and settings from one RecordStore record.
 */
package game;

import CKR.CKR_2;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the frame loop in run, and PlayerListener lets the playing sound report its
 * end through playerUpdate. All state lives in public fields shared by the loop thread, paint and
 * the loading thread that initialize starts.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * frameDelay is the least number of milliseconds run waits after a painted frame before it
     * asks for the next one. lastTick is the time that request was made. Loading sets 0, menus 40,
     * race loading 33 and racing 100.
     */
    public long frameDelay, lastTick;
    public boolean paused = false;
    public long elapsed = 0;
    /**
     * Static handshake between paint and run. run clears it before repaint and yields until paint
     * sets it at its very end, so a new frame is never requested while one is still being drawn.
     */
    public static boolean frameDrawn = false;
    /**
     * When 1, the next paint redraws the 15-pixel strip at y 161 with leftSoftKey and
     * rightSoftKey, then sets this back to 0. A null label leaves that side blank.
     */
    public int softKeysPending = 0;
    public StringBuffer rightSoftKey = null, leftSoftKey = null;
    public int frameCount = 0;
    public Graphics screenGraphics2, screenGraphics;
    /**
     * loadedStages collects bits 1, 2 and 4 as paint finishes its sound, image and text load
     * stages. loadProgress is the value passed to drawProgressBar while that goes on.
     */
    public int loadedStages = 0, loadProgress = 0;
    /**
     * Passed as the volume to playTrack, which returns at once for 0 and otherwise sets level 99 ×
     * volume. So 1 plays at 99 and 0 keeps the game silent. It is stored in byte 5 of the saved
     * record.
     */
    public int soundSetting = 1;
    /**
     * Index of the sound group whose tracks are loaded, or -1 when none is. initialize starts it
     * at -1, which makes getTrackCount return 0.
     */
    public byte currentGroup;
    public byte playAttempted = 0; 
    public byte groupCount;
    /**
     * Read from resource SB. Bytes 2g and 2g+1 hold a little-endian offset for group g. At that
     * offset one byte gives the track count and the bytes after it give the track ids.
     */
    public byte[] groupTable; 
    public byte soundCount; 
    /**
     * soundTypes[id] indexes mimeTypes, which gives the content type string passed to
     * Manager.createPlayer for track id.
     */
    public byte[] soundTypes;
    public StringBuffer mimeTypes[];
    /**
     * Filled by initialize with two shorts per sound, read little-endian from SB.
     */
    public short[] soundOffsets;
    public int loadedTracks = 0;
    public Player musicPlayer;
    /**
     * Per-track-id slots sized by initTrackSlots. soundData holds the raw bytes and streams holds
     * an input stream over them. Both stay null until loadPlayer fills the slot, and
     * releaseTrackSlot clears both.
     */
    public ByteArrayInputStream streams[];
    public byte[] soundData[];
    /**
     * Track id last started by playTrack. It is -1 after stopping, after a failure, or once the
     * player reports END_OF_MEDIA, and setTrackVolume does nothing while it is -1.
     */
    public int playingIndex;
    /**
     * Number of slots made by initTrackSlots. playTrack rejects ids above it.
     */
    public int trackSlotCount = 0;
    public static Font font;
    /**
     * Width in pixels of the widest line drawn by the last drawWrappedText call. layoutText uses
     * it to size an item box.
     */
    public static int widestLineWidth;
    /**
     * Shared text substitutions: a word that starts with &n in drawWrappedText is replaced by
     * labels[n-1]. Screens fill these before they lay out text that refers to them.
     */
    public static StringBuffer []labels;
    /**
     * Character offset where the next page starts when drawWrappedText runs with flag 4. It goes
     * back to 0 once the text has been shown to the end.
     */
    public static int textOffsetSaved;
    /**
     * Size of the image last returned by loadImage.
     */
    public static int imageWidth, imageHeight;
    /**
     * Input state. The key callbacks fill pressQueue and releaseQueue, 16-slot rings, at
     * keyWritePos, and processNextKey drains them at readPos. liveKeys is the mask of keys held
     * right now, queuedKeys the mask rebuilt from the rings, keyState the mask used this frame,
     * keysPrev last frame's mask and keysPressed the bits newly set this frame. keyMap turns a
     * button index from mapKeyToButton into a bit mask.
     */
    public int readPos, keyWritePos, liveKeys, queuedKeys, pressQueue[], releaseQueue[], keyState, keysPrev, keysPressed, lastKeyCode, quitConfirm = 0, lastPressFrame, keyMap[];
    /**
     * loadTask runs on loadThread. startLevel gives it a race to prepare, and paint polls isDone
     * before the race starts.
     */
    public LoadTask loadTask;
    public Thread loadThread;
    /**
     * random is reseeded from level and section numbers, so track layout, scenery and road stripes
     * come out the same every time. raceRandom is created once and drives the randomTable fill,
     * item draws, shakes and star positions.
     */
    public Random random, raceRandom;
    /**
     * Track position of the pit the player fell into. drawKart uses it to place the explosion.
     */
    public int explosionPos;
    /**
     * Sideways camera offset, in the same units as field 3 of a car record. Each race frame sets
     * it to half the player's sideways position unless the player is falling.
     */
    public int cameraSide;
    public int scrollPos2;
    /**
     * cameraSpanPos is cameraPos reduced modulo segmentCurves.length << 16, the range that
     * projectPoint and the road drawing work in.
     */
    public int cameraSpanPos;
    /**
     * Camera position along the track, kept in [0, trackLength) by the chase code in paint.
     */
    public int cameraPos;
    /**
     * Frame of the pit explosion. It is reset to 0 when the player falls and advanced by each
     * drawKart call until it reaches 4.
     */
    public byte explosionFrame;
    /**
     * Running sum of the player's negated sideways motion. It is shifted by 10, 9 and 8 to scroll
     * the three backdrop layers.
     */
    public int backdropScroll;
    /**
     * Base colours for the sky, road and ground, set per world by loadWorld. The road loop adds a
     * grey shade that grows with distance.
     */
    public int skyColor, roadColor, groundColor;
    /**
     * Index into splashCells and splashDurations on screen 1, where reaching 2 ends the splash
     * sequence. Screen 12 reuses it as a one-shot flag for its delayed text.
     */
    public byte splashStep = 0;
    /**
     * Cell ids of the splash pictures. Each packs image bank 0x1D in its high half and a cell
     * index in its low half.
     */
    public int splashCells[] = {0x1D0000, 0x1D0002};
    public long stepStartTime;
    /**
     * Milliseconds each splash picture stays up, measured from stepStartTime.
     */
    public int splashDurations[] = {2000, 2000};
    /**
     * Seeded from the clock in initGame and used only for menu effects such as the lock shake and
     * the sprite bob.
     */
    public Random menuRandom;
    /**
     * currentScreen is the screen updated this frame, and 0 means the race. A screen asks to leave
     * by setting nextScreen, and the switch happens after the slide-out. paintedScreen lets paint
     * notice a change and reset input, and previousScreen is where the current screen was entered
     * from.
     */
    public int currentScreen = 1, paintedScreen = 0, nextScreen = 1, previousScreen;
    /**
     * musicFlag gates the title music. Bit 0 of layoutFlags lets the next layoutText item be
     * narrower than 66 pixels. textHeight keeps a height returned by layoutText for centring a
     * block.
     */
    public int musicFlag = 1, layoutFlags = 0, textHeight = 0;
    /**
     * animState is 0 while a screen slides in, 1 while it takes input and 2 while it slides out.
     * ready becomes 1 once the screen's items are laid out, and the slide-in does not end before
     * that.
     */
    public byte animState = 0, ready = 0;
    /**
     * Language of the text banks, 0 to 4, stored in byte 6 of the record.
     */
    public byte languageIndex = 0;
    /**
     * Frames since the current screen was entered, counted by updateMenus. It restarts at 0 on a
     * screen switch and when the slide-out begins, but not when input starts.
     */
    public int stateFrame = 0;
    /**
     * pageId picks the menu list shown on the text pages and on screen 22. selection holds the
     * last runMenu or editName result. lastSelection is set to -1 on a back exit, which changes
     * how items slide out.
     */
    public int pageId = 0, selection = 0, lastSelection = 0;
    /**
     * Screen that the confirmation screen 8 moves to after a yes: -1 ends the program and 3
     * returns to the main menu.
     */
    public int returnScreen = 0;
    /**
     * Index of the highlighted menu item. lastCursor is the value seen on the previous frame.
     */
    public int cursor = 1;
    public int lastCursor = 1;
    /**
     * Top margin in pixels for the first menu item. Most screens set 6.
     */
    public int baseY;
    /**
     * singleItemY, when not -1, places the next one-item menu at that y and is then reset.
     * itemCount counts the items laid out so far on this screen.
     */
    public int singleItemY = -1,itemCount = 0;
    /**
     * Two ints per item. itemPos holds the laid-out x and y, and itemDrawPos the x and y used in
     * the last drawItem, which differ during slide animations.
     */
    public int []itemPos, itemDrawPos;
    /**
     * Slots 0 to 14 hold pre-rendered item images, and slot 15 holds the shared selection box
     * drawn behind the highlighted item.
     */
    public Image []itemImages;
    public int []itemSize;
    /**
     * Remembered cursor for each of the 26 screens. It is saved when a screen is left and restored
     * when the screen's menu is laid out.
     */
    public int []screenCursor;
    /**
     * selectableItems is a bit mask of the items the cursor may stop on. fadeSteps is reset to 3
     * on every screen switch. itemIds records 31 for each laid-out item.
     */
    public int numPower = 0, selectableItems = 0, rebornCount = 0, fadeSteps = 3,itemIds[];
    /**
     * scrollOffset is added to every item's y, and runMenu eases it toward scrollTarget.
     */
    public int scrollOffset, scrollTarget;
    /**
     * Set by drawItem when an item reaches below y 161 during input, so that runMenu draws up and
     * down arrows.
     */
    public boolean arrowsShown;
    /**
     * Flag word of the current screen, copied from screenFlagTable each frame during slide-in.
     * Bits used include 0x2 background fill, 0x8 and 0x10 selection rules, 0x20 bottom alignment,
     * 0x40 free scrolling, 0x80 and 0x100 skipping the slide waits, 0x200 and 0x800 clip height,
     * 0x1000 full-width rows and 0x2000 no shake. 1024 is set on entering a race.
     */
    public int screenFlags = 0;
    public int screenFlagTable[];
    /**
     * Name editor state. cursorPos is the letter being edited, nameBuffer the working copy,
     * lastKeyFrame the stateFrame of the last key, and pendingDigitKey the digit key whose letter
     * is still cycling (0 when none).
     */
    public int cursorPos;
    public StringBuffer nameBuffer;
    public int lastKeyFrame;
    public int pendingDigitKey;
    /**
     * Key map that was active before editName switched to nameKeyMap. It is restored on confirm or
     * cancel.
     */
    public int []savedKeyMap;
    /**
     * Highest world open for play, 0 to 3. The value 3 appears after the last world is won and
     * opens every level, like 2. It is stored in byte 7 of the record.
     */
    public byte unlockedWorld = 0;
    /**
     * selectedWorld is the world of the current series. round is the series race: -1 before the
     * first, then 0 to 2.
     */
    public int selectedWorld = 0, round = 0;
    /**
     * 0 runs a three-race series over one world with points. 1 runs one chosen level, with name
     * entry on a new best time.
     */
    public byte gameMode = 0;
    /**
     * characterIndex is the highlighted character on screen 18 and later the player's finishing
     * place. selectedCharacter is the character raced and characterShown the one drawn. choice and
     * previousChoice track left and right choices on the option screens.
     */
    public int characterIndex, previousChoice, choice, selectedCharacter, characterShown;
    /**
     * worldIndex picks the world's scenery banks and level names.
     */
    public int worldIndex;
    /**
     * levelIndex, 0 to 8, picks the track and its group of three best-time rows.
     */
    public int levelIndex;
    /**
     * Current drawn lengths of the three stat bars on the character screen. Each moves halfway
     * toward its target every frame.
     */
    public int[] statBars = new int[3];
    /**
     * Set when the last world has been won, so that the ending screen 12 follows.
     */
    public int endingFlag = 0; 
    /**
     * shakeTimer counts frames of the lock shake on the world screen. jitterX and jitterY are that
     * frame's random offsets of -1, 0 or 1.
     */
    public int shakeTimer = 0;
    public int jitterX, jitterY;
    /**
     * Cell id base for the character icons drawn on full-width rows, set by the standings screen.
     */
    public int iconId;
    /**
     * The player's finishing time in tenths, compared with best times. -1 marks a name entry made
     * before a series race rather than after a record.
     */
    public int playerTime;
    /**
     * Three divisors per character. The bar target is 18 / divisor, so 1 fills 18 pixels and 4
     * fills 4.
     */
    public int[] statDivisors = {2, 2, 2, 2, 1, 4, 4, 2, 1, 1, 2, 4};
    public char[] playerName;
    /**
     * Entry 2r is the best time of row r, and 2r+1 is the character that set it.
     */
    public int[] levelRecords;
    /**
     * Three letters per best-time row. defaultNames supplies four sets, and row r takes set r % 4.
     */
    public char[][] recordNames;
    public char[][] defaultNames = {{'C', 'O', 'C'}, {'S', 'H', 'I'}, {'B', 'O', 'B'}, {'Z', 'A', 'R'}};
    /**
     * Up to four pairs of character id and finishing time, in finishing order.
     */
    public int[] results;
    /**
     * totals holds series points per car slot, where slot 0 is the player's character. ranking
     * lists the slots from most points to fewest.
     */
    public int[] totals;
    public int[] ranking;
    /**
     * Set to 1 by the first loadRecords call, so later calls return at once.
     */
    public int recordsLoaded = -1;
    /**
     * Size of the image made by createSelectionImage. layoutText keeps the widest width and the
     * latest height.
     */
    public int selectionWidth = 0;
    public int selectionHeight = 0;
    /**
     * Sideways wobble of the highlighted item. shakeX moves by shakeDir and shakeDir flips every
     * fourth frame, so shakeX alternates between 1 and 2.
     */
    public int shakeX = 1, shakeDir = 1;
    /**
     * Twelve records of 23 ints: 0 to 3 are cars with car 0 the player, and 4 to 11 are thrown or
     * dropped items. Fields used include 0 character or item type, 1 kart, 2 owner, 3 sideways
     * position, 4 height, 5 position wrapped to the segment banks, 6 track position (-1 frees an
     * item), 7 and 9 sideways and forward motion, 8 vertical speed, 10 speed, 11 boost timer, 12
     * shield timer, 13 ticks since an item arrived, 15 and 16 steering, 18 flags, 19 held item, 20
     * last event and 22 place.
     */
    public int[] objects;
    /**
     * Car indices sorted each race frame by field 6, leader first. Their order gives each car's
     * field 22 place.
     */
    public int[] raceOrder;
    /**
     * Per-car countdown while falling into a pit, halved every tick until it reaches 0.
     */
    public int[] fallTimers;
    /**
     * Frames left in the player's item roulette. While it is non-zero the held item keeps changing
     * and the HUD cycles icons.
     */
    public int rouletteTicks;
    /**
     * Read from D2. Kart k uses steerSteps[2k] and steerSteps[2k+1]. speedTable holds rows of 10
     * ints whose first two are an acceleration and a top speed.
     */
    public int[] steerSteps;
    public int[] speedTable;
    /**
     * trackWidth is twice the width byte read from D3. roadWidth is three quarters of it (× 192 >>
     * 8) and is the road width at distance 0 in the projection.
     */
    public int trackWidth;
    public int roadWidth;
    /**
     * Highest screen row covered by road this frame; rows above it are sky and backdrop. It is
     * also the vertical origin of the boost stars.
     */
    public int roadTopRow;
    public int cutoffY;
    /**
     * Curve of the segment held in each of the two segment banks, filled by loadSegmentBank from
     * the top byte of a segments entry.
     */
    public byte[] segmentCurves;
    /**
     * 256-byte half-wave table read from D2 and used by sine and cosine.
     */
    public byte[] sineTable;
    /**
     * Filled per screen row each race frame. rowLeft and rowWidth give the road span, and
     * rowDistance the distance along the track, in 1/256 of a segment, seen on that row.
     */
    public int[] rowLeft; 
    public int[] rowWidth; 
    public int[] rowDistance; 
    /**
     * Per-frame curve values shared by the road loop and projectPoint. projectedX, projectedY,
     * projectedGroundY and projectedScale are the outputs of projectPoint. hazardTop starts the
     * row range of a pit band.
     */
    public int curveStart, curveSlope, curveBase, projectedX, projectedY, projectedGroundY, projectedScale, hazardTop;
    public int hazardBottom;
    /**
     * Colour of the pit band: a fixed colour for type 105 and the ground colour for type 106.
     */
    public int hazardColor;
    /**
     * Row range of the start-line checker. It is empty when the start is after the end.
     */
    public int startLineTop, startLineBottom;
    /**
     * Track number of the race, used to seed scenery so that each track keeps its own.
     */
    public int raceLevel;
    /**
     * Length of one lap: the segment count read from D3 shifted left by 16, so each segment spans
     * 65536 units. Car field 6 / trackLength counts laps.
     */
    public int trackLength;
    /**
     * One int per segment, 80 at most. The top byte is the curve, and bits 0 to 7 and 8 to 15 hold
     * two object codes, each with a kind in its high nibble and a side in its low nibble.
     */
    public int segments[];
    /**
     * Number of ints used in results, two per finished car.
     */
    public int resultsLength;
    /**
     * 128 entries holding 38 ones, 32 twos, 19 threes and 39 zeros in random places. A test on a
     * random index therefore has a fixed chance: 3 comes up 19 times in 128 and 0 comes up 39
     * times.
     */
    public byte[] randomTable;
    /**
     * Four rows of four item codes read from D2. A car draws itemTable[race place][randomTable
     * value].
     */
    public byte[][] itemTable;
    /**
     * Loading steps done for the race, drawn out of 17 on the progress bar.
     */
    public int trackLoadProgress;
    /**
     * Key map used while racing. loadTrack reads it from D2, and paint switches it in when loading
     * is done.
     */
    public int[]raceKeyMap;
    /**
     * Per-level speed percentages for AI cars well behind or well ahead of the player. loadTrack
     * turns the chosen ones into aheadScale and behindScale in 1/256 units, where 256 means
     * unchanged.
     */
    public int[]behindScaleTable;
    public int []aheadScaleTable;
    public int aheadScale = 100, behindScale = 100;
    /**
     * elapsedTicks counts race frames from -16, so cars move from tick 0. playerFinishTick is the
     * tick the player finished. worldCellOffset is world << 17, added to cell ids to reach the
     * world's banks. backdropHeight is how far above the horizon the sky fill stops.
     */
    public int elapsedTicks, playerFinishTick, worldCellOffset, backdropHeight;
    /**
     * Up to 24 roadside scenery items, rebuilt when the camera enters a new section: track
     * position, sideways offset, and kind 0 to 3.
     */
    public int sceneryPositions[];
    public int sceneryOffsets[];
    public int sceneryKinds[];
    /**
     * Section the scenery was built for, or -1 to force a rebuild.
     */
    public int scenerySection;
    /**
     * Two ints per event, for up to four events (two per segment bank). The first is a track
     * position, Integer.MAX_VALUE meaning none. The second packs the sideways offset in bits 24
     * and up, the type in bits 16 to 23 and the height in bits 8 to 15.
     */
    public int trackEvents[];
    /**
     * Tick from which each event may be listed as active.
     */
    public int eventStartTicks[];
    public int eventFlags[];
    /**
     * Records inside the view window this frame, sorted by track position from the window's rear.
     * drawTrackObjects builds the list, and collisions use it.
     */
    public int visibleObjects[];
    public int visibleObjectCount;
    /**
     * Indices (2 × event) of the events in view this frame, also sorted by position.
     */
    public int[] activeEvents;
    public int activeEventCount;
    /**
     * Segment bank last filled by loadSegmentBank, or -1 to force the next fill.
     */
    public int loadedSegmentBank;
    /**
     * Ten stars of seven ints each: x and y offsets, depth, current screen point and previous
     * screen point.
     */
    public int stars[];
    /**
     * 0 while the race loads, 1 while racing, and 2 once the finish music has started.
     */
    public int racePhase = 0;
    /**
     * Key maps for menus and for name entry, read from D3 by initialize.
     */
    public int menuKeyMap[];
    public int nameKeyMap[];
    /**
     * Slot each image bank is loaded into, or -1. The cell tables below and bankImages are indexed
     * by slot.
     */
    public byte imageBankSlots[];
    /**
     * Per slot and cell: source left and top, width and height (the top bit marks a mirrored
     * cell), and the anchor offsets subtracted from the draw point.
     */
    public short cellSourceLefts[][];
    public short cellSourceTops[][];
    public short cellWidths[][];
    public short cellHeights[][];
    public short drawOffsetsX[][];
    public short drawOffsetsY[][];
    /**
     * Bank images by slot. Slot 0 is also where getCellWidth, getCellHeight and drawCell load a
     * bank on demand.
     */
    public Image bankImages[];
    /**
     * Clip rectangle that drawCell trims against, kept apart from the Graphics clip. imageLoadStep
     * counts paint's image load stage up to 31.
     */
    public int clipX, clipY, clipWidth, clipHeight, imageLoadStep = 0;
    /**
     * Language of the loaded strings.
     */
    public byte textLanguage;
    /**
     * Slot in bankStrings for each of the two text banks, or -1.
     */
    public byte textBankSlots[];
    public StringBuffer[][] bankStrings;
    /**
     * Step of paint's text load stage, up to 2.
     */
    public int textLoadStep = 0;
    /**
     * Nineteen menu lists of packed text ids, read once from D2 by getMenu.
     */
    public int menuTextIds[][];
    /**
     * The application object. Setting its state to 0 ends the run loop, which then destroys the
     * application.
     */
    public CKR_2 midlet;
    /**
     * Set by hideNotify and cleared by paint after a frame during which no new hide happened.
     */
    public boolean wasHidden = false;
    /**
     * Counts hides, so paint can tell whether one happened during a frame.
     */
    public int hideCount = 0;
    /**
     * Consecutive presses of the same key code, restarted at 1 by a different key.
     */
    public int repeatCount;
    public static final int SCREEN_WIDTH = 132;
    public static final int SCREEN_HEIGHT = 176;
        /**
         * Frame loop, run on its own thread until midlet.state becomes 0. Each pass asks for a
         * repaint, yields until paint has finished the frame, then yields until more than
         * frameDelay ms have passed since the request. A frame therefore lasts at least frameDelay
         * ms. While paused, the loop only yields.
         */
        @Override
    public void run() {
        // Full screen mode gives the canvas the whole display; the game draws its own soft-key
        // labels along the bottom.
        setFullScreenMode(true);
        Thread currentThread = Thread.currentThread();
        for (;  midlet.state != 0;) {
            if (!paused) {
               lastTick = System.currentTimeMillis();
                frameDrawn = false;
		// Waits for frameDrawn, which is set elsewhere, so a frame is handled before timing starts.
		repaint();
                while (!frameDrawn)
		    currentThread.yield();
                while (true) {
		    elapsed = System.currentTimeMillis() - lastTick;
		    if (elapsed > frameDelay) {
		        elapsed = System.currentTimeMillis() - lastTick;
		        break;
		    }
		    currentThread.yield();
                }

            } else
                currentThread.yield();
        }
        // Leaving the loop destroys and closes the application.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    /**
     * Only records the labels. paint draws them over the bottom strip on the next frame and clears
     * the pending flag.
     */
    public void setSoftKeys(StringBuffer left, StringBuffer right) {
        // Setting softKeysPending to 1 marks that a pair of messages is set.
        softKeysPending=1;
        leftSoftKey = left;
        this.rightSoftKey = right;
        
    }
    /**
     * Only END_OF_MEDIA matters here. Clearing playingIndex stops setTrackVolume from working on a
     * player that has finished.
     */
    synchronized public void playerUpdate(Player player, String event, Object eventData) {
		if(event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
                    playingIndex = -1;
    }
    
    /**
     * Number of tracks in the current group, read from the count byte at the group's offset, or 0
     * when no group is selected. paint adds it to the load total.
     */
    public int getTrackCount() {
        if(currentGroup == -1)
            return 0;
        
        // each track group starts at an offset read from a two-byte table entry
        int idx = (groupTable[(currentGroup << 1)] & 0xff) + ((groupTable[(currentGroup << 1) + 1] & 0xff) << 8);
        return groupTable[idx];
    }
    /**
     * Loads one track of the current group per call for paint's first load stage. It returns true
     * once all are loaded, or at once when no group is selected. A failed read leaves loadedTracks
     * unchanged, so the same track is tried again on the next call.
     */
    public boolean loadNextTrack() {
        if(currentGroup == -1)
            return true;
        
        // The group's byte after its count lists track ids; loadedTracks picks the next one, so
        // each call loads one track.
        int idx = (groupTable[(currentGroup << 1)] & 0xff) + ((groupTable[(currentGroup << 1) + 1] & 0xff) << 8);
        int id = groupTable[idx + 1 + loadedTracks];
        InputStream is;
        try {
            is = getClass().getResourceAsStream("S0");
            // soundOffsets holds pairs per track id: [2*id] is the byte offset into resource S0
            // and [2*id+1] the length.
            is.skip(soundOffsets[id << 1]);
            loadPlayer(id, is, soundOffsets[1 + (id << 1)]);
            closeStream(is);
            ++loadedTracks;
        } catch(Exception e) {
            
        }
        return loadedTracks == getTrackCount();
    }
    /**
     * Makes group the current sound group and loads every track it lists in one call. Asking for
     * the group already loaded, or for an index of groupCount or more, does nothing. An exception
     * stops the loop, but the group is still marked current.
     */
    public void prepareSound(int group) {
        InputStream fs; 
	if(currentGroup == group)
            return;
        // groupCount serves as the upper bound on group indices here.
        if(group >= groupCount)
            return;
        if(currentGroup != -1) {
            // Passing false clears currentGroup as well as releasing the old group's slots.
            stopTrack(false);
        }
        // Offset of the group's entry, from bytes 2g and 2g+1 read little-endian: 0x20 and 0x01
        // give 288.
        int p = (groupTable[group << 1] & 0xff) + ((groupTable[(group << 1) + 1] & 0xff) << 8);
        try {
            int id = 0;
            for(int nTracks = groupTable[p++]; nTracks > 0; --nTracks) {
                id = groupTable[p++];
                    fs = getClass().getResourceAsStream("S0");
                    fs.skip(soundOffsets[id << 1]);
                    loadPlayer(id, fs, soundOffsets[1 + (id << 1)]);
                    closeStream(fs);
            }
            
        } catch(Exception e) {}
        
        currentGroup = (byte)group;     
    }
    

    /**
     * Mutes the player and releases the byte data of every track in the current group. Does
     * nothing when no group is loaded.
     */
    public void stopTrack(boolean unloadOnly) {
        if(currentGroup == -1) return;
       
        // setTrackVolume works on musicPlayer whatever the id, so both calls mute the one player
        // if it is running.
        setTrackVolume(0, 0);
        setTrackVolume(1, 0);
        playingIndex = -1;
        playingIndex = -1;
        // p starts at the count byte, nTracks takes the count, and j takes each id in turn.
        for(int j, p = (groupTable[currentGroup << 1] & 0xff) + ((groupTable[(currentGroup << 1) + 1] & 0xff) << 8), nTracks = groupTable[p++]; nTracks != 0; --nTracks) { 
            j = groupTable[p++];
                releaseTrackSlot(j);
        }
        
        // true keeps the group selected but restarts loadNextTrack from its first track; false
        // deselects the group and leaves loadedTracks as it is.
        if (unloadOnly)
            loadedTracks = 0;
        else
            currentGroup = -1;
    }

    

    /**
     * Allocates empty per-id slots for nTracks sounds; initialize calls it with soundCount. A
     * count of 0 or less leaves the arrays as they were.
     */
    public void initTrackSlots(int startId, int nTracks) {
        
        if(nTracks <= 0){
            return ;
        }
        
        streams = new ByteArrayInputStream[nTracks];
        soundData = new byte[nTracks][];
    	trackSlotCount = nTracks;
    	playingIndex = -1;
    	for(int i = 0; i < trackSlotCount; i++) {
            streams[i] = null;
        }
    }
    public void loadPlayer(int id, InputStream is, int length) throws Exception {
	// A slot already holding data is not reloaded; mimeTypes is chosen by the type index in
	// soundTypes[id].
	if(streams[id] == null) {
            // Reads exactly length bytes into a fresh buffer. readBytes stores -1 for any byte
            // past the end of the stream.
            byte[] buff = new byte[length];
            readBytes(is, buff, 0, length);
            soundData[id]= buff;
            streams[id] = new ByteArrayInputStream(soundData[id]);
            // The player made here becomes musicPlayer but is not realized or started. playTrack
            // stops and closes whatever musicPlayer holds before it creates its own.
            musicPlayer= Manager.createPlayer(streams[id], mimeTypes[soundTypes[id]].toString() );
	}
    }
    
    /**
     * Starts track id from the beginning at level 99 × volume, replacing any player already
     * running. volume 0 (sound off) returns before anything changes. loopCount is passed to the
     * player, so 1 plays once. Any exception leaves playingIndex at -1, and playAttempted is set
     * either way.
     */
    public void playTrack(int id, int flags, int volume, int loopCount) {
	VolumeControl vc;
	if(volume== 0) {
            return;
	}
        // trackSlotCount is the slot count set by initTrackSlots.
        if(id > trackSlotCount) {
            return;
        }
    	try {
            if(musicPlayer != null ) {
               musicPlayer.stop();
               musicPlayer.deallocate();
               musicPlayer.close();
            }
	    // A slot emptied by releaseTrackSlot has a null stream, so one is rebuilt from soundData.
	    if(streams[id] == null) {
                streams[id] = new ByteArrayInputStream(soundData[id]);
            }
            // reset rewinds to the stream's mark, which is position 0 for a ByteArrayInputStream
            // that has not been marked, so the same bytes play again.
            streams[id].reset();
            musicPlayer = Manager.createPlayer(streams[id], mimeTypes[soundTypes[id]].toString());
            musicPlayer.addPlayerListener(this);

            musicPlayer.realize();
            // Busy-waits, yielding, until the player is realized, then until start has moved it on: a
            // short track may already have ended, and left STARTED, when the state is read.
            while( musicPlayer.getState() != Player.REALIZED ) {
                Thread.currentThread().yield();
            }
	    musicPlayer.setLoopCount(loopCount);
	    musicPlayer.start();
            while( musicPlayer.getState() == Player.REALIZED ) {
                Thread.currentThread().yield();
            }
	    playingIndex = id;
            vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
	    vc.setMute(false); 
	    // With soundSetting 1 this gives level 99 on VolumeControl's 0 to 100 scale.
	    vc.setLevel(99 * volume);
        } catch(Exception e) {
        	playingIndex = -1;
        }
        playAttempted = 1;
    }
    

    /**
     * Mutes the running player for volume 0; otherwise unmutes it and sets the level. Does nothing
     * when there is no player, after playback has ended (playingIndex -1), or unless the player is
     * STARTED. Errors are ignored.
     */
    public void setTrackVolume(int id, int volume) {
        if (musicPlayer == null)
                        return;
		if(playingIndex == -1) {
			return;
    		}
		try {
            if( musicPlayer.getState() == Player.STARTED ) {
		VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                if (volume == 0)
                    vc.setMute(true);
            else
                vc.setMute(false);
                    vc.setLevel(volume);
            }
        } catch (Exception e) {}
    }

    /**
     * Drops the references to a track's bytes and stream so they can be reclaimed.
     */
    public void releaseTrackSlot(int id) {
	if(streams[id] != null) {
            streams[id] = null;
	}
	if(soundData[id] != null) {
            soundData[id] = null;
        }
        
    }

    /**
     * Reads a little-endian int. Each of the three low bytes is made unsigned by adding 256 when
     * negative, while the top byte keeps its sign. Bytes 0x31, 0x01, 0x00, 0x00 give 305, and four
     * 0xFF bytes give -1.
     */
    public static int readInt(byte[] b, int pos) {
        return (b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) | ((b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) << 8) | ((b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) << 16) | (b[pos]<< 24);
    } 

    /**
     * Writes i as four little-endian bytes at pos and returns pos + 4, the position after them.
     */
    public static int writeInt(int i, byte[] b, int pos) {
        b[pos++] = (byte)(i & 255);
        b[pos++] = (byte)((i >> 8) & 255);
        b[pos++] = (byte)((i >> 16) & 255);
        b[pos++] = (byte)((i >> 24) & 255);
        return pos;
    } 
 
    /**
     * Opens a resource relative to this class.
     */
    public InputStream openResource(String resPath) {
        return getClass().getResourceAsStream(resPath);
    }
     
    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream or on an I/O error.
     */
    public static int readUnsignedByte(InputStream is)  {
        int ret = -1;
        try {
            ret = is.read();
        } catch (Exception e) {
        }
        return ret;
    }
     
    /**
     * The cast makes end of stream (-1) and a 0xFF byte both come back as -1.
     */
    public static byte readByte(InputStream is)  {
        byte ret = -1;
        try {
            ret = (byte)is.read();
        } catch (Exception e) {
        }
        return ret;
    }
     
    /**
     * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234. All short fields of the
     * resource files are read this way.
     */
    public static short readShort(InputStream is)  {
        short ret = 0;
        try {
            ret = (short)is.read();
            ret |= is.read() << 8;
        } catch (Exception e) {
        }
        return ret;
    }
     
    /**
     * Reads a little-endian 32-bit value from four single-byte reads.
     */
    public static int readStreamInt(InputStream is)  {
        int ret = 0;
        try {
            ret = is.read();
            ret |= is.read() << 8;
            ret |= is.read() << 16;
            ret |= is.read() << 24;
        } catch (Exception e) {
        }
        return ret;
    }
     
    /**
     * Fills len bytes from pos. Past end of stream, each byte becomes -1.
     */
    public static void readBytes(InputStream is, byte []b, int pos, int len)  {
        try {
            for(int i =0; i < len; ++i)
                b[pos++] = readByte(is);
        } catch (Exception e) {
        }
    }
     
    /**
     * Fills len shorts from pos with readShort.
     */
    public static void readShorts(InputStream is, short[] s, int pos, int len)  {
        try {
            for(int i =0; i < len; ++i)
                s[pos++] = readShort(is);
        } catch (Exception e) {
        }
    }
     
    /**
     * Fills len ints from pos with readStreamInt.
     */
    public static void readInts(InputStream is, int[] values, int pos, int len)  {
        try {
            for(int j =0; j < len; ++j)
                values[pos++] = readStreamInt(is);
        } catch (Exception e) {
        }
    }

    /**
     * Skips up to count bytes and returns how many were skipped, or -1 on error.
     */
    public static int skipBytes(InputStream is, int count) {
        try {
            return (int)is.skip(count);
        } catch (Exception e) {
            return -1;
        }
    }

      /**
       * Closes is and ignores any error.
       */
      public static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }
    /**
     * Stores len bytes of data as record recordNumber of store name, creating the store if needed.
     * RecordStore ids start at 1, so record 0 is id 1. Returns len on success, and -1 when space
     * is short or a RecordStoreException occurs.
     */
    public static int saveRecord(String name, int recordNumber, int len, byte[] data) {
        RecordStore db = null;
        int n;
	try {
			db = RecordStore.openRecordStore(name, true);
			n = db.getNumRecords();
	
			// Appends empty records until id recordNumber + 1 exists, so setRecord has a record to
			// overwrite.
			for(int i = n; i < (recordNumber + 1); i++) {
				db.addRecord(null, 0, 0);
			}
			
            // The record's current size is added to the free space because setRecord replaces that
            // record.
            if(db.getSizeAvailable() + db.getRecordSize(recordNumber + 1) < len) {
            	db.closeRecordStore();
            	return -1;
            }
	
	    	db.setRecord(recordNumber + 1, data, 0, len);
	    	n = len;
			if(db != null){
				db.closeRecordStore();
			}
    	} catch(RecordStoreException rse) {
    		n = -1;
    		try { if(db != null) db.closeRecordStore(); } catch(RecordStoreException e) {}
    	}
	return n;
    }

    /**
     * Returns the bytes of record recordNumber (id recordNumber + 1), or null when the store or
     * the record does not exist. Opening without create makes a missing store throw a
     * RecordStoreException subclass, which gives null here.
     */
    public static byte[] loadRecord(String name, int recordNumber) {
        RecordStore db = null;
        byte[] data = null;
	try {
        	db = RecordStore.openRecordStore(name, false);
    	    if(db.getNumRecords() < (recordNumber + 1)) {
	    	db.closeRecordStore();
	    	return null;
		}
		
	   	data = db.getRecord(recordNumber + 1);
			if(db != null) {
				db.closeRecordStore();
			}
    	} catch(RecordStoreException rse) {
		data = null;
    	}
	return data;
	
    }
    
     
    /**
     * Draws str at the nine positions within one pixel of (x, y) in the current colour.
     * drawWrappedText then draws the text over it in the main colour, which leaves a one-pixel
     * outline.
     */
    public static void drawOutlinedString(String str, Graphics g, int x, int y, int anchor) {		
	for(int sx = -1; sx < 2; ++sx)
            for(int sy = -1; sy < 2; ++sy)
		g.drawString(str, x + sx, y + sy, anchor);
		
    }

     
    /**
     * Word-wraps text to textWidth and draws it from y, one line every interline pixels, then
     * returns the y after the last line. With g null it only measures and sets widestLineWidth.
     * Words split at spaces, '@' ends a line, and '&n' inserts labels[n-1]. Flag 1 draws an
     * outline in outlineColor, flag 2 centres the block vertically on y, and flag 4 pages through
     * the text with textOffsetSaved, stopping past textHeight.
     */
    public static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int interline, int textWidth, int textHeight, int color, int flags, int outlineColor, int ls) {
	int dy;
	int usedHeight;
	int wordEnd = 0;
	String s;
	String word;
	StringBuffer line;
	// Stays 0, so the spacing terms below add nothing.
	byte letterSpacing = 0;
	
		s = text.toString();
        
        // The font is kept in the static field, where later measuring reads it.
        font = Font.getFont(fontFace, fontStyle, fontSize);
	
	if(g != null)
		g.setFont(font);
	
		word = "";
        usedHeight = interline;
	
	// Paging resumes where the previous call stopped.
	if((flags & 4) != 0) {
		s = s.substring(textOffsetSaved);
	}

	int i = 0;

	int consumed = 0;
	
	line = new StringBuffer();

	int len = s.length();
    
	widestLineWidth = 0;
	dy = y;
	// Under flag 2 the first pass lays out from 0 only to find the block height; nothing is drawn
	// on that pass.
	if((flags & 2) != 0)
            dy = 0;
	
	while(consumed < len) {
            // A word runs up to and including its trailing space. The last word runs to the end of
            // the string.
            wordEnd = s.indexOf(" ", i);
            if(wordEnd == -1) {
                wordEnd = s.length() - 1;
            } 
            word = s.substring(i, wordEnd + 1);
        
            // '@' forces a line break, '&' followed by a number inserts a label
            int breakPos = word.indexOf("@");
		
            if(breakPos != -1) {
                word = word.substring(0, breakPos);		    
		// The '@' character itself counts as consumed.
		++consumed;
            } else if(word.indexOf("&") != -1) {
                // The '&' must be the word's first character. The digits after it build num, so
                // '&12' gives labels[11].
                int num = 0;
                int digitEnd;
                for(digitEnd = 1; digitEnd < word.length(); ++digitEnd) {
                        char digitChar = word.charAt(digitEnd);
                        if(digitChar < '0' || digitChar > '9')
                            break;
                        num = (num * 10 + (digitChar - '0'));
                    }
                String label = labels[num-1].toString();
                // The marker is replaced in s by the label text. consumed moves past the removed
                // marker while len grows by the label's length, so consumed < len still measures
                // the text left. word is emptied so the label is read as ordinary words on the
                // next passes.
                s = s.substring(0, i) + label + s.substring(i + digitEnd);
                consumed += digitEnd;
                    len += label.length();
                    word = "";
            } else {
                    // Only plain words advance i here.
                    i += word.length();
            }
            // Width the line would have with this word added.
            int lineWidth = (font.stringWidth(word + line.toString())) + (letterSpacing * line.length());	    
	    // A line is emitted when the word would overflow, when the text is used up, or at an '@'.
	    // On overflow the word is left off the emitted line and starts the next one.
	    if(lineWidth > textWidth || consumed + line.length() >= len || breakPos != -1) {
		if(breakPos != -1 ) {
                    // At '@' the word before it joins the line if it fits, and i skips past the
                    // marker.
                    if(lineWidth < textWidth) {
                        line.append(word);
                        i += breakPos + 1;
                    }
                    word = "";
		}
		
	        if((flags & 2) == 0) {
                    // '\247' stands for a space that must not break a line: words are not split on
                    // it, and it becomes a space only when drawn.
                    String lineText = line.toString().replace('\247', ' ');
		    if(g!= null) {
                        int dx = 0;
                        // Bit 1 of the anchor is Graphics.HCENTER. The dx shift is zero while
                        // letterSpacing is 0.
                        if((anchor & 1) != 0) {
                            dx = ((lineText.length() * letterSpacing) >> 1);
                        }
                        if((flags & 1) != 0) {
                            g.setColor( outlineColor);
                            drawOutlinedString(lineText, g, x-dx, dy, anchor);
                        }
                        g.setColor(color);
                        g.drawString(lineText, x-dx, dy, anchor);
		    }

                    lineWidth = (font.stringWidth(lineText)) + (letterSpacing * lineText.length());

                    // widestLineWidth is raised to hold the widest drawn line's width.
                    if(lineWidth > widestLineWidth) {
                        widestLineWidth = lineWidth;
		    }
			
	        }
	        consumed += line.length();
	        line.setLength(0);		
	        dy += interline;
	        usedHeight += interline;
            
	        // With flag 4 the loop stops once the lines drawn exceed textHeight, leaving the rest
	        // for the next page.
	        if((flags & 4) != 0 && usedHeight > textHeight) {
                    break;
                }
	    }
             
		line.append(word);		
		
		}
		if((flags & 2) != 0) {
			// Second pass: starting dy/2 higher centres the block on y. Three lines at interline
			// 15 give dy 45, so drawing starts 22 pixels above y.
			return drawWrappedText(text, g, x, y - (dy >> 1), anchor, fontFace, fontStyle, fontSize, interline, textWidth, textHeight, color, flags & ~2, outlineColor, ls);
		}

          
		if((flags & 4) != 0) {
			if(consumed < len) {
				textOffsetSaved += i - word.length();
			}
			else
				textOffsetSaved = 0;
		}
		
		return dy;
	}

    
     
    /**
     * Loads /CKR/path as an Image and records its size in imageWidth and imageHeight. Returns null
     * if loading fails and leaves the sizes as they were.
     */
    public static Image loadImage(String path) {		 
	path = "/CKR/" + path;
	Image img = null;
	try {
            img = Image.createImage(path);
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
	} catch(Exception e) {
            img = null;
	}
	return img;
	
    }

    
    /**
     * Draws a white bar with a one-pixel border in borderColor, filled for curLevel/maxLevel of
     * its width less a 2-pixel margin on each side. With width 132 and 10 of 34 done, the fill is
     * 10 × 128 / 34 = 37 pixels. maxLevel must not be 0.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int curLevel, int maxLevel, int borderColor, int color, Graphics g) {
		int innerWidth, fillWidth;
		final int MARGIN = 2; 
		
		innerWidth = width - (MARGIN << 1);
		g.setColor(0xFFFFFF);
		g.fillRect(x,  y,  width, height);
		
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		
		fillWidth = (1 * curLevel * innerWidth) / maxLevel;
		g.setColor(color);
		g.fillRect(x + MARGIN, y + MARGIN, fillWidth, height - (MARGIN << 1)); 
		
	}
    
    
    // maps raw key codes (digits, star, pound and device soft keys) and game actions to button indices
    public int mapKeyToButton(int keyCode)  {
	    int ret;
            // Digit keys map to 0 to 9, star to 10 and pound to 11. The other fixed codes are
            // device values given indices 12 to 21 and 32 to 33. Game actions give 23 to 31 and
            // anything else gives 34, so every result indexes the 35-entry key maps.
            if(keyCode == KEY_NUM0)
	    	ret = 0;		
            else if(keyCode == KEY_NUM1)		
	    	ret = 1;		
            else if(keyCode == KEY_NUM2)		
	    	ret = 2;		
            else if(keyCode == KEY_NUM3)		
	    	ret = 3;		
            else if(keyCode == KEY_NUM4)		
	    	ret = 4;		
            else if(keyCode == KEY_NUM5)		
	    	ret = 5;		
            else if(keyCode == KEY_NUM6)		
	    	ret = 6;		
            else if(keyCode == KEY_NUM7)		
	    	ret = 7;		
            else if(keyCode == KEY_NUM8)		
	    	ret = 8;		
            else if(keyCode == KEY_NUM9)		
	    	ret = 9;		
            else if(keyCode == KEY_STAR)		
	    	ret = 10;		
            else if(keyCode == KEY_POUND)		
	    	ret = 11;		
            else if(keyCode == 32768)		
	    	ret = 32;		
            else if(keyCode == 32769)		
	    	ret = 33;					
            else if(keyCode == -61)		
	    	ret = 20;		
            else if(keyCode == -62)		
	    	ret = 21;		
            else if(keyCode == -59)		
	    	ret = 18;		
            else if(keyCode == -60)		
	    	ret = 19;		
            else if(keyCode == -1)		
	    	ret = 15;		
            else if(keyCode == -4)		
	    	ret = 16;			
            else if(keyCode == -11)		
	    	ret = 12;		
            else if(keyCode == -12)		
	    	ret = 14;		
	    else {
            	// A key with no fixed code falls back to the canvas's game action.
            	ret = getGameAction(keyCode);
            	if(ret == Canvas.UP)
                    ret = 23;
            	else if(ret == Canvas.DOWN)
                    ret = 24;
            	else if(ret == Canvas.LEFT)
                    ret = 25;
            	else if(ret == Canvas.RIGHT)
                    ret = 26;
            	else if(ret == Canvas.FIRE)
                    ret = 27;
            	else if(ret == Canvas.GAME_A)
                    ret = 28;
            	else if(ret == Canvas.GAME_B)
                    ret = 29;
            	else if(ret == Canvas.GAME_C)
                    ret = 30;
                else if(ret == Canvas.GAME_D)
                    ret = 31;
            	else
                    ret = 34;
            }
               return ret;
    }

  
  /**
   * Clears the key's bit from liveKeys and queues the release.
   */
  public void keyReleased(int keyCode)
  {
    // Releases that arrive while paused are dropped, so a key let go during a pause keeps its bit
    // in liveKeys until resetInput.
    if (this.paused) {
      return;
    }
    // keyMap turns the button index into the bit mask that keyState and keysPressed carry.
    queueKeyRelease(this.keyMap[mapKeyToButton(keyCode)]);
  }
  
  /**
   * Queues the key's bit for the coming frames. Presses made while paused are dropped.
   */
  public void keyPressed(int keyCode)
  {
    if (this.paused) {
      return;
    }
    // Records the frame on which the press arrived.
    this.lastPressFrame = this.frameCount;
    // repeatCount counts consecutive presses of the same key code. editName uses it to
    // cycle through letters.
    if (this.lastKeyCode == keyCode) {
      this.repeatCount += 1;
    } else {
      this.repeatCount = 1;
    }
    this.lastKeyCode = keyCode;
    queueKeyPress(this.keyMap[mapKeyToButton(keyCode)]);
  }
  
  public void queueKeyPress(int button)
  {
    // liveKeys keeps the live held mask. The queue keeps each change, so a press shorter than a
    // frame is not lost.
    this.liveKeys |= button;
    // This is a sixteen-slot ring and keyWritePos is the write slot, wrapping through 0..15. More than
    // 16 events between reads are ORed into slots that have not been read yet.
    this.pressQueue[this.keyWritePos] |= button;
    this.keyWritePos += 1;
    this.keyWritePos &= 0xF;
  }
  
  /**
   * Clears button from liveKeys (-1 - button equals ~button) and records the release in the same
   * ring as presses. A press and its release therefore land in different slots, in the order they
   * happened.
   */
  public void queueKeyRelease(int button)
  {
    this.liveKeys &= -1 - button;
    this.releaseQueue[this.keyWritePos] |= button;
    this.keyWritePos += 1;
    this.keyWritePos &= 0xF;
  }
  
  /**
   * Race input path: it samples the live held mask directly. keysPressed is keyState ^ (keysPrev &
   * keyState), the bits set now but not last frame, so a previous 0x4 and a current 0x14 give
   * 0x10.
   */
  public void updateKeyEdges()
  {
    this.keyState = this.liveKeys;
    this.keysPressed = (this.keyState ^ this.keysPrev & this.keyState);
    this.keysPrev = this.keyState;
  }
  
  /**
   * Menu input path: it applies one ring slot per frame, releases first and then presses, and
   * clears the slot. A press and release within one frame land in two slots, so the key still
   * shows as pressed for one frame. After resetInput, readPos 15 trails keyWritePos 0, so the
   * first read finds an empty slot and a new press appears one frame later.
   */
  public void processNextKey()
  {
    this.queuedKeys &= (-1 - this.releaseQueue[this.readPos]);
    this.queuedKeys |= this.pressQueue[this.readPos];
    this.releaseQueue[this.readPos] = (this.pressQueue[this.readPos] = 0);
    // readPos stops at the write slot instead of running past it, and & 0xF wraps 15 to 0.
    if (this.readPos != this.keyWritePos) {
      this.readPos += 1;
    }
    this.readPos &= 0xF;
    this.keyState = this.queuedKeys;
    this.keysPressed = (this.keyState ^ this.keysPrev & this.keyState);
    this.keysPrev = this.keyState;
  }
  
  /**
   * Clears both rings and all key masks. frameCount is used as the loop counter and is left at 16;
   * paint sets it back to 0 after its own calls to this method.
   */
  public void resetInput()
  {
    for (this.frameCount = 0; this.frameCount < 16; this.frameCount += 1) {
      this.releaseQueue[this.frameCount] = (this.pressQueue[this.frameCount] = 0);
    }
    this.repeatCount = (this.lastPressFrame = this.lastKeyCode = this.keysPressed = this.keysPrev = this.keyState = this.queuedKeys = this.liveKeys = this.keyWritePos = 0);
    this.readPos = 15;
  }
  
  // Record layout: length at 0, settings at 5..7, 27 score pairs from 8, 27 names from 224.
  public void saveSettings()
  {
    // 305 = 8 header bytes + 27 × 8 time bytes + 27 × 3 name bytes. Byte 4 stays 0.
    byte[] dst = new byte[305];
    
    dst[5] = ((byte)this.soundSetting);
    dst[6] = this.languageIndex;
    dst[7] = this.unlockedWorld;
    for (int i = 0; i < 27; i++)
    {
      writeInt(this.levelRecords[(i << 1)], dst, 8 + i * 8);
      writeInt(this.levelRecords[((i << 1) + 1)], dst, 8 + i * 8 + 4);
      for (int j = 0; j < 3; j++) {
        dst[(224 + i * 3 + j)] = ((byte)this.recordNames[i][j]);
      }
    }
    // The length goes into the first four bytes. If storing all 305 bytes fails, a 4-byte record
    // with length 0 is written instead, so loadRecords sees a length other than 305 and uses the
    // defaults.
    writeInt(305, dst, 0);
    if (saveRecord("S0", 0, 305, dst) != 305)
    {
      writeInt(0, dst, 0);
      saveRecord("S0", 0, 4, dst);
    }
  }
  
  /**
   * Reads settings and best times once. A missing record, or a stored length other than 305, gives
   * the defaults: sound on, world 0 only, and every time 5400 tenths (9:00.0) set by character r %
   * 4 under a default name. languageIndex is left alone in that case. The player's name restarts
   * as AAA either way.
   */
  public void loadRecords()
  {
    if (this.recordsLoaded == 1) {
      return;
    }
    this.recordsLoaded = 1;
    byte[] b = loadRecord("S0", 0);
    int j;
    if ((b == null) || (readInt(b, 0) != 305))
    {
      this.soundSetting = 1;
      this.unlockedWorld = 0;
      for (int i = 0; i < 27; i++)
      {
        this.levelRecords[(i << 1)] = 5400;
        this.levelRecords[((i << 1) + 1)] = (i % 4);
        for (j = 0; j < 3; j++) {
          this.recordNames[i][j] = this.defaultNames[(i % 4)][j];
        }
      }
    }
    else
    {
      this.soundSetting = b[5];
      this.languageIndex = b[6];
      this.unlockedWorld = b[7];
      for (int i = 0; i < 27; i++)
      {
        this.levelRecords[(i << 1)] = readInt(b, 8 + i * 8);
        this.levelRecords[((i << 1) + 1)] = readInt(b, 8 + i * 8 + 4);
        for (j = 0; j < 3; j++) {
          this.recordNames[i][j] = ((char)b[(224 + i * 3 + j)]);
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      this.playerName[i] = 'A';
    }
  }
  
  public void insertRecord()
  {
    // The 27 rows form 9 groups of three, and levelIndex picks the group. Scores in a group are
    // kept ascending.
    int base = this.levelIndex * 3;
    byte insertAt = 0;
    byte pos;
    for (pos = 0; pos < 3; pos++) {
      // Shift binds looser than +, so (base + pos << 1) is 2 × (base + pos), the index of that
      // row's time.
      if (this.playerTime < this.levelRecords[(base + pos << 1)])
      {
        insertAt = pos;
        break;
      }
    }
    // This needs pos in 0..2, meaning playerTime is below one of the group's three scores. Rows from
    // pos onward move down one place and the third row is dropped. For example, 100, 200, 300 with
    // 150 becomes 100, 150, 200.
    for (int i = 2; i != pos; i--)
    {
      for (int j = 0; j < 3; j++) {
        this.recordNames[(base + i)][j] = this.recordNames[(base + i - 1)][j];
      }
      this.levelRecords[(base + i << 1)] = this.levelRecords[(base + i - 1 << 1)];
      this.levelRecords[((base + i << 1) + 1)] = this.levelRecords[((base + i - 1 << 1) + 1)];
    }
    for (int i = 0; i < 3; i++) {
      this.recordNames[(base + insertAt)][i] = this.playerName[i];
    }
    this.levelRecords[(base + insertAt << 1)] = this.playerTime;
    this.levelRecords[((base + insertAt << 1) + 1)] = this.selectedCharacter;
    // Every insertion is saved at once.
    saveSettings();
  }
  
  /**
   * Drops all item images, including the selection box, and asks for a garbage collection.
   */
  public void freeImages()
  {
    for (int i = 0; i < 16; i++) {
      this.itemImages[i] = null;
    }
    System.gc();
  }
  
  /**
   * Draws string stringId centred across the width of item image img with anchor 17 (TOP |
   * HCENTER). Lines are 15 apart, wrapped at wrapWidth, with a one-pixel outline in colour 0.
   */
  public void drawLabel(int stringId, Graphics g, int img, int y, int wrapWidth, int color)
  {
    drawWrappedText(getText(stringId), g, this.itemImages[img].getWidth() >> 1, y + 1, 17, 0, 0, 0, 15, wrapWidth, 0, color, 1, 0, 16711680);
  }
  
  /**
   * Builds the shared selection box, 8 pixels wider and 4 taller than selectionWidth ×
   * selectionHeight, with a one-pixel border. drawItem draws it behind the highlighted item.
   */
  public void createSelectionImage()
  {
    this.itemImages[15] = Image.createImage(this.selectionWidth + 8, this.selectionHeight + 4);
    Graphics g = this.itemImages[15].getGraphics();
    g.setColor(16711680);
    g.fillRect(1, 1, this.itemImages[15].getWidth() - 2, this.itemImages[15].getHeight() - 2);
    g.setColor(16777215);
    g.drawRect(0, 0, this.itemImages[15].getWidth() - 1, this.itemImages[15].getHeight() - 1);
  }
  
  /**
   * Lays out string stringID as menu item idx at height y. It measures the wrapped text, creates
   * an item image sized to it, draws the text into it, records the position and size, and returns
   * the image height.
   */
  public int layoutText(Graphics graphics, int stringID, int idx, int y, int margin, int wrapWidth, int unused)
  {
    // Screens 11, 9 and 22 draw bordered boxes 4 pixels larger, wrap text 8 pixels narrower, and
    // get no shared selection image.
    if ((this.currentScreen == 11) || (this.currentScreen == 9) || (this.currentScreen == 22)) {
      wrapWidth -= 8;
    }
    // Measuring pass with no Graphics. The result is the height of the wrapped lines, 15 per line,
    // plus 1, so two lines give 31.
    int h = drawWrappedText(getText(stringID), null, 66, 0, 17, 0, 0, 0, 15, wrapWidth, 0, -1, 0, 0, 0) + 1;
    
    // Subtraction binds tighter than the shift, so this is (h - h) >> 1, which is 0. Labels
    // therefore start at y 0, or at 2 on the bordered screens below.
    int vcenter = h - h >> 1;
    
    // Rounds widestLineWidth + 6 up to a multiple of 8. For example, widestLineWidth 13 gives 24.
    int w = widestLineWidth + 6 + 7 >> 3 << 3;
    // Bit 0 of layoutFlags lets an item be narrower than 66. layoutFlags is cleared at the end, so this
    // applies to one item only.
    if (((this.layoutFlags & 0x1) == 0) && (w < 66)) {
      w = 66;
    }
    // selectionWidth keeps the widest item's width and selectionHeight the last item's height.
    // createSelectionImage sizes its image from both.
    if (this.selectionWidth < w) {
      this.selectionWidth = w;
    }
    this.selectionHeight = h;
    
    int pos = idx << 1;
    // Centres the item: a width of 72 gives x 30.
    this.itemPos[pos] = (132 - w >> 1);
    this.itemPos[(pos + 1)] = y;
    if ((this.currentScreen == 11) || (this.currentScreen == 9) || (this.currentScreen == 22))
    {
      // Bordered screens wrap text at the box width and pad the image 4 pixels in each direction
      // for the border.
      wrapWidth = w;
      w += 4;
      h = this.selectionHeight + 4;
      vcenter += 2;
    }
    idx = pos >> 1;
    this.itemImages[idx] = Image.createImage(w, h);
    Graphics g = this.itemImages[idx].getGraphics();
    g.setColor(16711680);
    g.fillRect(0, 0, this.itemImages[idx].getWidth(), this.itemImages[idx].getHeight());
    if ((this.currentScreen == 11) || (this.currentScreen == 9) || (this.currentScreen == 22))
    {
      g.setColor(16777215);
      g.drawRect(0, 0, w - 1, h - 1);
    }
    drawLabel(stringID, g, idx, vcenter, wrapWidth, 16777215);
    
    this.itemIds[idx] = 31;
    
    // itemSize keeps the image's width and height as a pair. drawItem and runMenu read them for
    // spacing and to centre the selection box.
    int box = idx << 1;
    this.itemSize[box] = w;
    this.itemSize[(box + 1)] = h;
    
    this.layoutFlags = 0;
    return h;
  }
  
  /**
   * Draws item idx on screenGraphics2, shifted by scrollOffset, with its selection box, slide
   * animation, row band, rank icon and pointer arrow.
   */
  public void drawItem(int idx)
  {
    int pos = idx << 1;
    // Once a move into the race has had four frames of slide-out, items are no longer drawn.
    if ((this.nextScreen == 0) && (this.stateFrame >= 4)) {
      return;
    }
    int x = this.itemPos[pos];
    int y = this.itemPos[(pos + 1)];
    if (this.animState == 0) {
      // Slide-in from the right: the offset is 132 at frame 0 and shrinks by 13.2 pixels a frame
      // to 0 at frame 10.
      x += 132 * (10 - this.stateFrame) / 10;
    } else if (this.animState == 2) {
      // On a normal exit with neither selection rule in force, items head for 198 over 7 frames.
      // On a back exit (lastSelection -1) or with 0x8 set, they head for 132 over 5. Item 0 under
      // 0x10 stays put except on back exits or with 0x8.
      if ((this.lastSelection == -1) || ((this.screenFlags & 0x8) != 0) || ((this.screenFlags & 0x10) == 0) || (idx != 0))
      {
        int endX = 132;int endFrame = 5;
        if (((this.screenFlags & 0x8) == 0) && (((this.screenFlags & 0x10) == 0) || (this.cursor != 0)) && (this.lastSelection != -1))
        {
          endX = 198;
          endFrame = 7;
        }
        // The stored x moves half its distance to endX each frame. In the last frame x is set
        // past endX, so the item is drawn off screen.
        this.itemPos[pos] += (endX - x >> 1);
        if (this.stateFrame >= endFrame - 1) {
          x = endX + 66;
        }
      }
    }
    int selectionInset = 0;
    if (this.itemImages[15] != null) {
      // Centres the shared selection box on this item: an 80-pixel box around a 66-pixel item
      // gives an inset of 7.
      selectionInset = this.itemImages[15].getWidth() - this.itemSize[(idx << 1)] >> 1;
    }
    int dx = x - selectionInset;
    int dy = y - 2;
    int imageX = x;
    int imageY = y;
    if ((this.animState == 1) && (idx == this.cursor) && ((this.stateFrame & 0x3) == 3))
    {
      this.shakeX += this.shakeDir;
      this.shakeDir = (-this.shakeDir);
    }
    // The wobble applies only to the highlighted item, and not when 0x2000 or 0x8 is set.
    if (((this.screenFlags & 0x2000) == 0) && ((this.screenFlags & 0x8) == 0) && (idx == this.cursor)) {
      dx += this.shakeX;
    }
    int rowHeight = this.itemSize[((idx << 1) + 1)];
    // Without 0x1000 the selection box is drawn behind the item. With it, every item gets a
    // full-width band at least 18 pixels tall, bordered top and bottom, with the image centred in
    // it.
    if ((this.screenFlags & 0x1000) == 0)
    {
      if (this.itemImages[15] != null) {
        this.screenGraphics2.drawImage(this.itemImages[15], dx, dy + this.scrollOffset, 0);
      }
    }
    else
    {
      int startY = dy + this.scrollOffset;
      if (16 > rowHeight) {
        rowHeight = 16;
      }
      rowHeight += 2;
      this.screenGraphics2.setColor(16711680);
      this.screenGraphics2.fillRect(0, startY, 132, rowHeight);
      
      this.screenGraphics2.setColor(16777215);
      this.screenGraphics2.drawLine(0, startY - 1, 132, startY - 1);
      this.screenGraphics2.drawLine(0, startY + rowHeight, 132, startY + rowHeight);
      
      imageY = startY + (rowHeight - this.itemSize[((idx << 1) + 1)] >> 1) - this.scrollOffset;
    }
    this.screenGraphics2.drawImage(this.itemImages[idx], imageX, imageY + this.scrollOffset, 0);
    if (this.animState == 1)
    {
      // 161 is the top of the soft-key strip.
      if (y + this.scrollOffset + this.itemSize[((idx << 1) + 1)] > 161) {
        this.arrowsShown = true;
      }
    }
    else {
      this.arrowsShown = false;
    }
    this.itemDrawPos[pos] = x;
    this.itemDrawPos[(pos + 1)] = y;
    // Full-width rows also show a character icon at x 16, taken from ranking[idx - 1].
    if ((this.screenFlags & 0x1000) != 0)
    {
      int cellY = dy + this.scrollOffset + (rowHeight - 16 >> 1);
      int iconX = 16;
      if (((this.screenFlags & 0x10) != 0) && (idx == 0)) {
        return;
      }
      // Item idx uses ranking[idx - 1]. Item 0 must already have left through the 0x10 return
      // above.
      if (this.ranking[(idx - 1)] == 0) {
        // An icon in slot 0 moves by one pixel every four frames. Its cell id steps through
        // four values with selectedCharacter.
        iconX += this.stateFrame >> 2 & 0x1;
      }
      // (ranking + selectedCharacter) % 4 turns a ranking slot back into a character, since slot 0
      // is the player's own character.
      drawCell(iconX, cellY, this.iconId + (this.ranking[(idx - 1)] + this.selectedCharacter) % 4, this.screenGraphics2, this.screenGraphics);
    }
    // The pointer arrow sits 12 pixels left of the selection box and follows the wobble. It is
    // shown only while input is live.
    if (((this.screenFlags & 0x8) == 0) && (((this.screenFlags & 0x10) == 0) || (this.cursor != 0)) && (this.lastSelection != -1) && (idx == this.cursor))
    {
      dx = x - selectionInset;
      dy = y + ((this.itemSize[((idx << 1) + 1)] >> 1) + this.scrollOffset);
      int arrowCell = 1638400;
      if (this.animState == 1) {
        drawCell(dx - 8 - 4 + this.shakeX, dy, arrowCell, this.screenGraphics2, this.screenGraphics);
      }
    }
  }
  
  public int runMenu(Graphics graphics, int[] strings, int firstString, int count, int width)
  {
    // Lays out one item per call and returns 128 until count items exist. After that it returns -1
    // on back, the cursor on select, or 0x80 | cursor otherwise. In scroll mode (flags 0x40)
    // select returns 1.
    if (this.ready == 0)
    {
      // On the first frame of a screen, the item images, counts and selection size are cleared and
      // baseY is reset to 6.
      if (this.stateFrame == 0)
      {
        this.lastSelection = 0;
        this.selectionWidth = 0;
        this.selectionHeight = 0;
        for (int i = 0; i < 16; i++) {
          this.itemImages[i] = null;
        }
        this.itemCount = 0;
        this.selectableItems = 0;
        this.arrowsShown = false;
        System.gc();
        this.baseY = 6;
      }
      int py = this.baseY + 2;
      if (this.itemCount != 0) {
        // Each new item goes 10 pixels below the bottom of the previous one.
        py = this.itemPos[(1 + (this.itemCount - 1 << 1))] + this.itemSize[(1 + (this.itemCount - 1 << 1))] + 10;
      }
      if (strings[(this.itemCount + firstString)] >= 0) {
        // selectableItems marks the items with a string id of 0 or more. The cursor stops only on these.
        this.selectableItems |= 1 << this.itemCount;
      }
      if (((this.screenFlags & 0x1000) != 0) && (this.itemCount != 0)) {}
      if ((this.singleItemY != -1) && (count == 1))
      {
        py = this.singleItemY;
        this.singleItemY = -1;
      }
      // Every menu item wraps at 112 pixels.
      layoutText(graphics, strings[(this.itemCount + firstString)], this.itemCount, py, width, 112, 132);
      this.itemCount += 1;
      if (this.itemCount != count) {
        return 128;
      }
      this.ready = 1;
      if ((this.screenFlags & 0x10) != 0)
      {
        // With 0x10 set, item 0 is not selectable. If this screen's remembered cursor was 0, it
        // moves to 1.
        this.selectableItems &= 0xFFFFFFFE;
        if (this.screenCursor[this.currentScreen] == 0) {
          this.screenCursor[this.currentScreen] = 1;
        }
      }
      if ((this.screenFlags & 0x20) != 0)
      {
        // With 0x20 the items, except a 0x10 header, move down by half the space left above y 156.
        // A last bottom at 116 shifts them 20 pixels.
        int bottomLimit = 156;
        int lastItem = 1 + (this.itemCount - 1 << 1);
        if (this.itemPos[lastItem] + this.itemSize[lastItem] < bottomLimit)
        {
          int item = 0;
          if ((this.screenFlags & 0x10) != 0) {
            item++;
          }
          int shift = bottomLimit - (this.itemPos[lastItem] + this.itemSize[lastItem]);
          for (; item < this.itemCount; item++) {
            this.itemPos[(1 + (item << 1))] += (shift >> 1);
          }
        }
      }
      // screenCursor holds the remembered cursor for each screen.
      this.cursor = this.screenCursor[this.currentScreen];
      this.scrollOffset = (this.scrollTarget = 0);
      // Bordered screens build their own boxes in layoutText, so no shared selection image is
      // made.
      if ((this.currentScreen != 11) && (this.currentScreen != 9) && (this.currentScreen != 22)) {
        createSelectionImage();
      }
    }
    if (this.animState == 1)
    {
      if ((this.screenFlags & 0x40) == 0)
      {
        // The view scrolls up just enough to keep the highlighted item's bottom at y 156.
        this.scrollTarget = 0;
        int cursorItem = (this.cursor << 1) + 1;
        if (this.itemPos[cursorItem] + this.itemSize[cursorItem] > 156) {
          this.scrollTarget = (156 - (this.itemPos[cursorItem] + this.itemSize[cursorItem]));
        }
      }
      // scrollOffset eases halfway toward scrollTarget each frame. A difference of +1 gives 1 >> 1 = 0, so
      // it stays.
      int vshiftDiff = this.scrollOffset - this.scrollTarget;
      if (vshiftDiff != 0) {
        this.scrollOffset -= (vshiftDiff >> 1);
      }
    }
    for (int i = 0; i < this.itemCount; i++) {
      drawItem(i);
    }
    if (this.arrowsShown)
    {
      int arrowCell = 1638402;
      int xpos = 127;
      if (this.itemCount == 1) {
        xpos = 127;
      }
      drawCell(xpos, this.baseY + 5 + 11, arrowCell, graphics, this.screenGraphics);
      drawCell(xpos, 145, arrowCell + 1, graphics, this.screenGraphics);
    }
    // Normal menus: back returns -1, select returns the cursor, and 0x8 or 0x4 move the cursor one
    // selectable item forward or back, wrapping around.
    if ((this.screenFlags & 0x40) == 0)
    {
      int step = 0;
      if ((this.keysPressed & 0x80) != 0) {
        return -1;
      }
      if ((this.keysPressed & 0x8) != 0) {
        step = 1;
      } else if ((this.keysPressed & 0x4) != 0) {
        step = -1;
      } else if ((this.keysPressed & 0x10) != 0) {
        return this.cursor;
      }
      for (int i = 0; i < count; i++)
      {
        this.cursor += step;
        if (this.cursor < 0) {
          this.cursor = (count - 1);
        } else if (this.cursor == count) {
          this.cursor = 0;
        }
        if ((this.selectableItems & 1 << this.cursor) != 0) {
          break;
        }
      }
      return 0x80 | this.cursor;
    }
    if ((this.keysPressed & 0x4) != 0) {
      this.scrollTarget += 8;
    } else if ((this.keysPressed & 0x8) != 0) {
      this.scrollTarget -= 8;
    } else if ((this.keyState & 0x4) != 0) {
      this.scrollTarget += 2;
    } else if ((this.keyState & 0x8) != 0) {
      this.scrollTarget -= 2;
    } else if ((this.keysPressed & 0x80) != 0) {
      return -1;
    } else if ((this.keysPressed & 0x10) != 0) {
      return 1;
    }
    int lastItem = (this.itemCount - 1 << 1) + 1;
    // Keeps the last item's bottom from rising above 146, and scrollTarget from going positive.
    if (this.scrollTarget + this.itemPos[lastItem] + this.itemSize[lastItem] + 10 + 5 < 161) {
      this.scrollTarget = (156 - this.itemPos[lastItem] - this.itemSize[lastItem] - 10);
    }
    if (this.scrollTarget > 0) {
      this.scrollTarget = 0;
    }
    return 128;
  }
  
  public int editName(char[] name, int length)
  {
    // On the first call this copies name and swaps in nameKeyMap as the key map, keeping the
    // previous map in savedKeyMap. Both exits restore it. Returns 0 after a change, 1 on confirm, -1
    // on cancel and 128 otherwise.
    if ((this.stateFrame == 0) && (this.animState == 0))
    {
      this.lastKeyFrame = (this.cursorPos = 0);
      this.nameBuffer = new StringBuffer().append(name);
      if (this.keyMap != this.nameKeyMap)
      {
        resetInput();
        this.savedKeyMap = this.keyMap;
        this.keyMap = this.nameKeyMap;
      }
      return 0;
    }
    if (this.keysPressed != 0)
    {
      this.lastKeyFrame = this.stateFrame;
      if ((this.lastKeyCode >= 48) && (this.lastKeyCode <= 57))
      {
        // Digit keys cycle through the letters assigned to that key.
        StringBuffer letters = getText(this.lastKeyCode - 48 + 65544);
        if (this.pendingDigitKey != this.lastKeyCode)
        {
          if ((this.pendingDigitKey != 0) && (this.cursorPos < length - 1)) {
            this.cursorPos += 1;
          }
          this.repeatCount = 0;
          this.pendingDigitKey = this.lastKeyCode;
        }
        this.nameBuffer.setCharAt(this.cursorPos, letters.charAt(this.repeatCount % letters.length()));
        
        return 0;
      }
      this.pendingDigitKey = 0;
      if ((this.keysPressed & 0x80) != 0)
      {
        resetInput();
        this.keyMap = this.savedKeyMap;
        return -1;
      }
      if ((this.keysPressed & 0x10) != 0)
      {
        resetInput();
        this.keyMap = this.savedKeyMap;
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
        String list = getText(65543).toString();
        int index = list.indexOf(this.nameBuffer.charAt(this.cursorPos));
        
        index++;
        if (this.keysPressed == 4) {
          index -= 2;
        }
        if (index >= list.length()) {
          index = 0;
        }
        if (index < 0) {
          index = list.length() - 1;
        }
        this.nameBuffer.setCharAt(this.cursorPos, list.charAt(index));
        
        return 0;
      }
    }
    else if ((this.stateFrame - this.lastKeyFrame > 15) && (this.cursorPos < length - 1) && (this.pendingDigitKey != 0))
    {
      this.pendingDigitKey = 0;
      this.repeatCount = 0;
      this.cursorPos += 1;
    }
    return 128;
  }
  
  // Draws a row with its label and, when a score is set, the time as m:ss.t from right to left.
  public void drawResultRow(int time, int character, int y, int highlight, int id)
  {
    int iconX = 32;
    if (highlight == 1) {
      // With highlight 1 the cell x shifts by one pixel every four frames.
      iconX += (this.stateFrame >> 2 & 0x1);
    }
    int h = 16;
    if (id != -1)
    {
      iconX = 13;
      if (h < this.itemSize[((id << 1) + 1)]) {
        h = this.itemSize[((id << 1) + 1)];
      }
      h += 2;
      this.screenGraphics2.setColor(16711680);
      this.screenGraphics2.fillRect(0, y, 132, h);
      
      this.screenGraphics2.drawImage(this.itemImages[id], iconX + 8 + 5, y + (h - this.itemSize[((id << 1) + 1)] >> 1), 0);
      if (this.currentScreen != 7)
      {
        this.screenGraphics2.setColor(16777215);
        this.screenGraphics2.drawLine(0, y - 1, 132, y - 1);
        this.screenGraphics2.drawLine(0, y + h, 132, y + h);
      }
    }
    drawCell(iconX, y, 1703940 + character, this.screenGraphics2, this.screenGraphics);
    int right;
    if (id == -1) {
      right = 132 - iconX;
    } else {
      right = 127;
    }
    if (this.playerTime != -1)
    {
      int digitY = y + (h - 8 >> 1);
      
      // time is in tenths of a second, so 754 shows as 01:15.4. Values of 60000 or more (100
      // minutes) show all nines.
      int tenths = time % 10;
      int seconds = time / 10;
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
      int digitX = right - getCellWidth(1703944 + tenths);
      drawCell(digitX, digitY, 1703944 + tenths, this.screenGraphics2, this.screenGraphics);
      digitX -= 5;
      drawCell(digitX, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      digitX -= 5;
      drawCell(digitX, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      
      digitX -= getCellWidth(1703944 + secOnes);
      drawCell(digitX, digitY, 1703944 + secOnes, this.screenGraphics2, this.screenGraphics);
      digitX -= getCellWidth(1703944 + secTens);
      drawCell(digitX, digitY, 1703944 + secTens, this.screenGraphics2, this.screenGraphics);
      digitX -= 5;
      drawCell(digitX, digitY, 1703954, this.screenGraphics2, this.screenGraphics);
      digitX -= getCellWidth(1703944 + minOnes);
      drawCell(digitX, digitY, 1703944 + minOnes, this.screenGraphics2, this.screenGraphics);
      drawCell(digitX - getCellWidth(1703944 + minTens), digitY, 1703944 + minTens, this.screenGraphics2, this.screenGraphics);
    }
  }
  
  public void initGame(GameScreen canvas)
  {
    // Items use x,y or w,h pairs (15 × 2 = 30). itemImages slot 15 holds the selection image, and
    // levelRecords holds 27 score pairs.
    this.screenCursor = new int[26];
    this.itemPos = new int[30];
    this.itemIds = new int[15];
    this.itemDrawPos = new int[30];
    this.itemSize = new int[30];
    this.itemImages = new Image[16];
    this.levelRecords = new int[54];
    this.recordNames = new char[27][3];
    this.playerName = new char[3];
    
    this.results = new int[8];
    this.totals = new int[4];
    this.ranking = new int[4];
    this.menuRandom = new Random();
    this.menuRandom.setSeed(System.currentTimeMillis());
    loadRecords();
    this.screenFlagTable = new int[26];
    InputStream in = openResource("D0");
    skipBytes(in, 0);
    readInts(in, this.screenFlagTable, 0, 26);
    closeStream(in);
  }
  
  public void drawBackground(int height)
  {
    setBufferClip(0, 0, 132, 161);
    this.screenGraphics2.setClip(0, 0, 132, 161);
    this.screenGraphics2.setColor(3122192);
    this.screenGraphics2.fillRect(0, 0, 132, height);
    setBufferClip(0, 0, 132, height);
    this.screenGraphics2.setClip(0, 0, 132, height);
  }


    // Runs as the fade-in ends. The layout is complete (ready is 1) and from state 1 on drawItem puts
    // every item in place, so nothing is left to finish before input starts.
    public void finishLoading() {
    }

    /**
     * One frame of the menu screens. Each screen does its setup when stateFrame and
     * animState are both 0, draws, and sets nextScreen to leave. The common code at the end
     * performs the fade and the switch.
     */
    public void updateMenus() {
        keyMap = menuKeyMap;
        frameDelay = 40L;
        // While frameCount is 0 the language and text bank are reloaded and the fade state is
        // reset.
        if (frameCount == 0) {
            loadLanguage(languageIndex);
            loadTextBank(1);
            stateFrame = 0;
            ready = 0;
            animState = 0;
        }
        if (animState == 0) {
            if (screenFlags == 1024) {
                screenFlags = 0;
            }
            screenFlags = screenFlagTable[currentScreen];
            if (ready == 1 && (stateFrame > 10 || keysPressed != 0 || (screenFlags & 0x80) != 0)) {
                finishLoading();
                animState = 1;
                keysPressed = 0;
            }
        } else if (animState == 2 && (stateFrame == 5 || keysPressed != 0 || (screenFlags & 0x100) != 0)) {
            stateFrame = 5;
            keysPressed = 0;
        }
        int areaHeight = 176;
        if ((screenFlags & 0xa00) == 0) {
            areaHeight = 161;
        }
        setBufferClip(0, 0, 132, areaHeight);
        screenGraphics2.setClip(0, 0, 132, areaHeight);
        if (currentScreen != 14 && (currentScreen != 8 || previousScreen != 14)) {
            if ((screenFlags & 2) != 0) {
                drawBackground(areaHeight);
            }
        } else {
            screenGraphics2.setColor(3122192);
            screenGraphics2.fillRect(0, 0, 132, areaHeight);
        }
        if ((screenFlags & 0x800) != 0) {
            int height = 176;
            if ((screenFlags & 0x200) == 0) {
                height -= 15;
            }
            screenGraphics2.setClip(0, 0, 132, height + 0);
            setBufferClip(0, 0, 132, height + 0);
        } else {
            // The clip starts 2 rows above baseY. With baseY 6 and no 0x200 flag it spans y 4 to
            // 161, a height of 172 - 15 = 157.
            int height = 176 - (baseY - 2);
            if ((screenFlags & 0x200) == 0) {
                height -= 15;
            }
            screenGraphics2.setClip(0, baseY - 2, 132, height);
            setBufferClip(0, baseY - 2, 132, height);
        }
        if (currentScreen == 1) {
            // splash images
            if (stateFrame == 0) {
                loadImageBank(29);
                loadImageBank(4);
                loadImageBank(6);
                loadImageBank(2);
                loadImageBank(8);
                loadImageBank(10);
                loadImageBank(26);
            }
            if (splashStep == 2) {
                loadImageBank(28);
                splashStep = 0;
                nextScreen = 10;
            } else if (stateFrame == 1 && animState == 0) {
                setSoftKeys(null, null);
                screenGraphics2.setColor(16777215);
                screenGraphics2.fillRect(0, 0, 132, 176);
                int splashY = 88;
                if (splashCells[splashStep] == 1900544) {
                    splashY = 44;
                    drawCell(66, 132, 1900545, screenGraphics2, screenGraphics);
                }
                drawCell(66, splashY, splashCells[splashStep], screenGraphics2, screenGraphics);
                stepStartTime = System.currentTimeMillis();
            } else if (stateFrame > 0 && System.currentTimeMillis() - stepStartTime >= splashDurations[splashStep]) {
                if (splashStep == 1) {
                    loadImageBank(12);
                    loadImageBank(14);
                    loadImageBank(0);
                }
                loadImageBank(27);
                loadImageBank(25);
                splashStep++;
                stateFrame = 0;
            }
        } else if (currentScreen == 2) {
            // title screen
            if (stateFrame == 0 && animState == 0) {
                unloadImageBank(29);
                setSoftKeys(null, null);
                ready = 1;
            }
            if (stateFrame == 10 && animState == 1 && musicFlag == 1) {
                prepareSound(0);
                playTrack(0, 0, soundSetting, 1);
            }
            if (stateFrame >= 20 && animState == 1) {
                setSoftKeys(getText(1), null);
            }
            drawCell(66, 59, 1835008, screenGraphics2, screenGraphics);
            if ((keysPressed & 0x10) != 0 && animState == 1 && stateFrame >= 20) {
                setTrackVolume(0, 0);
                playingIndex = -1;
                musicFlag = 1;
                nextScreen = 3;
            }
        } else if (currentScreen == 10) {
            // language selection
            if (stateFrame == 0 && animState == 0) {
                choice = languageIndex;
                loadLanguageNames();
                for (int i = 2; i < 7; i++) {
                    labels[i] = new StringBuffer().append((Object) bankStrings[0][i - 2]);
                }
                labels[1] = labels[choice + 2];
                if (previousScreen == 5) {
                    setSoftKeys(getText(3), getText(4));
                } else {
                    setSoftKeys(getText(3), null);
                }
                labels[0] = new StringBuffer().append((Object) getText(65554));
                previousChoice = choice;
            }
            if (choice != previousChoice) {
                labels[1] = labels[choice + 2];
                layoutText(screenGraphics2, 65565, 1, itemPos[3], 1, 122, 132);
                previousChoice = choice;
            }
            selection = runMenu(screenGraphics2, getMenu(16), 0, 2, 1);
            if (animState == 1) {
                drawCell(16 + (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638401, screenGraphics2, screenGraphics);
                drawCell(116 - (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638400, screenGraphics2, screenGraphics);
            }
            previousChoice = choice;
            if ((keysPressed & 1) != 0) {
                choice--;
                if (choice < 0) {
                    choice = 4;
                }
            } else if ((keysPressed & 2) != 0) {
                choice = (choice + 1) % 5;
            }
            if (selection == -1 && previousScreen == 5) {
                releaseTextBank(1);
                lastSelection = selection;
                nextScreen = 5;
            } else if ((selection & 0x80) == 0) {
                releaseTextBank(1);
                languageIndex = (byte) choice;
                loadLanguage(languageIndex);
                if (previousScreen == 5) {
                    nextScreen = 5;
                } else {
                    nextScreen = 13;
                }
                saveSettings();
            }
        } else if (currentScreen == 13) {
            // sound setting
            if (stateFrame == 0 && animState == 0) {
                if (previousScreen == 5) {
                    setSoftKeys(getText(3), getText(4));
                } else {
                    setSoftKeys(getText(3), null);
                }
                choice = (soundSetting + 1) % 2;
                labels[0] = new StringBuffer().append((Object) getText(65560));
                previousChoice = choice;
                labels[1] = new StringBuffer().append((Object) getText(5 + choice));
            }
            if (choice != previousChoice) {
                labels[1] = new StringBuffer().append((Object) getText(5 + choice));
                layoutText(screenGraphics2, 65565, 1, itemPos[3], 1, 122, 132);
                previousChoice = choice;
            }
            selection = runMenu(screenGraphics2, getMenu(16), 0, 2, 1);
            if (animState == 1) {
                drawCell(16 + (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638401, screenGraphics2, screenGraphics);
                drawCell(116 - (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638400, screenGraphics2, screenGraphics);
            }
            previousChoice = choice;
            if ((keysPressed & 1) != 0) {
                choice--;
                if (choice < 0) {
                    choice = 1;
                }
            } else if ((keysPressed & 2) != 0) {
                choice = (choice + 1) % 2;
            }
            if (selection == -1 && previousScreen == 5) {
                lastSelection = selection;
                nextScreen = 5;
            } else if ((selection & 0x80) == 0) {
                soundSetting = (choice + 1) % 2;
                nextScreen = previousScreen == 5 ? 5 : 2;
                saveSettings();
            }
        } else if (currentScreen == 3) {
            // main menu
            if (stateFrame == 0 && animState == 0) {
                unloadImageBank(16);
                setSoftKeys(getText(3), null);
            }
            selection = runMenu(screenGraphics2, getMenu(0), 0, getMenu(0).length, 2);
            if (selection == 0) {
                nextScreen = 4;
            } else if (selection == 2) {
                nextScreen = 6;
            } else if (selection == 1) {
                nextScreen = 5;
            } else if (selection == 3) {
                labels[0] = getText(65600);
                nextScreen = 8;
                returnScreen = -1;
            }
        } else if (currentScreen == 4) {
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics2, getMenu(1), 0, getMenu(1).length, 2);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = 3;
            } else if (selection == 1) {
                gameMode = 0;
                nextScreen = 16;
            } else if (selection == 0) {
                gameMode = 1;
                nextScreen = 17;
            } else if (selection == 2) {
                nextScreen = 7;
            }
        } else if (currentScreen == 8) {
            // confirmation
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(5), getText(6));
                screenCursor[currentScreen] = 0;
            }
            selection = runMenu(screenGraphics2, getMenu(16), 0, 1, 1);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = previousScreen;
            } else if (selection == 0) {
                if (previousScreen == 14) {
                    releaseResources();
                    loadImageBank(26);
                    loadImageBank(27);
                    loadImageBank(28);
                    setSoftKeys(null, null);
                }
                if (returnScreen == -1) {
                    midlet.state = 0;
                } else {
                    if (returnScreen == 3) {
                        playerTime = 0;
                    }
                    nextScreen = returnScreen;
                }
            }
        } else if (currentScreen == 19) {
            // name entry
            if (stateFrame == 0) {
                setSoftKeys(getText(3), null);
            }
            selection = editName(playerName, 3);
            if ((selection & 0x80) == 0) {
                baseY = 6;
                if (playerTime != -1) {
                    layoutText(screenGraphics2, 65593, 0, baseY + 2, 1, 122, 132);
                } else {
                    layoutText(screenGraphics2, 65605, 0, baseY + 2, 1, 122, 132);
                }
                layoutFlags |= 1;
                int nameY = itemPos[1] + itemSize[1] + 10;
                labels[1] = nameBuffer;
                layoutText(screenGraphics2, 65565, 1, nameY, 1, 122, 132);
                itemPos[2] = 26;
                createSelectionImage();
                ready = 1;
            }
            drawItem(0);
            drawResultRow(results[(characterIndex << 1) + 1], results[characterIndex << 1], itemPos[1] + itemSize[1] + 10, 0, 1);
            if (animState == 1 && (stateFrame & 2) == 2) {
                // blinking box around the letter being edited
                font = Font.getFont(0, 0, 0);
                screenGraphics2.setFont(font);
                int textWidth = font.stringWidth(nameBuffer.toString());
                int cursorOffset = font.stringWidth(nameBuffer.toString().substring(0, cursorPos));
                int boxHeight = itemSize[3];
                if (boxHeight < 16) {
                    boxHeight = 16;
                }
                boxHeight += 2;
                int boxY = itemPos[3] + (boxHeight - itemSize[3] >> 1);
                int boxX = cursorOffset + ((itemSize[2] - textWidth >> 1) + itemPos[2] - 1);
                screenGraphics2.setColor(-1);
                screenGraphics2.drawRect(boxX - 1, boxY, font.stringWidth(nameBuffer.toString().substring(cursorPos, cursorPos + 1)) + 2, itemSize[3] - 2);
            }
            if (selection == 1) {
                for (int i = 0; i < 3; i++) {
                    playerName[i] = nameBuffer.charAt(i);
                }
                if (playerTime == -1) {
                    if (this.round == -1) {
                        for (int i = 0; i < 4; i++) {
                            totals[i] = 0;
                            ranking[i] = i;
                        }
                    }
                    this.round++;
                    nextScreen = 23;
                } else {
                    insertRecord();
                    nextScreen = 20;
                }
            }
        } else if (currentScreen == 25) {
            // unlockedWorld 3 only arises after the last world is won. It is held at 2 and the
            // ending screen 12 is shown instead of the unlock page.
            if (unlockedWorld == 3) {
                unlockedWorld = 2;
                endingFlag = 1;
            }
            labels[0] = new StringBuffer();
            if (endingFlag == 0) {
                labels[0].append((Object) getText(65589)).append("@").append((Object) getText(65592));
                pageId = 16;
                nextScreen = 22;
            } else {
                nextScreen = 12;
            }
        } else if (currentScreen == 22) {
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), null);
                screenCursor[currentScreen] = -1;
                if (pageId == 8) {
                    pageId++;
                }
            }
            selection = runMenu(screenGraphics2, getMenu(pageId), 0, 1, 1);
            if (selection == 0 || (keysPressed & 0x10) != 0) {
                if (pageId == 9) {
                    nextScreen = 6;
                } else if (pageId == 13) {
                    endingFlag = 0;
                    if (selectedWorld == unlockedWorld) {
                        unlockedWorld++;
                        nextScreen = 25;
                        saveSettings();
                    } else {
                        nextScreen = 3;
                    }
                } else if (endingFlag == 1) {
                    nextScreen = 12;
                } else {
                    nextScreen = 3;
                }
            }
        } else if (currentScreen == 24) {
            // race finished
            if (stateFrame == 0 && animState == 0) {
                loadImageBank(26);
                loadImageBank(27);
                loadImageBank(28);
            }
            if (gameMode == 0) {
                int points = 6;
                for (int place = 0; place < 4; place++) {
                    int slot = results[place << 1] - selectedCharacter;
                    if (slot < 0) {
                        slot += 4;
                    }
                    totals[slot] += points;
                    points -= 2;
                }
                // sort the ranking by total points, highest first
                int swapped = 1;
                while (swapped == 1) {
                    swapped = 0;
                    for (int pos = 0; pos < 3; pos++) {
                        if (totals[ranking[pos]] < totals[ranking[pos + 1]]) {
                            ranking[pos] = ranking[pos] ^ ranking[pos + 1];
                            ranking[pos + 1] = ranking[pos + 1] ^ ranking[pos];
                            ranking[pos] = ranking[pos] ^ ranking[pos + 1];
                            swapped = 1;
                        }
                    }
                }
            }
            playerTime = 0;
            for (int place = 0; place < 4; place++) {
                if (selectedCharacter == results[place * 2 + 0]) {
                    characterIndex = place;
                    playerTime = results[place * 2 + 1];
                }
            }
            int recordBase = levelIndex * 3;
            if (playerTime < levelRecords[recordBase + 2 << 1]) {
                if (gameMode != 0) {
                    currentScreen = 19;
                    nextScreen = 19;
                } else {
                    currentScreen = 20;
                    nextScreen = 20;
                    insertRecord();
                }
            } else {
                currentScreen = 20;
                nextScreen = 20;
            }
        } else if (currentScreen == 21) {
            // championship standings
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), getText(7));
                labels[0] = new StringBuffer().append((Object) getText(65537)).append(" ").append(selectedWorld + 1);
                if (this.round == -1) {
                    for (int i = 0; i < 4; i++) {
                        totals[i] = 0;
                        ranking[i] = i;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    labels[1 + i] = new StringBuffer().append(totals[ranking[i]]).append(" ").append((Object) getText(65604));
                }
                iconId = 1703940;
            }
            selection = runMenu(screenGraphics2, getMenu(16), 0, 5, 1);
            if (selection == -1) {
                labels[0] = getText(65598);
                nextScreen = 8;
                returnScreen = 3;
            } else if ((selection & 0x80) == 0) {
                cursor = -1;
                if (this.round == 2) {
                    if (ranking[0] == 0) {
                        pageId = 13;
                        nextScreen = 22;
                    } else {
                        pageId = 12;
                        nextScreen = 22;
                    }
                } else {
                    this.round++;
                    nextScreen = 23;
                }
            }
        } else if (currentScreen == 20) {
            // race results
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), null);
                baseY = 6;
                layoutText(screenGraphics2, 65541, 0, baseY + 2, 1, 122, 132);
                ready = 1;
                scrollOffset = 0;
                createSelectionImage();
            }
            drawItem(0);
            int rowY = itemPos[1] + itemSize[1] + 10;
            for (int i = 0; i < 4; i++) {
                int highlight = 0;
                if (results[i << 1] == selectedCharacter) {
                    highlight++;
                }
                drawResultRow(results[(i << 1) + 1], results[i << 1], rowY + scrollOffset, highlight, -1);
                rowY += 26;
            }
            if (rowY + scrollOffset > 161) {
                drawCell(127, 145, 1638403, screenGraphics2, screenGraphics);
                if (keyState == 8) {
                    scrollOffset -= 2;
                }
            }
            if (scrollOffset < 0) {
                drawCell(127, itemPos[1] + itemSize[1] + 10, 1638402, screenGraphics2, screenGraphics);
                if (keyState == 4) {
                    scrollOffset += 2;
                }
            }
            if (keysPressed == 16) {
                if (gameMode == 0) {
                    nextScreen = 21;
                } else if (previousScreen == 19) {
                    nextScreen = 7;
                } else {
                    nextScreen = 17;
                }
            }
        } else if (currentScreen == 12) {
            endingFlag = 0;
            if (stateFrame == 0 && animState == 0) {
                stepStartTime = System.currentTimeMillis();
                splashStep = 0;
                setSoftKeys(getText(3), null);
                screenGraphics2.setClip(0, 0, 132, 161);
                setBufferClip(0, 0, 132, 161);
                screenGraphics2.setColor(16777215);
                screenGraphics2.fillRect(0, 0, 132, 161);
                drawCell(66, 80, 1966080, screenGraphics2, screenGraphics);
            }
            if (System.currentTimeMillis() - stepStartTime >= 2000L && splashStep == 0) {
                drawWrappedText(getText(65583), screenGraphics2, 66, 40, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                splashStep++;
            }
            if ((keysPressed & 0x10) != 0) {
                nextScreen = 3;
            }
        } else if (currentScreen == 14) {
            // pause menu
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), getText(4));
                returnScreen = 0;
            }
            selection = runMenu(screenGraphics2, getMenu(14), 0, getMenu(14).length, 2);
            if (animState == 0) {}
            if (selection == -1) {
                nextScreen = 0;
            } else if (selection == 0) {
                setSoftKeys(null, getText(4));
                nextScreen = 0;
            } else if (selection == 1) {
                startLevel(levelIndex, selectedCharacter, characterShown, worldIndex);
                nextScreen = 0;
                setSoftKeys(null, getText(4));
            } else if (selection == 2) {
                if (gameMode == 0) {
                    labels[0] = getText(65598);
                } else {
                    labels[0] = getText(65599);
                }
                nextScreen = 8;
                returnScreen = 3;
            } else if (selection == 3) {
                labels[0] = getText(65600);
                nextScreen = 8;
                returnScreen = -1;
            }
        } else if (currentScreen == 5) {
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics2, getMenu(3), 0, getMenu(3).length, 2);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = 3;
            } else if (selection == 0) {
                nextScreen = 10;
            } else if (selection == 1) {
                nextScreen = 13;
            } else if (selection == 2) {
                pageId = 6;
                nextScreen = 11;
            }
        } else if (currentScreen == 6) {
            if (stateFrame == 0 && animState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics2, getMenu(2), 0, getMenu(2).length, 2);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = 3;
            } else if (selection == 0) {
                pageId = 5;
                nextScreen = 9;
            } else if (selection == 1) {
                pageId = 8;
                nextScreen = 9;
            }
        }
        if (currentScreen == 15) {
            currentScreen = nextScreen = returnScreen;
        } else if (currentScreen != 9 && currentScreen != 11) {
            if (currentScreen == 16) {
                // world selection
                if (stateFrame == 0 && animState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    previousChoice = -1;
                    choice = 0;
                    shakeTimer = 0;
                    baseY = 6;
                    labels[0] = new StringBuffer().append((Object) getText(65537)).append(" ").append(choice + 1);
                    textHeight = layoutText(screenGraphics2, 65564, 0, 121, 1, 122, 132);
                    // Shift binds looser than -, so this centres the text block in the area below
                    // y = 35 + baseY. With baseY 6 it gives (161 - 41) / 2 + 41 = 101, minus half
                    // the text height.
                    singleItemY = (161 - (33 + baseY + 2) >> 1) + 33 + baseY + 2 - (textHeight >> 1);
                }
                if (choice != previousChoice) {
                    labels[0] = new StringBuffer().append((Object) getText(65537)).append(" ").append(choice + 1);
                    layoutText(screenGraphics2, 65564, 0, (161 - (33 + baseY + 2) >> 1) + 33 + baseY + 2 - (textHeight >> 1), 1, 122, 132);
                    previousChoice = choice;
                }
                selection = runMenu(screenGraphics2, getMenu(16), 0, 1, 1);
                jitterY = 0;
                jitterX = 0;
                if (shakeTimer != 0) {
                    shakeTimer--;
                    jitterX = menuRandom.nextInt() % 2;
                    jitterY = menuRandom.nextInt() % 2;
                }
                int rowY = 16 + baseY + 2;
                int itemCenterX = itemDrawPos[0] + (itemSize[0] >> 1);
                if (animState == 1) {
                    int arrowId = 1638400;
                    drawCell(16 + (stateFrame >> 2 & 1) * 2, rowY, arrowId + 1, screenGraphics2, screenGraphics);
                    drawCell(116 - (stateFrame >> 2 & 1) * 2, rowY, arrowId, screenGraphics2, screenGraphics);
                }
                rowY -= 16;
                drawCell(jitterX + itemCenterX - 15, jitterY + rowY, 1769472 + choice % 3, screenGraphics2, screenGraphics);
                // Worlds above unlockedWorld get a lock overlay. Confirming one starts a 10-frame
                // shake instead of entering it.
                if (choice > unlockedWorld) {
                    drawCell(jitterX + itemCenterX - 15, jitterY + rowY, 1769475, screenGraphics2, screenGraphics);
                    rowY += 16;
                }
                previousChoice = choice;
                if ((keysPressed & 1) != 0) {
                    shakeTimer = 0;
                    choice--;
                    if (choice < 0) {
                        choice = 2;
                    }
                } else if ((keysPressed & 2) != 0) {
                    shakeTimer = 0;
                    choice = (choice + 1) % 3;
                }
                if (selection == -1) {
                    lastSelection = selection;
                    nextScreen = 4;
                } else if (selection == 0) {
                    if (choice > unlockedWorld) {
                        // locked world: shake the icon
                        shakeTimer = 10;
                    } else {
                        selectedWorld = choice;
                        this.round = -1;
                        nextScreen = 18;
                    }
                }
            } else if (currentScreen == 17) {
                // level selection
                if (stateFrame == 0 && animState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    previousChoice = -1;
                    choice = 0;
                    baseY = 6;
                }
                int stage = choice % 3;
                worldIndex = choice / 3;
                if (stateFrame == 0 && animState == 0) {
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                    textHeight = layoutText(screenGraphics2, 65564, 0, (161 - (33 + baseY + 2) >> 1) + 33 + baseY + 2 - (textHeight >> 1), 1, 122, 132);
                    singleItemY = (161 - (33 + baseY + 2) >> 1) + 33 + baseY + 2 - (textHeight >> 1);
                }
                if (choice != previousChoice) {
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                    layoutText(screenGraphics2, 65564, 0, (161 - (33 + baseY + 2) >> 1) + 33 + baseY + 2 - (textHeight >> 1), 1, 122, 132);
                    createSelectionImage();
                    previousChoice = choice;
                }
                selection = runMenu(screenGraphics2, getMenu(16), 0, 1, 1);
                int itemCenterX = itemDrawPos[0] + (itemSize[0] >> 1);
                int rowY = 16 + baseY;
                if (animState == 1) {
                    int arrowId = 1638400;
                    drawCell(16 + (stateFrame >> 2 & 1) * 2, rowY, arrowId + 1, screenGraphics2, screenGraphics);
                    drawCell(116 - (stateFrame >> 2 & 1) * 2, rowY, arrowId, screenGraphics2, screenGraphics);
                }
                rowY -= 16;
                drawCell(itemCenterX - 15, rowY, 1769472 + worldIndex, screenGraphics2, screenGraphics);
                if (animState == 1) {
                    int levelCount;
                    // unlockedWorld 2 and 3 both give all nine levels.
                    if (unlockedWorld == 3) {
                        levelCount = 9;
                    } else {
                        levelCount = 3 * (unlockedWorld + 1);
                    }
                    if (keysPressed == 1) {
                        choice--;
                        if (choice < 0) {
                            choice = levelCount - 1;
                        }
                    } else if (keysPressed == 2) {
                        choice = (choice + 1) % levelCount;
                    }
                }
                if (selection == -1) {
                    lastSelection = selection;
                    nextScreen = 4;
                } else if (selection == 0) {
                    levelIndex = choice;
                    nextScreen = 18;
                }
            } else if (currentScreen == 23) {
                // next championship round
                if (stateFrame == 0 && animState == 0) {
                    setSoftKeys(getText(3), null);
                    worldIndex = selectedWorld;
                    int round = this.round;
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(round + 1);
                }
                selection = runMenu(screenGraphics2, getMenu(16), 0, 1, 1);
                if (animState != 2) {
                    int iconY = itemPos[1] + itemSize[1] + (161 - (itemPos[1] + itemSize[1]) >> 1);
                    iconY -= 16;
                    drawCell(51, iconY, 1769472 + worldIndex, screenGraphics2, screenGraphics);
                }
                if ((selection & 0x80) == 0) {
                    levelIndex = selectedWorld * 3 + this.round;
                    nextScreen = 0;
                }
            } else if (currentScreen == 18) {
                // character selection
                if (stateFrame == 0 && animState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    selectedCharacter = -1;
                    characterIndex = 0;
                    characterShown = 0;
                    lastSelection = -1;
                    ready = 1;
                    baseY = 6;
                    statBars[2] = 0;
                    statBars[1] = 0;
                    statBars[0] = 0;
                    textHeight = layoutText(screenGraphics2, 65564, 0, 121, 1, 122, 132);
                }
                int changed = 0;
                if (selectedCharacter != characterIndex) {
                    characterShown = selectedCharacter = characterIndex;
                    changed = 1;
                }
                if (animState == 1 && keysPressed == 16) {
                    lastSelection = 2;
                    if (gameMode == 0) {
                        playerTime = -1;
                        nextScreen = 19;
                        results[characterIndex << 1] = selectedCharacter;
                    } else {
                        nextScreen = 0;
                    }
                }
                if (changed == 1) {
                    labels[0] = new StringBuffer().append((Object) getText(65584 + characterIndex));
                    selectionWidth = 0;
                    selectionHeight = 0;
                    layoutText(screenGraphics2, 65564, 0, (161 - (2 + baseY + 51) >> 1) + (2 + baseY + 51) - 7, 1, 122, 132);
                    createSelectionImage();
                }
                drawItem(0);
                int spriteBase = 1 + characterShown * 131072;
                int barX = 35;
                int barY = 2 + baseY;
                if (animState == 1) {
                    // stat bars grow towards their target length
                    for (int stat = 0; stat < 3; stat++) {
                        screenGraphics2.setColor(16777215 >> (stat << 3));
                        int character = characterShown;
                        int target = 18 / statDivisors[character * 3 + stat];
                        statBars[stat] += target - statBars[stat] >> 1;
                        screenGraphics2.fillRect(barX + 2, barY + 11, statBars[stat], 3);
                        drawCell(barX, barY, 1703936 + stat, screenGraphics2, screenGraphics);
                        drawCell(barX, barY, 1703939, screenGraphics2, screenGraphics);
                        barY = barY + 15 + 2;
                    }
                }
                barX += 19;
                int portraitY = 2 + baseY;
                portraitY += 24;
                int spriteY = portraitY;
                int spriteX = barX + (108 - barX >> 1) + itemDrawPos[0] - itemPos[0];
                spriteY += 27;
                if (animState != 2) {
                    int bodyId = characterIndex * 131072;
                    drawCell(spriteX, spriteY + menuRandom.nextInt() % 2, 524291 + bodyId, screenGraphics2, screenGraphics);
                    int bobA = menuRandom.nextInt() % 2;
                    int bobB = menuRandom.nextInt() % 2;
                    drawCell(spriteX, spriteY + bobA, spriteBase - 1, screenGraphics2, screenGraphics);
                    drawCell(spriteX, spriteY + bobA, spriteBase - 1 + 4, screenGraphics2, screenGraphics);
                    drawCell(spriteX, spriteY + bobB, spriteBase, screenGraphics2, screenGraphics);
                    drawCell(spriteX, spriteY + bobB, spriteBase + 4, screenGraphics2, screenGraphics);
                }
                if (animState == 1) {
                    spriteY -= 23;
                    drawCell(16 + (stateFrame >> 2 & 1) * 2, spriteY, 1638401, screenGraphics2, screenGraphics);
                    drawCell(116 - (stateFrame >> 2 & 1) * 2, spriteY, 1638400, screenGraphics2, screenGraphics);
                }
                if (keysPressed == 1) {
                    characterIndex--;
                    if (characterIndex < 0) {
                        characterIndex = 3;
                    }
                } else if (keysPressed == 2) {
                    characterIndex++;
                    if (characterIndex == 4) {
                        characterIndex = 0;
                    }
                }
                if (keysPressed == 128) {
                    lastSelection = selection;
                    nextScreen = previousScreen;
                }
            } else if (currentScreen == 7) {
                // best times per level
                if (stateFrame == 0 && animState == 0) {
                    if (previousScreen == 4) {
                        setSoftKeys(null, getText(4));
                    } else {
                        setSoftKeys(getText(3), null);
                    }
                    previousChoice = -1;
                    choice = 0;
                    ready = 0;
                    itemCount = 0;
                    scrollOffset = 0;
                    stepStartTime = System.currentTimeMillis();
                    if (previousScreen == 20) {
                        choice = levelIndex;
                    }
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex));
                    textHeight = layoutText(screenGraphics2, 65564 + itemCount, itemCount, 142 + scrollOffset, 1, 122, 132);
                }
                int stage = choice % 3;
                worldIndex = choice / 3;
                if (choice != previousChoice) {
                    // the page is built one text block per frame
                    if (itemCount == 0) {
                        for (int i = 0; i < 16; i++) {
                            itemImages[i] = null;
                        }
                        System.gc();
                        labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                        baseY = 6;
                    } else {
                        int recordBase = choice * 3;
                        labels[itemCount] = new StringBuffer().append(recordNames[recordBase + itemCount - 1][0]).append(recordNames[recordBase + itemCount - 1][1])
                                .append(recordNames[recordBase + itemCount - 1][2]);
                    }
                    layoutFlags |= 1;
                    layoutText(screenGraphics2, 65564 + itemCount, itemCount, 161 - textHeight - 2 - 2 + scrollOffset, 1, 122, 132);
                    itemCount++;
                    // itemImages[0] is cleared at step 0. It must be set again by the layoutText calls
                    // in between before its size is read here.
                    if (itemCount == 4) {
                        selectionWidth = itemImages[0].getWidth();
                        selectionHeight = itemImages[0].getHeight();
                        createSelectionImage();
                        previousChoice = choice;
                        ready = 1;
                    }
                }
                int listY = 0;
                if (ready == 1) {
                    listY = baseY + 10;
                    int recordBase = choice * 3;
                    int rowHeight = 0;
                    for (int row = 0; row < 3; row++) {
                        drawResultRow(levelRecords[recordBase + row << 1], levelRecords[(recordBase + row << 1) + 1], listY + scrollOffset, 0, row + 1);
                        if (itemSize[(row + 1 << 1) + 1] > 16) {
                            rowHeight = itemSize[(row + 1 << 1) + 1] + 10;
                            listY += rowHeight;
                        } else {
                            rowHeight = 26;
                            listY += rowHeight;
                        }
                    }
                    screenGraphics2.setColor(-1);
                    screenGraphics2.drawLine(0, baseY + 10 - 1 + scrollOffset, 132, baseY + 10 - 1 + scrollOffset);
                    screenGraphics2.drawLine(0, baseY + 3 * rowHeight + 1 + scrollOffset, 132, baseY + 3 * rowHeight + 1 + scrollOffset);
                    for (int row = 0; row < 3; row++) {
                        if (row < 2) {
                            screenGraphics2.setColor(16711680);
                            screenGraphics2.fillRect(0, baseY + (row + 1) * rowHeight + scrollOffset, 132, 10);
                        }
                    }
                    drawItem(0);
                }
                if (animState == 1) {
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartTime >= 750L && ready == 1) {
                        drawCell(12 + (stateFrame >> 2 & 1), scrollOffset + itemPos[1] + 7, 1638401, screenGraphics2, screenGraphics);
                        drawCell(120 - (stateFrame >> 2 & 1), scrollOffset + itemPos[1] + 7, 1638400, screenGraphics2, screenGraphics);
                    }
                    int levelCount;
                    if (unlockedWorld == 3) {
                        levelCount = 9;
                    } else {
                        levelCount = 3 * (unlockedWorld + 1);
                    }
                    // Changing level is allowed only when the page was opened from screen 4, and
                    // only 750 ms after the last change. ready and itemCount are cleared so the
                    // page rebuilds.
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartTime >= 750L) {
                        if (keysPressed == 1) {
                            ready = 0;
                            itemCount = 0;
                            stepStartTime = System.currentTimeMillis();
                            choice--;
                            if (choice < 0) {
                                choice = levelCount - 1;
                            }
                        } else if (keysPressed == 2) {
                            ready = 0;
                            itemCount = 0;
                            stepStartTime = System.currentTimeMillis();
                            choice = (choice + 1) % levelCount;
                        }
                    }
                    if (listY + scrollOffset > 161) {
                        drawCell(127, 145, 1638403, screenGraphics2, screenGraphics);
                        if (keyState == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawCell(127, itemPos[1] + itemSize[1] + 10, 1638402, screenGraphics2, screenGraphics);
                        if (keyState == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                if (previousScreen == 4) {
                    if (keysPressed == 128) {
                        lastSelection = selection;
                        nextScreen = 4;
                    }
                } else if (keysPressed == 16) {
                    nextScreen = 17;
                }
            }
        } else {
            // text pages
            if (stateFrame == 0 && animState == 0) {
                if (pageId == 6) {
                    setSoftKeys(getText(3), null);
                } else if (pageId == 8) {
                    setSoftKeys(getText(3), null);
                } else if (pageId == 7) {
                    setSoftKeys(getText(3), null);
                } else {
                    setSoftKeys(null, getText(4));
                }
                screenCursor[currentScreen] = -1;
            }
            if (pageId == 6) {
                labels[0] = new StringBuffer().append("Cocoto");
                labels[1] = new StringBuffer().append("1.0.0");
            }
            selection = runMenu(screenGraphics2, getMenu(pageId), 0, 1, 1);
            if (pageId != 6 && pageId != 7 || (keysPressed & 0x10) == 0) {
                if (pageId == 8) {
                    if (selection == 1) {
                        nextScreen = 22;
                    }
                } else if (selection == -1 && pageId != 6) {
                    lastSelection = selection;
                    nextScreen = previousScreen;
                }
            } else if (pageId == 7) {
                nextScreen = 5;
            } else {
                nextScreen = 15;
                returnScreen = currentScreen;
                pageId++;
            }
        }
        // switch to the next screen once the fade-out has finished
        if (animState == 2 && stateFrame == 5) {
            scrollOffset = 0;
            ready = 0;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            stateFrame = 0;
            animState = 0;
            itemCount = 0;
            fadeSteps = 3;
            if (fadeSteps < 0) {
                fadeSteps = -fadeSteps;
            }
        }
        stateFrame++;
        if (currentScreen == 0) {
            // leave the menus and start the game
            screenFlags = 1024;
            screenGraphics2.setClip(0, 0, 132, 176);
            setBufferClip(0, 0, 132, 176);
            playingIndex = -1;
            freeImages();
            if (previousScreen != 14) {
                setSoftKeys(null, null);
                softKeysPending = 0;
                screenGraphics2.setColor(3122192);
                screenGraphics2.fillRect(0, 0, 132, 176);
                unloadImageBank(26);
                unloadImageBank(27);
                unloadImageBank(28);
                unloadImageBank(16);
            }
            if (previousScreen != 14) {
                drawWrappedText(getText(65606), screenGraphics2, 66, 144, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                startLevel(levelIndex, selectedCharacter, characterShown, worldIndex);
            }
        } else if (nextScreen != currentScreen) {
            screenCursor[currentScreen] = cursor;
            if (animState != 2) {
                animState = 2;
                stateFrame = 0;
            }
        } else if (cursor != lastCursor) {
            lastCursor = cursor;
        }
    }



  public int cosine(int angle) {
    int value = sineTable[angle + 128 & 0xFF];
    if (angle > 128 && angle < 384) {
      value = -value;
    }
    return value * 655;
  }

  public int sine(int angle) {
    int value = sineTable[angle & 0xFF];
    if (angle > 256) {
      value = -value;
    }
    return value * 655;
  }
  
  public void initKarts(int character, int kart) {
    steerSteps = new int[8];
    speedTable = new int[80];
    InputStream in = openResource("D2");
    skipBytes(in, 5969);
    readInts(in, steerSteps, 0, 8);
    readInts(in, speedTable, 0, 80);
    closeStream(in);
    objects = new int[23*12];
    raceOrder = new int[4];
    fallTimers = new int[4];
    in = openResource("D2");
    skipBytes(in, 6321);
    // sineTable is not allocated here, so it must already hold at least 256 bytes.
    readBytes(in, sineTable, 0, 256);
    closeStream(in);
    trackLoadProgress++;
    int spacing = -trackWidth / 8;
    int depth = (cameraPos + 768)%trackLength;
    rouletteTicks = 0;
    int i = 0;
    for (int off=0; i < 12; off+=23) {
      objects[off+0] = 0;
      objects[off+1] = 0;
      objects[off+3] = 0;
      objects[off+4] = 0;
      objects[off+7] = 0;
      objects[off+8] = 0;
      objects[off+9] = 0;
      objects[off+10] = 0;
      objects[off+11] = 0;
      objects[off+12] = 0;
      objects[off+13] = 0;
      objects[off+14] = 0;
      objects[off+15] = 0;
      objects[off+16] = 0;
      objects[off+19] = 0;
      objects[off+22] = 0;
      objects[off+2] = i;
      objects[off+20] = -1;
      objects[off+18] = 32768;
      objects[off+6] = -1;
      objects[off+5] = -1;
      i++;
    }
    for (i = 0; i < 4; i++) {
      raceOrder[i] = 3 - i;
      objects[23*i+22] = 3 - i;
      objects[23*i+0] = character;
      objects[23*i+1] = kart;
      objects[23*i+3] = spacing << 8;
      objects[23*i+6] = depth;
      // Adding segmentCurves.length << 16 before the modulo maps depths down to one track length below
      // zero into [0, length << 16). With length 4, a depth of 70000 stays 70000. An empty
      // segmentCurves divides by zero.
      objects[23*i+5] = (objects[23*i+6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
      // With trackWidth 160, spacing runs -20, then 80. Next 180 exceeds 80, so it resets to -70 and
      // depth rises by 4096.
      spacing += 5*trackWidth/8;
      if (spacing > trackWidth / 2) {
        spacing = -7 * (trackWidth >> 4);
        depth += 4096;
      }
      character = (character + 1) % 4;
      kart = (kart + 1) % 4;
      fallTimers[i] = 0;
    }
    trackLoadProgress += 1;
    loadImageBank(1);
    trackLoadProgress += 1;
    loadImageBank(3);
    trackLoadProgress += 1;
    loadImageBank(5);
    trackLoadProgress += 1;
    loadImageBank(7);
    trackLoadProgress += 1;
    loadImageBank(9);
    trackLoadProgress += 1;
    loadImageBank(11);
    trackLoadProgress += 1;
    loadImageBank(13);
    trackLoadProgress += 1;
    loadImageBank(15);
  }

  public void hitKart(int slot) {
    int index = 23*slot;
    // Karts with field 12 set are left alone until its countdown ends.
    if (objects[index + 12] != 0) {
      return;
    }
    if (slot == 0) {
      objects[index + 18] = objects[(index + 18)] | 384;
    }
    objects[index + 8] = 4608;
    objects[index + 18] &= ~0x5620;
    objects[index + 18] |= 64;
  }

  public void fallIntoPit(int car) {
    int index = 23*car;
    objects[index + 18] |= 128;
    objects[index + 18] |= 2;
    objects[index + 18] &= ~0x5620;
    objects[index + 12] = 0;
  }


    // Advances one car by a tick: track events, player input or AI steering, physics and car-to-car collisions.
    // Each car occupies 23 consecutive ints in objects.
    public void updateCar(int carIndex) {
        // Car 0 uses ints 0..22 and car 4 starts at 92. Unprefixed objects[n] always means the
        // player's car 0.
        int baseOffset = carIndex * 23;
        objects[baseOffset + 18] &= ~(1 << 9) & ~(1 << 3) & ~(1 << 0);
        // +13 counts ticks since an item was chosen. It is reset to 0 on each new pick and
        // compared against 10, 20 and 50 further down.
        ++objects[baseOffset + 13];
        if ( (objects[baseOffset + 18] & (1 << 15)) != 0 ) {
            int frontTrackPos = (objects[baseOffset + 6] + 768) % trackLength;
            if ( objects[baseOffset + 9] > 3584 ) {
                frontTrackPos -= 512;
            }
            int rearTrackPos = (objects[baseOffset + 6] - 768 + trackLength) % trackLength;
            for ( int i = 0; i < activeEventCount; i++ ) {
                boolean stopScan = true;
                int type = (trackEvents[activeEvents[i] + 1] & 0xff0000) >> 16;
                int eventFront, eventRear, rightReach, leftReach;
                if ( type == 0x66 || type == 0x68 ) {
                    eventFront = (trackEvents[activeEvents[i]] + 16384) % trackLength;
                    eventRear = (trackEvents[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    rightReach = 14848;
                    leftReach = 14848;
                } else if ( type == 0x65 ) {
                    eventFront = (trackEvents[activeEvents[i]] + 1024) % trackLength;
                    eventRear = (trackEvents[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    rightReach = 20480;
                    leftReach = 20480;
                } else if ( type == 0x6a ) {
                    eventFront = (trackEvents[activeEvents[i]] + 768) % trackLength;
                    eventRear = (trackEvents[activeEvents[i]] - 8704 + trackLength) % trackLength;
                    rightReach = 0;
                    leftReach = 0;
                } else if ( type == 0x69 ) {
                    eventFront = (trackEvents[activeEvents[i]] - 768) % trackLength;
                    eventRear = (trackEvents[activeEvents[i]] - 768 - (carIndex != 0 ? 5120 : 4352) + trackLength) % trackLength;
                    rightReach = 0;
                    leftReach = 0;
                } else {
                    eventFront = (trackEvents[activeEvents[i]] + 1024) % trackLength;
                    eventRear = (trackEvents[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    rightReach = 4096;
                    leftReach = 4096;
                }
                if ( ((eventRear < eventFront && rearTrackPos < frontTrackPos && frontTrackPos > eventRear && rearTrackPos < eventFront) || (eventRear > eventFront && rearTrackPos < frontTrackPos && frontTrackPos > eventRear && rearTrackPos > eventFront) || (eventRear > eventFront && rearTrackPos > frontTrackPos && frontTrackPos < eventRear && rearTrackPos > eventFront) || (eventRear < eventFront && rearTrackPos > frontTrackPos && frontTrackPos > eventRear && rearTrackPos > eventFront))
                        && (objects[baseOffset + 3] - 7424 < ((trackEvents[activeEvents[i] + 1] >> 24) << 8) + rightReach
                        && objects[baseOffset + 3] + 7424 > ((trackEvents[activeEvents[i] + 1] >> 24) << 8) - leftReach
                        || type == 0x69 || type == 0x6a) ) {

                    objects[baseOffset + 18] |= 1 << 3;

                    // Effects fire only when +20 differs from this event index. A one-shot effect
                    // sets +20 to the event, and +20 returns to -1 when no event overlaps on a tick.
                    if ( objects[baseOffset + 20] != activeEvents[i] ) {
                        if ( type == 0x65 ) {
                            // 0x65 gives an item only to a car holding none. Otherwise bit 3
                            // is cleared again, so the overlap does not count.
                            if ( objects[baseOffset + 19] == 0 ) {
                                if ( carIndex == 0 ) {
                                    rouletteTicks = 10;
                                } else {
                                    objects[baseOffset + 19] = itemTable[objects[baseOffset + 22]][randomTable[raceRandom.nextInt() & 0x7f]];
                                    objects[baseOffset + 13] = 0;
                                }
                                objects[baseOffset + 20] = activeEvents[i];
                            } else {
                                objects[baseOffset + 18] &= ~(1 << 3);
                            }
                        } else if ( type == 0x66 || type == 0x68 ) {
                            // boostBit is the boost flag bit: 4096 is 1<<12 and 16384 is 1<<14. The
                            // same bits select the +2 or +4 speed row further down.
                            int boostBit = type == 0x66 ? 4096 : 16384;
                            if ( carIndex == 0 && objects[4] > 0 && (objects[18] & (1 << 6)) == 0 ) {
                                if ( (objects[18] & ((1 << 12) | (1 << 14))) == 0 ) {
                                    for ( int j = 0; j < 10; j++ ) {
                                        initStar(j);
                                    }
                                }
                                if ( type == 0x66 ) {
                                    objects[18] &= ~(1 << 14);
                                } else {
                                    objects[8] = 5376;
                                }
                                objects[18] |= boostBit;
                                objects[11] = 15;
                                objects[20] = activeEvents[i];
                            } else if ( carIndex != 0 ) {
                                if ( objects[baseOffset + 8] == 0 ) {
                                    objects[baseOffset + 8] = 2688 * 2;
                                }
                                objects[baseOffset + 18] |= boostBit;
                                objects[baseOffset + 11] = 10;
                                objects[baseOffset + 20] = activeEvents[i];
                            }
                        } else if ( type == 0x6a ) {
                            if ( objects[baseOffset + 8] == 0 && carIndex != 0 ) {
                                objects[baseOffset + 8] = 5376;
                            }
                            if ( objects[baseOffset + 4] == 0 ) {
                                objects[baseOffset + 18] |= 1 << 0;
                                if ( objects[baseOffset + 10] > 896 ) {
                                    objects[baseOffset + 10] -= (512 * objects[baseOffset + 10] / 3072);
                                }
                                // Clearing stopScan keeps the scan going past this event instead of
                                // breaking out.
                                stopScan = false;
                            }
                        } else if ( type == 0x69 ) {
                            if ( carIndex != 0 ) {
                                objects[baseOffset + 19] = 0;
                            }
                            if ( objects[baseOffset + 4] == 0 && (objects[baseOffset + 18] & (1 << 15)) != 0 ) {
                                objects[baseOffset + 10] = 0;
                                objects[baseOffset + 9] = 0;
                                if ( (objects[baseOffset + 18] & (1 << 1)) == 0 ) {
                                    if ( carIndex == 0 ) {
                                        explosionFrame = 0;
                                        explosionPos = trackEvents[activeEvents[i]] - 2560;
                                    } else if ( carIndex != 0 ) {
                                        objects[baseOffset + 6] += 52 << 7;
                                        objects[baseOffset + 5] = (objects[baseOffset + 6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
                                    }
                                    fallTimers[carIndex] = 20 << 8;
                                    fallIntoPit(carIndex);
                                }
                                stopScan = false;
                            }
                        }
                    }
                    if ( stopScan ) {
                        break;
                    }
                }
            }
            if ( (objects[baseOffset + 18] & (1 << 3)) == 0 ) {
                objects[baseOffset + 20] = -1;
            }
        }
        if ( carIndex == 0 && objects[6] / trackLength < 4 ) {
            if ( rouletteTicks != 0 ) {
                rouletteTicks--;
                int rouletteItem = 0;
                while ( true ) {
                    // nextInt() & 4 is 0 or 4, so rouletteItem is 1 or 5, and 5 is stored as 7. From 1 the
                    // loop can only pick 5. From 7 both candidates differ, so the loop exits on
                    // the first draw.
                    rouletteItem = (raceRandom.nextInt() & 4) + 1;
                    if ( rouletteItem != objects[19] ) {
                        break;
                    }
                }
                objects[19] = rouletteItem;
                if ( objects[19] == 5 ) {
                    objects[19] = 7;
                }
                // Key bit 5 stops the roulette on its current value. If the roulette simply runs
                // out, an item is drawn from the tables.
                if ( (keysPressed & (1 << 5)) != 0 ) {
                    keysPressed &= ~(1 << 5);
                    rouletteTicks = 0;
                    objects[13] = 0;
                } else if ( rouletteTicks == 0 ) {
                    objects[19] = itemTable[objects[22]][randomTable[raceRandom.nextInt() & 0x7f]];
                    objects[13] = 0;
                    if ( objects[19] == 5 ) {
                        objects[19] = 7;
                    }
                }
            }
            if ( (objects[18] & (1 << 7)) == 0 ) {
                if ( (keysPressed & (1 << 4)) != 0 && (objects[18] & (1 << 2)) != 0 && objects[4] < 2048 ) {
                    objects[4] = 0;
                    objects[8] = 5376;
                    objects[18] &= ~(1 << 2);
                } else if ( (keyState & (1 << 2)) != 0 ) {
                    objects[18] |= 1 << 10;
                } else if ( (keyState & (1 << 3)) != 0 ) {
                    objects[18] |= 1 << 9;
                }
                if ( (keyState & (1 << 0)) != 0 ) {
                    objects[18] |= 1 << 10;
                    // steerSteps holds two steps per +1 value: [2n] is the normal step and
                    // [2n+1] is added when steering against the current sign. The result is
                    // clamped to ±0x7000.
                    objects[15] -= steerSteps[objects[1] << 1];
                    if ( objects[15] > 0 ) {
                        objects[15] -= steerSteps[(objects[1] << 1) + 1]; 
                    }
                    if ( objects[15] < -0x7000 ) {
                        objects[15] = -0x7000; 
                    }
                } else if ( (keyState & (1 << 1)) != 0 ) {
                    objects[18] |= 1 << 10;
                    objects[15] += steerSteps[objects[1] << 1];
                    if ( objects[15] < 0 ) {
                        objects[15] += steerSteps[(objects[1] << 1) + 1];
                    }
                    if ( objects[15] > 0x7000 ) {
                        objects[15] = 0x7000;
                    }
                } else {
                    if ( objects[15] > 0 ) {
                        objects[15] -= steerSteps[objects[1] << 1];
                        if ( objects[15] < 0 ) {
                            objects[15] = 0;
                        }
                    } else if ( objects[15] < 0 ) {
                        objects[15] += steerSteps[objects[1] << 1];
                        if ( objects[15] > 0 ) {
                            objects[15] = 0;
                        }
                    }
                }
            }
        } else {
            // Bit 17 latches so the finish is recorded once. Each finisher appends two ints and
            // advances resultsLength by 2, so results needs two slots per car.
            if ( (objects[baseOffset + 18] & (1 << 17)) == 0 && objects[baseOffset + 6] / trackLength >= 4 ) {
                objects[baseOffset + 18] |= 1 << 17;
                results[resultsLength++] = objects[baseOffset + 0];
                results[resultsLength++] = elapsedTicks;
                if ( carIndex == 0 ) {
                    playerFinishTick = elapsedTicks;
                }
            }

            if ( (objects[baseOffset + 18] & ((1 << 7) | (1 << 6) | (1 << 5) | (1 << 1))) == 0 ) {
                objects[baseOffset + 18] |= 1 << 10;

                if ( (objects[baseOffset + 18] & (1 << 15)) != 0 ) {
                    if ( (objects[baseOffset + 18] & (1 << 16)) == 0 && objects[baseOffset + 12] <= 0 ) {
                        int gap = objects[6] % trackLength - objects[baseOffset + 6] % trackLength;
                        if ( gap < -29184 ) {
                            gap += trackLength;
                        } else if ( gap > 29184 ) {
                            gap -= trackLength;
                        }
                        if ( gap > 0 && Math.abs(objects[baseOffset + 3] - objects[3]) < 22272 ) {
                            if ( objects[baseOffset + 3] < objects[3] && objects[3] - 14848 - 7424 > -((trackWidth << 7) - 5120) ) {
                                objects[baseOffset + 3] = objects[3] - 14848 - 7424;
                            } else {
                                objects[baseOffset + 3] = objects[3] + 14848 + 7424;
                            }
                        }
                    }
                    // Lane costs for lanes -6..6: cars and obstacles ahead raise or lower them.
                    int[] laneCosts = new int[6 + 6 + 1];

                    laneCosts[12] = 20;
                    laneCosts[11] = 20;
                    laneCosts[10] = 20;

                    laneCosts[2] = 20;
                    laneCosts[1] = 20;
                    laneCosts[0] = 20;
                    for ( int i = 0, index = 0; i < 12; i++, index += 23 ) {
                        if ( i == carIndex ) {
                            continue;
                        }
                        if ( (objects[index + 18] & (1 << 15)) != 0 ) {
                            int ticksToReach = 0;
                            int gap = objects[index + 6] % trackLength - objects[baseOffset + 6] % trackLength;
                            if ( gap < -29184 ) {
                                gap = gap + trackLength;
                            } else if ( gap > 29184 ) {
                                gap = gap - trackLength;
                            }                            
                            if ( gap > 0 ) {
                                if ( objects[baseOffset + 9] + (1 << 8) > objects[index + 9] ) {
                                    // ticksToReach is the number of ticks to close the gap at (own speed
                                    // + 256 - other speed). Only cars reached within 20 ticks add
                                    // cost, and nearer ones add more. For example, a gap of 2560
                                    // closing at 256 gives 10 ticks and adds 10.
                                    ticksToReach = gap / (objects[baseOffset + 9] + (1 << 8) - objects[index + 9]);
                                    if ( objects[baseOffset + 12] > ticksToReach ) {
                                        ticksToReach = 0;
                                    }
                                }
                            } else if ( objects[index + 0] == 0x32 && objects[baseOffset + 9] < objects[index + 9] ) {
                                ticksToReach = -gap / (objects[index + 9] - objects[baseOffset + 9]);
                            }
                            if ( ticksToReach != 0 && ticksToReach < 20 ) {
                                for ( int k = ((objects[index + 3] - 14848) >> 8) / 20; k < ((objects[index + 3] + 14848 + 5120) >> 8) / 20; k++ ) {
                                    if ( (k + 6 >= 0) && (k + 6 < laneCosts.length) ) {
                                        laneCosts[k + 6] += (20 - ticksToReach);
                                    }
                                }
                            }
                        }
                    }
                    for ( int i = 0; i < activeEventCount; i++ ) {
                        int ticksToReach = 0;
                        int eventType = (trackEvents[activeEvents[i] + 1] >> 16) & 0xff;
                        int maxSpan = 96;
                        if ( eventType == 0x69 ) {
                            maxSpan = 17;
                        }
                        int gap = trackEvents[activeEvents[i]] % trackLength - objects[baseOffset + 6] % trackLength;
                        if ( gap < -((maxSpan + 16 + 2) << 8) ) {
                            gap = gap + trackLength;
                        } else if ( gap > ((maxSpan + 16 + 2) << 8) ) {
                            gap = gap - trackLength;
                        }                            
                        // Events ahead lower lane costs, so the AI steers toward them. 0x65 counts
                        // only for a car holding no item.
                        if ( gap > 0 && (eventType == 0x65 && objects[baseOffset + 19] == 0 || eventType == 0x66 || eventType == 0x68 || eventType == 0x69 || eventType == 0x6a) ) {
                            if ( objects[baseOffset + 8] == 0 && eventType == 0x69 ) {
                                objects[baseOffset + 8] = 2688 * 2;
                            }
                            ticksToReach = gap / (objects[baseOffset + 9] + 1);
                            if ( ticksToReach != 0 && ticksToReach < 20 ) {
                                int eventX = ((trackEvents[activeEvents[i] + 1] >> 24) << 8);

                                for ( int k = ((eventX - 7424 + 2560) >> 8) / 20; k < ((eventX + 7424) >> 8) / 20; k++ ) {
                                    if ( k + 6 >= 0 && (k + 6 < laneCosts.length) ) {
                                        laneCosts[6 + k] -= (20 - ticksToReach);
                                    }
                                }
                            }
                        }
                    }

                    int lane, steerTarget, leftLane, rightLane, rightCost, leftCost;
                    leftLane = 0;
                    rightLane = 0;

                    rightCost = 99999;
                    lane = ((objects[baseOffset + 3] + 2560) >> 8) / 20;
                    // The upward search stops at lane 5, while the downward search reaches -6.
                    // Strict < keeps the nearest lane on equal costs, and a tie between the two
                    // sides picks leftLane.
                    for ( int i = lane; i < 6; i++ ) {
                        if ( (i + 6 >= 0) && laneCosts[6 + i] < rightCost ) {
                            rightCost = laneCosts[6 + i];
                            rightLane = i;
                        }
                    }
                    leftCost = 99999;
                    for ( int i = lane; i >= -6; i-- ) {
                        if ( (i + 6 < laneCosts.length) && laneCosts[6 + i] < leftCost ) {
                            leftCost = laneCosts[6 + i];
                            leftLane = i;
                        }
                    }
                    
                    int targetLane = rightCost < leftCost ? rightLane : leftLane;

                    if ( ((objects[baseOffset + 3] + 2560) >> 8) / 20 > targetLane ) {
                        steerTarget = (((objects[baseOffset + 3] + 2560) >> 8) / 20 - targetLane) << 14;
                        if ( objects[baseOffset + 15] > -steerTarget ) {
                            objects[baseOffset + 15] -= steerSteps[objects[baseOffset + 1] << 1];
                        } else {
                            objects[baseOffset + 15] += steerSteps[(objects[baseOffset + 1] << 1) + 1];
                        }
                    } else if ( ((objects[baseOffset + 3] + 2560) >> 8) / 20 < targetLane ) {
                        steerTarget = (targetLane - ((objects[baseOffset + 3] + 2560) >> 8) / 20) << 14;
                        if ( objects[baseOffset + 15] < steerTarget ) {
                            objects[baseOffset + 15] += steerSteps[objects[baseOffset + 1] << 1];
                        } else {
                            objects[baseOffset + 15] -= steerSteps[(objects[baseOffset + 1] << 1) + 1];
                        }
                    } else {
                        if ( objects[baseOffset + 15] > 0 ) {
                            objects[baseOffset + 15] -= steerSteps[objects[baseOffset + 1] << 1];
                            if ( objects[baseOffset + 15] < 0 ) {
                                objects[baseOffset + 15] = 0;
                            }
                        } else if ( objects[baseOffset + 15] < 0 ) {
                            objects[baseOffset + 15] += steerSteps[objects[baseOffset + 1] << 1];
                            if ( objects[baseOffset + 15] > 0 ) {
                                objects[baseOffset + 15] = 0;
                            }
                        }
                    }
                } else {
                    // Without bit 15 the car does not steer and is held within trackWidth<<7 - 14848
                    // of the centre.
                    objects[baseOffset + 15] = 0;
                    objects[baseOffset + 16] = 0;
                    if ( objects[baseOffset + 3] > (trackWidth << 7) - 14848 ) {
                        objects[baseOffset + 3] = (trackWidth << 7) - 14848;
                    } else if ( objects[baseOffset + 3] < -(trackWidth << 7) + 14848 ) {
                        objects[baseOffset + 3] = -(trackWidth << 7) + 14848;
                    }
                    for ( int car = 4, index = 92; car < 12; car++, index += 23 ) {
                        if ( objects[index + 6] != -1 ) {
                            int gap = objects[index + 6] % trackLength - objects[baseOffset + 6] % trackLength;
                            if ( gap < -29184 ) {
                                gap += trackLength;
                            } else if ( gap > 29184 ) {
                                gap -= trackLength;
                            }
                            if ( gap > 0 && gap < 3072 ) {
                                if ( objects[index + 0] == 51 && (objects[index + 6] > objects[baseOffset + 6]
                                        && randomTable[raceRandom.nextInt() & 0x7f] == 0
                                        || objects[index + 6] < objects[baseOffset + 6] && randomTable[raceRandom.nextInt() & 0x7f] == 3) ) {
                                    objects[index + 6] = -1;
                                    hitKart(carIndex);
                                }
                            } else if ( gap < 0 && gap > -3072 && objects[index + 0] == 50 && (objects[index + 6] > objects[baseOffset + 6]
                                    && randomTable[raceRandom.nextInt() & 0x7f] == 0
                                    || objects[index + 6] < objects[baseOffset + 6] && randomTable[raceRandom.nextInt() & 0x7f] == 3) ) {
                                objects[index + 6] = -1;
                                hitKart(carIndex);
                            }
                        }
                    }
                    // segments holds one entry per 65536 position units. (pos & 0xff00) < speed
                    // is true only on the tick the car crossed the segment start. Bits 4-7 of the
                    // entry apply there. The second test catches the crossing at the halfway
                    // point, 32768, where bits 12-15 apply.
                    int segment = objects[baseOffset + 6] % trackLength >> 16;
                    if ( (objects[baseOffset + 6] & 0xff00) < objects[baseOffset + 9] ) {
                        int segmentKind = segments[segment] & 0xf0;
                        if ( segmentKind == 32 && randomTable[raceRandom.nextInt() & 0x7f] == 3 ) {
                            objects[baseOffset + 19] = itemTable[objects[baseOffset + 22]][randomTable[raceRandom.nextInt() & 0x7f]];
                            objects[baseOffset + 13] = 0;
                        } else if ( segmentKind != 48 && segmentKind != 80 ) {
                            if ( (segments[segment] & 0xf0) == 96 || (segments[segment] & 0xf0) != 112 ) {
                            }
                        } else {
                            int boost = segmentKind == 48 ? 4096 : 16384;
                            if ( objects[baseOffset + 6] < objects[6] ) {
                                objects[baseOffset + 11] = 10;
                                objects[baseOffset + 18] |= boost;
                            }
                        }
                    } else if ( ((objects[baseOffset + 6] - 32768) & 0xff00) < objects[baseOffset + 9] ) {
                        int segmentKind = segments[segment] & 0xf000;
                        if ( segmentKind == 8192 && randomTable[raceRandom.nextInt() & 0x7f] == 3 ) {
                            objects[baseOffset + 19] = itemTable[objects[baseOffset + 22]][randomTable[raceRandom.nextInt() & 0x7f]];
                            objects[baseOffset + 13] = 0;
                        } else if ( segmentKind != 12288 && segmentKind != 20480 ) {
                            if ( (segments[segment] & 0xf0) == 24576 || (segments[segment] & 0xf0) == 28672 ) {
                            }
                        } else {
                            int boost = segmentKind == 12288 ? 4096 : 16384;
                            if ( objects[baseOffset + 6] < objects[6] ) {
                                objects[baseOffset + 11] = 10;
                                objects[baseOffset + 18] |= boost;
                            }
                        }
                    }
                }

                if ( objects[baseOffset + 19] == 1 ) {
                    if ( objects[baseOffset + 13] > 20 && objects[baseOffset + 22] != 0 || objects[baseOffset + 13] > 50 ) {
                        fireProjectile(findFreeSlot(), baseOffset);
                    }
                } else if ( objects[baseOffset + 19] == 2 ) {
                    if ( objects[baseOffset + 13] > 20 && randomTable[raceRandom.nextInt() & 0x7f] == 3 || objects[baseOffset + 13] > 50 ) {
                        dropObstacle(findFreeSlot(), baseOffset);
                    }
                } else if ( objects[baseOffset + 19] == 3 ) {
                    objects[baseOffset + 19] = 0;
                } else if ( objects[baseOffset + 19] == 4
                        && (objects[baseOffset + 13] > 10 && randomTable[raceRandom.nextInt() & 0x7f] == 0 || objects[baseOffset + 13] > 50) ) {
                    objects[baseOffset + 19] = 0;
                    objects[baseOffset + 12] = 30;
                }
            }
        }
        if ( (objects[baseOffset + 18] & (1 << 6)) != 0 ) {
            objects[baseOffset + 10] >>= 1;
            if ( objects[baseOffset + 8] == 0 && objects[baseOffset + 4] == 0 ) {
                objects[baseOffset + 10] = 0;
                objects[baseOffset + 18] &= ~((1 << 7) | (1 << 6) | (1 << 4));
            }
        }
        if ( (objects[baseOffset + 18] & (1 << 14)) != 0 ) {
            if ( objects[baseOffset + 8] >= 0 ) {
                objects[baseOffset + 8] = 1536;
            }
        }
        if ( (objects[baseOffset + 18] & (1 << 1)) != 0 ) {
            fallTimers[carIndex] >>= 1;
            if ( fallTimers[carIndex] == 0 ) {
                objects[baseOffset + 18] &= ~((1 << 7) | (1 << 1));
                if ( carIndex == 0 ) {
                    objects[6] += 6656;
                    objects[5] = (objects[6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
                }
            }
        }
        if ( objects[baseOffset + 12] != 0 ) {
            objects[baseOffset + 12]--;
        }

        objects[baseOffset + 8] -= 1536;
        objects[baseOffset + 4] += objects[baseOffset + 8];
        if ( objects[baseOffset + 8] <= 0 ) {
            objects[baseOffset + 18] |= 1 << 2;
        }
        if ( objects[baseOffset + 4] < 0 ) {
            objects[baseOffset + 4] = 0;
            objects[baseOffset + 8] = -(objects[baseOffset + 8] * 150) >> 8;
            if ( objects[baseOffset + 8] < (1 << 8) * 6 ) {
                objects[baseOffset + 8] = 0;
            }
        }

        // speedTable holds rows of 10 per class, with the acceleration at [base] and the cap at [base
        // + 1]. A car without bit 15 uses row 40 + 10*(+22).
        int speedRow = objects[baseOffset + 1] * 10;
        if ( (objects[baseOffset + 18] & ((1 << 15))) == 0 ) {
            speedRow = 40 + objects[baseOffset + 22] * 10;
        }
        int increaseSpeed = 0;
        if ( (objects[baseOffset + 18] & (1 << 9)) != 0 ) {
            increaseSpeed = -(1024) / ((objects[baseOffset + 10] >> 8) + 1);
        } else if ( (objects[baseOffset + 18] & (1 << 10)) != 0 ) {
            if ( (objects[baseOffset + 18] & (1 << 12)) != 0 ) {
                speedRow += 2;
            } else if ( (objects[baseOffset + 18] & (1 << 14)) != 0 ) {
                speedRow += 4;
            }
            increaseSpeed = speedTable[speedRow] / ((objects[baseOffset + 10] >> 8) + 1);
        }

        int scale = 1 << 8;
        if ( carIndex != 0 ) {
            if ( objects[baseOffset + 6] - objects[6] > 24576 ) {
                scale = aheadScale;
            } else if ( objects[baseOffset + 6] - objects[6] < -0x1300 ) {
                scale = behindScale;
            } 
        }
        int maxSpeed = speedTable[speedRow + 1] * scale >> 8;
        if ( (objects[baseOffset + 10] + increaseSpeed) > maxSpeed ) {
            if ( carIndex != 0 ) {
                increaseSpeed = -(1 << 5) * 4;
            } else {
                increaseSpeed = -(1 << 5) * 3;
            }
        }

        objects[baseOffset + 14] = increaseSpeed;
        objects[baseOffset + 10] += increaseSpeed;
        if ( objects[baseOffset + 10] < 0 )
        {
            objects[baseOffset + 10] = 0;
            objects[baseOffset + 14] = 0;
            objects[baseOffset + 18] &= ~(1 << 10);
        } else if ( objects[baseOffset + 10] > (1 << 8) * 12 )
        {
            objects[baseOffset + 10] = (1 << 8) * 12;
        }

        if ( objects[baseOffset + 11] != 0 ) {
            objects[baseOffset + 11]--;
        } else if ( (objects[baseOffset + 18] & ((1 << 14) | (1 << 12))) != 0 ) {
            objects[baseOffset + 18] &= ~((1 << 14) | (1 << 12));
        }

        objects[baseOffset + 16] -= objects[baseOffset + 16] - objects[baseOffset + 15];

        objects[baseOffset + 7] = (objects[baseOffset + 10] * sine((objects[baseOffset + 16] >> 8) & 0x01ff)) >> 16;
        objects[baseOffset + 9] = (objects[baseOffset + 10] * cosine((objects[baseOffset + 16] >> 8) & 0x01ff)) >> 16;
        int curvePush = (segmentCurves[(objects[baseOffset + 5] >> 16) % segmentCurves.length] * objects[baseOffset + 9]) / 16;
        objects[baseOffset + 3] -= curvePush;
        objects[baseOffset + 3] += objects[baseOffset + 7] << 2;

        objects[baseOffset + 6] += objects[baseOffset + 9];

        // +6 keeps growing across laps (lap = +6 / trackLength), while +5 stays in [0,
        // segmentCurves.length << 16).
        objects[baseOffset + 5] = (objects[baseOffset + 6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);

        // The hard wall is at ±(trackWidth<<7 + 9472), where outward sideways motion is zeroed.
        if ( objects[baseOffset + 3] > ((trackWidth << 7) + 9472) )
        {
            objects[baseOffset + 3] = ((trackWidth << 7) + 9472);
            if ( objects[baseOffset + 7] > 0 ) {
                objects[baseOffset + 7] = 0;
            }
        } else if ( objects[baseOffset + 3] < -((trackWidth << 7) + 9472) ) {
            objects[baseOffset + 3] = -((trackWidth << 7) + 9472);
            if ( objects[baseOffset + 7] < 0 ) {
                objects[baseOffset + 7] = 0;
            }
        }
        // Past trackWidth<<7 - 5120 while +4 is 0, the car sets bit 0 and loses speed/6.
        if ( Math.abs( objects[baseOffset + 3] ) > ((trackWidth << 7) - 5120) && objects[baseOffset + 4] == 0 ) {
            objects[baseOffset + 18] |= 1;
            if ( objects[baseOffset + 10] > 896 ) {
                objects[baseOffset + 10] -= (512 * objects[baseOffset + 10] / 3072);
            }
        }

        if ( (objects[baseOffset + 18] & ((1 << 15) | (1 << 6) | (1 << 5) | (1 << 1))) == 1 << 15 ) {
            int rearTrackPos = (objects[baseOffset + 6] - 768 + trackLength) % trackLength;
            int frontTrackPos = (objects[baseOffset + 6] + 768) % trackLength;
            for ( int i = 0; i < visibleObjectCount; i++ ) {
                if ( carIndex <= visibleObjects[i] ) {
                    continue;
                }
                if ( (objects[visibleObjects[i] * 23 + 18] & ((1 << 15) | (1 << 6) | (1 << 5) | (1 << 1))) != 1 << 15 ) {
                    continue;
                }
                int otherFront = (objects[visibleObjects[i] * 23 + 6] + 768) % trackLength;
                int otherRear = (objects[visibleObjects[i] * 23 + 6] - 768 + trackLength) % trackLength;
                if ( (otherRear < otherFront && rearTrackPos < frontTrackPos && frontTrackPos > otherRear && rearTrackPos < otherFront) || (otherRear > otherFront && rearTrackPos < frontTrackPos && frontTrackPos > otherRear && rearTrackPos > otherFront) || (otherRear > otherFront && rearTrackPos > frontTrackPos && frontTrackPos < otherRear && rearTrackPos > otherFront) || (otherRear < otherFront && rearTrackPos > frontTrackPos && frontTrackPos > otherRear && rearTrackPos > otherFront) ) {
                    if ( objects[baseOffset + 3] - 7424 >= objects[visibleObjects[i] * 23 + 3] + 7424 || objects[baseOffset + 3] + 7424 <= objects[visibleObjects[i] * 23 + 3] - 7424 ) {
                        continue;
                    }
                    // If either car has +12 running, neither is pushed and both are passed to
                    // hitKart instead.
                    if ( objects[baseOffset + 12] == 0 && objects[visibleObjects[i] * 23 + 12] == 0 ) {
                        int sideClosing;
                        if ( objects[baseOffset + 3] < objects[visibleObjects[i] * 23 + 3] ) {
                            sideClosing = objects[baseOffset + 7] - objects[visibleObjects[i] * 23 + 7];
                        } else {
                            sideClosing = -objects[baseOffset + 7] + objects[visibleObjects[i] * 23 + 7];
                        }
                        int speedDiff;
                        if ( objects[baseOffset + 9] < objects[visibleObjects[i] * 23 + 9] ) {
                            speedDiff = objects[visibleObjects[i] * 23 + 9] - objects[baseOffset + 9];
                        } else {
                            speedDiff = objects[baseOffset + 9] - objects[visibleObjects[i] * 23 + 9];
                        }  
                        if ( sideClosing > speedDiff ) {
                            int gap = objects[baseOffset + 3] - objects[visibleObjects[i] * 23 + 3];
                            if ( gap < 0 ) {
                                gap = -gap;
                            }
                            int push = 58 * 256 - gap >> 1;
                            if ( objects[baseOffset + 3] < objects[visibleObjects[i] * 23 + 3] ) {
                                objects[baseOffset + 3] -= push;
                                objects[visibleObjects[i] * 23 + 3] += push;
                                if ( Math.abs( objects[baseOffset + 7] ) < Math.abs( objects[visibleObjects[i] * 23 + 7] ) ) {
                                    if ( carIndex != 0 ) {
                                        objects[baseOffset + 15] = (-sideClosing) << 4;
                                    } else {
                                        objects[baseOffset + 15] = -0x1000;
                                    }
                                    if ( visibleObjects[i] != 0 ) {
                                        objects[visibleObjects[i] * 23 + 15] = (sideClosing << 3);
                                    } else {
                                        objects[visibleObjects[i] * 23 + 15] = 0x1000;
                                    }
                                } else {
                                    if ( carIndex != 0 ) {
                                        objects[baseOffset + 15] = (-sideClosing) << 3;
                                    } else {
                                        objects[baseOffset + 15] = -0x1000;
                                    }
                                    if ( visibleObjects[i] != 0 ) {
                                        objects[visibleObjects[i] * 23 + 15] = (sideClosing << 4);
                                    } else {
                                        objects[visibleObjects[i] * 23 + 15] = 0x1000;
                                    }
                                }
                            } else {
                                objects[baseOffset + 3] += push;
                                objects[visibleObjects[i] * 23 + 3] -= push;
                                if ( Math.abs( objects[baseOffset + 7] ) < Math.abs( objects[visibleObjects[i] * 23 + 7] ) ) {
                                    if ( carIndex != 0 ) {
                                        objects[baseOffset + 15] = sideClosing << 4;
                                    } else {
                                        objects[baseOffset + 15] = sideClosing << 2;
                                    }

                                    if ( visibleObjects[i] != 0 ) {
                                        objects[visibleObjects[i] * 23 + 15] = (-sideClosing << 3);
                                    } else {
                                        objects[visibleObjects[i] * 23 + 15] = (-sideClosing << 1);
                                    }
                                } else {
                                    if ( carIndex != 0 ) {
                                        objects[baseOffset + 15] = sideClosing << 3;
                                    } else {
                                        objects[baseOffset + 15] = sideClosing << 1;
                                    }
                                    if ( visibleObjects[i] != 0 ) {
                                        objects[visibleObjects[i] * 23 + 15] = (-sideClosing << 4);
                                    } else {
                                        objects[visibleObjects[i] * 23 + 15] = (-sideClosing << 2);
                                    }
                                }
                            }   
                        } else {          

                            int gap = objects[baseOffset + 6] % trackLength - objects[visibleObjects[i] * 23 + 6] % trackLength;
                            if ( gap < 0 ) {
                                gap = -gap;
                            }
                            if ( gap > 24 * 64 )
                            {
                                gap = trackLength - gap;
                            }
                            int push = 24 * 64 - gap >> 1;

                            if ( objects[baseOffset + 9] > objects[visibleObjects[i] * 23 + 9] ) {
                                objects[baseOffset + 6] -= push;
                                objects[visibleObjects[i] * 23 + 6] += push;

                            } else {

                                objects[baseOffset + 6] += push;
                                objects[visibleObjects[i] * 23 + 6] -= push;
                            }

                            objects[visibleObjects[i] * 23 + 5] = (objects[visibleObjects[i] * 23 + 6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
                            objects[baseOffset + 5] = (objects[baseOffset + 6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);

                            int tmpSpeed = objects[baseOffset + 10];
                            objects[baseOffset + 10] = objects[visibleObjects[i] * 23 + 10];
                            objects[visibleObjects[i] * 23 + 10] = tmpSpeed;
                        }
                    } else {

                        hitKart(carIndex);
                        hitKart(visibleObjects[i]);
                    }
                }
            }
        }

        // Key bit 5 releases the held item. Values 1 and above 4 spawn and count down, so 7 gives
        // three spawns (7, 6, 5) and 1 gives one. 2 calls dropObstacle, 3 calls hitRivals,
        // and 4 sets +12 to 40.
        if ( carIndex == 0 && objects[6] / trackLength < 4 && (objects[18] & (1 << 7)) == 0 && (objects[18] & (1 << 17)) == 0 && (keysPressed & (1 << 5)) != 0 && objects[19] != 0 && rouletteTicks == 0 ) {
            if ( objects[19] == 1 || objects[19] > 4 )
            {
                int heldItem = objects[19];
                fireProjectile(findFreeSlot(), 0);
                objects[19] = heldItem - 1;
                if ( objects[19] <= 4 ) {
                    objects[19] = 0;
                }
                return;
            }
            if ( objects[19] == 2 )
            {
                dropObstacle(findFreeSlot(), 0);
            } else if ( objects[19] == 3 )
            {
                hitRivals(0);
            } else {
                objects[12] = 40;
            }
            objects[19] = 0;
        }
    }


    public void drawKart(int slot) {
        // Each object uses 23 ints of objects. Slot 0 is the player.
        int slotBase = slot * 23;
        if ((objects[slotBase + 18] & 2) == 0) {
            if ((objects[slotBase + 18] & 0x60) == 0 || (frameCount & 1) == 0) {
                int bodyShift = 0;
                int frontShift = 0;
                if ((objects[slotBase + 18] & 0x4000) != 0) {
                    frontShift = 256;
                    bodyShift = -256;
                }
                if (projectPoint(objects[slotBase + 3] + (objects[slotBase + 15] >> 3), objects[slotBase + 4], objects[slotBase + 5] + frontShift)) {
                    int frontX = projectedX;
                    int frontY = projectedY;
                    // Adding the bank span before % keeps the position non-negative when bodyShift is
                    // -256.
                    projectPoint(objects[slotBase + 3], objects[slotBase + 4], (objects[slotBase + 5] + bodyShift + (segmentCurves.length << 16)) % (segmentCurves.length << 16));
                    int curX = projectedX;
                    int curY = projectedY;
                    int groundY = projectedGroundY;
                    if (frontX > curX + 6)
                        frontX = curX + 6;
                    else if (frontX < curX - 6)
                        frontX = curX - 6;
                    int sizeStep = (55188 - projectedScale) / 5728;
                    if (sizeStep < 0)
                        sizeStep = 0;
                    else if (sizeStep >= 8)
                        sizeStep = 7;
                    int kartFarOffset, driverFarOffset;
                    if (sizeStep > 0) {
                        kartFarOffset = ((sizeStep - 1) << 3) + 65536;
                        driverFarOffset = (sizeStep - 1) * 7 + 65536;
                    } else {
                        kartFarOffset = driverFarOffset = 0;
                    }
                    int kartCell = objects[slotBase + 1] * 131072;
                    int driverCell = 524291 + objects[slotBase + 0] * 131072;
                    if (getCellWidth(1507328 + sizeStep) > 1)
                        drawCell(curX, groundY, 1507328 + sizeStep, screenGraphics2, screenGraphics);
                    int accelTilt = objects[slotBase + 14] >> 6;
                    int noseTilt = accelTilt;
                    if (noseTilt < -1)
                        noseTilt = -1;
                    int bodyTilt = accelTilt;
                    if (bodyTilt > 2)
                        bodyTilt = 2;
                    else if (bodyTilt < -2)
                        bodyTilt = -2;
                    int noseLift = noseTilt * projectedScale >> 16;
                    int bodyDip = bodyTilt * projectedScale >> 16;
                    if (sizeStep <= 4) {
                        drawCell(frontX, frontY - noseLift, kartCell + 3 + kartFarOffset, screenGraphics2, screenGraphics);
                        drawCell(frontX, frontY - noseLift, kartCell + 3 + 4 + kartFarOffset, screenGraphics2, screenGraphics);
                        int lean = objects[slotBase + 7] >> 9;
                        if (lean < -3)
                            lean = -3;
                        else if (lean > 3)
                            lean = 3;
                        driverCell -= lean;
                    }
                    int driverShake = objects[slotBase + 10] >> 9;
                    int unusedJitter = 0, driverJitter;
                    if (driverShake > 3) {
                        int magnitude = 1;
                        driverJitter = -magnitude * (raceRandom.nextInt() % 2);
                        unusedJitter = -magnitude * (raceRandom.nextInt() % 2);
                    } else {
                        if (driverShake > 1)
                            driverShake = 1;
                        driverJitter = -driverShake * (raceRandom.nextInt() & 1);
                        unusedJitter = -driverShake * (raceRandom.nextInt() & 1);
                    }
                    drawCell(curX, curY + (driverJitter * projectedScale >> 16) + bodyDip, driverCell + driverFarOffset, screenGraphics2, screenGraphics);
                    int kartJitterA = 0, kartJitterB = 0;
                    int kartShake = objects[slotBase + 10] >> 9;
                    if (kartShake > 3) {
                        int magnitude = 1;
                        kartJitterA -= magnitude * (raceRandom.nextInt() % 2);
                        kartJitterB -= magnitude * (raceRandom.nextInt() % 2);
                    } else {
                        if (kartShake > 1)
                            kartShake = 1;
                        kartJitterA -= kartShake * (raceRandom.nextInt() & 1);
                        kartJitterB -= kartShake * (raceRandom.nextInt() & 1);
                    }
                    int frameMask = objects[slotBase + 10] >> 7;
                    if (frameMask > 3)
                        frameMask = 3;
                    if (frameMask != 0)
                        frameMask = 1 << (3 - frameMask);
                    kartJitterA = kartJitterA * projectedScale >> 16;
                    kartJitterB = kartJitterB * projectedScale >> 16;
                    if ((frameCount & frameMask) == frameMask) {
                        drawCell(curX, curY + kartJitterA, kartCell + kartFarOffset, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + kartJitterB, kartCell + 2 + 4 + kartFarOffset, screenGraphics2, screenGraphics);
                    } else {
                        drawCell(curX, curY + kartJitterA, kartCell + 2 + kartFarOffset, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + kartJitterB, kartCell + 4 + kartFarOffset, screenGraphics2, screenGraphics);
                    }
                    drawCell(curX, curY + bodyDip, kartCell + 1 + kartFarOffset, screenGraphics2, screenGraphics);
                    drawCell(curX, curY + bodyDip, kartCell + 1 + 4 + kartFarOffset, screenGraphics2, screenGraphics);
                    // objects[10] is field 10 of the player, slot 0.
                    if ((objects[slotBase + 18] & 0x5000) != 0 && slot == 0 && objects[10] >= 1536 && (elapsedTicks & 3) != 1)
                        drawStars(curX);
                    if (objects[slotBase + 12] != 0 && (objects[slotBase + 12] > 8 || (frameCount & 1) == 0)) {
                        int sparkle = 1572976 + elapsedTicks % 3 * 16 * 3;
                        int divider = sparkle == 1573072 ? 2 : 3;
                        drawCell(curX, curY + bodyDip, sparkle + sizeStep * divider, screenGraphics2, screenGraphics);
                        drawCell(curX, curY + bodyDip, sparkle + 1 + sizeStep * divider, screenGraphics2, screenGraphics);
                        if (divider == 3)
                            drawCell(curX, curY + bodyDip, sparkle + 2 + sizeStep * divider, screenGraphics2, screenGraphics);
                    }
                    if ((objects[slotBase + 18] & 0x60) != 0 && (objects[slotBase + 18] & 0x10) != 0) {
                        if ((frameCount & 1) == 0)
                            drawCell(curX, curY + bodyDip, 1573104 + sizeStep, screenGraphics2, screenGraphics);
                    }
                }
            }
        } else if (slot == 0) {
            projectPoint(objects[slotBase + 3], objects[slotBase + 4], (explosionPos + (segmentCurves.length << 16)) % (segmentCurves.length << 16));
            int explosionX = projectedX;
            int explosionY = projectedY;
            if (explosionY > 176)
                explosionY = 176;
            // explosionFrame holds the frame of the explosion. It advances on each draw and stops after
            // four frames.
            if (explosionFrame < 4)
                drawCell(explosionX, explosionY, 1573120 + explosionFrame++, screenGraphics2, screenGraphics);
        }
    }

    // Projects a track point to the screen; false when it lies beyond the view distance.
    public boolean projectPoint(int r, int obj, int screenY) {
        r = r * 192 >> 8;
        obj = obj * 192 >> 8;
        int segment = (screenY >> 16) % segmentCurves.length;
        screenY = (screenY >> 8) - (cameraSpanPos >> 8);
        if (screenY <= -16)
            screenY += segmentCurves.length << 8;
        if (screenY >= 96)
            return false;
        projectedGroundY = 177 - screenY * 74 / (screenY + 16);
        projectedY = 176 - screenY * (74 - (obj >> 8)) / (screenY + 16) - (obj >> 8);
        int curve;
        if (screenY < curveStart) {
            curve = ((screenY + 1) * (screenY * segmentCurves[segment]) >> 1);
        } else {
            // Beyond curveStart, the bend continues from curveBase with slope curveSlope, plus
            // its own quadratic term.
            curve = (((screenY + 1 - curveStart) * ((screenY - curveStart) * segmentCurves[segment]) >> 1) + curveBase) + (curveSlope * (screenY - curveStart));
        }
        projectedX = (66 + ((curve >> 10) - (cameraSide >> 8))) + ((r * 16 >> 8) / (screenY + 16));
        projectedScale = 1048576 / (screenY + 16);
        return true;
    }

    public void startLevel(int level, int character, int kart, int world) {
        trackLoadProgress = 0;
        racePhase = 0;
        loadTask.start(level, character, kart, world);
    }

    public int loadTrack(int level, int character, int kart, int world) {
        raceKeyMap = new int[35];
        behindScaleTable = new int[9];
        aheadScaleTable = new int[9];
        InputStream stream = openResource("D2");
        skipBytes(stream, 6577);
        readInts(stream, raceKeyMap, 0, 35);
        readInts(stream, behindScaleTable, 0, 9);
        readInts(stream, aheadScaleTable, 0, 9);
        closeStream(stream);
        // Turns a percentage into a 1/256 factor. For example, a value of 20 gives 120 * 256 / 100
        // = 307.
        aheadScale = (100 + aheadScaleTable[level]) * 256 / 100;
        behindScale = (100 + behindScaleTable[level]) * 256 / 100;
        resultsLength = 0;
        elapsedTicks = -16;
        playerFinishTick = -16;
        rowDistance = new int[177];
        rowLeft = new int[177];
        rowWidth = new int[177];
        randomTable = new byte[128];
        for (int i3 = 0; i3 < 38; i3++) {
            int i2 = raceRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = raceRandom.nextInt() & 0x7f;
            randomTable[i2] = 1;
        }
        for (int i3 = 0; i3 < 32; i3++) {
            int i2 = raceRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = raceRandom.nextInt() & 0x7f;
            randomTable[i2] = 2;
        }

        for (int i3 = 0; i3 < 19; i3++) {
            int i2 = raceRandom.nextInt() & 0x7f;
            while (randomTable[i2] != 0)
                i2 = raceRandom.nextInt() & 0x7f;
            randomTable[i2] = 3;
        }
        itemTable = new byte[4][];
        InputStream behaviorStream = openResource("D2");
        skipBytes(behaviorStream, 6789);
        for (int i2 = 0; i2 < 4; i2++) {
            itemTable[i2] = new byte[4];
            readBytes(behaviorStream, itemTable[i2], 0, 4);
        }
        closeStream(behaviorStream);
        sineTable = new byte[256];
        // There are two segment banks. Positions everywhere are taken modulo segmentCurves.length <<
        // 16, so objects and the camera wrap within two segments.
        segmentCurves = new byte[2];
        scenerySection = -1;
        sceneryPositions = new int[24];
        sceneryOffsets = new int[24];
        sceneryKinds = new int[24];
        eventStartTicks = new int[4];
        eventFlags = new int[4];
        trackEvents = new int[8];
        visibleObjects = new int[12];
        activeEvents = new int[4];
        stars = new int[70];
        raceLevel = level;
        segments = new int[80];
        InputStream trackStream = openResource("D3");
        // Skip the records of the tracks before this one.
        for (int i2 = 0; i2 < level; i2++) {
            readUnsignedByte(trackStream);
            int l = 0;
            while (l != 0xff) {
                l = readUnsignedByte(trackStream);
                if (l != 0xff)
                    skipBytes(trackStream, 8);
            }
        }
        // The seed is fixed per level, so the same track always gets the same curves and
        // objects.
        random.setSeed((level << 7) + 151293);
        int i2 = 0;
        while (i2 < segments.length)
            segments[i2++] = random.nextInt() % 5 << 24;
        trackLength = 0;
        trackWidth = readUnsignedByte(trackStream) << 1;
        roadWidth = trackWidth * 192 >> 8;
        int groupLength;
        do {
            groupLength = readUnsignedByte(trackStream);
            if (groupLength != 255) {
                groupLength <<= 1;
                int curveCount = readUnsignedByte(trackStream);
                int curveFreq = readUnsignedByte(trackStream);
                for (int i4 = 0; i4 < curveCount; i4++) {
                    // curveFreq must be at least 3, or this divides by zero. The result lies
                    // between 2/3 of curveFreq and curveFreq, on either side of zero. For example,
                    // with curveFreq 30 the result is 20..29 or -21..-29.
                    int spread = random.nextInt() % (curveFreq / 3);
                    int curve;
                    if (spread < 0)
                        curve = spread - curveFreq * 2 / 3;
                    else
                        curve = spread + curveFreq * 2 / 3;
                    int curveSegment = random.nextInt() % groupLength;
                    if (curveSegment < 0)
                        curveSegment = -curveSegment;
                    segments[trackLength + curveSegment] = curve << 24;
                }
                segments[0] = 16;
                for (int i4 = 0; i4 < 6; i4++) {
                    int objectCount = readUnsignedByte(trackStream);
                    for (int k4 = 0; k4 < objectCount; k4++) {
                        int objectCode = ((random.nextInt() % 2) & 15) | ((i4 + 2) * 16);
                        for (int i5 = 0; i5 < 10; i5++) {
                            int segment = random.nextInt() % groupLength;
                            if (segment < 0)
                                segment = -segment;
                            segment += trackLength;
                            if ((segments[segment] & 0xffff) == 0) {
                                if ((random.nextInt() & 0xff) >= 128)
                                    segments[segment] |= objectCode << 8;
                                else
                                    segments[segment] |= objectCode;
                                break;
                            }
                            if ((segments[segment] & 0xff) == 0) {
                                segments[segment] |= objectCode;
                                break;
                            }
                            if ((segments[segment] & 0xff00) == 0) {
                                segments[segment] |= objectCode << 8;
                                break;
                            }
                        }
                    }
                }
                trackLength += groupLength;
            }
        } while (groupLength != 255);
        closeStream(trackStream);
        // trackLoadProgress counts loading steps, so callers can show progress.
        trackLoadProgress++;
        trackLength <<= 16;
        cameraSide = -trackWidth / 8 << 7;
        scrollPos2 = 0;
        cameraPos = (-6144 + trackLength) % trackLength;
        cameraSpanPos = (cameraPos % (segmentCurves.length << 16));
        loadWorld(world);
        trackLoadProgress++;
        initKarts(character, kart);
        trackLoadProgress++;
        loadImageBank(22);
        trackLoadProgress++;
        loadImageBank(24);
        loadImageBank(23);
        trackLoadProgress++;
        System.gc();
        trackLoadProgress++;
        return 100;
    }

    public void releaseResources() {
        behindScaleTable = null;
        aheadScaleTable = null;
        raceKeyMap = null;
        speedTable = null;
        steerSteps = null;
        rowDistance = null;
        rowLeft = null;
        rowWidth = null;
        sineTable = null;
        segmentCurves = null;
        objects = null;
        sceneryPositions = null;
        sceneryOffsets = null;
        sceneryKinds = null;
        eventStartTicks = null;
        eventFlags = null;
        trackEvents = null;
        visibleObjects = null;
        activeEvents = null;
        segments = null;
        raceOrder = null;
        fallTimers = null;
        stars = null;
        unloadImageBank(1);
        unloadImageBank(3);
        unloadImageBank(5);
        unloadImageBank(7);
        unloadImageBank(9);
        unloadImageBank(11);
        unloadImageBank(13);
        unloadImageBank(15);
        // Frees the pair of theme banks that loadWorld loaded.
        unloadImageBank(16 + (worldCellOffset >> 16));
        unloadImageBank(17 + (worldCellOffset >> 16));
        unloadImageBank(22);
        unloadImageBank(24);
        unloadImageBank(23);
        randomTable = null;
        for (int j = 0; j < 4; j++)
            itemTable[j] = null;
        System.gc();
        itemTable = null;
        System.gc();
    }

    public void loadWorld(int world) {
        if (world == 0) {
            loadImageBank(16);
            trackLoadProgress++;
            loadImageBank(17);
            trackLoadProgress++;
            skyColor = 16110953;
            roadColor = 12876839;
            groundColor = 11154193;
            backdropHeight = 122;
        } else if (world == 1) {
            loadImageBank(18);
            trackLoadProgress++;
            loadImageBank(19);
            trackLoadProgress++;
            skyColor = 3351159;
            roadColor = 5084074;
            groundColor = 210503;
            backdropHeight = 90;
        } else {
            loadImageBank(20);
            trackLoadProgress++;
            loadImageBank(21);
            trackLoadProgress++;
            skyColor = 6014463;
            roadColor = 12952357;
            groundColor = 4047148;
            backdropHeight = 91;
        }
        // worldCellOffset >> 16 is 0, 2 or 4, which picks the theme banks 16/17, 18/19 or 20/21 in
        // releaseResources.
        worldCellOffset = world << 17;
        backdropScroll = 0;
        loadedSegmentBank = -1;
        int bank = (cameraSpanPos >> 16) % 2;
        int trackPos = cameraPos % trackLength;
        loadSegmentBank(bank, trackPos);
        loadSegmentBank(((cameraSpanPos >> 16) + 1) % 2, (cameraPos + 0x10000) % trackLength);
    }


    public void loadSegmentBank(int bank, int trackPos) {
        if (bank != loadedSegmentBank) {
            int segmentStart = (trackPos) & ~0xffff;
            int segment = segmentStart >> 16;
            // The top byte of the segment entry is its curve, which projectPoint reads as
            // segmentCurves[segment].
            segmentCurves[bank] = (byte) (segments[segment] >> 24);
            int kindMask = 240;
            int sideMask = 15;
            for (int j = 0; j < 2; j++) {
                if ((segments[segment] & kindMask) == 0) {
                    // Integer.MAX_VALUE marks an empty object entry. Each bank owns two entries in
                    // eventFlags and eventStartTicks and four ints in trackEvents.
                    eventFlags[j + bank * 2] = eventStartTicks[j + bank * 2] = trackEvents[(j << 1) + 0 + bank * 2 * 2] = (Integer.MAX_VALUE);
                } else {
                    eventFlags[j + bank * 2] = 0;
                    eventStartTicks[j + bank * 2] = -50;
                    trackEvents[(j << 1) + 0 + bank * 2 * 2] = segmentStart + ((j * 128) << 8);
                    int kind = ((segments[segment] & kindMask) >> ((j << 3) + 4)) + 100 - 1;
                    int width = 60;
                    if (kind == 100 + 1) {
                        width = 120;
                    }
                    int side = (segments[segment] & sideMask) >> (j << 3);
                    int xpos = 0;
                    if (side == 15) {
                        xpos = -((trackWidth - width) >> 1);
                    } else if (side != 0) {
                        xpos = (trackWidth - width) >> 1;
                    }
                    trackEvents[(j << 1) + 1 + bank * 2 * 2] = (xpos << 24) | (kind << 16) | (8 << 8) | (0);
                    if (kind == 106) {
                        if (j == 0) {
                            eventFlags[j + 1 + bank * 2] = 0;
                            eventStartTicks[j + 1 + bank * 2] = -50;
                            trackEvents[((j + 1) << 1) + 0 + bank * 2 * 2] = segmentStart + (((j + 1) * 128) << 8);
                            trackEvents[((j + 1) << 1) + 1 + bank * 2 * 2] = (xpos << 24) | (kind << 16) | (8 << 8) | (0);
                            kind = 104;
                            eventFlags[j + bank * 2] = 0;
                            eventStartTicks[j + bank * 2] = -50;
                            trackEvents[(j << 1) + 0 + bank * 2 * 2] = segmentStart + ((j * 128) << 8);
                            trackEvents[(j << 1) + 1 + bank * 2 * 2] = (xpos << 24) | (kind << 16) | (8 << 8) | (0);
                            break;
                        }
                    }
                }
                kindMask <<= 8;
                sideMask <<= 8;
            }
            loadedSegmentBank = bank;
        }
    }


    // Returns an unused object slot, or else the one farthest ahead of the player.
    public int findFreeSlot() {
        int slot = 92;
        for (int i = 4; i < 12; i++, slot += 23)
            if (objects[slot + 6] == -1)
                return slot;

        int bestDist = 0;
        int bestSlot = -1;
        slot = 92;
        for (int i = 4; i < 12; i++, slot += 23) {
            if ((objects[slot + 18] & 0x8000) == 0) {
                if ((objects[slot + 6] % this.trackLength) < (objects[6] % this.trackLength)) {
                    if (objects[slot + 6] % this.trackLength + this.trackLength - objects[6] % this.trackLength > bestDist) {
                        bestDist = objects[slot + 6] % this.trackLength + this.trackLength - objects[6] % this.trackLength;
                        bestSlot = slot;
                    }
                } else if (objects[slot + 6] % this.trackLength - objects[6] % this.trackLength > bestDist) {
                    bestDist = objects[slot + 6] % this.trackLength - objects[6] % this.trackLength;
                    bestSlot = slot;
                }
            }
        }
        if (bestSlot != -1)
            return bestSlot;
        return 92;
    }

    public void clearObject(int base, int ownerBase) {
        // Field 2 gets the slot number of ownerBase. Fields 0, 3, 5, 6, 13, 17, 21 and 22 keep their
        // values.
        objects[base + 2] = ownerBase / 23;
        objects[base + 4] = objects[base + 10] = objects[base + 20] = objects[base + 19] = objects[base + 18] = objects[base + 16] = objects[base + 15] =
                objects[base + 14] = objects[base + 12] = objects[base + 11] = objects[base + 9] = objects[base + 8] = objects[base + 7] = objects[base + 1] = 0;
    }

    public void fireProjectile(int base, int ownerBase) {
        objects[ownerBase + 19] = 0;
        clearObject(base, ownerBase);
        objects[base + 0] = 50;
        objects[base + 11] = 100;
        objects[base + 10] = 2832;
        objects[base + 3] = objects[ownerBase + 3];
        objects[base + 4] = 4096;
        // Places the new object 768 units ahead of ownerBase's object, wrapping at the lap length.
        objects[base + 6] = (objects[ownerBase + 6] + 768 + trackLength) % trackLength;
        objects[base + 5] = (objects[base + 6] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
    }

  
  public void dropObstacle(int base, int ownerBase)
  {
    objects[(ownerBase + 19)] = 0;
    
    clearObject(base, ownerBase);
    objects[(base + 0)] = 51;
    objects[(base + 3)] = objects[(ownerBase + 3)];
    objects[(base + 6)] = ((objects[(ownerBase + 6)] - 512 + trackLength) % trackLength);
    // Field 5 holds the same position wrapped to segmentCurves.length << 16.
    objects[(base + 5)] = ((objects[(base + 6)] + (segmentCurves.length << 16)) % (segmentCurves.length << 16));
  }
  
  public void hitRivals(int owner)
  {
    for (int i = 0; i < 4; i++) {
      if (i != owner) {
        if (objects[(i * 23 + 12)] == 0)
        {
          if (i == 0) {
            objects[(i * 23 + 18)] |= 0x180;
          }
          objects[(i * 23 + 8)] = 4608;
          objects[(i * 23 + 18)] &= ~0x5620;
          objects[(i * 23 + 18)] |= 0x50;
        }
      }
    }
  }
  
  public void drawItemObject(int slot)
  {
    int base = slot * 23;
    if (projectPoint(objects[(base + 3)], objects[(base + 4)], objects[(base + 5)]))
    {
      // This picks one of eight cell sizes from projectedScale, clamped to 0..7. For example, projectedScale
      // 20828 gives 5.
      int sizeStep = (55188 - projectedScale) / 5728;
      if (sizeStep < 0) {
        sizeStep = 0;
      } else if (sizeStep >= 8) {
        sizeStep = 7;
      }
      if (objects[(base + 0)] == 50) {
        drawCell(projectedX, projectedY, 1572912 + sizeStep, screenGraphics2, screenGraphics);
      } else if (objects[(base + 0)] == 51)
      {
        // Type 51 uses the next larger size, still clamped at 0.
        if (--sizeStep < 0) {
          sizeStep = 0;
        }
        drawCell(projectedX, projectedY, 1572928 + sizeStep, screenGraphics2, screenGraphics);
      }
    }
  }
  
  public void updateItemObjects()
  {
    // Offset 92 is record 4. Records 4 to 11 are items, and records 0 to 3 are drawn through
    // drawKart.
    int base = 92;
    for (int slot = 4; slot < 12; slot++) {
      if (objects[(base + 6)] != -1)
      {
        if (objects[(base + 0)] == 50)
        {
          // Field 11 counts down for type 50 records. At zero the record is freed and no later
          // item is updated this call.
          if (--objects[(base + 11)] <= 0)
          {
            objects[(base + 6)] = -1;
            break;
          }
          int m;
          // This finds the item in the sorted visible list, then steers it 2560 toward the next
          // record further along with an index below 4.
          for (m = 0; (m < visibleObjectCount) && (visibleObjects[m] != slot); m++) {}
          if (m < visibleObjectCount)
          {
            while ((m < visibleObjectCount) && (visibleObjects[m] >= 4)) {
              m++;
            }
            if (m < visibleObjectCount) {
              if (objects[(base + 3)] > objects[(visibleObjects[m] * 23 + 3)]) {
                objects[(base + 3)] -= 2560;
              } else {
                objects[(base + 3)] += 2560;
              }
            }
          }
        }
        objects[(base + 6)] += objects[(base + 10)];
        
        objects[(base + 5)] = ((objects[(base + 6)] + (segmentCurves.length << 16)) % (segmentCurves.length << 16));
        
        int rear = (objects[(base + 6)] - 1024 + trackLength) % trackLength;
        
        int front = (objects[(base + 6)] + 1024) % trackLength;
        for (int i1 = 0; i1 < visibleObjectCount; i1++) {
          if ((visibleObjects[i1] < 4) && (objects[(base + 2)] != visibleObjects[i1]) && ((objects[(visibleObjects[i1] * 23 + 18)] & 0x62) == 0))
          {
            int carFront = (objects[(visibleObjects[i1] * 23 + 6)] + 768) % trackLength;
            
            int carRear = (objects[(visibleObjects[i1] * 23 + 6)] - 768 + trackLength) % trackLength;
            if ((((carRear < carFront) && (rear < front) && (front > carRear) && (rear < carFront)) || ((carRear > carFront) && (rear < front) && (front > carRear) && (rear > carFront)) || ((carRear > carFront) && (rear > front) && (front < carRear) && (rear > carFront)) || ((carRear < carFront) && (rear > front) && (front > carRear) && (rear > carFront))) && (objects[(base + 3)] - 4096 < objects[(visibleObjects[i1] * 23 + 3)] + 7424) && (objects[(base + 3)] + 4096 > objects[(visibleObjects[i1] * 23 + 3)] - 7424))
            {
              if (!((visibleObjects[i1] == 0) && ((objects[4] > 0) || ((objects[18] & 0x2) != 0))))
              {
                objects[(base + 6)] = -1;
                hitKart(visibleObjects[i1]);
                break;
              }
              break;
            }
          }
        }
      }
      base += 23;
    }
  }
  
  public void drawTrackObject(int offset, int height, int trackPos, int kind)
  {
    if (((kind >= 4) && (kind < 100)) || (!projectPoint(offset, height, trackPos))) {
      return;
    }
    int sizeStep = (55188 - projectedScale) / 5728;
    if (sizeStep < 0) {
      sizeStep = 0;
    } else if (sizeStep >= 8) {
      sizeStep = 7;
    }
    int cell;
    if (kind == 101)
    {
      int k = 1572864;
      drawCell(projectedX - (getCellWidth(k + sizeStep) << 1), projectedY, k + sizeStep, screenGraphics2, screenGraphics);
      
      drawCell(projectedX, projectedY, k + sizeStep + 16, screenGraphics2, screenGraphics);
      
      drawCell(projectedX + (getCellWidth(k + sizeStep) << 1), projectedY, k + sizeStep + 32, screenGraphics2, screenGraphics);
    }
    else
    {
      int m;
      if ((kind == 102) || (kind == 104))
      {
        if (projectPoint(offset, 20480, trackPos))
        {
          m = (55188 - projectedScale) / 2864;
          if (m < 0) {
            m = 0;
          } else if (m >= 16) {
            m = 15;
          }
          int k = 1572944;
          if (kind == 104) {
            k = 1572960;
          }
          int depth = trackPos >> 8 == 0 ? 512 : trackPos >> 8;
          // The ring draws only while cameraSpanPos >> 8 is below z >> 8. When z >> 8 is zero, the
          // limit becomes 512 once the camera is past 255.
          int limit = cameraSpanPos >> 8 > 255 ? depth : trackPos >> 8;
          if (cameraSpanPos >> 8 < limit)
          {
            int cellHeight = getCellHeight(k + m);
            int w = getCellWidth(k + m);
            drawCell(projectedX, projectedY - 3 * cellHeight, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX, projectedY + 3 * cellHeight, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX - 3 * w, projectedY, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX + 3 * w, projectedY, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX - 2 * w, projectedY - 2 * cellHeight, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX + 2 * w, projectedY - 2 * cellHeight, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX - 2 * w, projectedY + 2 * cellHeight, k + m, screenGraphics2, screenGraphics);
            
            drawCell(projectedX + 2 * w, projectedY + 2 * cellHeight, k + m, screenGraphics2, screenGraphics);
          }
        }
      }
      else if ((kind != 105) && 
      
        (kind != 106) && 
        
        (kind != 100))
      {
        // Other kinds use a 16-cell set per kind, offset by worldCellOffset and then by the size step.
        m = 1114112 + kind * 16 + worldCellOffset;
        cell = m + sizeStep;
        drawCell(projectedX, projectedY, cell, screenGraphics2, screenGraphics);
      }
    }
  }
  
  public void initStar(int i)
  {
    stars[(0 + 7 * i)] = Math.abs(raceRandom.nextInt() % 133);
    stars[(0 + 7 * i)] -= 66;
    
    stars[(1 + 7 * i)] = Math.abs(raceRandom.nextInt() % 177);
    stars[(1 + 7 * i)] -= 88;
    
    stars[(5 + 7 * i)] = 0;
    stars[(6 + 7 * i)] = 0;
    
    stars[(2 + 7 * i)] = 256;
  }
  
  public void drawStars(int kartX)
  {
    for (int i = 0; i < 10; i++)
    {
      stars[(5 + 7 * i)] = ((stars[(0 + 7 * i)] << 8) / stars[(2 + 7 * i)] + kartX);
      
      stars[(6 + 7 * i)] = ((stars[(1 + 7 * i)] << 8) / stars[(2 + 7 * i)] + roadTopRow);
      
      // Depth starts at 256 and falls by 24, passing 16 and then -8, so it never reaches zero. A
      // start or step that lands on zero would make the next division throw. Example: x offset 33
      // gives 33 at depth 256 and 36 at 232, each plus kartX.
      stars[(2 + 7 * i)] -= 24;
      
      stars[(3 + 7 * i)] = ((stars[(0 + 7 * i)] << 8) / stars[(2 + 7 * i)] + kartX);
      
      stars[(4 + 7 * i)] = ((stars[(1 + 7 * i)] << 8) / stars[(2 + 7 * i)] + roadTopRow);
      if ((stars[(3 + 7 * i)] > 132) || (stars[(4 + 7 * i)] > 176) || (stars[(3 + 7 * i)] < 0) || (stars[(4 + 7 * i)] < 0) || (stars[(2 + 7 * i)] <= 0))
      {
        initStar(i);
      }
      else
      {
        screenGraphics2.setColor(16777215);
        
        screenGraphics2.drawLine(stars[(5 + 7 * i)], stars[(6 + 7 * i)], stars[(3 + 7 * i)], stars[(4 + 7 * i)]);
      }
    }
  }
  
  public void drawTrackObjects()
  {
    for (int i = hazardTop; i <= hazardBottom; i++)
    {
      int col = rowDistance[i] - (cameraSpanPos >> 8);
      
      screenGraphics2.setColor(hazardColor + (col >> 1 << 16 | col >> 1 << 8 | col >> 1));
      
      screenGraphics2.drawLine(0, i, 132, i);
    }
    for (int i = startLineTop; i < startLineBottom; i++)
    {
      screenGraphics2.setColor(16777215);
      
      screenGraphics2.drawLine(rowLeft[i], i, rowLeft[i] + rowWidth[i], i);
      
      screenGraphics2.setColor(0);
      // Every other segment of the eight is black. The starting parity comes from rowDistance[i] /
      // 3, so the stripes shift as it changes.
      for (int j = rowDistance[i] / 3 & 0x1; j < 8; j += 2)
      {
        screenGraphics2.drawLine(rowLeft[i] + (rowWidth[i] * j >> 3), i, rowLeft[i] + (rowWidth[i] * (j + 1) >> 3), i);
      }
    }
    int step = 8;
    // The track is cut into sections of 8 units of 256. trackLength must be at least 2048, or the
    // modulo divides by zero. Example: cameraPos 0x5000 gives section 10.
    int section = (cameraPos >> 8) / step % ((trackLength >> 8) / step);
    if (section != scenerySection)
    {
      scenerySection = section;
      for (int i = 0; i < 24; i += 2)
      {
        // Seeding from raceLevel and the section number makes a section give the same scenery every
        // time it is rebuilt.
        random.setSeed((raceLevel << 11) + section);
        int n = section * step + (step >> 1) + Math.abs(random.nextInt() >> 11) % (step >> 1);
        sceneryPositions[(i + 0)] = ((n << 8) % trackLength);
        int m = Math.abs(random.nextInt() >> 17) % 192;
        // The distance from the centre is 60 plus half of trackWidth plus 0..191, in 1/256 units.
        // The second slot is its mirror on the negative side.
        sceneryOffsets[(i + 0)] = ((m + (trackWidth >> 1) + 60) << 8);
        sceneryKinds[(i + 0)] = ((random.nextInt() >> 23 & 0x7F) % 4);
        int n1 = section * step + (step >> 1) + Math.abs(random.nextInt() >> 11) % (step >> 1);
        sceneryPositions[(i + 1)] = ((n1 << 8) % trackLength);
        int m1 = Math.abs(random.nextInt() >> 17) % 192;
        sceneryOffsets[(i + 1)] = ((-m1 - (trackWidth >> 1) - 60) << 8);
        sceneryKinds[(i + 1)] = ((random.nextInt() >> 23 & 0x7F) % 4);
        section = (section + 1) % ((trackLength >> 8) / step);
      }
    }
    // The window runs from 4096 behind cameraPos to 24576 ahead. When t0 > t1 it straddles the
    // track end, so each range test splits in two.
    int windowRear = (cameraPos - 4096 + trackLength) % trackLength;
    
    int windowFront = (cameraPos + 24576) % trackLength;
    
    int base = visibleObjectCount = 0;
    for (int slot = 0; slot < 12; slot++)
    {
      int seenBits = (objects[(base + 18)] & 0x8000) != 0 ? 98304 : 32768;
      
      objects[(base + 18)] &= 0xFFFE7FFF;
      if (objects[(base + 6)] != -1)
      {
        int p = objects[(base + 6)] % trackLength;
        if (windowRear < windowFront) {
          if ((p > windowRear) && (p < windowFront))
          {
            visibleObjects[(visibleObjectCount++)] = slot;
            objects[(base + 18)] |= seenBits;
          }
        } else if (((p > windowRear) && (p < trackLength)) || ((p >= 0) && (p < windowFront)))
        {
          visibleObjects[(visibleObjectCount++)] = slot;
          objects[(base + 18)] |= seenBits;
        }
      }
      base += 23;
    }
    for (int i1 = 0; i1 < visibleObjectCount; i1++)
    {
      // Positions behind t0 are raised by trackLength, so the order follows distance from the
      // window's rear edge across the wrap. After a swap the index steps back and the same place
      // is scanned again, which leaves visibleObjects in ascending order.
      int p1 = objects[(visibleObjects[i1] * 23 + 6)] % trackLength;
      if (p1 < (cameraPos - 4096 + trackLength) % trackLength) {
        p1 += trackLength;
      }
      for (int i2 = i1 + 1; i2 < visibleObjectCount; i2++)
      {
        int p2 = objects[(visibleObjects[i2] * 23 + 6)] % trackLength;
        if (p2 < (cameraPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        if (p2 < p1)
        {
          int t = visibleObjects[i2];
          visibleObjects[i2] = visibleObjects[i1];
          visibleObjects[i1] = t;
          
          i1--;
          break;
        }
      }
    }
    activeEventCount = 0;
    for (int i3 = 0; i3 < 4; i3++) {
      // Each event is a pair in trackEvents: a position, then a packed word with the subtype in
      // bits 16 to 23. It is listed only when the position is not Integer.MAX_VALUE, the low byte
      // is zero and its eventStartTicks entry has been reached.
      if ((trackEvents[(i3 << 1)] != Integer.MAX_VALUE) && ((trackEvents[((i3 << 1) + 1)] & 0xFF) == 0) && (eventStartTicks[i3] - elapsedTicks <= 0))
      {
        int p1 = trackEvents[(i3 << 1)] % trackLength;
        
        int p2 = p1;
        int subtype = trackEvents[((i3 << 1) + 1)] >> 16 & 0xFF;
        if ((subtype == 105) || (subtype == 106))
        {
          p2 = (trackEvents[(i3 << 1)] - (subtype == 105 ? 5120 : 8704)) % trackLength;
        }
        if (windowRear < windowFront) {
          if ((p1 > windowRear) && (p2 < windowFront)) {
            activeEvents[(activeEventCount++)] = (i3 << 1);
          }
        } else if (((p1 > windowRear) && (p2 < trackLength)) || ((p1 >= 0) && (p2 < windowFront))) {
          activeEvents[(activeEventCount++)] = (i3 << 1);
        }
      }
    }
    for (int i4 = 0; i4 < activeEventCount; i4++)
    {
      int p1 = trackEvents[activeEvents[i4]] % trackLength;
      if (p1 < (cameraPos - 4096 + trackLength) % trackLength) {
        p1 += trackLength;
      }
      int subtype = trackEvents[(activeEvents[i4] + 1)] >> 16 & 0xFF;
      if ((subtype == 102) || (subtype == 104) || (subtype == 105) || (subtype == 106)) {
        p1 = Integer.MAX_VALUE;
      }
      for (int i6 = i4 + 1; i6 < activeEventCount; i6++)
      {
        int p2 = trackEvents[activeEvents[i6]] % trackLength;
        if (p2 < (cameraPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        subtype = trackEvents[(activeEvents[i6] + 1)] >> 16 & 0xFF;
        if ((subtype == 102) || (subtype == 104) || (subtype == 105) || (subtype == 106)) {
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
    int eventIndex = activeEventCount - 1;
    
    int objectIndex = visibleObjectCount - 1;
    
    int coveringEvent = -1;
    // Merge scenery slots, events and objects back to front.
    for (int sceneryIndex = 23; (sceneryIndex >= 0) || (eventIndex >= 0) || (objectIndex >= 0);)
    {
      int source = 0;
      
      int p1 = Integer.MIN_VALUE;
      int p2 = Integer.MIN_VALUE;
      int p3 = Integer.MIN_VALUE;
      if (sceneryIndex >= 0)
      {
        p1 = sceneryPositions[sceneryIndex];
        if (p1 < (cameraPos - 4096 + trackLength) % trackLength) {
          p1 += trackLength;
        }
      }
      if (eventIndex >= 0)
      {
        p2 = trackEvents[activeEvents[eventIndex]] % trackLength;
        if (p2 < (cameraPos - 4096 + trackLength) % trackLength) {
          p2 += trackLength;
        }
        int subtype = trackEvents[(activeEvents[eventIndex] + 1)] >> 16 & 0xFF;
        if ((subtype == 102) || (subtype == 104)) {
          p2 = Integer.MAX_VALUE;
        }
        if ((subtype == 105) || (subtype == 106))
        {
          p2 = Integer.MAX_VALUE;
          coveringEvent = activeEvents[eventIndex];
        }
        if (p2 > p1)
        {
          source = 1;
        }
      }
      if (objectIndex >= 0)
      {
        p3 = objects[(visibleObjects[objectIndex] * 23 + 6)] % trackLength;
        if (p3 < (cameraPos - 4096 + trackLength) % trackLength) {
          p3 += trackLength;
        }
        if ((p3 > p1) && (p3 > p2)) {
          source = 2;
        }
      }
      int trackPos;
      int offset;
      if (source == 0)
      {
        offset = sceneryOffsets[sceneryIndex];
        int height = 0;
        trackPos = sceneryPositions[sceneryIndex] % (segmentCurves.length << 16);
        int kind = sceneryKinds[sceneryIndex];
        boolean ignore = false;
        if (coveringEvent != -1)
        {
          int p = trackEvents[coveringEvent];
          if ((p - 8704 <= sceneryPositions[sceneryIndex]) && (sceneryPositions[sceneryIndex] <= p)) {
            ignore = true;
          }
        }
        if (!ignore) {
          drawTrackObject(offset, height, trackPos, kind);
        }
        sceneryIndex--;
      }
      else if (source == 1)
      {
        // Bits 24 and up give the offset argument and bits 8 to 15 the height argument, each scaled by
        // 256.
        drawTrackObject(trackEvents[(activeEvents[eventIndex] + 1)] >> 24 << 8, (trackEvents[(activeEvents[eventIndex] + 1)] >> 8 & 0xFF) << 8, trackEvents[activeEvents[eventIndex]] % (segmentCurves.length << 16), trackEvents[(activeEvents[eventIndex] + 1)] >> 16 & 0xFF);
        
        eventIndex--;
      }
      else
      {
        if (visibleObjects[objectIndex] < 4) {
          drawKart(visibleObjects[objectIndex]);
        } else {
          drawItemObject(visibleObjects[objectIndex]);
        }
        objectIndex--;
      }
    }
  }
  
  public int getImageBankCount()
  {
    return 31;
  }
  
  public boolean loadNextImageBank()
  {
    if (imageBankSlots[imageLoadStep] >= 0) {
      loadCells(imageLoadStep, imageBankSlots[imageLoadStep]);
    }
    imageLoadStep++;
    
    return imageLoadStep == 31;
  }
  
  public void unloadImageBank(int bank)
  {
    int slot = imageBankSlots[bank];
    if (slot < 0) {
      return;
    }
    bankImages[slot] = null;
    drawOffsetsY[slot] = null;
    drawOffsetsX[slot] = null;
    cellHeights[slot] = null;
    cellWidths[slot] = null;
    cellSourceTops[slot] = null;
    cellSourceLefts[slot] = null;
    imageBankSlots[bank] = -1;
    System.gc();
  }
  
  public int loadImageBank(int bank)
  {
    if (imageBankSlots[bank] > 0) {
      return imageBankSlots[bank];
    }
    for (int slot = 1; slot < 31; slot++) {
      if (bankImages[slot] == null) {
        return loadCells(bank, slot);
      }
    }
    return loadCells(bank, 0);
  }
  
  public int loadCells(int bank, int slot)
  {
    if ((imageBankSlots[bank] == (byte)slot) && (bankImages[slot] != null)) {
      return slot;
    }
    for (int n = 0; n < 31; n++) {
      if (imageBankSlots[n] == slot) {
        imageBankSlots[n] = -1;
      }
    }
    bankImages[slot] = null;
    drawOffsetsY[slot] = null;
    drawOffsetsX[slot] = null;
    cellHeights[slot] = null;
    cellWidths[slot] = null;
    cellSourceTops[slot] = null;
    cellSourceLefts[slot] = null;
    System.gc();
    InputStream is = getClass().getResourceAsStream("D1");
    
    skipBytes(is, 0);
    // Sum the cell counts of the preceding banks to find this bank's records.
    int cellsBefore = 0;
    for (int n = 0; n < bank; n++) {
      cellsBefore += readShort(is);
    }
    short nCells = readShort(is);
    for (int n = 0; n < (31 - bank - 1) * 2; n++) {
      readUnsignedByte(is);
    }
    skipBytes(is, cellsBefore * 12);
    
    cellSourceLefts[slot] = new short[nCells];
    cellSourceTops[slot] = new short[nCells];
    cellWidths[slot] = new short[nCells];
    cellHeights[slot] = new short[nCells];
    drawOffsetsX[slot] = new short[nCells];
    drawOffsetsY[slot] = new short[nCells];
    for (int n = 0; n < nCells; n++)
    {
      cellSourceLefts[slot][n] = readShort(is);
      cellSourceTops[slot][n] = readShort(is);
      cellWidths[slot][n] = readShort(is);
      cellHeights[slot][n] = readShort(is);
      drawOffsetsX[slot][n] = readShort(is);
      drawOffsetsY[slot][n] = readShort(is);
    }
    closeStream(is);
    bankImages[slot] = loadImage("BS" + bank + ".png");
    imageBankSlots[bank] = ((byte)slot);
    return slot;
  }


    // An element packs the image bank in its high 16 bits and the cell index in its low 16 bits.
    public int getCellWidth(int element) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = imageBankSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }
        return cellWidths[slot][id] & 32767;
    }

    public int getCellHeight(int element) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = imageBankSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }
        return cellHeights[slot][id] & 32767;
    }

    public void setBufferClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public void drawClipped(int dstX, int dstY, int element, Graphics g, Graphics g2, int srcX, int srcY, int maxW, int maxH) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = imageBankSlots[bank];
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
        cellSourceLefts[slot][id] += srcX;
        cellSourceTops[slot][id] += srcY;
        cellWidths[slot][id] = (short) (cellWidths[slot][id] & 32768 | (cellWidths[slot][id] & 32767) - srcX);
        cellHeights[slot][id] = (short) (cellHeights[slot][id] & 32768 | (cellHeights[slot][id] & 32767) - srcY);
        if ((cellWidths[slot][id] & 32767) > maxW) {
            cellWidths[slot][id] = (short) (cellWidths[slot][id] & 32768 | maxW);
        }

        if ((cellHeights[slot][id] & 32767) > maxH) {
            cellHeights[slot][id] = (short) (cellHeights[slot][id] & 32768 | maxH);

        }
        drawCell(dstX, dstY, element, g, g2);
        cellSourceLefts[slot][id] -= srcX;
        cellSourceTops[slot][id] -= srcY;
        cellWidths[slot][id] = oldWidth;
        cellHeights[slot][id] = oldHeight;
    }

    public void drawCell(int dstX, int dstY, int element, Graphics g, Graphics g2) {
        int bank = element >> 16;
        int id = element & 0xffff;
        int slot = imageBankSlots[bank];
        if (slot < 0) {
            slot = loadCells(bank, 0);
        }

        // The top bit of a cell width marks a mirrored cell.
        int transform = 0;
        if ((cellWidths[slot][id] & 32768) != 0) {
            transform = 2;
        }

        int cellX = dstX - drawOffsetsX[slot][id];
        int cellY = dstY - drawOffsetsY[slot][id];
        int clippedX = cellX;
        int clippedY = cellY;
        int w = cellWidths[slot][id] & 32767;
        int h = cellHeights[slot][id] & 32767;
        if (clippedX + w > clipX + clipWidth) {
            w = clipX + clipWidth - clippedX;
        }

        if (clippedY + h > clipY + clipHeight) {
            h = clipY + clipHeight - clippedY;
        }

        if (clippedX < clipX) {
            w -= clipX - clippedX;
            clippedX = clipX;
        }

        if (clippedY < clipY) {
            h -= clipY - clippedY;
            clippedY = clipY;
        }

        if (w > 0 && h > 0) {
            if (transform != 0) {
                g.drawRegion(bankImages[slot], cellSourceLefts[slot][id] + ((cellWidths[slot][id] & 32767) - clippedX + cellX) - w, cellSourceTops[slot][id] + clippedY - cellY, w, h, transform, clippedX, clippedY, 0);
            } else {
                g.drawRegion(bankImages[slot], cellSourceLefts[slot][id] + clippedX - cellX, cellSourceTops[slot][id] + clippedY - cellY, w, h, transform, clippedX, clippedY, 0);
            }
        }
    }

    public void loadLanguage(int language) {
        // textBankSlots is left as it is, so loadTextBanks reloads the same banks into the same slots with
        // the new language's strings.
        if (this.textLanguage != language) {
            releaseTextBanks();
            this.textLanguage = (byte) language;
            loadTextBanks();
        }
    }

    public int getTextBankCount() {
        return 2;
    }

    // Loads one text bank per call; returns true once both have been handled.
    public boolean loadNextTextBank() {
        if (textBankSlots[textLoadStep] != -1) {
            loadBank(textLoadStep, textBankSlots[textLoadStep]);
        }
        if (textLoadStep == 0 && textBankSlots[0] == -2) {
            loadLanguageNames();
        }
        textLoadStep++;
        return textLoadStep == 2;
    }

    public void releaseTextBanks() {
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

    public void loadTextBanks() {
        for (int i = 0; i < 2; ++i) {
            if (textBankSlots[i] == -1) continue;
            loadBank(i, textBankSlots[i]);
        }
        if (textBankSlots[0] == -2) {
            loadLanguageNames();
        }
    }

    public void releaseTextBank(int bank) {
        byte slot = textBankSlots[bank];
        if (slot != -1) {
            for (int j = 0; j < bankStrings[slot].length; ++j) {
                bankStrings[slot][j] = null;
            }

            bankStrings[slot] = null;
            textBankSlots[bank] = -1;
        }

        System.gc();
    }

    public int loadLanguageNames() {
        loadBank(-2, 0);
        return 5;
    }

    // A text id packs the bank in its high 16 bits and the string index in its low 16 bits.
    public StringBuffer getText(int textId) {
        int bank = textId >> 16;
        int slot = textBankSlots[bank];
        if (slot < 0) {
            slot = loadBank(bank, 0);
        }
        return bankStrings[slot][textId & 0xffff];
    }

    public int loadTextBank(int bank) {
        if (textBankSlots[bank] > 0) {
            return textBankSlots[bank];
        }
        for (int slot = 1; slot < 2; slot++) {
            if (bankStrings == null || bankStrings[slot] == null) {
                return loadBank(bank, slot);
            }
        }
        return loadBank(bank, 0);
    }

    /**
     * Fills the given slot with the strings of bank for the current level and returns the
     * slot.
     */
    public int loadBank(int bank, int slot) {
        if (bankStrings == null) {
            bankStrings = new StringBuffer[2][];
        }

        for (int i = 0; i < 2; ++i) {
            if (textBankSlots[i] == slot) {
                textBankSlots[i] = -1;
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
        int fileNumber = 0;
        int numStrings = 5;
        InputStream stream = getClass().getResourceAsStream("D2");
        skipBytes(stream, 5808);
        int j;
        if (bank != -2) {
            readUnsignedByte(stream);

            for (int i = 0; i <= bank; ++i) {
                numStrings = readUnsignedByte(stream);

                // Each bank lists five file/offset pairs; only the pair for the current language is
                // kept, and the rest are skipped so the next bank starts where expected. textLanguage
                // must be 0 to 4.
                for (j = 0; j <= textLanguage; ++j) {
                    fileNumber = readUnsignedByte(stream);
                    offset = readShort(stream);
                }

                for (; j < 5; ++j) {
                    readUnsignedByte(stream);
                    readShort(stream);
                }
            }
        } else {
            fileNumber = readUnsignedByte(stream);
        }

        closeStream(stream);
        stream = getClass().getResourceAsStream("D" + Integer.toString(fileNumber));
        skipBytes(stream, offset);
        bankStrings[slot] = new StringBuffer[numStrings];

        for (j = 0; j < numStrings; ++j) {
            bankStrings[slot][j] = new StringBuffer();

            for (int c = readUnsignedByte(stream); c != 0; c = readUnsignedByte(stream)) {
                bankStrings[slot][j].append((char) c);
            }
        }

        closeStream(stream);
        // Bank -2 is loaded without being recorded in textBankSlots.
        if (bank >= 0) {
            textBankSlots[bank] = (byte) slot;
        }

        return slot;
    }

    public int[] getMenu(int index) {
        if (menuTextIds == null) {
            menuTextIds = new int[19][];
            InputStream stream = getClass().getResourceAsStream("D2");
            skipBytes(stream, 5841);

            for (int i = 0; i < 19; ++i) {
                short len = readShort(stream);
                menuTextIds[i] = new int[len];

                for (int j = 0; j < len; ++j) {
                    short packedId = readShort(stream);
                    menuTextIds[i][j] = (packedId & 64512) << 6 | packedId & 1023;
                }
            }

            closeStream(stream);
        }

        return menuTextIds[index];
    }

    public GameScreen(CKR_2 midlet) {
        super(false);
        this.midlet = midlet;
    }

    public void hideNotify() {
        paused = true;
        loadProgress = 0;
        wasHidden = true;
        frameCount = -1;
        hideCount++;
    }

    public void showNotify() {
        hideNotify();
        loadProgress = 0;
        frameCount = -1;
        paused = false;
    }

    public void initialize() {
        currentGroup = -1;
        try {
            InputStream stream = getClass().getResourceAsStream("SB");
            groupCount = (byte) stream.read();
            short dataLength = readShort(stream);
            groupTable = new byte[dataLength];
            readBytes(stream, groupTable, 0, dataLength);
            soundCount = (byte) stream.read();
            soundTypes = new byte[soundCount];
            readBytes(stream, soundTypes, 0, soundCount);
            soundOffsets = new short[soundCount << 1];
            readShorts(stream, soundOffsets, 0, soundCount << 1);
            int len = stream.read();
            mimeTypes = new StringBuffer[len];

            for (int i = 0; i < len; ++i) {
                mimeTypes[i] = new StringBuffer();

                for (int c = stream.read(); c != 0; c = stream.read()) {
                    mimeTypes[i].append((char) c);
                }
            }

            stream.close();
        } catch (Exception e) {}

        initTrackSlots(2, soundCount);
        pressQueue = new int[16];
        releaseQueue = new int[16];
        resetInput();
        setBufferClip(0, 0, 132, 176);
        imageBankSlots = new byte[31];
        cellSourceLefts = new short[31][];
        cellSourceTops = new short[31][];
        cellWidths = new short[31][];
        cellHeights = new short[31][];
        drawOffsetsX = new short[31][];
        drawOffsetsY = new short[31][];
        bankImages = new Image[31];

        int i = 0;
        while (i < 31) {
            imageBankSlots[i++] = -1;
        }

        textBankSlots = new byte[2];
        textLanguage = 0;

        int j = 0;
        while (j < 2) {
            textBankSlots[j++] = -1;
        }

        labels = new StringBuffer[20];
        initGame(this);
        // This is set after initGame, which gets this screen and may change currentScreen.
        paintedScreen = currentScreen - 1;
        random = new Random();
        raceRandom = new Random();
        menuKeyMap = new int[35];
        nameKeyMap = new int[35];
        InputStream stream = openResource("D3");
        skipBytes(stream, 306);
        readInts(stream, menuKeyMap, 0, 35);
        readInts(stream, nameKeyMap, 0, 35);
        closeStream(stream);
        keyMap = menuKeyMap;
        loadTask = new LoadTask(this);
        loadThread = new Thread(loadTask);
        loadThread.start();
    }


   public void paint(Graphics graphics) {
       if ((graphics == null) || paused) {
           return;
       }

       // This counts painted frames. Code that sets it to 0 later in the same frame makes the
       // frameCount == 0 setup in updateMenus run; the -1 of hideNotify makes the next frame read 0.
       this.frameCount++;


       this.screenGraphics2 = graphics;
       this.screenGraphics = graphics;
       this.screenGraphics2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
       // loadedStages bits 1, 2 and 4 mark the three load stages as done; 7 means all done. Each
       // paint advances at most one stage.
       if (this.loadedStages != 7) {
           if (this.frameCount == 0) {
               this.screenGraphics2.setColor(0xffffff);
               this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
           }

           // A zero frameDelay runs load frames back to back; the saved value returns once all stages are done.
           long savedDelay = this.frameDelay;
           this.frameDelay = 0;
           int total = this.getImageBankCount() + this.getTextBankCount() + this.getTrackCount();
           if ((this.loadedStages & 1) == 0) {
               if (this.loadNextTrack()) {
                   this.loadProgress = this.getTrackCount() - 1;
                   this.loadedStages |= 1;
               }
           } else if ((this.loadedStages & 2) == 0) {
               if (this.loadProgress < this.getTrackCount()) {
                   this.loadProgress = this.getTrackCount();
               }
               if (this.loadNextImageBank()) {
                   this.loadProgress = this.getImageBankCount() - 1;
                   this.loadProgress += this.getTrackCount();
                   this.loadedStages |= 2;
               }
           } else if ((this.loadedStages & 4) == 0) {
               if (this.loadProgress < this.getTrackCount() + this.getImageBankCount()) {
                   this.loadProgress = this.getTrackCount() + this.getImageBankCount();
               }
               if (this.loadNextTextBank()) {
                   this.loadedStages |= 4;
               }
           }

           if (this.loadedStages == 7) {
               this.loadProgress = total - 1;
               this.frameCount = -1;
               this.frameDelay = savedDelay;
           }

           this.loadProgress += 1;
           this.drawProgressBar(0, 165, SCREEN_WIDTH, 11, this.loadProgress, total, 0, 0,
                   this.screenGraphics2);
       } else {
           // wasHidden is cleared at the end of this frame only if hideCount did not change during it.
           int savedHideCount = this.hideCount;
           if (this.wasHidden) {
               this.screenGraphics2.setColor(0xffffff);
               this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               this.resetInput();
               this.frameCount = 0;
           }

           if (this.paintedScreen != this.currentScreen) {
               this.resetInput();
               this.paintedScreen = this.currentScreen;

               this.frameCount = 0;
           }

           if (this.currentScreen != 0) {
               this.processNextKey();
               this.updateMenus();
           } else {
               this.frameDelay = 33;
               if (this.racePhase == 0) {
                   if (this.loadTask.isDone()) {
                       this.racePhase = 1;
                       this.keyMap = this.raceKeyMap;
                   }
                   int fade = this.frameCount & 0xF;
                   // The low 4 bits ramp the fade and bit 4 picks rising or falling, a 32-frame
                   // cycle. For example, frameCount=3 gives 63<<20 | 63 = 0x3F0003F.
                   int fadeColor = (this.frameCount & 0x10) == 0 ? ((fade << 4) + 15 << 20 | (fade << 4) + 15) : ((15 - fade << 4) + 15 << 20 | (15 - fade << 4) + 15);
                   if (this.previousScreen != 14) {
                       this.drawProgressBar(0, 165, SCREEN_WIDTH, 11, this.trackLoadProgress, 17, 0, fadeColor,
                               this.screenGraphics2);
                   }
                   if (this.wasHidden) {
                       this.screenGraphics2.setColor(0x2FA410);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, 165);
                       this.drawWrappedText(this.getText(65606), this.screenGraphics2,
                               66, 144, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                   }
               } else {
                   this.updateKeyEdges();
                   // Flag 0x100 blanks one frame white and is cleared in the else branch below.
                   if ((this.objects[18] & 0x100) == 0) {
                       if (this.frameCount == 0) {
                           this.keyMap = this.raceKeyMap;
                           this.screenGraphics2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                           this.setBufferClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                       }
                       if ((this.wasHidden) || (((this.keysPressed & 0x80) != 0)
                               && ((this.objects[18] & 0x20000) == 0))) {
                           this.keyMap = this.menuKeyMap;
                           this.nextScreen = (this.currentScreen = 14);
                       }

                       this.frameDelay = 100;
                       this.elapsedTicks += 1;
                       // backdropScroll builds up -objects[7] every frame. Its shifted values are the
                       // scroll positions of the background layers.
                       this.backdropScroll -= this.objects[7];
                       int i;
                       // Zero marks unfilled rows, and the gap-filling loop below relies on that.
                       for (i = 0; i < SCREEN_HEIGHT; i++) {
                           this.rowWidth[i] = 0;
                       }
                       this.roadTopRow = SCREEN_HEIGHT + 1;
                       this.cutoffY = 106;
                       int segmentPos = this.cameraSpanPos >> 8;
                       // curveStart is the distance left to the next segment boundary, from 1 to
                       // 256. For example, cameraSpanPos = 0x12C80 gives segmentPos 300, low byte 44,
                       // curveStart 212 and segmentCurves index 1.
                       this.curveStart = -(segmentPos & 0xFF) + 256;
                       this.curveSlope = this.curveStart
                               * this.segmentCurves[(segmentPos >> 8) % this.segmentCurves.length];
                       // curveBase is the triangular sum (c+1)*c*k/2 of the curve up to the
                       // boundary. Rows past the boundary continue from it with slope curveSlope,
                       // so the road stays continuous across segments.
                       this.curveBase = (this.curveStart + 1) * (this.curveStart
                               * this.segmentCurves[(segmentPos >> 8) % this.segmentCurves.length]) >> 1;
                       // project track segments onto scanlines, stepping coarser with distance
                       i = 0;
                       while (i < 24) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.segmentCurves.length;
                           // Row for distance i is 176 - i*74/(i+16). For example, i=0 gives 176,
                           // i=16 gives 139 and i=95 gives 113. Row 176 is one past the last
                           // visible row, so rowWidth, rowLeft and rowDistance need at least
                           // SCREEN_HEIGHT + 1 entries.
                           int y = SCREEN_HEIGHT - i * 74 / (i + 16);
                           if ((y >= 0) && (this.roadTopRow > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.segmentCurves[segment]) >> 1;
                               } else {
                                   offset = this.curveBase + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart)
                                                   * ((i - this.curveStart)
                                                           * this.segmentCurves[segment])
                                                   >> 1);
                               }
                               this.roadTopRow = y;
                               this.rowWidth[y] = this.roadWidth * 16 / (i + 16);
                               this.rowLeft[y] = 66 + ((offset >> 10) - (this.cameraSide >> 8)
                                       - (this.rowWidth[y] >> 1));
                               // rowDistance holds the unwrapped track distance of each row. Near
                               // the end of the track it can exceed one lap, which the second
                               // branch below handles.
                               this.rowDistance[y] = i + segmentPos;
                           }
                           i += 1;
                       }
                       while (i < 36) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.segmentCurves.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.roadTopRow > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.segmentCurves[segment]) >> 1;
                               } else {
                                   offset = this.curveBase + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.segmentCurves[segment]) >> 1);

                               }
                               this.roadTopRow = y;
                               this.rowWidth[y] = this.roadWidth * 16 / (i + 16);
                               this.rowLeft[y] = 66 + ((offset >> 10) - (this.cameraSide >> 8)
                                       - (this.rowWidth[y] >> 1));
                               this.rowDistance[y] = i + segmentPos;
                           }
                           i += 2;
                       }
                       while (i < 48) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.segmentCurves.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.roadTopRow > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.segmentCurves[segment]) >> 1;
                               } else {
                                   offset = this.curveBase + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.segmentCurves[segment]) >> 1);

                               }
                               this.roadTopRow = y;
                               this.rowWidth[y] = this.roadWidth * 16 / (i + 16);
                               this.rowLeft[y] = 66 + ((offset >> 10) - (this.cameraSide >> 8)
                                       - (this.rowWidth[y] >> 1));
                               this.rowDistance[y] = i + segmentPos;
                           }
                           i += 3;
                       }
                       while (i < 96) {
                           int offset;
                           int segment = ((i + segmentPos) >> 8) % this.segmentCurves.length;
                           int y = SCREEN_HEIGHT - (i) * 74 / (i + 16);
                           if ((y >= 0) && (this.roadTopRow > y)) {
                               if (i < this.curveStart) {
                                   offset = (i + 1) * (i * this.segmentCurves[segment]) >> 1;
                               } else {
                                   offset = this.curveBase + this.curveSlope * (i - this.curveStart)
                                           + ((i + 1 - this.curveStart) * ((i - this.curveStart)
                                                   * this.segmentCurves[segment]) >> 1);

                               }
                               this.roadTopRow = y;
                               this.rowWidth[y] = this.roadWidth * 16 / (i + 16);
                               this.rowLeft[y] = 66 + ((offset >> 10) - (this.cameraSide >> 8)
                                       - (this.rowWidth[y] >> 1));
                               this.rowDistance[y] = i + segmentPos;
                           }
                           i += 4;
                       }
                       int lastSegment = ((95 + segmentPos) >> 8) % this.segmentCurves.length;
                       int horizon = SCREEN_HEIGHT - 95 * 74 / (95 + 16);
                       if ((horizon >= 0) && (this.roadTopRow > horizon)) {
                           int offset;
                           if (95 < this.curveStart) {
                               offset = (95 + 1) * (95 * this.segmentCurves[lastSegment]) >> 1;
                           } else {
                               offset = this.curveBase + this.curveSlope * (95 - this.curveStart)
                                       + ((95 + 1 - this.curveStart) * ((95 - this.curveStart)
                                               * this.segmentCurves[lastSegment]) >> 1);
                           }
                           this.roadTopRow = horizon;
                           this.rowWidth[horizon] = this.roadWidth * 16 / (95 + 16);
                           this.rowLeft[horizon] = 66 + ((offset >> 10) - (this.cameraSide >> 8)
                                   - (this.rowWidth[horizon] >> 1));
                           this.rowDistance[horizon] = 95 + segmentPos;
                       }
                       // fill the scanlines skipped by the projection by linear interpolation
                       for (int row = this.roadTopRow; row < SCREEN_HEIGHT; row++) {
                           if (this.rowWidth[row] == 0) {
                               int next = row + 1;
                               while ((next < SCREEN_HEIGHT) && (this.rowWidth[next] == 0)) {
                                   next++;
                               }
                               int span = next - row + 1;
                               int widthDelta = this.rowWidth[next] - this.rowWidth[row - 1];
                               int widthStart = this.rowWidth[row - 1];
                               int xDelta = this.rowLeft[next] - this.rowLeft[row - 1];
                               int depthDelta = this.rowDistance[next] - this.rowDistance[row - 1];
                               int xStart = this.rowLeft[row - 1];
                               int depthStart = this.rowDistance[row - 1];
                               int step = 1;
                               int fill;
                               for (fill = row; fill < next; fill++) {
                                   this.rowDistance[fill] = depthStart + depthDelta * step / span;
                                   this.rowLeft[fill] = xStart + xDelta * step / span;
                                   this.rowWidth[fill] = widthStart + widthDelta * step / span;
                                   step++;
                               }
                               row = fill - 1;
                           }
                       }
                       // Empty ranges (start after end) mean the road loop's hazard test skips no row when no
                       // event is in view.
                       this.hazardTop = SCREEN_HEIGHT;
                       this.hazardBottom = -1;
                       this.startLineTop = SCREEN_HEIGHT;
                       this.startLineBottom = -1;
                       for (int event = 0; event < this.activeEventCount; event++) {
                           int type = this.trackEvents[this.activeEvents[event] + 1] >> 16 & 0xFF;
                           if ((type == 105) || (type == 106) || (type == 100)) {
                               // The event position is shifted back by a type-specific amount and
                               // wrapped to one track period, then scaled by >> 8 into rowDistance
                               // units. Types 100, 105 and 106 differ only in shift, length and
                               // which range they set.
                               int start = (this.trackEvents[this.activeEvents[event]] - 5120)
                                       % (this.segmentCurves.length << 16) >> 8;
                               int length = 20;
                               this.hazardColor = 8042191;
                               if (type == 106) {
                                   start = (this.trackEvents[this.activeEvents[event]] - 8704)
                                           % (this.segmentCurves.length << 16) >> 8;
                                   length = 34;
                                   this.hazardColor = this.groundColor;
                               } else if (type == 100) {
                                   start = (this.trackEvents[this.activeEvents[event]] - 3584)
                                           % (this.segmentCurves.length << 16) >> 8;
                                   length = 14;
                               }
                               // The event is in view if [start, start+length] overlaps the
                               // distances on screen. The farthest is at row roadTopRow and the
                               // nearest at row 175.
                               if ((start < this.rowDistance[this.roadTopRow])
                                       && (start + length > this.rowDistance[SCREEN_HEIGHT - 1])) {
                                   int row = this.roadTopRow;

                                   while ((row < SCREEN_HEIGHT)
                                           && (this.rowDistance[row] > start + length)) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.startLineTop = row;
                                   } else {
                                       this.hazardTop = row;
                                   }
                                   while ((row < SCREEN_HEIGHT)
                                           && (this.rowDistance[row] >= start)) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.startLineBottom = row;
                                   } else {
                                       this.hazardBottom = row;
                                   }
                               } else if ((start + (this.segmentCurves.length << 8)
                                       < this.rowDistance[this.roadTopRow])
                                       && (start + length + (this.segmentCurves.length << 8)
                                               > this.rowDistance[SCREEN_HEIGHT - 1])) {
                                   int row = this.roadTopRow;
                                   while ((row < SCREEN_HEIGHT) && (this.rowDistance[row] > start + length
                                           + (this.segmentCurves.length << 8))) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.startLineTop = row;
                                   } else {
                                       this.hazardTop = row;
                                   }

                                   while ((row < SCREEN_HEIGHT) && (this.rowDistance[row] >= start
                                           + (this.segmentCurves.length << 8))) {
                                       row++;
                                   }
                                   if (type == 100) {
                                       this.startLineBottom = row;
                                   } else {
                                       this.hazardBottom = row;
                                   }
                               }
                           }
                       }
                       int d = 1;
                       this.screenGraphics2.setColor(this.skyColor);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, horizon - this.backdropHeight + d);
                       this.drawCell(-SCREEN_WIDTH + (this.backdropScroll >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.backdropScroll >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.backdropScroll >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(2 * SCREEN_WIDTH + (this.backdropScroll >> 10) % SCREEN_WIDTH,
                               horizon + d, 0x100000 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(-SCREEN_WIDTH + (this.backdropScroll >> 9) % SCREEN_WIDTH,
                               horizon, 0x100001 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.backdropScroll >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.backdropScroll >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(
                               2 * SCREEN_WIDTH + (this.backdropScroll >> 9) % SCREEN_WIDTH, horizon,
                               0x100001 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(-SCREEN_WIDTH + (this.backdropScroll >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell((this.backdropScroll >> 8) % SCREEN_WIDTH, horizon - d,
                               0x100002 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(SCREEN_WIDTH + (this.backdropScroll >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       this.drawCell(2 * SCREEN_WIDTH + (this.backdropScroll >> 8) % SCREEN_WIDTH,
                               horizon - d, 0x100002 + this.worldCellOffset, this.screenGraphics2,
                               this.screenGraphics);
                       int blockDepth = this.rowDistance[this.roadTopRow] & 0xFFFFFF00;
                       int blockStart = this.roadTopRow;
                       int lastBlock = 0;
                       int scan = this.roadTopRow;
                       while (lastBlock == 0) {
                           if (scan >= SCREEN_HEIGHT) {
                               scan--;
                               lastBlock = 1;
                           }
                           if (lastBlock != 0 || (blockDepth != (this.rowDistance[scan] & 0xFFFFFF00))) {
                               for (int line = blockStart; line < scan + lastBlock; line++) {
                                   if ((line >= this.hazardTop) && (line <= this.hazardBottom)) {
                                       continue;
                                   }
                                   // Seeding from the row's track distance keeps jitter and
                                   // stripes fixed to the road while it scrolls, instead of
                                   // changing every frame. trackWidth must be non-zero.
                                   this.random.setSeed(this.rowDistance[line] / 2);
                                   // nextInt() % 10 lies in -9..9. It is scaled by the row's width
                                   // relative to trackWidth, so near rows jitter more.
                                   int jitter = this.random.nextInt() % 10 * this.rowWidth[line]
                                           / this.trackWidth;
                                   int shade = this.rowDistance[line] - (this.cameraSpanPos >> 8);
                                   int shadeColor = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                   int left = this.rowLeft[line] + jitter;
                                   int width = this.rowWidth[line];
                                   this.screenGraphics2.setColor(this.roadColor + shadeColor);
                                   this.screenGraphics2.drawLine(left, line, left + width, line);
                                   this.screenGraphics2.setColor(this.groundColor + shadeColor);
                                   this.screenGraphics2.drawLine(0, line, left, line);
                                   this.screenGraphics2.drawLine(left + width, line, SCREEN_WIDTH, line);
                                   if ((this.rowDistance[line] & 4) == 0) {
                                       this.screenGraphics2.setColor(this.roadColor + shadeColor - 0x202020);
                                       int stripe = Math
                                               .abs(this.random.nextInt()) % this.trackWidth
                                               * width / this.trackWidth;
                                       this.screenGraphics2.drawLine(left + stripe, line, left + stripe
                                               + (width >> 6), line);
                                   }
                               }

                               blockDepth = this.rowDistance[scan] & 0xFFFFFF00;
                               blockStart = scan;
                           }

                           scan++;
                       }
                       this.drawTrackObjects();
                       if ((this.elapsedTicks < 10)
                               || (14 - (this.elapsedTicks << 1) + 33 - 10 > 0)) {
                           int lightRight = 0;
                           int lightMiddle = 0;
                           int lightLeft = 0;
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
                               if ((this.keysPressed & 4) != 0) {
                                   this.objects[18] |= 0x1400;
                                   this.objects[11] = 50;
                                   this.objects[10] = 1536;
                                   for (i = 0; i < 10; i++) {
                                       this.initStar(i);
                                   }
                               }

                           }
                           int lightX = 0;
                           if ((lightLeft != 0) || (lightMiddle != 0) || (lightRight != 0)) {
                               lightX = 16;
                           } else {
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
                       // This sorts raceOrder[0..3] by field 6, highest first. After a swap,
                       // first-- and break rescan the same slot, so slot 0 ends with the largest
                       // value.
                       for (int first = 0; first < 4; first++) {
                           for (i = first; i < 4; i++) {
                               if (this.objects[this.raceOrder[i] * 23 + 6] <= this.objects[this.raceOrder[first] * 23 + 6]) {
                                   continue;
                               }
                               int swap = this.raceOrder[i];
                               this.raceOrder[i] = this.raceOrder[first];
                               this.raceOrder[first] = swap;
                               first--;
                               break;
                           }
                       }
                       i = 10;
                       d = 0;
                       while (d < 4) {
                           this.objects[this.raceOrder[d] * 23 + 22] = d;
                           int shakeY = 0;
                           int shakeX = 0;
                           if (this.raceOrder[d] == 0) {
                               if ((this.objects[this.raceOrder[d] * 23 + 18] & 0x62) != 0) {
                                   shakeY = (this.frameCount + d & 3) - 1;
                                   if (shakeY == 2) {
                                       shakeY = 0;
                                   }
                                   shakeX = (this.frameCount + d & 3) - 2;
                                   if (shakeX == -2) {
                                       shakeX = 0;
                                   }
                               }
                               if ((this.objects[this.raceOrder[d] * 23 + 18] & 0x20000) == 0) {
                                   this.drawCell(i + shakeX, 2 + shakeY,
                                           0x160000 + this.objects[this.raceOrder[d] * 23],
                                           this.screenGraphics2, this.screenGraphics);
                                   this.drawCell(i + 8 + 2, 4,
                                           0x160010 + this.objects[this.raceOrder[d] * 23 + 22] + 1,
                                           this.screenGraphics2, this.screenGraphics);
                               }
                                   break;
                           }
                           d++;
                       }
                       // objects[6] / trackLength counts whole track lengths covered. The cell is
                       // clamped to 0x160005..0x160007.
                       int lapDigitCell = 0x160004 + ((this.objects[6]) / this.trackLength);
                       if (lapDigitCell < 1441797) {
                           lapDigitCell = 1441797;
                       } else if (lapDigitCell > 1441799) {
                           lapDigitCell = 1441799;
                       }
                       int lapDigitWidth = this.getCellWidth(lapDigitCell);
                       if ((this.objects[18] & 0x20000) == 0) {
                           this.drawCell(2, 166, lapDigitCell, this.screenGraphics2, this.screenGraphics);
                           this.drawCell(3 + lapDigitWidth, 166, 1441807, this.screenGraphics2,
                                   this.screenGraphics);
                           this.drawCell(3 + lapDigitWidth + 1 + 6, 166, 1441799,
                                   this.screenGraphics2, this.screenGraphics);
                       }
                       int itemCell = 0;
                       if (this.rouletteTicks != 0) {
                           itemCell = 1 + this.elapsedTicks & 3;
                       } else {
                           itemCell = this.objects[19] > 4 ? 1 : this.objects[19];
                       }
                       if ((itemCell != 0) && ((this.objects[18] & 0x20000) == 0)) {
                           this.drawCell(62, 2, 1441826 + itemCell - 1, this.screenGraphics2,
                                   this.screenGraphics);
                           if ((this.objects[19] > 4) && (this.rouletteTicks == 0)) {
                               this.drawCell(68, 2, 1441796 + (this.objects[19] - 4),
                                       this.screenGraphics2, this.screenGraphics);
                           }
                       }
                       this.drawCell(94, 2, 1441830, this.screenGraphics2, this.screenGraphics);
                       int gaugeWidth = 27 * this.objects[10] / 3072;
                       if (((this.objects[18] & 0x4000) == 0) || ((this.elapsedTicks & 1) == 0)) {
                           this.drawClipped(94, 2, 1441831, this.screenGraphics2,
                                   this.screenGraphics, 0, 0, gaugeWidth, 7);
                       }
                       if (((this.objects[18] & 0x4000) != 0) && ((this.elapsedTicks & 1) == 0)) {
                           this.drawCell(94, 2, 1441832, this.screenGraphics2, this.screenGraphics);
                       }

                       if ((this.objects[18] & 0x20000) != 0) {
                           int rowY = 40;
                           i = 0;
                           // results holds pairs of car id and time in tenths. resultsLength counts
                           // used ints, two per car.
                           while (i < this.resultsLength) {
                               this.drawCell(32, rowY, 0x160000 + this.results[i],
                                       this.screenGraphics2, this.screenGraphics);
                               int rightX = 32 + 68;
                               rowY += 4;
                               int time = this.results[i + 1];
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
                       if ((this.elapsedTicks >= 0)) {
                           this.updateCar(0);
                           this.updateCar(1);
                           this.updateCar(2);
                           this.updateCar(3);
                       }
                       this.updateItemObjects();
                       int target;
                       if ((this.objects[18] & 2) != 0) {
                           target = (this.objects[6] - 768 + this.trackLength) % this.trackLength;
                       } else {
                           this.cameraSide = this.objects[3] >> 1;
                           target = (this.objects[6] - 768 + this.trackLength) % this.trackLength;
                       }
                       int delta = target - this.cameraPos;
                       if (delta < -29184) {
                           delta += this.trackLength;
                       }
                       if (delta > 2304) {
                           this.cameraPos += 2304 + (delta - 2304 >> 2);
                       } else {
                           this.cameraPos += delta;
                       }
                       this.cameraPos = (this.cameraPos + this.trackLength) % this.trackLength;
                       // Each segmentCurves entry spans 65536 scroll units, so the camera repeats
                       // every segmentCurves.length entries.
                       this.cameraSpanPos = this.cameraPos % (this.segmentCurves.length << 16);
                       this.loadSegmentBank(((this.cameraSpanPos >> 16) + 1) % 2,
                               (this.cameraPos + 65536) % this.trackLength);
                       // This runs once, since racePhase then leaves 1. The choice depends on
                       // whether the first recorded id is car 0's.
                       if ((((this.objects[18] & 0x20000) != 0)) && (this.racePhase == 1)) {
                           if (this.results[0] == this.objects[0]) {
                               this.playTrack(1, 0, this.soundSetting, 1);
                           } else {
                               this.playTrack(2, 0, this.soundSetting, 1);
                           }
                           this.racePhase++;
                       } else if ((((this.objects[18] & 0x20000) != 0))
                               && ((this.elapsedTicks - 20 > this.playerFinishTick)
                                       && (((this.keysPressed & 0x10) != 0) || ((this.resultsLength >= 8)
                                               && (this.elapsedTicks - this.results[7] > 30))))) {
                           for (i = 0; i < 4; i++) {
                               if ((this.objects[this.raceOrder[i] * 23 + 18] & 0x20000) == 0) {
                                   this.results[this.resultsLength++] = this.objects[this.raceOrder[i] * 23];
                                   int remaining = (this.trackLength * 4
                                           - this.objects[this.raceOrder[i] * 23 + 6])
                                           / 1792;
                                   this.results[this.resultsLength++] = this.elapsedTicks + remaining;
                               }
                           }
                           this.releaseResources();
                           this.keyMap = this.menuKeyMap;
                           this.nextScreen = (this.currentScreen = 24);
                       }
                   } else {
                       this.screenGraphics2.setColor(0xffffff);
                       this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                       this.objects[18] &= 0xFFFFFEFF;
                   }
               }
               if ((this.elapsedTicks == -15) || (this.elapsedTicks == -14)) {
                   this.screenGraphics2.setColor(0x2FA410);
                   this.screenGraphics2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               }
           }

           if (savedHideCount == this.hideCount) {
               this.wasHidden = false;
           }
       }

       if (this.softKeysPending == 1) {
           this.softKeysPending = 0;
           this.screenGraphics2.setColor(0xffffff);
           this.screenGraphics2.setClip(0, 161, SCREEN_WIDTH, 15);
           this.screenGraphics2.fillRect(0, 161, SCREEN_WIDTH, 15);
           this.screenGraphics2.setColor(0);
           font = Font.getFont(0, 0, 8);
           this.screenGraphics2.setFont(font);
           if (this.rightSoftKey != null) {
               this.screenGraphics2.drawString(this.rightSoftKey.toString(), 130, 163, 24);
           }
           if (this.leftSoftKey != null) {
               this.screenGraphics2.drawString(this.leftSoftKey.toString(), 2, 163, 20);
           }
       }

       this.screenGraphics = (this.screenGraphics2 = null);
       frameDrawn = true;
   }
    
  }
