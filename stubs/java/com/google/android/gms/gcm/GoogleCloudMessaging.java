// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/** Stand-in: there is no push service, so registration always fails and alarm polling stays on. */
public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Always throws, whatever sender IDs; nothing is contacted.
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
