/*
 * Shows a text notification over the game view, controlled by the MODE_ bit flags passed to
 * showNotification. On its first visible draw, onDraw builds a full-width bar centered vertically,
 * rotates the canvas -90 degrees about the bar's center in portrait, and draws either shadowed
 * text alone or a dimmed screen with a glowing bar. onTouchEvent claims touches while visible and,
 * for closeable notifications, clears the mode on the first touch. Both draw paths share one
 * Paint, so each resets its mask filter after use.
 */
package com.game.drisk.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;

public class NotificationBar {

	public static final int BAR_COLOR = 0xAA000000;
	public static final int BAR_HEIGHT = 32;
	public static final int TEXT_COLOR = 0xFFFFFFFF;
	public static final int TEXT_SIZE = 20;
	/**
	 * VISIBLE, CLOSEABLE and SIMPLE are separate bits combined with |, and MODE_CLEAR (0) hides
	 * the notification. For example, 1|2 = 3 is a closeable full bar and 1|4 = 5 is simple text
	 * that no touch closes.
	 */
	public static final int MODE_CLEAR = 0;
	public static final int MODE_VISIBLE = 1;
	public static final int MODE_CLOSEABLE = 2;
	public static final int MODE_SIMPLE = 4;

	private static final int SIMPLE_OFFSET_Y = 70;
	public static final int SIMPLE_SHADOW = 4;
	public static final int GLOW_AMOUNT = 8;
	private final Matrix mScratchMatrix = new Matrix();
	/**
	 * Created on the first visible draw from that canvas's size and reused afterwards; it is never
	 * reset to null.
	 */
	private Rect bar;
	private final Paint paint;
	private String text;
	private int color;
	private int mode;
	private final GameActivity mGameActivity;

	public NotificationBar(GameActivity activity) {
		mGameActivity = activity;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	private void drawFull(Canvas canvas, boolean landscape) {
		// dim the whole screen
		paint.setTextSize(DipActivity.dip(TEXT_SIZE));
		paint.setColor(0xBB000000);
		canvas.drawPaint(paint);

		// glow
		paint.setColor(color);
		// An OUTER blur paints only outside the rectangle's edges, so the glow color rings the bar
		// without showing under it.
		paint.setMaskFilter(new BlurMaskFilter(GLOW_AMOUNT,
				BlurMaskFilter.Blur.OUTER));
		canvas.drawRect(bar, paint);
		paint.setMaskFilter(null);
		// draw bar
		paint.setColor(BAR_COLOR);
		canvas.drawRect(bar, paint);

		// draw text
		paint.setColor(TEXT_COLOR);
		// The text is centered horizontally, with its baseline at bar.top + dip(32) - dip(20)/2.
		// At density 1, that is 22 pixels below the bar's top.
		canvas.drawText(text, bar.width() / 2,
				bar.top + DipActivity.dip(BAR_HEIGHT) - DipActivity.dip(TEXT_SIZE) / 2,
				paint);
	}

	private void drawSimple(Canvas canvas, boolean landscape) {
		paint.setTextSize(DipActivity.dip(14));
		// draw text
		paint.setColor(Color.BLACK);

		paint.setMaskFilter(new BlurMaskFilter(SIMPLE_SHADOW,
				BlurMaskFilter.Blur.SOLID));

		int y;

		// In landscape, the baseline sits 70 dip above the bottom. In portrait, the canvas is
		// rotated, so the width minus half the width-height difference is used; for 1280x720 at
		// density 1 that gives 1280 - 280 - 70 = 930.
		if (landscape) {
			y = canvas.getHeight()
					- DipActivity.dip(SIMPLE_OFFSET_Y);
		} else {
			y = canvas.getWidth()
					- ((canvas.getWidth() - canvas.getHeight()) / 2)
					- DipActivity.dip(SIMPLE_OFFSET_Y);
		}

		// The black pass with a SOLID blur forms the shadow, and the white pass without the filter
		// is drawn over it.
		canvas.drawText(text, bar.width() / 2, y, paint);
		paint.setMaskFilter(null);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, bar.width() / 2, y, paint);

	}

	/**
	 * Clear notification bar.
	 */
	public void clearNotification() {
		this.mode = MODE_CLEAR;
	}

	public void onDraw(Canvas canvas) {
		if ((mode & MODE_VISIBLE) != 0) {
			if (bar == null) {
				int ytop = (canvas.getHeight() - DipActivity.dip(BAR_HEIGHT)) / 2;

				bar = new Rect(0, ytop, canvas.getWidth(), ytop
						+ DipActivity.dip(BAR_HEIGHT));
			}

			boolean landscape = mGameActivity.isLandscapeMode();

			// save and restore keep the portrait rotation from reaching later drawing on this
			// canvas.
			canvas.save();

			if (!landscape) {
				canvas.rotate(-90, bar.centerX(), bar.centerY());
			}

			if ((mode & MODE_SIMPLE) > 0) {
				drawSimple(canvas, landscape);
			} else {
				drawFull(canvas, landscape);
			}

			canvas.restore();
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		if ((mode & MODE_VISIBLE) != 0) {
			// A non-closeable notification claims every touch and stays. A closeable one is
			// cleared by the touch; a full bar then claims that touch, while simple text returns
			// false and lets it pass through.
			if ((mode & MODE_CLOSEABLE) == 0) {
				return true;
			} else {
				boolean consume = (mode & MODE_SIMPLE) != 0;
				mode = 0;

				if (!consume) {
					return true;
				}
			}
		}

		return false;
	}

	public void orientationChanged() {
	}

	/**
	 * Shows a notification. A closeable notification is dismissed by the next touch; otherwise it
	 * stays until {@link #clearNotification()} is called.
	 * 
	 * @param text the notification text to show
	 * @param color the glow color around the bar
	 * @param mode combination of the MODE_ flags
	 */
	public void showNotification(String text, int color, int mode) {
		// The bar rectangle is kept, so a new notification reuses the size from the first draw.
		this.color = color;
		this.text = text;
		this.mode = mode;
	}

}
