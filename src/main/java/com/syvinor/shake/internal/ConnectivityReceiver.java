/*
 * Tracks whether the device is online in two static flags and authenticates again when a
 * connectivity-change broadcast reports a network after an offline period. The first broadcast
 * received seeds the state from AppStartupHelper.
 */
package com.syvinor.shake.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for checking the network connection status.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static boolean initialCheckPending = true;
    public static boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (initialCheckPending) {
            initialCheckPending = false;
            // read the initial connection state
            connected = AppStartupHelper.isConnected(context);
        }

        // A network type of 0 is treated as offline below; any other value counts as connected.
        int networkType = AppStartupHelper.getNetworkType(context);

        // The sticky broadcast delivered on registration only seeds the state above and never
        // triggers an authenticate call.
        if (!isInitialStickyBroadcast()) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // authenticate again once the connection is back
                if (networkType != 0 && !connected) {
                    // Set before authenticating so that later change broadcasts, while still
                    // online, don't authenticate again.
                    connected = true;
                    ServiceLocator.getAuthManager().authenticate(AppConfig.getClientId(), AppConfig.getClientSecret());
                } else if (networkType == 0) {
                    connected = false;
                }
            }
        }
    }

}
