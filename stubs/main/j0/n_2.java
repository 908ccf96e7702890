/* Stand-in for Flutter's FlutterView: the view that shows the Dart side (not rebuilt here). */
package j0;

import android.content.Context;
import android.widget.FrameLayout;

public class n_2 extends FrameLayout {
  public n_2(Context context) {
    super(context);
  }
}
