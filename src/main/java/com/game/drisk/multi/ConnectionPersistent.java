/*
 * Keeps one long-lived link to the server for a game. send writes a TYPE_PERSISTENT_GAME header
 * with the game and user ids set by setParams, then starts a thread that writes 1 every 20 seconds
 * while the socket is open. receive keeps reading command and game pairs and posts the loader's
 * game or chat runnable to the UI thread. postKill ends the link on another thread by writing 0,
 * closing the socket and interrupting the keep-alive thread. The output stream field is null until
 * send runs, so keep-alive and kill write nothing before then.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPersistent extends ConnectionBase
{
	private int gameID;
	private int driskID;
	private LoaderPersistent loader;
	private DataOutputStream dos;
	private Thread keepAlive;
	
	public ConnectionPersistent (String ip, int port, LoaderPersistent loader)
	{
		super(ip, port);
		this.loader = loader;
	}
	
	/**
	 * The nested finally blocks make the socket close and the interrupt happen even when an
	 * earlier step throws.
	 */
	private void doKill () throws IOException
	{
		try
		{
			if (dos != null)
			{
				/* disconnect */
				dos.writeInt(0);
			}
		}
		finally
		{
			try
			{
				if (getSocket() != null)
				{
					getSocket().close();
				}
			}
			finally
			{
				if (keepAlive != null)
				{
					keepAlive.interrupt();
				}
			}
		}
	}
	
	public void alertBanned() 
	{
	}

	public void connectionError(Exception e) 
	{
		e.printStackTrace();
	}
	
	public void keepAlive() throws IOException
	{
		if (dos != null)
		{
			Log.v("drisk-m", "keep alive");
			dos.writeInt(1);
		}
	}
	
	public void postKill()
	{
		Log.v("drisk-m", "kill persistent");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					doKill();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void promptUpdate(int mustHave) 
	{
	}
	
	public void receive() throws IOException 
	{
		DataInputStream dis = getDIS();
		
		// The loop below has no exit condition; it ends only when readInt throws, for example at
		// end of stream or after postKill closes the socket.
		int command = dis.readInt();

		while (true)
		{
			int game = dis.readInt();

			/* game update, anything else is a chat update */
			if (command == Protocol.TYPE_PERSISTENT_GAME)
			{
				// Only a game update carries this third int; a chat update is just the command and
				// the game id, so the next command follows at once.
				int updated = dis.readInt();
				loader.setUpdated(game, updated);
				loader.getActivity().runOnUiThread(loader.getGameRunnable());
			}
			else
			{
				loader.getActivity().runOnUiThread(loader.getChatRunnable());
			}
			
			command = dis.readInt();
		}
	}
	
	public void run ()
	{
		super.run();
	}
	
	public void send() throws IOException 
	{
		loader.connected();
		
		dos = getDOS();

		dos.writeInt(Protocol.TYPE_PERSISTENT_GAME);
		dos.writeInt(gameID);
		dos.writeInt(driskID);

		// Started only after the header is written, so keep-alive ints never reach the stream
		// ahead of it.
		keepAlive = new Thread(new KeepAlive());
		keepAlive.start();
	}
	
	public void setParams(int gameID, int driskID)
	{
		this.gameID = gameID;
		this.driskID = driskID;
	}
	
	private class KeepAlive implements Runnable
	{
		public void run() 
		{
			// Write errors are only printed, so the loop keeps trying every 20 seconds; only a
			// closed socket or an interrupt from doKill ends it.
			while (getSocket() != null && !getSocket().isClosed())
			{
				try 
				{
					keepAlive();
					Thread.sleep(20000);
				} 
				catch (InterruptedException e) 
				{
					Log.v("drisk-m", "kill keepAlive");
					break;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
}
