/*
 * Pairs a map link with a float weight kept by the Weighted base.
 */
package com.game.drisk.ai;

import com.game.drisk.maps.Link;

public class WeightedLink extends Weighted {
	public final Link link;
	// constructor
	public WeightedLink(Link l, float w) {
		super(w);
		this.link = l;
	}
	// method
	public String toString() {
		return "WeightedLink[l: "+this.link+", weight: "+this.weight+"]";
	}
}
