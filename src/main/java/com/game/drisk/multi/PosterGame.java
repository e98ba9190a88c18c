/*
 * Posts one game's state to the server on a background thread and reports the outcome to a
 * GameActivity. isPosting is true from post until one of the three outcome callbacks (success,
 * update error, connection error) runs. Each outcome posts the same multi-posted runnable, with
 * the multi error cleared, or set to a code, first. On success the server's stamps are written
 * into the connection's GameState.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterGame {
    private ConnectionPostGame postConnection;
    private GameActivity gameActivity;
    /**
     * updated holds -1 until the first successful post.
     */
    private int game, updated;
    private boolean isPosting;
    
    public PosterGame(GameActivity gameActivity, int game) {
        this.gameActivity = gameActivity;
        this.game = game;
        isPosting = false;
        updated = -1;
    }
    
    public void alertBanned() {
        gameActivity.runOnUiThread(
                OnlineActivity.getOverrideRunnable(gameActivity, 1));
    }
    
    /**
     * isPosting is cleared here, as in updateError.
     */
    public void connectionError(Exception e) {
        isPosting = false;
        // The shared connection-failure code, also used by the lobby posters.
        gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
        gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
    }
    
    public GameActivity getGameActivity() {
        return gameActivity;
    }
    
    /**
     * null before the first post, since no connection exists yet.
     */
    public GameState getGameState() {
        return postConnection == null ? null : postConnection.getGameState();
    }
    
    public boolean isPosting() {
        return isPosting;
    }
    
    public void post() {
        // The old error is cleared first, so the runnable does not show a stale code after this
        // post succeeds.
        gameActivity.clearMultiError();
        
        isPosting = true;
        postConnection = new ConnectionPostGame(Protocol.getServerIP(), Protocol.getStatePort(), game, this);
        new Thread(postConnection).start();
    }
    
    public void promptUpdate(int clientVersion) {
        gameActivity.runOnUiThread(
                OnlineActivity.getOverrideRunnable(gameActivity, 0));
    }
    
    public void updateError(int code) {
        Log.v("drisk-m", "update error: " + code);
        
        isPosting = false;
        gameActivity.setMultiError(code);
        gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
    }
    
    public void updateSuccess(int serverUpdated, int updated) {
        Log.v("drisk-m", "update success: " + updated);
        
        isPosting = false;
        // The stamps are set on the GameState before the runnable is posted, so the UI sees the
        // new values.
        this.updated = updated;
        
        GameState gameState = postConnection.getGameState();
        gameState.setUpdated(updated);
        gameState.setServerUpdated(serverUpdated);
        
        gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
    }
    
}
