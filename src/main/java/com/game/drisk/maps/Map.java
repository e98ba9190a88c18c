package com.game.drisk.maps;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.ai.AI;
import com.game.drisk.ai.AIBase;

import java.util.ArrayList;
import java.util.Arrays;

public class Map {
	private int width, height;
	private int areaCount;
	private Path continentPath;
	private boolean scaledToScreen = false;

	/**
	 * Mountain border lines drawn on the map.
	 */

	private Line[] mountainLines;

	/**
	 * Finds and loads a map from the specified resource to the game instance.
	 * 
	 * @param mapFile
	 *            Asset name of the map, or "external" to load the external map
	 *            file.
	 */
	public Map(Activity c, String mapFile) throws Exception {
		Log.v("drisk", "map reader start");
		
		if (mapFile.equals("external")) {
			MapReader.createFromExternal(this, SettingsManager.mapFileExternal());
		} else {
			MapReader.createFromAsset(this, mapFile, c.getAssets());
		}
		
		Log.v("drisk", "map reader done");
	}

	private Link[] generateLinksFrom(Territory t) {
		ArrayList<Link> l = new ArrayList<Link>();

		for (int i = 0; i < links.length; i++) {
			if (links[i].hasTerritory(t)) {
				l.add(links[i]);
			}
		}

		// Links in the result keep the order they have in links.
		return l.toArray(new Link[l.size()]);
	}

	private void generateTerritoryLinksList() {
		territoryLinks = new Link[territories.length][];

		for (Territory t : territories) {
			territoryLinks[t.index] = generateLinksFrom(t);
		}
	}

	/**
	 * Territory indexes follow continent order and then the order within each continent. n must
	 * equal the total number of territories in all continents.
	 */
	private void generateTerritoryList(int n) {
		territories = new Territory[n];
		int index = 0;

		for (int c = 0; c < continents.length; c++) {
			Territory[] ct = continents[c].getTerritories();

			for (int i = 0; i < ct.length; i++) {
				territories[index] = ct[i];
				index++;
			}
		}

		
	}

	/**
	 * Skips players who own no territory. The recursion never ends if no player owns any
	 * territory.
	 */
	private int incrementPlayerIndex(int i) {
		int next = (i + 1) % players.length;

		if (getTerritoryCount(getPlayerAt(next)) == 0) {
			next = incrementPlayerIndex(next);
		}

		return next;
	}

