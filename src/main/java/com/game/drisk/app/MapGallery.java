/*
 * A Gallery that ignores touches while disabled, returning false so they are not consumed.
 */
package com.game.drisk.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MapGallery extends Gallery
{
    public MapGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return isEnabled() ? super.onTouchEvent(event) : false;
    }
}
