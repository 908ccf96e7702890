/* Stand-in for a Flutter plugin's record of activity results it waits for, by request code. */
package requests;

import java.util.HashMap;

import results.ResultListener;

public class RequestEntry {
  public final HashMap<Integer, ResultListener> pendingResults = new HashMap<>();
}
