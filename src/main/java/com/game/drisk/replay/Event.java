package com.game.drisk.replay;

import android.util.Log;

/**
 * Represents one unit update in the replay.
 *
 */
public class Event {
	
	/**
	 * Record modes are declared here, but nothing in this class reads them.
	 */
	public static final int RECORD_MODE_NONE = 0;
	public static final int RECORD_MODE_SIMPLE = 1;
	public static final int RECORD_MODE_NOPAUSE = 2;
	
	/**
	 * Event types are written as one byte each by Turn.writeTurn, so any new type must fit in a
	 * byte.
	 */
	public static final int TYPE_CHANGE_TROOPS = 0;
	public static final int TYPE_CHANGE_OWNER = 1;
	public static final int TYPE_ATTACK_WIN = 2;
	

	/**
	 * Turn.writeTurn writes target as a byte and arg as a short, so larger values are cut to those
	 * widths when saved.
	 */
	public final int type, target, arg;
	/**
	 * Marks the last event in a series; the replay pauses after it.
	 */
	private boolean mStepPause;
	
	/**
	 * @param type <code>TYPE_CHANGE_TROOPS</code>, <code>TYPE_CHANGE_OWNER</code> or <code>TYPE_ATTACK_WIN</code>
	 * @param target ID of the node
	 * @param arg updated value of the node
	 */
	public Event(int type, int target, int arg, boolean stepPause) {
		this.type = type;
		this.target = target;
		this.arg = arg;
		mStepPause = stepPause;
		// Every construction is logged, including each event read back from a stream.
		Log.v("drisk-r", "create " + this.toString());
	}
	
	/** @return is this the final event in a series? */
	public boolean getStepPause() {
		return mStepPause;	
	}
	/** set this Event as final in a series */
	public void setStepPause(boolean stepPause) {
		mStepPause = stepPause;
	}
	public String toString() {
		return "Replay Event[" + type + ", " + target + ", " + arg + ", " + mStepPause +"]";
	}

}
