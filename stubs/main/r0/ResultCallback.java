/* Stand-in for Flutter's MethodChannel.Result: the one reply to a call from the Dart side. */
package r0;

public interface ResultCallback {
  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);

  void notImplemented();
}
