/*
 * Forwards text-to-speech completion and errors to SpeechPlayer on the main thread as a
 * SpeechEvent, with kind 0 for done and 1 for error. Start events are ignored.
 */
package app.bridge;

import bridge.SpeechPlayer;
import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final SpeechPlayer owner;

    public TtsProgressListener(SpeechPlayer ttsController) {
        this.owner = ttsController;
    }

    @Override
    public final void onDone(String utteranceId) {
        SpeechPlayer ttsController = this.owner;
        ttsController.runOnMain(new SpeechEvent(ttsController, utteranceId, 0));
    }

    @Override
    public final void onError(String utteranceId) {
        SpeechPlayer ttsController = this.owner;
        ttsController.runOnMain(new SpeechEvent(ttsController, utteranceId, 1));
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        // The overload with an error code delegates to the one-argument version, so the code
        // itself is dropped.
        onError(utteranceId);
    }
}
