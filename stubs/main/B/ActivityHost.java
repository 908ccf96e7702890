/*
 * Stand-in for Flutter's MethodChannel (the Flutter engine is not rebuilt here). It registers
 * itself on the engine under its name, hands calls from the Dart side to its handler, and keeps
 * what native code sends to Dart with invokeMethod in sent.
 */
package B;

import java.util.ArrayList;
import java.util.List;

import E.CallPayload;
import k0.ControlEngine;
import r0.ResultCallback;
import s0.CallHandler;

public class ActivityHost {
  public final String name;
  public final List<CallPayload> sent = new ArrayList<>();
  public CallHandler handler;

  public ActivityHost(ControlEngine engine, String name) {
    this.name = name;
    engine.channels.put(name, this);
  }

  public void addListener(CallHandler handler) {
    this.handler = handler;
  }

  public void invokeMethod(String method, Object arguments, ResultCallback callback) {
    synchronized (sent) {
      sent.add(new CallPayload(method, arguments));
    }
  }

  /** As the engine does, an exception that escapes the handler becomes an "error" reply. */
  public void deliver(CallPayload call, ResultCallback result) {
    try {
      handler.handleCall(call, result);
    } catch (Exception error) {
      result.error("error", error.getMessage(), null);
    }
  }
}
