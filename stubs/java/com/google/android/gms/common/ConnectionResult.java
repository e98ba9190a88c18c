// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Stand-in: a result that has no resolution to start. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /**
     * Always throws here; Play services' version just returns when there is no resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=null}";
    }
}
