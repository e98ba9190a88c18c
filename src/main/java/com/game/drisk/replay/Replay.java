package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.SettingsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents the full list of turns in a game with a reference to the particular turn currently in display.
 */
public class Replay {

	/**
	 * Returns true if recording "withdrawn" turn entries, dependent on the current {@link SettingsManager#multiDropBehavior()}.
	 */
	public static boolean recordWithdrawn() {
		// Modes 0 and 3 record withdrawn entries; every other mode does not.
		return SettingsManager.multiDropBehavior() == 0 
				|| SettingsManager.multiDropBehavior() == 3;
	}

	private final ArrayList<Turn> mTurns = new ArrayList<Turn>();
	/**
	 * Starts at -1 so that the first addTurn moves it to 0. A value equal to mTurns.size() means
	 * playback has finished.
	 */
	private int mPlaybackCurrent = -1;

	/**
	 * The animator triggered by #actionPlay()
	 */
	private ReplayAnimator mAnimator;

	public Replay() { }

	/**
	 * Step back
	 */
	public boolean actionBack() {
		if (mPlaybackCurrent > 0)
			mPlaybackCurrent--;
		// When already at index 0 this still rewinds the first turn without moving.
		getCurrentTurn().reset();
		return true;
	}

	/**
	 * Cancel any pending replay actions
	 */
	public boolean actionCancel() {
		// Setting the index past the last turn makes isActive false, which stops the animator
		// loop.
		mPlaybackCurrent = mTurns.size();
		return true;
	}

	/**
	 * Step forward
	 */
	public boolean actionForward() {
		if (mPlaybackCurrent < mTurns.size()) {
			// The turn is finished before the index moves, so a later step back must call reset on
			// it.
			getCurrentTurn().end();
			mPlaybackCurrent++;
		}
		return true;
	}

	public void actionPause() {
		// Throws if setAnimator has not been called; onPause checks for this and this method does
		// not.
		mAnimator.stop();
	}

	public void actionPlay() {
		Log.v("drisk-r", "start replay " + mPlaybackCurrent);
		mAnimator.start();
	}

	public void actionRestart() {
		for (Turn t : mTurns) 
			t.reset();
		// Every turn is rewound before replay restarts from the first turn.
		mPlaybackCurrent = 0;
		actionPlay();
	}
	
	/**
	 * Adds a new {@link Turn} by capturing the specified game.
	 * 
	 * @param game
	 */
	public void addTurn(Game game) {
		mTurns.add(new Turn(game));
		// Keeps the current index on the newest turn, for example 3 turns give index 2.
		mPlaybackCurrent++;
	}

	/**
	 * "clears" by keeping only the current turn
	 */
	public void clearOld() {
		final Turn currentTurn = getCurrentTurn();
		mTurns.clear();
		// A single turn remains, so index 0 points at it.
		mPlaybackCurrent = 0;
		mTurns.add(currentTurn);
	}

	public ReplayAnimator getAnimator() {
		return mAnimator;
	}


	public Turn getCurrentTurn() {
		// At the finished index (size), the last turn is returned. With an empty list, any index
		// throws.
		if (mPlaybackCurrent == mTurns.size() && mTurns.size() > 0) 
			return mTurns.get(mPlaybackCurrent - 1);
		else 
			return mTurns.get(mPlaybackCurrent);
	}

	/**
	 * @return the final turn count in the replay
	 */
	public int getMaxTurnCount() {
		// Throws on an empty replay.
		return mTurns.get(mTurns.size() - 1).turnCount;
	}

	/**
	 * @return the first turn count in the replay
	 */
	public int getMinTurnCount() {
		return mTurns.get(0).turnCount;
	}
	public Turn getTurn(int c) {
		for (Turn t : mTurns) {
			if (t.turnCount == c) 
				return t;
		}
		return null;
	}

	public ArrayList<Turn> getTurns() {
		return mTurns;
	}

	public boolean isActive() {
		return mPlaybackCurrent < mTurns.size();
	}

	public boolean isReady() {
		return mTurns.size() != 0 && mPlaybackCurrent > -1;
	}

	public void onPause() {
		if (mAnimator != null) 
			mAnimator.stop();
	}

	/**
	 * Reads turns from the stream and appends them chronologically
	 * <p>
	 * @param os
	 * @throws IOException
	 */
	public void readReplay(DataInputStream os) throws IOException {
		// Turns are appended to the turns already held, and the playback index does not move.
		final int tc = os.readInt();
		for (int i = 0; i < tc; i++) 
			mTurns.add(Turn.createFromStream(os));
	}

	public void setAnimator(ReplayAnimator a) {
		mAnimator = a;
	}

	public void setPlaybackCurrent(int p) {
		mPlaybackCurrent = p;
	}

	public Event stepForward() {
		// After a complete turn, the index moves on and null is returned with no event.
		if (getCurrentTurn().isComplete()) {
			actionForward();
			return null;
		}
		else {
			return getCurrentTurn().stepForward();
		}
	}

	public String toString() {
		return "Replay [" + mPlaybackCurrent + " of " + mTurns.size() + " turns]";
	}


	/**
	 * Writes the replay state chronologically, leaving out the last turn.
	 * <p>
	 * @param os
	 * @throws IOException
	 */
	public void writeReplay(DataOutputStream os) throws IOException {
		// The newest turn is not written. Two turns give a count of 1 and write only index 0.
		os.writeInt(mTurns.size() - 1);
		for (int i = 0; i < (mTurns.size() - 1); i++) {
			Log.v("drisk-r", "writeTurn : " + mTurns.get(i));
			mTurns.get(i).writeTurn(os);
		}
	}
}
