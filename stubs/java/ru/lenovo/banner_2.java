// Stand-in for the ad banner library, which cannot be had.
package ru.lenovo;

import android.app.Activity;

/** Stand-in: there is no ad network, so no banner is shown. */
public class banner_2 {
    public static void lenovo(Activity activity) {
        // no ad network here: shows nothing
    }
}
