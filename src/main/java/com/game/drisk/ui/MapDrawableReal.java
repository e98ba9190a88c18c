/*
 * Draws the map in a realistic style on top of MapDrawable. Each territory is filled with a land
 * texture, washed with its owner's color, and then stroked inside its own clip. Continents get a
 * solid outline plus either a colored or a dashed dark inner line, and each link gets a border
 * pass and a gradient pass. drawBottomLinks and drawTopLinks set mDrawingBottomLink, and drawLink
 * reads it, so the link border color depends on which of the two ran last. The land shader's
 * matrix follows the map transform, and the background is a water image scaled to fill.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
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
public class MapDrawableReal extends MapDrawable {
	private static final int CENTER_BACKGROUND_COLOR = 0x66000000;
	private static final int CENTER_TEXT_COLOR = 0xFFFFFFFF;
	private static final int CONTINENT_AREA_COLOR = 0xCC1A426A;
	private static final int CONTINENT_AREA_STROKE = 8;
	private static final int CONTINENT_AREA_STROKE_CONTROL = 4;
	private static final int CONTINENT_BORDER_COLOR = 0xAAFFFFFF;
	private static final int COLOR_LINK_BORDER_ON = 0xAAFFFFFF;
	private static final int CONTINENT_BORDER_WIDTH = 2;
	private static final int CONTINENT_CONTESTED_COLOR = 0x88000000;
	private static final float AREA_BASIC_BORDER_WIDTH = 4;
	private static final float AREA_HIGHLIGHT_BORDER_WIDTH = 2;

	private static final int AREA_HIGHLIGHT_BORDER_COLOR = 0xAAFFFFFF;

	private static final int COLOR_LINK_BORDER_OFF = 0x44000000;

	private static final int LINK_WIDTH = 2;
	private static final int LINK_BORDER_WIDTH = 2;

	/**
	 * Starts true, so drawLink uses the dark border color until drawTopLinks first runs.
	 */
	private boolean mDrawingBottomLink = true;
	private Bitmap mLandBitmap;
	private AreaShader mLandShader;
	private Matrix mLandMatrix = new Matrix();
	private DashPathEffect mContinentBorderDash;

	public MapDrawableReal(GameLayout2 layout) {
		super(layout);
		// The land texture is picked by the map's orientation: bg_land for landscape maps,
		// bg_land_portrait otherwise.
		mLandBitmap = BitmapFactory
				.decodeResource(
						layout.getContext().getResources(),
						layout.getGame().getMap().isLandscape() ? R.drawable.bg_land
								: R.drawable.bg_land_portrait);

		mLandShader = new AreaShader(mLandBitmap);
		// Dash pattern of 6 dip on and 2 dip off, starting at phase 0. It is shared by the
		// continent border lines and the dashed inner continent outline.
		mContinentBorderDash = new DashPathEffect(new float[] {
				DipActivity.dip(6), DipActivity.dip(2) }, 0);
	}

	private void drawLinkLine(Canvas canvas, Paint paint, Point p1, Point p2, Point control) {
		if (control == null) {
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		} else {
			Path curve = new Path();
			curve.moveTo(p1.x, p1.y);
			curve.quadTo(control.x, control.y, p2.x, p2.y);
			canvas.drawPath(curve, paint);
		}
	}

	@Override
	protected int continentDefaultColor() {
		return CONTINENT_AREA_COLOR;
	}

	@Override
	public void destroy() {
		super.destroy();

		if (mLandShader != null) {
			mLandShader.recycle();
		}
	}

	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath path) {
		// A previous drawArea leaves the Paint alpha at 96, so alpha is reset to draw the land
		// texture fully opaque.
		paint.setAlpha(255);

		paint.setShader(mLandShader);

		canvas.drawPath(path, paint);
		paint.setShader(null);

		boolean highlight = path.isHighlighted() && viewMode.draw(4) && gameLayout2.isTerritoryVisible(path.getOwner());

		// The owner color is laid over the texture as a wash, at alpha 192 (about 75%) for a
		// highlighted territory and 64 (about 25%) otherwise.
		paint.setColor(getColor(path.getOwner(), true, !highlight));
		paint.setAlpha(highlight ? 192 : 64);
		canvas.drawPath(path, paint);

		// The border uses getColor with false as its second argument and alpha 140 or 96,
		// depending on the highlight.
		paint.setColor(getColor(path.getOwner(), false, !highlight));
		paint.setAlpha(highlight ? 140 : 96);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(AREA_BASIC_BORDER_WIDTH));

		// Clipping to the territory keeps only the inner half of each stroke, so the 4-dip border
		// shows as a 2-dip band that does not spill onto neighbors. If clipPath throws
		// UnsupportedOperationException, the strokes are drawn unclipped.
		canvas.save(Canvas.CLIP_SAVE_FLAG);

		try {
			canvas.clipPath(path);
		} catch (UnsupportedOperationException e) {
			// ignore errors caused by clipPath, to avoid crashes
		}

		canvas.drawPath(path, paint);

		// A highlighted territory gets a white inner line; otherwise the border color is reused.
		// Inside the clip, the 2-dip stroke shows as 1 dip.
		if (highlight) {
			paint.setColor(Color.WHITE);
		}

		paint.setAlpha(96);
		paint.setStrokeWidth(DipActivity.dip(AREA_HIGHLIGHT_BORDER_WIDTH));
		canvas.drawPath(path, paint);

		// Restoring removes the clip before the next territory, and FILL is reset for the next
		// texture pass.
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);

	}

	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 map2,
			Link[] links) {
		// Set before the loop so that every link drawn here gets COLOR_LINK_BORDER_OFF in
		// drawLink. The selection rule matches the pen style: inactive, flag 4 off, or an end
		// territory hidden, and also visible or view mode 2.
		mDrawingBottomLink = true;
		for (int i = 0; i < links.length; i++) {

			if ((!map2.isLinkActive(i) || !viewMode.draw(4)
					|| !gameLayout2.isTerritoryVisible(links[i].getT1()) || !gameLayout2.isTerritoryVisible(links[i].getT2()))
					&& (links[i].isVisible() || viewMode.getMode() == 2)) {
				drawLinkHandler(links[i], false, canvas);
			}
		}
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path path) {
		paint.setPathEffect(mContinentBorderDash);
		paint.setColor(CONTINENT_BORDER_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));
		Path tmp = new Path();
		// path.transform writes the screen-space copy into tmp and leaves the original path
		// unchanged. The dash effect is cleared afterwards so later strokes are solid.
		path.transform(getTransform(), tmp);

		canvas.drawPath(tmp, paint);
		paint.setPathEffect(null);
	}

	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] continents) {
		int continentColor;

		paint.setStyle(Paint.Style.STROKE);

		for (int i = 0; i < continents.length; i++) {
			// The width is reset each iteration because the inner pass below narrows it to 4 dip.
			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));
			continentColor = continentColor(continents[i], viewMode);

			paint.setColor(CONTINENT_AREA_COLOR);
			canvas.drawPath(continents[i], paint);

			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE_CONTROL));

			// A solid line in the continent color is used only when that color differs from the
			// default and the continent is visible; otherwise a dashed CONTINENT_CONTESTED_COLOR
			// line is drawn.
			if (continentColor != CONTINENT_AREA_COLOR
					&& gameLayout2.isContinentVisible(continents[i].getOwner().getContinent())) {
				paint.setColor(continentColor);
			} else {
				paint.setColor(CONTINENT_CONTESTED_COLOR);
				paint.setPathEffect(mContinentBorderDash);
			}
			canvas.drawPath(continents[i], paint);
			// The dash is cleared so the next continent's 8-dip outline stays solid.
			paint.setPathEffect(null);

		}

		paint.setMaskFilter(null);
	}

	@Override
	protected void drawLink(Canvas canvas, Paint paint, GameLayout2 map2,
			Point p1, Point p2, Point control, int color1, int color2, boolean linkOn) {
		p1 = map2.transform(p1);
		p2 = map2.transform(p2);

		if (control != null) {
			control = map2.transform(control);
		}

		paint.setStyle(Paint.Style.STROKE);

		final int width;

		// Unlike the pen style, the width does not depend on linkOn. A 4-dip border pass is drawn,
		// then a 2-dip gradient on top, leaving 1 dip of border on each side.
		width = LINK_WIDTH + LINK_BORDER_WIDTH;

		paint.setStrokeWidth(DipActivity.dip(width));
		// Links from the bottom pass get a translucent dark border, and links from the top pass a
		// translucent white one.
		paint.setColor(mDrawingBottomLink ? COLOR_LINK_BORDER_OFF
				: COLOR_LINK_BORDER_ON);
		drawLinkLine(canvas, paint, p1, p2, control);

		paint.setShader(new LinearGradient(p1.x, p1.y, p2.x, p2.y, color1,
				color2, Shader.TileMode.CLAMP));
		paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
		drawLinkLine(canvas, paint, p1, p2, control);
		paint.setShader(null);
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
		// Cleared so that links drawn here get the light border COLOR_LINK_BORDER_ON.
		mDrawingBottomLink = false;

		for (int i = 0; i < links.length; i++) {

			if ((map2.isLinkActive(i) && gameLayout2.isTerritoryVisible(links[i].getT1()) && gameLayout2.isTerritoryVisible(links[i].getT2()))) {
				drawLinkHandler(links[i], true, canvas);
			}
		}

		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected int getCenterBackgroundColor(Territory territory) {
		// The highlight alpha (0x88, or 0x44 otherwise) is ORed with the territory's RGB; & binds
		// tighter than |, so only the territory color is masked. For example, highlighted color
		// 0xFF3366CC gives 0x883366CC.
		return ((isHighlighted(territory.index)) ? 0x88000000
						: 0x44000000)

				// blend team color
				| territory.getColor() & 0xFFFFFF;
	}

	@Override
	protected int getCenterInnerColor(Territory territory) {

		// Territories for which isCapital(true) holds get an opaque black center and slightly
		// translucent white text; others get CENTER_BACKGROUND_COLOR with opaque white text.
		return territory.isCapital(true) ? 0xFF000000 : CENTER_BACKGROUND_COLOR;
	}

	@Override
	protected int getCenterTextColor(Territory territory) {
		return territory.isCapital(true) ? 0xBBFFFFFF : CENTER_TEXT_COLOR;
	}

	@Override
	public void initBackground(Bitmap bitmap) {
		Canvas bc = new Canvas(bitmap);

		Bitmap backgroundBitmap = BitmapFactory.decodeResource(gameLayout2
				.getContext().getResources(), R.drawable.bg_water);
		// The whole water image is stretched over the whole background bitmap, ignoring aspect
		// ratio. The decoded bitmap is recycled once its pixels have been copied.
		Rect src = new Rect(0, 0, backgroundBitmap.getWidth(),
				backgroundBitmap.getHeight());
		Rect dest = new Rect(0, 0, bc.getWidth(), bc.getHeight());
		bc.drawBitmap(backgroundBitmap, src, dest, null);

		backgroundBitmap.recycle();
	}

	@Override
	public void transform(float s, int x, int y) {
		super.transform(s, x, y);
		// Keeps the land texture aligned with territory outlines after each pan or zoom.
		mLandShader.setLocalMatrix(getTransform());
	}

}
