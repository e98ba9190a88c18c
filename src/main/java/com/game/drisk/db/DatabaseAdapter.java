/*
 * A single shared wrapper over one writable SQLite database that caches server data on the device.
 * The cached data is game lists, per-game chat and private conversations, friendships, and a local
 * snapshot of a turn in progress together with its stats and replay. create must run before
 * getInstance returns a usable object, and close releases the database. Cached games live in
 * gamecache, keyed by _id plus a type code: 1 for the user's own games, 2 for browsed games and 3
 * for invites, as the callers here use them. The snapshot spans m_transient, m_trans_stat,
 * m_trans_turn and m_trans_event, all keyed by game id, so clearing or saving one touches all of
 * them.
 */
package com.game.drisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.account.Friendship;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.GameStamp;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;
import com.game.drisk.replay.Turn;
import com.game.drisk.ui2.GameLayout2;

import java.util.ArrayList;

public class DatabaseAdapter {
	/**
	 * Kept only so openAdapter can build the helper.
	 */
	private final Context context;
	/**
	 * Helper that owns the connection; closeAdapter closes through it, and clearAll calls its
	 * onUpgrade with -1 for both versions.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Writable handle used by every query below; it is set once in openAdapter and never cleared,
	 * so isOpen asks it directly.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Stays null until create runs, so getInstance and close depend on create having been called
	 * first.
	 */
	private static DatabaseAdapter sInstance;
	
	public static DatabaseAdapter getInstance() { return sInstance; }
	
	private DatabaseAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Replaces any earlier instance without closing it, then opens the database at once, so the
	 * returned singleton is ready for queries.
	 */
	public static void create(Context context) {
		sInstance = new DatabaseAdapter(context);
		sInstance.openAdapter();
	}
	
	/**
	 * getWritableDatabase may create or upgrade the schema through the helper and throws
	 * SQLException if the file cannot be opened.
	 */
	private DatabaseAdapter openAdapter() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes through the helper only; the instance and its db field remain, and isOpen reports the
	 * state afterwards.
	 */
	public static void close() {
		sInstance.closeAdapter();
	}
	
	private void closeAdapter() {
		dbHelper.close();
	}
	
	/**
	 * False before openAdapter has run or after the helper has closed the handle.
	 */
	public boolean isOpen() {
		return db != null && db.isOpen();
	}
	
	/**
	 * Writes one gamecache row from a server state. _id and type together identify the row, and
	 * the result is the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insertGame(GameState state, int type) {
		ContentValues initialValues = new ContentValues(23);
		initialValues.put("_id", state.getGameID());
		initialValues.put("type", type);
		
		initialValues.put("creatorID", state.getCreatorID());
		initialValues.put("updated", state.getUpdated());
		initialValues.put("serverTime", state.getServerUpdated());
		initialValues.put("chatTime", state.getChatServerUpdated());
		initialValues.put("password", state.getPassword());
		initialValues.put("map", state.getMap());
		initialValues.put("players", MultiUtil.arrayIntToByte(state.getPlayers()));
		initialValues.put("playerNames", concatPlayers(state.getPlayerNames()));
		initialValues.put("turn", state.getTurn());
		initialValues.put("stage", state.getStage());
		initialValues.put("mode", state.getMode());
		initialValues.put("initial_deployment", state.getInitialDeployment());
		initialValues.put("card_redemption", state.getCardRedemption());
		initialValues.put("combat_resolution", state.getCombatResolution());
		initialValues.put("fog_of_war", state.getFogOfWar());
		initialValues.put("supply_lines", state.getSupplyLines());
		initialValues.put("turn_time", state.getTurnTime());
		initialValues.put("turnCount", state.getTurnCount());

		// A source id other than -1 marks a game fetched through a join request; its sort is
		// forced to 0, which isUnreadInvite reads as an unread invite until markInviteRead sets it
		// to 1.
		if ( state.getSourceID() != -1 ) { // join data fetch
			initialValues.put("gameSort", 0);
			initialValues.put("sourceID", state.getSourceID());
			initialValues.put("sourceName", state.getSourceName());
		} else {
			initialValues.put("gameSort", state.getGetGameSort());
		}
		
		// Player names are stored as one string of NUL-terminated, length-capped entries built by
		// concatPlayers.
		long result = db.insert("gamecache", null, initialValues);
		Log.v("drisk-m", "insert game" + " (id: " + state.getGameID() + ",type: " + type + ") -> " + result);
		
		return result;
	}

    /**
     * Browse results arrive in pages. A purge code of Integer.MAX_VALUE wipes every type 2 row
     * first, so the list restarts; any other value appends to what is cached.
     */
    public void cacheBrowseGames(GameState[] games, int purgeCode) {
        // purge all the old games
        if (purgeCode==Integer.MAX_VALUE) {
            clearGames(2);
        }

        for (GameState state : games) {
            insertGame(state, 2);
        }
    }

    /**
     * Replaces both directions of a friendship between two users: existing rows for (userID,
     * friendID) and (friendID, userID) are deleted first. Passing null for fs1 or fs2 leaves that
     * direction removed.
     */
    public void cacheSyncFriend(int userID, int friendID, Friendship fs1, Friendship fs2) {
        Friendship ex_fs1 = getFriendship(userID, friendID);
        Friendship ex_fs2 = getFriendship(friendID, userID);

        if ( ex_fs1 != null ) deleteFriendship(ex_fs1);
        if ( ex_fs2 != null ) deleteFriendship(ex_fs2);

        if ( fs1 != null ) insertFriendship(fs1);
        if ( fs2 != null ) insertFriendship(fs2);
    }

