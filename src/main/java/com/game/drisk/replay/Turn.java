package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a set of updates (and highlighted attacks) that make up a complete transition in
 * the game state.
 * <p>
 * The Turn data also embeds the {@link #troopMap} and {@link #ownerMap} captured when the turn was created.
 *
 */
public class Turn {

	private ArrayList<Event> mEvents;
	/**
	 * Ranges from 0 to mEvents.size(). A value equal to the size means the turn is complete.
	 */
	private int mCurrentEvent = 0;
	/**
	 * Stored as a short and written with writeShort, so values above 32767 wrap around.
	 */
	public final short turnCount;

	public final byte[] ownerMap;
	public final short[] troopMap;
	public byte playerID;

	/**
	 * Captures the turn count, current player and map states of the game.
	 */
	public Turn(Game game) {
		// Ids and troop counts are narrowed to byte and short, and the troop map is passed through
		// flipIfCapital before capture.
		this ((short)game.getTurnCount(), (byte) game.getCurrentPlayer().getId(), 
				MultiUtil.arrayIntToByteCast(game.getMap().getOwnershipMap()), 
				MultiUtil.arrayIntToShortCast(game.getMap().flipIfCapital(game.getMap().getTroopMap())));
		Log.v("drisk-r", "new turn [" + game.getTurnCount() + "] = " + game.getCurrentPlayer());
	}

	/**
	 * @param turnCount
	 * @param currentPlayer
	 * @param ownerMap
	 * @param troopMap
	 */
	public Turn(short turnCount, byte currentPlayer, byte[] ownerMap, short[] troopMap) {
		this.turnCount = turnCount;
		this.playerID = currentPlayer;
		this.ownerMap = ownerMap;
		this.troopMap = troopMap;
		mEvents = new ArrayList<Event>();
		Log.v("drisk-r", "create " + this.toString());
	}

	/**
	 * Loads the full Turn; called by {@link Replay#readReplay(DataInputStream)}.
	 * @param os
	 * @throws IOException
	 */
	public static Turn createFromStream(DataInputStream os) throws IOException {
		final short turnCount = os.readShort();
		final byte playerID = os.readByte();
		// The size is read as a signed byte, so a map with more than 127 nodes gives a negative
		// length and the array allocation throws.
		final int mapSize = os.readByte();
		final byte[] ownerMap = new byte[mapSize];
		os.readFully(ownerMap);

		final Turn ret = new Turn(turnCount, playerID, ownerMap, 
				GameState.readShortArray(os, new short[mapSize]));
		ret.readEvents(os);
		return ret;
	}



	private void readEvents(DataInputStream os) throws IOException {
		// Each event takes 6 bytes: type byte, target byte, arg short and pause boolean.
		final short ec = os.readShort();
		for (int i = 0; i < ec; i++) 
			mEvents.add(new Event(os.readByte(), os.readByte(), os.readShort(), os.readBoolean()));
	}

	public void addEvent(Event e) {
		mEvents.add(e);
	}

	public void changePlayer(byte player) {
		playerID = player;
	}

	/**
	 * Used to terminate playback without stepping through a series, this is called by {@link Replay#actionForward()}
	 * before advancing the {@link Replay} pointer.
	 */
	public void end() {
		mCurrentEvent = mEvents.size();
	}

	public ArrayList<Event> getEvents() {
		return mEvents;
	}

	public boolean hasPreviousEvent() {
		return (mEvents.size() != 0 && mCurrentEvent > 0);
	}

	public boolean isComplete() {
		return mCurrentEvent == mEvents.size();
	}

	/**
	 * Mark the final event in this turn so playback pauses after it.
	 */
	public void markPauseLast() {
		if (mEvents.size() != 0)
			mEvents.get(mEvents.size() - 1).setStepPause(true);
	}

	/**
	 * Sets the pointer in {@link #getEvents()} to the beginning.
	 */
	public void reset() {
		mCurrentEvent = 0;
	}

	public Event stepForward() {
		// Calling this on a complete turn moves past the end and get throws. The increment runs
		// first, so the result is never 0 and the null branch cannot happen.
		mCurrentEvent++;
		return (mCurrentEvent == 0) ? null : mEvents.get(mCurrentEvent - 1) ;
	}

	public String toString() {
		return "Replay Turn[" + (int) turnCount + "] with " + mEvents.size() + " events";
	}

	/**
	 * Writes the full Turn to the stream; called by {@link Replay#writeReplay(DataOutputStream)}.
	 * @param os
	 * @throws IOException
	 */
	public void writeTurn(DataOutputStream os) throws IOException {
		os.writeShort(turnCount);
		os.writeByte(playerID);
		// The write order here must match createFromStream field by field.
		os.writeByte(ownerMap.length);
		os.write(ownerMap);
		os.write(MultiUtil.arrayShortToByte(troopMap));
		os.writeShort(mEvents.size());
		for(Event e : mEvents) {
			os.writeByte(e.type);
			os.writeByte(e.target);
			os.writeShort(e.arg);
			os.writeBoolean(e.getStepPause());
		}
	}
}
