/*
 * Optionally starts the file link service through its AccessController, then reports to an
 * optional result callback whether a given permission is currently granted. Any exception becomes
 * a BACKGROUND_START error on that callback. The finally block posts to the main looper whether or
 * not anything failed. The controller's context must be a MainActivity, because both the
 * permission check and the final post cast it.
 */
package app.bridge;

import android.content.pm.PackageManager;

import app.util.AppUtils;
import dev.ralvira.masterskaya_network.MainActivity;

public final class BackgroundStartTask implements Runnable {
    public final boolean startBackground;
    public final AccessController owner;
    public final r0.ResultCallback callback;
    public final String permission;

    public BackgroundStartTask(boolean startBackground, AccessController controller, r0.ResultCallback callback, String permission) {
        this.startBackground = startBackground;
        this.owner = controller;
        this.callback = callback;
        this.permission = permission;
    }

    @Override
    public final void run() {
        try {
            try {
                if (this.startBackground) {
                    this.owner.startFileLinkService();
                }
                r0.ResultCallback resultCallback = this.callback;
                if (resultCallback != null) {
                    // Only the permission's current state is read and wrapped by the controller's
                    // buildOutcomeMap; nothing is requested from the user here.
                    AccessController controller = this.owner;
                    String permission = this.permission;
                    // A null permission is always reported as "denied".
                    resultCallback.success(controller.buildOutcomeMap(permission != null && ((MainActivity) controller.context).checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
                }
            } catch (Exception e) {
                r0.ResultCallback resultCallback = this.callback;
                if (resultCallback != null) {
                    String message = e.getMessage();
                    // A null exception message is replaced by a fixed fallback text, so the error
                    // always carries a message.
                    resultCallback.error("BACKGROUND_START", message == null ? "Не удалось запустить фоновую сессию" : message, null);
                }
            }
        } finally {
            // Runs after a successful report and after a reported failure alike.
            AppUtils.postToMainLooper((MainActivity) this.owner.context);
        }
    }
}
