/*
 * Turns activity start and stop callbacks into app launch, foreground and background system
 * events, and records them through an EventTracker that saves on a thread pool. setup builds a new
 * tracker, records the launch and swaps in new lifecycle callbacks. The constructor and restart
 * both go through setup. A running count of started activities decides when the app as a whole
 * enters or leaves the foreground. Every handler does nothing while the black box setting is off.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;

import com.syvinor.shake.internal.data.SystemEvent;

// Dispatches app LAUNCH, BACKGROUND, FOREGROUND events
public class AppLifecycleTracker implements EventTracker.Listener {

    public final FeatureToggles settings;

    /**
     * Null until the first setup call, and replaced on each later one.
     */
    public LifecycleCallbacks lifecycleCallbacks;

    /**
     * Started but not yet stopped activities. It is counted only while the black box setting is
     * on, so starts and stops made while it is off are never counted.
     */
    public int activityCount = 0;

    public EventTracker tracker;

    /**
     * Set from the most recently stopped activity and read by the next start, so a stop/start pair
     * caused by a configuration change records neither background nor foreground. Only
     * handleStopped changes it.
     */
    public boolean changingConfigurations = false;

    public AppLifecycleTracker(Application application, FeatureToggles settings) {
        this.settings = settings;
        setup(application);
    }

    /**
     * Creates a new tracker and registers new callbacks each time it runs, including from restart;
     * earlier callbacks are unregistered first, so each activity start and stop counts once.
     */
    public final void setup(Application application) {
        // A new tracker on every setup call; the previous one is simply dropped.
        tracker = new EventTracker(ServiceLocator.getEventRecorder());
        tracker.setListener(this);

        sendLaunchEvent();

        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = new LifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                handleForeground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                handleStopped(activity);
            }
        };

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public EventTracker getTracker() {
        return tracker;
    }

    public final void sendLaunchEvent() {
        if (!settings.isBlackBoxEnabled()) {
            return;
        }

        tracker.addEvent(SystemEvent.buildAppLaunchedSystemEvent());
    }

    public final void handleForeground() {
        if (!settings.isBlackBoxEnabled()) {
            return;
        }

        // Opening a second activity raises the count to 2 and records nothing; only the step from
        // 0 to 1 can mark foreground.
        activityCount++;

        // Activities recreated by a configuration change do not count as coming to foreground
        if (activityCount == 1 && !changingConfigurations) {
            tracker.addEvent(SystemEvent.buildForegroundSystemEvent());
        }
    }

    public final void handleStopped(Activity activity) {
        if (!settings.isBlackBoxEnabled()) {
            return;
        }

        // Example: rotating the only activity stops it with isChangingConfigurations true, so the
        // count drops from 1 to 0 with no background event. The recreated activity then starts,
        // the count goes from 0 to 1, and the flag, still true, suppresses the foreground event.
        changingConfigurations = activity.isChangingConfigurations();

        activityCount--;

        if (activityCount == 0 && !changingConfigurations) {
            tracker.addEvent(SystemEvent.buildBackgroundSystemEvent());
        }
    }

    @Override
    public void onEventsChanged() {

    }

    /**
     * Uses the application from AppConfig, not the one given to the constructor, and records
     * another launch event.
     */
    public void restart() {
        setup(AppConfig.getApplication());
    }

}
