/*
 * Base class for withdrawing the player from games. post() builds a ConnectionPostWithdraw for the
 * configured server and state port, passes this object to it, and starts it on a new thread, so
 * post() returns without waiting for the network.
 */
package com.game.drisk.multi;

public abstract class PosterWithdraw
{
	private ConnectionPostWithdraw postConnection;
	
	public abstract void alertBanned();
	
	public abstract void connectionError(Exception e);
	
	public abstract void donePosting(int gameCount);
	
	public abstract int getDriskID();
	
	public abstract int[] getGames();
	
	public void post()
	{
		postConnection = new ConnectionPostWithdraw(Protocol.getServerIP(), Protocol.getStatePort(), this);
		new Thread(postConnection).start();
	}
	
	public abstract void promptUpdate(int version);
	
	public abstract void updateError(int code);
	
	public abstract void updateSuccess(int result);
}
