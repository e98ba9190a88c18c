package com.game.drisk;

import android.graphics.Color;
import android.util.Log;

import com.game.drisk.ai.AI;

import java.util.ArrayList;

public class Player {

	public static final int PLAYER_IN = 0;
	public static final int PLAYER_OUT = 1;
	public static final int PLAYER_AI = 2;
	public static final int PLAYER_AI2 = 3;
	public static final int PLAYER_NOPLAYER = 6;
	
	private final static String CARD_MAP_DELIM = ":";
	
	private boolean aiType1 = true;
	private final int id;
	private boolean conqueredTerritory;
	private ArrayList<Card> cards;
	private final int randomAiStyle;
	private int playerType;
	
	
	/**
	 * Indexed by player id, so each of COLORS, COLORS2 and SHAPES must have an entry for every id
	 * used with getColor, getColor2 and getShapeIndex.
	 */
	public static final int COLORS[] = {
		Color.RED,
		Color.BLUE,
		0xFF00C000,//GREEN
		Color.YELLOW,
		0xFF00F6FF,//CYAN
		0xFF7F00B1,//PURPLE
		0xFFAAAAAA,//GREY
		0xFFFF8800,//ORANGE
		0xFFFF00DD,//MAGENTA
		0xFFBBFF00//LIME
	};
	
	public static final int COLORS2[] = {
		0xFF800000,
		0xFF000080,
		0xFF006000,
		0xFF808000,
		0xFF007C80,
		0xFF3F0058,
		0xFF555555,
		0xFF804400,
		0xFF80006E,
		0xFF5E8000
	};
	
	/**
	 * Has seven entries, so getShapeIndex works for ids 0 to 6, including PLAYER_NOPLAYER.
	 */
	public static final int SHAPES[] = {
		0x06, 0x05, 0x04, 0x01, 0x02, 0x03, 0x00
	};
	

	public Player( int id, int type) {
		// PLAYER_AI2 is never stored as a type: it becomes PLAYER_AI with aiType1 cleared, so
		// isAI() is true for both kinds.
		if( type== PLAYER_AI2) {
			type=PLAYER_AI;
			aiType1=false;
		}
		this.id = id;
		playerType = type;
		cards = new ArrayList<Card>();
		conqueredTerritory = false;
		
		
		
		// The no-player gets a fixed style and draws nothing from the game's random source.
		if( id == PLAYER_NOPLAYER) {// noplayer
			randomAiStyle = 1;
		} else {
			// Gives a valid index into AI.THRESHOLD_MODIFIERS, from 0 to its length minus one.
			randomAiStyle = Game.getRandom().nextInt( AI.THRESHOLD_MODIFIERS.length);
		}
	}
	
	/**
	 * Calculates the gui color for convienience.
	 * @param color
	 * @return
	 */
	public static int calculateColor2( int color) {
		float hsv[] = new float[3];
		Color.colorToHSV( color, hsv);
		// Halving the HSV value gives a darker shade of the same hue and saturation.
		hsv[2] /= 2f;
		return Color.HSVToColor( hsv);
	}
	
	/**
	 * Returns the color at the given index.
	 * @param index
	 * @return
	 */
	public static int getColor( int index) {
		return COLORS[index];
	}
	
	
	
	
	/**
	 * Adds a card to the player's hand.
	 * @param card
	 */
	public void addCard( Card card) {
		cards.add( card);
	}
	
	/**
	 * Adds all the cards from a player into this one.
	 * @param player
	 */
	public void addCardsFrom( Player player) {
		// Moves the hand rather than copying it; the other player is left with no cards.
		this.cards.addAll( player.getCards());
		player.getCards().clear();
	}
	
	
	public int aiStyle() {
		return randomAiStyle;
	}
	
	/**
	 * Returns true if the player has a redeemable card set.
	 * @return
	 */
	public boolean canRedeem() {
		return getTypeRedeemable() != -1;
	}
	
	public void convertToAI() {
		playerType = PLAYER_AI;
		aiType1=false;
	}
	
