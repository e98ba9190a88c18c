/*
 * Posts the current user's slot change in a lobby to the state port, on a background thread, for a
 * LobbyOnlineActivity. The connection reads the lobby, the slot, the account ID and
 * isCurrentPlayer through this object. Errors store a code and post the error runnable; success
 * posts the slot-posted runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterSlot {
    private ConnectionPostSlot postConnection;
    private LobbyOnlineActivity loa;
    
    public PosterSlot(LobbyOnlineActivity loa) {
        this.loa = loa;
    }
    
    public void alertBanned() {
        loa.runOnUiThread(
                OnlineActivity.getOverrideRunnable(loa, 1));
    }
    
    public void connectionError(Exception e) {
        loa.setErrorCode(Protocol.ERROR_CONNECTION);
        loa.getHandler().post(loa.getErrorRunnable());
    }
    
    public int currentUserSlot() {
        return loa.currentUserSlot();
    }
    
    public int getDriskID() {
        return loa.getAccount().getID();
    }
    
    public GameState getLobby() {
        return loa.getLobby();
    }
    
    public boolean isCurrentPlayer() {
        return loa.isCurrentPlayer();
    }
    
    public void post() {
        // Each post builds a new connection, so a post that is still running keeps its own.
        postConnection = new ConnectionPostSlot(Protocol.getServerIP(), Protocol.getStatePort(), this);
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
     * The update time is stored in the error-code field, and the slot-posted runnable reads it
     * from there.
     */
    public void updateSuccess(int updated) {
        loa.setErrorCode(updated);
        loa.getHandler().post(loa.getSlotPostedRunnable());
    }
    
}
