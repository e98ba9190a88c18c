/*
 * Loads one multiplayer game for a GameActivity: load() starts a ConnectionLoadGame on a new
 * thread, and the public callbacks hand the outcome back to the activity by posting its
 * multi-loaded runnable, after either recording an error code or filling a Bundle with the game
 * state. The bundle and game state stay null until doneLoading has run, so getBundle and
 * getGameState give usable values only after that point.
 */
package com.game.drisk.multi;

import android.os.Bundle;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.replay.Replay;

public class LoaderGame {
	
	private Bundle bundle;	
	private GameActivity gameActivity;
	private GameState gameState;
	private final int game;
	private ConnectionLoadGame refreshConnection;
	
	public LoaderGame(GameActivity a, int g) {
		gameActivity = a;
		game = g;
	}

	/**
	 * Copies the connection's current GameState into a fresh Bundle under fixed keys. The owner
	 * and troop maps are converted to int arrays through MultiUtil, and map_players and map_cards
	 * are derived from the player ID list.
	 */
	private void populateBundle() {
		gameState = refreshConnection.getGameState();
		int[] mapPlayers = MultiUtil.buildMapPlayer(gameState.getPlayers());
        
        bundle = new Bundle();
		
		bundle.putString("map_name", gameState.getMap());
		bundle.putIntArray("map_ownership", MultiUtil.arrayByteToIntCast(gameState.getOwnerMap()));
        bundle.putIntArray("map_troops", MultiUtil.arrayShortToIntCast(gameState.getTroopMap()));
        bundle.putIntArray("map_players", mapPlayers);
        bundle.putIntArray("map_userid", gameState.getPlayers());
        bundle.putStringArray("map_names", gameState.getPlayerNames());
        bundle.putByteArray("map_status", gameState.getPlayerStatus());
        bundle.putByteArray("map_skips", gameState.getPlayerSkips());
        bundle.putStringArray("map_cards", MultiUtil.buildMapCards(gameState.getPlayers(), gameState.getCards()));
        
        bundle.putInt("turn", gameState.getTurn());
        bundle.putInt("turnCount", gameState.getTurnCount());
        bundle.putInt("stage", gameState.getStage());
        bundle.putInt("card_set", gameState.getCardSet());
	}
	
	public void alertBanned() {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, 1));
	}
	
	/**
	 * The exception is not passed on; the activity only gets the generic connection error code
	 * before the same loaded runnable runs.
	 */
	public void connectionError(Exception e) {
		gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
		gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
	}

	public void doneLoading(Replay replay) {
		// The bundle is filled before the runnable is posted, so it is ready when the runnable
		// runs on the handler's thread.
		populateBundle();
		GameActivity.setMultiplayerReplay(replay);
        gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
	}

	public Bundle getBundle() {
		return bundle;
	}

	public int getDriskID() {
        return gameActivity.getAccount().getID();
    }

	public int getGameID() {
		return game;
	}

	public GameState getGameState() {
		return gameState;
	}

	public void load() {
		gameActivity.clearMultiError();
        // The replay turn count comes from the local database, looked up by the activity's current
        // multi game ID, and this loader is handed to the connection as its callback target.
        refreshConnection = new ConnectionLoadGame(Protocol.getServerIP(), Protocol.getStatePort(), game, DatabaseAdapter.getInstance().selectReplayTurnCount(gameActivity.getMultiGameID()), this);
        new Thread(refreshConnection).start();
	}

	public void promptUpdate(int required) {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, 0));
	}

	public void setError(int code) {
		gameActivity.setMultiError(code);
		gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
	}
	
	public void updateGameState(GameState state) {
		// Ignored until load has created a connection.
		if(refreshConnection != null) refreshConnection.updateGameState(state);
	}

}
