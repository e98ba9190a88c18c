package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One request per run(): connect, send, receive, close. Subclasses supply the wire format and the
 * callbacks.
 */
public abstract class ConnectionBase implements Runnable {

	public static final int TIMEOUT_MS = 15000;
	private DataInputStream dis;
	private DataOutputStream dos;
	private int port;
	private String server;
	private Socket socket;

	public ConnectionBase(String server, int port) {
		this.server = server;
		this.port = port;
	}

	/**
	 * Sends the client's current version to the remote server
	 *
	 * @param dos The DataOutputStream
	 * @throws IOException
	 */
	public static void sendVersion(DataOutputStream dos) throws IOException {

		// Every request sends this version int straight after its type code.
		dos.writeInt(Protocol.VERSION_OFFSET + Protocol.VERSION_CODE);

	}

	public abstract void alertBanned();

	/**
	 * Checks if the response message indicates that a new version is available
	 *
	 * @param response The response
	 * @return true if the response indicates a new version, otherwise false
	 * @throws IOException
	 */
	public boolean checkUpdate(int response) throws IOException {
		Log.v("drisk-m", "new version: " + (response == Protocol.TYPE_VERSION));

		// Reads the version that follows, so callers must skip their own parsing when this returns
		// true.
		if (response == Protocol.TYPE_VERSION) {
			int version = dis.readInt();

			promptUpdate(version);

			return true;
		}

		return false;
	}

	/**
	 * Checks if the response message indicates a banned user
	 *
	 * @param response The response
	 * @return true if the response indicates a banned user, otherwise false
	 * @throws IOException
	 */
	public boolean checkUserStatus(int response) throws IOException {
		if (response == Protocol.TYPE_USER_STATUS) {
			// The flag is consumed even when it is not 1, yet false is returned then, so the
			// caller goes on parsing after that int.
			int banned = dis.readInt();

			if (banned == 1) {
				alertBanned();
				return true;
			}
		}

		return false;
	}

	public abstract void connectionError(Exception e);

	/**
	 * Returns the DataInputStream associated with this connection.
	 *
	 * @return The DataInputStream associated with this connection
	 */
	public DataInputStream getDIS() {
		return dis;
	}

	public DataOutputStream getDOS() {
		return dos;
	}

	/**
	 * Returns the Socket associated with this connection.
	 *
	 * @return The Socket associated with this connection
	 */
	protected Socket getSocket() {
		return socket;
	}

	/**
	 * Returns true if already connected
	 *
	 * @return true if already connected
	 */
	public boolean isConnected() {
		if (socket == null)
			return false;
		return socket.isConnected();
	}

	/**
	 * Alerts the loader that there is a new version available, and prompts the user
	 * to upgrade
	 *
	 * @param version The new version
	 */
	public abstract void promptUpdate(int version);

	public abstract void receive() throws IOException;

	@Override
	public void run() {
		Log.v("drisk-m", "connecting to " + server + ":" + port + " ...");

		try {
			// A new socket every run, so one instance can be run again, though not at the same
			// time from two threads.
			socket = new Socket();
			socket.connect(new InetSocketAddress(server, port), TIMEOUT_MS);

			Log.v("drisk-m", "connected");

			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());

			send();
			// Runs only after send() returns without an exception; any failure, including a
			// connect timeout, goes to connectionError.
			receive();
		} catch (Exception e) {
			Log.v("drisk-m", "open exception");

			connectionError(e);
			e.printStackTrace();
		}

		try {
			// If the Socket constructor itself threw, socket is null here; the NPE is caught below
			// and only logged.
			socket.close();
			socket = null;
		} catch (Exception e) {
			Log.v("drisk-m", "close exception");

			e.printStackTrace();
		}

		Log.v("drisk-m", "disconnected");
	}

	public abstract void send() throws IOException;
}
