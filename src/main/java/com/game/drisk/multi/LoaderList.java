/*
 * Requests lists of online games for an OnlineListActivity in three forms: browse, invites, or a
 * player's own games. Each time it builds a new ConnectionList, sets its type and parameters, and
 * runs it on a new thread. Results and failures go back to the activity, with gamesLoaded storing
 * the games before posting the loaded runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

import java.util.ArrayList;

public class LoaderList {
	
	protected ConnectionList listConnection;
	private OnlineListActivity ola;
	
	public LoaderList(OnlineListActivity a) {
		ola = a;
	}

	public void alertBanned() {
		ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, 1));
	}

	public void connectionError(Exception e) {
		ola.getHandler().post(ola.getFailRunnable());
	}

	public void gamesLoaded(GameState[] games) {
		ola.setGames(games);
		ola.getHandler().post(ola.getGamesLoadedRunnable());
	}

	public int getDriskID() {
		return ola.getAccount().getID();
	}

	/**
	 * Called at the start of each load method, so a previous connection object is replaced rather
	 * than reused.
	 */
	protected void init() {
		listConnection = new ConnectionList(Protocol.getServerIP(), Protocol.getStatePort(), this);
	}

	public void loadBrowseGames(int offset) {
		init();
        listConnection.setType(Protocol.TYPE_LIST_BROWSE);
        listConnection.setBrowseOffset(offset);
        new Thread(listConnection).start();
	}

	public void loadInviteGames(int lobbyUserID, ArrayList<GameStamp> stamps) {
		init();
       	listConnection.setType(Protocol.TYPE_LIST_INVITES);
       	listConnection.setUserID(lobbyUserID);
        listConnection.setGameStamps(stamps);
        new Thread(listConnection).start();
	}

	public void loadPlayerGames(int listGameType, ArrayList<GameStamp> stamps) {
		init();
        listConnection.setType(Protocol.TYPE_LIST_USER);
        // The list game type is passed through the connection's user ID setter.
        listConnection.setUserID(listGameType);
        listConnection.setGameStamps(stamps);
        new Thread(listConnection).start();
	}

	public void promptUpdate(int required) {
		ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, 0));
	}

	public void setNumUnfiltered(int i) {
		ola.setCountUnlimited(i);
	}

}
