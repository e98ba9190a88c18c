// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
package com.android.vending.licensing;

/** Decides from licence server replies whether to allow; the stand-in server always refuses. */
public interface Policy {
}
