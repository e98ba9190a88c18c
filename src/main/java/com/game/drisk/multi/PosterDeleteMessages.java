/*
 * Sends message deletions to the state port, on a background thread, and hands the result to an
 * OnlineListActivity. sendDeletes calls init first, so each send uses a fresh connection. The
 * connection reports back through doneDeleting, connectionError, alertBanned or promptUpdate.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

public class PosterDeleteMessages {
    protected ConnectionPostDeleteMessages messagesConnection;
    private OnlineListActivity ola;
    
    public PosterDeleteMessages(OnlineListActivity ola) {
        this.ola = ola;
    }
    
    public void alertBanned() {
        ola.runOnUiThread(
                OnlineActivity.getOverrideRunnable(ola, 1));
    }
    
    public void connectionError(Exception e) {
        ola.getHandler().post(ola.getFailRunnable());
    }
    
    /**
     * The returned list replaces the activity's games list before the loaded runnable is posted.
     */
    public void doneDeleting(GameState[] invites) {
        ola.setGames(invites);
        ola.getHandler().post(ola.getGamesLoadedRunnable());
    }
    
    public int getDriskID() {
        return ola.getAccount().getID();
    }
    
    protected void init() {
        messagesConnection = new ConnectionPostDeleteMessages(Protocol.getServerIP(), Protocol.getStatePort(), this);
    }
    
    public void promptUpdate(int clientVersion) {
        ola.runOnUiThread(
                OnlineActivity.getOverrideRunnable(ola, 0));
    }
    
    /**
     * deleteCount is passed on with the array, so the connection can use fewer entries than the
     * array holds.
     */
    public void sendDeletes(int[] deleteList, int deleteCount) {
        init();
        messagesConnection.setDeletes(deleteList, deleteCount);
        new Thread(messagesConnection).start();
    }
    
}
