/*
 * Shared base for the account tabs that validates input, runs the request off the UI thread and
 * routes the server's answer to the hosting OnlineActivity. A subclass checks its fields in onOkay
 * and then calls doLogin. doLogin shows a wait dialog and starts a worker thread that registers
 * with GCM, hashes the password and passes a new Account to a LoaderAccount with this fragment as
 * listener. onSuccess and onFail clear the wait dialog. Subclasses override them for specific
 * status codes and rewrite handled codes to -1 before calling up, so no generic alert follows.
 */
package com.game.drisk.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderAccount;
import com.game.drisk.multi.Protocol;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** Static functions and interfaces required by account dialog fragments. */
public abstract class FragmentAccount extends Fragment implements ConnectionListener {
	/**
	 * Set by loginSend; read by onSuccess and by subclasses once the request completes.
	 */
	protected Account mAccount;
	
	// Input validation
	
	public static final int INPUT_VALID = 0;

	/** Input is useable but short, e.g. password is min 4 chars. */
	public static final int INPUT_VALIDATE_SHORT = 1;
	
	/** Input has bad characters. */
	public static final int INPUT_VALIDATE_CHARACTERS = 2;
	
	/** Messaging ID obtained from GCM registration, blank if registration fails. */
	private String mMessagingID;
	
	/** Messaging type required to be same as Account messaging type. */
	private int mMessagingType;
	
	/**
	 * Runs on the worker thread from doLogin because gcm.register blocks. On success the ID is
	 * kept, saved to settings, and the type stays 0. On IOException the ID stays blank and the
	 * type becomes -1.
	 */
	private void getGCM () {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
		mMessagingID = "";
		mMessagingType = 0;
		
		String regid;
	    try {
	    	regid = gcm.register("YOUR_GCM_SENDER_ID");
	    	mMessagingID = regid;
	    	SettingsManager.putPlayServiceReg(regid);
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    	mMessagingType = -1;
	    }
	    
		Log.v("drisk-m", "GCM id = " + mMessagingID);
	}
	
	/**
	 * Null or empty input gives SHORT; otherwise the platform email pattern decides between VALID
	 * and CHARACTERS.
	 */
	public static int isValidEmail (final CharSequence email) {		
		return TextUtils.isEmpty(email) ? INPUT_VALIDATE_SHORT
				: Patterns.EMAIL_ADDRESS.matcher(email).matches() ? INPUT_VALID
						: INPUT_VALIDATE_CHARACTERS;
	}
	
	/**
	 * Length is checked before the pattern: "ab" gives SHORT without matching, while "abc" is then
	 * tested against Protocol.ACCOUNT_INPUT_PATTERN.
	 */
	public static int isValidName (final CharSequence name) {
		return (name == null || name.length() < 3) ? INPUT_VALIDATE_SHORT
				: Protocol.ACCOUNT_INPUT_PATTERN.matcher(name.toString()).matches() ? INPUT_VALID
						: INPUT_VALIDATE_CHARACTERS;
	}
	
	/**
	 * Same rules as isValidName, but with a minimum of 4 characters, so "abc" gives SHORT.
	 */
	public static int isValidPassword (final CharSequence password) {		
		return (password == null || password.length() < 4) ? INPUT_VALIDATE_SHORT
				: Protocol.ACCOUNT_INPUT_PATTERN.matcher(password.toString()).matches() ? INPUT_VALID
						: INPUT_VALIDATE_CHARACTERS;
	}

	/**
	 * The Account only ever receives the hashed password, so the plain text never reaches the
	 * loader; if hashing throws, nothing is sent.
	 */
	private void loginSend (int mode, String email, String password, String username) {
		String encPassword;
		try {
			encPassword = Encrypt.encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		mAccount = new Account(mode, email, encPassword, username, mMessagingType, mMessagingID);
		
		// The loader reports back through this fragment's onSuccess or onFail.
		LoaderAccount l = new LoaderAccount(getOnlineActivity(), mAccount);
		l.setConnectionListener(this);
		l.lookup();
	}

	protected void clearErrorView (int errorViewResourceID) {
		getView().findViewById(errorViewResourceID).setVisibility(View.GONE);
	}
	
	/**
	 * The wait dialog is shown on the calling thread before the worker starts. GCM registration
	 * runs first so that mMessagingType and mMessagingID are set before loginSend copies them into
	 * the Account.
	 */
	protected void doLogin (final int mode, final String email, final String password, final String username) {
		showLoginDialog();
		(new Thread(new Runnable() {
			@Override public void run() {
				getGCM();
				loginSend(mode, email, password, username);
			}
		})).start();
	}
	
	/** Returns the hosting activity as an OnlineActivity. */
	protected OnlineActivity getOnlineActivity () {
		return ((OnlineActivity)getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Besides -1, status 1 and Protocol.TYPE_VERSION also get no alert here. Any other code is
	 * shown through the account_generic_error string with its number, for example 5.
	 */
	@Override public void onFail(int status) {
		Log.v("drisk-m", "login onFail " + status);
		getOnlineActivity().clearDialog();
		// -1 marks a status already handled by a subclass.
		if (status == -1 || status == Protocol.TYPE_VERSION || status == 1) return;
		// Generic error message.
		final String message = getResources().getString(R.string.account_generic_error, status);
		OnlineActivity.showDriskAlert(getOnlineActivity(), message, null);
	}
	
	/**
	 * An exception gets no message built here; instead the activity's login-fail runnable is
	 * posted to its handler.
	 */
	@Override public void onFail(Exception e) {
		Log.v("drisk-m", "login onFail " + e.getMessage());
		getOnlineActivity().clearDialog();
		getOnlineActivity().getHandler().post(getOnlineActivity().getDriskLoginFailRunnable());
	}
	
	@Override public void setResponse(Object login) {}
	
	/** Called when the OK button is pressed. */
	public abstract void onOkay();
	
	/**
	 * Hands the account to the activity and then starts its sync. Subclasses set the account mode
	 * before calling this.
	 */
	@Override public void onSuccess(int status) {
		Log.v("drisk-m", "tab onSuccess");
		getOnlineActivity().clearDialog();
		getOnlineActivity().setAccount(mAccount);
		getOnlineActivity().syncToAccount();
	}
	
	protected void showLoginDialog() {
		getOnlineActivity().dialogDrisk(R.string.login_wait);
	}
	
	/**
	 * Sets the text and makes the error view visible; clearErrorView hides it again.
	 */
	protected void showViewError (int errorViewResourceID, int errorResourceID) {
		TextView error = ((TextView)getView().findViewById(errorViewResourceID));
		error.setText(errorResourceID);
		error.setVisibility(View.VISIBLE);
	}
}
