/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a uniquely named WAV file inside the
 * given directory. It can also copy stretches of that file into separate snapshot WAV files. start
 * opens the AudioRecord and hands it to a capture thread. The fields recording, capturedBytes,
 * level and errorMessage are the state shared with that thread, and status and snapshot read them.
 * stop ends capture, waits for the thread and then deletes the WAV and every snapshot, so it must
 * be the last call.
 */
package app.bridge;

import android.media.AudioRecord;

import app.tasks.ChangeListener;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PcmRecorder {
    public final File directory;
    public final int maxDurationSeconds;
    public final File wavFile;
    /**
     * Snapshot files handed out so far, in an insertion-ordered synchronized set so that stop can
     * delete each of them.
     */
    public final Set snapshots;
    public Thread captureThread;
    public volatile boolean recording;
    public AudioRecord audioRecord;
    /**
     * Number of PCM data bytes in wavFile, not counting the header; at 32000 bytes per second,
     * 64000 bytes is two seconds.
     */
    public volatile int capturedBytes;
    public volatile int level;
    public String errorMessage;

    public PcmRecorder(File directory, int maxDurationSeconds) {
        this.directory = directory;
        this.maxDurationSeconds = maxDurationSeconds;
        this.snapshots = Collections.synchronizedSet(new LinkedHashSet());
        this.wavFile = new File(directory, UUID.randomUUID() + ".wav");
    }

    // 44-byte WAV header for 16 kHz, mono, 16-bit PCM data of the given size.
    public static byte[] wavHeader(int dataSize) {
        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = "RIFF".getBytes(charset);
        buffer.put(bytes);
        // The RIFF size counts everything after its own 8-byte id and size field: 36 header bytes
        // plus the data. One second of audio (32000 bytes) gives 32036.
        buffer.putInt(dataSize + 36);
        byte[] bytes2 = "WAVEfmt ".getBytes(charset);
        buffer.put(bytes2);
        // Format chunk length 16, then format tag 1 for PCM and a channel count of 1.
        buffer.putInt(16);
        buffer.putShort((short) 1);
        buffer.putShort((short) 1);
        buffer.putInt(16000);
        // Byte rate is 16000 samples × 1 channel × 2 bytes = 32000. The block align that follows
        // is 2 bytes per frame.
        buffer.putInt(32000);
        buffer.putShort((short) 2);
        buffer.putShort((short) 16);
        byte[] bytes3 = "data".getBytes(charset);
        buffer.put(bytes3);
        buffer.putInt(dataSize);
        return buffer.array();
    }

    public final void stop() {
        try {
            // The flag is cleared before the recorder is stopped. Failures of AudioRecord.stop are
            // ignored so the wait below still happens.
            this.recording = false;
            try {
                AudioRecord audioRecord = this.audioRecord;
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (Exception unused) {
            }
            Thread thread = this.captureThread;
            if (thread != null) {
                // Waits at most 2.5 s. Together with the 0.5 s wait below, stop gives up after
                // about 3 s and throws, leaving the WAV and snapshots on disk.
                thread.join(2500L);
            }
            Thread thread2 = this.captureThread;
            if (thread2 != null && thread2.isAlive()) {
                // The capture thread is still blocked: release the recorder to let it finish.
                try {
                    AudioRecord audioRecord2 = this.audioRecord;
                    if (audioRecord2 != null) {
                        audioRecord2.release();
                    }
                } catch (Exception unused2) {
                }
                Thread thread3 = this.captureThread;
                if (thread3 != null) {
                    thread3.join(500L);
                }
            }
            Thread thread4 = this.captureThread;
            if (thread4 != null && thread4.isAlive()) {
                throw new IllegalStateException("Не удалось подтвердить остановку микрофона. Повторите отмену");
            }
            // Iterating a synchronized set requires holding its own monitor; otherwise a snapshot
            // added concurrently could be missed or raise ConcurrentModificationException.
            Set set = this.snapshots;
            synchronized (set) {
                Set set2 = this.snapshots;
                Iterator it = set2.iterator();
                while (it.hasNext()) {
                    ((File) it.next()).delete();
                }
                this.snapshots.clear();
            }
            this.wavFile.delete();
            this.level = 0;
        } catch (Throwable th) {
            // Any failure, including an InterruptedException from join, is rethrown unchanged.
            throw sneakyThrow(th);
        }
    }

    public final Map snapshot(int startBytes, int minBytes, int maxBytes) throws IOException {
        // Offsets must be even to fall on 16-bit sample boundaries. maxBytes must lie in
        // 3200..640000, which is 0.1 s to 20 s at 32000 bytes per second. minBytes must lie in
        // 0..maxBytes.
        if (startBytes < 0 || startBytes % 2 != 0 || minBytes < 0 || minBytes >= 640001 || maxBytes < 3200 || maxBytes >= 640001 || minBytes > maxBytes) {
            throw new IllegalArgumentException("Неверные границы фрагмента");
        }
        // Example: with 100000 bytes captured, startBytes 96000 and maxBytes 64000 give endBytes
        // 100000 and a length of 4000. Had only 98000 bytes been captured, the length of 2000
        // would fall below the 3200 floor and an empty map would be returned.
        int endBytes = Math.min(this.capturedBytes, startBytes + maxBytes);
        int length = endBytes - startBytes;
        if (length < Math.max(minBytes, 3200) || !this.wavFile.isFile()) {
            return MapsKt.emptyMap();
        }
        File snapshotFile = new File(this.directory, UUID.randomUUID() + ".snapshot.wav");
        try {
            RandomAccessFile source = new RandomAccessFile(this.wavFile, "r");
            try {
                // Skips the 44-byte header, so startBytes counts PCM data only.
                source.seek(44L + startBytes);
                RandomAccessFile target = new RandomAccessFile(snapshotFile, "rw");
                try {
                    target.write(wavHeader(length));
                    byte[] buffer = new byte[65536];
                    int remaining = length;
                    while (remaining > 0) {
                        // Copies in 64 KiB chunks. A read returning nothing before length bytes
                        // are copied means the data is not yet in the file, and this is treated as
                        // an error rather than as a shorter snapshot.
                        int read = source.read(buffer, 0, Math.min(remaining, 65536));
                        if (read <= 0) {
                            throw new IllegalStateException("Фрагмент записи не готов");
                        }
                        target.write(buffer, 0, read);
                        remaining -= read;
                    }
                    // Forces the snapshot to storage before its path is returned.
                    target.getFD().sync();
                } catch (Throwable th) {
                    AppUtils.closeWithSuppressed(target, th);
                    throw th;
                }
                target.close();
            } catch (Throwable th) {
                AppUtils.closeWithSuppressed(source, th);
                throw th;
            }
            source.close();
            // Added only after both files are closed, so the tracked set holds complete snapshots.
            // The caller gets the path and the byte range actually copied.
            this.snapshots.add(snapshotFile);
            String path = snapshotFile.getPath();
            return MapsKt.mapOf(new Pair[]{
                    new Pair("path", path),
                    new Pair("start_bytes", Integer.valueOf(startBytes)),
                    new Pair("end_bytes", Integer.valueOf(endBytes))
            });
        } catch (Exception e) {
            // A failed snapshot removes its partial file before the exception propagates.
            snapshotFile.delete();
            throw e;
        }
    }

    public final void start() {
        this.directory.mkdirs();
        // 16 is CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT. Any smaller result, including a
        // negative error value, is raised to 4096 bytes.
        int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
        if (minBufferSize < 4096) {
            minBufferSize = 4096;
        }
        // Source 1 is the microphone, and state 1 is STATE_INITIALIZED. A recorder that did not
        // initialize is released before the exception is thrown.
        AudioRecord record = new AudioRecord(1, 16000, 16, 2, minBufferSize);
        if (record.getState() != 1) {
            record.release();
            throw new IllegalStateException("Микрофон недоступен");
        }
        this.audioRecord = record;
        try {
            record.startRecording();
        } catch (Exception e) {
            record.release();
            this.audioRecord = null;
            throw e;
        }
        // 3 is RECORDSTATE_RECORDING. startRecording can return without the recorder actually
        // recording, and that case is cleaned up like a thrown failure.
        if (record.getRecordingState() != 3) {
            record.release();
            this.audioRecord = null;
            throw new IllegalStateException("Android не включил микрофон. Проверьте разрешение записи");
        }
        // Set only after recording has really begun, so status never reports recording for a
        // failed start.
        this.recording = true;
        Thread thread = new Thread(new ChangeListener(6, this, record));
        thread.setName("taksofon-voice-pcm");
        thread.start();
        this.captureThread = thread;
    }

    public final Map status() {
        Boolean recordingValue = Boolean.valueOf(this.recording);
        // Ready requires capture to have stopped with some data, no error and the WAV still
        // present.
        Boolean readyValue = Boolean.valueOf(!this.recording && this.capturedBytes > 0 && this.errorMessage == null && this.wavFile.isFile());
        String path = this.wavFile.isFile() ? this.wavFile.getPath() : null;
        // Whole seconds, rounded down: 80000 bytes report 2.
        Integer secondsValue = Integer.valueOf(this.capturedBytes / 32000);
        Integer levelValue = Integer.valueOf(this.level);
        String str = this.errorMessage;
        return MapsKt.mapOf(new Pair[]{
                new Pair("recording", recordingValue),
                new Pair("ready", readyValue),
                new Pair("path", path),
                new Pair("seconds", secondsValue),
                new Pair("level", levelValue),
                new Pair("reason", str)
        });
    }

    // Rethrows checked exceptions (such as from Thread.join) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
