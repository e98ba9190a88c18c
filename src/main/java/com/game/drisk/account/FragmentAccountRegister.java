/*
 * Collects email, password and username for a new account and sends them as a mode-1 request
 * through doLogin. All three fields are checked before returning, so each bad field shows its own
 * error at once. A successful request does not sign the user in. onSuccess only clears the wait
 * dialog and reports that an activation mail went to the entered address. onFail turns the known
 * conflict codes into field errors or an alert.
 */
package com.game.drisk.account;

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

/** Provides email, username and password input for registering as a new D-risk account. */
public class FragmentAccountRegister extends FragmentAccount
	implements View.OnClickListener {	
	@Override public void onClick (View v) {
        // No subviews with a onClick event.
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_register, container, false);
		
		EditText password = ((EditText)view.findViewById(R.id.register_password));
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		return view;
	}

	@Override public void onFail(int status) {
		// Codes 3 and 4 mark the email and username fields, and 6 raises an alert; each is
		// rewritten to -1 so the base onFail only clears the wait dialog. The error views use the
		// login_ ids, so the register layout must contain views with those ids.
		if (status == 3) {
			status = -1;
			showViewError(R.id.login_email_error, R.string.account_email_used);
		} else if (status == 4) {
			status = -1;
			showViewError(R.id.login_username_error, R.string.account_username_used);
		} else if (status == 6) {
			status = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_activation_error, null);
		}
		super.onFail(status);
	}
	
	@Override
	public void onOkay () {
		Log.v("drisk-m", "Register onOkay");		
		// Retrieve values and validate input.
		final String email = ((EditText)getView().findViewById(R.id.register_email)).getText().toString();
		final String password = ((EditText)getView().findViewById(R.id.register_password)).getText().toString();
		final String username = ((EditText)getView().findViewById(R.id.register_name)).getText().toString();
		
		// The email and password checks match FragmentAccountLogin.onOkay; only the username check
		// below is added.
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
		if (password_valid != INPUT_VALID) {
			showViewError(R.id.login_password_error,
					password_valid == INPUT_VALIDATE_SHORT ? R.string.account_password_short
							: R.string.account_input_characters);
			error = true;
		} else {
			clearErrorView(R.id.login_password_error);
		}
		
		// Username length and bad characters.
		int u_valid = FragmentAccount.isValidName(username);
		// The username needs at least 3 characters, so "ab" shows the short message.
		if (u_valid != INPUT_VALID) {
			showViewError(R.id.login_username_error,
					u_valid == INPUT_VALIDATE_SHORT ? R.string.account_username_short
							: R.string.account_input_characters);
			error = true;
		} else {
			clearErrorView(R.id.login_username_error);
		}
		
		// No request is sent until all three fields pass.
		if (error) return;
		
		// Create an account request.
		super.doLogin(1, email, password, username);
	}
	
	/**
	 * super is not called, so the activity never receives this account; mAccount still holds the
	 * entered email for the message.
	 */
	@Override
	public void onSuccess(int status) {
		getOnlineActivity().clearDialog();
		final String message = getResources().getString(R.string.account_activation_sent, mAccount.getEmail());
		OnlineActivity.showDriskAlert(getOnlineActivity(), message, null);
	}
	
	/**
	 * Changes only the wait text that doLogin shows.
	 */
	@Override protected void showLoginDialog () {
		getOnlineActivity().dialogDrisk(R.string.register_wait);
	}
}
