/* Stand-in for Flutter's FlutterEngineCache: engines kept by id for the whole process. */
package k0;

import java.util.HashMap;
import java.util.Map;

public class EngineCache {
  private static final EngineCache instance = new EngineCache();
  private final Map<String, ControlEngine> engines = new HashMap<>();

  public static EngineCache getInstance() {
    return instance;
  }

  public synchronized ControlEngine get(String id) {
    return engines.get(id);
  }

  /** A null engine removes the id. */
  public synchronized void put(String id, ControlEngine engine) {
    if (engine == null) engines.remove(id);
    else engines.put(id, engine);
  }
}
