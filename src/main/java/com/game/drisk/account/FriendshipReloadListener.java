/*
 * Reload callback for the friend select dialog: once the base class has stored the reloaded list,
 * it closes the old dialog and opens a new one from the fresh database contents.
 */
package com.game.drisk.account;

import android.app.AlertDialog;

import com.game.drisk.app.OnlineActivity;

class FriendshipReloadListener extends FriendshipUtils.FrienshipRequestListener {

	private final AlertDialog alert;
	private final OnlineActivity onlineActivity;
	private final boolean multiSelect;
	private final FriendshipUtils.FriendSelectListener listener;
	
	FriendshipReloadListener(OnlineActivity activity, AlertDialog alert, 
			boolean multiSelect, FriendshipUtils.FriendSelectListener listener) {
		super(activity);
		this.alert = alert;
		this.onlineActivity = activity;
		this.multiSelect = multiSelect;
		this.listener = listener;
	}
	
	@Override
	public void onSuccess(int requestType) {
		// The base call must run first so the database is updated before doFriendSelect reads it.
		super.onSuccess(requestType);
		alert.dismiss();
		FriendshipUtils.doFriendSelect(onlineActivity, multiSelect, listener);
		onlineActivity.clearDialog();
	}

}
