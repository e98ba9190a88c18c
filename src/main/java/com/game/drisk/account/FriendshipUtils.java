/*
 * Sends friend-related profile requests to the server, stores the replies in the local database,
 * and shows friends for selection. Each request goes through a LoaderProfile whose
 * ConnectionListener is a FrienshipRequestListener. That listener keeps the ProfileRequest given
 * to setResponse, so setResponse must be called before onSuccess, which parses the reply's data
 * string with parseFriendships, assigns sort orders and writes the records through
 * DatabaseAdapter. doFriendSelect reads friends with the FRIEND sort order back through the
 * content provider and shows them in a dialog whose reload button fetches the list again and
 * reopens the dialog.
 */
package com.game.drisk.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;

import java.util.ArrayList;
import java.util.List;

public class FriendshipUtils {

	public static abstract class FrienshipRequestListener implements ConnectionListener {

		/**
		 * Null until setResponse runs; onSuccess dereferences it for request types 7, 3, 5 and 6.
		 */
		private ProfileRequest mResponse;
		
		/** friend name from the last add, remove or block response */
		private String mFriendName = null;

		private final OnlineActivity mOnlineActivity;

		public FrienshipRequestListener(OnlineActivity onlineActivity) {
			mOnlineActivity = onlineActivity;
		}
		
		public String getFriendName() {
			return mFriendName;
		}

		/** 
		 * Request failed with an error code.
		 */
		@Override
		public void onFail(int errorcode) {
			Log.v("drisk-m", "FrienshipRequestListener onFail: " + errorcode);
			OnlineActivity.showDriskAlert(mOnlineActivity, 
					mOnlineActivity.getResources().getString(R.string.account_request_error, errorcode), null);
			mOnlineActivity.clearDialog();
		}

		/** 
		 * Request failed with an exception.
		 */
		@Override
		public void onFail(Exception exception) {
			Log.v("drisk-m", "FrienshipRequestListener onFail");
			OnlineActivity.alertServerError(mOnlineActivity, null);
			exception.printStackTrace();
			mOnlineActivity.clearDialog();
		}

		@Override
		public void onSuccess(int requestType) {
			Log.v("drisk-m", "FrienshipRequestListener onSuccess: " + requestType);
			// Type 7 is the full list sent by reloadFriends; setFriends receives the whole parsed
			// array.
			if (requestType == 7) {

				Friendship[] friends = parseFriendships(mResponse.getData());
				calculateSortOrder(friends, mOnlineActivity.getAccount().getID());

				DatabaseAdapter.getInstance().setFriends(friends);

			} else if (requestType == 3
					|| requestType == 5
					|| requestType == 6) {

				// These types carry the records for a single pair, which are synced one by one
				// instead of replacing the list.
				Friendship[] friends = parseFriendships(mResponse.getData());
				calculateSortOrder(friends, mOnlineActivity.getAccount().getID());

				Friendship accountSide = null;
				Friendship friendSide = null;
				// With one record, it is the account side when its user ID is the account's and
				// otherwise the friend side. With two, the first is taken as the account side
				// without checking IDs. With none or more than two, both stay null and mFriendName
				// becomes null.
				if (friends.length == 1) {
					accountSide = (friends[0].getUserID() == mOnlineActivity.getAccount().getID() ? friends[0] : null);
					friendSide = (accountSide == null ? friends[0] : null);
				} else if (friends.length == 2) {
					accountSide = friends[0];
					friendSide = friends[1];
				}
				mFriendName = (accountSide != null ? accountSide.getFriendName() : null);
				
				// Either side may be null; the response's user ID is passed along with the account
				// ID.
				DatabaseAdapter.getInstance().cacheSyncFriend(mOnlineActivity.getAccount().getID(), mResponse.getUserID(),
						accountSide, friendSide);
			}
			// Runs for every request type, including ones that store nothing, such as type 4.
			mOnlineActivity.clearDialog();
		}

		@Override
		public void setResponse(Object response) {
			mResponse = (ProfileRequest) response;
			Log.v("drisk-m", "FrienshipRequestListener setResponse: " + mResponse.getData());
		}

	}
	
	/**
	 * Receives the friends chosen in the friend select dialog.
	 */
	public interface FriendSelectListener {

		/**
		 * Called with the friends selected by the user.
		 * 
		 * @param friendsSelected the selected friendships
		 */
		public void friendsSelected(Friendship[] friendsSelected);

	}

