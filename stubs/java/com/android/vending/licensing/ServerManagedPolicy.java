// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
package com.android.vending.licensing;

import android.content.Context;

/** Stand-in: keeps no cached licence, so every check goes to the (refusing) server. */
public class ServerManagedPolicy implements Policy {
    /**
     * Both arguments are ignored, unlike LVL's.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
