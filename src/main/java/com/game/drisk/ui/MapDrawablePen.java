/*
 * Draws the map in a pen-on-paper style on top of MapDrawable. Territories are filled with a tiled
 * texture tinted by owner color, continents get a two-pass outline, and links are drawn as
 * gradient strokes, straight or curved. The overridden hooks all share the Paint passed in, so
 * each one sets the style, shader and filter it needs and resets most of them before returning.
 * transform() keeps the texture shader's local matrix in step with the map transform, and
 * destroy() recycles it. The background bitmap is filled with a paper texture, rotated when not in
 * landscape, and refilled on orientation change.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

/**
 * Drawable for map, showing the game territories, continents and links.
 * 
 */
public class MapDrawablePen extends MapDrawable {
	private static final int CONTINENT_AREA_COLOR = 0xFF000000;
	private static final int AREA_BORDER_COLOR = 0xFF000000;
	private static final int AREA_BORDER_WIDTH = 1;
	private static final int CONTINENT_AREA_STROKE = 8;
	private static final int CONTINENT_AREA_STROKE2 = 5;
	private static final int CONTINENT_BORDER_COLOR = 0xDDFFFFFF;
	private static final int CONTINENT_BORDER_WIDTH = 2;
	private static final int CONTINENT_AREA_COLOR2 = 0xFF888888;

	private static final int COLOR_LINK = 0xAAFFFFFF;

	private static final int LINK_WIDTH = 4;
	private static final int LINK_BORDER_WIDTH = 3;

	/**
	 * Texture shader built from the pen_shader drawable and shared by every territory fill;
	 * transform() updates its local matrix so the texture moves with the territories when the map
	 * pans or zooms.
	 */
	private final AreaShader mPenShader;
	private final GameLayout2 mGameLayout2;

	public MapDrawablePen(GameLayout2 layout) {
		super(layout);
		mGameLayout2 = layout;

		mPenShader = new AreaShader(BitmapFactory.decodeResource(mGameLayout2.getContext().getResources(),
				R.drawable.pen_shader));
	}

	/**
	 * Draws a straight segment when control is null, otherwise a quadratic curve from start to end
	 * bent toward control; a new Path is built on each call.
	 */
	private void drawLinkLine(Canvas canvas, Paint paint, Point start, Point end, Point control) {
		if (control == null) {
			canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		} else {
			Path curve = new Path();
			curve.moveTo(start.x, start.y);
			curve.quadTo(control.x, control.y, end.x, end.y);
			canvas.drawPath(curve, paint);
		}
	}

	@Override
	protected int continentDefaultColor() {
		return CONTINENT_AREA_COLOR2;
	}

