package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Fetches one user's player card. send writes TYPE_PLAYER_CARD, the version and the user id.
 * receive reads a status int, a text line and a count of int key and value stat pairs, and hands
 * the text and the map to the loader. Ban, update-prompt and error callbacks go straight to the
 * loader.
 */
public class ConnectionPlayerCard extends ConnectionBase
{
	public static final int STAT_KEY_WIN = 0;
	public static final int STAT_KEY_LOSE = 1;
	public static final int STAT_KEY_WITHDRAW = 2; 
	public static final int STAT_KEY_TERRITORY_CONQUER = 3;
	public static final int STAT_KEY_TERRITORY_LOSE = 4;
	public static final int STAT_KEY_TROOP_RECRUIT = 5;
	public static final int STAT_KEY_TROOP_KILL = 6;
	public static final int STAT_KEY_TROOP_LOSE = 7;
	
	private final int userID;
	private final LoaderPlayerCard loader;
	
	public ConnectionPlayerCard(String ip, int port, int userID, LoaderPlayerCard loader)
	{
		super(ip, port);
		
		this.userID = userID;
		
		this.loader = loader;
	}

	public void alertBanned() 
	{
		loader.alertBanned();
	}

	public void connectionError(Exception e) 
	{
		loader.connectionError(e);
	}
	
	public void promptUpdate(int mustHave) 
	{
		loader.promptUpdate(mustHave);
	}
	
	public void receive() throws IOException
	{
		DataInputStream dis = getDIS();
		
		/* stay up to date */
		int number = dis.readInt();
		
		// Both checks look at the same status int; when either returns true, nothing more is read
		// and statsLoaded is not called.
		if (checkUpdate(number))
		{
			return;
		}
		
		/* stay alive */
		if (checkUserStatus(number))
		{
			return;
		}
	
		/* read the player card */
		String text = MultiUtil.readLine(dis);
		
		int size = dis.readInt();
		
		HashMap<Integer, Integer> stats = new HashMap<Integer, Integer>(); 
		for (int i = 0; i < size; i++)
		{
			int key = dis.readInt();
			int value = dis.readInt();
			
			// A key sent twice keeps only its last value, and a count of zero gives an empty map.
			stats.put(key, value);
		}
		
		loader.statsLoaded(text, stats);
	}
	
	public void send() throws IOException
	{	
		Log.v("drisk-m", "playerCard send: " + userID);
		
		DataOutputStream dos = getDOS();
		
		dos.writeInt(Protocol.TYPE_PLAYER_CARD);
		sendVersion(getDOS());
		dos.writeInt(userID);
	}
}
