/* Stand-in for the Kotlin runtime's internal Result.Failure: a failed result and its exception. */
package z0;

import java.io.Serializable;

public final class Failure implements Serializable {
  public final Throwable exception;

  public Failure(Throwable exception) {
    this.exception = exception;
  }
}
