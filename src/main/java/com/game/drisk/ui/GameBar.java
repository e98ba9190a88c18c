package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.Log;
import android.view.MotionEvent;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.replay.Replay;
import com.game.drisk.ui2.GameLayout2;

import java.util.Arrays;

/**
 * Handles the drawing of the button and bar, and determines if touches are in
 * the bar.
 *
 *
 */
public class GameBar {

	private final static int AVAIL_TROOPSX = 24;
	private final static int AVAIL_TROOPSY = 34;
	private final static int DICE_ALPHA_OFF = 128;
	private final static int DICE_ALPHA_ON = 224;

	public final static int DRAW_HEIGHT_MAX = 48;

	private final static int INOUT_OFFSETX = 14;

	private final static int INOUT_OFFSETY = 2;
	private final static int PLACE_TROOPSX = AVAIL_TROOPSX + 10;
	private final static float TEXT_STROKE = 1.5f;
	private final static int TROOPS_TEXT_SIZE = 14;

	public static int STAGE_TEXT_SIZE = 14;

	public int drawHeight = 32;
	/**
	 * Used to translate to in-landscape coordinate system.
	 */
	private float[] scratchPoint = new float[2];
	private Matrix scratchMatrix = new Matrix();

	private boolean barBoundsValid = false;
	/* calculated whenever barBounds becomes invalid */
	private Rect barDrawBounds;
	private GameActivity gameActivity;
	private GameLayout2 gameLayout2;
	private final String[] labels;
	private Bitmap[] images;
	private int canvasHeight;
	private int canvasWidth;
	private Path arrow;

	private Rect barBounds;
	private Rect buttonBounds;
	private LinearGradient linearGradient;
	private Paint paint;
	private int slideX;

	private final Path troopsInOut;

	private boolean troopsOut;

