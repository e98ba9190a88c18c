/*
 * Holds one chat message and converts it to and from the multiplayer stream format. read() fills
 * every field from a server reply, while send() writes only the game, source, name, target and
 * text. The message id and both times are therefore set only by reading, and each reader must
 * consume exactly the fields the server wrote, in this order.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatMessage {

	private int gameID;
	private String message;
	private int messageID;
	private int messageTime;
	private int serverTime;
	private int sourceID;
	private String sourceName;
	private int targetID;

	public ChatMessage() {
		// Starts with a non-null name, so send() has a string to write even when setSourceName was
		// never called.
		sourceName = "";
	}

	public int getGameID() {
		return gameID;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageID() {
		return messageID;
	}

	public int getMessageTime() {
		return messageTime;
	}

	public int getServerTime() {
		return serverTime;
	}

	public int getSourceID() {
		return sourceID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getTargetID() {
		return targetID;
	}

	public void read(DataInputStream dis) throws IOException {
		messageID = dis.readInt();
		gameID = dis.readInt();
		sourceID = dis.readInt();
		sourceName = MultiUtil.readLine(dis);
		targetID = dis.readInt();
		message = MultiUtil.readLine(dis);
		messageTime = dis.readInt();
		// Keeps the raw server timestamp before the next line replaces messageTime with the value
		// MultiUtil.updatedAdjust derives from it and the extra int that follows.
		serverTime = messageTime;
		messageTime = MultiUtil.updatedAdjust(messageTime, dis.readInt());
	}

	/**
	 * Writes no message id or times, so this layout is shorter than the one read() expects.
	 */
	public void send(DataOutputStream dos) throws IOException {
		dos.writeInt(gameID);
		dos.writeInt(sourceID);

		MultiUtil.writeLine(dos, sourceName);
		dos.writeInt(targetID);
		MultiUtil.writeLine(dos, message);
	}

	public void setGameID(int gameID) {
		this.gameID = gameID;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSourceID(int sourceID) {
		// Stores the magnitude only: setSourceID(-5) keeps 5.
		this.sourceID = Math.abs(sourceID);
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setTargetID(int targetID) {
		this.targetID = targetID;
	}

	@Override
	public String toString() {
		return "ChatMessage[g: " + gameID + ", s: " + sourceID + ", t: "
				+ targetID + ", \"" + message + "\"]";
	}
}
