package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Area;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Line;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.ArrayList;

public abstract class MapDrawable {
	// Modes
	public ViewMode viewMode;

	// Constants
	private static final int MOUNTAIN_ALPHA = 224;
	private static final int MOUNTAIN_SPACING = 10;
	private static final int CONTINENT_BONUS_SIZE = 32;
	private static final int CONTINENT_BONUS_GLOW = 2;
	private static final int CONTINENT_NAME_SIZE = 16;
	private static final int CONTINENT_BONUS_COLOR = 0xffffffff; // White
	private static final int CONTINENT_BONUS_COLOR_GLOW = 0xff000000; // Black
	private static final boolean TRACE = false;
	private static final int LINK_WRAP_BUFFER = 100;

	// Variables
	private Territory[] territories;
	private AreaPath[] areaPaths;
	private Map map;
	private Center[] centers;
	private Bitmap background;
	private Matrix scratchMatrix = new Matrix();
	private Paint paint = new Paint();
	private Paint continentBonusPaint = new Paint();
	private boolean backgroundLoaded = false;
	private final Bitmap[] mountains;
	private Matrix zoomPan;

	// Resources
	protected final GameLayout2 gameLayout2;

	// Utility Methods
	/**
	 * Returns the clockwise angle, in radians, between the positive y-axis and
	 * the line defined by the two coordinates given as arguments
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static float angle(float x1, float y1, float x2, float y2) {
		float m, angle;
		float dx = x2 - x1;
		// dy is taken as y1 - y2 so that an upward move on screen, where y decreases, counts as
		// positive. This makes 0 point to screen-up, and angles grow clockwise.
		float dy = y1 - y2; // get flipped coordinate

		// A horizontal line would divide by zero below, so it is resolved here: rightward is pi/2
		// and leftward (or zero length) is 3pi/2.
		if (dy == 0) {
			if (dx > 0)
				return (float) Math.PI / 2;
			return (float) (3 * Math.PI / 2);
		}

		m = dx / dy;
		angle = (float) Math.atan(m);

		if (dy < 0)
			angle += Math.PI;

		// get positive angle between 1 and 2pi
		if (angle < 0)
			angle += (2 * Math.PI);
		return angle;
	}

	public static float angle(Point p1, Point p2) {
		return angle(p1.x, p1.y, p2.x, p2.y);
	}

	public static float distance(int x1, int y1, int x2, int y2) {
		return (float) Math.sqrt(distanceSquared(x1, y1, x2, y2));
	}

	public static float distance(PointF p1, PointF p2) {
		// The coordinates are truncated to int before measuring, so the result is only accurate to
		// whole pixels.
		return distance((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
	}

	/**
	 * Squaring integers can overflow if the difference is above about 46340 on either axis.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y2 - y1; // flip y because Android screen y is increasing
							// downward
		return (dx * dx) + (dy * dy);
	}

	public MapDrawable(GameLayout2 layout) {
		super();
		gameLayout2 = layout;
		continentBonusPaint.setAntiAlias(true);
		continentBonusPaint.setTextAlign(Paint.Align.CENTER);
		viewMode = gameLayout2.getViewMode();
		mountains = new Bitmap[] {
				BitmapFactory.decodeResource(layout.getContext().getResources(), R.drawable.mountain_0),
				BitmapFactory.decodeResource(layout.getContext().getResources(), R.drawable.mountain_1),
				BitmapFactory.decodeResource(layout.getContext().getResources(), R.drawable.mountain_3) };
		zoomPan = new Matrix();
	}

	private void drawCenters(Canvas canvas, Center[] centers) {
		for (Center center : centers)
			center.onDraw(canvas);
	}

	private void drawContinentBonuses(Canvas canvas) {
		Continent[] continents = map.getContinents();
		Point point = new Point();
		// The canvas matrix is replaced for each continent label and then restored, so later
		// layers are drawn without the label rotation.
		canvas.save();
		canvas.getMatrix(scratchMatrix);

		for (int i = 0; i < continents.length; i++) {
			continents[i].loadCenter(point);
			point = gameLayout2.transform(point);
			scratchMatrix.reset();

			// In portrait the text is rotated -90 degrees so it reads the same as in landscape.
			// The translate is applied after the rotation, so the pivot is the continent center.
			if (!gameLayout2.getGameActivity().isLandscapeMode())
				scratchMatrix.setRotate(-90f);
			
			scratchMatrix.postTranslate(point.x, point.y);
			canvas.setMatrix(scratchMatrix);
			
			// Draw the number of bonus troops
			continentBonusPaint.setTextSize(DipActivity.dip(CONTINENT_BONUS_SIZE));
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR_GLOW);
			continentBonusPaint.setMaskFilter(new BlurMaskFilter(DipActivity.dip(CONTINENT_BONUS_GLOW), BlurMaskFilter.Blur.SOLID));
			canvas.drawText(Integer.toString(continents[i].getBonus()), 0, 0, continentBonusPaint);

			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR);
			continentBonusPaint.setMaskFilter(null);
			canvas.drawText(Integer.toString(continents[i].getBonus()), 0, 0, continentBonusPaint);

			// Draw the name of the continent
			int y = DipActivity.dip(CONTINENT_BONUS_SIZE) / 2 + DipActivity.dip(CONTINENT_NAME_SIZE) / 2;
			continentBonusPaint.setTextSize(DipActivity.dip(CONTINENT_NAME_SIZE));
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR_GLOW);
			continentBonusPaint.setMaskFilter(new BlurMaskFilter(DipActivity.dip(CONTINENT_BONUS_GLOW), BlurMaskFilter.Blur.SOLID));
			canvas.drawText(continents[i].getName(), 0, y, continentBonusPaint);
			
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR);
			continentBonusPaint.setMaskFilter(null);
			canvas.drawText(continents[i].getName(), 0, y, continentBonusPaint);
		}
		
		canvas.restore();
	}

	private void drawMountain(Canvas canvas, PointF location, int seed) {
		// The seed is the mountain's position along its line, so the three bitmaps cycle in a
		// fixed order. The seed must not be negative, or the index would be negative.
		final int TYPE = seed % 3;

		paint.setAlpha(MOUNTAIN_ALPHA);
		
		PointF transformed = gameLayout2.transform(location);
		
		canvas.drawBitmap(mountains[TYPE], transformed.x - (mountains[TYPE].getWidth() / 2), transformed.y
				- (mountains[TYPE].getHeight() / 2), paint);
	}

	private void drawMountainLine(Canvas canvas, com.game.drisk.maps.Line line) {
		float distance = 0;
		float angle = angle(line.getStart(), line.getFinish());
		PointF finish = new PointF(line.getFinish());
		PointF start = new PointF(line.getStart());
		float total = distance(start, finish);
		int count = 0;

		int spacing = DipActivity.dip(MOUNTAIN_SPACING);

		// Draw the line
		while (distance < total) {
			drawMountain(canvas, start, count);
			// This steps one spacing along the line using angle(): x moves by spacing*sin(angle)
			// and y by -spacing*cos(angle), because screen y grows downward. For example, an angle
			// of pi/2 moves right by spacing with no vertical change.
			start.offset(-1 * spacing * (float) Math.sin(-1 * angle), -1 * spacing * (float) Math.cos(-1 * angle));
			distance += spacing;
			count++;
		}
		drawMountain(canvas, finish, count);
	}

	/**
	 * Wrap the given link over the left and right edges of the board
	 * 
	 * @param link
	 */
	private void wrapLinksX(Link link, boolean fore, Canvas canvas) {
		// Draw the line such that it is cut in half by the board edge
		Point c1 = link.getT1().getCenter();
		Point c2 = link.getT2().getCenter();
		Point b1;
		Point b2;
		
		// Each half runs from one center toward the opposite board edge, overshooting by
		// LINK_WRAP_BUFFER so its end falls off screen. Each half takes the other endpoint's y, so
		// the two halves look like one line that crosses the edge.
		if (c1.x < c2.x) {
			b1 = new Point(-1 * LINK_WRAP_BUFFER, c2.y);
			b2 = new Point(canvas.getWidth() + LINK_WRAP_BUFFER, c1.y);
		} else {
			b1 = new Point(canvas.getWidth() + LINK_WRAP_BUFFER, c2.y);
			b2 = new Point(-1 * LINK_WRAP_BUFFER, c1.y);
		}

		// The color arguments are swapped between the two halves, so each half starts in its own
		// territory's color.
		drawLink(canvas, paint, gameLayout2, c1, b1, null, getColor(link.getT1(), false, true),
				getColor(link.getT2(), false, true), fore);
		drawLink(canvas, paint, gameLayout2, c2, b2, null, getColor(link.getT2(), false, true),
				getColor(link.getT1(), false, true), fore);
	}

