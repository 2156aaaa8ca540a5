package game;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the menus. updateMenus advances the menu state machine by one frame. transitionState
 * is 0 while a screen fades in, 1 while it takes input, and 2 while it fades out toward
 * nextScreen.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameDelay;
    public long timeMark;
    public boolean busy = false;
    public long elapsed = 0L;
    public static boolean debugMode = false;
    public int overlayState = 0;
    public StringBuffer textBuffer = null;
    public int initState = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int soundSetting = 1;
    public byte optionByte;
    public byte[] dataBytes;
    public ByteArrayInputStream[] soundStreams;
    public int playingIndex;
    public int frameCounter = 0;
    public static Font font;
    public static StringBuffer[] labels;
    public int heldKeys;
    public int pressedKeys;
    public int[] layout;
    public Thread loop;
    public Random random;
    public byte stateByte;
    public int counter;
    public byte splashStep = 0;
    public int[] splashImages = {1900544, 1900546};
    public long stepStartTime;
    /**
     * Display time in milliseconds for each entry of splashImages.
     */
    public int[] splashDurations = {2000, 2000};
    public Random jitterRandom;
    public int screen = 1;
    public int nextScreen = 1;
    public int previousScreen;
    public int musicFlag = 1;
    public int redrawFlags = 0;
    public int textHeight = 0;
    public byte transitionState = 0;
    public byte ready = 0;
    public byte languageIndex = 0;
    public int stateFrame = 0;
    public int pageId = 0;
    public int selection = 0;
    public int lastSelection = 0;
    public int returnScreen = 0;
    public int savedCursor = 1;
    public int lastCursor = 1;
    public int topY = 0;
    public int itemY = -1;
    public int loadStep = 0;
    public int[] itemPos;
    public int[] itemLeft;
    public Image[] images;
    public int[] itemSize;
    public int[] screenCursor;
    public int fadeSteps = 3;
    public int scrollOffset;
    public int screenFlags = 0;
    public int[] screenFlagTable;
    public int cursorPos;
    public StringBuffer nameBuffer;
    public byte unlockedLevel = 0;
    public int selectedWorld = 0;
    public int round = 0;
    public byte gameMode = 0;
    public int characterIndex;
    public int previousChoice;
    public int choice;
    public int selectedCharacter;
    public int characterShown;
    public int worldIndex;
    public int levelIndex;
    public int[] statBars = new int[3];
    public int endingFlag = 0;
    public int shakeTimer = 0;
    public int shakeX;
    public int shakeY;
    public int iconId;
    public int score;
    /**
     * Twelve entries, three stat divisors for each of four characters. Each bar's target is 18 /
     * divisor.
     */
    public int[] statDivisors = {2, 2, 2, 2, 1, 4, 4, 2, 1, 1, 2, 4};
    public char[] playerName;
    public int[] levelRecords;
    public char[][] recordNames;
    /**
     * Pairs of [character, time], one per finishing place.
     */
    public int[] results;
    /**
     * totals is indexed by rotated slot, where slot 0 is the player's character. ranking holds
     * slot indices ordered by total.
     */
    public int[] totals;
    public int[] ranking;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int[] auxTable;
    public int[] defaultLayout;
    public StringBuffer[][] languageNames;
    public LauncherMidlet midlet;

    /**
     * One frame of the menu screens. Each screen does its setup when stateFrame and
     * transitionState are both 0, draws, and sets nextScreen to leave. The common code at the end
     * performs the fade and the switch.
     */
    public void updateMenus() {
        layout = defaultLayout;
        frameDelay = 40L;
        // While initState is 0 the language and text bank are reloaded and the fade state is
        // reset.
        if (initState == 0) {
            loadLanguage(languageIndex);
            loadTextBank(1);
            stateFrame = 0;
            ready = 0;
            transitionState = 0;
        }
        if (transitionState == 0) {
            if (screenFlags == 1024) {
                screenFlags = 0;
            }
            screenFlags = screenFlagTable[screen];
            // The fade-in ends only once ready is 1. After that it waits for more than 10 frames,
            // a key press or screen flag 0x80, whichever comes first. finishLoading runs before
            // state 1 so the screen is complete when input starts.
            if (ready == 1 && (stateFrame > 10 || pressedKeys != 0 || (screenFlags & 0x80) != 0)) {
                finishLoading();
                transitionState = 1;
                pressedKeys = 0;
            }
        } else if (transitionState == 2 && (stateFrame == 5 || pressedKeys != 0 || (screenFlags & 0x100) != 0)) {
            stateFrame = 5;
            pressedKeys = 0;
        }
        // The full 176 rows are used when flag 0x200 or 0x800 is set. Otherwise the bottom 15 rows
        // are left out of the clip.
        int clipHeight = 176;
        if ((screenFlags & 0xa00) == 0) {
            clipHeight = 161;
        }
        setBufferClip(0, 0, 132, clipHeight);
        screenGraphics.setClip(0, 0, 132, clipHeight);
        // The pause menu, and the confirmation reached from it, draw a flat fill instead of the
        // menu background.
        if (screen != 14 && (screen != 8 || previousScreen != 14)) {
            if ((screenFlags & 2) != 0) {
                drawBackground(clipHeight);
            }
        } else {
            screenGraphics.setColor(3122192);
            screenGraphics.fillRect(0, 0, 132, clipHeight);
        }
        if ((screenFlags & 0x800) != 0) {
            int height = 176;
            if ((screenFlags & 0x200) == 0) {
                height -= 15;
            }
            screenGraphics.setClip(0, 0, 132, height + 0);
            setBufferClip(0, 0, 132, height + 0);
        } else {
            // The clip starts 2 rows above topY. With topY 6 and no 0x200 flag it spans y 4 to
            // 161, a height of 172 - 15 = 157.
            int height = 176 - (topY - 2);
            if ((screenFlags & 0x200) == 0) {
                height -= 15;
            }
            screenGraphics.setClip(0, topY - 2, 132, height);
            setBufferClip(0, topY - 2, 132, height);
        }
        if (screen == 1) {
            // splash images
            if (stateFrame == 0) {
                loadResource(29);
                loadResource(4);
                loadResource(6);
                loadResource(2);
                loadResource(8);
                loadResource(10);
                loadResource(26);
            }
            // Two splash images are shown, and splashDurations is indexed by splashStep too. Both
            // arrays must keep at least two entries.
            if (splashStep == 2) {
                loadResource(28);
                splashStep = 0;
                nextScreen = 10;
            } else if (stateFrame == 1 && transitionState == 0) {
                setSoftKeys(null, null);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 132, 176);
                choice = 88;
                if (splashImages[splashStep] == 1900544) {
                    choice = 44;
                    drawSprite(66, 132, 1900545, screenGraphics, bufferGraphics);
                }
                drawSprite(66, choice, splashImages[splashStep], screenGraphics, bufferGraphics);
                stepStartTime = System.currentTimeMillis();
            } else if (stateFrame > 0 && System.currentTimeMillis() - stepStartTime >= splashDurations[splashStep]) {
                if (splashStep == 1) {
                    loadResource(12);
                    loadResource(14);
                    loadResource(0);
                }
                loadResource(27);
                loadResource(25);
                splashStep++;
                // The increment at the end of the method turns this 0 into 1. The next frame
                // therefore draws the following image through the stateFrame == 1 branch, without
                // repeating the stateFrame == 0 loads.
                stateFrame = 0;
            }
        } else if (screen == 2) {
            // title screen
            if (stateFrame == 0 && transitionState == 0) {
                freeResource(29);
                setSoftKeys(null, null);
                ready = 1;
            }
            if (stateFrame == 10 && transitionState == 1 && musicFlag == 1) {
                prepareSound(0);
                playSound(0, 0, soundSetting, 1);
            }
            if (stateFrame >= 20 && transitionState == 1) {
                setSoftKeys(getText(1), null);
            }
            drawSprite(66, 59, 1835008, screenGraphics, bufferGraphics);
            // Input is accepted only from frame 20 of the interactive state, when the soft key
            // appears. Music starts at frame 10 if musicFlag is 1.
            if ((pressedKeys & 0x10) != 0 && transitionState == 1 && stateFrame >= 20) {
                stopPlayer(0, 0);
                playingIndex = -1;
                musicFlag = 1;
                nextScreen = 3;
            }
        } else if (screen == 10) {
            // language selection
            if (stateFrame == 0 && transitionState == 0) {
                choice = languageIndex;
                loadLanguageNames();
                for (int i = 2; i < 7; i++) {
                    labels[i] = new StringBuffer().append((Object) languageNames[0][i - 2]);
                }
                // labels[1] refers to the same StringBuffer as the selected language name, not a
                // copy of it.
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
                layoutText(screenGraphics, 65565, 1, itemPos[3], 1, 122, 132);
                previousChoice = choice;
            }
            selection = runMenu(screenGraphics, getMenu(16), 0, 2, 1);
            if (transitionState == 1) {
                // (stateFrame >> 2 & 1) * 2 alternates between 0 and 2 every four frames. Both
                // arrows bob by 2 pixels toward the centre.
                drawSprite(16 + (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638401, screenGraphics, bufferGraphics);
                drawSprite(116 - (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638400, screenGraphics, bufferGraphics);
            }
            // previousChoice is set before the keys are read. A change made this frame is
            // therefore detected and redrawn at the top of the next frame.
            previousChoice = choice;
            if ((pressedKeys & 1) != 0) {
                choice--;
                if (choice < 0) {
                    choice = 4;
                }
            } else if ((pressedKeys & 2) != 0) {
                choice = (choice + 1) % 5;
            }
            // A result of -1 also has bit 0x80 set. Outside the options menu, backing out
            // therefore neither leaves nor confirms.
            if (selection == -1 && previousScreen == 5) {
                unloadBank(1);
                lastSelection = selection;
                nextScreen = 5;
            } else if ((selection & 0x80) == 0) {
                unloadBank(1);
                languageIndex = (byte) choice;
                loadLanguage(languageIndex);
                if (previousScreen == 5) {
                    nextScreen = 5;
                } else {
                    nextScreen = 13;
                }
                saveSettings();
            }
        } else if (screen == 13) {
            // sound setting
            if (stateFrame == 0 && transitionState == 0) {
                if (previousScreen == 5) {
                    setSoftKeys(getText(3), getText(4));
                } else {
                    setSoftKeys(getText(3), null);
                }
                // choice is the reverse of soundSetting: setting 1 shows choice 0 and text 5,
                // setting 0 shows choice 1 and text 6. The same mapping converts it back when
                // confirming, so soundSetting must be 0 or 1.
                choice = (soundSetting + 1) % 2;
                labels[0] = new StringBuffer().append((Object) getText(65560));
                previousChoice = choice;
                labels[1] = new StringBuffer().append((Object) getText(5 + choice));
            }
            if (choice != previousChoice) {
                labels[1] = new StringBuffer().append((Object) getText(5 + choice));
                layoutText(screenGraphics, 65565, 1, itemPos[3], 1, 122, 132);
                previousChoice = choice;
            }
            selection = runMenu(screenGraphics, getMenu(16), 0, 2, 1);
            if (transitionState == 1) {
                drawSprite(16 + (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638401, screenGraphics, bufferGraphics);
                drawSprite(116 - (stateFrame >> 2 & 1) * 2, itemPos[3] + (itemSize[3] >> 1), 1638400, screenGraphics, bufferGraphics);
            }
            previousChoice = choice;
            if ((pressedKeys & 1) != 0) {
                choice--;
                if (choice < 0) {
                    choice = 1;
                }
            } else if ((pressedKeys & 2) != 0) {
                choice = (choice + 1) % 2;
            }
            if (selection == -1 && previousScreen == 5) {
                lastSelection = selection;
                nextScreen = 5;
            } else if ((selection & 0x80) == 0) {
                soundSetting = (choice + 1) % 2;
                // Coming from the options menu returns there. First-time setup continues to the
                // title screen.
                nextScreen = previousScreen == 5 ? 5 : 2;
                saveSettings();
            }
        } else if (screen == 3) {
            // main menu
            if (stateFrame == 0 && transitionState == 0) {
                freeResource(16);
                setSoftKeys(getText(3), null);
            }
            selection = runMenu(screenGraphics, getMenu(0), 0, getMenu(0).length, 2);
            // Main menu entries lead to game modes (4), options (5), screen 6, and the exit
            // confirmation.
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
        } else if (screen == 4) {
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics, getMenu(1), 0, getMenu(1).length, 2);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = 3;
            } else if (selection == 1) {
                // gameMode 0 chooses a world for a run of rounds on screen 16. gameMode 1 chooses
                // a single level on screen 17.
                gameMode = 0;
                nextScreen = 16;
            } else if (selection == 0) {
                gameMode = 1;
                nextScreen = 17;
            } else if (selection == 2) {
                nextScreen = 7;
            }
        } else if (screen == 8) {
            // confirmation
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(5), getText(6));
                screenCursor[screen] = 0;
            }
            selection = runMenu(screenGraphics, getMenu(16), 0, 1, 1);
            if (selection == -1) {
                lastSelection = selection;
                nextScreen = previousScreen;
            } else if (selection == 0) {
                if (previousScreen == 14) {
                    endGame();
                    // Resources 26, 27 and 28 are freed when a level starts. They are reloaded
                    // here because the menus are entered again from a running game.
                    loadResource(26);
                    loadResource(27);
                    loadResource(28);
                    setSoftKeys(null, null);
                }
                // returnScreen -1 means the confirmation was for the exit entry. It changes the
                // midlet state instead of moving to another screen.
                if (returnScreen == -1) {
                    midlet.runState = 0;
                } else {
                    if (returnScreen == 3) {
                        score = 0;
                    }
                    nextScreen = returnScreen;
                }
            }
        } else if (screen == 19) {
            // name entry
            if (stateFrame == 0) {
                setSoftKeys(getText(3), null);
            }
            selection = editName(playerName, 3);
            if ((selection & 0x80) == 0) {
                topY = 6;
                if (score != -1) {
                    layoutText(screenGraphics, 65593, 0, topY + 2, 1, 122, 132);
                } else {
                    layoutText(screenGraphics, 65605, 0, topY + 2, 1, 122, 132);
                }
                redrawFlags |= 1;
                int nameY = itemPos[1] + itemSize[1] + 10;
                labels[1] = nameBuffer;
                layoutText(screenGraphics, 65565, 1, nameY, 1, 122, 132);
                itemPos[2] = 26;
                repaintBuffer();
                ready = 1;
            }
            drawFrame(0);
            drawResultRow(results[(characterIndex << 1) + 1], results[characterIndex << 1], itemPos[1] + itemSize[1] + 10, 0, 1);
            // Bit 1 of stateFrame makes the box blink, shown for two frames and hidden for two.
            if (transitionState == 1 && (stateFrame & 2) == 2) {
                // blinking box around the letter being edited
                font = Font.getFont(0, 0, 0);
                screenGraphics.setFont(font);
                int textWidth = font.stringWidth(nameBuffer.toString());
                int cursorOffset = font.stringWidth(nameBuffer.toString().substring(0, cursorPos));
                int boxHeight = itemSize[3];
                if (boxHeight < 16) {
                    boxHeight = 16;
                }
                boxHeight += 2;
                // (boxHeight - itemSize[3]) >> 1: the box height is raised to at least 16 plus 2,
                // and the difference is split evenly above the text.
                int boxY = itemPos[3] + (boxHeight - itemSize[3] >> 1);
                int boxX = cursorOffset + ((itemSize[2] - textWidth >> 1) + itemPos[2] - 1);
                screenGraphics.setColor(-1);
                // substring(cursorPos, cursorPos + 1) requires cursorPos to be below the length of
                // nameBuffer.
                screenGraphics.drawRect(boxX - 1, boxY, font.stringWidth(nameBuffer.toString().substring(cursorPos, cursorPos + 1)) + 2, itemSize[3] - 2);
            }
            if (selection == 1) {
                // The first three characters of nameBuffer are copied, so it must hold at least
                // three.
                for (int i = 0; i < 3; i++) {
                    playerName[i] = nameBuffer.charAt(i);
                }
                if (score == -1) {
                    // round -1 means no round has been played yet. Totals are cleared and ranking
                    // set to slots 0 to 3 before the first round, and the increment turns -1 into
                    // 0.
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
        } else if (screen == 25) {
            // unlockedLevel 3 only arises after the last world is won. It is held at 2 and the
            // ending screen 12 is shown instead of the unlock page.
            if (unlockedLevel == 3) {
                unlockedLevel = 2;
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
        } else if (screen == 22) {
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), null);
                screenCursor[screen] = -1;
                // Page 8 is shown here as page 9. Confirming page 9 leads to screen 6.
                if (pageId == 8) {
                    pageId++;
                }
            }
            selection = runMenu(screenGraphics, getMenu(pageId), 0, 1, 1);
            if (selection == 0 || (pressedKeys & 0x10) != 0) {
                if (pageId == 9) {
                    nextScreen = 6;
                } else if (pageId == 13) {
                    endingFlag = 0;
                    // Only a win on the highest unlocked world unlocks the next one and saves.
                    // Replaying an earlier world returns to the main menu.
                    if (selectedWorld == unlockedLevel) {
                        unlockedLevel++;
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
        } else if (screen == 24) {
            // race finished
            if (stateFrame == 0 && transitionState == 0) {
                loadResource(26);
                loadResource(27);
                loadResource(28);
            }
            if (gameMode == 0) {
                // Places earn 6, 4, 2 and 0 points in finishing order, since points drops by 2 per
                // place.
                int points = 6;
                int offset = 0;
                for (int player = 0; player < 4; player++) {
                    // results holds one pair per finishing place, [character, time], in place
                    // order. Subtracting selectedCharacter modulo 4 rotates the character ids so
                    // the player's character always lands in totals[0]. For example,
                    // selectedCharacter 2 and character 1 give -1, then 3 after the wrap.
                    int place = results[player << 1] - selectedCharacter;
                    if (place < 0) {
                        place += 4;
                    }
                    totals[place] += points;
                    points -= 2;
                }
                // sort the ranking by total points, highest first
                int swapped = 1;
                // Bubble sort of ranking (slot indices) by descending total. It swaps only on a
                // strict less-than, so tied slots keep their current order. ranking[0] == 0
                // therefore means the player leads.
                while (swapped == 1) {
                    swapped = 0;
                    for (int pos = 0; pos < 3; pos++) {
                        if (totals[ranking[pos]] < totals[ranking[pos + 1]]) {
                            // XOR swap of two distinct array cells without a temporary. It only
                            // works because pos and pos + 1 are never the same cell.
                            ranking[pos] = ranking[pos] ^ ranking[pos + 1];
                            ranking[pos + 1] = ranking[pos + 1] ^ ranking[pos];
                            ranking[pos] = ranking[pos] ^ ranking[pos + 1];
                            swapped = 1;
                        }
                    }
                }
            }
            score = 0;
            for (int slot = 0; slot < 4; slot++) {
                if (selectedCharacter == results[slot * 2 + 0]) {
                    characterIndex = slot;
                    score = results[slot * 2 + 1];
                }
            }
            int recordBase = levelIndex * 3;
            // Shift binds looser than +, so this reads levelRecords[(recordBase + 2) << 1], the
            // time of the third record for this level. levelRecords holds three pairs per level.
            // For levelIndex 4 that is pair 14, index 28. A lower score beats it and gets
            // recorded.
            if (score < levelRecords[recordBase + 2 << 1]) {
                // Screen and nextScreen are set together, so the switch happens without a fade.
                // Mode 0 entered its name before the round started, so the record is inserted
                // right away. Other modes ask for a name first.
                if (gameMode != 0) {
                    screen = 19;
                    nextScreen = 19;
                } else {
                    screen = 20;
                    nextScreen = 20;
                    insertRecord();
                }
            } else {
                screen = 20;
                nextScreen = 20;
            }
        } else if (screen == 21) {
            // championship standings
            if (stateFrame == 0 && transitionState == 0) {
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
            selection = runMenu(screenGraphics, getMenu(16), 0, 5, 1);
            if (selection == -1) {
                labels[0] = getText(65598);
                nextScreen = 8;
                returnScreen = 3;
            } else if ((selection & 0x80) == 0) {
                savedCursor = -1;
                // Round 2 is the last of three. The player (slot 0) heading the ranking picks page
                // 13, otherwise page 12.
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
        } else if (screen == 20) {
            // race results
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), null);
                topY = 6;
                layoutText(screenGraphics, 65541, 0, topY + 2, 1, 122, 132);
                ready = 1;
                scrollOffset = 0;
                repaintBuffer();
            }
            drawFrame(0);
            int rowY = itemPos[1] + itemSize[1] + 10;
            for (int i = 0; i < 4; i++) {
                int highlight = 0;
                if (results[i << 1] == selectedCharacter) {
                    highlight++;
                }
                drawResultRow(results[(i << 1) + 1], results[i << 1], rowY + scrollOffset, highlight, -1);
                rowY += 26;
            }
            // scrollOffset only falls while rows overflow below y 161 and only rises while it is
            // negative. It moves in steps of 2 from 0, so it never goes above 0.
            if (rowY + scrollOffset > 161) {
                drawSprite(127, 145, 1638403, screenGraphics, bufferGraphics);
                if (heldKeys == 8) {
                    scrollOffset -= 2;
                }
            }
            if (scrollOffset < 0) {
                drawSprite(127, itemPos[1] + itemSize[1] + 10, 1638402, screenGraphics, bufferGraphics);
                if (heldKeys == 4) {
                    scrollOffset += 2;
                }
            }
            if (pressedKeys == 16) {
                if (gameMode == 0) {
                    nextScreen = 21;
                } else if (previousScreen == 19) {
                    nextScreen = 7;
                } else {
                    nextScreen = 17;
                }
            }
        } else if (screen == 12) {
            endingFlag = 0;
            if (stateFrame == 0 && transitionState == 0) {
                stepStartTime = System.currentTimeMillis();
                splashStep = 0;
                setSoftKeys(getText(3), null);
                screenGraphics.setClip(0, 0, 132, 161);
                setBufferClip(0, 0, 132, 161);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 132, 161);
                drawSprite(66, 80, 1966080, screenGraphics, bufferGraphics);
            }
            // splashStep is reused as a one-shot flag, so the text is drawn once, 2 seconds after
            // entering.
            if (System.currentTimeMillis() - stepStartTime >= 2000L && splashStep == 0) {
                drawWrappedText(getText(65583), screenGraphics, 66, 40, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                splashStep++;
            }
            if ((pressedKeys & 0x10) != 0) {
                nextScreen = 3;
            }
        } else if (screen == 14) {
            // pause menu
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), getText(4));
                returnScreen = 0;
            }
            selection = runMenu(screenGraphics, getMenu(14), 0, getMenu(14).length, 2);
            if (transitionState == 0) {}
            if (selection == -1) {
                nextScreen = 0;
            } else if (selection == 0) {
                setSoftKeys(null, getText(4));
                nextScreen = 0;
            } else if (selection == 1) {
                // startLevel runs here because screen 0 skips it when coming from the pause menu.
                // Resume (selection 0) only returns to the running level.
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
        } else if (screen == 5) {
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics, getMenu(3), 0, getMenu(3).length, 2);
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
        } else if (screen == 6) {
            if (stateFrame == 0 && transitionState == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            selection = runMenu(screenGraphics, getMenu(2), 0, getMenu(2).length, 2);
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
        // Screen 15 forwards immediately to returnScreen without a fade. The text pages use it to
        // show the next page on the same screen.
        if (screen == 15) {
            screen = nextScreen = returnScreen;
        } else if (screen != 9 && screen != 11) {
            if (screen == 16) {
                // world selection
                if (stateFrame == 0 && transitionState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    previousChoice = -1;
                    choice = 0;
                    shakeTimer = 0;
                    topY = 6;
                    labels[0] = new StringBuffer().append((Object) getText(65537)).append(" ").append(choice + 1);
                    textHeight = layoutText(screenGraphics, 65564, 0, 121, 1, 122, 132);
                    // Shift binds looser than -, so this centres the text block in the area below
                    // y = 35 + topY. With topY 6 it gives (161 - 41) / 2 + 41 = 101, minus half
                    // the text height.
                    itemY = (161 - (33 + topY + 2) >> 1) + 33 + topY + 2 - (textHeight >> 1);
                }
                if (choice != previousChoice) {
                    labels[0] = new StringBuffer().append((Object) getText(65537)).append(" ").append(choice + 1);
                    layoutText(screenGraphics, 65564, 0, (161 - (33 + topY + 2) >> 1) + 33 + topY + 2 - (textHeight >> 1), 1, 122, 132);
                    previousChoice = choice;
                }
                selection = runMenu(screenGraphics, getMenu(16), 0, 1, 1);
                shakeY = 0;
                shakeX = 0;
                if (shakeTimer != 0) {
                    shakeTimer--;
                    // nextInt can be negative, so % 2 yields -1, 0 or 1. The icon therefore
                    // jitters by up to one pixel in each direction.
                    shakeX = jitterRandom.nextInt() % 2;
                    shakeY = jitterRandom.nextInt() % 2;
                }
                int rowY = 16 + topY + 2;
                int centerX = itemLeft[0] + (itemSize[0] >> 1);
                if (transitionState == 1) {
                    int arrowId = 1638400;
                    drawSprite(16 + (stateFrame >> 2 & 1) * 2, rowY, arrowId + 1, screenGraphics, bufferGraphics);
                    drawSprite(116 - (stateFrame >> 2 & 1) * 2, rowY, arrowId, screenGraphics, bufferGraphics);
                }
                rowY -= 16;
                drawSprite(shakeX + centerX - 15, shakeY + rowY, 1769472 + choice % 3, screenGraphics, bufferGraphics);
                // Worlds above unlockedLevel get a lock overlay. Confirming one starts a 10-frame
                // shake instead of entering it.
                if (choice > unlockedLevel) {
                    drawSprite(shakeX + centerX - 15, shakeY + rowY, 1769475, screenGraphics, bufferGraphics);
                    rowY += 16;
                }
                previousChoice = choice;
                if ((pressedKeys & 1) != 0) {
                    shakeTimer = 0;
                    choice--;
                    if (choice < 0) {
                        choice = 2;
                    }
                } else if ((pressedKeys & 2) != 0) {
                    shakeTimer = 0;
                    choice = (choice + 1) % 3;
                }
                if (selection == -1) {
                    lastSelection = selection;
                    nextScreen = 4;
                } else if (selection == 0) {
                    if (choice > unlockedLevel) {
                        // locked world: shake the icon
                        shakeTimer = 10;
                    } else {
                        selectedWorld = choice;
                        // round -1 marks a new championship. The name entry and standings screens
                        // reset totals and ranking when they see it.
                        this.round = -1;
                        nextScreen = 18;
                    }
                }
            } else if (screen == 17) {
                // level selection
                if (stateFrame == 0 && transitionState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    previousChoice = -1;
                    choice = 0;
                    topY = 6;
                }
                // choice runs over all levels. For example, choice 5 is world 1, stage 2, and
                // shows as "3".
                int stage = choice % 3;
                worldIndex = choice / 3;
                if (stateFrame == 0 && transitionState == 0) {
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                    textHeight = layoutText(screenGraphics, 65564, 0, (161 - (33 + topY + 2) >> 1) + 33 + topY + 2 - (textHeight >> 1), 1, 122, 132);
                    itemY = (161 - (33 + topY + 2) >> 1) + 33 + topY + 2 - (textHeight >> 1);
                }
                if (choice != previousChoice) {
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                    layoutText(screenGraphics, 65564, 0, (161 - (33 + topY + 2) >> 1) + 33 + topY + 2 - (textHeight >> 1), 1, 122, 132);
                    repaintBuffer();
                    previousChoice = choice;
                }
                selection = runMenu(screenGraphics, getMenu(16), 0, 1, 1);
                int centerX = itemLeft[0] + (itemSize[0] >> 1);
                int rowY = 16 + topY;
                if (transitionState == 1) {
                    int arrowId = 1638400;
                    drawSprite(16 + (stateFrame >> 2 & 1) * 2, rowY, arrowId + 1, screenGraphics, bufferGraphics);
                    drawSprite(116 - (stateFrame >> 2 & 1) * 2, rowY, arrowId, screenGraphics, bufferGraphics);
                }
                rowY -= 16;
                drawSprite(centerX - 15, rowY, 1769472 + worldIndex, screenGraphics, bufferGraphics);
                if (transitionState == 1) {
                    int levelCount;
                    // unlockedLevel 2 and 3 both give all nine levels.
                    if (unlockedLevel == 3) {
                        levelCount = 9;
                    } else {
                        levelCount = 3 * (unlockedLevel + 1);
                    }
                    // Equality tests mean that a key pressed together with any other key does
                    // nothing here.
                    if (pressedKeys == 1) {
                        choice--;
                        if (choice < 0) {
                            choice = levelCount - 1;
                        }
                    } else if (pressedKeys == 2) {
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
            } else if (screen == 23) {
                // next championship round
                if (stateFrame == 0 && transitionState == 0) {
                    setSoftKeys(getText(3), null);
                    worldIndex = selectedWorld;
                    // This local hides the field of the same name.
                    int round = this.round;
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(round + 1);
                }
                selection = runMenu(screenGraphics, getMenu(16), 0, 1, 1);
                if (transitionState != 2) {
                    int iconY = itemPos[1] + itemSize[1] + (161 - (itemPos[1] + itemSize[1]) >> 1);
                    iconY -= 16;
                    drawSprite(51, iconY, 1769472 + worldIndex, screenGraphics, bufferGraphics);
                }
                if ((selection & 0x80) == 0) {
                    // Rounds 0 to 2 map to the three levels of the selected world. For example,
                    // world 1, round 2 gives level 5.
                    levelIndex = selectedWorld * 3 + this.round;
                    nextScreen = 0;
                }
            } else if (screen == 18) {
                // character selection
                if (stateFrame == 0 && transitionState == 0) {
                    setSoftKeys(getText(3), getText(4));
                    // -1 never equals characterIndex, so the name label is laid out on the first
                    // frame.
                    selectedCharacter = -1;
                    characterIndex = 0;
                    characterShown = 0;
                    lastSelection = -1;
                    ready = 1;
                    topY = 6;
                    statBars[2] = 0;
                    statBars[1] = 0;
                    statBars[0] = 0;
                    textHeight = layoutText(screenGraphics, 65564, 0, 121, 1, 122, 132);
                }
                int changed = 0;
                if (selectedCharacter != characterIndex) {
                    characterShown = selectedCharacter = characterIndex;
                    changed = 1;
                }
                // In mode 0, confirming asks for a name before the first round. Other modes start
                // the game directly.
                if (transitionState == 1 && pressedKeys == 16) {
                    lastSelection = 2;
                    if (gameMode == 0) {
                        // A score of -1 tells the name entry screen that this is the start of a
                        // championship, not a new record.
                        score = -1;
                        nextScreen = 19;
                        results[characterIndex << 1] = selectedCharacter;
                    } else {
                        nextScreen = 0;
                    }
                }
                if (changed == 1) {
                    labels[0] = new StringBuffer().append((Object) getText(65584 + characterIndex));
                    imageWidth = 0;
                    imageHeight = 0;
                    layoutText(screenGraphics, 65564, 0, (161 - (2 + topY + 51) >> 1) + (2 + topY + 51) - 7, 1, 122, 132);
                    repaintBuffer();
                }
                drawFrame(0);
                int spriteBase = 1 + characterShown * 131072;
                int barX = 35;
                int barY = 2 + topY;
                if (transitionState == 1) {
                    // stat bars grow towards their target length
                    for (int stat = 0; stat < 3; stat++) {
                        // Shifting 0xFFFFFF by 0, 8 and 16 bits gives 0xFFFFFF, 0x00FFFF and
                        // 0x0000FF for the three stats.
                        screenGraphics.setColor(16777215 >> (stat << 3));
                        int character = characterShown;
                        // statDivisors holds three stats for each of the four characters. Divisor
                        // 1 gives a full bar of 18 pixels, 2 gives 9 and 4 gives 4.
                        int target = 18 / statDivisors[character * 3 + stat];
                        // The bar moves half the remaining gap each frame. Growing from 0 toward
                        // 18 it reads 9, 13, 15, 16, 17 and then stays, because a gap of 1 shifts
                        // to 0. A negative gap rounds down, so shrinking reaches the target.
                        statBars[stat] += target - statBars[stat] >> 1;
                        screenGraphics.fillRect(barX + 2, barY + 11, statBars[stat], 3);
                        drawSprite(barX, barY, 1703936 + stat, screenGraphics, bufferGraphics);
                        drawSprite(barX, barY, 1703939, screenGraphics, bufferGraphics);
                        barY = barY + 15 + 2;
                    }
                }
                barX += 19;
                int portraitY = 2 + topY;
                portraitY += 24;
                int spriteY = portraitY;
                int spriteX = barX + (108 - barX >> 1) + itemLeft[0] - itemPos[0];
                spriteY += 27;
                if (transitionState != 2) {
                    int bodyId = characterIndex * 131072;
                    // nextInt() % 2 makes the body and each pair of parts bob independently by -1,
                    // 0 or 1 pixel.
                    drawSprite(spriteX, spriteY + jitterRandom.nextInt() % 2, 524291 + bodyId, screenGraphics, bufferGraphics);
                    int bobA = jitterRandom.nextInt() % 2;
                    int bobB = jitterRandom.nextInt() % 2;
                    drawSprite(spriteX, spriteY + bobA, spriteBase - 1, screenGraphics, bufferGraphics);
                    drawSprite(spriteX, spriteY + bobA, spriteBase - 1 + 4, screenGraphics, bufferGraphics);
                    drawSprite(spriteX, spriteY + bobB, spriteBase, screenGraphics, bufferGraphics);
                    drawSprite(spriteX, spriteY + bobB, spriteBase + 4, screenGraphics, bufferGraphics);
                }
                if (transitionState == 1) {
                    spriteY -= 23;
                    drawSprite(16 + (stateFrame >> 2 & 1) * 2, spriteY, 1638401, screenGraphics, bufferGraphics);
                    drawSprite(116 - (stateFrame >> 2 & 1) * 2, spriteY, 1638400, screenGraphics, bufferGraphics);
                }
                if (pressedKeys == 1) {
                    characterIndex--;
                    if (characterIndex < 0) {
                        characterIndex = 3;
                    }
                } else if (pressedKeys == 2) {
                    characterIndex++;
                    if (characterIndex == 4) {
                        characterIndex = 0;
                    }
                }
                // Key value 128 returns to the previous screen.
                if (pressedKeys == 128) {
                    lastSelection = selection;
                    nextScreen = previousScreen;
                }
            } else if (screen == 7) {
                // best times per level
                if (stateFrame == 0 && transitionState == 0) {
                    if (previousScreen == 4) {
                        setSoftKeys(null, getText(4));
                    } else {
                        setSoftKeys(getText(3), null);
                    }
                    previousChoice = -1;
                    choice = 0;
                    ready = 0;
                    loadStep = 0;
                    scrollOffset = 0;
                    stepStartTime = System.currentTimeMillis();
                    // Coming from the results of a new record, the page opens on that level.
                    if (previousScreen == 20) {
                        choice = levelIndex;
                    }
                    labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex));
                    textHeight = layoutText(screenGraphics, 65564 + loadStep, loadStep, 142 + scrollOffset, 1, 122, 132);
                }
                int stage = choice % 3;
                worldIndex = choice / 3;
                if (choice != previousChoice) {
                    // the page is built one text block per frame
                    if (loadStep == 0) {
                        for (int i = 0; i < 16; i++) {
                            images[i] = null;
                        }
                        System.gc();
                        labels[0] = new StringBuffer().append((Object) getText(65601 + worldIndex)).append(" ").append(stage + 1);
                        topY = 6;
                    } else {
                        int recordBase = choice * 3;
                        // recordNames holds three names of three characters for each level, in the
                        // same order as levelRecords.
                        labels[loadStep] = new StringBuffer().append(recordNames[recordBase + loadStep - 1][0]).append(recordNames[recordBase + loadStep - 1][1])
                                .append(recordNames[recordBase + loadStep - 1][2]);
                    }
                    redrawFlags |= 1;
                    layoutText(screenGraphics, 65564 + loadStep, loadStep, 161 - textHeight - 2 - 2 + scrollOffset, 1, 122, 132);
                    loadStep++;
                    // images[0] is cleared at step 0. It must be set again by the layoutText calls
                    // in between before its size is read here.
                    if (loadStep == 4) {
                        imageWidth = images[0].getWidth();
                        imageHeight = images[0].getHeight();
                        repaintBuffer();
                        previousChoice = choice;
                        ready = 1;
                    }
                }
                int listY = 0;
                if (ready == 1) {
                    listY = topY + 10;
                    int column = 0;
                    int recordBase = choice * 3;
                    int rowHeight = 0;
                    for (int row = 0; row < 3; row++) {
                        // Here the pair is passed as stored, while results passes its two entries
                        // the other way round.
                        drawResultRow(levelRecords[recordBase + row << 1], levelRecords[(recordBase + row << 1) + 1], listY + scrollOffset, 0, row + 1);
                        if (itemSize[(row + 1 << 1) + 1] > 16) {
                            rowHeight = itemSize[(row + 1 << 1) + 1] + 10;
                            listY += rowHeight;
                        } else {
                            rowHeight = 26;
                            listY += rowHeight;
                        }
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.drawLine(0, topY + 10 - 1 + scrollOffset, 132, topY + 10 - 1 + scrollOffset);
                    // The lower line uses the height of the last row.
                    screenGraphics.drawLine(0, topY + 3 * rowHeight + 1 + scrollOffset, 132, topY + 3 * rowHeight + 1 + scrollOffset);
                    for (int row = 0; row < 3; row++) {
                        if (row < 2) {
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(0, topY + (row + 1) * rowHeight + scrollOffset, 132, 10);
                        }
                    }
                    drawFrame(0);
                }
                if (transitionState == 1) {
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartTime >= 750L && ready == 1) {
                        drawSprite(12 + (stateFrame >> 2 & 1), scrollOffset + itemPos[1] + 7, 1638401, screenGraphics, bufferGraphics);
                        drawSprite(120 - (stateFrame >> 2 & 1), scrollOffset + itemPos[1] + 7, 1638400, screenGraphics, bufferGraphics);
                    }
                    int levelCount;
                    if (unlockedLevel == 3) {
                        levelCount = 9;
                    } else {
                        levelCount = 3 * (unlockedLevel + 1);
                    }
                    // Changing level is allowed only when the page was opened from screen 4, and
                    // only 750 ms after the last change. ready and loadStep are cleared so the
                    // page rebuilds.
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartTime >= 750L) {
                        if (pressedKeys == 1) {
                            ready = 0;
                            loadStep = 0;
                            stepStartTime = System.currentTimeMillis();
                            choice--;
                            if (choice < 0) {
                                choice = levelCount - 1;
                            }
                        } else if (pressedKeys == 2) {
                            ready = 0;
                            loadStep = 0;
                            stepStartTime = System.currentTimeMillis();
                            choice = (choice + 1) % levelCount;
                        }
                    }
                    if (listY + scrollOffset > 161) {
                        drawSprite(127, 145, 1638403, screenGraphics, bufferGraphics);
                        if (heldKeys == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawSprite(127, itemPos[1] + itemSize[1] + 10, 1638402, screenGraphics, bufferGraphics);
                        if (heldKeys == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                if (previousScreen == 4) {
                    if (pressedKeys == 128) {
                        lastSelection = selection;
                        nextScreen = 4;
                    }
                } else if (pressedKeys == 16) {
                    nextScreen = 17;
                }
            }
        } else {
            // text pages
            if (stateFrame == 0 && transitionState == 0) {
                if (pageId == 6) {
                    setSoftKeys(getText(3), null);
                } else if (pageId == 8) {
                    setSoftKeys(getText(3), null);
                } else if (pageId == 7) {
                    setSoftKeys(getText(3), null);
                } else {
                    setSoftKeys(null, getText(4));
                }
                screenCursor[screen] = -1;
            }
            if (pageId == 6) {
                labels[0] = new StringBuffer().append("Cocoto");
                labels[1] = new StringBuffer().append("1.0.0");
            }
            selection = runMenu(screenGraphics, getMenu(pageId), 0, 1, 1);
            // The else branches run only on pages 6 or 7 with key bit 0x10. Page 6 moves on to
            // page 7 through screen 15, and page 7 goes to the options menu.
            if (pageId != 6 && pageId != 7 || (pressedKeys & 0x10) == 0) {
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
                returnScreen = screen;
                pageId++;
            }
        }
        // switch to the next screen once the fade-out has finished
        if (transitionState == 2 && stateFrame == 5) {
            scrollOffset = 0;
            ready = 0;
            previousScreen = screen;
            screen = nextScreen;
            stateFrame = 0;
            transitionState = 0;
            loadStep = 0;
            fadeSteps = 3;
            if (fadeSteps < 0) {
                fadeSteps = -fadeSteps;
            }
        }
        // This increment comes after the switch, so a new screen's first branch run sees
        // stateFrame 0 only if it ran on the frame of the switch. In practice its stateFrame == 0
        // setup runs on the next call with the value 1. The splash and text-page paths depend on
        // this ordering.
        stateFrame++;
        // Screen 0 leaves the menus. Flag 1024 marks game play, and the full 176-row clip is
        // restored.
        if (screen == 0) {
            // leave the menus and start the game
            screenFlags = 1024;
            screenGraphics.setClip(0, 0, 132, 176);
            setBufferClip(0, 0, 132, 176);
            playingIndex = -1;
            prepareGame();
            // Coming back from the pause menu keeps the running level and its resources. Resume
            // and restart were already handled on screen 14. Only a fresh start clears the screen,
            // frees the menu resources and calls startLevel.
            if (previousScreen != 14) {
                setSoftKeys(null, null);
                overlayState = 0;
                screenGraphics.setColor(3122192);
                screenGraphics.fillRect(0, 0, 132, 176);
                freeResource(26);
                freeResource(27);
                freeResource(28);
                freeResource(16);
            }
            if (previousScreen != 14) {
                drawWrappedText(getText(65606), screenGraphics, 66, 144, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0, 0);
                startLevel(levelIndex, selectedCharacter, characterShown, worldIndex);
            }
        } else if (nextScreen != screen) {
            screenCursor[screen] = savedCursor;
            if (transitionState != 2) {
                transitionState = 2;
                stateFrame = 0;
            }
        } else if (savedCursor != lastCursor) {
            lastCursor = savedCursor;
        }
    }
}
