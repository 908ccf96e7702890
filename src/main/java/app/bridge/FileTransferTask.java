/*
 * Moves a file between a content URI and app storage on whatever thread runs it, then posts the
 * outcome to the UI thread. Mode 7201 imports: it prunes the "file-transfers" cache folder, reads
 * and cleans the display name, copies the content to a UUID-named cache file under the helper's
 * byte limit, and replies with the path and name. Any other mode exports: it overwrites the URI
 * with the given file. On failure it deletes a partial import copy and posts the exception through
 * ChangeListener with tag 5.
 */
package app.bridge;

import android.database.Cursor;
import android.net.Uri;

import app.tasks.ChangeListener;
import app.util.AppUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import r0.ResultCallback;

import dev.ralvira.masterskaya_network.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FileTransferTask implements Runnable {
    public final int mode;
    public final CameraCaptureHelper task;
    public final Uri uri;
    public final File file;
    public final ResultCallback callback;

    public FileTransferTask(int mode, CameraCaptureHelper cameraCaptureHelper, Uri uri, File file, ResultCallback resultCallback) {
        this.mode = mode;
        this.task = cameraCaptureHelper;
        this.uri = uri;
        this.file = file;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        Uri uri = this.uri;
        CameraCaptureHelper cameraCaptureHelper = this.task;
        ResultCallback resultCallback = this.callback;
        MainActivity mainActivity = cameraCaptureHelper.activity;
        // Cache copy that is removed again if the transfer fails.
        File copiedFile = null;
        try {
            // Only 7201 takes the import branch; any other mode value exports.
            if (this.mode == 7201) {
                File transferDir = new File(mainActivity.getCacheDir(), "file-transfers");
                transferDir.mkdirs();
                File[] listFiles = transferDir.listFiles();
                // Files older than one hour (3600000 ms) are deleted, the same pruning that
                // launchCamera does for its folder.
                if (listFiles != null) {
                    ArrayList<File> staleFiles = new ArrayList<>();
                    for (File entry : listFiles) {
                        if (entry.lastModified() < System.currentTimeMillis() - 3600000) {
                            staleFiles.add(entry);
                        }
                    }
                    for (File entry : staleFiles) {
                        entry.delete();
                    }
                }
                // This fallback name is kept when the query returns null, has no row, or yields a
                // null name.
                String displayName = "file";
                Cursor query = mainActivity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                if (query != null) {
                    // On an exception the cursor goes to AppUtils.closeWithSuppressed together
                    // with the throwable, which is then rethrown. On success the cursor is closed
                    // normally. The streams below follow the same pattern.
                    try {
                        if (query.moveToFirst()) {
                            String string = query.getString(0);
                            if (string != null) {
                                displayName = string;
                            }
                        }
                    } catch (Throwable th) {
                        AppUtils.closeWithSuppressed(query, th);
                        throw th;
                    }
                    query.close();
                }
                // Replaces backslash, slash and control characters with "_". For example,
                // "a/b\n.txt" becomes "a_b_.txt".
                Pattern compile = Pattern.compile("[\\\\/\\p{Cntrl}]");
                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                String replaceAll = compile.matcher(displayName).replaceAll("_");
                Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
                // Keeps at most the first 180 characters; shorter names are unchanged.
                String safeName = StringsKt.take(replaceAll, 180);
                if (safeName.length() <= 0 || safeName.equals(".")) {
                    throw new IllegalArgumentException("Недопустимое имя файла");
                }
                // The file on disk gets a random UUID name, so the display name never becomes part
                // of the path. It is assigned before the copy starts so that the catch block can
                // delete a partial file.
                copiedFile = new File(transferDir, UUID.randomUUID().toString());
                InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
                try {
                    if (openInputStream == null) {
                        throw new IllegalArgumentException("Не удалось прочитать файл");
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(copiedFile);
                    try {
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        while (true) {
                            int read = openInputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            total += (long) read;
                            // The limit is checked before each write, so the file never holds more
                            // than maxFileBytes. If every read fills the 65536-byte buffer, 400
                            // reads reach exactly 26214400 and are still accepted; any further
                            // byte throws.
                            if (total > cameraCaptureHelper.maxFileBytes) {
                                throw new IllegalArgumentException("Максимум 25 МиБ");
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        AppUtils.closeWithSuppressed(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    AppUtils.closeWithSuppressed(openInputStream, th);
                    throw th;
                }
                openInputStream.close();
                // Runs after both streams are closed, so the length reflects everything written;
                // an empty source is rejected.
                if (copiedFile.length() <= 0) {
                    throw new IllegalArgumentException("Файл пуст");
                }
                Map map = MapsKt.mapOf(new Pair("path", copiedFile.getPath()), new Pair("name", safeName));
                // Replies with "path" and "name" through ResultReplyRunnable tag 2. The return
                // skips the export branch.
                mainActivity.runOnUiThread(new ResultReplyRunnable(resultCallback, map, 2));
                return;
            }
            File file = this.file;
            if (file == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Mode "wt" opens the URI for writing and truncates any existing content first.
            OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri, "wt");
            try {
                if (openOutputStream == null) {
                    throw new IllegalArgumentException("Не удалось сохранить файл");
                }
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    AppUtils.copyStream(fileInputStream, openOutputStream);
                } catch (Throwable th) {
                    AppUtils.closeWithSuppressed(fileInputStream, th);
                    throw th;
                }
                fileInputStream.close();
            } catch (Throwable th) {
                AppUtils.closeWithSuppressed(openOutputStream, th);
                throw th;
            }
            openOutputStream.close();
            // A finished export is reported through ErrorReplyRunnable with tag 6.
            mainActivity.runOnUiThread(new ErrorReplyRunnable(resultCallback, 6));
        } catch (Exception e) {
            // copiedFile is still null in export mode or when import failed before the cache file
            // was named.
            if (copiedFile != null) {
                copiedFile.delete();
            }
            mainActivity.runOnUiThread(new ChangeListener(5, resultCallback, e));
        }
    }
}
