/*
 * Stand-in for the device's media store (Android's MediaProvider, authority "media"), which the
 * Robolectric host lacks. It keeps content://media/external/images/media rows in an in-memory
 * SQLite table and serves them as the media store does: query (projection, selection with ? args,
 * sort order; one row by .../media/<id>), insert, update; it opens a row's file (its _data path),
 * read-only for the original that MediaStore.setRequireOriginal asks for (which needs
 * ACCESS_MEDIA_LOCATION), or for writing, as for a document the app was handed.
 */
package dev.ralvira.masterskaya_network;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
  private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
  private SQLiteDatabase db;

  /** Registers the media store for this run, as the device has it. */
  public static MediaStoreStandIn register() {
    return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    matcher.addURI(MediaStore.AUTHORITY, "external/images/media", 1);
    matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", 2);
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
        + " _size INTEGER, datetaken INTEGER, date_modified INTEGER, mime_type TEXT, width INTEGER,"
        + " height INTEGER, date_added INTEGER, _data TEXT)");
    return true;
  }

  private String where(Uri uri, String selection) {
    switch (matcher.match(uri)) {
      case 1: return selection;
      case 2: return DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
      default: throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    where(uri, null);
    return ContentUris.withAppendedId(uri, db.insertOrThrow("images", null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return db.update("images", values, where(uri, selection), args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return db.delete("images", where(uri, selection), args);
  }

  @Override
  public String getType(Uri uri) {
    try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
      return row.moveToFirst() ? row.getString(0) : null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (uri.getQueryParameter("requireOriginal") != null && getContext().checkCallingOrSelfPermission(
        Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new UnsupportedOperationException("Caller must hold ACCESS_MEDIA_LOCATION permission to access original");
    }
    try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
      if (matcher.match(uri) != 2 || !row.moveToFirst()) throw new FileNotFoundException("No item at " + uri);
      return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
    }
  }
}
