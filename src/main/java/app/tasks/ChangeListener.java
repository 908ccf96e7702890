package app.tasks;

import android.media.AudioRecord;

import app.bridge.AccessController;
import app.bridge.ActionStateException;
import app.bridge.ActivityExecutor;
import app.bridge.ErrorReplyRunnable;
import app.bridge.PcmRecorder;
import app.bridge.PhotoRepository;
import app.bridge.ProgressMapHandler;
import app.bridge.SpeechModelUtils;
import app.bridge.StringReplyRunnable;
import r0.ResultCallback;

import java.io.RandomAccessFile;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * One runnable for several owners, chosen by kind: 1 and 2 end a permission request that Android
 * left unanswered for 90 seconds (AccessController, PhotoRepository), 3 delivers a reply, 4
 * prepares the speech model, 5 reports a file transfer failure, 6 is the PCM capture loop.
 */
public final class ChangeListener implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ChangeListener(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                AccessController owner = (AccessController) target;
                // A request answered meanwhile, or replaced by a newer one, is left alone.
                if (owner.pendingResult != value) return;
                owner.pendingResult = null;
                owner.pendingExtra = null;
                owner.label = null;
                owner.initialized = false;
                ((ResultCallback) value).error("PERMISSION_TIMEOUT", "Android не ответил на запрос разрешения. Повторите", null);
                return;
            }
            case 2: {
                PhotoRepository owner = (PhotoRepository) target;
                if (owner.resultCallback != value) return;
                owner.resultCallback = null;
                owner.changeListener = null;
                ((ResultCallback) value).error("PHOTO_PERMISSION_TIMEOUT", "Android не ответил на запрос доступа к фото. Повторите", null);
                return;
            }
            case 3:
                ((ResultCallback) target).success(value);
                return;
            case 4: {
                // Runs on the speech-model executor; the answer goes back on the UI thread.
                ActivityExecutor owner = (ActivityExecutor) target;
                ResultCallback result = (ResultCallback) value;
                try {
                    String path = SpeechModelUtils.prepareModel(owner.activity, new ProgressMapHandler(1, owner));
                    owner.cache = MapsKt.mapOf(new Pair("phase", "ready"), new Pair("path", path));
                    owner.activity.runOnUiThread(new StringReplyRunnable(result, path, 2));
                } catch (ActionStateException stalled) {
                    owner.activity.runOnUiThread(new ErrorReplyRunnable(result, 4));
                } catch (Exception error) {
                    owner.activity.runOnUiThread(new ErrorReplyRunnable(result, 5));
                }
                return;
            }
            case 5:
                ((ResultCallback) target).error("FILES", ((Exception) value).getMessage(), null);
                return;
            default:
                capture((PcmRecorder) target, (AudioRecord) value);
        }
    }

    /**
     * Writes a 44-byte header, then the samples as they come, until recording turns false or
     * maxDurationSeconds of audio (32,000 bytes a second) are in. The header is then rewritten with
     * the final size.
     */
    private static void capture(PcmRecorder recorder, AudioRecord record) {
        int limit = recorder.maxDurationSeconds * 32000;
        try (RandomAccessFile output = new RandomAccessFile(recorder.wavFile, "rw")) {
            output.setLength(0);
            output.write(PcmRecorder.wavHeader(0));
            byte[] buffer = new byte[4096];
            while (recorder.recording && recorder.capturedBytes < limit) {
                int read = record.read(buffer, 0, Math.min(buffer.length, limit - recorder.capturedBytes));
                if (read < 0) throw new IllegalStateException("Микрофон перестал отдавать звук");
                // Whole 16-bit samples only.
                read -= read % 2;
                output.write(buffer, 0, read);
                int peak = 0;
                for (int i = 0; i + 1 < read; i += 2) {
                    peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
                }
                recorder.capturedBytes += read;
                recorder.level = peak;
            }
            output.seek(0);
            output.write(PcmRecorder.wavHeader(recorder.capturedBytes));
        } catch (Exception error) {
            recorder.errorMessage = error.getMessage() != null ? error.getMessage() : "Ошибка записи";
        } finally {
            recorder.recording = false;
            recorder.level = 0;
            try {
                record.stop();
                record.release();
            } catch (Exception ignored) {
            }
        }
    }
}
