package dev.ralvira.masterskaya_network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.util.HashMap;
import java.util.Map;

/** Plays what Android itself does for the tests: its permission dialog; and Dart's argument maps. */
final class Android {
  /**
   * Answers the permission dialog that the activity opened: grants what the user allowed, then
   * hands the result back through the activity's result dispatch, as Android does.
   */
  static void answerPermissions(Activity activity, int... results) {
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    for (int i = 0; i < names.length; i++) {
      if (results[i] == 0) shadowOf(activity.getApplication()).grantPermissions(names[i]);
    }
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
  }

  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }
}
