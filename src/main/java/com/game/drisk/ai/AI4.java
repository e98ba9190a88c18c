package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/** 
 * AI4
 * - pick your best overall source and destination
 * - always attack *down* the chain
 * - score attack targets by how many neighbours you can attack
 * - value and cost neighbours by components and attack path links
 */
public class AI4 extends AIBase
{
	// tweakables
	// attack
	private static final float ATTACK_ODDS_THRESHOLD				= 1.3f;
	private static final float ATTACK_VALUECOST_THRESH_PERPLAYER	= 3.8f;
	private static final float ATTACK_VALUECOST_THRESHOLD			= 32.5f;
	private static final int	 ATTACK_TROOPS_THRESHOLD			= 3;
	private static final float AUTOMATIC_ATTACK_TROOP_RATIO			= 6f;
	private static final float FORTIFY_CHAINED_MOD					= 0.001f;
	private static final float FORTIFY_RATIO_MODIFIER				= 1f;
	private static final float FORTIFY_RATIO_THRESHOLD				= 0.7f;
	private static final float WITHHOLD_THRESHOLD					= 2f;
	
	// cost =
	// players territories | percentage (higher is more cost)
	private static final float COST_PLAYERS_TROOPS					= 0.6f;
	// friendly links | percentage (higher is more cost)
	private static final float COST_ALL_FRIENDLY					= 810f;
	private static final float COST_ALL_FRIENDLY_TROOPS				= 840f;
	// players neighboring | counting (higher is less value)
	private static final float COST_LINKS_ENEMY						= 2;
	// increases with path
	private static final float PATH_COST_SINGLE_LANE				= 0.1f;
	// percentage of player's continent (more is less attractive)
	private static final float COST_CONT_TROOPS						= 0.2f;
	// total troops (more is attractive when attacking)
	private static final float COST_TERRITORY_TROOPS				= 5;
	
	// value =
    // total troops | percentage (higher is better fighting)
	private static final float VALUE_TROOP_TOTAL					= 0.2f;
	private static final float VALUE_ENEMY_LINKS_DIVISOR			= 18;
	private static final float VALUE_TERRITORY_TROOPS_DIVISOR 		= 60;
	private static final float VALUE_ENEMY_REINFORCE_TROOPS			= 1f;
	// for attacking
	private static final float VALUE_FIRST_CONQUER					= 640f;
	private static final float VALUE_FIRST_CONQUER_CARDS			= 10;
	private static final float VALUE_TROOPS_RATIO					= 3;
	private static final float VALUE_TROOPS_ATTACKING				= 180;
	private static final float VALUE_TROOPS_ATTACKING_SINGLE		= 540;
	private static final float VALUE_LINKED_TROOPS					= 0.05f;
	private static final float VALUE_ELIMINATE						= 136;
	private static final float VALUE_ELIMINATE_CARDS				= 182;
	// for defense
	private static final float VALUE_BASE							= 3;
	private static final float VALUE_BORDER_TERRITORY_1TROOP		= 90;
	
	// territory center only
	// for attacking
	private static final float VALUE_CONT_CAPITAL					= 50;
	
	// path
	private static final float VALUE_CONT_TROOPS					= 6;
	private static final float VALUE_CONT_TERRITORIES				= 18;
	
	// add to path when conditions met
	private static final float VALUE_CONT_LOCK_BONUS_MULTI			= 3f;
	private static final float VALUE_CONT_LOCK_BONUS_LAST_MULTI		= 20f;
	private static final float VALUE_CONT_BORDER					= 10;
	private static final float VALUE_CONT_BORDER_HOSTILE			= 44;
	private static final float VALUE_CONT_BORDER_LOCKED				= 20;
	private static final float VALUE_CONT_BORDER_LOCKED_ATTACK		= 380;
	private static final float VALUE_CONT_BORDER_DIV				= 3;
	
	private static final float VALUE_LINKS_FRIENDLY					= 0.2f;
	
	private static final float CAPITAL_MOD_ATTACK					= 1.8f;
	private static final float CAPITAL_MOD_REINFORCE				= 1.3f;
	private static final float CAPITAL_NOT_MOD_ATTACK				= 0.1f;
	private static final float CAPITAL_NOT_MOD_REINFORCE			= 0.5f;
	
	// add if no cards are in play
	private static final float VALUE_MOD_NO_CARDS					= 1.4f;
	private static final float VALUE_MOD_SKYNET_AI					= 0.9f;
	private static final float VALUE_MOD_SKYNET_HUMAN				= 1.1f;
	
	// attack threshold multiplier per AI style
	private static final float[] THRESHOLD_MODIFIERS = {1.8f, 1.2f, 0.6f};
    
    private static Territory[] ourTerritories;
    
    private static boolean ready = false;
    
    // remember about 0-ing these between runs?
    private static float[] tValue;
    private static float[] tCost;
    private static Territory[] tTarget;
    private static float[] tPathValue;
    private static float[] tPathCost;
    private static int[] tPathDistance;
    private static boolean[] tMapped;
    
