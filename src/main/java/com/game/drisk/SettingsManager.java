/*
 * Wraps one static SharedPreferences store in typed getters and putters for game rules, lobby and
 * multiplayer filters, notifications, account data and local stats, plus integer constants for the
 * stored choices. setPreferences must run before any other method, because every accessor
 * dereferences the shared prefs field. Many numeric choices are kept as decimal strings and parsed
 * with Integer.parseInt on read, while ids, counters and flags use native int, long and boolean
 * values. A static useMulti flag, turned on by setMultiSettings and off by clearUseMultiplayer or
 * setUseMultiplayer(false), switches several rule getters from the local keys to the multi_ keys
 * that setMultiSettings writes. Every write goes through a fresh Editor and a synchronous
 * commit().
 */
package com.game.drisk;

import android.content.SharedPreferences;
import android.util.Log;

import com.game.drisk.account.Account;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.util.Arrays;

/**
 * Provides static accessor methods for saved application settings, all backed by a single SharedPreferences
 * instance.
 */
public class SettingsManager {

    /**
     * Board drawing styles returned by boardStyle(), which falls back to DRAW_STYLE_PAPER rather
     * than DRAW_STYLE_DEFAULT when nothing is saved.
     */
    public static final int DRAW_STYLE_DEFAULT = 0;
    public static final int DRAW_STYLE_PAPER = 1;
    public static final int DRAW_STYLE_PEN = 2;
    public static final int DRAW_STYLE_MAP = 3;

    /**
     * Values read by lobbyDropBehavior() and multiDropBehavior(); both fall back to
     * DROP_AI_TAKEOVER.
     */
    public static final int DROP_AI_TAKEOVER = 0;
    public static final int DROP_RANDOMIZE = 1;
    public static final int DROP_NEUTRALIZE = 2;
    public static final int DROP_SKIP = 3;

    public static final int TURN_TIME_NEVER = 0;

    /**
     * Values of gameMode(), lobbyGameMode() and multiGameMode(), each falling back to
     * GAME_MODE_DOMINATION.
     */
    public static final int GAME_MODE_DOMINATION = 0;
    public static final int GAME_MODE_CAPITAL = 1;

    /**
     * Deployment is one int holding two bit groups: the own choices use bits 0 to 2 (mask 0x07)
     * and the place choices bits 3 to 6 (mask 0x78). One value from each group can be ORed
     * together and split apart again by deploymentSplitOwn and deploymentSplitPlace; a flag above
     * bit 6 would fall outside both masks.
     */
    public static final int DEPLOYMENT_OWN_MANUAL = 1 << 0;
    public static final int DEPLOYMENT_OWN_AUTO = 1 << 1;
    public static final int DEPLOYMENT_OWN_RANDOM = 1 << 2;

    /**
     * Place flags start at bit 3 so they never overlap the own flags; for example PLACE_AUTO is 16
     * and OWN_AUTO is 2, and together they make 18.
     */
    public static final int DEPLOYMENT_PLACE_MANUAL = 1 << 3;
    public static final int DEPLOYMENT_PLACE_AUTO = 1 << 4;
    public static final int DEPLOYMENT_PLACE_RANDOM = 1 << 5;
    public static final int DEPLOYMENT_PLACE_EVEN = 1 << 6;

    /**
     * Card redemption styles; CARD_STYLE_OFF is negative but is stored and parsed like the others,
     * as the string "-1".
     */
    public static final int CARD_STYLE_CLASSIC = 0;
    public static final int CARD_STYLE_RESET = 1;
    public static final int CARD_STYLE_VALUES = 2;
    public static final int CARD_STYLE_SINGLE = 3;
    public static final int CARD_STYLE_DOUBLE = 4;
    public static final int CARD_STYLE_FIXED = 5;
    public static final int CARD_STYLE_OFF = -1;

    /**
     * Combat values for combatResolution() and its lobby and multi variants, all of which fall
     * back to COMBAT_DICE_6.
     */
    public static final int COMBAT_DICE_6 = 0;
    public static final int COMBAT_DICE_9 = 1;
    public static final int COMBAT_1FOR1 = 2;

    public static final int SKIP_MAX_NONE = 0;
    public static final int SKIP_MAX_ONE = 1;
    public static final int SKIP_MAX_THREE = 3;
    public static final int SKIP_MAX_FIVE = 5;

    /**
     * aiSpeed() falls back to AI_SPEED_NORMAL when no speed is saved.
     */
    public static final int AI_SPEED_SLOW = 0;
    public static final int AI_SPEED_NORMAL = 1;
    public static final int AI_SPEED_FAST = 2;
    public static final int AI_SPEED_LIGHTNING = 3;
    public static final int AI_SPEED_INSTANT = 4;

    /**
     * aiStyle() falls back to AI_STYLE_BALANCED in local games and returns AI_STYLE_RANDOM in
     * multiplayer mode without reading any key.
     */
    public static final int AI_STYLE_DEFENSE = 0;
    public static final int AI_STYLE_BALANCED = 1;
    public static final int AI_STYLE_AGGRESSIVE = 2;
    public static final int AI_STYLE_RANDOM = 3;
    public static final int AI_STYLE_RANDOM_ALL = 4;

