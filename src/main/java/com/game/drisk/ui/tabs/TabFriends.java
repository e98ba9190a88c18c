/*
 * Shows the account's friendships in a list filled from the content provider's friendship table
 * through a support CursorLoader with id 6, and turns button taps into friend requests sent
 * through FriendshipUtils. The tab inflates its own layout once into a private frame, which
 * fillView moves into the activity's shared frame. A successful request, a refresh and fillView
 * each end in populateFriendsList. That method recounts social items and then either creates the
 * adapter and starts the loader or restarts the loader to requery. Row actions read the friend id
 * and name back out of the views the adapter bound for that row.
 */
package com.game.drisk.ui.tabs;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.CursorAdapterEnabled;

public class TabFriends extends TabContent implements LoaderManager.LoaderCallbacks<Cursor> {
	private CursorAdapterEnabled adapter;
	private FrameLayout contentFrame;
	private OnlineListActivity onlineListActivity;
	
	public TabFriends(OnlineListActivity base) {
		onlineListActivity = base;
		contentFrame = new FrameLayout(onlineListActivity);
		init();
	}
		
	/**
	 * Adds a friend by the typed identifier. On failure, errorCode 1 gives toast code 1 and any
	 * other code gives 4. On success the listener's friend name is toasted with code 3 and the
	 * list is reloaded.
	 */
	private void addFriend(final String ident) {
		// add friend
	    Log.v("drisk-f", "addFriend " + ident);
	    FriendshipUtils.sendAddRequest(onlineListActivity, ident, new FriendshipUtils.FrienshipRequestListener(onlineListActivity) {			
			@Override public void onFail(int errorCode) {
				if (errorCode == 1) {
					FriendshipUtils.toastAction(TabFriends.this.getActivity(), ident, 1);
				} else {
					FriendshipUtils.toastAction(TabFriends.this.getActivity(), ident, 4);
				}
			}
			
			@Override public void onSuccess(int responseMode) {
				super.onSuccess(responseMode);
				FriendshipUtils.toastAction(TabFriends.this.getActivity(), getFriendName(), 3);
	   	        TabFriends.this.populateFriendsList();
			}    			
		});
	}
	
	private void blockFriend(final int friendID, final String friendName) {
		friendAction(friendID, friendName, R.string.friend_block, 6);
	}
	
	private void confirmFriend(final int friendID, final String friendName) {
		friendAction(friendID, friendName, R.string.friend_add, 3);
	}
	
	private void deleteFriend(final int friendID, final String friendName) {
		friendAction(friendID, friendName, R.string.friend_delete, 5);
	}
	
