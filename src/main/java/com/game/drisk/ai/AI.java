package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.Collections;

/**
 * AI that tries to use different aspects of the game to take advantage
 * of its opponents, using a weighted scale of values to make its decisions
 */
public class AI extends AIBase {

	// Weighted thresholds for deciding whether to enact a particular
	// declaration
	private final static float THRESHOLD_ATTACK_FIRST = 17;
	private final static float THRESHOLD_ATTACK = 26;
	private final static float THRESHOLD_FORTIFY = 4;

	// Threshold modifiers, indexed by AI style
	public final static float[] THRESHOLD_MODIFIERS = new float[] {
		1.400f,
		1.000f,
		0.800f
	};

	private final static int REINFORCE_TERRITORY_MAX = 2;

	// Weight difference at which all available troops are moved when
	// fortifying
	private final static float FORTIFY_BIG_WEIGHT_DISPARITY = 10.0f;

	// Only applied under skynet mode
	private final static float SKYNET_BONUS = 4;

	// Ownership weighting parameters
	private final static float WEIGHT_V_PER_TERRITORY_PLACEMENT = 3.0f;
	private final static float WEIGHT_CONTROL_CONTINENT_FACTOR = 1.2f;
	private final static float WEIGHT_CONTINENT_BORDERING_FACTOR = 0.6f;
	private final static float WEIGHT_SOLO = 18;

	private final static float WEIGHT_BLOCK_CONTINENT_OWNERSHIP = 6;

	// Random part of the ownership weight, so the selection order varies
	// from game to game
	private final static int WEIGHT_OWN_RANDOMIZE = 8;
	private final static int WEIGHT_CAPITAL_EMPTY = 22;
	private final static int WEIGHT_CAPITAL_FIRST_LINKS = 2;
	private final static int WEIGHT_CAPITAL_CONTINENT = 12;

	// Attack weighting parameters
	private final static float WEIGHT_SAME_CONTINENT = 8;
	private final static float WEIGHT_WEAK_PLAYER = 22;
	private final static float WEIGHT_ELIMINATE_PLAYER = 16;
	private final static int WEIGHT_BACKDOOR_SCALER = 3;
	private final static float WEIGHT_WEAK_PLAYER_MULTIPLIER = 1.6f;
	private final static float WEIGHT_CAPITAL = 12;
	private final static float THRESHOLD_WEAK_PLAYER = 0.3f;

	// Troop and territory weighting parameters
	private final static float WEIGHT_V_PER_TROOPS = 0.6f;
	private final static float WEIGHT_V_PER_ENEMY_R = 0.3f;
	private final static float WEIGHT_V_PER_ENEMY_A = 0.5f;
	private final static float WEIGHT_V_TROOP_RATIO = 6;
	private final static float WEIGHT_V_PER_TERRITORY = 1.1f;
	private final static float WEIGHT_BREAK_CONTINENT = 4;

	/**
	 * Creates an AI for the given player
	 * @param _gameActivity The game activity
	 * @param _player The player controlled by this AI
	 */
	public AI(GameActivity _gameActivity, Player _player) {
		super(_gameActivity, _player);
	}

	private WeightedLink[] buildAttackWeights() {
		// Build an array of all links from owned territories to adjacent
		// non-owned territories
		Link[] links = this.getTargetLinks(player, map, true);

		// Determine the weights of the attacks
		WeightedLink[] weightLinks
				= new WeightedLink[links.length];
		for (int i = 0; i < weightLinks.length; i++) {
			weightLinks[i] = new WeightedLink(links[i],
					getAttackWeight(links[i]));
		}

		return weightLinks;
	}

	/**
	 * Calculates the reinforcement weight of all of the AI's territories,
	 * sorted
	 * @return A weighted array of the AI's territories
	 */
	private WeightedTerritory[] buildReinforceWeights() {
		// Prepare an array of weighted territories
		Territory[] terrs = map.getTerritories(player);

		// Assign reinforcement-weights to all player territories
		WeightedTerritory[] weighted = new WeightedTerritory[terrs.length];
		for (int i = 0; i < terrs.length; i++) {
			weighted[i] = new WeightedTerritory(terrs[i],
					getReinforceWeight(terrs[i]));
		}

		// Sort and return the weighted territories
		Arrays.sort(weighted);
		return weighted;
	}

