/*
 * Receives the outcome of a runtime permission request, with the same parameters as
 * Activity.onRequestPermissionsResult.
 */
package de.zaltevel.fuplanner.tools;

public interface RequestPermissionsResultListener {

    void callback(int requestCode, String[] permissions, int[] grantResults);
}
