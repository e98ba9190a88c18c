/*
 * Wraps a GestureDetector built on an InputListener, so that whoever feeds it touch events can
 * also send the lift of a finger to the same listener.
 */
package com.game.drisk.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that also hands the end of a gesture to its InputListener, which the platform
 * detector does not report.
 */
public class CustomGestureDetector extends GestureDetector {
	private final InputListener inputListener;

	@SuppressWarnings("deprecation")
	public CustomGestureDetector(InputListener inputListener) {
		// InputListener is also the double tap listener.
		super(inputListener);
		this.inputListener = inputListener;
	}

	/**
	 * GestureDetector never calls this itself. The caller must call it when a finger lifts, and it
	 * gets back the listener's result.
	 */
	public boolean onUp(MotionEvent event) {
		return inputListener.onUp(event);
	}
}
