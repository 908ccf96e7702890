/*
 * Runnable that destroys a shared engine session once nothing still uses it. It acts only while
 * the registry still maps the control-engine key to that same instance, and it clears the entry
 * before destroying. The mode picks which activity flags block teardown.
 */
package app.device;

import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.SpeechPlaybackService;

import common.AppUtils;
import session.EngineSession;
import session.SessionRegistry;

public final class ControlEngineCleanup implements Runnable {
  public final int mode;
  public final EngineSession session;

  public ControlEngineCleanup(EngineSession engineSession, int i2) {
    this.mode = i2;
    this.session = engineSession;
  }

  @Override
  public final void run() {
    // Mode 0 checks the speech service flags. Every other mode checks AppUtils.hasActivePlayback
    // instead, and detaches the current attachment before destroying.
    switch (this.mode) {
      case 0:
        {
          EngineSession engine = this.session;
          // The identity comparison with the registry entry leaves a newer engine registered under
          // the same key untouched.
          if (!FileLinkService.active && !SpeechPlaybackService.active && !SpeechPlaybackService.starting && !DeviceAccessController.engineRetained
              && engine != null && SessionRegistry.getInstance().get("taksofon-control-engine") == engine) {
            // The entry is cleared before destroy, so the registry no longer points at the engine
            // being torn down.
            SessionRegistry.getInstance().put("taksofon-control-engine", null);
            engine.destroy();
          }
          return;
        }
      default:
        {
          EngineSession engine = this.session;
          boolean playing = SpeechPlaybackService.active;
          if (!AppUtils.hasActivePlayback() && !FileLinkService.active && !DeviceAccessController.engineRetained && engine != null
              && SessionRegistry.getInstance().get("taksofon-control-engine") == engine) {
            EngineAttachment attachment = EngineAttachment.current;
            if (attachment != null) {
              attachment.detach();
            }
            SessionRegistry.getInstance().put("taksofon-control-engine", null);
            engine.destroy();
          }
          return;
        }
    }
  }
}
