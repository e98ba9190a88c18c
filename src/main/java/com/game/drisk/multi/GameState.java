/*
 * Holds one multiplayer game's state (player slots and names, territory owners and troop counts,
 * card counts, turn position and lobby settings) and converts it between the server's binary
 * stream, Android Bundles, the lobby settings in SettingsManager and a running Game. readState and
 * readQuickState fill it from the server, then resolve a turn of -2 and recompute the menu sort;
 * sendState and sendLobby write it back behind a message type and version header. A turn of -1
 * marks a lobby that has not started. A separate list of working names mirrors the player slots so
 * names can be edited per slot until commitWorkingNames packs them back into playerNames.
 */
package com.game.drisk.multi;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.app.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class GameState {
	/**
	 * updated stays -1 until a game is loaded or created, which gameExists relies on;
	 * serverUpdated keeps the raw server time while updated holds the adjusted one.
	 */
	private int gameID, driskID, creatorID, updated, serverUpdated, chatServerUpdated;
	private byte numTerritories, turn;
	private short turnCount, cardSet;
	private byte stage;
	/**
	 * Six slots; 0 marks an empty slot, and entries may be negative, which absolutePlayers strips.
	 */
	private int[] players;
	/**
	 * One name per user slot, in slot order, so it is usually shorter than players.
	 */
	private String[] playerNames;
	/**
	 * cards holds three counts per slot, 18 bytes for six slots; playerStatus and playerSkips are
	 * sized by the number of names.
	 */
	private byte[] playerStatus, playerSkips, cards, ownerMap;
	private short[] troopMap;
	
	// game sorting stuff
	private int gameSort;
	private int sourceID;
	private String sourceName;
	
	// lobby settings
	private String map, password;
	private byte mode, dropBehavior, skipMax, initialDeployment, cardRedemption, 
		combatResolution, fogOfWar, supplyLines, randomStart;
	/**
	 * A value of 0 is treated as having no turn limit when the sort is computed.
	 */
	private int turnTime;
	
	// working variables
	private int transAvailable, transWithheld, transTerrLast, transTerrCurrent, transTerrTarget;
	/**
	 * One entry per player slot, null where the slot has no name.
	 */
	private ArrayList<String> workingNames;
	private boolean hasConquered;
	
	// game sort order
	public static final int GAME_SORT_TURN = 0;
	public static final int GAME_SORT_TURN_NO_LIMIT = 1;
	public static final int GAME_SORT_DEPLOY = 2;
	public static final int GAME_SORT_RUNNING = 3;
	public static final int GAME_SORT_RUNNING_NO_LIMIT = 4;
	public static final int GAME_SORT_DONE = 5;
	
	// invitation status
	public static final int GAME_INVITE_UNREAD = 0;
	public static final int GAME_INVITE_READ = 1;
	
	/** Construct a new, blank GameState. */
	public GameState(int driskID) {
		// updated of -1 makes gameExists false until a state is read or lobbyCreated runs.
		this.driskID = driskID;
		updated = -1;
		sourceID = -1;
		gameSort = GAME_SORT_RUNNING;
	}
	
	/** Construct a GameState with a predefined game id. */
	public GameState(int driskID, int gameID) {
		this(driskID);
		this.gameID = gameID;
	}
	
	/**
	 * Slot i owns bytes 3i to 3i+2, so slot 2 fills bytes 6, 7 and 8.
	 */
	private void addToCards(byte[] cardsFlat, int i, byte a, byte b, byte c) {
		cardsFlat[i * 3] = a;
		cardsFlat[i * 3 + 1] = b;
		cardsFlat[i * 3 + 2] = c;
	}
	
	/** Builds a serialized version of all players cards. */
	private byte[] buildCards(int[] players, Player[] pCards) {
		Log.v("drisk", Arrays.toString(pCards));
		byte[] cards = new byte[players.length * 3];
		int current = 0;
		for (int i = 0 ; i < players.length ; i++) {
			if (Math.abs(players[i]) == 1 || MultiUtil.isUser(players[i])) {
				addToCards(cards, i, (byte)pCards[current].getCardCount(0),
						(byte)pCards[current].getCardCount(1),
						(byte)pCards[current].getCardCount(2));
				current++;
			} else 
				addToCards(cards, i, (byte)0, (byte)0, (byte)0);
		}
		return cards;
	}
	
	/** Figures out the game's menu sort style. */
	private int calculateSort(int[] players, boolean open, int turn, int playerID, boolean noLimit) {
		if (turn == -1) {
			if (MultiUtil.canDeploy(players, open) && ownedBy(playerID)) 
				return GAME_SORT_DEPLOY;
		} else {
			if (ListViewGame.isDead(playerID, players) || MultiUtil.isGameOver(players))
				return GAME_SORT_DONE;
			else if (MultiUtil.isTurn(players, turn, playerID)) 
				return noLimit ? GAME_SORT_TURN_NO_LIMIT : GAME_SORT_TURN;
		}
		return noLimit ? GAME_SORT_RUNNING_NO_LIMIT : GAME_SORT_RUNNING;
	}
	
	/** Makes working names a copy of current names. */
	private void fillWorkingNames() {
		// Each user slot takes the next name from playerNames; players {7, 0, 9, 0, 0, 0} with
		// names {"a", "b"} gives [a, null, b, null, null, null]. playerNames needs at least as
		// many entries as there are user slots.
		workingNames = new ArrayList<String>(6);
		int pID = 0;
		for (int i = 0 ; i < players.length ; i++) {
			workingNames.add(MultiUtil.isUser(players[i]) ? playerNames[pID++] : null);
		}
	}
	
	/**
	 * Compares exact values, so a negated id in a slot does not match the positive id.
	 */
	public static int playersContains(int[] players, int pID) {
		for (int i = 0 ; i < players.length ; i++) {
			if (players[i] == pID)
				return i;
		}
		return -1;
	}
	
	/**
	 * True only when no slot is 0; an empty array also gives true.
	 */
	public static boolean playersFull(int[] players) { 
		for (int i = 0 ; i < players.length ; i++) {
			if (players[i] == 0)
				return false;
		}
		return true;
	}
	
	private void processTurn() throws IOException {
		// A turn of -2 is replaced by the value MultiUtil.getPlayerTurn gives for the winner's
		// index.
		if (turn == -2)
			turn = (byte)MultiUtil.getPlayerTurn(players, MultiUtil.getWinnerIndex(players));
	}
	
	/**
	 * Stream order is the territory count, the player block, 18 card bytes, one owner byte per
	 * territory and one troop short per territory. The count is a signed byte, so it must stay
	 * within 127.
	 */
	private void readArrays(DataInputStream in) throws IOException {
		numTerritories = in.readByte();
		readPlayers(in);
		cards = new byte[18];
		in.readFully(cards);
		ownerMap = new byte[numTerritories];
		in.readFully(ownerMap);
		troopMap = readShortArray(in, new short[numTerritories]);
	}
	
	private int[] readIntArray(DataInputStream in, int[] arr) throws IOException {
		for (int i = 0 ; i < arr.length ; i++) {
			arr[i] = in.readInt();
		}
		return arr;
	}
	
	private String[] readPlayerNames(DataInputStream in) throws IOException {
		// split string will only remove trailing empty ("") string
		return in.readLine().split("\0");
	}
	
	/** Reads short values from the stream until the array is full. */
	public static short[] readShortArray(DataInputStream in, short[] arr) throws IOException {
		for (int i = 0 ; i < arr.length ; i++) {
			arr[i] = in.readShort();
		}
		return arr;
	}
	
	private void readTurnState(DataInputStream in) throws IOException {
		// The same four fields in the same order sendState writes after the player id.
		turn = in.readByte();
		turnCount = in.readShort();
		stage = in.readByte();
		cardSet = in.readShort();
	}
	
	/**
	 * Changes the players array in place, so anyone holding it through getPlayers sees the change.
	 */
	public void absolutePlayers() {
		for (int i = 0 ; i < players.length ; i++) 
			players[i] = Math.abs(players[i]);
	}
	
	/**
	 * Copies a running game into this state. players must be set before buildCards, which indexes
	 * card owners by slot. Only mode and turnTime are taken from the settings; the other lobby
	 * settings keep their current values.
	 */
	public void buildState(GameActivity gameActivity, int gameID) {
		Game game = gameActivity.getGame();
		this.gameID = gameID;
		
		map = SettingsManager.multiMapFile();
		turn = (byte)game.getTurn();
		turnCount = (short)game.getTurnCount();
		stage = (byte)game.getStage();
		cardSet = (short)game.getCardSet();
		numTerritories = (byte)game.getMap().getCountTerritories();
		players = game.flipMultiIfOut(gameActivity.getMultiMap(),
				gameActivity.getPlayerStatus());
		playerNames = gameActivity.getPlayerNames();
		playerStatus = gameActivity.getPlayerStatus();
		cards = buildCards(players, game.getMap().getPlayers());
		Log.v("drisk", "buildCards -> " + Arrays.toString(cards));
		ownerMap = MultiUtil.arrayIntToByteCast(game.getMap().getOwnershipMap());
		troopMap = MultiUtil.arrayIntToShortCast(
				game.getMap().flipIfCapital(game.getMap().getTroopMap()));
		
		// lobby settings
		mode = (byte)SettingsManager.multiGameMode();
		turnTime = SettingsManager.multiTurnTime();
	}
	
	public boolean canDeploy() {
		// A game without a password counts as open.
		return MultiUtil.canDeploy(players, !isPassworded());
	}
	
	public void clearWorkingName(int index) {
		workingNames.set(index, null);
	}
	
	/** Save all the working names into the playerNames array. */
	public void commitWorkingNames() {
		ArrayList<String> onlyNames = new ArrayList<String>(6);
		for (String name : workingNames) {
			if (name != null) 
				onlyNames.add(name);
		}
		playerNames = onlyNames.toArray(new String[onlyNames.size()]);
	}
	
	public boolean gameExists() {
		return updated != -1;
	}
	
	public int getAvailableTroops() {
		return transAvailable;
	}
	
	public byte getCardRedemption() {
		return cardRedemption;
	}
	
	public short getCardSet() {
		return cardSet;
	}
	
	public byte[] getCards() {
		return cards;
	}
	
	public int getChatServerUpdated() {
		return chatServerUpdated;
	}
	
	public byte getCombatResolution() {
		return combatResolution;
	}
	
	public int getCreatorID() {
		return creatorID;
	}
	
	public String getCreatorName() {
		return MultiUtil.getPlayerName(players, creatorID, playerNames);
	}
	
	public int getCurrentTerritory() {
		return transTerrCurrent;
	}
	
	public byte getDropBehavior() {
		return dropBehavior;
	}
	
	public byte getFogOfWar() {
		return fogOfWar;
	}
	
	public int getGameID() {
		return gameID;
	}
	
	/** Returns what menu sort this state should be. */
	public int getGetGameSort() {
		return gameSort;
	}
	
	public byte getInitialDeployment() {
		return initialDeployment;
	}
	
	public int getLastTerritory() {
		return transTerrLast;
	}
	
	/** Gets the name of player at index i in the game as loaded. */
	public String getLoadedPlayerName(int index) {
		return MultiUtil.getPlayerName(players, players[index], playerNames);
	}
	
	public String getMap() {
		return map;
	}
	
	public byte getMode() {
		return mode;
	}
	
	public byte getNumTerritories() {
		return numTerritories;
	}
	
	public byte[] getOwnerMap() {
		return ownerMap;
	}
	
	public String getPassword() {
		return password;
	}
	
	public int getPlayerID(int index) {
		return players[index];
	}
	
	/**
	 * Returns the edited working name, which may be null for an empty or cleared slot.
	 */
	public String getPlayerName(int index) {
		return workingNames.get(index);
	}
	
	public String[] getPlayerNames() {
		return playerNames;
	}
	
	public byte[] getPlayerSkips() {
		return playerSkips;
	}
	
	public byte[] getPlayerStatus() {
		return playerStatus;
	}
	
	public int[] getPlayers() {
		return players;
	}
	
	public byte getRandomStart() {
		return randomStart;
	}
	
	public int getServerUpdated() {
		return serverUpdated;
	}
	
	public byte getSkipMax() {
		return skipMax;
	}
	
	public int getSourceID() {
		return sourceID;
	}
	
	public String getSourceName() {
		return sourceName;
	}
	
	public int getStage() {
		return stage;
	}
	
	public byte getSupplyLines() {
		return supplyLines;
	}
	
	public int getTargetTerritory() {
		return transTerrTarget;
	}
	
	public short[] getTroopMap() {
		return troopMap;
	}
	
	public byte getTurn() {
		return turn;
	}

	public short getTurnCount() {
		return turnCount;
	}
	
	public int getTurnTime() {
		return turnTime;
	}
	
	public int getUpdated() {
		return updated;
	}
	
	public int getWithheld() {
		return transWithheld;
	}
	
	public void grabLobbySettings() {
		// Numeric settings are narrowed to bytes and booleans stored as 1 or 0, the form
		// readSettings and sendSettings expect.
		password = SettingsManager.lobbyPassword();
		mode = (byte)SettingsManager.lobbyGameMode();
		turnTime = SettingsManager.lobbyTurnTime();
		dropBehavior = (byte)SettingsManager.lobbyDropBehavior();
		skipMax = (byte)SettingsManager.lobbySkipMax();
		initialDeployment = (byte)SettingsManager.lobbyDeploymentMethod();
		cardRedemption = (byte)SettingsManager.lobbyCardStyle();
		combatResolution = (byte)SettingsManager.lobbyCombatResolution();
		fogOfWar = (byte)(SettingsManager.lobbyFogOfWar() ? 1 : 0);
		supplyLines = (byte)(SettingsManager.lobbySupplyLines() ? 1 : 0);
		randomStart = (byte)(SettingsManager.lobbyRandomStart() ? 1 : 0);
	}
	
	public boolean hasConquered() {
		return hasConquered;
	}
	
	public boolean hasPlayerSlot() {
		return MultiUtil.hasPlayerSlot(players);
	}
	
	public boolean isPassworded() {
		// Both null and an empty string mean no password.
		return !(password == null || password.equals(""));
	}
	
	public void lobbyCreated(int id, int updated) {
		gameID = id;
		this.updated = updated;
	}
	
	public void moveWorkingName(int from, int to) {
		// Clearing before setting keeps the name when from equals to; whatever name was at to is
		// overwritten.
		String name = workingNames.get(from);
		clearWorkingName(from);
		workingNames.set(to, name);
	}
	
	public void newLobby(Account playerAcc, String map) {
		this.map = map;
		// turn -1 marks this as a lobby for calculateSort.
		turn = -1;
		turnCount = (short)0;
		players = new int[6];
		playerNames = new String[1];
		Log.v("drisk-m", "new lobby account: " + playerAcc);
		creatorID = playerAcc.getID();
		Arrays.fill(players, 0);
		// The creator always takes slot 0 and the only name; the other five slots stay 0.
		players[0] = playerAcc.getID();
		playerNames[0] = playerAcc.getUsername();
		fillWorkingNames();
		
		// The stored lobby password is cleared before the settings are read, so a new lobby starts
		// without one.
		SettingsManager.clearLobbyPassword();
		grabLobbySettings();
		
		gameSort = GAME_SORT_RUNNING;
	}
	
	/** Returns whether the user makes this game, creator id, and id should 
	 * have been set before calling. */
	public boolean ownedBy(int playerID) {
		return creatorID == playerID;
	}
	
	/** Picks a predefined map from the array if gameState's map is set to 
	 * random. */
	public void pickRandomMapIfNeeded(Resources res) {
		// Picks from index 2 to the end, so the first two entries are never chosen; with seven
		// entries nextInt(5) + 2 gives 2 to 6. The array needs at least three entries, or nextInt
		// gets a bound of zero or less.
		if (map.equals("random")) {
			String[] maps = res.getStringArray(R.array.map_files);
			map = maps[new Random().nextInt(maps.length - 2) + 2];
		}
	}
	
	/** 
	 * Reads a GameState's values from a bundle.
	 * 
	 * @param b Bundle gotten from building a Lobby object. */
	public void readLobbyFromBundle(Bundle b) {
		// Reads the keys saveLobbyToBundle writes; settings and arrays are not restored.
		turn = -1;
		turnCount = 0;
		gameID = b.getInt("_id");
		map = b.getString("map");
		creatorID = b.getInt("creatorID");
		players = b.getIntArray("players");
		playerNames = b.getStringArray("playerNames");
		fillWorkingNames();
	}
	
	public void readNoGame(DataInputStream in) throws IOException {
		gameID = in.readInt();
	}
	
	/**
	 * Status and skip arrays are sized by the number of names read, not by the six slots.
	 */
	public void readPlayers(DataInputStream in) throws IOException {
		creatorID = in.readInt();
		players = readIntArray(in, new int[6]);
		Log.v("drisk-m", "players: " + Arrays.toString(players));
		playerNames = readPlayerNames(in);
		Log.v("drisk-m", "names: " + Arrays.toString(playerNames));
		fillWorkingNames();
		playerStatus = new byte[playerNames.length];
		in.readFully(playerStatus);
		playerSkips = new byte[playerNames.length];
		in.readFully(playerSkips);
	}
	
	/** Reads a state up to, but not including, game arrays. */
	public void readQuickState(DataInputStream in) throws IOException {
		gameID = in.readInt();
		Log.v("drisk-m", "readQuickState (" + gameID + ")");
		int serverUpdate = in.readInt();
		int serverNow = in.readInt();
		setServerUpdated(serverUpdate);
		// The stored time is the server's update time moved to this device's clock; the raw server
		// value is kept separately.
		updated = MultiUtil.updatedAdjust(serverUpdate, serverNow);
		chatServerUpdated = in.readInt();
		turn = in.readByte();
		turnCount = in.readShort();
		stage = in.readByte();
		readSettings(in);
		readPlayers(in);
		fillWorkingNames();
		processTurn();
		updateSort();
	}
	
	public void readSettings(DataInputStream in) throws IOException {
		// Field order matches sendSettings exactly.
		map = MultiUtil.readLine(in);
		password = MultiUtil.readLine(in);
		mode = in.readByte();
		turnTime = in.readInt();
		dropBehavior = in.readByte();
		skipMax = in.readByte();
		initialDeployment = in.readByte();
		cardRedemption = in.readByte();
		combatResolution = in.readByte();
		fogOfWar = in.readByte();
		supplyLines = in.readByte();
		randomStart = in.readByte();
	}
	
	/**
	 * Reads turn state, then arrays with players, then settings, an order different from
	 * readQuickState.
	 */
	public void readState(DataInputStream in) throws IOException {
		gameID = in.readInt();
		int serverUpdate = in.readInt();
		int serverNow = in.readInt();
		setServerUpdated(serverUpdate);
		updated = MultiUtil.updatedAdjust(serverUpdate, serverNow);
		chatServerUpdated = in.readInt();
		readTurnState(in);
		readArrays(in);
		readSettings(in);
		processTurn();
		updateSort();
	}
	
	public void restoreWorkingName(int index) {
		// Puts back the name as loaded for that slot, undoing any edit.
		workingNames.set(index, getLoadedPlayerName(index));
	}
	
	/** Puts relevant data from a GameState to a bundle for a Lobby. */
	public void saveLobbyToBundle(Bundle b) {
		// Keys here must match those read in readLobbyFromBundle.
		b.putInt("_id", getGameID());
		b.putString("map", getMap());
		b.putInt("creatorID", getCreatorID());
		b.putIntArray("players", getPlayers());
		b.putStringArray("playerNames", getPlayerNames());
	}
	
	public void sendLobby(DataOutputStream out) throws IOException {
		out.writeInt(Protocol.TYPE_POST_LOBBY);
		ConnectionBase.sendVersion(out);
		// Sends the game id, this client's id and the six slots, then the settings block.
		out.writeInt(gameID);
		out.writeInt(driskID);
		out.write(MultiUtil.arrayIntToByte(players));
		sendSettings(out);
	}
	
	public void sendSettings(DataOutputStream out) throws IOException {
		MultiUtil.writeLine(out, map);
		MultiUtil.writeLine(out, password);
		out.writeByte(mode);
		out.writeInt(turnTime);
		out.writeByte(dropBehavior);
		out.writeByte(skipMax);
		out.writeByte(initialDeployment);
		out.writeByte(cardRedemption);
		out.writeByte(combatResolution);
		out.writeByte(fogOfWar);
		out.writeByte(supplyLines);
		out.writeByte(randomStart);
	}
	
	/**
	 * Sends the board and turn state but no settings, names or skips; the caller chooses which
	 * player id goes in the header.
	 */
	public void sendState(DataOutputStream out, int playerID) throws IOException {
		out.writeInt(Protocol.TYPE_POST_GAME);
		ConnectionBase.sendVersion(out);
		out.writeInt(gameID);
		out.writeInt(playerID);
		out.writeByte(turn);
		out.writeShort(turnCount);
		out.writeByte(stage);
		out.writeShort(cardSet);
		out.writeByte(numTerritories);
		out.write(MultiUtil.arrayIntToByte(players));
		out.write(playerStatus);
		out.write(cards);
		out.write(ownerMap);
		out.write(MultiUtil.arrayShortToByte(troopMap));
	}
	
	public void setAvailableTroops(int i) {
		transAvailable = i;
	}
	
	public void setCardSet(short cardSet) {
		this.cardSet = cardSet;
	}
	
	public void setCards(byte[] cards) {
		this.cards = cards;
	}
	
	public void setCurrentTerritory(int i) {
		transTerrCurrent = i;
	}
	
	public void setHasConquered(boolean hasConquered) {
		this.hasConquered = hasConquered;
	}
	
	public void setLastTerritory(int i) {
		transTerrLast = i;
	}
	
	public void setMap(String mapFile) {
		map = mapFile;
	}
	
	public void setOwnerMap(byte[] ownerMap) {
		this.ownerMap = ownerMap;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setPlayer(int index, int playerID) {
		Log.v("drisk-m", "set player [" + index + "] -> " + playerID);
		players[index] = playerID;
	}
	
	public void setServerUpdated(int serverUpdate) {
		serverUpdated = serverUpdate;
	}
	
	public void setSource(int sourceID, String sourceName) {
		this.sourceID = sourceID;
		this.sourceName = sourceName;
	}
	
	public void setStage(int stage) {
		this.stage = (byte)stage;
	}
	
	public void setTargetTerritory(int i) {
		transTerrTarget = i;
	}
	
	public void setTroopMap(short[] troopMap) {
		this.troopMap = troopMap;
	}
	
	public void setTurn(byte turn) {
		this.turn = turn;
	}

	public void setTurnCount(short turnCount) {
		this.turnCount = turnCount;
	}
	
	public void setUpdated(int updated) {
		this.updated = updated;
	}
	
	public void setWithheldTroops(int i) {
		transWithheld = i;
	}
	
	public void setWorkingName(int index, String name) {
		workingNames.set(index, name);
	}
	
	public String toString() {
		return "GameState[gameID: " + gameID + ", updated: " + 
				updated + ", turn: " + turn + "]";
	}
	
	/** Determines what tab, if any, this game state should go into. */
	public void updateSort() {
		// Ranks the game for this client's own id, treating no password as open and a turn time of
		// 0 as no limit.
		gameSort = calculateSort(players, !isPassworded(), getTurn(), 
				driskID, getTurnTime() == 0);
	}
	
}
