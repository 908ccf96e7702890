/*
 * Drives voice recording for the main activity in one of two modes. By default a MediaRecorder
 * writes an AAC .m4a file; when pcmMode is set, a PcmRecorder writes WAV. start tears down any
 * earlier recording before beginning, stop finishes the active recorder and keeps its output so
 * status can report it as ready, and cancel discards everything. While recording, both modes keep
 * the screen on under the "voice" key, and all output goes to the cache's voice-recordings
 * directory.
 */
package app.bridge;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import dev.ralvira.masterskaya_network.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class VoiceRecorder {
    public final MainActivity activity;
    public MediaRecorder recorder;
    public File outputFile;
    public long startTime;
    /**
     * Length of the last MediaRecorder session, set by stop; status reports it once the recorder
     * is gone.
     */
    public long elapsedSeconds;
    public String stopReason;
    public boolean pcmMode;
    /**
     * Passed to each new PcmRecorder as its maximum duration in seconds.
     */
    public int maxSeconds = 60;
    public PcmRecorder pcmRecorder;
    /**
     * A caller waiting on the recording. cancel fails it with VOICE_CANCELLED and clears it, so
     * cancel answers it at most once.
     */
    public r0.ResultCallback pendingCallback;

    public VoiceRecorder(MainActivity activity, B.ActivityHost owner) {
        this.activity = activity;
        File root = new File(activity.getCacheDir(), "voice-recordings");
        File[] candidates = root.listFiles();
        if (candidates != null) {
            ArrayList<File> staleFiles = new ArrayList<>();
            for (File file : candidates) {
                // Files last modified more than an hour (3600000 ms) ago are collected first and
                // deleted afterwards. A missing directory makes listFiles return null, and then
                // nothing is removed.
                if (file.lastModified() < System.currentTimeMillis() - 3600000) {
                    staleFiles.add(file);
                }
            }
            for (File staleFile : staleFiles) {
                staleFile.delete();
            }
        }
        owner.addListener(new ChannelDispatcher(5, this));
    }

    public final void start(r0.ResultCallback callback) {
        try {
            // Recording is refused unless AccessController reports the activity as resumed and the
            // activity is neither finishing nor destroyed.
            if (!AccessController.resumed || this.activity.isFinishing() || this.activity.isDestroyed()) {
                throw new IllegalStateException("Запись отменена: вернитесь в пульт и нажмите микрофон");
            }
            // The previous file, any running MediaRecorder and any running PCM capture are
            // discarded first, so a new start never leaves an old file, recorder or capture thread
            // behind.
            MediaRecorder previous = this.recorder;
            this.recorder = null;
            if (previous != null) {
                try {
                    // MediaRecorder.stop throws when nothing valid was recorded, so its failure is
                    // ignored and release still runs.
                    previous.stop();
                } catch (Exception unused) {
                }
                previous.release();
            }
            File file = this.outputFile;
            if (file != null) {
                file.delete();
            }
            PcmRecorder pcmRecorder = this.pcmRecorder;
            if (pcmRecorder != null) {
                // This can throw when the old capture thread will not end; the catch below then
                // cancels and reports the failure.
                pcmRecorder.stop();
            }
            this.pcmRecorder = null;
            this.stopReason = null;
            this.elapsedSeconds = 0L;
            if (this.pcmMode) {
                PcmRecorder newPcmRecorder = new PcmRecorder(new File(this.activity.getCacheDir(), "voice-recordings"), this.maxSeconds);
                this.pcmRecorder = newPcmRecorder;
                // pcmRecorder already points at the new recorder, so if start throws, the cancel
                // in the catch stops and clears it.
                newPcmRecorder.start();
                ScreenWakeLock.setKeepScreenOn(this.activity, "voice", true);
                callback.success(newPcmRecorder.status());
                return;
            }
            File outputDir = new File(this.activity.getCacheDir(), "voice-recordings");
            outputDir.mkdirs();
            this.outputFile = new File(outputDir, UUID.randomUUID() + ".m4a");
            MediaRecorder recorder = new MediaRecorder();
            this.recorder = recorder;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 44.1 kHz mono AAC at 64 kbit/s. Sessions are capped at 600000 ms (10 minutes) and
            // 10485760 bytes (10 MiB), and reaching either limit is reported to the info listener.
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setMaxDuration(600000);
            recorder.setMaxFileSize(10485760L);
            File output = this.outputFile;
            recorder.setOutputFile(output.getPath());
            recorder.setOnInfoListener(new RecorderInfoListener(this));
            recorder.setOnErrorListener(new RecorderErrorListener(this));
            // prepare must come after all the setters above and before start, as MediaRecorder's
            // state machine requires.
            recorder.prepare();
            recorder.start();
            // Taken right after start, so the seconds in status and stop measure recording time
            // only.
            this.startTime = SystemClock.elapsedRealtime();
            ScreenWakeLock.setKeepScreenOn(this.activity, "voice", true);
            callback.success(status());
        } catch (Exception e) {
            // Any failure is cleaned up through cancel, which also fails a pending callback,
            // before the error is reported as VOICE_RECORDING.
            cancel();
            String message = e.getMessage();
            callback.error("VOICE_RECORDING", message == null ? "Не удалось включить микрофон" : message, null);
        }
    }

    public final void cancel() {
        r0.ResultCallback pendingCallback = this.pendingCallback;
        this.pendingCallback = null;
        if (pendingCallback != null) {
            // Answered before anything is torn down, so the waiting caller learns of the cancel
            // even if a later step throws.
            pendingCallback.error("VOICE_CANCELLED", "Запись отменена", null);
        }
        PcmRecorder recorder = this.pcmRecorder;
        if (recorder != null) {
            // PcmRecorder.stop also deletes its WAV and every snapshot.
            recorder.stop();
        }
        this.pcmRecorder = null;
        try {
            MediaRecorder mediaRecorder = this.recorder;
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception unused) {
        }
        MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        this.recorder = null;
        File file = this.outputFile;
        if (file != null) {
            file.delete();
        }
        this.outputFile = null;
        this.elapsedSeconds = 0L;
        this.stopReason = null;
        // Clears keep-screen-on even when neither recorder was running.
        ScreenWakeLock.setKeepScreenOn(this.activity, "voice", false);
    }

    public final Map status() {
        PcmRecorder pcmRecorder = this.pcmRecorder;
        if (pcmRecorder != null) {
            return pcmRecorder.status();
        }
        MediaRecorder recorder = this.recorder;
        boolean recording = recorder != null;
        int level = 0;
        if (recorder != null) {
            try {
                // getMaxAmplitude returns the peak since its previous call, so each status poll
                // reports the loudest sample since the last poll. A failure leaves level at 0.
                level = recorder.getMaxAmplitude();
            } catch (Exception unused) {
            }
        }
        File recordedFile = this.outputFile;
        // A file counts as ready only once the recorder is gone and the file exists with at least
        // one byte.
        boolean ready = !recording && recordedFile != null && recordedFile.isFile() && recordedFile.length() > 0L;
        long seconds;
        if (recording) {
            // Example: 12500 ms since start gives 12 seconds by integer division.
            seconds = (SystemClock.elapsedRealtime() - this.startTime) / 1000;
        } else {
            seconds = this.elapsedSeconds;
        }
        File file = this.outputFile;
        return MapsKt.mapOf(new Pair[]{
                new Pair("recording", Boolean.valueOf(recording)),
                new Pair("ready", Boolean.valueOf(ready)),
                new Pair("seconds", Long.valueOf(seconds)),
                new Pair("level", Integer.valueOf(level)),
                new Pair("path", file != null ? file.getPath() : null),
                new Pair("reason", this.stopReason)
        });
    }

    public final void stop(String reason, boolean salvageAllowed) {
        try {
            PcmRecorder currentRecorder = this.pcmRecorder;
            if (currentRecorder != null) {
                // Unlike PcmRecorder.stop, this path ends capture without deleting the WAV and
                // keeps pcmRecorder set, so status then reports the recording as ready.
                currentRecorder.recording = false;
                try {
                    AudioRecord audioRecord = currentRecorder.audioRecord;
                    if (audioRecord != null) {
                        audioRecord.stop();
                    }
                } catch (Exception unused) {
                }
                Thread thread = currentRecorder.captureThread;
                if (thread != null) {
                    // Waits up to 2.5 s. If the thread is still alive, an exception is thrown and
                    // the screen stays on.
                    thread.join(2500L);
                }
                Thread captureThread = currentRecorder.captureThread;
                if (captureThread != null && captureThread.isAlive()) {
                    throw new IllegalStateException("Запись ещё завершается");
                }
                // A capture that failed or produced no bytes becomes an error rather than an empty
                // result.
                if (currentRecorder.errorMessage != null || currentRecorder.capturedBytes == 0) {
                    String error = currentRecorder.errorMessage;
                    throw new IllegalStateException(error == null ? "Запись пуста" : error);
                }
                ScreenWakeLock.setKeepScreenOn(this.activity, "voice", false);
                return;
            }
            MediaRecorder recorder = this.recorder;
            if (recorder != null) {
                // Computed before the recorder is cleared. Nulling recorder first makes status
                // report recording as false from here on.
                this.elapsedSeconds = (SystemClock.elapsedRealtime() - this.startTime) / 1000;
                this.recorder = null;
                ScreenWakeLock.setKeepScreenOn(this.activity, "voice", false);
                try {
                    recorder.stop();
                    // stopReason is set only when the output is usable; status passes it on as
                    // "reason".
                    this.stopReason = reason;
                } catch (Exception e) {
                    File file = this.outputFile;
                    // A partly written file is kept when salvage is allowed.
                    if (salvageAllowed && file != null && file.isFile() && file.length() > 0L) {
                        this.stopReason = reason;
                    } else {
                        if (file != null) {
                            file.delete();
                        }
                        this.outputFile = null;
                        // Without salvage, or with a missing or empty file, the output is deleted
                        // and the failure is wrapped. The finally block still releases the
                        // recorder.
                        throw new IllegalStateException("Запись слишком короткая или микрофон недоступен", e);
                    }
                } finally {
                    recorder.release();
                }
            }
        } catch (Throwable th) {
            // Rethrows an InterruptedException from join and the IllegalStateExceptions above
            // unchanged.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as from Thread.join) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
