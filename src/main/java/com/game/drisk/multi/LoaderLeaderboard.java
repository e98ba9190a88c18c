package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.tabs.LeaderboardEntry;
import com.game.drisk.ui.tabs.TabLeaderboard;

/**
 * Fetches one page of a leaderboard for a TabLeaderboard on a background thread and feeds the
 * result back to the tab. Every failure path (ban, connection error, update prompt) first ends
 * loading with zero pages and null entries, so the tab leaves its loading state, and then shows
 * the matching notice on the activity.
 */
public class LoaderLeaderboard {
    
    protected ConnectionLeaderboard mLeaderboardConnection;
    private final TabLeaderboard mTab;
    private int mLeaderboardID;
    private int mLeaderboardPage;
    
    public LoaderLeaderboard(TabLeaderboard tab) {
        mTab = tab;
    }

    public void alertBanned() {
        doneLoading(0, null, null);
        mTab.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(mTab.getActivity(), 1));
    }

    public void connectionError(Exception e) {
        doneLoading(0, null, null);
        mTab.getActivity().getHandler().post(mTab.getActivity().getFailRunnable());
    }

    public void doneLoading(int pageCount, LeaderboardEntry[] entries, LeaderboardEntry selfEntry) {
        mTab.setEntries(pageCount, entries, selfEntry);
        mTab.doneLoading();
    }
    
    public int getDriskID() {
        return mTab.getActivity().getAccount().getID();
    }

    public int getLeaderboardID() {
        return mLeaderboardID;
    }

    public int getLeaderboardPage() {
        return mLeaderboardPage;
    }
    
    /**
     * Protected so a subclass can supply a different connection; it runs on every load, so each
     * request uses a new connection object.
     */
    protected void init() {
        mLeaderboardConnection = new ConnectionLeaderboard(Protocol.getServerIP(), Protocol.getStatePort(), this);
    }
    
    public void loadLeaderboard(int leaderboard, int page) {
        init();
        // Both values are stored before the thread starts, so the connection thread sees them
        // through getLeaderboardID and getLeaderboardPage.
        mLeaderboardID = leaderboard;
        mLeaderboardPage = page;
        new Thread(mLeaderboardConnection).start();
    }

    public void promptUpdate(int required) {
        doneLoading(0, null, null);
        mTab.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(mTab.getActivity(), 0));
    }

}
