/*
 * Starts MainActivity and checks that the engine held in its flutterEngine field is the one
 * EngineCache keeps. It then checks that every expected channel is registered on that engine.
 * Eleven of them answer an unknown method with notImplemented, while the pairing and device_vault
 * channels answer it with their own error codes.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import k0.ControlEngine;
import k0.EngineCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersEveryChannelOnTheCachedEngine() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ControlEngine engine = EngineCache.getInstance().get("taksofon-control-engine");
    assertSame(engine, activity.flutterEngine);
    for (String channel : Arrays.asList("taksofon/device_access", "taksofon/photos", "taksofon/local_tts",
        "taksofon/speech_model", "taksofon/files", "taksofon/voice", "taksofon/network_identity",
        "taksofon/app_update", "taksofon/workspace_clipboard", "taksofon/owner_runtime",
        "taksofon/auth_browser")) {
      Dart reply = Dart.call(engine, channel, "noSuchMethod", null);
      assertTrue(channel + " answered " + reply, reply.notImplemented);
    }
    // The vault channels answer every other method with their own error.
    assertEquals("pairing_code_unavailable", Dart.call(engine, "taksofon/pairing", "noSuchMethod", null).code);
    assertEquals("device_vault_unavailable", Dart.call(engine, "taksofon/device_vault", "noSuchMethod", null).code);
    // info is a real method; it answers with a map whose sdk entry is expected to be 35 here.
    Map<?, ?> info = (Map<?, ?>) Dart.call(engine, "taksofon/app_update", "info", null).value;
    assertEquals(35, info.get("sdk"));
  }
}
