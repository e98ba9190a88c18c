/*
 * Draws the map in a paper style. Each territory is filled through a paper texture tinted with a
 * darker, desaturated owner colour, then given a clipped inner band and a faint dark edge. Each
 * continent gets an offset shadow, a black outline and a coloured inner line. Links get a border
 * stroke under a gradient line, and the border colour depends on drawingBottomLink, which
 * drawBottomLinks and drawTopLinks set before they draw links. transform keeps the paper shader's
 * matrix in step with the map transform. initBackground paints the paper and a compass. destroy
 * recycles both bitmaps.
 */
package com.game.drisk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.ui2.GameLayout2;

public class MapDrawablePaper extends MapDrawable {
	private static final int CONTINENT_AREA_COLOR= Color.BLACK;
	private static final int CONTINENT_BORDER_COLOR= Color.BLACK;
	private static final int CONTINENT_BORDER_WIDTH= 2;
	private static final int AREA_BORDER_WIDTH_ACTIVE= 1;
	private static final int AREA_BORDER_WIDTH= 5;
	private static final int COLOR_ACTIVE_BORDER= 0xFFFFFFFF;
	
	private static final int LINK_BORDER_WIDTH= 3;
	private static final int LINK_WIDTH= 2;
	
	private static final int COLOR_LINK_BORDER_ON= 0xDDFFFFFF;
	private static final int COLOR_LINK_BORDER_OFF= 0x88000000;
	
	private static final int BACKGROUND_COLOR= 0xff2b3643;
	private static final int AREA_BASIC_BORDER_COLOR= 0x44000000;
	private static final float AREA_BASIC_BORDER_WIDTH= 1;
	
	private static final int CONTINENT_AREA_SHADOW_COLOR= 0x55000000;
	private static final int CONTINENT_AREA_STROKE= 6;
	private static final int CONTINENT_AREA_STROKE_CONTROL= 3;
	private static final float CONTINENT_SHADOW_X= 4;
	private static final float CONTINENT_SHADOW_Y= 4;	
	private static final int CONTINENT_GLOW= 3;
	private static final int COMPASS_PADDING= 16;
	
	/**
	 * Scratch buffer reused by drawArea for every territory; its contents matter only within one
	 * call.
	 */
	private float [] hsv= new float[3];
	

	/**
	 * Set to true by drawBottomLinks and to false by drawTopLinks; drawLink reads it to pick a
	 * dark or light border. It starts true, so links drawn before either pass get the dark border.
	 */
	private boolean drawingBottomLink;