	/**
	 * Brings one cached game in line with the server. A state whose game no longer exists is
	 * deleted; a cached one is updated and its chat pruned; an unknown one is inserted.
	 */
	public void cacheSyncGame(GameState state, int type) {
		if( !state.gameExists() ) {
			deleteGame(state, type);
		} else {
			if ( isGameCached(state.getGameID(), type) ) {
				// updateSort runs before the write in both branches, so the gameSort that is
				// stored is the value it leaves behind.
				state.updateSort();
				updateGame(state, type);
				// Pruning happens only on update, because players may have left a game that was
				// already cached.
				cacheCleanChat(state.getGameID(), state.getPlayers());
			} else {
				state.updateSort();
				insertGame(state, type);
			}
		}
	}
	
	/**
	 * Deletes the game's chat lines whose sender is none of the players that pass
	 * MultiUtil.isUser, plus private lines (targetid not 0) whose target is none of them. Example:
	 * with user players 5 and 7, it deletes rows where sourceid!=5 AND sourceid!=7.
	 */
	public void cacheCleanChat(int gameID, int[] players) {
		String clause1 = buildChatWhere(players, "sourceid");
		String clause2 = "targetid!=0 AND " + buildChatWhere(players, "targetid");
		String whereClause = "DELETE FROM gamechat WHERE gameid=" + gameID + " AND ((" + clause1 + ") OR (" + clause2 + "))";
		db.execSQL(whereClause);
	}
	
	/**
	 * Joins one "target!=id" test per player that passes MultiUtil.isUser with AND. Math.abs
	 * strips the sign, so a stored -7 becomes "sourceid!=7".
	 */
	private static String buildChatWhere(int[] players, String target) {
		StringBuffer whereBuffer = new StringBuffer();
        for (int aPlayer : players) {
            if (MultiUtil.isUser(aPlayer)) {
                if (whereBuffer.length() != 0) whereBuffer.append(" AND ");

                StringBuilder preSwitch = new StringBuilder(target);
                preSwitch.append("!=");
                preSwitch.append(Math.abs(aPlayer));
                whereBuffer.append(preSwitch);
            }
        }
		
		return whereBuffer.toString();
	}

	public void cacheSyncGames(GameState[] states, int type) {
        for (GameState state : states) {
            cacheSyncGame(state, type);
        }
	}
	
	public ArrayList<GameStamp> getPlayerGameStamps() { return getGameStamps(1); }
	public ArrayList<GameStamp> getInviteGameStamps() { return getGameStamps(3); }
	/**
	 * Reads id, server time and turn count for every game of one type, newest _id first, so
	 * callers can compare them with server stamps.
	 */
	private ArrayList<GameStamp> getGameStamps(int type) {
		Cursor cursor = getTypeCursor(type, "_id", true, false);
		// Moving before the first row lets the while loop's moveToNext visit row 0 without
		// skipping it.
		cursor.moveToPosition(-1);
		ArrayList<GameStamp> stamps = new ArrayList<GameStamp>(cursor.getCount());
		
		int gameIDColumn = cursor.getColumnIndex("_id");
		int updatedColumn = cursor.getColumnIndex("serverTime");
		int turnStampColumn = cursor.getColumnIndex("turnCount");
		
		GameStamp stamp;
		while(cursor.moveToNext()) {
			stamp = new GameStamp(
				cursor.getInt(gameIDColumn),
				cursor.getInt(updatedColumn),
				cursor.getShort(turnStampColumn)
					);
			stamps.add(stamp);
			Log.v("drisk-m", stamp.toString());
		}
		cursor.close();
		
		return stamps;
	}

    /**
     * Rewrites every mutable column of a cached game; _id, type and creatorID stay as inserted.
     * Returns the number of matching rows, which is 0 when the (id, type) pair is absent.
     */
    public int updateGame(GameState state, int type) {
		ContentValues updateValues = new ContentValues(19); // some can be null
		
		updateValues.put("updated", state.getUpdated());
		updateValues.put("serverTime", state.getServerUpdated());
		updateValues.put("chatTime", state.getChatServerUpdated());
		updateValues.put("password", state.getPassword());
		updateValues.put("map", state.getMap());
		updateValues.put("players", MultiUtil.arrayIntToByte(state.getPlayers()));
		updateValues.put("playerNames", concatPlayers(state.getPlayerNames()));
		updateValues.put("turn", state.getTurn());
		updateValues.put("stage", state.getStage());
		updateValues.put("mode", state.getMode());
		updateValues.put("initial_deployment", state.getInitialDeployment());
		updateValues.put("card_redemption", state.getCardRedemption());
		updateValues.put("combat_resolution", state.getCombatResolution());
		updateValues.put("fog_of_war",state.getFogOfWar());
		updateValues.put("supply_lines", state.getSupplyLines());
		updateValues.put("turn_time", state.getTurnTime());
		updateValues.put("turnCount", state.getTurnCount());

		// On a join fetch, the stored sort is left alone, so a read invite (sort 1) is not reset
		// to unread; only regular requests overwrite gameSort.
		if( state.getSourceID() != -1 ) { // join data fetch
			updateValues.put("sourceID", state.getSourceID());
			updateValues.put("sourceName", state.getSourceName());
		} else { // regular request
            updateValues.put("gameSort", state.getGetGameSort());
		}
		
		Log.v("drisk-m", "update game" + " (" + state.getGameID() + ", " + type + ")");
		return db.update("gamecache", updateValues, "_id=? AND type=?", new String[] {"" + state.getGameID(), "" + type});
	}

	/**
	 * Returns the stored updated time of the game's local snapshot, or -1 when none exists;
	 * loadTransient should only run when this is not -1.
	 */
	public int hasTransient(int gameID) {
		Cursor cursor = db.rawQuery("SELECT updated FROM m_transient WHERE _id=" + gameID + " LIMIT 1", null);
		int result;
		if ( cursor.moveToFirst() ) { // stale transient
			result = cursor.getInt(0);
			cursor.close();
			Log.v("drisk-m", "has transient" + " (" + gameID + ") -> " + result);
		} else {
			cursor.close();
			result = -1; // no transient
		}

		return result;
	}
	
