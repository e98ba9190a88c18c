/*
 * Base for a drawn effect. Each one holds an id and must report the area it covers, draw itself,
 * and advance by the elapsed milliseconds until onUpdate returns false.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.game.drisk.ui2.GameLayout2;

/**
 * One effect run by the EffectsLayer, keyed there by its id.
 */
public abstract class Animation {

	public final int id;

	/**
	 * The layout passed in is not kept here; subclasses store it if they need it.
	 */
	public Animation(int id, GameLayout2 gameLayout2) {
		this.id = id;
	}

	/**
	 * The screen area the animation covers, redrawn after each update.
	 */
	public abstract Rect getInvalidBounds();

	public abstract void onDraw(Canvas canvas);

	/**
	 * Advances the animation by delta ms.
	 * @return false once the animation is finished
	 */
	public abstract boolean onUpdate(int delta);
}