	/**
	 * After this, every method that touches cards throws NullPointerException.
	 */
	public void destroy() {
		cards.clear();
		cards = null;
	}
	
	
	/**
	 * 
	 * Returns number of cards of type. If type == -1 then returns total count.
	 * @param type, -1 for total or Card.TYPE_*
	 * @return int, count
	 */
	public int getCardCount( int type) {
		if( type == -1) {
			return cards.size();
		}
		int count = 0;
		final int t = cards.size();
		for( int i=0; i < t; i++) {
			if( cards.get( i).type == type) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns a string list(split by ':') of cards from cards ArrayList.
	 * @return String
	 */
	public String getCardMap() {
		// Each type is followed by the delimiter, so types 0, 2, 2 give "0:2:2:" and an empty hand
		// gives "".
		StringBuffer buff = new StringBuffer();
		for( int i=0; i < cards.size(); i++) {
			buff.append( cards.get( i).type);
			buff.append( CARD_MAP_DELIM);
		}
		return buff.toString();
	}
	
	/**
	 * Returns ArrayList of player cards.
	 * @return cards
	 */
	public ArrayList<Card> getCards() {
		// Returns the live list, so changes by the caller alter this hand.
		return this.cards;
	}
	
	public int getColor() {
		return COLORS[id];
	}
	
	public int getColor2() {
		return COLORS2[id];
	}
	
	/**
	 * Returns the id of this player object.
	 * @return int
	 */
	public int getId() {
		return id;
	}
	
	public int getShapeIndex() {
		return SHAPES[id];
	}
	
	
	/**
	 * Checks if cards can be redeemed. Returns -1 if none.
	 * 
	 * @return 0, 1 or 2 for a set of that card type, 3 for one of each
	 */
	public int getTypeRedeemable() {
		// The order of checks must match redeemCards so that the type reported is the set that
		// actually gets removed.
		int type = -1;
		if( this.hasOneEach()) {
			type = 3;
		} else if( this.hasSet( 2)) {
			type = 2;
		} else if( this.hasSet( 1)) {
			type = 1;
		} else if( this.hasSet( 0)) {
			type = 0;
		}
		return type;
	}
	
	
	
	/**
	 * Returns true if player has conquered a territory.
	 * @return
	 */
	public boolean hasConqueredTerritory() {
		return conqueredTerritory;
	}
	
	/**
	 * Checks to see if player has 1 of each type.
	 * @return
	 */
	public boolean hasOneEach() {
		int[] types = new int[] {0, 0, 0};
		final int t = cards.size();
		for( int i=0; i < t; i++) {
			// Card types must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
			types[cards.get( i).type]++;
		}
		return types[0] > 0 && types[1] > 0 && types[2] > 0;
	}
	
	/**
	 * Checks to see if a player has a SET of cards.
	 * @param cardType
	 * @return boolean
	 */
	public boolean hasSet( int cardType) {
		// A set means three or more cards of one type.
		return getCardCount( cardType) > 2;
	}
	
	/**
	 * Returns true if the player is controlled by the AI.
	 * @return
	 */
	public boolean isAI() {
		return this.playerType == PLAYER_AI;
	}
	
	public boolean isAIType1() {
		return aiType1;
	}
	
	public boolean isNoPlayer() {
		return id == PLAYER_NOPLAYER;
	}
	
	/**
	 * Returns the number of cards player has.
	 * @return int
	 */
	public int numCards() {
		return cards.size();
	}
	
	public void printCards() {
		ArrayList<Card> cards = this.getCards();
		for( int i=0; i < cards.size(); i++) {
			Log.v( "drisk", "card("+id+") -> "+cards.get( i).toString());
		}
	}
	
	public void redeemCards() {
		Log.v( "drisk", "--cards");
		if( hasOneEach()) {
			removeOneEach();
		} else if( hasSet( 2)) {
			removeSet( 2);
		} else if( hasSet( 1)) {
			removeSet( 1);
		} else if( hasSet( 0)) {
			removeSet( 0);
		}
	}
	
	/**
	 * Removes a set, one of each, 1 INFANTRY, 1 HORSE, 1 CANNON
	 */
	public void removeOneEach() {
		Log.v( "drisk", "removeOneEach");
		int[] rem = new int[] {0, 0, 0};
		// Removes the first card of each type; after a removal i is stepped back so the card that
		// shifted into slot i is still checked.
		for( int i=0; i < cards.size(); i++) {
			final int type = cards.get( i).type;
			if( rem[type] == 0) {
				Log.v( "drisk", "removeOneEach type = "+type);
				rem[type] = 1;
				cards.remove( i);
				i--;
			}
		}
	}
	
	/**
	 * Removes a SET of cards. 3 of type.
	 * @param type
	 */
	public void removeSet( int type) {
		Log.v( "drisk", "remSet type = "+type);
		int rem = 0;
		// Stops after the third match; with fewer than three matches it removes all it finds.
		for( int i=0; i < cards.size(); i++) {
			if( cards.get( i).type == type) {
				cards.remove( i);
				rem++;
				if( rem == 3) return;
				i--;
			}
		}
	}
	
	public void restoreCards( String map) {
		// Empty entries are skipped because getCardMap leaves a trailing delimiter, and an empty
		// map gives no cards.
		cards.clear();
        String[] cid = map.split( CARD_MAP_DELIM);
        for( int i=0; i < cid.length; i++) {
            if( !cid[i].equals( "")) {
                // A non-numeric entry throws NumberFormatException after the hand has already been
                // cleared.
                cards.add( new Card( Integer.parseInt( cid[i])));
            }
        }
        
	}
	
	/**
	 * Setter for conqueredTerritory
	 * @param conquered
	 */
	public void setConqueredTerritory( boolean conquered) {
		conqueredTerritory = conquered;
	}
	
	
	@Override
	public String toString() {
		return "Player[id:"+id+"]";
	}

}
