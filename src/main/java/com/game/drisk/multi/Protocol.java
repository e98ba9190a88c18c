/*
 * Holds the shared codes and settings of the multiplayer client: message types, error codes, game
 * states, slot and status values, ports, and the rules for allowed account input. Three of the
 * groups share a high half-word: 0x0001 for message types, 0x0002 for errors and 0x0003 for game
 * states. Values in those groups therefore never collide with each other. The static getters
 * choose the port for each service and read the server address from settings.
 */
package com.game.drisk.multi;

import java.util.regex.Pattern;

public class Protocol
{
	/**
	 * Outcome values for stats; STAT_WITHDRAW, further down, completes this set with 2.
	 */
	public static final int STAT_LOSE = 1;
	public static final int STAT_WIN = 0;
	/**
	 * Account error codes run from 0 to 10 and reuse the same small integers as the other plain
	 * groups here. A value only has meaning once you know which kind of reply it came from.
	 */
	public static final int ACCOUNT_ERROR_ACTIVATING = 6;
	public static final int ACCOUNT_ERROR_ASSOCIATE_EXISTING = 7;
	public static final int ACCOUNT_ERROR_EMAIL_USED = 3;
	public static final int ACCOUNT_ERROR_ENCRYPT = 9;
	public static final int ACCOUNT_ERROR_INACTIVE = 1;
	public static final int ACCOUNT_ERROR_NAME_USED = 4;
	public static final int ACCOUNT_ERROR_NOT_FOUND = 0;
	public static final int ACCOUNT_ERROR_PASSWORD = 2;
	public static final int ACCOUNT_ERROR_PASSWORD_EMAIL = 10;
	public static final int ACCOUNT_ERROR_WRONG_TYPE = 8;
	public static final int ACCOUNT_REQUEST_GOOGLE = 2;
	public static final int ACCOUNT_REQUEST_LOGIN = 0;
	public static final int ACCOUNT_REQUEST_REGISTER = 1;
	public static final int ACCOUNT_TYPE_BORDER_SIEGE = 1;
	public static final int ACCOUNT_TYPE_DEFAULT = -1;
	public static final int ACCOUNT_TYPE_GOOGLE = 2;
	public static final int ACCOUNT_TYPE_UNREGISTERED = 0;
	public static final int BROWSE_PER = 10;
	public static final int CHAT_MAX_FRIEND_MESSAGES = 100;
	public static final int CHAT_MAX_GAME_MESSAGES = 30;
	public static final int CHAT_MAX_LENGTH = 140;
	/**
	 * CHAT_PORT, INVITES_PORT, STATE_PORT and USER_PORT all hold 51886. The getters below return
	 * USER_PORT for chat, invites, state and user-ID traffic, so changing one of the other three
	 * constants alone does not move those connections. NOTIFICATION_PORT, PERSISTENT_PORT and
	 * STATE_PORT_DEV hold distinct values.
	 */
	public static final int CHAT_PORT = 51886;
	public static final int CHAT_TARGET_ALL = 0;
	public static final String DEV_IP = "192.168.1.186";
	/**
	 * Error codes start at ERROR_NONE, 0x00020000, and are listed alphabetically rather than by
	 * value. The offsets are hex, so ERROR_PASSWORD at 0x00020010 sits 16 above ERROR_NONE, not
	 * 10.
	 */
	public static final int ERROR_CONNECTION = 0x00020006;
	public static final int ERROR_GAMEID = 0x00020001;
	public static final int ERROR_GAME_STARTED = 0x00020005;
	public static final int ERROR_NEXT_GONE = 0x00020009; /*GAME ERRORS*/
	public static final int ERROR_NONE = 0x00020000;
	public static final int ERROR_NOT_PLAYING = 0x00020007;
	public static final int ERROR_NOT_TURN = 0x00020008;
	public static final int ERROR_PASSWORD = 0x00020010; /*ACCOUNT ERRORS*/
	public static final int ERROR_POST_DB = 0x00020003;
	public static final int ERROR_POST_READ = 0x00020002;
	public static final int ERROR_SLOT_FULL = 0x00020004;
	public static final int ERROR_USERID = 0x00020011;
	public static final int FRIEND_STATUS_ACCEPTED = 1;
	public static final int FRIEND_STATUS_BLOCKED = 2;
	public static final int FRIEND_STATUS_INVITED = 0;
	public static final int GAME_ACK = 0x00030004;
	public static final int GAME_FULL = 0x00030001;
	public static final int GAME_LOBBY = 0x00030003;
	public static final int GAME_NOGAME = 0x00030005;
	public static final int GAME_QUICK = 0x00030002;
	public static final int GAME_TURN_COMPLETE = -2;
	public static final int GAME_TURN_LOBBY = -1;
	public static final int INVITES_PORT = 51886;
	public static final int LEADERBOARD_RATING = 0;
	public static final int LEADERBOARD_WINS = 1;
	public static final int MESSAGE_TYPE_CONVERSATION = 0;
	public static final int MESSAGE_TYPE_MESSAGE = 1;
	public static final int MESSAGING_ID_TYPE_ADM = 1;
	public static final int MESSAGING_ID_TYPE_GCM = 0;
	public static final int MESSAGING_ID_TYPE_NONE = -1;
	public static final int NOTIFICATION_PORT = 51887;
	public static final int PERSISTENT_NOTIFIER = -1;
	public static final int PERSISTENT_PORT = 51888;
	/**
	 * Slot states take the values 0 to 4.
	 */
	public static final int PLAYER_SLOT_AI = 1;
	public static final int PLAYER_SLOT_CLOSED = 2;
	public static final int PLAYER_SLOT_FULL = 3;
	public static final int PLAYER_SLOT_OPEN = 0; /*PLAYER CONSTANTS*/
	public static final int PLAYER_SLOT_PAD = 100;
	public static final int PLAYER_SLOT_SELF = 4;
	public static final int PLAYER_STATUS_DEFEAT = 2;
	public static final int PLAYER_STATUS_GONE = 3;
	public static final int PLAYER_STATUS_PLAYING = 0;
	public static final int PLAYER_STATUS_SKIPPED = 1;
	public static final int PLAYER_STATUS_WIN = 4;
	public static final int PROFILE_ERROR_EXISTING = 1;
	public static final int PROFILE_ERROR_NOT_FOUND = 0; /*PROFILE CONSTANTS*/
	public static final int PROFILE_REQUEST_ADD_FRIEND_BY_ID = 3;
	public static final int PROFILE_REQUEST_ADD_FRIEND_BY_NAME = 4;
	public static final int PROFILE_REQUEST_BLOCK_FRIEND = 6;
	public static final int PROFILE_REQUEST_CHANGE_PASSWORD = 2;
	public static final int PROFILE_REQUEST_CHANGE_USERNAME = 1; /*PROFILE REQUEST TYPES*/
	public static final int PROFILE_REQUEST_LIST_FRIENDS = 7;
	public static final int PROFILE_REQUEST_PASSWORD_RESET = 0;
	public static final int PROFILE_REQUEST_REMOVE_FRIEND = 5;
	public static final int PROFILE_REQUEST_UNKNOWN = -1;
	public static final String SERVER_IP = "203.0.113.185";
	/**
	 * getStatePort does not read this constant; it returns USER_PORT, which has the same value.
	 */
	public static final int STATE_PORT = 51886; //or 51889
	public static final int STATE_PORT_DEV = 51889;
	public static final int STAT_BATTLE_OFFSET = 100;
	public static final int STAT_B_TERRITORY_CONQUER = 0;
	public static final int STAT_B_TERRITORY_LOSE = 1;
	public static final int STAT_B_TROOP_KILL = 3;
	public static final int STAT_B_TROOP_LOSE = 4;
	public static final int STAT_B_TROOP_RECRUIT = 2;
	public static final int STAT_WITHDRAW = 2;
	/**
	 * Message type codes are listed alphabetically and their low half is hex. For example,
	 * TYPE_LIST_BROWSE at 0x00010012 sits 9 above TYPE_DELETE at 0x00010009.
	 */
	public static final int TYPE_CHAT = 0x00010016;
	public static final int TYPE_DELETE = 0x00010009;
	public static final int TYPE_DELETE_INVITE = 0x00010022;
	public static final int TYPE_DELETE_MESSAGE = 0x00010027;
	public static final int TYPE_ERROR = 0x00010001;
	public static final int TYPE_LEADERBOARD = 0x00010031;
	public static final int TYPE_LIST_BROWSE = 0x00010012;
	public static final int TYPE_LIST_INVITES = 0x00010021;
	public static final int TYPE_LIST_NOTIFICATION = 0x00010024;
	public static final int TYPE_LIST_UPDATE = 0x00010014;
	public static final int TYPE_LIST_USER = 0x00010011;
	public static final int TYPE_MESSAGE = 0x00010025;
	public static final int TYPE_PERSISTENT_CHAT = 0x00010018;
	public static final int TYPE_PERSISTENT_GAME = 0x00010010;
	public static final int TYPE_PLAYER_CARD = 0x00010020;
	public static final int TYPE_POST_CHAT = 0x00010017;
	public static final int TYPE_POST_GAME = 0x00010004; /*POST TYPES*/
	public static final int TYPE_POST_INVITE = 0x00010023;
	public static final int TYPE_POST_LOBBY = 0x00010005;
	public static final int TYPE_POST_MESSAGE = 0x00010026;
	public static final int TYPE_POST_SLOT = 0x00010006;
	public static final int TYPE_POST_WITHDRAW = 0x00010007;
	public static final int TYPE_PROFILE = 0x00010030;
	public static final int TYPE_REQUEST = 0x00010002;
	public static final int TYPE_REQUEST_LOBBY = 0x00010003;
	public static final int TYPE_USERID = 0x00010008;
	public static final int TYPE_USER_STATUS = 0x00010019;
	public static final int TYPE_VERSION = 0x00010015;
	public static final int USER_PORT = 51886;
	public static final int USER_STATUS_BANNED = 1;
	public static final int USER_STATUS_NORMAL = 0;
	public static final int USER_STATUS_WATCH = 2;
	public static final int VERSION_CODE = 56;
	/**
	 * This is the body of a regex character class, not a full pattern. The flag (?i) in the two
	 * patterns below lets a-z cover uppercase letters too. The escaped hyphen and brackets stay
	 * literal instead of forming a range or closing the class, and a caret that is not first is
	 * also literal. A slash and a backslash are not in the set.
	 */
	private static final String ACCOUNT_INPUT_CHARACTERS = "a-z0-9 ~.,:;|'\"_\\-=+!?@#$%^&*(){}\\[\\]<>";
	/**
	 * The leading caret negates the class, so this matches any single disallowed character. For
	 * example, "Bob/1".replaceAll(ACCOUNT_INPUT_REPLACE, "") gives "Bob1".
	 */
	public static final String ACCOUNT_INPUT_REPLACE = "(?i)[^" + ACCOUNT_INPUT_CHARACTERS + "]";
	public static final int VERSION_OFFSET = 10000000;
	/**
	 * The plus requires at least one character. With matches(), an empty string fails, and so does
	 * a string that contains even one disallowed character. With find(), any single allowed
	 * character is enough to succeed.
	 */
	public static final Pattern ACCOUNT_INPUT_PATTERN = Pattern.compile("(?i)[" + ACCOUNT_INPUT_CHARACTERS + "]+");
		
	public static int getChatPort()
	{
		return Protocol.USER_PORT;
	}
	
	public static int getInvitesPort()
	{
		return Protocol.USER_PORT;
	}
	
	public static int getNotificationPort()
	{
		return Protocol.NOTIFICATION_PORT;
	}
	
	/**
	 * The address is read from the settings on every call rather than cached here, and this getter
	 * does not use SERVER_IP.
	 */
	public static String getServerIP()
	{
		return com.game.drisk.SettingsManager.serverIP();
	}
	
	public static int getStatePort()
	{
		return Protocol.USER_PORT;
	}
	
	public static int getUIDPort()
	{
		return Protocol.USER_PORT;
	}
}
