/*
 * Clickable slot for one player in local game setup. Each tap moves its state through a fixed
 * cycle, tells the owning LocalActivity and redraws. onDraw paints a background tinted with the
 * player's colour and, for states 0, 2 and 3, a troop or AI icon over it. set supplies the
 * activity, player id and state, and it must run before the first tap because cyclePlayer calls
 * the activity.
 */
package com.game.drisk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.game.drisk.Player;
import com.game.drisk.R;

public class PlayerSelectSingle extends ImageView
{
    /**
     * Icon offsets in dip, converted by DipActivity.dip at draw time.
     */
    private static final int ICON_AI_X = 5;
    private static final int ICON_AI_Y = 9;
    private static final int ICON_PLAYER_X = 6;
    private static final int ICON_PLAYER_Y = 9;
    
    private LocalActivity localActivity;
    private int playerId;
    private int playerState;
    
    /**
     * Decoded once in the constructor and reused on every draw.
     */
    private final Bitmap background;
    private final Bitmap playerIcon, aiIcon, aiIcon2;
    
    public PlayerSelectSingle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        playerId = 0;
        playerState = 0;
        
        background = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.menu_pselect_bg);
        
        playerIcon =
            BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.menu_ptroop);
        aiIcon =
            BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.menu_pai);
        aiIcon2 =
            BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.menu_pai2);
        
        setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                cyclePlayer();
                invalidate();
            }
        });
    }
    
    // Cycles the state 0 -> 2 -> 3 -> 1 -> 0
    public void cyclePlayer()
    {
        // A state outside 0 to 3 is left unchanged, but the activity is still notified.
        if (playerState == 0)         playerState = 2;
        else if (playerState == 2)    playerState = 3;
        else if (playerState == 3)    playerState = 1;
        else if (playerState == 1)    playerState = 0;
        
        localActivity.playerMapChanged(this);
    }
    
    public int getPlayerID()
    {
        return playerId;
    }
    
    public int getPlayerState()
    {
        return playerState;
    }
    
    /**
     * Replaces the ImageView drawing whenever the background has loaded; state 1 shows the tinted
     * background alone.
     */
    public void onDraw(Canvas canvas)
    {
        if (background == null)
            super.onDraw(canvas);
        else
        {
            Paint paint = new Paint();
            paint.setColorFilter(new LightingColorFilter(Player.getColor(playerId), 0x000000));
            
            canvas.drawBitmap(background, 0, 0, paint);
            if (playerState == 0)
                canvas.drawBitmap(playerIcon, DipActivity.dip(ICON_PLAYER_X), DipActivity.dip(ICON_PLAYER_Y), null);
            else if (playerState == 2 || playerState == 3)
                canvas.drawBitmap(playerState == 2 ? aiIcon : aiIcon2,
                        DipActivity.dip(ICON_AI_X), DipActivity.dip(ICON_AI_Y), null);
        }
    }
    
    /**
     * Only sets fields and does not redraw the view.
     */
    public void set(LocalActivity activity, int id, int state)
    {
        localActivity = activity;
        playerId = id;
        playerState = state;
    }
}
