/*
 * Draws the map in its default style: territories are filled through a patterned bitmap shader
 * tinted with the owner's colour, continents are outlined with translucent thick strokes, and
 * links are drawn as straight or quadratic curves with a gradient between two colours. One Paint
 * is passed through every pass, so each method sets the shader, filter, style and width it needs
 * before drawing. Links are split over two passes that use similar tests: drawBottomLinks holds
 * back active links whose two territories are visible, and drawTopLinks draws those same active
 * links. destroy must run last, because it recycles the pattern bitmap that every territory fill
 * uses.
 */
package com.game.drisk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.ui2.GameLayout2;

public class MapDrawableDefault extends MapDrawable {
	/**
	 * Default continent colour; drawContinents then replaces the alpha byte of whatever colour
	 * continentColor returns with 128, or 192 when the continent is on.
	 */
	private static final int CONTINENT_AREA_COLOR= 0xAAFFFFFF;
	private static final int CONTINENT_AREA_ALPHA= 128;
	private static final int CONTINENT_AREA_ALPHA_ON= 192;
	private static final int CONTINENT_AREA_STROKE= 5;
	private static final int CONTINENT_BORDER_WIDTH= 2;
	private static final int CONTINENT_BORDER_COLOR= 0xFFFFFFFF;
	private static final int COLOR_ACTIVE_BORDER= 0xFFFFFFFF;
	private static final int COLOR_LINK= 0xFFFFFFFF;
	
	private static final int AREA_BORDER_WIDTH= 1;
	
	
	private static final float LINK_BORDER_WIDTH= 2;
	private static final float LINK_WIDTH= 1;

	
	/**
	 * Pattern tile shared by every territory fill; this drawable owns it and recycles it in
	 * destroy, so nothing may draw with it afterwards.
	 */
	private final AreaShader areaShader;


	public MapDrawableDefault(GameLayout2 g2) {
		super(g2);
		Resources res= g2.getContext().getResources();
		areaShader= new AreaShader(BitmapFactory.decodeResource(res, R.drawable.lines));
	}

	private void drawAreaBorder(Canvas canvas, Paint paint, AreaPath path) {
		canvas.drawPath(path, paint);
	}

	
	private void drawContinentArea(Canvas canvas, Paint paint, AreaPath path) {
		drawAreaBorder(canvas, paint, path);
	}

	/**
	 * A null control point gives a straight segment; otherwise a quadratic Bezier runs from p1 to
	 * p2, bent toward cp, in a Path built on each call.
	 */
	private void drawLinkLine(Canvas canvas, Paint paint, Point p1, Point p2,
			Point cp) {
		if (cp == null) {
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		} else {
			Path path= new Path();
			path.moveTo(p1.x, p1.y);
			path.quadTo(cp.x, cp.y, p2.x, p2.y);
			canvas.drawPath(path, paint);
		}		
	}
	
