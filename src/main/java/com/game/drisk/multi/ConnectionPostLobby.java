package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class ConnectionPostLobby extends ConnectionBase
{
	private PosterLobby poster;
	
	public ConnectionPostLobby (String ip, int port, PosterLobby poster)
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
		Log.v("drisk-m", "post lobby receive");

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

		// The lobby id and result are always read, but on success only the lobby id reaches the
		// poster, and on failure only result does.
		int lobbyID = dis.readInt();
		int result = dis.readInt();
		
		if (number != Protocol.TYPE_POST_GAME)
		{
			poster.updateError(result);
		}
		else
		{
			poster.updateSuccess(lobbyID, MultiUtil.now());
		}
	}
	
	public void send() throws IOException
	{	
		poster.getLobby().sendLobby(getDOS());
	}
}
