/*
 * Asks the server to delete a list of invites for the poster's user and reports which ones it
 * confirmed. setDeletes must be called first, since send writes those ids and receive reads one
 * reply code for each of them. Outgoing order is TYPE_DELETE_INVITE, the version, the user id, the
 * count and the ids. Ban, update-prompt and error callbacks go straight to the poster.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionPostDeleteInvite extends ConnectionBase
{
	private int[] deletes;
	private PosterDeleteInvite poster;
	
	public ConnectionPostDeleteInvite (String ip, int port, PosterDeleteInvite poster)
	{
		super(ip, port);
		
		this.poster = poster;
	}
	
	/**
	 * Expects exactly one code per sent ID, in the same order. Only IDs whose code is
	 * TYPE_DELETE_INVITE are reported as deleted, each with -1 as its first value.
	 */
	private void receiveDeletes(DataInputStream dis) throws IOException
	{
		// Example: deletes [5, 9] answered with TYPE_DELETE_INVITE and then any other code gives a
		// single GameState(-1, 5). doneDeleting is called even when the list is empty.
		ArrayList<GameState> dones = new ArrayList<GameState>();
		
		for (int i = 0; i < deletes.length; i++)
		{
			int code = dis.readInt();

			if (code == Protocol.TYPE_DELETE_INVITE)
			{
				GameState state = new GameState(-1, deletes[i]);
				dones.add(state);
			}
			
			Log.v("drisk-f", "deleted: " + deletes[i]);
		}
		
		poster.doneDeleting(dones.toArray(new GameState[dones.size()]));
	}
	
	private void sendDeletes(DataOutputStream dos) throws IOException
	{
		Log.v("drisk-f", "deletes");
		
		dos.writeInt(Protocol.TYPE_DELETE_INVITE);
		sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		
		dos.writeInt(deletes.length);
		for (int i = 0; i < deletes.length; i++)
		{
			dos.writeInt(deletes[i]);
		}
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
		DataInputStream dis = getDIS();
		
		/* stay up to date */
		int number = dis.readInt();
		
		// When either check returns true, the reply codes are left unread and doneDeleting is not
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
				
		receiveDeletes(dis);
	}
	
	public void send() throws IOException
	{
		sendDeletes(getDOS());
	}
	
	public void setDeletes(int[] deletes)
	{
		this.deletes = deletes;
	}
}
