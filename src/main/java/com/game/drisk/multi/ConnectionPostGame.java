/*
 * Uploads the current game to the server and reports the outcome to the poster. send builds a
 * GameState from the game activity for the stored game id and writes it, then the stats tracker's
 * data, then the replay, in that order. receive reads a status int, a turn and a result, and picks
 * updateSuccess or updateError from the status.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostGame extends ConnectionBase
{
	private GameState gameState;
	
	private int gameID;
	private PosterGame poster;
	
	public ConnectionPostGame (String ip, int port, int gameID, PosterGame poster)
	{
		super(ip, port);
		
		this.gameID = gameID;
		this.poster = poster;
	}	

	public void alertBanned() 
	{
		poster.alertBanned();
	}
	
	public void connectionError(Exception e) 
	{
		poster.connectionError(e);
	}

	/**
	 * Null until send has run, since send is the only place that assigns it.
	 */
	public GameState getGameState()
	{
		return gameState;
	}
	
	public void promptUpdate(int mustHave) 
	{
		poster.promptUpdate(mustHave);
	}
	
	public void receive() throws IOException 
	{	
		DataInputStream dis = getDIS();
		
		Log.v("drisk-m", "post receive");
		
		/* stay up to date */
		int number = dis.readInt();
		
		if (checkUpdate(number))
		{
			return;
		}
		
		/* stay alive */
		if (checkUserStatus(number))
		{
			return;
		}

		// Turn and result are always read, even when not used, so the stream stays aligned.
		// TYPE_DELETE is passed on as its own code, not the result.
		int turn = dis.readInt();
		int result = dis.readInt();
		
		if (number == Protocol.TYPE_POST_GAME)
		{
			// On success the result int and the current time from MultiUtil.now go to the poster;
			// the turn is not used.
			poster.updateSuccess(result, MultiUtil.now());
		}
		else if (number == Protocol.TYPE_DELETE)
		{
			poster.updateError(Protocol.TYPE_DELETE);
		}
		else
		{
			poster.updateError(result);	
		}
	}
	
	public void send() throws IOException
	{
		Log.v("drisk-m", "post send");
		
		DataOutputStream dos = getDOS();
		
		gameState = new GameState(poster.getGameActivity().getAccount().getID());
		gameState.buildState(poster.getGameActivity(), gameID);
		gameState.sendState(dos, poster.getGameActivity().getAccount().getID());
		
		poster.getGameActivity().getStatsTracker().sendStats(dos);
		
		Game.getReplay().writeReplay(dos);
	}
}
