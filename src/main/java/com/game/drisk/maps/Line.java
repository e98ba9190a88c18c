/*
 * An immutable pair of points; equality compares both by coordinates and is directional, so A to B
 * does not equal B to A.
 */
package com.game.drisk.maps;

import android.graphics.Point;

public class Line {

    private final Point start, finish;
    
    public Line(Point start, Point finish) {
        this.start = start;
        this.finish = finish;
    }
    
    public boolean equals(Line l) {
        if (!start.equals(l.getStart())) return false;
        else return finish.equals(l.getFinish());
    }
    
    public Point getFinish() {
        return finish;
    }
    
    public Point getStart() {
        return start;
    }
    
    @Override
    public String toString() {
        return "Line[" + start+ " -> " + finish + "]";
    }
}
