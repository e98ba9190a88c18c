/*
 * Draws one territory's map marker: a shadowed player shape with an inner shape and the troop
 * count, painted into a private bitmap sized from TOTAL_SIZE and then drawn in one call. onDraw
 * repaints that bitmap only when the territory's state string or highlight changes, or after
 * markRedraw, then draws it with the matrix built by transform. transform has to run before onDraw
 * for the marker to sit on its territory, and it also records the marker's screen center. destroy
 * recycles the bitmap, after which nothing that uses it may be called.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.GestureDetector;

import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class Center {

  public static final int RADIUS = 11;
  public static final int SCALE_RADIUS = 14;

  public static final int SCALE_FONT_SIZE = 12;
  public static final int FONT_SIZE = 9;
  public static final int FONT_SIZE_SMALL = 8;

  public static final int TOTAL_RADIUS = 19;
  public static final int TOTAL_SIZE = 38;

  /**
   * Pixel heights of the digit 1 at the unscaled normal and enlarged font sizes, shared by all
   * instances and measured by the first constructor that still finds TEXT_HEIGHT at zero.
   */
  public static int TEXT_HEIGHT;
  public static int TEXT_HEIGHT_SCALE;

  public static final int SHADOW_DROP = 1;
  public static final int SHADOW_DROP_ON = 2;

  private static BlurMaskFilter OUTER_GLOW = new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID);
  private static BlurMaskFilter INNER_GLOW = new BlurMaskFilter(3, BlurMaskFilter.Blur.INNER);

  private static final int ACTIVE_GLOW = 4;

  private static final int COLOR_SHADOW = 0x88000000;

  private Territory territory;

  /**
   * Last state string and highlight flag seen by isChanged; a difference in either one triggers a
   * repaint.
   */
  private String territoryState = "";

  private boolean lastHighlighted = false;

  private GameLayout2 gameLayout2;
  private GameActivity gameActivity;
  private GestureDetector gestureDetector;

  private Bitmap cache;
  private Canvas cacheCanvas;

  private Matrix transform;

  private Paint paint;

  private Rect textBounds = new Rect();
  private Path pathScratch = new Path();

  private AreaPath areaPath;

  private float[] locationScratch = new float[2];

  private boolean forceRedraw = false;

  public Center(GameActivity gameActivity, GameLayout2 gameLayout2, Territory territory, AreaPath areaPath) {
    this.gameActivity = gameActivity;
    this.gameLayout2 = gameLayout2;
    this.territory = territory;
    this.areaPath = areaPath;

    transform = new Matrix();

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);

    if (TEXT_HEIGHT == 0)
      calculateTextHeight(paint);

    try {
      cache = Bitmap.createBitmap(GameActivity.scale(TOTAL_SIZE), GameActivity.scale(TOTAL_SIZE), Bitmap.Config.ARGB_8888);
      // Gives the bitmap the screen's density in dpi, with 160 being Android's baseline density.
      cache.setDensity((int) (160f * GameActivity.getDensity()));

      cacheCanvas = new Canvas(cache);
    }
    catch (OutOfMemoryError e) {
      // Rethrows an allocation failure with the scale and the bitmap width, to show how large the
      // cache was.
      throw new RuntimeException("center memory exception: " + "scale = " + GameActivity.SCALE + ", bitmap width = " + GameActivity.scale(TOTAL_SIZE));
    }
  }

  private static void calculateTextHeight(Paint tempPaint) {
    Rect bounds = new Rect();
    tempPaint.setTextSize(FONT_SIZE);
    tempPaint.getTextBounds("1", 0, 1, bounds);
    TEXT_HEIGHT = bounds.height();

    tempPaint.setTextSize(SCALE_FONT_SIZE);
    tempPaint.getTextBounds("1", 0, 1, bounds);
    TEXT_HEIGHT_SCALE = bounds.height();
  }

  /**
   * Returns evenly spaced points on a circle, starting straight below the center and stepping by
   * 2π/points. With 4 points and radius 10 around (0,0), the points are (0,10), (−10,0), (0,−10)
   * and (10,0), up to float rounding. Zero points gives an empty array.
   */
  public static PointF[] circleVertices(Point center, int points, float radius) {
    PointF[] pointList = new PointF[points];
    double theta = (Math.PI * 2) / points;
    double angle = 0;
    for (int x = 0; x < points; x++) {
      pointList[x] = new PointF((float) (radius * Math.cos(angle + Math.PI / 2)) + center.x, (float) (radius * Math.sin(angle + Math.PI / 2)) + center.y);
      angle += theta;
    }

    return pointList;
  }

  private void drawShape(Canvas canvas, Paint paint, int shapeIndex, int size, boolean drawShadow) {
    // A shapeIndex of −1 uses the shape of the territory's current owner; size picks the shape
    // variant, and the path is centered in the cache.
    Path shape = PlayerShape.getShape(shapeIndex == -1 ? territory.getOwner(true).getShapeIndex() : shapeIndex, size);
    shape.offset(cache.getWidth() / 2, cache.getHeight() / 2);

    // Shadows are shifted right and down by one scaled pixel for size 0 and by two otherwise.
    if (drawShadow)
      shape.offset(GameActivity.scale(size == 0 ? 1 : 2), GameActivity.scale(size == 0 ? 1 : 2));

    canvas.drawPath(shape, paint);
  }

  /**
   * A pending forced repaint is consumed first. Otherwise the current state is compared and
   * remembered, so each change returns true exactly once.
   */
  private boolean isChanged() {
    if (forceRedraw) {
      forceRedraw = false;
      return true;
    }
    else {
      String state = territory.tState();
      boolean highlighted = areaPath.isHighlighted();

      if (!territoryState.equals(state) || lastHighlighted != highlighted) {
        territoryState = state;
        lastHighlighted = highlighted;
        return true;
      }

      return false;
    }
  }

  /**
   * Releases the bitmap; getRadius, onDraw, redraw and transform must not be called afterwards.
   */
  public void destroy() {
    gameLayout2 = null;
    territory = null;
    gestureDetector = null;

    cache.recycle();
    cache = null;
  }

  public AreaPath getAreaPath() {
    return areaPath;
  }

  public Point getCenter() {
    return territory.getCenter();
  }

  /**
   * Screen position of the marker center as computed by the last transform call, truncated to int.
   */
  public int getDrawCenterX() {
    return (int) locationScratch[0];
  }

  public int getDrawCenterY() {
    return (int) locationScratch[1];
  }

  public int getRadius() {
    return cache.getWidth() / 2;
  }

  public Territory getTerritory() {
    return territory;
  }

  public void markRedraw() {
    forceRedraw = true;
  }

  public void onDraw(Canvas canvas) {
    territory.getId();

    // Hidden territories are neither repainted nor drawn, so their state is compared again once
    // they become visible.
    if (gameLayout2.isTerritoryVisible(territory)) {
      if (isChanged())
        redraw(SettingsManager.playerIcons());

      canvas.drawBitmap(cache, transform, paint);

      territory.getId();
    }
  }

  /**
   * Repaints the cache in layers: cleared to transparent, then the shadow, the outer shape, the
   * inner shape and the text. Each layer covers the ones before it, so the order matters.
   */
  public void redraw(int shapeIndex) {
    // clear
    cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

    paint.setStyle(Paint.Style.FILL);

    // draw shadow
    paint.setColor(COLOR_SHADOW);
    drawShape(cacheCanvas, paint, shapeIndex, areaPath.isHighlighted() ? SHADOW_DROP_ON : 0, true);

    // draw outer circle
    paint.setColor(gameLayout2.getMapDrawable().getCenterBackgroundColor(territory));
    if (areaPath.isHighlighted())
      paint.setMaskFilter(OUTER_GLOW);
    drawShape(cacheCanvas, paint, shapeIndex, areaPath.isHighlighted() ? SHADOW_DROP_ON : 0, false);

    int innerColor = gameLayout2.getMapDrawable().getCenterInnerColor(territory);
    int textColor = gameLayout2.getMapDrawable().getCenterTextColor(territory);

    // draw inner circle
    paint.setColor(territory.isCapital(true) ? textColor : innerColor);
    if (areaPath.isHighlighted())
      paint.setMaskFilter(INNER_GLOW);
    drawShape(cacheCanvas, paint, shapeIndex, areaPath.isHighlighted() ? 3 : 1, false);
    // Removes the blur so the text and later draws are sharp.
    paint.setMaskFilter(null);

    // draw text
    int troops = territory.getTroops(true);
    int addTroops = territory.getTroopsIn();

    int foreground = territory.isCapital(true) ? innerColor : textColor;

    paint.setColor(foreground);

    // The enlarged font is used only when the marker is highlighted and no troops are incoming.
    paint.setTextSize(areaPath.isHighlighted() && addTroops == 0 ? GameActivity.scale(SCALE_FONT_SIZE) : GameActivity.scale(FONT_SIZE));

    String string = Integer.toString(troops + addTroops);

    // With incoming troops, the total is drawn with its baseline one scaled pixel above the
    // middle, and the incoming count appears in parentheses one small-font line below; for
    // example, 5 troops with 3 incoming shows 8 above (3).
    if (addTroops != 0) {
      float offset = GameActivity.scale(SHADOW_DROP);
      cacheCanvas.drawText(string, cache.getWidth() / 2, cache.getHeight() / 2 - offset, paint);

      paint.setTextSize(GameActivity.scale(FONT_SIZE_SMALL));
      cacheCanvas.drawText("(" + Integer.toString(addTroops) + ")", cache.getWidth() / 2, (cache.getHeight() / 2) + paint.getTextSize() - offset, paint);
    }
    else {
      paint.getTextBounds(string, 0, string.length(), textBounds);
      // A baseline at (height + textHeight)/2 centers the glyphs vertically: in a 38 px cache with
      // 7 px tall digits, the baseline is 22, so the digits span 15 to 22 around the middle at 19.
      cacheCanvas.drawText(string, cache.getWidth() / 2, (cache.getHeight() + textBounds.height()) / 2, paint);
    }
  }

  @Override
  public String toString() {
    return "Center[] : " + territory.toString();
  }

  /**
   * Moves the cache center to the origin, rotates by −90° outside landscape mode, then moves to
   * the territory center plus the offset, times scale. Because the rotation is about the cache
   * center, center (100,50) with offset (0,0) and scale 2 lands at (200,100) in either
   * orientation, and that is what locationScratch receives.
   */
  public void transform(float scale, int offsetX, int offsetY) {
    transform.setTranslate(cache.getWidth() / -2, cache.getHeight() / -2);
    if (!gameActivity.isLandscapeMode())
      transform.postRotate(-90);
    transform.postTranslate((territory.getCenter().x + offsetX) * scale, (territory.getCenter().y + offsetY) * scale);

    locationScratch[0] = cache.getWidth() / 2;
    locationScratch[1] = cache.getHeight() / 2;
    transform.mapPoints(locationScratch);
  }

}
