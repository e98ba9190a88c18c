/*
 * Holds one friendship record between a user and a friend with a status code, built from a
 * database cursor row, from a binary stream, or from parsed fields. send writes the fields in the
 * same order the stream constructor reads them: int user ID, user name, int friend ID, friend
 * name, int status. No constructor sets the sort order, so it stays 0 (SORT_ORDER_INVITE) until
 * calculateSortOrder is called with the viewing account's ID.
 */
package com.game.drisk.account;

import android.database.Cursor;

import com.game.drisk.multi.MultiUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class which represents and manages and instance of friendship.
 */
public class Friendship {

	/**
	 * Sort buckets are relative to the viewing account, so the same record gives INVITE to one
	 * side and SENT to the other.
	 */
	public static final int SORT_ORDER_INVITE = 0;
	public static final int SORT_ORDER_FRIEND = 1;
	public static final int SORT_ORDER_SENT = 2;
	public static final int SORT_ORDER_BLOCKED = 3;

	private int mFriendID;
	private String mFriendName;
	private int mUserID;
	private String mUserName;
	private int mStatus;
	private int mSortOrder;

	public Friendship(int mUserID, String mUserName, int mFriendID, String mFriendName, int mStatus) {
		super();
		this.mUserID = mUserID;
		this.mUserName = mUserName;
		this.mFriendID = mFriendID;
		this.mFriendName = mFriendName;
		this.mStatus = mStatus;
	}

	/**
	 * The sort order is not read from the row, so it stays 0 until calculateSortOrder runs.
	 */
	public Friendship(Cursor cursor) {
		mUserID = cursor.getInt(cursor.getColumnIndex("userID"));
		mUserName = cursor.getString(cursor.getColumnIndex("userName"));

		mFriendID = cursor.getInt(cursor.getColumnIndex("friendID"));
		mFriendName = cursor.getString(cursor.getColumnIndex("friendName"));

		mStatus = cursor.getInt(cursor.getColumnIndex("status"));
	}

	/**
	 * The read order must match send exactly, or every later field is misaligned.
	 */
	public Friendship(DataInputStream in) throws IOException {
		mUserID = in.readInt();
		mUserName = MultiUtil.readString(in);
		mFriendID = in.readInt();
		mFriendName = MultiUtil.readString(in);
		mStatus = in.readInt();
	}

	// status 0 = invite, 1 = friends, 2 = blocked
	private int calculateSort(int userID) {
		// Example: a record with user 7, friend 9 and status 0 gives INVITE when the viewer is 9
		// and SENT when the viewer is 7. Status 1 or 2 seen from the friend side, or any viewer on
		// neither side, gives -1, so the initial value is always overwritten.
		int sort = SORT_ORDER_FRIEND;

		if (mFriendID == userID && mStatus == 0) {
			sort = SORT_ORDER_INVITE;
		} else if (mUserID == userID && mStatus == 0) {
			sort = SORT_ORDER_SENT;
		} else if (mUserID == userID && mStatus == 2) {
			sort = SORT_ORDER_BLOCKED;
		} else if (mUserID == userID && mStatus == 1) {
			sort = SORT_ORDER_FRIEND;
		} else {
			sort = -1;
		}

		return sort;
	}

	public void calculateSortOrder(int userID) {
		mSortOrder = calculateSort(userID);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o == null) {
			result = false;
		} else if (o == this) {
			result = true;
		} else if (o instanceof Friendship) {
			Friendship that = (Friendship) o;
			// Equal only when user and friend are swapped and the status matches, so it detects
			// the mirrored record of one pair. Two distinct records with identical fields are
			// equal only if the user ID equals the friend ID.
			if (mFriendID == that.getUserID() && mUserID == that.getFriendID() && mStatus == that.getStatus()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public int getFriendID() {
		return mFriendID;
	}

	public String getFriendName() {
		return mFriendName;
	}

	/**
	 * When userID matches neither side, this returns mUserID.
	 */
	public int getOtherID(int userID) {
		return (mUserID == userID ? mFriendID : mUserID);

	}

	public String getOtherName(int userID) {
		return (mUserID == userID ? mFriendName : mUserName);
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getUserID() {
		return mUserID;
	}

	public String getUserName() {
		return mUserName;
	}

	/**
	 * Mirrors the DataInputStream constructor field for field.
	 */
	public void send(DataOutputStream out) throws IOException {
		out.writeInt(mUserID);
		writeString(out, mUserName);
		out.writeInt(mFriendID);
		writeString(out, mFriendName);
		out.writeInt(mStatus);
	}

	/** Writes an int length, then the bytes in the default charset, as MultiUtil.readString reads them. */
	private static void writeString(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public String toString() {
		return "Friendship[" + mUserID + ": " + mUserName + ", " + mFriendID + ": " + mFriendName + ", " + mStatus
				+ "]";
	}
}
