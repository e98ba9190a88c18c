/*
 * Handles a pinch by multiplying the board's scale by the gesture's factor and clamping the result
 * between MIN_SCALE and MAX_SCALE. The board is scaled about the pinch focus. The bounds are
 * package-visible so that ZoomBar can map the same range onto its track.
 */
package com.game.drisk.ui;

import android.graphics.Point;
import android.view.ScaleGestureDetector;

import com.game.drisk.ui2.GameLayout2;

/**
 * Pinch zoom: scales the board about the pinch focus, kept between MIN_SCALE and MAX_SCALE.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
	// The tutorial shows zooming from 1 to 2.
	static final float MIN_SCALE = 1f;
	static final float MAX_SCALE = 2f;

	private final GameLayout2 gameLayout2;

	public ScaleListener(GameLayout2 gameLayout2) {
		this.gameLayout2 = gameLayout2;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = gameLayout2.getScale();
		// At scale 1.5, a factor of 1.6 gives 2.4, which is clamped to 2; a factor of 0.5 gives
		// 0.75, which is clamped to 1.
		float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
		// setScale holds still the point whose product with the current scale is the focus on
		// screen.
		gameLayout2.setScale(newScale, new Point((int) (detector.getFocusX() / scale), (int) (detector.getFocusY() / scale)));
		// Returning true tells the detector the factor was used, so the next factor is measured
		// from this point.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// The lift that ends the pinch is then not taken as a game bar action.
		gameLayout2.setScaling(true);
		// Returning true lets the detector go on sending scale events for this pinch.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// scaling is cleared by GameLayout2.onUp
	}
}
