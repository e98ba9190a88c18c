/*
 * Loads a lobby's GameState for a LobbyOnlineActivity on a background thread and signals the
 * activity through its handler when loading ends or fails.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class LoaderLobby {
	
	private ConnectionLoadLobby lobbyConnection;	
	private int gameID;
	private LobbyOnlineActivity loa;
	
	public LoaderLobby(LobbyOnlineActivity a) {
		loa = a;
	}

	public void alertBanned() {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, 1));
	}

	public void doneLoading() {
		loa.getHandler().post(loa.getLobbyLoadedRunnable());
	}

	public int getDriskID() {
        return loa.getAccount().getID();
    }

	/**
	 * Before load has run the connection field is null, so this call only works after load.
	 */
	public GameState getLobby() {
		return lobbyConnection.getLobby();
	}

	public void load() {
        // Uses the ID stored by setGameID; without that call the ID is 0.
        lobbyConnection = new ConnectionLoadLobby(Protocol.getServerIP(), Protocol.getStatePort(), gameID, this);
        new Thread(lobbyConnection).start();
	}

	public void promptUpdate(int required) {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, 0));
	}

	public void setError(int code) {
		loa.setErrorCode(code);
		loa.getHandler().post(loa.getErrorRunnable());
	}

	public void setGameID(int i) {
		gameID = i;
	}

}
