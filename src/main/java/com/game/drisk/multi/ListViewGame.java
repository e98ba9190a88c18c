/*
 * Binds online game list rows to their views. setViewValue switches on the view id and hands the
 * bound column to a helper that sets text, an icon or HTML, along with other columns it looks up
 * by name on the same cursor. Several columns are decoded first, such as the players blob into an
 * int array whose negative entries get special handling. The viewer's id in player decides the
 * status, join and win or lose icons. Timer views are also registered with the owning
 * OnlineListActivity, and any exception during binding raises a bad-data dialog whose button
 * clears the activity's data.
 */
package com.game.drisk.multi;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ListViewGame implements SimpleCursorAdapter.ViewBinder {
	private static final String MAP_RES_MISSING = "missing";
	private static final String NAME_SEPERATOR = ", ";
	/**
	 * Indexed directly by the combat column value, so that value must be 0 to 2.
	 */
	private static final int[] ICON_COMBAT_RES = { R.drawable.list_icon_combat_6, R.drawable.list_icon_combat_9, R.drawable.list_icon_combat_1_1 };
	/**
	 * Indexed by the cards value plus one, so values run from -1 to 5, with -1 selecting the first
	 * entry.
	 */
	private static final int[] ICON_CARDS_RES = { R.drawable.list_icon_cards_disabled, R.drawable.list_icon_cards_classic, R.drawable.list_icon_cards_classic_reset, R.drawable.list_icon_cards_values, R.drawable.list_icon_cards_single, R.drawable.list_icon_cards_double, R.drawable.list_icon_cards_fixed };
	
	public static void setGameID(TextView gameID, int value) {
		Resources res = gameID.getContext().getResources();
		gameID.setText(String.format(res.getString(R.string.multi_game_id), value));
	}
	
	public static void setModeIcon(ImageView image, int value) {
		int icon = R.drawable.list_icon_mode_domination;
		// Only mode 0 keeps the domination icon; every other value shows the capital icon.
		if (value == 0) {
		} else
			icon = R.drawable.list_icon_mode_capital;
		image.setImageResource(icon);
	}
	
	public static void setCombatIcon(ImageView image, int value) {
		image.setImageResource(ICON_COMBAT_RES[value]);
	}
	
	public static void setCardsIcon(ImageView image, int value) {
		image.setImageResource(ICON_CARDS_RES[value + 1]);
	}
	
	public static void setSupplyIcon(ImageView image, int value) {
		image.setImageResource(value == 1 ? R.drawable.list_icon_supply_on : R.drawable.list_icon_supply_off);
	}
	
	public static void setOwnershipIcon(ImageView image, int value) {
		int icon = R.drawable.list_icon_ownership_auto;
		// Flags are tested in the order 1, 2, 4 and the first match wins; a value matching none
		// keeps the auto icon.
		if (SettingsManager.masked(value, 1))
			icon = R.drawable.list_icon_ownership_manual;
		else if (SettingsManager.masked(value, 2))
			icon = R.drawable.list_icon_ownership_auto;
		else if (SettingsManager.masked(value, 4))
			icon = R.drawable.list_icon_ownership_random;
		image.setImageResource(icon);
	}
	
	public static void setPlacementIcon(ImageView image, int value) {
		int icon = R.drawable.list_icon_placement_auto;
		// Same pattern as ownership with flags 8, 16, 32 and 64 in that order; none matching
		// leaves the auto icon.
		if (SettingsManager.masked(value, 8))
			icon = R.drawable.list_icon_placement_manual;
		else if (SettingsManager.masked(value, 16))
			icon = R.drawable.list_icon_placement_auto;
		else if (SettingsManager.masked(value, 32))
			icon = R.drawable.list_icon_placement_random;
		else if (SettingsManager.masked(value, 64))
			icon = R.drawable.list_icon_placement_even;
		image.setImageResource(icon);
	}
	
	public static void setPasswordIcon(ImageView image, String value) {
		// Only visibility changes: an empty password hides the icon, and any other string shows
		// it.
		image.setVisibility((value.equals("")) ? View.INVISIBLE : View.VISIBLE);
	}
	
	public static void setFogIcon(ImageView image, int value) {
		image.setImageResource(value == 1 ? R.drawable.list_icon_fog_on : R.drawable.list_icon_fog_off);
	}
	
	public static String small(String text) {
		return "<small>" + text + "</small>";
	}
	
	public static String underline(String text) {
		return "<u>" + text + "</u>";
	}
	
	public static String color(String text, String color) {
		return "<font color='" + color + "'>" + text + "</font>";
	}
	
	public static String intToHex(int color) {
		// Drops the first two hex digits, the alpha byte of an ARGB color: 0xFFFF0000 gives
		// ffff0000, then ff0000, returned as #ff0000 for a font tag.
		String final_ = Integer.toHexString(color).substring(2);
		return "#" + final_;
	}
	
	public static boolean isDead(int player, int[] players) {
		for (int i = 0; i < players.length; i++) {
			// Entries may be negative, so the id is matched on its absolute value while
			// MultiUtil.isDead is given the signed entry.
			if (Math.abs(players[i]) == player && MultiUtil.isDead(players[i]))
				return true;
		}
		return false;
	}
	
	private void setPlayers(View view, String names, int game, int creator, int[] players, int turn) {
		Log.v("drisk-m", "game: " + game);
		Log.v("drisk-m", "players: " + Arrays.toString(players));
		
		// Names arrive as one NUL-separated string holding names only for slots that get a name
		// below, in slot order, which is why newPlayer advances separately from i.
		String[] pNames = names.split("\0");
		StringBuffer buffer = new StringBuffer();
		
		Log.v("drisk-m", "set names: " + Arrays.toString(pNames));
		
		int newPlayer = 0;
		for (int i = 0; i < players.length; i++) {
			int player = Math.abs(players[i]);
			// The creator's slot gets an extra image, src c followed by the slot index, before its
			// own entry.
			if (player == creator) {
				appendCreatorImage(buffer, i);
			}
			
			// Slot value 1 shows only an image: d when the entry is negative, w when turn is -2,
			// otherwise type 1, which maps to a.
			if (player == 1) {
				if (players[i] < 0) {
					appendPlayerImage(buffer, i, 3, true);
				} else {
					if (turn == -2) {
						appendPlayerImage(buffer, i, 4, true);
					} else {
						appendPlayerImage(buffer, i, player, true);
					}
				}
			} else if (player == 0) {
				appendPlayerImage(buffer, i, player, true);
			} else if (player == 2) {
				// Slot 2 is not listed
			} else {
				// Named players get an image without a separator only when negative (d) or when
				// turn is -2 (w); the name then follows with its own separator.
				if (players[i] < 0) {
					appendPlayerImage(buffer, i, 3, false);
				} else {
					if (turn == -2) {
						appendPlayerImage(buffer, i, 4, false);
					}
				}
				
				// The name is underlined when MultiUtil.isTurn reports this player's turn, and it
				// is colored by slot index i, not by newPlayer.
				boolean activeBool = MultiUtil.isTurn(players, turn, player);
				appendPlayerName(buffer, pNames[newPlayer], i, activeBool, players[i] < 0);
				newPlayer++;
			}
		}
		// Removes the trailing separator left by the last entry. This needs at least one entry, or
		// the negative length throws and setViewValue's catch shows the bad-data dialog.
		buffer.setLength(buffer.length() - NAME_SEPERATOR.length());
		TextView names1 = (TextView) view;
		iconGetter.setSize(names1.getTextSize());
		// Html.fromHtml asks iconGetter for a drawable for each img src built above, after the
		// getter has been given the view's text size.
		names1.setText(Html.fromHtml(buffer.toString(), iconGetter, null));
	}
	
	private void appendPlayerImage(StringBuffer pBuffer, int player, int type, boolean newLine) {
		char character = 'p';
		if (type == 0) {
			character = 'p';
		} else if (type == 3) {
			character = 'd';
		} else if (type == 4) {
			character = 'w';
		} else {
			character = 'a';
		}
		// The src is the type letter plus the slot index, for example d2 for a negative entry in
		// slot 2.
		pBuffer.append("<img src=\"" + character + player + "\" />");
		if (newLine) {
			pBuffer.append(NAME_SEPERATOR);
		}
	}
	
	private void appendCreatorImage(StringBuffer pBuffer, int player) {
		pBuffer.append("<img src=\"c" + player + "\" />");
	}
	
	private void appendPlayerName(StringBuffer pBuffer, String name, int player, boolean activeBool, boolean autoBool) {
		String text = color(name, intToHex(Player.COLORS[player]));
		if (activeBool) {
			text = underline(text);
		}
		pBuffer.append(text + NAME_SEPERATOR);
	}
	
	private void setInviteSource(View view, String source) {
		Resources res = view.getContext().getResources();
		String text = String.format(res.getString(R.string.multi_invite_source), source);
		((TextView) view).setText(text);
	}
	
	private boolean setTurnTime(View view, int turnTime) {
		// turn_values and turn_labels are parallel arrays: the index of the turn time, as a
		// string, in the first picks the label from the second.
		String[] timeStrings = res.getStringArray(R.array.turn_values);
		String timeValue = Integer.toString(turnTime);
		int valueIndex = MultiUtil.linearSearch(timeStrings, timeValue);
		// Returns false without touching the view when the time is not in turn_values.
		if (valueIndex == -1)
			return false;
		String[] timeLabels = res.getStringArray(R.array.turn_labels);
		String timeLabel = timeLabels[valueIndex];
		((TextView) view).setText(timeLabel);
		return true;
	}
	
	// Do timer
	private void setTimer(ListViewTimer timer, int gameID, int updated, int turnTime, boolean isInProgress) {
		// setValues must run before update, which reads those values to render the text.
		timer.setValues(updated, turnTime, isInProgress);
		timer.update();
		// Stores the view in the activity's timers, keyed by game id.
		ola.getTimers().put(gameID, timer);
	}
	
	private void setTurn(View view, int[] players, int creator, int whoseturn, int stage, String password) {
		int resICON = R.drawable.multi_icon_wait;
		// For whoseturn -1, the deploy icon shows only when MultiUtil.canDeploy allows it for the
		// password state and the logged-in account is the creator; otherwise the lobby icon shows.
		if (whoseturn == -1) {
			resICON = MultiUtil.canDeploy(players, password.equals("")) && creator == ola.getAccount().getID() ? R.drawable.multi_icon_deploy : R.drawable.multi_icon_lobby;
		} else if (MultiUtil.isGameOver(players)) {
			// Once the game is over, the viewer gets the lose icon if their entry is dead and the
			// win icon otherwise.
			resICON = isDead(player, players) ? R.drawable.multi_icon_lose : R.drawable.multi_icon_win;
		} else if (MultiUtil.isTurn(players, whoseturn, player)) {
			resICON = R.drawable.multi_icon_turn;
			// On the viewer's turn, stages 0 and 1 get their own icons; any other stage keeps the
			// generic turn icon.
			if (stage == 0)
				resICON = R.drawable.multi_icon_turn_own;
			if (stage == 1)
				resICON = R.drawable.multi_icon_turn_place;
		} else {
			if (isDead(player, players))
				resICON = R.drawable.multi_icon_lose;
			else
				resICON = R.drawable.multi_icon_wait;
		}
		((ImageView) view).setImageResource(resICON);
	}
	
	private void setUpdated(View view, int updated, int gameID) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		// updated is in seconds, and the 1000L factor makes the multiply happen in long
		// arithmetic.
		Date date = new Date((long) updated * 1000L);
		TextView updatedView = (TextView) view;
		updatedView.setText(df.format(date));
	}
	
	private void setMap(View view, String map) {
		String[] file = res.getStringArray(R.array.map_files);
		int index = MultiUtil.linearSearch(file, map);
		// A map not in map_files falls back to missing, so the drawable looked up is map_missing;
		// a listed name such as abc looks up map_abc.
		if (index == -1) {
			map = MAP_RES_MISSING;
		}
		ImageView mapView = (ImageView) view;
		int imageID = res.getIdentifier("map_" + map, "drawable", view.getContext().getPackageName());
		mapView.setImageResource(imageID);
	}
	
	private void setMapText(View view, String map) {
		String[] file = res.getStringArray(R.array.map_files);
		String[] name = res.getStringArray(R.array.map_names);
		int index = MultiUtil.linearSearch(file, map);
		// map_names is parallel to map_files; an unknown file name is shown as is.
		if (index != -1)
			map = name[index];
		((TextView) view).setText(map);
	}
	
	private void setJoinStatus(View view, int[] players, int creatorID, String password) {
		int imageID = R.drawable.multi_list_ok;
		
		// Checks run in priority order: own game, already joined, full, password protected; the ok
		// icon stays only if none apply.
		if (player == creatorID)
			imageID = R.drawable.multi_list_own;
		else if (GameState.playersContains(players, player) != -1)
			imageID = R.drawable.multi_list_joined;
		else if (GameState.playersFull(players))
			imageID = R.drawable.multi_list_full;
		else if (!password.equals(""))
			imageID = R.drawable.multi_list_password;
		
		((ImageView) view).setImageResource(imageID);
	}
	
	protected void clearData() {
		// Called from the bad-data dialog's button in setViewValue.
		ola.clearData();
	}

	private final OnlineListActivity ola;
	private final Resources res;
	/**
	 * Id of the viewing player, compared against player entries and the creator id.
	 */
	private final int player;
	private final boolean invites;
	private final HTMLIconGetter iconGetter;
	
	public ListViewGame(OnlineListActivity ola, int player, boolean invites) {
		this.ola = ola;
		this.res = ola.getResources();
		this.player = player;
		this.invites = invites;
		// Built after res is set because the getter is constructed from it.
		iconGetter = new HTMLIconGetter(res);
	}
	
	/**
	 * Returning true means the view was bound here; false, for unmatched ids or after an
	 * exception, leaves SimpleCursorAdapter to bind the view itself.
	 */
	public boolean setViewValue(View view, Cursor cursor, int col) {
		try {
			if (view.getId() == R.id.list_game_id) {
				setGameID((TextView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_mode) {
				setModeIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_combat) {
				setCombatIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_cards) {
				setCardsIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_supply) {
				setSupplyIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_ownership) {
				setOwnershipIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_placement) {
				setPlacementIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_password) {
				setPasswordIcon((ImageView) view, cursor.getString(col));
				return true;
			} else if (view.getId() == R.id.list_game_fog) {
				setFogIcon((ImageView) view, cursor.getInt(col));
				return true;
			} else if (view.getId() == R.id.list_game_map) {
				setMap(view, cursor.getString(col));
				return true;
			} else if (view.getId() == R.id.list_game_map_text) {
				setMapText(view, cursor.getString(col));
				return true;
			} else if (view.getId() == R.id.list_game_status) {
				// The bound column is whose turn it is; players, creatorID, stage and password are
				// read by name, so the cursor must include those columns.
				setTurn(view, MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))), 
						cursor.getInt(cursor.getColumnIndex("creatorID")), 
						cursor.getInt(col), 
						cursor.getInt(cursor.getColumnIndex("stage")), 
						cursor.getString(cursor.getColumnIndex("password")));
				return true;
			} else if (view.getId() == R.id.list_game_timer) {
				// A turn above -1 counts as active, but a finished game is made inactive and its
				// timer hidden. The view is made visible first because a recycled row may still be
				// GONE.
				boolean isActive = cursor.getInt(cursor.getColumnIndex("turn")) > -1;
				view.setVisibility(View.VISIBLE);
				if (isActive) {
					int[] players = MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players")));
					if (MultiUtil.isGameOver(players)) {
						isActive = false;
						view.setVisibility(View.GONE);
					}
				}
				setTimer((ListViewTimer) view, 
						cursor.getInt(cursor.getColumnIndex("_id")), 
						cursor.getInt(cursor.getColumnIndex("updated")), 
						cursor.getInt(col), 
						isActive);
				return true;
			} else if (view.getId() == R.id.list_game_join_status) {
				setJoinStatus(view, MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))), 
						cursor.getInt(cursor.getColumnIndex("creatorID")), 
						cursor.getString(col));
				return true;
			} else if (view.getId() == R.id.list_game_players) {
				setPlayers(view, cursor.getString(col), 
						cursor.getInt(cursor.getColumnIndex("_id")), 
						cursor.getInt(cursor.getColumnIndex("creatorID")), 
						MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))), 
						cursor.getInt(cursor.getColumnIndex("turn")));
				return true;
			} else if (view.getId() == R.id.list_game_updated) {
				setUpdated(view, cursor.getInt(col), cursor.getInt(cursor.getColumnIndex("_id")));
				return true;
			} else if (view.getId() == R.id.chatNew) {
				// The badge shows when the game's stored chat time from DatabaseAdapter is earlier
				// than this column's value.
				view.setVisibility((DatabaseAdapter.getInstance().getChatSTime(cursor.getInt(cursor.getColumnIndex("_id"))) < cursor.getInt(col)) ? View.VISIBLE : View.GONE);
				return true;
			} else if (view.getId() == R.id.list_game_turn_time) {
				boolean hasTimeOption = setTurnTime(view, cursor.getInt(col));
				if (!hasTimeOption) {
					// An unlisted turn time deletes this game's row through DatabaseAdapter and
					// shows a question mark instead.
					DatabaseAdapter.getInstance().deleteGame(cursor.getInt(cursor.getColumnIndex("_id")), 2);		
					((TextView) view).setText("?");
				}
				return true;
			} else if (view.getId() == R.id.list_game_source) {
				setInviteSource(view, cursor.getString(col));
				return true;
			}
		} catch (Exception e) {
			// Any failure, such as a missing column (index -1) or an out-of-range icon index,
			// shows the bad-data alert whose button calls clearData, then falls through to return
			// false.
			DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearData();
				}
			};
			OnlineListActivity.alertListError(ola, R.string.multi_bad_data, clear);
			e.printStackTrace();
		}
		return false;
	}
}
