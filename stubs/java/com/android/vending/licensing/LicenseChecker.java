// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
// There is no licence server here: every check is refused.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in checker: answers every check with dontAllow, later on the main thread like a server reply. */
public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Always posts dontAllow; the real checker first asks the Play licensing service.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }

    /** Drops a reply still on its way, as the real checker unbinds from the service. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