    private static LinkedList<Territory> searchQueue = new LinkedList<Territory>();
    
    /**
     * AI #4
     * 
     * -- This algorithm attempts to determine the best possible solutions to maximize your own returns --
     * 
     * Initial placement
     * - territory value and cost are determined based on value with cost as a modifier, finding highest ratio
     * 
     * Reinforcements
     * - weights values based on path value and cost, and totals, then compares (proportional)
     * 
     * covered:
     * - Direction is calculated based on your best overall target and source based on the path to that location
     */

	public AI4(GameActivity context, Player player)
	{
		super(context, player);
	}
	
	private void addAllLinked(Queue<Territory> list, Territory territory, int pathDistance)
	{
		Link[] links = map.getLinksFrom(territory);
		
		for(Link link : links)
		{
			Territory linked = link.getOther(territory);
			
			// Territories already mapped, hidden or owned by us are not queued again. Together
			// with the mapped check in findAttackPaths, this makes the search breadth-first, so
			// each enemy territory keeps the shortest distance first assigned to it.
			if(!isTerritoryVisible(linked) || tMapped[linked.index] != false || linked.getOwner(false) == player) { continue; }
			
			// The distance may be overwritten by a later, longer path if a territory is queued
			// twice before being processed. findAttackPaths skips the second copy once the
			// territory is mapped.
			tPathDistance[linked.index] = pathDistance;
			
			list.add(linked);
		}
	}
	
	private void calculateAttackPaths(Territory territory)
	{
    	Link[] links = map.getLinksFrom(territory);
		for(Link link : links)
		{
			Territory linked = link.getOther(territory);
			
			if(linked.getOwner(false) == player) { continue; } // we care about what we can hit
			
			calculateDownPath(linked, linked);
		}
	}
	
	private void calculateDownPath(Territory target, Territory link)
	{
		// Each step down the chain is divided by its search distance, so a territory two links
		// away adds half its value and cost. A chain of values 10, 10, 10 at distances 1, 2, 3
		// adds about 18.3.
		tPathValue[target.index] += (tValue[link.index] / (float)(tPathDistance[link.index]));
		tPathCost[target.index] += (tCost[link.index] / (float)(tPathDistance[link.index]));
		
		// The recursion follows tTarget links until a territory with no target is reached. This
		// ends only if the target links form no cycle; findAttackPaths marks each territory mapped
		// before it can be reached again.
		if(tTarget[link.index] != null) { calculateDownPath(target, tTarget[link.index]); }	
	}	
	
	private void chainFortifyValueCost()
	{		
		for(Territory territory : ourTerritories)
		{
			summateFortifyTargets(territory, gameLayout2.getGame().getFortifyTargets(territory, SettingsManager.supplyLines()));
		}
	}
	
	private boolean doReinforce(Territory territory, int troops)
	{
		boolean didReinforce = false;
		Log.v("drisk-a", "doReinforce = " + territory);
		gameLayout2.setCurrentTerritory(territory);
		if(updateAndDelay())
		{   
			territory.addTroopsIn(troops);
			gameLayout2.getGame().addAvailableTroops(troops * -1);
			gameLayout2.getGameActivity().getStatsTracker().onReinforce(territory, troops);
			
			// If the second update fails, the staged troops are cleared and no reinforcement is
			// reported. addAvailableTroops has already been reduced at this point.
			if(!updateAndDelay())
      {
        map.clearTroopsIn();
      }
      else
      {
	      gameLayout2.setCurrentTerritory(null);
        didReinforce = true;
      }
		}
		return didReinforce;
	}
	
	/**
	 *  Finds the best attack path out of each of our territories and sums its value and cost
	 */
	private void evaluateAttackPaths()
	{
		for(Territory territory : ourTerritories)
		{			
			// Path data is reset only for territories we do not own. Path values already stored on
			// our own territories from earlier iterations are kept.
			resetPathTerritories();
			findAttackPaths(territory);
			calculateAttackPaths(territory);
			// With valueOnly true, this territory's own target is chosen by accumulated path score
			// and may point to an already-mapped neighbour.
			findBestAttackPath(territory, true); // just add the best path to us

    	if(tTarget[territory.index] != null)
      {
        tPathValue[territory.index] = tValue[territory.index] + tPathValue[tTarget[territory.index].index];
        tPathCost[territory.index] = tCost[territory.index] + tPathCost[tTarget[territory.index].index];
        // A territory with exactly one enemy neighbour has only one way to attack, so its path
        // cost is reduced to a tenth.
        if(getSurroundedBy(territory, player, false, false) == 1)
        {
          tPathCost[territory.index] *= PATH_COST_SINGLE_LANE;
        }
	    }
		}
	}
	
