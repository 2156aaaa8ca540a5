package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameDelay, lastTick;
    public boolean paused = false;
    public long elapsed = 0;
    public static boolean doUpdate = false;
    public int menuIndex = 0;
    public StringBuffer message2 = null, message = null;
    public int focusIndex2 = 0;
    public Graphics screenGraphics2, screenGraphics;
    public int bufferWidth = 0, bufferHeight = 0;
    public int choice = 1;
    public byte currentTrack;
    public byte mode = 0; 
    public byte soundOn;
    public byte[] data; 
    public byte count; 
    public byte[] buffer;
    public StringBuffer mimeTypes[];
    public short[] lookupShorts;
    public int trackLoaded = 0;
    public Player musicPlayer;
    public ByteArrayInputStream streams[];
    public byte[] soundData[];
    public int playingIndex;
    public int counter = 0;
    public static Font font;
    public static int fontHeight;
    public static StringBuffer []labels;
    public static int textOffsetSaved;
    public static int imageWidth, imageHeight;
    public int readPos, scrollY, cameraX, cameraY, pressQueue[], releaseQueue[], keyState, keysPrev, keysPressed, ammo, quitConfirm = 0, prevIndex, activeSprites[];
    public LoadTask gameState;
    public Thread gameThread;
    public Random random, particleRandom;
    public int zoomFrame;
    public int cameraX3;
    public int scrollPos2;
    public int cameraX2;
    public int scrollPos;
    public byte animSpeed;
    public int bossHealth;
    public int colorA, colorB, colorC;
    public byte difficulty2 = 0;
    public int itemColors[] = {0x1D0000, 0x1D0002};
    public long lastInputTime;
    public int itemDelays[] = {2000, 2000};
    public Random rng;
    public int lastScreen = 1, originScreen = 0, nextScreen = 1, bestScore;
    public int confirmed = 1, lifeFlags = 0, shakeOffset = 0;
    public byte animState = 0, animDir = 0;
    public byte drawDone = 0;
    public int animFrame2 = 0;
    public int startY = 0, endX = 0, endY = 0;
    public int returnScreen = 0;
    public int cursor = 1;
    public int gravity = 1;
    public int baseY;
    public int lastKey = -1,fadeStep = 0;
    public int []fontWidths, colX;
    public Image []images;
    public int []hitBoxes;
    public int []frameDurations;
    public int numPower = 0, coinCount = 0, rebornCount = 0, defaultScreen = 3,itemIds[];
    public int originX, originY;
    public boolean arrowsShown;
    public int flags = 0;
    public int pTable[];
    public int cursorPos;
    public StringBuffer dialogText;
    public int dialogLines;
    public int bulletCount;
    public int []bulletX;
    public byte nextCam = 0;
    public int levelIndex = 0, attempts = 0;
    public byte difficulty = 0;
    public int cloudX, cloudY, bgOffset, parallaxX, brightness;
    public int categoryIndex;
    public int flashTimer;
    public int[] comboCounts = new int[3];
    public int comboLength = 0; 
    public int blinkTimer = 0;
    public int jitterX, jitterY;
    public int fillColor;
    public int newScore;
    public int[] keyLengths = {2, 2, 2, 2, 1, 4, 4, 2, 1, 1, 2, 4};
    public char[] charBuffer;
    public int[] glyphIndex;
    public char[][] labelChars;
    public char[][] defaultNames = {{'C', 'O', 'C'}, {'S', 'H', 'I'}, {'B', 'O', 'B'}, {'Z', 'A', 'R'}};
    public int[] cardValues;
    public int[] cardCounts;
    public int[] cardStates;
    public int loadState = -1;
    public int fontWidth = 0;
    public int fontHeight2 = 0;
    public int shakeX = 1, shakeDir = 1;
    public int[] channels;
    public int[] channelIndex;
    public int[] channelVolume;
    public int autoPlay;
    public int[] coefficients;
    public int[] buffer2;
    public int boundary;
    public int enemyHealth;
    public int enemySpeed;
    public int cutoffY;
    public byte[] trackData;
    public byte[] mapFlags;
    public int[] depthBuffer; 
    public int[] platformY; 
    public int[] clipBuffer; 
    public int curveStart, curveSlope, baseOffset, centerX, centerY, respawnX, respawnY, cameraLimit;
    public int endRow;
    public int outroTimer;
    public int bandStart, bandEnd;
    public int carIndex;
    public int trackLength;
    public int itemCounts[];
    public int bossPhase;
    public byte[] randomTable;
    public byte[][] behaviorTable;
    public int animLength;
    public int[]curveTable;
    public int[]handlingTable;
    public int []gripTable;
    public int aheadScale = 100, behindScale = 100;
    public int elapsedTicks, lastTickEvent, colorBase, groundHeight;
    public int slotScores[];
    public int slotNames[];
    public int slotLevels[];
    public int activeIndex;
    public int bestScores[];
    public int bestTimes[];
    public int recordFlags[];
    public int hudValues[];
    public int recordCount;
    public int[] activeEvents;
    public int activeEventCount;
    public int activeBank;
    public int bufferIndex[];
    public int bufferMode = 0;
    public int bufferSizes[];
    public int buttonCodes[];
    public byte bankIndex[];
    public short cellIds[][];
    public short cellFlags[][];
    public short cellDx[][];
    public short cellDy[][];
    public short cellTimes[][];
    public short cellDurations[][];
    public Image bankImages[];
    public int clipX, clipY, clipWidth, clipHeight, cursorX = 0;
    public byte currentBank;
    public byte bankSlots[];
    public StringBuffer[][] menuText;
    public int loadStep = 0;
    public int textOffsets[][];
    public CKR midlet;
    public boolean exitRequested = false;
    public int exitCode = 0;
        @Override
    public void run() {
        removeCommand(null);
        
        setFullScreenMode(true);
        Thread currentThread = Thread.currentThread();
        // Runs until the midlet's state drops to 0, then shuts the midlet down.
        for (;  midlet.state != 0;) {
            if (!paused) {
               lastTick = System.currentTimeMillis();
                doUpdate = false;
		// Waits for doUpdate, which is set elsewhere, so a frame is handled before timing starts.
		repaint();
                while (!doUpdate)
		    currentThread.yield();
                // Then waits until frameDelay ms have passed since the tick began, capping the
                // frame rate.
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
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    public void setTexts(StringBuffer message1, StringBuffer message2) {
        // Setting menuIndex to 1 marks that a pair of messages is set.
        menuIndex=1;
        message = message1;
        this.message2 = message2;
        
    }
    /**
     * Called on the player's event thread, hence synchronized; reaching the end marks nothing as
     * playing.
     */
    synchronized public void playerUpdate(Player player, String event, Object eventData) {
		if(event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
                    playingIndex = -1;
    }
    
    public int getTrackCount() {
        if(currentTrack == -1)
            return 0;
        
        // each track group starts at an offset read from a two-byte table entry
        int idx = data[(currentTrack << 1)] + (data[(currentTrack << 1) + 1] << 8);
        return data[idx];
    }
    public boolean loadNextTrack() {
        if(currentTrack == -1)
            return true;
        
        // The group's byte after its count lists track ids; trackLoaded picks the next one, so
        // each call loads one track.
        int idx = data[(currentTrack << 1)] + (data[(currentTrack << 1) + 1] << 8);
        int trackId=0;
        int id = data[idx + 1 + trackLoaded];
        InputStream is;
        try {
            is = getClass().getResourceAsStream("S0");
            // lookupShorts holds pairs per track id: [2*id] is the byte offset into resource S0
            // and [2*id+1] the length.
            is.skip(lookupShorts[id << 1]);
            loadPlayer(id, is, lookupShorts[1 + (id << 1)]);
            // Only counts on success; a failed load is retried with the same id on the next call.
            ++trackLoaded;
        } catch(Exception e) {
            
        }
        // True once every track of the group is loaded, and at once when no group is selected.
        return trackLoaded == getTrackCount();
    }
    public void selectTrack(int idx) {
        InputStream fs; 
	if(currentTrack == idx)
            return;
        // soundOn serves as the upper bound on group indices here.
        if(idx >= soundOn)
            return;
        if(currentTrack != -1) {
            // Passing false clears currentTrack as well as releasing the old group's slots.
            stopTrack(false);
        }
        int p = data[idx << 1] + (data[(idx << 1) + 1] << 8);
        try {
            int j = 0;
            // Unlike loadNextTrack, this loads every track of the group in one call.
            for(int nTracks = data[p++]; nTracks > 0; --nTracks) {
                j = data[p++];
                    fs = getClass().getResourceAsStream("S0");
                    fs.skip(lookupShorts[j << 1]);
                    loadPlayer(j, fs, lookupShorts[1 + (j << 1)]);
            }
            
        } catch(Exception e) {}
        
        // Set even if a load threw, so a partly loaded group still counts as current.
        currentTrack = (byte)idx;     
    }
    

    public void stopTrack(boolean unloadOnly) {
        if(currentTrack == -1) return;
       
        // Mutes whatever is playing before the slots are released.
        setTrackVolume(0, 0);
        setTrackVolume(1, 0);
        playingIndex = -1;
        playingIndex = -1;
        for(int j, p = data[currentTrack << 1] + (data[(currentTrack << 1) + 1] << 8), nTracks = data[p++]; nTracks != 0; --nTracks) { 
            j = data[p++];
                releaseTrackSlot(j);
        }
        
        // true keeps the group selected but restarts loadNextTrack from its first track; false
        // deselects the group and leaves trackLoaded as it is.
        if (unloadOnly)
            trackLoaded = 0;
        else
            currentTrack = -1;
    }

    

    public void initTrackSlots(int startId, int nTracks) {
        
        // A zero or negative count leaves the existing slot arrays untouched.
        if(nTracks <= 0){
            return ;
        }
        
        streams = new ByteArrayInputStream[nTracks];
        soundData = new byte[nTracks][];
    	counter = nTracks;
    	playingIndex = -1;
    	for(int i = 0; i < counter; i++) {
            streams[i] = null;
        }
    }
    public void loadPlayer(int id, InputStream is, int length) throws Exception {
	// A slot already holding data is not reloaded; mimeTypes is chosen by the type index in
	// buffer[id].
	if(streams[id] == null) {
            byte[] buff = new byte[length];
            is.read(buff, 0, length);
            soundData[id]= buff;
            streams[id] = new ByteArrayInputStream(soundData[id]);
            musicPlayer= Manager.createPlayer(streams[id], mimeTypes[buffer[id]].toString() );
	}
    }
    
    public void playTrack(int id, int flags, int volume, int loopCount) {
	VolumeControl vc;
	if(volume== 0) {
            return;
	}
        // counter is the slot count set by initTrackSlots.
        if(id > counter) {
            return;
        }
    	try {
            // Only one Player exists at a time; the previous one is fully released before a new
            // one is built.
            if(musicPlayer != null ) {
               musicPlayer.stop();
               musicPlayer.deallocate();
               musicPlayer.close();
            }
	    if(streams[id] == null) {
                streams[id] = new ByteArrayInputStream(soundData[id]);
            }
            // Rewinds the shared stream so the track always starts from its first byte.
            streams[id].reset();
            musicPlayer = Manager.createPlayer(streams[id], mimeTypes[buffer[id]].toString());

            musicPlayer.realize();
            // Busy-waits, yielding, until the player reaches each state before the next call.
            while( musicPlayer.getState() != Player.REALIZED ) {
                Thread.currentThread().yield();
            }
	    musicPlayer.setLoopCount(loopCount);
	    musicPlayer.start();
            while( musicPlayer.getState() != Player.STARTED ) {
                Thread.currentThread().yield();
            }
	    playingIndex = id;
            vc = ((VolumeControl)(((Controllable)musicPlayer).getControl("VolumeControl")));
	    vc.setMute(false); 
	    // VolumeControl levels run 0 to 100, so a volume of 1 gives 99.
	    vc.setLevel( (int)99 * (int)volume);
        } catch(Exception e) {
        	// Any failure leaves the state as nothing playing.
        	playingIndex = -1;
        }
        mode = 1;
    }
    

    public void setTrackVolume(int id, int volume) {
        if (musicPlayer == null)
                        return;
		if(playingIndex == -1) {
			return;
    		}
		try {
            // Only a started player is adjusted; otherwise the call does nothing.
            if( musicPlayer.getState() == Player.STARTED ) {
		VolumeControl vc = (VolumeControl)(((Controllable)musicPlayer).getControl("VolumeControl"));
                // Zero mutes; other values go to setLevel unscaled, unlike the 99 factor in
                // playTrack.
                if (volume == 0)
                    vc.setMute(true);
            else
                vc.setMute(false);
                    vc.setLevel((int)volume);
            }
        } catch (Exception e) {}
    }

    public void releaseTrackSlot(int id) {
	if(streams[id] != null) {
            streams[id] = null;
	}
	if(soundData[id] != null) {
            soundData[id] = null;
        }
        
    }

    public static int readInt(byte[] b, int pos) {
        // Little-endian: the low three bytes are made unsigned and the top byte stays signed, so
        // the sign comes from b[pos + 3]; bytes {0x01, 0x02, 0x00, 0x00} give 513.
        return (b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) | ((b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) << 8) | ((b[pos++] < 0 ? 256 + b[pos - 1] : b[pos - 1]) << 16) | (b[pos]<< 24);
    } 

    public static int writeInt(int i, byte[] b, int pos) {
        b[pos++] = (byte)(i & 255);
        b[pos++] = (byte)((i >> 8) & 255);
        b[pos++] = (byte)((i >> 16) & 255);
        b[pos++] = (byte)((i >> 24) & 255);
        // Returns the position just past the four bytes written, for chaining.
        return pos;
    } 
 
    public InputStream openResource(String resPath) {
        return getClass().getResourceAsStream(resPath);
    }
     
    public static int readUnsignedByte(InputStream is)  {
        int ret = -1;
        try {
            // -1 both at end of stream and on an I/O error.
            ret = is.read();
        } catch (Exception e) {
        }
        return ret;
    }
     
    public static byte readByte(InputStream is)  {
        byte ret = -1;
        try {
            // End of stream also gives -1 here, which cannot be told apart from a stored 0xFF
            // byte.
            ret = (byte)is.read();
        } catch (Exception e) {
        }
        return ret;
    }
     
    public static short readShort(InputStream is)  {
        short ret = 0;
        try {
            // Little-endian, low byte first; at end of stream the result becomes -1 for the same
            // reason as in readStreamInt.
            ret = (short)is.read();
            ret |= is.read() << 8;
        } catch (Exception e) {
        }
        return ret;
    }
     
    public static int readStreamInt(InputStream is)  {
        int ret = 0;
        try {
            // At end of stream read() returns -1, and OR-ing -1 sets every bit, so a short read
            // yields -1 rather than a partial value.
            ret = (short)is.read();
            ret |= is.read() << 8;
            ret |= is.read() << 16;
            ret |= is.read() << 24;
        } catch (Exception e) {
        }
        return ret;
    }
     
    public static void readBytes(InputStream is, byte []b, int pos, int len)  {
        try {
            // No end-of-stream check: past the end the remaining entries are filled with -1.
            for(int i =0; i < len; ++i)
                b[pos++] = readByte(is);
        } catch (Exception e) {
        }
    }
     
    public static void readShorts(InputStream is, short[] s, int pos, int len)  {
        try {
            for(int i =0; i < len; ++i)
                s[pos++] = readShort(is);
        } catch (Exception e) {
        }
    }
     
    public static void readInts(InputStream is, int[] i, int pos, int len)  {
        try {
            for(int j =0; j < len; ++j)
                i[pos++] = readStreamInt(is);
        } catch (Exception e) {
        }
    }

    public static int skipBytes(InputStream is, int count) {
        try {
            // May skip fewer bytes than asked; -1 only on an exception.
            return (int)is.skip(count);
        } catch (Exception e) {
            return -1;
        }
    }

      public static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }
    public static int saveRecord(String name, int recordNumber, int len, byte[] data) {
        RecordStore db = null;
        int n;
	try {
			db = RecordStore.openRecordStore(name, true);
			n = db.getNumRecords();
	
			// RMS record ids start at 1, so slot n is record n + 1; empty records are added until
			// that id exists.
			for(int i = n; i < (recordNumber + 1); i++) {
				db.addRecord(null, 0, 0);
			}
			
            // Space freed by overwriting the existing record is counted toward what is available.
            if(db.getSizeAvailable() + db.getRecordSize(recordNumber + 1) < len) {
            	db.closeRecordStore();
            	return -1;
            }
	
	    	db.setRecord(recordNumber + 1, data, 0, len);
	    	// Returns the bytes written, or -1 when space runs out or the store fails.
	    	n = len;
			if(db != null){
				db.closeRecordStore();
			}
    	} catch(RecordStoreException rse) {
    		n = -1;
    	}
	return n;
    }

    public static byte[] loadRecord(String name, int recordNumber) {
        RecordStore db = null;
        byte[] data = null;
	try {
        	// Opened without create, so a missing store ends in the catch and returns null.
        	db = RecordStore.openRecordStore(name, false);
    	    // null also when the requested slot was never written.
    	    if(db.getNumRecords() < (recordNumber + 1)) {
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
    
     
    public static void drawOutlinedString(String str, Graphics g, int x, int y, int anchor) {		
	// Nine draws over a 3x3 offset grid, centre included, give a one-pixel border once the main
	// text is drawn on top.
	for(int sx = -1; sx < 2; ++sx)
            for(int sy = -1; sy < 2; ++sy)
		g.drawString(str, x + sx, y + sy, anchor);
		
    }

     
    /**
     * Flags: 1 draws an outline, 2 measures only and then recurses to centre vertically, 4 pages
     * through text from textOffsetSaved.
     */
    public static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int interline, int textWidth, int textHeight, int color, int flags, int outlineColor, int ls) {
	int dy;
	int ch2;
	int i2 = 0;
	String s;
	String s2;
	StringBuffer line;
	byte b3 = 0;
	
		s = text.toString();
        
        font = Font.getFont(fontFace, fontStyle, fontSize);
	
	if(g != null)
		g.setFont(font);
	
		s2 = "";
        ch2 = interline;
	
	if((flags & 4) != 0) {
		// Paged mode resumes where the last page stopped.
		s = s.substring(textOffsetSaved);
	}

	int i = 0;

	int c = 0;
	
	line = new StringBuffer();

	int len = s.length();
    
	fontHeight = 0;
	dy = y;
	// In the measuring pass dy starts at 0, so it ends as the total text height.
	if((flags & 2) != 0)
            dy = 0;
	
	while(c < len) {
            i2 = s.indexOf(" ", i);
            if(i2 == -1) {
                i2 = s.length() - 1;
            } 
            s2 = s.substring(i, i2 + 1);
        
            // '@' forces a line break, '&' followed by a number inserts a label
            int c2 = s2.indexOf("@");
		
            if(c2 != -1) {
                s2 = s2.substring(0, c2);		    
		++c;
            } else if(s2.indexOf("&") != -1) {
                int num = 0;
                int ch;
                for(ch = 1; ch < s2.length(); ++ch) {
                        char sysCh = s2.charAt(ch);
                        if(sysCh < '0' || sysCh > '9')
                            break;
                        num = (num * 10 + (sysCh - '0'));
                    }
                // Labels are 1-based: "&1" inserts labels[0]; the digits after '&' are consumed.
                String s4 = labels[num-1].toString();
                s = s.substring(0, i) + s4 + s.substring(i + ch);
                c += ch;
                    len += s4.length();
                    s2 = "";
            } else {
                    i += s2.length();
            }
            int j2 = (font.stringWidth(s2 + line.toString())) + (b3 * line.length());	    
	    if(j2 > textWidth || c + line.length() >= len || c2 != -1) {
		if(c2 != -1 ) {
                    if(j2 < textWidth) {
                        line.append(s2);
                        i += c2 + 1;
                    }
                    s2 = "";
		}
		
	        if((flags & 2) == 0) {
                    // Words are split only on ' ', so '\247' keeps words together and is drawn as
                    // a space.
                    String s3 = line.toString().replace('\247', ' ');
		    if(g!= null) {
                        int dx = 0;
                        if((anchor & 1) != 0) {
                            dx = ((s3.length() * b3) >> 1);
                        }
                        if((flags & 1) != 0) {
                            g.setColor( outlineColor);
                            drawOutlinedString(s3, g, x-dx, dy, anchor);
                        }
                        g.setColor(color);
                        g.drawString(s3, x-dx, dy, anchor);
		    }

                    j2 = (font.stringWidth(s3)) + (b3 * s3.length());

                    // fontHeight is reused to hold the widest drawn line's width.
                    if(j2 > fontHeight) {
                        fontHeight = j2;
		    }
			
	        }
	        c += line.length();
	        line.setLength(0);		
	        dy += interline;
	        ch2 += interline;
            
	        // In paged mode drawing stops once the next line would pass textHeight.
	        if((flags & 4) != 0 && ch2 > textHeight) {
                    break;
                }
	    }
             
		line.append(s2);		
		
		}
		if((flags & 2) != 0) {
			// Centres the block: 3 lines at interline 12 give dy 36, so drawing starts at y - 18.
			return drawWrappedText(text, g, x, y - (dy >> 1), anchor, fontFace, fontStyle, fontSize, interline, textWidth, textHeight, color, flags & ~2, outlineColor, ls);
		}

          
		if((flags & 4) != 0) {
			if(c < len) {
				// Stores where the next page starts; after the last page it wraps back to 0.
				textOffsetSaved += i - s2.length();
			}
			else
				textOffsetSaved = 0;
		}
		
		return dy;
	}

    
     
    public static Image loadImage(String path) {		 
	// Paths are relative to /CKR/; on success the static imageWidth and imageHeight hold this
	// image's size.
	path = "/CKR/" + path;
	Image img = null;
	try {
            img = Image.createImage(path);
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
	} catch(Exception e) {
            // A missing or unreadable image yields null rather than an exception.
            img = null;
	}
	return img;
	
    }

    
    public static void drawProgressBar(int x, int y, int width, int height, int curLevel, int maxLevel, int borderColor, int color, Graphics g) {
		int c1, c2;
		final int STRAIN = 2; 
		
		// Inner width leaves a 2-pixel margin each side.
		c1 = width - (STRAIN << 1);
		g.setColor(0xFFFFFF);
		g.fillRect(x,  y,  width, height);
		
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		
		// Width 104 gives inner 100, so level 50 of 100 fills 50 pixels; maxLevel must not be 0.
		c2 = (1 * curLevel * c1) / maxLevel;
		g.setColor(color);
		g.fillRect(x + STRAIN, y + STRAIN, c2, height - (STRAIN << 1)); 
		
	}
    
    
    // maps raw key codes (digits, star, pound and device soft keys) and game actions to button indices
    public int mapKeyToButton(int keyCode)  {
	    int ret;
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
            	// Only codes not matched above reach this; UP, DOWN, LEFT, RIGHT, FIRE and GAME_A
            	// to GAME_D become 23 to 31.
            	ret = getGameAction(keyCode);
            	if(ret == Canvas.UP)
                    ret = 23;
            	else if(ret == 6)
                    ret = 24;
            	else if(ret == Canvas.LEFT)
                    ret = 25;
            	else if(ret == 5)
                    ret = 26;
            	else if(ret == 8)
                    ret = 27;
            	else if(ret == 9)
                    ret = 28;
            	else if(ret == 10)
                    ret = 29;
            	else if(ret == 11)
                    ret = 30;
                else if(ret == 12)
                    ret = 31;
            	else
                    ret = 34;
            }
               return ret;
    }
    
  }
