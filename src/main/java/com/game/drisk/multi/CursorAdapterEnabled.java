/*
 * Passes every constructor argument straight to the support library's SimpleCursorAdapter and adds
 * nothing else, so all online lists share one adapter type.
 */
package com.game.drisk.multi;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Cursor adapter of the support library used by every online list; its rows are bound by a
 * ViewBinder.
 */
public class CursorAdapterEnabled extends SimpleCursorAdapter {
    public CursorAdapterEnabled(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
