package com.syvinor.shake.internal;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the root views that are attached for an activity: its own window and the windows added on
 * its token, such as dialogs and the floating button.
 */
public class WindowLayers {

    /**
     * Returns the layers bottom to top, in the order the windows were added. When the window
     * manager cannot be read, only the activity's own window is returned.
     */
    @SuppressWarnings("unchecked")
    public static List<ViewPosition> getWindowLayers(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        IBinder token = decorView.getApplicationWindowToken();
        List<ViewPosition> layers = new ArrayList<>();

        try {
            // WindowManagerGlobal is not public API, so it is reached by reflection. mViews and
            // mParams are parallel lists, and index i in one matches index i in the other.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            List<View> views = (List<View>) readField(globalClass, global, "mViews");
            List<WindowManager.LayoutParams> params = (List<WindowManager.LayoutParams>) readField(globalClass, global, "mParams");

            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                // The token is null until the decor view is attached, and then only the decor view
                // itself matches.
                if (view == decorView || (token != null && view.getApplicationWindowToken() == token)) {
                    layers.add(new ViewPosition(view, params.get(i)));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The list is cleared so a partial read is not returned. The fallback below then
            // supplies the activity's own window.
            ShakeLog.error("Reading window layers failed", e);
            layers.clear();
        }

        if (layers.isEmpty()) {
            layers.add(new ViewPosition(decorView, activity.getWindow().getAttributes()));
        }

        return layers;
    }

    private static Object readField(Class<?> cls, Object target, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        // Needed because these fields are private.
        field.setAccessible(true);
        return field.get(target);
    }

}
