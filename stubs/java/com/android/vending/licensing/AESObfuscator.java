// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
package com.android.vending.licensing;

/** Stand-in: nothing is cached, so nothing is obfuscated. */
public class AESObfuscator implements Obfuscator {
    /**
     * This stub ignores its arguments; the library derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