	/**
	 * Scales the available troops by a factor, capped at the available troops
	 * @param _availTroops Troops that may be moved
	 * @param _moveWeightFactor Fraction of the troops to move
	 * @return The number of troops to move
	 */
	private int fortifyTroopsOut(int _availTroops, float _moveWeightFactor) {
		// Rounds to the nearest troop, so 5 available troops at factor 0.5 gives round(2.5) = 3;
		// factors above 1 are capped at all available troops, and a negative factor gives a
		// negative count.
		int troops = Math.round(_availTroops * _moveWeightFactor);
		return ((troops > _availTroops)? _availTroops : troops);
	}

	/*
	 * A link is scored by the merit of the FROM territory and the viability of
	 * the TO territory being captured.
	 */
	private float getAttackWeight(Link _link) {
		// Determine the from and to
		Territory from = _link.getOwn(player);
		Territory to = _link.getOther(from);

		float weight = 0;

		// Skynet mode: favor attacking human players
		if (SettingsManager.skynetMode() && !to.getOwner(false).isAI()) {
			weight += SKYNET_BONUS;
		}

		// Continent control attack
		weight += (this.continentControlAttack(from));

		// Break a continent held entirely by the target's owner
		if (to.getContinent()
				.totalControl(to.getOwner(false), false)) {
			weight += (to.getContinent().getBonus()
					* WEIGHT_BREAK_CONTINENT);
		}

		// Eliminate a player with a single territory left
		if (map.getTerritoryCount(to.getOwner(false)) == 1) {
			weight += WEIGHT_ELIMINATE_PLAYER;
		}

		// Weak player attack
		if (this.map.getPlayerRating(to.getOwner(false)) < THRESHOLD_WEAK_PLAYER) {
			weight += WEIGHT_WEAK_PLAYER;
		}

		// Attack within the same continent
		if (to.getContinent() == from.getContinent()) {
			weight += WEIGHT_SAME_CONTINENT;
		}

		// Consider relation between forces
		weight += (from.getTroopsApplied() * WEIGHT_V_PER_TROOPS);
		weight -= (to.getTroopsApplied() * WEIGHT_V_PER_ENEMY_A);

		// The ratio terms are each capped at 2, so together they add at most 12 and subtract at
		// most 12; at 6 against 3 troops they add 12 and subtract 3, net +9.
		weight += (WEIGHT_V_TROOP_RATIO * Math.min(2,
					(float) from.getTroopsApplied() / to.getTroopsApplied()));
		weight -= (WEIGHT_V_TROOP_RATIO * Math.min(2,
					(float) to.getTroopsApplied() / from.getTroopsApplied()));

		// Aggressive backdoor attack
		weight += (getSurroundedBy(to, this.player, true, false) * WEIGHT_V_PER_TERRITORY);

		// Capital attack (capitals game mode)
		if (SettingsManager.gameMode() == 1
				&& to.isCapital(false)) {
			weight += WEIGHT_CAPITAL;
		}

		return weight;
	}

