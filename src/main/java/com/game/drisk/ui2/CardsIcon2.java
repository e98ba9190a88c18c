/*
 * Draws the game bar's card button: the card bitmap, tinted by the player color filter, with the
 * current player's card count on top. The icon is fully opaque when that player may redeem cards
 * right now, and faded otherwise. A tap opens the card layout. Placement depends on orientation
 * through setPostTranslate, and the count is rotated to match in portrait.
 */
package com.game.drisk.ui2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.GameActivity;

public class CardsIcon2 extends GamePlayerButton {

	/**
	 * The strokes, offsets and text size below are in dip and are converted with GameActivity.dip.
	 */
	public static final float TEXT_STROKE = 2.0f;
	public static final float TEXT_STROKE_SMALL = 1.5f;
	public static final float TEXT_LEFT = 3.5f;
	public static final int TEXT_TOP = 8;
	
	private static final int ALPHA_FADE = 0x90;
	/**
	 * Margin from the screen edge in raw pixels, with no dip conversion.
	 */
	private static final int CARDS_ICON_SIDE = 8;
	
	public static final int TEXT_SIZE = 18;
	
	private final Bitmap mBitmap;
	private final Matrix mScratchMatrix = new Matrix();
	
	public CardsIcon2(GameLayout2 layout) {
		super(layout);
		Resources res = layout.getResources();
		mBitmap = BitmapFactory.decodeResource(res, R.drawable.cards);
		
		Paint p = getPaint();
		p.setTextAlign(Align.CENTER);
		p.setTextSize(GameActivity.dip(TEXT_SIZE));
		p.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
	}
	
	/**
	 * In landscape the canvas's current matrix is kept and moved to the icon centre. In portrait
	 * it is replaced by a -90° rotation before that move. The count is stroked in black and then
	 * filled in white at the same spot, which outlines it. save and restore undo the matrix
	 * change.
	 */
	private void drawText(Canvas canvas, int alpha, int cards) {
		boolean landscape = getGameLayout().getGameActivity().isLandscapeMode();
		RectF r = getBounds();
		canvas.save();
		canvas.getMatrix(mScratchMatrix);
		if (!landscape) {
			mScratchMatrix.setRotate(-90f);
		}
		mScratchMatrix.postTranslate(r.centerX(), r.centerY());
		canvas.setMatrix(mScratchMatrix);
		
		Paint p = getPaint();
		p.setColor(Color.BLACK);
		p.setAlpha(alpha);
		p.setStyle(Style.STROKE);
		canvas.drawText(Integer.toString(cards), GameActivity.dip(TEXT_LEFT), GameActivity.dip(TEXT_TOP), p);
		
		p.setColor(Color.WHITE);
		p.setAlpha(alpha);
		p.setStyle(Style.FILL);
		canvas.drawText(Integer.toString(cards), GameActivity.dip(TEXT_LEFT), GameActivity.dip(TEXT_TOP), p);
		
		canvas.restore();
	}

	/**
	 * True only if the player has not conquered a territory this turn and can redeem. In
	 * multiplayer the player must also be the local one, so other players' icons stay faded.
	 */
	private boolean isHighlighted(Player p) {
		boolean highlight = false;
		if (!p.hasConqueredTerritory()) {
			if (!getGameLayout().getGame().isMultiplayer()) {
				highlight = p.canRedeem();
			} else if (getGameLayout().getGame().getLocalPlayer().getId() == p.getId()) {
				highlight = p.canRedeem();
			}
		}
		return highlight;
	}
	
	@Override
	public boolean buttonHit() {
		boolean hit = false;
		// Outside the tutorial and from stage 2 on, the tap is consumed and opens the cards;
		// otherwise false is returned.
		if (!getGameLayout().getGame().isTutorial() && getGameLayout().getGame().getStage() >= 2) {
			hit = true;
			showCardLayout();
		}
		return hit;
	}
	
	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public Point getCenter() {
		return new Point((int)getBounds().centerX(), (int)getBounds().centerY());
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Paint p = getPaint();
		Player player = getGameLayout().getGame().getCurrentPlayer();
		if (player != null) {
			int cards = player.numCards();
			int alpha = isHighlighted(player) ? 0xff : ALPHA_FADE;
			p.setAlpha(alpha);
			super.onDraw(canvas);
			
			// A card style of -1 hides the count. The filter is cleared first so the digits are
			// not tinted.
			if (SettingsManager.cardStyle() != -1) {
				p.setColorFilter(null);
				drawText(canvas, alpha, cards);
			}
		}
	}
	
	@Override
	protected void setPostTranslate(Matrix m, Canvas c, boolean landscape) {
		// In portrait the bitmap's width and height swap roles in the offsets. For example, a
		// 480x800 canvas and a 64x48 bitmap give x = 240-48 = 192 and y = 800-64-8 = 728.
		if (landscape) {
			m.postTranslate(CARDS_ICON_SIDE, (c.getHeight() - mBitmap.getHeight()) / 2);
		} else {
			m.postTranslate(c.getWidth() / 2 - mBitmap.getHeight(), c.getHeight() - mBitmap.getWidth() - CARDS_ICON_SIDE);
		}
	}
	
	public void showCardLayout() {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
		getGameLayout().showCards();
	}
	
	@Override
	public boolean useColorFilterPlayer() {
		return true;
	}
	
}
