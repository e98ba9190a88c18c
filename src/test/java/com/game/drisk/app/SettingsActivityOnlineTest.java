/*
 * Drives the online settings screen the way a user reaches it, through the Options button of the
 * main online screen, and checks the effect of its choices elsewhere in the program. Choosing
 * "Never" for the polling frequency leaves no scheduled alarm once the main screen has been paused
 * and resumed. The sound and vibration chosen are previewed while choosing, and they are also what
 * TurnNotificationReceiver puts on its notification. setUp must run first: it marks the app
 * licensed and stores an account so the main online screen opens logged in.
 */
package com.game.drisk.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.services.TurnNotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityOnlineTest {
	/**
	 * Kept for the whole test so it can be paused and resumed after a setting changes, and so the
	 * settings screen can be built from the intent it started.
	 */
	private ActivityController<MainOnlineActivity> main;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		TestSupport.licensed();
		SettingsManager.putAccount(new Account(100, 0, "alice", "alice@mail.test"));
		main = Robolectric.buildActivity(MainOnlineActivity.class).setup();
		alarms = shadowOf((AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE));
	}

	/** The main online screen's Options button opens the online settings. */
	private PreferenceActivity openSettings() {
		// The click is made on whichever view shows the Options label, and the settings activity
		// is then built from the very intent that click started, so any extras the main screen
		// adds reach it.
		TestSupport.findText(main.get().getWindow().getDecorView(), main.get().getString(R.string.ui_options)).performClick();
		return Robolectric.buildActivity(SettingsActivityOnline.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	/** Job: the screen opens (no push source, so push is off and the polling setting free); "Never" stops the polling alarm. */
	@Test
	public void neverStopsTheNotifications() {
		// Precondition: setup alone has already scheduled the polling alarm, so the null check at
		// the end shows a real removal and not an alarm that never existed.
		assertNotNull(alarms.getNextScheduledAlarm());
		PreferenceActivity settings = openSettings();
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("notify_push");
		// Passes only if push is both disabled and unchecked.
		assertFalse(push.isEnabled() || push.isChecked());
		assertTrue(settings.findPreference("notify_frequency").isEnabled());

		TestSupport.choose(settings, "notify_frequency", "Never");
		// The pause and resume make the main screen act on the new frequency; the alarm is what is
		// checked, not the stored setting.
		main.pause().resume();
		assertNull(alarms.getNextScheduledAlarm());
	}

	/** Job: the sound and vibration chosen on the screen are previewed and are the ones the notification uses. */
	@Test
	public void chosenSoundIsTheNotificationSound() {
		final List<DataSource> previewed = new ArrayList<DataSource>();
		// Every data source a MediaPlayer is given is recorded here, and each one is answered with
		// a 500 ms media info with no preparation delay so the preview can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			previewed.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		PreferenceActivity settings = openSettings();
		TestSupport.choose(settings, "notify_sound_index", "Dice");
		TestSupport.choose(settings, "notify_vibrate_pattern", "One short");
		Notification n = TurnNotificationReceiver.getNotification(settings, R.string.multi_notify_ticker);
		Uri dice = Uri.parse("android.resource://com.game.drisk/" + R.raw.dice);
		assertEquals(dice, n.sound);
		// Exactly one preview was played, and it used the same resource URI that the notification
		// carries.
		assertEquals(Collections.singletonList(DataSource.toDataSource(settings, dice)), previewed);
		// In Android's pattern form, "One short" is {0, 250}: no delay, then 250 ms of vibration.
		assertArrayEquals(new long[] {0, 250}, n.vibrate);
		// The vibration felt while choosing on the settings screen used the same pattern as the
		// notification.
		assertArrayEquals(n.vibrate, shadowOf((Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}
}
