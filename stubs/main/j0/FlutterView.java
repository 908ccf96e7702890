/* Stand-in for Flutter's FlutterView: the view that shows the Dart side (not rebuilt here). */
package j0;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
  public FlutterView(Context context) {
    super(context);
  }
}
