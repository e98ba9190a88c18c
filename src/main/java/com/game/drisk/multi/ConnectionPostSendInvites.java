/*
 * Sends invites for one game to a list of user ids and reports how many the server accepted.
 * setInvites supplies the ids and the game. send writes TYPE_POST_INVITE, the version, the user
 * id, the game, the count and the ids. receive reads a status int and then one flag per id.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostSendInvites extends ConnectionBase
{
	private int inviteGame;
	private int[] invites;
	private PosterSendInvite poster;
	
	public ConnectionPostSendInvites (String ip, int port, PosterSendInvite poster)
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
		Log.v("drisk-m", "post invite receive");

		DataInputStream dis = getDIS();
		
		/* stay up to date */
		int number = dis.readInt();
		
		// If either status check returns true, the flags are not read and updateSuccess is not
		// called.
		if (checkUpdate(number))
		{
			return;
		}
		
		/* stay alive */
		if (checkUserStatus(number))
		{
			return;
		}
		
		/* invite info */
		int success = 0;
		// Reads one flag per sent invite, and counts those equal to TYPE_POST_INVITE. setInvites
		// must be called before send.
		for (int i = 0; i < invites.length; i++)
		{
			// Example: three invites answered with TYPE_POST_INVITE, another code,
			// TYPE_POST_INVITE give success 2; which ids failed is not passed on.
			int flag = dis.readInt();
			
			if (flag == Protocol.TYPE_POST_INVITE)
			{
				success++;
			}
		}
		
		Log.v("drisk-f", "invites send: " + success);
		
		poster.updateSuccess(success);
	}
	
	public void send() throws IOException
	{
		Log.v("drisk-f", "send invites");
		
		DataOutputStream dos = getDOS();
		
		dos.writeInt(Protocol.TYPE_POST_INVITE);
		
		sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		dos.writeInt(inviteGame);
		dos.writeInt(invites.length);
		for (int i = 0; i < invites.length; i++)
		{
			dos.writeInt(invites[i]);
		}
	}
	
	public void setInvites(int[] invites, int inviteGame)
	{
		this.invites= invites;
		this.inviteGame = inviteGame;
	}
}
