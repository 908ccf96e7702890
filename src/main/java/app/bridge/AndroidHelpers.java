/*
 * Static wrappers around Android framework calls: they build two low-importance notification
 * channels, fetch the sRGB color space, start a foreground service from a plain Context or from
 * the main activity, and flag a view as important for autofill. The methods keep no state and can
 * be called in any order.
 */
package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import dev.ralvira.masterskaya_network.MainActivity;

public abstract class AndroidHelpers {
    public static NotificationChannel createReplySpeechChannel() {
        // Low importance, so there is no sound.
        NotificationChannel notificationChannel = new NotificationChannel("reply_speech", "Озвучка ответов",
                NotificationManager.IMPORTANCE_LOW);
        return notificationChannel;
    }

    /**
     * Uses the same low importance as the reply channel, so it is also silent. Notifications must
     * be posted with the id "file_session" to land in this channel.
     */
    public static NotificationChannel createFileSessionChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("file_session", "Файловые задания",
                NotificationManager.IMPORTANCE_LOW);
        return notificationChannel;
    }

    public static ColorSpace srgbColorSpace() {
        ColorSpace colorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        return colorSpace;
    }

    public static void doNothing() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startForegroundService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }

    public static void markImportantForAutofill(j0.FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
