/*
 * Animates one spark of an attack explosion near a target territory. The constructor places it at
 * a random screen offset from the territory centre and picks a random colour, a random maximum
 * radius and, half the time, a random start delay. onUpdate counts the delay down, then grows the
 * radius until it passes the maximum and returns false. onDraw paints a radial-gradient circle
 * whose centre colour fades in the second half of the growth. The invalid bounds stay a fixed
 * square around the territory.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.game.drisk.Game;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class AnimationAttack extends Animation {
	
	private static final float EXPLODE_SPEED = 0.013f;
	private static final int EXPLODE_MAX_SPREAD = 25;
	private static final int EXPLODE_MIN_SPREAD = 15;
	private static final int EXPLODE_MAX_SIZE = 16;
	private static final int EXPLODE_MIN_SIZE = 8;
	private static final int[] BASE_COLORS = {
		0xffffff00,
		0xffffffff,
		0xffffff80
		};	
	private static final int START_DELAY_MAX = 350;
	
	private final Territory target;
	private final Paint paint;
	private final Rect bounds;
	private final float maxRadius;
	private final int color;
	
	private int startDelay;
	
	private Point location;
	/**
	 * Starts at 0.1; onDraw skips drawing until the radius reaches 1.
	 */
	float radius;
	
	public AnimationAttack(int startTime, GameLayout2 gameLayout2, Territory target) {
		super(startTime, gameLayout2);
		this.target = target;
		
		//choose location along diff angle
		location = target.getCenter();
		location = gameLayout2.transform(location);
		color = BASE_COLORS[Game.getRandom().nextInt(BASE_COLORS.length)];
		float angle = Game.getRandom().nextFloat() * (float)Math.PI * 2.0f;
		// nextInt is exclusive, so the spread is 15 + 0..9, that is 15 to 24 dip from the centre.
		float size = DipActivity.dip(EXPLODE_MIN_SPREAD + Game.getRandom().nextInt(EXPLODE_MAX_SPREAD - EXPLODE_MIN_SPREAD));
		// Since sin(-a) = -sin(a) and cos(-a) = cos(a), this moves by (size·sin a, -size·cos a);
		// angle 0 puts the spark straight above the centre.
		location.offset(
				(int)(-1 * size * Math.sin(angle * -1)), 
				(int)(-1 * size * Math.cos(angle * -1))
				);
		
		radius = 0.1f;
		// Gives a maximum radius from 8 to 15.
		maxRadius = Game.getRandom().nextInt(EXPLODE_MAX_SIZE - EXPLODE_MIN_SIZE) + EXPLODE_MIN_SIZE;
		//determines whether it starts at 0, or at a random time in closer time
		startDelay = Game.getRandom().nextBoolean() ? 0 : Game.getRandom().nextInt(START_DELAY_MAX);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		
		Point center = gameLayout2.transform(target.getCenter());
		bounds = new Rect();
		// The 41 dip half-size covers the largest offset, 24, plus the largest radius, 15, for a
		// total of 39 dip.
		bounds.set(
				center.x - DipActivity.dip(41), 
				center.y - DipActivity.dip(41), 
				center.x + DipActivity.dip(41), 
				center.y + DipActivity.dip(41)
				);
	}

	@Override
	public Rect getInvalidBounds() {
		return bounds;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(radius >= 1) {
			//radial gradient, color appears to fade
			paint.setShader(new RadialGradient(location.x, location.y, DipActivity.dip(radius), DrawingUtil.colorBlend(
					color, 
					0x00ffff00, 
					radius*2 < maxRadius ? 0 : (radius*2/maxRadius) - 1f
					), 0x00ff0000, Shader.TileMode.CLAMP));
			canvas.drawCircle(location.x, location.y, DipActivity.dip(radius), paint);
	
			paint.setShader(null);
		}
	}

	@Override
	public boolean onUpdate(int delta) {
		boolean update = true;
		// The update that takes the delay to zero or below sets it to -1 without growing the
		// spark; negative values mean the delay is over.
		if(startDelay > 0) {
			startDelay -= delta;
			if(startDelay <= 0)
				startDelay = -1;
		}
		else {
			//makes radius follow a expand->dissipate process
			if(startDelay == -1)
				startDelay = -2;
			// At 0.013 per delta unit, a spark with maximum radius 15 needs about 1150 units to
			// finish.
			radius += delta*EXPLODE_SPEED;
			if(radius > maxRadius)
				update =  false;
		}
		
		return update;
	}
}