    public static final int MAP_ORIENTATION_AUTO = 0;
    public static final int MAP_ORIENTATION_DEVICE = 1;
    public static final int MAP_ORIENTATION_LANDSCAPE = 2;
    public static final int MAP_ORIENTATION_PORTRAIT = 3;

    /**
     * playSound() falls back to SOUND_ALWAYS.
     */
    public static final int SOUND_ALWAYS = 0;
    public static final int SOUND_HUMAN = 1;
    public static final int SOUND_NEVER = 2;

    /**
     * Passed to listViewOption and putListViewOption, which append the number to a fixed prefix,
     * so LIST_VIEW_LOBBY maps to the key "list_view_turn_3".
     */
    public static final int LIST_VIEW_TURN = 0;
    public static final int LIST_VIEW_WAIT = 1;
    public static final int LIST_VIEW_COMPLETE = 2;
    public static final int LIST_VIEW_LOBBY = 3;

    public static final int ANNOUNCEMENT_NONE = 0;

    /**
     * Fallback map name for mapFile(), lobbyMapFile() and multiMapFile() when no map has been
     * saved.
     */
    public static final String DEFAULT_MAP_FILE = "earth";
    public static final int[] TROOP_CYCLE = new int[] {1, 3, 5};

    /**
     * Shared store for every accessor; it stays null until setPreferences is called, and any
     * getter or putter used before that throws NullPointerException.
     */
    private static SharedPreferences prefs;

    // When true, game settings are read from the "multi_" keys saved by setMultiSettings().
    private static boolean useMulti = false;

    public static boolean GPUChecked () {
        return prefs.getBoolean("gpuChecked", false);
    }