	/**
	 * Wrap the given link over the top and bottom edges of the board
	 * 
	 * @param link
	 */
	private void wrapLinksY(Link link, boolean fore, Canvas canvas) {
		// Draw the line such that it is cut in half by the board edge
		Point c1 = link.getT1().getCenter();
		Point c2 = link.getT2().getCenter();
		Point b1;
		Point b2;
		
		// This mirrors wrapLinksX on the vertical axis: each half leaves through the nearer top or
		// bottom edge and takes the other endpoint's x.
		if (c1.y < c2.y) {
			b1 = new Point(c2.x, -1 * LINK_WRAP_BUFFER);
			b2 = new Point(c1.x, canvas.getHeight() + LINK_WRAP_BUFFER);
		} else {
			b1 = new Point(c2.x, canvas.getHeight() + LINK_WRAP_BUFFER);
			b2 = new Point(c1.x, -1 * LINK_WRAP_BUFFER);
		}

		drawLink(canvas, paint, gameLayout2, c1, b1, null, getColor(link.getT1(), false, true),
				getColor(link.getT2(), false, true), fore);
		drawLink(canvas, paint, gameLayout2, c2, b2, null, getColor(link.getT2(), false, true),
				getColor(link.getT1(), false, true), fore);
	}

	/**
	 * Resets any highlighted AreaPaths
	 */
	public void clearHighlighted() {
		for (int i = 0; i < areaPaths.length; i++) {
			areaPaths[i].setHighlighted(false);
			areaPaths[i].setReplayHighlighted(false);
		}
	}

