/*
 * Wraps device-facing actions for the host activity: opening assets, building outcome parameter
 * maps, posting results, opening system settings and starting the file-link service. The two
 * constructors fill the shared fields differently. One binds an activity, a main-looper handler,
 * private preferences and an engine handle, and registers a handler on that engine. The other
 * binds an executor, a callback, a file and a byte table chosen by API level. Each method casts
 * the fields to the type its constructor stored, so it works only on instances built the matching
 * way.
 */
package app.device;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import bridge.EngineHandle;
import collections.MapBuilders;
import common.AppUtils;
import profile.Callback;
import profile.KeyTable;
import profile.ResultTask;
import tuples.KeyValue;

import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The instance fields hold different objects depending on which constructor created the instance.
 */
public final class DeviceAccessController {
  /**
   * Static and volatile so other classes and threads see the current value; startFileLinkService
   * refuses to run while it is false.
   */
  public static volatile boolean panelOpen;
  /**
   * While true, ControlEngineCleanup leaves the registered engine alone in every mode.
   */
  public static volatile boolean engineRetained;
  /**
   * Holds the engine passed to the most recent activity constructor; each such construction
   * overwrites it.
   */
  public static EngineHandle engineHandle;
  public Object pendingData;
  public Object resultData;
  public boolean checked;
  public final Object host;
  public final Object callback;
  public String fileName;
  public final Object storage;
  public final Object auxiliary;

  public DeviceAccessController(MainActivity activity, EngineHandle engine) {
    this.host = activity;
    this.callback = engine;
    this.auxiliary = new Handler(Looper.getMainLooper());
    // Mode 0 is Context.MODE_PRIVATE.
    this.storage = activity.getSharedPreferences("device_access", 0);
    engineHandle = engine;
    engine.setHandler(new DeviceAccessHandler(0, this));
  }

  /**
   * Returns a stream for an uncompressed asset, or null when openFd throws FileNotFoundException.
   * If that message mentions compression, the callback is told first, because openFd cannot open
   * compressed assets. Other IOExceptions propagate to the caller.
   */
  public FileInputStream openAsset(AssetManager assetManager, String str) throws IOException {
    try {
      return assetManager.openFd(str).createInputStream();
    } catch (FileNotFoundException e) {
      String message = e.getMessage();
      if (message != null && message.contains("compressed")) {
        ((Callback) this.callback).onCompressedAsset();
      }
      return null;
    }
  }

  /**
   * Copies the activity's permission states and then adds action_outcome. A permission entry with
   * that same key would be replaced by the outcome.
   */
  public LinkedHashMap buildOutcomeParams(String outcome) {
    Map map = AppUtils.readPermissionStates((MainActivity) this.host);
    Map map2 = MapBuilders.of(new KeyValue("action_outcome", outcome));
    LinkedHashMap linkedHashMap = new LinkedHashMap(map);
    linkedHashMap.putAll(map2);
    return linkedHashMap;
  }

  /**
   * Wraps this controller, the code and the payload in a ResultTask and runs it on the host
   * executor rather than the calling thread.
   */
  public void postResult(int i2, Serializable serializable) {
    ResultTask task = new ResultTask(this, i2, serializable);
    ((Executor) this.host).execute(task);
  }

  /**
   * With channel true on API 26 or later, opens this app's notification settings. Otherwise,
   * including channel true on API 25, opens the app details screen.
   */
  public void openAppSettings(boolean channel) {
    MainActivity activity = (MainActivity) this.host;
    if (channel && Build.VERSION.SDK_INT >= 26) {
      Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
      activity.startActivity(intent);
      return;
    }
    Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivity(intent2);
  }

  public void startFileLinkService() {
    // Both preconditions throw IllegalStateException with a user-facing message instead of
    // starting the service.
    if (!panelOpen || ((MainActivity) this.host).isDestroyed()) {
      throw new IllegalStateException("Откройте пульт");
    }
    // Boolean.TRUE.equals treats a missing or null notifications entry as not granted.
    if (!Boolean.TRUE.equals(AppUtils.readPermissionStates((MainActivity) this.host).get("notifications"))) {
      throw new IllegalStateException("Разрешите уведомления для управления фоновой сессией");
    }
    MainActivity activity = (MainActivity) this.host;
    Intent intent = new Intent(activity, FileLinkService.class);
    // From API 26 the start goes through ServiceLauncher.startForeground; older releases use plain
    // startService.
    if (Build.VERSION.SDK_INT >= 26) {
      ServiceLauncher.startForeground(activity, intent);
    } else {
      activity.startService(intent);
    }
  }

  public DeviceAccessController(AssetManager assetManager, Executor executor, Callback callback, String str, File file) {
    byte[] bArr = null;
    this.checked = false;
    this.host = executor;
    this.callback = callback;
    this.fileName = str;
    this.storage = file;
    // Picks a byte table by API level, with one table each for 24 to 25, 26, 27, 28 to 30 and 31
    // to 34; for example, API 29 uses forApi28. Below 24 or above 34 nothing matches and auxiliary
    // stays null.
    int i2 = Build.VERSION.SDK_INT;
    if (i2 <= 34) {
      switch (i2) {
        case 24:
        case 25:
          bArr = KeyTable.forApi24;
          break;
        case 26:
          bArr = KeyTable.forApi26;
          break;
        case 27:
          bArr = KeyTable.forApi27;
          break;
        case 28:
        case 29:
        case 30:
          bArr = KeyTable.forApi28;
          break;
        case 31:
        case 32:
        case 33:
        case 34:
          bArr = KeyTable.forApi31;
          break;
        default:
          break;
      }
    }
    this.auxiliary = bArr;
  }
}
