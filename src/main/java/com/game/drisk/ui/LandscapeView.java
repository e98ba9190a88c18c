/*
 * Skips drawing whenever the canvas is taller than wide, and otherwise hands the canvas to the
 * subclass's landscapeDraw.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Base class for views that only support landscape drawing.
 *
 *
 */
public abstract class LandscapeView extends View {

	public LandscapeView(Context context) {
		super(context);
	}

	protected abstract void landscapeDraw(Canvas canvas);

	@Override
	public void onDraw(Canvas canvas) {
		// A square canvas is not skipped, so it still gets drawn.
		if (canvas.getHeight() > canvas.getWidth()) {
			return;
		}

		landscapeDraw(canvas);
	}

}
