/*
 * A named group of territories with a bonus value, answering ownership and troop questions over
 * its member array. Queries read owners and troops with the mountains flag false unless a caller
 * passes one. setTerritories must run before any query, and destroy cascades to every territory
 * and then drops the array. Equality rests on the id alone.
 */
package com.game.drisk.maps;

import android.graphics.Point;

import com.game.drisk.Player;

public class Continent {

    private Territory[] territories;
    
    private final int bonus, id;
    private final String name;
    
    public Continent(int id, String name, int bonus) {
        this.id = id;
        this.name = name;
        this.bonus = bonus;
    }
    
    /**
     * A null player matches a capital with any owner.
     */
    public boolean containsCapital(Player p) {
        for (Territory t : territories)
            if (t.isCapital(false) && (p == null || t.ownedBy(p, false))) return true;
            
        return false;
    }
    
    public int controlCount(Player p) {
        int i = 0;
        for ( Territory t : territories)
            if (t.ownedBy(p, false)) i++;
        return i;
    }

    public void destroy() {
        for ( Territory t : territories)
            t.destroy();
        territories = null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Continent)) return false;
        else return id == ((Continent) o).getId();
    }

    public int getBonus() {
        return bonus;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Owners are compared by reference; the first territory p does not hold is returned, or null
     * when p holds them all.
     */
    public Territory getNotOurTerritory(Player p) {
        for (Territory t : territories)
            if (t.getOwner(false) != p) return t;
            
        return null;
    }

    public Territory[] getTerritories() {
        return territories;
    }
    
    /**
     * Matches on the territory's id field and returns null when none matches.
     */
    public Territory getTerritory(int id) {
        for (Territory t : territories)
            if (t.id == id) return t;

        return null;
    }
    
    public int getTerritoryCount() {
        return territories.length;
    }

    /**
     * Needs at least one territory, since integer division by zero throws. Centers (10,20) and
     * (15,30) sum to (25,50) and average, truncated, to (12,25).
     */
    public void loadCenter(Point out) {
        out.set(0 ,0);
        for (Territory t : territories)
            out.offset(t.getCenter().x, t.getCenter().y);
        
        // average of the territory centers
        out.x /= territories.length;
        out.y /= territories.length;
    }

    public void setTerritories(Territory[] t) {
        territories = t;
    }

    @Override
    public String toString() {
        return "Continent[" + id + ", name:" + name + "]";
    }

    /**
     * True if all territories are owned by Player p.
     */
    public boolean totalControl(Player p, boolean mountains) {
        if (p == null) return false;

        final int pid = p.getId();

        for (int i = 0; i < territories.length; i++)
            if (!territories[i].ownedBy(pid, mountains)) return false;

        return true;
    }

    /**
     * True if the first listed territory's owner owns them all.
     */
    public boolean totalControl(boolean mountains) {
        // Needs a non-empty array; if the first territory has no owner, the overload returns
        // false.
        final Player owner = territories[0].getOwner(mountains);
        return totalControl(owner, mountains);
    }

    /**
     * Total troops on territories not owned by p if mine is true,
     * otherwise on territories owned by p.
     */
    public int troopCount(Player p, boolean mine) {
        int troops = 0;
        
        for (Territory t : territories)
            if (t.ownedBy(p, false) != mine) troops += t.getTroops(false);
        
        return troops;
    }
}
