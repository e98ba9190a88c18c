/*
 * Base activity for screens that list online games from a local game cache. It owns one cursor
 * adapter, fed by a CursorLoader over the content provider's gamecache path, and a handler that
 * runs UI work posted from loading code and from a timer thread. A subclass implements
 * populateList and calls populateListFull or populateListSmall, which build the adapter on first
 * use and re-run the query after that. onLoadFinished then shows the rows or an empty-list
 * message. Loading starts with a progress dialog that the gamesLoaded or loadFail paths clear, and
 * while the activity is resumed a background loop refreshes every turn timer twice a second.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.ListViewTimer;
import com.game.drisk.multi.LoaderList;

import java.util.HashMap;

public abstract class OnlineListActivity extends OnlineActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader ids; onCreateLoader builds a loader only for GAMES_FULL and GAMES_SMALL and returns
     * null for any other id.
     */
    public static final int LOADER_ID_GAMES_FULL = 0;
    public static final int LOADER_ID_GAMES_SMALL = 1;
    public static final int LOADER_ID_GAMES_INVITES = 2;
    public static final int LOADER_ID_CONVERSATIONS = 3;
    public static final int LOADER_ID_MESSAGES = 4;
    public static final int LOADER_ID_CHAT = 5;
    public static final int LOADER_ID_FRIENDS = 6;
    
    /**
     * Held for other code through getGames and setGames; nothing in this class reads it.
     */
    private GameState[] games;
    /**
     * Set to -1 in onCreate and changed after that only through setCountUnlimited.
     */
    private int countUnlimited;
    
    /**
     * Footer row for the small list, inflated once in onCreate; it is hidden whenever a load
     * returns no rows.
     */
    private View loadMoreView;
    /**
     * A single adapter serves whichever list the subclass builds; the first populate call creates
     * it and later calls reuse it.
     */
    private CursorAdapterEnabled adapter;
    /**
     * The list and spinner from populateListFull, kept so onLoadFinished can swap their visibility
     * when the full load ends.
     */
    private ListView loadingList;
    private ProgressBar loadingListIcon;
    
    /**
     * Replaced with an empty map sized to the row count on each full load and cleared by
     * clearData; updateTurnTimers walks its values.
     */
    private HashMap<Integer,ListViewTimer> timers;
    private TurnTimers turnTimers;
    
    /**
     * Created with the activity, so it posts to the thread that built it, which for an activity is
     * the main thread; every runnable below runs there.
     */
    private Handler handler = new Handler();
    /**
     * Handed out by getGamesLoadedRunnable so loading code can post the success path to handler.
     */
    private Runnable gamesLoadedRunnable = new Runnable()
    {
        public void run()
        {
            gamesLoaded();
        }
    };
    private Runnable failRunnable = new Runnable()
    {
        public void run()
        {
            loadFail();
        }
    };
    /**
     * Posted by TurnTimers every half second, so the timer views are updated on the handler's
     * thread and not on the background thread.
     */
    private Runnable timersRunnable = new Runnable()
    {
        public void run()
        {
            updateTurnTimers();
        }
    };
    
    /**
     * Builds and shows a non-cancelable error dialog. The positive button, labelled with the
     * data-clear string, runs the caller's retry listener, and the negative one finishes the
     * activity. The builder is returned after show has already run.
     */
    public static AlertDialog.Builder alertListError(final OnlineListActivity activity,
            int message, DialogInterface.OnClickListener retry)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle(R.string.app_name);
        ad.setIcon(R.drawable.dialog_icon_drisk);
        ad.setCancelable(false);
        ad.setMessage(message);
        ad.setPositiveButton(R.string.dialog_data_clear,retry);
        ad.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                activity.finish();
            }
        });
        ad.show();
        
        return ad;
    }
    
    /**
     * Tolerates a null map, which is the state before the first full load finishes.
     */
    private void updateTurnTimers()
    {
        if (timers != null)
        {
            for (ListViewTimer timer : timers.values())
                timer.update();
        }
    }
    
    /**
     * Empties the timer map first, then wipes the shared database and calls populateList, so the
     * subclass re-queries an empty cache.
     */
    public void clearData()
    {
        if (timers != null)
            timers.clear();
        
        DatabaseAdapter.getInstance().clearAll();
        populateList();
    }
    
    /**
     * The null goes to the String overload, which hides the status view.
     */
    protected void clearStatus()
    {
        setStatus(null);
    }
    
    /**
     * Reached through gamesLoadedRunnable; removes the loading dialog and any status text.
     */
    protected void gamesLoaded()
    {
        clearDialog();
        clearStatus();
    }
    
    public CursorAdapterEnabled getAdapter()
    {
        return adapter;
    }
    
    public int getCountUnlimited()
    {
        return countUnlimited;
    }
    
    public Runnable getFailRunnable()
    {
        return failRunnable;
    }
    
    public GameState[] getGames()
    {
        return games;
    }
    
    public Runnable getGamesLoadedRunnable()
    {
        return gamesLoadedRunnable;
    }
    
    @Override
    public Handler getHandler()
    {
        return handler;
    }
    
    public HashMap<Integer,ListViewTimer> getTimers()
    {
        return timers;
    }
    public Runnable getTimersRunnable()
    {
        return timersRunnable;
    }
    
    /**
     * Shows the loading dialog before starting LoaderList; the gamesLoaded or loadFail path is
     * what clears it.
     */
    protected void loadBrowseGames(int gameType)
    {
        dialogDrisk(R.string.multi_loading_games);
        new LoaderList(this).loadBrowseGames(gameType);
    }
    /**
     * Reached through failRunnable; it clears the dialog before showing the connection error, so
     * the two are not shown together.
     */
    protected void loadFail()
    {
        clearDialog();
        alertConnectionError(this,null);
    }
    /**
     * Shows the loading dialog, then passes LoaderList the offset together with DatabaseAdapter's
     * player game stamps.
     */
    public void loadPlayerGames(int offset)
    {
        dialogDrisk(R.string.multi_loading_games);
        new LoaderList(this).loadPlayerGames(
                offset,
                DatabaseAdapter.getInstance().getPlayerGameStamps());
    }
    
    /**
     * Inflates the load-more footer and creates the TurnTimers task here, so both exist before
     * onResume starts the timer thread or a populate call adds the footer.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Prime some common objects
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = li.inflate(R.layout.load_more, null);
        
        countUnlimited = -1;
        
        turnTimers = new TurnTimers();
    }
    /**
     * Both loaders query the gamecache path with every column. GAMES_FULL keeps type 1 rows that
     * pass DatabaseAdapter's view filter and sorts them by gameSort, then by updated plus
     * turn_time ascending. GAMES_SMALL keeps type 2 rows with the highest _id first.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader = null;
        switch(id)
        {
            case LOADER_ID_GAMES_FULL:
                loader = new CursorLoader(
                        this,
                        Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamecache"),
                        new String[]{"*"}, // projection
                        "type=1 "+DatabaseAdapter.generateViewFilter(),
                        null, // selection args
                        "gameSort ASC, (updated+turn_time) ASC"
                );
                break;
            case LOADER_ID_GAMES_SMALL:
                loader = new CursorLoader(
                        this,
                        Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamecache"),
                        new String[]{"*"}, // projection
                        "type=2",
                        null, // selection args
                        "_id DESC"
                );
                break;
        }
        return loader;
    }
    /**
     * The new cursor is swapped in first so that getCount below reflects the fresh rows. The full
     * case also resets the timer map to that count and reveals the list that populateListFull hid.
     * For either list, zero rows show an empty-list message and hide the footer, and otherwise the
     * status is cleared; a full load of 0 rows shows multi_no_games_join.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
        
        switch(loader.getId())
        {
            case LOADER_ID_GAMES_FULL:
                timers = new HashMap<Integer,ListViewTimer>(adapter.getCount());
                loadingList.setVisibility(View.VISIBLE);
                loadingListIcon.setVisibility(View.INVISIBLE);
                if (adapter.getCount() == 0)
                {
                    setStatus(R.string.multi_no_games_join);
                    loadMoreView.setVisibility(View.GONE);
                }
                else
                    clearStatus();
                break;
            case LOADER_ID_GAMES_SMALL:
                if (adapter.getCount() == 0)
                {
                    setStatus(R.string.multi_no_games);
                    loadMoreView.setVisibility(View.GONE);
                }
                else
                    clearStatus();
                break;
        }
    }
    /**
     * Drops the cursor so the adapter keeps no reference to data the loader is about to close.
     */
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }
    
    /**
     * Stops the timer loop; the thread leaves after its current half-second sleep.
     */
    public void onPause()
    {
        super.onPause();
        if (turnTimers != null)
            turnTimers.kill();
    }
    /**
     * Starts a fresh thread on the same TurnTimers each time; run sets updating back to true, so a
     * resume after onPause restarts the loop.
     */
    public void onResume()
    {
        super.onResume();
        
        new Thread(turnTimers).start();
    }
    
    /**
     * clearData calls this after wiping the cache, to reload the list.
     */
    protected abstract void populateList();
    /**
     * Hides the list and shows the spinner until onLoadFinished reverses them. On the first call
     * it builds the adapter and starts the loader; on later calls the adapter already exists and
     * the loader is restarted to re-run the query.
     */
    protected void populateListFull(ListView list, ProgressBar bar)
    {
        loadingList = list;
        loadingListIcon = bar;
        
        loadingList.setVisibility(View.INVISIBLE);
        loadingListIcon.setVisibility(View.VISIBLE);
        
        if (adapter != null)
            getSupportLoaderManager().restartLoader(LOADER_ID_GAMES_FULL, null, this);
        else
        {
            // The two arrays pair by position, so column i fills view i: "chatTime" goes to
            // chatNew and "turn" goes to list_game_status. Both arrays must keep the same length
            // and order. The initial_deployment column feeds two views, ownership and placement.
            adapter =
                new CursorAdapterEnabled(
                        this,
                        R.layout.game_full,
                        null,
                        // Retrieval
                        new String[] {
                            "_id",
                            "map",
                            "playerNames",
                            "updated",
                            "password",
                            "chatTime",
                            "turn",
                            "mode",
                            "combat_resolution",
                            "card_redemption",
                            "supply_lines",
                            "initial_deployment",
                            "initial_deployment",
                            "fog_of_war",
                            "turn_time" },
                        // Injection
                        new int[] {
                            R.id.list_game_id,
                            R.id.list_game_map,
                            R.id.list_game_players,
                            R.id.list_game_updated,
                            R.id.list_game_password,
                            R.id.chatNew,
                            R.id.list_game_status,
                            R.id.list_game_mode,
                            R.id.list_game_combat,
                            R.id.list_game_cards,
                            R.id.list_game_supply,
                            R.id.list_game_ownership,
                            R.id.list_game_placement,
                            R.id.list_game_fog,
                            R.id.list_game_timer },
                        0);
            // getAccount must return an account by this point, since its id is read for the
            // binder.
            adapter.setViewBinder(new ListViewGame(this, getAccount().getID(), false));
            loadingList.setAdapter(adapter);
            
            getSupportLoaderManager().initLoader(LOADER_ID_GAMES_FULL, null, this);
        }
    }
    /**
     * Follows the same pattern as populateListFull without the spinner; the footer count check
     * keeps a second call from adding loadMoreView twice.
     */
    protected void populateListSmall(ListView list)
    {
        if (adapter != null)
            getSupportLoaderManager().restartLoader(LOADER_ID_GAMES_SMALL, null, this);
        else
        {
            if (list.getFooterViewsCount() == 0)
                list.addFooterView(loadMoreView);
            
            // Here map goes to the text view, and password comes last and goes to the join-status
            // view.
            adapter =
                new CursorAdapterEnabled(
                        this,
                        R.layout.game_small,
                        null,
                        // Retrieval
                        new String[] {
                            "_id",
                            "map",
                            "playerNames",
                            "updated",
                            "mode",
                            "combat_resolution",
                            "card_redemption",
                            "supply_lines",
                            "initial_deployment",
                            "initial_deployment",
                            "fog_of_war",
                            "turn_time",
                            "password" },
                        // Injection
                        new int[] {
                            R.id.list_game_id,
                            R.id.list_game_map_text,
                            R.id.list_game_players,
                            R.id.list_game_updated,
                            R.id.list_game_mode,
                            R.id.list_game_combat,
                            R.id.list_game_cards,
                            R.id.list_game_supply,
                            R.id.list_game_ownership,
                            R.id.list_game_placement,
                            R.id.list_game_fog,
                            R.id.list_game_turn_time,
                            R.id.list_game_join_status },
                        0);
            adapter.setViewBinder(new ListViewGame(this, getAccount().getID(), false));
            list.setAdapter(adapter);
            
            getSupportLoaderManager().initLoader(LOADER_ID_GAMES_SMALL, null, this);
        }
    }
    
    public void setCountUnlimited(int countUnlimited)
    {
        this.countUnlimited = countUnlimited;
    }
    
    public void setGames(GameState[] games)
    {
        this.games = games;
    }
    
    /**
     * Always makes the view visible; only the String form can hide it.
     */
    protected void setStatus(int resource)
    {
        TextView status = (TextView) findViewById(R.id.gamesListStatus);
        status.setVisibility(View.VISIBLE);
        status.setText(resource);
    }
    /**
     * A null string hides the view as INVISIBLE, so it keeps its space in the layout.
     */
    protected void setStatus(String status)
    {
        TextView tv = (TextView) findViewById(R.id.gamesListStatus);
        tv.setVisibility(status == null ? View.INVISIBLE : View.VISIBLE);
        tv.setText(status);
    }
    
    /**
     * Runs on its own thread, posting the timer update to handler and then sleeping 500 ms, until
     * kill clears the flag.
     */
    private class TurnTimers implements Runnable
    {
        private boolean updating;
        
        public void kill()
        {
            updating = false;
        }
        public void run()
        {
            updating = true;
            while (updating)
            {
                getHandler().post(getTimersRunnable());
                // An interrupt is only logged and the loop goes on; only kill ends it.
                try { Thread.sleep(500); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }
}
