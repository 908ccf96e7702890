/* Stand-in for a Flutter plugin's listener that takes a text activity result. */
package results;

public interface ResultListener {
  void deliver(String result);
}