	/**
	 * Shared by confirm, block and delete. It builds the confirmation text from stringID and the
	 * friend's name, and sends the request with requestMode only when the user confirms. The
	 * success toast reuses requestMode before the list reloads; for example, deleteFriend passes
	 * friend_delete and mode 5.
	 */
	private void friendAction(final int friendID, final String friendName, int stringID, final int requestMode) {
		String msg = getActivity().getResources().getString(stringID, friendName);

		final FriendshipUtils.FrienshipRequestListener listener = new FriendshipUtils.FrienshipRequestListener(getActivity()) {
			
			@Override public void onSuccess(int responseMode) {
				super.onSuccess(responseMode);
				FriendshipUtils.toastAction(TabFriends.this.getActivity(), friendName, requestMode);
	   	        TabFriends.this.populateFriendsList();
			}			
			
		};
		
		DialogInterface.OnClickListener clickConfirm = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FriendshipUtils.sendFriendRequest(TabFriends.this.getActivity(), requestMode, friendID, listener);
			}
		};
		
		OnlineActivity.showDriskConfirm(getActivity(), msg, clickConfirm);
	}
	
	/**
	 * The tapped button's grandparent is taken as the row layout, whose id view the adapter maps
	 * from the friendID column. Text that is not a plain integer makes parseInt throw
	 * NumberFormatException.
	 */
	private int getFriendIdFromRow(View button) {
		RelativeLayout row = (RelativeLayout)button.getParent().getParent();
		TextView textView = (TextView)row.findViewById(R.id.list_friendship_id);

		return Integer.parseInt(textView.getText().toString());
	}
	
	private String getFriendNameFromRow(View button) {
		RelativeLayout row = (RelativeLayout)button.getParent().getParent();
		TextView textView = (TextView)row.findViewById(R.id.list_friendship_name);

		return textView.getText().toString();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)onlineListActivity.getSystemService("layout_inflater");
		inflater.inflate(R.layout.tab_friends, contentFrame);
	}

	private void populateFriends(ListView list) {
    	Log.v("drisk-f", "populateFriends");
    	
    	// adapter doubles as a started flag. The first call builds it, attaches it to the list and
    	// calls initLoader; later calls only restart the loader, so the list keeps one adapter
    	// whose cursor is swapped in onLoadFinished.
    	if (adapter != null) {
    		Log.v("drisk-f", "restartLoader");
    		onlineListActivity.getSupportLoaderManager().restartLoader(6, null, this);
    	} else {
    		adapter = new CursorAdapterEnabled(
    			onlineListActivity, R.layout.friendship, null, 
    			new String[]{
    				"userName",
    				"friendID"
    			},
    			new int[]{
	    			R.id.list_friendship_name,
	    			R.id.list_friendship_id
    			}, 0
    		);
    		adapter.setViewBinder(new ListFriendsBinder(this));
    		list.setAdapter(adapter);
    		
    		onlineListActivity.getSupportLoaderManager().initLoader(6, null, this);
    	}
	}

	@Override
	public void doneLoading() {
    	Log.v("drisk-f", "doneLoading");
		populateFriendsList();
	}
	
	@Override
	public void fillView(FrameLayout contentFrame) {
		// The delete and list buttons are shared across tabs, so each tab's fillView sets their
		// visibility to what that tab needs.
		onlineListActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
		onlineListActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
		
		// The parameter is the activity's shared frame, and this.contentFrame is this tab's own
		// inflated view, which is moved into it.
		contentFrame.removeAllViews();
		contentFrame.addView(this.contentFrame);
		populateFriendsList();
	}

	public OnlineListActivity getActivity() {
		return onlineListActivity;
	}
	
	@Override
	public void launchButton(View button) {
    	switch (button.getId()) {
	    	case R.id.newButton:
	    		OnlineActivity.promptUser(onlineListActivity, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				addFriend(OnlineActivity.getUserInput());
	    			}
	    		}, null);
	    		break;
	    	case R.id.friendAdd:
	    		confirmFriend(getFriendIdFromRow(button), getFriendNameFromRow(button));
	    		break;
	    	case R.id.friendBlock:
	    		int blockID = getFriendIdFromRow(button);
	    		String blockName = getFriendNameFromRow(button);
	    		Log.v("drisk-f", "blockFriend " + blockID);
				blockFriend(blockID, blockName);
	    		break;
	    	case R.id.friendDelete:
	    		int deleteID = getFriendIdFromRow(button);
	    		String deleteName = getFriendNameFromRow(button);
	    		Log.v("drisk-f", "deleteFriend " + deleteID);
				deleteFriend(deleteID, deleteName);
	    		break;
    	}
	}

	@Override
	public void launchRefresh(final View button) {
    	Log.v("drisk-f", "launchRefresh");
    	
   		onlineListActivity.dialogDrisk(R.string.multi_loading_friends);
   		FriendshipUtils.FrienshipRequestListener listener = new FriendshipUtils.FrienshipRequestListener(onlineListActivity) {
			@Override
			public void onFail(int errorCode) {
				super.onFail(errorCode);
				button.setEnabled(true);
			}
			
			@Override
			public void onFail(Exception t) {
				super.onFail(t);
				button.setEnabled(true);
			}
			
			@Override
			public void onSuccess(int responseMode) {
				super.onSuccess(responseMode);
    			TabFriends.this.doneLoading();
    			button.setEnabled(true);
			}
   		};
   			
    	FriendshipUtils.reloadFriends(onlineListActivity, listener);
	}
	
	@Override
	public void launchSelect(View button) {
	}

	public Loader<Cursor> onCreateLoader(int ID, Bundle bundle) {
		Loader<Cursor> loader = null;
			
		// A loader is returned only for id 6. Rows with a negative sortOrder are left out. Within
		// each sortOrder, rows sort by friendName when userID equals the signed-in account's ID
		// and by userName otherwise.
		if (ID == 6) {
    		loader = new CursorLoader(
				onlineListActivity, 
                Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "friendship"), 
                new String[] {
	                "*"
	            }, 
	            "sortOrder>=0", 
	            null, 
	            "sortOrder ASC, CASE WHEN userID=" + getActivity().getAccount().getID() + " THEN friendName ELSE userName END"
	        );
    	}
		
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 6) {
			adapter.swapCursor(cursor);
			// An empty result hides the list and shows the status view, and any rows do the
			// reverse.
			onlineListActivity.findViewById(R.id.friendsList).setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			onlineListActivity.findViewById(R.id.friendsListStatus).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 6) {
			// Detaches the cursor the loader is discarding so the adapter no longer holds it.
			adapter.swapCursor(null);
		}
	}
	
	public void populateFriendsList() {
   	    // The list is found through the activity, so it resolves only while this tab's frame is
   	    // attached to the window.
   	    ListView list = (ListView)onlineListActivity.findViewById(R.id.friendsList);
   	    onlineListActivity.doSocialCounts();
   	    list.setDividerHeight(6);
   	    populateFriends(list);
	}
}
