/* Stand-in for Flutter's key-event response: told whether Dart handled the key. */
package J;

public interface EventResponseHandler {
  void onFrameworkResponse(boolean handled);
}