	private float evaluateCost(Territory territory, boolean attacking)
  {
    float territoryTroopsTotal = map.getTroopCount(player);
    float enemyTroopsTotal = map.getTroopCount(territory.getOwner(false));
    
    // determine percentage controlled by player
    float continentalPlayerPercent = territory.getContinent().troopCount(player, true);
    
    // base local weight - weight by its robustness
    float result = 1;
    
    // percentage full towards us
    result += (COST_CONT_TROOPS * (continentalPlayerPercent / territoryTroopsTotal));
    
    // we have links out of it
    result += (COST_LINKS_ENEMY * getSurroundedBy(territory, player, false, false));
    
    // compare global territory troops to ours - the more they have the more it costs us to move to them
    result += COST_PLAYERS_TROOPS * (enemyTroopsTotal / territoryTroopsTotal);
    
    if(attacking)
    {
      if(territory.getOwner(false) == player)
      {
        result += COST_TERRITORY_TROOPS * (territory.getTroops(false) / territoryTroopsTotal);
      }
    }
    // fortify/retreat
    else
    {
      // fortify troops as a percentage of total troops in the game
      result += COST_TERRITORY_TROOPS * (territory.getTroops(false) / territoryTroopsTotal);
      
      if(territory.getOwner(false) == player)
      {
        // don't go through everyone else's neighbors if we can help it
        if(getSurroundedBy(territory, player, false, false) == 0)
        {
          result += COST_ALL_FRIENDLY_TROOPS * (territory.getTroops(false) / territoryTroopsTotal); // higher values for more retreat troops
          result += COST_ALL_FRIENDLY;
        
          // balance change for all same friendly paths
          result += COST_TERRITORY_TROOPS * (territory.getTroops(false) / territoryTroopsTotal);
        }
      }
      
      // weight by local robustness
      result += COST_TERRITORY_TROOPS * (territory.getTroops(false) / territoryTroopsTotal);
    }
    
    return result;
	}
  
  private void evaluateCost(boolean attacking)
  {
    Territory[] territories = map.getTerritories();
    for(Territory territory : territories)
    {
		  if(!isTerritoryVisible(territory)) { continue; }
			  tCost[territory.index] = evaluateCost(territory, attacking);
    }
  }
	
