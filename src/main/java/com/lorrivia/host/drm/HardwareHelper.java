/*
 * Returns the platform's ANDROID_ID setting as the device identifier, read through the context's
 * content resolver.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.provider.Settings;

class HardwareHelper {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
