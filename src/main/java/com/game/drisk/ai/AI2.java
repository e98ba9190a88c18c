/*
 * Rule-based computer player that scores border links and its own territories with fixed weight
 * constants, then acts on the top-ranked choice in each phase. getAttackWeight sums bonuses and
 * penalties for one link. getDefenseWeight starts from that sum and adds continent-holding and
 * troop-ratio terms, and getAveragedDefenseWeight averages it over a territory's links. The attack
 * loop keeps taking the best attack while its weight clears a threshold scaled by AI style, and
 * after a conquest attackWithold splits troops by comparing averaged defense weights. Each UI step
 * goes through updateAndDelay, and a false result ends the current sequence.
 */
package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.HashSet;

public class AI2 extends AIBase {
	
	/**
	 * Used once the player has conquered a territory or when cardStyle is -1; otherwise
	 * THRESHOLD_ATTACK_FIRST applies, so the earlier attack needs only -3 times the style
	 * modifier.
	 */
	private static final float THRESHOLD_ATTACK = 16;
	private static final float THRESHOLD_ATTACK_FIRST = -3;
	
	/**
	 * calculateFortifyTroops divides the target-minus-source weight gap by this, so a gap of 30
	 * gives a ratio of 1 and moves every spare troop.
	 */
	private static final float FORTIFY_BIG_WEIGHT_DISPARITY = 30;
	
	private static final float WEIGHT_NO_TARGET = -20;
	private static final float WEIGHT_PLAYER_STRENGTH = 24;
	private static final float WEIGHT_TERRITORY_SURROUNDED = 2;
	private static final float WEIGHT_CONTINENT_EN = 14;
	private static final float WEIGHT_CONTINENT_FR = 6;
	private static final float WEIGHT_CONTINENT_DEF_EN = 8;
	private static final float WEIGHT_CONTINENT_DEF_FR = 20;
	private static final float WEIGHT_CONTINENT_BACKDOOR = 80;
	private static final float WEIGHT_TROOP_RATIO_DEFENSE = 14;
	private static final float WEIGHT_TROOP_RATIO = 30;
	private static final float WEIGHT_TERRITORY_IN_CONTINENT = 8;
	private static final int WEIGHT_SOLO_EN = 8;
	private static final int WEIGHT_SOLO_FR = 30;
	private static final float WEIGHT_SKYNET_BONUS = 6;
	
	/**
	 * Attack-threshold multipliers indexed by AI style: style 0 raises 16 to 22.4, style 2 lowers
	 * it to 12.8.
	 */
	private static final float[] THRESHOLD_MODIFIERS = new float[] { 1.4f, 1f, 0.8f };

	public AI2(GameActivity application, Player player) {
		super(application, player);
	}
	
	/**
	 * Rounds max times ratio and caps the result at max: for max 6 and ratio 0.5 it returns 3, and
	 * for ratio 1.7 it returns 6. Only the upper bound is clamped.
	 */
	private int fortifyTroopsOut(int max, float ratio) {
		int troopsOut = Math.round(max * ratio);
		return troopsOut > max ? max : troopsOut;
	}

	/**
	 * Higher results mark a better attack; each term is added independently, so one constant can
	 * be tuned without changing the others.
	 */
	private float getAttackWeight(Link l) {
		float weight = 0;
		
		Territory us = l.getOwn(player);
		Territory them = l.getOther(us);
		
		// bonus for SkyNet score
		if(SettingsManager.skynetMode() && !them.getOwner(false).isAI()) {
			weight += WEIGHT_SKYNET_BONUS;
		}
		
		// penalty for solo controls
		weight -= isSolo(us, false) ? WEIGHT_SOLO_FR : 0;
		weight -= isSolo(us, true) ? WEIGHT_SOLO_EN : 0;
		
		// positive for surrounding
		weight += getSurroundedBy(them, player, true, false) * WEIGHT_TERRITORY_SURROUNDED;

		// big positive if continent under enemy control
		weight += them.getContinent().totalControl(false) ? WEIGHT_CONTINENT_EN : 0;
		
		// VALUE: control of continent owned by player (defense)
		weight -= us.getContinent().totalControl(false) ? WEIGHT_CONTINENT_FR : 0; 
		
		// VALUE: adjusted player strength
		weight += 1 - map.getPlayerRating(them.getOwner(false)) * WEIGHT_PLAYER_STRENGTH; 
				
		// continent bonus (us)
		float continentUsControl = (float) us.getContinent().controlCount(player) / us.getContinent().getTerritoryCount();
		weight -= continentUsControl * WEIGHT_TERRITORY_IN_CONTINENT;
		
		// continent bonus (them)
		float continentThemControl = (float) them.getContinent().controlCount(player) / them.getContinent().getTerritoryCount();
		weight += continentThemControl * WEIGHT_TERRITORY_IN_CONTINENT;

		// modifier for troop ratio * continent bonus
		float trf = (float)us.getTroopsApplied() / them.getTroopsApplied();
		float trft = (float)them.getTroopsApplied() / us.getTroopsApplied();
		weight += Math.min(4, trf) * continentUsControl * WEIGHT_TROOP_RATIO;
		weight -= Math.min(4, trft) * continentUsControl * WEIGHT_TROOP_RATIO;


		return weight;
	}
	
