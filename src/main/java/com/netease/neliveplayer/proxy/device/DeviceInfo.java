/*
 * Gathers device facts from Android system services through a lazily created singleton: a cached
 * location, a network type label, a carrier label and a device identifier with a file-backed
 * fallback. getLocation creates the LocationManager and takes the last known fix; when there is
 * none, it registers locationListener and schedules a delayed re-read. Both of those later paths
 * write only into lastLocation, so the result appears on a following call. getCurrentLocation
 * reuses that cache and reports any fix it has to DCClient. releaseLocation unregisters the
 * listener and nulls locationManager and the listener. Telephony and connectivity managers are
 * fetched on first use and cached.
 */
package com.netease.neliveplayer.proxy.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.DecoderConfig;
import com.netease.neliveplayer.proxy.dc.sdk.DCClient;
import com.netease.neliveplayer.proxy.dc.sdk.model.NIMCoordinateType;
import com.netease.neliveplayer.proxy.dc.sdk.model.NIMLocation;
import com.netease.neliveplayer.proxy.dc.sdk.model.NIMLocationType;
import com.netease.neliveplayer.util.log.LogUtil;
import com.netease.neliveplayer.util.thread.NEThreadExecutorPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class DeviceInfo {

    /**
     * Cached by getConnectivityManager. Read it through that getter rather than directly.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Cached by getTelephonyManager. It stays null while context is null.
     */
    private TelephonyManager telephonyManager;
    /**
     * Shared by callers, the listener and the delayed runnable. It is only ever replaced with a
     * non-null fix, never cleared.
     */
    private Location lastLocation;
    /**
     * Created in getLocation and set back to null by releaseLocation. getCurrentLocation queries
     * it only while it is non-null.
     */
    private LocationManager locationManager;
    private Context context;
    /**
     * Keeps the first non-null fix it receives, then calls releaseLocation, which unregisters it
     * and nulls this field. It therefore delivers at most one update per registration.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            LogUtil.info("NEDeviceInfo", "AndroidDeviceUtil onLocationChanged ");
            synchronized (this) {
                if (null != location) {
                    lastLocation = location;
                }
            }
            releaseLocation();
        }

        public void onProviderDisabled(String provider) {
            LogUtil.info("NEDeviceInfo",
                    "AndroidDeviceUtil onProviderDisabled");
        }

        public void onProviderEnabled(String provider) {
            LogUtil.info("NEDeviceInfo",
                    "AndroidDeviceUtil onProviderEnabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtil.info("NEDeviceInfo",
                    "AndroidDeviceUtil onStatusChanged");
        }
    };
    /**
     * External storage root. loadOrCreateDeviceId keeps deviceId.txt here.
     */
    private File storageDir;
    private String deviceIdFile;

    /**
     * Runs once, on the first getInstance call. A null context makes getLocation return null and
     * the manager getters return null.
     */
    private DeviceInfo() {
        context = DecoderConfig.getContext();
        storageDir = Environment.getExternalStorageDirectory();
    }

    /**
     * The holder class is initialized only on first access, and JVM class initialization makes
     * that single construction thread-safe.
     */
    private static class SingletonHolder {
        public static final DeviceInfo INSTANCE = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Queries the system only when nothing is cached, location permission is granted, getLocation
     * has already created locationManager and a network is active. It then reads
     * NETWORK_PROVIDER's last fix. A failure releases the location resources and leaves the cache
     * as it was.
     */
    public Location getCurrentLocation() {
        synchronized (this) {
            LogUtil.info("NEDeviceInfo",
                    "getCurrentLocation");
            if (null == lastLocation && hasLocationPermission()) {
                if (locationManager != null && isNetworkAvailable()) {
                    try {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Throwable e) {
                        releaseLocation();
                        LogUtil.error("NEDeviceInfo",
                                "getCurrentLocation get gps error");
                    }
                }
            }
            // Each call with a fix reports it, so repeated calls report the same cached fix again.
            if (lastLocation != null) {
                DCClient.notifyGPSCollected(
                        new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), lastLocation.getLatitude(),
                                lastLocation.getLongitude(), lastLocation.getAltitude(), lastLocation.getAccuracy(), lastLocation.getTime())
                );
            }
        }
        return lastLocation;
    }

    /**
     * Returns null without a context, without location permission or without a LocationManager.
     * Otherwise it returns the fresh last known fix if one exists, or else whatever lastLocation
     * already held. Fixes found later by the listener or the delayed task are not awaited.
     */
    public Location getLocation() {
        LogUtil.info("NEDeviceInfo",
                "getLocation");
        if (null == context) {
            return null;
        }

        // 检查权限
        if (!hasLocationPermission()) {
            return null;
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) {
            LogUtil.info("NEDeviceInfo",
                    "mLocationManager is null");
            return null;
        }
        // 设置位置查询条件
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // 较高精度
        criteria.setAltitudeRequired(true); // 是否要求海拔
        criteria.setBearingRequired(false); // 是否要求方向
        criteria.setCostAllowed(true); // 是否花费费用
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 较低功耗

        Location location = null;
        // 获取最佳服务对象
        try {
            // With enabledOnly set to true, only enabled providers qualify. If none exists, the
            // following calls fail and the outer catch just logs the error.
            String provider = locationManager.getBestProvider(criteria, true);
            location = locationManager
                    .getLastKnownLocation(provider);
            // 先去获取最后一次，如果成功则什么也不做。如果失败请求刷新监听获取数据并延时取得数据
            if (null == location) {
                if (Thread.currentThread() == Looper.getMainLooper()
                        .getThread()) {
                    // Asks for updates at least 1000 ms and 1.0 m apart. The listener removes
                    // itself after the first non-null fix.
                    locationManager.requestLocationUpdates(provider, 1000, 1.0f, locationListener);
                } else {
                    locationManager.requestLocationUpdates(provider, 1000, 1.0f, locationListener);
                }
                // One second later, on the shared executor's handler, re-reads the provider's last
                // fix into the cache so a later call can return it.
                NEThreadExecutorPool.getInstance()
                        .getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (hasLocationPermission()) {
                                // The listener may have already called releaseLocation, nulling
                                // both fields, before this runs.
                                if (locationManager != null && locationListener != null) {
                                    Location location = locationManager.getLastKnownLocation(provider);
                                    synchronized (this) {
                                        if (null != location)
                                            lastLocation = location;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            releaseLocation();
                            LogUtil.error("NEDeviceInfo",
                                    "AndroidDeviceUtil get gps error");
                        }
                    }
                }, 1000);
            }
        } catch (Throwable e) {
            LogUtil.error("NEDeviceInfo",
                    "AndroidDeviceUtil get gps error");
        }
        // Stores only a non-null fix, so a failed lookup keeps the older cached location.
        synchronized (this) {
            if (null != location) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    /**
     * A second call finds the fields null and does nothing. Afterwards getLocation can recreate
     * the manager, but the listener field stays null.
     */
    public void releaseLocation() {
        LogUtil.info("NEDeviceInfo",
                "releaseLocation");
        try {
            if ((locationManager != null) && (locationListener != null)) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                locationManager = null;
            }
        } catch (Throwable e) {
            LogUtil.info("NEDeviceInfo",
                    "mLocationManager removeUpdates,Throwable:"
                            + e.getMessage());
        }
    }


    /**
     * True when either fine or coarse location permission is granted for this process. Any
     * throwable, such as one from a null context, yields false.
     */
    private boolean hasLocationPermission() {
        try {
            int FINE_PERM = context.checkPermission(
                    "android.permission.ACCESS_FINE_LOCATION",
                    android.os.Process.myPid(), android.os.Process.myUid());
            int COARSE_PERM = context.checkPermission(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    android.os.Process.myPid(), android.os.Process.myUid());
            boolean locationPermission = false;
            if (FINE_PERM == PackageManager.PERMISSION_GRANTED || COARSE_PERM == PackageManager.PERMISSION_GRANTED) {
                locationPermission = true;
            }
            return locationPermission;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Treats the listed UMTS, HSPA, EVDO, eHRPD and LTE types as true and everything else as
     * false. An exception while reading the type, including a null telephony manager, also yields
     * true.
     */
    private boolean is3GNetwork() {
        int networkType = 0;
        try {
            networkType = getTelephonyManager().getNetworkType();
        } catch (Exception e) {
            return true;
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取网络的类型
     */
    public String getNetworkTypeName() {
        String netType = null;
        if (getConnectivityManager() == null) {
            netType = "";
        } else {
            NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();

            if (info == null || !info.isAvailable()) {
                // no network
                netType = "";
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                            String subName = info.getTypeName();
                            if (subName.equalsIgnoreCase("WIFI")) {
                                netType = "";
                            } else if (subName.equalsIgnoreCase("MOBILE")) {
                                String proxyHost = Proxy.getDefaultHost();
                                if (TextUtils.isEmpty(proxyHost)) {
                                    if (is3GNetwork()) {
                                        netType = "";
                                    } else {
                                        netType = "";
                                    }
                                } else {
                                    netType = "";
                                }
                            }
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = "";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            netType = "";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = "";
                            break;
                        default:
                            if (info != null) {
                                netType = info.getSubtypeName();
                            }
                            if (netType != null && netType.equalsIgnoreCase("TD-SCDMA") || netType.equalsIgnoreCase("")
                                    || netType.equalsIgnoreCase("")) {
                                netType = "";
                            }
                            break;
                    }
                } else {
                    netType = "";
                }
            }
        }

        return netType;
    }

    /**
     * False when there is no ConnectivityManager or no active network. Otherwise it uses the
     * active network's availability flag.
     */
    private boolean isNetworkAvailable() {
        return (getConnectivityManager() != null && getConnectivityManager().getActiveNetworkInfo() != null) ? getConnectivityManager().getActiveNetworkInfo().isAvailable() : false;
    }

    // 检查运营商
    public String getOperator() {
        String operators = null;
        if (getTelephonyManager() != null) {
            try {
                String operator = getTelephonyManager().getSubscriberId();
                if (operator == null || operator.equals("")) {
                    operators = "";
                } else if (operator.startsWith("46000")
                        || operator.startsWith("46002")) {
                    operators = "";
                } else if (operator.startsWith("46001")) {
                    operators = "";
                } else if (operator.startsWith("46003")
                        || operator.startsWith("46011")) {
                    operators = "";
                }
            } catch (Exception e) {
                operators = "";
                LogUtil.error("NEDeviceInfo",
                        "getOperators error");
            }
        } else {
            operators = "";
        }
        return operators;
    }


    public int randomInt(int min, int max) {
        Random rand = new Random();
        return (rand.nextInt(max) % (max - min + 1)) + min;
    }

    /**
     * Reads stream.available() bytes and decodes them with the platform default charset. A missing
     * file returns the four-letter string "null" instead of throwing, and loadOrCreateDeviceId
     * relies on that sentinel.
     */
    public String readFile(String filePath) throws IOException {
        File file = new File(filePath);
        String result = "null";

        if (file.exists()) {
            FileInputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            result = new String(buffer);
            stream.close();
        }

        return result;
    }

    /**
     * Creates or overwrites the file with the content's bytes in the platform default charset.
     */
    public void writeFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(content.getBytes());
        stream.close();
    }

    /**
     * Persists an ID in deviceId.txt under external storage. A missing file yields the "null"
     * sentinel, which triggers generating and saving four random numbers joined without padding,
     * so the length varies: 12, 345, 6789 and 5 give "1234567895". If the write fails, the next
     * call generates a different ID. If the read throws IOException, deviceId stays null, the
     * sentinel check fails and null is returned.
     */
    private String loadOrCreateDeviceId() {
        String deviceId = null;

        deviceIdFile = this.storageDir + "/deviceId.txt";
        try {
            deviceId = readFile(deviceIdFile);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if ("null".equals(deviceId)) {

            int a = randomInt(0, 9999);
            int b = randomInt(0, 9999);
            int c = randomInt(0, 9999);
            int d = randomInt(0, 999);

            deviceId = Integer.toString(a) + Integer.toString(b) + Integer.toString(c) + Integer.toString(d);

            try {
                writeFile(deviceIdFile, deviceId);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return deviceId;
    }

    // 检查手机IMEI信息
    public String getDeviceId() {
        String deviceId = null;

        if (getTelephonyManager() != null) {
            try {
                // 返回手机的 IMEI，如果 Android 设备不是手机，则返回与Android设备关联的唯一 ID 。对于 CDMA 电话返回 MEID 或 ESN
                //需要权限
                deviceId = getTelephonyManager().getDeviceId();
                if (deviceId == null || deviceId.startsWith("0000")) {
                    deviceId = loadOrCreateDeviceId();
                }
            } catch (Exception e) {
                deviceId = loadOrCreateDeviceId();
            }
        } else {
            deviceId = loadOrCreateDeviceId();
        }

        return deviceId;
    }


    /**
     * Joins eight random numbers without padding, so the length varies. Nothing is stored, and
     * each call returns a new value.
     */
    public String generateRandomId() {
        int a = randomInt(0, 9999);
        int b = randomInt(0, 9999);
        int c = randomInt(0, 9999);
        int d = randomInt(0, 9999);
        int e = randomInt(0, 9999);
        int f = randomInt(0, 9999);
        int g = randomInt(0, 9999);
        int h = randomInt(0, 9999);

        return Integer.toString(a) + Integer.toString(b) + Integer.toString(c) + Integer.toString(d) +
                Integer.toString(e) + Integer.toString(f) + Integer.toString(g) + Integer.toString(h);
    }

    /**
     * Looks the service up once and caches it. It returns null while context is null.
     */
    private TelephonyManager getTelephonyManager() {
        if (null != context && null == telephonyManager) {
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * Same lazy caching as getTelephonyManager. The network methods call this getter again each
     * time instead of holding a local reference.
     */
    private ConnectivityManager getConnectivityManager() {
        if (null != context && null == connectivityManager) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
}
