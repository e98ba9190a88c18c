/*
 * Gives each choice a fixed weight and orders choices heaviest first, because compareTo compares
 * the other weight with this one: a sort puts 3 before 1.
 */
package com.game.drisk.ai;

/**
 * Base of the weighted choices; sorts with the heaviest weight first.
 */
public abstract class Weighted implements Comparable<Weighted> {
	public final float weight;
	// constructor
	public Weighted(float w) {
		this.weight = w;
	}
	// method
	public int compareTo(Weighted another) {
		return Float.compare(another.weight, this.weight);
	}
}
