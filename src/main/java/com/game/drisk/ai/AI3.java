/*
 * Computer player that tries each candidate move on the live map, scores the result, and keeps the
 * move that rates best. evaluateStrength turns one player's position into a weighted number,
 * getPlayerEvaluations rescales every player's number to a 0 to 1 rating, and evaluatePlayer picks
 * this player's entry. getAttackEvaluation, getReinforceEvaluation and attackWithold change
 * territories, owners and cards temporarily, evaluate, then undo the change. Each change must be
 * reverted before the next evaluation, or later scores describe a board that does not exist.
 * Weights come per player from GameActivity.readAI or from WEIGHT_DEFAULTS.
 */
package com.game.drisk.ai;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

public class AI3 extends AIBase {

	// weight
	private static int W = 0;
	private static final int I_WEIGHT_PLAYER_CARD_PER = W++;
	private static final int I_WEIGHT_PLAYER_CARD_CASH = W++;
	private static final int I_WEIGHT_TERRITORIES = W++;
	private static final int I_WEIGHT_CONTINENT_BONUS = W++;
	private static final int I_WEIGHT_CONTINENT_BONUS_BORDER = W++;
	private static final int I_WEIGHT_TROOP_COUNT = W++;
	private static final int I_WEIGHT_TROOP_FOR = W++;
	private static final int I_WEIGHT_TROOP_AGAINST = W++;
	private static final int I_WEIGHT_TROOP_SOLO_FRIENDLY = W++;
	private static final int I_WEIGHT_TROOP_SOLO_ENEMY = W++;
	private static final int I_WEIGHT_SUPPLY_BONUS = W++;
	private static final int I_FACTOR_TROOP_RATIO = W++;
	/**
	 * Multiplies the defender's troops to estimate attacker losses in simulated attacks.
	 */
	private static final int I_ATTACK_LOSS_RATE = W++;
	
	public static final float[] WEIGHT_DEFAULTS = new float[W];
	
	// weight defaults
	static {
		WEIGHT_DEFAULTS[I_WEIGHT_PLAYER_CARD_PER] = 0.5f;
		WEIGHT_DEFAULTS[I_WEIGHT_PLAYER_CARD_CASH] = 1f;
		WEIGHT_DEFAULTS[I_WEIGHT_TERRITORIES] =0.2f;
		WEIGHT_DEFAULTS[I_WEIGHT_CONTINENT_BONUS] = 4;
		WEIGHT_DEFAULTS[I_WEIGHT_CONTINENT_BONUS_BORDER] = 5;
		WEIGHT_DEFAULTS[I_WEIGHT_TROOP_COUNT] = 1;
		WEIGHT_DEFAULTS[I_WEIGHT_TROOP_FOR] = 0.3f;
		WEIGHT_DEFAULTS[I_WEIGHT_TROOP_AGAINST] = 0.5f;
		WEIGHT_DEFAULTS[I_WEIGHT_TROOP_SOLO_FRIENDLY] = 0.4f;
		WEIGHT_DEFAULTS[I_WEIGHT_TROOP_SOLO_ENEMY] = 1.2f;
		WEIGHT_DEFAULTS[I_WEIGHT_SUPPLY_BONUS] = 0.2f;
		WEIGHT_DEFAULTS[I_FACTOR_TROOP_RATIO] = 2;
		WEIGHT_DEFAULTS[I_ATTACK_LOSS_RATE] = 2;
	}
	

	/**
	 * Holds either weights parsed from saved data or the shared WEIGHT_DEFAULTS array itself, not
	 * a copy, so writes through getWeights would also change the defaults for every AI3 using
	 * them.
	 */
	private float[] weights;

	public AI3(GameActivity application, Player player) {
		super(application, player);
		
		readWeights();
	}
	
	/**
	 * Ratings are relative, so every player is evaluated even though only this player's entry is
	 * returned; the indexing relies on map.getPlayerIndex matching the order of map.getPlayers().
	 */
	private PlayerEvaluation evaluatePlayer(Player player, Map map) {
		return getPlayerEvaluations(map.getPlayers(), map)[map.getPlayerIndex(player.getId())];
	}
	
