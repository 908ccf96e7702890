/*
 * Stand-in for a package-private table of androidx.profileinstaller: the profile format version
 * that each Android release reads, as the four bytes written at the head of a profile.
 */
package q;

public final class FormatVersions {
  public static final byte[] FOR_API_24 = {'0', '0', '1', 0};
  public static final byte[] FOR_API_26 = {'0', '0', '5', 0};
  public static final byte[] FOR_API_27 = {'0', '0', '9', 0};
  public static final byte[] FOR_API_28 = {'0', '1', '0', 0};
  public static final byte[] FOR_API_31 = {'0', '1', '5', 0};
}
