/*
 * Menu button that sits in the top-right corner in landscape and the top-left in portrait, drawn
 * at alpha 192. A tap plays the tap sound and toggles the activity's menu. Only the first decoded
 * bitmap is ever drawn or used for placement.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class MenuButton extends GamePlayerButton {
	
	public static final int MENU_BUTTON_X = 6;
	public static final int MENU_BUTTON_Y = 6;
	private Bitmap[] mBitmaps = new Bitmap[3];
	
	public MenuButton(final GameLayout2 gameLayout) {
		super(gameLayout);
		
		mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.button_menu);
		mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.button_menu_on);
		getPaint().setAlpha(192);
	}
	
	@Override
	public boolean buttonHit() {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
		getGameLayout().getGameActivity().toggleMenu();
		// True tells tapEvent the tap was consumed.
		return true;
	}
	
	@Override
	public Bitmap getBitmap() {
		return mBitmaps[0];
	}
	
	@Override
	protected void setPostTranslate(final Matrix matrix, final Canvas canvas, final boolean isLandscape) {
		// Landscape x = canvas width − bitmap width − 6 dip, so the right edge sits 6 dip inside
		// the canvas.
		if (isLandscape) {
			matrix.postTranslate(canvas.getWidth() - mBitmaps[0].getWidth() - DipActivity.dip(MENU_BUTTON_X),
					DipActivity.dip(MENU_BUTTON_Y));
		} else {
			matrix.postTranslate(DipActivity.dip(MENU_BUTTON_X), DipActivity.dip(MENU_BUTTON_Y));
		}
	}
}
