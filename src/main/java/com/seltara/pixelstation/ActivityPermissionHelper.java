/*
 * Static pass-throughs that forward permission checks and permission requests to the given
 * MainActivity's own methods.
 */
package com.seltara.pixelstation;

public final class ActivityPermissionHelper {
    public static int checkSelfPermission(MainActivity target, String permission) {
        return target.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity target, String[] permission, int requestCode) {
        target.requestPermissions(permission, requestCode);
    }
}
