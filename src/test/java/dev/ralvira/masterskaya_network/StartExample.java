package dev.ralvira.masterskaya_network;

import k0.EngineCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Android (Robolectric) launches MainActivity, then this plays the Dart side,
 * sends one call and prints the reply. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    Robolectric.buildActivity(MainActivity.class).setup();
    Dart reply = Dart.call(EngineCache.getInstance().get("taksofon-control-engine"), "taksofon/app_update", "info", null);
    System.out.println("taksofon/app_update info -> " + reply);
  }
}
