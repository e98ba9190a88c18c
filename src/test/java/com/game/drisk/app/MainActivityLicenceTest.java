/*
 * Checks the licence gate on the main menu for an install that has no licence. After a first
 * start, the screen must show the refusal text and a Retry button, and no menu frame. Retry must
 * first show the checking text and then, once the main looper runs, the refusal again. The
 * settings store must report unlicensed the whole time.
 */
package com.game.drisk.app;

import android.os.Looper;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLicenceTest {
	/** The program starts, its licence check is refused and stays refused on Retry. */
	@Test
	public void licenceIsCheckedAndRefused() {
		// Resets the app so no earlier test leaves a licence recorded in the settings.
		TestSupport.freshApp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the queued main-thread work, so the licence check has finished before the screen is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();

		View retry = TestSupport.findText(main.getWindow().getDecorView(), main.getString(R.string.dialog_retry));
		assertNotNull(TestSupport.findText(main.getWindow().getDecorView(), main.getString(R.string.ui_license_denied)));
		// The menu frame is only built for a licensed app, so its absence shows the menu stayed
		// hidden.
		assertNull(main.findViewById(R.id.mainFrame));
		assertFalse(SettingsManager.licensed());

		retry.performClick();
		// Checked before idling: at this point the new check is queued but has not run.
		assertNotNull(TestSupport.findText(main.getWindow().getDecorView(), main.getString(R.string.ui_license_checking)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(TestSupport.findText(main.getWindow().getDecorView(), main.getString(R.string.ui_license_denied)));
		assertNull(main.findViewById(R.id.mainFrame));
		assertFalse(SettingsManager.licensed());
	}
}
