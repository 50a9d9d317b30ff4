/*
 * Checks that the message dispatcher turns a known module and method pair into an app broadcast
 * carrying the decoded value. A pair it does not know goes unchanged to the callback's
 * onCustomNotice, with no broadcast.
 */
package com.sydato.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.buildwin.power.callback.BlueToothCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceMessageDispatcherTest {
  @Test
  public void routesAKnownMessageToItsBroadcastAndAnUnknownOneToTheCallback() {
    Application app = RuntimeEnvironment.getApplication();
    List<Object> notices = new ArrayList<>();
    // A proxy implements the callback interface and records only onCustomNotice's map; returning
    // null suits every method, since all of them are void.
    BlueToothCallback callback = (BlueToothCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {BlueToothCallback.class}, (proxy, method, args) -> {
          if (method.getName().equals("onCustomNotice")) {
            notices.add(args[0]);
          }
          return null;
        });
    DeviceMessageDispatcher dispatcher = new DeviceMessageDispatcher(app, callback);
    HashMap<String, Object> value = new HashMap<>();
    value.put("source", new byte[] {0, 2});
    HashMap<String, Object> message = new HashMap<>();
    message.put("ModleName", "MUSIC");
    message.put("MethodName", "sourceOpen");
    message.put("Value", value);
    dispatcher.dispatchMessage(message);
    Intent sent = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("MUSICFRAGMENT_MUSIC_SOURCE_OPEN", sent.getAction());
    // The source bytes {0, 2} arrive as the int extra 2, stored under the action's own name.
    assertEquals(2, sent.getIntExtra("MUSICFRAGMENT_MUSIC_SOURCE_OPEN", -1));

    HashMap<String, Object> unknown = new HashMap<>();
    unknown.put("ModleName", "LAMP");
    unknown.put("MethodName", "blink");
    dispatcher.dispatchMessage(unknown);
    assertEquals(1, notices.size());
    assertSame(unknown, notices.get(0));
    // Still one broadcast, so the unknown message sent none.
    assertEquals(1, shadowOf(app).getBroadcastIntents().size());
  }
}
