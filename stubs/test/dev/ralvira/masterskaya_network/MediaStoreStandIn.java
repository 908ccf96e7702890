/*
 * Stand-in for the device's media store (Android's MediaProvider, authority "media"), which the
 * Robolectric host lacks. It keeps content://media/external/images/media rows in memory and serves
 * them as the media store does: query (projection; a selection of "column op ?" terms joined by
 * AND, with its args; a sort order of "column [ASC|DESC]" terms; one row by .../media/<id>),
 * insert, update; it opens a row's file (its _data path), read-only for the original that
 * MediaStore.setRequireOriginal asks for (which needs ACCESS_MEDIA_LOCATION), or for writing, as
 * for a document the app was handed. (No SQLite: Robolectric's native SQLite has no Linux Arm build.)
 */
package dev.ralvira.masterskaya_network;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
  private static final String[] COLUMNS = {"_id", "_display_name", "_size", "datetaken", "date_modified",
      "mime_type", "width", "height", "date_added", "_data"};
  private static final Pattern TERM = Pattern.compile("(\\w+) (>=|<=|>|<|=) \\?");
  private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
  private final TreeMap<Long, ContentValues> rows = new TreeMap<>();

  /** Registers the media store for this run, as the device has it. */
  public static MediaStoreStandIn register() {
    return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    matcher.addURI(MediaStore.AUTHORITY, "external/images/media", 1);
    matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", 2);
    return true;
  }

  /** Values compare as numbers when both are, else as text; null first, as SQLite orders them. */
  private static int compare(Object a, Object b) {
    if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
    try {
      return Long.compare(Long.parseLong(a.toString()), Long.parseLong(b.toString()));
    } catch (NumberFormatException text) {
      return a.toString().compareTo(b.toString());
    }
  }

  private static boolean holds(int order, String op) {
    switch (op) {
      case ">": return order > 0;
      case ">=": return order >= 0;
      case "<": return order < 0;
      case "<=": return order <= 0;
      default: return order == 0;
    }
  }

  private synchronized List<ContentValues> select(Uri uri, String selection, String[] args) {
    int match = matcher.match(uri);
    if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
    List<ContentValues> found = new ArrayList<>();
    for (ContentValues row : rows.values()) {
      if (match == 2 && row.getAsLong("_id") != ContentUris.parseId(uri)) continue;
      boolean keep = true;
      if (selection != null) {
        int arg = 0;
        for (String term : selection.split(" AND ")) {
          Matcher m = TERM.matcher(term.trim());
          if (!m.matches()) throw new IllegalArgumentException("Unsupported selection " + selection);
          keep &= holds(compare(row.get(m.group(1)), args[arg++]), m.group(2));
        }
      }
      if (keep) found.add(row);
    }
    return found;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    List<ContentValues> found = select(uri, selection, args);
    if (sortOrder != null) {
      Comparator<ContentValues> order = (a, b) -> 0;
      for (String term : sortOrder.split(",")) {
        String[] parts = term.trim().split(" ");
        Comparator<ContentValues> by = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
        order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
      }
      found.sort(order);
    }
    String[] columns = projection != null ? projection : COLUMNS;
    MatrixCursor cursor = new MatrixCursor(columns);
    for (ContentValues row : found) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    select(uri, null, null);
    ContentValues row = new ContentValues(values);
    long id = row.containsKey("_id") ? row.getAsLong("_id") : rows.isEmpty() ? 1 : rows.lastKey() + 1;
    row.put("_id", id);
    rows.put(id, row);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
    List<ContentValues> found = select(uri, selection, args);
    for (ContentValues row : found) row.putAll(values);
    return found.size();
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] args) {
    List<ContentValues> found = select(uri, selection, args);
    for (ContentValues row : found) rows.remove(row.getAsLong("_id"));
    return found.size();
  }

  @Override
  public String getType(Uri uri) {
    List<ContentValues> found = select(uri, null, null);
    return found.isEmpty() ? null : found.get(0).getAsString("mime_type");
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (uri.getQueryParameter("requireOriginal") != null && getContext().checkCallingOrSelfPermission(
        Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new UnsupportedOperationException("Caller must hold ACCESS_MEDIA_LOCATION permission to access original");
    }
    List<ContentValues> found = select(uri, null, null);
    if (matcher.match(uri) != 2 || found.isEmpty()) throw new FileNotFoundException("No item at " + uri);
    return ParcelFileDescriptor.open(new File(found.get(0).getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
  }
}
