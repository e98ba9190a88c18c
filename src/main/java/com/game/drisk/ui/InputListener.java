package com.game.drisk.ui;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.ui2.GameLayout2;

/**
 * Detects the game gesture events.
 *
 */
public class InputListener extends GestureDetector.SimpleOnGestureListener {
	private GameLayout2 gameLayout2;
	private Point eventStart;

	public InputListener(GameLayout2 gameLayout2) {
		super();
		this.gameLayout2 = gameLayout2;
		this.eventStart = new Point();
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		gameLayout2.doubleTap(event);
		// the result is ignored; the event is always consumed
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		eventStart.set((int) event.getX(), (int) event.getY());
		return true; // returning true lets the detector report the rest of the gesture
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		gameLayout2.longEvent(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		gameLayout2.slideEvent(e1, e2);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	/**
	 * Handles the end of a gesture. If the pointer barely moved since onDown(),
	 * the event is also passed on as a tap.
	 */
	public boolean onUp(MotionEvent event) {
		// A release within 32 dip of the press also counts as a tap. onUp runs first so any slide
		// is ended before the tap is handled.
		if (DrawingUtil.distance(eventStart.x, eventStart.y, (int) event.getX(), (int) event.getY())
				< DipActivity.dip(32)) {
			gameLayout2.onUp(event);
			gameLayout2.tapEvent(event);
			return true;
		}

		return gameLayout2.onUp(event);
	}

}
