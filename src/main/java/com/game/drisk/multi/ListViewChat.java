/*
 * Binds chat cursor rows to three text views: the time column as a short local date and time, the
 * sender (plus any whisper target) as colored HTML names, and the message text. Each player id is
 * resolved to a slot index in the stored players array, and that index picks both the name and the
 * Player.COLORS entry. updatePlayers replaces the stored arrays when the roster changes.
 */
package com.game.drisk.multi;

import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ListViewChat implements SimpleCursorAdapter.ViewBinder {
	private static final int PLAYER_ID_GOD = -1;
	
	private int playerID;
	private int[] players;
	private String[] playerNames;
	
	public ListViewChat(int playerID, int[] players, String[] names) {
		updatePlayers(players, names);
	}
	
	private void doMessage(TextView message, String value, int source) {
		message.setText(": " + value);
	}
	
	private void doSource(TextView source, int sourceID, int targetID) {
		String name = getColoredName(sourceID);
		// A non-zero target id marks a whisper, so the whisper string and the target's colored
		// name follow the sender.
		if (targetID != 0) {
			Resources res = source.getContext().getResources();
			name = name + res.getString(R.string.chat_whispers) + getColoredName(targetID);
		}
		source.setText(Html.fromHtml(name, null, null));
	}
	
	private String getColoredName(int id) {
		// An id not found in players gets the plain label Drisk with no color; otherwise the slot
		// index found here picks the color.
		int index = MultiUtil.linearSearch(players, id, true);
		if (index == -1)
			return "Drisk";
		String name = MultiUtil.getPlayerName(players, id, playerNames);
		return ListViewGame.color(name, ListViewGame.intToHex(Player.COLORS[index]));
	}
	
	public int getPlayerID(int id) {
		// Ids are 1-based slot numbers: id 1 returns players[0].
		return players[id - 1];
	}
	
	public boolean setViewValue(View view, Cursor cursor, int col) {
		boolean bound = true;
		if (view.getId() == R.id.chat_time) {
			// The column holds seconds, so it is widened to long before the multiply by 1000 to
			// avoid int overflow.
			Date date = new Date((long) cursor.getInt(col) * 1000);
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());	
			((TextView) view).setText(df.format(date));
		} else if (view.getId() == R.id.chat_source) {
			doSource((TextView) view, cursor.getInt(col), cursor.getInt(cursor.getColumnIndex("targetid")));
		} else if (view.getId() == R.id.chat_message) {
			doMessage((TextView) view, cursor.getString(col), cursor.getInt(cursor.getColumnIndex("sourceid")));			
		} else {
			bound = false;
		}
		return bound;
	}

	public void updatePlayers(int[] players, String[] names) {
		this.players = MultiUtil.copyOf(players);
		this.playerNames = MultiUtil.copyOf(names);
	}
}
