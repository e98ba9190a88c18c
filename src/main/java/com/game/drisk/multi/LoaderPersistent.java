package com.game.drisk.multi;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.game.drisk.R;

import java.io.IOException;

/**
 * Keeps a long-lived link to the server's persistent port for one game and user, with a watchdog
 * thread that rebuilds the link when it drops. start opens a ConnectionPersistent on its own
 * thread and launches the watchdog. On a lost link the watchdog shows a reconnecting toast and
 * calls start again, and kill stops both.
 */
public class LoaderPersistent {
	
	private ConnectionPersistent connection;
	private Thread connectionRetry;
	private final static int PERSISTENT_CHECK_RETRY = 5000;
	private final Activity activity;
	private int gameID;
	private Runnable gameRunnable;
	private Runnable chatRunnable;
	/**
	 * Set by the watchdog once a reconnect has happened, so connected() shows its toast only after
	 * reconnections and not for the first link.
	 */
	private boolean connectionRetried;
	private int updated;
	private int userID;
	private boolean killed = false;
	
	public LoaderPersistent(Activity a, int g, int u, Runnable r, Runnable s) {
		activity = a;
		gameID = g;
		userID = u;
		gameRunnable = r;
		chatRunnable = s;
		connectionRetried = false;
	}

	public void connected() {
		if(connectionRetried) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, R.string.multi_persistent_connected, Toast.LENGTH_LONG).show();
				}
				
			});
		}
	}

	/**
	 * Only logs; recovery is left to the watchdog's next check.
	 */
	public void connectionError(Exception e) {
		e.printStackTrace();
	}

	public Activity getActivity() {
		return activity;
	}

	public Runnable getChatRunnable() {
		return chatRunnable;
	}

	public int getGameID() {
		return gameID;
	}

	public Runnable getGameRunnable() {
		return gameRunnable;
	}

	public int getUpdated() {
		return updated;
	}

	/**
	 * While the retry thread is alive the link counts as connected to other callers; the watchdog
	 * itself sees the real state of the connection.
	 */
	public boolean isConnected() {
		// After kill, or before the first start, connection is null, so the link reads as down.
		if(connection == null) return false;
		else if(connectionRetry.isAlive() && Thread.currentThread() != connectionRetry) return true;
		else return connection.isConnected();
	}

	public void kill() {
		killed = true;
		if(connection != null) {
			connection.postKill();
			connection = null;
			// Interrupting wakes the watchdog from its sleep, and its catch block ends the loop.
			connectionRetry.interrupt();
		}
	}

	public void setUpdated(int g, int u) {
		// The new game ID takes effect at the next start, when setParams is called on a new
		// connection.
		gameID = g;
		updated = u;
	}

	public void start() {
		// Any previous socket is closed first so a restart does not leave the old link open.
		if(connection != null && connection.getSocket() != null) {
			try {
				connection.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		connection = new ConnectionPersistent(Protocol.getServerIP(), Protocol.PERSISTENT_PORT, this);
		connection.setParams(gameID, userID);
		new Thread(connection).start();
		
		connectionRetry = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!killed) {
					try {
						// 5000 ms times 4 gives 20 seconds between checks.
						Thread.sleep(PERSISTENT_CHECK_RETRY * 4);
						if(killed) break;
						Log.v("drisk-m", "persistent check: " + isConnected());
						if(!isConnected()) {
							connectionRetried = true;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, R.string.multi_persistent_reconnecting, Toast.LENGTH_LONG).show();
								}
							});
							// start() launches a fresh retry thread, so this one ends
							start();
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		connectionRetry.start();
		
	}

}
