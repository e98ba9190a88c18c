/*
 * Shows the signed-in account's online games in a list built from the local database, reloads them
 * from the server, and opens a tapped game in the lobby or the game screen. A long press puts one
 * game id in contextGames, while the clean action puts every completed game's id there;
 * contextWithdraw then posts them through a PosterWithdrawList. connectionResult reads the counts
 * stored by setWithdrawResult, deletes the context games locally, rebuilds the list and shows the
 * result alert. The list-view options dialog edits a working copy that is saved only on OK.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterWithdrawList;
import com.game.drisk.services.TurnNotificationReceiver;

import java.util.Arrays;

public class MainOnlineActivity extends OnlineListActivity
{
    /**
     * Ids for the current context action; starting empty means removeContextFromList deletes
     * nothing before any menu use.
     */
    private int[] contextGames = new int[0];

    /**
     * True when contextGames came from a long press on one item and false after a clean;
     * connectionResult shows the deleted-count alert only when false.
     */
    private boolean contextSingle;

    /**
     * Working copy of the dialog's four checkboxes in dialog order, filled by launchListSelect and
     * written to settings only by applyListViewOptions.
     */
    private boolean[] listViewOptions;

    /**
     * Created on the first withdraw and reused for later ones.
     */
    private PosterWithdrawList withdrawPoster;

    private Runnable connectionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            connectionResult();
        }
    };

    /**
     * Counts from the last withdraw; connectionResult treats both being zero as a server error.
     */
    private int sucessCount = 0;

    private int errorCount = 0;

    private void applyListViewOptions()
    {
        // Dialog order differs from the settings indices: item 0 is stored as option 3, and items
        // 1 to 3 as options 0 to 2, mirroring the read order in launchListSelect.
        SettingsManager.putListViewOption(3, listViewOptions[0]);

        SettingsManager.putListViewOption(0, listViewOptions[1]);

        SettingsManager.putListViewOption(1, listViewOptions[2]);

        SettingsManager.putListViewOption(2, listViewOptions[3]);

        populateList();
    }

    private void contextClean()
    {
        // Column 0 of each completed-game row is read as the game id; with an empty cursor the
        // array has length 0 and the loop never reads a row.
        Cursor gameData = DatabaseAdapter.getInstance().getCompletedCursor();
        gameData.moveToFirst();

        contextGames = new int[gameData.getCount()];
        contextSingle = false;

        for (int i = 0; i < contextGames.length; i++)
        {
            contextGames[i] = gameData.getInt(0);
            gameData.moveToNext();
        }

        Log.v("drisk-m", "CLEAN: " + Arrays.toString(contextGames));

        // With nothing to clean, zero deletions are reported without posting anything.
        if (contextGames.length == 0)
            OnlineActivity.alertDeletedList(this, null, 0);
        else
            contextWithdraw();
    }

    private void contextWithdraw()
    {
        // This progress dialog stays up until removeContextFromList calls clearDialog.
        dialogDrisk(R.string.multi_sending_games);

        if (withdrawPoster == null)
            withdrawPoster = new PosterWithdrawList(this);
        withdrawPoster.post();
    }

    /**
     * Reads the game id shown in a list item, ignoring any non-digit characters
     */
    private int getIdFromListItem(View gameView)
    {
        TextView idView = (TextView) gameView.findViewById(R.id.list_game_id);
        String val = idView.getText().toString();
        // For example "#42" becomes "42"; text with no digits leaves an empty string, which makes
        // parseInt throw NumberFormatException.
        String id = val.replaceAll("[^0-9]", "");

        return Integer.parseInt(id);
    }

    public static void launchMultiplayerGame(Context context, Account account, int gameID)
    {
        // launch game activity
        Intent gameIntent = new Intent(context, GameActivity.class);
        gameIntent.putExtra("com.game.drisk.MultiplayerInit", false);
        gameIntent.putExtra("com.game.drisk.Multiplayer", gameID);
        gameIntent.putExtra("com.game.drisk.AccountID", account.getID());
        gameIntent.putExtra("com.game.drisk.FromNotification", false);
        context.startActivity(gameIntent);
    }

    private void listViewOption(int option, boolean value)
    {
        listViewOptions[option] = value;
    }

    public void connectionResult()
    {
        // When neither count was set the error alert appears, but the context games are still
        // removed locally afterwards.
        if (sucessCount == 0 && errorCount == 0)
            OnlineActivity.alertServerError(this, null);

        removeContextFromList();

        if (!contextSingle)
            OnlineActivity.alertDeletedList(this, null, sucessCount);
    }

    @Override
    public void doMainLayout()
    {
        setContentView(R.layout.multi_main);
    }

    /**
     * Re-enables the refresh button
     */
    public void enableRefresh()
    {
        findViewById(R.id.reloadButton).setEnabled(true);
    }

    @Override
    public void finish()
    {
        // Any exit from this screen brings MainActivity to the front, clearing activities above it
        // in the task.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        super.finish();
    }

    @Override
    protected void gamesLoaded()
    {
        super.gamesLoaded();

        GameState[] games = getGames();
        Log.v("drisk-m", "games loaded (" + games.length + " games)");
        // The server games are cached locally first because populateList builds the list from the
        // database.
        DatabaseAdapter.getInstance().cacheSyncGames(games, 1);

        populateList();
        enableRefresh();
    }

    public Runnable getConnectionRunnable()
    {
        return connectionRunnable;
    }

    public int[] getContextGames()
    {
        return contextGames;
    }

    public void launchCreate(View v)
    {
        launchLobby(0);
    }

    public void launchGame(View gameView)
    {
        int id = getIdFromListItem(gameView);
        // A game with no stored turn (-1) opens in the lobby; any other opens straight into the
        // game screen.
        boolean active = DatabaseAdapter.getInstance().selectTurn(id, 1) != -1;

        if (!active)
            launchLobby(id);
        else
            launchMultiplayerGame(this, getAccount(), id);
    }

    public void launchJoin(View v)
    {
        Intent i = new Intent(this, JoinOnlineActivity.class);
        startActivity(i);
    }

    public void launchListSelect(View v)
    {
        Log.v("drisk-m", "launchListSelect");

        // Settings are read in the order 3, 0, 1, 2 so the checkboxes match applyListViewOptions'
        // mapping.
        listViewOptions = new boolean[]
        {
            SettingsManager.listViewOption(3),
            SettingsManager.listViewOption(0),
            SettingsManager.listViewOption(1),
            SettingsManager.listViewOption(2)
        };

        AlertDialog.Builder optionsAlert = new AlertDialog.Builder(this);

        // Checking only updates the working array; dismissing without OK discards the changes.
        optionsAlert.setMultiChoiceItems(R.array.multi_list_view_options, listViewOptions, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int which, boolean checked)
            {
                listViewOption(which, checked);
            }
        });

        optionsAlert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                applyListViewOptions();
            }
        });

        AlertDialog alert = optionsAlert.create();
        alert.show();
    }

    public void launchLobby(int selectedGame)
    {
        Intent i = new Intent(this, LobbyOnlineActivity.class);
        i.putExtra("com.game.drisk.LobbyGame", selectedGame);
        startActivity(i);
    }

    public void launchOptions(View v)
    {
        Intent i = new Intent(this, SettingsActivityOnline.class);
        startActivity(i);
    }

    /**
     * refresh button clicked
     * disable refresh button until all games are loaded
     */
    public void launchRefresh(View refreshButton)
    {
        // Re-enabled by enableRefresh from gamesLoaded or loadFail.
        refreshButton.setEnabled(false);
        loadGames();
    }

    @Override
    protected void loadFail()
    {
        super.loadFail();
        enableRefresh();
    }

    public void loadGames()
    {
        Log.v("drisk-m", "load games");
        // Without an account the alert's button calls finish, which returns to MainActivity.
        if (getAccount() == null)
            OnlineActivity.alertBadLogin(this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    finish();
                }
            });
        else
            loadPlayerGames(getAccount().getID());
    }

    @Override
    public void loginComplete()
    {
        Log.v("drisk-m", "login complete");
        populateList();
        TurnNotificationReceiver.clearNotification(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Log.v("drisk-m", "menu item: " + item);

        if (item.getItemId() == R.id.context_remove)
        {
            contextWithdraw();
            return true;
        }
        else if (item.getItemId() == R.id.context_remove_complete)
        {
            contextClean();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo list = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // A long press replaces any earlier selection with this one id; a later clean overwrites
        // it again.
        contextGames = new int[]
        {
            getIdFromListItem(list.targetView)
        };
        contextSingle = true;

        int[] contextPlayers = DatabaseAdapter.getInstance().selectPlayers(contextGames[0], 1);
        int gameTurn = DatabaseAdapter.getInstance().selectTurn(contextGames[0], 1);
        // Withdraw is offered only when this account is dead in the game or the game is over, and
        // a turn is stored for it; for example, a finished game with no stored turn keeps the item
        // disabled.
        boolean canWithdraw = (ListViewGame.isDead(getAccount().getID(), contextPlayers) || MultiUtil.isGameOver(contextPlayers)) && gameTurn != -1;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.list_context_menu, menu);

        menu.setHeaderIcon(R.drawable.dialog_icon_drisk);
        menu.setHeaderTitle(String.format(getResources().getString(R.string.multi_context_header), contextGames[0]));

        if (!canWithdraw) menu.findItem(R.id.context_remove).setEnabled(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> list, Cursor gameData)
    {
        super.onLoadFinished(list, gameData);

        // Sort values 0 to 2, 3 to 4 and 5 are counted separately and formatted into the header
        // text.
        int currentGames = DatabaseAdapter.getInstance().getCountGameSort(new int[]
        {
                0,
                1,
                2
        });
        int finishedGames = DatabaseAdapter.getInstance().getCountGameSort(new int[]
        {
                3,
                4
        });
        int otherGames = DatabaseAdapter.getInstance().getCountGameSort(new int[]
        {
            5
        });

        String currentString = String.format(getResources().getString(R.string.current_games_count), currentGames, finishedGames, otherGames);

        TextView currentView = (TextView) findViewById(R.id.currentGamesCount);

        // The header is updated only when the current layout contains the count view.
        if (currentView != null)
            currentView.setText(currentString);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the list on resume when settings hold no account id but an account is still
        // loaded.
        if (SettingsManager.getAccountID() == -1 && getAccount() != null)
            populateList();
    }

    @Override
    protected void populateList()
    {
        ListView gamesList = (ListView) findViewById(R.id.gamesList);
        ProgressBar loadingView = (ProgressBar) findViewById(R.id.gamesListLoading);

        populateListFull(gamesList, loadingView);

        // The click listener and context menu are set again on each rebuild of the list.
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                launchGame(view);
            }
        });

        registerForContextMenu(gamesList);
    }

    public void removeContextFromList()
    {
        // Each id is deleted locally through a GameState with -1 as its first value, and the list
        // is rebuilt before the progress dialog is cleared.
        for (int i = 0; i < contextGames.length; i++)
            DatabaseAdapter.getInstance().deleteGame(new GameState(-1, contextGames[i]),
                    1);

        populateList();
        clearDialog();
    }

    public void setWithdrawResult(int sucessCount, int errorCount)
    {
        this.sucessCount = sucessCount;
        this.errorCount = errorCount;
    }
}
