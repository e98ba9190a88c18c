/*
 * Runs six tabs inside one content frame, and only the current tab is live. Layout, list buttons,
 * the back key, load results and lifecycle calls are all passed to the current tab. Switching tabs
 * pauses the old one, drops the shared list loaders, then fills the frame with the new tab and
 * resumes it. No tab content is built until the first login completes, since the tabs read the
 * account. The tab that was shown is saved by its view id, so it comes back after a restart.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.game.drisk.R;
import com.game.drisk.services.TurnNotificationReceiver;
import com.game.drisk.ui.tabs.Tab;

/**
 * Social screen: six tabs share one content frame. The current tab fills it and gets the list
 * buttons, the back key, the load results and the lifecycle.
 */
public class FriendsActivity extends OnlineListActivity {
    /**
     * These are view ids in the friends layout. doMainLayout matches them against the saved or
     * default tab id.
     */
    private static final int[] TAB_IDS = { R.id.tab_invites, R.id.tab_messages,
            R.id.tab_tournaments, R.id.tab_profile, R.id.tab_friends, R.id.tab_leaderboards };
    // the tabs' list loaders; a tab restarts its own when it is shown
    private static final int[] TAB_LOADER_IDS = { LOADER_ID_GAMES_INVITES, LOADER_ID_CONVERSATIONS,
            LOADER_ID_MESSAGES, LOADER_ID_FRIENDS };

    private Tab currentTab;
    // the tabs read the account, so nothing is shown before the first login completes
    private boolean tabShown;

    /**
     * Every tab view shares this one listener, which casts the clicked view back to a Tab.
     */
    private final View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View tab) {
            selectTab((Tab) tab);
        }
    };

    /**
     * The loaders of the tab left are dropped, since they would deliver into views that are no
     * longer shown.
     */
    private void selectTab(Tab tab) {
        // The old tab is paused and unmarked before anything else, so it stops its work before the
        // frame is handed on. invalidate redraws the tab strip so it shows the change.
        currentTab.onPause();
        currentTab.setCurrent(false);
        currentTab.invalidate();
        // All four loaders are dropped whichever tab was left; the new tab restarts the ones it
        // needs when it is shown.
        for (int id : TAB_LOADER_IDS) {
            getSupportLoaderManager().destroyLoader(id);
        }

        currentTab = tab;
        currentTab.setCurrent(true);
        currentTab.invalidate();
        // The frame is filled before onResume, so the tab resumes with its views already in place.
        populateList();
        currentTab.onResume();
    }

    /**
     * Opens the saved tab, else messages when a message notification started the screen, else
     * friends (friend notifications start it with no extra).
     */
    @Override
    public void doMainLayout() {
        setContentView(R.layout.friends);

        // Saved state wins over the launch intent. A message notification opens the messages tab,
        // and anything else falls back to friends.
        int current = R.id.tab_friends;
        if (getInstance() != null) {
            current = getInstance().getInt("friendsTab", current);
        } else if (getIntent().getIntExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH, -1)
                == TurnNotificationReceiver.INTENT_LAUNCH_MESSAGES) {
            current = R.id.tab_messages;
        }

        // Each tab gets the activity as its parent and the shared click listener, and currentTab
        // becomes the one whose id matches.
        for (int id : TAB_IDS) {
            Tab tab = (Tab) findViewById(id);
            tab.setParent(this);
            tab.setOnClickListener(tabClick);
            if (id == current) {
                currentTab = tab;
            }
        }
        // This only marks the tab. Its content is filled later, in loginComplete.
        currentTab.setCurrent(true);
    }

    /**
     * Only clears the dialog: the status line of the base class belongs to the invites content.
     */
    @Override
    protected void gamesLoaded() {
        // The loaded games go straight to the current tab. It works out for itself what to show.
        clearDialog();
        currentTab.doneLoading(getGames());
    }

    public void launchButton(View button) {
        currentTab.launchButton(button);
    }

    public void launchRefresh(View button) {
        currentTab.launchRefresh(button);
    }

    public void launchSelect(View button) {
        currentTab.launchSelect(button);
    }

    @Override
    protected void loadFail() {
        // The base class handles the failure first, and then the tab gets null, which stands for a
        // failed load.
        super.loadFail();
        currentTab.doneLoading(null);
    }

    /**
     * Runs on every resume once logged in, so the tab is resumed here rather than in onResume.
     */
    @Override
    public void loginComplete() {
        // The first login fills the frame and lets the tab restore what it saved. Later logins
        // only resume the tab.
        if (!tabShown) {
            tabShown = true;
            populateList();
            currentTab.onRestore(getInstance());
        }
        currentTab.onResume();
    }

    @Override
    public void onBackPressed() {
        // The tab returns true when it handled the back key itself, for example by leaving one of
        // its own views; otherwise the activity goes back as usual.
        if (!currentTab.backKey()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Only pauses the tab. The matching resume comes from loginComplete.
        super.onPause();
        currentTab.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab's view id, which doMainLayout later compares against TAB_IDS.
        outState.putInt("friendsTab", currentTab.getId());
        currentTab.onSaveInstanceState(outState);
    }

    @Override
    protected void populateList() {
        // Each tab builds its own content into the shared frame.
        currentTab.doTab((FrameLayout) findViewById(R.id.tabContent));
    }
}
