/*
 * Lists cached game invites, meaning type 3 rows of the content provider's gamecache table,
 * through a CursorLoader with id 2. The user can open an invite in the lobby or tick several for
 * deletion. Ticked game ids gather in deleteList, which also decides whether the shared delete
 * button is enabled. sendDeletes posts the ids, and clearDeletes later removes returned games from
 * the cache and resets the selection. A refresh calls LoaderList with the account ID and the
 * cached invite stamps. Tab.doneLoading then caches the result and calls doneLoading, which
 * requeries the list.
 */
package com.game.drisk.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.LoaderList;
import com.game.drisk.multi.PosterDeleteInvite;

import java.util.ArrayList;

public class TabInvites extends TabContent implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Game ids ticked for deletion, with no duplicates; cleared whenever the list is repopulated
	 * or clearDeletes runs.
	 */
	private ArrayList<Integer> deleteList;
	private FrameLayout contentFrame;
	private LoaderList loader;
	private OnlineListActivity onlineListActivity;
	private CursorAdapterEnabled adapter;

	public TabInvites(OnlineListActivity base) {
		onlineListActivity = base;
		contentFrame = new FrameLayout(onlineListActivity);
		deleteList = new ArrayList<Integer>();

		init();
	}

	private void handleCheckbox(CheckBox view) {		
		// The checkbox's parent layout holds the row's game id view.
		int gameID = parseId(((TextView)((LinearLayout)view.getParent()).findViewById(R.id.list_game_id)).getText().toString());
		
		if (view.isChecked()) {
			if (!deleteList.contains(gameID)) {
				deleteList.add(gameID);
			}
		} else {
			// The cast makes remove drop the matching value rather than the element at index
			// gameID.
			deleteList.remove((Integer)gameID);
		}

		// The delete button is enabled exactly when at least one game is ticked.
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(deleteList.size() > 0);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater)onlineListActivity.getSystemService("layout_inflater");
		inflater.inflate(R.layout.tab_invites, contentFrame);

		loader = new LoaderList(onlineListActivity);
	}

	/**
	 * Keeps only the digits of the bound text, so "a1b2" becomes 12. Text with no digits leaves an
	 * empty string, which makes parseInt throw NumberFormatException.
	 */
	private static int parseId(String resource) {
		return Integer.parseInt(resource.replaceAll("[^0-9]", ""));
	}

	/**
	 * Creates the adapter and starts loader 2 on the first call, and only restarts the loader
	 * afterwards. initial_deployment is mapped to both the ownership and placement views;
	 * ListViewGame, given the account ID, decides how each value is shown.
	 */
	private void populateListSmall(ListView list) {
		if (adapter != null) {
			onlineListActivity.getSupportLoaderManager().restartLoader(2, null, this);
		} else {
			adapter = new CursorAdapterEnabled(
					onlineListActivity, R.layout.game_invite, null, 
					new String[]{
							"_id",
							"map", 
							"playerNames",
							"updated",
							"mode",
							"combat_resolution", // Combat Resolution
							"card_redemption", // Cards
							"supply_lines", // Supply Lines
							"initial_deployment", // Ownership Stage
							"initial_deployment", // Placement Stage
							"turn_time", // Turn Time
							"password",
							"sourceName"
					},
					new int[]{
							R.id.list_game_id,
							R.id.list_game_map_text,
							R.id.list_game_players,
							R.id.list_game_updated,
							R.id.list_game_mode, // Mode
							R.id.list_game_combat, // Combat Resolution
							R.id.list_game_cards, // Cards
							R.id.list_game_supply, // Supply Lines
							R.id.list_game_ownership, // Ownership Stage
							R.id.list_game_placement, // Placement Stage
							R.id.list_game_turn_time, // Turn Time
							R.id.list_game_join_status, 
							R.id.list_game_source
					},
					0
			);
			adapter.setViewBinder(new ListViewGame(onlineListActivity, onlineListActivity.getAccount().getID(), true));
			list.setAdapter(adapter);
			
			onlineListActivity.getSupportLoaderManager().initLoader(2, null, this);
		}
	}
	
	private void sendDeletes() {
		// With nothing ticked, no request is sent and no loading dialog appears.
		if (deleteList.size() == 0) return;

		onlineListActivity.dialogDrisk(R.string.multi_loading_games);
		int[] intList = new int[deleteList.size()];
		
		for (int x = 0; x < intList.length; x++) {
			intList[x] = deleteList.get(x);
		}

		// deleteList is not cleared here; clearDeletes or populateList clears it.
		PosterDeleteInvite poster = new PosterDeleteInvite(onlineListActivity);
		poster.sendDeletes(intList);
	}
	
	/**
	 * Tab.doneLoading calls this when games arrive while the reload button is enabled. Each game
	 * is removed from the type 3 cache, so an empty array only resets the selection.
	 */
	public void clearDeletes(GameState[] games) {
		DatabaseAdapter db = DatabaseAdapter.getInstance();

		for (int x = 0; x < games.length; x++) {
			db.deleteGame(games[x].getGameID(), 3);
		}

		deleteList.clear();
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
	}
	
	@Override
	public void doneLoading() {
		populateList();
	}
	
	@Override
	public void fillView(FrameLayout contentFrame) {
		onlineListActivity.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
		onlineListActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
		
		contentFrame.removeAllViews();
		contentFrame.addView(this.contentFrame);
		populateList();
	}
	
	@Override
	public void launchButton(View button) {
		int buttonID = button.getId();

		if (buttonID == R.id.deleteButton) {
			sendDeletes();
		}
	}
	
	/**
	 * Marks the invite read, then passes the game id and the cached password to the lobby; the
	 * cursor is closed before the activity starts.
	 */
	protected void launchLobby(View linearLayout) {		
		int gameID = parseId(((TextView)linearLayout.findViewById(R.id.list_game_id)).getText().toString());			
		DatabaseAdapter.getInstance().markInviteRead(gameID);
		
		Intent intent = new Intent(onlineListActivity, LobbyOnlineActivity.class);
		intent.putExtra("com.game.drisk.LobbyGame", gameID);
		Cursor invite = DatabaseAdapter.getInstance().selectGame(gameID, 3);
		intent.putExtra("com.game.drisk.LobbyPassword", invite.getString(invite.getColumnIndex("password")));
		invite.close();
		
		onlineListActivity.startActivity(intent);
	}
	
	public void launchRefresh(View button) {
		Log.v("drisk-f", "load invites");
		onlineListActivity.dialogDrisk(R.string.multi_loading_games);
		// Tab.launchRefresh has already disabled the reload button, and Tab.doneLoading checks
		// that state to decide whether to cache the returned games.
		loader.loadInviteGames(onlineListActivity.getAccount().getID(), DatabaseAdapter.getInstance().getInviteGameStamps());
	}
	
	@Override
	public void launchSelect(View button) {
		// A tap on the row's table layout opens the lobby and a tap on its checkbox updates the
		// selection; any other view is ignored.
		if (button instanceof TableLayout) {
			launchLobby(button);
		} else if (button instanceof CheckBox) {
			handleCheckbox((CheckBox)button);
		}
	}

	/**
	 * Ignores ID and queries type 3 rows with the highest _id first.
	 */
	public Loader<Cursor> onCreateLoader(int ID, Bundle bundle) {
		return new CursorLoader(
				onlineListActivity, 
                Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamecache"), 
                new String[] {
	                "*"
	            }, 
	            "type=3", 
	            null, 
	            "_id DESC"
	        );
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {		
		adapter.swapCursor(cursor);
		// An empty result shows the status view in place of the list.
		onlineListActivity.findViewById(R.id.gamesList).setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
		onlineListActivity.findViewById(R.id.gamesListStatus).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Repopulating recreates the rows without checks, so the delete button is disabled to match;
	 * deleteList is cleared as well.
	 */
	public void populateList() {
		deleteList.clear();
		populateListSmall((ListView)onlineListActivity.findViewById(R.id.gamesList));
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
	}
}
