/*
 * Prepares a camera capture. It prunes stale files from a "camera" cache folder, creates a
 * temporary JPEG there, exposes it through FileProvider and starts the image-capture intent with
 * request code 7203. The file and its content URI stay in fields until clearPendingCapture revokes
 * the grant and deletes the file. The constructor registers the helper with the host through a
 * ChannelDispatcher tagged 4. FileTransferTask reads maxFileBytes as its copy limit.
 */
package app.bridge;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import B.ActivityHost;
import kotlin.jvm.internal.Intrinsics;
import r0.ResultCallback;

import dev.ralvira.masterskaya_network.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraCaptureHelper {
    public ResultCallback callback;
    public File cacheDir;
    public File photoFile;
    public Uri photoUri;
    public final MainActivity activity;
    public final ExecutorService executor;
    public final long maxFileBytes;

    public CameraCaptureHelper(MainActivity mainActivity, ActivityHost activityHost) {
        Intrinsics.checkNotNullParameter(mainActivity, "activity");
        this.activity = mainActivity;
        this.executor = Executors.newSingleThreadExecutor();
        // 26214400 is 25 × 1024 × 1024 bytes, which matches the 25 MiB message FileTransferTask
        // throws.
        this.maxFileBytes = 26214400;
        activityHost.addListener(new ChannelDispatcher(4, this));
    }

    /**
     * Both fields are nulled at the end, so a second call finds nothing and does nothing.
     */
    public static void clearPendingCapture(CameraCaptureHelper cameraCaptureHelper) {
        if (cameraCaptureHelper.photoUri != null) {
            // Mode 3 is the read (1) plus write (2) grant, the same flags that launchCamera adds
            // to the intent.
            cameraCaptureHelper.activity.revokeUriPermission(cameraCaptureHelper.photoUri, 3);
        }
        File file = cameraCaptureHelper.photoFile;
        if (file != null) {
            file.delete();
        }
        cameraCaptureHelper.photoFile = null;
        cameraCaptureHelper.photoUri = null;
    }

    public final void launchCamera() throws IOException {
        MainActivity mainActivity = this.activity;
        File file = new File(mainActivity.getCacheDir(), "camera");
        file.mkdirs();
        File[] listFiles = file.listFiles();
        // listFiles returns null if the folder could not be read. Files older than one hour
        // (3600000 ms) are collected first and then deleted; for example, a file last modified 90
        // minutes ago is removed.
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
        this.photoFile = File.createTempFile("photo-", ".jpg", file);
        // The authority is the package name plus ".updates". getUriForFile throws
        // IllegalArgumentException if this folder is not covered by that provider's paths.
        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".updates", this.photoFile);
        this.photoUri = uri;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the image-capture extra that makes the camera app write the full image into
        // this URI.
        intent.putExtra("output", uri);
        // Placing the URI in ClipData lets the grant flags apply to it in the app that receives
        // the intent.
        intent.setClipData(ClipData.newRawUri("Фото", uri));
        intent.addFlags(3);
        // The activity receives the result under request code 7203.
        mainActivity.startActivityForResult(intent, 7203);
    }
}
