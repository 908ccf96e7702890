/* Stand-in for the Kotlin runtime's internal Result.Failure: a failed result and its exception. */
package z0;

import java.io.Serializable;

public final class c_2 implements Serializable {
  public final Throwable b;

  public c_2(Throwable exception) {
    this.b = exception;
  }
}
