/*
 * Drives the photos channel of MainActivity against image rows inserted into the media store, each
 * pointing at a small file under the app's DCIM folder. Permission dialogs are answered by hand,
 * with the main looper idled, or advanced to reach timeouts. Listing calls are checked for order,
 * paging bounds and a SHA-256 version built from each row's fields. Export copies an original into
 * the cache's photo-staging folder only when the row still matches the caller's id, modified time,
 * size and optional version; cleanup removes the copy by its token.
 */
package dev.ralvira.masterskaya_network;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static dev.ralvira.masterskaya_network.Android.answerPermissions;
import static dev.ralvira.masterskaya_network.Android.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import E.CallPayload;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import k0.ControlEngine;
import k0.EngineCache;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Issue 4: the photo library channel, against the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ControlEngine engine;

  @Before
  public void start() {
    EngineCache.getInstance().put("taksofon-control-engine", null);
    MediaStoreStandIn.register();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
  }

  private Dart call(String method, Object args) {
    return Dart.call(engine, "taksofon/photos", method, args);
  }

  /** Sends a call that waits on Android, without waiting for its reply. */
  private Dart send(String method) {
    Dart reply = new Dart();
    engine.dispatch("taksofon/photos", new CallPayload(method, null), reply);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private void grant(String... permissions) {
    shadowOf(activity.getApplication()).grantPermissions(permissions);
  }

  /** A photo as a camera app leaves it: its file and its media store row. */
  private long photo(String name, byte[] bytes, long size, long takenMs, long modified, long added) throws Exception {
    File file = new File(activity.getFilesDir(), "DCIM/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    ContentValues row = new ContentValues();
    row.put("_display_name", name);
    row.put("_size", size);
    row.put("datetaken", takenMs);
    row.put("date_modified", modified);
    row.put("date_added", added);
    row.put("mime_type", "image/jpeg");
    row.put("width", 4000);
    row.put("height", 3000);
    row.put("_data", file.getPath());
    // The new row's id is the last segment of the URI that insert returns.
    return ContentUris.parseId(activity.getContentResolver().insert(EXTERNAL_CONTENT_URI, row));
  }

  private long photo(String name, long takenMs, long modified, long added) throws Exception {
    return photo(name, new byte[] {1, 2, 3}, 3, takenMs, modified, added);
  }

  private static List<Object> column(Dart reply, String key) {
    List<Object> values = new ArrayList<>();
    // Collects one field from each item of the reply's items list, in list order.
    for (Object item : (List<?>) ((Map<?, ?>) reply.value).get("items")) values.add(((Map<?, ?>) item).get(key));
    return values;
  }

  private static String sha256(byte[] bytes) throws Exception {
    // Lowercase hex of the SHA-256 digest, the form in which the version and sha256 fields are
    // compared.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private File[] staged() {
    // listFiles returns null when photo-staging was never created, which counts as nothing staged.
    File[] files = new File(activity.getCacheDir(), "photo-staging").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void statusAndRequestsAnswerWithCapabilitiesAfterAndroidsDialog() {
    // Before any grant, status reports denied access and no originals.
    assertEquals(map("access", "denied", "originals", false), call("status", null).value);
    Dart images = send("requestImages");
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(9071, asked.requestCode);
    // Images are requested together with the user-selected variant, under request code 9071.
    assertArrayEquals(new String[] {READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED}, asked.requestedPermissions);
    assertFalse(images.done);
    // While the dialog is open, a second request fails with PHOTO_BUSY.
    assertEquals("PHOTO_BUSY", call("requestImages", null).code);
    // The user allows only the photos they select.
    answerPermissions(activity, -1, 0);
    // -1 for READ_MEDIA_IMAGES and 0 for READ_MEDIA_VISUAL_USER_SELECTED give access "selected".
    assertEquals(map("access", "selected", "originals", false), images.await().value);

    Dart originals = send("requestOriginals");
    asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {ACCESS_MEDIA_LOCATION}, asked.requestedPermissions);
    answerPermissions(activity, 0);
    // Once media location is granted, originals turns true while access stays selected.
    assertEquals(map("access", "selected", "originals", true), originals.await().value);
    // Granted already: answered at once.
    assertEquals(map("access", "selected", "originals", true), call("requestOriginals", null).value);
  }

  @Test
  public void requestsRefuseOriginalsFirstTimeOutAndCancelOnClose() {
    // Originals cannot be requested before any image access exists.
    assertEquals("PHOTO_IMAGES_REQUIRED", call("requestOriginals", null).code);
    Dart unanswered = send("requestImages");
    // After 89 seconds the request is still open; one more second of looper time makes it time
    // out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
    assertFalse(unanswered.done);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("PHOTO_PERMISSION_TIMEOUT", unanswered.code);
    // The dialog is answered, with both permissions denied, only after the reply has already timed
    // out.
    answerPermissions(activity, -1, -1);

    Dart waiting = send("requestImages");
    assertFalse(waiting.done);
    // Destroying the activity while a request waits completes it with PHOTO_PERMISSION_CANCELLED.
    controller.pause().stop().destroy();
    assertEquals("PHOTO_PERMISSION_CANCELLED", waiting.code);
  }

  @Test
  public void withoutPermissionEveryReadIsUnavailable() throws Exception {
    long id = photo("a.jpg", 1000, 1, 1);
    Map<String, Object> export = map("id", id, "modified", 1L, "size", 3L);
    for (String method : new String[] {"latest", "page", "query", "export"}) {
      // Every read method is refused the same way before any grant, whatever its arguments.
      assertEquals(method, "PHOTO_UNAVAILABLE", call(method, map("query", map("limit", 5), "id", id, "modified", 1L, "size", 3L)).code);
    }
    // Images allowed, but the original also needs media location access.
    grant(READ_MEDIA_IMAGES);
    assertEquals(1, column(call("latest", null), "id").size());
    assertEquals("PHOTO_UNAVAILABLE", call("export", export).code);
    // The refused export leaves nothing in photo-staging.
    assertEquals(0, staged().length);
  }

  @Test
  public void latestPageAndQueryListRowsWithTheirVersion() throws Exception {
    grant(READ_MEDIA_IMAGES);
    // Ids 1..105; date_added a permutation of 0..104 so that it does not follow the id.
    for (int i = 1; i <= 105; i++) photo("IMG_" + i + ".jpg", 1000L * i, 2000 + i, (i * 37) % 105);
    List<Object> added = column(call("latest", null), "added");
    assertEquals(100, added.size());
    // latest returns at most 100 rows, newest date_added first: 104 down to 5.
    for (int i = 0; i < 100; i++) assertEquals(104L - i, added.get(i));

    Dart first = call("page", null);
    // page walks by ascending id and reports the highest id present, 105, as its upper bound.
    assertEquals(105L, ((Map<?, ?>) first.value).get("upper"));
    assertEquals(100, column(first, "id").size());
    assertEquals(1L, column(first, "id").get(0));
    // Gets id 106 and date_added 999, so it would lead latest, but it must stay out of the walk
    // begun with upper 105.
    photo("late.jpg", 1, 1, 999);
    // The upper bound handed back keeps the photo added meanwhile out of this walk.
    assertEquals(List.of(101L, 102L, 103L, 104L, 105L), column(call("page", map("after", 100, "upper", 105L)), "id"));
    // Without an upper bound, the next call reports the new highest id, 106.
    assertEquals(106L, ((Map<?, ?>) call("page", map("after", 105)).value).get("upper"));

    Dart query = call("query", map("query", map("limit", 3, "order_by", "name", "descending", false, "name_contains", "img_1")));
    // "img_1" matches regardless of case, and ascending name order goes by character: "IMG_1.jpg"
    // precedes "IMG_10.jpg" because '.' sorts before '0'.
    assertEquals(List.of("IMG_1.jpg", "IMG_10.jpg", "IMG_100.jpg"), column(query, "name"));
    Map<?, ?> item = (Map<?, ?>) ((List<?>) ((Map<?, ?>) query.value).get("items")).get(0);
    // The version is the SHA-256 of a JSON array of id, size, modified, taken, added, name and
    // MIME type; for IMG_1 these are 1, 3, 2001, 1000 and 37.
    String stamp = new JSONArray(List.of(1L, 3L, 2001L, 1000L, 37L, "IMG_1.jpg", "image/jpeg")).toString();
    assertEquals(sha256(stamp.getBytes("UTF-8")), item.get("version"));
    assertEquals(4000L, item.get("width"));
  }

  @Test
  public void queryValidatesItsMapAndRoundsTheDateBounds() throws Exception {
    grant(READ_MEDIA_IMAGES);
    photo("a.jpg", 1, 1, 1);
    photo("b.jpg", 2, 2, 2);
    photo("c.jpg", 3, 3, 3);
    for (Map<String, Object> bad : List.of(map(), map("limit", 0), map("limit", 5001), map("limit", 1, "color", "red"),
        map("limit", 1, "kind", "gif"), map("limit", 1, "date_field", "seen_ns"), map("limit", 1, "order_by", "width"),
        map("limit", 1, "after_ns", -1), map("limit", 1, "after_ns", 2L, "before_ns", 1L),
        map("limit", 1, "name_contains", "x".repeat(201)))) {
      // Each is refused: missing limit, limit 0 or 5001, an unknown key, an unknown kind, date
      // field or sort field, a negative or inverted range, and a 201-character name filter.
      assertEquals(bad.toString(), "PHOTO_UNAVAILABLE", call("query", map("query", bad)).code);
    }
    // Kind video matches none of the image/jpeg rows, which gives an empty list rather than an
    // error.
    assertEquals(List.of(), column(call("query", map("query", map("limit", 5000, "kind", "video"))), "id"));
    // Modified time descending by default; a fractional limit is cut down.
    assertEquals(List.of("c.jpg", "b.jpg"), column(call("query", map("query", map("limit", 2.9))), "name"));
    // Seconds: the lower bound is rounded up, the upper one down.
    assertEquals(List.of("b.jpg"), column(call("query", map("query",
        map("limit", 9, "after_ns", 1_000_000_001L, "before_ns", 2_999_999_999L))), "name"));
    // Milliseconds: a bound on a whole unit stays.
    assertEquals(List.of("b.jpg", "c.jpg"), column(call("query", map("query", map("limit", 9, "date_field", "taken_ns",
        "order_by", "taken_ns", "descending", false, "after_ns", 2_000_000L, "before_ns", 3_999_999L))), "name"));
  }

  @Test
  public void exportStagesTheOriginalAndCleanupDeletesIt() throws Exception {
    grant(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION);
    byte[] jpeg = "\u00ff\u00d8 original with location".getBytes("UTF-8");
    photo("a.jpg", jpeg, jpeg.length, 5, 6, 7);
    Map<?, ?> item = (Map<?, ?>) ((List<?>) ((Map<?, ?>) call("latest", null).value).get("items")).get(0);
    // The id, modified time, size and version come straight from the listing, so the row matches.
    Map<?, ?> staged = (Map<?, ?>) call("export", map("id", item.get("id"), "modified", item.get("modified"),
        "size", item.get("size"), "version", item.get("version"))).value;
    // The token is the file name inside photo-staging.
    File file = new File(new File(activity.getCacheDir(), "photo-staging"), (String) staged.get("token"));
    assertEquals(file.getPath(), staged.get("path"));
    assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
    assertEquals((long) jpeg.length, staged.get("size"));
    assertEquals(sha256(jpeg), staged.get("sha256"));

    // A token that climbs out of photo-staging is refused, which keeps the original file out of
    // reach.
    assertEquals("PHOTO_UNAVAILABLE", call("cleanup", map("token", "../../files/DCIM/a.jpg")).code);
    assertEquals(true, call("cleanup", map("token", staged.get("token"))).value);
    assertFalse(file.exists());
  }

  @Test
  public void exportRefusesAChangedRowOrSizeAndLeavesNoFile() throws Exception {
    grant(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION);
    long id = photo("a.jpg", new byte[10], 10, 5, 6, 7);
    Map<?, ?> item = (Map<?, ?>) ((List<?>) ((Map<?, ?>) call("latest", null).value).get("items")).get(0);
    // The row says 10 bytes and the call asks for 11, so the export is refused.
    assertEquals("PHOTO_UNAVAILABLE", call("export", map("id", id, "modified", 6L, "size", 11L)).code);
    // A version that differs from the row's is refused even when id, modified time and size agree.
    assertEquals("PHOTO_UNAVAILABLE", call("export", map("id", id, "modified", 6L, "size", 10L, "version", "0")).code);
    ContentValues edit = new ContentValues();
    edit.put("date_modified", 8L);
    activity.getContentResolver().update(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id), edit, null, null);
    // Once the row's date_modified becomes 8, the old modified time and version no longer match.
    assertEquals("PHOTO_UNAVAILABLE", call("export", map("id", id, "modified", 6L, "size", 10L, "version", item.get("version"))).code);
    // The file no longer holds what the row says: more bytes, then fewer.
    long longer = photo("b.jpg", new byte[20], 10, 5, 6, 7);
    assertEquals("PHOTO_UNAVAILABLE", call("export", map("id", longer, "modified", 6L, "size", 10L)).code);
    long shorter = photo("c.jpg", new byte[5], 10, 5, 6, 7);
    assertEquals("PHOTO_UNAVAILABLE", call("export", map("id", shorter, "modified", 6L, "size", 10L)).code);
    // None of the refused exports left a staged file.
    assertEquals(0, staged().length);
    // With the current modified time and no version, the export succeeds, so version is optional.
    assertNull(call("export", map("id", id, "modified", 8L, "size", 10L)).code);
  }
}
