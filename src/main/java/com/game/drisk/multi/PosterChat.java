/*
 * Drives chat traffic for one game's overlay. load and post each build a new ConnectionChat, mode
 * 0 or 1, hand it the message and last-updated time, and run it on its own thread. The connection
 * then calls back into this object, which passes results to the overlay's handler or to the
 * activity's UI thread. Each load or post replaces the connection that getConnection returns.
 */
package com.game.drisk.multi;

import android.content.Context;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.overlay.Overlay;

public class PosterChat {
    private ConnectionChat chatConnection;
    private int gameID;
    private Overlay overlay;
    
    public PosterChat(Overlay overlay, int gameID) {
        this.overlay = overlay;
        this.gameID = gameID;
    }
    
    /**
     * Runs the activity override runnable with argument 1 on the UI thread. promptUpdate does the
     * same with 0.
     */
    public void alertBanned() {
        overlay.getActivity().runOnUiThread(
            OnlineActivity.getOverrideRunnable(overlay.getActivity(), 1));
    }
    
    /**
     * gameIndex is ignored; the overlay's chat runnable reloads from its own state. The post is
     * skipped while the overlay has no handler.
     */
    public void chatPosted(int gameIndex) {
        if (overlay.getHandler() != null) {
            overlay.getHandler().post(overlay.getChatRunnable());
        }
    }
    
    /**
     * The stack trace is printed only when a handler exists.
     */
    public void connectionError(Exception e) {
        if (overlay.getHandler() != null) {
            overlay.getHandler().post(overlay.getChatErrorRunnable());
            e.printStackTrace();
        }
    }
    
    public ConnectionChat getConnection() {
        return chatConnection;
    }
    
    public Context getContext() {
        return overlay.getContext();
    }
    
    /**
     * Always 0 here; PosterMessage overrides this with the account ID.
     */
    public int getDriskID() {
        return 0;
    }
    
    public int getGameID() {
        return gameID;
    }
    
    public void load(ChatMessage chatMessage, int lastUpdated) {
        // Every setter must run before the thread starts, or the worker may read unset values.
        chatConnection = new ConnectionChat(Protocol.getServerIP(), Protocol.getChatPort(), this);
        chatConnection.setMessage(chatMessage);
        chatConnection.setMode(0);
        chatConnection.setUpdated(lastUpdated);
        new Thread(chatConnection).start();
    }
    
    public void post(ChatMessage chatMessage, int lastUpdated) {
        chatConnection = new ConnectionChat(Protocol.getServerIP(), Protocol.getChatPort(), this);
        chatConnection.setMode(1);
        chatConnection.setMessage(chatMessage);
        chatConnection.setUpdated(lastUpdated);
        new Thread(chatConnection).start();
    }
    
    public void promptUpdate(int clientVersion) {
        overlay.getActivity().runOnUiThread(
            OnlineActivity.getOverrideRunnable(overlay.getActivity(), 0));
    }
    
    public void setConnection(ConnectionChat connection) {
        chatConnection = connection;
    }
    
    /**
     * The error is stored on the overlay before the runnable is posted, so the runnable can read
     * it.
     */
    public void updateError(int error) {
        if (overlay.getHandler() != null) {
            overlay.setChatError(error);
            overlay.getHandler().post(overlay.getChatErrorRunnable());
        }
    }
    
}
