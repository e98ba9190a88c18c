/*
 * Logs into an existing account with email and password, and also offers a password reset by
 * email. onOkay validates both fields, showing per-field errors, and then sends a mode-0 request
 * through doLogin. The reset path asks for confirmation, then sends a ProfileRequest through
 * LoaderProfile with this fragment as listener. Both flows therefore end in the same onSuccess and
 * onFail: success status 0 means the reset mail was sent, and any other success is a login, which
 * sets mode 1. onFail maps known failure codes to inline errors or alerts.
 */
package com.game.drisk.account;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;

/** Provides email and password input for logging into a D-risk account. */
public class FragmentAccountLogin extends FragmentAccount
	implements View.OnClickListener {
	/**
	 * The wait dialog is cleared when the loader answers, by onSuccess or by the base onFail.
	 */
	private void sendPasswordReset (String email) {
		// Show a dialog for the wait.
		getOnlineActivity().dialogDrisk(R.string.password_wait);
		
		// Send the request.
		LoaderProfile l = new LoaderProfile(getOnlineActivity());
		l.setConnectionListener(this);
		l.load(new ProfileRequest(0, 0, email));
		return;
	}
	
	/**
	 * Only the email field is validated, since a reset needs no password.
	 */
	public void launchForgotPassword (View v) {
		Log.v("drisk-m", "launchForgotPassword");
		
		final String email = ((EditText)getView().findViewById(R.id.login_email)).getText().toString();
		// Use email validation.
		if (FragmentAccount.isValidEmail(email) != INPUT_VALID) {
			showViewError(R.id.login_email_error, R.string.account_email_bad);
			return;
		}
		clearErrorView(R.id.login_email_error);
		
		// Email good to use.
		final String message = getResources().getString(R.string.account_password_send_confirm, email);
		// The request is sent only if the user confirms.
		OnlineActivity.showDriskConfirm(getOnlineActivity(), message, new DialogInterface.OnClickListener() {			
			@Override public void onClick(DialogInterface dialog, int which) {
				sendPasswordReset(email);
			}
		});
	}

	@Override public void onClick (View v) {
        switch (v.getId()) {
        	case R.id.login_password_forgot:
        		launchForgotPassword(v);
        		break;
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_login, container, false);
		
		view.findViewById(R.id.login_password_forgot).setOnClickListener(this);
		
		EditText password = ((EditText)view.findViewById(R.id.login_password));
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		return view;
	}
	
	@Override
	public void onFail(int status) {
		// Each known code is shown here and rewritten to -1, so the base onFail only clears the
		// wait dialog. For example, status 2 marks the password field and raises no generic alert.
		// An unknown code such as 5 falls through and is shown with its number.
		if (status == 0) {
			status = -1;
			showViewError(R.id.login_email_error, R.string.account_email_missing);
		} else if (status == 1) {
			status = -1;
			showViewError(R.id.login_email_error, R.string.account_email_inactive);
		} else if (status == 2) {
			status = -1;
			showViewError(R.id.login_password_error, R.string.account_password_bad);
		} else if (status == 8) {
			status = -1;
			showViewError(R.id.login_email_error, R.string.account_email_google);
		} else if (status == 10) {
			status = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_password_reset_error, null);
		} else if (status == 3) {
			status = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_password_reset_exists, null);
		}
		super.onFail(status);
	}
	
	@Override
	public void onOkay() {
		Log.v("drisk-m", "L onOkay");		
		// Retrieve values and validate input.
		final String email = ((EditText)getView().findViewById(R.id.login_email)).getText().toString();
		final String password = ((EditText)getView().findViewById(R.id.login_password)).getText().toString();
		
		// Both fields are checked before returning, so every error appears at once.
		boolean error = false;
		// Get values/validate.
		// At this point don't allow blank values.
		
		// Use email validation.
		if (FragmentAccount.isValidEmail(email) != INPUT_VALID) {
			showViewError(R.id.login_email_error, R.string.account_email_bad);
			error = true;
		} else {
			clearErrorView(R.id.login_email_error);
		}
		
		// Password length and bad characters.
		int password_valid = FragmentAccount.isValidPassword(password);
		// A short password and one with disallowed characters get different messages.
		if (password_valid != INPUT_VALID) {
			showViewError(R.id.login_password_error,
					password_valid == INPUT_VALIDATE_SHORT ? R.string.account_password_short
							: R.string.account_input_characters);
			error = true;
		} else {
			clearErrorView(R.id.login_password_error);
		}
		
		// No request is sent until both fields pass.
		if (error) return;
		
		// Create an account request.
		super.doLogin(0, email, password, "");
	}
	
	@Override
	public void onSuccess(int status) {
		Log.v("drisk-m", "tab onSuccess");
		
		// Status 0 is treated as the reset reply; the address is read again from the field, which
		// the user may have edited since.
		if (status == 0) {
			// Forgot password.
			final String email = ((EditText)getView().findViewById(R.id.login_email)).getText().toString();
			final String message = getResources().getString(R.string.account_password_sent, email);
			OnlineActivity.showDriskAlert(getOnlineActivity(), message, null);
			// The wait dialog is cleared only after the alert is raised.
			getOnlineActivity().clearDialog();
		} else {
			// Login.
			mAccount.setMode(1);
			super.onSuccess(status);
		}
	}
}