	private Bitmap compass;
	private AreaShader paperShader;
	private final Matrix mScratchMatrix= new Matrix();
	public MapDrawablePaper(GameLayout2 g2) {
		super(g2);
		Resources res= g2.getContext().getResources();
		this.compass= BitmapFactory.decodeResource(res, R.drawable.compass);
		this.paperShader= new AreaShader(BitmapFactory.decodeResource(res, R.drawable.paper_shader));
		drawingBottomLink= true;
	}

	
	private void drawContinentArea(Canvas canvas, Paint paint, AreaPath path) {
		canvas.drawPath(path, paint);
	}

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
		if (this.paperShader != null) { this.paperShader.recycle(); }
		if (this.compass != null) { this.compass.recycle(); }
	}
	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath path) {
		boolean highlight= path.isHighlighted() 
				&& viewMode.draw(4) 
				&& gameLayout2.isTerritoryVisible(path.getOwner());
		paint.setStyle(Style.FILL);
		paint.setShader(paperShader);
		// Worked example: an owner colour with saturation 0.8 and value 1.0 becomes saturation 0.4
		// and value 0.8, a muted, darker fill.
		int color= getColor(path.getOwner(), !highlight, false);
		android.graphics.Color.colorToHSV(color, hsv);
		//expose the 3D effect by molding the color (4/5) and desaturating it (1/2)
		hsv[1]*= 1.0f/2.0f;
 		hsv[2]*= 4.0f/5.0f;
 		
 		// redraw the color for the area
		int shaded= android.graphics.Color.HSVToColor(hsv);
		// The filter multiplies the paper texture by the shaded colour, so the grain shows through
		// the tint.
		paint.setColorFilter(new LightingColorFilter(shaded, 0));
		paint.setColor(shaded);
		
		//paint the raw 3D path.
		canvas.drawPath(path, paint);
			
		paint.setStyle(Style.STROKE);
		paint.setShader(null);
		// A stroke straddles the path edge; clipping to the area keeps only its inner half, so the
		// 5 dip width set by drawTerritories shows as a band about 2.5 dip wide inside the border.
		// If clipPath throws, the stroke is drawn unclipped.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		try {
			canvas.clipPath(path);
		} catch (UnsupportedOperationException e) { }

		paint.setColor(color);
		paint.setColorFilter(null);
		canvas.drawPath(path, paint);
		paint.setShader(null);
		// restore matches the save above, so the clip does not carry over to the next territory.
		canvas.restore();
			
		// set the 'basic' border around the edge of the area
		paint.setColorFilter(null);
		paint.setColor(AREA_BASIC_BORDER_COLOR);
		paint.setStrokeWidth(DipActivity.dip(AREA_BASIC_BORDER_WIDTH));
		canvas.drawPath(path, paint);
			
		// The width changed just above is put back so that the next territory's clipped band uses
		// AREA_BORDER_WIDTH again.
		paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
	}
	
	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 g2, Link[] list) {
		// Links drawn in this pass get the darker, translucent border in drawLink.
		this.drawingBottomLink= true;
		for (int i=0; i < list.length; i++) {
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
		// transform writes the mapped copy into p and leaves trackPath as it was.
		trackPath.transform(super.getTransform(), p);
		canvas.drawPath(p, paint);
	}
	
	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] list) {
		paint.setStyle(Style.STROKE);
		for (int i=0; i < list.length; i++) {
			// draw shadow
			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));		
			paint.setColor(CONTINENT_AREA_SHADOW_COLOR);
			// offset moves the path object itself, so it must be shifted back by the same amounts
			// before the black outline and before any later use.
			list[i].offset(DipActivity.dip(CONTINENT_SHADOW_X), DipActivity.dip(CONTINENT_SHADOW_Y));
			drawContinentArea(canvas, paint, list[i]);
			list[i].offset(DipActivity.dip(-CONTINENT_SHADOW_X), DipActivity.dip(-CONTINENT_SHADOW_Y));		
			
			int color= continentColor(list[i], this.viewMode);
			paint.setColor(CONTINENT_AREA_COLOR);
			drawContinentArea(canvas, paint, list[i]);
			// The coloured line is drawn only when continentColor differs from the black default
			// and the continent is visible; at 3 dip over the 6 dip black stroke, it leaves 1.5
			// dip of black on each side.
			if (color != CONTINENT_AREA_COLOR) {
				boolean on= gameLayout2.isContinentVisible(list[i].getOwner().getContinent());
				if (on) {
					paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE_CONTROL));
					paint.setColor(color);
					drawContinentArea(canvas, paint, list[i]);
				}
			}
		}
		paint.setMaskFilter(null);
	}
	
	@Override
	protected void drawLink(Canvas canvas, Paint paint, GameLayout2 g2, Point p1, Point p2,
			Point cp, int color1, int color2, boolean low) {
		Point a= g2.transform(p1), b= g2.transform(p2);
		Point c= cp == null ? null : g2.transform(cp);
		
		paint.setShader(null);
		paint.setStyle(Style.STROKE);			
		// The border is 5 dip and the 2 dip gradient line sits on top of it, leaving 1.5 dip of
		// border on each side.
		paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH+LINK_BORDER_WIDTH));
		paint.setColor(drawingBottomLink ? COLOR_LINK_BORDER_OFF : COLOR_LINK_BORDER_ON);
		drawLinkLine(canvas, paint, a, b, c);

		paint.setShader(new LinearGradient(a.x, a.y, b.x, b.y, color1, color2, Shader.TileMode.CLAMP));
		paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
		drawLinkLine(canvas, paint, a, b, c);
		paint.setShader(null);
	}
	
	@Override
	protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] list) {
		paint.setShader(null);
		// drawArea uses this width for its clipped inner band and restores it after each area.
		paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
		for (int i=0; i < list.length; i++) {
			drawArea(canvas, paint, list[i]);
		}
		paint.setShader(null);
		paint.setColorFilter(null);
		// Highlighted territories get a 1 dip white outline drawn over all the fills.
		paint.setStrokeWidth(DipActivity.dip(1));
		if (viewMode.draw(4)) {
			paint.setStyle(Style.STROKE);
			paint.setColor(COLOR_ACTIVE_BORDER);
			for (int i=0; i < list.length; i++) {
				if (list[i].isHighlighted() && gameLayout2.isTerritoryVisible(list[i].getOwner())) {
					canvas.drawPath(list[i], paint);
				}
			}
		}
	}
	
	@Override
	protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 g2, Link[] list) {
		this.drawingBottomLink= false;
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
		Paint p= new Paint();
		p.setShader(this.paperShader);
		p.setColor(BACKGROUND_COLOR);
		p.setColorFilter(new LightingColorFilter(BACKGROUND_COLOR, 0));
		
		// drawPaint covers the whole bitmap with the tinted paper texture, using the shader's
		// current local matrix.
		canvas.drawPaint(p);
		final Matrix m= new Matrix();
		// The compass is centred on the origin, turned -90 degrees in portrait, then moved so that
		// its centre sits COMPASS_PADDING pixels in from the right edge, near the bottom in
		// landscape or the top in portrait. For a 100x100 compass on a 1280x720 landscape image,
		// the centre lands at (1214, 654).
		m.setTranslate(-compass.getWidth()/2, -compass.getHeight()/2);
		m.postRotate(getMap().isLandscape() ? 0 : -90);
		m.postTranslate(img.getWidth()-compass.getWidth()/2-COMPASS_PADDING, 
				getMap().isLandscape() ? img.getHeight()-compass.getHeight()/2-COMPASS_PADDING : compass.getHeight()/2+COMPASS_PADDING);
		canvas.drawBitmap(compass, m, null);
	}
	
	@Override
	public void transform(float scale, int x, int y) {
		super.transform(scale, x, y);
		// Keeping the shader's local matrix equal to the map transform makes the paper grain pan
		// and scale with the territories.
		this.paperShader.setLocalMatrix(this.getTransform());
	}
	
}
