/*
 * Runs an account lookup on a background thread and relays the outcome to a listener on the UI
 * thread. lookup starts a ConnectionAccount with this object as its callback. Each callback posts
 * to the activity's UI thread and forwards to the listener only if one is set when the posted code
 * runs.
 */
package com.game.drisk.multi;

import com.game.drisk.account.Account;
import com.game.drisk.app.OnlineActivity;

public class LoaderAccount {
	private final OnlineActivity onlineActivity;
	private ConnectionAccount userConnection;
	private ConnectionListener connectionListener;
	private Account account;

	public LoaderAccount(OnlineActivity onlineActivity, Account account) {
		this.onlineActivity = onlineActivity;
		this.account = account;
	}

	public void alertBanned() {
		// Shows the activity's override UI before the listener hears failure 1; both go through
		// runOnUiThread, so they run in that order on the UI thread.
		onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, 1));
		onFail(1);
	}

	public void connectionError(final Exception e) {
		onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectionListener != null) {
					connectionListener.onFail(e);
				}
			}
		});
	}

	public String getPackageName() {
		return onlineActivity.getPackageName();
	}

	public void lookup() {
		// Without a stored password, no thread starts and the listener gets failure 9.
		if (account.getPassword() == null) {
			onFail(9);
		} else {
			userConnection = new ConnectionAccount(Protocol.getServerIP(), Protocol.getUIDPort(), account, this);
			Thread loginThread = new Thread(userConnection);
			loginThread.start();
		}
	}

	public void onFail(final int status) {
		onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectionListener != null) {
					connectionListener.onFail(status);
				}
			}
		});
	}

	public void onSuccess() {
		onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectionListener != null) {
					// Success reaches the listener with -1 as its argument.
					connectionListener.onSuccess(-1);
				}
			}
		});
	}

	public void promptUpdate(int status) {
		onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, 0));
		// The status argument is ignored; the listener always receives the same code.
		onFail(Protocol.TYPE_VERSION);
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}
}
