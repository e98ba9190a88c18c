/*
 * A map point that also marks whether it lies on a mountain, which Area uses to ignore it for
 * adjacency.
 */
package com.game.drisk.maps;

import android.graphics.Point;

public class AreaPoint extends Point {

    private boolean mountain;

    public AreaPoint(int x, int y, boolean mountain) {
        super(x, y);
        this.mountain = mountain;
    }

    public boolean isMountain() {
        return mountain;
    }
}
