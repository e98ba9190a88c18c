/*
 * Holds one account's credentials, messaging registration and server-assigned numeric ID. It
 * serves first as the payload of a login or registration request and later as the signed-in
 * account. The second constructor builds an outgoing request carrying a hashed password. The first
 * builds a record with a known ID and no password. The ID and username stay mutable so setDriskID
 * can fill them in once the server answers.
 */
package com.game.drisk.account;

/** Encapsulates a D-risk account. */
public class Account {
	private final String userPassword;
	private final String userEmail;
	private final String messagingID;
	private final int messagingType;
	// NonFinal
	private int driskID;
	private String userName;
	private int mMode;
	
	private final String scoreloopKey = "";
	
	/**
	 * Builds an account without credentials: the password and messaging ID are null and the
	 * messaging type is -1.
	 */
	public Account(int id, int mode, String username, String email) {
		this.driskID = id;
		this.userName = username;
		this.mMode = mode;
		this.userEmail = email;
		this.userPassword = null;
		this.messagingID = null;
		this.messagingType = -1;
	}
	
	/**
	 * driskID keeps the int default of 0 until setDriskID is called.
	 */
	public Account(int mode, String email, String password, String username, int messagingType, String messagingID) {
		this.mMode = mode;
		this.userEmail = email;
		this.userPassword = password;
		this.userName = username;
		this.messagingType = messagingType;
		this.messagingID = messagingID;
	}
	
	public String getEmail() {
		return userEmail;
	}

	public int getID() {
		return driskID;
	}
	
	public String getMessagingID() {
		return messagingID;
	}

	public int getMessagingType() {
		return messagingType;
	}
	
	public int getMode() {
		return mMode;
	}
	
	public String getPassword() {
		return userPassword;
	}
	
	public String getScoreloop() {
		return scoreloopKey;
	}
	
	public String getUsername() {
		return userName;
	}
	
	/**
	 * The ID and name are always updated together, with the name going through setUsername.
	 */
	public void setDriskID(int id, String name) {
		this.driskID = id;
		setUsername(name);
	}
	
	public void setMode(int mode) {
		this.mMode = mode;
	}
	
	public void setUsername(String name) {
		userName = name;
	}
	
	/**
	 * Prints only the ID and name, never the email or password.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Account");
		sb.append("[id: ").append(driskID);
		sb.append(", name: ").append(userName);
		sb.append("]");
		return sb.toString();
	}
}
