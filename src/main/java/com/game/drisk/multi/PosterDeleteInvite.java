/*
 * Sends a list of invites to delete to the state port, on a background thread, and hands the
 * result to an OnlineListActivity. sendDeletes calls init first, so each send uses a fresh
 * connection. The connection reports back through doneDeleting, connectionError, alertBanned or
 * promptUpdate.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

public class PosterDeleteInvite {
    protected ConnectionPostDeleteInvite invitesConnection;
    private OnlineListActivity ola;
    
    public PosterDeleteInvite(OnlineListActivity ola) {
        this.ola = ola;
    }
    
    public void alertBanned() {
        ola.runOnUiThread(
                OnlineActivity.getOverrideRunnable(ola, 1));
    }
    
    public void connectionError(Exception e) {
        // Unlike PosterGame, no error code is stored; only the fail runnable is posted.
        ola.getHandler().post(ola.getFailRunnable());
    }
    
    /**
     * The list the server returns replaces the activity's games before the loaded runnable runs.
     */
    public void doneDeleting(GameState[] invites) {
        ola.setGames(invites);
        ola.getHandler().post(ola.getGamesLoadedRunnable());
    }
    
    public int getDriskID() {
        return ola.getAccount().getID();
    }
    
    protected void init() {
        invitesConnection = new ConnectionPostDeleteInvite(Protocol.getServerIP(), Protocol.getStatePort(), this);
    }
    
    public void promptUpdate(int clientVersion) {
        ola.runOnUiThread(
                OnlineActivity.getOverrideRunnable(ola, 0));
    }
    
    public void sendDeletes(int[] deleteList) {
        init();
        invitesConnection.setDeletes(deleteList);
        new Thread(invitesConnection).start();
    }
    
}
