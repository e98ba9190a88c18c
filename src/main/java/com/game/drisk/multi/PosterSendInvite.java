/*
 * Sends lobby invites to the state port on a background thread, for a LobbyOnlineActivity. The
 * connection reads the lobby, the current user's slot and the account ID through this object.
 * Errors store a code and post the error runnable; success posts the invites runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterSendInvite {
    private ConnectionPostSendInvites postConnection;
    private LobbyOnlineActivity loa;
    
    public PosterSendInvite(LobbyOnlineActivity loa) {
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
    
    public void promptUpdate(int clientVersion) {
        loa.runOnUiThread(
                OnlineActivity.getOverrideRunnable(loa, 0));
    }
    
    public void sendInvites(int[] invites, int slot) {
        postConnection = new ConnectionPostSendInvites(Protocol.getServerIP(), Protocol.getStatePort(), this);
        // The invites and slot are set before the thread starts, so the worker sees them.
        postConnection.setInvites(invites, slot);
        new Thread(postConnection).start();
    }
    
    public void updateError(int code) {
        loa.setErrorCode(code);
        loa.getHandler().post(loa.getErrorRunnable());
    }
    
    /**
     * The number of sent invites is stored in the error-code field, which the invites runnable
     * reads as the result.
     */
    public void updateSuccess(int sentInvites) {
        loa.setErrorCode(sentInvites);
        loa.getHandler().post(loa.getInvitesRunnable());
    }
    
}