	private float getOwnershipWeight(Territory _terr) {
		// Randomize weight
		// This reduces continent favoritism and adds variance in play.
		float weight = Game.getRandom().nextInt(WEIGHT_OWN_RANDOMIZE);
		weight += WEIGHT_OWN_RANDOMIZE;

		// Add for territories already controlled on this continent
		int continentControlled = _terr.getContinent().controlCount(
				player);
		weight += WEIGHT_V_PER_TERRITORY_PLACEMENT * continentControlled;

		// Bonus for a continent nobody has claimed yet
		int openContinentWeight = _terr.getContinent().controlCount(
				this.map.getNoPlayer());
		// Only when every territory of the continent is still unowned.
		if (openContinentWeight == _terr.getContinent()
				.getTerritoryCount()) {
			weight += WEIGHT_CONTROL_CONTINENT_FACTOR
					* _terr.getContinent().getBonus();
		}

		// Bordering/non-bordering point consideration
		weight -= WEIGHT_CONTINENT_BORDERING_FACTOR
				* map.getContinentBorderCount(_terr.getContinent());

		// Solo placement in cluster
		int linkCount = map.getLinksFrom(_terr).length;
		int ownedLinkage = getSurroundedBy(_terr, player, true, false);
		int noPlayerLinkage = getSurroundedBy(_terr, player, false, false);
		// Opposite to the reinforce weights, joining a cluster of owned territories is favored
		// here.
		if (ownedLinkage == linkCount) {
			weight += WEIGHT_SOLO;
		}
		if (noPlayerLinkage == linkCount) {
			weight -= WEIGHT_SOLO;
		}

		// Capital ownership (capitals game mode)
		if (SettingsManager.gameMode() == 1) {
			// First pick
			if (map.getTerritoryCount(player) == 0) {
				// On the first pick in capitals mode, territories with fewer links and continents
				// without a capital are favored.
				weight -= (WEIGHT_CAPITAL_FIRST_LINKS * linkCount);
				weight += (_terr.getContinent().containsCapital(null)
						? 0 : WEIGHT_CAPITAL_EMPTY);
			}

			// Own continent
			if (_terr.getContinent().containsCapital(player)) {
				weight += WEIGHT_CAPITAL_CONTINENT;
			}

			// Capital consideration - not covered by continent
			if (_terr.isCapital(false)) {
				weight += WEIGHT_CAPITAL_CONTINENT;
			}
		}

		// Excessive backdoor point
		weight += (ownedLinkage * WEIGHT_V_PER_TERRITORY);
		weight -= (noPlayerLinkage * WEIGHT_V_PER_TERRITORY);

		// Block the last free territory of a continent the AI has no part of
		if (_terr.getContinent().controlCount(player) == 0) {
			// The continent has only one free territory and none owned by this player, so taking
			// it blocks the continent bonus.
			if (_terr.getContinent().controlCount(map.getNoPlayer()) == 1) {
				weight += (_terr.getContinent().getBonus()
						* WEIGHT_BLOCK_CONTINENT_OWNERSHIP);
			}
		}

		return weight;
	}

	private float getReinforceWeight(Territory _terr) {
		float weight = 0;

		int linkCount = map.getLinksFrom(_terr).length;
		int ownedLinkage = getSurroundedBy(_terr, player, true, false);
		int noPlayerLinkage = getSurroundedBy(_terr, player, false, false);
		int enemyLinkage = getSurroundedBy(_terr, player, false, true);
		// Share of troops against adjacent enemies; 3 troops next to 1 enemy gives 0.75.
		float troopRatio = (float) _terr.getTroopsApplied()
				/ (_terr.getTroopsApplied() + enemyLinkage);

		// If this spot is in a controlled continent, change weight
		if (_terr.getContinent().totalControl(player, false)) {
			weight += WEIGHT_CONTROL_CONTINENT_FACTOR
					* _terr.getContinent().getBonus();

			// Weakly defended borders of a held continent
			weight += (1.0f - troopRatio) * enemyLinkage
					* WEIGHT_V_PER_ENEMY_R;
		} else {
			weight += WEIGHT_V_PER_TERRITORY
					* _terr.getContinent().controlCount(player);
		}

		// Favor territories that can attack to complete a continent
		if (this.canAttackForContinent(_terr)) {
			weight += WEIGHT_CONTROL_CONTINENT_FACTOR
					* _terr.getContinent().getBonus();
		}

		// Fewer troops already present weigh in favor
		weight -= WEIGHT_V_PER_TROOPS * _terr.getTroopsApplied();

		// Territories surrounded entirely by own territories, or with no own neighbors, are both
		// penalized.
		if (ownedLinkage == linkCount) {
			weight -= WEIGHT_SOLO;
		}
		if (noPlayerLinkage == linkCount) {
			weight -= WEIGHT_SOLO;
		}

		weight += ((ownedLinkage) * WEIGHT_V_PER_TERRITORY);
		if (_terr.getContinent().totalControl(player, false)) {
			// Inside a fully held continent, links to non-owned territories count three times
			// over.
			weight += WEIGHT_BACKDOOR_SCALER
					* ((noPlayerLinkage) * WEIGHT_V_PER_TERRITORY);
		}
		// Consider neighboring enemies
		weight += (enemyLinkage * WEIGHT_V_PER_ENEMY_R);

		return weight;
	}