	private float evaluateValue(Territory territory, boolean attacking)
  {
    float result = 0;
    
    Continent continent = territory.getContinent();
    
    float territoryTroopsTotal = map.getTroopCount(player);
    float friendlyNeighborCount = getSurroundedBy(territory, player, true, false);
    float friendlyNeighborTroopsCount = getSurroundedBy(territory, player, true, true);
    float enemyNeighborCount = getSurroundedBy(territory, player, false, false);
    float enemyNeighborTroopsCount = getSurroundedBy(territory, player, false, true);
    // The count is clamped to at least 1 because it is later used as a divisor for enemy
    // territories.
    if(enemyNeighborTroopsCount < 1f)
    {
      enemyNeighborTroopsCount = 1f; // no divide by 0
    }
    
    if(attacking)
    {
      // base local weight plus the friendly troops linked to this territory
      result = VALUE_BASE;
      result += VALUE_LINKED_TROOPS * (friendlyNeighborTroopsCount / territoryTroopsTotal);
      
      // we control the origin of the attack
      if(territory.getOwner(false) == player)
      {
        // attack all surrounded targets
        if(enemyNeighborCount == 1)
        {
          result += (VALUE_TROOPS_ATTACKING_SINGLE * (territory.getTroops(false) / territoryTroopsTotal));
        }
        else
        {
          result += (VALUE_TROOPS_ATTACKING * (territory.getTroops(false) / territoryTroopsTotal));
        }
      }
      // we value the true cost of taking this over the neighbors
      else
      {
        // follow percentage full of us to ownership
        result += VALUE_TROOPS_RATIO * (territoryTroopsTotal / territory.getTroops(false));
      }
    }
    // home territory
    else 
    {
      // base local weight plus our share of the troops in this continent
      result = VALUE_BASE;
      result += VALUE_CONT_TROOPS * (continent.troopCount(player, false) / territoryTroopsTotal);
    }
    
    // add continent bonus
    result += continent.controlCount(player) * VALUE_CONT_TERRITORIES;
    
    // totally controlled continent
    if(isContinentVisible(continent) && continent.totalControl(false) && friendlyNeighborTroopsCount - enemyNeighborTroopsCount < 10)
    {
      result += VALUE_CONT_LOCK_BONUS_MULTI * continent.getBonus();
      
      // border
      if(map.isContinentBorder(territory))
      {
        if(attacking && territory.getOwner(false) != player)
        {
          // add value for attacking others in this continent
          result += VALUE_CONT_BORDER_LOCKED_ATTACK;
        }
        else
        {
          result += VALUE_CONT_BORDER_LOCKED;
        }
      }
    }
    
    // if we'd lock this continent in for us, value it higher
    if(continent.controlCount(player) == continent.getTerritoryCount() - 1)
    {
      result += continent.getBonus() * VALUE_CONT_LOCK_BONUS_LAST_MULTI;
    }
    
    // spread of our presence
    result += VALUE_LINKS_FRIENDLY * friendlyNeighborCount;
    
    // quantify how many borders we could have
    result += (VALUE_CONT_BORDER_DIV / map.getContinentBorderCount(continent));
		
		// SPECIFIC CASES
		// enemy territory
		if(territory.getOwner(false) != player)
		{
			// totally controlled continent counts again for enemy territories
			if(isContinentVisible(continent) && continent.totalControl(false) && friendlyNeighborTroopsCount - enemyNeighborTroopsCount < 10)
			{
				result += VALUE_CONT_LOCK_BONUS_MULTI * continent.getBonus();
			}
			
			result += VALUE_LINKED_TROOPS * (friendlyNeighborTroopsCount / enemyNeighborTroopsCount);
			
			// troops a set of cards is worth
			float cardTroops;
			if(gameLayout2 == null)
			{
				cardTroops = 6;
			}
			else if(SettingsManager.cardStyle() == 2)
			{
				cardTroops = 6;
			}
			else
			{
				cardTroops = gameLayout2.getGame().cardTroops(territory.getOwner(false));
			}
			
			// eliminate
			if(!SettingsManager.fogOfWar())
			{
				float enemyTroopsTotal = map.getTroopCount(territory.getOwner(false));
				result += VALUE_TROOP_TOTAL * (enemyTroopsTotal / territoryTroopsTotal);
				
				// value eliminating weak players, and the cards we would take from them
				if(enemyTroopsTotal < territoryTroopsTotal / 3f)
				{
					result += VALUE_ELIMINATE + ((float)territory.getOwner(false).numCards() * cardTroops / 5f * VALUE_ELIMINATE_CARDS);
				}
				
				// value enemy reinforcements
				result += VALUE_ENEMY_REINFORCE_TROOPS * (float)(map.getReinforceAmount(territory.getOwner(false)));
			}
			
			// first conquest of the turn earns a card
			if(attacking && !player.hasConqueredTerritory() && friendlyNeighborCount != 0 && SettingsManager.cardStyle() != -1)
			{					
				result += VALUE_FIRST_CONQUER + (VALUE_FIRST_CONQUER_CARDS * cardTroops);
			}
			
			// add weight if no cards
			if(SettingsManager.cardStyle() == -1)
			{
				result *= VALUE_MOD_NO_CARDS;
			}
			
			// SkyNet
			if(SettingsManager.skynetMode())
			{
				result *= territory.getOwner(false).isAI() ? VALUE_MOD_SKYNET_AI : VALUE_MOD_SKYNET_HUMAN;
			}
		}
		// our territory
		else
		{
			int surroundedNeighborCount = getSurroundedBy(territory, player, false, false);
			result += (surroundedNeighborCount == 0 ? 0 : (VALUE_ENEMY_LINKS_DIVISOR / (float)surroundedNeighborCount));
			
			// value us if we're a border with only 1 troop
			if(surroundedNeighborCount > 0 && territory.getTroops(false) == 1)
			{
				result += VALUE_BORDER_TERRITORY_1TROOP;
			}
			
			// continent border; more if it links out of our territories
			if(map.isContinentBorder(territory))
			{
				// A continent border that links only to our own territories gets the lower bonus.
				result += friendlyNeighborCount == map.getLinksFrom(territory).length ? VALUE_CONT_BORDER : VALUE_CONT_BORDER_HOSTILE;
			}
		}
		
		// capital game mode
		if(SettingsManager.gameMode() == 1)
		{
			if(!attacking)
			{
				if(territory.getContinent().containsCapital(player) && enemyNeighborCount > 0)
				{
					result += VALUE_CONT_CAPITAL;
				}
			}
			// In capital mode the whole score is scaled. Non-capitals are cut to 0.1 when
			// attacking, so capitals dominate attack choice.
			result *= territory.isCapital(false) ? (attacking ? CAPITAL_MOD_ATTACK : CAPITAL_MOD_REINFORCE) : (attacking ? CAPITAL_NOT_MOD_ATTACK : CAPITAL_NOT_MOD_REINFORCE);
		}
		
    return result;
  }
  
  private void evaluateValue(boolean attacking)
  {
    Territory[] territories = map.getTerritories();
    for(Territory territory : territories)
    {
		  if(!isTerritoryVisible(territory)) { continue; }
			  tValue[territory.index] = evaluateValue(territory, attacking);
    }
  }
	
  /**
   * Just wires all territories together they're the best fit.
   * @param territory
   */
  private void findAttackPaths(Territory territory)
  {
    searchQueue.clear();
    addAllLinked(searchQueue, territory, 1); // prepare searchQueue
    
    while(!searchQueue.isEmpty()) // while there are territories to check
    {
      Territory linked = searchQueue.remove();
      
      if(tMapped[linked.index] != false) { continue; } // skip any we've found by another link
      
      // attach to the best link and ourself and value, as this has lowest distance (as we're doing as we search)
      findBestAttackPath(linked, false); // per territory                            
      
      // add newly found territories (i.e., ones that weren't already found previously - compared in outer loop)
      addAllLinked(searchQueue, linked, tPathDistance[linked.index] + 1);
    }
  }
  
