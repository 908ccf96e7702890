/*
 * Chooses its work by an integer id. It can push permission states to the AccessController's
 * activity host, move a profile write onto a separate thread, or write the app's profile with
 * ProfileInstaller. Id 1 schedules a new DispatchTask with id 2, which falls into the default
 * branch.
 */
package app.bridge;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;
import app.util.AppUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DispatchTask implements Runnable {
    public final int taskId;
    public final Context context;

    public DispatchTask(Context context, int i) {
        this.taskId = i;
        this.context = context;
    }

    @Override
    public final void run() {
        // taskId 0 pushes permission states, 1 hands task 2 to a background thread, and any other
        // value writes the app's
        // profile.
        switch (this.taskId) {
            case 0:
                // AccessController.owner is a shared static; while it is null, no update is sent.
                B.ActivityHost activityHost = AccessController.owner;
                if (activityHost != null) {
                    Context applicationContext = this.context.getApplicationContext();
                    activityHost.invokeMethod("changed", AppUtils.getPermissionStates(applicationContext), null);
                    break;
                }
                break;
            case 1:
                // The pool has zero core threads and a zero keep-alive, so its single worker ends
                // once the queued task is done. Task 2 therefore runs off the calling thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new DispatchTask(this.context, 2));
                break;
            default:
                ProfileInstaller.writeProfile(this.context);
                break;
        }
    }
}
