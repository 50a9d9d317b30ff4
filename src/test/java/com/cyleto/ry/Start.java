/*
 * Boots the app as the launcher does and renders screens for a person to inspect. home() builds
 * the manifest's launcher activity with a speaker in range. show() prints each visible view that
 * has a resource id or text as an indented tree, then draws the window into a PNG. connect()
 * continues from the home screen through the search screen to a connected speaker.
 */
package com.cyleto.ry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyleto.ry.base.AppContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.HostedAppContent;
import standin.Speaker;

/**
 * The start command (see README): starts the app under Robolectric as Android does, the manifest's
 * application and then its launcher activity, with the speaker stand-in in range, prints what the
 * home screen shows and writes a picture of it to target/home.png. Start#connect goes on as a user
 * does: the search button, the search, a tap on the speaker listed, and shows the search screen
 * with the connected name (target/search.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * Set by home() so that connect() can make the same speaker advertise.
   */
  private Speaker speaker;

  @Test
  public void start() throws Exception {
    home();
  }

  @Test
  public void connect() throws Exception {
    Activity home = home();
    LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setLocationEnabled(true);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    home.findViewById(R.id.searchbt_btn).performClick();
    Intent next = shadowOf(home).getNextStartedActivity();
    // The started screen is built from the intent's class name, so the test never names the search
    // activity.
    Activity search = Robolectric.buildActivity(
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    search.findViewById(R.id.searchbt_btn).performClick();
    speaker.advertise();
    AppHarness.idle(50);
    RecyclerView list = search.findViewById(R.id.scan_list);
    // A RecyclerView creates its rows only when laid out. measure(0, 0) asks for an unspecified
    // size on both axes and layout gives it 320 by 400, so getChildAt(0) is the first listed
    // speaker.
    list.measure(0, 0);
    list.layout(0, 0, 320, 400);
    list.getChildAt(0).findViewById(R.id.tv_device).performClick();
    AppHarness.await(() -> AppContent.getInstance().volumeSettings.isConnected()
        && ((TextView) search.findViewById(R.id.connectdevice)).getText().length() > 0);
    show(search, "search");
  }

  private Activity home() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    speaker = new Speaker("RY Speaker", "11:22:33:44:55:66", app.getString(R.string.cipher));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
    // Runs the main looper's pending work so the printed tree and the picture show the settled
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Started " + app.getClass().getSuperclass().getSimpleName() + " and " + launcher.getSimpleName());
    show(home, "home");
    return home;
  }

  private static void show(Activity activity, String name) throws Exception {
    View screen = activity.getWindow().getDecorView();
    print(screen, "");
    // createBitmap throws on a zero width or height, so the window must already be laid out;
    // setup() has done that.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    File file = new File("target/" + name + ".png");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 is ignored.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: " + file.getAbsolutePath());
  }

  private static void print(View view, String indent) {
    // An invisible or gone view is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only ids with a package byte are looked up. 0x7F0A0012 >>> 24 is 0x7F and yields its entry
    // name, while a generated id such as 1 shifts to 0 and would not be found, so it prints blank.
    String id = view.getId() > 0 && (view.getId() >>> 24) != 0
        ? view.getResources().getResourceEntryName(view.getId()) : "";
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    // Views with neither id nor text are not printed, but their children still are, two spaces
    // further in.
    if (!id.isEmpty() || !text.isEmpty()) {
      System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
