/*
 * Represents one map territory: its geometry (areas, center, padded bounds) and its game state
 * (owner, troop count, pending troop change). A parallel replay owner and troop count are returned
 * instead whenever GameActivity reports a replay and the caller asks for replay-compatible values.
 * Troop and owner changes made with a nonzero mode are recorded as Events in the current replay
 * turn. Bordering and border paths are found by pairing this territory's areas with another
 * territory's areas.
 */
package com.game.drisk.maps;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.replay.Event;

import java.util.ArrayList;

/**
 * Ordering is by id, descending.
 */
public class Territory implements Comparable<Territory> {
	
	/**
	 * Padding in dip added on every side of the bounds by setBounds.
	 */
	private static final int TERRITORY_BOUNDS_PAD = 16;
	
	public final int id;
	public final int index;
	
	private Continent continent;
	private boolean capital = false;
	private Point center;
	private Rect bounds;
	private Player owner;
	private Player replayOwner;
	private int troops;
	/**
	 * Pending troop change, positive or negative, that commitTroops folds into troops.
	 */
	private int troopsIn;
	/**
	 * Negative values mark a capital; the magnitude is the troop count.
	 */
	private int replayTroops;
	
	private int customColor1;
	private int customColor2;
	
	private Area[] areas;
	
	public Territory(int id, int index, Continent continent) {
		this.id = id;
		this.index = index;
		this.continent = continent;
		
		troopsIn = 0;
		
		// -1 means no custom color, so getColor falls back to the owner's color.
		customColor1 = -1;
		customColor2 = -1;
	}
	
	public void addTroopsIn(int amount) {
		troopsIn += amount;
	}
	
	public boolean borders(Area area) {
		boolean result = false;
		for(int i = 0; i < areas.length; i++) {
			if(areas[i].borders(area)) {
				result = true;
				break;
			}
		}
		return(result);
	}
	
	/**
	 * Checks each of this territory's areas against every area of the other territory, stopping at
	 * the first shared border.
	 */
	public boolean borders(Territory territory) {
		boolean result = false;
		for(int i = 0; i < areas.length; i++) {
			if(territory.borders(areas[i])) {
				result = true;
				break;
			}
		}
		return(result);
	}
	
	public void clearTroopsIn() {
		troopsIn = 0;
	}
	
	/**
	 * Example: troops 5 and troopsIn -7 give -2, clamped to 1, and the event records 1. An
	 * unchanged count suppresses the event, and mode 1 sets the event's boolean.
	 */
	public void commitTroops(int mode) {
		int oldValue = troops;
		troops += troopsIn;
		troopsIn = 0;
		if(troops < 1)
			troops = 1;
		if(troops == oldValue)
			mode = 0;
		// event type 0: troop count change
		if(mode != 0)
			Game.getReplay().getCurrentTurn().addEvent(new Event(0, index, troops, mode == 1));
	}
	
	/**
	 * A larger other id returns 1, so id 3 sorts after id 5.
	 */
	public int compareTo(Territory territory) {
		int result;
		if(territory.id == id) {
			result = 0;
		}
		else if(territory.id > id) {
			result = 1;
		}
		else
			result = -1;
		return(result);
	}
	
	public void destroy() {
		continent = null;
		owner = null;
		replayOwner = null;
		if(areas != null)
			for(Area area : areas)
				area.destroy();
		areas = null;
	}
	
	/**
	 * This overload takes a Territory, so collections calling equals(Object) do not use it.
	 */
	public boolean equals(Territory territory) {
		return(territory.id == id);
	}
	
	public Area[] getAreas() {
		return(areas);
	}
	
	public Rect getBounds() {
		return(bounds);
	}
	
	public Point getCenter() {
		return(center);
	}
	
	/**
	 * Replay mode takes precedence over custom colors.
	 */
	public int getColor() {
		int color;
		if(GameActivity.isReplayActive())
			color = replayOwner.getColor();
		else if(customColor1 != -1)
			color = customColor1;
		else
			color = getTrueColor();
		return(color);
	}
	
	public int getColor2() {
		int color;
		if(GameActivity.isReplayActive())
			color = replayOwner.getColor2();
		else if(customColor2 != -1)
			color = customColor2;
		else
			color = getTrueColor2();
		return(color);
	}
	
	public Continent getContinent() {
		return(continent);
	}
	
	public ArrayList<Path> getContinentPaths(Area area) {
		ArrayList<Path> paths = new ArrayList<Path>();
		Path tPath;
		for(int i = 0; i < areas.length; i++) {
			tPath = areas[i].getBorderPath(area);
			if(tPath != null)
				paths.add(tPath);
		}
		return(paths);
	}
	
	public Path[] getContinentPaths(Territory territory) {
		ArrayList<Path> paths = new ArrayList<Path>();
		for(int i = 0; i < areas.length; i++)
			paths.addAll(territory.getContinentPaths(areas[i]));
		return(paths.toArray(new Path[paths.size()]));
	}
	
