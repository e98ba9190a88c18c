/*
 * Gathers a user's notifications over one chain of server calls and hands each result to a
 * receiver. loadNotifications starts a game-list request on a new thread, and the first
 * gamesLoaded callback follows it with an invite-list request on the same connection. The second
 * gamesLoaded callback passes both game arrays on and starts the message check. messagesLoaded
 * then starts the friends load, and friendsLoaded finally tells the receiver to handle everything.
 */
package com.game.drisk.services;

import com.game.drisk.account.Friendship;
import com.game.drisk.multi.ConnectionList;
import com.game.drisk.multi.GameStamp;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderList;
import com.game.drisk.multi.LoaderNotifyFriends;
import com.game.drisk.multi.LoaderNotifyMessages;
import com.game.drisk.multi.Protocol;

import java.io.IOException;
import java.util.ArrayList;

public class TurnNotificationLoader extends LoaderList {
	
	private TurnNotificationReceiver receiver;
	
	private LoaderNotifyMessages messageLoader;
	private LoaderNotifyFriends friendsLoader;
	private  GameState[] userGames = null;
	
	private ArrayList<GameStamp> inviteGameStamps;
	
	public TurnNotificationLoader(TurnNotificationReceiver r) {
		super(null);
		this.receiver = r;
		
		messageLoader = new LoaderNotifyMessages(this);
		friendsLoader = new LoaderNotifyFriends(this);
	}
	

	/*** OVERRIDDEN METHODS ***/

	@Override
	public void alertBanned() { }

	@Override
	public void connectionError(Exception e) {
		receiver.connectionError(e);
	}
	
	public void friendsLoaded(Friendship[] names) {
		receiver.setFriends(names);
		receiver.handleNotifications();
	}

	/**
	 * A null userGames is the only thing that marks this as the first callback, so
	 * loadNotifications must clear it before each run.
	 */
	@Override
	public void gamesLoaded(GameState[] games) {
		// Case: user games
		if (userGames == null) {
			userGames = games;
			try {
				loadInvitesAfter();
			} catch (IOException e) {
				connectionError(e);
			}
		}
		// Case: invite games
		else {
			receiver.setGames(userGames);
			receiver.setInvites(games);
			
			try {
				messageLoader.checkMessages();
			} catch (IOException e) {
				connectionError(e);
			}
		}
		
		
	}

	public ConnectionList getConnection() {
		return listConnection;
	}
	@Override
	public int getDriskID() {
		return receiver.getDriskID();
	}

	@Override
	protected void init() {
		listConnection = new ConnectionList(Protocol.getServerIP(), Protocol.getNotificationPort(), this);
	}

	public void messagesLoaded(int unreadCount, String senderName) {
		receiver.setMessages(unreadCount, senderName);
		try {
			friendsLoader.loadFriends();
		} catch (IOException e) {
			connectionError(e);
		}
	}

	@Override
	public void promptUpdate(int latestVersion) {
		receiver.promptUpdate(latestVersion);
	}

	@Override
	public void setNumUnfiltered(int numUnfiltered) {
		// intentional blank
	}

	/*** EXPANDED METHODS ***/
	

	public void loadInvitesAfter() throws IOException {
		// Reuses the connection that init created, so calling this before loadNotifications has no
		// connection to use.
		listConnection.setType(Protocol.TYPE_LIST_INVITES);
		listConnection.setGameStamps(inviteGameStamps);
		listConnection.send();
		listConnection.receive();
	}
	

	/**
	 * Begins loading connection on its own thread.
	 * <p>
	 * @param userID
	 * @param stamps
	 * @param inviteGameStamps
	 * @param delay
	 */
	public void loadNotifications(int userID, ArrayList<GameStamp> stamps, ArrayList<GameStamp> inviteGameStamps, int delay) {

		this.inviteGameStamps = inviteGameStamps;
		// Without this reset, a second run would treat its first game list as invites and skip the
		// invite request.
		userGames = null;
		
		// Each run builds a fresh connection, so settings from the last run are not carried over.
		init();

		listConnection.setType(Protocol.TYPE_LIST_NOTIFICATION);
		listConnection.setUserID(userID);
		listConnection.setGameStamps(stamps);
		listConnection.setDelay(delay);
		new Thread(listConnection).start();
	}


}
