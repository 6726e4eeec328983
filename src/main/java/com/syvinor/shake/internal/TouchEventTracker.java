/*
 * Records taps, long presses and pans on the current activity as touch events, plus a separate
 * event for the outcome of a shake report. onTouch stores the activity's content view and feeds
 * each MotionEvent to a GestureDetector, whose listener calls recordTouch or logs a pan.
 * recordTouch finds the deepest visible view under the touch, names it, and hands the event to a
 * background pool for saving. A timestamp set by updateTimestamp is shared with recordShakeResult.
 * Every public entry point returns early while the activity history setting is off.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvinor.shake.internal.data.TouchEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Wraps EventRecorder, dispatches touch event saving
// in thread pool and uses a gesture detector
// to find touched views
public class TouchEventTracker {

    public final EventRecorder repository;

    public final FeatureToggles settings;

    public final ExecutorService executor;

    public final GestureDetector gestureDetector;

    /**
     * Replaced on every onTouch call; findTouchedView starts its search from here.
     */
    public View rootView;

    /**
     * Null until updateTimestamp runs; recordShakeResult reuses it until it is set again.
     */
    public String timestamp;

    public TouchEventTracker(EventRecorder repository, FeatureToggles settings) {
        this.repository = repository;
        this.settings = settings;
        this.executor = Executors.newCachedThreadPool();

        Application application = AppConfig.getApplication();
        // Built with the application context, so one detector serves every activity.
        gestureDetector = new GestureDetector(application, new TouchGestureListener());
    }

    public final boolean isInsideView(MotionEvent event, View view) {
        float x = event.getRawX();
        float y = event.getRawY();

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int viewX = location[0];
        int viewY = location[1];

        // Compares raw screen coordinates with the view's on-screen position, using strict bounds.
        // Example: a 50x40 view at (100, 200) matches x in (100, 150) and y in (200, 240), so a
        // touch at x = 100 misses.
        return x > viewX && x < viewX + view.getWidth() &&
                y > viewY && y < viewY + view.getHeight();
    }

    public final boolean isTouchingVisibleView(MotionEvent event, View view) {
        return isInsideView(event, view) && view.getVisibility() == View.VISIBLE;
    }

    public final View findTouchedView(MotionEvent event, View view) {
        final String className = view.getClass().getName();
        final String name = Strings.orEmpty(DensityUtils.getViewIdName(view));

        // Map frames, calendar views, bottom navigation bars and tab layouts are returned whole
        // without searching their children, so the event names the widget rather than a part
        // inside it.
        if (isTouchingVisibleView(event, view)) {
            // work-around for supporting Google Maps with FrameLayout view.
            if (className.equals("android.widget.FrameLayout") && name.equals("map")) {
                return view;
            } else if (className.equals("android.widget.CalendarView")) {
                return view;
            } else if (className.equals("com.google.android.material.bottomnavigation.BottomNavigationView") ||
                    className.contains("com.google.android.material.bottomnavigation.BottomNavigationView") ||
                    className.equals("com.google.android.material.tabs.TabLayout") ||
                    className.equals("com.google.android.material.tabs.TabLayout")) {
                return view;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            // Children are searched last to first because later children draw on top; the first
            // hit found depth-first wins.
            for (int i = childCount - 1; i > -1; i--) {
                View touchedChildView = findTouchedView(event, viewGroup.getChildAt(i));
                if (touchedChildView != null) {
                    return touchedChildView;
                }
            }
            // Reached only when no child matched, so a container is named only for touches that
            // hit none of its visible children.
            if (isTouchingVisibleView(event, view)) {
                return view;
            }
        } else {
            if (view != null && isTouchingVisibleView(event, view)) {
                return view;
            }
        }

        return null;
    }

    public List<TouchEvent> loadEvents(String timestamp) {
        // Deletes older touch events from the store before returning the rest.
        repository.deleteTouchEventsBefore(timestamp);
        return repository.getTouchEvents();
    }

    public void updateTimestamp() {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        timestamp = DateUtils.formatNow();
    }

    public void onTouch(MotionEvent event, Activity activity) {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        // Refreshed on each touch so the search runs on the activity that received it.
        rootView = activity.findViewById(android.R.id.content);
        gestureDetector.onTouchEvent(event);
    }

    public final void recordTouch(final MotionEvent event, String typeName) {
        // Example: a tap on a Button whose id name is submit records class Button and property
        // submit. Nothing is recorded if no view is hit.
        final View view = findTouchedView(event, rootView);
        if (view != null) {
            String className = view.getClass().getSimpleName();
            String property = Strings.orEmpty(DensityUtils.getViewIdName(view));

            String fullClassName = view.getClass().getName();

            // resolve Google map.
            if (fullClassName.startsWith("android.widget.FrameLayout") && property.equals("map")) {
                className = "GoogleMap";
                property = "";
            }

            if (fullClassName.startsWith("android.widget.CalendarView")) {
                className = "CalendarView";
                property = "";
            }

            if (fullClassName.contains("com.google.android.material.bottomnavigation.BottomNavigationView") ||
                    fullClassName.contains("com.google.android.material.bottomnavigation.BottomNavigationView")) {
                className = "BottomNavigationView";
                property = "";
            }

            if (fullClassName.contains("com.google.android.material.tabs.TabLayout") ||
                    fullClassName.contains("com.google.android.material.tabs.TabLayout")) {
                className = "TabView";
                property = "";
            }

            TouchEvent touchEvent = new TouchEvent();
            touchEvent.setTouchType(typeName);
            touchEvent.setClassName(className);
            touchEvent.setProperty(property);
            touchEvent.setTimestamp(DateUtils.formatNow());
            dispatchEvent(touchEvent);
        }
    }

    /**
     * Saves off the calling thread; the caller does not wait for the write.
     */
    public final void dispatchEvent(final TouchEvent touchEvent) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                repository.addTouchEvent(touchEvent);
            }
        });
    }

    public void recordShakeResult(boolean isSubmitted) {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        // If no time is stored yet, one is set now; otherwise the earlier time from
        // updateTimestamp is kept.
        if (Strings.isNullOrEmpty(timestamp)) {
            updateTimestamp();
        }

        TouchEvent touchEvent = new TouchEvent();
        touchEvent.setTouchType("Tap");
        touchEvent.setClassName("#SHAKE_INVOKED");
        touchEvent.setProperty(isSubmitted ? "SUBMITTED" : "DISMISSED");
        touchEvent.setTimestamp(timestamp);

        dispatchEvent(touchEvent);
    }

    /**
     * An inner class, so it can reach the enclosing tracker's settings and dispatch methods.
     */
    public class TouchGestureListener extends PanGestureListener {

        @Override
        public void onPan() {
            // Each scroll step is logged as its own Pan event, with no view lookup and an empty
            // class and property.
            if (!settings.isActivityHistoryEnabled()) {
                return;
            }

            TouchEvent touchEvent = new TouchEvent();
            touchEvent.setTouchType("Pan");
            touchEvent.setClassName("");
            touchEvent.setProperty("");
            touchEvent.setTimestamp(DateUtils.formatNow());
            dispatchEvent(touchEvent);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (!settings.isActivityHistoryEnabled()) {
                return;
            }

            recordTouch(event, "LongPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Returning false when disabled leaves the tap unconsumed.
            if (!settings.isActivityHistoryEnabled()) {
                return false;
            }

            recordTouch(event, "Tap");
            return true;
        }
    }

}
