/*
 * Keeps keep-screen-on tag sets per activity in a WeakHashMap, whose weak keys let an entry go
 * once its activity is no longer strongly reachable. Each change is posted as a KeepScreenOnTask
 * so that the map and window flags are only touched on the UI thread.
 */
package app.bridge;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import java.util.WeakHashMap;

public abstract class ScreenWakeLock {
    public static final WeakHashMap wakeLocks = new WeakHashMap();

    public static void setKeepScreenOn(Activity activity, String tag, boolean keepOn) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.runOnUiThread(new KeepScreenOnTask(activity, tag, keepOn));
    }
}
