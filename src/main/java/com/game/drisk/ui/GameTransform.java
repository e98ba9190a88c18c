package com.game.drisk.ui;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Holds the transform variables for panning/scaling
 *
 *
 */
public class GameTransform {

	/**
	 * Pan is in map units and is applied before scale. Example: x = 10, pan 5 and scale 2 give 30.
	 */
	private float scale = 1f;
	private Point panView = new Point(0, 0);
	private Point panLast = null;

	public GameTransform() {
		reset();
	}

	public int getPanLastX() {
		return panLast.x;
	}

	public int getPanLastY() {
		return panLast.y;
	}

	public int getPanX() {
		return panView.x;
	}

	public int getPanY() {
		return panView.y;
	}

	public float getScale() {
		return scale;
	}

	public void offsetView(int offsetX, int offsetY) {
		panView.offset(offsetX, offsetY);
	}

	public void reset() {
		scale = 1;
		panView = new Point(0, 0);
		// panLast is null outside a pan. The getPanLast methods must only be called after
		// setPanLast.
		panLast = null; // null means we aren't in a pan mode
	}

	public void setPanLast(int x, int y) {
		if (panLast == null) {
			panLast = new Point(x, y);
		} else {
			panLast.set(x, y);
		}
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Returns true when no pan is in progress, that is, when a new pan may begin.
	 */
	public boolean startPan() {
		return panLast == null;
	}

	public void stopPan() {
		panLast = null;
	}

	/**
	 * Takes on-map coordinates and transforms it to canvas drawing coordinates.
	 * Point is supplied and result created- values of arguments are not mutated.
	 *
	 * @return new point.
	 */
	public Point transform(Point point) {
		return new Point((int) ((point.x + getPanX()) * getScale()), (int) ((point.y + getPanY()) * getScale()));
	}

	public PointF transform(PointF point) {
		return new PointF((point.x + getPanX()) * getScale(), (point.y + getPanY()) * getScale());
	}

	public float transformX(float x) {
		return (x + getPanX()) * getScale();
	}

	public float transformY(float y) {
		return (y + getPanY()) * getScale();
	}

}
