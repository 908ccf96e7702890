/*
 * Runs one step of the update flow, with mode selecting the step; worker steps post their replies
 * back through runOnUiThread. Mode 0 fetches the update status. Mode 1 verifies the downloaded APK
 * and chains to mode 2 on success or mode 3 on failure, both on the UI thread. Mode 2 either
 * starts the installer or sends the user to the unknown-sources permission screen. The two
 * constructors differ only in parameter order, and mode 1 uses both.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import dev.ralvira.masterskaya_network.MainActivity;
import r0.ResultCallback;

import java.util.Map;

public final class ActivityTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final ResultCallback callback;

    public ActivityTask(MainActivity activity, ResultCallback callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
    }

    public ActivityTask(ResultCallback callback, MainActivity activity, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                    try {
                        Map updateStatus = activity.updateStatus();
                        // The status is computed on the worker thread and only the reply is moved
                        // to the UI thread. Any exception becomes a fixed error reply.
                        activity.runOnUiThread(new ResultReplyRunnable(callback, updateStatus, 0));
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorReplyRunnable(callback, 0));
                    }
                return;
                }
            case 1: {
                    MainActivity localActivity = this.activity;
                    ResultCallback localCallback = this.callback;
                    try {
                        localActivity.verifyDownloadedApk();
                        // Mode 2 is posted to the UI thread rather than run here because it starts
                        // activities.
                        localActivity.runOnUiThread(new ActivityTask(localActivity, localCallback, 2));
                    } catch (Exception e) {
                        // recordError fills the activity's error fields before mode 3 is
                        // scheduled, and mode 3 reports that stored message.
                        localActivity.recordError(e);
                        localActivity.runOnUiThread(new ActivityTask(localCallback, localActivity, 3));
                    }
                return;
                }
            case 2:
                    try {
                        // Stale error details from an earlier attempt are cleared, so a later
                        // failure reports only its own message.
                        activity.errorMessage = null;
                        activity.errorCode = null;
                        if (activity.canInstallPackages()) {
                            activity.installApk();
                            callback.success("installer_requested");
                        } else {
                            // The phase is recorded before the settings screen opens. Request code
                            // 9051 identifies this request when its result comes back to the
                            // activity.
                            activity.phase = "needs_permission";
                            Intent permissionIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(permissionIntent, 9051);
                            callback.success("permission_required");
                        }
                    } catch (Exception e) {
                        activity.recordError(e);
                        String message = activity.errorMessage;
                        callback.error("INSTALL_FAILED", message, null);
                    }
                return;
            case 3:
                callback.error("INSTALL_FAILED", activity.errorMessage, null);
                return;
            default:
                // Modes above 3 are not created in this code path; they report UPDATE_FAILED with
                // whatever error message is stored.
                callback.error("UPDATE_FAILED", this.activity.errorMessage, null);
                return;
        }
    }
}