	private float evaluateStrength(Player player, Map map) {

		// need is the player's total troop count and scales the slimming penalty below.
		float need = map.getTroopCount(player);
		float v = 0;

		// continent bonus
		v += map.getContinentBonus(player) * weights[I_WEIGHT_CONTINENT_BONUS];
		v += map.getTroopCount(player) * weights[I_WEIGHT_TROOP_COUNT];
		
		// links
		Link[] links = getTargetLinks(player, map, false);
		// Each border link adds our troops and subtracts theirs, credits or debits the continent
		// bonuses held on either side, and penalizes being outnumbered.
		for (int i = 0; i < links.length; i++) {
			Territory us = links[i].getOwn(player);
			Territory them = links[i].getOther(us);
			
			// troop values along the border
			v += us.getTroopsApplied() * weights[I_WEIGHT_TROOP_FOR];
			v -= them.getTroopsApplied() * weights[I_WEIGHT_TROOP_AGAINST];

			// continent controls
			if(us.getContinent().totalControl(false))
				v += us.getContinent().getBonus() * weights[I_WEIGHT_CONTINENT_BONUS_BORDER];
			if(them.getContinent().totalControl(false))
				v -= them.getContinent().getBonus() * weights[I_WEIGHT_CONTINENT_BONUS_BORDER];
			
			// slimming
			float slim = (float)us.getTroopsApplied() / them.getTroopsApplied();
			slim = Math.min(1, slim) - 1;
			v += slim * need * weights[I_FACTOR_TROOP_RATIO];
			
			// troop solo, player now has troops enemy around him
			if(isSolo(us, true)) {
				float trsoloe = us.getTroopsApplied() * weights[I_WEIGHT_TROOP_SOLO_ENEMY];
				v -= trsoloe;
			}
			
			// add a bonus if multiple areas are surrounding
			v += getSurroundedBy(us, player, true, false) * weights[I_WEIGHT_TERRITORIES];
			v += getSurroundedBy(us, player, true, true) * weights[I_WEIGHT_TROOP_FOR];
			v -= getSurroundedBy(us, player, false, true) * weights[I_WEIGHT_TROOP_AGAINST];
			
		}
		
		// us supply and troop count bonus
		Territory[] territories = map.getTerritories(player);
		// Troops in fully held continents count again here, and each territory's troops are
		// multiplied by the supply it could draw from its fortify targets.
		for (int i = 0; i < territories.length; i++) {
			// troops * total continent bonus (1/r)
			if(territories[i].getContinent().totalControl(false)) {
				v += territories[i].getTroopsApplied() * weights[I_WEIGHT_TROOP_FOR];
			}
			float fortify = 0;
			// troops * remaining troops available for territory (supply)
			Territory[] fs = application.getGame().getFortifyTargets(territories[i], true);
			for (int j = 0; j < fs.length; j++) {
				fortify += fs[j].getTroopsApplied() * weights[I_WEIGHT_TROOP_FOR];
				if(fs[j].getContinent().totalControl(false)) {
					fortify += fs[j].getContinent().getBonus() * weights[I_WEIGHT_CONTINENT_BONUS];
				}
			}
		v += territories[i].getTroopsApplied() * fortify * weights[I_WEIGHT_SUPPLY_BONUS];
		
		// weight solo occupation
			if(isSolo(territories[i], false)) {
				float tsolo = territories[i].getTroopsApplied() * weights[I_WEIGHT_TROOP_SOLO_FRIENDLY];
				v -= tsolo; 
			}
		}

		// cards
		int cardVal = gameLayout2.getGame().cardTroops();
		v += player.numCards() * cardVal * weights[I_WEIGHT_PLAYER_CARD_PER];

		if (player.canRedeem())
			v += cardVal * weights[I_WEIGHT_PLAYER_CARD_CASH];
		
		return v;
	}
	
	/**
	 * Simulates the attack without dice, assuming ATTACK_LOSS_RATE attackers are lost per
	 * defending troop. With 10 attackers (9 movable) against 3 defenders the loss is 6, so the
	 * territory is taken with 3 troops. With 5 attackers (4 movable) the attack fails and leaves
	 * the defender max(1, 3-4) = 1.
	 */
	private PlayerEvaluation getAttackEvaluation(Player player, Territory us, Territory them, Map map) {
		// save some player info
		String cards = player.getCardMap();
		Player victim = them.getOwner(false);
		
		// save troop info
		int troopsBeforeAttack = us.getTroopsApplied() - 1;
		int troopsThem = them.getTroopsApplied();
		int troopLoss = Math.round(troopsThem * weights[I_ATTACK_LOSS_RATE]);
		
		// attack
		us.setTroops(1, 0);
		if(troopLoss >= troopsBeforeAttack)
			them.setTroops(Math.max(1, troopsThem - troopsBeforeAttack), 0);
		else {
			them.setOwner(player, 0);
			them.setTroops(troopsBeforeAttack - troopLoss, 0);
			
			if(map.getTerritoryCount(them.getOwner(false)) == 0)
				player.addCardsFrom(them.getOwner(false));
			
			Game.drawCard(player);
		}
		
		// evaluate
		PlayerEvaluation pe = evaluatePlayer(player, map);
		
		// revert back
		us.setTroops(troopsBeforeAttack + 1, 0);
		them.setTroops(troopsThem, 0);
		them.setOwner(victim, 0);
		player.restoreCards(cards);
		
		return pe;
	}
	