	@Override
	protected int continentDefaultColor() {
		return CONTINENT_AREA_COLOR;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if (areaShader != null) { areaShader.recycle(); }
	}
	
	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath path) {
		// A territory counts as highlighted only when it is flagged, viewMode.draw(4) holds and
		// its owner is visible in the layout.
		boolean highlight= path.isHighlighted() 
				&& viewMode.draw(4) 
				&& gameLayout2.isTerritoryVisible(path.getOwner());

		paint.setShader(areaShader);
		paint.setStyle(Style.FILL);
		paint.setColor(getColor(path.getOwner(), false, false));
		// LightingColorFilter multiplies the pattern's RGB by the owner colour and adds nothing,
		// so the texture takes the player's hue.
		paint.setColorFilter(new LightingColorFilter(getColor(path.getOwner(), !highlight, false), 0));
		canvas.drawPath(path, paint);
		
		// Only non-highlighted areas get their outline here, in the fill colour at the width the
		// caller set; highlighted ones are outlined in white afterwards by drawTerritories.
		if (!highlight) {
			paint.setShader(null);
			paint.setColorFilter(null);

			paint.setStyle(Style.STROKE);
			drawAreaBorder(canvas, paint, path);
		}
	}
	
	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 g2, Link[] list) {
		// reset drops any shader, filter and width left over from the territory passes;
		// anti-aliasing must then be switched back on.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		for (int i=0; i < list.length; i++) {
			// A link is held back for the top pass only when all three tests pass; otherwise it is
			// drawn here, but only if it is visible or the view mode is 2.
			if (g2.isLinkActive(i) && viewMode.draw(4) && gameLayout2.isTerritoryVisible(list[i].getT1()) && gameLayout2.isTerritoryVisible(list[i].getT2())) {
				// delay drawing (TOP DRAWING)	
			} else {
				// BOTTOM DRAWING
				if (list[i].isVisible() || viewMode.getMode() == 2) {
					drawLinkHandler(list[i], false, canvas);
				}
			}
		}
	}
	
	@Override
	protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path trackPath) {
		paint.setColor(CONTINENT_BORDER_COLOR);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));
		final Path p= new Path();
		// addPath with a matrix copies trackPath, mapped by the current transform, into a new path
		// and leaves trackPath itself untouched.
		p.addPath(trackPath, super.getTransform());
		canvas.drawPath(p, paint);
	}
	
	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] list) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));		
		for (int i=0; i < list.length; i++) {
			int color= continentColor(list[i], this.viewMode);
			boolean on= isHighlighted(list[i]) && gameLayout2.isContinentVisible(list[i].getOwner().getContinent());
			// When viewMode.draw(4) is false, every continent is drawn with the stronger alpha.
			if (!viewMode.draw(4)) { on= true; }
			// setAlpha comes after setColor because setColor replaces the alpha too.
			paint.setColor(color); paint.setAlpha(on ? CONTINENT_AREA_ALPHA_ON : CONTINENT_AREA_ALPHA);
			drawContinentArea(canvas, paint, list[i]);
		}		
	}
	
	@Override
	protected void drawLink(Canvas canvas, Paint paint, GameLayout2 g2, Point p1,
			Point p2, Point cp, int color1, int color2, boolean low) {
		Point a= g2.transform(p1), b= g2.transform(p2);
		Point c= cp == null ? null : g2.transform(cp);
		
		// For a low link a 3 dip gradient stroke goes down first, then a 1 dip white line over it;
		// otherwise the same 1 dip gradient line is drawn twice.
		paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH + (low ? LINK_BORDER_WIDTH : 0)));
		paint.setShader(new LinearGradient(a.x, a.y, b.x, b.y, color1, color2, Shader.TileMode.CLAMP));
		drawLinkLine(canvas, paint, a, b, c);
		
		if (low) {
			paint.setShader(null);
			paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
			paint.setColor(COLOR_LINK);			
		}
		drawLinkLine(canvas, paint, a, b, c);
	}
	
	@Override
	protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] list) {
		// All fills come first and all highlighted outlines second, so a white border is never
		// covered by a neighbour's fill.
		paint.setShader(null);
		paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
		for (int i=0; i < list.length; i++) {
			drawArea(canvas, paint, list[i]);
		}
		paint.setShader(null);
		paint.setColorFilter(null);
		paint.setStyle(Style.STROKE);
		paint.setColor(COLOR_ACTIVE_BORDER);
		if (viewMode.draw(4)) {
			for (int i=0; i < list.length; i++) {
				if (list[i].isHighlighted() && gameLayout2.isTerritoryVisible(list[i].getOwner())) {
					drawAreaBorder(canvas, paint, list[i]);
				}
			}
		}
	}
	@Override
	protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 g2, Link[] list) {
		paint.setStyle(Style.STROKE);
		for (int i=0; i < list.length; i++) {
			// Unlike the bottom pass, this test ignores viewMode.draw(4).
			if (g2.isLinkActive(i) && gameLayout2.isTerritoryVisible(list[i].getT1()) && gameLayout2.isTerritoryVisible(list[i].getT2())) {
				// TOP DRAWING	
				drawLinkHandler(list[i], true, canvas);
				
			} else {
				// delay drawing (BOTTOM DRAWING)
			}
		}
	}

	@Override
	public void initBackground(Bitmap img) {
		Canvas canvas= new Canvas(img);
		Log.v("createBGC", "("+ canvas.getWidth() + "x" + canvas.getHeight() + ")");
		// The background bitmap is stretched to the full image size, whatever its aspect ratio,
		// and is recycled at once because it is used only here.
		Bitmap bg= BitmapFactory.decodeResource(
				gameLayout2.getContext().getResources(), R.drawable.bg2);
		canvas.drawBitmap(bg, 
				new Rect(0, 0, bg.getWidth(), bg.getHeight()),
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		bg.recycle();
	}
	
}
