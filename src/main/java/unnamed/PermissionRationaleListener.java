/*
 * Callback telling whether a rationale should be shown for the given permission.
 */
package unnamed;

public interface PermissionRationaleListener {
    boolean shouldShowRequestPermissionRationale(String permission);
}
