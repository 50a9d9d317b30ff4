/*
 * Stand-in for the speaker, a device that cannot be had here. It plays the GATT peer through
 * Robolectric's Bluetooth shadows: it advertises a scan record with the identifier at offset 9,
 * accepts the connection, offers service FFF0 with FFF1, FFF2, FFF8 and FFF9, answers the handshake
 * challenge with the key computed from it, records every frame the app writes, and sends report
 * frames on FFF2 computed from its own state. A frame that carries a payload sets that command's
 * state; a frame with the command byte alone asks for it and is answered from the state. For a
 * firmware upgrade it collects the bytes written to FFF9, checks each chunk trailer [5, index, CRC]
 * on FFF8 and acks the next index (or the same one again to have a chunk resent), and answers the
 * end frame [2, CRC] with the final result [4, 1] when the whole image's CRC matches. Over a classic
 * RFCOMM link (Robolectric's socket shadow) it takes the same frames and sends the same reports.
 * Its FM radio keeps a channel list (10 kHz units, 98.5 MHz is 9850): it answers the channel-count
 * and channel-list queries from it (list frames with sub-commands 1, 2, 4, then the list-over
 * report), and the search key (16) reports the search start, fills the list with the stations on
 * air when the search ends (or leaves it empty when the key stops it) and reports the end. In FM and
 * line-in modes key 1 toggles the play status (0 muted or paused, 1 playing) and reports it.
 * It keeps a song list for each medium (work mode 1 the USB stick, 2 the SD card; songs numbered
 * from 1): a music-list request [0x1A, start u16, end u16] is answered, from the medium of its work
 * mode, with each entry (number u16, seconds u16, name UTF-16LE) in three MUSIC_LIST fragments
 * (sub-commands 1, 2, 4), then the list-over report; a play request [0x1D, number u16] is answered
 * with the song's entry as MUSIC_NAME fragments, its track info and the play status [mode, 0].
 * In those modes key 1 toggles the play status ([mode, 0] playing, [mode, 1] paused) as in FM and
 * line-in, and keys 4 and 5 play the previous and the next song of the medium as a play request does.
 * It reports its work mode after a work-mode set, as a speaker tells each change of mode.
 * Write results and reports arrive on a thread of their own, after the write, as a real radio
 * delivers them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Speaker {
  public static final int HANDSHAKE = 1;
  private static final int WORK_MODE = 0x16;
  private static final int KEY = 0x19;
  private static final int PLAY_STATUS = 0x21;
  private static final int FM_TOTAL_CH = 0x24;
  private static final int FM_LIST = 0x27;
  private static final int FM_SEARCH = 0x28;
  private static final int LIST_OVER = 0x29;
  private static final byte MUSIC_LIST = 0x1A;
  private static final byte MUSIC_NAME = 0x1B;
  private static final byte MUSIC_INFO = 0x1C;
  private static final byte PLAY_MUSICID = 0x1D;
  private static final String BASE = "-0000-1000-8000-00805f9b34fb";
  private static final UUID SERVICE = UUID.fromString("0000fff0" + BASE);
  private static final UUID CONFIG = UUID.fromString("00002902" + BASE);

  private final String name;
  private final String identifier;
  private final BluetoothDevice device;
  private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
  private final List<byte[]> written = new ArrayList<>();
  private final Map<Integer, byte[]> state = new HashMap<>();
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private boolean wrongKey;
  private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
  private final ByteArrayOutputStream image = new ByteArrayOutputStream();
  private final List<Integer> trailers = new ArrayList<>();
  private int chunksToAccept = Integer.MAX_VALUE;
  private int nextIndex;
  private OutputStream classic;
  private final List<Integer> stations = new ArrayList<>();
  private final List<Integer> channels = new ArrayList<>();
  private long searchMillis = 200;
  private ScheduledFuture<?> search;
  private final Map<Integer, List<String>> songNames = new HashMap<>();
  private final Map<Integer, List<Integer>> songSeconds = new HashMap<>();

  public Speaker(String name, String address, String identifier) {
    this.name = name;
    this.identifier = identifier;
    this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
  }

  public BluetoothDevice device() {
    return device;
  }

  /** Answers the next handshakes with a key that does not match the challenge. */
  public void answerWrongKey(boolean wrong) {
    wrongKey = wrong;
  }

  /** Flags, then manufacturer data whose bytes 9 to 17 are the identifier, then the name. */
  public byte[] scanRecord() {
    byte[] record = new byte[62];
    byte[] id = identifier.getBytes(StandardCharsets.US_ASCII);
    byte[] head = {2, 1, 6, (byte) (5 + id.length), (byte) 0xFF, 0x43, 0x59, 0, 0};
    System.arraycopy(head, 0, record, 0, head.length);
    System.arraycopy(id, 0, record, 9, id.length);
    byte[] label = name.getBytes(StandardCharsets.US_ASCII);
    int at = 9 + id.length;
    record[at] = (byte) (label.length + 1);
    record[at + 1] = 9;
    System.arraycopy(label, 0, record, at + 2, Math.min(label.length, record.length - at - 2));
    return record;
  }

  /** Hands this speaker's advertisement to every running LE scan. */
  public void advertise() {
    for (BluetoothAdapter.LeScanCallback scan :
        new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
      scan.onLeScan(device, -50, scanRecord());
    }
  }

  public boolean isConnected() {
    return gatt != null && shadowOf(gatt).isConnected();
  }

  /** Every frame written to FFF1 since the connection, the handshake challenge included. */
  public synchronized List<byte[]> written() {
    return new ArrayList<>(written);
  }

  /** Accepts this many chunks of an upgrade, then asks for the next one again and again; -1 stays silent. */
  public synchronized void acceptChunks(int count) {
    chunksToAccept = count;
  }

  /** The index byte of every chunk trailer received. */
  public synchronized List<Integer> trailers() {
    return new ArrayList<>(trailers);
  }

  /** The firmware assembled from the accepted chunks. */
  public synchronized byte[] image() {
    return image.toByteArray();
  }

  public synchronized byte[] state(int command) {
    return state.get(command);
  }

  public synchronized void setState(int command, byte... value) {
    state.put(command, value);
  }

  /** Adds a song to the medium of this work mode (1 USB stick, 2 SD card); it takes the next number. */
  public synchronized void addSong(int workMode, String name, int seconds) {
    songNames.computeIfAbsent(workMode, m -> new ArrayList<>()).add(name);
    songSeconds.computeIfAbsent(workMode, m -> new ArrayList<>()).add(seconds);
  }

  /** The FM stations on air, in 10 kHz units; a search stores them as the channel list. */
  public synchronized void setStations(int... frequencies) {
    stations.clear();
    for (int f : frequencies) {
      stations.add(f);
    }
  }

  /** Sets the stored FM channel list, in 10 kHz units. */
  public synchronized void setChannels(int... frequencies) {
    channels.clear();
    for (int f : frequencies) {
      channels.add(f);
    }
  }

  public synchronized List<Integer> channels() {
    return new ArrayList<>(channels);
  }

  /** How long an FM search runs before it ends by itself (200 ms unless set). */
  public synchronized void searchTakes(long millis) {
    searchMillis = millis;
  }

  /** Sends a report frame on FFF2, or on the RFCOMM link once that is open. */
  public void report(byte... frame) {
    if (classic != null) {
      air.schedule(() -> {
        try {
          classic.write(frame);
          classic.flush();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }, 20, TimeUnit.MILLISECONDS);
    } else {
      notify("fff2", frame);
    }
  }

  /** Serves the RFCOMM (serial port profile) socket that the app connects to this device. */
  public void acceptClassic() throws IOException {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101" + BASE));
    classic = shadowOf(socket).getInputStreamFeeder();
    InputStream in = shadowOf(socket).getOutputStreamSink();
    Thread reader = new Thread(() -> {
      byte[] buffer = new byte[256];
      try {
        for (int n; (n = in.read(buffer)) > 0; ) {
          receive(uuid("fff1"), Arrays.copyOf(buffer, n));
        }
      } catch (IOException e) {
        // The app closed the link.
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** Drops the link from the speaker's side. */
  public void powerOff() {
    air.execute(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
  }

  private void accept(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt shadow = shadowOf(newGatt);
    app = shadow.getGattCallback();
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (String id : new String[] {"fff1", "fff2", "fff8", "fff9"}) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
          BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
              | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(characteristic);
      shadow.allowCharacteristicNotification(characteristic);
    }
    shadow.addDiscoverableService(service);
    shadow.setGattCallback(new Link());
    air.execute(() -> shadow.notifyConnection(device.getAddress()));
  }

  private void notify(String id, byte[] frame) {
    air.schedule(() -> {
      BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(uuid(id));
      characteristic.setValue(frame);
      app.onCharacteristicChanged(gatt, characteristic);
    }, 20, TimeUnit.MILLISECONDS);
  }

  private synchronized void receive(UUID id, byte[] frame) {
    if (frame == null || frame.length == 0) {
      return;
    }
    if (id.equals(uuid("fff9"))) {
      chunk.write(frame, 0, frame.length);
      return;
    }
    if (id.equals(uuid("fff8"))) {
      upgrade(frame);
      return;
    }
    if (!id.equals(uuid("fff1"))) {
      return;
    }
    written.add(frame.clone());
    int command = frame[0] & 0xFF;
    if (command == HANDSHAKE && frame.length >= 7) {
      byte key = (byte) ((frame[2] | frame[5]) ^ frame[4]);
      report(new byte[] {HANDSHAKE, 0, 0, 0, wrongKey ? (byte) ~key : key});
    } else if (radio(command, frame)) {
      return;
    } else if (frame.length == 1) {
      byte[] value = state.get(command);
      if (value != null) {
        byte[] answer = new byte[value.length + 1];
        answer[0] = (byte) command;
        System.arraycopy(value, 0, answer, 1, value.length);
        report(answer);
      }
    } else {
      state.put(command, Arrays.copyOfRange(frame, 1, frame.length));
      if (command == WORK_MODE) {
        report(WORK_MODE, frame[1]);
      }
      music(command, frame);
    }
  }

  /** Answers a music-list request, a play request and the previous and next keys from the song list of the current medium. */
  private void music(int command, byte[] frame) {
    int mode = state.get((int) WORK_MODE) == null ? -1 : state.get((int) WORK_MODE)[0];
    List<String> names = songNames.getOrDefault(mode, new ArrayList<>());
    if (command == MUSIC_LIST && frame.length >= 5) {
      int end = Math.min(u16(frame, 3), names.size());
      for (int number = Math.max(u16(frame, 1), 1); number <= end; number++) {
        sendSong(MUSIC_LIST, mode, number);
      }
      report(LIST_OVER);
    } else if (command == PLAY_MUSICID && frame.length >= 3 && u16(frame, 1) >= 1 && u16(frame, 1) <= names.size()) {
      play(mode, u16(frame, 1));
    } else if (command == KEY && frame.length == 2 && (mode == 1 || mode == 2) && !names.isEmpty()
        && (frame[1] == (byte) 0x84 || frame[1] == (byte) 0x85)) {
      byte[] current = state.get((int) PLAY_MUSICID);
      int number = current == null ? 1 : u16(current, 0);
      play(mode, Math.floorMod(number - 1 + (frame[1] == (byte) 0x85 ? 1 : -1), names.size()) + 1);
    }
  }

  /** Plays song number of the medium: its entry as MUSIC_NAME fragments, its track info, then the play status. */
  private void play(int mode, int number) {
    int seconds = songSeconds.get(mode).get(number - 1);
    int count = songNames.get(mode).size();
    state.put((int) PLAY_MUSICID, new byte[] {(byte) (number >> 8), (byte) number});
    sendSong(MUSIC_NAME, mode, number);
    report(MUSIC_INFO, number >> 8, number, count >> 8, count, seconds >> 8, seconds, 0, 0);
    state.put((int) PLAY_STATUS, new byte[] {(byte) mode, 0});
    report(PLAY_STATUS, mode, 0);
  }

  /** One song entry in three fragments: sub-commands 1, 2 and 4. */
  private void sendSong(byte command, int mode, int number) {
    byte[] name = songNames.get(mode).get(number - 1).getBytes(StandardCharsets.UTF_16LE);
    int seconds = songSeconds.get(mode).get(number - 1);
    byte[] entry = new byte[4 + name.length];
    entry[0] = (byte) (number >> 8);
    entry[1] = (byte) number;
    entry[2] = (byte) (seconds >> 8);
    entry[3] = (byte) seconds;
    System.arraycopy(name, 0, entry, 4, name.length);
    int third = (entry.length + 2) / 3;
    int[] cuts = {0, third, 2 * third, entry.length};
    int[] subCommands = {1, 2, 4};
    for (int i = 0; i < 3; i++) {
      byte[] part = new byte[2 + cuts[i + 1] - cuts[i]];
      part[0] = command;
      part[1] = (byte) subCommands[i];
      System.arraycopy(entry, cuts[i], part, 2, cuts[i + 1] - cuts[i]);
      report(part);
    }
  }

  private static int u16(byte[] frame, int at) {
    return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
  }

  /** Answers the FM channel queries, the search key and key 1 in USB, SD, FM or line-in; false for other frames. */
  private boolean radio(int command, byte[] frame) {
    if (command == FM_TOTAL_CH && frame.length == 1) {
      report(FM_TOTAL_CH, channels.size());
    } else if (command == FM_LIST && frame.length == 1) {
      for (int i = 0; i == 0 || i < channels.size(); i += 3) {
        int end = Math.min(i + 3, channels.size());
        byte[] part = new byte[2 + 2 * (end - i)];
        part[0] = (byte) FM_LIST;
        part[1] = (byte) (i == 0 ? 1 : end == channels.size() ? 4 : 2);
        for (int c = i; c < end; c++) {
          part[2 + 2 * (c - i)] = (byte) (channels.get(c) >> 8);
          part[3 + 2 * (c - i)] = (byte) (int) channels.get(c);
        }
        report(part);
      }
      if (channels.size() <= 3) {
        report(FM_LIST, 4);
      }
      report(LIST_OVER);
    } else if (command == KEY && frame.length == 2 && frame[1] == (byte) 0x90) {
      if (search == null) {
        channels.clear();
        report(FM_SEARCH, 1);
        search = air.schedule(this::searchDone, searchMillis, TimeUnit.MILLISECONDS);
      } else {
        search.cancel(false);
        search = null;
        report(FM_SEARCH, 0);
      }
    } else if (command == KEY && frame.length == 2 && frame[1] == (byte) 0x81 && state.get(WORK_MODE) != null
        && state.get(WORK_MODE)[0] >= 1 && state.get(WORK_MODE)[0] <= 4) {
      byte mode = state.get(WORK_MODE)[0];
      byte[] status = state.get(PLAY_STATUS);
      byte toggled = (byte) (status != null && status[0] == mode && status[1] == 0 ? 1 : 0);
      state.put(PLAY_STATUS, new byte[] {mode, toggled});
      report(PLAY_STATUS, mode, toggled);
    } else {
      return false;
    }
    return true;
  }

  private synchronized void searchDone() {
    search = null;
    channels.clear();
    channels.addAll(stations);
    report(FM_SEARCH, 0);
  }

  private void report(int... frame) {
    byte[] bytes = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) {
      bytes[i] = (byte) frame[i];
    }
    report(bytes);
  }

  private void upgrade(byte[] frame) {
    if (frame[0] == 5 && frame.length >= 4) {
      trailers.add(frame[1] & 0xFF);
      byte[] data = chunk.toByteArray();
      chunk.reset();
      if (chunksToAccept < 0) {
        return;
      }
      if (chunksToAccept > 0 && crc(data) == (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF))) {
        chunksToAccept--;
        image.write(data, 0, data.length);
        nextIndex = (frame[1] + 1) & 0xFF;
      }
      notify("fff8", new byte[] {5, (byte) nextIndex});
    } else if (frame[0] == 2 && frame.length >= 3) {
      boolean whole = crc(image.toByteArray()) == (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
      notify("fff8", new byte[] {4, (byte) (whole ? 1 : 0)});
    }
  }

  /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
  private static int crc(byte[] data) {
    int crc = 0xFFFF;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return crc & 0xFFFF;
  }

  private static UUID uuid(String id) {
    return UUID.fromString("0000" + id + BASE);
  }

  /** The app's GATT callback, seen from the speaker: every call is passed on. */
  private class Link extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      byte[] frame = characteristic.getValue();
      air.schedule(() -> app.onCharacteristicWrite(g, characteristic, status), 10, TimeUnit.MILLISECONDS);
      receive(characteristic.getUuid(), frame);
    }
  }
}
