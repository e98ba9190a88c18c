/*
 * Holds an immutable record of one game's id, last-updated time and turn count, and moves it to
 * and from a binary stream as two ints and a short, ten bytes in all; the static helpers find or
 * drop a stamp by game id in a list by linear scan.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Small time stamp object for multiplayer games, usually resting in a games list.
 */
public class GameStamp {
	
	private final int mGameID, mGameUpdated;
	private final short mGameTurnCount;
	
	public GameStamp(int id, int updated, short turnCount) {
		mGameID = id;
		mGameUpdated = updated;
		mGameTurnCount = turnCount;
	}
	
	public static GameStamp createFromStream(DataInputStream in) throws IOException {
		int gid = in.readInt();
		int updated = in.readInt();
		short turnCount = in.readShort();
		return new GameStamp(gid, updated, turnCount);
	}
	
	/**
	 * Returns the position of the first stamp whose id matches, or -1 when none does; an empty
	 * list also gives -1.
	 */
	public static int getGameIndex(ArrayList<GameStamp> stamps, int gameID) {
		for (int i = 0 ; i < stamps.size() ; i++) {
			GameStamp stamp = stamps.get(i);
			if (stamp.getID() == gameID) return i;
		}
		return -1;
	}
	
	public static void removeStamp(ArrayList<GameStamp> stamps, int gameID) {
		int index = getGameIndex(stamps, gameID);
		// An absent id gives index -1, in which case nothing is removed.
		if (index >= 0) stamps.remove(index);
	}
	
	public int getID() {
		return mGameID;
	}
	
	public short getTurnCount() {
		return mGameTurnCount;
	}
	
	public int getUpdated() {
		return mGameUpdated;
	}
	
	public String toString() {
		return "GameStamp [" + mGameID + "] (" + mGameUpdated + ", " + mGameTurnCount + ")";
	}
	
	/**
	 * Writes the fields in the same order createFromStream reads them, so the two must change
	 * together or stored stamps will be misread.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeInt(mGameID);
		out.writeInt(mGameUpdated);
		out.writeShort(mGameTurnCount);
	}
	
}