	/**
	 * Decides whether the weight is high enough to act on.
	 *
	 * @param _weight    The weight of the attack
	 * @param _threshold The base threshold the weight has to reach
	 * @return Whether the weight reaches the threshold scaled by the AI
	 *         style, or true by a small random chance
	 */
	private boolean shouldAttack(float _weight, float _threshold) {
		// One attack in twenty goes ahead whatever its weight, so a low-scoring attack can still
		// happen.
		if (Math.random() < 0.05f) {
			return true;
		}

		// Set the AI style: 3 uses the player's own style, 4 a random one
		int aiStyle = SettingsManager.aiStyle();
		if (aiStyle == 3) {
			aiStyle = player.aiStyle();
		} else if (aiStyle == 4) {
			// A fresh random style is drawn on every call, so the threshold can change from one
			// attack decision to the next.
			aiStyle = Game.getRandom().nextInt(THRESHOLD_MODIFIERS.length);
		}

		// Compare the weight against the modified threshold
		return (_weight >= _threshold * THRESHOLD_MODIFIERS[aiStyle]);
	}

	/**
	 * Handles the attack stage
	 */
	@Override
	protected void attack() {
		// Each loop indicates an attack
		while (application.isRunning()) {
			// Get the best attack
			WeightedLink attack = getBestAttack();

			// Determine whether to attack
			if (attack == null) {
				break;
			}
			// Until a territory has been conquered this turn the lower threshold of 17 applies,
			// making the first capture easier than later ones (26).
			float attackThreshold = (this.player.hasConqueredTerritory())
					? THRESHOLD_ATTACK : THRESHOLD_ATTACK_FIRST;
			if (shouldAttack(attack.weight, attackThreshold)) {
				// Unpack the link
				Territory from = attack.link.getOwn(player);
				Territory to = attack.link.getOther(from);

				// Tie up loose ends
				Player toPlayer = to.getOwner(false);
				// Pending troops are committed and selections cleared first, so the attack handler
				// starts from a clean state.
				gameLayout2.getGame().getMap().commitTroops(true);
				gameLayout2.clearAll();

				// Set FROM territory
				gameLayout2.attackHandler(from, false);

				// Determine & delay
				if (!updateAndDelay()) {
					return;
				}

				// Set TO territory
				gameLayout2.attackHandler(to, false);

				if (!SettingsManager.quickAttack()) {
					// Determine & delay
					if (!updateAndDelay()) {
						return;
					}

					// Set TO territory again
					Log.v("drisk-a", "attack: " + from + " -> " + to);
					gameLayout2.attackHandler(to, false);
				}

				// Determine
				if (!updateAndDelay()) {
					return;
				}

				// Wait for running animations to finish
				if (gameLayout2.getEffectsLayer().isAnimating()) {
					// Polls every 50 ms until the effects finish; a failed delay ends the whole
					// attack stage.
					while (gameLayout2.getEffectsLayer().isAnimating()) {
						if (!delay(50L)) {
							return;
						}
					}

					if (!updateAndDelay()) {
						return;
					}
				}

				// Stop if the game is over
				if (gameLayout2.getGame().isGameOver()) {
					break;
				}

				// Clear the notification if the player is out or if it
				// conquered a continent
				if (this.map.getTerritoryCount(toPlayer) == 0
						|| to.getContinent().totalControl(this.player, false)) {
					gameLayout2.getNotificationBar().clearNotification();
				}

				// Stop once the game has moved on to stage 2
				if (gameLayout2.getGame().getStage() == 2) {
					break;
				}

				// Runs only after the checks above, so troops are never moved once the game ends
				// or the stage changes.
				attackWithold(from, to);
			} else {
				break;
			}
		}
	}

	/**
	 * Handles troop disposition after a successful attack
	 * @param _from The attacking territory
	 * @param _to The conquered territory
	 */
	@Override
	protected void attackWithold(Territory _from, Territory _to) {
		// Only when the territory was conquered and has troops to spare
		if (!_from.ownedBy(_to.getOwner(false), false)
				|| _to.getTroops(false) == 1) {
			return;
		}

		int moveTroops = 0;

		// Don't overthink a single-access territory
		if (gameLayout2.numActiveLinks() == 1) {
			// With only one active link, everything but one troop stays in the conquered
			// territory.
			moveTroops = _to.getTroops(false) - 1;
		}
		// More targeted troop allocation to affected areas
		else {
			// Weigh the conquered territory as if it held a single troop
			int _toTroops = _to.getTroops(false);
			// The conquered territory is weighed as if it held a single troop, and its real count
			// is put back right after, before the count is used below.
			_to.setTroops(1, 2);
			float moveWeight = calculateFortifyTroops(
					new WeightedTerritory(_to, getReinforceWeight(_to)),
					new WeightedTerritory(_from, getReinforceWeight(_from)),
					true);
			// The real troop count has to be restored here, before anything else reads the
			// territory.
			_to.setTroops(_toTroops, 1);

			// Determine moved troops
			moveTroops = fortifyTroopsOut(_toTroops - 1, moveWeight);
		}

		// If there are some troops to move, do so
		if (moveTroops > 0) {
			// Troops flow back from the conquered territory to the attacking one, so the factor
			// decides how many stay forward.
			_from.addTroopsIn(moveTroops);
			_to.addTroopsIn(moveTroops * -1);

			if (!updateAndDelay()) {
				return;
			}
		}
	}