	/**
	 * Insert a transient entry.
	 * @param state game state from server updated.
	 * @return new row id. <b>return -1 if the insert failed and no transient stats or replays should be added, they get cleared out anyways</b>
	 */
	public long insertTransient(GameState state, GameLayout2 gl, StatsTracker stats, Replay replay) {
		// Snapshot of one game mid-turn, combining server fields with UI selections taken from the
		// layout; hasConquered is a boolean that SQLite stores as 1 or 0.
		ContentValues initialValues = new ContentValues(11);
		
		initialValues.put("_id", state.getGameID());
		initialValues.put("turnCount", state.getTurnCount());
		initialValues.put("updated", state.getUpdated());
		initialValues.put("stage", state.getStage());			
		initialValues.put("ownerMap", state.getOwnerMap());
		initialValues.put("troopMap", MultiUtil.arrayShortToByte(state.getTroopMap()));
		initialValues.put("cards", state.getCards());
		initialValues.put("cardsSet", state.getCardSet());
		initialValues.put("hasConquered", gl.getGame().getCurrentPlayer().hasConqueredTerritory());
		initialValues.put("territoryCurrent", getTerritoryIndex(gl.getCurrentTerritory()));
		initialValues.put("territoryTarget", getTerritoryIndex(gl.getTargetTerritory()));
		initialValues.put("territoryLast", getTerritoryIndex( gl.getLastTerritory()));
		initialValues.put("availableTroops", gl.getGame().getWorkingTroops());
		initialValues.put("withheldTroops", getTerritoryTroopsOut(gl.getCurrentTerritory()));
		
		long result = db.insert("m_transient", null, initialValues);
		Log.v("drisk-m", "insert transient (id: " + state.getGameID() + ") -> " + result);
		// Stats and replay rows are written only when the main snapshot row went in. A failed
		// insert, such as one with an existing _id, leaves them out, and saveTransient avoids that
		// case by deleting first.
		if ( result != -1 ) {
			insertTransientStats(state.getGameID(), stats);
			insertTransientReplay(state.getGameID(), replay);
		}
		
		return result;
	}
	
	/**
	 * Updates a transient entry.
	 * @param state game state from server update.
	 * @return number of rows affected.
	 */
	@Deprecated
	public int updateTransient(GameState state, GameLayout2 gl, StatsTracker stats, Replay replay) {		
		// Same columns as insertTransient except _id, which selects the row.
		ContentValues args = new ContentValues(11);
		
		args.put("turnCount", state.getTurnCount());
		args.put("updated", state.getUpdated());		
		args.put("stage", state.getStage());			
		args.put("ownerMap", state.getOwnerMap());
		args.put("troopMap", MultiUtil.arrayShortToByte(state.getTroopMap()));
		args.put("cards", state.getCards());
		args.put("cardsSet", state.getCardSet());
		args.put("hasConquered", gl.getGame().getCurrentPlayer().hasConqueredTerritory());
		args.put("territoryCurrent", getTerritoryIndex(gl.getCurrentTerritory()));
		args.put("territoryTarget", getTerritoryIndex(gl.getTargetTerritory()));
		args.put("territoryLast", getTerritoryIndex( gl.getLastTerritory()));
		args.put("availableTroops", gl.getGame().getWorkingTroops());
		args.put("withheldTroops", getTerritoryTroopsOut(gl.getCurrentTerritory()));
		
		Log.v("drisk-m", "update transient (" + state.getGameID() + ")");
		int result = db.update("m_transient", args, "_id=?", new String[] { state.getGameID() + "" });
		// Stats and replay are replaced, rather than appended, only when a snapshot row actually
		// existed.
		if ( result != 0 ) {
			clearTransStats(state.getGameID());
			insertTransientStats(state.getGameID(), stats);
			clearTransReplay(state.getGameID());
			insertTransientReplay(state.getGameID(), replay);
		}
		
		return result;
	}
	
	/**
	 * With no territory selected, the withheld troop count is 0.
	 */
	private int getTerritoryTroopsOut(Territory territory) {
		return (territory == null) ? 0 : territory.getTroopsOut();
	}
	
	/**
	 * -1 marks no selection; loadTransient passes the stored value back unchanged to the state's
	 * setters.
	 */
	private int getTerritoryIndex(Territory territory) {
		return (territory == null) ? -1 : territory.index;
	}
	
	/**
	 * Saves a snapshot only for games cached as type 1. Deleting first clears the old snapshot's
	 * stats and replay, so insertTransient never hits an existing _id. Returns whether the game
	 * was cached, not whether the insert succeeded.
	 */
	public boolean saveTransient(GameState state, GameLayout2 gl, StatsTracker stats, Replay replay) {
		boolean result = isGameCached(state.getGameID(), 1);
		if ( result ) {
			deleteTransient(state.getGameID());
			insertTransient(state, gl, stats, replay);
		}
		
		return result;
	}
	
