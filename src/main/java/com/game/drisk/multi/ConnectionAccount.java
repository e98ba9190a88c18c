/*
 * Performs the account request over one connection run by ConnectionBase.run, which calls send()
 * and then receive(). send() writes a user-id request with the client version, the call mode, the
 * credentials, the messaging registration and the package name. receive() reads either an error
 * code, passed to LoaderAccount.onFail, or the assigned uid and alias, stored on the Account
 * before onSuccess is called. Update and ban replies are handled first by the base-class checks,
 * which read their own extra int.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.account.Account;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionAccount extends ConnectionBase {

	private Account account;
	private final LoaderAccount loader;

	public ConnectionAccount(String server, int port, Account account,
			LoaderAccount loader) {
		super(server, port);
		this.account = account;
		this.loader = loader;
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	@Override
	public void connectionError(Exception e) {
		loader.connectionError(e);
	}

	@Override
	public void promptUpdate(int version) {
		loader.promptUpdate(version);
	}

	/**
	 * Receive the request reply, then either an error code or the uid and
	 * alias.
	 * */
	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();

		int response = dis.readInt();

		// Both checks read any payload of their reply types, so the branches below run only for
		// ordinary replies.
		if (!checkUpdate(response) && !checkUserStatus(response)) {
			if (response == Protocol.TYPE_ERROR) {
				// request failed
				int code = dis.readInt();

				loader.onFail(code);

				return;
			}

			int uid = dis.readInt();

			Log.v("drisk-m", "uid received: " + uid);

			// alias
			String alias = MultiUtil.readString(dis);

			Log.v("drisk-m", "name received: " + alias);

			// The Account is updated before onSuccess, so the loader sees the new id and alias
			// when it is notified.
			account.setDriskID(uid, alias);

			loader.onSuccess();
		}
	}

	/**
	 * Send a login, a new account or updated credentials.
	 * */
	@Override
	public void send() throws IOException {
		Log.v("drisk-m", "device messaging send: "
				+ account.getMessagingID());

		DataOutputStream dos = getDOS();

		dos.writeInt(Protocol.TYPE_USERID);

		ConnectionBase.sendVersion(dos);

		// account call mode
		dos.writeInt(account.getMode());

		dos.writeInt(0);
		// account email
		dos.writeInt(account.getEmail().length());
		// writeBytes keeps only the low byte of each char, so the char count written before it
		// equals the byte count; the same pattern repeats for each field below.
		dos.writeBytes(account.getEmail());

		// account password
		dos.writeInt(account.getPassword().length());
		dos.writeBytes(account.getPassword());

		// account user name
		dos.writeInt(account.getUsername().length());
		dos.writeBytes(account.getUsername());

		// scoreloop username
		dos.writeInt(account.getScoreloop().length());
		dos.writeBytes(account.getScoreloop());

		dos.writeInt(account.getMessagingType());
		dos.writeInt(account.getMessagingID().length());
		dos.writeBytes(account.getMessagingID());

		// The package name uses MultiUtil.writeLine rather than the length-prefixed form used for
		// the fields above.
		MultiUtil.writeLine(dos, loader.getPackageName());
	}
}
