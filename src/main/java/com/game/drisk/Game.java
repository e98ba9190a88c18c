/*
 * Runs one game session: init builds or restores the board, the deployment flags pick how
 * ownership and troops are dealt, and then nextStage and nextPlayer move each player through
 * reinforce, attack and fortify. AI seats are handed to the activity, and human seats get a start
 * runnable posted. Combat reads dice from a static 256-entry buffer refilled from a static Random,
 * which multiplayer seeds from the game ID or the state's update value. The Random, the dice
 * buffer and the Replay are static, so a new Game replaces them for every caller. init must follow
 * the constructor, because map stays null until then.
 */
package com.game.drisk;

import android.os.Bundle;
import android.util.Log;

import com.game.drisk.ai.AI;
import com.game.drisk.ai.AI4;
import com.game.drisk.ai.AIBase;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class Game {
	public final static boolean
		SKIP_LICENSE = false,
		MAPRENDER = false,
		DEV_SERVER = false,
		DEV_PORTS = false;
	
	public final static int
		STAGE_OWNERSHIP = 0,
		STAGE_PLACING = 1,
		STAGE_REINFORCE = 2,
		STAGE_ATTACK = 3,
		STAGE_FORTIFY = 4,
		STAGE_DONE = 32,
		MINIMUM_REINFORCE = 3,
		MILITIA_STRENGTH = 3,
		DISTRIBUTE = 0,
		DISTRIBUTE_GOOGLE = 0,
		DISTRIBUTE_AMAZON = 1,
		DISTRIBUTE_LORRIVIA = 2,
		DISTRIBUTE_SPRINT = 3;
	
	public static int
		DI_NONE = -1;
	
	/**
	 * Shared by Card.randomType and the dice refill; each constructor replaces it, seeded in
	 * multiplayer and unseeded otherwise.
	 */
	private static Random RANDOM;

	private Bundle save;
	private GameActivity gameActivity;

	private Map map;
	/**
	 * availableTroops is what the current player may still place; cardSet counts redeemed sets,
	 * feeds cardTroops, and is reset by card style 1.
	 */
	private int
		stage,
		availableTroops,
		turn,
		turnCount,
		cardSet;
	private boolean
		gameOver,
		multiplayer;

	private static Replay replay;

	private int[]
		attackRoll = null,
		defendRoll = null;
	
	private static final int DICE_BUFFER = 256;
	/**
	 * The index starts at the last slot, so the first checkRolls finds it past the refill
	 * threshold and fills the buffer.
	 */
	private static int[] DICE_ROLLS = new int[DICE_BUFFER];
	private static int DICE_INDEX = DICE_ROLLS.length - 1;
	private static int DICE_ROLL_MAX = 0;

	public Game(Bundle save, GameActivity gameActivity, boolean multiplayer) {
		this.save = save;
		this.gameActivity = gameActivity;
		replay = new Replay();

		if (multiplayer) {
			int seed = this.gameActivity.getGameState() == null
				? this.gameActivity.getMultiGameID()
				: this.gameActivity.getGameState().getUpdated();
			RANDOM = new Random(seed);
			// Makes the next roll refill from the newly seeded Random instead of reusing rolls
			// left from the previous stream.
			DICE_INDEX = DICE_ROLLS.length - 1;
		}
		else
			RANDOM = new Random();

		this.multiplayer = multiplayer;
	}
	
	/**
	 * Entered with turn already advanced. While the current seat has nothing to place, it keeps
	 * stepping seats and reloading their placement troops; coming back to the starting seat means
	 * nobody has troops left, so nextStage ends placement and the turn is not counted.
	 */
	private void advancePlacementTurn() {
		int lastTurn = turn;
		
		while(getAvailableTroops() <= 0){
			turn = getMap().getNextPlayer(turn);
			setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
			if(lastTurn == turn){
				nextStage();
				return;
			}
		}
		turnCount++;
		replay.addTurn(this);
	}
	
	/**
	 * Flag 1 empties the board and leaves players to claim territories in the ownership stage;
	 * otherwise flag 2 has an AI assign owners, flag 4 assigns them at random, and placement
	 * follows at once.
	 */
	private void boardSetupOwn(Map map, int deploy) {
		Log.v("drisk", "boardSetupOwn " + deploy);
		if(SettingsManager.masked(deploy, 1)) {
			 map.initEmptyTerritories();
			 setStage(Game.STAGE_OWNERSHIP);
		}
		else {
			if(SettingsManager.masked(deploy, 2)) {
				map.initTerritoriesAutoOwn(gameActivity.getStatsTracker(), turn, new AI(gameActivity, null));
			}
			else if(SettingsManager.masked(deploy, 4))
				map.initTerritoriesRandomOwn(gameActivity.getStatsTracker(), turn);
			
			boardSetupPlace(map, new AI4(gameActivity, null), deploy);
		}
	}
	
	/**
	 * Flag 8 stops after loading placement troops, so players place by hand; flags 16, 32 and 64
	 * place every troop by AI, at random or evenly, and then jump to reinforce with a fresh
	 * reinforcement for the current player.
	 */
	private void boardSetupPlace(Map map, AIBase ai, int deploy) {
		setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
		setStage(Game.STAGE_PLACING);
		
		if(SettingsManager.masked(deploy, 8))
			return;
		
		if (SettingsManager.masked(deploy, 16))
			this.map.initTroopsAuto(
				gameActivity.getStatsTracker(), turn, ai);
		else if (SettingsManager.masked(deploy, 32))
			this.map.initTroopsRandom(gameActivity.getStatsTracker());
		else if (SettingsManager.masked(deploy, 64))
			this.map.initTroopsEven(gameActivity.getStatsTracker());
		
		setStage(Game.STAGE_REINFORCE);
		setAvailableTroops(0);
		reinforce();
	}

	private int cardValuesClassic() {
		// 4, 6, 8, 10, 12, then +5 for every further set
		if (cardSet < 5)
			return (4 + (cardSet * 2));
		// cardSet 5 gives 10 + 1 * 5 = 15; cardSet 6 gives 20.
		return (10 + ((cardSet-4) * 5));
	}

	private boolean checkCapitalVictory() {
		return map.getCapitalCount(getCurrentPlayer()) == map.getPlayerCount();
	}

	private boolean checkDominationVictory() {
		return map.hasTotalControl(getCurrentPlayer());
	}
	
	/**
	 * Runs before every single read, so the index is reset to 0 on reaching 241 and reads stay in
	 * bounds. A change of die size discards all unread rolls.
	 */
	private static void checkRolls() {
		if (DICE_ROLL_MAX != getDiceRollMax() || DICE_INDEX > DICE_ROLLS.length - 16) {
			DICE_ROLL_MAX = getDiceRollMax();
			
			for (int i = 0; i < DICE_ROLLS.length; ++i)
				DICE_ROLLS[i] = RANDOM.nextInt(DICE_ROLL_MAX) + 1;
			DICE_INDEX = 0;
		}
	}

	public static void drawCard(Player player) {
		Log.v("drisk", "drawCard " + player);
		player.addCard(new Card(Card.randomType()));
	}

	/**
	 * Negates the positive count of each withdrawn user seat, changing the array in place; zero
	 * and negative counts stay as they are.
	 */
	private int[] flipMultiIfWithdrawn(int[] pcounts, byte[] scores) {
		for (int i = 0; i < pcounts.length; ++i)
			if (MultiUtil.isUser(pcounts[i]) && gameActivity.playerWithdrawn(i) && pcounts[i] > 0)
				pcounts[i] *= -1;
			
		return pcounts;
	}

	private static int getDiceRollMax() {
		return SettingsManager.combatResolution() == 1 ? 9 : 6;
	}
	
	// Recursive collection of connected owned territories, used if the Supply Route option is selected
	private void getFortifyTargets_R(Territory t, ArrayList<Territory> list, int playerID) {
		// Depth-first walk that includes the starting territory. Both ends of each link are tried
		// because either may be t; the end equal to t returns at once since it is already listed.
		// The recursion depth grows with the size of the owned region.
		if (list.contains(t) || t.getOwner(false).getId() != playerID)
			return;

		list.add(t);
		Link[] links = getMap().getLinksFrom(t);
		for (int i = 0; i < links.length; ++i) {
			getFortifyTargets_R(links[i].getT1(), list, playerID);
			getFortifyTargets_R(links[i].getT2(), list, playerID);
		}
	}
	
	// This is used without the Supply Route option
	private Territory[] getNeighborFortify(Territory selected) {
		// Only direct neighbours with the same owner object qualify; unlike the supply route
		// result, the selected territory itself is left out.
		ArrayList<Territory> list = new ArrayList<>();
		
		Link[] links = getMap().getLinksFrom(selected);
		for (Link link : links) {
			Territory target = link.getOther(selected);
			if (target.getOwner(false) == selected.getOwner(false))
				list.add(target);
		}
		return list.toArray(new Territory[list.size()]);
	}
	
	/**
	 * Returns the first human seat from turn onward, wrapping around, but checks at most
	 * players.length - 1 seats; otherwise it falls back to the turn field.
	 */
	private int getNextHumanTurn(int turn) {
		Player[] players = getMap().getPlayers();
		
		for (int i = 1; i < players.length; ++i) {
			if (!players[turn].isAI())
				return turn;
			turn = (turn + 1) % players.length;
		}
		
		return this.turn;
	}

	public static Random getRandom() {
		return RANDOM;
	}
	
	public static Replay getReplay() {
		return replay;
	}

	// This is used with the Supply Route option
	private Territory[] getSupplyFortify(Territory selected) {
		ArrayList<Territory> list = new ArrayList<>();
		
		getFortifyTargets_R(selected, list, selected.getOwner(false).getId());
		return list.toArray(new Territory[list.size()]);
	}

	/**
	 * Does nothing without multiplayer state; otherwise it rebuilds every hand and gives this
	 * player the one at its map index.
	 */
	private void restoreCards(Player player, GameState data) {
		if (data == null)
			return;
		String[] cards = MultiUtil.buildMapCards(data.getPlayers(), data.getCards());
		Log.v("drisk-m", "restore cards: " + Arrays.toString(cards));
		player.restoreCards(cards[getMap().getPlayerIndex(player.getId())]);
	}

	private void setNextOwnershipTurn() {
		turn = (turn + 1) % getMap().getPlayerCount();
		turnCount++;
		if (shouldRecordTurn(getCurrentPlayer()))
			replay.addTurn(this);
	}

	private void setStage(int stage) {
		this.stage = stage;
		if (this.stage == STAGE_REINFORCE)
			gameActivity.playTurnSound(SoundManager.FX_STAGE_REINFORCE);
		else if (this.stage == STAGE_ATTACK)
			gameActivity.playTurnSound(SoundManager.FX_STAGE_ATTACK);
		else if (this.stage == STAGE_FORTIFY)
			gameActivity.playTurnSound(SoundManager.FX_STAGE_FORTIFY);
	}
	
	private boolean shouldRecordTurn(Player p) {
		// Offline turns are always recorded; in multiplayer a withdrawn human's turn is dropped
		// unless Replay.recordWithdrawn is set.
		return !multiplayer || Replay.recordWithdrawn() || p.isAI() || !gameActivity.playerWithdrawn(p);
	}
	
	private void userTurnFinished() {
		gameActivity.userTurnFinished();
	}
	
	private void userTurnStarted() {
		gameActivity.getHandler().post(gameActivity.getUserTurnStartedRunnable());
	}

	public void addAvailableTroops(int val) {
		Log.v("drisk", "add troops: " + val);
		availableTroops += val;
	}
	
	/**
	 * results[0] receives the attackers left, not counting the troop that must stay home, and
	 * results[1] the defenders left; without quick-all only one round is fought. Example, 5 troops
	 * against 2: attT is 4, so 3 dice meet 2. Sorted rolls 2,4,6 against 5,5 compare 6 with 5, so
	 * the defender loses one, and then 4 with 5, so the attacker loses one, because ties go to the
	 * defender. Result: 3 and 1.
	 */
	public void attackTerritory(Territory attackerT, Territory defenderT, int[] results) {
		int
			attT = attackerT.getTroops(false) - 1,
			defT = defenderT.getTroops(false);
		
		while (attT > 0 && defT > 0) {
			if (SettingsManager.combatResolution() != 2) { // dice combat
				int
					attDice = attT > 3 ? 3 : attT,
					defDice = defT > 2 ? 2 : defT;
				
				int i;
				attackRoll = new int[attDice];
				defendRoll = new int[defDice];
				
				for (i = 0; i < attDice; ++i) {
					checkRolls();
					attackRoll[i] = DICE_ROLLS[DICE_INDEX];
					DICE_INDEX++;
				}

				for (i = 0; i < defDice; ++i) {
					checkRolls();
					defendRoll[i] = DICE_ROLLS[DICE_INDEX];
					DICE_INDEX++;
				}

				Arrays.sort(attackRoll);
				Arrays.sort(defendRoll);

				while (attDice > 0 && defDice > 0) {
					if (attackRoll[attDice-1] > defendRoll[defDice-1])
						--defT;
					else
						--attT;
					--attDice;
					--defDice;
				}
				
				if (!SettingsManager.quickAll())
					break;
			
			}
			else {	// both sides lose one troop per round
				// Another round at one against one would leave both at zero, so the fight stops
				// there.
				if (attT == 1 && defT == 1)
					break;

				--attT;
				--defT;

				if (!SettingsManager.quickAll())
					break;
			}
		}

		gameActivity.getStatsTracker().onAttacked(attackerT, defenderT, attT, defT);
		
		results[0] = attT;
		results[1] = defT;
	}
	
	public void attackerLoses(Territory attacker, Territory defender, int aTroops, int dTroops) {
		attacker.setTroops(aTroops + 1, 2);
		defender.setTroops(dTroops, 1);
	}
	
	/**
	 * If the defender's owner has no territories left, the attacker takes that hand and redeems
	 * until at most four cards remain; each autoRedeemCards call raises cardSet and sets the stage
	 * back to STAGE_REINFORCE with the bonus added to availableTroops.
	 */
	public void attackerWins(Territory attacker, Territory defender, int moveTroops) {
		Player defP = defender.getOwner(false), attP = attacker.getOwner(false);
		defender.setOwner(attP, 0);
		defender.setTroops(moveTroops, 0);
		attacker.setTroops(1, 0);
		gameActivity.getStatsTracker().onConquer(attP, defP);
		
		getReplay().getCurrentTurn().addEvent(new Event(2, defender.index, defender.getOwner(false).getId(), false));
		getReplay().getCurrentTurn().addEvent(new Event(0, defender.index, moveTroops, false));
		getReplay().getCurrentTurn().addEvent(new Event(0, attacker.index, 1, true));
		
		if (checkGameOver())
			getReplay().addTurn(this);
		else {
			if (map.getTerritoryCount(defP) == 0){
				attP.addCardsFrom(defP);
				attP.printCards();
				// redeem captured cards until the hand is small enough
				while (attP.numCards() > 4){
					autoRedeemCards(attP, true);
					attP.printCards();
				}
			}
			if (!attP.hasConqueredTerritory())
				attP.setConqueredTerritory(true);
		}
	}
	
	public void autoRedeemCards(Player player, boolean increment) {
		// Valued before the hand changes, because card style 2 prices the set from the hand's
		// redeemable type.
		int troops = cardTroops(player);
		Log.v("drisk", "auto cards troops = " + troops);
		player.redeemCards();
		addAvailableTroops(troops);
		setStage(Game.STAGE_REINFORCE);
		if (increment)
			cardSet++;
	}
	
	public int cardTroops() {
		return cardTroops(getCurrentPlayer());
	}
	
	/**
	 * Style -1 gives 2, style 3 gives 4 + cardSet, style 4 gives 4 + 2 * cardSet with no cap,
	 * style 5 gives 10, style 2 gives 4, 6, 8 or 10 by redeemable type, and other styles use the
	 * classic ramp. Style 1 falls through after wrapping cardSet from 6 to 0, so it cycles 4, 6,
	 * 8, 10, 12, 15, 4; even a plain query can do that reset.
	 */
	public int cardTroops(Player player) {
		int val;
		switch (SettingsManager.cardStyle()) {
			case -1:	val = 2; break;
			case 1:	if (cardSet == 6)
						cardSet = 0;
			default: val = cardValuesClassic(); break;
			case 2:	val = Card.CARDSET_VALUES[player.getTypeRedeemable()]; break;
			case 3:	val = 4 + cardSet; break;
			case 4:	val = (4 + (cardSet * 2)); break;
			case 5:	val = 10; break;
		}
		return val;
	}

	public boolean checkGameOver() {
		// Mode 0 tests domination and mode 1 capitals; other modes leave gameOver unchanged.
		// Offline wins also update the local stats, crediting the AI when the current player is an
		// AI.
		if (SettingsManager.gameMode() == 0)
			gameOver = checkDominationVictory();
		if (SettingsManager.gameMode() == 1)
			gameOver = checkCapitalVictory();

		if (!multiplayer)
			if (gameOver) {
				SettingsManager.incrementLocalStat("games_finished", 1);
				if (getCurrentPlayer().isAI()) {
					SettingsManager.incrementLocalStat("player_losses", 1);
					SettingsManager.incrementLocalStat("ai_wins", 1);
				}
				else {
					SettingsManager.incrementLocalStat("player_wins", 1);
					SettingsManager.incrementLocalStat("ai_losses", 1);
				}
			}
		
		return gameOver;
	}
	
	public void destroy() {
		gameActivity = null;
		save = null;
		
		getMap().destroy();
		map = null;
	}
	
	/**
	 * Returns pcounts unchanged while turn is -1. During ownership only withdrawals are flipped;
	 * later, every player with no territories is flipped, and after a capital-mode win so is every
	 * other player with a non-negative count.
	 */
	public int[] flipMultiIfOut(int[] pcounts, byte[] scores) {
		if (turn != -1) {
			if (stage != 0){
				for (int i = 0; i < pcounts.length; ++i)
					if (getMap().getTerritoryCount(i) == 0 && pcounts[i] > 0)
						pcounts[i] *= -1;
	
				if (isGameOver() && SettingsManager.gameMode() == 1){
					for (int i = 0; i < pcounts.length; ++i)
						if (pcounts[i] >= 0 && getCurrentPlayer().getId() != i)
							pcounts[i] *= -1;
				}
				return pcounts;
			}
			return flipMultiIfWithdrawn(pcounts, scores);
		}
		return pcounts;
	}

	public int[] getAttackDi() {
		return attackRoll;
	}

	public int getAvailableTroops() {
		return availableTroops;
	}
	
	public int getCardSet() {
		return cardSet;
	}
	
	public int getCountLinks() {
		return getMap().getCountLinks();
	}
	
	public Player getCurrentPlayer() {
		return getMap().getPlayerFromIndex(turn);
	}
	
	public int[] getDefendDi() {
		return defendRoll;
	}

	public Territory[] getFortifyTargets(Territory selected, boolean supplyRoute) {
		if (supplyRoute)
			return getSupplyFortify(selected);
		else
			return getNeighborFortify(selected);
	}
	
	public int getLink(Territory a, Territory b) {
		return getMap().getLink(a, b);
	}
	
	public Player getLocalPlayer() {
		if (!multiplayer)
			return getCurrentPlayer();
		return getMap().getPlayerFromId(gameActivity.getLocalPlayerIndex());
	}
	
	public Map getMap() {
		return map;
	}
	
	public String getMultiName(int pid) {
		return gameActivity.getMultiName(pid);
	}
	
	public int getStage() {
		return stage;
	}
	
	public int getTurn() {
		return turn;
	}
	
	public int getTurnCount() {
		return turnCount;
	}

	public int getWorkingTroops() {
		return getMap().getTroopsInCount(getCurrentPlayer()) + getAvailableTroops();
	}
	
	public void incrementTurnCount() {
		turnCount++;
	}
	
	/**
	 * Sets the map that every other method reads, and sets up players before any saved territories
	 * or cards are loaded.
	 */
	public void init(Map map, int[] players) {
		gameOver = false;
		this.map = map;
		map.initPlayers(players);

		if (save != null) {	// if restoring an old game
			Log.v("drisk", "restore Game.init()");
			turn = save.getInt("turn");
			setStage(save.getInt("stage"));
			turnCount = save.getInt("turnCount");
			cardSet = save.getInt("card_set");

			getMap().restoreCards(save.getStringArray("map_cards"));
			map.loadTerritories(save.getIntArray("map_ownership"), save.getIntArray("map_troops"));
			// An offline restore switches to capital mode when Map.containsCapital accepts the
			// saved troop array, recomputes troops and any forced redemption without raising
			// cardSet, and then overwrites that count with the saved available_troops.
			if (!multiplayer) {
				int val = Map.containsCapital(save.getIntArray("map_troops")) ? 1 : 0;
				SettingsManager.putGameMode(val);
				updateTroopsCards(false);
				setAvailableTroops(save.getInt("available_troops"));		
			}
		}

		else {	// No previous game, start new
			turn = SettingsManager.randomStart() ? getRandom().nextInt(getMap().getPlayerCount()) : 0;
			turnCount = 1;
			if(isMultiplayer())
				turn = getNextHumanTurn(turn);

			setStage(Game.STAGE_REINFORCE);
			cardSet = 0;
			int type = SettingsManager.deploymentMethod();
			
			if (gameActivity.isTutorial()) {	// tutorial specific changes
				turn = 0;
				type = 18;
				getMap().getPlayerAt(turn).addCard(new Card(Card.TYPE_1));
				getMap().getPlayerAt(turn).addCard(new Card(Card.TYPE_2));
				getMap().getPlayerAt(turn).addCard(new Card(Card.TYPE_3));
			}
			
			boardSetupOwn(map, type);
		}
		
	}

	// this inits all this turn's info if playing multi and not restoring
	public void initTransient(GameState data) {
		// A stage with bit 0x20, the STAGE_DONE value, means the stored turn is finished, so play
		// moves on to the next player. In placing or reinforce, a player who has not conquered
		// gets troops recomputed, and a forced redemption raises cardSet; one who has conquered
		// resumes with the saved troops and card set.
		turn = data.getTurn();
		turnCount = data.getTurnCount();
		map.loadTerritories(data.getOwnerMap(), data.getTroopMap());
		map.restoreCards(MultiUtil.buildMapCards(gameActivity.getGameState().getPlayers(), data.getCards()));
		Log.v("drisk-m", "initTrans turn = " + turn + ", stage = " + data.getStage());

		if ((data.getStage() & 0x20) != 0) {
			gameActivity.postOnTurn();
			nextPlayer(false);
		}
		else {
			if ((data.getStage() == 1 || data.getStage() == 2)) {
				if (!data.hasConquered()) {
					restoreCards(getCurrentPlayer(), gameActivity.getGameState());
					updateTroopsCards(true);
				}
				else {
					setAvailableTroops(data.getAvailableTroops());
					cardSet = data.getCardSet();
				}
			}
			else
				cardSet = data.getCardSet();

			setStage(data.getStage());
			getCurrentPlayer().setConqueredTerritory(data.hasConquered());

		}
	}
	
	public boolean isAccountTurn() {
		if (getCurrentPlayer().isAI())
			return false;
		if (!isMultiplayer())
			return true;
		return gameActivity.accountTurn(getCurrentPlayer());
	}

	public boolean isGameOver() {
		return gameOver;
	}
	
	public boolean isMultiplayer() {
		return multiplayer;
	}
	
	// true false depending on the gameActivity if it is a tutorial
	public boolean isTutorial() {
		return gameActivity.isTutorial();
	}
	
	/**
	 * Does nothing once the activity has stopped. Ownership and placing only advance the seat,
	 * which may end the stage. Otherwise a player who conquered draws a card if cards are enabled,
	 * this account's own unskipped multiplayer turn is reported, and the next seat opens at
	 * reinforce; troops are computed only offline, for AI seats, or for this account.
	 */
	public void nextPlayer(boolean skipped) {
		if (!gameActivity.isRunning())
			return;
		if (stage < Game.STAGE_REINFORCE) {	// ownership or placing stage
			if (stage == Game.STAGE_OWNERSHIP) {
				setNextOwnershipTurn();
				if (getMap().getTerritoryCount(6, 0) == 0)
					nextStage();
			}
			else if (stage == Game.STAGE_PLACING) {
				turn = getMap().getNextPlayer(turn);
				setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
				advancePlacementTurn();
			}
			
			if (!runAI(getCurrentPlayer()))
				userTurnStarted();
			return;
		}

		Player player = getCurrentPlayer();
		if (player.hasConqueredTerritory() && SettingsManager.cardStyle() != -1) {
			drawCard(player);
			player.setConqueredTerritory(false);
		}

		if (isMultiplayer() && isAccountTurn() && !skipped)
			userTurnFinished();

		turn = getMap().getNextPlayer(turn);
		turnCount++;
		Log.v("drisk-m", "nextPlayer -> " + getCurrentPlayer());

		if (shouldRecordTurn(getCurrentPlayer()))
			replay.addTurn(this);

		setStage(Game.STAGE_REINFORCE);
		
		if (!isMultiplayer() || getCurrentPlayer().isAI() || isAccountTurn())
			updateTroopsCards(true);
		
		if (!runAI(getCurrentPlayer()))
			userTurnStarted();
	}

	/**
	 * Each main stage commits placed troops before moving on. Leaving reinforce drops any unplaced
	 * troops, and after fortify the autosave runs only once the next player has been set up.
	 */
	public void nextStage() {
		Log.v("drisk", "nextStage() current stage = " + stage);
		if (stage == Game.STAGE_OWNERSHIP) {
			boardSetupPlace(map, new AI(gameActivity, null), SettingsManager.deploymentMethod());
		}
		else if (stage == Game.STAGE_PLACING) {
			setStage(Game.STAGE_REINFORCE);
			setAvailableTroops(0);
			reinforce();
		}
		else if (stage == Game.STAGE_REINFORCE) {
			setStage(Game.STAGE_ATTACK);
			setAvailableTroops(0);
			getMap().commitTroops(true);
			gameActivity.autosave();
		}
		else if (stage == Game.STAGE_ATTACK) {
			setStage(Game.STAGE_FORTIFY);
			getMap().commitTroops(true);
			gameActivity.autosave();
		}
		else if (stage == Game.STAGE_FORTIFY) {
			getMap().commitTroops(true);
			nextPlayer(false);
			gameActivity.autosave();
		}
	}
	
	/**
	 * Values the set before removing cards and always raises cardSet, unlike autoRedeemCards
	 * called with increment false.
	 */
	public void redeemCards(Player player, int cardType) { 
		int troops = cardTroops(player);
		if (cardType == Card.TYPE_ONEEACH)
			player.removeOneEach();
		else
			player.removeSet(cardType);
		gameActivity.playTurnSound(SoundManager.FX_STAGE_REINFORCE);
		addAvailableTroops(troops);
		cardSet++;
	}
	
	public void reinforce() {
		addAvailableTroops(getMap().getReinforceAmount(getCurrentPlayer()));
	}
	
	public boolean runAI(Player player) {
		if (!player.isAI())
			return false;
		
		gameActivity.runAI(player);
		return true;
	}
	
	/**
	 * Restores the hand of the seat that was current, then moves to turn and relabels the open
	 * replay turn with the new player. That seat is skipped unless the activity kicks it and it is
	 * not this account's seat.
	 */
	public void runAfterSkipped(int turn) {
		Log.v("drisk-m", "runAfterSkipped (new turn: " + turn + ")");
		restoreCards(getCurrentPlayer(), gameActivity.getGameState());
		this.turn = turn;
		
		Log.v("drisk-r", "change replay turn: " + getCurrentPlayer());
		replay.getCurrentTurn().changePlayer((byte) getCurrentPlayer().getId());

		if (!gameActivity.kickPlayer(getCurrentPlayer()) || isAccountTurn())
			skipPlayer();
		else
			gameActivity.nextPlayerGone();
	}
	
	public void setAvailableTroops(int val) {
		Log.v("drisk", "set troops: " + val);
		availableTroops = val;
	}
	
	/**
	 * In ownership an AI claims one territory for the absent player with one troop, and in capital
	 * mode it becomes a capital if it is the player's first; in placing, one troop goes where the
	 * AI chooses while placement troops remain. Passing true keeps nextPlayer from reporting a
	 * finished turn.
	 */
	public void skipPlayer() {
		Log.v("drisk-m", "skipPlayer");
		Territory owner;
		if (stage == Game.STAGE_OWNERSHIP) {
			owner = new AI(gameActivity, getCurrentPlayer()).getBestOwnership();
			owner.setOwner(getCurrentPlayer(), 2);
			owner.setTroops(1, 1);
			if (map.getTerritoryCount(getCurrentPlayer()) == 1 && SettingsManager.gameMode() == 1)
				owner.setCapital(true);
			gameActivity.postOnTurn();
		}
		else if (stage == Game.STAGE_PLACING) {
			if (getMap().getPlacementTroops(getCurrentPlayer()) > 0) {
				owner = new AI(gameActivity, getCurrentPlayer()).getBestPlacement();
				Log.v("drisk-m", "auto place 1 " + owner);
				owner.addTroopsIn(1);
				owner.commitTroops(1);
				gameActivity.getStatsTracker().onReinforce(owner, 1);
				Log.v("drisk-m", "auto place 2 " + owner);
				gameActivity.postOnTurn();
			}
		}
		nextPlayer(true);
	}
	
	/**
	 * Placing loads placement troops. Any other stage gets a fresh reinforcement, and a hand of
	 * exactly five cards is redeemed at once, raising cardSet only when isGameStart is true.
	 */
	public void updateTroopsCards(boolean isGameStart) {
		Log.v("drisk", "updateTroopsCards for " +getCurrentPlayer()+", num cards => " + getCurrentPlayer().numCards());
		if (stage == STAGE_PLACING)
			setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
		else {
			setAvailableTroops(0);
			reinforce();
			if (getCurrentPlayer().numCards() == 5)
				autoRedeemCards(getCurrentPlayer(), isGameStart);
		}
	}
}
