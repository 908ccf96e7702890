/*
 * On any MediaRecorder error, cancels the owning VoiceRecorder and then stores a message in its
 * stopReason.
 */
package app.bridge;

import android.media.MediaRecorder;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final VoiceRecorder owner;

    public RecorderErrorListener(VoiceRecorder voiceRecorder) {
        this.owner = voiceRecorder;
    }

    @Override
    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        VoiceRecorder voiceRecorder = this.owner;
        // stopReason is assigned after cancel returns, so the message is written last.
        voiceRecorder.cancel();
        voiceRecorder.stopReason = "Android прервал запись. Повторите ввод.";
    }
}
