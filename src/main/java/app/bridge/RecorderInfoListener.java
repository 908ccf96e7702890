/*
 * Handles MediaRecorder info events for reached limits. It stops the recorder with a message and
 * true, and falls back to cancel if stopping throws.
 */
package app.bridge;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final VoiceRecorder owner;

    public RecorderInfoListener(VoiceRecorder voiceRecorder) {
        this.owner = voiceRecorder;
    }

    @Override
    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        VoiceRecorder voiceRecorder = this.owner;
        // 800/801: max duration / max file size reached
        if (what == 800 || what == 801) {
            try {
                voiceRecorder.stop("Достигнут лимит записи. Можно распознать сохранённое аудио.", true);
            } catch (Exception e) {
                voiceRecorder.cancel();
            }
        }
    }
}
