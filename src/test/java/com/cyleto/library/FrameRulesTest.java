/*
 * Checks byte layouts with no connection at all. It covers frames built directly by CommandBuilder
 * and frames that controllers hand to a Sender that only records them. It also covers the high-bit
 * flip of KeyCodec, and how MusicManager and FmManager join reset and insert fragments into one
 * entry. The recording Sender keeps frames in call order, so sent.get(n) is the nth controller
 * call.
 */
package com.cyleto.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyleto.library.callback.Sender;
import com.cyleto.library.codec.CommandBuilder;
import com.cyleto.library.codec.KeyCodec;
import com.cyleto.library.connection.FmManager;
import com.cyleto.library.connection.MusicManager;
import com.cyleto.library.controller.EqualizerController;
import com.cyleto.library.controller.FmController;
import com.cyleto.library.controller.MusicController;
import com.cyleto.library.message.MusicList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the frames rest on: layout, key codec and list assembly. */
public class FrameRulesTest {
  private final List<byte[]> sent = new ArrayList<>();
  /**
   * Both send paths record only the bytes and ignore the name and the channel.
   */
  private final Sender sender = new Sender() {
    @Override
    public void send(byte[] data, int channel) {
      sent.add(data);
    }

    @Override
    public void sendCommand(String name, byte[] data, int channel) {
      sent.add(data);
    }
  };

  @Test
  public void framesAreTheCommandByteThenThePayload() {
    assertArrayEquals(new byte[] {0x22}, CommandBuilder.build((byte) 0x22));
    // Only the low byte of 300 is kept: 300 - 256 = 44 = 0x2C.
    assertArrayEquals(new byte[] {0x17, 0x2C}, CommandBuilder.build((byte) 0x17, 300));
    assertArrayEquals(new byte[] {0x36}, CommandBuilder.build((byte) 0x36, null));
    assertArrayEquals(new byte[] {0x22, (byte) 0xFF, 1, 2}, CommandBuilder.build((byte) 0x22, (byte) 0xFF, new byte[] {1, 2}));
    MusicController music = new MusicController();
    music.setSender(sender);
    music.setMusicList(300, 1000);
    music.pressKey4();
    FmController fm = new FmController();
    fm.setSender(sender);
    fm.setFrequency(98.5f);
    EqualizerController eq = new EqualizerController();
    eq.setSender(sender);
    eq.setCustomEq(new int[] {1, 2, 300});
    // setMusicList(300, 1000) writes each number as two bytes, high byte first: 300 = 0x012C and
    // 1000 = 0x03E8.
    assertArrayEquals(new byte[] {0x1A, 0x01, 0x2C, 0x03, (byte) 0xE8}, sent.get(0));
    // 0x84 is 4 with the high bit set.
    assertArrayEquals(new byte[] {0x19, (byte) 0x84}, sent.get(1));
    // 98.5 MHz goes out as 9850 = 0x267A.
    assertArrayEquals(new byte[] {0x26, 0x26, 0x7A}, sent.get(2));
    // The values follow the 0xFF byte at one byte each, so 300 again becomes 44.
    assertArrayEquals(new byte[] {0x22, (byte) 0xFF, 1, 2, 44}, sent.get(3));
  }

  @Test
  public void keyCodecFlipsTheHighBitBothWays() {
    // 16 = 0x10 gains bit 7 and becomes 0x90; 0x93 loses it and becomes 0x13.
    assertEquals((byte) 0x90, KeyCodec.toggleHighBit((byte) 16));
    assertEquals((byte) 0x13, KeyCodec.toggleHighBit((byte) 0x93));
  }

  @Test
  public void songEntriesAreAssembledFromFragments() {
    byte[] name = "song.mp3".getBytes(StandardCharsets.UTF_16LE);
    MusicManager songs = MusicManager.getInstance();
    // After the first byte, 12 is the id, and 1 with the inserted 44 makes the duration 1 × 256 +
    // 44 = 300. The name comes from the UTF-16LE bytes given to listAll.
    songs.reset(new byte[] {0, 12, 1});
    songs.insert(new byte[] {44});
    MusicList full = songs.listAll(name);
    assertEquals(12, full.getId());
    assertEquals(300, full.getDuration());
    assertEquals("song.mp3", full.getName());
    songs.reset(new byte[] {0, 7});
    MusicList named = songs.listAllNames(name);
    assertEquals(7, named.getId());
    // listAllNames takes only the id, so the duration stays 0.
    assertEquals(0, named.getDuration());
    assertEquals("song.mp3", named.getName());
  }

  @Test
  public void fmChannelsAreAssembledInTenthsOfMegahertz() {
    FmManager channels = FmManager.getInstance();
    channels.reset(new byte[] {0x26, 0x7A});
    channels.insert(new byte[] {0x22});
    Integer[] list = channels.listAll(new byte[] {0x2E}).getChannels();
    // 0x267A = 9850 and 0x222E = 8750 are listed as 985 and 875, in the order their bytes arrived.
    assertArrayEquals(new Integer[] {985, 875}, list);
  }
}
