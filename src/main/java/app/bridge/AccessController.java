/*
 * Provides helpers for one of two jobs, chosen by the constructor that built the instance. The
 * activity constructor fills the shared Object fields with the activity, its host, a main-thread
 * Handler and a preferences store, and registers a listener on the host. The asset constructor
 * fills the same fields with an Executor, a status callback, a cache directory and a byte table
 * picked by SDK level. Each method casts these fields back to the type it needs, so it works only
 * on an instance from the matching constructor. The static fields keep the registered host and two
 * lifecycle flags that other classes read.
 */
package app.bridge;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import B.ActivityHost;
import app.util.AppUtils;
import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.MainActivity;
import q.FormatVersions;
import q.ResultRunnable;
import q.StatusCallback;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class AccessController {

    /**
     * Each activity-constructor instance overwrites this, so it always holds the host of the most
     * recently built controller.
     */
    public static ActivityHost owner;
    /**
     * Volatile because other threads read these flags; for example, the engine-release task checks
     * activityAlive before destroying the shared engine.
     */
    public static volatile boolean activityAlive = false;
    public static volatile boolean resumed = false;

    /**
     * These four fields are typed Object because their contents depend on the constructor. context
     * is the activity or an Executor, callback is the host or a StatusCallback, key is a
     * main-thread Handler or a byte array, and storage is SharedPreferences or a cache File.
     */
    public final Object context;
    public final Object callback;
    public final Object key;
    public final Object storage;
    public String label;
    public Object pendingExtra;
    public Object pendingResult;
    public boolean initialized;

    // регистрация на ActivityHost (стандартный конструктор)
    public AccessController(MainActivity activity, ActivityHost host) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.context = activity;
        this.callback = host;
        this.key = new Handler(Looper.getMainLooper());
        // Mode 0 is MODE_PRIVATE, so the preferences file is visible only to this app.
        this.storage = activity.getSharedPreferences("device_access", 0);
        owner = host;
        // The listener is registered last, after every field is assigned, so it never sees a
        // half-built controller.
        host.addListener(new ChannelDispatcher(0, this));
    }

    public AccessController(AssetManager assetManager, Executor executor, StatusCallback extendedEntry, String fileName, File cacheDir) {
        this.initialized = false;
        this.context = executor;
        this.callback = extendedEntry;
        this.label = fileName;
        this.storage = cacheDir;
        int sdk = Build.VERSION.SDK_INT;
        // The table follows the SDK level. For example, SDK 29 falls in 28–30 and gets FOR_API_28,
        // SDK 33 gets FOR_API_31, and any level below 24 or above 34 leaves key null.
        byte[] bytes = sdk <= 34 ? (sdk == 26 ? FormatVersions.FOR_API_26 : (sdk == 27 ? FormatVersions.FOR_API_27 : (sdk >= 28 && sdk <= 30 ? FormatVersions.FOR_API_28 : (sdk == 24 || sdk == 25 ? FormatVersions.FOR_API_24 : (sdk >= 31 ? FormatVersions.FOR_API_31 : null))))) : null;
        this.key = bytes;
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String fileName) throws IOException {
        try {
            // openFd works only for assets stored uncompressed in the package, so a compressed
            // asset fails here even though it exists.
            AssetFileDescriptor fd = assetManager.openFd(fileName);
            return fd.createInputStream();
        } catch (FileNotFoundException ex) {
            String msg = ex.getMessage();
            // The message check separates a compressed asset, which triggers the callback, from a
            // plainly missing one. Both cases return null, so callers must handle a null stream.
            if (msg != null && msg.contains("compressed")) {
                StatusCallback entry = (StatusCallback) this.callback;
                entry.onAssetCompressed();
            }
            return null;
        }
    }

    public final LinkedHashMap buildOutcomeMap(String outcome) {
        Map permissions = AppUtils.getPermissionStates((MainActivity) this.context);
        Map extra = MapsKt.mapOf(new Pair("action_outcome", outcome));
        // Permission states are copied first and the outcome is put last. The LinkedHashMap
        // therefore keeps permission order with action_outcome at the end, and it overrides any
        // permission entry that uses the same key.
        LinkedHashMap result = new LinkedHashMap(permissions);
        result.putAll(extra);
        return result;
    }

    public final void postResult(int code, Serializable data) {
        // The result is handed to the stored Executor rather than run inline, so the caller's
        // thread only queues it.
        ResultRunnable runnable = new ResultRunnable(this, code, data);
        ((Executor) this.context).execute(runnable);
    }

    public final void openNotificationSettings(boolean withChannel) {
        MainActivity activity = (MainActivity) this.context;
        Intent intent;
        // The per-app notification screen is used only when a channel view is requested and the
        // device runs API 26 or later. Otherwise, for example on API 25 or with withChannel false,
        // the general app-details page opens.
        if (withChannel && Build.VERSION.SDK_INT >= 26) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        } else {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        Intrinsics.checkNotNull(intent);
        activity.startActivity(intent);
    }

    public final void startFileLinkService() {
        // The service may be started only while the activity is resumed and not destroyed;
        // otherwise the caller gets an IllegalStateException with a user-facing message.
        if (!resumed || ((MainActivity) this.context).isDestroyed()) {
            throw new IllegalStateException("Откройте пульт");
        }
        // The permission must map to Boolean.TRUE. A missing entry, null or false all throw.
        if (!Intrinsics.areEqual(AppUtils.getPermissionStates((MainActivity) this.context).get("notifications"), Boolean.TRUE)) {
            throw new IllegalStateException("Разрешите уведомления для управления фоновой сессией");
        }
        Intent service = new Intent((MainActivity) this.context, FileLinkService.class);
        // From API 26 onward a background start must go through startForegroundService; older
        // versions use a plain startService.
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidHelpers.startForegroundService((MainActivity) this.context, service);
        } else {
            ((MainActivity) this.context).startService(service);
        }
    }
}
