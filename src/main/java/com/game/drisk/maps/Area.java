/*
 * A territory's outline as a ring of vertices, used to test for and draw edges shared with another
 * area; the last vertex joins the first. Mountain vertices count when drawing borders but not when
 * deciding adjacency.
 */
package com.game.drisk.maps;

import android.graphics.Path;
import android.graphics.Point;

public class Area {

    private Territory territory;

    private AreaPoint[] verts;

    public Area(Territory territory) {
        this.territory = territory;
    }

    /**
     * Adjacent only if two consecutive vertices, including the last-to-first pair, are both
     * non-mountain here and both present as non-mountain vertices in a.
     */
    public boolean borders(Area a) {
        for (int i = 0; i < verts.length; i++)
            if (!verts[i].isMountain() && a.hasVert(verts[i], false)) {
                int j = (i + 1) % verts.length;
                if (!verts[j].isMountain() && a.hasVert(verts[j], false)) return true;
            }

        return false;
    }

    public void destroy() {
        territory = null;
        verts = null;
    }

    public Path getBorderPath(Area a) {
        Path p = new Path();
        // With last at -2 the first shared vertex starts a subpath, and looping up to length
        // revisits vertex 0 so an edge from the last vertex back to the first is drawn. For 4
        // vertices sharing 3 and 0: moveTo v0, moveTo v3, then lineTo v0.
        int last = -2;
        for (int i = 0; i <= verts.length; i++) {
            int c = i % verts.length;
            if (a.hasVert(verts[c], true)) {
                if (last == c - 1 || last == verts.length - 1) p.lineTo(verts[c].x, verts[c].y);
                else p.moveTo(verts[c].x, verts[c].y);
                last = i;
            }
        }

        if (p.isEmpty()) return null;
        else return p;
    }

    public int getColor() {
        return territory.getColor();
    }

    public int getColor2() {
        return territory.getColor2();
    }

    public Territory getTerritory() {
        return territory;
    }

    public Point[] getVerts() {
        return verts;
    }

    public boolean hasVert(Point p, boolean mountains) {
        for (int i = 0; i < verts.length; i++)
            if ((!verts[i].isMountain() || mountains) && p.equals(verts[i])) return true;

        return false;
    }

    public void offsetX(int offX) {
        for (Point p : verts)
            p.x += offX;
    }

    public void scaleTo(float factor) {
        for (Point p : verts) {
            // Compound assignment truncates to int, so x = 15 scaled by 0.5 becomes 7.
            p.x *= factor;
            p.y *= factor;
        }
    }

    public void setVerts(AreaPoint[] verts) {
        this.verts = verts;
    }
}
