/*
 * Stand-in for the plugin list that Flutter generates from the Dart app's pubspec. The Dart side
 * is absent, so there is no plugin to register.
 */
package io.flutter.plugins;

import k0.ControlEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(ControlEngine flutterEngine) {
  }
}
