/*
 * Drives the shake screen against a connected speaker. A mode chosen on one screen instance is
 * kept in the shared app state and shown checked on the next. Accelerometer events become a
 * vibration plus one 0x2A frame per accepted shake, carrying a byte that follows the chosen mode.
 * Refused shakes sit between the two accepted ones.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.SensorEventBuilder.newBuilder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.RadioButton;

import com.cyleto.ry.activity.ShakeAcitivity;
import com.cyleto.ry.base.AppContent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import standin.HostedAppContent;
import standin.Speaker;

/** The shake screen: the kept choice, and a shake sending BT_SHAKE with it to the speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class ShakeTest {
  @Test
  public void theChoiceIsKeptAndAStrongShakeVibratesAndSendsBtShakeWithIt() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    Context app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // Without a registered accelerometer the screen has no sensor to listen on, and the sent
    // events would reach no listener.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);

    ActivityController<ShakeAcitivity> first = Robolectric.buildActivity(ShakeAcitivity.class).setup();
    first.get().findViewById(R.id.shake_light_bt).performClick();
    // The first screen is destroyed before the second is built, so the checked button on the
    // second can only come from the stored mode.
    first.pause().stop().destroy();
    assertEquals(1, AppContent.getInstance().volumeSettings.getShakeMode());

    ActivityController<ShakeAcitivity> controller = Robolectric.buildActivity(ShakeAcitivity.class).setup();
    ShakeAcitivity shake = controller.get();
    assertTrue(((RadioButton) shake.findViewById(R.id.shake_light_bt)).isChecked());
    int before = speaker.written().size();
    shadowOf(sensors).sendSensorEventToListeners(newBuilder(accelerometer, new float[] {20, 0, 9.8f}).build());
    assertArrayEquals(new long[] {200, 200},
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    // Too soon after the last shake (600 ms of the clock), then too weak: neither sends.
    shake.findViewById(R.id.shake_mode_bt).performClick();
    shadowOf(sensors).sendSensorEventToListeners(newBuilder(accelerometer, new float[] {0, -16, 9.8f}).build());
    // 700 ms clears the 600 ms window, so the next event is refused for strength alone: both of
    // its axes are 14, while each accepted event has an axis of size 15 or more.
    Thread.sleep(700);
    shadowOf(sensors).sendSensorEventToListeners(newBuilder(accelerometer, new float[] {14, 14, 9.8f}).build());
    shake.findViewById(R.id.shake_song_bt).performClick();
    shadowOf(sensors).sendSensorEventToListeners(newBuilder(accelerometer, new float[] {0, 0, -15}).build());
    AppHarness.await(() -> speaker.written().size() >= before + 2
        && speaker.written().get(speaker.written().size() - 1)[1] == 1);
    List<byte[]> sent = speaker.written().subList(before, speaker.written().size());
    // Exactly two frames: the light-mode shake sent 2, the song-mode shake sent 1, and the refused
    // events in between sent none.
    assertEquals(2, sent.size());
    assertArrayEquals(new byte[] {0x2A, 2}, sent.get(0));
    assertArrayEquals(new byte[] {0x2A, 1}, sent.get(1));
    controller.pause().stop().destroy();
  }
}
