/*
 * Exercises the pairing and device_vault channels of MainActivity, with a fresh key store provider
 * for each test. Vault values are written and read by name, kept sealed in the device_vault_v1
 * shared preferences, and size-limited by name family. Pairing links arrive in one of three ways:
 * through view intents, from a scan screen started for a result, or from a QR image decoded out of
 * a file in the app's own folders. Replies are read from the Dart objects that Dart.call returns,
 * or that onActivityResult fills in later.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import E.CallPayload;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import k0.ControlEngine;
import k0.EngineCache;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class PairingVaultTest {
  static final String LINK = "taksofon://pair?code=A1B2C3&host=127.0.0.1";
  /**
   * Prefix of every accepted vault name: the fixed text followed by 64 lowercase hex characters.
   */
  static final String ID = "taksofon-device-v1-" + "ab".repeat(32);
  /**
   * A 64-character suffix for the name families that end in one.
   */
  static final String HEX = "cd".repeat(32);
  ControlEngine engine;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void device() {
    // A fresh device key store; the engine of an earlier test is not reused.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    EngineCache.getInstance().put("taksofon-control-engine", null);
    // As on a device, a file that is no image decodes to nothing.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
  }

  void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
  }

  Dart call(String channel, String method, Object args) {
    return Dart.call(engine, channel, method, args);
  }

  /**
   * Builds a map from alternating key and value arguments; an odd count reads past the end of the
   * array and throws.
   */
  static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  Dart vault(String method, Object... pairs) {
    return call("taksofon/device_vault", method, args(pairs));
  }

  @Test
  public void writeThenReadSealsTheValueUnderItsName() {
    start(null);
    String name = ID + ".seed";
    Dart written = vault("write", "key", name, "value", "секрет-1");
    assertTrue(written.toString(), written.done && written.code == null);
    assertEquals("секрет-1", vault("read", "key", name).value);
    // The sealed form sits in device_vault_v1 under the plain name, non-empty and without the
    // secret text.
    String sealed = activity.getSharedPreferences("device_vault_v1", 0).getString(name, "");
    assertFalse(sealed.isEmpty() || sealed.contains("секрет"));
  }

  @Test
  public void nameFamiliesLimitsAndMissingArguments() {
    start(null);
    String[] names = {ID + ".state", ID + ".standalone_workspace_v1." + HEX,
        ID + ".antenna_permission_v1." + HEX, ID + ".antenna_request_v1." + HEX};
    int[] limits = {1048576, 8192, 6144, 16384};
    for (int i = 0; i < names.length; i++) {
      String full = "x".repeat(limits[i]);
      assertNull(names[i], vault("write", "key", names[i], "value", full).code);
      assertEquals(full, vault("read", "key", names[i]).value);
      // One character over the limit is refused, and the next read shows the earlier value intact.
      assertEquals(names[i], "device_vault_unavailable", vault("write", "key", names[i], "value", full + "x").code);
      assertEquals(full, vault("read", "key", names[i]).value);
    }
    // A never-written name of an accepted family reads as null, not as an error.
    assertNull(vault("read", "key", ID + ".seed").value);
    // A value moved under another name of its family does not open there.
    String moved = activity.getSharedPreferences("device_vault_v1", 0).getString(names[1], null);
    String other = ID + ".standalone_workspace_v1." + "ef".repeat(32);
    activity.getSharedPreferences("device_vault_v1", 0).edit().putString(other, moved).commit();
    // Each of these answers device_vault_unavailable: the copied value, an unknown suffix, a short
    // uppercase id, read without a key, write without a value, and delete.
    for (Dart reply : new Dart[] {vault("read", "key", other), vault("read", "key", ID + ".other"),
        vault("write", "key", "taksofon-device-v1-AB.seed", "value", "v"), vault("read"),
        vault("write", "key", ID + ".seed"), vault("delete", "key", ID + ".seed")}) {
      assertEquals("device_vault_unavailable", reply.code);
    }
  }

  @Test
  public void pairingLinkIsStoredSentAndHandedOutOnce() {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
    // A link in the launch intent is sent once on the pairing channel as pairingLink and is also
    // kept until pendingLink takes it.
    assertEquals(1, engine.channels.get("taksofon/pairing").sent.size());
    CallPayload sent = engine.channels.get("taksofon/pairing").sent.get(0);
    assertEquals("pairingLink", sent.first);
    assertEquals(LINK, sent.second);
    assertEquals(LINK, call("taksofon/pairing", "pendingLink", null).value);
    // pendingLink hands the link out once; the second call finds nothing.
    assertNull(call("taksofon/pairing", "pendingLink", null).value);

    // Links reaching the running activity; other schemes and hosts are ignored.
    for (String other : new String[] {"https://pair/?code=1", "taksofon://unpair?code=1", "taksofon:pair"}) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
    }
    // None of the three reached the channel: they have a different scheme, a different host, or no
    // host at all.
    assertEquals(1, engine.channels.get("taksofon/pairing").sent.size());
    assertNull(call("taksofon/pairing", "pendingLink", null).value);
    // A valid link arriving later replaces the pending one and is sent again.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "&n=2")));
    assertEquals(LINK + "&n=2", engine.channels.get("taksofon/pairing").sent.get(1).second);
    assertEquals(LINK + "&n=2", call("taksofon/pairing", "pendingLink", null).value);
  }

  Dart scan() {
    // Dispatches without idling or waiting; the reply stays open until onActivityResult delivers
    // request 7210.
    Dart reply = new Dart();
    engine.dispatch("taksofon/pairing", new CallPayload("scan", null), reply);
    return reply;
  }

  Dart answerScan(int resultCode, Intent data) {
    Dart reply = scan();
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(7210, started.requestCode);
    assertEquals(PairingCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
    assertFalse(reply.done);
    // The result goes straight to onActivityResult, and the reply must complete within that call.
    activity.onActivityResult(7210, resultCode, data);
    assertTrue(reply.done);
    return reply;
  }

  static Intent scanned(String text) {
    // Result extras in the shape the scan screen returns: the text and its barcode format.
    return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
  }

  @Test
  public void scanOpensTheScanScreenAndAnswersWithItsResult() {
    start(null);
    Dart first = scan();
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(7210, started.requestCode);
    // The scan screen is told to look for QR codes only.
    assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"));
    // A second scan while one is open is refused at once.
    assertEquals("pairing_scan_busy", scan().code);
    activity.onActivityResult(7210, Activity.RESULT_OK, scanned(LINK));
    assertEquals(LINK, first.value);

    // A decoded URL that is not a pairing link fails with pairing_code_invalid.
    assertEquals("pairing_code_invalid", answerScan(Activity.RESULT_OK, scanned("https://pair.example/?code=1")).code);
    // A cancel with no data completes with neither value nor code.
    Dart cancelled = answerScan(Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.value == null && cancelled.code == null);
    // A cancel carrying MISSING_CAMERA_PERMISSION is reported as pairing_camera_denied instead.
    assertEquals("pairing_camera_denied",
        answerScan(Activity.RESULT_CANCELED, new Intent().putExtra("MISSING_CAMERA_PERMISSION", true)).code);
    // A result that comes after the scan was answered reaches nobody.
    activity.onActivityResult(7210, Activity.RESULT_OK, scanned(LINK));
  }

  @Test
  public void scanScreenStartsWithItsResources() {
    start(null);
    scan();
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The camera is granted before the screen is built; the test then checks that the screen stays
    // open and shows its status text.
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    PairingCaptureActivity screen = Robolectric.buildActivity(PairingCaptureActivity.class, intent).setup().get();
    assertFalse(screen.isFinishing());
    TextView status = screen.findViewById(com.google.zxing.client.android.R.id.zxing_status_view);
    assertEquals("Наведите камеру на код Таксофона на компьютере", status.getText().toString());
  }

  File qr(File dir, String text) throws Exception {
    // Renders the text as a 240 by 240 QR matrix, paints each cell black or white, and saves it as
    // PNG, a lossless format that ignores the quality 100. The file name comes from the text's
    // hashCode, so the same text in one folder always reuses one file.
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 240; y++) {
      for (int x = 0; x < 240; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
    }
    File file = new File(dir, "code-" + text.hashCode() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  Dart decode(String path) {
    return call("taksofon/pairing", "decodePhoto", args("path", path));
  }

  @Test
  public void decodePhotoReadsPairingCodesInsideTheAppOnly() throws Exception {
    start(null);
    // Codes in both the cache and the files folders are read.
    assertEquals(LINK, decode(qr(activity.getCacheDir(), LINK).getPath()).value);
    assertEquals(LINK, decode(qr(activity.getFilesDir(), LINK).getPath()).value);

    File outside = qr(activity.getExternalFilesDir(null), LINK);
    File empty = new File(activity.getCacheDir(), "empty.png");
    empty.createNewFile();
    File text = new File(activity.getCacheDir(), "text.png");
    Files.write(text.toPath(), "not an image".getBytes());
    // Refused: a valid code in the external files folder, a path climbing out of the cache with
    // "..", an empty file, a non-image, a QR holding a non-pairing URL, a missing file and a
    // folder.
    String[] refused = {outside.getPath(), activity.getCacheDir() + "/../" + outside.getName(), empty.getPath(),
        text.getPath(), qr(activity.getCacheDir(), "https://example.com/pair").getPath(),
        activity.getCacheDir() + "/missing.png", activity.getCacheDir().getPath()};
    for (String path : refused) assertEquals(path, "pairing_code_unavailable", decode(path).code);
    // A call with no arguments at all is refused the same way.
    assertEquals("pairing_code_unavailable", call("taksofon/pairing", "decodePhoto", null).code);
  }
}
