/*
 * Media session callback in which pause behaves like stop. It resets SpeechPlayer.instance if one
 * exists, then stops the service unless backgroundMode is set.
 */
package app.bridge;

import android.media.session.MediaSession;

import bridge.SpeechPlayer;
import dev.ralvira.masterskaya_network.SpeechPlaybackService;

public final class PlaybackSessionCallback extends MediaSession.Callback {
    public final SpeechPlaybackService service;

    public PlaybackSessionCallback(SpeechPlaybackService speechPlaybackService) {
        this.service = speechPlaybackService;
    }

    @Override
    public final void onPause() {
        onStop();
    }

    @Override
    public final void onStop() {
        SpeechPlayer ttsController = SpeechPlayer.instance;
        // instance is null when no player exists; the reset is skipped in that case.
        if (ttsController != null) {
            ttsController.reset();
        }
        SpeechPlaybackService speechPlaybackService = this.service;
        boolean running = SpeechPlaybackService.serviceRunning;
        if (!SpeechPlaybackService.backgroundMode) {
            speechPlaybackService.stopSelf();
        }
    }
}
