// Stand-in for Baidu location's LocationClient: a plain device-location client over Android's own
// LocationManager (last known fix of any provider) and Geocoder (its province, city and
// district). start() and requestLocation() each ask for one fix, delivered on the main thread; a
// fix without an address (no fix, no permission, no geocoder answer) has hasAddr() false.
// requestLocation answers 1 when the client is not started, 2 with no listener, 6 when asked
// again within a second of the last fix, and 0 when a fix is on its way. setGeocoder lets a test
// hand in the Geocoder that answers the address.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static Geocoder testGeocoder;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean pending;
    private long lastFixAt = -1;

    /** Test entry point: the Geocoder asked for the address of each fix (null: the device's own). */
    public static void setGeocoder(Geocoder geocoder) {
        testGeocoder = geocoder;
    }

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        locate();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        if (listeners.isEmpty()) {
            return 2;
        }
        if (!pending && lastFixAt >= 0 && SystemClock.elapsedRealtime() - lastFixAt < 1000) {
            return 6;
        }
        locate();
        return 0;
    }

    private void locate() {
        if (pending) {
            return;
        }
        pending = true;
        final boolean needAddress = option.needAddress;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation fix = findFix(needAddress);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pending = false;
                        lastFixAt = SystemClock.elapsedRealtime();
                        if (!started) {
                            return;
                        }
                        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                            listener.onReceiveLocation(fix);
                        }
                    }
                });
            }
        }, "LocationClient").start();
    }

    private BDLocation findFix(boolean needAddress) {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
        } catch (SecurityException e) {
            best = null;
        }
        if (best == null || !needAddress || !Geocoder.isPresent()) {
            return new BDLocation(null, null, null);
        }
        try {
            Geocoder geocoder = testGeocoder != null ? testGeocoder : new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                return new BDLocation(address.getAdminArea(), address.getLocality(), address.getSubLocality());
            }
        } catch (Exception e) {
            // no address for this fix
        }
        return new BDLocation(null, null, null);
    }
}
