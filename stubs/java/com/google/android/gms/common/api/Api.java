// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.common.api;

/** Names an API a client is built for. */
public class Api {
}
