/*
 * Sends a ProfileRequest to the server and returns the server's answer through the loader. send
 * writes TYPE_PROFILE, the version and -1 ahead of the request's own data. receive reads a status
 * int and then either an error code or a new ProfileRequest built from the stream.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionProfile extends ConnectionBase
{
	private final LoaderProfile mLoader;
	private final ProfileRequest mRequest;
	
	public ConnectionProfile(String ip, int port, LoaderProfile loader, ProfileRequest request)
	{
		super(ip, port);
		
		mLoader = loader;
		mRequest = request;
	}

	public void alertBanned() 
	{
		mLoader.alertBanned();
	}

	public void connectionError(Exception e) 
	{
		mLoader.connectionError(e);
	}
	
	public void promptUpdate(int mustHave) 
	{
		mLoader.promptUpdate(mustHave);
	}
	
	public void receive() throws IOException
	{
		DataInputStream dis = getDIS();
		
		/* stay up to date */
		int number = dis.readInt();
		
		// When either check returns true, neither onFail nor onSuccess is called.
		if (checkUpdate(number))
		{
			return;
		}
		
		/* stay alive */
		if (checkUserStatus(number))
		{
			return;
		}
	
		// TYPE_ERROR is followed by one error int; any other status starts a serialized
		// ProfileRequest.
		if (number == Protocol.TYPE_ERROR)
		{
			int error = dis.readInt();
			mLoader.onFail(error);
		}
		else
		{
			ProfileRequest result = new ProfileRequest(dis);
			mLoader.onSuccess(result);
		}
	}
	
	public void send() throws IOException
	{		
		DataOutputStream dos = getDOS();
		
		dos.writeInt(Protocol.TYPE_PROFILE);
		sendVersion(dos);
		dos.writeInt(-1);
		
		/* send the request to the server */
		mRequest.send(dos);
	}
}
