/*
 * Draws a zoom slider over the board and turns a slide along it into a scale. The track is worked
 * out from the canvas size on the first draw after a rotation. Both the knob and the slide map the
 * scale range from ScaleListener onto a level from 0 to 1 along that track. Sizes are given in dip
 * and turned into pixels with DipActivity.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.ui2.GameLayout2;

/**
 * Zoom slider for devices without pinch zoom. It lies along the right edge in landscape, which is
 * the top edge in portrait; the zoom grows towards the top (landscape) or left (portrait) end.
 */
public class ZoomBar {
	/**
	 * These sizes are in dip; each use turns them into pixels.
	 */
	private static final int BAR_MARGIN = 24;
	private static final int BAR_WIDTH = 6;
	private static final int KNOB_RADIUS = 10;
	/**
	 * Colours are ARGB: a half-clear black bar and a mostly solid white knob.
	 */
	private static final int COLOR_BAR = 0x88000000;
	private static final int COLOR_KNOB = 0xCCFFFFFF;

	private final GameLayout2 gameLayout2;
	private final Paint paint;
	// A line from the max zoom end to the min zoom end; null until the first draw after a
	// rotation.
	private RectF track;

	public ZoomBar(GameLayout2 gameLayout2) {
		this.gameLayout2 = gameLayout2;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void onDraw(Canvas canvas) {
		// In landscape, the track is a vertical line at the right margin, running from a quarter
		// to three quarters of the height. In portrait, it is a horizontal line at the top margin,
		// running across the middle half of the width.
		if (track == null) {
			float margin = DipActivity.dip((float) BAR_MARGIN);
			if (gameLayout2.getGameActivity().isLandscapeMode())
				track = new RectF(canvas.getWidth() - margin, canvas.getHeight() / 4f, canvas.getWidth() - margin, canvas.getHeight() * 3 / 4f);
			else
				track = new RectF(canvas.getWidth() / 4f, margin, canvas.getWidth() * 3 / 4f, margin);
		}

		// Turns the scale into a level: scale 1.5 gives (1.5 - 1) / (2 - 1) = 0.5.
		float level = (gameLayout2.getScale() - ScaleListener.MIN_SCALE) / (ScaleListener.MAX_SCALE - ScaleListener.MIN_SCALE);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(DipActivity.dip((float) BAR_WIDTH));
		paint.setColor(COLOR_BAR);
		canvas.drawLine(track.left, track.top, track.right, track.bottom, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR_KNOB);
		// Level 0 puts the knob at the (right, bottom) end and level 1 at the (left, top) end. One
		// of the two coordinates never moves, because the track is a straight line.
		canvas.drawCircle(track.right - level * track.width(), track.bottom - level * track.height(), DipActivity.dip((float) KNOB_RADIUS), paint);
	}

	public void orientationChanged() {
		track = null;
	}

	/**
	 * A slide that starts on the bar sets the zoom from where the finger is along it.
	 * @return true if the slide was taken
	 */
	public boolean slideEvent(MotionEvent e1, MotionEvent e2) {
		// Before the first draw there is no track, so every slide goes to other handlers.
		if (track == null)
			return false;

		RectF hit = new RectF(track);
		// The hit area reaches twice the knob radius beyond the line on every side, so a finger
		// does not have to land exactly on the thin bar.
		hit.inset(-DipActivity.dip((float) KNOB_RADIUS * 2), -DipActivity.dip((float) KNOB_RADIUS * 2));
		if (!hit.contains(e1.getX(), e1.getY()))
			return false;

		// A track with height is the landscape one. With the track running from y 200 to 600, a
		// finger at y 300 gives (600 - 300) / 400 = 0.75, which means scale 1.75.
		float level = track.height() > 0 ? (track.bottom - e2.getY()) / track.height() : (track.right - e2.getX()) / track.width();
		// A finger past either end sets the minimum or maximum zoom rather than going beyond it.
		level = Math.max(0f, Math.min(1f, level));

		// Zooms about the middle of the board; setScale takes the screen point divided by the
		// current scale.
		float scale = gameLayout2.getScale();
		gameLayout2.setScale(ScaleListener.MIN_SCALE + level * (ScaleListener.MAX_SCALE - ScaleListener.MIN_SCALE),
				new Point((int) (gameLayout2.getWidth() / 2 / scale), (int) (gameLayout2.getHeight() / 2 / scale)));
		return true;
	}
}