  private void findBestAttackPath(Territory territory, boolean valueOnly)
  {
    float tempValue;
    // This starting score sits far below any real ratio, so the first eligible neighbour is always
    // chosen. Ties go to the later link because of the !(a < b) comparison.
    float highestValue = -100000f;
    Territory highestTerritory = null;
    
    Link[] links = map.getLinksFrom(territory);
    
    for(Link link : links)
    {
      Territory linked = link.getOther(territory);
      
      // check all unmapped enemy territories unless we're forcing a 2 into a 1
      if((!tMapped[linked.index] || valueOnly) && linked.getOwner(false) != player &&
      	!(SettingsManager.combatResolution() == 2 && territory.getTroops(false) == 2 && linked.getTroops(false) == 1))
      {
        if(valueOnly)
        {
          // tPathCost starts at 1 after a reset and only grows by positive costs, so this division
          // is not by zero for a reset territory.
          tempValue = tPathValue[linked.index] / tPathCost[linked.index];
        }
        else
        {
          tempValue = tValue[linked.index] / tCost[linked.index];
        }
        
        // find highest value
        if(!(tempValue < highestValue))
        {
          highestValue = tempValue;
          highestTerritory = linked;
        }
      }
    }
    
    // set our territory to path to the highest valued territory
    tTarget[territory.index] = highestTerritory;
    
    // mark as mapped so it isn't recounted
    tMapped[territory.index] = true;
  }
	
	private Territory getBestAttack()
	{
		Territory bestAttacker = null;
		float bestTotal = 0;
		// The bar to attack rises with the number of living players: with 4 alive it is 32.5 + 3.8
		// * 4 = 47.7.
		float threshold = ATTACK_VALUECOST_THRESHOLD + (ATTACK_VALUECOST_THRESH_PERPLAYER * map.getAliveCount(false));
		
		for(Territory ourTerritory : ourTerritories)
		{
			// only attack out of territories with a threshold of troops
			if(ourTerritory.getTroops(false) < ATTACK_TROOPS_THRESHOLD || tTarget[ourTerritory.index] == null) { continue; }
			
			
			// odds: friendly troops around the target beyond one per territory, against the target's troops
			float odds = (float)getSurroundedBy(tTarget[ourTerritory.index], player, true, true) - (float)getSurroundedBy(tTarget[ourTerritory.index], player, true, false);
			
			odds /= tTarget[ourTerritory.index].getTroops(false);
			
			// About one time in a hundred, a candidate below the odds threshold is still
			// considered.
			if(odds < ATTACK_ODDS_THRESHOLD && (Math.random() > 0.01f)) { continue; }
			
			// target path value/cost scaled by half the odds
			float total = ((tPathValue[ourTerritory.index] / tPathCost[ourTerritory.index])) * (odds / 2);
			
			Log.v("drisk-a", "bestAttack [id: " + ourTerritory.id + "] " + (tPathValue[ourTerritory.index] / tPathCost[ourTerritory.index]) + "*" + (odds / 2) + " = " + total + ", vs " + bestTotal);
			
			// Strictly lower totals are rejected, so an equal total replaces the current best and
			// later territories win ties.
			if(!shouldAttack(ourTerritory, tTarget[ourTerritory.index], total, threshold) || total < bestTotal) { continue; }
			
			bestTotal = total;
			bestAttacker = ourTerritory;
		}
		
		return bestAttacker;
	}
	
	private Territory getBestReinforce(Territory defaultTerritory, float[] scores)
	{
		Territory bestTerritory = defaultTerritory;
		float bestScore = -10000;
		
		// loop over each possible attack source, looking for the best one
		for(int i = 0; i < ourTerritories.length; i++)
		{
			// only consider territories that share our attack target
			if(tTarget[ourTerritories[i].index] != tTarget[bestTerritory.index])
			{
				continue;
			}
			
			if(scores[i] < bestScore) { continue; }
			
			bestTerritory = ourTerritories[i];
			bestScore = scores[i];
		}
		
		return bestTerritory; // return the territory with the best troops to contend
	}
	
	public static float getCost(int index)
	{
		// These static accessors return neutral defaults until initArrays has run, or after
		// notReady.
		return !ready ? 0 : tCost[index];
	}
	
	public static int getDistance(int index)
	{
		return !ready ? -1000 : tPathDistance[index];
	}
	
	public static float getPathCost(int index)
	{
		return !ready ? 0 : tPathCost[index];
	}
	
	public static float getPathValue(int index)
	{
		return !ready ? 0 : tPathValue[index];
	}
	
	public static Territory getTarget(int index)
	{
		return !ready ? null : tTarget[index];
	}
	