    /**
     * The default AI_SPEED_NORMAL is turned into "1" so a missing key parses to 1; a saved string
     * that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int aiSpeed () {
        String strSpeed = Integer.toString(SettingsManager.AI_SPEED_NORMAL);
        int aiSpeed = Integer.parseInt(prefs.getString("ai_speed", strSpeed));

        return aiSpeed;
    }

    public static int aiStyle () {
        int aiStyle = SettingsManager.AI_STYLE_RANDOM;

        // Multiplayer games skip the saved local style and keep AI_STYLE_RANDOM.
        if (!useMulti) {
            String strStyle = Integer.toString(SettingsManager.AI_STYLE_BALANCED);
            aiStyle = Integer.parseInt(prefs.getString("ai_style", strStyle));
        }

        return aiStyle;
    }

    public static boolean alwaysReinforce () {
        boolean alwaysReinforce = false;

        // In multiplayer mode the saved preference is not read and false is returned.
        if (!useMulti)
            alwaysReinforce = prefs.getBoolean("always_reinforce", false);

        return alwaysReinforce;
    }

    public static long announcementChecked () {
        return prefs.getLong("announcement_checked", 0);
    }

    public static int announcementShown () {
        return prefs.getInt("announcement_shown", SettingsManager.ANNOUNCEMENT_NONE);
    }

    public static int boardStyle () {
        String strBoardStyle = Integer.toString(SettingsManager.DRAW_STYLE_PAPER);

        return Integer.parseInt(prefs.getString("board_style", strBoardStyle));
    }

    public static int cardStyle () {
        // With useMulti set, the value setMultiSettings copied from the game's card redemption
        // byte is read instead of the local choice; both keys hold decimal strings.
        String key = (useMulti) ? "multi_card_style" : "card_style";

        String strCardStyle = Integer.toString(SettingsManager.CARD_STYLE_CLASSIC);
        int cardStyle = Integer.parseInt(prefs.getString(key, strCardStyle));

        return cardStyle;
    }

    /**
     * Removes every key in the store, including account data, saved multiplayer settings and local
     * stats; useMulti is a static field and keeps its current value.
     */
    public static void clear () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit() writes synchronously and returns whether the write succeeded; the result is
        // discarded here and in every other putter.
        editor.commit();
    }

    public static void clearAccount () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("account_id");
        editor.commit();
    }

    /**
     * Writes an empty string instead of removing the key; lobbyPassword() returns "" either way.
     */
    public static void clearLobbyPassword () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lobby_password", "");
        editor.commit();
    }

    /**
     * Sets the stat to 0 under the same "local_stat_" prefix that getLocalStat and
     * incrementLocalStat use.
     */
    public static void clearLocalStat (String stat) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("local_stat_" + stat, 0);
        editor.commit();
    }

    /**
     * Removes the listed filter keys so their getters fall back to defaults; the flags for cards,
     * combat, deployment own and place, fog, mode and supply, and the value keys for deployment
     * own and place, fog, mode and supply, are not in this list and keep what was saved.
     */
    public static void clearMultiFilter () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("multi_filter_password");
        editor.remove("multi_filter_full");
        editor.remove("multi_filter_ai");
        editor.remove("multi_filter_map");
        editor.remove("multi_filter_turn_time");
        editor.remove("multi_filter_number_slots");
        editor.remove("multi_filter_map_value");
        editor.remove("multi_filter_deployment_value");
        editor.remove("multi_filter_cards_value");
        editor.remove("multi_filter_combat_value");
        editor.remove("multi_filter_turn_time_value");
        editor.remove("multi_filter_number_slots_value");
        editor.commit();
    }

    /**
     * Only resets the flag; the multi_ keys written by setMultiSettings stay stored and the multi*
     * getters still read them.
     */
    public static void clearUseMultiplayer () {
        useMulti = false;
    }

    public static int combatResolution () {
        String key = (useMulti) ? "multi_combat_resolution" : "combat_resolution";

        String strCombatResolution = Integer.toString(SettingsManager.COMBAT_DICE_6);
        int combatResolution = Integer.parseInt(prefs.getString(key, strCombatResolution));

        return combatResolution;
    }

    /**
     * Returns null until a custom locale has been saved.
     */
    public static String customLocale () {
        return prefs.getString("custom_locale", null);
    }

    /**
     * Returns null until a default locale has been saved.
     */
    public static String defaultLocale () {
        return prefs.getString("default_locale", null);
    }

    /**
     * In multiplayer mode the combined bits sit under one key; otherwise own and place are saved
     * separately and ORed here. With nothing saved, both branches give OWN_AUTO (2) | PLACE_AUTO
     * (16) = 18.
     */
    public static int deploymentMethod () {
        if (useMulti) {
            String strDeploymentMethod = Integer.toString(
                SettingsManager.DEPLOYMENT_OWN_AUTO | SettingsManager.DEPLOYMENT_PLACE_AUTO);
            int deploymentMethod =
                Integer.parseInt(prefs.getString("multi_deployment_method", strDeploymentMethod));

            return deploymentMethod;
        } else {
            String strDeploymentOwn =
                Integer.toString(SettingsManager.DEPLOYMENT_OWN_AUTO);
            int deploymentOwn =
                Integer.parseInt(prefs.getString("deployment_own", strDeploymentOwn));

            String strDeploymentPlace =
                Integer.toString(SettingsManager.DEPLOYMENT_PLACE_AUTO);
            int deploymentPlace =
                Integer.parseInt(prefs.getString("deployment_place", strDeploymentPlace));

            return deploymentOwn | deploymentPlace;
        }
    }

    /**
     * Keeps bits 0 to 2; for example 18 & 0x07 = 2, which is DEPLOYMENT_OWN_AUTO.
     */
    public static int deploymentSplitOwn (int deploymentMethod) {
        return deploymentMethod & 0x07;
    }

    /**
     * Keeps bits 3 to 6; for example 18 & 0x78 = 16, which is DEPLOYMENT_PLACE_AUTO.
     */
    public static int deploymentSplitPlace (int deploymentMethod) {
        return deploymentMethod & 0x78;
    }

    /**
     * Whether to allow panning and zooming by dragging the finger and pinching in the map.
     */
    public static boolean enablePanZoom () {
        return prefs.getBoolean("enable_pan_zoom", true);
    }

    /**
     * Whether to fast-forward the turn replay.
     */
    public static boolean fastForwardReplay () {
        return prefs.getBoolean("turn_replay_fast", false);
    }

    public static boolean fogOfWar () {
        // Same switch as cardStyle: useMulti selects the flag setMultiSettings derived from the
        // game's fog byte, and both keys default to false.
        String key = (useMulti) ? "multi_fog_of_war" : "fog_of_war";
        return prefs.getBoolean(key, false);
    }

    public static int gameMode () {
        String key = (useMulti) ? "multi_game_mode" : "game_mode";

        String strGameMode = Integer.toString(SettingsManager.GAME_MODE_DOMINATION);
        int gameMode = Integer.parseInt(prefs.getString(key, strGameMode));

        return gameMode;
    }

    public static String getAccountEmail () {
        return prefs.getString("account_email", null);
    }

    /**
     * Returns -1 when the key is absent, as after clearAccount(), which removes only this id while
     * name, email and mode stay stored.
     */
    public static int getAccountID () {
        return prefs.getInt("account_id", -1);
    }

    public static int getAccountMode () {
        return prefs.getInt("account_mode", -1);
    }

    public static String getAccountName () {
        return prefs.getString("account_name", null);
    }

    /**
     * Stats live under "local_stat_" plus the given name; a name never written returns 0.
     */
    public static int getLocalStat (String stat) {
        return prefs.getInt("local_stat_" + stat, 0);
    }

    public static String getPlayServiceReg () {
        return prefs.getString("playServiceReg", "");
    }

    public static int getPlayServiceRegAppVersion () {
        return prefs.getInt("playServiceRegAppVersion", 0);
    }

    /**
     * Parses the text written by putPlayerMap, which is Arrays.toString output such as "[2, 0,
     * 1]".
     */
    public static int[] getPlayerMap () {
        String strPlayerMap = prefs.getString("player_map", "");

        int[] playerMapInt;

        // An absent key gives "", and Arrays.toString of a null array gives "null"; both produce a
        // six-element array of zeros.
        if (strPlayerMap.equals("") || strPlayerMap.equals("null")) {
            playerMapInt = new int[6];
            Arrays.fill(playerMapInt, 0);
        } else {
            // Strips the leading '[' and trailing ']' and then splits on ", ", the separator
            // Arrays.toString uses, so "[2, 0, 1]" becomes "2, 0, 1" and then {2, 0, 1}.
            strPlayerMap = strPlayerMap.substring(1);
            strPlayerMap = strPlayerMap.substring(0, strPlayerMap.length()-1);
            String[] playerMap = strPlayerMap.split(", ");
    
            playerMapInt = new int[playerMap.length];

            for (int i = 0; i < playerMapInt.length; i++)
                playerMapInt[i] = Integer.parseInt(playerMap[i]);
        }
        
        return playerMapInt;
    }

    public static SharedPreferences getPreferences () {
        return prefs;
    }

    /**
     * Reads and then writes in two steps: a stored 4 with incrementBy 3 saves 7, and a stat never
     * written starts from 0. The sum is plain int addition and wraps past Integer.MAX_VALUE.
     */
    public static void incrementLocalStat (String localStat, int incrementBy) {
        int currentValue = getLocalStat(localStat);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("local_stat_" + localStat, currentValue + incrementBy);
        editor.commit();
    }

    public static boolean licensed () {
        return prefs.getBoolean("licensed", false);
    }

    /**
     * Every option shares the "list_view_turn_" prefix followed by its number and defaults to
     * true.
     */
    public static boolean listViewOption (int option) {
        return prefs.getBoolean("list_view_turn_" + option, true);
    }

    /**
     * The lobby* getters never consult useMulti; each reads its own "lobby_" key, using the same
     * default as the matching multi* getter where one exists.
     */
    public static int lobbyCardStyle () {
        String strCardStyle = Integer.toString(SettingsManager.CARD_STYLE_CLASSIC);
        int cardStyle = Integer.parseInt(prefs.getString("lobby_card_style", strCardStyle));

        return cardStyle;
    }

    public static int lobbyCombatResolution () {
        String strCombatResolution = Integer.toString(SettingsManager.COMBAT_DICE_6);
        int combatResolution =
            Integer.parseInt(prefs.getString("lobby_combat_resolution", strCombatResolution));

        return combatResolution;
    }

    public static int lobbyCreatorSlot () {
        return prefs.getInt("lobby_creator_slot", 0);
    }

    /**
     * Unlike multiDeploymentMethod, the lobby keeps own and place under two keys and combines them
     * here with OR; with nothing saved the result is 18.
     */
    public static int lobbyDeploymentMethod () {
        String strDeploymentOwn =
            Integer.toString(SettingsManager.DEPLOYMENT_OWN_AUTO);
        int deploymentOwn =
            Integer.parseInt(prefs.getString("lobby_deployment_own", strDeploymentOwn));

        String strDeploymentPlace =
            Integer.toString(SettingsManager.DEPLOYMENT_PLACE_AUTO);
        int deploymentPlace =
            Integer.parseInt(prefs.getString("lobby_deployment_place", strDeploymentPlace));

        return deploymentOwn | deploymentPlace;
    }

    public static int lobbyDropBehavior () {
        String strDropBehavior = Integer.toString(SettingsManager.DROP_AI_TAKEOVER);
        int dropBehavior = Integer.parseInt(prefs.getString("lobby_drop_behavior", strDropBehavior));

        return dropBehavior;
    }

    public static boolean lobbyFogOfWar () {
        return prefs.getBoolean("lobby_fog_of_war", false);
    }

    public static int lobbyGameMode () {
        String strGameMode = Integer.toString(SettingsManager.GAME_MODE_DOMINATION);
        int gameMode = Integer.parseInt(prefs.getString("lobby_game_mode", strGameMode));

        return gameMode;
    }

    public static String lobbyMapFile () {
        return prefs.getString("lobby_map_file", SettingsManager.DEFAULT_MAP_FILE);
    }

    public static String lobbyPassword () {
        return prefs.getString("lobby_password", "");
    }

    public static boolean lobbyRandomStart () {
        return prefs.getBoolean("lobby_random_start", true);
    }

    public static int lobbySkipMax () {
        String strSkipMax = Integer.toString(SettingsManager.SKIP_MAX_NONE);
        int skipMax = Integer.parseInt(prefs.getString("lobby_skip_max", strSkipMax));

        return skipMax;
    }

    public static boolean lobbySupplyLines () {
        return prefs.getBoolean("lobby_supply_lines", true);
    }

    /**
     * The default string "3600" is parsed directly, the same fallback multiTurnTime uses;
     * TURN_TIME_NEVER is 0.
     */
    public static int lobbyTurnTime () {
        String strTurnTime = "3600";
        int turnTime = Integer.parseInt(prefs.getString("lobby_turn_time", strTurnTime));

        return turnTime;
    }

    public static String mapFile () {
        // putMapFile writes only the local key; the multi key is filled by setMultiSettings from
        // the game's map.
        String key = (useMulti) ? "multi_map_file" : "map_file";

        return prefs.getString(key, SettingsManager.DEFAULT_MAP_FILE);
    }

    public static String mapFileExternal () {
        return prefs.getString("map_file_external", "");
    }

    public static boolean mapInclusion (String map) {
        // Each map has its own flag under "map_inclusion_" plus its name; a map never written
        // counts as included.
        return prefs.getBoolean("map_inclusion_" + map, true);
    }

    public static int mapOrientation () {
        String strMapOrientation = Integer.toString(SettingsManager.MAP_ORIENTATION_AUTO);
        int mapOrientation = Integer.parseInt(prefs.getString("map_orientation", strMapOrientation));

        return mapOrientation;
    }

    public static boolean mapTip () {
        // Starts true and only putMapTip changes it, always to false, so after one call it stays
        // false until clear().
        return prefs.getBoolean("map_tip", true);
    }

    public static boolean masked (int check, int mask) {  
        // True when check and mask share a set bit: masked(18, DEPLOYMENT_PLACE_AUTO) gives 16 >
        // 0, true, while masked(18, DEPLOYMENT_PLACE_EVEN) gives 0, false.
        return (check & mask) > 0;
    }

    /**
     * The multi* getters read the multi_ keys whatever useMulti holds.
     */
    public static int multiCardStyle () {
        String strCardStyle = Integer.toString(SettingsManager.CARD_STYLE_CLASSIC);
        int cardStyle = Integer.parseInt(prefs.getString("multi_card_style", strCardStyle));

        return cardStyle;
    }

    public static int multiCombatResolution () {
        String strCombatResolution = Integer.toString(SettingsManager.COMBAT_DICE_6);
        int combatResolution =
            Integer.parseInt(prefs.getString("multi_combat_resolution", strCombatResolution));

        return combatResolution;
    }

    /**
     * The stored value is the combined own|place bits copied from the game's initial deployment
     * byte, so it is split with deploymentSplitOwn and deploymentSplitPlace; with nothing saved it
     * is 18.
     */
    public static int multiDeploymentMethod () {
        String strDeploymentMethod = Integer.toString(
            SettingsManager.DEPLOYMENT_OWN_AUTO | SettingsManager.DEPLOYMENT_PLACE_AUTO);
        int deploymentMethod =
            Integer.parseInt(prefs.getString("multi_deployment_method", strDeploymentMethod));

        return deploymentMethod;
    }

    public static int multiDropBehavior () {
        String strDropBehavior = Integer.toString(SettingsManager.DROP_AI_TAKEOVER);
        int dropBehavior = Integer.parseInt(prefs.getString("multi_drop_behavior", strDropBehavior));

        return dropBehavior;
    }

    /**
     * Filter flags read "multi_filter_" plus the filter name, as written by setMultiFilter; the
     * AI, full and password flags default to true and all other flags default to false.
     */
    public static boolean multiFilterAI () {
        return prefs.getBoolean("multi_filter_ai", true);
    }

    public static boolean multiFilterCards () {
        return prefs.getBoolean("multi_filter_cards", false);
    }

    public static int[] multiFilterCardsValue () {
        return multiFilterValue("multi_filter_cards_value");
    }

    public static boolean multiFilterCombat () {
        return prefs.getBoolean("multi_filter_combat", false);
    }

    public static int[] multiFilterCombatValue () {
        return multiFilterValue("multi_filter_combat_value");
    }

    public static boolean multiFilterDeploymentOwn () {
        return prefs.getBoolean("multi_filter_deployment_own", false);
    }

    public static int[] multiFilterDeploymentOwnValue () {
        return multiFilterValue("multi_filter_deployment_own_value");
    }

    public static boolean multiFilterDeploymentPlace () {
        return prefs.getBoolean("multi_filter_deployment_place", false);
    }

    public static int[] multiFilterDeploymentPlaceValue () {
        return multiFilterValue("multi_filter_deployment_place_value");
    }

    public static boolean multiFilterFog () {
        return prefs.getBoolean("multi_filter_fog", false);
    }

    public static int[] multiFilterFogValue () {
        return multiFilterValue("multi_filter_fog_value");
    }

    public static boolean multiFilterFull () {
        return prefs.getBoolean("multi_filter_full", true);
    }

    public static boolean multiFilterMap () {
        return prefs.getBoolean("multi_filter_map", false);
    }

    public static String[] multiFilterMapValue () {
        String strMapValue = prefs.getString("multi_filter_map_value", "");
        // Map names are kept as one comma-joined string; an empty or absent value gives an empty
        // array, not the one-element {""} that "".split(",") would return.
        String[] strMapValueSplit = (strMapValue.equals("")) ? new String[0] : strMapValue.split(",");

        return strMapValueSplit;
    }

    public static boolean multiFilterMode () {
        return prefs.getBoolean("multi_filter_mode", false);
    }

    public static int[] multiFilterModeValue () {
        return multiFilterValue("multi_filter_mode_value");
    }

    public static boolean multiFilterNumberSlots () {
        return prefs.getBoolean("multi_filter_number_slots", false);
    }

    public static int[] multiFilterNumberSlotsValue () {
        return multiFilterValue("multi_filter_number_slots_value");
    }

    public static boolean multiFilterPassword () {
        return prefs.getBoolean("multi_filter_password", true);
    }

    public static boolean multiFilterSupply () {
        return prefs.getBoolean("multi_filter_supply", false);
    }

    public static int[] multiFilterSupplyValue () {
        return multiFilterValue("multi_filter_supply_value");
    }

    public static boolean multiFilterTurnTime () {
        return prefs.getBoolean("multi_filter_turn_time", false);
    }

    public static int[] multiFilterTurnTimeValue () {
        return multiFilterValue("multi_filter_turn_time_value");
    }

    /**
     * Shared by the numeric filter value getters: the comma-joined text written by setMultiFilter
     * is split on commas and passed to MultiUtil.arrayStringToInt, while an empty or absent key
     * returns a zero-length array without that call.
     */
    private static int[] multiFilterValue (String key) {
        String strValue = prefs.getString(key, "");
        int[] intValue = (strValue.equals("")) ? new int[0] : MultiUtil.arrayStringToInt(strValue.split(","));

        return intValue;
    }

    public static boolean multiFogOfWar () {
        return prefs.getBoolean("multi_fog_of_war", false);
    }

    public static int multiGameMode () {
        String strGameMode = Integer.toString(SettingsManager.GAME_MODE_DOMINATION);
        int gameMode = Integer.parseInt(prefs.getString("multi_game_mode", strGameMode));

        return gameMode;
    }

    public static String multiMapFile () {
        return prefs.getString("multi_map_file", SettingsManager.DEFAULT_MAP_FILE);
    }

    public static boolean multiRandomStart () {
        return prefs.getBoolean("multi_random_start", true);
    }

    public static int multiSkipMax () {
        String strSkipMax = Integer.toString(SettingsManager.SKIP_MAX_NONE);
        int skipMax = Integer.parseInt(prefs.getString("multi_skip_max", strSkipMax));

        return skipMax;
    }

    public static boolean multiSupplyLines () {
        return prefs.getBoolean("multi_supply_lines", true);
    }

    public static int multiTurnTime () {
        String strTurnTime = "3600";
        int turnTime = Integer.parseInt(prefs.getString("multi_turn_time", strTurnTime));

        return turnTime;
    }

    /**
     * Returns the last notified version code.
     * 
     * @return the last notified version code
     */
    public static int notifiedVersion () {
        return prefs.getInt("notified_version_code", 0);
    }

    public static int notifyFrequency () {
        // Kept as a string and parsed on read; "30" is used when nothing is saved.
        return Integer.parseInt(prefs.getString("notify_frequency", "30"));
    }

    public static int notifyFrequencyInMS () {
        // Treats the stored number as minutes and multiplies by 60000, so the default 30 gives
        // 1,800,000; this is int arithmetic and wraps for values above 35791.
        return notifyFrequency() * 60000;
    }

    public static int notifyFrequencyRunning () {
        return prefs.getInt("notify_frequency_running", 0);
    }

    public static boolean notifyLight () {
        return prefs.getBoolean("notify_light", true);
    }

    public static boolean notifyPush () {
        return prefs.getBoolean("notify_push", true);
    }

    public static boolean notifySound () {
        return prefs.getBoolean("notify_sound", true);
    }

    public static int notifySoundIndex () {
        // Kept as a string; an unset key parses "0".
        return Integer.parseInt(prefs.getString("notify_sound_index", "0"));
    }

    public static boolean notifyTypeFriends() {
        return prefs.getBoolean("notify_type_friends", true);
    }

    public static boolean notifyTypeInvite() {
        return prefs.getBoolean("notify_type_invite", true);
    }

    public static boolean notifyTypeMessage () {
        return prefs.getBoolean("notify_type_message", true);
    }

    public static boolean notifyTypeUpdate () {
        return prefs.getBoolean("notify_type_update", true);
    }

    public static boolean notifyVibrate () {
        return prefs.getBoolean("notify_vibrate", true);
    }

    public static int notifyVibratePattern () {
        return Integer.parseInt(prefs.getString("notify_vibrate_pattern", "0"));
    }

    public static int playSound () {
        String strSoundOption = Integer.toString(SettingsManager.SOUND_ALWAYS);
        int soundOption = Integer.parseInt(prefs.getString("play_sound", strSoundOption));

        return soundOption;
    }

    /**
     * The default -1 is turned into "-1" so an unset key parses back to -1.
     */
    public static int playerIcons () {
        String strPlayerIcons = Integer.toString(-1);

        return Integer.parseInt(prefs.getString("player_icons", strPlayerIcons));
    }

    /**
     * Writes id, mode, name and email in one commit, so the four account getters see them
     * together.
     */
    public static void putAccount (Account a) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("account_id", a.getID());
        editor.putInt("account_mode", a.getMode());
        editor.putString("account_name", a.getUsername());
        editor.putString("account_email", a.getEmail());

        editor.commit();
    }

    public static void putAnnouncementChecked (long announcementChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("announcement_checked", announcementChecked);
        editor.commit();
    }

    public static void putAnnouncementShown (int announcementShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("announcement_shown", announcementShown);
        editor.commit();
    }

    public static void putCustomLocale (String customLocale) {
        SharedPreferences.Editor editor = prefs.edit();
        // Android's editor treats a null value in putString as a removal, so customLocale()
        // returns null again after null is passed.
        editor.putString("custom_locale", customLocale);
        editor.commit();
    }

    public static void putDefaultLocale (String defaultLocale) {
        SharedPreferences.Editor editor = prefs.edit();
        // Logs the value at verbose level under the tag "drisk" before storing it.
        Log.v("drisk", "put default locale: " + defaultLocale);
        editor.putString("default_locale", defaultLocale);
        editor.commit();
    }

    public static void putFastForwardReplay (boolean fastForward) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("turn_replay_fast", fastForward);
        editor.commit();
    }

    public static void putGPUChecked (boolean gpuChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gpuChecked", gpuChecked);
        editor.commit();
    }

    public static void putGameMode (int gameMode) {
        SharedPreferences.Editor editor = prefs.edit();
        // Saved as a decimal string because gameMode() reads it with getString and
        // Integer.parseInt; an int under this key would make getString throw ClassCastException.
        editor.putString("game_mode", Integer.toString(gameMode));
        editor.commit();
    }

    public static void putLicensed (boolean licensed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("licensed", licensed);
        editor.commit();
    }

    public static void putListViewOption (int option, boolean listViewOption) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("list_view_turn_" + option, listViewOption);
        editor.commit();
    }

    public static void putLobbyCreatorSlot (int creatorSlot) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lobby_creator_slot", creatorSlot);
        editor.commit();
    }

    public static void putLobbyMapFile (String mapFile) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lobby_map_file", mapFile);
        editor.commit();
    }

    public static void putMapFile (String mapFile) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("map_file", mapFile);
        editor.commit();
    }

    public static void putMapFileExternal (String mapFileExternal) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("map_file_external", mapFileExternal);
        editor.commit();
    }

    public static void putMapInclusion (String map, boolean mapInclusion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("map_inclusion_" + map, mapInclusion);
        editor.commit();
    }

    public static void putMapTip () {
        SharedPreferences.Editor editor = prefs.edit();
        // Takes no argument, so it can only turn the tip off.
        editor.putBoolean("map_tip", false);
        editor.commit();
    }

    public static void putNotifiedVersion (int versionCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notified_version_code", versionCode);
        editor.commit();
    }

    public static void putNotifyFrequency (int frequency) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string to match the Integer.parseInt read in notifyFrequency().
        editor.putString("notify_frequency", Integer.toString(frequency));
        editor.commit();
    }

    public static void putNotifyFrequencyRunning (int running) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notify_frequency_running", running);
        editor.commit();
    }

    public static void putPlayServiceReg (String playServiceReg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playServiceReg", playServiceReg);
        // Saved in the same commit as the registration, so getPlayServiceRegAppVersion reports the
        // version stored at that time; it is 0 if putVersionCode has never run.
        editor.putInt("playServiceRegAppVersion", SettingsManager.versionCode());
        editor.commit();
    }

    public static void putPlayerMap (int[] playerMap) {
        SharedPreferences.Editor editor = prefs.edit();
        // Arrays.toString gives "[a, b, c]", the format getPlayerMap parses; a null array is saved
        // as "null", which getPlayerMap reads back as six zeros.
        editor.putString("player_map", Arrays.toString(playerMap));
        editor.commit();
    }

    public static void putQuickAll (boolean quickAll) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("quick_all", quickAll);
        editor.commit();
    }

    public static void putShowAnimations (boolean showAnimations) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_animations", showAnimations);
        editor.commit();
    }

    public static void putTroopCycle (int troopCycle) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("troop_cycle", troopCycle);
        editor.commit();
    }

    public static void putVersionCode (int versionCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version_code", versionCode);
        editor.commit();
    }

    public static boolean quickAll () {
        return prefs.getBoolean("quick_all", true);
    }

    public static boolean quickAttack () {
        return prefs.getBoolean("quick_attack", false);
    }

    public static boolean quickCenter () {
        return prefs.getBoolean("quick_center", true);
    }

    public static boolean quickSetup () {
        return prefs.getBoolean("quick_setup", true);
    }

    public static boolean quickStage () {
        return prefs.getBoolean("quick_stage", false);
    }

    public static boolean randomStart () {
        boolean randomStart = true;

        if (!useMulti) {
            // This branch runs only when useMulti is false, so the ternary selects "random_start";
            // in multiplayer mode true is returned without reading any key.
            String key = (useMulti) ? "multi_random_start" : "random_start";
            randomStart = prefs.getBoolean(key, true);
        }

        return randomStart;
    }

    public static boolean resetTroopCycle () {
        return prefs.getBoolean("reset_troop_cycle", true);
    }

    public static String serverIP () {
        return prefs.getString("server_ip", "127.0.0.1");
    }

    /**
     * Saves whether a filter is enabled, leaving its stored value(s) unchanged.
     * @param filter the filter to set
     * @param enabled whether the filter is enabled
     */
    public static void setMultiFilter (String filter, boolean enabled) {
        // Passing null makes the three-argument overload skip the value key, so saved values
        // survive.
        setMultiFilter(filter, enabled, null);
    }

    /**
     * Saves a filter to the preferences file, overriding any existing value of the specified key and converting
     * the String[] to a comma-separated String when it is not null.
     * @param filter the filter to set
     * @param enabled whether the filter is enabled
     * @param value the filter value(s) to set
     */
    public static void setMultiFilter (String filter, boolean enabled, String[] value) {
        SharedPreferences.Editor editor = prefs.edit();
        // For filter "map" this writes multi_filter_map and, below, multi_filter_map_value, the
        // keys multiFilterMap and multiFilterMapValue read; the value text comes from
        // MultiUtil.join with "," as separator, which the readers split on.
        editor.putBoolean("multi_filter_" + filter, enabled);

        if (value != null)
            editor.putString("multi_filter_" + filter + "_value", MultiUtil.join(value, ","));

        editor.commit();
    }

    /**
     * Saves the settings of the given multiplayer game to the preferences file, overwriting existing values,
     * so that the setting getters in this class return them.
     * 
     * Calling this method sets useMulti to true. To reset this value, call clearUseMultiplayer().
     * 
     * @param gs the GameState instance for this active game
     */
    public static void setMultiSettings (GameState gs) {
        // Set before anything is written, so the flag is on even if commit() fails.
        useMulti = true;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("multi_map_file", gs.getMap());
        editor.putString("multi_password", gs.getPassword());
        editor.putString("multi_game_mode", Integer.toString(gs.getMode()));
        editor.putString("multi_turn_time", Integer.toString(gs.getTurnTime()));
        // Byte values become decimal strings so the Integer.parseInt-based getters read them the
        // same way as the int-derived values above.
        editor.putString("multi_drop_behavior", Byte.toString(gs.getDropBehavior()));
        editor.putString("multi_deployment_method", Byte.toString(gs.getInitialDeployment()));
        editor.putString("multi_skip_max", Byte.toString(gs.getSkipMax()));
        editor.putString("multi_card_style", Byte.toString(gs.getCardRedemption()));
        editor.putString("multi_combat_resolution", Byte.toString(gs.getCombatResolution()));

        // Only a byte equal to 1 is saved as true; 0 or any other value is saved as false.
        editor.putBoolean("multi_random_start", gs.getRandomStart() == 1);
        editor.putBoolean("multi_fog_of_war", gs.getFogOfWar() == 1);
        editor.putBoolean("multi_supply_lines", gs.getSupplyLines() == 1);

        editor.commit();
    }

    public static void setPreferences (SharedPreferences sharedPreferences) {
        // Must run before any other method; calling it again points every accessor at the new
        // store.
        prefs = sharedPreferences;
    }

    public static void setUseMultiplayer (boolean b) {
        // Changes only the flag, so the getters then return whatever multi_ values are already
        // stored, or their defaults.
        useMulti = b;
    }

    public static boolean shakeAttack () {
        return prefs.getBoolean("shake_attack", true);
    }

    public static boolean showAnimations () {
        return prefs.getBoolean("show_animations", false);
    }

    /**
     * Whether to show the turn replay.
     */
    public static boolean showTurnReplay () {
        return prefs.getBoolean("turn_replay", true);
    }

    /**
     * Returns whether Skynet mode is enabled for the AI. In multiplayer games, this setting will always
     * return false, otherwise it returns its saved preference.
     */
    public static boolean skynetMode () {
        return (!useMulti) ? prefs.getBoolean("ai_skynet", true) : false;
    }

    public static boolean supplyLines () {
        // Same switch as fogOfWar, but both keys default to true.
        String key = (useMulti) ? "multi_supply_lines" : "supply_lines";
        return prefs.getBoolean(key, true);
    }

    public static int troopCycle () {
        // Returns 0 until putTroopCycle has run.
        return prefs.getInt("troop_cycle", 0);
    }

    public static boolean usePersistent () {
        return prefs.getBoolean("multi_use_persistent", true);
    }

    public static int versionCode () {
        // Returns 0 until putVersionCode has run; putPlayServiceReg copies this value when saving
        // a registration.
        return prefs.getInt("version_code", 0);
    }

}
