package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.ui2.ReplayBar;

/**
 * Animates the {@link Replay} by using {@link Replay#stepForward()}
 *
 */
public class ReplayAnimator {

	private final Replay mReplay;
	private final ReplayBar mReplayBar;

	private Updater mUpdater;
	private Thread mThread;


	public ReplayAnimator(Replay replay, ReplayBar replayBar) {
		mReplay = replay;
		mReplayBar = replayBar;
	}

	public boolean isRunning() {
		// Throws until start has been called once.
		return mUpdater.isAlive();
	}

	/**
	 * Starts a new Updater thread.
	 */
	public void start() {
		// Each start creates a new thread. A thread that is still running is stopped first.
		stop();
		mUpdater = new Updater();
		mThread = new Thread(mUpdater);
		mThread.start();
		Log.v("drisk-r", "replay start() " + mUpdater);
	}

	public void stop() {
		Log.v("drisk-r", "replay stop() : " + mUpdater);
		if (mUpdater != null) {
			// Interrupting wakes the sleep, and the kill flag ends the loop even if no sleep is in
			// progress.
			mThread.interrupt();
			mUpdater.kill();
		}
	}

	private class Updater implements Runnable {

		/**
		 * Cleared to stop the update loop.
		 */
		private volatile boolean mAlive = true;

		public boolean isAlive() {
			return mAlive;
		}

		public void kill() {
			mAlive = false;
		}

		@Override
		public void run() {
			Log.v("drisk-r", "replay Updater running");

			while (mReplay.isActive() && mAlive) {
				final Event e = mReplay.stepForward();

				mReplayBar.updateReplay(e);

				// e is null once a turn is complete; pause there or after a marked event
				if (e == null || e.getStepPause()) {
					try {
						// Pauses for 300 ms when fast-forward is on and 1000 ms otherwise.
						Thread.sleep(SettingsManager.fastForwardReplay() ? 300 : 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						break;
					}
					// Highlights are cleared only after a pause, so they stay visible while the
					// replay waits.
					mReplayBar.clearHighlights();
				}
			}

			mAlive = false;
			Log.v("drisk-r", "replay Updater done");

		}
	}
}
