/*
 * Withdraws the user from several games in one request. send writes TYPE_POST_WITHDRAW, the
 * version, the user id, and the poster's game ids with their count. receive reads a status int,
 * then a number of result entries chosen by the server, and reports each entry to the poster.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostWithdraw extends ConnectionBase
{
	private PosterWithdraw poster;
	
	public ConnectionPostWithdraw (String ip, int port, PosterWithdraw poster)
	{
		super(ip, port);
		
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
	
	public void promptUpdate(int mustHave) 
	{
		poster.promptUpdate(mustHave);
	}

	public void receive() throws IOException
	{
		Log.v("drisk-m", "post withdraw receive");
		
		DataInputStream dis = getDIS();
		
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
		
		// Each entry is code, turn, result. Both TYPE_POST_GAME and TYPE_DELETE go to
		// updateSuccess, and donePosting gets the count the server sent.
		int loops = dis.readInt();
		for (int i = 0; i < loops; i++)
		{
			int code = dis.readInt();
			
			// The turn is read only to keep each entry aligned; the result matters only on the
			// error branch.
			int turn = dis.readInt();
			int result = dis.readInt();
			
			if (code == Protocol.TYPE_POST_GAME)
			{
				poster.updateSuccess(MultiUtil.now());
			}
			else if (code == Protocol.TYPE_DELETE)
			{
				poster.updateSuccess(Protocol.TYPE_DELETE);
			}
			else
			{
				poster.updateError(result);
			}
		}
		
		poster.donePosting(loops);
	}
	
	public void send() throws IOException {
		Log.v("drisk-m", "post withdraw send");
		
		DataOutputStream dos = getDOS();
		
		dos.writeInt(Protocol.TYPE_POST_WITHDRAW);
		
		int[] games = poster.getGames();
		
		sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		
		// The count sent comes from the poster's array; receive does not compare it with the
		// number of entries the server returns.
		dos.writeInt(games.length);
		for (int i = 0; i < games.length; i++)
		{
			dos.writeInt(games[i]);
		}
	}
}
