/* Stand-in for Flutter's plugin binding host (the activity a plugin is attached to). */
package embedding;

public interface PluginHost {
}