	private int getTroopsOut(Territory attackSource, Territory attackTarget)
	{
		int withdrawlAmount = 0;
		
		// return all but 1 if there are no enemies around the target
		if(getSurroundedBy(attackTarget, player, false, false) == 0)
		{
			// nothing to gain if the source has no enemies either
			if(getSurroundedBy(attackSource, player, false, false) == 0)
			{
				return withdrawlAmount;
			}
			// When the target has no enemy neighbours, all troops except one move back to the
			// source.
			withdrawlAmount = attackTarget.getTroops(false) - 1;
		}
		else
		{
			// update selves
			rebuildOurTerritories();
			
	  	resetAllTerritories();
			
			evaluateValue(false);
			evaluateCost(false);
			
			evaluateAttackPaths();
			
			// both territories attack the same target
			if(tTarget[attackSource.index] == tTarget[attackTarget.index])
			{
				// invasion and fortification target only
				if(getSurroundedBy(attackSource, player, false, false) == 1)
				{
					return withdrawlAmount;
				}
				
				// next target only
				if(getSurroundedBy(attackTarget, player, false, false) == 1)
				{
					return(attackTarget.getTroops(false) - 1);
				}
			}
			
			float sourceWithholdScore = tPathValue[attackSource.index] / tPathCost[attackSource.index];
			float targetWithholdScore = tPathValue[attackTarget.index] / tPathCost[attackTarget.index];
			
		  // If the target scores lower than the source, the ratio is under 1 and the difference is
		  // withdrawn. With 10 troops and a ratio of 0.6, round(10 * 0.4) = 4 troops move back.
		  float withholdRatio = targetWithholdScore / sourceWithholdScore;
		  
		  Log.v("drisk-a", "withhold sourceValue: " + sourceWithholdScore);
		  Log.v("drisk-a", "withhold targetValue: " + targetWithholdScore);
		  Log.v("drisk-a", "withhold ratio = " + withholdRatio);
		  
		  int attackTargetTroops = attackTarget.getTroops(false);
		  
		  withdrawlAmount = Math.round((float)(attackTargetTroops) * (1f - withholdRatio));
		  
		  // don't withhold useless amounts
		  if(withdrawlAmount < WITHHOLD_THRESHOLD)
		  {
		  	return 0;
		  }
		  
		 	Log.v("drisk-a", "withhold amount = " + withdrawlAmount + " of " + attackTargetTroops);
		 	
		 	// At least one troop always stays in the conquered territory.
		 	withdrawlAmount = withdrawlAmount >= attackTargetTroops ? attackTargetTroops - 1 : withdrawlAmount;
	 	}
		
		return withdrawlAmount;		
	}
	
	public static float getValue(int index)
	{
		return !ready ? 0 : tValue[index];
	}
	
	public static void initArrays(Map _map)
	{
    AIBase.initArrays(_map);
    
    int territoryCount = _map.getTerritories().length;
    
    tValue = new float[territoryCount];
    tCost = new float[territoryCount];
    tPathValue = new float[territoryCount];
    tPathCost = new float[territoryCount];
    tPathDistance = new int[territoryCount];
    
    tTarget = new Territory[territoryCount];
    
    tMapped = new boolean[territoryCount];
    
    // This must run after the arrays are allocated, because resetAllTerritories fills every one of
    // them.
    resetAllTerritories();
    
    ready = true;
	}
	
	public static boolean isReady()
	{
		return ready;
	}
	
	public static void notReady()
	{
		ready = false;
	}
	
	private void rebuildOurTerritories()
	{
		ourTerritories = map.getTerritories(player);
		rebuildVisibleTerritories();
	}
	
	private static void resetAllTerritories()
	{
		// These values make a territory that was never evaluated look poor: a negative value over
		// a large cost.
		Arrays.fill(tValue, -1000f);
    Arrays.fill(tCost, 1000f);
    Arrays.fill(tTarget, null);
    Arrays.fill(tPathValue, 1);
    Arrays.fill(tPathCost, 1);
    Arrays.fill(tPathDistance, -1000);
    Arrays.fill(tMapped, false);
	}
	
	private void resetPathTerritories()
	{
		Territory[] territories = map.getTerritories();
    for(Territory territory : territories)
    {
      // only territories we don't own
      if(territory.getOwner(false) != player)
      {
        tPathValue[territory.index] = 1;
        tPathCost[territory.index] = 1;
        tPathDistance[territory.index] = -1000;
        tMapped[territory.index] = false;
      }
	  }
	}
	
	private boolean shouldAttack(Territory territory, Territory target, float attackScore, float threshold)
	{
		// attack randomly sometimes regardless
		if(Math.random() < 0.05f) { return true; }
		
		int attackStyle = SettingsManager.aiStyle();
		if(attackStyle == 3)
		{
			attackStyle = player.aiStyle();
		}
		else if(attackStyle == 4)
		{
			// Style 4 picks a random threshold modifier on every call, so each candidate can face
			// a different bar.
			attackStyle = Game.getRandom().nextInt(THRESHOLD_MODIFIERS.length);
		}
		
		// The style indexes THRESHOLD_MODIFIERS, so it must be 0 to 2 at this point. With a
		// threshold of 47.7, style 0 needs a score above 85.86.
		if(attackScore > THRESHOLD_MODIFIERS[attackStyle] * threshold)
		{
			return true;
		}
		
		return false;
	}
	
