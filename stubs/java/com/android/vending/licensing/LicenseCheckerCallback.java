// Stand-in for the Android licensing library (LVL), which is not published to Maven Central.
package com.android.vending.licensing;

/** Receives the result of LicenseChecker.checkAccess on the main thread. */
public interface LicenseCheckerCallback {
    /** The stand-in checker reports no application errors, so it names none. */
    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
