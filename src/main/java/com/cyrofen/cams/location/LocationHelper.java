/*
 * start registers one update listener with each enabled provider, reports the newest last-known
 * fix at once, and then passes on every update. Each fix is shifted from WGS-84 to GCJ-02 and sent
 * as "longitude,latitude" text to the single current listener, which setListener replaces. start
 * always calls stop first, so repeated calls never stack registrations.
 */
package com.cyrofen.cams.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * 定位：系统 LocationManager（GPS 与网络定位），坐标由 WGS-84 转为 GCJ-02，以 "经度,纬度" 回报。
 * 应用内共用一个（MyApplication.locationHelper），setListener 替换监听者。
 */
public class LocationHelper {
    private static final double AXIS = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private LocationManager locationManager;
    private LocationListener listener;

    /**
     * One instance is used for every provider, so stop removes all registrations with a single
     * call.
     */
    private android.location.LocationListener updateListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * 开始持续定位；已知的最近位置先回报一次
     */
    public void start() {
        stop();
        // GPS is tried first, but the fix reported at start comes from whichever enabled provider
        // has the newer timestamp.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        Location last = null;
        boolean requested = false;
        try {
            for (String provider : providers) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // Uses a minimum interval of 5000 ms and a minimum distance of 10 m. Updates are
                // delivered on the main looper, so listener callbacks run on the main thread.
                locationManager.requestLocationUpdates(provider, 5000, 10, updateListener, Looper.getMainLooper());
                requested = true;
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        } catch (SecurityException e) {
            // Removes any registration made before the permission failure, then reports the
            // failure.
            stop();
            onFailed("没有定位权限");
            return;
        }
        // No enabled provider means nothing was registered, so a failure is reported instead of
        // waiting.
        if (!requested) {
            onFailed("定位服务未开启");
        } else if (last != null) {
            // If providers are enabled but none has a cached fix, nothing is reported until the
            // first update arrives.
            onLocated(last);
        }
    }

    public void stop() {
        locationManager.removeUpdates(updateListener);
    }

    private void onLocated(Location location) {
        if (listener != null) {
            double[] gcj = wgs84ToGcj02(location.getLongitude(), location.getLatitude());
            // Locale.US keeps a dot as the decimal mark; a point at 1.5, 2.25 prints as
            // 1.500000,2.250000.
            listener.onLocated(String.format(Locale.US, "%.6f,%.6f", gcj[0], gcj[1]));
        }
    }

    private void onFailed(String msg) {
        if (listener != null) {
            listener.onLocateFailed(msg);
        }
    }

    /**
     * WGS-84 转 GCJ-02（国测局坐标）；中国境外不偏移
     */
    static double[] wgs84ToGcj02(double lng, double lat) {
        // Outside this rectangle the input is returned unchanged; for example, longitude 0 and
        // latitude 0 come back as they are.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lng, lat};
        }
        // The offsets are evaluated on the coordinates shifted by 105 and 35. They are then turned
        // into degree offsets using factors built from AXIS, EE and the latitude.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((AXIS * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
        // Returned as {longitude, latitude}, the same order as the arguments.
        return new double[]{lng + dLng, lat + dLat};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    public interface LocationListener {
        void onLocated(String location);

        void onLocateFailed(String msg);
    }
}
