/*
 * Turns the outcome of a license check into a numeric status on the main activity: allowed sets 1,
 * while a refusal or an application error both set 2. Each outcome then posts the activity's
 * license runnable to its handler, so the follow-up runs on that handler's thread. Static getters
 * expose the device id, key and salt used to build the checker.
 */
package com.game.drisk.license;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.game.drisk.app.MainActivity;

public class DriskLicenseCallback implements LicenseCheckerCallback {

    private static final String KEY = "YOUR_LICENSE_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private MainActivity app;

    public DriskLicenseCallback(MainActivity app) {
        this.app = app;
    }

    public static String getDevice(ContentResolver cr) {
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    public static String getKey() {
        return KEY;
    }

    public static byte[] getSALT() {
        return SALT;
    }

    @Override
    public void allow() {
        Log.v("drisk", "license ALLOW");
        // The status is stored before the post so the runnable reads the new value when it runs.
        app.setLicenseStatus(1);
        app.getHandler().post(app.getLicenseRunnable());
    }

    @Override
    public void applicationError(ApplicationErrorCode code) {
        Log.v("drisk", "license ERROR " + code);
        app.setLicenseStatus(2);
        app.getHandler().post(app.getLicenseRunnable());
    }

    @Override
    public void dontAllow() {
        Log.v("drisk", "license DONTALLOW");
        app.setLicenseStatus(2);
        app.getHandler().post(app.getLicenseRunnable());
    }
}
