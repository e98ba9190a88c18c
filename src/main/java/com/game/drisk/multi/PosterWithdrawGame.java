/*
 * Withdraws from the one multiplayer game open in a GameActivity. A connection error, an update
 * error and an update success each end by posting the activity's withdrawn runnable on its
 * handler. The two error paths first record an error code on the activity. A ban alert or an
 * update prompt instead runs an override runnable on the UI thread.
 */
package com.game.drisk.multi;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterWithdrawGame extends PosterWithdraw
{
	private GameActivity gameActivity;
	/**
	 * Kept here because the base class field is private; post() below repeats the base logic so
	 * that this field holds the connection.
	 */
	private ConnectionPostWithdraw postConnection;
		
	public PosterWithdrawGame(GameActivity activity)
	{
		this.gameActivity = activity;
	}

	@Override
	public void alertBanned()
	{
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, 1));
	}
	
	@Override
	public void connectionError(Exception e)
	{
		gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}

	@Override
	public void donePosting(int gameCount)
	{
		//do nothing
	}

	@Override
	public int getDriskID()
	{
		return gameActivity.getAccount().getID();
	}

	@Override
	public int[] getGames() 
	{
		// A one-element array, so the connection is handed only the activity's current game ID.
		return new int[] {gameActivity.getMultiGameID()};
	}
	
	@Override
	public void post()
	{
		postConnection = new ConnectionPostWithdraw(Protocol.getServerIP(), Protocol.getStatePort(), this);
		new Thread(postConnection).start();
	}

	@Override
	public void promptUpdate(int version)
	{
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, 0));
	}

	@Override
	public void updateError(int code)
	{
		gameActivity.setMultiError(code);
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}

	@Override
	public void updateSuccess(int result)
	{
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}
	
}
