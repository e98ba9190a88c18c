/*
 * Posts the current user's slot choice for a lobby game. send writes TYPE_POST_SLOT, the version,
 * the lobby's game id, the user id, the slot and the lobby password as a line. receive reads a
 * status int, a turn and a result.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostSlot extends ConnectionBase
{
	private PosterSlot poster;
	
	public ConnectionPostSlot (String ip, int port, PosterSlot poster)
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
		Log.v("drisk-m", "post slot receive");
		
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

		// The turn is read only to keep the stream in step. Success passes just the current time,
		// and the result is used only on error.
		int turn = dis.readInt();
		int result = dis.readInt();
		
		if (number != Protocol.TYPE_POST_GAME)
		{
			poster.updateError(result);
		}
		else
		{
			poster.updateSuccess(MultiUtil.now());
		}
	}
	
	public void send() throws IOException
	{
		Log.v("drisk-m", "post slot send");
		
		DataOutputStream dos = getDOS();
		
		dos.writeInt(Protocol.TYPE_POST_SLOT);
		
		sendVersion(dos);
		
		dos.writeInt(poster.getLobby().getGameID());
		dos.writeInt(poster.getDriskID());
		dos.writeInt(poster.currentUserSlot());
		MultiUtil.writeLine(dos, poster.getLobby().getPassword());
	}
}
