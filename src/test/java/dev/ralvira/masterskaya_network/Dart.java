package dev.ralvira.masterskaya_network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import E.CallPayload;
import k0.ControlEngine;
import r0.ResultCallback;

/** Plays the absent Dart side: sends a call to a channel of the engine and waits for its reply. */
public final class Dart implements ResultCallback {
  public volatile boolean done;
  public Object value;
  public String code;
  public String message;
  public boolean notImplemented;

  public static Dart call(ControlEngine engine, String channel, String method, Object arguments) {
    Dart reply = new Dart();
    engine.dispatch(channel, new CallPayload(method, arguments), reply);
    return reply.await();
  }

  /** Runs the main looper until the reply has come, for at most ten seconds. */
  public Dart await() {
    long deadline = System.currentTimeMillis() + 10000;
    while (!done && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!done) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
    return this;
  }

  @Override
  public void success(Object result) {
    value = result;
    done = true;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    code = errorCode;
    message = errorMessage;
    done = true;
  }

  @Override
  public void notImplemented() {
    notImplemented = true;
    done = true;
  }

  @Override
  public String toString() {
    return code != null ? code + ": " + message : notImplemented ? "notImplemented" : String.valueOf(value);
  }
}
