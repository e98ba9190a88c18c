// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.common.api;

/** An OAuth scope a client asks for; the stand-in client never signs in. */
public class Scope {
    /**
     * The URI is discarded.
     */
    public Scope(String scopeUri) {
    }
}
