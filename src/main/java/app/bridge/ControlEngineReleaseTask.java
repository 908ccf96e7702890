/*
 * The engine is released only if the cache still maps the control-engine key to this exact
 * instance. A newer engine put there in the meantime is therefore left untouched. Each check reads
 * static flags owned by the services and the access controller at the moment run() executes.
 */
package app.bridge;

import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.SpeechPlaybackService;
import bridge.SpeechPlayer;
import k0.ControlEngine;
import k0.EngineCache;

/**
 * Releases the shared control engine once nothing else holds it. Mode 0 waits for both services
 * and for speech completion; any other mode checks active playback instead and also shuts down the
 * speech player.
 */
public final class ControlEngineReleaseTask implements Runnable {

    public final int mode;
    public final ControlEngine engine;

    public ControlEngineReleaseTask(ControlEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    ControlEngine current = engine;
                    // освобождаем движок, только если он больше никем не используется
                    if (!FileLinkService.sessionActive && !SpeechPlaybackService.serviceRunning
                            && !SpeechPlaybackService.speechCompleted && !AccessController.activityAlive
                            && current != null
                            && EngineCache.getInstance().get("taksofon-control-engine") == current) {
                        // The cache entry is cleared before destroy(), so no lookup between the
                        // two steps can hand out an engine that is being torn down.
                        EngineCache.getInstance().put("taksofon-control-engine", null);
                        current.destroy();
                    }
                    return;
                }
            default:
                {
                    ControlEngine current = engine;
                    boolean speechRunning = SpeechPlaybackService.serviceRunning;
                    // The identity comparison (==) stops this task from destroying an engine that
                    // replaced the one it was created with.
                    if (!SpeechPlaybackService.isPlaybackActive() && !FileLinkService.sessionActive && !AccessController.activityAlive
                            && current != null
                            && EngineCache.getInstance().get("taksofon-control-engine") == current) {
                        // The speech player is shut down before the engine it may rely on is
                        // destroyed; a missing player is skipped.
                        SpeechPlayer instance = SpeechPlayer.instance;
                        if (instance != null) {
                            instance.shutdown();
                        }
                        EngineCache.getInstance().put("taksofon-control-engine", null);
                        current.destroy();
                    }
                    return;
                }
        }
    }
}
