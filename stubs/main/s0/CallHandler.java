/* Stand-in for Flutter's MethodChannel.MethodCallHandler. */
package s0;

import E.CallPayload;
import r0.ResultCallback;

public interface CallHandler {
  /**
   * Unlike Flutter's onMethodCall, this may throw checked exceptions.
   */
  void handleCall(CallPayload call, ResultCallback result) throws Exception;
}
