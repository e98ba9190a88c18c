/*
 * Builds each player's marker outline as a Path around (0,0). A size index picks one of four
 * radii, scaled for the screen. A shape index then picks a rectangle, a circle, or a polygon whose
 * corners come from Center.circleVertices. Every call returns a new Path, so callers can move or
 * change it freely.
 */
package com.game.drisk.ui;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.game.drisk.app.GameActivity;

/**
 * The marker shapes of the players (Player.SHAPES): 0 circle, 1 square, 2 triangle, 3 diamond,
 * 4 pentagon, 5 hexagon, 6 star.
 */
public class PlayerShape {
	// Gap between an outer shape and the inner shape drawn on it.
	private static final int BORDER = 2;
	// Unscaled radius per size: 0 outer, 1 inner, 2 highlighted outer, 3 highlighted inner.
	private static final int[] RADII = {
		Center.RADIUS, Center.RADIUS - BORDER, Center.SCALE_RADIUS, Center.SCALE_RADIUS - BORDER
	};
	private static final Point ORIGIN = new Point(0, 0);

	/**
	 * Returns a new path centred on (0,0), scaled with GameActivity.scale(). The factors on the
	 * radius make each shape look about as big as the circle; a negative radius puts the first
	 * corner on top.
	 */
	public static Path getShape(int shapeIndex, int size) {
		// For example, size 2 uses Center.SCALE_RADIUS and size 3 the same radius less BORDER, so
		// the inner shape sits 2 units inside the outer one before scaling.
		float r = GameActivity.scale((float) RADII[size]);
		Path path = new Path();

		switch (shapeIndex) {
		case 1:
			// A square of half-side 0.85 r, which is 1.7 r across.
			path.addRect(-0.85f * r, -0.85f * r, 0.85f * r, 0.85f * r, Path.Direction.CW);
			break;
		case 2:
			// A triangle on a radius of 1.25 r, with a corner pointing up.
			polygon(path, Center.circleVertices(ORIGIN, 3, -1.25f * r));
			break;
		case 3:
			polygon(path, Center.circleVertices(ORIGIN, 4, 1.2f * r));
			break;
		case 4:
			polygon(path, Center.circleVertices(ORIGIN, 5, -1.1f * r));
			break;
		case 5:
			polygon(path, Center.circleVertices(ORIGIN, 6, 1.05f * r));
			break;
		case 6:
			// The inner corners at a positive radius fall halfway between the outer corners.
			PointF[] outer = Center.circleVertices(ORIGIN, 5, -1.25f * r);
			PointF[] inner = Center.circleVertices(ORIGIN, 5, 0.7f * r);
			PointF[] star = new PointF[10];
			for (int i = 0; i < 5; i++) {
				star[i * 2] = outer[i];
				// The star alternates outer and inner corners, giving 10 points. Outer corner i is
				// followed by inner corner (i + 3) % 5, so i = 0 pairs with inner corner 3 and i =
				// 4 with inner corner 2.
				star[i * 2 + 1] = inner[(i + 3) % 5];
			}
			polygon(path, star);
			break;
		default:
			// Covers index 0 and any index outside 1 to 6, which all draw as a circle.
			path.addCircle(0, 0, r, Path.Direction.CW);
		}

		return path;
	}

	private static void polygon(Path path, PointF[] vertices) {
		// Joins the corners in array order and closes back to the first one.
		path.moveTo(vertices[0].x, vertices[0].y);
		for (int i = 1; i < vertices.length; i++)
			path.lineTo(vertices[i].x, vertices[i].y);
		path.close();
	}
}
