/*
 * Shows a paged leaderboard tab inside the online list activity. It inflates its own layout once,
 * fetches pages through LoaderLeaderboard, and caches the results per leaderboard and page.
 * Control flows from fillView or a button press to loadLeaderboard, which either reuses cached
 * data or shows a loading dialog and asks the loader. The loader then calls setEntries and
 * doneLoading, which posts mListUpdater to the UI thread to refill the list, footer and
 * current-account row. mLeaderboard and mPage are shared by every step and select what is loaded,
 * stored and shown.
 */
package com.game.drisk.ui.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.multi.LoaderLeaderboard;
import com.game.drisk.ui.PlayerCard;

public class TabLeaderboard extends TabContent {

    private static final int DEFAULT_LEADERBOARD = 0;
    // list
    private final ListView mListView;
    private final View mFooterView;
    private final FrameLayout mContentFrame;
    private LeaderboardAdapter mAdapter;
    // data management
    private int mLeaderboard = DEFAULT_LEADERBOARD;
    private int mPage = 0;
    /**
     * Page cache keyed first by leaderboard index, then by page number. Only indexes 0 and 1 get
     * an inner map in the constructor, so mLeaderboard must be one of those before any cache
     * lookup.
     */
    private final SparseArray<SparseArray<LeaderboardEntry[]>> mCache;
    /**
     * One entry per leaderboard for the current account, shown in the row below the list.
     */
    private final SparseArray<LeaderboardEntry> mCacheSingles;
    /**
     * Total entry count per leaderboard. A missing key reads as 0, so getTotalPages gives 0 before
     * the first load.
     */
    private final SparseIntArray mCacheTotal;

    private final OnlineListActivity mActivity;
    private final LoaderLeaderboard mLoader;

    public TabLeaderboard(OnlineListActivity activity) {
        mActivity = activity;

        mContentFrame = new FrameLayout(mActivity);
        final LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_leaderboard, mContentFrame);

        mLoader = new LoaderLeaderboard(this);

        // list
        mAdapter = new LeaderboardAdapter(mActivity, R.layout.leaderboard_entry);
        mListView = (ListView) mContentFrame.findViewById(R.id.leaderboardList);
        mListView.setAdapter(mAdapter);
        mFooterView = mContentFrame.findViewById(R.id.leaderboardListFooter);

