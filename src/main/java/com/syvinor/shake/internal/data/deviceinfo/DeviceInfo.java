package com.syvinor.shake.internal.data.deviceinfo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.syvinor.shake.internal.LocaleFormatter;
import com.syvinor.shake.internal.PermissionReader;
import com.syvinor.shake.internal.ShakeLog;
import com.syvinor.shake.internal.data.Permission;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads device and app facts for reports; system services are fetched once in the constructor and
 * reused by every getter.
 */
public class DeviceInfo {

    public final Context context;

    public final ActivityManager activityManager;
    public final PackageManager packageManager;
    public final WifiManager wifiManager;
    public final WindowManager windowManager;
    public final ConnectivityManager connectivityManager;

    public static final String UNKNOWN_SSID = "<unknown ssid>";

    public DeviceInfo(Context context) {
        this.context = context;

        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageManager = context.getPackageManager();
        // Window and Wi-Fi services come from the application context so this object holds no
        // reference to an Activity's services.
        this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the used memory of the app in MB
     */
    public long getAppUsedMemory() {
        // The loop keeps only the last entry, which is fine because one pid yields one entry;
        // private dirty plus private clean is in KB, e.g. 204800 KB gives 200 MB.
        Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int appUsedMemoryInKb = 0;
        for (Debug.MemoryInfo mi : memInfo) {
            appUsedMemoryInKb = mi.getTotalPrivateDirty();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                appUsedMemoryInKb += mi.getTotalPrivateClean();
            }
        }
        // Integer division truncates, so anything under 1024 KB reports as 0.
        return appUsedMemoryInKb / 1024;
    }

    /**
     * Returns the current app version
     */
    public String getAppVersion() {
        // Returns an empty string when the package lookup fails, unlike getBuildVersion, which
        // falls back to "0".
        String appVersion = "";
        try {
            appVersion = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Returns 1 if the device is protected by a secure lock screen, else 0
     */
    public int getAuthentication() {
        KeyguardManager mKeyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyguardManager.isKeyguardSecure()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the total disk space in MB
     */
    public long getAvailableDiskSpace() {
        // Despite the name this is the total size of external storage, not the free part;
        // getFreeDiskSpace gives the free part.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Before API 18 the int product can overflow on large storage before being widened to
        // long.
        long sdAvailSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockCountLong() * stat.getBlockSizeLong() : stat.getBlockCount() * stat.getBlockSize();

        // One binary megabyte equals 1,048,576 bytes.
        sdAvailSize = sdAvailSize / 1048576;

        return sdAvailSize;
    }

    /**
     * Returns the total memory of the device in MB
     */
    public long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        // When activityManager is null the struct stays at its default, so the result is 0.
        return mi.totalMem / 1048576L;
    }

    /**
     * Returns the current device battery level
     */
    public float getBatteryLevel() {
        // Passing a null receiver only reads the sticky battery broadcast and registers nothing.
        Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // level over scale gives a fraction, e.g. 45 / 100 = 0.45; if both extras are missing this
        // is -1 / -1 = 1.0.
        return level / (float) scale;
    }

    /**
     * Returns the current device battery status
     */
    public int getBatteryStatus() {
        Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /**
     * Returns the build version of the app
     */
    public String getBuildVersion() {
        String buildVersion;
        try {
            buildVersion = String.valueOf(packageManager.getPackageInfo(this.context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            buildVersion = "0";
            ShakeLog.error("Failed retrieving build version", e);
        }
        return buildVersion;
    }

    /**
     * Returns the density of the device
     */
    public int getDensity() {
        return this.context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns the current device information
     */
    public String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Returns the free disk space in MB
     */
    public long getFreeDiskSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long sdFreeSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() * stat.getBlockSizeLong() : stat.getAvailableBlocks() * stat.getBlockSize();

        return sdFreeSize / 1048576;
    }

    /**
     * Returns the current default locale
     */
    public String getLocale() {
        return LocaleFormatter.formatLocale(Locale.getDefault());
    }

    /**
     * Returns the current network type of the device
     */
    public String getNetworkType() {
        NetworkType networkType;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            int type = activeNetwork.getType();
            int subType = activeNetwork.getSubtype();

            if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile connections return the raw subtype number as text, not a NetworkType or
                // CellularNetworkType value.
                return String.valueOf(subType);
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI.getValue();
            }

            // Types other than mobile or Wi-Fi, such as Ethernet, are reported as offline.
            networkType = NetworkType.OFFLINE;
        } else {
            networkType = NetworkType.OFFLINE;
        }

        return networkType.getValue();
    }

    /**
     * Returns the name on the operating system that the device is running on
     */
    public String getOS() {
        return "Android";
    }

    /**
     * Returns the current OS version
     */
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the current device orientation
     */
    public int getOrientation() {
        return windowManager.getDefaultDisplay().getOrientation();
    }

    /**
     * Returns a list of the application's permissions
     */
    public ArrayList<Permission> getPermissions() {
        return PermissionReader.getRequestedPermissions(this.context);
    }

    /**
     * Returns the platform on which the app is running
     */
    public String getPlatform() {
        return "Android";
    }

    /**
     * Returns the SSID of the current wifi connection
     */
    public String getSSID() {
        // The system wraps the SSID in quotes, which are removed below; without location access it
        // returns the placeholder, which maps to an empty string.
        String ssid = wifiManager.getConnectionInfo().getSSID();

        if (UNKNOWN_SSID.equals(ssid)) {
            return "";
        }

        return ssid.replace("\"", "");
    }

    /**
     * Returns the screen height in pixels
     */
    public String getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        // Adds back the navigation bar height, because getMetrics excludes it and would otherwise
        // under-report the physical height.
        if (hasNavBar()) {
            return String.valueOf(screenHeight + getNavigationBarHeight(windowManager));
        }
        return String.valueOf(screenHeight);
    }

    /**
     * Returns the screen width in pixels
     */
    public String getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return String.valueOf(metrics.widthPixels);
    }

    /**
     * Returns the default time zone
     */
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the used disk space in MB
     */
    public long getUsedDiskSpace() {
        // The difference is total minus free storage, in MB; rounding in both calls can make it
        // differ by 1 from exact.
        return getAvailableDiskSpace() - getFreeDiskSpace();
    }

    /**
     * Returns the memory that is used on the device in MB
     */
    public double getUsedMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // The division is done on longs before the value becomes double, so fractions of a MB are
        // dropped, e.g. 1536.9 MB becomes 1536.
        double availableMemory = mi.availMem / 1048576L;
        double totalMemory = mi.totalMem / 1048576L;
        return totalMemory - availableMemory;
    }

    private int getNavigationBarHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // getMetrics gives the usable height and getRealMetrics the full panel; the gap between
        // them is the bar height, never negative.
        int usableHeight = metrics.heightPixels;
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Returns true if the current phone has navigation bar
     */
    private boolean hasNavBar() {
        boolean hasNav = false;
        // Looks up the framework's internal resource by name; if it is absent the id is 0 and the
        // device is treated as having no bar.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNav = context.getResources().getBoolean(id);
        }
        return hasNav;
    }

}
