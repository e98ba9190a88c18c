/*
 * Fetches one page of a leaderboard. send() asks for USERS_PER_PAGE entries starting at page times
 * USERS_PER_PAGE. receive() reads an optional entry for the requesting user, the board's total
 * size and the page entries, then passes them to LoaderLeaderboard.doneLoading. Version and ban
 * replies end the exchange without calling doneLoading.
 */
package com.game.drisk.multi;

import com.game.drisk.ui.tabs.LeaderboardEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionLeaderboard extends ConnectionBase {
	public static final int USERS_PER_PAGE = 20;

	private LoaderLeaderboard loader;

	public ConnectionLeaderboard(String server, int port, LoaderLeaderboard loader) {
		super(server, port);

		this.loader = loader;
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	@Override
	public void connectionError(Exception e) {
		loader.connectionError(e);
	}

	@Override
	public void promptUpdate(int version) {
		loader.promptUpdate(version);
	}

	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();
        int response = dis.readInt();

        if (!checkUpdate(response) && !checkUserStatus(response)) {
        	LeaderboardEntry userEntry = null;

        	// read if user entry was empty (a bool), and read the user entry
        	if (dis.readBoolean())
        		userEntry = new LeaderboardEntry(dis);

        	// total number of users on board
        	int totalEntries = dis.readInt();

        	// number of loaded users
        	int loadedEntries = dis.readInt();
        	// The array is sized by the server's count of loaded entries, so a count of zero
        	// yields an empty page.
        	LeaderboardEntry[] entries = new LeaderboardEntry[loadedEntries];

        	// collect leaderboard page
        	for (int index = 0; index < loadedEntries; index++)
        		entries[index] = new LeaderboardEntry(dis);

        	// userEntry stays null when the server's flag said no user entry followed.
        	loader.doneLoading(totalEntries, entries, userEntry);
        }
	}

	@Override
	public void send() throws IOException {
		DataOutputStream dos = getDOS();

		// send type, version, uid, leaderboardID, startPos, numToLoad
		dos.writeInt(Protocol.TYPE_LEADERBOARD);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(loader.getDriskID());
		dos.writeInt(loader.getLeaderboardID());
		// Converts a page number to a start position: page 3 starts at entry 60.
		dos.writeInt(loader.getLeaderboardPage() * USERS_PER_PAGE);
		dos.writeInt(USERS_PER_PAGE);
	}
}