	/**
	 * Returns the index with the highest rating, or with the highest raw strength when that rating
	 * is exactly 0 or 1. Strict comparisons keep the earliest index on ties, and an empty array
	 * yields -1.
	 */
	private int getBestEvaluation(PlayerEvaluation[] pe) {
		// find best evaluation
		float bestRating = -Float.MAX_VALUE;
		float bestStrength = -Float.MAX_VALUE;
		int bestRatingIndex = -1;
		int bestStrengthIndex = -1;
		for (int i = 0; i < pe.length; i++) {
			if(pe[i].rating > bestRating) {
				bestRating = pe[i].rating;
				bestRatingIndex = i;
			}
			if(pe[i].strength > bestStrength) {
				bestStrength = pe[i].strength;
				bestStrengthIndex = i;
			}
		}

		// fall back to raw strength when the best rating is at either end of the scale
		return bestRating == 0 || bestRating == 1 ? bestStrengthIndex : bestRatingIndex;
	}
	
	/**
	 * Adds the troops as pending to one territory, evaluates, then clears them so the next
	 * candidate starts from the same board.
	 */
	private PlayerEvaluation getReinforceEvaluation(Player player, Territory reinforce, int troops, Map map) {
		reinforce.addTroopsIn(troops);
		
		PlayerEvaluation pe = evaluatePlayer(player, map);

		reinforce.clearTroopsIn();
		
		return pe;
	}
	