	/**
	 * Sets each element's sort order in place; nothing is copied.
	 */
	public static void calculateSortOrder(Friendship[] friends, int userID) {
		for (Friendship f : friends) {
			f.calculateSortOrder(userID);
		}
	}

	static void dialogReloadFriends(OnlineActivity onlineActivity,
			FrienshipRequestListener listener) {
		reloadFriends(onlineActivity, listener);
	}

	/**
	 * Display an alert dialog with the name of users friends. Supports
	 * selection of one or more friends from the list of displayed friendship
	 * names, but also the option to either cancel or to reload the users
	 * friend list from the server.
	 * 
	 * @param onlineActivity the calling activity
	 * @param multiSelect boolean stating if multiple or single selections
	 * are allowed
	 * @param listener FriendSelectListener implementation
	 */
	public static void doFriendSelect(OnlineActivity onlineActivity,
			boolean multiSelect, FriendSelectListener listener) {
		Friendship[] ships = getFriends(onlineActivity);
		showFriendSelectDialog(onlineActivity, ships, multiSelect, listener);
	}

	public static Friendship[] getFriends(OnlineActivity onlineActivity) {
		Uri uri = Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "friendship");
		// Selects only rows whose stored sortOrder is FRIEND and orders them by the other party's
		// name: friendName when the account is on the userID side, otherwise userName.
		Cursor cursor = onlineActivity.getContentResolver().query(uri, new String[] { "*" },
				"sortOrder=" + Friendship.SORT_ORDER_FRIEND, null,
				"sortOrder ASC, CASE WHEN userID=" + onlineActivity.getAccount().getID()
						+ " THEN friendName ELSE userName END");

		List<Friendship> values = new ArrayList<Friendship>();

