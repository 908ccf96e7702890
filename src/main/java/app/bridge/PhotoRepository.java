/*
 * Reads image metadata from the device's MediaStore and copies chosen originals into the app
 * cache, returning results as plain maps. The listing calls (listPage, listRecent, queryPhotos)
 * check read permission before and after querying, and turn each cursor row into a map with
 * PhotoMap, whose version hash lets callers spot later edits. stagePhoto uses queryPhoto to
 * compare the row before and after copying bytes into the directory from stagingDir, so a photo
 * that changed during the copy is rejected. Listing results also report the current permission
 * state through mediaAccess and hasLocationAccess.
 */
package app.bridge;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import B.ActivityHost;
import app.tasks.ChangeListener;
import dev.ralvira.masterskaya_network.MainActivity;
import r0.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;

public final class PhotoRepository {

    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final int requestCode = 9071;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ChangeListener changeListener;
    public ResultCallback resultCallback;
    /**
     * Column order matters: PhotoMap reads these by index (0 id, 1 name, 2 size, 3 taken, 4
     * modified, 5 mime, 6 width, 7 height, 8 added), so reordering or inserting a column here
     * changes what every map field holds.
     */
    public final String[] projection = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.DATE_ADDED
    };

    public PhotoRepository(MainActivity activity, ActivityHost activityHost) {
        this.activity = activity;
        activityHost.addListener(new ChannelDispatcher(1, this));
    }

    /**
     * Fails with PHOTO_PERMISSION only when no image access is held at all; partial "selected"
     * access passes.
     */
    public final void requireReadPermission() {
        if (mediaAccess().equals("denied")) throw new IllegalStateException("PHOTO_PERMISSION");
    }

    /**
     * Below API 29 this returns true without checking any permission.
     */
    public final boolean hasLocationAccess() {
        return Build.VERSION.SDK_INT < 29 ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run from widest to narrowest: a READ_MEDIA_IMAGES grant on API 33+ wins over a
     * user-selected grant on 34+, and the legacy storage permission counts only below 33. On API
     * 33, holding just READ_EXTERNAL_STORAGE gives "denied".
     */
    public final String mediaAccess() {
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED) {
            return "full";
        }
        if (Build.VERSION.SDK_INT >= 34 &&
            activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
                PackageManager.PERMISSION_GRANTED) {
            return "selected";
        }
        if (Build.VERSION.SDK_INT < 33 &&
            activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            return "full";
        }
        return "denied";
    }

    public final Map getCapabilities() {
        return MapsKt.mapOf(
            new Pair("access", mediaAccess()),
            new Pair("originals", hasLocationAccess())
        );
    }

    /**
     * Keyset pagination over image _ID: returns up to 100 rows with cursor < id <= upper, in
     * ascending id order, and both arguments must be non-negative. Passing upper 0 pins the window
     * to the newest id present now, and that bound is returned so later pages can reuse it and
     * leave out images inserted in the meantime. Example: cursor 0, upper 0 and newest id 540 give
     * the lowest ids up to 540 and upper 540; a later call with cursor set to the last id seen and
     * upper 540 continues the same window.
     */
    public final Map listPage(long cursor, long upper) throws IOException, NoSuchAlgorithmException {
        requireReadPermission();
        if (cursor < 0 || upper < 0) throw new IllegalArgumentException("Failed requirement.");
        long upperBound = upper;
        // Without an explicit upper bound, page up to the newest image id.
        if (upperBound == 0) {
            try (Cursor existing = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
            )) {
                // With no images the bound stays 0, so the range query below matches nothing,
                // because cursor is non-negative.
                if (existing != null && existing.moveToFirst()) upperBound = existing.getLong(0);
            }
        }
        List items = new ArrayList();
        try (
            Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media._ID + " > ? AND " + MediaStore.Images.Media._ID + " <= ?",
                new String[]{String.valueOf(cursor), String.valueOf(upperBound)},
                MediaStore.Images.Media._ID + " ASC"
            )
        ) {
            // Caps the page at 100 rows; rows left in the range are reached by a call with a
            // larger cursor.
            if (rows != null) while (items.size() < 100 && rows.moveToNext()) items.add(PhotoMap(rows));
        }
        // Checked again after reading, so access revoked during the query raises an exception
        // instead of returning rows.
        requireReadPermission();
        return MapsKt.mapOf(
            new Pair("items", items),
            new Pair("upper", upperBound),
            new Pair("access", mediaAccess()),
            new Pair("originals", hasLocationAccess())
        );
    }

    /**
     * Returns the 100 most recently added images, newest first. _ID breaks ties in date_added so
     * the order is stable, and the "order" entry names this sort for the caller.
     */
    public final Map listRecent() throws IOException, NoSuchAlgorithmException {
        requireReadPermission();
        List items = new ArrayList();
        try (
            Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC"
            )
        ) {
            if (rows != null) while (items.size() < 100 && rows.moveToNext()) items.add(PhotoMap(rows));
        }
        // Same post-query permission recheck as in listPage.
        requireReadPermission();
        return MapsKt.mapOf(
            new Pair("items", items),
            new Pair("access", mediaAccess()),
            new Pair("originals", hasLocationAccess()),
            new Pair("order", "date_added_desc_id_desc")
        );
    }

    /**
     * Builds the map for the cursor's current row, which must come from a query using projection.
     * The stamp covers id, size, modified, taken, added, name and mime in that fixed order, but
     * not width or height. A change to any listed column gives a new version, and reordering the
     * list changes every version.
     */
    public static Map PhotoMap(Cursor row) throws IOException, NoSuchAlgorithmException {
        // The version is a SHA-256 over the row's identifying and change-relevant columns.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String stamp = new JSONArray(
            CollectionsKt.listOf(
                row.getLong(0),
                row.getLong(2),
                row.getLong(4),
                row.getLong(3),
                row.getLong(8),
                row.getString(1),
                row.getString(5)
            )
        ).toString();
        // The stamp's UTF-8 bytes are hashed, and below the digest is joined into one string with
        // no separators by ElementFormatter.
        byte[] hash = digest.digest(stamp.getBytes(StandardCharsets.UTF_8));
        return MapsKt.mapOf(
            new Pair("id", row.getLong(0)),
            new Pair("name", row.getString(1)),
            new Pair("size", row.getLong(2)),
            new Pair("taken", row.getLong(3)),
            new Pair("modified", row.getLong(4)),
            new Pair("mime", row.getString(5)),
            new Pair("width", row.getLong(6)),
            new Pair("height", row.getLong(7)),
            new Pair("added", row.getLong(8)),
            new Pair("version", ArraysKt.joinToString(hash, "", "", "", -1, "", new ElementFormatter(2)))
        );
    }

    /**
     * Looks up one image by id with no permission check of its own. A null cursor raises
     * PHOTO_MISSING, and an id with no row raises "Check failed.".
     */
    public final Map queryPhoto(long identifier) throws IOException, NoSuchAlgorithmException {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, identifier);
        try (Cursor rows = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (rows == null) throw new IllegalStateException("PHOTO_MISSING");
            if (!rows.moveToFirst()) throw new IllegalStateException("Check failed.");
            return PhotoMap(rows);
        }
    }

    /**
     * Copies one image's original bytes into the staging directory only if the caller's expected
     * metadata still matches. Returns the file path, its random token, the byte count and a
     * SHA-256 of exactly the copied bytes. The id must be positive and the size within 1..26214400
     * bytes (25 MiB); expectedVersion may be null to skip the hash comparison.
     */
    public final Map stagePhoto(long identifier, long expectedModified, long expectedSize, String expectedVersion)
        throws IOException, NoSuchAlgorithmException {
        requireReadPermission();
        // Original bytes are requested below, so media-location access is required up front.
        if (!hasLocationAccess()) throw new IllegalStateException("Check failed.");
        if (identifier <= 0 || expectedSize < 1 || expectedSize > 26214400L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // This snapshot is compared whole against a fresh query after the copy.
        Map expected = queryPhoto(identifier);
        if (
            !Intrinsics.areEqual(expected.get("modified"), expectedModified) ||
            !Intrinsics.areEqual(expected.get("size"), expectedSize)
        ) {
            throw new IllegalStateException("Check failed.");
        }
        if (expectedVersion != null && !Intrinsics.areEqual(expected.get("version"), expectedVersion)) {
            throw new IllegalStateException("Check failed.");
        }
        Uri requested = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, identifier);
        // On API 29+, setRequireOriginal asks for the unredacted file, keeping location metadata
        // that the default stream may strip.
        Uri uri = Build.VERSION.SDK_INT >= 29 ? MediaStore.setRequireOriginal(requested) : requested;
        Intrinsics.checkNotNull(uri);
        // A random UUID name avoids clashes between stagings and is returned as the token.
        String token = UUID.randomUUID().toString() + ".data";
        File file = new File(stagingDir(), token);
        long written = 0;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalStateException("Check failed.");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int count = input.read(buffer);
                        if (count < 0) break;
                        written += count;
                        // Checked before writing, so the file never holds more than expectedSize
                        // bytes. For example, with expected 100000 and full 65536-byte reads, the
                        // second chunk brings the count to 131072 and fails before being written.
                        if (written > expectedSize) throw new IllegalStateException("Check failed.");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                    // Forces the copied bytes to storage before the path is handed out.
                    output.getFD().sync();
                }
            }
            // Permissions and metadata are re-checked after the copy: a short file, or any change
            // to the row (including its version hash) during copying, rejects the result.
            requireReadPermission();
            if (!hasLocationAccess()) throw new IllegalStateException("Check failed.");
            if (written != expectedSize || !queryPhoto(identifier).equals(expected)) {
                throw new IllegalStateException("Check failed.");
            }
            return MapsKt.mapOf(
                new Pair("path", file.getAbsolutePath()),
                new Pair("token", token),
                new Pair("size", written),
                new Pair("sha256", ArraysKt.joinToString(digest.digest(), "", "", "", -1, "", new ElementFormatter(3)))
            );
        } catch (Exception error) {
            // Any failure, including the checks above, removes the partial or rejected file before
            // rethrowing.
            file.delete();
            throw error;
        }
    }

    /**
     * Creates the cache subdirectory if needed. It rejects the directory when its canonical path
     * differs from the canonical cache directory plus "photo-staging", as happens if that entry
     * resolves through a link elsewhere.
     */
    public final File stagingDir() throws IOException {
        File dir = new File(activity.getCacheDir(), "photo-staging");
        dir.mkdirs();
        if (!Intrinsics.areEqual(
            dir.getCanonicalPath(),
            new File(activity.getCacheDir().getCanonicalFile(), "photo-staging").getPath()
        )) {
            throw new IllegalStateException("Check failed.");
        }
        return dir;
    }

    /**
     * Filters images by an explicit query map and returns at most "limit" matches, plus the query
     * itself. Any key outside the allowed set fails. "limit" must be a number in 1..5000, and
     * intValue truncates non-integers, so 2.9 becomes 2. For every other key, a value of the wrong
     * type counts as absent.
     */
    public final Map queryPhotos(Map explicitQuery) throws IOException, NoSuchAlgorithmException {
        requireReadPermission();
        Set keys = SetsKt.setOf(new String[]{
            "kind",
            "name_contains",
            "date_field",
            "after_ns",
            "before_ns",
            "order_by",
            "descending",
            "limit",
            "recursive",
            "max_depth"
        });
        for (Object key : explicitQuery.keySet()) {
            if (!keys.contains((String) key)) throw new IllegalArgumentException("Failed requirement.");
        }
        Object rawLimit = explicitQuery.get("limit");
        Number totalLimit = rawLimit instanceof Number ? (Number) rawLimit : null;
        if (totalLimit == null) throw new IllegalStateException("QUERY_LIMIT_REQUIRED");
        int limit = totalLimit.intValue();
        if (limit < 1 || limit > 5000) throw new IllegalArgumentException("Failed requirement.");
        Object rawKind = explicitQuery.get("kind");
        String requestedKind = rawKind instanceof String ? (String) rawKind : null;
        String kind = requestedKind == null ? "any" : requestedKind;
        // Only "any" and "image" run a query below; the other accepted kinds return an empty item
        // list.
        if (!CollectionsKt.listOf("any", "image", "video", "audio", "document").contains(kind)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // Each date field maps to its column and the nanoseconds per stored unit.
        Map columns = MapsKt.mapOf(
            new Pair("added_ns", new Pair(MediaStore.Images.Media.DATE_ADDED, 1000000000L)),
            new Pair("modified_ns", new Pair(MediaStore.Images.Media.DATE_MODIFIED, 1000000000L)),
            new Pair("taken_ns", new Pair(MediaStore.Images.Media.DATE_TAKEN, 1000000L))
        );
        Object rawDate = explicitQuery.get("date_field");
        String requestedDate = rawDate instanceof String ? (String) rawDate : null;
        // An absent date_field means modified_ns; unknown names raise UNSUPPORTED_DATE.
        Pair dateColumn = (Pair) columns.get(requestedDate == null ? "modified_ns" : requestedDate);
        if (dateColumn == null) throw new IllegalStateException("UNSUPPORTED_DATE");

        Object rawOrder = explicitQuery.get("order_by");
        String requestedOrder = rawOrder instanceof String ? (String) rawOrder : null;
        String orderName = requestedOrder == null ? "modified_ns" : requestedOrder;
        // order_by accepts the three date field names plus "name" and "size", and defaults to
        // modified_ns.
        Pair orderValue = (Pair) columns.get(orderName);
        String orderColumn;
        if (orderValue != null && orderValue.getFirst() != null) {
            orderColumn = (String) orderValue.getFirst();
        } else if (orderName.equals("name")) {
            orderColumn = MediaStore.Images.Media.DISPLAY_NAME;
        } else if (orderName.equals("size")) {
            orderColumn = MediaStore.Images.Media.SIZE;
        } else {
            throw new IllegalStateException("UNSUPPORTED_ORDER");
        }

        Object rawDescending = explicitQuery.get("descending");
        Boolean descendingValue = rawDescending instanceof Boolean ? (Boolean) rawDescending : null;
        boolean descending = descendingValue == null ? true : descendingValue.booleanValue();
        Object rawName = explicitQuery.get("name_contains");
        String nameContains = rawName instanceof String ? (String) rawName : null;
        String filter = nameContains == null ? "" : nameContains;
        // The name filter is applied in Java after rows are read, ignoring case; an empty filter
        // matches every name.
        if (filter.length() > 200) throw new IllegalArgumentException("Failed requirement.");

        List clauses = new ArrayList();
        List arguments = new ArrayList();
        Object rawAfter = explicitQuery.get("after_ns");
        Number afterN = rawAfter instanceof Number ? (Number) rawAfter : null;
        Long after = afterN == null ? null : afterN.longValue();
        Object rawBefore = explicitQuery.get("before_ns");
        Number beforeN = rawBefore instanceof Number ? (Number) rawBefore : null;
        Long before = beforeN == null ? null : beforeN.longValue();
        Object dateName = dateColumn.getFirst();
        Object divisor = dateColumn.getSecond();
        // Bounds arrive in nanoseconds and are converted to the column's unit. On a seconds
        // column, after_ns 1500000000 becomes >= 2, so nothing earlier than the bound slips in,
        // while before_ns 2999999999 truncates to <= 2.
        if (after != null) {
            if (after < 0L) throw new IllegalArgumentException("Failed requirement.");
            clauses.add(dateName + " >= ?");
            // Round the lower bound up to the column's unit.
            arguments.add(String.valueOf((after / ((Number) divisor).longValue()) +
                (after % ((Number) divisor).longValue() == 0L ? 0 : 1)));
        }
        if (before != null) {
            if (before < 0L) throw new IllegalArgumentException("Failed requirement.");
            clauses.add(dateName + " <= ?");
            arguments.add(String.valueOf(before / ((Number) divisor).longValue()));
        }
        // Compared on the nanosecond values, so equal bounds pass. Rounding can still leave an
        // empty range: 1500000000 for both gives >= 2 and <= 1.
        if (after != null && before != null && after > before) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        List items = new ArrayList();
        // _ID is added as a second sort key in the same direction, so rows with equal sort values
        // come back in a fixed order.
        if (kind.equals("any") || kind.equals("image")) {
            Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                clauses.isEmpty() ? null : String.join(" AND ", clauses),
                arguments.isEmpty() ? null : (String[]) arguments.toArray(new String[0]),
                orderColumn + (descending ? " DESC" : " ASC") + ", " +
                    MediaStore.Images.Media._ID + " " + (descending ? "DESC" : "ASC")
            );
            if (rows != null) {
                try {
                    // The limit counts matches, not scanned rows, so a narrow name filter can read
                    // through the whole table.
                    while (items.size() < limit && rows.moveToNext()) {
                        Map item = PhotoMap(rows);
                        Object itemName = item.get("name");
                        String name = itemName instanceof String ? (String) itemName : null;
                        if (name == null) {
                            name = "";
                        }
                        if (StringsKt.contains(name, filter, true)) {
                            items.add(item);
                        }
                    }
                } finally {
                    rows.close();
                }
            }
        }
        requireReadPermission();
        // The caller's query map is returned as the same object.
        return MapsKt.mapOf(
            new Pair("items", items),
            new Pair("access", mediaAccess()),
            new Pair("originals", hasLocationAccess()),
            new Pair("query", explicitQuery)
        );
    }
}
