/*
 * Holds the app's own permission name as a string constant under Manifest.permission.
 */
package info.galvito.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "info.galvito.android.permission.C2D_MESSAGE";
  }
}
