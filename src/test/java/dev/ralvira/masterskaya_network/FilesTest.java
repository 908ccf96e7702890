/*
 * Drives the files channel of a started MainActivity through its cached ControlEngine and plays
 * the Android side by hand. Each call is dispatched and the main looper idled. The activity the
 * channel opened is checked by request code and action, and a result is fed back before the reply
 * is awaited. Documents are media store rows whose _data column points at a real file, so the
 * picker and the save dialog hand over real content. The tests check the files left in the cache's
 * file-transfers and camera folders, the error codes, and that one open call blocks every other
 * call.
 */
package dev.ralvira.masterskaya_network;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static dev.ralvira.masterskaya_network.Android.answerPermissions;
import static dev.ralvira.masterskaya_network.Android.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import E.CallPayload;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import k0.ControlEngine;
import k0.EngineCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 6: the files channel. The media store stand-in also serves the documents that the picker
 * and the save dialog hand over.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  private MainActivity activity;
  private ControlEngine engine;
  /**
   * Folder where choose puts its copies; save accepts only paths inside it.
   */
  private File transfers;

  @Before
  public void start() {
    // The cached engine is cleared before setup and read back after it, so each test dispatches to
    // the engine of its own activity.
    EngineCache.getInstance().put("taksofon-control-engine", null);
    // FileProvider keeps its roots statically; each test has its own cache folder.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    MediaStoreStandIn.register();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
    transfers = new File(activity.getCacheDir(), "file-transfers");
  }

  /**
   * Dispatches without waiting for the reply. Idling the looper runs the work the call posts to
   * the main thread, which is what opens the picker, camera or dialog; the caller feeds a result
   * later and then awaits.
   */
  private Dart send(String method, Object args) {
    Dart reply = new Dart();
    engine.dispatch("taksofon/files", new CallPayload(method, args), reply);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  /** The app Android opened for a result, checked by its request code and action. */
  private Intent opened(int requestCode, String action) {
    // Takes the next pending start, so each check consumes one; the request code ties the intent
    // to its method: 7201 for choose, 7202 for save, 7203 for the camera.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(requestCode, started.requestCode);
    assertEquals(action, started.intent.getAction());
    return started.intent;
  }

  /** A document that the picker or the save dialog hands over; null bytes: its file is gone. */
  private Uri document(String name, byte[] bytes) throws Exception {
    // Each file gets a random name, so the display name in the row is the only name the channel
    // sees; with null bytes the row still exists but points at no file.
    File file = new File(activity.getFilesDir(), "Documents/" + UUID.randomUUID());
    file.getParentFile().mkdirs();
    if (bytes != null) Files.write(file.toPath(), bytes);
    ContentValues row = new ContentValues();
    row.put("_display_name", name);
    row.put("_data", file.getPath());
    return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
  }

  private File fileOf(Uri document) {
    // Reads back the _data path that document() stored, so a test can reach the file behind a URI.
    try (Cursor row = activity.getContentResolver().query(document, new String[] {"_data"}, null, null, null)) {
      row.moveToFirst();
      return new File(row.getString(0));
    }
  }

  /** choose, answered by the document picker with the document (null: the user cancelled). */
  private Dart pick(Uri document) {
    // A null document answers RESULT_CANCELED with no data; otherwise the reply is RESULT_OK with
    // the URI as the intent's data.
    Dart reply = send("choose", null);
    Intent picker = opened(7201, Intent.ACTION_OPEN_DOCUMENT);
    shadowOf(activity).receiveResult(picker, document == null ? RESULT_CANCELED : RESULT_OK,
        document == null ? null : new Intent().setData(document));
    return reply.await();
  }

  private String[] left(File dir) {
    // list() returns null for a folder not created yet, which counts here as empty.
    String[] names = dir.list();
    return names == null ? new String[0] : names;
  }

  @Test
  public void chooseCopiesThePickedDocumentUnderARandomName() throws Exception {
    Map<?, ?> picked = (Map<?, ?>) pick(document("отчёт/март\n" + "я".repeat(200), "hello".getBytes())).value;
    // Slashes and control characters become "_", and the name is cut to 180 characters.
    assertEquals("отчёт_март_" + "я".repeat(169), picked.get("name"));
    File copy = new File((String) picked.get("path"));
    assertEquals(transfers.getCanonicalFile(), copy.getParentFile().getCanonicalFile());
    // Parsing the name as a UUID and printing it back proves the copy is stored under a random
    // name, not under the display name.
    assertEquals(copy.getName(), UUID.fromString(copy.getName()).toString());
    assertArrayEquals("hello".getBytes(), Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void chooseRefusesEmptyOversizedAndUnreadableDocumentsAndLeavesNoCopy() throws Exception {
    // A leftover set two hours back is gone by the time the next choose answers, so old transfers
    // are purged.
    transfers.mkdirs();
    File old = new File(transfers, "old");
    old.createNewFile();
    old.setLastModified(System.currentTimeMillis() - 2 * 3600000);
    assertEquals("Файл пуст", pick(document("empty.txt", new byte[0])).message);
    assertFalse(old.exists());
    Uri big = document("big.bin", new byte[0]);
    try (RandomAccessFile file = new RandomAccessFile(fileOf(big), "rw")) {
      // One byte over 25 MiB, which is 26,214,401 bytes; the length is set directly, so no content
      // has to be written.
      file.setLength(25 * 1024 * 1024 + 1);
    }
    assertEquals("Максимум 25 МиБ", pick(big).message);
    // The row exists but its file does not, so opening the document fails with the generic FILES
    // code.
    assertEquals("FILES", pick(document("gone.txt", null)).code);
    assertEquals("Недопустимое имя файла", pick(document(".", "x".getBytes())).message);
    // None of the refused documents leaves a copy behind.
    assertEquals(0, left(transfers).length);
    // Cancelling is not an error: the reply completes with neither code nor value.
    Dart cancelled = pick(null);
    assertTrue(cancelled.done);
    assertNull(cancelled.code);
    assertNull(cancelled.value);
  }

  @Test
  public void capturePhotoAsksForTheCameraAndReturnsThePhoto() throws Exception {
    Dart reply = send("capturePhoto", null);
    // The camera permission is requested first, under 7211; the camera app opens only after that
    // request is answered.
    assertEquals(7211, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Answered with 0, the value of PackageManager.PERMISSION_GRANTED.
    answerPermissions(activity, 0);
    Intent camera = opened(7203, MediaStore.ACTION_IMAGE_CAPTURE);
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("dev.ralvira.masterskaya_network.updates", output.getAuthority());
    assertTrue(output.getPath(), output.getPath().startsWith("/camera/photo-"));
    // Flags 1 and 2 are FLAG_GRANT_READ_URI_PERMISSION and FLAG_GRANT_WRITE_URI_PERMISSION, so the
    // camera app may write through the URI.
    assertEquals(3, camera.getFlags() & 3);
    // The camera app writes the JPEG through the URI it was handed.
    byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(jpeg);
    }
    // RESULT_OK comes with no data intent, so the photo is read from the file behind the URI.
    shadowOf(activity).receiveResult(camera, RESULT_OK, null);
    Map<?, ?> photo = (Map<?, ?>) reply.await().value;
    assertTrue(((String) photo.get("name")).matches("Фото-\\d+\\.jpg"));
    File file = new File((String) photo.get("path"));
    // The photo stays in the cache's camera folder and is not moved into file-transfers.
    assertEquals(new File(activity.getCacheDir(), "camera").getCanonicalFile(), file.getParentFile().getCanonicalFile());
    assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void captureRefusedCancelledOrEmptyLeavesNoFileAndOldCapturesArePurged() throws Exception {
    Dart denied = send("capturePhoto", null);
    // -1 is PERMISSION_DENIED, and the reply fails with CAMERA_PERMISSION.
    answerPermissions(activity, -1);
    assertEquals("CAMERA_PERMISSION", denied.code);

    File camera = new File(activity.getCacheDir(), "camera");
    camera.mkdirs();
    File old = new File(camera, "photo-old.jpg");
    old.createNewFile();
    old.setLastModified(System.currentTimeMillis() - 2 * 3600000);
    // With the permission already granted, capturePhoto opens the camera without asking.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Dart cancelled = send("capturePhoto", null);
    // Starting a capture purges the two-hour-old file and creates exactly one file for the pending
    // photo.
    assertFalse(old.exists());
    assertEquals(1, left(camera).length);
    shadowOf(activity).receiveResult(opened(7203, MediaStore.ACTION_IMAGE_CAPTURE), RESULT_CANCELED, null);
    assertTrue(cancelled.await().done);
    assertNull(cancelled.value);
    // Cancelling deletes the pending photo file.
    assertEquals(0, left(camera).length);
    // The camera app said OK but wrote nothing.
    Dart empty = send("capturePhoto", null);
    shadowOf(activity).receiveResult(opened(7203, MediaStore.ACTION_IMAGE_CAPTURE), RESULT_OK, null);
    // An OK result over an empty file fails with PHOTO and still removes the file.
    assertEquals("PHOTO", empty.await().code);
    assertEquals(0, left(camera).length);
  }

  @Test
  public void saveWritesATransferFileToTheCreatedDocument() throws Exception {
    // A choose first, so a real file exists inside file-transfers for save to take.
    String path = (String) ((Map<?, ?>) pick(document("a.txt", "hello".getBytes())).value).get("path");
    Dart reply = send("save", map("path", path, "name", "report.txt"));
    Intent dialog = opened(7202, Intent.ACTION_CREATE_DOCUMENT);
    assertEquals("report.txt", dialog.getStringExtra(Intent.EXTRA_TITLE));
    // The user picks an existing, longer file to replace.
    Uri target = document("report.txt", "older and longer".getBytes());
    shadowOf(activity).receiveResult(dialog, RESULT_OK, new Intent().setData(target));
    assertEquals(true, reply.await().value);
    // Only "hello" remains, so the longer target is truncated and not just overwritten at its
    // start.
    assertArrayEquals("hello".getBytes(), Files.readAllBytes(fileOf(target).toPath()));
  }

  @Test
  public void saveTakesOnlyFilesInsideTheTransferFolder() throws Exception {
    String path = (String) ((Map<?, ?>) pick(document("a.txt", "hello".getBytes())).value).get("path");
    File outside = new File(activity.getCacheDir(), "secret.txt");
    Files.write(outside.toPath(), "secret".getBytes());
    // A file beside the folder, a path climbing out of it through "..", the folder itself and null
    // each fail with FILES.
    for (Object bad : new Object[] {outside.getPath(), transfers.getPath() + "/../secret.txt", transfers.getPath(), null}) {
      Dart refused = send("save", map("path", bad, "name", "x"));
      assertEquals(String.valueOf(bad), "FILES", refused.code);
    }
    // Every refusal happens before any dialog is opened.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // Without a name the dialog still opens; cancelling it completes the reply with no value.
    Dart cancelled = send("save", map("path", path));
    shadowOf(activity).receiveResult(opened(7202, Intent.ACTION_CREATE_DOCUMENT), RESULT_CANCELED, null);
    assertTrue(cancelled.await().done);
    assertNull(cancelled.value);
  }

  @Test
  public void anyCallWhileOneIsOpenIsBusy() throws Exception {
    Dart open = send("choose", null);
    Intent picker = opened(7201, Intent.ACTION_OPEN_DOCUMENT);
    // Even an unknown method gets BUSY while the picker is open, so the busy check comes before
    // the method lookup.
    for (String method : new String[] {"choose", "capturePhoto", "save", "noSuchMethod"}) {
      assertEquals(method, "BUSY", send(method, null).code);
    }
    shadowOf(activity).receiveResult(picker, RESULT_CANCELED, null);
    assertTrue(open.await().done);
    // Once the picker has answered, the same unknown method reports notImplemented.
    assertEquals(true, send("noSuchMethod", null).notImplemented);
  }
}
