/*
 * Stand-in for the phone that Android starts the app on: the phone has Bluetooth LE (Robolectric's
 * phone has not), then the manifest's application class, AppContent, starts as it does on a phone.
 * Robolectric creates and binds the services for real (robolectric.bindRealServices in the pom).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.cyleto.ry.base.AppContent;

public class HostedAppContent extends AppContent {
  @Override
  public void onCreate() {
    shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    super.onCreate();
  }
}
