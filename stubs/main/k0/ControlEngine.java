/*
 * Stand-in for Flutter's FlutterEngine (a host program that is not rebuilt here). It holds the
 * method channels by name. dispatch is the way in for the Dart side: the start example and the
 * tests play Dart by handing a call to a channel by name; what native code sends back with
 * invokeMethod is kept on each channel.
 */
package k0;

import java.util.LinkedHashMap;
import java.util.Map;

import B.ActivityHost;
import E.CallPayload;
import io.flutter.embedding.engine.FlutterJNI;
import r0.ResultCallback;

public class ControlEngine {
  public final Map<String, ActivityHost> channels = new LinkedHashMap<>();
  public final FlutterJNI flutterJNI = new FlutterJNI();
  public boolean destroyed;

  /** Delivers a call from the Dart side; a channel without a handler answers notImplemented. */
  public void dispatch(String channel, CallPayload call, ResultCallback result) {
    ActivityHost host = channels.get(channel);
    if (destroyed || host == null || host.handler == null) {
      result.notImplemented();
      return;
    }
    host.deliver(call, result);
  }

  public void destroy() {
    destroyed = true;
    channels.clear();
  }
}
