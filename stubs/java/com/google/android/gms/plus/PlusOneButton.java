// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in: without Play services the +1 button stays disabled and draws nothing. */
public class PlusOneButton extends View {
    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * URL and request code are ignored.
     */
    public void initialize(String url, int activityRequestCode) {
        setEnabled(false);
    }
}
