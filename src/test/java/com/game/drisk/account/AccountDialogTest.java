/*
 * Opens MainOnlineActivity with no account stored while a freshly reset GameServer runs. The test
 * takes the login dialog the activity shows and drives its register, login, forgot-password and
 * Google tabs by typing into fields and pressing buttons. okay waits until the progress dialog of
 * a request has closed, so each assertion reads the screen after the server's answer. error
 * returns an error view's text only while it is visible. An account id of -1 means none is stored.
 */
package com.game.drisk.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.app.MainOnlineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login dialog an online screen opens when no account is stored, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {
	private MainOnlineActivity activity;
	private AlertDialog dialog;
	private FragmentAccountDialog tabs;

	@Before
	public void openDialog() {
		// licensed gives fresh preferences with no account, and server a fresh world, so the
		// dialog opens with nothing registered.
		TestSupport.licensed();
		TestSupport.server();
		activity = Robolectric.buildActivity(MainOnlineActivity.class).setup().get();
		TestSupport.idle();
		// The activity shows the dialog when it starts without an account, so that dialog is the
		// latest alert.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This fragment holds the tab host whose child fragments are the tabs.
		tabs = (FragmentAccountDialog) activity.getSupportFragmentManager().findFragmentById(R.id.account_content);
	}

	private void type(int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String error(int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Returns null when the view isn't VISIBLE, so a cleared error reads as null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void tab(String tag) {
		((FragmentTabHost) dialog.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
		TestSupport.idle();
	}

	/** Presses the dialog's button and waits until the server's answer closed the progress dialog. */
	private void okay() {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This also holds at once when no progress dialog was shown.
		TestSupport.idleUntil(() -> !TestSupport.progressShowing());
	}

	@Test
	public void registerThenLogIn() {
		tab("tab_register");
		assertEquals(activity.getString(R.string.dialog_register), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		type(R.id.register_email, "ann@example.com");
		type(R.id.register_password, "secret");
		type(R.id.register_name, "Ann");
		okay();
		// Registering only sends the activation mail; no account is stored.
		assertEquals(activity.getString(R.string.account_activation_sent, "ann@example.com"), TestSupport.alert());
		assertEquals(-1, SettingsManager.getAccountID());

		tab("tab_login");
		type(R.id.login_email, "ann@example.com");
		type(R.id.login_password, "wrong");
		okay();
		// A wrong password shows under the password field and stores nothing.
		assertEquals(activity.getString(R.string.account_password_bad), error(R.id.login_password_error));
		assertEquals(-1, SettingsManager.getAccountID());

		type(R.id.login_password, "secret");
		okay();
		assertFalse(dialog.isShowing());
		// Login closes the dialog, stores an id of at least 100, and the screen shows the name.
		assertTrue(SettingsManager.getAccountID() >= 100);
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.username)).getText().toString());
	}

	/** The server refuses a used e-mail or name on register and an unknown e-mail on login; bad input never goes out. */
	@Test
	public void refusals() throws Exception {
		// The server now holds ann's e-mail and the name ann.
		TestSupport.register("ann");
		tab("tab_register");
		type(R.id.register_email, "ann@mail.test");
		type(R.id.register_password, "secret");
		type(R.id.register_name, "Ann2");
		okay();
		// A used e-mail shows in the shared login_email_error view.
		assertEquals(activity.getString(R.string.account_email_used), error(R.id.login_email_error));
		type(R.id.register_email, "other@mail.test");
		type(R.id.register_name, "ann");
		okay();
		// The second try clears the e-mail error and shows the name error instead, as the name ann
		// is taken.
		assertNull(error(R.id.login_email_error));
		assertEquals(activity.getString(R.string.account_username_used), error(R.id.login_username_error));

		tab("tab_login");
		type(R.id.login_email, "nobody@mail.test");
		type(R.id.login_password, "secret");
		okay();
		assertEquals(activity.getString(R.string.account_email_missing), error(R.id.login_email_error));
		type(R.id.login_email, "not an e-mail");
		type(R.id.login_password, "abc");
		// The button is pressed without okay because the bad e-mail and the 3-letter password are
		// refused on the device: there is no progress dialog to wait for, and the dialog stays
		// open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.account_email_bad), error(R.id.login_email_error));
		assertEquals(activity.getString(R.string.account_password_short), error(R.id.login_password_error));
		assertTrue(dialog.isShowing());
		assertEquals(-1, SettingsManager.getAccountID());
	}

	/** A new password goes out, after a confirm, only to an e-mail that has an account. */
	@Test
	public void forgotPassword() throws Exception {
		TestSupport.register("ann");
		type(R.id.login_email, "ann@mail.test");
		dialog.findViewById(R.id.login_password_forgot).performClick();
		assertEquals(activity.getString(R.string.account_password_send_confirm, "ann@mail.test"), TestSupport.alert());
		// Confirming sends the request; the progress dialog stays the latest until the answer's
		// alert replaces it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.account_password_sent, "ann@mail.test"), TestSupport.alert());

		type(R.id.login_email, "nobody@mail.test");
		dialog.findViewById(R.id.login_password_forgot).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// For an unknown e-mail no alert follows, so the wait is for the latest dialog to close;
		// the error then shows under the e-mail field.
		TestSupport.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.account_email_missing), error(R.id.login_email_error));
	}

	/** Without Play services the dialog has no Google tab, and the Google fragment fails cleanly. */
	@Test
	public void googleSignInFailsWithoutPlayServices() {
		tab("tab_google");
		// Selecting tab_google leaves the login tab current, because the dialog has no such tab
		// without Play services.
		assertEquals("tab_login", ((FragmentTabHost) dialog.findViewById(R.id.tabHost)).getCurrentTabTag());

		FragmentAccountGoogle google = new FragmentAccountGoogle();
		// commitNow puts the fragment in place at once, so its button can be clicked.
		tabs.getChildFragmentManager().beginTransaction().replace(R.id.tabFrameLayout, google, "tab_google").commitNow();
		dialog.findViewById(R.id.dialog_register_google).performClick();
		TestSupport.idle();
		assertEquals(activity.getString(R.string.account_google_fail), TestSupport.alert());
		// onOkay without a sign-in shows the sign-in required error and stores no account.
		google.onOkay();
		assertEquals(activity.getString(R.string.account_signin_required), error(R.id.login_username_error));
		assertEquals(-1, SettingsManager.getAccountID());
	}
}