	private void summateFortifyTargets(Territory territory, Territory[] fortifyTargets)
	{
		tPathValue[territory.index] = 0;
		tPathCost[territory.index] = 0;
		
		for(Territory fortifyTarget : fortifyTargets)
		{
			tPathValue[territory.index] += tValue[fortifyTarget.index];
			tPathCost[territory.index] += tCost[fortifyTarget.index];
		}
	}
	
	protected void addChainedValueCost()
	{
		for(Territory territory : ourTerritories)
		{
			// The fortify sums are scaled by 0.001, so the reachable territories only break
			// near-ties between a territory's own scores.
			tValue[territory.index] += (tPathValue[territory.index] * FORTIFY_CHAINED_MOD);
			tCost[territory.index] += (tPathCost[territory.index] * FORTIFY_CHAINED_MOD);
		}		
	}
	
	@Override
	protected void attack()
	{
		// loop for maximum efficiency going first-in
		Log.v("drisk-a", "attack()");
		while(application.isRunning())
		{
			rebuildOurTerritories();
	    
	    resetAllTerritories();
			
			evaluateValue(true);
			evaluateCost(true);
			
			evaluateAttackPaths();	 		
			
			Territory bestAttack = getBestAttack();
			
			Log.v("drisk-a", "bestAttack = " + bestAttack);
			
			if(bestAttack == null)
			{
				break;
			}
			else
			{
				Log.v("drisk-a", "bestTarget = " + tTarget[bestAttack.index]);
				if(!doAttack(bestAttack, tTarget[bestAttack.index]))
				{
					break;
				}
			}
		}
	}
	
	@Override
	protected void attackWithold(Territory attackSource, Territory attackTarget)
	{
		int withdrawlAmount = getTroopsOut(attackSource, attackTarget);
		if(withdrawlAmount > 0)
		{
			attackSource.addTroopsIn(withdrawlAmount);
			attackTarget.addTroopsIn(withdrawlAmount * -1);
			if(updateAndDelay())
			{
				gameLayout2.getGame().getMap().commitTroops(true);
			}
		}
	}
	
	@Override
	protected void fortify()
	{
    rebuildOurTerritories();
    
    resetAllTerritories();
		
		evaluateValue(false);
		evaluateCost(false);
		
		chainFortifyValueCost();
		addChainedValueCost();
		
		Territory fortifySource = null;
		Territory fortifyDestination = null;
		float fortifyRatio = 10000f;
		
		for(Territory territory : ourTerritories)
		{				
			// a single troop can't move
      if(territory.getTroops(false) == 1) { continue; }
      
      float fortifySourceValue = tValue[territory.index] / tCost[territory.index];
			
			Log.v("drisk-a", "fortifyCalc: " + tValue[territory.index] + " / " + tCost[territory.index]);
			Log.v("drisk-a", "fortifySource [" + String.format("%.1f", Float.valueOf(fortifySourceValue)) + "]" + territory);
			
      Territory[] fortifyTargets = gameLayout2.getGame().getFortifyTargets(territory, SettingsManager.supplyLines());
			for(Territory fortifyTarget : fortifyTargets)
			{
			  // ratio of the source's score to the target's score
			  float territoryPathCost = fortifySourceValue / (tValue[fortifyTarget.index] / tCost[fortifyTarget.index]);
			  if(territoryPathCost < fortifyRatio)
			  {
			  	fortifyRatio = territoryPathCost; // take the best difference between the 2
			    fortifySource = territory;
			    fortifyDestination = fortifyTarget;
				}
			}
	  }
			
		Log.v("drisk-a", "fortify from: " + fortifySource);
		Log.v("drisk-a", "fortify to: " + fortifyDestination);
		
		if(fortifySource != null)
		{
			Log.v("drisk-a", "fortify ratio: " + tValue[fortifySource.index] + " / " + tCost[fortifySource.index] + " = " + fortifyRatio);
			
			fortifyRatio *= FORTIFY_RATIO_MODIFIER;
			// A move happens only when the destination scores well above the source. A ratio of
			// 0.5 moves round(troops * 0.5).
			if(fortifyRatio > FORTIFY_RATIO_THRESHOLD) { return; }
		  int troops = fortifySource.getTroops(false);
		  int retreat = Math.round((float)(troops) * (1f - fortifyRatio));
		  retreat = (retreat >= troops) ? troops - 1 : retreat;
		  
		  // don't leave 1 behind if we're surrounded
		  if(getSurroundedBy(fortifySource, player, false, false) > 0)
		  {
		  	// A source with enemy neighbours keeps at least three troops where possible. If that
		  	// leaves nothing to move, the fortify is abandoned.
		  	if(troops - retreat < 3)
		  	{
		  		retreat -= 2;
		  	}
		  	
		  	if(retreat < 1) { return; }
		  }
		  
		  Log.v("drisk-a", "fortify troops: " + retreat);
		  
		  doFortify(fortifySource, fortifyDestination, retreat);
		}
	}
	
