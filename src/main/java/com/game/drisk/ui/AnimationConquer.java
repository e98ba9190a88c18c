/*
 * Fades a conquered territory from its own true colours toward the conquering territory's over a
 * fixed time. Each onUpdate adds the elapsed time to age and writes the blended pair into the
 * target through setCustomColors, so onDraw draws nothing itself. The invalid bounds are the
 * territory's bounds, scaled and centred on its screen position. complete can end the fade early.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.game.drisk.Player;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class AnimationConquer extends Animation {

	private static final int ANIMATION_TIME = 1750;
	
	private final Territory currentTerritory;
	private final Territory targetTerritory;
	private Rect bounds;
	private int age;
	
	public AnimationConquer(int startTime, GameLayout2 gameLayout2, Territory currentTerritory, Territory targetTerritory, Player player) {
		super(startTime, gameLayout2);
		
		age = 0;
		
		this.currentTerritory = currentTerritory;
		this.targetTerritory = targetTerritory;
		
		// Centres the rect on the origin, scales every edge, puts the top-left at the screen
		// centre, then shifts back by half the size. Example: a 100×60 territory at scale 2
		// becomes -50..50 by -30..30, then -100..100 by -60..60, and ends 200×120 centred on the
		// territory.
		bounds = new Rect(this.targetTerritory.getBounds());
		float scale = gameLayout2.getTransform().getScale();
		bounds.offsetTo(bounds.width()/-2, bounds.height()/-2);
		bounds.left *= scale;
		bounds.top *= scale;
		bounds.right *= scale;
		bounds.bottom *= scale;
		
		bounds.offsetTo(
				(int)gameLayout2.getTransform().transformX(this.targetTerritory.getCenter().x),
				(int)gameLayout2.getTransform().transformY(this.targetTerritory.getCenter().y)
				);
		bounds.offset(bounds.width()/-2, bounds.height()/-2);
	}

	/**
	 * Pushes age past the limit, so the next onUpdate returns false without writing another blend.
	 */
	public void complete() {
		age = ANIMATION_TIME + 1;
	}

	@Override
	public Rect getInvalidBounds() {
		return bounds;
	}
	
	public boolean isComplete() {
		return age > ANIMATION_TIME;
	}
	
	@Override
	public void onDraw(Canvas canvas) {}

	@Override
	public boolean onUpdate(int delta) {
		age += delta;
		
		boolean complete = isComplete();
		
		//blend colors
		if(complete) {
			complete();
		}
		else {
			// Goes from 0 toward 1 over the animation; an age of 875 gives 0.5.
			float percent = (float)age/(float)ANIMATION_TIME;
			int color1 = DrawingUtil.colorBlend(targetTerritory.getTrueColor(), currentTerritory.getTrueColor(), percent);
			int color2 = DrawingUtil.colorBlend(targetTerritory.getTrueColor2(),currentTerritory.getTrueColor2(),percent);
			targetTerritory.setCustomColors(color1, color2);
		}
		
		return !complete;
	}

}
