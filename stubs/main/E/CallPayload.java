/* Stand-in for Flutter's MethodCall: the method name and its arguments. */
package E;

import java.util.Map;

public class CallPayload {
  public final String first;
  public final Object second;

  public CallPayload(String method, Object arguments) {
    this.first = method;
    this.second = arguments;
  }

  /** The value under key when the arguments are a map, else null. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return second instanceof Map ? (T) ((Map<?, ?>) second).get(key) : null;
  }
}
