/*
 * Runs on the UI thread. It adds or removes a tag in the activity's set in
 * ScreenWakeLock.wakeLocks, then sets or clears FLAG_KEEP_SCREEN_ON to match.
 */
package app.bridge;

import android.app.Activity;
import android.view.WindowManager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

public final class KeepScreenOnTask implements Runnable {
    public final Activity activity;
    public final boolean keepOn;
    public final String tag;

    public KeepScreenOnTask(Activity activity, String tag, boolean keepOn) {
        this.activity = activity;
        this.keepOn = keepOn;
        this.tag = tag;
    }

    @Override
    public final void run() {
        WeakHashMap weakHashMap = ScreenWakeLock.wakeLocks;
        Activity activity = this.activity;
        Set set = (Set) weakHashMap.get(activity);
        // The first call for an activity creates its set. Being a set, adding the same tag twice
        // counts once, and a single remove clears it.
        if (set == null) {
            set = new LinkedHashSet();
            weakHashMap.put(activity, set);
        }
        String tag = this.tag;
        if (this.keepOn) {
            set.add(tag);
        } else {
            // Removing a tag that is not present leaves the set unchanged.
            set.remove(tag);
        }
        // The flag is held while any tag is active.
        if (!set.isEmpty()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
