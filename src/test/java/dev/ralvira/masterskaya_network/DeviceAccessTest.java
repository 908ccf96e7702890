/*
 * Exercises the device-access channel of the control engine against a Robolectric MainActivity:
 * permission requests answered through Android's dialog, settings screens, the busy, timeout and
 * closing paths, and the FileLinkService background session with its foreground notification, wake
 * lock and one-hour deadline. Calls go in through ask, which does not wait, so a test can play the
 * user with dialog or answer before awaiting the reply. State pushes to Dart are read from the
 * ActivityHost registered for the channel. reset runs both before and after each test because
 * FileLinkService, AccessController and SpeechPlaybackService keep their state in static fields
 * that outlive an activity.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import app.bridge.AccessController;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import B.ActivityHost;
import E.CallPayload;
import k0.ControlEngine;
import k0.EngineCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceAccessTest {
  static final String CH = "taksofon/device_access", MIC = Manifest.permission.RECORD_AUDIO,
      NOTE = Manifest.permission.POST_NOTIFICATIONS, NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  ActivityController<MainActivity> c;
  MainActivity activity;
  ControlEngine engine;

  @Before
  public void start() {
    // Static state left by an earlier test would leak in otherwise, and clearing the cached engine
    // makes setup build a new one.
    reset();
    c = Robolectric.buildActivity(MainActivity.class).setup();
    activity = c.get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
  }

  @After
  public void reset() {
    FileLinkService.sessionActive = false;
    FileLinkService.sessionDeadline = 0L;
    AccessController.owner = null;
    AccessController.activityAlive = false;
    AccessController.resumed = false;
    SpeechPlaybackService.serviceRunning = false;
    SpeechPlaybackService.speechCompleted = false;
    EngineCache.getInstance().put("taksofon-control-engine", null);
  }

  /**
   * Unlike Dart.call this returns before the reply, leaving the call waiting on Android's dialog.
   */
  Dart ask(String method) {
    Dart r = new Dart();
    engine.dispatch(CH, new CallPayload(method, null), r);
    return r;
  }

  /** Answers Android's permission dialog (an activity started for a result) as the user would. */
  Dart answer(Dart r, String permission, boolean grant) {
    dialog(permission, grant);
    // BackgroundStartTask answers 200 ms after the result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertFalse(r.done);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return r.await();
  }

  void dialog(String permission, boolean grant) {
    ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
    // The activity asks with request code 9080 and for exactly the one permission under test.
    assertEquals(9080, dialog.requestCode);
    String[] names = dialog.intent.getStringArrayExtra(NAMES);
    assertArrayEquals(new String[] {permission}, names);
    if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
    else shadowOf(activity.getApplication()).denyPermissions(permission);
    // 0 and -1 are Android's PERMISSION_GRANTED and PERMISSION_DENIED, matching what the
    // application was just told.
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1}));
  }

  Object outcome(Dart r) {
    assertNull(r.toString(), r.code);
    // A successful answer is the state map with an added "action_outcome" entry.
    return ((Map<?, ?>) r.value).get("action_outcome");
  }

  List<CallPayload> changed() {
    // Idling first lets pushes posted to the main looper land; the list returned is the host's
    // own, so a reference taken earlier keeps growing with later pushes.
    shadowOf(Looper.getMainLooper()).idle();
    return ((ActivityHost) engine.channels.get(CH)).sent;
  }

  Intent nextActivity() {
    return shadowOf(activity.getApplication()).getNextStartedActivity();
  }

  @Test
  public void stateIsPushedAsChangedOnStartAndStop() {
    Object state = Dart.call(engine, CH, "state", null).value;
    // The string fixes both the keys and their order as well as the values.
    assertEquals("{microphone=false, notifications=false, blocked_microphone=false, background=false,"
        + " background_deadline=0}", state.toString());
    List<CallPayload> sent = changed();
    // Exactly one push has been made by now, and it carries the same map the call returned.
    assertEquals(1, sent.size());
    assertEquals("changed", sent.get(0).first);
    assertEquals(state, sent.get(0).second);
    // Pausing and stopping the activity adds a second push.
    c.pause().stop();
    assertEquals(2, changed().size());
    assertEquals("changed", sent.get(1).first);
  }

  @Test
  public void microphoneGrantedThenAlreadyAllowed() {
    Dart r = answer(ask("microphone"), MIC, true);
    assertEquals("granted", outcome(r));
    assertEquals(true, ((Map<?, ?>) r.value).get("microphone"));
    List<CallPayload> sent = changed();
    // The newest push already reflects the grant.
    assertEquals(true, ((Map<?, ?>) sent.get(sent.size() - 1).second).get("microphone"));
    // With the permission held, a second request answers at once with no dialog.
    assertEquals("already_allowed", outcome(ask("microphone").await()));
  }

  @Test
  public void deniedRequestsThenSettingsOrError() {
    Dart r = answer(ask("microphone"), MIC, false);
    assertEquals("denied", outcome(r));
    // A denial with no rationale offered is recorded as blocked.
    assertEquals(true, ((Map<?, ?>) r.value).get("blocked_microphone"));
    // Asked before and Android offers no rationale: only the settings can grant it now.
    assertEquals("settings_opened", outcome(ask("microphone").await()));
    Intent details = nextActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:dev.ralvira.masterskaya_network", details.getDataString());
    // With a rationale Android asks again; a denial while the rationale stays is not "blocked".
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
    assertEquals(false, ((Map<?, ?>) answer(ask("microphone"), MIC, false).value).get("blocked_microphone"));

    // startBackground denied: no session can start, so the 200 ms task answers with the error.
    Dart denied = answer(ask("startBackground"), NOTE, false);
    assertEquals("BACKGROUND_START", denied.code);
    assertEquals("Разрешите уведомления для управления фоновой сессией", denied.message);
    // A denied startBackground starts no service.
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    assertEquals("settings_opened", outcome(ask("notifications").await()));
    Intent notes = nextActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notes.getAction());
    assertEquals(activity.getPackageName(), notes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    // Once notifications were refused, startBackground fails at once with DEVICE_ACCESS instead of
    // opening a dialog.
    Dart bg = ask("startBackground").await();
    assertEquals("DEVICE_ACCESS", bg.code);
    assertTrue(bg.message, bg.message.startsWith("Разрешите уведомления в системных настройках"));
    // Granted, yet switched off for the app: the notification settings open.
    shadowOf(activity.getApplication()).grantPermissions(NOTE);
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals("settings_opened", outcome(ask("notifications").await()));
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextActivity().getAction());
  }

  @Test
  public void busyTimeoutAndClosingAnswerTheWaitingCall() {
    Dart first = ask("microphone");
    // A second request while the first waits is refused at once, and the first stays open.
    Dart busy = ask("notifications").await();
    assertEquals("DEVICE_ACCESS", busy.code);
    assertTrue(busy.message.startsWith("Android уже запрашивает разрешение"));
    assertFalse(first.done);
    // After 90 seconds with no answer the waiting call receives PERMISSION_TIMEOUT.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertEquals("PERMISSION_TIMEOUT", first.await().code);
    // Android's late answer finds nothing waiting; the next request is asked, then the activity closes.
    dialog(MIC, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    // The late answer does not replace the timeout already delivered.
    assertEquals("PERMISSION_TIMEOUT", first.code);
    // With a rationale offered, the next request opens the dialog again rather than the settings.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
    Dart second = ask("microphone");
    assertFalse(second.done);
    // Closing the activity answers the waiting call with PERMISSION_CANCELLED, clears the owner,
    // and drops and destroys the engine, since no session holds it.
    c.pause().stop().destroy();
    assertEquals("PERMISSION_CANCELLED", second.code);
    assertNull(AccessController.owner);
    assertNull(EngineCache.getInstance().get("taksofon-control-engine"));
    assertTrue(engine.destroyed);
  }

  @Test
  public void settingsScreensAndNotResumed() {
    assertEquals("settings_opened", outcome(ask("notificationSettings").await()));
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextActivity().getAction());
    assertEquals("settings_opened", outcome(ask("appSettings").await()));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
    assertEquals("settings_opened", outcome(ask("batterySettings").await()));
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().getAction());
    // minimize is refused while no background session runs.
    assertEquals("Сначала включите фоновую сессию", ask("minimize").await().message);

    // Once stopped, every request is refused with a message to open the controller screen, and
    // none starts an activity.
    c.pause().stop();
    assertEquals("Откройте пульт для изменения доступа", ask("microphone").await().message);
    for (String m : new String[] {"notificationSettings", "appSettings", "batterySettings", "minimize"}) {
      assertEquals(m, "Откройте пульт", ask(m).await().message);
    }
    assertNull(nextActivity());
    // Even after resuming, a finishing activity refuses startBackground.
    c.restart().resume();
    activity.finish();
    assertEquals("Откройте пульт для изменения доступа", ask("startBackground").await().message);
  }

  ServiceController<FileLinkService> runService(Intent intent) {
    // Flags 0 and start id 1; passing the same intent again gives a repeated start.
    return Robolectric.buildService(FileLinkService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void startBackgroundRunsTheFileSession() {
    assertEquals("granted", outcome(answer(ask("startBackground"), NOTE, true)));
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(FileLinkService.class.getName(), started.getComponent().getClassName());
    ServiceController<FileLinkService> sc = runService(started);
    Notification n = shadowOf(sc.get()).getLastForegroundNotification();
    // The session runs in the foreground under id 2050 with an ongoing notification whose first
    // action stops it.
    assertEquals(2050, shadowOf(sc.get()).getLastForegroundNotificationId());
    assertEquals("Таксофон: файловые задания", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Остановить", n.actions[0].title.toString());
    Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
    // A wake lock with this tag is held for the session's length.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("taksofon:file-session", shadowOf(lock).getTag());
    long deadline = FileLinkService.sessionDeadline;
    // The deadline is about one hour, 3,600,000 ms, from now, allowing a minute of slack.
    assertTrue(Math.abs(deadline - System.currentTimeMillis() - 3600000L) < 60000L);
    Map<?, ?> state = (Map<?, ?>) Dart.call(engine, CH, "state", null).value;
    assertEquals(true, state.get("background"));
    assertEquals(deadline, state.get("background_deadline"));
    List<CallPayload> sent = changed();
    // Starting the session pushed the same state to Dart.
    assertEquals(state, sent.get(sent.size() - 1).second);
    // With a session running, minimize now opens a screen instead of being refused.
    assertEquals("settings_opened", outcome(ask("minimize").await()));
    // A repeated start keeps the session as it is.
    runService(started);
    assertEquals(deadline, FileLinkService.sessionDeadline);
    // A second startBackground while the session runs reports "already_allowed".
    assertEquals("already_allowed", outcome(ask("startBackground").await()));

    // stopBackground asks the service to stop; the session flag, the wake lock and the
    // notification are cleared only when the service is destroyed.
    assertEquals("updated", outcome(ask("stopBackground").await()));
    assertEquals(FileLinkService.class.getName(),
        shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    sc.destroy();
    assertFalse(FileLinkService.sessionActive);
    assertFalse(lock.isHeld());
    assertFalse(shadowOf(sc.get()).isLastForegroundNotificationAttached());
    // Here sent.size() is read after changed() has idled, so this is the newest push, which
    // reports the session as gone.
    assertEquals(false, ((Map<?, ?>) changed().get(sent.size() - 1).second).get("background"));
    // After 1500 ms an engine no longer held is dropped, as the next test shows; a live activity
    // keeps it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    // The activity still lives, so the engine stays.
    assertSame(engine, EngineCache.getInstance().get("taksofon-control-engine"));
    assertFalse(engine.destroyed);

    // The notification's stop action ends a running session.
    ServiceController<FileLinkService> again = runService(started);
    assertTrue(FileLinkService.sessionActive);
    assertEquals("dev.ralvira.masterskaya_network.STOP_FILE_SESSION", stop.getAction());
    // Delivering the saved stop intent as a new start command makes the service stop itself.
    again.withIntent(stop).startCommand(0, 2);
    assertTrue(shadowOf(again.get()).isStoppedBySelf());
    again.destroy();
    assertFalse(FileLinkService.sessionActive);
  }

  @Test
  public void sessionHoldsTheEngineUntilItsHourEnds() {
    shadowOf(activity.getApplication()).grantPermissions(NOTE);
    // With the permission granted beforehand, startBackground opens no dialog and still starts the
    // service.
    assertEquals("already_allowed", outcome(ask("startBackground").await()));
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    ServiceController<FileLinkService> sc = runService(started);
    // A running session keeps the engine alive after its activity is destroyed.
    c.pause().stop().destroy();
    assertSame(engine, EngineCache.getInstance().get("taksofon-control-engine"));
    assertFalse(engine.destroyed);
    // At 59 minutes the session is still running; one more minute reaches its deadline and it
    // stops itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
    assertFalse(shadowOf(sc.get()).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    // With the service gone and 1500 ms passed, nothing holds the engine, so it is removed and
    // destroyed.
    assertNull(EngineCache.getInstance().get("taksofon-control-engine"));
    assertTrue(engine.destroyed);
    // Without the cached engine the service stops before it goes foreground.
    ServiceController<FileLinkService> none = runService(started);
    assertTrue(shadowOf(none.get()).isStoppedBySelf());
    assertNull(shadowOf(none.get()).getLastForegroundNotification());
    assertFalse(FileLinkService.sessionActive);
  }
}