	/**
	 * Gets the continent view color for the given AreaPath
	 * 
	 * @param areaPath
	 * @param mode
	 */
	protected int continentColor(AreaPath areaPath, ViewMode mode) {
		// In mode 1 every area shows its continent color. In other modes only a fully controlled,
		// visible continent is colored, and all others get the default.
		if (mode.getMode() == 1)
			return getColor(areaPath.getOwner(), false, false);
		else if (areaPath.getOwner().getContinent().totalControl(true)
				&& gameLayout2.isContinentVisible(areaPath.getOwner().getContinent()))
			return getColor(areaPath.getOwner(), false, false);

		return continentDefaultColor();
	}

	/**
	 * Gets the default color for continents when in normal view mode
	 * 
	 * @return
	 */
	protected abstract int continentDefaultColor();

	/**
	 * Creates AreaPaths for each Area on the Map that has been set by
	 * setMap(Map)
	 */
	public void createShapes() {
		// This needs setMap first. map.getCountAreas() must equal the total number of areas across
		// all territories, or the fill below either leaves null slots or overflows the array.
		areaPaths = new AreaPath[map.getCountAreas()];
		territories = map.getTerritories();
		int count = 0;

		// Construct each AreaPath
		for (int i = 0; i < territories.length; i++) {
			Area[] areas = territories[i].getAreas();
			for (int j = 0; j < areas.length; j++) {
				areaPaths[count] = new AreaPath(areas[j], territories[i]);
				count++;
			}
		}
	}

	/**
	 * Recycle map images
	 */
	public void destroy() {
		// Centers are destroyed, but the array is kept, so the draw and lookup methods still reach
		// the destroyed Centers.
		map = null;
		territories = null;
		if (background != null) {
			background.recycle();
			background = null;
		}
		if (centers != null) {
			for (Center center : centers)
				center.destroy();
		}
	}