        // data management
        mCache = new SparseArray<SparseArray<LeaderboardEntry[]>>(2);
        mCache.put(0, new SparseArray<LeaderboardEntry[]>());
        mCache.put(1, new SparseArray<LeaderboardEntry[]>());
        mCacheSingles = new SparseArray<LeaderboardEntry>();
        mCacheTotal = new SparseIntArray();
    }

    private LeaderboardEntry[] getCachedEntries(int leaderboard, int page) {
        return mCache.get(leaderboard).get(page);
    }

    private LeaderboardEntry getCachedSingle(int leaderboard) {
        return mCacheSingles.get(leaderboard);
    }

    private int getCachedTotal(int leaderboard) {
        return mCacheTotal.get(leaderboard);
    }

    /**
     * For example, a total of 41 gives 41 / 20 = 2.05, rounded up to 3 pages. A total of 40 gives
     * exactly 2.
     */
    private int getTotalPages() {
        // 20 entries per page
        return (int) Math.ceil((float) getCachedTotal(mLeaderboard) / 20.0F);
    }

    private void loadLeaderboard(boolean useCache) {
        ((TextView) mContentFrame.findViewById(R.id.titleLeaderboardWhich)).setText(
                " [ "
                        + mActivity.getResources().getStringArray(R.array.leaderboard_labels)[mLeaderboard]
                        + " ]");
        // The cache counts as a hit only when both the page and the single entry are present.
        // Otherwise the data is fetched from the loader.
        if (useCache) {
            final LeaderboardEntry[] entries = mCache.get(mLeaderboard).get(mPage);
            final LeaderboardEntry single = mCacheSingles.get(mLeaderboard);
            if (entries != null && single != null) {
                doneLoading();
                return;
            }
        }
        mActivity.dialogDrisk(R.string.multi_loading_leaderboard);
        // setEntries later files the results under whatever mLeaderboard and mPage hold when it
        // runs.
        mLoader.loadLeaderboard(mLeaderboard, mPage);
    }

    private void showLeaderboardChooser() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.dialog_icon_drisk);
        builder.setTitle(R.string.multi_title_leaderboard);
        builder.setSingleChoiceItems(R.array.leaderboard_labels,
                mLeaderboard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the board that is already shown only dismisses the dialog,
                        // without reloading.
                        if (which == mLeaderboard) {
                            // just close it
                        } else {
                            mLeaderboard = which;
                            // Page numbers belong to each board, so switching boards restarts at
                            // the first page.
                            mPage = 0;
                            loadLeaderboard(true);
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    private void updateFooter() {
        final LeaderboardEntry[] entries = getCachedEntries(mLeaderboard, mPage);

        if (entries != null) {
            final boolean hasPrev = (mPage > 0);
            // For example, with 3 pages, page index 2 gives 3 < 3, which is false, so next is
            // disabled.
            final boolean hasNext = (mPage + 1 < getTotalPages());
            ((TextView) mFooterView.findViewById(R.id.leaderboard_footer_page)).setText("[ "
                    + (mPage + 1) + " / " + getTotalPages() + " ]");
            ((ImageView) mFooterView.findViewById(R.id.leaderboard_footer_prev)).setEnabled(hasPrev);
            ((ImageView) mFooterView.findViewById(R.id.leaderboard_footer_next)).setEnabled(hasNext);
        }
    }

    // callbacks
    @Override
    public void doneLoading() {
        mActivity.clearDialog();
        final LeaderboardEntry[] entries = getCachedEntries(mLeaderboard, mPage);
        // Without entries for the current page, the dialog is still cleared, but the list keeps
        // its old contents.
        if (entries != null) {
            mActivity.runOnUiThread(mListUpdater);
        }
    }

    @Override
    public void fillView(FrameLayout contentFrame) {
        // hide list buttons
        mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
        mActivity.findViewById(R.id.listButton).setVisibility(View.GONE);

        // populate
        contentFrame.removeAllViews();
        contentFrame.addView(mContentFrame);

        // load and display!
        loadLeaderboard(true);
    }

    public OnlineListActivity getActivity() {
        return mActivity;
    }

    // list handlers
    @Override
    public void launchButton(View v) {
        if (v.getId() == R.id.leaderboardButton) {
            showLeaderboardChooser();
        } else if (v.getId() == R.id.leaderboard_footer_prev) {
            // The page is not bounds-checked here; the footer enables prev only when mPage > 0 and
            // next only when another page exists.
            mPage--;
            loadLeaderboard(true);
        } else if (v.getId() == R.id.leaderboard_footer_next) {
            mPage++;
            loadLeaderboard(true);
        } else if (v.getId() == R.id.leaderboard_footer_first) {
            mPage = 0;
            loadLeaderboard(true);
        } else if (v.getId() == R.id.leaderboard_footer_last) {
            // For example, a total of 41 gives 3 pages, so this jumps to page index 2.
            mPage = (getTotalPages() - 1);
            loadLeaderboard(true);
        }
    }

    @Override
    public void launchRefresh(View v) {
        // Passing false skips the cache check, so the current page is always fetched again.
        loadLeaderboard(false);
    }

    @Override
    public void launchSelect(View anchor) {
        Log.v("drisk-f", "launchSelect");
        // The player id comes from a text view inside the tapped row. parseInt throws
        // NumberFormatException if that text is not an integer.
        final int playerId = Integer.parseInt(((TextView) anchor
                .findViewById(R.id.list_leaderboard_player_id)).getText().toString());
        new PlayerCard(mActivity, playerId).loadAndShow();
    }

    // interface
    public void setEntries(int total, LeaderboardEntry[] entries, LeaderboardEntry single) {
        mCache.get(mLeaderboard).put(mPage, entries);
        mCacheTotal.put(mLeaderboard, total);
        // Storing a placeholder means the cache check in loadLeaderboard still finds a single
        // entry, so a cached page is not refetched for lack of one.
        if (single == null) {
            // placeholder for the current account: unknown place and score
            single = new LeaderboardEntry(mLeaderboard, -1,
                    Integer.MIN_VALUE, mActivity.getAccount().getID(), mActivity
                    .getAccount().getUsername());
        }
        mCacheSingles.put(mLeaderboard, single);
    }

    protected void updateSingle() {
        final LeaderboardEntry single = getCachedSingle(mLeaderboard);
        LinearLayout view = (LinearLayout) mContentFrame.findViewById(R.id.leaderboard_single);
        view.setVisibility(View.VISIBLE);
        LeaderboardAdapter.populate(view, single, true);
    }

    // runnables
    private Runnable mListUpdater = new Runnable() {
        @Override
        public void run() {
            Log.v("drisk", "loaded leaderboard [" + mLeaderboard + "] ("
                    + mCache.get(mLeaderboard).get(mPage).length + ") of "
                    + mCacheTotal.get(mLeaderboard) + " @ " + mPage);
            mAdapter.clear();
            mAdapter.addAll(mCache.get(mLeaderboard).get(mPage));
            mAdapter.notifyDataSetChanged();
            updateFooter();
            updateSingle();
            mListView.setSelection(0);
        }
    };
}
