/*
 * Animates a white ring that expands from a fixed screen point and fades as it grows. Each update
 * raises the radius through setRadius, which also keeps the invalid bounds in step, and the
 * animation ends once the radius reaches 30.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.game.drisk.app.GameActivity;
import com.game.drisk.ui2.GameLayout2;

public class AnimationIndicator extends Animation {

	private static final int RING_MAX_RADIUS = 30;
	private static final float RING_SPEED = 0.02f;
	private static final int RING_STROKE = 2;
	
	private Paint paint;
	private float radius;
	private final Point indicatorLocation;
	private Rect indicatorBounds;
	
	public AnimationIndicator(int startTime, GameLayout2 gameLayout2, Point indicatorLocation) {
		super(startTime, gameLayout2);
		
		this.indicatorLocation = indicatorLocation;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.dip(RING_STROKE));
		indicatorBounds = new Rect();
		// Runs after the paint is set up, because the bounds depend on its stroke width.
		setRadius(0);
	}

	@Override
	public Rect getInvalidBounds() {
		return indicatorBounds;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(radius != 0) {
			// Alpha falls linearly with growth; at radius 15 it is round(127.5) = 128.
			paint.setAlpha(Math.round(255 * (1 - (radius/RING_MAX_RADIUS))));
			canvas.drawCircle(indicatorLocation.x, indicatorLocation.y, GameActivity.dip(radius), paint);
		}
	}

	@Override
	public boolean onUpdate(int delta) {
		// At 0.02 per delta unit the ring needs 1500 units to reach its maximum.
		setRadius(radius + delta * RING_SPEED);
		
		return radius < RING_MAX_RADIUS;
	}
	
	protected void setRadius(float r) {
		radius = r;
		// The pad of twice the stroke width keeps the antialiased edge of the ring inside the
		// redrawn area.
		indicatorBounds.set(
				indicatorLocation.x - (int)GameActivity.dip(radius) - 2*(int)paint.getStrokeWidth(),
				indicatorLocation.y - (int)GameActivity.dip(radius) - 2*(int)paint.getStrokeWidth(),
				indicatorLocation.x + (int)GameActivity.dip(radius) + 2*(int)paint.getStrokeWidth(),
				indicatorLocation.y + (int)GameActivity.dip(radius) + 2*(int)paint.getStrokeWidth()
				);
	}
}
