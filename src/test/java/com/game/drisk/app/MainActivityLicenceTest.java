package com.game.drisk.app;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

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
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View retry = find(main.getWindow().getDecorView(), main.getString(R.string.dialog_retry));
		assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.ui_license_denied)));
		assertNull(main.findViewById(R.id.mainFrame));
		assertFalse(SettingsManager.licensed());

		retry.performClick();
		assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.ui_license_checking)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.ui_license_denied)));
		assertNull(main.findViewById(R.id.mainFrame));
		assertFalse(SettingsManager.licensed());
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
