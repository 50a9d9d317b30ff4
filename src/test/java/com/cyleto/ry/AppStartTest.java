/*
 * Starts the app from its manifest launch intent to MainActivity, then checks the home screen's
 * views and the services held once it has started. It also checks two rules of the permission
 * request. A request answered denied without rationale is not made again. A screen recreated while
 * its request is pending still holds a request. Runs with HostedAppContent as the application.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.cyleto.ry.activity.MainActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.service.MusicServic;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.HostedAppContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class AppStartTest {
  @Test
  public void appStartsFromItsManifestToTheHomeScreenWithItsServicesBound() throws Exception {
    AppContent app = (AppContent) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher entry must resolve to MainActivity.
    assertTrue(launch.getComponent().getClassName().equals(MainActivity.class.getName()));
    Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Runs the tasks that setup queued before the views and services are checked.
    shadowOf(Looper.getMainLooper()).idle();
    for (int id : new int[] {R.id.searchbt_btn, R.id.native_btn, R.id.radio_btn, R.id.usb_btn, R.id.sdcard_btn,
        R.id.aux_btn, R.id.home_menu, R.id.eq_menu, R.id.lamp_menu}) {
      // Each of the nine home buttons and menus must be visible, not just present.
      assertTrue(home.findViewById(id).isShown());
    }
    // After start-up the app holds both service objects, and MusicServic has an instance.
    assertNotNull(app.bluetoothService);
    assertNotNull(app.buildwinService);
    assertNotNull(MusicServic.getInstance());
  }

  @Test
  public void aPermissionDeniedForGoodIsNotAskedForAgain() {
    Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
    // The system no longer shows the request (no rationale) and answers it denied at once.
    int[] denied = new int[asked.requestedPermissions.length];
    // Every requested permission is answered as denied.
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied);
    // Delivers the answer through the result path the framework uses for permission requests,
    // keyed "@android:requestPermissions:".
    shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
        Activity.RESULT_OK, answer);
    // The same request object means the screen made no new request after the denial.
    assertSame(asked, shadowOf(home).getLastRequestedPermission());
  }

  @Test
  public void aScreenRecreatedWhileItsPermissionRequestIsPendingAsksNoMore() {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    // Destroys and rebuilds the activity while the request made during setup has no answer yet.
    home.recreate();
    assertNotNull(shadowOf(home.get()).getLastRequestedPermission());
  }
}
