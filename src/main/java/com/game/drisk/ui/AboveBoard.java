/*
 * Draws the overlay above the game board: a crosshair, ring and four inward arrowheads over the
 * target territory, the combat dice between the two fighting territories, and three on-screen
 * controls (troop cycle, view cycle, cards icon). The constructor builds the arrow path, loads the
 * dice bitmaps and creates the paints once, so each draw reuses them. onDraw checks the layout's
 * view-mode flags before drawing each element. Orientation changes go to all three controls, and a
 * tap goes to them in turn until one consumes it.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.CardsIcon2;
import com.game.drisk.ui2.GameLayout2;
import com.game.drisk.ui2.TroopCycle;
import com.game.drisk.ui2.ViewCycle;

public class AboveBoard {
	
	/**
	 * With PAD at 0, the PAD*2 terms in quadrupleArrow add nothing to the arrow coordinates.
	 */
	private static final int PAD = 0;
	/**
	 * Radius of the target ring in unscaled units; the crosshair lines stop 4 units beyond it,
	 * leaving a gap around the ring.
	 */
	private static final int CENTER_BUFFER = 19;
	private static final float RING_WIDTH = 1.0f;
	private static final int ARROW_SIZE = 4;
	/**
	 * Side of the square box that holds the four arrowheads; drawCrossHair shifts the box by half
	 * this size so it is centred on the territory.
	 */
	private static final int TOTAL_SIZE = 46;
	
	/**
	 * Built once with its box at the origin; drawCrossHair offsets a copy, so this template never
	 * moves.
	 */
	private final Path arrow;
	private final GameLayout2 gameLayout2;
	
	/**
	 * Entry d-1 holds face d, matching the dice[d-1] lookup in drawDi, so die values must lie from
	 * 1 to 9.
	 */
	private static final int[] DICE_RES = {
		R.drawable.dice_1,
		R.drawable.dice_2,
		R.drawable.dice_3,
		R.drawable.dice_4,
		R.drawable.dice_5,
		R.drawable.dice_6,
		R.drawable.dice_7,
		R.drawable.dice_8,
		R.drawable.dice_9,
	};	
	private static final int DI_CROSS_COLOR = 0xaaaa0000;
	private static final int DI_CROSS_WIDTH = 2;
	/**
	 * Distance from a territory's centre to its first die goes through GameActivity.scale, while
	 * the spacing between dice goes through DipActivity.dip.
	 */
	private static final int DI_INITIAL_PAD = 36;
	private static final int DI_OFFSET = 38;
	
	private Bitmap[] dice = new Bitmap[DICE_RES.length];
	/**
	 * Half the width of the first face bitmap; it is the half-extent used to place and cross out
	 * every die, so all faces are taken to share that width.
	 */
	private int diceCenter;
	
	private Paint diceTransparentPaint;
	private Paint diceCrossPaint;
	
	private TroopCycle troopCycle;
	private ViewCycle viewCycle;
	private CardsIcon2 cardsIcon;
	
	public AboveBoard(GameLayout2 gl) {
		gameLayout2 = gl;
		
		arrow = new Path();
		quadrupleArrow();
		
		loadDice();
		
		troopCycle = new TroopCycle(gl);
		viewCycle = new ViewCycle(gl);
		cardsIcon = new CardsIcon2(gl);
		
		diceTransparentPaint = new Paint();
		// DST_IN keeps the bitmap's pixels but multiplies their alpha by the filter colour's
		// alpha, so unmatched dice are drawn faded.
		diceTransparentPaint.setColorFilter( new PorterDuffColorFilter(0xaa000000, PorterDuff.Mode.DST_IN));
		diceCrossPaint = new Paint();
		diceCrossPaint.setAntiAlias(true);
		diceCrossPaint.setColor(DI_CROSS_COLOR);
		diceCrossPaint.setStrokeWidth(DipActivity.dip(DI_CROSS_WIDTH));
	}
	
	//a lower die is crossed out; on a tie only the attacker's die is
	private boolean crossOut(int di, int otherDi, boolean attacking){
		// Example: attacker 4 against defender 4 crosses only the attacker's die; a 5 against a 3
		// crosses the 3 on either side.
		if(di != otherDi)
			return di < otherDi;
		return attacking;
	}
	
	private void drawCrossHair(Canvas canvas, Territory t) {
		Point c = t.getCenter();
		// Territory centres are in map coordinates and must be moved into screen space before
		// drawing.
		Point p = gameLayout2.transform(c);
		
		//crosshair lines
		Paint paint = new Paint();
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorLine());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.scale(RING_WIDTH));
		
		//left
		canvas.drawLine(
				0, 
				p.y, 
				p.x - GameActivity.scale(CENTER_BUFFER + 4), 
				p.y, 
				paint
				);
		//right
		canvas.drawLine(
				p.x + GameActivity.scale(CENTER_BUFFER + 4), 
				p.y, 
				canvas.getWidth(), 
				p.y, 
				paint
				);
		//top
		canvas.drawLine(
				p.x, 
				0,
				p.x, 
				p.y - GameActivity.scale(CENTER_BUFFER + 4), 
				paint
				);
		//bottom
		canvas.drawLine(
				p.x, 
				p.y + GameActivity.scale(CENTER_BUFFER + 4),
				p.x, 
				canvas.getHeight(), 
				paint
				);
		
		//arrow
		paint.setAntiAlias(true);
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorArrow());
		paint.setStyle(Paint.Style.FILL);
		
		Path a = new Path();
		// Offsetting into a new path leaves the arrow template unchanged; the box's top-left lands
		// half of TOTAL_SIZE up and left of the centre.
		arrow.offset(
				p.x - GameActivity.scale(TOTAL_SIZE)/2, 
				p.y - GameActivity.scale(TOTAL_SIZE)/2, 
				a
				);
		
		canvas.drawPath(a, paint);
		
		//ring
		RectF ring = new RectF(
				p.x - GameActivity.scale(CENTER_BUFFER), 
				p.y - GameActivity.scale(CENTER_BUFFER), 
				p.x + GameActivity.scale(CENTER_BUFFER), 
				p.y + GameActivity.scale(CENTER_BUFFER)
				);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.scale(RING_WIDTH));
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorRing());
		
		canvas.drawOval(ring, paint);
	}
	
	private void drawCrossOut(Canvas canvas, Point p) {
		canvas.drawLine(
				p.x - diceCenter, 
				p.y - diceCenter,
				p.x + diceCenter,
				p.y + diceCenter,
				diceCrossPaint
				);
		canvas.drawLine(
				p.x + diceCenter, 
				p.y - diceCenter,
				p.x - diceCenter,
				p.y + diceCenter,
				diceCrossPaint
				);
	}
	
	private void drawDi(Canvas canvas, Point p, int d, boolean enabled, boolean crossOut) {
		// A null paint draws the bitmap as is, and the faded paint marks a die that has no
		// opposing die.
		canvas.drawBitmap(dice[d-1], p.x - diceCenter, p.y - diceCenter, enabled ? null : diceTransparentPaint);
		if(crossOut)
			drawCrossOut(canvas, p);
	}
	
	/**
	 * Lays one side's dice in a row from the territory outward along angle, pairing dice from the
	 * end of each array. Example: attack {6,4,2} against defence {5,3}: i=0 pairs 2 with 3 and
	 * crosses the 2, i=1 pairs 4 with 5 and crosses the 4, and i=2 draws the 6 faded because the
	 * defence has no third die.
	 */
	private void drawDiceAlong(Canvas canvas, Point c, int[] di, int[] otherDi, float angle, boolean attacking) {
		Point p = gameLayout2.transform(c);
		// p is advanced in place, first by the initial pad and then once per die.
		DrawingUtil.offsetAlong(p, angle, GameActivity.scale(DI_INITIAL_PAD));
		
		for(int i = 0; i < di.length; i++) {
			boolean enabled = (i < otherDi.length);
			boolean crossOut = enabled && crossOut(
					di[di.length - 1 - i], 
					otherDi[otherDi.length - 1 - i], 
					attacking
					);
			
			drawDi(canvas, p, di[di.length - 1 - i], enabled, crossOut);
			
			DrawingUtil.offsetAlong(p, angle, DipActivity.dip(DI_OFFSET));
		}
	}
	
	private void drawDice(Canvas canvas) {
		// Dice appear only for combat resolution modes 0 and 1, and only once both dice arrays
		// exist.
		if(
				SettingsManager.combatResolution() == 0 || 
				SettingsManager.combatResolution() == 1
				) {
			//draw dice
			int[] attackDi = gameLayout2.getGame().getAttackDi();
			int[] defendDi = gameLayout2.getGame().getDefendDi();
			
			if(attackDi != null && defendDi != null) {
				Point c1 = gameLayout2.getDiceCurrent().getCenter();
				Point c2 = gameLayout2.getDiceTarget().getCenter();
				float a = DrawingUtil.angle(c1, c2);
				
				int s = canvas.getWidth();
				
				// When mapWrap reports the pair as wrapped for this canvas width, the angle is
				// turned by π, which turns both rows of dice around.
				if(DrawingUtil.mapWrap(DrawingUtil.distance(c1, c2), s)) {
					a += (float)Math.PI;
				}
				
				drawDiceAlong(
						canvas, 
						new Point(gameLayout2.getDiceCurrent().getCenter()),
						attackDi, 
						defendDi, 
						a, 
						true
						);
				// The defender's row starts at the target and runs opposite to the attacker's,
				// with the two arrays swapped so each die is judged against its counterpart.
				drawDiceAlong(
						canvas, 
						new Point(gameLayout2.getDiceTarget().getCenter()),
						defendDi, 
						attackDi, 
						a + (float)Math.PI,
						false
						);
			}
		}
	}
	
	private void loadDice() {
		// Each face is decoded once, here, and drawDi reuses the bitmaps on every frame.
		for(int i = 0; i < dice.length; i++)
			dice[i] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), DICE_RES[i]);
		
		diceCenter = dice[0].getWidth()/2;
	}

	/**
	 * Each arrowhead is an open two-segment stroke; the FILL style in drawCrossHair closes it into
	 * a triangle. Example at unit scale: the top head runs from (21,0) to its tip at (23,4) and
	 * back to (25,0).
	 */
	private void quadrupleArrow() {
		//four arrowheads pointing inward, one on each side
		arrow.moveTo(GameActivity.scale(TOTAL_SIZE - ARROW_SIZE + PAD*2)/2, 0);
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE + PAD*2)/2, GameActivity.scale(ARROW_SIZE));
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE + ARROW_SIZE + PAD*2)/2, 0);
		
		arrow.moveTo(0, GameActivity.scale(TOTAL_SIZE - ARROW_SIZE + PAD*2)/2);
		arrow.lineTo(GameActivity.scale(ARROW_SIZE), GameActivity.scale(TOTAL_SIZE + PAD*2)/2);
		arrow.lineTo(0, GameActivity.scale(TOTAL_SIZE + ARROW_SIZE + PAD*2)/2);
		
		arrow.moveTo(GameActivity.scale(TOTAL_SIZE - ARROW_SIZE + PAD*2)/2, GameActivity.scale(TOTAL_SIZE));
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE + PAD*2)/2, GameActivity.scale(TOTAL_SIZE - ARROW_SIZE));
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE + ARROW_SIZE + PAD*2)/2, GameActivity.scale(TOTAL_SIZE));
		
		arrow.moveTo(GameActivity.scale(TOTAL_SIZE), GameActivity.scale(TOTAL_SIZE - ARROW_SIZE + PAD*2)/2);
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE - ARROW_SIZE), GameActivity.scale(TOTAL_SIZE + PAD*2)/2);
		arrow.lineTo(GameActivity.scale(TOTAL_SIZE), GameActivity.scale(TOTAL_SIZE + ARROW_SIZE + PAD*2)/2);
	}
	
	public CardsIcon2 getCardsIcon() {
		return cardsIcon;
	}
	
	public TroopCycle getTroopCycle() {
		return troopCycle;
	}
	
	public ViewCycle getViewCycle() {
		return viewCycle;
	}
	
	/**
	 * Later draws paint over earlier ones, so the controls and cards icon sit above the crosshair
	 * and dice.
	 */
	public void onDraw(Canvas canvas) {
		Territory target = gameLayout2.getTargetTerritory();
		if(gameLayout2.getViewMode().draw(7) && target != null) {
			if(gameLayout2.isTerritoryVisible(target)) {
				drawCrossHair(canvas, target);
			}
		}
		if(gameLayout2.getViewMode().draw(5) && gameLayout2.drawDice()) {
			if(gameLayout2.isTerritoryVisible(gameLayout2.getDiceTarget())) {
				drawDice(canvas);
			}
		}
		if(gameLayout2.getViewMode().getView(3) == 0) {
			troopCycle.onDraw(canvas);
			viewCycle.onDraw(canvas);
		}
		if(gameLayout2.getViewMode().getView(1) == 0 && 
				gameLayout2.getGame().getStage() > 1) {
			cardsIcon.onDraw(canvas);
		}
	}
	
	public void orientationChanged() {
		troopCycle.orientationChanged();
		viewCycle.orientationChanged();
		cardsIcon.orientationChanged();
	}
	
	/**
	 * Earlier controls take priority, since the first to consume the tap stops the chain.
	 */
	public boolean tapEvent(MotionEvent motionEvent) {
		if(troopCycle.tapEvent(motionEvent)) return true;
		if(viewCycle.tapEvent(motionEvent)) return true;
		if(cardsIcon.tapEvent(motionEvent)) return true;
		return false;
	}
}
