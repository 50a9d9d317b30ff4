package com.cyleto.ry.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * BLE scans find nothing on API 23+ while location is off, so the scan screen checks this
     * first. True when the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
