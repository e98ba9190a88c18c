/*
 * An undirected connection between two territories, stored with the smaller id as id1 so that
 * equality, hashing and ordering depend only on the pair. It may carry a control point, which is
 * absent when built with NO_CONTROL. setParameters binds the territories, calculateDistance must
 * follow it, and the wrap tests read the stored distances.
 */
package com.game.drisk.maps;

import android.graphics.Point;

import com.game.drisk.Player;
import com.game.drisk.ui.DrawingUtil;

public class Link implements Comparable<Link> {

    public static final int NO_CONTROL = Integer.MIN_VALUE;

    private Point control;

    private Territory territory1;
    private Territory territory2;

    /**
     * Zero until calculateDistance runs, and not refreshed when the centers move.
     */
    private int distanceX, distanceY;

    private int id1;
    private int id2;

    private int index;

    private boolean visible;

    public Link() {
        visible = false;
    }

    public Link(int id1, int id2, int x, int y) {
        // Swapping normalises the pair: Link(5, 2, ...) stores 2 and 5.
        if (id1 < id2) {
            this.id1 = id1;
            this.id2 = id2;
        } else {
            this.id1 = id2;
            this.id2 = id1;
        }

        // Only x is tested; y is ignored when there is no control point.
        if (x == NO_CONTROL) control = null;
        else control = new Point(x, y);
    }

    private void setTerritories(Territory t1, Territory t2) {
        id1 = t1.id;
        id2 = t2.id;
        territory1 = t1;
        territory2 = t2;
    }

    public void calculateDistance() {
        distanceX = DrawingUtil.distance(territory1.getCenter().x, territory2.getCenter().x);
        distanceY = DrawingUtil.distance(territory1.getCenter().y, territory2.getCenter().y);
    }

    @Override
    public int compareTo(Link l) {
        // Orders by id1, then id2, so (1,4) sorts before (2,3).
        if (id1 < l.id1) return -1;
        else if (id1 > l.id1) return 1;
        else if (id2 < l.id2) return -1;
        else if (id2 > l.id2) return 1;
        else return 0;
    }

    /**
     * Destroys both territories themselves, not just the references, then clears the fields.
     */
    public void destroy() {
        territory1.destroy();
        territory1 = null;
        territory2.destroy();
        territory2 = null;
    }

    /**
     * Accepts either order, so equals(5, 2) matches a stored (2, 5).
     */
    public boolean equals(int id1, int id2) {
        if (this.id1 == id1 && this.id2 == id2) return true;
        if (this.id1 == id2 && this.id2 == id1) return true;

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Link) return id1 == ((Link) o).id1 && id2 == ((Link) o).id2;
        else return false;
    }

    public Point getControl() {
        return this.control;
    }

    /** Returns the horizontal distance between the linked territories' centers. */
    public int getDistanceX() {
        return distanceX;
    }

    /** Returns the vertical distance between the linked territories' centers. */
    public int getDistanceY() {
        return distanceY;
    }

    public int getId1() {
        return id1;
    }

    public int getId2() {
        return id2;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Matches by reference and returns null when t is not one of the pair.
     */
    public Territory getOther(Territory t) {
        if (territory1 == t) return territory2;
        else if (territory2 == t) return territory1;
        else return null;
    }

    /**
     * Return the territory in this link owned by p.
     */
    public Territory getOwn(Player p) {
        // territory1 is checked first, so if p owns both, territory1 is returned.
        if (territory1.ownedBy(p, false)) return territory1;
        else if (territory2.ownedBy(p, false)) return territory2;
        else return null;
    }

    public Territory getT1() {
        return territory1;
    }

    public Territory getT2() {
        return territory2;
    }

    public boolean hasControl() {
        return control != null;
    }

    public boolean hasTerritory(Territory t) {
        return territory1 == t || territory2 == t;
    }
    
    @Override
    public int hashCode() {
        // Uses the normalised ids, consistent with equals: (2,5) gives 14246 + 26615 = 40861.
        return id1 * 7123 + id2 * 5323;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Offset the control point horizontally by this amount.
     */
    public void offsetX(int offX) {
        // Requires a control point; when there is none, control is null and this throws a
        // NullPointerException.
        control.x += offX;
    }

    public void scaleTo(float factor) {
        control.x *= factor;
        control.y *= factor;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setParameters(Territory t1, Territory t2, boolean visible) {
        // Ids are taken from the territories in ascending order, replacing any set by the
        // constructor.
        if (t1.id < t2.id) setTerritories(t1, t2);
        else setTerritories(t2, t1);

        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Link[" + id1 + "," + id2 + "]";
    }

    /**
     * Is this link wrapped horizontally across the map?
     */
    public boolean wrappedX(int mapWidth) {
        // Relies on the distance from the last calculateDistance call.
        return DrawingUtil.mapWrap(getDistanceX(), mapWidth);
    }

    /**
     * Is this link wrapped vertically across the map?
     */
    public boolean wrappedY(int mapHeight) {
        return DrawingUtil.mapWrap(getDistanceY(), mapHeight);
    }
}