	/**
	 * Copies the saved snapshot back into the state. The row must exist (check hasTransient
	 * first), because the cursor is read after moveToFirst without testing its result.
	 */
	public void loadTransient(GameState state) {
		Cursor cursor = db.rawQuery("SELECT * FROM m_transient WHERE _id=" + state.getGameID() + " LIMIT 1", null);
		cursor.moveToFirst();
		state.setTurnCount(cursor.getShort(cursor.getColumnIndex("turnCount")));
		state.setUpdated(cursor.getInt(cursor.getColumnIndex("updated")));
		state.setStage(cursor.getInt(cursor.getColumnIndex("stage")));
		state.setOwnerMap(cursor.getBlob(cursor.getColumnIndex("ownerMap")));
		state.setTroopMap(MultiUtil.arrayByteToShort(cursor.getBlob(cursor.getColumnIndex("troopMap"))));
		state.setCards(cursor.getBlob(cursor.getColumnIndex("cards")));
		state.setCardSet(cursor.getShort(cursor.getColumnIndex("cardsSet")));
		// Undoes the boolean-to-integer storage done in insertTransient.
		state.setHasConquered(cursor.getInt(cursor.getColumnIndex("hasConquered")) == 1);
		state.setCurrentTerritory(cursor.getInt(cursor.getColumnIndex("territoryCurrent")));
		state.setTargetTerritory(cursor.getInt(cursor.getColumnIndex("territoryTarget")));
		state.setLastTerritory(cursor.getInt(cursor.getColumnIndex("territoryLast")));
		state.setAvailableTroops(cursor.getInt(cursor.getColumnIndex("availableTroops")));
		state.setWithheldTroops(cursor.getInt(cursor.getColumnIndex("withheldTroops")));
		cursor.close();
	}
	
	/**
	 * COUNT(*) always yields one row, so reading column 0 after moveToFirst is fine even when no
	 * game of this type is cached.
	 */
	public int getCount(int type) {
        String selectString = "SELECT COUNT(*) AS count FROM gamecache WHERE type=? ";
        Cursor cursor = db.rawQuery(selectString, new String[] { Integer.toString(type) });
        cursor.moveToFirst();
        int out = cursor.getInt(0);
        cursor.close();
        return out;
    }
	
	public int getCountGameID(int gameID) {
        String selectString = "SELECT COUNT(*) AS count FROM gamecache WHERE _id=? ";
        Cursor cursor = db.rawQuery(selectString, new String[] { Integer.toString(gameID) });
        cursor.moveToFirst();
        int out = cursor.getInt(0);
        cursor.close();
        return out;
    }
	
	/**
	 * Counts the user's own games (type 1) whose sort is any of the given values.
	 */
	public int getCountGameSort(int[] sorts) {
		// OR-joined list of the requested sorts
		String where = "";
		// Builds the OR list without a trailing operator. Example: {3, 4} gives "gameSort=3 OR
		// gameSort=4".
		for (int i = 0; i < sorts.length; i++) {
			where += "gameSort=" + sorts[i] + ((i == sorts.length - 1) ? "" : " OR ");
		}
		Cursor result = db.rawQuery("SELECT COUNT(*) FROM gamecache WHERE type=1 AND (" + where + ")", new String[]{});
		result.moveToFirst();
		int out = result.getInt(0);
		result.close();
		return out;
	}
	
	/**
	 * Counts invites (type 3) with one sort value; sort 0 counts the unread ones that
	 * isUnreadInvite recognises.
	 */
	public int getCountInvites(int sort) {
		int out = 0;
        String queryString = "SELECT COUNT(*) FROM gamecache WHERE type=3 AND gameSort=?";
		Cursor result = db.rawQuery(queryString, new String[] { Integer.toString(sort) });
		result.moveToFirst();
		out = result.getInt(0);
		result.close();
		return out;
	}

	/**
	 * Counts all chat lines stored for one game id, whoever sent them.
	 */
	public int getCountMessage(int gameID) {
        String queryString = "SELECT COUNT(*) FROM gamechat WHERE gameid=?";
		Cursor result = db.rawQuery(queryString, new String[]{ Integer.toString(gameID) });
		result.moveToFirst();
		int out = result.getInt(0);
		result.close();
		return out;
	}
	
	/**
	 * Fetch the number of messages sent or received by the user.
	 * @param gameID game ID.
	 * @param sourceID user ID.
	 * @return total.
	 */
	public int getCountMessage(int gameID, int sourceID) {
        String selectString = "SELECT COUNT(*) FROM gamechat WHERE gameid=? AND (sourceid=? OR targetid=?)";
        Cursor result = db.rawQuery(selectString, new String[]{ Integer.toString(gameID), Integer.toString(sourceID), Integer.toString(sourceID) });
		result.moveToFirst();
		int out = result.getInt(0);
		result.close();
		return out;
	}
	
	/**
	 * Returns a cursor already on its first row; the caller closes it. If no row matches, the
	 * cursor is empty and reading columns from it fails, so most callers here assume the game is
	 * cached.
	 */
	public Cursor selectGame(int gameID, int type) {
        String selectString = "SELECT * FROM gamecache WHERE _id=? AND type=? LIMIT 1";
		Cursor cursor = db.rawQuery(selectString, new String[] { Integer.toString(gameID), Integer.toString(type) });
		cursor.moveToFirst();
		return cursor;
	} 
	
	/**
	 * Requires the game to be cached with this type; see selectGame.
	 */
	public int selectTurn(int gameID, int type) {
		Cursor cursor = selectGame(gameID, type);
		int result = cursor.getInt(cursor.getColumnIndex("turn"));
		cursor.close();		
		return result;
	}

	/**
	 * Fetch the turn counter for replays.
	 * @param gameID game ID.
	 * @return turn count or 0 if the game isnt registered.
	 */
	public int selectReplayTurnCount(int gameID) {
		Cursor cursor = selectGame(gameID, 1);
		// Unlike the other select helpers, this one checks for an empty cursor, which is how an
		// unregistered game yields 0.
		if ( cursor.getCount() == 0 ) {
			cursor.close();
			return 0;
		}
		int result = cursor.getInt(cursor.getColumnIndex("replayTurnCount"));
		cursor.close();
		return result;
	}
	
	/**
	 * Reads the joining user's id from an invite row; the invite must be cached.
	 */
	public int selectInviteSource(int gameID) {
		Cursor cursor = selectGame(gameID, 3);
		int result = cursor.getInt(cursor.getColumnIndex("sourceID"));
		cursor.close();
		return result;
	}
	
