/*
 * Posts the lobby that the LobbyOnlineActivity holds to the state port, on a background thread.
 * The connection reads the lobby through getLobby and reports back through the callbacks. Errors
 * store a code and post the error runnable; success stores the lobby ID and update time and posts
 * the lobby-posted runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterLobby {
    private ConnectionPostLobby postConnection;
    private LobbyOnlineActivity loa;
    
    public PosterLobby(LobbyOnlineActivity loa) {
        this.loa = loa;
    }
    
    public void alertBanned() {
        loa.runOnUiThread(
                OnlineActivity.getOverrideRunnable(loa, 1));
    }
    
    public void connectionError(Exception e) {
        // A connection failure uses the shared connection error code, so the same error runnable
        // handles it.
        loa.setErrorCode(Protocol.ERROR_CONNECTION);
        loa.getHandler().post(loa.getErrorRunnable());
    }
    
    public GameState getLobby() {
        return loa.getLobby();
    }
    
    public void post() {
        postConnection = new ConnectionPostLobby(Protocol.getServerIP(), Protocol.getStatePort(), this);
        new Thread(postConnection).start();
    }
    
    public void promptUpdate(int clientVersion) {
        loa.runOnUiThread(
                OnlineActivity.getOverrideRunnable(loa, 0));
    }
    
    public void updateError(int code) {
        loa.setErrorCode(code);
        loa.getHandler().post(loa.getErrorRunnable());
    }
    
    /**
     * The ID and time are stored before the runnable is posted, so the UI thread reads the new
     * values.
     */
    public void updateSuccess(int lobbyID, int updated) {
        loa.setLobbyID(lobbyID, updated);
        loa.getHandler().post(loa.getLobbyPostedRunnable());
    }
    
}