	/**
	 * Splits on the pipe character; String.split drops trailing empty strings, so the trailing
	 * separator written by saveWeights adds no entry: "0.5|1.0|" parses to {0.5, 1.0}.
	 */
	public static float[] parseWeights(String savestring) {
		String[] parts = savestring.split("\\|");
		float[] weights = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			weights[i] = Float.parseFloat(parts[i]);
		}
		return weights;
	}
	
	private void readWeights() {
		String[] weightss = GameActivity.readAI();

		// Without saved data the defaults are used; otherwise the entry at player id + 1 is read,
		// so entry 0 of the saved array is never used here.
		if (weightss == null)
			weights = WEIGHT_DEFAULTS;
		else {
			weights = parseWeights(weightss[player.getId() + 1]);
		}
	}
	
	/**
	 * Writes each weight followed by a pipe, the format parseWeights reads back.
	 */
	public static String saveWeights(float[] weights) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < weights.length; i++) {
			sb.append(Float.toString(weights[i]) + "|");
		}
		return sb.toString();
	}
	
	/**
	 * Drives the three attack taps; the result is true only when every updateAndDelay succeeded,
	 * not when the territory was taken.
	 */
	private boolean uiAttack(Link attack) {
		boolean attackSuccessful = false;
		
		clearAllSelection();
			
		// attack checks
		Territory us = attack.getOwn(player);
		Territory them = attack.getOther(us);
		
		// get the ui over with
		gameLayout2.attackHandler(us, false);
		if(!updateAndDelay()) return attackSuccessful;
		
		gameLayout2.attackHandler(them, false);
		if(!updateAndDelay()) return attackSuccessful;

		gameLayout2.attackHandler(them, false);
		if(!updateAndDelay()) return attackSuccessful;
		
		attackSuccessful = true;
		
		return attackSuccessful;
	}
	
	/**
	 * Selects the territory first, then confirms with the true flag.
	 */
	private void uiReinforce(Territory reinforce, int troops) {
		gameLayout2.reinforceHandler(reinforce, false);
		if(!updateAndDelay()) return;
		
		gameLayout2.reinforceHandler(reinforce,true);
		if(!updateAndDelay()) return;
	}
	
	/**
	 * basePE tracks the rating of the position reached so far. Each round simulates every target
	 * link, performs the best one, and replaces basePE with that link's simulated evaluation.
	 */
	@Override
	protected void attack() {
		// get base rating
		PlayerEvaluation basePE = evaluatePlayer(player, map);
		
		while(application.isRunning()) {
			
			// get links in a hashset
			Link[] links = getTargetLinks(player, map, true);
			
			// no targets
			if(links.length == 0)
				break;
			
			// these are the evaluations of each potential attack
			PlayerEvaluation[] pe = new PlayerEvaluation[links.length];
			
			// evaluate each player when attack succeeds
			for (int i = 0; i < links.length; i++) {
				Territory us = links[i].getOwn(player);
				Territory them = links[i].getOther(us);
				pe[i] = getAttackEvaluation(player, us, them, map);
			}
			
			// find best evaluation
			int bestIndex = getBestEvaluation(pe);
			
			// stop when no attack improves the current rating
			if(pe[bestIndex].rating < basePE.rating) {
				break;
			}
			
			// just do the best
			Territory us = links[bestIndex].getOwn(player);
			if(uiAttack(links[bestIndex])) {
				basePE = pe[bestIndex];
			} else {
				break;
			}
			
			// clear notification if it's there
			gameLayout2.getNotificationBar().clearNotification();

			// held continent?
			if(links[bestIndex].getT1().getOwner(false) == links[bestIndex].getT2().getOwner(false)) {
				attackWithold(us, links[bestIndex].getOther(us));
			}
		}
	}
	
	@Override
	protected void attackWithold(Territory us, Territory them) {

		PlayerEvaluation[] peTrans = new PlayerEvaluation[2];

		// create dummy evaluation to test against
		peTrans[0] = evaluatePlayer(player, map);

		// move max troops to us
		int troopsout = them.getTroopsApplied() - 1;
		us.addTroopsIn(troopsout);
		them.addTroopsIn(troopsout*-1);
		peTrans[1] = evaluatePlayer(player, map);
		
		if(getBestEvaluation(peTrans) == 1) {
			us.commitTroops(2);
			them.commitTroops(1);
			updateAndDelay();
		} else {
			us.clearTroopsIn();
			them.clearTroopsIn();
		}
	}
	
	/**
	 * Holds one player's score: strength is shifted so the weakest player is 0, and rating is that
	 * value divided by the spread.
	 */
	private class PlayerEvaluation {
		// hold values result
		protected float strength;
		
		// values normalized
		protected float rating;
		
		@Override
		public String toString() {
			return "Evaluation[strength: " + strength + ", rating: " + rating + "]";
		}
		
	}
	/**
	 * Rating is (strength - worst) / (best - worst), which falls in the range 0 to 1. When every
	 * player has equal strength, the denominator is 0 and every rating is 0.
	 */
	public PlayerEvaluation[] getPlayerEvaluations(Player[] players, Map map) {
		PlayerEvaluation pe[] = new PlayerEvaluation[players.length];

		// get strengths
		float best = -Float.MAX_VALUE;
		float worst = Float.MAX_VALUE;
		for (int i = 0; i < players.length; i++) {
			pe[i] = new PlayerEvaluation();
			pe[i].strength = evaluateStrength(players[i], map);
			if (pe[i].strength > best)
				best = pe[i].strength;
			if (pe[i].strength < worst)
				worst = pe[i].strength;
		}

		// normalize
		float denom = best - worst;

		// base it off defeat and victory
		for (int i = 0; i < pe.length; i++) {
			// Example: strengths 10, 20 and 30 shift to 0, 10 and 20 and rate 0, 0.5 and 1.
			pe[i].strength -= worst;
			pe[i].rating = denom == 0 ? 0 : pe[i].strength / denom;
		}

		return pe;
	}

	public float[] getWeights() {
		return weights;
	}

	@Override
	protected void fortify() {
		
	}

	@Override
	protected void reinforce() {
		if (player.canRedeem())
			gameLayout2.getGame().autoRedeemCards(player, true);

		Territory[] reinforces = map.getTerritories(player);
		int availTroops = gameLayout2.getGame().getAvailableTroops();
		
		// evaluate every possible reinforcement
		PlayerEvaluation[] pe = new PlayerEvaluation[reinforces.length];
		for (int i = 0; i < reinforces.length; i++) {
			pe[i] = getReinforceEvaluation(player, reinforces[i], availTroops, map);
		}
		
		// get best evaluation index
		int bestIndex = getBestEvaluation(pe);
		
		// perform reinforcement
		uiReinforce(reinforces[bestIndex], availTroops);

	}

	@Override
	protected void ownership() {
		
	}

	@Override
	public Territory getBestPlacement() {
		return null;
	}

	@Override
	protected void placement() {

	}
}
