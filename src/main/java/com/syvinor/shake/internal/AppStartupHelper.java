package com.syvinor.shake.internal;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start-up and connection helpers of the SDK.
 */
public class AppStartupHelper {

    /**
     * Registers the connectivity receiver, which authenticates again when the connection returns.
     */
    public static void init(Application application) {
        // The action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which ApiTest
        // broadcasts to reach this receiver.
        application.registerReceiver(new ConnectivityReceiver(),
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * True for any non-null application; nothing else is checked.
     */
    public static boolean isInitialized(Application application) {
        return application != null;
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns 0 without a connection, 1 on Wi-Fi and 2 on any other network.
     */
    public static int getNetworkType(Context context) {
        if (!isConnected(context)) {
            return 0;
        }

        // Any type other than TYPE_WIFI, such as mobile or ethernet, gives 2.
        return getActiveNetworkInfo(context).getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no connection.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Joins the values of each header name with ", "; the status line, whose name is null, is
     * left out.
     */
    public static Map<String, String> toStringMap(Map<String, List<String>> headers) {
        // A null headers map throws NullPointerException in the loop below, and ApiTest uses that
        // to get an SDK stack frame.
        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                // For example, Accept mapped to ["a", "b"] gives "a, b", and an empty list gives
                // "".
                map.put(header.getKey(), TextUtils.join(", ", header.getValue()));
            }
        }

        return map;
    }

    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        // Gives the same result as toStringMap.
        return toStringMap(headers);
    }

}