	/**
	 * Draws the given AreaPath of the continent to the given canvas in the map
	 * style specified
	 * 
	 * @param canvas
	 * @param p
	 * @param areaPath
	 */
	protected abstract void drawArea(Canvas canvas, Paint p, AreaPath areaPath);

	/**
	 * Draws the bottom links of the selectable territories
	 * 
	 * @param canvas
	 * @param p
	 * @param layout
	 * @param links
	 */
	protected abstract void drawBottomLinks(Canvas canvas, Paint p, GameLayout2 layout, Link[] links);

	/**
	 * Draws the borders of the continents if available
	 * 
	 * @param canvas
	 * @param p
	 * @param border
	 */
	protected abstract void drawContinentBorderLines(Canvas canvas, Paint p, Path border);

	/**
	 * Draws Areas in grouped by Continent
	 * 
	 * @param canvas
	 * @param p
	 * @param areaPaths
	 */
	protected abstract void drawContinents(Canvas canvas, Paint p, AreaPath[] areaPaths);

	/**
	 * Draws a connecting link from the centers of one area to another
	 * 
	 * @param canvas
	 * @param paint
	 * @param layout
	 * @param p1
	 * @param p2
	 * @param color1
	 * @param color2
	 */
	protected abstract void drawLink(Canvas canvas, Paint paint, GameLayout2 layout, Point p1, Point p2, Point control,
			int color1, int color2, boolean fore);

	/**
	 * Sorts through the different Link types and draws them to the screen
	 * appropriately
	 */
	protected void drawLinkHandler(Link link, boolean fore, Canvas canvas) {
		// A link with a control point is always drawn directly, even if its ends lie on opposite
		// edges. Only straight links are checked for wrapping.
		if (!link.hasControl()) {
			// Check for edge wrap
			if (link.wrappedX(canvas.getWidth())) {
				wrapLinksX(link, fore, canvas);
				return;
			} else if (link.wrappedY(canvas.getHeight())) {
				wrapLinksY(link, fore, canvas);
				return;
			}
		}

		// Draw link
		drawLink(canvas, paint, gameLayout2, link.getT1().getCenter(), link.getT2().getCenter(), link.getControl(),
				getColor(link.getT1(), false, true), getColor(link.getT2(), false, true), fore);
	}

