package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.core.app.NotificationManagerCompat;

import app.bridge.AndroidHelpers;
import app.bridge.DispatchTask;
import app.bridge.SpeechModelUtils;
import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.MainActivity;
import dev.ralvira.masterskaya_network.SpeechPlaybackService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers shared by the channel handlers and the two services.
 */
public abstract class AppUtils {

    /**
     * The access state that Dart shows: microphone and notifications as granted now, whether the
     * microphone was denied for good (stored by MainActivity in "device_access"), and the
     * background file session with its deadline.
     */
    public static Map getPermissionStates(Context context) {
        boolean notifications = NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        Map states = new LinkedHashMap();
        states.put("microphone", context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        states.put("notifications", notifications);
        states.put("blocked_microphone", context.getSharedPreferences("device_access", 0).getBoolean("blocked_microphone", false));
        states.put("background", FileLinkService.sessionActive);
        states.put("background_deadline", FileLinkService.sessionDeadline);
        return states;
    }

    /** Pushes the permission states to Dart from the main thread. */
    public static void postToMainLooper(MainActivity activity) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(activity, 0));
    }

    /** The owner runtime's profile, in private storage; its folder is made here. */
    public static File getNativeOwnerFile(MainActivity activity) {
        File directory = new File(activity.getNoBackupFilesDir(), "owner-runtime");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Закрытый каталог памяти недоступен");
        }
        return new File(directory, "profile");
    }

    /** The browser that serves Custom Tabs, or null when there is none. */
    public static String findCustomTabsPackage(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }

    public static boolean supportsCustomTabs(Context context, String packageName) {
        return CustomTabsClient.isEphemeralBrowsingSupported(context, packageName);
    }

    public static void startPlaybackService(Context context) {
        AndroidHelpers.startForegroundService(context, new Intent(context, SpeechPlaybackService.class));
    }

    /** A running speech service rebuilds its notification, on the main thread. */
    public static void refreshSpeechService() {
        SpeechPlaybackService service = SpeechPlaybackService.instance;
        if (service != null) {
            service.getHandler().post(service::updateNotification);
        }
    }

    /** Background mode keeps the speech service waiting for the next reply. */
    public static void setBackgroundReading(Context context, boolean enabled) {
        SpeechPlaybackService.backgroundMode = enabled;
        if (enabled) {
            startPlaybackService(context);
        } else {
            refreshSpeechService();
        }
    }

    /** Closes after a failure; a failure to close is kept on the first one. */
    public static void closeWithSuppressed(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            SpeechModelUtils.addSuppressedCompat(cause, closeFailure);
        }
    }

    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read < 0) {
                return total;
            }
            output.write(buffer, 0, read);
            total += read;
        }
    }

    public static void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}
