/*
 * Image button that draws its tag as centred upper-case text with a drop shadow, then the button's
 * own image faded over the whole face. init keeps the drawable set at inflation and sets up the
 * text paint; for the online button in the free version it also loads a lock overlay. onDraw never
 * calls the ImageView drawing, so the image appears only through this faded pass.
 */
package com.game.drisk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.game.drisk.R;

public class UIButton extends ImageButton
{
    /**
     * A 0x22 alpha on black gives a faint shadow.
     */
    private static final int COLOR_SHADOW = 0x22000000;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int ICON_ALPHA = 64;
    private static final int SIZE_SHADOW = 1;
    private static final int SIZE_TEXT = 15;
    
    private final Paint paint;
    private Drawable icon;
    private Bitmap overlay;
    /**
     * Stays 0 until the first draw measures the text; after that the size is fixed even if the
     * view is resized.
     */
    private int textHeight;
    
    public UIButton(Context context)
    {
        super(context);
        paint = new Paint();
        textHeight = 0;
        
        init();
    }
    public UIButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        textHeight = 0;
        
        init();
    }
    
    public void init()
    {
        icon = getDrawable();
        
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DipActivity.dip(SIZE_TEXT));
        paint.setTypeface(Drisk.FONT);
        
        if (getId() == R.id.onlineButton && Drisk.isFreeVersion())
            overlay = BitmapFactory.decodeResource(getResources(), R.drawable.button_overlay_lock);
    }
    
    public void onDraw(Canvas canvas)
    {
        // The tag must be set, since it is read with toString.
        String tag = getTag().toString().toUpperCase();
        Rect rect;
        if (textHeight == 0)
        {
            rect = new Rect();
            paint.getTextBounds(tag,0,tag.length(),rect);
            // Shrinks the text one pixel at a time until it is no wider than 80% of the view; at
            // width 200, a 180-pixel label shrinks until it is at most 160.
            while (rect.width() > getWidth()*.8) // Make sure text fits reasonably
            {
                paint.setTextSize(paint.getTextSize()-1);
                paint.getTextBounds(tag,0,tag.length(),rect);
            }
            textHeight = rect.height();
        }
        
        // Draw shadow text
        paint.setColor(COLOR_SHADOW);
        // The baseline sits at (height + textHeight) / 2, which centres the text: height 60 and
        // text height 14 give a baseline of 37. The shadow is shifted dip(1) right and down.
        canvas.drawText(tag,
                ((float)getWidth())/2 + DipActivity.dip(SIZE_SHADOW),
                (((float)getHeight()) + textHeight)/2 + DipActivity.dip(SIZE_SHADOW),
                paint);
        paint.setColor(COLOR_TEXT);
        canvas.drawText(tag,
                ((float)getWidth())/2,
                (((float)getHeight()) + textHeight)/2,
                paint);
        
        if (overlay != null)
            canvas.drawBitmap(overlay, 0, 0, null);
        
        // Draw button icon
        if (icon != null)
        {
            icon.setBounds(0,0,getWidth(),getHeight());
            // An alpha of 64 out of 255 keeps the stretched image about a quarter opaque over the
            // text.
            icon.setAlpha(64);
            icon.draw(canvas);
        }
    }
}
