/*
 * Signs the user in through the Plus API and turns that identity into a D-risk account request.
 * Tapping the sign-in button connects the client. A failure that has a resolution launches the
 * sign-in flow with RC_SIGN_IN, and its result, passed on by FragmentAccountDialog, triggers
 * another connect. onConnected shows the signed-in name. onOkay then sends a mode-2 request using
 * the account name as email and the display name as username. The client is built in onCreate and
 * disconnected in onDestroy.
 */
package com.game.drisk.account;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/** Activity for account creation, data sync and other Google account functionality. */
// Only shown if Play Services are available.
public class FragmentAccountGoogle extends FragmentAccount
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
	
	/**
	 * The request code passed to startResolutionForResult and matched in onActivityResult.
	 */
	public static final int RC_SIGN_IN = 346864;
	
	/* Client used to interact with Google APIs. */
	private GoogleApiClient mGoogleApiClient;
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Log.v("drisk-m", "FragmentAccountGoogle.onActivityResult ["
				+ requestCode + " = " + resultCode + "]");
		// Results with any other request code are ignored here.
		if (requestCode == RC_SIGN_IN) {
			// Only result interested in is progress, not result and data.
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				// Connect if not currently connected.
				mGoogleApiClient.connect();
			} else {
				// Already connected, so trigger event to update user details.
				onConnected(null);
			}
		}
	}
	
	@Override
	public void onClick (View v) {
		// Taps are ignored while a connect is already in progress, so one sign-in attempt runs at
		// a time.
		if (mGoogleApiClient.isConnecting()) return;
		
		switch (v.getId()) {
			case R.id.dialog_register_google:
				mGoogleApiClient.connect();
				break;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.v("drisk-m", "onConnected " + connectionHint);
		
		// Get G+ details.
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		String name = Plus.AccountApi.getAccountName(mGoogleApiClient);
		
		// Display a different message.
		getView().findViewById(R.id.dialog_register_google).setVisibility(View.GONE);
		TextView tv = (TextView)getView().findViewById(R.id.dialog_register_google_user);
		// If either value is missing, onConnectionFailed is called with null, which has no
		// resolution and so shows the failure alert.
		if (person != null && name != null) {
			tv.setText(Html.fromHtml("<b>" + person.getDisplayName() + "</b> (" + name + ")"));
			tv.setVisibility(View.VISIBLE);
		} else {
			onConnectionFailed(null);
		}
	}

	@Override
	public void onConnectionFailed (ConnectionResult result) {
		Log.v("drisk-m", "onConnectionFailed " + result);
		// A null result, as passed from onConnected, or one without a resolution ends in an alert
		// rather than another connect.
		if (result != null && result.hasResolution()) {
			try {
				Log.v("drisk-m", "startResolution");
				result.startResolutionForResult(getActivity(), RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				Log.v("drisk-m", "SendIntentException connect");
				// Try again.
				mGoogleApiClient.connect();
			}
		} else {
			// Cannot process sign in.
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_google_fail, null);
		}
	}
	
	@Override
	public void onConnectionSuspended (int cause) {
		// Attempt to reconnect.
		Log.v("drisk-m", "onConnectionFailed " + cause);
		// Reconnects straight away, with no delay or retry limit.
		mGoogleApiClient.connect();
	}

	/**
	 * Only builds the client with the Plus API and login scope. Connecting happens later, on a
	 * tap, a sign-in result or a suspension.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(Plus.API);
		builder.addScope(Plus.SCOPE_PLUS_LOGIN);
		mGoogleApiClient = builder.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_google, container, false);
		
		view.findViewById(R.id.dialog_register_google).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		// Disconnects only a connected client.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	/**
	 * Adds nothing to the base handling, so every code reaches FragmentAccount.onFail unchanged.
	 */
	@Override
	public void onFail(int status) {
		super.onFail(status);
	}
	
	@Override
	public void onOkay () {
		Log.v("drisk-m", "Google onOkay");		
		// Check connection finished, error if not.
		if (!mGoogleApiClient.isConnected()) {
			// Warn the user that sign-in has not completed.
			showViewError(R.id.login_username_error, R.string.account_signin_required);
			return;
		}
		// The error is cleared only once a live connection is confirmed, since the Plus calls
		// below need it.
		clearErrorView(R.id.login_username_error);
					
		// Get G+ details.
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		// The account name becomes the email field of the request.
		String name = Plus.AccountApi.getAccountName(mGoogleApiClient);
			
		// Create an account request.
		super.doLogin(2, name, "", person.getDisplayName());
	}
	
	@Override
	public void onStart () {
		super.onStart();
		// When the tab is shown again with a live connection, the signed-in details are redrawn
		// without reconnecting.
		if (mGoogleApiClient.isConnected()) {
			// Trigger event to update user details.
			onConnected(null);
		}
	}
	
	@Override
	public void onSuccess(int status) {
		Log.v("drisk-m", "tab onSuccess");
		// The account already has mode 2 from doLogin; it is set again before the base class hands
		// it to the activity.
		mAccount.setMode(2);
		super.onSuccess(status);
	}
}
