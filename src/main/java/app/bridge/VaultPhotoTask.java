/*
 * Runs storage and image work off the UI thread and posts exactly one reply back through
 * runOnUiThread. Mode 0 reads or writes a named entry in the encrypted store. Other modes serve
 * "pendingLink", which hands out a stored link once and then blanks it, or "decodePhoto", which
 * decodes a QR code from an app-private image under size, bounds and content checks. Success and
 * error replies use different runnable modes for each branch, and any exception collapses into the
 * branch's single error reply.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import E.CallPayload;
import app.device.FenlaNix;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import dev.ralvira.masterskaya_network.MainActivity;
import r0.ResultCallback;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class VaultPhotoTask implements Runnable {

    public final int mode;
    public final CallPayload call;
    public final FenlaNix store;
    public final MainActivity activity;
    public final ResultCallback callback;

    public VaultPhotoTask(CallPayload call, FenlaNix store, MainActivity activity, ResultCallback callback, int mode) {
        this.mode = mode;
        this.call = call;
        this.store = store;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // value stays null unless a read or decode sets it, so a write or an absent pending link
        // replies with null.
        String value = null;
        ResultCallback callback = this.callback;
        MainActivity activity = this.activity;
        FenlaNix store = this.store;
        CallPayload call = this.call;
        switch (mode) {
            case 0:
                    String key;
                    try {
                        // The key is required for both read and write; its absence ends in the
                        // generic error reply, like every other failure.
                        key = (String) call.argument("key");
                        if (key == null) {
                            throw new IllegalArgumentException("missing_key");
                        }
                        String vaultValue = (String) call.first;
                        if (Intrinsics.areEqual(vaultValue, "read")) {
                            value = store.decrypt(key);
                        } else if (Intrinsics.areEqual(vaultValue, "write")) {
                            String new_value = (String) call.argument("value");
                            if (new_value == null) {
                                throw new IllegalArgumentException("missing_value");
                            }
                            store.encryptAndSave(key, new_value);
                        } else {
                            throw new IllegalArgumentException("unknown_vault_operation");
                        }
                        // A read replies with the decrypted value, while a write replies with null
                        // once the value has been saved.
                        activity.runOnUiThread(new StringReplyRunnable(callback, value, 0));
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorReplyRunnable(callback, 1));
                    }
                break;
            default: {
                    try {
                        String pairLinkAction = (String) call.first;
                        if (!Intrinsics.areEqual(pairLinkAction, "pendingLink")) {
                            // Any method name other than these two throws and gets the error
                            // reply.
                            if (!Intrinsics.areEqual(pairLinkAction, "decodePhoto")) {
                                throw new IllegalArgumentException();
                            }
                            String vaultPath = (String) call.argument("path");
                            if (vaultPath == null) {
                                throw new IllegalArgumentException();
                            }
                            // Canonicalising resolves ".." segments and symbolic links before the
                            // prefix check, so "files/../x" cannot pass as a path inside files.
                            File file = new File(vaultPath).getCanonicalFile();
                            String canonicalPath = file.getPath();
                            Intrinsics.checkNotNullExpressionValue(canonicalPath, "getPath(...)");
                            // только файлы из собственных каталогов приложения
                            if (!canonicalPath.startsWith(activity.getFilesDir().getCanonicalPath() + File.separator)) {
                                String canonicalPath2 = file.getPath();
                                Intrinsics.checkNotNullExpressionValue(canonicalPath2, "getPath(...)");
                                if (!canonicalPath2.startsWith(activity.getCacheDir().getCanonicalPath() + File.separator)) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                            }
                            long jLength = file.length();
                            boolean hasBounds = false;
                            boolean sizeInRange = false;
                            // Allowed sizes run from 1 byte to 16777216 bytes (16 MiB) inclusive.
                            // File.length() returns 0 for a missing file, so a missing file fails
                            // here as well.
                            if (1L <= jLength && jLength < 16777217) {
                                sizeInRange = true;
                            }
                            if (!sizeInRange) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode reads only the image dimensions, without allocating
                            // pixels; a non-image leaves them at zero or below and is rejected.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getPath(), options);
                            if (options.outWidth > 0 && options.outHeight > 0) {
                                hasBounds = true;
                            }
                            if (!hasBounds) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int sampleSize = 1;
                            // The sample size doubles until both scaled sides are at most 2048.
                            // For example, 5000×3000 tries 1 (5000), then 2 (2500), then 4
                            // (1250×750), and settles on 4.
                            while (options.outWidth / sampleSize > 2048 || options.outHeight / sampleSize > 2048) {
                                sampleSize *= 2;
                            }
                            String path = file.getPath();
                            BitmapFactory.Options options2 = new BitmapFactory.Options();
                            options2.inSampleSize = sampleSize;
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options2);
                            if (bitmap == null) {
                                throw new IllegalArgumentException();
                            }
                            // One int per pixel, read with a row stride equal to the bitmap width.
                            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                            RGBLuminanceSource pixelSource = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
                            // The luminance source has already taken the pixel data, so the bitmap
                            // can be recycled before binarizing.
                            bitmap.recycle();
                            HybridBinarizer binarizer = new HybridBinarizer(pixelSource);
                            // When no QR code is found, decode throws, and that ends in the error
                            // reply.
                            String pairLink = new QRCodeReader().decode(new BinaryBitmap(binarizer), null).getText();
                            value = pairLink;
                            Uri uri = Uri.parse(pairLink);
                            // The decoded text must be at most 8192 characters, with the app's
                            // custom scheme and the host "pair", before it is returned.
                            if (value.length() > 8192 || !Intrinsics.areEqual(uri.getScheme(), "taksofon") || !Intrinsics.areEqual(uri.getHost(), "pair")) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        } else {
                            String it = store.decrypt(activity.stateFileName);
                            // An empty stored string counts as no pending link, so the reply stays
                            // null.
                            if (it != null && it.length() > 0) {
                                value = it;
                            }
                            if (value != null) {
                                // Once a link is found, its entry is overwritten with an empty
                                // string, so each link is returned at most once.
                                store.encryptAndSave(this.activity.stateFileName, "");
                            }
                        }
                        activity.runOnUiThread(new StringReplyRunnable(callback, value, 1));
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorReplyRunnable(callback, 2));
                    }
                break;
                }
        }
    }
}
