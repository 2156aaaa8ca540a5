package game;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;


/**
 * Game canvas holding the race. Each car's state is a block of 23 ints in channels, at offset
 * carIndex*23.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long lastTick;
    public long elapsed = 0L;
    public StringBuffer eventDescription = null;
    public byte eventState = 0;
    public int eventCounter = 0;
    public int keyState;
    public int keysPressed;
    public Random randomizeValue;
    public int targetOffset;
    public byte animSpeed;
    public byte dirFlag = 0;
    public int[] pTable;
    public int jitterY;
    public int[] cardValues;
    public int[] channels;
    public int[] channelVolume;
    public int autoPlay;
    public int[] coefficients;
    public int[] buffer2;
    public int boundary;
    public byte[] trackData;
    public int trackLength;
    public int[] itemCounts;
    public int bossPhase;
    public byte[] randomTable;
    public byte[][] behaviorTable;
    public int aheadScale = 100;
    public int behindScale = 100;
    public int elapsedTicks;
    public int lastTickEvent;
    public int[] bestScores;
    public int[] hudValues;
    public int recordCount;
    public int[] activeEvents;
    public int activeEventCount;

    // Advances one car by a tick: track events, player input or AI steering, physics and car-to-car collisions.
    // Each car occupies 23 consecutive ints in channels.
    public void updateCar(int carIndex) {
        // Car 0 uses ints 0..22 and car 4 starts at 92. Unprefixed channels[n] always means the
        // player's car 0.
        int baseOffset = carIndex * 23;
        // Bits 9, 3 and 0 are per-tick results. They are cleared here and set again below only if
        // this tick's brake key, event overlap or edge slowdown holds.
        channels[baseOffset + 18] &= ~(1 << 9) & ~(1 << 3) & ~(1 << 0);
        // +13 counts ticks since a behaviour was chosen. It is reset to 0 on each new pick and
        // compared against 10, 20 and 50 further down.
        ++channels[baseOffset + 13];
        if ( (channels[baseOffset + 18] & (1 << 15)) != 0 ) {
            // Window of ±768 around the car, folded into one lap. Adding trackLength before %
            // keeps the rear end non-negative, because Java's % keeps the sign of the dividend.
            int frontTrackPos = (channels[baseOffset + 6] + 768) % trackLength;
            // Above a forward speed of 3584 the front edge is pulled back by 512. For example, at
            // position 10000 the front is 10256 instead of 10768 on a long lap.
            if ( channels[baseOffset + 9] > 3584 ) {
                frontTrackPos -= 512;
            }
            int rearTrackPos = (channels[baseOffset + 6] - 768 + trackLength) % trackLength;
            for ( int i = 0; i < activeEventCount; i++ ) {
                boolean validTarget = true;
                // The event's second word packs the type in bits 16-23 and a lateral position in
                // bits 24-31. That position is shifted left 8 to match the units of +3, and >>24
                // sign-extends, so a top byte of 0x80 or above is negative.
                int type = (bestScores[activeEvents[i] + 1] & 0xff0000) >> 16;
                int frontTrackPos2, rearTrackPos2, frontDist, rearDist;
                if ( type == 0x66 || type == 0x68 ) {
                    frontTrackPos2 = (bestScores[activeEvents[i]] + 16384) % trackLength;
                    rearTrackPos2 = (bestScores[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    frontDist = 14848;
                    rearDist = 14848;
                } else if ( type == 0x65 ) {
                    frontTrackPos2 = (bestScores[activeEvents[i]] + 1024) % trackLength;
                    rearTrackPos2 = (bestScores[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    frontDist = 20480;
                    rearDist = 20480;
                } else if ( type == 0x6a ) {
                    frontTrackPos2 = (bestScores[activeEvents[i]] + 768) % trackLength;
                    rearTrackPos2 = (bestScores[activeEvents[i]] - 8704 + trackLength) % trackLength;
                    frontDist = 0;
                    rearDist = 0;
                } else if ( type == 0x69 ) {
                    frontTrackPos2 = (bestScores[activeEvents[i]] - 768) % trackLength;
                    // For 0x69 the window lies wholly behind the event. It is 4352 deep for the
                    // player and 5120 deep for other cars.
                    rearTrackPos2 = (bestScores[activeEvents[i]] - 768 - (carIndex != 0 ? 5120 : 4352) + trackLength) % trackLength;
                    frontDist = 0;
                    rearDist = 0;
                } else {
                    frontTrackPos2 = (bestScores[activeEvents[i]] + 1024) % trackLength;
                    rearTrackPos2 = (bestScores[activeEvents[i]] - 1024 + trackLength) % trackLength;
                    frontDist = 4096;
                    rearDist = 4096;
                }
                // These four clauses test whether two circular windows on the lap overlap. A
                // window whose rear value is greater than its front value wraps past position
                // zero, and each combination of wrapped and unwrapped windows needs its own
                // clause.
                if ( ((rearTrackPos2 < frontTrackPos2 && rearTrackPos < frontTrackPos && frontTrackPos > rearTrackPos2 && rearTrackPos < frontTrackPos2) || (rearTrackPos2 > frontTrackPos2 && rearTrackPos < frontTrackPos && frontTrackPos > rearTrackPos2 && rearTrackPos > frontTrackPos2) || (rearTrackPos2 > frontTrackPos2 && rearTrackPos > frontTrackPos && frontTrackPos < rearTrackPos2 && rearTrackPos > frontTrackPos2) || (rearTrackPos2 < frontTrackPos2 && rearTrackPos > frontTrackPos && frontTrackPos > rearTrackPos2 && rearTrackPos > frontTrackPos2))
                        && (channels[baseOffset + 3] - 7424 < ((bestScores[activeEvents[i] + 1] >> 24) << 8) + frontDist
                        && channels[baseOffset + 3] + 7424 > ((bestScores[activeEvents[i] + 1] >> 24) << 8) - rearDist
                        || type == 0x69 || type == 0x6a) ) {

                    channels[baseOffset + 18] |= 1 << 3;

                    // Effects fire only when +20 differs from this event index. +20 returns to -1
                    // when no event overlaps on a tick.
                    if ( channels[baseOffset + 20] != activeEvents[i] ) {
                        if ( type == 0x65 ) {
                            // 0x65 gives a behaviour only to a car holding none. Otherwise bit 3
                            // is cleared again, so the overlap does not count.
                            if ( channels[baseOffset + 19] == 0 ) {
                                if ( carIndex == 0 ) {
                                    // The player gets a 10-tick roulette in place of a direct
                                    // pick.
                                    autoPlay = 10;
                                } else {
                                    // The mask gives 0..127, so randomTable needs at least 128
                                    // entries. The entry drawn picks the column of row +22.
                                    channels[baseOffset + 19] = behaviorTable[channels[baseOffset + 22]][randomTable[randomizeValue.nextInt() & 0x7f]];
                                    channels[baseOffset + 13] = 0;
                                }
                            } else {
                                channels[baseOffset + 18] &= ~(1 << 3);
                            }
                        } else if ( type == 0x66 || type == 0x68 ) {
                            // found is the boost flag bit: 4096 is 1<<12 and 16384 is 1<<14. The
                            // same bits select the +2 or +4 speed row further down.
                            int found = type == 0x66 ? 4096 : 16384;
                            // Stars are reset only when neither boost bit was already set.
                            if ( carIndex == 0 && channels[4] > 0 && (channels[18] & (1 << 6)) == 0 ) {
                                if ( (channels[18] & ((1 << 12) | (1 << 14))) == 0 ) {
                                    for ( int j = 0; j < 10; j++ ) {
                                        initStar(j);
                                    }
                                }
                                if ( type == 0x66 ) {
                                    // 0x66 clears bit 14 before setting bit 12, so the two boosts
                                    // do not stack.
                                    channels[18] &= ~(1 << 14);
                                } else {
                                    channels[8] = 5376;
                                }
                                channels[18] |= found;
                                // +11 is the boost countdown. When it reaches 0, bits 12 and 14
                                // are cleared.
                                channels[11] = 15;
                            } else if ( carIndex != 0 ) {
                                if ( channels[baseOffset + 8] == 0 ) {
                                    channels[baseOffset + 8] = 2688 * 2;
                                }
                                channels[baseOffset + 18] |= found;
                                channels[baseOffset + 11] = 10;
                            }
                        } else if ( type == 0x6a ) {
                            if ( channels[baseOffset + 8] == 0 && carIndex != 0 ) {
                                channels[baseOffset + 8] = 5376;
                            }
                            if ( channels[baseOffset + 4] == 0 ) {
                                channels[baseOffset + 18] |= 1 << 0;
                                if ( channels[baseOffset + 10] > 896 ) {
                                    // The cut is speed/6. For example, 3072 becomes 2560. Speeds
                                    // of 896 or less are left alone.
                                    channels[baseOffset + 10] -= (512 * channels[baseOffset + 10] / 3072);
                                }
                                // Returning false keeps the scan going past this event instead of
                                // breaking out.
                                validTarget = false;
                            }
                        } else if ( type == 0x69 ) {
                            if ( carIndex != 0 ) {
                                channels[baseOffset + 19] = 0;
                            }
                            if ( channels[baseOffset + 4] == 0 && (channels[baseOffset + 18] & (1 << 15)) != 0 ) {
                                channels[baseOffset + 10] = 0;
                                channels[baseOffset + 9] = 0;
                                if ( (channels[baseOffset + 18] & (1 << 1)) == 0 ) {
                                    if ( carIndex == 0 ) {
                                        animSpeed = 0;
                                        targetOffset = bestScores[activeEvents[i]] - 2560;
                                    } else if ( carIndex != 0 ) {
                                        // 52<<7 = 6656, the same jump the player gets when the
                                        // fade ends. +5 must be recomputed whenever +6 moves.
                                        channels[baseOffset + 6] += 52 << 7;
                                        channels[baseOffset + 5] = (channels[baseOffset + 6] + (trackData.length << 16)) % (trackData.length << 16);
                                    }
                                    // 20<<8 = 5120. It is halved each tick while bit 1 is set, and
                                    // from 5120 it reaches 0 after 13 halvings.
                                    channelVolume[carIndex] = 20 << 8;
                                    stopChannel(carIndex);
                                }
                                validTarget = false;
                            }
                        }
                    }
                    if ( validTarget ) {
                        break;
                    }
                }
            }
            if ( (channels[baseOffset + 18] & (1 << 3)) == 0 ) {
                channels[baseOffset + 20] = -1;
            }
        }
        // The player steers only while fewer than 4 laps are complete (+6 / trackLength < 4).
        // After that, car 0 runs the AI branch, which records the finish.
        if ( carIndex == 0 && channels[6] / trackLength < 4 ) {
            if ( autoPlay != 0 ) {
                autoPlay--;
                int temp = 0;
                while ( true ) {
                    // nextInt() & 4 is 0 or 4, so temp is 1 or 5, and 5 is stored as 7. From 1 the
                    // loop can only pick 5. From 7 both candidates differ, so the loop exits on
                    // the first draw.
                    temp = (randomizeValue.nextInt() & 4) + 1;
                    if ( temp != channels[19] ) {
                        break;
                    }
                }
                channels[19] = temp;
                if ( channels[19] == 5 ) {
                    channels[19] = 7;
                }
                // Key bit 5 stops the roulette on its current value. If the roulette simply runs
                // out, a behaviour is drawn from the tables.
                if ( (keysPressed & (1 << 5)) != 0 ) {
                    keysPressed &= ~(1 << 5);
                    autoPlay = 0;
                    channels[13] = 0;
                } else if ( autoPlay == 0 ) {
                    channels[19] = behaviorTable[channels[22]][randomTable[randomizeValue.nextInt() & 0x7f]];
                    channels[13] = 0;
                    if ( channels[19] == 5 ) {
                        channels[19] = 7;
                    }
                }
            }
            if ( (channels[18] & (1 << 7)) == 0 ) {
                // Bit 2 is set whenever +8 drops to 0 or below. This branch clears it, so the kick
                // works once until that happens again.
                if ( (keysPressed & (1 << 4)) != 0 && (channels[18] & (1 << 2)) != 0 && channels[4] < 2048 ) {
                    channels[4] = 0;
                    channels[8] = 5376;
                    channels[18] &= ~(1 << 2);
                } else if ( (keyState & (1 << 2)) != 0 ) {
                    channels[18] |= 1 << 10;
                } else if ( (keyState & (1 << 3)) != 0 ) {
                    channels[18] |= 1 << 9;
                }
                if ( (keyState & (1 << 0)) != 0 ) {
                    channels[18] |= 1 << 10;
                    // coefficients holds two steps per +1 value: [2n] is the normal step and
                    // [2n+1] is added when steering against the current sign. The result is
                    // clamped to ±0x7000.
                    channels[15] -= coefficients[channels[1] << 1];
                    if ( channels[15] > 0 ) {
                        channels[15] -= coefficients[(channels[1] << 1) + 1]; 
                    }
                    if ( channels[15] < -0x7000 ) {
                        channels[15] = -0x7000; 
                    }
                } else if ( (keyState & (1 << 1)) != 0 ) {
                    channels[18] |= 1 << 10;
                    channels[15] += coefficients[channels[1] << 1];
                    if ( channels[15] < 0 ) {
                        channels[15] += coefficients[(channels[1] << 1) + 1];
                    }
                    if ( channels[15] > 0x7000 ) {
                        channels[15] = 0x7000;
                    }
                } else {
                    // With no steering key, +15 decays toward 0 by the normal step without
                    // crossing it.
                    if ( channels[15] > 0 ) {
                        channels[15] -= coefficients[channels[1] << 1];
                        if ( channels[15] < 0 ) {
                            channels[15] = 0;
                        }
                    } else if ( channels[15] < 0 ) {
                        channels[15] += coefficients[channels[1] << 1];
                        if ( channels[15] > 0 ) {
                            channels[15] = 0;
                        }
                    }
                }
            }
        } else {
            // Bit 17 latches so the finish is recorded once. Each finisher appends two ints and
            // advances bossPhase by 2, so cardValues needs two slots per car.
            if ( (channels[baseOffset + 18] & (1 << 17)) == 0 && channels[baseOffset + 6] / trackLength >= 4 ) {
                channels[baseOffset + 18] |= 1 << 17;
                cardValues[bossPhase++] = channels[baseOffset + 0];
                cardValues[bossPhase++] = elapsedTicks;
                if ( carIndex == 0 ) {
                    lastTickEvent = elapsedTicks;
                }
            }

            // The AI drives only when bits 7, 6, 5 and 1 are all clear.
            if ( (channels[baseOffset + 18] & ((1 << 7) | (1 << 6) | (1 << 5) | (1 << 1))) == 0 ) {
                channels[baseOffset + 18] |= 1 << 10;

                if ( (channels[baseOffset + 18] & (1 << 15)) != 0 ) {
                    if ( (channels[baseOffset + 18] & (1 << 16)) == 0 && channels[baseOffset + 12] <= 0 ) {
                        // Signed gap to the player, folded into about ±29184 so a gap across the
                        // lap start stays short. For example, with a lap of 100000, -90000 becomes
                        // 10000.
                        int found = channels[6] % trackLength - channels[baseOffset + 6] % trackLength;
                        if ( found < -29184 ) {
                            found += trackLength;
                        } else if ( found > 29184 ) {
                            found -= trackLength;
                        }
                        // 14848 + 7424 = 22272, equal to the threshold, so after the sideways move
                        // the condition no longer holds. The car goes to the first side if there
                        // is room within the boundary, otherwise to the other.
                        if ( found > 0 && Math.abs(channels[baseOffset + 3] - channels[3]) < 22272 ) {
                            if ( channels[baseOffset + 3] < channels[3] && channels[3] - 14848 - 7424 > -((boundary << 7) - 5120) ) {
                                channels[baseOffset + 3] = channels[3] - 14848 - 7424;
                            } else {
                                channels[baseOffset + 3] = channels[3] + 14848 + 7424;
                            }
                        }
                    }
                    // Lane costs for lanes -6..6: cars and obstacles ahead raise or lower them.
                    int[] distances = new int[6 + 6 + 1];

                    // The three outer lanes on each side start at cost 20, so the centre lanes are
                    // preferred.
                    distances[12] = 20;
                    distances[11] = 20;
                    distances[10] = 20;

                    distances[2] = 20;
                    distances[1] = 20;
                    distances[0] = 20;
                    for ( int i = 0, index = 0; i < 12; i++, index += 23 ) {
                        if ( i == carIndex ) {
                            continue;
                        }
                        if ( (channels[index + 18] & (1 << 15)) != 0 ) {
                            int marker = 0;
                            int found = channels[index + 6] % trackLength - channels[baseOffset + 6] % trackLength;
                            if ( found < -29184 ) {
                                found = found + trackLength;
                            } else if ( found > 29184 ) {
                                found = found - trackLength;
                            }                            
                            if ( found > 0 ) {
                                if ( channels[baseOffset + 9] + (1 << 8) > channels[index + 9] ) {
                                    // marker is the number of ticks to close the gap at (own speed
                                    // + 256 - other speed). Only cars reached within 20 ticks add
                                    // cost, and nearer ones add more. For example, a gap of 2560
                                    // closing at 256 gives 10 ticks and adds 10.
                                    marker = found / (channels[baseOffset + 9] + (1 << 8) - channels[index + 9]);
                                    if ( channels[baseOffset + 12] > marker ) {
                                        marker = 0;
                                    }
                                }
                            } else if ( channels[index + 0] == 0x32 && channels[baseOffset + 9] < channels[index + 9] ) {
                                marker = -found / (channels[index + 9] - channels[baseOffset + 9]);
                            }
                            if ( marker != 0 && marker < 20 ) {
                                // Lanes are 20 units wide after >>8, and the car spans
                                // -14848..+19968. Division truncates toward zero, so negative
                                // edges round up.
                                for ( int k = ((channels[index + 3] - 14848) >> 8) / 20; k < ((channels[index + 3] + 14848 + 5120) >> 8) / 20; k++ ) {
                                    if ( (k + 6 >= 0) && (k + 6 < distances.length) ) {
                                        distances[k + 6] += (20 - marker);
                                    }
                                }
                            }
                        }
                    }
                    for ( int i = 0; i < activeEventCount; i++ ) {
                        int marker = 0;
                        int eventHorzSpan = (bestScores[activeEvents[i] + 1] >> 16) & 0xff;
                        int maxSpan = 96;
                        if ( eventHorzSpan == 0x69 ) {
                            maxSpan = 17;
                        }
                        int found = bestScores[activeEvents[i]] % trackLength - channels[baseOffset + 6] % trackLength;
                        // The fold threshold is (maxSpan + 18) << 8. That is 114 << 8 = 29184 for
                        // most events, the same as for cars, and 35 << 8 = 8960 for 0x69.
                        if ( found < -((maxSpan + 16 + 2) << 8) ) {
                            found = found + trackLength;
                        } else if ( found > ((maxSpan + 16 + 2) << 8) ) {
                            found = found - trackLength;
                        }                            
                        // Events ahead lower lane costs, so the AI steers toward them. 0x65 counts
                        // only for a car holding no behaviour.
                        if ( found > 0 && (eventHorzSpan == 0x65 && channels[baseOffset + 19] == 0 || eventHorzSpan == 0x66 || eventHorzSpan == 0x68 || eventHorzSpan == 0x69 || eventHorzSpan == 0x6a) ) {
                            if ( channels[baseOffset + 8] == 0 && eventHorzSpan == 0x69 ) {
                                channels[baseOffset + 8] = 2688 * 2;
                            }
                            // The +1 avoids division by zero when the car is stopped.
                            marker = found / (channels[baseOffset + 9] + 1);
                            if ( marker != 0 && marker < 20 ) {
                                int horzBegin = ((bestScores[activeEvents[i] + 1] >> 24) << 8);

                                for ( int k = ((horzBegin - 7424 + 2560) >> 8) / 20; k < ((horzBegin + 7424) >> 8) / 20; k++ ) {
                                    if ( k + 6 >= 0 && (k + 6 < distances.length) ) {
                                        distances[6 + k] -= (20 - marker);
                                    }
                                }
                            }
                        }
                    }

                    int width, rightMarker, leftMarker, leftFarMarker, rightFarMarker;
                    rightMarker = 0;
                    leftMarker = 0;

                    leftFarMarker = 99999;
                    width = ((channels[baseOffset + 3] + 2560) >> 8) / 20;
                    // The upward search stops at lane 5, while the downward search reaches -6.
                    // Strict < keeps the nearest lane on equal costs, and a tie between the two
                    // sides picks rightMarker.
                    for ( int i = width; i < 6; i++ ) {
                        if ( (i + 6 >= 0) && distances[6 + i] < leftFarMarker ) {
                            leftFarMarker = distances[6 + i];
                            leftMarker = i;
                        }
                    }
                    rightFarMarker = 99999;
                    for ( int i = width; i >= -6; i-- ) {
                        if ( (i + 6 < distances.length) && distances[6 + i] < rightFarMarker ) {
                            rightFarMarker = distances[6 + i];
                            rightMarker = i;
                        }
                    }
                    
                    int calcMarker = leftFarMarker < rightFarMarker ? leftMarker : rightMarker;

                    if ( ((channels[baseOffset + 3] + 2560) >> 8) / 20 > calcMarker ) {
                        // Target steering is the lane difference << 14, so 2 lanes give 32768. The
                        // car steers toward it with the normal step and eases back with the second
                        // step once past it.
                        width = (((channels[baseOffset + 3] + 2560) >> 8) / 20 - calcMarker) << 14;
                        if ( channels[baseOffset + 15] > -width ) {
                            channels[baseOffset + 15] -= coefficients[channels[baseOffset + 1] << 1];
                        } else {
                            channels[baseOffset + 15] += coefficients[(channels[baseOffset + 1] << 1) + 1];
                        }
                    } else if ( ((channels[baseOffset + 3] + 2560) >> 8) / 20 < calcMarker ) {
                        width = (calcMarker - ((channels[baseOffset + 3] + 2560) >> 8) / 20) << 14;
                        if ( channels[baseOffset + 15] < width ) {
                            channels[baseOffset + 15] += coefficients[channels[baseOffset + 1] << 1];
                        } else {
                            channels[baseOffset + 15] -= coefficients[(channels[baseOffset + 1] << 1) + 1];
                        }
                    } else {
                        if ( channels[baseOffset + 15] > 0 ) {
                            channels[baseOffset + 15] -= coefficients[channels[baseOffset + 1] << 1];
                            if ( channels[baseOffset + 15] < 0 ) {
                                channels[baseOffset + 15] = 0;
                            }
                        } else if ( channels[baseOffset + 15] < 0 ) {
                            channels[baseOffset + 15] += coefficients[channels[baseOffset + 1] << 1];
                            if ( channels[baseOffset + 15] > 0 ) {
                                channels[baseOffset + 15] = 0;
                            }
                        }
                    }
                } else {
                    // Without bit 15 the car does not steer and is held within boundary<<7 - 14848
                    // of the centre.
                    channels[baseOffset + 15] = 0;
                    channels[baseOffset + 16] = 0;
                    if ( channels[baseOffset + 3] > (boundary << 7) - 14848 ) {
                        channels[baseOffset + 3] = (boundary << 7) - 14848;
                    } else if ( channels[baseOffset + 3] < -(boundary << 7) + 14848 ) {
                        channels[baseOffset + 3] = -(boundary << 7) + 14848;
                    }
                    // Scans cars 4..11, where a position of -1 marks a removed car. Type 51 is
                    // removed from ahead and type 50 from behind, within 3072, on a random draw.
                    for ( int car = 4, index = 92; car < 12; car++, index += 23 ) {
                        if ( channels[index + 6] != -1 ) {
                            int gap = channels[index + 6] % trackLength - channels[baseOffset + 6] % trackLength;
                            if ( gap < -29184 ) {
                                gap += trackLength;
                            } else if ( gap > 29184 ) {
                                gap -= trackLength;
                            }
                            if ( gap > 0 && gap < 3072 ) {
                                if ( channels[index + 0] == 51 && (channels[index + 6] > channels[baseOffset + 6]
                                        && randomTable[randomizeValue.nextInt() & 0x7f] == 0
                                        || channels[index + 6] < channels[baseOffset + 6] && randomTable[randomizeValue.nextInt() & 0x7f] == 3) ) {
                                    channels[index + 6] = -1;
                                    triggerChannel(carIndex);
                                }
                            } else if ( gap < 0 && gap > -3072 && channels[index + 0] == 50 && (channels[index + 6] > channels[baseOffset + 6]
                                    && randomTable[randomizeValue.nextInt() & 0x7f] == 0
                                    || channels[index + 6] < channels[baseOffset + 6] && randomTable[randomizeValue.nextInt() & 0x7f] == 3) ) {
                                channels[index + 6] = -1;
                                triggerChannel(carIndex);
                            }
                        }
                    }
                    // itemCounts holds one entry per 65536 position units. (pos & 0xff00) < speed
                    // is true only on the tick the car crossed the segment start. Bits 4-7 of the
                    // entry apply there. The second test catches the crossing at the halfway
                    // point, 32768, where bits 12-15 apply.
                    int segment = channels[baseOffset + 6] % trackLength >> 16;
                    if ( (channels[baseOffset + 6] & 0xff00) < channels[baseOffset + 9] ) {
                        int flags = itemCounts[segment] & 0xf0;
                        if ( flags == 32 && randomTable[randomizeValue.nextInt() & 0x7f] == 3 ) {
                            channels[baseOffset + 19] = behaviorTable[channels[baseOffset + 22]][randomTable[randomizeValue.nextInt() & 0x7f]];
                            channels[baseOffset + 13] = 0;
                        } else if ( flags != 48 && flags != 80 ) {
                            if ( (itemCounts[segment] & 0xf0) == 96 || (itemCounts[segment] & 0xf0) != 112 ) {
                            }
                        } else {
                            // 48 maps to bit 12 and 80 to bit 14. The boost applies only while
                            // this car is behind the player.
                            int boost = flags == 48 ? 4096 : 16384;
                            if ( channels[baseOffset + 6] < channels[6] ) {
                                channels[baseOffset + 11] = 10;
                                channels[baseOffset + 18] |= boost;
                            }
                        }
                    } else if ( (channels[baseOffset + 6] & 0xff00) < 32768 + channels[baseOffset + 9] ) {
                        int flags = itemCounts[segment] & 0xf000;
                        if ( flags == 8192 && randomTable[randomizeValue.nextInt() & 0x7f] == 3 ) {
                            channels[baseOffset + 19] = behaviorTable[channels[baseOffset + 22]][randomTable[randomizeValue.nextInt() & 0x7f]];
                            channels[baseOffset + 13] = 0;
                        } else if ( flags != 12288 && flags != 20480 ) {
                            if ( (itemCounts[segment] & 0xf0) == 24576 || (itemCounts[segment] & 0xf0) == 28672 ) {
                            }
                        } else {
                            int boost = flags == 12288 ? 4096 : 16384;
                            if ( channels[baseOffset + 6] < channels[6] ) {
                                channels[baseOffset + 11] = 10;
                                channels[baseOffset + 18] |= boost;
                            }
                        }
                    }
                }

                // Codes 1 and 2 act after 20 ticks when their extra condition holds, or after 50
                // regardless. Code 4 sets +12 to 30, which blocks the sideways jump, the push, and
                // obstacles closer than that in ticks.
                if ( channels[baseOffset + 19] == 1 ) {
                    if ( channels[baseOffset + 13] > 20 && channels[baseOffset + 22] != 0 || channels[baseOffset + 13] > 50 ) {
                        spawnObject(findFreeSlot(), baseOffset);
                    }
                } else if ( channels[baseOffset + 19] == 2 ) {
                    if ( channels[baseOffset + 13] > 20 && randomTable[randomizeValue.nextInt() & 0x7f] == 3 || channels[baseOffset + 13] > 50 ) {
                        initObject(findFreeSlot(), baseOffset);
                    }
                } else if ( channels[baseOffset + 19] == 3 ) {
                    channels[baseOffset + 19] = 0;
                } else if ( channels[baseOffset + 19] == 4
                        && (channels[baseOffset + 13] > 10 && randomTable[randomizeValue.nextInt() & 0x7f] == 0 || channels[baseOffset + 13] > 50) ) {
                    channels[baseOffset + 19] = 0;
                    channels[baseOffset + 12] = 30;
                }
            }
        }
        // Bit 6 halves speed each tick until +8 and +4 are both 0, then clears bits 7, 6 and 4.
        if ( (channels[baseOffset + 18] & (1 << 6)) != 0 ) {
            channels[baseOffset + 10] >>= 1;
            if ( channels[baseOffset + 8] == 0 && channels[baseOffset + 4] == 0 ) {
                channels[baseOffset + 10] = 0;
                channels[baseOffset + 18] &= ~((1 << 7) | (1 << 6) | (1 << 4));
            }
        }
        if ( (channels[baseOffset + 18] & (1 << 14)) != 0 ) {
            if ( channels[8] >= 0 ) {
                channels[baseOffset + 8] = 1536;
            }
        }
        if ( (channels[baseOffset + 18] & (1 << 1)) != 0 ) {
            channelVolume[carIndex] >>= 1;
            if ( channelVolume[carIndex] == 0 ) {
                channels[baseOffset + 18] &= ~((1 << 7) | (1 << 1));
                if ( carIndex == 0 ) {
                    channels[6] += 6656;
                    channels[5] = (channels[6] + (trackData.length << 16)) % (trackData.length << 16);
                }
            }
        }
        if ( channels[baseOffset + 12] != 0 ) {
            channels[baseOffset + 12]--;
        }

        int lastSpeed = channels[baseOffset + 4];
        // +8 falls by 1536 each tick and is added to +4. When +4 goes below 0 it is held at 0 and
        // +8 rebounds at 150/256. For example, -4096 becomes 2400 and rebounds again, while -2048
        // becomes 1200, which is under 1536, so it becomes 0.
        channels[baseOffset + 8] -= 1536;
        channels[baseOffset + 4] += channels[baseOffset + 8];
        if ( channels[baseOffset + 8] <= 0 ) {
            channels[baseOffset + 18] |= 1 << 2;
        }
        if ( channels[baseOffset + 4] < 0 ) {
            channels[baseOffset + 4] = 0;
            channels[baseOffset + 8] = -(channels[baseOffset + 8] * 150) >> 8;
            if ( channels[baseOffset + 8] < (1 << 8) * 6 ) {
                channels[baseOffset + 8] = 0;
            }
        }

        // buffer2 holds rows of 10 per class, with the acceleration at [base] and the cap at [base
        // + 1]. A car without bit 15 uses row 40 + 10*(+22).
        int maxSpeedBase = channels[baseOffset + 1] * 10;
        if ( (channels[baseOffset + 18] & ((1 << 15))) == 0 ) {
            maxSpeedBase = 40 + channels[baseOffset + 22] * 10;
        }
        int increaseSpeed = 0;
        if ( (channels[baseOffset + 18] & (1 << 9)) != 0 ) {
            // Braking weakens as speed rises. For example, at 3072 it is 1024/13 = 78.
            increaseSpeed = -(1024) / ((channels[baseOffset + 10] >> 8) + 1);
        } else if ( (channels[baseOffset + 18] & (1 << 10)) != 0 ) {
            if ( (channels[baseOffset + 18] & (1 << 12)) != 0 ) {
                maxSpeedBase += 2;
            } else if ( (channels[baseOffset + 18] & (1 << 14)) != 0 ) {
                maxSpeedBase += 4;
            }
            increaseSpeed = buffer2[maxSpeedBase] / ((channels[baseOffset + 10] >> 8) + 1);
        }

        // scale is out of 256. An AI car more than 24576 ahead of the player uses aheadScale, and
        // one more than 0x1300 = 4864 behind uses behindScale. The default 100 caps it at 100/256
        // of the table value.
        int scale = 1 << 8;
        if ( carIndex != 0 ) {
            if ( channels[baseOffset + 6] - channels[6] > 24576 ) {
                scale = aheadScale;
            } else if ( channels[baseOffset + 6] - channels[6] < -0x1300 ) {
                scale = behindScale;
            } 
        }
        int maxSpeed = buffer2[maxSpeedBase + 1] * scale >> 8;
        // Above the cap, acceleration is replaced by a fixed slowdown of 128 for AI cars or 96 for
        // the player.
        if ( (channels[baseOffset + 10] + increaseSpeed) > maxSpeed ) {
            if ( carIndex != 0 ) {
                increaseSpeed = -(1 << 5) * 4;
            } else {
                increaseSpeed = -(1 << 5) * 3;
            }
        }

        channels[baseOffset + 14] = increaseSpeed;
        channels[baseOffset + 10] += increaseSpeed;
        // Speed is kept in 0..3072. At 0, bit 10 and the stored change are cleared.
        if ( channels[baseOffset + 10] < 0 )
        {
            channels[baseOffset + 10] = 0;
            channels[baseOffset + 14] = 0;
            channels[baseOffset + 18] &= ~(1 << 10);
        } else if ( channels[baseOffset + 10] > (1 << 8) * 12 )
        {
            channels[baseOffset + 10] = (1 << 8) * 12;
        }

        if ( channels[baseOffset + 11] != 0 ) {
            channels[baseOffset + 11]--;
        } else if ( (channels[baseOffset + 18] & ((1 << 14) | (1 << 12))) != 0 ) {
            channels[baseOffset + 18] &= ~((1 << 14) | (1 << 12));
        }

        channels[baseOffset + 16] -= channels[baseOffset + 16] - channels[baseOffset + 15];

        // The heading index is (+16 >> 8) & 0x1ff, 512 steps per turn. +7 is the sideways part and
        // +9 the forward part.
        channels[baseOffset + 7] = (channels[baseOffset + 10] * sine((channels[baseOffset + 16] >> 8) & 0x01ff)) >> 16;
        channels[baseOffset + 9] = (channels[baseOffset + 10] * cosine((channels[baseOffset + 16] >> 8) & 0x01ff)) >> 16;
        // The curve byte of the current segment pushes the car sideways in proportion to its
        // forward speed / 16.
        int smSinSin = (trackData[(channels[baseOffset + 5] >> 16) % trackData.length] * channels[baseOffset + 9]) / 16;
        channels[baseOffset + 3] -= smSinSin;
        channels[baseOffset + 3] += channels[baseOffset + 7] << 2;

        channels[baseOffset + 6] += channels[baseOffset + 9];

        // +6 keeps growing across laps (lap = +6 / trackLength), while +5 stays in [0,
        // trackData.length << 16).
        channels[baseOffset + 5] = (channels[baseOffset + 6] + (trackData.length << 16)) % (trackData.length << 16);

        // The hard wall is at ±(boundary<<7 + 9472), where outward sideways motion is zeroed.
        if ( channels[baseOffset + 3] > ((boundary << 7) + 9472) )
        {
            channels[baseOffset + 3] = ((boundary << 7) + 9472);
            if ( channels[baseOffset + 7] > 0 ) {
                channels[baseOffset + 7] = 0;
            }
        } else if ( channels[baseOffset + 3] < -((boundary << 7) + 9472) ) {
            channels[baseOffset + 3] = -((boundary << 7) + 9472);
            if ( channels[baseOffset + 7] < 0 ) {
                channels[baseOffset + 7] = 0;
            }
        }
        // Past boundary<<7 - 5120 while +4 is 0, the car sets bit 0 and loses speed/6.
        if ( Math.abs( channels[baseOffset + 3] ) > ((boundary << 7) - 5120) && channels[baseOffset + 4] == 0 ) {
            channels[baseOffset + 18] |= 1;
            if ( channels[baseOffset + 10] > 896 ) {
                channels[baseOffset + 10] -= (512 * channels[baseOffset + 10] / 3072);
            }
        }

        // Collisions apply only between cars with bit 15 set and bits 6, 5 and 1 clear. Each pair
        // is handled once, by the car with the higher index.
        if ( (channels[baseOffset + 18] & ((1 << 15) | (1 << 6) | (1 << 5) | (1 << 1))) == 1 << 15 ) {
            int frontTrackPos = (channels[baseOffset + 6] - 768 + trackLength) % trackLength;
            int rearTrackPos = (channels[baseOffset + 6] + 768) % trackLength;
            for ( int i = 0; i < recordCount; i++ ) {
                if ( carIndex <= hudValues[i] ) {
                    continue;
                }
                if ( (channels[hudValues[i] * 23 + 18] & ((1 << 15) | (1 << 6) | (1 << 5) | (1 << 1))) != 1 << 15 ) {
                    continue;
                }
                int racerTrackPos2 = (channels[hudValues[i] * 23 + 6] + 768) % trackLength;
                int racerTrackPos3 = (channels[hudValues[i] * 23 + 6] - 768 + trackLength) % trackLength;
                if ( (racerTrackPos3 < racerTrackPos2 && frontTrackPos < rearTrackPos && rearTrackPos > racerTrackPos3 && frontTrackPos < racerTrackPos2) || (racerTrackPos3 > racerTrackPos2 && frontTrackPos < rearTrackPos && rearTrackPos > racerTrackPos3 && frontTrackPos > racerTrackPos2) || (racerTrackPos3 > racerTrackPos2 && frontTrackPos > rearTrackPos && rearTrackPos < racerTrackPos3 && frontTrackPos > racerTrackPos2) || (racerTrackPos3 < racerTrackPos2 && frontTrackPos > rearTrackPos && rearTrackPos > racerTrackPos3 && frontTrackPos > racerTrackPos2) ) {
                    // The cars overlap sideways only when their centres are less than 14848 apart.
                    if ( channels[baseOffset + 3] - 7424 >= channels[hudValues[i] * 23 + 3] + 7424 || channels[baseOffset + 3] + 7424 <= channels[hudValues[i] * 23 + 3] - 7424 ) {
                        continue;
                    }
                    // If either car has +12 running, neither is pushed and both are passed to
                    // triggerChannel instead.
                    if ( channels[baseOffset + 12] == 0 && channels[hudValues[i] * 23 + 12] == 0 ) {
                        int width;
                        if ( channels[baseOffset + 3] < channels[hudValues[i] * 23 + 3] ) {
                            width = channels[baseOffset + 7] - channels[hudValues[i] * 23 + 7];
                        } else {
                            width = -channels[baseOffset + 7] + channels[hudValues[i] * 23 + 7];
                        }
                        int heightDiff;
                        if ( channels[baseOffset + 9] < channels[hudValues[i] * 23 + 9] ) {
                            heightDiff = channels[hudValues[i] * 23 + 9] - channels[baseOffset + 9];
                        } else {
                            heightDiff = channels[baseOffset + 9] - channels[hudValues[i] * 23 + 9];
                        }  
                        // Side hit versus nose-to-tail hit: if the lateral closing speed exceeds
                        // the forward speed difference, the cars are pushed apart sideways. 58*256
                        // = 14848, so push = (14848 - gap) >> 1, and moving each car by half
                        // leaves them exactly 14848 apart.
                        if ( width > heightDiff ) {
                            int gap = channels[baseOffset + 3] - channels[hudValues[i] * 23 + 3];
                            if ( gap < 0 ) {
                                gap = -gap;
                            }
                            int push = 58 * 256 - gap >> 1;
                            if ( channels[baseOffset + 3] < channels[hudValues[i] * 23 + 3] ) {
                                channels[baseOffset + 3] -= push;
                                channels[hudValues[i] * 23 + 3] += push;
                                if ( Math.abs( channels[baseOffset + 7] ) < Math.abs( channels[hudValues[i] * 23 + 7] ) ) {
                                    if ( carIndex != 0 ) {
                                        channels[baseOffset + 15] = (-width) << 4;
                                    } else {
                                        channels[baseOffset + 15] = -0x1000;
                                    }
                                    if ( hudValues[i] != 0 ) {
                                        channels[hudValues[i] * 23 + 15] = (width << 3);
                                    } else {
                                        channels[hudValues[i] * 23 + 15] = 0x1000;
                                    }
                                } else {
                                    if ( carIndex != 0 ) {
                                        channels[baseOffset + 15] = (-width) << 3;
                                    } else {
                                        channels[baseOffset + 15] = -0x1000;
                                    }
                                    if ( hudValues[i] != 0 ) {
                                        channels[hudValues[i] * 23 + 15] = (width << 4);
                                    } else {
                                        channels[hudValues[i] * 23 + 15] = 0x1000;
                                    }
                                }
                            } else {
                                channels[baseOffset + 3] += push;
                                channels[hudValues[i] * 23 + 3] -= push;
                                if ( Math.abs( channels[baseOffset + 7] ) < Math.abs( channels[hudValues[i] * 23 + 7] ) ) {
                                    if ( carIndex != 0 ) {
                                        channels[baseOffset + 15] = width << 4;
                                    } else {
                                        channels[baseOffset + 15] = width << 2;
                                    }

                                    if ( hudValues[i] != 0 ) {
                                        channels[hudValues[i] * 23 + 15] = (-width << 3);
                                    } else {
                                        channels[hudValues[i] * 23 + 15] = (-width << 1);
                                    }
                                } else {
                                    if ( carIndex != 0 ) {
                                        channels[baseOffset + 15] = width << 3;
                                    } else {
                                        channels[baseOffset + 15] = width << 1;
                                    }
                                    if ( hudValues[i] != 0 ) {
                                        channels[hudValues[i] * 23 + 15] = (-width << 4);
                                    } else {
                                        channels[hudValues[i] * 23 + 15] = (-width << 2);
                                    }
                                }
                            }   
                        } else {          

                            int gap = channels[baseOffset + 6] % trackLength - channels[hudValues[i] * 23 + 6] % trackLength;
                            if ( gap < 0 ) {
                                gap = -gap;
                            }
                            // The window is 24*64 = 1536 = 2*768 long. A raw gap above that is
                            // taken as wrapped across the lap start. Each car moves (1536 - gap)
                            // >> 1, and then the two cars swap speeds.
                            if ( gap > 24 * 64 )
                            {
                                gap = trackLength - gap;
                            }
                            int push = 24 * 64 - gap >> 1;

                            if ( channels[baseOffset + 9] > channels[hudValues[i] * 23 + 9] ) {
                                channels[baseOffset + 6] -= push;
                                channels[hudValues[i] * 23 + 6] += push;

                            } else {

                                channels[baseOffset + 6] += push;
                                channels[hudValues[i] * 23 + 6] -= push;
                            }

                            channels[hudValues[i] * 23 + 5] = (channels[hudValues[i] * 23 + 6] + (trackData.length << 16)) % (trackData.length << 16);
                            channels[baseOffset + 5] = (channels[baseOffset + 6] + (trackData.length << 16)) % (trackData.length << 16);

                            int tmpSpeed = channels[baseOffset + 10];
                            channels[baseOffset + 10] = channels[hudValues[i] * 23 + 10];
                            channels[hudValues[i] * 23 + 10] = tmpSpeed;
                        }
                    } else {

                        triggerChannel(carIndex);
                        triggerChannel(hudValues[i]);
                    }
                }
            }
        }

        // Key bit 5 releases the held item. Values 1 and above 4 spawn and count down, so 7 gives
        // three spawns (7, 6, 5) and 1 gives one. 2 calls initObject, 3 calls deactivateOthers,
        // and 4 sets +12 to 40.
        if ( carIndex == 0 && channels[6] / trackLength < 4 && (channels[18] & (1 << 7)) == 0 && (channels[18] & (1 << 17)) == 0 && (keysPressed & (1 << 5)) != 0 && channels[19] != 0 && autoPlay == 0 ) {
            if ( channels[19] == 1 || channels[19] > 4 )
            {
                int temp = channels[19];
                spawnObject(findFreeSlot(), 0);
                channels[19] = temp - 1;
                if ( channels[19] <= 4 ) {
                    channels[19] = 0;
                }
                return;
            }
            if ( channels[19] == 2 )
            {
                initObject(findFreeSlot(), 0);
            } else if ( channels[19] == 3 )
            {
                deactivateOthers(0);
            } else {
                channels[12] = 40;
            }
            channels[19] = 0;
        }
    }
}
