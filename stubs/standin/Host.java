/*
 * Stand-in for the part of Android that Robolectric leaves out: it creates each service that the
 * manifest declares and hands its binder to bindService, as the system does for a bound service.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;

public class Host {
  public static void bindServices(Application app) throws Exception {
    ServiceInfo[] services = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
    for (ServiceInfo info : services) {
      Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
      Intent intent = new Intent(app, type);
      Service service = Robolectric.buildService(type, intent).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
    }
  }
}
