// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
package com.android.vending.licensing;

/** Hides cached licence responses; the stand-in policy keeps none. */
public interface Obfuscator {
}
