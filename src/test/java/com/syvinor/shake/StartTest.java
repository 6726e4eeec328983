/*
 * Checks Shake.start: with the client meta-data in the manifest it reads the bundle and client
 * IDs, builds every service in ServiceLocator and registers lifecycle callbacks that track the
 * resumed activity, and a second start reuses those services. Without the meta-data it logs an
 * error and builds only the crash reporter; a touch is then handled without failure, and a later
 * start with the meta-data back does the full setup.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.host.HostActivity;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.ServiceLocator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends HostAppTest {

    @Test
    public void startRegistersEveryServiceAndTheLifecycleCallbacks() {
        // Calls start directly rather than through startAndRegister, to check what start builds on
        // its own.
        Shake.start(app);

        // The bundle ID is the host's package, and the client ID is read from the manifest
        // meta-data.
        assertEquals(HOST_PACKAGE, AppConfig.getBundleId());
        assertEquals("test-client-id", AppConfig.getClientId());
        assertNotNull(ServiceLocator.getAuthManager());
        assertNotNull(ServiceLocator.getReportManager());
        assertNotNull(ServiceLocator.getCrashReporter());
        assertNotNull(ServiceLocator.getNetworkService());
        assertNotNull(ServiceLocator.getEventService());
        assertNotNull(ServiceLocator.getTouchService());
        assertNotNull(ServiceLocator.getViewControllerTracker());
        assertNotNull(ServiceLocator.getUsageTracker());
        assertNotNull(ServiceLocator.getEventRecorder());
        DialogManager dialogService = ServiceLocator.getDialogService();
        assertNotNull(dialogService);

        // the dialog manager's callbacks follow the resumed host activity
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The dialog manager's weak reference points at the activity that was resumed after start.
        assertSame(activity, dialogService.activityRef.get());

        // a second start while on builds nothing anew
        Shake.start(app);
        // The same dialog manager instance remains.
        assertSame(dialogService, ServiceLocator.getDialogService());
    }

    @Test
    public void startWithoutMetaDataStopsAfterTheErrorLog() throws Exception {
        // The package manager's own package info, so removing the meta-data here is what start
        // sees.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(HOST_PACKAGE).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = null;

        Shake.start(app);

        assertTrue(ShadowLog.getLogsForTag("Shake").stream()
                .anyMatch(log -> log.msg.equals("Please add your client ID and secret to AndroidManifest")));
        // Only the crash reporter is built; the event recorder and dialog manager stay null.
        assertNotNull(ServiceLocator.getCrashReporter());
        assertNull(ServiceLocator.getEventRecorder());
        assertNull(ServiceLocator.getDialogService());

        // reporting stays off, so a touch finds no missing service, and a start with the
        // meta-data does the full setup
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Must return without an exception even though the dialog manager is missing.
        Shake.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0), activity);
        // Putting the meta-data back lets the next start do the full setup.
        info.metaData = metaData;
        startAndRegister();
        assertNotNull(ServiceLocator.getDialogService());
    }
}
