/*
 * Reads facts about the app's own package for DRM requests: its name, its version name and code,
 * and a hash of its signing certificate. It also checks whether the store package is installed.
 * For the app's own package, a failed lookup can only mean something is badly wrong, so
 * getPackageInfo turns it into an IllegalStateException instead of a checked exception.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class PackageHelper {

    // the store app that answers DRM_REQUEST_ACTION_FILTER (its actions are named com.lorrivia.xgen.drm.*)
    public static final String STORE_PACKAGE = "com.lorrivia.xgen";

    public static boolean isStorePackageInstalled(Context context) {
        try {
            // Flags of 0 ask for no extra data; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getSHAKey(Context context) {
        try {
            // "SHA" names SHA-1 in the standard providers. It hashes only the first signing
            // certificate, and the 20-byte digest becomes 28 Base64 characters with no line break.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        // Reads only the versionName field of the app's own package info.
        return getPackageInfo(context, 0).versionName;
    }

    public static String getStringVersionCode(Context context) {
        // The version code is turned into text, for example 42 becomes "42".
        return String.valueOf(getPackageInfo(context, 0).versionCode);
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
