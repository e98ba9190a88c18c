/*
 * Shows a player's card as a dialog. It opens at once with a loading message while a
 * LoaderPlayerCard fetches the player's data. statsLoaded stores the text and stats on the network
 * thread, and the loaded runnable, posted through the activity's handler, then rebuilds the
 * message on the UI thread from them. The runnable relies on statsLoaded having run first, since
 * it reads both fields.
 */
package com.game.drisk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.ConnectionPlayerCard;
import com.game.drisk.multi.LoaderPlayerCard;

import java.util.HashMap;

/**
 * Dialog with a player's card: the server's text for the player and their online stats.
 */
public class PlayerCard extends AlertDialog {
	private final OnlineActivity activity;
	private final int userID;
	private String text;
	/**
	 * Maps a ConnectionPlayerCard STAT_KEY to its value; it stays null until statsLoaded.
	 */
	private HashMap<Integer, Integer> stats;

	private final Runnable loadedRunnable = new Runnable() {
		public void run() {
			// Labels are in STAT_KEY order; a stat the server did not send is left out.
			String[] labels = getContext().getResources().getStringArray(R.array.player_card_stats);
			StringBuilder message = new StringBuilder(text);
			// The key is also the index into the labels array. For example, a map holding only the
			// win key adds a single line, the win label followed by ": " and its value.
			for (int key = ConnectionPlayerCard.STAT_KEY_WIN; key <= ConnectionPlayerCard.STAT_KEY_TROOP_LOSE; key++) {
				if (stats.containsKey(key))
					message.append('\n').append(labels[key]).append(": ").append(stats.get(key));
			}
			setMessage(message);
		}
	};

	public PlayerCard(OnlineActivity act, int userID) {
		super(act);
		this.activity = act;
		this.userID = userID;
		setTitle(R.string.app_name);
		setIcon(R.drawable.dialog_icon_drisk);
		setMessage(act.getText(R.string.player_card_loading));
		// A null listener means the OK button just closes the dialog.
		setButton(DialogInterface.BUTTON_POSITIVE, act.getText(R.string.dialog_ok), (DialogInterface.OnClickListener) null);
	}

	public OnlineActivity getActivity() {
		return activity;
	}

	public Handler getHandler() {
		return activity.getHandler();
	}

	public Runnable getLoadedRunnable() {
		return loadedRunnable;
	}

	/**
	 * Shows the card at once with a loading message; the stats fill it in when they arrive.
	 */
	public void loadAndShow() {
		show();
		// The loader receives the card itself, and through it reaches the activity, the handler
		// and statsLoaded.
		new LoaderPlayerCard(this, userID).load();
	}

	/**
	 * Called on the network thread, before the loaded runnable is posted.
	 */
	public void statsLoaded(String network, HashMap<Integer, Integer> stats) {
		Log.v("drisk", "player card " + userID + " loaded, " + stats.size() + " stats");
		this.text = network;
		this.stats = stats;
	}
}