		// Places the cursor before the first row so the loop visits every row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Friendship ship = new Friendship(cursor);
			values.add(ship);
		}
		cursor.close();
		return values.toArray(new Friendship[values.size()]);
	}

	/*
	 * Entries have the form
	 * [userID:nameLength:userName:friendID:nameLength:friendName:status]
	 */
	public static Friendship[] parseFriendships(String str) {
		// Example: "[7:3:Ann:9:3:Bob:1]" reads ID "7", length 3 gives "Ann" at 5 to 8, ID "9",
		// length 3 gives "Bob" at 13 to 16, status "1", ending at 19, which is the string length.
		// An empty string gives an empty array.
		List<Friendship> values = new ArrayList<Friendship>();
		int position = 0;
		while (position < str.length()) {
			// Skips the opening bracket; the next entry is assumed to start right after the
			// previous closing bracket.
			position = 1 + position;
			// user ID
			String userIdStr = readToNext(str, position, ':');
			int newPosition = position + userIdStr.length() + 1;

			// user name
			String userNameLenthStr = readToNext(str, newPosition, ':');
			position = newPosition + userNameLenthStr.length() + 1;
			int userNameLength = Integer.parseInt(userNameLenthStr);
			newPosition = position + userNameLength;

			// Names are cut by their declared length, not by a delimiter, so a name may contain
			// ':' or ']'.
			String userName = str.substring(position, newPosition);
			position = position + userName.length() + 1;

			// friend ID
			String friendIdStr = readToNext(str, position, ':');
			newPosition = position + friendIdStr.length() + 1;

			// friend name
			String frdNameLenthStr = readToNext(str, newPosition, ':');
			position = newPosition + frdNameLenthStr.length() + 1;
			int frdNameLenth = Integer.parseInt(frdNameLenthStr);
			newPosition = position + frdNameLenth;

			String frdName = str.substring(position, newPosition);
			position = position + frdName.length() + 1;
			// status
			String friendStatusStr = readToNext(str, position, ']');
			position = position + friendStatusStr.length() + 1;

			Friendship ship = new Friendship(Integer.parseInt(userIdStr), userName, Integer.parseInt(friendIdStr),
					frdName, Integer.parseInt(friendStatusStr));
			// contains uses Friendship.equals, so the mirrored record of a pair with the same
			// status is dropped.
			if (!values.contains(ship)) {
				values.add(ship);
			}
		}
		return values.toArray(new Friendship[values.size()]);
	}

	/**
	 * Collects characters from position up to, but not including, c or the end of the string; the
	 * result is empty when position is already at c or past the end.
	 */
	private static String readToNext(String str, int position, char c) {
		StringBuffer bfr = new StringBuffer();
		for (int i = position; i < str.length() && str.charAt(i) != c; i++) {
			bfr.append(str.charAt(i));
		}
		return bfr.toString();
	}

	public static void reloadFriends(OnlineActivity onlineActivity,
			FrienshipRequestListener listener) {
		// Type 7 with an empty payload asks for the full list, which onSuccess stores with
		// setFriends.
		ProfileRequest request = new ProfileRequest(onlineActivity
				.getAccount().getID(), 7, "");
		LoaderProfile loader = new LoaderProfile(onlineActivity);
		loader.setConnectionListener(listener);
		loader.load(request);
	}

	public static void sendAddRequest(OnlineActivity onlineActivity, String friend, FrienshipRequestListener listener) {
		// Type 4 carries the friend's name as payload; onSuccess stores nothing for this type.
		ProfileRequest request = new ProfileRequest(onlineActivity
				.getAccount().getID(), 4, friend);
		LoaderProfile loader = new LoaderProfile(onlineActivity);
		loader.setConnectionListener(listener);
		loader.load(request);
	}

	public static void sendFriendRequest(OnlineActivity onlineActivity,
			int type, int otherUID, FrienshipRequestListener listener) {
		// The caller picks the request type; the other user's ID is sent as a decimal string.
		ProfileRequest request = new ProfileRequest(onlineActivity
				.getAccount().getID(), type, otherUID + "");

		LoaderProfile loader = new LoaderProfile(onlineActivity);
		loader.setConnectionListener(listener);
		loader.load(request);
	}
	
	private static void showFriendSelectDialog(final OnlineActivity onlineActivity,
			final Friendship[] values, final boolean multiSelect, final FriendSelectListener listener) {

		int userID = onlineActivity.getAccount().getID();
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Names share their indexes with values, so a click's which maps back to its
			// friendship.
			names[i] = values[i].getOtherName(userID);
		}

		// Shared by the click handlers and read when the selection is reported.
		final ArrayList<Friendship> selected = new ArrayList<Friendship>();

		AlertDialog.Builder dialog = new AlertDialog.Builder(onlineActivity);
		dialog.setIcon(R.drawable.dialog_icon_drisk);
		dialog.setTitle(R.string.friends);
		if (multiSelect) {

			dialog.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					Friendship f = values[which];
					if (isChecked) {
						selected.add(f);
					} else {
						selected.remove(f);
					}
				}
			});

			dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.friendsSelected(selected.toArray(new Friendship[selected.size()]));
					dialog.dismiss();
				}
			});

		} else {

			dialog.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// In single choice mode, the first tap reports a one-element array and closes
					// the dialog.
					selected.add(values[which]);
					listener.friendsSelected(selected.toArray(new Friendship[selected.size()]));
					dialog.dismiss();
				}
			});

		}

		// real listener is set after show() so the dialog stays open while reloading
		dialog.setNeutralButton(R.string.dialog_reload, null);

		dialog.setNegativeButton(R.string.dialog_cancel, null);

		if (values.length == 0) {
			// With no friends, the dialog shows this message and still offers reload.
			dialog.setMessage(R.string.multi_no_friends);
		}

		final AlertDialog alert = dialog.create();
		alert.show();

		// getButton only returns the button once the dialog is shown.
		Button button = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onlineActivity.dialogDrisk(R.string.multi_loading_friends);

				// On success this listener dismisses this alert and reopens the dialog with the
				// same mode and listener; on failure the inherited onFail shows an alert and this
				// dialog stays open.
				ConnectionListener connectionListener = new FriendshipReloadListener(onlineActivity, 
						alert, multiSelect, listener);
				FriendshipUtils.dialogReloadFriends(onlineActivity, (FriendshipReloadListener) connectionListener);
			}
		});

	}

	/**
	 * Maps a status code to a message that includes the friend's name; codes other than 1, 3, 4, 5
	 * and 6 show no toast.
	 */
	public static void toastAction(OnlineActivity onlineActivity, String friendName, int status) {
		int msgID = -1;
		if (status == 6) {
			msgID = R.string.friend_toast_blocked;
		} else if (status == 3) {
			msgID = R.string.friend_toast_added;
		} else if (status == 4) {
			msgID = R.string.friend_toast_missing;
		} else if (status == 5) {
			msgID = R.string.friend_toast_deleted;
		} else if (status == 1) {
			msgID = R.string.friend_toast_exists;
		}
		if (msgID != -1) {
			Toast toast = Toast.makeText(onlineActivity, onlineActivity.getResources().getString(msgID, friendName),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

}
