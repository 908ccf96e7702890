/* Stand-in for a package-private callback of androidx.profileinstaller: how profile writing went. */
package q;

public interface StatusCallback {
  void onAssetCompressed();

  void onResultReceived(int code, Object data);
}
