/*
 * Holds a territory's area outline as a closed Path built from the area's vertices, along with the
 * owning territory and two highlight flags. isHighlighted returns the replay flag while a replay
 * is active and the normal flag otherwise. Colours and the first point are read from the area.
 */
package com.game.drisk.ui;

import android.graphics.Path;
import android.graphics.Point;

import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Area;
import com.game.drisk.maps.Territory;

public class AreaPath extends Path {

	private final Territory owner;
	private final Area area;
	private boolean highlighted;
	private boolean replayHighlighted;

	public AreaPath(Area area, Territory owner) {
		this.area = area;
		this.owner = owner;
		highlighted = false;
		replayHighlighted = false;
		
		buildPath();
	}

	/**
	 * Can be called again to rebuild the path, since it resets first. The first vertex becomes the
	 * start point and is drawn again in the loop; the area needs at least one vertex.
	 */
	public void buildPath() {
		reset();
		Point[] verts = area.getVerts();
		setLastPoint(verts[0].x, verts[0].y);
		for(int j = 0; j < verts.length; j++) {
			lineTo(verts[j].x, verts[j].y);
		}
		close();
	}
	
	public Area getArea() {
		return area;
	}
	
	public int getColor() {
		return area.getColor();
	}
	
	public int getColor2() {
		return area.getColor2();
	}

	public Point getFirst() {
		return area.getVerts()[0];
	}
	
	public Territory getOwner() {
		return owner;
	}

	public boolean isHighlighted() {
		return GameActivity.isReplayActive() ? replayHighlighted : highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public void setReplayHighlighted(boolean replayHighlighted) {
		this.replayHighlighted = replayHighlighted;
	}
}
