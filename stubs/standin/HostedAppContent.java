/*
 * Stand-in for the phone that Android starts the app on: the phone has Bluetooth LE (Robolectric's
 * phone has not), then the manifest's application class, AppContent, starts as it does on a phone.
 * Robolectric creates and binds the services for real (robolectric.bindRealServices in the pom).
 * Robolectric starts a new application for every test in one process, where a phone runs one: when
 * one starts, the Bluetooth service of the one before is destroyed, so that its receiver, left in
 * the process-wide local broadcast manager, does not handle the reports of the next test twice.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.cyleto.ry.base.AppContent;

public class HostedAppContent extends AppContent {
  private static HostedAppContent before;

  @Override
  public void onCreate() {
    if (before != null && before.bluetoothService != null) {
      before.bluetoothService.onDestroy();
    }
    before = this;
    shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    super.onCreate();
  }
}
