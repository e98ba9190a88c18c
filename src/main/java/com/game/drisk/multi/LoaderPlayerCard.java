package com.game.drisk.multi;

import android.content.DialogInterface;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.PlayerCard;

import java.util.HashMap;

/**
 * Loads a user's stats for a PlayerCard on a background thread through the UID port. On success
 * the stats go to the card and its loaded runnable is posted. On a connection error a retry dialog
 * lets the user start a new load or cancel the card.
 */
public class LoaderPlayerCard {
    
    private final PlayerCard playerCard;
    private final int userID;
    private ConnectionPlayerCard connection;
    
    public LoaderPlayerCard(PlayerCard card, int id) {
        playerCard = card;
        userID = id;
    }
    
    public void alertBanned() {
        playerCard.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(playerCard.getActivity(), 1));
    }

    public void cancel() {
        playerCard.cancel();
    }
    
    public void connectionError(Exception e) {
        // The dialog is shown through runOnUiThread; its first button calls load again, which
        // creates a fresh connection, and its second cancels the card.
        playerCard.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                OnlineActivity.showDriskRetry(playerCard.getActivity(), R.string.multi_server_error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        load();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                });
            }
        });
    }
    
    public void load() {
        connection = new ConnectionPlayerCard(Protocol.getServerIP(), Protocol.getUIDPort(), userID, this);
        new Thread(connection).start();
    }
    
    public void promptUpdate(int required) {
        playerCard.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(playerCard.getActivity(), 0));
    }
    
    public void statsLoaded(String network, HashMap<Integer, Integer> stats) {
        playerCard.statsLoaded(network, stats);
        // Stats are stored on the card before the loaded runnable is posted, so the runnable sees
        // them.
        playerCard.getHandler().post(playerCard.getLoadedRunnable());
    }

}
