/*
 * Records each start of an app Activity as a view-controller history event and serves that history
 * back after pruning older entries. start registers lifecycle callbacks on the application, and
 * every onActivityStarted goes through recordActivityStart. That method checks the feature toggle
 * on each call, skips the SDK's own screens, and stores the event on a background thread pool.
 * getHistory deletes events before a timestamp and then reads what remains.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;

import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewControllerTracker {

    public final EventRecorder eventStore;
    public final FeatureToggles settings;
    public final ExecutorService executor;
    public LifecycleCallbacks lifecycleCallbacks;

    public ViewControllerTracker(EventRecorder eventStore,
                                 FeatureToggles settings) {
        this.eventStore = eventStore;
        this.settings = settings;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Returns null until start or registerLifecycleCallbacks has run.
     */
    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public List<ViewControllerHistoryEvent> getHistory(String timestamp) {
        // History older than the timestamp is deleted before the rest is read.
        eventStore.deleteViewControllerEventsBefore(timestamp);
        return eventStore.getViewControllerHistory();
    }

    public final void recordActivityStart(Activity activity) {

        // The toggle is read on every start, so changing it affects the next recorded start
        // without re-registering.
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        String activityClassName = activity.getComponentName().getClassName();

        // The SDK's own screens are not recorded
        if (activityClassName.startsWith("com.syvinor.shake")) {
            return;
        }

        // Only the simple class name is kept, so "com.example.ui.MainActivity" is stored as
        // "MainActivity".
        String[] packageParts = activityClassName.split("[.]");
        String className = packageParts[packageParts.length - 1];
        final ViewControllerHistoryEvent event = new ViewControllerHistoryEvent();
        event.setViewController(className);
        event.setMethod("onStart");
        // The timestamp is taken on the calling thread, so a queued write does not shift the
        // recorded time.
        event.setTimestamp(DateUtils.formatNow());

        // The store write runs off the calling thread; the event is final so the runnable can
        // capture it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventStore.addViewControllerEvent(event);
            }
        });
    }

    /**
     * Each call registers a new callback object and keeps only the latest; the earlier one is
     * unregistered, so a restart does not record each start twice.
     */
    public final void registerLifecycleCallbacks(Application application) {
        if (lifecycleCallbacks != null) application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = new LifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                recordActivityStart(activity);
            }
        };

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void start() {
        registerLifecycleCallbacks(AppConfig.getApplication());
    }
}
