/* Stand-in for Flutter's FlutterJNI: keeps the display metrics that the engine is told. */
package io.flutter.embedding.engine;

public class FlutterJNI {
  public int displayId;
  public float width;
  public float height;
  public float density;

  public void updateDisplayMetrics(int displayId, float width, float height, float density) {
    this.displayId = displayId;
    this.width = width;
    this.height = height;
    this.density = density;
  }
}
