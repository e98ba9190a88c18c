/*
 * Static geometry and color helpers in screen coordinates, where y grows downward: angles measured
 * clockwise from up, distances and circle hit tests, ARGB blending and point offsets.
 */
package com.game.drisk.ui;

import android.graphics.Point;

public abstract class DrawingUtil {

  /**
   * Angle from the first point to the second, clockwise from straight up, in [0, 2π). From the
   * origin, (0,−10) gives 0, (10,0) gives π/2, (0,10) gives π, and (−10,−10) gives atan(−1) =
   * −π/4, wrapped to 7π/4. A horizontal pair is handled first to avoid dividing by zero, so
   * coincident points return 3π/2.
   */
  public static float angle(float x1, float y1, float x2, float y2) {
    float diffX = x2 - x1;
    float diffY = y1 - y2;

    if (diffY == 0)
      return diffX > 0 ? (float) Math.PI / 2f : (float) Math.PI * 3f / 2f;

    float angle = (float) Math.atan(diffX / diffY);

    if (diffY < 0) {
      angle += Math.PI;
    }

    if (angle < 0) {
      angle += 2 * Math.PI;
    }

    return angle;
  }

  public static float angle(Point first, Point second) {
    return angle(first.x, first.y, second.x, second.y);
  }

  /**
   * Strict test: a point exactly on the edge of the circle is not a hit.
   */
  public static boolean circleHit(int x, int y, int cx, int cy, int radius) {
    return distanceSquared(x, y, cx, cy) < radius * radius;
  }

  public static boolean circleHit(Point point, Point center, int radius) {
    return circleHit(point.x, point.y, center.x, center.y, radius);
  }

  /**
   * Linear per-channel mix of two ARGB colors, where weight 0 yields color1 and 1 yields color2.
   * Alpha is read with >>> so the top bit does not sign-extend. Blending 0xFF000000 with
   * 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F, because 127.5 truncates to 127.
   */
  public static int colorBlend(int color1, int color2, float blendWeight) {
    int a = (int) (((color1 & 0xFF000000) >>> 24) * (1 - blendWeight) + ((color2 & 0xFF000000) >>> 24) * blendWeight);
    int r = (int) (((color1 & 0x00FF0000) >> 16) * (1 - blendWeight) + ((color2 & 0x00FF0000) >> 16) * blendWeight);
    int g = (int) (((color1 & 0x0000FF00) >> 8) * (1 - blendWeight) + ((color2 & 0x0000FF00) >> 8) * blendWeight);
    int b = (int) ((color1 & 0x000000FF) * (1 - blendWeight) + (color2 & 0x000000FF) * blendWeight);

    return a << (3 * 8) | r << (2 * 8) | g << 8 | b;
  }

  public static int distance(int x1, int x2) {
    return Math.abs(x1 - x2);
  }

  /**
   * Euclidean distance truncated toward zero.
   */
  public static int distance(int x1, int y1, int x2, int y2) {
    return (int) Math.sqrt(distanceSquared(x1, y1, x2, y2));
  }

  public static int distance(Point pos1, Point pos2) {
    return distance(pos1.x, pos1.y, pos2.x, pos2.y);
  }

  private static float distanceSquared(int x1, int y1, int x2, int y2) {
    int xx = x1 - x2;
    int yy = y2 - y1;
    return xx * xx + yy * yy;
  }

  /**
   * True when x lies in the right half of the screen.
   */
  public static boolean mapWrap(int x, int screenWidth) {
    return x > screenWidth / 2;
  }

  /**
   * Moves the point away from the given clockwise-from-up direction: an angle of 0 (up) moves it
   * down, so dice drawn along the angle between two territories stand outside them. Each step is
   * truncated to whole pixels.
   */
  public static void offsetAlong(Point point, float angle, float distance) {
    point.offset((int) (distance * Math.sin(angle * -1)), (int) (distance * Math.cos(angle * -1)));
  }

}
