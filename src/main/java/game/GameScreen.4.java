package game;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long elapsed = 0L;
    public StringBuffer message = null;
    public byte mode = 0;
    public short[] shortValues;
    public int stateCounter = 0;
    public int scrollPos;
    public byte subMode = 0;
    public int extraValue;
    // 12 channel records of 23 ints each
    public int[] channels;
    public int[] channelIndex;
    public int[] channelVolume;
    public int autoPlay;
    public int[] coefficients;
    public int[] buffer2;
    public int boundary;
    public byte[] trackData;
    // Quarter-wave lookup table used by cosine() and sine()
    public byte[] mapFlags;
    public int trackLength;
    public int animLength;


  public int cosine(int angle) {
    int value = mapFlags[angle + 128 & 0xFF];
    if (angle > 128 && angle < 384) {
      value = -value;
    }
    // The table gives only magnitudes, and the sign is set above. For example, an entry of 100
    // returns 65500.
    return value * 655;
  }

  public int sine(int angle) {
    int value = mapFlags[angle & 0xFF];
    if (angle > 256) {
      value = -value;
    }
    return value * 655;
  }
  
  public void initialize(int u0, int u1) {
    coefficients = new int[8];
    buffer2 = new int[80];
    InputStream in = openResource("D2");
    skipBytes(in, 5969);
    readInts(in, coefficients, 0, 8);
    readInts(in, buffer2, 0, 80);
    closeStream(in);
    channels = new int[23*12];
    channelIndex = new int[4];
    channelVolume = new int[4];
    in = openResource("D2");
    skipBytes(in, 6321);
    // mapFlags is not allocated here, so it must already hold at least 256 bytes.
    readBytes(in, mapFlags, 0, 256);
    closeStream(in);
    animLength++;
    int spacing = -boundary / 8;
    // trackLength must be nonzero.
    int depth = (scrollPos + 768)%trackLength;
    autoPlay = 0;
    int i = 0;
    for (int off=0; i < 12; off+=23) {
      channels[off+0] = 0;
      channels[off+1] = 0;
      channels[off+3] = 0;
      channels[off+4] = 0;
      channels[off+7] = 0;
      channels[off+8] = 0;
      channels[off+9] = 0;
      channels[off+10] = 0;
      channels[off+11] = 0;
      channels[off+12] = 0;
      channels[off+13] = 0;
      channels[off+14] = 0;
      channels[off+15] = 0;
      channels[off+16] = 0;
      channels[off+19] = 0;
      channels[off+22] = 0;
      channels[off+2] = i;
      channels[off+20] = -1;
      channels[off+18] = 32768;
      channels[off+6] = -1;
      channels[off+5] = -1;
      i++;
    }
    for (i = 0; i < 4; i++) {
      channelIndex[i] = 3 - i;
      channels[23*i+22] = 3 - i;
      channels[23*i+0] = u0;
      channels[23*i+1] = u1;
      // Field 3 keeps spacing with 8 fractional bits.
      channels[23*i+3] = spacing << 8;
      channels[23*i+6] = depth;
      // Adding trackData.length << 16 before the modulo maps depths down to one track length below
      // zero into [0, length << 16). With length 4, a depth of 70000 stays 70000. An empty
      // trackData divides by zero.
      channels[23*i+5] = (channels[23*i+6] + (trackData.length << 16)) % (trackData.length << 16);
      // With boundary 160, spacing runs -20, then 80. Next 180 exceeds 80, so it resets to -70 and
      // depth rises by 4096.
      spacing += 5*boundary/8;
      if (spacing > boundary / 2) {
        spacing = -7 * (boundary >> 4);
        depth += 4096;
      }
      u0 = (u0 + 1) % 4;
      u1 = (u1 + 1) % 4;
      channelVolume[i] = 0;
    }
    animLength += 1;
    getBankSlot(1);
    animLength += 1;
    getBankSlot(3);
    animLength += 1;
    getBankSlot(5);
    animLength += 1;
    getBankSlot(7);
    animLength += 1;
    getBankSlot(9);
    animLength += 1;
    getBankSlot(11);
    animLength += 1;
    getBankSlot(13);
    animLength += 1;
    getBankSlot(15);
  }

  public void triggerChannel(int slot) {
    int index = 23*slot;
    // Channels with field 12 set are left alone until stopChannel clears it.
    if (channels[index + 12] != 0) {
      return;
    }
    if (slot == 0) {
      channels[index + 18] = channels[(index + 18)] | 384;
    }
    channels[index + 8] = 4608;
    // The bits are cleared before 64 is set, since 64 lies outside mask 0x5620.
    channels[index + 18] &= ~0x5620;
    channels[index + 18] |= 64;
  }

  public void stopChannel(int u0) {
    int index = 23*u0;
    channels[index + 18] |= 128;
    channels[index + 18] |= 2;
    channels[index + 18] &= ~0x5620;
    channels[index + 12] = 0;
  }}