	/**
	 * A negative value in a troop map marks a capital (see flipIfCapital and loadTerritories).
	 */
	public static boolean containsCapital(int[] troopMap) {
		for (int i = 0; i < troopMap.length; i++) {
			if (troopMap[i] < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each territory swaps owner and troops with a random one, which may be itself. Ownership and
	 * troop totals are preserved, and only their placement changes.
	 */
	public static void randomizeTerritories(Territory[] ts, boolean anim) {
		for (Territory t : ts) {
			swapOwnership(
					t,
					ts[(int) Math.floor(Math.random() * ts.length)],
					anim ? 2 : 0
					);
		}
		
		if (anim) {
			Game.getReplay().getCurrentTurn().markPauseLast();
		}
	}

	/**
	 * Both values of t1 are read before t1 is overwritten. Otherwise t2 would get back its own
	 * values.
	 */
	public static void swapOwnership(Territory t1, Territory t2, int ps) {
		Player pt1 = t1.getOwner(false);
		int st1 = t1.getTroops(false);

		t1.setOwner(t2.getOwner(false), ps);
		t1.setTroops(t2.getTroops(false), ps);

		t2.setOwner(pt1, ps);
		t2.setTroops(st1, ps);
	}

	public void clearTroopsIn() {
		for (Territory t : territories) {
			t.clearTroopsIn();
		}
	}

	/**
	 * Commits the pending incoming troops of every territory.
	 * 
	 * @param pause
	 *            Whether the replay should pause on these changes.
	 */
	public void commitTroops(boolean pause) {
		for (Territory t : territories) {
			t.commitTroops(pause ? 2 : 0);
		}
		
		if (pause) {
			Game.getReplay().getCurrentTurn().markPauseLast();
		}
	}

	/**
	 * Deletes all registered assets owned by this object.
	 */
	public void destroy() {
		for (Continent c : continents) {
			c.destroy();
		}
		continents = null;

		for (Territory t : territories) {
			t.destroy();
		}
		territories = null;

		for (Link l : links) {
			l.destroy();
		}
		links = null;

		for (Player p : players) {
			p.destroy();
		}
		players = null;
	}

	/**
	 * Evenly distributes the specified player's territories amongst the other
	 * players.
	 */
	public void disperseTerritoriesRandomly(Player p) {
		Territory[] ts = getTerritories(p);

		if (ts.length == 0) return;
		
		// Integer division, so troops are lost when they do not divide evenly. For example 10
		// troops over 3 territories gives 3 each.
		int tp = getTroopCount(p) / ts.length;

		int pi = getPlayerIndex(p.getId());
		// The search starts from index 0, so player 0 is never the first candidate. Ownership then
		// rotates through the other players and always skips the player being dispersed.
		int ni = incrementPlayerIndex(0);

		for (Territory t : ts) {
			if (ni == pi) {
				ni = incrementPlayerIndex(ni);
			}
			t.setOwner(getPlayerAt(ni), 0);
			t.setTroops(tp, 0);
			
			ni = incrementPlayerIndex(ni);
		}

		// Ownership is shuffled only among the dispersed territories, so each player keeps the
		// number of territories dealt to them here.
		randomizeTerritories(ts, true);
	}

	/**
	 * The array is modified in place and also returned. Index i must match territory index i, so a
	 * must not be longer than the territory list.
	 */
	public int[] flipIfCapital(int[] a) {
		// Capitals only exist in game mode 1
		if (SettingsManager.gameMode() != 1) return a;

		for (int i = 0; i < a.length; i++) {
			if (territories[i].isCapital(false)) {
				a[i] *= -1;
			}
		}

		return a;
	}

	public Player[] getActivePlayers() {
		ArrayList<Player> l = new ArrayList<Player>();

		for (Player p : players) {
			if (getTerritoryCount(p) > 0) {
				l.add(p);
			}
		}

		return l.toArray(new Player[l.size()]);
	}

	/**
	 * When AI players are excluded, this counts only living human players.
	 */
	public int getAliveCount(boolean excludeAI) {
		int sum = 0;

		for (Player p : players) {
			if (p.isAI() && excludeAI) continue;
			
			if (getTerritoryCount(p) > 0) {
				sum++;
			}
		}

		return sum;
	}

	/**
	 * Capital count for player
	 * 
	 * @param p
	 *            Player, or null to count all capitals
	 * @return Number of capitals owned
	 */
	public int getCapitalCount(Player p) {
		int capitals = 0;

		for (Territory t : territories) {
			if (t.isCapital(false)) {
				// Because of the null check, a null player counts every capital.
				if (t.getOwner(false) == p || p == null) {
					capitals++;
				}
			}
		}

		return capitals;
	}

	public String[] getCardMap() {
		String[] sa = new String[players.length];

		for (int i = 0; i < players.length; i++) {
			sa[i] = players[i].getCardMap();
		}

		return sa;
	}

	/**
	 * Returns the bonus that the specified player obtains through full control
	 * of one or more continents.
	 * 
	 * @param p
	 *            Player to check status of.
	 * @return Total bonus obtained by Player.
	 */
	public int getContinentBonus(Player p) {
		int bonus = 0;

		for (int i = 0; i < continents.length; i++) {
			if (continents[i].totalControl(p, false)) {
				bonus += continents[i].getBonus();
			}
		}

		return bonus;
	}

	/**
	 * Counts the links that lead from a territory of the continent to a
	 * territory outside of it.
	 * 
	 * @param c
	 *            Continent to check.
	 * @return Number of links crossing the continent border.
	 */
	public float getContinentBorderCount(Continent c) {
		int count = 0;

		for (Territory t1 : c.getTerritories()) {
			Link[] linksFrom = getLinksFrom(t1);
			for (Link link : linksFrom) {
				Territory t2 = link.getOther(t1);

				// Each crossing link is counted once from this continent's side.
				if (t2.getContinent() != c) {
					count++;
				}
			}
		}

		return count;
	}

	public int getContinentIndex(Continent c) {
		for (int i = 0; i < continents.length; i++) {
			if (continents[i].equals(c)) return i;
		}

		return -1;
	}

	public Path getContinentPath() {
		return continentPath;
	}

	public Continent[] getContinents() {
		return continents;
	}

	/**
	 * Number of areas within map.
	 * @return Number of areas.
	 */
	public int getCountAreas() {
		return areaCount;
	}

	/**
	 * Returns number of link within map.
	 * 
	 * @return Number of links.
	 */
	public int getCountLinks() {
		return links.length;
	}

	/**
	 * Returns number of territory within map.
	 * 
	 * @return Number of territories.
	 */
	public int getCountTerritories() {
		return territories.length;
	}

	public int getInitialTroopsPer() {
		int activeCount = getActivePlayers().length;

		// troopMap starts at two active players, so index 0 is for two players and one player
		// reuses that entry. With 4 active players troopMap[2] is used.
		return activeCount == 1 ? troopMap[0] : troopMap[activeCount - 2];
	}

	/**
	 * Gets the link index that connects the two specified territories.
	 * 
	 * @param t1
	 *            Territory one.
	 * @param t2
	 *            Territory two.
	 * @return Link index. Returns -1 on fail.
	 */
	public int getLink(Territory t1, Territory t2) {
		for (int i = 0; i < links.length; i++) {
			if (links[i].equals(t1.id, t2.id)) return i;
		}

		return -1;
	}

	/**
	 * Retrieves Link from the specified index.
	 * 
	 * @param i
	 *            Link index.
	 * @return Link at the index.
	 */
	public Link getLink(int i) {
		return links[i];
	}

	public Link[] getLinks() {
		return links;
	}

	/**
	 * Returns all links that connect to and from the specified territory.
	 * 
	 * @param t
	 *            Territory to find links from.
	 * @return Link array.
	 */
	public Link[] getLinksFrom(Territory t) {
		return territoryLinks[t.index];
	}

	public Territory getMostTroops(int playerId, Territory exclude) {
		return getMostTroops(getTerritories(playerId), exclude);
	}

	public Territory getMostTroops(Player p, Territory exclude) {
		return getMostTroops(p.getId(), exclude);
	}

	public Territory getMostTroops(Territory[] ts, Territory exclude) {
		Territory m = null;

		for (Territory t : ts) {
			if (exclude != null && t.equals(exclude)) continue;
			
			if (m == null) {
				m = t;
			} else {
				if (t.getTroops(false) > m.getTroops(false)) {
					m = t;
				}
			}
		}

		return m;
	}

	public Line[] getMountainLines() {
		return mountainLines;
	}

	public int getNextPlayer(int index) {
		// Starts at the player after index and checks every other player once. If none of them
		// owns territory, index is returned unchanged.
		for (int i = 1; i < players.length; i++) {
			int r = (i + index) % players.length;

			if (getTerritoryCount(players[r]) > 0) return r;
		}

		return index;
	}

	public int getNextWithPlacement(int start) {
		start++;

		for (int i = 0; i < players.length; i++) {
			int r = (start + i) % players.length;

			Player p = players[r];

			if (getTerritoryCount(p) == 0) continue;

			if (getPlacementTroops(p) > 0) return r;
		}

		// -1 means no player who owns territory still has troops to place.
		return -1;
	}

	public Player getNoPlayer() {
		return noPlayer;
	}

	public int[] getOwnershipMap() {
		int[] a = new int[territories.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = territories[i].getOwner(false).getId();
		}

		return a;
	}

	/**
	 * With alwaysReinforce on, the target is one reinforcement round plus the one troop each
	 * territory already holds. The result can be negative when the player already has more troops
	 * than the target.
	 */
	public int getPlacementTroops(Player p) {
		int needed = getInitialTroopsPer();

		if (SettingsManager.alwaysReinforce()) {
			needed = getReinforceAmount(p) + getTerritoryCount(p);
		}

		int v = needed - getTroopCount(p);

		Log.v("drisk", "getPlacementTroops -> init = " + getInitialTroopsPer()
				+ ", total = " + v);

		return v;
	}

	public Player getPlayerAt(int i) {
		return players[i];
	}

	public int getPlayerCount() {
		return players.length;
	}

	/**
	 * getPlayerIndex returns -1 for an unknown id, which makes the array lookup throw.
	 */
	public Player getPlayerFromId(int id) {
		// Id 6 is reserved for the neutral player
		if (id == 6) return noPlayer;
		
		return getPlayerFromIndex(getPlayerIndex(id));
	}

	public Player getPlayerFromIndex(int index) {
		return players[index];
	}

	public int getPlayerIndex(int id) {
		for (int i = 0; i < players.length; i++) {
			if (players[i].getId() == id) return i;
		}

		return -1;
	}

	public float getPlayerRating(Player p) {
		if (p == noPlayer) return 0f;

		return getPlayerRatings()[getPlayerIndex(p.getId())];
	}

	/**
	 * Calculates a rating between 0 and 1 for each player in the game.
	 * 
	 * @return Array of floats. Index corresponds to player index.
	 */
	public float[] getPlayerRatings() {
		float[] ratings = new float[players.length];
		float max = 0;

		for (int i = 0; i < players.length; i++) {
			ratings[i] = getPlayerStrength(players[i]);

			if (ratings[i] > max) {
				max = ratings[i];
			}
		}

		// Every strength counts territories plus troops. If all players have zero, max stays 0 and
		// each rating becomes NaN (0/0).
		for (int i = 0; i < ratings.length; i++) {
			ratings[i] /= max;
		}

		return ratings;
	}

	/**
	 * Returns the 'strength' of the the player. This is determined by the
	 * Player's troop counts and territory controls.
	 * 
	 * @param p
	 *            Player to check.
	 * @return Integer strength.
	 */
	public int getPlayerStrength(Player p) {
		return getTerritoryCount(p) + getTroopCount(p);
	}
	
	public Player[] getPlayers() {
		return players;
	}

	/**
	 * Gets territory reinforcement amount of this player.
	 * 
	 * @param p
	 *            Player to check.
	 * @return Total reinforcements for player.
	 */
	public int getReinforceAmount(Player p) {
		// One troop for every three territories, with a minimum of 3, plus any continent bonuses.
		// 11 territories give 3, and 13 give 4.
		int sum = (int) Math.floor(getTerritoryCount(p) / 3.0f);

		if (sum < 3) {
			sum = 3;
		}

		return sum + getContinentBonus(p);
	}

	public Player getSinglePlayer() {
		Player cp = null;

		for (Player p : players) {
			if (p.isAI()) continue;

			// Returns null when there is more than one human player, not just when there are none.
			if (cp != null) return null;

			cp = p;
		}

		return cp;
	}

	public Territory[] getTerritories() {
		return territories;
	}

	public Territory[] getTerritories(int playerId) {
		return getTerritories(playerId, -1);
	}

	/**
	 * Returns territories within map owned by specified player ID.
	 * 
	 * @param playerId
	 *            ID of player to check owned territories of.
	 * @param troopCount
	 *            Required troop count, or -1 for any.
	 * @return Array of player-owned territories.
	 */
	public Territory[] getTerritories(int playerId, int troopCount) {
		ArrayList<Territory> list = new ArrayList<Territory>();

		for (Territory t : territories) {
			if (t.getOwner(false).getId() != playerId) continue;

			if (troopCount != -1) {
				if (t.getTroops(false) != troopCount) continue;
			}

			list.add(t);
		}

		return list.toArray(new Territory[list.size()]);
	}

	public Territory[] getTerritories(Player p) {
		return getTerritories(p.getId());
	}

	public Territory getTerritory(int i) {
		return i == -1 ? null : territories[i];
	}

	/**
	 * Returns the number of territories owned by the specified player in the
	 * map.
	 * 
	 * @param playerId
	 *            Player to count territories of.
	 * @return Total count of territories.
	 */
	public int getTerritoryCount(int playerId) {
		return getTerritoryCount(playerId, -1);
	}

	public int getTerritoryCount(int playerId, int troopCount) {
		int sum = 0;

		for (Territory t : territories) {
			if (t.getOwner(false).getId() != playerId) continue;

			if (troopCount != -1) {
				if (t.getTroops(false) != troopCount) continue;
			}

			sum++;
		}

		return sum;
	}

	public int getTerritoryCount(Player p) {
		return getTerritoryCount(p.getId());
	}

	public Territory getTerritoryFromID(int id) {
		for (int c = 0; c < continents.length; c++) {
			Territory t = continents[c].getTerritory(id);
			if (t != null) return t;
		}

		return null;
	}

	/**
	 * Gets total count of troops that belong to specified player.
	 * 
	 * @param id
	 *            Player id to check.
	 * @return Count of troops.
	 */
	public int getTroopCount(int id) {
		int sum = 0;

		for (Territory t : territories) {
			if (t.getOwner(false).getId() == id) {
				sum += t.getTroops(false);
			}
		}

		return sum;
	}

	/**
	 * Gets total count of troops that belong to specified player.
	 * 
	 * @param p
	 *            Player.
	 * @return Count of troops.
	 */
	public int getTroopCount(Player p) {
		return getTroopCount(p.getId());
	}

	public int[] getTroopMap() {
		int[] a = new int[territories.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = territories[i].getTroops(false);
		}

		return a;
	}

	public int getTroopsInCount(int id) {
		int sum = 0;

		for (Territory t : territories) {
			if (t.getOwner(false).getId() == id) {
				sum += t.getTroopsIn();
			}
		}

		return sum;
	}

	public int getTroopsInCount(Player p) {
		return getTroopsInCount(p.getId());
	}

	public int getWidth() {
		return width;
	}

	public boolean hasTotalControl(Player p) {
		int tc = getTerritoryCount(p);

		if (tc == 0) return false;

		// Neutral territories count toward control, so a player wins when every territory is
		// either theirs or neutral.
		return getTerritoryCount(noPlayer) + tc == getCountTerritories();
	}

	public void initEmptyTerritories() {
		for (Territory territory : territories) {
			territory.setOwner(noPlayer, 0);
		}
	}

	/**
	 * Creates a Player object for every entry of the player map that is not 1.
	 * 
	 * @param playerMap
	 *            Player type per player id.
	 */
	public void initPlayers(int[] playerMap) {
		ArrayList<Player> al = new ArrayList<Player>();

		for (int i = 0; i < playerMap.length; i++) {
			// Type 1 entries get no Player, so a player's index and id differ once any entry is
			// skipped. Use getPlayerIndex to convert.
			if (playerMap[i] == 1) continue;
			al.add(new Player(i, playerMap[i]));
		}

		players = al.toArray(new Player[al.size()]);
	}

	/**
	 * Hands out all territories in turn, letting the AI choose each one for
	 * the current player. Returns the index of the player to go next.
	 */
	public int initTerritoriesAutoOwn(StatsTracker tracker, int index, AI ai) {
		initEmptyTerritories();

		int pi = 0;
		for (int i = 0; i < territories.length; i++) {
			// 'Round robin' ownership type

			pi = (index + i) % players.length;

			ai.setPlayer(players[pi]);

			// Ask AI to decide best territory for new player.
			Territory ot = ai.getBestOwnership();

			ot.setOwner(players[pi], 0);
			ot.setTroops(1, 0);

			// In game mode 1 the first territory of each player is its capital
			if (SettingsManager.gameMode() == 1
					&& getTerritoryCount(players[pi]) == 1) {
				ot.setCapital(true);
			}
		}

		for (int i = 0; i < players.length; i++) {
			tracker.onReinforce(players[i], getTroopCount(players[i]));
		}

		// The player after the one who picked last starts next.
		return (pi + 1) % players.length;
	}

	/**
	 * Initialises random territory control.
	 * 
	 * @param index
	 *            First player.
	 * @return Index of the player to go next.
	 */
	public int initTerritoriesRandomOwn(StatsTracker tracker, int index) {
		int ti = index;

		// Dealing in turn gives the players counts that differ by at most one. The swaps that
		// follow change only which territories each player holds.
		for (int i = 0; i < territories.length; i++) {
			territories[i].setOwner(players[ti], 0);
			territories[i].setTroops(1, 0);
			ti = (ti + 1) % players.length;
		}

		for (int i = 0; i < players.length; i++) {
			tracker.onReinforce(players[i], getTroopCount(players[i]));
		}

		for (int i = 0; i < territories.length; i++) {
			// The reinforcement stats were already reported before this shuffle, so swapping does
			// not change the reported totals.
			Territory other = territories[Game.getRandom().nextInt(
					territories.length)];

			Territory t = territories[i];
			Player pt = t.getOwner(false);
			int tt = t.getTroops(false);

			t.setOwner(other.getOwner(false), 0);
			t.setTroops(other.getTroops(false), 0);

			other.setOwner(pt, 0);
			other.setTroops(tt, 0);
		}

		// In game mode 1 every player gets a random capital
		if (SettingsManager.gameMode() == 1) {
			for (int i = 0; i < players.length; i++) {
				Territory[] ts = getTerritories(players[i].getId());

				if (ts.length == 0) continue;

				Territory r = ts[Game.getRandom().nextInt(ts.length)];
				r.setCapital(true);
			}
		}

		// The next player is the one who would have received the next territory in the deal.
		return ti;
	}

	/**
	 * Places the initial troops one at a time, letting the AI choose the
	 * territory for each player in turn.
	 * 
	 * @param index
	 *            First player.
	 * @return Index of the player to go next.
	 */
	public int initTroopsAuto(StatsTracker tracker, int index, AIBase ai) {
		boolean exists = true;

		// Each pass places one troop and commits it right away. This keeps getPlacementTroops,
		// which reads the committed counts, shrinking until every player reaches zero.
		while (exists) {
			// Grab available player.
			ai.setPlayer(players[index]);

			Territory t = ai.getBestPlacement();

			t.addTroopsIn(1);
			t.commitTroops(0);

			// Attempt to get next.
			int next = getNextWithPlacement(index);

			if (next == -1) {
				exists = false;
			} else {
				index = next;
			}
		}

		int start = index;

		for (int i = 0; i < players.length; i++) {
			// The single troop each territory received during ownership was already reported, so
			// only the troops added on top of it are reported here.
			tracker.onReinforce(players[i], getTroopCount(players[i])
					- getTerritoryCount(players[i]));
		}

		return (start + 1) % players.length;
	}

	/**
	 * Distribute troops evenly between territories.
	 */
	public void initTroopsEven(StatsTracker tracker) {
		// The total is taken from players[0] only and applied to all players. Since amountPer uses
		// integer division, rounding up with ceil can give a player more than that total.
		int total = getPlacementTroops(players[0]);

		int amountPer = getTerritories().length / players.length;
		int inPer = (int) Math.ceil((float) total / amountPer);

		Log.v("drisk", "even troops: " + total + " / " + amountPer + " = "
				+ inPer);

		for (Territory t : territories) {
			// The +1 restores the one troop from ownership, because setTroops replaces the count
			// rather than adding to it.
			t.setTroops(inPer + 1, 0);
		}

		for (int j = 0; j < players.length; j++) {
			int fillTotal = getTroopCount(players[j])
					- getTerritoryCount(players[j]);

			tracker.onReinforce(players[j], fillTotal);
		}
	}

	/**
	 * Random generation of initial troops.
	 */
	public void initTroopsRandom(StatsTracker tracker) {
		for (int i = 0; i < players.length; i++) {
			Territory[] ts = getTerritories(players[i]);

			int needed = getPlacementTroops(players[i]);

			// Players without territory are skipped before anything is placed, because nextInt(0)
			// would throw.
			if (ts.length == 0) continue;

			for (int j = 0; j < needed; j++) {
				int r = Game.getRandom().nextInt(ts.length);
				ts[r].addTroopsIn(1);
			}

			tracker.onReinforce(players[i], needed);
		}

		// Troops are added with addTroopsIn and only become visible to counts after this commit.
		commitTroops(false);
	}

	public boolean isContinentBorder(Territory t) {
		for (Link link : links) {
			if (link.getT1() == t || link.getT2() == t) {
				Territory c1 = link.getT1();
				Territory c2 = link.getT2();

				if (c1.getContinent() != c2.getContinent()) return true;
			}
		}

		return false;
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Owner ids equal to 6 load as the neutral player. Capitals are only ever set here and never
	 * cleared.
	 */
	public void loadTerritories(byte[] ownch, short[] troch) {
		for (int i = 0; i < ownch.length; i++) {
			territories[i].setOwner(getPlayerFromId(ownch[i]), 0);
		}

		for (int i = 0; i < troch.length; i++) {
			int v = troch[i];

			// A negative troop count marks a capital and its absolute value is the troop count.
			// For example -5 means a capital holding 5 troops.
			if (v < 0) {
				v *= -1;
				territories[i].setCapital(true);
			}

			territories[i].setTroops(v, 0);
		}
	}

	public void loadTerritories(int[] owners, int[] troops) {
		for (int i = 0; i < owners.length; i++) {
			territories[i].setOwner(getPlayerFromId(owners[i]), 0);
		}

		for (int i = 0; i < troops.length; i++) {
			int v = troops[i];

			if (v < 0) {
				v *= -1;
				territories[i].setCapital(true);
			}

			territories[i].setTroops(v, 0);
		}
	}

	public void neutralizeTerritories(Player p, int troops) {
		for (Territory t : getTerritories(p)) {
			t.setOwner(noPlayer, 2);
			t.setTroops(troops, 2);
		}
		
		Game.getReplay().getCurrentTurn().markPauseLast();
	}

	public void restoreCards(String[] ca) {
		Log.v("drisk", Arrays.toString(ca));
		Log.v("drisk", Arrays.toString(players));

		// Cards are matched to players by position, so ca must be in the same order as players.
		for (int i = 0; i < ca.length; i++) {
			players[i].restoreCards(ca[i]);
		}
	}

	public void setAttributes(int[] t, int a) {
		troopMap = t;
		areaCount = a;
	}

	/**
	 * Sets the Path element used to construct the visual backgrounds.
	 * 
	 * @param path
	 *            Path object used to create visual map backgrounds.
	 */
	public void setContinentPath(Path path) {
		continentPath = path;
	}

	public void setContinents(Continent[] ca, int tc) {
		continents = ca;
		generateTerritoryList(tc);
	}

	/**
	 * This must be called after setContinents, because the per-territory link table is indexed
	 * over the territory list.
	 */
	public void setLinks(Link[] l) {
		links = l;
		generateTerritoryLinksList();
	}

	public void setMountainLines(Line[] l) {
		mountainLines = l;
	}

	public void setOrientation(String orient) {
		if (orient == null) {
			landscape = true;
		} else {
			landscape = orient.equals("landscape");
		}
	}

	public void setScale(int s_width, int s_height) {
		// Scaling changes the territory, link and path coordinates in place, so a second call
		// would scale them twice. The flag makes every later call do nothing.
		if (scaledToScreen) return;

		if (s_height > s_width) {
			int tmp = s_height;
			s_height = s_width;
			s_width = tmp;
		}

		// The map is fitted to the landscape extent, so the larger screen side is always treated
		// as the width before scaling.
		float scale_x = s_width / (float) width;
		float scale_y = s_height / (float) height;

		// The smaller of the two factors keeps the aspect ratio and fits the whole map. A 800x480
		// screen on a 400x300 map gives x 2.0 and y 1.6, so 1.6 is used.
		float scale_f = scale_x > scale_y ? scale_y : scale_x;

		// Centres the map horizontally only. With the numbers above, (800 - 400 * 1.6) / 2 = 80
		// pixels of offset, and nothing is added vertically.
		int o_scale_x = (int) (s_width - (width * scale_f)) / 2;

		for (Territory t : territories) {
			t.scaleTo(scale_f);
			t.offsetX(o_scale_x);
		}

		for (Link l : links) {
			if (l.hasControl()) {
				l.scaleTo(scale_f);
				l.offsetX(o_scale_x);
			}

			// Distances are recalculated for every link, including links without a control,
			// because territory positions have just moved.
			l.calculateDistance();
		}

		Matrix m = new Matrix();
		m.setScale(scale_f, scale_f);
		continentPath.transform(m);

		// Scale and translate are applied as two separate transforms so the offset stays in screen
		// pixels and is not multiplied by the scale.
		m.reset();
		m.setTranslate(o_scale_x, 0);
		continentPath.transform(m);

		scaledToScreen = true;
	}

	/**
	 * Assigns specified dimensions to class constants for later use.
	 * 
	 * @param w
	 *            Maximum width used to draw map.
	 * @param h
	 *            Maximum height used to draw map.
	 */
	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	@Override
	public String toString() {
		return "Map" + "[players:" + players.length + "]";
	}

	private final Player noPlayer = new Player(6, 0);

	/**
	 * Array to store Territory objects.
	 */
	private Territory[] territories;

	/**
	 * Reference to continent object within map.
	 */
	private Continent[] continents;

	/**
	 * Links from each territory, indexed by territory index.
	 */
	private Link[][] territoryLinks;

	/**
	 * Link arrays stored within map.
	 */
	private Link[] links;

	/**
	 * Stores Player references for types controlling the game.
	 */
	private Player[] players;

	/**
	 * Initial troops per player, indexed by active player count.
	 */
	private int[] troopMap;

	private boolean landscape = true;
}