	/**
	 * Calculates how many troops to move between two weighted territories
	 * @param _fortifyFrom The territory troops are taken from
	 * @param _fortifyTo The territory troops are moved to
	 * @param _raw Whether to return the raw move factor instead of a troop count
	 * @return The move factor if raw, otherwise the number of troops to move
	 */
	protected float calculateFortifyTroops(WeightedTerritory _fortifyFrom,
										   WeightedTerritory _fortifyTo,
										   boolean _raw) {
		// Minus 1: one troop has to stay behind
		int availTroops = _fortifyFrom.territory.getTroopsApplied() - 1;

		// A lower weight difference moves fewer troops
		float moveWeightFactor = (_fortifyTo.weight - _fortifyFrom.weight)
				/ FORTIFY_BIG_WEIGHT_DISPARITY;

		return !_raw ? fortifyTroopsOut(availTroops, moveWeightFactor)
				: moveWeightFactor;
	}

	/**
	 * Releases all resources and prepares for garbage collection
	 */
	@Override
	public void cleanUp() {
		application = null;
		gameLayout2 = null;
		map = null;
		player = null;
	}

	/**
	 * Handles the fortify stage
	 */
	@Override
	protected void fortify() {
		// Get all of this player's territories
		Territory[] terrs = map.getTerritories(player);

		// If the player has no territories, escape
		if (terrs.length == 0) {
			return;
		}

		// Order the territories in the weighted array
		int terrIndex = 0;
		WeightedTerritory[] weighted = new WeightedTerritory[terrs.length];
		for (Territory terr : terrs) {
			weighted[terrIndex++] = new WeightedTerritory(terr,
					getReinforceWeight(terr));
		}
		Arrays.sort(weighted);
		Log.v("drisk-a", "fortify best weight = " + weighted[0]);

		// Tries pairs from the top-weighted target down, taking troops from the lowest-weighted
		// source first, and fortifies only the first good pairing.
		for (int i = 0; i < weighted.length; i++) {
			for (int j = weighted.length - 1; j >= 0; j--) {
				// Fortify along the first good pairing found
				if (goodFortify(weighted[j].territory,
						weighted[i].territory)) {
					doFortify(weighted[j].territory, weighted[i].territory,
							(int) calculateFortifyTroops(weighted[j],
									weighted[i], false));
					return;
				}
			}
		}
	}

	/**
	 * Finds the first attack in weighted order
	 * @return The best weighted link, or null if there is nothing to attack
	 */
	public WeightedLink getBestAttack() {
		// The attack that we will pick
		WeightedLink attack = null;

		// Assign weighted links
		WeightedLink[] weightLinks = buildAttackWeights();

		// An empty link list means there is nothing to attack, and the attack loop stops.
		if (weightLinks.length == 0) {
			return null;
		}

		// Order the attacks by weight
		Arrays.sort(weightLinks);

		// Get the attack listed first
		if (weightLinks.length > 0) {
			attack = weightLinks[0];
		}

		return attack;
	}

	public Territory getBestOwnership() {
		Territory bestOwnership = null;

		// Shuffling before the sort lets equal weights come out in a varying order.
		Territory[] neutrallies = map.getTerritories(6, 0);

		if (neutrallies.length == 0) {
			return null;
		}

		// Shuffle the array to avoid favoring one continent
		Collections.shuffle(Arrays.asList(neutrallies),
				Game.getRandom());

		// Assign ownership-weights to the territories
		WeightedTerritory[] weighted
				= new WeightedTerritory[neutrallies.length];
		for (int i = 0; i < neutrallies.length; i++) {
			weighted[i] = new WeightedTerritory(
					neutrallies[i], getOwnershipWeight(neutrallies[i]));
		}

		Arrays.sort(weighted);
		// The first entry after sorting is taken as the best, as for attacks and placements.
		bestOwnership = weighted[0].territory;

		return bestOwnership;
	}

