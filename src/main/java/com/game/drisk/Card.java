/*
 * Card holds a fixed type code; randomType picks one of the three plain types from the game's
 * shared Random, but card style 5 always yields TYPE_2.
 */
package com.game.drisk;

public class Card {
	public final static int CARDSET_VALUES[] = new int[] {4, 6, 8, 10};
	
	public final static int
		TYPE_NONE = -1,
		TYPE_1 = 0,
		TYPE_2 = 1,
		TYPE_3 = 2,
		TYPE_ONEEACH = 3;
	
	public final int type;
	
	public Card(int type) {
		this.type = type;
	}
	
	public static int randomType() {
		if (SettingsManager.cardStyle() == 5)
			return TYPE_2;
		return Game.getRandom().nextInt(3);
	}
	
	@Override
	public String toString() {
		return "Card[type:" + type + "]";
	}
}
