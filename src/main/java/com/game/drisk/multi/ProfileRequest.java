/*
 * Carries one profile request, made of a user ID, a mode and a text payload, and writes it to or
 * reads it from a data stream.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileRequest
{
	private final String mData;
	private final int mRequestMode, mUserID;

	public ProfileRequest(int userID, int requestMode, String data)
	{
		mUserID = userID;
		mRequestMode = requestMode;
		mData = data;
	}

	public ProfileRequest(DataInputStream input) throws IOException
	{
		mUserID = input.readInt();
		mRequestMode = input.readInt();
		mData = MultiUtil.readString(input);
	}

	public String getData()
	{
		return mData;
	}

	public int getRequestMode()
	{
		return mRequestMode;
	}

	public int getUserID()
	{
		return mUserID;
	}

	public void send(DataOutputStream output) throws IOException
	{
		output.writeInt(mUserID);
		output.writeInt(mRequestMode);
		// The length is the char count, and writeBytes keeps only the low byte of each char, so
		// "abc" goes out as int 3 followed by three bytes. A null payload throws
		// NullPointerException here.
		output.writeInt(mData.length());
		output.writeBytes(mData);
	}
}
