/*
 * Reuses PosterChat's load and post connections for the messages tab. It has no overlay, so it
 * overrides every method that would touch one and routes each to the tab's activity.
 */
package com.game.drisk.multi;

import android.content.Context;
import android.util.Log;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.tabs.TabMessages;

public class PosterMessage extends PosterChat {

    private final TabMessages messagesTab;

    public PosterMessage(TabMessages messagesTab) {
        // A null overlay and game ID -1; none of the inherited methods that reach the overlay are
        // left in use.
        super(null, -1);
        this.messagesTab = messagesTab;
    }

    @Override
    public void alertBanned() {
        messagesTab.getActivity().runOnUiThread(
                OnlineActivity.getOverrideRunnable(messagesTab.getActivity(), 1));
    }

    @Override
    public void chatPosted(int updated) {
        Log.v("drisk-f", "chatPosted (" + updated + ")");

        // A value above 100 is wrapped in one GameState with ID -1; otherwise the games list is
        // left empty.
        GameState[] games = updated > 100
                ? new GameState[] { new GameState(-1, updated) } : new GameState[0];
        messagesTab.getActivity().setGames(games);

        messagesTab.getActivity().getHandler().post(messagesTab.getActivity().getGamesLoadedRunnable());
    }

    @Override
    public void connectionError(Exception e) {
        // The fail runnable is posted only while the activity has a handler.
        if (messagesTab.getActivity().getHandler() != null) {
            messagesTab.getActivity().getHandler().post(messagesTab.getActivity().getFailRunnable());
        }
    }

    @Override
    public Context getContext() {
        return messagesTab.getActivity();
    }

    @Override
    public int getDriskID() {
        return messagesTab.getActivity().getAccount().getID();
    }

    @Override
    public void promptUpdate(int version) {
        messagesTab.getActivity().runOnUiThread(
                OnlineActivity.getOverrideRunnable(messagesTab.getActivity(), 0));
    }

    @Override
    public void updateError(final int status) {
        // Runs on the UI thread because messageError is a UI call and the connection calls this
        // from its worker thread.
        messagesTab.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                messagesTab.messageError(status);
            }
        });
    }

}