	/**
	 * Draws the map layers enabled by the current view mode to the canvas
	 * 
	 * @param canvas
	 */
	public void drawMap(Canvas canvas) {
		if (map == null)
			return;

		// The background is built only once, at the first canvas size. If its allocation runs out
		// of memory, background stays null and the background layer is skipped on every later
		// draw, since the flag is already set.
		if (!backgroundLoaded) {
			backgroundLoaded = true;
			try {
				background = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
				initBackground(background);
			} catch (OutOfMemoryError error) {
				background = null;
			}
		}

		paint.reset();
		paint.setAntiAlias(true);

		// Draw background
		if (viewMode.draw(0) && background != null) {
			canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()), new Rect(0, 0,
					canvas.getWidth(), canvas.getHeight()), paint);
		}

		// Draw filled territories
		if (viewMode.draw(1)) {
			drawContinents(canvas, paint, areaPaths);
		}

		// Draw bottom bridging links
		Link[] links = map.getLinks();
		if (viewMode.draw(2)) {
			drawBottomLinks(canvas, paint, gameLayout2, links);
		}

		if (viewMode.draw(3)) {
			drawTerritories(canvas, paint, areaPaths);
		}

		// Draw outline for continents
		if (viewMode.draw(1)) {
			drawContinentBorderLines(canvas, paint, map.getContinentPath());
		}

		// Draw top bridging links
		if (viewMode.draw(4) && viewMode.draw(2)) {
			drawTopLinks(canvas, paint, gameLayout2, links);
		}

		// Draw mountains
		if (viewMode.draw(6)) {
			Line[] mountains = map.getMountainLines();
			for (int i = 0; i < mountains.length; i++)
				drawMountainLine(canvas, mountains[i]);
		}
		
		// Draw continent bonuses
		if (viewMode.getMode() == 1) {
			drawContinentBonuses(canvas);
		}

		// Draw Centers
		if (viewMode.getView(4) == 0) {
			drawCenters(canvas, centers);
		}
	}

	/**
	 * Draws AreaPaths individually, overlapping any borders if there are any
	 * 
	 * @param canvas
	 * @param paint
	 * @param areaPaths
	 */
	protected abstract void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areaPaths);

	/**
	 * Draws the top links of the selectable territories
	 * 
	 * @param canvas
	 * @param p
	 * @param layout
	 * @param links
	 */
	protected abstract void drawTopLinks(Canvas canvas, Paint p, GameLayout2 layout, Link[] links);

	/**
	 * Gets the AreaPath with the specified territory index
	 * 
	 * @param index
	 * @return
	 */
	public AreaPath getAreaPath(int index) {
		AreaPath areaPath = null;
		for (int i = 0; i < areaPaths.length; i++) {
			// This returns the first AreaPath of a territory that has several areas, or null if
			// none matches.
			if (areaPaths[i].getArea().getTerritory().index == index) {
				areaPath = areaPaths[i];
				break;
			}
		}
		return areaPath;
	}

	protected Bitmap getBackground() {
		return background;
	}

	public Center getCenter(int territory) {
		return centers[territory];
	}

	/**
	 * Returns the Center at the specifed coordinates on the device
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public Center getCenterAt(int x, int y) {
		for (Center center : centers)
			if (DrawingUtil.circleHit(center.getDrawCenterX(), center.getDrawCenterY(), x, y, center.getRadius()))
				return center;
		return null;
	}

	/**
	 * Gets the background color of the Center (avatar)
	 * 
	 * @param territory
	 * @return
	 */
	protected int getCenterBackgroundColor(Territory territory) {
		return territory.getColor();
	}

	/**
	 * Gets the smudge color of the Center icon
	 * 
	 * @param territory
	 * @return
	 */
	protected int getCenterInnerColor(Territory territory) {
		return 0xff000000;
	}

	/**
	 * Gets the color of the armies text on the Center
	 * 
	 * @param territory
	 * @return
	 */
	protected int getCenterTextColor(Territory territory) {
		return 0xffffffff;
	}

	/**
	 * Gets the color for the Territory to use.
	 * 
	 * @param territory
	 *            - The territory
	 * @param alternate
	 *            - Gets the alternate color
	 * @param useGhosting
	 *            - Whether to use the ghosting of neutral territories (when in
	 *            replay mode)
	 * @return int
	 */
	protected int getColor(Territory territory, boolean alternate, boolean useGhosting) {
		if (viewMode.getMode() == 1)
			return getContinentColor(territory.getContinent(), alternate);
		else
			return gameLayout2.isTerritoryVisible(territory) ? (useGhosting ? (alternate ? territory.getTrueColor2()
					: territory.getTrueColor()) : (alternate ? territory.getColor2() : territory.getColor()))
					: (alternate ? Player.COLORS2[6] : Player.COLORS[6]);
	}

	/**
	 * Gets the continent color for the given continent
	 * 
	 * @param continent
	 * @param alternate
	 * @return
	 */
	protected int getContinentColor(Continent continent, boolean alternate) {
		// The modulo lets maps with more continents than player colors reuse colors cyclically.
		int index = map.getContinentIndex(continent) % Player.COLORS.length;
		return alternate ? Player.COLORS2[index] : Player.COLORS[index];
	}

	public Map getMap() {
		return map;
	}

	public AreaPath[] getShapes() {
		return areaPaths;
	}

	public int getTargetColorArrow() {
		return 0xaaffffff;
	}

	public int getTargetColorLine() {
		return 0x66ffffff;
	}

	public int getTargetColorRing() {
		return 0x88ffffff;
	}

	public AreaPath[] getTerritoryPaths(Territory territory) {
		ArrayList<AreaPath> list = new ArrayList<AreaPath>();
		for (AreaPath areaPath : areaPaths) {
			if (areaPath.getOwner().equals(territory))
				list.add(areaPath);
		}

		return list.toArray(new AreaPath[list.size()]);
	}

	/**
	 * Returns the current translation matrix set by transform(float, int,
	 * int) or setTransform(Matrix)
	 * 
	 * @return
	 */
	public Matrix getTransform() {
		return zoomPan;
	}

	public abstract void initBackground(Bitmap image);

	/**
	 * Creates the Center objects based on the Territory list of the Map object
	 */
	public void initCenters() {
		Territory[] territories = map.getTerritories();
		centers = new Center[territories.length];

		for (int i = 0; i < territories.length; i++)
			centers[i] = new Center(gameLayout2.getGameActivity(), gameLayout2, territories[i], getAreaPath(i));
	}

	/**
	 * Marks the Center of the given Territory for redrawing
	 * @param index
	 */
	public void invalidateCenter(int index) {
		centers[index].markRedraw();
	}
	
	/**
	 * Marks the Centers of all Territories for redrawing
	 */
	public void invalidateCenters() {
		SettingsManager.playerIcons();
		for (int i = 0; i < centers.length; i++) {
			centers[i].markRedraw();
		}
	}

	/**
	 * Returns true if the AreaPath given by the associated Territory index is
	 * highlighted
	 * 
	 * @param index
	 * @return
	 */
	public boolean isHighlighted(int index) {
		AreaPath areaPath = getAreaPath(index);
		// This throws if no AreaPath has the given index, since getAreaPath then returns null.
		return areaPath.isHighlighted();
	}

	/**
	 * Returns true if the given AreaPath is highlighted
	 * 
	 * @param areaPath
	 * @return
	 */
	protected boolean isHighlighted(AreaPath areaPath) {
		// A NullPointerException here, for example when no territory is selected, means nothing is
		// highlighted.
		try {
			return gameLayout2.getCurrentTerritory().getContinent() == areaPath.getOwner().getContinent();
		} catch (NullPointerException e) {
		}
		return false;
	}

	public void orientationChanged() {
	}

	/**
	 * Sets an AreaPath hightlighted
	 * 
	 * @param index
	 * @param highlight
	 */
	public void setAreaPathHighlighted(int index, boolean highlight) {
		for (int i = 0; i < areaPaths.length; i++) {
			if (areaPaths[i].getArea().getTerritory().index == index)
				areaPaths[i].setHighlighted(highlight);
		}
	}

	/**
	 * Sets an AreaPath highlighted using the replay color
	 * 
	 * @param index
	 * @param highlight
	 */
	public void setAreaPathReplayHighlighted(int index, boolean highlight) {
		for (int i = 0; i < areaPaths.length; i++) {
			if (areaPaths[i].getArea().getTerritory().index == index)
				areaPaths[i].setReplayHighlighted(highlight);
		}
	}

	/**
	 * Sets the AreaPaths for the two Territories defined by index of the Link
	 * highlighted
	 * 
	 * @param index
	 * @param highlight
	 */
	public void setLinkedTerritoriesHighlighted(int index, boolean highlight) {
		setAreaPathHighlighted(map.getLink(index).getT1().index, highlight);
		setAreaPathHighlighted(map.getLink(index).getT2().index, highlight);
	}

	/**
	 * Sets the map to be used with the display
	 * 
	 * @param map
	 */
	public void setMap(Map map) {
		this.map = map;
	}

	/**
	 * Sets the given shapes array to be used for the display. Existing array
	 * will be overwritten
	 * 
	 * @param areaPaths
	 */
	public void setShapes(AreaPath[] areaPaths) {
		this.areaPaths = areaPaths;
	}
	
	public void setTransform(Matrix m) {
		zoomPan = m;
	}

	/**
	 * Performs a full translation on the map...re-builds all MapObjects at the
	 * given scale and offset.
	 * 
	 * @param scale
	 * @param w
	 * @param h
	 */
	public void transform(float scale, int w, int h) {
		// The translation is applied before the scale, so the offset is also scaled: a point x
		// maps to (x + w) * scale.
		zoomPan.setTranslate(w, h);
		zoomPan.postScale(scale, scale);

		// The paths are rebuilt from the source areas before each transform, so transforms replace
		// each other instead of accumulating.
		for (int i = 0; i < areaPaths.length; i++) {
			areaPaths[i].buildPath();
			areaPaths[i].transform(zoomPan);
		}
		for (Center center : centers)
			center.transform(scale, w, h);
	}
}