	/**
	 * Averages the defense weight over the distinct links touching t, since the HashSet drops
	 * duplicates; a territory with no such links gets the fixed -20 instead.
	 */
	private float getAveragedDefenseWeight(Territory t) {
		HashSet<Link> links = new HashSet<Link>();
		addTargetLinks(links, t, player, false);
		
		float weight = 0;
		if(links.size() == 0) {
			weight = WEIGHT_NO_TARGET;
		} else {
			Link[] linkArray = new Link[links.size()];
			links.toArray(linkArray);
			for(int i = 0; i < linkArray.length; i++) {
				weight += getDefenseWeight(linkArray[i]) / linkArray.length;
			}
		}		
		
		return weight;
	}
	
	private WeightedLink getBestAttack() {
		return getBestWeight(true);
	}
	
	private WeightedLink getBestDefense() {
		return getBestWeight(false);
	}
	
	/**
	 * Scores every target link with the attack or defense formula and returns element 0 after
	 * sorting by WeightedLink's natural order, or null when the player has no target links.
	 */
	private WeightedLink getBestWeight(boolean attack) {
		Link[] targets = getTargetLinks(player, map, attack);
		WeightedLink[] weightedLinks = new WeightedLink[targets.length];
		
		for(int i = 0; i < weightedLinks.length; i++) {
			weightedLinks[i] = new WeightedLink(targets[i], attack ? getAttackWeight(targets[i]) : getDefenseWeight(targets[i]));
		}
		
		WeightedLink wl = null;
		if(weightedLinks.length == 0) {
			wl = null;
		} else {		
			Arrays.sort(weightedLinks);
			wl = weightedLinks[0];
		}
		
		return wl;
	}
	
	/**
	 * Reuses the full attack weight and then rewards holding our continent and being outnumbered,
	 * so reinforcement favours borders that are both good to attack from and under pressure.
	 */
	private float getDefenseWeight(Link l) {
		float weight = 0;
		
		Territory us = l.getOwn(player);
		Territory them = l.getOther(us);
		
		// full defense value if added to the attacking value - defense should be more aggressive
		weight += getAttackWeight(l);
		
		// defensive value for continent control
		float continentUsControl = (float) us.getContinent().controlCount(player) / us.getContinent().getTerritoryCount();
		weight += us.getContinent().totalControl(false) ? WEIGHT_CONTINENT_DEF_FR : 0; 
		weight += WEIGHT_CONTINENT_DEF_EN * continentUsControl;

		// modifier for troop ratio * continent bonus
		float trf = (float)us.getTroopsApplied() / them.getTroopsApplied();
		float traf = (float)them.getTroopsApplied() / us.getTroopsApplied();
		weight -= Math.min(4, trf) * continentUsControl * WEIGHT_TROOP_RATIO_DEFENSE;
		weight += Math.min(4, traf) * continentUsControl * WEIGHT_TROOP_RATIO_DEFENSE;
		
		// add a lot of defense if by backdooring they'll win the continent
		if(us.getContinent().totalControl(false) && !them.ownedBy(player, false))
			weight += WEIGHT_CONTINENT_BACKDOOR * Math.min(4, traf);
		
		return weight;
	}

	/**
	 * Style 3 takes this player's own style and style 4 picks a random one for this single
	 * decision; the resulting style indexes THRESHOLD_MODIFIERS.
	 */
	private boolean shouldAttack(float weight, float threshold) {
		Log.v("drisk-a", "should attack weight: " + weight);
		int aiStyle = SettingsManager.aiStyle();
		if(aiStyle == 3) {
			aiStyle = player.aiStyle();
		} else if (aiStyle == 4) {
			aiStyle = Game.getRandom().nextInt(THRESHOLD_MODIFIERS.length);
		}
		return weight >= THRESHOLD_MODIFIERS[aiStyle] * threshold;
	}