	/**
	 * Players are stored as a byte blob by MultiUtil.arrayIntToByte in insertGame and updateGame,
	 * and decoded back here.
	 */
	public int[] selectPlayers(int gameID, int type) {
		Cursor cursor = selectGame(gameID, type);
		int[] out = MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))); 
		cursor.close();
		return out;
	}

	/**
	 * Check the current player table for this game id.
	 * @param gameID game's id.
	 * @return true if this game is currently in the player table.
	 */
	public boolean isCurrentPlayer(int gameID) {
        // Same test as isGameCached with type 1.
        String checkQuery = "SELECT _id FROM gamecache WHERE _id=" + gameID + " AND type=1 LIMIT 1";
		Cursor cursor = db.rawQuery(checkQuery, null);
		boolean valid = (cursor.getCount()==1);
		cursor.close();
        return valid;
    }
	
	/**
	 * LIMIT 1 keeps the count at 0 or 1, so the comparison is a plain existence check.
	 */
	public boolean isGameCached(int gameID, int type) {
        String checkQuery = "SELECT _id FROM gamecache WHERE _id=" + gameID + " AND type=" + type + " LIMIT 1";
		Cursor cursor = db.rawQuery(checkQuery, null);
		boolean valid = (cursor.getCount()==1);
		cursor.close();
        return valid;
    }
	
	/**
	 * Returns every game of a type, sorted by one column. When sortDUM is set, gameSort ascending
	 * is applied first. Example: (1, "updated", true, true) gives "ORDER BY gameSort ASC, updated
	 * DESC".
	 */
	public Cursor getTypeCursor(int type, String sortBy, boolean desc, boolean sortDUM) {
		String queryString = "SELECT * FROM gamecache WHERE type=" + type;
		
		queryString += " ORDER BY " + ((sortDUM==true) ? "gameSort ASC, " : "") + sortBy;
		queryString += " " + ((desc) ? "DESC" : "ASC");
		
		return db.rawQuery(queryString, null);
	}
	
	@Deprecated
	public Cursor getTypeCursorViewFiltered(int type, String sortBy, boolean desc, boolean sortDUM) {
		String queryString = "SELECT * FROM gamecache WHERE "
            + "type=" + type + " " + generateViewFilter()
			+ "ORDER BY "
			+ ((sortDUM) ? "gameSort ASC, " : "")
			+ sortBy + " " + ((desc) ? "DESC" : "ASC");
		return db.rawQuery(queryString, null);
	}

	/**
	 * ORs together the sort groups enabled by the four list-view settings: 0 covers sorts 0 to 2,
	 * 1 covers sorts 3 and 4 with a turn, 2 covers sort 5, and 3 covers sorts 3 and 4 with turn
	 * -1. Example: options 0 and 2 give "AND (gameSort=0 OR gameSort=1 OR gameSort=2 OR gameSort=5
	 * ) ".
	 */
	public static String generateViewFilter() {
		String where = "";
		if ( SettingsManager.listViewOption(0) )
			where += "gameSort"
				+ "=0 OR "
				+ "gameSort=1 OR "
				+ "gameSort=2 ";
		if ( SettingsManager.listViewOption(1) )
			where += (( where.equals("") ) ? "" : "OR ")
				+ "((gameSort"
				  + "=3 OR "
				  + "gameSort=4"
				  + ") AND turn!=-1) ";
		if ( SettingsManager.listViewOption(2) )
			where += (( where.equals("") ) ? "" : "OR ")
				+ "gameSort=5 ";
		if ( SettingsManager.listViewOption(3) )
			where += (( where.equals("") ) ? "" : "OR ")
            + "((gameSort=3"
              + " OR gameSort=4"
              + ") AND turn=-1 ) ";
			
		// With no option set, "0=1" makes the query match nothing. The trailing space lets ORDER
		// BY follow directly.
		return ( where.equals("") ) ? "AND 0=1 " : "AND (" + where + ") ";
	}

	/**
	 * Lowest browse-game id currently cached, which callers use as the paging offset for the next
	 * browse request.
	 */
	public int getBrowseOffset() {
		String query = "SELECT MIN(_id) AS min FROM gamecache WHERE type=2"; 
		Cursor cursor = db.rawQuery(query, new String[]{} );
		cursor.moveToFirst();
		int offset = cursor.getInt(0);
		cursor.close();
		return offset;
	}
	
	/**
	 * Drops only the gamecache rows of the given type; chat and snapshots are untouched, and
	 * deleteGame handles those per game.
	 */
	public void clearGames(int type) {
		db.execSQL("DELETE FROM gamecache WHERE type=" + type);
	}
	
	/**
	 * Delegates entirely to the helper's onUpgrade, passing -1 for both version numbers.
	 */
	public void clearAll() {
		dbHelper.onUpgrade(db, -1, -1);
	}
	
	public void deleteGame(GameState state, int type) {
		deleteGame(state.getGameID(), type);
	}
	
	/**
	 * Removes one cached row. For the user's own games (type 1), the game's chat and snapshot go
	 * too, since only those games own them.
	 */
	public void deleteGame(int gameID, int type) {
		Log.v("drisk-m", "delete game" + ": " + gameID + ", type: " + type);
		db.execSQL("DELETE FROM gamecache WHERE _id=" + gameID + " AND type=" + type);
		
		if ( type == 1 ) {
			clearChat(gameID); // delete all chat messages
			deleteTransient(gameID); // clear transient
		}
	}
	
	/**
	 * Clears the snapshot row together with its stats and replay rows, so that no orphaned rows
	 * are left for insertTransient to collide with.
	 */
	public void deleteTransient(int gameID) {
		Log.v("drisk-m", "delete transient");
		db.execSQL("DELETE FROM m_transient WHERE _id=" + gameID);
		clearTransStats(gameID);
		clearTransReplay(gameID);
	}

	/**
	 * Gets all the completed games that the current player has ended.
	 */
	public Cursor getCompletedCursor() {
		// Only ids are selected; sort 5 on type 1 rows is the same group that generateViewFilter's
		// option 2 shows.
		String query = "SELECT _id FROM gamecache"
            + " WHERE type=1"
            + " AND gameSort=5";
		return db.rawQuery(query, null);
	}
	
	/**
	 * The update matches on _id only, so every cached row with this id gets the count, whatever
	 * its type.
	 */
	public void updateReplayTurnCount(int gameID, int count) {
		Log.v("drisk-r", "update replayTurnCount" + " (" + gameID + "): " + count);
		ContentValues args = new ContentValues(1);
		args.put("replayTurnCount", count);
		db.update("gamecache", args, "_id=?", new String[] { gameID + "" });
	}
	
	/**
	 * The server message id is used as the row _id, so inserting a message that is already stored
	 * is rejected and returns -1.
	 */
	public long insertChat(ChatMessage message) {
		ContentValues initialValues = new ContentValues(7);
		initialValues.put("_id", message.getMessageID());
		initialValues.put("gameid", message.getGameID());
		initialValues.put("sourceid", message.getSourceID());
		initialValues.put("sourceName", message.getSourceName());
		initialValues.put("targetid", message.getTargetID());
		initialValues.put("message", message.getMessage());
		initialValues.put("messageTime", message.getMessageTime());
		initialValues.put("serverTime", message.getServerTime());

		long result = db.insert("gamechat", null, initialValues);
		Log.v("drisk-m", "insert chat" + " (id: " + message.getGameID() + ") -> " + result);
        return result;
    }
	
	/**
	 * Ordered by message id ascending, which is the order the server assigned.
	 */
	public Cursor getChatCursor(int gameID) {
		String searchSQL = "SELECT * FROM gamechat WHERE gameid=" + gameID + " ORDER BY _id ASC";

		return db.rawQuery(searchSQL, null);
	}

	/**
	 * Fetches the last active conversation cursor.
	 * @return conversation cursor.
	 */
	public Cursor getConversationsCursor() {
		// Conversation messages have negative gameid. Summing the two user ids gives the same
		// ident for both directions, so 3→8 and 8→3 both yield 11 and fall in one group.
		String queryString = "SELECT *,("
                + "sourceid + "
                + "targetid) AS ident FROM "
                + "gamechat WHERE gameid<0 "
                + "GROUP BY ident "
                + "ORDER BY messageTime DESC";
		return db.rawQuery(queryString, null); 	}
	
	/**
	 * Every conversation line (negative gameid) that the player sent or received, oldest first.
	 */
	public Cursor getMessagesCursor(int playerID) {
		String queryString = "SELECT * FROM gamechat WHERE "
                + "gameid<0 AND ("
                + "sourceid=" + playerID + " OR "
                + "targetid=" + playerID + ") ORDER BY messageTime ASC";
		return db.rawQuery(queryString, null);
	}

	/**
	 * Counts friendship rows with status 0 that point at this user as the friend.
	 */
	public int getCountFriendInvites(int userID) {
        String query = "SELECT COUNT(*) FROM friendship WHERE "
                + "status=0 AND friendID=?";
		Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(userID) });
		cursor.moveToFirst();
		int out = cursor.getInt(0);
		cursor.close();
		return out;
	}
	/**
	 * Latest server time among a game's chat lines, or 0 when it has none, so the next fetch
	 * starts from the beginning.
	 */
	public int getChatSTime(int gameID) {
		Cursor cursor = db.rawQuery("SELECT serverTime FROM gamechat WHERE gameid=" + gameID + " ORDER BY serverTime DESC LIMIT 1", null);
		int result = 0; // begin time
		if ( cursor.moveToFirst() ) {
			result = cursor.getInt(cursor.getColumnIndex("serverTime"));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Mark conversation message as "read" - ID: -2.
	 * @param userID login player's ID.
	 */
	public void markMessagesRead(int userID) {
		Log.v("drisk-f", "mark messages read" + ": " + userID);
		// Only rows at -1 are moved to -2, so both values stay negative and keep matching the
		// gameid<0 conversation queries.
		db.execSQL("UPDATE gamechat SET gameid=-2 WHERE gameid=-1 AND (sourceid=" + userID + " OR targetid=" + userID + ")");
	}
	
	/**
	 * Sort 1 is the read state; a join fetch stores 0, which isUnreadInvite treats as unread.
	 */
	public void markInviteRead(int gameID) {
		Log.v("drisk-f", "mark invite read" + ": " + gameID);		
		db.execSQL("UPDATE gamecache SET gameSort=1 WHERE _id=" + gameID + " AND type=3");
	}
	
	/**
	 * Requires the invite to be cached; see selectGame.
	 */
	public boolean isUnreadInvite(int gameID) {
		Cursor cursor = selectGame(gameID, 3);
		int gameSort = cursor.getInt(cursor.getColumnIndex("gameSort"));
		cursor.close();
		return gameSort == 0;
	}
	
	/**
	 * Also used with negative ids, in which case it clears conversation rows marked with that
	 * value.
	 */
	public void clearChat(int gameID) {
		db.execSQL("DELETE FROM gamechat WHERE gameid=" + gameID);
	}
	
	/**
	 * Deletes by message id alone, whatever game or conversation holds the message.
	 */
	public void deleteMessage(int messageID) {
		Log.v("drisk-m", "delete message: " + messageID);
		db.execSQL("DELETE FROM gamechat WHERE _id=" + messageID);
	}
	
	/**
	 * Removes every conversation line, read or unread, that the user sent or received.
	 */
	public void deleteConversation(int userID) {
		Log.v("drisk-m", "delete conversation" + ": " + userID);
		String queryString = "DELETE FROM gamechat WHERE "
			+ "gameid<0 AND ("
			+ "sourceid=" + userID + " OR "
			+ "targetid=" + userID + ")";
		db.execSQL(queryString);
	}
	
	/**
	 * Caps stored chat by deleting the oldest rows. A negative id means all conversation messages
	 * together, capped at 100; otherwise the chat of one game, capped at 30.
	 */
	public void limitChat(int id) {
		String where; // clause for the query
		if( id < 0 ) {
			where = "gameid<0";
		} else {
			where = "gameid=" + id;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS count FROM gamechat WHERE " + where, null);
		
		if ( cursor.moveToFirst() == false ) { // no chat
			Log.v("drisk-o", "no chat");
		} else {
			Log.v("drisk-o", "limit chat (" + id + "): " + cursor.getInt(0));
			int limit = (id < 0) ? 100 : 30;
			// Example: 45 lines in one game gives 45 - 30 = 15 rows to trim.
			int amountTrim = cursor.getInt(0) - limit; // how much to trim
			if ( amountTrim > 0 ) {
				Log.v("drisk-o", "chat amountTrim: " + amountTrim);
				
				cursor.close();
				// The first cursor is closed before reuse; the last close below then closes
				// whichever cursor is current.
				cursor = db.rawQuery("SELECT _id FROM gamechat WHERE " + where + " ORDER BY _id ASC LIMIT " + amountTrim, null);
				// The last of the amountTrim lowest ids is the cutoff; with 15 to trim it is the
				// 15th-smallest _id.
				cursor.moveToLast(); // select the max
				int maxID = cursor.getInt(0);

				// Deleting all ids up to and including the cutoff removes exactly the amountTrim
				// oldest rows within the same filter.
				db.execSQL("DELETE FROM gamechat WHERE " + where + " AND _id<=?", new String[]{Integer.toString(maxID)});
			}
		}
		cursor.close();		
	}
	
	/**
	 * Replaces the whole friendship table with the given list; an empty array leaves it empty.
	 */
	public void setFriends(Friendship[] friends) {
		clearFriends();
		for(Friendship friend : friends ) {
			insertFriendship(friend);
		}
	}
	
	/**
	 * One row per direction; cacheSyncFriend stores the two directions of a pair as separate rows.
	 */
	public void insertFriendship(Friendship friendship) {
		ContentValues initialValues = new ContentValues(5);
		initialValues.put("userID", friendship.getUserID());
		initialValues.put("userName", friendship.getUserName());
		initialValues.put("friendID", friendship.getFriendID());
		initialValues.put("friendName", friendship.getFriendName());
		initialValues.put("status", friendship.getStatus());
		initialValues.put("sortOrder", friendship.getSortOrder());	

		db.insert("friendship", null, initialValues);
	}
	
	/**
	 * Matches on the user and friend pair only, so duplicate rows for the pair are all removed.
	 */
	public void deleteFriendship(Friendship friendship) {
		db.execSQL("DELETE FROM friendship WHERE userID=? AND friendID=?", new String[] { Integer.toString(friendship.getUserID()), Integer.toString(friendship.getFriendID()) });
	}
	
	public void clearFriends() {
		db.execSQL("DELETE FROM friendship");
	}
	
	/**
	 * Returns null when no row matches. With several matching rows, only the first is built, and
	 * Friendship reads it from the cursor's current row.
	 */
	public Friendship getFriendship(int userID, int friendID) {
		Friendship friendship = null;
		String queryString = "SELECT * FROM friendship"
		+ " WHERE userID=" + userID + " AND friendID=" + friendID;
		Cursor cursor = db.rawQuery(queryString, null);
		if ( cursor.moveToFirst() ) {
			friendship = new Friendship(cursor);
		}
		cursor.close();
		return friendship;
	}
	
	/**
	 * Saves the stats of player slots 0 to 5 under the game id; the snapshot row must already
	 * exist, which insertTransient ensures.
	 */
	public void insertTransientStats(int gameID, StatsTracker tracker) {
		for (int i = 0; i < 6; ++i) insertTransientStats(gameID, i, tracker.getPlayerStats(i));
	}
    private void insertTransientStats(int id, int playerID, int[] stats) {
        for (int i = 0; i < stats.length; ++i) {
            // Zero values are skipped, so loading sets only the non-zero stats and leaves the
            // others as the tracker already holds them.
            if ( stats[i] == 0 ) continue;
            ContentValues initialValues = new ContentValues(4);
            initialValues.put("_id", id);
            initialValues.put("statPlayer", playerID);
            initialValues.put("statKey", i);
            initialValues.put("statValue", stats[i]);
            long result = db.insert("m_trans_stat", null, initialValues);
            Log.v("drisk", "save stat: (" + playerID + ") " + i + " -> " + stats[i] + " = " + result);
        }
    }
	/**
	 * Writes each stored (player, key, value) row back into the tracker; rows come in no set
	 * order, since each setStat call stands alone.
	 */
	public void loadTransientStats(int id, StatsTracker tracker) {
		String queryString = "SELECT * FROM m_trans_stat WHERE _id=" + id;
		Cursor cursor = db.rawQuery(queryString, null);
		cursor.moveToPosition(-1);
		
		int columnPlayer = cursor.getColumnIndex("statPlayer");
		int columnKey = cursor.getColumnIndex("statKey");
		int columnValue = cursor.getColumnIndex("statValue");
		
		Log.v("drisk", "loaded (" + cursor.getCount() + ") stats");
		while(cursor.moveToNext()) {
			Log.v("drisk", "load stat: (" + cursor.getInt(columnPlayer) + ") " + cursor.getInt(columnKey) + " -> " + cursor.getInt(columnValue));
			tracker.setStat(cursor.getInt(columnPlayer), cursor.getInt(columnKey), cursor.getInt(columnValue));
		}
		cursor.close();
	}
	public void clearTransStats(int id) {
		db.execSQL("DELETE FROM m_trans_stat WHERE _id=" + id);
	}

    /**
     * Each turn is written with its events; both tables are keyed by the game id and the turn
     * count.
     */
    private void insertTransientReplay(int id, Replay replay) {
        for (Turn turn : replay.getTurns()) {
            insertTransientReplayTurn(id, turn);
        }
    }
    /**
     * Troops are packed to bytes with MultiUtil.arrayShortToByte, and loadTransientReplay unpacks
     * them with arrayByteToShort.
     */
    private void insertTransientReplayTurn(int id, Turn turn) {
        ContentValues initialValues = new ContentValues(5);

        initialValues.put("_id", id);
        initialValues.put("turnCount", turn.turnCount);
        initialValues.put("playerID", turn.playerID);
        initialValues.put("ownerMap", turn.ownerMap);
        initialValues.put("troopMap", MultiUtil.arrayShortToByte(turn.troopMap));

        long result = db.insert("m_trans_turn", null, initialValues);
        Log.v("drisk-r", "save turn " + turn.toString() + " = " + result);

        ArrayList<Event> events = turn.getEvents();
        for (int i = 0; i < events.size(); ++i) {
            // The list position becomes eventIndex, which loadTransientReplayEvent sorts on to
            // rebuild the original order.
            insertTransientReplayEvent(id, turn.turnCount, i, events.get(i));
        }
    }
    /**
     * stepPause is a boolean stored as 1 or 0 and read back with == 1.
     */
    private void insertTransientReplayEvent(int id, int turnCount, int eventIndex, Event event) {
        ContentValues initialValues = new ContentValues(6);

        initialValues.put("_id", id);
        initialValues.put("turnCount", turnCount);
        initialValues.put("eventIndex", eventIndex);
        initialValues.put("eventType", event.type);
        initialValues.put("eventTarget", event.target);
        initialValues.put("eventArg", event.arg);
        initialValues.put("stepPause", event.getStepPause());

        long result = db.insert("m_trans_event", null, initialValues);
        Log.v("drisk-r", "save event [" + turnCount + " : " + eventIndex + " ] " + event.toString() + " = " + result);
    }
	/**
	 * Rebuilds the replay in place: the replay's own turn list is emptied, refilled from stored
	 * turns in turnCount order, and then each turn is given its events.
	 */
	public void loadTransientReplay(int id, Replay replay) {
		// clear out the old stuff
		ArrayList<Turn> turns = replay.getTurns();
		turns.clear();
		Log.v("drisk-r", "cleared replay");
		
		// turns first
		String queryString = "SELECT * FROM m_trans_turn WHERE _id=" + id + " ORDER BY turnCount ASC";
		Cursor cursor = db.rawQuery(queryString, null);
		
		cursor.moveToPosition(-1);
		
		Log.v("drisk-r", "loaded (" + cursor.getCount() + ") replay turns");
		
		int columnTurnCount = cursor.getColumnIndex("turnCount");
		int columnPlayer = cursor.getColumnIndex("playerID");
		int columnOwnerMap = cursor.getColumnIndex("ownerMap");
		int columnTroopMap = cursor.getColumnIndex("troopMap");
		
		Turn turn;
		while(cursor.moveToNext()) {
			turn = new Turn(
					cursor.getShort(columnTurnCount),
					(byte)cursor.getShort(columnPlayer),
					cursor.getBlob(columnOwnerMap),
					MultiUtil.arrayByteToShort(cursor.getBlob(columnTroopMap))
					);
			turns.add(turn);
		}
		cursor.close();
		
		// Events are loaded after the turn cursor is closed, one query per turn, matched on
		// turnCount.
		for (Turn nTurn : turns) loadTransientReplayEvent(id, nTurn);
	}
    private void loadTransientReplayEvent(int id, Turn turn) {
        String sql = "SELECT * FROM m_trans_event WHERE _id=" + id + " AND turnCount=" + turn.turnCount + " ORDER BY eventIndex ASC";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToPosition(-1);

        int typeIndex = cursor.getColumnIndex("eventType");
        int targetIndex = cursor.getColumnIndex("eventTarget");
        int argIndex = cursor.getColumnIndex("eventArg");
        int stepIndex = cursor.getColumnIndex("stepPause");

        while (cursor.moveToNext()) {
            // Rows are ordered by eventIndex, so addEvent appends them in the order they were
            // saved.
            turn.addEvent(new Event(cursor.getInt(typeIndex), cursor.getInt(targetIndex), cursor.getInt(argIndex), cursor.getInt(stepIndex) == 1));
        }
		cursor.close();
    }
	/**
	 * Removes both replay tables' rows for the game, so a later insert does not mix old turns with
	 * new ones.
	 */
	public void clearTransReplay(int id) {
		db.execSQL("DELETE FROM m_trans_turn WHERE _id=" + id);
        db.execSQL("DELETE FROM m_trans_event WHERE _id=" + id);
    }

	/**
	 * Joins names into one string, each ending with a NUL character. Example: {"Ann", "Bob"} gives
	 * "Ann\0Bob\0".
	 */
	private String concatPlayers(String[] names) {
		StringBuffer buffer = new StringBuffer();
		for ( String player : names ) {
			buffer.append(trim(player) + '\0');
		}
		return buffer.toString();
	}
	
	private String trim(String input) {
		int maxSize = 40;
		int trimSize = 3;
		// Names of 40 or more characters keep their first 37 characters plus "...", so stored
		// names never exceed 40. Example: a 45-character name becomes 37 + 3 = 40 characters.
		if ( input.length() >= maxSize ) {
			input = input.substring(0, maxSize - trimSize) + "...";
		}
		return input;
	}
}
