/*
 * Looks up one key in a properties file in the app's assets, reading the whole file again on every
 * call.
 */
package com.lorrivia.host.drm;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class AssetsHelper {

    private static final String STRINGS_FILE = "lorrivia/strings.properties";

    public static String get(Context context, String key) {
        Properties strings = new Properties();
        try {
            InputStream in = context.getAssets().open(STRINGS_FILE);
            strings.load(in);
            in.close();
        } catch (IOException e) {
            Logger.printStackTrace(e);
        }
        return strings.getProperty(key);
    }
}
