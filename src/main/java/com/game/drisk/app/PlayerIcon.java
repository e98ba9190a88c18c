/*
 * Small icon for one player in a saved-game row: it picks a troop or AI picture from the state and
 * tints it with that player's colour.
 */
package com.game.drisk.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.widget.ImageView;

import com.game.drisk.Player;
import com.game.drisk.R;

public class PlayerIcon extends ImageView
{
    public PlayerIcon(Context context, int playerID, int state)
    {
        super(context);
        
        // States 0, 2 and 3 pick the picture; any other state sets no bitmap but still gets the
        // tint and padding.
        if (state == 0)
            setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mselect_player_troop));
        else if (state == 2)
            setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mselect_player_ai));
        else if (state == 3)
            setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mselect_player_ai2));
        
        setMaxWidth(10);
        // Multiplies each pixel by the player's colour with nothing added; playerID must be a
        // valid index into Player.COLORS.
        setColorFilter(new LightingColorFilter(Player.COLORS[playerID], 0x000000));
        setPadding(2,0,0,0);
    }
}
