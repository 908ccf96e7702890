/* Stand-in for a package-private task of androidx.profileinstaller: reports a result code. */
package q;

import java.io.Serializable;

import app.bridge.AccessController;

public final class ResultRunnable implements Runnable {
  public final AccessController owner;
  public final int code;
  public final Serializable data;

  public ResultRunnable(AccessController owner, int code, Serializable data) {
    this.owner = owner;
    this.code = code;
    this.data = data;
  }

  @Override
  public void run() {
    ((StatusCallback) owner.callback).onResultReceived(code, data);
  }
}
