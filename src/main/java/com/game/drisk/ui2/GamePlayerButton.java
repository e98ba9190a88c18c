/*
 * Draws a bitmap button onto a canvas and turns taps that land on it into a subclass action. On
 * the first onDraw the button builds its transform matrix and screen bounds: it rotates the bitmap
 * about its centre in portrait mode, and the subclass then moves it into place through
 * setPostTranslate. contains and tapEvent test touches against those bounds, so both return false
 * until the button has been drawn once. orientationChanged clears the matrix, which makes the next
 * draw rebuild the matrix and the bounds. Subclasses supply the bitmap and the hit action, and
 * they can add a player colour filter or a preDraw step.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

abstract public class GamePlayerButton {
	
	private final GameLayout2 mGameLayout2;
	/**
	 * Bitmap rectangle mapped through mButtonMatrix, which makes it the on-screen hit area; stays
	 * null until the first draw.
	 */
	private RectF mBounds;
	private final Paint mPaint;
	/**
	 * Lazily built transform; null means it must be rebuilt on the next draw.
	 */
	private Matrix mButtonMatrix;
	
	public GamePlayerButton(final GameLayout2 gameLayout) {
		mGameLayout2 = gameLayout;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}
	
	abstract public Bitmap getBitmap();
	
	public Paint getPaint() {
		return mPaint;
	}
	
	public boolean isVisible() {
		return true;
	}
	
	public void onDraw(final Canvas canvas) {
		if (!isVisible()) return;
		
		final Bitmap bitmap = getBitmap();
		
		// Size comes from whatever bitmap is current at this first draw, so a later bitmap of
		// another size keeps the old matrix and bounds.
		if (null == mButtonMatrix) {
			mBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			mButtonMatrix = new Matrix();
			// These three steps rotate about the bitmap centre: for a 64x32 bitmap, the centre
			// (32,16) is moved to the origin, rotated by -90 in portrait, then moved back to
			// (32,16).
			mButtonMatrix.setTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			mButtonMatrix.postRotate(mGameLayout2.getGameActivity().isLandscapeMode() ? 0 : -90);
			mButtonMatrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			setPostTranslate(mButtonMatrix, canvas, mGameLayout2.getGameActivity().isLandscapeMode());
			
			// mapRect replaces the rectangle with the axis-aligned box of its transformed corners,
			// so hit tests use screen coordinates that include the rotation.
			mButtonMatrix.mapRect(mBounds);
		}
		
		// Reset on every draw because the current player changes between turns.
		mPaint.setColorFilter(useColorFilterPlayer()
				? GameLayout2.getColorFilter(mGameLayout2.getGame().getCurrentPlayer().getId())
				: null);
		
		// Runs before the bitmap is drawn, so anything preDraw paints lies underneath the button.
		preDraw(mButtonMatrix, canvas, mBounds, mPaint);
		
		canvas.drawBitmap(bitmap, mButtonMatrix, mPaint);
	}
	
	protected void preDraw(final Matrix buttonMatrix, Canvas canvas, final RectF buttonBounds, final Paint paint){};
	
	abstract protected void setPostTranslate(Matrix matrix, Canvas canvas, boolean isLandscape);
	
	public boolean useColorFilterPlayer() {
		return false;
	}
	
	abstract public boolean buttonHit();
	
	public boolean contains(MotionEvent event) {
		return null == mBounds ? false : mBounds.contains(event.getX(), event.getY());
	}
	
	/**
	 * Performs the same bounds test as contains, then passes along buttonHit's result as whether
	 * the tap was consumed.
	 */
	public boolean tapEvent(final MotionEvent event) {
		
		if (null != mBounds && mBounds.contains(event.getX(), event.getY())) {
			return buttonHit();
		}
		return false;
	}
	
	public GameLayout2 getGameLayout() {
		return mGameLayout2;
	}
	
	public RectF getBounds() {
		return mBounds;
	}
	
	public void orientationChanged() {
		mButtonMatrix = null; // The buttons will be recalculated
	}
}
