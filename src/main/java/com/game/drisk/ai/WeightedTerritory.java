/*
 * Pairs a territory with a float weight kept by the Weighted base; toString prints both values.
 */
package com.game.drisk.ai;

import com.game.drisk.maps.Territory;

public class WeightedTerritory extends Weighted {
	public final Territory territory;
	// constructor
	public WeightedTerritory(Territory t, float w) {
		super(w);
		this.territory = t;
	}
	// method
	public String toString() {
		return "WeightedTerritory[t: "+this.territory+", weight: "+this.weight+"]";
	}
}
