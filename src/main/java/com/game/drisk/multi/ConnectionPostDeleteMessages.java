/*
 * Sends a batch of message ids to delete, along with a type value, and passes the confirmed ones
 * to the poster. send writes TYPE_DELETE_MESSAGE, the version, the user id, the type set by
 * setDeletes, the count and the ids. receive reads a status int and then one code per id.
 * setDeletes must come before send, because send and receive both walk the same deletes array.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionPostDeleteMessages extends ConnectionBase
{
	private int[] deletes;
	private int deletesType;
	private PosterDeleteMessages poster;
	
	public ConnectionPostDeleteMessages (String ip, int port, PosterDeleteMessages poster)
	{
		super(ip, port);
		
		this.poster = poster;
	}
	
	/**
	 * Reads one code per sent ID in order. Only IDs answered with TYPE_DELETE_MESSAGE are put
	 * into the list passed to doneDeleting.
	 */
	private void receiveDeletes(DataInputStream dis) throws IOException
	{
		// Example: deletes [3, 4, 8] with codes TYPE_DELETE_MESSAGE, another code,
		// TYPE_DELETE_MESSAGE gives GameStates for 3 and 8, in that order. An empty result still
		// reaches doneDeleting.
		ArrayList<GameState> dones = new ArrayList<GameState>();
		
		for (int i = 0; i < deletes.length; i++)
		{
			int code = dis.readInt();

			if (code == Protocol.TYPE_DELETE_MESSAGE)
			{
				GameState state = new GameState(-1, deletes[i]);
				dones.add(state);
				
				Log.v("drisk-f", "deleted: " + deletes[i]);
			}
		}
		
		poster.doneDeleting(dones.toArray(new GameState[dones.size()]));
	}
	
	private void sendDeletes(DataOutputStream dos) throws IOException
	{
		Log.v("drisk-f", "send deletes");
		
		dos.writeInt(Protocol.TYPE_DELETE_MESSAGE);
		sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		dos.writeInt(deletesType);
		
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
		
		// If either check returns true, receive returns before any per-id codes are read, so
		// doneDeleting is not called.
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
	
	public void setDeletes(int[] deletes, int deletesType)
	{
		this.deletes = deletes;
		this.deletesType = deletesType;
	}
}
