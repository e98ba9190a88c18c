/*
 * Defines the local SQLite schema for cached games, chat messages, per-game transient state,
 * statistics, replay turns and events, and friendships. It also supplies the column names and
 * query strings the app uses against that schema. SQLiteOpenHelper opens the database named drisk
 * and calls onCreate on first use to run the seven CREATE statements, or onUpgrade when the stored
 * version differs from DB_VERSION. onUpgrade drops every table and rebuilds it through onCreate,
 * so no cached row survives a schema change. DatabaseContentProvider lists the same table names
 * and exposes them by URI.
 */
package com.game.drisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "drisk";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade on the next open, which
     * wipes all cached rows.
     */
    private static final int DB_VERSION = 50;

    /**
     * Games share one table and are told apart by KEY_GAME_TYPE, which holds one of the LIST_TYPE_
     * values; the primary key is (_id, type), so one game ID can appear once in each list.
     */
    public static final String TABLE_GAMES = "gamecache";
    public static final String KEY_GAME_ID = "_id";
    public static final String KEY_GAME_TYPE = "type";
    public static final String KEY_GAME_CREATOR = "creatorID";
    public static final String KEY_GAME_STIME = "serverTime";
    public static final String KEY_GAME_CTIME = "chatTime";
    public static final String KEY_GAME_UPDATED = "updated";
    public static final String KEY_GAME_PASSWORD = "password";
    public static final String KEY_GAME_MAP = "map";
    public static final String KEY_GAME_TURNCOUNT = "turnCount";
    public static final String KEY_GAME_REPLAYTURNCOUNT = "replayTurnCount";
    public static final String KEY_GAME_TURN = "turn";
    public static final String KEY_GAME_STAGE = "stage";
    public static final String KEY_GAME_PLAYERS = "players";
    public static final String KEY_GAME_NAMES = "playerNames";
    public static final String KEY_GAME_MODE = "mode";
    public static final String KEY_GAME_DEPLOY = "initial_deployment";
    public static final String KEY_GAME_CARDS = "card_redemption";
    public static final String KEY_GAME_COMBAT = "combat_resolution";
    public static final String KEY_GAME_FOG = "fog_of_war";
    public static final String KEY_GAME_SUPPLY = "supply_lines";
    public static final String KEY_GAME_TURNTIME = "turn_time";
    public static final String KEY_GAME_SOURCE_ID = "sourceID";
    public static final String KEY_GAME_SOURCE_NAME = "sourceName";
    public static final String KEY_GAME_SORT = "gameSort";
    
    /**
     * Used as VARCHAR lengths in CREATE_GAMES and CREATE_CHAT; SQLite does not enforce declared
     * lengths, so these cap nothing in the database itself.
     */
    public static final int PASSWORD_MAX = 10;
    public static final int PLAYER_NAME_MAX = 40;

    public static final String TABLE_CHAT = "gamechat";
    public static final String KEY_CHAT_ID = "_id";
    public static final String KEY_CHAT_GAME = "gameid";
    public static final String KEY_CHAT_SOURCE = "sourceid";
    public static final String KEY_CHAT_SOURCE_NAME = "sourceName";
    public static final String KEY_CHAT_TARGET = "targetid";
    public static final String KEY_CHAT_MESSAGE = "message";
    public static final String KEY_CHAT_STIME = "serverTime";
    public static final String KEY_CHAT_MTIME = "messageTime";

    /**
     * Stored in KEY_GAME_TYPE and written into several queries below as literals; for example,
     * SELECT_COUNT_INVITE ends up as SELECT COUNT(*) FROM gamecache WHERE type=3 AND gameSort=?.
     */
    public static final int LIST_TYPE_USER = 1;
    public static final int LIST_TYPE_BROWSE = 2;
    public static final int LIST_TYPE_INVITE = 3;

    /**
     * Both bind arguments are needed, ID then type, since the ID alone is not unique across lists.
     */
    public static final String SELECT_GAME = "SELECT * FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_ID + "=? AND " + KEY_GAME_TYPE + "=? LIMIT 1";
    /**
     * One bind argument, the list type; the result column is aliased count.
     */
    public static final String SELECT_COUNT = "SELECT COUNT(*) AS count FROM " + TABLE_GAMES + " WHERE "
            + KEY_GAME_TYPE + "=? ";
    /**
     * Ends with a dangling AND, so a caller must append a further condition before running it; the
     * list type is fixed to LIST_TYPE_USER.
     */
    public static final String SELECT_COUNT_GAMESORT = "SELECT COUNT(*) FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE
            + "=" + String.valueOf(LIST_TYPE_USER) + " AND ";
    /**
     * Matches the ID across every list type, so the count can be above one for a single game.
     */
    public static final String SELECT_COUNT_GAMEID = "SELECT COUNT(*) AS count FROM " + TABLE_GAMES + " WHERE "
            + KEY_GAME_ID + "=? ";
    /**
     * One bind argument, the game ID; counts every chat row of that game whatever its sender or
     * recipient.
     */
    public static final String SELECT_COUNT_MESSAGES = "SELECT COUNT(*) FROM " + TABLE_CHAT + " WHERE " + KEY_CHAT_GAME
            + "=?";
    /**
     * Takes three bind arguments in order: game ID, then a player ID matched as sender, then one
     * matched as recipient.
     */
    public static final String SELECT_COUNT_MESSAGES_FROM = SELECT_COUNT_MESSAGES + " AND ("
            + KEY_CHAT_SOURCE + "=? OR " + KEY_CHAT_TARGET + "=?)";
    public static final String SELECT_COUNT_INVITE = "SELECT COUNT(*) FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE
            + "=" + String.valueOf(LIST_TYPE_INVITE) + " AND " + KEY_GAME_SORT + "=?";

    /**
     * Holds one row per _id, the only primary key column; the owner map, troop map and cards are
     * kept in binary columns.
     */
    public static final String TABLE_TRANSIENT = "m_transient";
    public static final String KEY_TRANS_ID = "_id";
    public static final String KEY_TRANS_TURNCOUNT = "turnCount";
    public static final String KEY_TRANS_UPDATED = "updated";
    public static final String KEY_TRANS_STAGE = "stage";
    public static final String KEY_TRANS_CARDS = "cards";
    public static final String KEY_TRANS_OWNERS = "ownerMap";
    public static final String KEY_TRANS_TROOPS = "troopMap";
    public static final String KEY_TRANS_CARDSET = "cardsSet";
    public static final String KEY_TRANS_HASCONQ = "hasConquered";
    public static final String KEY_TRANS_TCURRENT = "territoryCurrent";
    public static final String KEY_TRANS_TTARGET = "territoryTarget";
    public static final String KEY_TRANS_TLAST = "territoryLast";
    public static final String KEY_TRANS_AVAILABLE = "availableTroops";
    public static final String KEY_TRANS_WITHHELD = "withheldTroops";

    /**
     * Keyed by (_id, statPlayer, statKey), so each ID holds one value per player per statistic.
     */
    public static final String TABLE_TRANS_STAT = "m_trans_stat";
    public static final String KEY_TRANS_STAT_ID = "_id";
    public static final String KEY_TRANS_STAT_PLAYER = "statPlayer";
    public static final String KEY_TRANS_STAT_KEY = "statKey";
    public static final String KEY_TRANS_STAT_VALUE = "statValue";

    /**
     * One row per turn of an ID, keyed by (_id, turnCount), holding that turn's owner and troop
     * maps.
     */
    public static final String TABLE_TRANS_REPLAY_TURN = "m_trans_turn";
    public static final String KEY_TRANS_REPLAY_TURN_ID = "_id";
    public static final String KEY_TRANS_REPLAY_TURN_COUNT = "turnCount";
    public static final String KEY_TRANS_REPLAY_TURN_PLAYER = "playerID";
    public static final String KEY_TRANS_REPLAY_TURN_OWNERS = "ownerMap";
    public static final String KEY_TRANS_REPLAY_TURN_TROOPS = "troopMap";

    /**
     * Events are keyed by (_id, turnCount, eventIndex), so within a turn each index is used once
     * and rows can be ordered by it.
     */
    public static final String TABLE_TRANS_REPLAY_EVENT = "m_trans_event";
    public static final String KEY_TRANS_REPLAY_EVENT_ID = "_id";
    public static final String KEY_TRANS_REPLAY_EVENT_COUNT = "turnCount";
    public static final String KEY_TRANS_REPLAY_EVENT_INDEX = "eventIndex";
    public static final String KEY_TRANS_REPLAY_EVENT_TYPE = "eventType";
    public static final String KEY_TRANS_REPLAY_EVENT_TARGET = "eventTarget";
    public static final String KEY_TRANS_REPLAY_EVENT_ARG = "eventArg";
    public static final String KEY_TRANS_REPLAY_EVENT_PAUSE = "stepPause";

    public static final int MESSAGE_UNREAD = -1;
    public static final int MESSAGE_READ = -2;

    /**
     * Returns the lowest _id among browse-list rows in a column aliased min; with no browse rows
     * MIN yields NULL.
     */
    public static final String SELECT_BROWSE_OFFSET = "SELECT MIN(_id) AS min FROM " + TABLE_GAMES + " WHERE "
            + KEY_GAME_TYPE + "=" + String.valueOf(LIST_TYPE_BROWSE);

    public static final String TABLE_FRIENDS = "friendship";
    public static final String KEY_FRIENDSHIP_ROWID = "_id";
    public static final String KEY_FRIENDSHIP_USERID = "userID";
    public static final String KEY_FRIENDSHIP_USERNAME = "userName";
    public static final String KEY_FRIENDSHIP_FRIENDID = "friendID";
    public static final String KEY_FRIENDSHIP_FRIENDNAME = "friendName";
    public static final String KEY_FRIENDSHIP_STATUS = "status";
    public static final String KEY_FRIENDSHIP_SORT = "sortOrder";
    /**
     * Counts friendship rows with status 0 whose friendID matches the single bind argument.
     */
    public static final String SELECT_COUNT_INVITE_FRIEND ="SELECT COUNT(*) FROM " + TABLE_FRIENDS + " WHERE " + KEY_FRIENDSHIP_STATUS
            + "=0 AND " + KEY_FRIENDSHIP_FRIENDID + "=?";
    
    /**
     * Every column except turn, stage, turn_time, turnCount, replayTurnCount and gameSort is NOT
     * NULL, and only sourceID and sourceName have defaults, so an insert must supply all the rest,
     * including _id and type.
     */
    private static final String CREATE_GAMES = "CREATE TABLE "
            + TABLE_GAMES
            + " ("
            + KEY_GAME_ID + " INTEGER UNSIGNED NOT NULL,"
            + KEY_GAME_TYPE
            + " TINYINT NOT NULL,"
            + KEY_GAME_CREATOR
            + " INTEGER NOT NULL,"
            + KEY_GAME_UPDATED
            + " INTEGER UNSIGNED NOT NULL,"
            + KEY_GAME_STIME
            + " INTEGER UNSIGNED NOT NULL,"
            + KEY_GAME_CTIME
            + " INTEGER UNSIGNED NOT NULL,"
            + KEY_GAME_PASSWORD
            + " VARCHAR("
            + PASSWORD_MAX
            + ") NOT NULL,"
            + KEY_GAME_MAP
            + " VARCHAR(32) NOT NULL,"
            + KEY_GAME_PLAYERS
            + " BINARY(24) NOT NULL,"
            + KEY_GAME_NAMES
            + " VARCHAR(255) NOT NULL,"
            + KEY_GAME_TURN
            + " TINYINT,"
            + KEY_GAME_STAGE
            + " TINYINT,"
            + KEY_GAME_MODE
            + " TINYINT NOT NULL,"
            + KEY_GAME_DEPLOY
            + " TINYINT NOT NULL,"
            + KEY_GAME_CARDS
            + " TINYINT NOT NULL,"
            + KEY_GAME_COMBAT
            + " TINYINT NOT NULL,"
            + KEY_GAME_FOG
            + " TINYINT NOT NULL,"
            + KEY_GAME_SUPPLY
            + " TINYINT NOT NULL,"
            + KEY_GAME_TURNTIME
            + " INTEGER,"
            + KEY_GAME_TURNCOUNT
            + " SMALLINT,"
            + KEY_GAME_REPLAYTURNCOUNT
            + " SMALLINT,"
            + KEY_GAME_SORT
            + " TINYINT,"
            + KEY_GAME_SOURCE_ID
            + " INTEGER NOT NULL DEFAULT 0,"
            + KEY_GAME_SOURCE_NAME
            + " VARCHAR("
            + PLAYER_NAME_MAX
            + ") NOT NULL DEFAULT '',"
            + "PRIMARY KEY("
            + KEY_GAME_ID
            + ", "
            + KEY_GAME_TYPE
            + ")"
            + ");";

    /**
     * Keyed by _id alone; because its type is INTEGER UNSIGNED rather than exactly INTEGER, it is
     * not an alias for the SQLite rowid, so each inserted message must carry its own _id.
     */
    private static final String CREATE_CHAT = "CREATE TABLE " + TABLE_CHAT + " (" + KEY_CHAT_ID
            + " INTEGER UNSIGNED NOT NULL," + KEY_CHAT_GAME + " INTEGER NOT NULL," + KEY_CHAT_SOURCE
            + " INTEGER NOT NULL," + KEY_CHAT_SOURCE_NAME + " VARCHAR(" + PLAYER_NAME_MAX + ") NOT NULL DEFAULT ''," + KEY_CHAT_TARGET
            + " INTEGER NOT NULL," + KEY_CHAT_MESSAGE + " VARCHAR(80) NOT NULL," + KEY_CHAT_MTIME
            + " INTEGER UNSIGNED NOT NULL," + KEY_CHAT_STIME + " INTEGER UNSIGNED NOT NULL," + "PRIMARY KEY("
            + KEY_CHAT_ID + ")" + ");";

    /**
     * All fourteen columns are NOT NULL with no defaults, so every insert must set each of them.
     */
    private static final String CREATE_TRANSIENT = "CREATE TABLE " + TABLE_TRANSIENT + " (" + KEY_TRANS_ID
            + " INTEGER UNSIGNED NOT NULL," + KEY_TRANS_TURNCOUNT + " SMALLINT UNSIGNED NOT NULL," + KEY_TRANS_UPDATED
            + " INTEGER UNSIGNED NOT NULL," + KEY_TRANS_STAGE + " TINYINT NOT NULL," + KEY_TRANS_OWNERS + " VARBINARY("
            + 100 + ") NOT NULL," + KEY_TRANS_TROOPS + " VARBINARY("
            + 200 + ") NOT NULL," + KEY_TRANS_CARDS
            + " BINARY(18) NOT NULL," + KEY_TRANS_CARDSET + " SMALLINT NOT NULL," + KEY_TRANS_HASCONQ
            + " TINYINT NOT NULL," + KEY_TRANS_TCURRENT + " TINYINT NOT NULL," + KEY_TRANS_TTARGET + " TINYINT NOT NULL,"
            + KEY_TRANS_TLAST + " TINYINT NOT NULL," + KEY_TRANS_AVAILABLE + " SMALLINT NOT NULL," + KEY_TRANS_WITHHELD
            + " SMALLINT NOT NULL," + "PRIMARY KEY(" + KEY_TRANS_ID + ")" + ");";

    private static final String CREATE_TRANS_STAT = "CREATE TABLE " + TABLE_TRANS_STAT + " (" + KEY_TRANS_STAT_ID
            + " INTEGER UNSIGNED NOT NULL," + KEY_TRANS_STAT_PLAYER + " TINYINT NOT NULL," + KEY_TRANS_STAT_KEY
            + " TINYINT NOT NULL," + KEY_TRANS_STAT_VALUE + " MEDIUMINT NOT NULL," + "PRIMARY KEY(" + KEY_TRANS_STAT_ID + ", "
            + KEY_TRANS_STAT_PLAYER + ", " + KEY_TRANS_STAT_KEY + ")" + ");";

    private static final String CREATE_TRANS_REPLAY_TURN = "CREATE TABLE " + TABLE_TRANS_REPLAY_TURN + " ("
            + KEY_TRANS_REPLAY_TURN_ID + " INTEGER UNSIGNED NOT NULL," + KEY_TRANS_REPLAY_TURN_COUNT
            + " SMALLINT UNSIGNED NOT NULL," + KEY_TRANS_REPLAY_TURN_PLAYER + " TINYINT NOT NULL,"
            + KEY_TRANS_REPLAY_TURN_OWNERS + " VARBINARY(" + 100 + ") NOT NULL,"
            + KEY_TRANS_REPLAY_TURN_TROOPS + " VARBINARY(" + 200
            + ") NOT NULL," + "PRIMARY KEY(" + KEY_TRANS_REPLAY_TURN_ID + ", " + KEY_TRANS_REPLAY_TURN_COUNT + ")" + ");";

    /**
     * UNSIGNED on eventIndex, eventTarget and eventArg is only part of the declared type; SQLite
     * will still store negative values there.
     */
    private static final String CREATE_TRANS_REPLAY_EVENT = "CREATE TABLE " + TABLE_TRANS_REPLAY_EVENT + " ("
            + KEY_TRANS_REPLAY_EVENT_ID + " INTEGER UNSIGNED NOT NULL," + KEY_TRANS_REPLAY_EVENT_COUNT
            + " SMALLINT UNSIGNED NOT NULL," + KEY_TRANS_REPLAY_EVENT_INDEX + " TINYINT UNSIGNED NOT NULL,"
            + KEY_TRANS_REPLAY_EVENT_TYPE + " TINYINT NOT NULL," + KEY_TRANS_REPLAY_EVENT_TARGET + " TINYINT UNSIGNED NOT NULL,"
            + KEY_TRANS_REPLAY_EVENT_ARG + " SMALLINT UNSIGNED NOT NULL," + KEY_TRANS_REPLAY_EVENT_PAUSE
            + " TINYINT NOT NULL," + "PRIMARY KEY(" + KEY_TRANS_REPLAY_EVENT_ID + ", " + KEY_TRANS_REPLAY_EVENT_COUNT
            + ", " + KEY_TRANS_REPLAY_EVENT_INDEX + ")" + ");";

    /**
     * Unlike the other tables, _id here is declared INTEGER PRIMARY KEY, which makes it the rowid,
     * so SQLite assigns it when an insert leaves it out.
     */
    private static final String CREATE_FRIENDSHIP = "CREATE TABLE "
            + TABLE_FRIENDS
            + " ("
            + KEY_FRIENDSHIP_ROWID
            + " INTEGER PRIMARY KEY,"
            + KEY_FRIENDSHIP_USERID
            + " INTEGER NOT NULL,"
            + KEY_FRIENDSHIP_USERNAME
            + " VARCHAR(255) NOT NULL,"
            + KEY_FRIENDSHIP_FRIENDID
            + " INTEGER NOT NULL,"
            + KEY_FRIENDSHIP_FRIENDNAME
            + " VARCHAR(255) NOT NULL," + KEY_FRIENDSHIP_STATUS + " INTEGER NOT NULL," + KEY_FRIENDSHIP_SORT + " TINYINT NOT NULL);";

    /**
     * Only records the name and version; the file is opened, and onCreate or onUpgrade run, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table references another, so the order of these statements does not matter; a new
        // table must be added here, dropped in onUpgrade and listed in the provider.
        db.execSQL(CREATE_GAMES);
        db.execSQL(CREATE_CHAT);
        db.execSQL(CREATE_TRANSIENT);
        db.execSQL(CREATE_TRANS_STAT);
        db.execSQL(CREATE_TRANS_REPLAY_TURN);
        db.execSQL(CREATE_TRANS_REPLAY_EVENT);
        db.execSQL(CREATE_FRIENDSHIP);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Cached data is discarded and the schema rebuilt on any version change
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSIENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_STAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_REPLAY_TURN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_REPLAY_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        // Rebuilding through onCreate makes the new schema match a fresh install; DROP IF EXISTS
        // lets this run even when an older version lacked some table.
        onCreate(db);
    }
}
