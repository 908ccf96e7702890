/*
 * Exercises the app update and speech model channels against a local HttpServer that answers each
 * path with the bytes stored in served. A seeded random 70000-byte APK and its SHA-256 make the
 * offer; the PackageManager shadow reports the installed build as signed by release, and the
 * downloaded file at bin() as version 2 with the same signer unless a test changes it. Android's
 * DownloadManager is played by hand: enqueued polls the shadow for the next request, finish
 * fetches its URL into its destination and marks it successful, and row sets progress and status
 * under the downloader's lock. Calls that wait on a download go through send, so the test can
 * drive the download before awaiting the reply.
 */
package dev.ralvira.masterskaya_network;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import app.bridge.VerifiedDownloader;
import com.sun.net.httpserver.HttpServer;
import E.CallPayload;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import k0.ControlEngine;
import k0.EngineCache;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateModelTest {
  static final String PKG = "dev.ralvira.masterskaya_network";
  /**
   * Filled from Random(7) in setup, so the bytes and their hash are the same on every run.
   */
  final byte[] apk = new byte[70000];
  final Map<String, byte[]> served = new HashMap<>();
  /**
   * Applies only to the offer path; APK paths answer 200 and unknown paths 404.
   */
  int offerStatus = 200;
  HttpServer server;
  String base;
  String sha;
  MainActivity activity;
  ControlEngine engine;
  ShadowDownloadManager downloads;
  /**
   * Download ids are looked up in order from 0; enqueued moves past each request it returns.
   */
  long nextDownload;

  @Before
  public void start() throws Exception {
    new java.util.Random(7).nextBytes(apk);
    // %064x keeps leading zeros, giving the lowercase 64-digit hex digest the offer carries; an
    // uppercase copy is refused in badOffersAndServersFailTheCheck.
    sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    // Port 0 lets the system pick a free port, which base is built from.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath());
      // The offer path is the only served path ending in android, so only it answers offerStatus;
      // a missing path gets 404 and length -1, which sends no body.
      int status = body == null ? 404 : exchange.getRequestURI().getPath().endsWith("android") ? offerStatus : 200;
      exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    served.put("/api/app-updates/android/packages/" + sha + ".apk", apk);
    EngineCache.getInstance().put("taksofon-control-engine", null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
    downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    // The installed build is signed; an APK parsed on the device reports its package, version and signer.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signingInfo = signing("release");
    // The file will parse as version 2 signed by release, matching offer(2) and the installed
    // signer, so the default download verifies.
    archive(2, "release");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  static SigningInfo signing(String signer) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(signer.getBytes())});
    return info;
  }

  void archive(long version, String signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = PKG;
    info.setLongVersionCode(version);
    info.signingInfo = signing(signer);
    // The info is keyed by bin()'s path, so only a file at that exact path parses with it.
    shadowOf(activity.getPackageManager()).setPackageArchiveInfo(bin().getPath(), info);
  }

  File bin() {
    return new File(activity.getExternalFilesDir(null), "verified-downloads/" + sha + ".bin");
  }

  JSONObject offer(long version) throws Exception {
    // version_name becomes 1.<version>: offer(2) gives 1.2, as the available reply checks.
    return new JSONObject().put("package_id", PKG).put("version_code", version).put("version_name", "1." + version)
        .put("size", apk.length).put("sha256", sha).put("release_notes", "notes")
        .put("apk_path", "api/app-updates/android/packages/" + sha + ".apk");
  }

  Dart serve(Object offer) {
    // String.valueOf lets bad cases pass any object; the body is stored at the offer path and then
    // checked against the local server.
    served.put("/api/app-updates/android", String.valueOf(offer).getBytes());
    return upd("check", Map.of("base_url", base));
  }

  Dart call(String channel, String method, Object args) {
    return Dart.call(engine, channel, method, args);
  }

  Dart upd(String method, Object args) {
    return call("taksofon/app_update", method, args);
  }

  Dart send(String channel, String method) {
    Dart reply = new Dart();
    // Returns without awaiting the reply, so the test can enqueue and finish the system download
    // first.
    engine.dispatch(channel, new CallPayload(method, null), reply);
    return reply;
  }

  Map<?, ?> state() {
    return (Map<?, ?>) upd("state", null).value;
  }

  /** Waits for the app to enqueue its next system download, as Android's download service would see it. */
  DownloadManager.Request enqueued() throws Exception {
    // 1000 rounds of 10 ms allow about 10 s; the shadow is read under VerifiedDownloader.LOCK, the
    // lock row also takes when it changes a request.
    for (int i = 0; i < 1000; i++) {
      synchronized (VerifiedDownloader.LOCK) {
        DownloadManager.Request request = downloads.getRequest(nextDownload);
        if (request != null) {
          nextDownload++;
          return request;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("nothing enqueued");
  }

  /** Plays the system download: fetches the request's address into its destination, then sets the status. */
  void finish(DownloadManager.Request request) throws Exception {
    byte[] body;
    // Fetches the request's URL over real HTTP from the local server.
    try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
      body = in.readAllBytes();
    }
    Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), body);
    row(request, body.length, STATUS_SUCCESSFUL);
  }

  static void row(DownloadManager.Request request, long bytes, int status) {
    synchronized (VerifiedDownloader.LOCK) {
      // A negative count keeps the bytes reported so far and changes only the status, as in the
      // paused and failed steps.
      if (bytes >= 0) shadowOf(request).setBytesSoFar(bytes);
      shadowOf(request).setStatus(status);
    }
  }

  Dart download() throws Exception {
    Dart reply = send("taksofon/app_update", "download");
    // Helper for a download that completes: it plays the system download and then waits for the
    // app's reply.
    finish(enqueued());
    return reply.await();
  }

  /** The map holds each of the given key, value pairs. */
  static void has(Object map, Object... pairs) {
    // The key is the assertion message, so a failing pair shows which entry differed.
    for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i] + "", pairs[i + 1], ((Map<?, ?>) map).get(pairs[i]));
  }

  @Test
  public void infoReportsTheInstalledBuild() {
    has(upd("info", null).value, "version_name", "1.0.0", "version_code", 1L, "android", "15", "sdk", 35);
  }

  @Test
  public void checkReportsUnconfiguredCurrentOrAvailable() throws Exception {
    // Nothing is served at the offer path yet, so the 404 counts as unconfigured; a 503 below is
    // treated the same.
    assertEquals(Map.of("status", "unconfigured"), upd("check", Map.of("base_url", base)).value);
    offerStatus = 503;
    assertEquals(Map.of("status", "unconfigured"), serve(offer(2)).value);
    offerStatus = 200;
    // Download is refused until a check has found an offer.
    assertEquals("Сначала проверьте обновления", upd("download", null).message);
    has(serve(offer(1)).value, "status", "current");
    // offer(1) has version_code 1, the installed build's, so it is current and download refuses.
    assertEquals("Новая версия уже установлена", upd("download", null).message);
    has(serve(offer(2)).value, "status", "available", "version_name", "1.2", "version_code", 2L,
        "size", (long) apk.length, "release_notes", "notes");
    // An available offer is kept in the app_updates preferences as JSON.
    assertEquals(sha, new JSONObject(activity.getSharedPreferences("app_updates", 0).getString("offer", "")).get("sha256"));
  }

  @Test
  public void badOffersAndServersFailTheCheck() throws Exception {
    // Each case breaks one field: other package, size 0 or 209715201 (200 × 1048576 + 1),
    // uppercase hash, a path climbing out, version 0, an empty or 61-character name, and release
    // notes long enough to exceed the response limit.
    Object[][] cases = {
        {offer(2).put("package_id", "other.app"), "Обновление предназначено для другого приложения"},
        {offer(2).put("size", 0), "Некорректный размер APK"},
        {offer(2).put("size", 209715201L), "Некорректный размер APK"},
        {offer(2).put("sha256", sha.toUpperCase()), "Некорректная контрольная сумма"},
        {offer(2).put("apk_path", "../evil.apk"), "Некорректный путь APK"},
        {offer(0), "Некорректная версия"},
        {offer(2).put("version_name", ""), "Некорректная версия"},
        {offer(2).put("version_name", "x".repeat(61)), "Некорректная версия"},
        {offer(2).put("release_notes", "x".repeat(32800)), "Слишком большой ответ сервера обновлений"}};
    // toString renders the reply as code, colon, message.
    for (Object[] bad : cases) assertEquals("UPDATE_FAILED: " + bad[1], serve(bad[0]).toString());
    offerStatus = 500;
    assertEquals("Сервер обновлений недоступен (500)", serve(offer(2)).message);
    assertEquals("Для обновлений нужен HTTPS", upd("check", Map.of("base_url", "http://example.com/")).message);
    has(state(), "phase", "error", "error", "Для обновлений нужен HTTPS");
    // A failed check leaves no saved offer.
    assertNull(activity.getSharedPreferences("app_updates", 0).getString("offer", null));
  }

  @Test
  public void downloadReportsProgressThenVerifiesTheApk() throws Exception {
    serve(offer(2));
    Dart reply = send("taksofon/app_update", "download");
    DownloadManager.Request request = enqueued();
    // The request URL is base joined with the offer's apk_path.
    assertEquals(base + "api/app-updates/android/packages/" + sha + ".apk", shadowOf(request).getUri().toString());
    row(request, 1000, STATUS_RUNNING);
    has(state(), "phase", "downloading", "downloaded", 1000L, "total", (long) apk.length, "ready", false);
    // -1 keeps the 1000 bytes already reported while the phase turns to paused.
    row(request, -1, STATUS_PAUSED);
    has(state(), "phase", "paused");
    finish(request);
    assertEquals("ready", reply.await().value);
    // The fetched bytes end up at bin(), the file the verification reads.
    assertEquals(apk.length, bin().length());
    has(state(), "phase", "ready", "ready", true, "verification_stage", "complete", "downloaded", (long) apk.length);
  }

  @Test
  public void wrongFilesAndSignersAreNotReady() throws Exception {
    serve(offer(2));
    // The APK path now serves other bytes, so the downloaded hash differs from the offer's.
    served.put("/api/app-updates/android/packages/" + sha + ".apk", "not the offered apk".getBytes());
    assertEquals("UPDATE_FAILED: Контрольная сумма загрузки не совпадает", download().toString());
    has(state(), "ready", false);

    served.put("/api/app-updates/android/packages/" + sha + ".apk", apk);
    // Right bytes but another signer: verification fails and install is refused.
    archive(2, "someone else");
    assertEquals("Подпись APK отличается. Установка отменена", download().message);
    has(state(), "ready", false, "verification_stage", "failed");
    assertEquals("INSTALL_FAILED", upd("install", null).code);
    // A parsed version 3 no longer matches the offered 2.
    archive(3, "release");
    assertEquals("APK не соответствует новой версии", upd("install", null).message);

    // The kept file verifies once the device reports the right package: no new system download.
    archive(2, "release");
    assertEquals("ready", upd("download", null).value);
    assertEquals(1, downloads.getRequestCount());
  }

  @Test
  public void installAsksForPermissionThenOpensTheInstaller() throws Exception {
    serve(offer(2));
    download();
    // Without install permission the app opens the unknown-sources settings under request code
    // 9051.
    assertEquals("permission_required", upd("install", null).value);
    IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(9051, settings.requestCode);
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
    has(state(), "phase", "needs_permission");
    // Canceling the settings screen leaves installs disallowed.
    activity.onActivityResult(9051, Activity.RESULT_CANCELED, null);
    has(state(), "can_install", false);

    // The user allows installs; Android's package installer is on the device.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    activity.onActivityResult(9051, Activity.RESULT_OK, null);
    has(state(), "phase", "ready", "can_install", true);
    // Registers an installer activity with a filter for INSTALL_PACKAGE on a content APK, so the
    // install intent resolves.
    ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    IntentFilter filter = new IntentFilter("android.intent.action.INSTALL_PACKAGE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    filter.addDataType("application/vnd.android.package-archive");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);

    assertEquals("installer_requested", upd("install", null).value);
    IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(9052, install.requestCode);
    // The installer receives the verified file through a content URI under the PKG.updates
    // authority.
    assertEquals("content://" + PKG + ".updates/verified_downloads/" + sha + ".bin", install.intent.getDataString());
    activity.onActivityResult(9052, Activity.RESULT_CANCELED, null);
    // RESULT_CANCELED is 0, so the cancel is kept as installer_result_0 while the APK stays ready
    // for another try.
    has(state(), "ready", true, "error_code", "installer_result_0");
    assertEquals("installer_requested", upd("install", null).value);
    activity.onActivityResult(9052, Activity.RESULT_OK, null);
    assertEquals("installed", activity.phase);
  }

  @Test
  public void openBrowserProbesTheAddressFirst() {
    // The probe of the local base succeeds, so the browser opens its download/android.apk page.
    assertNull(upd("openBrowser", Map.of("base_url", base)).code);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(base + "download/android.apk", browser.getDataString());
    // A base without the trailing slash yields the same page URL.
    upd("openBrowser", Map.of("base_url", base.substring(0, base.length() - 1)));
    assertEquals(base + "download/android.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    // Refused: plain HTTP to another host, an ftp scheme, a user in the address, and an unparsable
    // string.
    for (String refused : new String[] {"http://example.com/", "ftp://127.0.0.1/", "https://u@host/", "::"}) {
      assertEquals(refused, "BROWSER_FAILED", upd("openBrowser", Map.of("base_url", refused)).code);
    }
    assertEquals("BROWSER_FAILED", upd("openBrowser", null).code);
    // No refused call started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void prepareDownloadsThePinnedModelAndReportsWaitingAndFailures() throws Exception {
    Dart stalled = send("taksofon/speech_model", "prepare");
    DownloadManager.Request request = enqueued();
    // The request targets the pinned archive's hash-named path.
    assertTrue(shadowOf(request).getUri().toString().endsWith(
        "/artifacts/de9febc7ebdde617e57fa2e022b8ddcd138fcbdbd8b1e588f1110508bbd185d1.zip"));
    row(request, 4096, STATUS_RUNNING);
    Map<?, ?> progress = Map.of();
    // Polls up to about 5 s until the watcher has seen the 4096 bytes.
    for (int i = 0; i < 500 && !Long.valueOf(4096).equals(progress.get("downloaded")); i++) {
      Thread.sleep(10);
      progress = (Map<?, ?>) call("taksofon/speech_model", "state", null).value;
    }
    has(progress, "phase", "downloading", "total", 133317894L);
    // No new bytes for 30 s of the device's clock: the app stops waiting, Android keeps downloading.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    Thread.sleep(700);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(stalled.done);
    // One more second crosses 30 s without new bytes, so prepare answers SPEECH_MODEL_WAITING.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("SPEECH_MODEL_WAITING", stalled.await().code);

    // The same system download is watched again; it ends with a file that is not the pinned archive.
    Dart bad = send("taksofon/speech_model", "prepare");
    File part = new File(shadowOf(request).getDestination().getPath());
    Files.write(part.toPath(), "PK not the model".getBytes());
    // The download succeeds with content that is not the pinned archive, so prepare fails and the
    // file is deleted.
    row(request, -1, STATUS_SUCCESSFUL);
    assertEquals("SPEECH_MODEL", bad.await().code);
    assertFalse(part.exists());

    Dart failed = send("taksofon/speech_model", "prepare");
    // A fresh request whose system download fails also ends prepare with SPEECH_MODEL.
    row(enqueued(), -1, STATUS_FAILED);
    assertEquals("SPEECH_MODEL", failed.await().code);
  }
}