	@Override
	protected void attack() {
		while(application.isRunning()) {
			
			// get best attack
			WeightedLink wl0 = getBestAttack();
			if(wl0 == null)
				break;
			
			// if attack is good enough
			float threshold = player.hasConqueredTerritory() || SettingsManager.cardStyle() == -1 ? THRESHOLD_ATTACK : THRESHOLD_ATTACK_FIRST;
			if(shouldAttack(wl0.weight, threshold)) {
				
				Log.v("drisk-a", "attack weight: " + wl0.weight);
				Territory us = wl0.link.getOwn(player);
				Territory them = wl0.link.getOther(us);
				Player pThem = them.getOwner(false);
				
				// attack
				gameLayout2.attackHandler(us, false);
				if(!updateAndDelay()) break;
				gameLayout2.attackHandler(them, false);
				if(!updateAndDelay()) break;
				if(!SettingsManager.quickAttack()) {
					gameLayout2.attackHandler(them, false);
					if(!updateAndDelay()) break;
				}
				
				// check if player/game is still active
				if(gameLayout2.getGame().isGameOver())
					break;
				// When the defender has no territories left or the continent is now fully ours,
				// the notification bar is cleared before continuing.
				if(map.getTerritoryCount(pThem) == 0 || them.getContinent().totalControl(player, false)) {
					gameLayout2.getNotificationBar().clearNotification();
					if(!updateAndDelay())
						break;
				}
				
				// check if we're entering next phase
				if(gameLayout2.getGame().getStage() == 2)
					break;
				
				// held continent?
				attackWithold(us, them);
				
				if(!updateAndDelay()) break;

				// clear selection
				clearAllSelection();
			} else {
				// no good attacks
				break;
			}
		}
	}
	
	@Override
	protected void attackWithold(Territory us, Territory them) {
		if(us.ownedBy(them.getOwner(false), false)) {
			WeightedTerritory wus = new WeightedTerritory(us, getAveragedDefenseWeight(us));
			WeightedTerritory wthem = new WeightedTerritory(them, getAveragedDefenseWeight(them));
		
			doFortify(wthem.territory, wus.territory, (int) calculateFortifyTroops(wthem, wus, false));
		}
	}
	
	/**
	 * max leaves one troop on the source. Example: a source with 7 troops and weights of 10
	 * (source) and 25 (target) give r = 0.5 and max 6, so 3 troops. With ratio true, r itself is
	 * returned.
	 */
	protected float calculateFortifyTroops(WeightedTerritory source, WeightedTerritory target, boolean ratio) {
		int max = source.territory.getTroopsApplied() - 1;		
		float r = (target.weight - source.weight) / FORTIFY_BIG_WEIGHT_DISPARITY;
		Log.v("drisk-a", "fortify -> tw: " + target.weight + ", sw: " + source.weight + ", ratio: " + r + ", max: " + max + ", troopsOut = " + fortifyTroopsOut(max, r));
		return ratio ? r : fortifyTroopsOut(max, r);
	}

	@Override
	protected void fortify() {
		Territory[] territories = map.getTerritories(player);
		
		// Needed because element 0 is read by the log below.
		if(territories.length == 0) {
			return;
		}

		// apply weights
		WeightedTerritory[] weightedTerritories = new WeightedTerritory[territories.length];
		for(int i = 0; i < territories.length; i++) {			
			weightedTerritories[i] = new WeightedTerritory(territories[i], getAveragedDefenseWeight(territories[i]));
		}
				
		// find best from and to
		Arrays.sort(weightedTerritories);
		
		Log.v("drisk-a", "fortify best weight = " + weightedTerritories[0]);
		
		outerfor:
		for(int i = 0; i < weightedTerritories.length; i++) {
			for(int j = weightedTerritories.length - 1; j >= 0; j--) {
				if(goodFortify(weightedTerritories[j].territory, weightedTerritories[i].territory)) {
					doFortify(weightedTerritories[j].territory, weightedTerritories[i].territory, (int) calculateFortifyTroops(weightedTerritories[j], weightedTerritories[i], false));
					break outerfor;
				}
			}
		}
		
		return;
	}
	
	@Override
	protected void placement() {
	
	}

	@Override
	protected void reinforce() {
		// Cards are redeemed first so their troops are in play before a territory is chosen.
		if(player.canRedeem())
			gameLayout2.getGame().autoRedeemCards(player, true);
		
		// Reinforcement goes to our side of the top-ranked defense link, through one
		// reinforceHandler call with true.
		WeightedLink wl = getBestDefense();
		if(wl != null) {
			Log.v("drisk-a", "reinforce weight: " + wl.weight);
			Territory us = wl.link.getOwn(player);
				
			gameLayout2.reinforceHandler(us, true);
			
			if(!updateAndDelay()) return;
		}
	}

	@Override
	protected void ownership() {
		
	}
	
	@Override
	public Territory getBestPlacement() {
		return null;
	}
}
