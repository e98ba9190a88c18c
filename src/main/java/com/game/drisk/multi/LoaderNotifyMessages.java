package com.game.drisk.multi;

import com.game.drisk.services.TurnNotificationLoader;
import com.game.drisk.ui.tabs.TabMessages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Checks for new chat messages as part of the turn-notification flow, using the notification
 * connection's streams, and reports the result to the TurnNotificationLoader. It builds on
 * PosterChat with no activity and game -1, and checkMessages sends one request and reads the reply
 * synchronously.
 */
public class LoaderNotifyMessages extends PosterChat {
	
	private final TurnNotificationLoader loader;
	
	public LoaderNotifyMessages(TurnNotificationLoader l) {
		super(null, -1);
		loader = l;
	}

	public void alertBanned() {
		loader.alertBanned();
	}

	public void chatPosted(int updated) {
		// Passes the update count together with the source name of the message held by the current
		// connection.
		loader.messagesLoaded(updated, getConnection().getMessage().getSourceName());
	}

	public void checkMessages() throws IOException {
		ChatMessage message = new ChatMessage();
        message.setGameID(-1);
        message.setSourceID(loader.getDriskID());
        
        ConnectionNotifyMessages connection = new ConnectionNotifyMessages(null, 0, this);
        connection.setMessage(message);
        connection.setMode(0);
        connection.setUpdated(TabMessages.getLastUpdated());
        
        // The connection must be set before send and receive, because both are reached through
        // getConnection.
        setConnection(connection);
		
        getConnection().send();
        getConnection().receive();
        
	}

	public void connectionError(Exception e) {
		loader.connectionError(e);
	}

	public DataInputStream getDIS() {
		return loader.getConnection().getDIS();
	}

	public DataOutputStream getDOS() {
		return loader.getConnection().getDOS();
	}

	public int getDriskID() {
		return loader.getDriskID();
	}

	public void promptUpdate(int required) {
		loader.promptUpdate(required);
	}

	/**
	 * Errors reported here are deliberately dropped.
	 */
	public void updateError(int code) {
		// Do nothing.
	}

}
