/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program that is not rebuilt
 * here). It keeps the engine's life cycle: on create it asks provideFlutterEngine for an engine,
 * makes a new one when none is given, and hands it to configureFlutterEngine; on destroy it
 * destroys the engine only when shouldDestroyEngineWithHost says so.
 */
package j0;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import k0.ControlEngine;

public class BaseActivity extends Activity {
  public ControlEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ControlEngine engine = provideFlutterEngine(this);
    flutterEngine = engine != null ? engine : new ControlEngine();
    configureFlutterEngine(flutterEngine);
  }

  public ControlEngine provideFlutterEngine(Context context) {
    return null;
  }

  public void configureFlutterEngine(ControlEngine engine) {
  }

  public boolean shouldDestroyEngineWithHost() {
    return true;
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null && shouldDestroyEngineWithHost()) flutterEngine.destroy();
    super.onDestroy();
  }
}
