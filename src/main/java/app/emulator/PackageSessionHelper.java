/*
 * Marks a PackageInstaller session as not requiring user action; installApk routes this call
 * through here.
 */
package app.emulator;

import android.content.pm.PackageInstaller;

public abstract class PackageSessionHelper {
    // Only called on API 31 and up.
    public static void setNoUserAction(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