	public int getId() {
		return(id);
	}
	
	public Player getOwner(boolean replayCompatible) {
		// Falls back to the live owner when no replay owner has been set.
		return(replayCompatible && replayOwner != null && GameActivity.isReplayActive() ? replayOwner : owner);
	}
	
	public int getTroops(boolean replayCompatible) {
		int result;
		// a negative replay troop count marks a capital
		if(replayCompatible && GameActivity.isReplayActive())
			result = replayTroops < 0 ? replayTroops * -1 : replayTroops;
		else
			result = troops;
		return(result);
	}
	
	public int getTroopsApplied() {
		return(troops + troopsIn);
	}
	
	public int getTroopsIn() {
		// Pending troops are hidden during a replay.
		return(GameActivity.isReplayActive() ? 0 : troopsIn);
	}
	
	public int getTroopsOut() {
		return(troopsIn * -1);
	}
	
	public int getTrueColor() {
		return(getOwner(true).getColor());
	}
	
	public int getTrueColor2() {
		return(getOwner(true).getColor2());
	}
	
	public boolean isCapital(boolean replayCompatible) {
		return(replayCompatible && GameActivity.isReplayActive() ? replayTroops < 0 : capital);
	}
	
	public void loadCenterInto(Point point) {
		loadCenterInto(point, 1.0f);
	}
	
	public void loadCenterInto(Point point, float scale) {
		// Coordinates are truncated: center (101,50) at scale 0.5 gives (50,25).
		point.x = (int) (center.x * scale);
		point.y = (int) (center.y * scale);
	}
	
	public void offsetX(int xDisp) {
		center.x += xDisp;
		for(Area area : areas)
			area.offsetX(xDisp);
		bounds.offset(xDisp, 0);
	}
	
	public boolean ownedBy(int id, boolean replayCompatible) {
		int ownerID = getOwner(replayCompatible).getId();
		return(ownerID == id);
	}
	
	public boolean ownedBy(Player player, boolean replayCompatible) {
		return(ownedBy(player.getId(), replayCompatible));
	}
	
	/**
	 * Scales in place, so repeated calls compound, and truncation loses precision each time.
	 */
	public void scaleTo(float scale) {
		center.x = (int) (center.x * scale);
		center.y = (int) (center.y * scale);
		for(Area area : areas)
			area.scaleTo(scale);
		bounds.left = (int) (bounds.left * scale);
		bounds.top = (int) (bounds.top * scale);
		bounds.right = (int) (bounds.right * scale);
		bounds.bottom = (int) (bounds.bottom * scale);
	}
	
	public void setAreas(Area[] areas) {
		this.areas = areas;
	}
	
	public void setBounds(Rect bounds) {
		// The Rect is kept and mutated, not copied.
		this.bounds = bounds;
		this.bounds.left -= DipActivity.dip(TERRITORY_BOUNDS_PAD);
		this.bounds.top -= DipActivity.dip(TERRITORY_BOUNDS_PAD);
		this.bounds.right += DipActivity.dip(TERRITORY_BOUNDS_PAD);
		this.bounds.bottom += DipActivity.dip(TERRITORY_BOUNDS_PAD);
	}
	
	public void setCapital(boolean capital) {
		this.capital = capital;
	}
	
	public void setCenter(Point center) {
		this.center = center;
	}
	
	public void setCustomColors(int color, int color2) {
		customColor1 = color;
		customColor2 = color2;
	}
	
	public void setOwner(Player owner, int mode) {
		// Reassigning the same owner records no event.
		if(owner == this.owner)
			mode = 0;
		this.owner = owner;
		// event type 1: owner change
		if(mode != 0)
			Game.getReplay().getCurrentTurn().addEvent(new Event(1, index, this.owner.getId(), mode == 1));
	}
	
	public void setReplayOwner(Player owner) {
		replayOwner = owner;
	}
	
	public void setReplayTroops(int troops) {
		replayTroops = troops;
	}
	
	public void setTroops(int troops, int mode) {
		if(this.troops == troops)
			mode = 0;
		this.troops = troops;
		if(mode != 0)
			Game.getReplay().getCurrentTurn().addEvent(new Event(0, index, this.troops, mode == 1));
	}
	
	public String tState() {
		// Concatenated with no separator: color 255, troops 3 and troopsIn 0 give "25530".
		String result = new String(getColor() + "" + troops + "" + troopsIn);
		return(result);
	}
	
	public String toString() {
		String idString = new String("Territory[id: " + id);
		String ownerString = new String(", owner: " + (owner != null ? owner.getId() : null));
		String troopsString = new String(", troops: " + troops + (troopsIn > 0 ? "+" + troopsIn : ""));
		String continentString = new String(", cont: " + continent);
		String result = new String(idString + ownerString + troopsString + continentString + " ]");
		return(result);
	}

}