	public GameBar(GameActivity gameActivity, GameLayout2 gameLayout2) {
		super();
		this.gameActivity = gameActivity;
		this.gameLayout2 = gameLayout2;

		this.labels = gameLayout2.getContext().getResources().getStringArray(R.array.stage_names);
		images = new Bitmap[2];
		images[0] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.troop);
		images[1] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.dice);

		troopsInOut = troopsInOut(GameActivity.dip(INOUT_OFFSETX));
		troopsOut = true;

		buttonBounds = new Rect();
		paint = new Paint();
	}

	/**
	 * Makes a rightOriented arrow with width (24 / 32) * size and height size.
	 *
	 * @param size
	 *            size pixels high
	 * @return
	 */
	public static Path arrow(int size) {
		Path arrow = new Path();

		// The path is drawn on a 32-unit grid. Example: a size of 48 gives factor 1.5, for a shape
		// 36 wide and 48 high.
		float factor = size / 32f;

		arrow.lineTo(16 * factor, 16 * factor);
		arrow.lineTo(0, 32 * factor);
		arrow.lineTo(8 * factor, 32 * factor);
		arrow.lineTo(24 * factor, 16 * factor);
		arrow.lineTo(8 * factor, 0);
		arrow.lineTo(0, 0);

		return arrow;
	}

	private void drawAttack(Canvas canvas) {
		if (SettingsManager.combatResolution() != 2) {
			paint.reset();
			// The dice are dimmed while quickAll is on, which shows the toggle state.
			paint.setAlpha(SettingsManager.quickAll() ? DICE_ALPHA_OFF : DICE_ALPHA_ON);
			int width = images[1].getWidth();
			int height = images[1].getHeight();
			// The icon sits just above the bar, with a 1 px gap for the player-colour line.
			int top = canvas.getHeight() - drawHeight - 1 - height;
			// Both drawAttack and drawReinforce reassign buttonBounds, so hits always test the
			// button drawn last.
			buttonBounds = new Rect(0, top, width + 0, top + height);
			canvas.drawBitmap(images[1], new Rect(0, 0, width, height), buttonBounds, paint);
		}
	}

	/**
	 * Draws the available troop values and the troops out of reserve.
	 *
	 * @param canvas
	 * @param left
	 *            right edge of the text, as the text is right aligned
	 * @param baseLine
	 *            baseline of the text in pixels
	 */
	private void drawAvailableText(Canvas canvas, int left, int baseLine) {
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
		canvas.drawText("" + gameLayout2.getGame().getAvailableTroops(), left, baseLine, paint);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("" + gameLayout2.getGame().getAvailableTroops(), left, baseLine, paint);
	}

	/**
	 * Draws a double arrow. Equals ">>"
	 *
	 * @param arrow
	 * @param canvas
	 * @param colorLeft
	 * @param colorRight
	 * @param left
	 * @param top
	 * @param width
	 *            width of a single arrow
	 * @param height
	 *            height of arrow(s)
	 */
	private static void drawDoubleArrow(ShapeDrawable arrow, Canvas canvas, int colorLeft, int colorRight, int left,
										int top, int width, int height) {
		Paint p = arrow.getPaint();
		Rect dest = new Rect(left, top, left + width, top + height);
		p.setColor(colorLeft);
		// The two arrows end at left and left + width / 3, so they overlap by two thirds and read
		// as ">>".
		dest.offsetTo(left - width, top);
		arrow.setBounds(dest);
		arrow.draw(canvas);

		p.setColor(colorRight);
		dest.offsetTo(left - width * 2 / 3, top);
		arrow.setBounds(dest);
		arrow.draw(canvas);
	}

	/**
	 * Draws the progress indicator of the bar.
	 *
	 * @param canvas
	 * @param stage
	 *            current game stage
	 * @param segmentWidth
	 *            width of each stage area
	 */
	private void drawProgress(Canvas canvas, int stage, int segmentWidth) {
		paint.reset();
		paint.setAntiAlias(true);

		final int width, height;
		{
			RectF r = new RectF();
			arrow.computeBounds(r, false);
			width = (int) r.width();
			height = (int) r.height();
		}

		ShapeDrawable sd = new ShapeDrawable(new PathShape(arrow, width, height));

		for (int x = 0; x < 4; x++) {

			// The first label sits half an arrow in, and later labels leave room for the ">>"
			// drawn at the segment start. Portrait shrinks this by a quarter.
			int offset = (x == 0 ? width / 2 : width); // allow overlap because
			// of the arrow
			if (!gameActivity.isLandscapeMode()) {
				offset = offset * 3 / 4;
			}

			// stage - 2 converts the game stage into a segment index, so only the current stage's
			// label is fully opaque.
			writeStageText(canvas, labels[x].toUpperCase(), x * segmentWidth + offset, x == stage - 2 ? 0xFFFFFFFF
					: 0xAAFFFFFF);
			// if not the first item, draw a >> complementing the next
			// highlighted arrow
			if (x > 0) {
				// The arrow in front of the next stage's segment is brightened, hinting where a
				// slide or double tap leads.
				drawDoubleArrow(sd, canvas, x == stage - 2 + 1 ? 0xDDFFFFFF : 0x55FFFFFF, 0x33FFFFFF, x * segmentWidth,
						canvas.getHeight() - drawHeight, width, height);
			}
		}

	}

	/**
	 * Draws the available troops, troops out/in button.
	 *
	 * @param canvas
	 */
	private void drawReinforce(Canvas canvas) {
		paint.reset();
		paint.setAlpha(192);
		int width = images[0].getWidth();
		int height = images[0].getHeight();
		int top = canvas.getHeight() - drawHeight - 1 - height;
		paint.setColorFilter(GameLayout2.getColorFilter(gameLayout2.getGame().getCurrentPlayer().getId()));
		buttonBounds = new Rect(0, top, width + 0, top + height);
		canvas.drawBitmap(images[0], new Rect(0, 0, width, height), buttonBounds, paint);
		paint.setColorFilter(null);

		// Values of troops available
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(GameActivity.dip(TROOPS_TEXT_SIZE));
		if (gameLayout2.getGame().getStage() == 2) {
			drawAvailableText(canvas, 0 + GameActivity.dip(AVAIL_TROOPSX), top + GameActivity.dip(AVAIL_TROOPSY));
			// draw the "troops out/in" indicator
			{
				// offsets could be dynamically calculated from the previously
				// drawn text
				Path p = new Path();
				// offset(dx, dy, dst) writes into p and keeps troopsInOut untouched, so the offset
				// never piles up between draws.
				troopsInOut.offset(0 + GameActivity.dip(AVAIL_TROOPSX + INOUT_OFFSETX),
						top + GameActivity.dip(AVAIL_TROOPSY - 12), p);
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
				paint.setAlpha(128);
				canvas.drawPath(p, paint);
				paint.setColor(0xFFFFFFFF);
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(128);
				canvas.drawPath(p, paint);
			}
		} else {
			drawAvailableText(canvas, 0 + GameActivity.dip(PLACE_TROOPSX), top + GameActivity.dip(AVAIL_TROOPSY));
		}
	}

	/**
	 * Gives the next stage's ending horizontal coordinate.
	 *
	 * @return
	 */
	private int getStageEnd(boolean halfLastStage) {
		int width = barBounds.width() / 4;
		// The end of the segment after the current one. Example: stage 3 with 800 px gives 600, or
		// 500 in stage 4 when half is asked for.
		int ret = width * (gameLayout2.getGame().getStage() - 2 + 2);
		if (gameLayout2.getGame().getStage() == 4 && halfLastStage) {
			ret -= width / 2;
		}
		return ret;
	}

	/**
	 * Gives the next stage's starting drawing coordinate. The Reinforce stage
	 * doesn't have a beginning, so return 0.
	 *
	 * @return
	 */
	private int getStageStart() {
		if (gameLayout2.getGame().getStage() == 2)
			return 0;
		int width = barBounds.width() / 4;
		// Stages 2, 3 and 4 map to segments 0, 1 and 2 of the four bar segments.
		int start = width * (gameLayout2.getGame().getStage() - 2 + 1);
		return start;
	}

	/**
	 * Checks if given touch event coordinate is within the whole bar.
	 *
	 * @param x
	 * @param y
	 * @return true if within.
	 */
	private boolean hitsBar(int x, int y) {
		float[] p = reverseTransformPoint(x, y);
		return barBounds.contains((int) p[0], (int)p[1]);
	}

	/**
	 * Checks if given touch event coordinate is within the button or button
	 * area.
	 *
	 * @param x
	 * @param y
	 * @return true if within.
	 */
	private boolean hitsButton(int x, int y) {
		float[] p = reverseTransformPoint(x, y);
		return buttonBounds.contains((int) p[0], (int)p[1]);
	}

	/**
	 * Quicker invalidate of just the bar area.
	 */
	private void invalidateBar() {
		gameLayout2.invalidate(barDrawBounds);
	}

	/**
	 * Constructs a progress bar.
	 *
	 * @param width
	 * @param barHeight
	 * @param translateY
	 * @return
	 */
	public static Path progress(int width, int barHeight, int translateY) {
		Path progress = new Path();
		// The path starts at the origin.
		progress.lineTo(0, barHeight + translateY);
		// The right end is a point half the bar height deep. Example: width 400 and height 40 give
		// a tip at x 400 and a shoulder at 380.
		progress.lineTo(width - barHeight / 2, barHeight + translateY);
		progress.lineTo(width, barHeight / 2 + translateY);
		progress.lineTo(width - barHeight / 2, translateY);
		progress.lineTo(0, translateY);

		// close() will draw a line back to (0,0) so don't use.
		return progress;
	}


	/**
	 * reverse transforms from landscape coordinates to the orientation
	 * coordinates
	 *
	 * @param x
	 * @param y
	 * @return the previously created scratchPoint containing the translated
	 *         coordinates.
	 */
	private float[] reverseTransformPoint(int x, int y) {
		scratchPoint[0] = x;
		scratchPoint[1] = y;

		if (!gameActivity.isLandscapeMode()) {
			// Portrait draws the bar rotated by -90 degrees and then shifted; this undoes that,
			// moving a touch back into the unrotated bar space that barBounds and buttonBounds
			// use.
			scratchMatrix.setTranslate(-(canvasWidth - canvasHeight), -canvasHeight);
			scratchMatrix.postRotate(90, 0, 0);

			scratchMatrix.mapPoints(scratchPoint);
		}
		return scratchPoint;
	}

	/**
	 * Represents the path of the two troops moving part of the icon. Offset
	 * could be dynamically calculated from the previously drawn text.
	 *
	 * @param length
	 * @return
	 */
	private static Path troopsInOut(int length) {
		Path p = new Path();
		float f = length / (float) 14;
		p.moveTo(0, f * 4);
		p.lineTo(0, f * 10);
		p.lineTo(9 * f, f * 10);
		p.lineTo(9 * f, f * 14);
		p.lineTo(18 * f, f * 7);
		p.lineTo(9 * f, f * 0);
		p.lineTo(9 * f, f * 4);
		p.close();
		// Example: length 14 gives f = 1 and a shape from x = 0 to 18. Shifting by -7 centres the
		// shaft on x = 0 so that mirroring keeps its position.
		p.offset(-7 * f, 0f);
		return p;
	}

	private void troopsInOut() {
		this.troopsOut = !troopsOut;
		Matrix reflectionMatrix = new Matrix();
		reflectionMatrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
		// This mirrors the shape about x = 0. The builder centres the shape at 0 beforehand, so it
		// flips in place.
		troopsInOut.transform(reflectionMatrix);
	}

	/**
	 * Draws text with the canvas. The Y coordinate is calculated via the Paint
	 * object.
	 *
	 * @param canvas
	 * @param string
	 * @param x
	 * @param color
	 */
	private void writeStageText(Canvas canvas, String string, int x, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(STAGE_TEXT_SIZE);
		paint.setTextScaleX(1.1f);
		paint.setColor(color);
		// Centres the text baseline vertically using the text size.
		canvas.drawText(string, x, canvas.getHeight() - (drawHeight - paint.getTextSize()) / 2f, paint);
	}

	/**
	 * Perform necessary action for hitting the button for whatever stage.
	 *
	 * @param event
	 */
	public void buttonHit(MotionEvent event) {
		if (gameLayout2.getGame().getStage() == 2) {
			gameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
			troopsInOut();
		} else if (gameLayout2.getGame().getStage() == 3) {
			gameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
			SettingsManager.putQuickAll(!SettingsManager.quickAll());
			// Toggling quickAll in the attack stage triggers the shaker handling at once.
			gameActivity.handleShaker(); // display alert or complete
		}
		// invalidate the entire thing since the button has changed
		if (!gameLayout2.getGame().isTutorial()) {
			gameLayout2.invalidate();
		}
	}

	/**
	 * Perform the necessary action on double tap anywhere in the bar.
	 *
	 * @param event
	 * @return true on success
	 */
	public boolean doubleTap(MotionEvent event) {
		if (event == null || barBounds == null) {
			return false;
		}
		float[] p = reverseTransformPoint((int) event.getX(), (int) event.getY());

		if (p[1] < barBounds.top) { // not on the bar at all
			return false;
		}

		// A double tap counts only inside the next stage's segment, between its start and its end.
		if (p[0] <= getStageStart()) { // before the current stage, so no next stage.
			return false;
		}

		if (p[0] >= getStageEnd(false)) {
			return false; // past the ending. The next stage is covered by onUp()
		}

		gameLayout2.nextStage();
		return true;
	}

	public Rect getBarBounds() {
		return barBounds;
	}

	/**
	 * Calculates the center coordinate of the button. Depends on the button's
	 * dimensions in opposed to (barBounds.height() / 2) constant.
	 *
	 * @return
	 */
	public Point getButtonCenter() {
		Point ret = new Point();
		ret.set(buttonBounds.centerX(), buttonBounds.centerY());
		return ret;
	}

	/**
	 * Used to determine where the slider animation will end.
	 *
	 * @return
	 */
	public int getSlideMax() {
		int segmentWidth = barBounds.width() / 4;
		int slideX = ((gameLayout2.getGame().getStage() - 2 + 2) * segmentWidth);
		return slideX;
	}

	/**
	 * Used to determine where the slider animation will begin.
	 *
	 * @return
	 */
	public int getSlideMin() {
		int segmentWidth = barBounds.width() / 4;
		int slideX = ((gameLayout2.getGame().getStage() - 2 + 1) * segmentWidth);
		return slideX;

	}

	/**
	 * @return the Y coordinate in the middle of the bar.
	 */
	public int getSlideY() {
		return barBounds.top + drawHeight / 2;
	}

	public boolean isTroopsOut() {
		return troopsOut;
	}

	/**
	 * Draw the bar to the canvas.
	 *
	 * @param canvas
	 *            gets the default canvas, true context coordinates.
	 */
	public void onDraw(Canvas canvas) {
		boolean landscape = gameActivity.isLandscapeMode();
		final Player player;
		this.canvasWidth = canvas.getWidth();
		this.canvasHeight = canvas.getHeight();

		if (!barBoundsValid) {
			// The height is taken from the canvas height in both orientations, so the bar keeps
			// one size. Example: a 480 px high canvas gives 43, and that is then capped at
			// dip(48).
			drawHeight = canvas.getHeight() / 11; // use height because for both
			// orientations we want the same
			// size
			if (drawHeight > DipActivity.dip(DRAW_HEIGHT_MAX)) {
				drawHeight = DipActivity.dip(DRAW_HEIGHT_MAX);
			}

			// Example: a drawHeight of 40 gives text size 16 in landscape and 10 in portrait.
			STAGE_TEXT_SIZE = Math.round((drawHeight / (landscape ? 2.5f : 4)));

			// In portrait the bar runs along the canvas height, because the canvas is rotated
			// before the bar is drawn.
			int width = landscape ? canvas.getWidth() : canvas.getHeight();
			barBounds = new Rect(0, canvas.getHeight() - drawHeight, width, canvas.getHeight());

			if (landscape) {
				barDrawBounds = barBounds;
			} else {
				float[] p = new float[] { barBounds.left, barBounds.top, barBounds.right, barBounds.bottom };
				scratchMatrix.setRotate(90, 0, 0);
				// Maps the unrotated bar into screen space for portrait. The corners swap under
				// the rotation, which is why the Rect below is built from p[2], p[1], p[0], p[3].
				scratchMatrix.postTranslate(canvasHeight + canvasWidth - drawHeight, 0);
				// invalidateBar() uses this rect, so save it
				scratchMatrix.mapPoints(p);

				barDrawBounds = new Rect((int) p[2], (int) p[1], (int) p[0], (int) p[3]);

				Log.v("drisk", "drawBounds = " + Arrays.toString(p));

				// Set only in portrait, so in landscape the bounds are rebuilt on every draw.
				barBoundsValid = true;
			}

			arrow = arrow(drawHeight);

			linearGradient = new LinearGradient(barBounds.left, barBounds.top, barBounds.left, barBounds.bottom,
					0xCC444444, 0xAA000000, Shader.TileMode.CLAMP);
		}

		final Replay replayLoaded = GameActivity.getReplayLoaded();
		if (GameActivity.isReplayActive()) {
			player = gameActivity.getGame().getMap().getPlayerFromId(replayLoaded.getCurrentTurn().playerID);
		} else {
			player = gameLayout2.getGame().getCurrentPlayer();
		}
		final int stage = gameLayout2.getGame().getStage();

		if (!landscape) {
			canvas.save();
			canvas.getMatrix(scratchMatrix);
			// The rotation replaces the canvas matrix entirely. It must be undone with restore()
			// on every return path below.
			scratchMatrix.setRotate(-90, 0, 0);
			scratchMatrix.postTranslate(canvas.getWidth() - canvas.getHeight(), canvas.getHeight());
			canvas.setMatrix(scratchMatrix);
		}
		paint.reset();
		paint.setColor(0xFF000000);

		paint.setShader(linearGradient);
		canvas.drawRect(barBounds, paint);
		paint.setShader(null);

		paint.setColor(player.getColor());
		paint.setAlpha(0xC0);
		// just outside the bar.
		canvas.drawLine(barBounds.left, barBounds.top - 1, barBounds.right, barBounds.top - 1, paint);

		paint.setAlpha(0x60);
		canvas.drawRect(barBounds, paint);

		if (replayLoaded == null || !replayLoaded.isActive()) {
			if (gameLayout2.getGame().isAccountTurn()) {
				if (stage < 2) {
					// Stages below 2 show only a label. Index 8 replaces it in game mode 1 while
					// the current player holds no territory.
					int index = stage == 0 ? 4 : 5;
					if (SettingsManager.gameMode() == 1 && gameActivity.getGame().getMap()
							.getTerritoryCount(gameActivity.getGame().getCurrentPlayer()) == 0) {
						index = 8;
					}
					writeStageText(canvas, labels[index].toUpperCase(), 10, 0xffffffff);
					if (stage == 1) {
						// Stage 1 also shows the troop count. It returns before the progress bar
						// is drawn.
						drawReinforce(canvas);
					}
					if (!landscape) {
						canvas.restore();
					}
					return;
				}

				int segmentWidth = barBounds.width() / 4;
				// Stage s owns the segment that ends at (s - 2 + 1) * segmentWidth. Example: in
				// stage 3 with 800 px, segments are 200 px wide, the fill starts at 400, and a
				// drag is clamped to 600.
				int slideX = ((stage - 2 + 1) * segmentWidth);
				if (this.slideX != 0) {
					// if we are dragging the progress bar
					// get the mouse's location
					if (this.slideX > ((stage - 2 + 2) * segmentWidth)) {
						// if we are dragging it over the threshold
						slideX = ((stage - 2 + 2) * segmentWidth);
					} else if (this.slideX > slideX) {
						slideX = this.slideX;
					}
				}

				// shade the left side of the progress bar
				paint.setAlpha(120);
				canvas.drawPath(progress(slideX, barBounds.height(), barBounds.top), paint);

				drawProgress(canvas, stage, segmentWidth);

				if (stage == 2) {
					drawReinforce(canvas);
				} else if (stage == 3) {
					drawAttack(canvas);
				}
				if (!landscape) {
					canvas.restore();
				}
				return;
			}
		}

		String name = gameLayout2.getPlayerName(player);
		// During a replay the named player is taken from the replay turn, so a different label is
		// used.
		int index = replayLoaded == null || !replayLoaded.isActive() ? 6 : 7; // Player can be different than account
		writeStageText(canvas, String.format(labels[index].toUpperCase(), name), 10, 0xffffffff);

		if (!landscape) {
			canvas.restore();
		}
	}

	/**
	 * Perform the necessary action in landscapeMode depending on if the touch
	 * event was on the bar or button. Preconditions: if the bar was previously
	 * slid, Events are occurring with the same pointer ID.
	 *
	 * @param e
	 * @return true if slideX has been put back to 0.
	 */
	public boolean onUp(MotionEvent e) {
		if (slideX != 0) {
			slideX = 0;

			// This is the only place that clears slideX. A slide counts only when it reaches half
			// of the final stage segment.
			int x = !gameActivity.isLandscapeMode() ? canvasHeight - (int) e.getY() : (int) e.getX();
			// Portrait touches are mapped back by hand to the position along the bar.
			if (x > getStageEnd(true)) {
				// if user has slid over threshold.
				gameLayout2.nextStage();
				// The bar could have changed size, invalidate all
				gameLayout2.invalidate();
			} else {
				// quicker to just invalidate the bar.
				invalidateBar();
			}
			return true;
		}
		return false;
	}

	public void orientationChanged() {
		barBoundsValid = false;
	}

	/**
	 * Perform necessary action in landscapeMode if the given touch event was on
	 * the bar.
	 *
	 * @param event
	 * @param event2
	 * @return true if finished with the event.
	 */
	public boolean slideEvent(MotionEvent event, MotionEvent event2) {
		if (event == null || event2 == null || barBounds == null) {
			return false;
		}

		float[] firstPoint = reverseTransformPoint((int) event.getX(), (int) event.getY());
		if (firstPoint[1] < barBounds.top) { // nope, no mouse on the bar
			return false;
		}
		// A drag must start at or before the end of the next stage's segment. slideX then follows
		// the second event's position along the bar.
		if (firstPoint[0] > getStageEnd(false)) {
			// the press started past the next stage's end, so ignore
			return false;
		}

		// slide the progress bar accordingly
		slideX = (int) reverseTransformPoint((int) event2.getX(), (int) event2.getY())[0];
		if (!gameLayout2.getGame().isTutorial()) {
			invalidateBar();
		}
		return true;
	}

	/**
	 * Perform necessary action in landscapeMode depending on whether the
	 * location of the given touch event doesn't lie in the bar.
	 *
	 * @param event
	 * @return true if the touch event lies in the bar.
	 */
	public boolean tapEvent(MotionEvent event) {
		if (barBounds == null) {
			return false;
		}

		if (hitsButton((int) event.getX(), (int) event.getY())) {
			buttonHit(event);
			return true;
		} else if (hitsBar((int) event.getX(), (int) event.getY())) {
			return true;
		}
		return false;
	}

}