	@Override
	public Territory getBestPlacement()
	{
		rebuildOurTerritories();
    
    resetAllTerritories();
		
		evaluateValue(false);
		evaluateCost(false);
		
		evaluateAttackPaths();
		
		float bestTerritoryValue = -10000;
		Territory bestTerritory = null;
		
		for(int i = 0; i < ourTerritories.length; i++)
    {
			if(tTarget[ourTerritories[i].index] == null) { continue; }
			
			// path value/cost per troop of this territory
      float territoryPathCost = (tPathValue[ourTerritories[i].index] / tPathCost[ourTerritories[i].index]) / (float)ourTerritories[i].getTroops(false);
      if(territoryPathCost > bestTerritoryValue)
      {
        bestTerritoryValue = territoryPathCost;
        bestTerritory = ourTerritories[i];
      }
    }
		
		Log.v("drisk-a", "best Place [" + String.format("%.2f", Float.valueOf(bestTerritoryValue)) + "] = " + bestTerritory);
		
		return bestTerritory;
	}
	
	@Override
	protected void ownership()
	{
		
	}
	
	@Override
	protected void placement()
	{
		doPlacement(getBestPlacement());
	}
	
	@Override
	protected void reinforce()
	{
		// redeem cards
		if(player.canRedeem() && !player.hasConqueredTerritory())
		{
			gameLayout2.getGame().autoRedeemCards(player, true);
		}
		
		rebuildOurTerritories();
    
    resetAllTerritories();
		
		evaluateValue(false);
		evaluateCost(false);
		
		evaluateAttackPaths();
		
		gameLayout2.getMapDrawable().invalidateCenters();
		updateView();
		
		float highScore = -10000f;
		// ourTerritories[0] requires the player to own at least one territory when reinforcing.
		Territory highTerritory = ourTerritories[0];
		float[] targetScore = new float[ourTerritories.length];
		
		// find the score of each town relative to the others
		for(int i = 0; i < ourTerritories.length; i++)
		{
			if(tTarget[ourTerritories[i].index] == null)
			{
				targetScore[i] = 0;
				continue;
			}
			
			targetScore[i] = tPathValue[ourTerritories[i].index] / tPathCost[ourTerritories[i].index];
			if(targetScore[i] > highScore)
			{
				highScore = targetScore[i];
				highTerritory = ourTerritories[i];
			}
		}
		
		float totalScore = 0;
		for(int i = 0; i < ourTerritories.length; i++)
		{
			// skip anything worth less than half the highest score
			if(targetScore[i] < highScore / 2) { continue; }
			
			totalScore += targetScore[i];
		}
		
		new HashMap<Territory, Integer>();
		// The total budget is fixed before the loop, so each share is computed against the same
		// turnTotal while reinforceTotal counts down what is left to place.
		int turnTotal, reinforceTotal = turnTotal = gameLayout2.getGame().getAvailableTroops();
		int troops = 0;
		
		for(int i = 0; i < ourTerritories.length; i++)
		{
			if(targetScore[i] < highScore / 2) { continue; }
			
			// troops skipped on a previous territory carry over
			troops += Math.round((targetScore[i] / totalScore) * turnTotal);
			
			// Rounding can give zero for a small share, so every qualifying territory gets at
			// least one troop. With 5 troops and shares of 0.05, the rounded value is 0 and
			// becomes 1.
			if(troops == 0) { troops = 1; }
			
			Log.v("drisk-a", "reinforce [" + troops + "/" + reinforceTotal + "] " + ourTerritories[i]);
			
			// Rounding up several shares and forcing minimums of one can exceed the budget, so
			// each placement is capped at what remains.
			troops = (troops > reinforceTotal) ? reinforceTotal : troops;
			
			if(tTarget[ourTerritories[i].index] == null)
			{
				if(!doReinforce(ourTerritories[i], troops))
				{
	          return;
				}
			}
			else
			{
				// don't pile up troops far beyond the target's strength
				if(troops > tTarget[ourTerritories[i].index].getTroops(false) * 2)
				{
					continue;
				}
				
				// The troops go to the highest-scoring territory sharing this one's attack target,
				// which may not be ourTerritories[i] itself.
				if(!doReinforce(getBestReinforce(ourTerritories[i], targetScore), troops))
				{
          return;
				}
			}
			
			reinforceTotal -= troops;
			troops = 0;
			
			if(reinforceTotal == 0) { break; }
		}
		
		// last ditch in case we've got too many troops (from rounding typically)
		if(gameLayout2.getGame().getAvailableTroops() > 0)
		{  
			Log.v("drisk-a", "reinforce remainder [" + gameLayout2.getGame().getAvailableTroops() + "] " + highTerritory);
			
			if(!doReinforce(highTerritory, gameLayout2.getGame().getAvailableTroops()))
			{
        return;
			}
		}
		
		updateView();
	}
}
