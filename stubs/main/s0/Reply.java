/* Stand-in for Flutter's reply type of a message sent to Dart (the key-event channel's reply). */
package s0;

public interface Reply {
  void reply(Object reply);
}