	/**
	 * Determines a good territory to place troops in
	 * @return The first territory in reinforcement-weight order
	 */
	@Override
	public Territory getBestPlacement() {
		// Assign reinforcement-weights to all player territories
		WeightedTerritory[] weighted = buildReinforceWeights();

		// Assumes the player owns at least one territory; an empty array would fail here.
		return weighted[0].territory;
	}

	/**
	 * Handles the ownership selection stage
	 */
	@Override
	protected void ownership() {
		// Determine a good ownership
		Territory bestOwnership = getBestOwnership();

		// There are no more territories left unowned
		if (bestOwnership == null) {
			placement();
		} else {
			// Determine and select the ownership
			if (delay()) {
				gameLayout2.ownershipHandler(bestOwnership, false);

				if (!SettingsManager.quickSetup()) {
					// Determine and select the ownership
					if (!updateAndDelay()) {
						return;
					}
					gameLayout2.ownershipHandler(bestOwnership, false);
				}

				// Update the view
				updateView();
			}
		}
	}

	/**
	 * Handles the placement stage
	 */
	@Override
	protected void placement() {
		Territory bestPlacement = getBestPlacement();

		// Place troops in the territory
		Log.v("drisk-a", "placement best = " + bestPlacement);
		doPlacement(bestPlacement);
	}

	/**
	 * Handles the reinforcement stage
	 */
	@Override
	protected void reinforce() {
		// Redeem cards when possible
		if (player.canRedeem()) {
			gameLayout2.getGame().autoRedeemCards(
					player, true);
		}

		// Assign reinforcement-weights to all player territories
		WeightedTerritory[] weighted = buildReinforceWeights();

		// Consider how many territories to reinforce
		int redeemTerritories = weighted.length;
		// At most two territories are reinforced; with one territory only that one gets troops.
		if (weighted.length >= 2) {
			redeemTerritories = REINFORCE_TERRITORY_MAX;
		}

		// Only reinforce the second territory if it is worth at least
		// a third of the top choice
		if (redeemTerritories > 1) {
			float topTerritoryWeight = weighted[0].weight;
			// For example, a top weight of 30 needs at least 10 on the second choice for it to get
			// troops.
			if (weighted[1].weight < topTerritoryWeight / 3) {
				redeemTerritories = 1;
			}
		}

		// Copy over a limited amount of territories into a new array
		// and determine the total weight
		WeightedTerritory[] limitedTerritories
				= new WeightedTerritory[redeemTerritories];
		float totalWeight = 0.0f;
		for (int i = 0; i < redeemTerritories; i++) {
			limitedTerritories[i] = weighted[i];
			totalWeight += weighted[i].weight;
		}

		// Distribute the available troops
		int troopsLeft = gameLayout2.getGame().getAvailableTroops();
		int troopsDistributed = 0;
		for (int i = 0; i < redeemTerritories; i++) {
			// The amount of this territory's contribution to the total
			// is also the percent of troops to place
			int contribution = Math.round(troopsLeft
				* Math.abs(limitedTerritories[i].weight / totalWeight));

			Log.v("drisk-a", "reinforce[" + i + "] (+" + contribution + ") -> "
					+ limitedTerritories[i].territory);

			// Caps the last share so the total never passes the available troops.
			if (troopsDistributed + contribution > troopsLeft) {
				contribution = troopsLeft - troopsDistributed;
			}

			// Set this territory as the placement territory and delay
			gameLayout2.setCurrentTerritory(limitedTerritories[i].territory);

			if (!updateAndDelay()) {
				return;
			}

			// Distribute the troops
			limitedTerritories[i].territory.addTroopsIn(contribution);
			gameLayout2.getGame().addAvailableTroops(-contribution);
			gameLayout2.getGameActivity().getStatsTracker().onReinforce(
					limitedTerritories[i].territory, contribution);
			troopsDistributed += contribution;

			if (!updateAndDelay()) {
				// Troops added in this pass are cleared when the delay fails partway through.
				map.clearTroopsIn();
				return;
			}

			// Return when all reinforcements have been distributed
			if (troopsDistributed == troopsLeft) {
				break;
			}
		}

		// Reset the current territory selection
		gameLayout2.setCurrentTerritory(null);
	}
}
