/*
 * Button that cycles the layout's view mode and shows the bitmap for the current mode, tinted with
 * the current player's colour and drawn at alpha 128. A tap cycles the mode, plays the tap sound
 * and invalidates the layout. Its placement is pushed away from the corner by one bitmap width
 * plus two 6 dip margins.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class ViewCycle extends GamePlayerButton {
    
    private static final int VIEW_CYCLE_X = 6;
    private static final int VIEW_CYCLE_Y = 6;
    private Bitmap[] mBitmaps = new Bitmap[3];
    
    public ViewCycle(final GameLayout2 gameLayout) {
        super(gameLayout);
        
        mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.view_cycle_1);
        mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.view_cycle_2);
        mBitmaps[2] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(),
                R.drawable.view_cycle_3);
        getPaint().setAlpha(128);
    }
    
    @Override
    public boolean buttonHit() {
        getGameLayout().getViewMode().cycleMode();
        getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
        getGameLayout().invalidate();
        return true;
    }
    
    @Override
    public Bitmap getBitmap() {
        // The mode must stay within 0..2 to index mBitmaps.
        return mBitmaps[getGameLayout().getViewMode().getMode()];
    }
    
    @Override
    protected void setPostTranslate(Matrix matrix, Canvas canvas, boolean isLandscape) {
        // Width of the bitmap for the mode current when the matrix is built, plus 12 dip; it
        // becomes y in landscape and x in portrait.
        final int oppOffset = DipActivity.dip(VIEW_CYCLE_X * 2) + getBitmap().getWidth();
        
        if (isLandscape) {
            matrix.postTranslate(DipActivity.dip(VIEW_CYCLE_X),oppOffset);
        } else {
            matrix.postTranslate(oppOffset,
                    canvas.getHeight() - mBitmaps[0].getWidth() - DipActivity.dip(VIEW_CYCLE_Y));
        }
    }
    
    public boolean useColorFilterPlayer() {
        return true;
    }
}
