/*
 * Button that steps the troop-cycle setting and shows the bitmap for its current value. It is
 * tinted with the current player's colour filter and drawn at alpha 128. It sits in the top-left
 * corner in landscape and the bottom-left in portrait, both with 6 dip margins. A tap saves the
 * next value, plays the tap sound and invalidates the layout.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class TroopCycle extends GamePlayerButton {
    
    public static final int TROOP_CYCLE_X = 6;
    public static final int TROOP_CYCLE_Y = 6;
    private Bitmap[] mBitmaps = new Bitmap[3];
    
    public TroopCycle(final GameLayout2 gameLayout) {
        super(gameLayout);
        
        mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.troop_cycle_1);
        mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.troop_cycle_3);
        mBitmaps[2] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.troop_cycle_5);
        getPaint().setAlpha(128);
    }
    
    @Override
    public boolean buttonHit() {
        // Wraps to 0 after the last entry; with three entries, 2 becomes 0.
        SettingsManager.putTroopCycle((SettingsManager.troopCycle() + 1) %
                SettingsManager.TROOP_CYCLE.length);
        getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
        getGameLayout().invalidate();
        return true;
    }
    
    @Override
    public Bitmap getBitmap() {
        // The setting must stay within 0..2, the number of decoded bitmaps.
        return mBitmaps[SettingsManager.troopCycle()];
    }
    
    @Override
    protected void setPostTranslate(Matrix matrix, Canvas canvas, boolean isLandscape) {
        if (isLandscape) {
            matrix.postTranslate(DipActivity.dip(TROOP_CYCLE_X),DipActivity.dip(TROOP_CYCLE_Y));
        } else {
            // Bitmap width serves as the vertical extent because portrait rotates the bitmap by
            // -90.
            matrix.postTranslate(DipActivity.dip(TROOP_CYCLE_X),
                    canvas.getHeight() - mBitmaps[0].getWidth() - DipActivity.dip(TROOP_CYCLE_Y));
        }
    }
    
    public boolean useColorFilterPlayer() {
        return true;
    }
}