	@Override
	public void destroy() {
		super.destroy();

		if (mPenShader != null) {
			mPenShader.recycle();
		}
	}

	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath path) {
		int color;

		// Highlighting needs all three conditions: the path is highlighted, the view mode allows
		// flag 4, and the owner territory is visible; getColor receives the negation.
		boolean highlight = path.isHighlighted() && viewMode.draw(4) && gameLayout2.isTerritoryVisible(path.getOwner());

		color = getColor(path.getOwner(), !highlight, false);

		paint.setShader(mPenShader);
		// The filter multiplies each texel by white, which leaves it unchanged, then adds the
		// owner's RGB clamped at 255; for example color 0xFF204080 adds 0x20, 0x40 and 0x80 to
		// red, green and blue. The alpha byte is masked off because the add value takes RGB only.
		paint.setColorFilter(new LightingColorFilter(0xFFFFFF, color & 0xFFFFFF));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		// Shader and filter are cleared before the outline pass so the border strokes in plain
		// AREA_BORDER_COLOR instead of the tinted texture.
		paint.setColorFilter(null);
		paint.setShader(null);
		paint.setColorFilter(null);
		paint.setColor(AREA_BORDER_COLOR);
		paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawPath(path, paint);
	}

	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 map2,
			Link[] links) {
		paint.setStyle(Paint.Style.STROKE);

		for (int i = 0; i < links.length; i++) {

			// A link goes into the bottom pass when it is inactive, the view mode lacks flag 4, or
			// either end territory is hidden, and it is also visible or the view mode is 2. The
			// view-mode check is absent from drawTopLinks, so an active link with both ends
			// visible is drawn in both passes when flag 4 is off.
			if ((!map2.isLinkActive(i) || !viewMode.draw(4)
					|| !gameLayout2.isTerritoryVisible(links[i].getT1()) || !gameLayout2.isTerritoryVisible(links[i].getT2()))
					&& (links[i].isVisible() || viewMode.getMode() == 2)) {
				drawLinkHandler(links[i], false, canvas);
			}
		}
		// Later hooks rely on the shared Paint being back in FILL style.
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path path) {
		paint.setColor(CONTINENT_BORDER_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));
		Path tmp = new Path();
		// addPath with getTransform maps the border from map coordinates into screen coordinates;
		// copying into a fresh Path leaves the caller's path untransformed.
		tmp.addPath(path, getTransform());

		canvas.drawPath(tmp, paint);
	}

	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] continents) {
		int continentColor;

		paint.setStyle(Paint.Style.STROKE);
		// Each continent is stroked twice on the same path: an 8-dip black stroke, then a 5-dip
		// stroke in the continent color. This leaves a black rim of (8-5)/2 = 1.5 dip on each
		// side.
		for (int i = 0; i < continents.length; i++) {
			continentColor = continentColor(continents[i], viewMode);
			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));

			paint.setColor(CONTINENT_AREA_COLOR);
			canvas.drawPath(continents[i], paint);
			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE2));
			paint.setColor(continentColor);
			canvas.drawPath(continents[i], paint);

		}

		paint.setStyle(Paint.Style.FILL);

	}

	@Override
	protected void drawLink(Canvas canvas, Paint paint, GameLayout2 map2,
			Point p1, Point p2, Point control, int color1, int color2, boolean linkOn) {
		// Endpoints, and the control point when present, are converted to screen coordinates
		// before any drawing.
		p1 = map2.transform(p1);
		p2 = map2.transform(p2);

		if (control != null) {
			control = map2.transform(control);
		}

		final int width;

		// An active link's first pass is LINK_WIDTH + LINK_BORDER_WIDTH = 7 dip wide. An inactive
		// link's first pass is 4 dip, and its second pass repeats the same 4-dip gradient stroke.
		if (linkOn) {
			width = LINK_WIDTH + LINK_BORDER_WIDTH;

		} else {
			width = LINK_WIDTH;
		}

		paint.setStrokeWidth(DipActivity.dip(width));
		paint.setShader(new LinearGradient(p1.x, p1.y, p2.x, p2.y, color1,
				color2, Shader.TileMode.CLAMP));
		drawLinkLine(canvas, paint, p1, p2, control);

		// For an active link, the shader is removed so setColor takes effect. The 4-dip COLOR_LINK
		// line then covers the middle of the gradient, leaving 1.5 dip of gradient on each side as
		// a border.
		if (linkOn) {
			paint.setShader(null);
			paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
			paint.setColor(COLOR_LINK);
		}

		drawLinkLine(canvas, paint, p1, p2, control);
	}

	@Override
	protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areas) {
		for (int i = 0; i < areas.length; i++) {
			drawArea(canvas, paint, areas[i]);
		}
	}

	@Override
	protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 map2,
			Link[] links) {
		paint.setStyle(Paint.Style.STROKE);

		for (int i = 0; i < links.length; i++) {

			// Only links that are active and have both end territories visible are drawn on top,
			// passing true to drawLinkHandler.
			if ((map2.isLinkActive(i) && gameLayout2.isTerritoryVisible(links[i].getT1()) && gameLayout2.isTerritoryVisible(links[i].getT2()))) {
				drawLinkHandler(links[i], true, canvas);
			}
		}

		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected int getCenterInnerColor(Territory territory) {
		return 0xFFFFFFFF;
	}

	@Override
	protected int getCenterTextColor(Territory territory) {
		return 0xFF000000;
	}

	@Override
	public int getTargetColorArrow() {
		return 0xAA000000;
	}

	@Override
	public int getTargetColorLine() {
		return 0x66000000;
	}

	@Override
	public int getTargetColorRing() {
		return 0x88000000;
	}

	@Override
	public void initBackground(Bitmap bitmap) {
		Canvas bc = new Canvas(bitmap);
		Matrix m;

		// In portrait, the canvas rotates -90 degrees about its origin. setRotate replaces
		// whatever getMatrix copied, so the rotation is the only transform applied to the paper
		// texture.
		if (!gameLayout2.getGameActivity().isLandscapeMode()) {
			m = new Matrix();
			bc.getMatrix(m);
			m.setRotate(-90);
			bc.setMatrix(m);
		}

		Paint bgPaint = new Paint();

		Bitmap backgroundBitmap = BitmapFactory.decodeResource(
				mGameLayout2.getContext().getResources(),
				R.drawable.paper_lines);

		bgPaint.setShader(new AreaShader(backgroundBitmap));
		bc.drawPaint(bgPaint);
	}

	@Override
	public void orientationChanged() {
		super.orientationChanged();

		// The existing background bitmap, if the base has one, is repainted in place so the paper
		// rotation matches the new orientation.
		Bitmap bitmap = getBackground();

		if (bitmap != null) {
			initBackground(bitmap);
		}

	}

	@Override
	public void transform(float s, int x, int y) {
		super.transform(s, x, y);
		// Keeps the territory texture aligned with the map after each pan or zoom.
		mPenShader.setLocalMatrix(getTransform());
	}
}
