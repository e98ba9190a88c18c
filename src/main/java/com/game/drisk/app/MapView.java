/*
 * Draws the map named in settings at the view's top-left corner, using bitmaps decoded once for
 * every listed map when the view is constructed.
 */
package com.game.drisk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

public class MapView extends View
{
    private Bitmap[] images;

    private String[] maps;

    /**
     * Constructor
     * 
     * @param context
     *            - The current context
     */
    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadImages();
    }

    /**
     * Gets bitmap with specified map filename
     * 
     * @param mapFile
     *            - Filename of specified map
     */
    private Bitmap getBitmap(String mapFile)
    {
        // A linear match against the map_files names; a setting that matches no name yields null.
        for (int i = 0; i < maps.length; i++)
            if (maps[i].equals(mapFile))
                return images[i];
        return null;
    }

    /**
     * Creates array of bitmaps corresponding to their filenames
     */
    private void loadImages()
    {
        maps = getResources().getStringArray(R.array.map_files);
        images = new Bitmap[maps.length];

        // Every map is decoded up front, so all bitmaps are held for the lifetime of the view.
        for (int i = 0; i < maps.length; i++)
            images[i] = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("map_" + maps[i], "drawable", getContext().getPackageName()));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The setting is read on each draw, so invalidating the view shows a newly chosen map.
        Bitmap bmp = getBitmap(SettingsManager.mapFile());

        // With no matching map the view draws nothing.
        if (bmp != null)
            canvas.drawBitmap(bmp, 0, 0, new Paint());
    }
}
