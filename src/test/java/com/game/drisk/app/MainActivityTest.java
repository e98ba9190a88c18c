package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.AnnouncementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		TestSupport.licensed();
		TestSupport.servers();
	}

	/** The menu as the program shows it; without a due announcement check unless asked. */
	private MainActivity start(boolean announcementDue) {
		// A last-check time of 0 makes the announcement check due at once; the current time makes
		// it not due.
		SettingsManager.putAnnouncementChecked(announcementDue ? 0 : System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		return main;
	}

	/**
	 * Counts GPU checks by log line: a line that starts with "GPU rendering" or equals "no GPU
	 * setting" counts as one check.
	 */
	private static int gpuChecks() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("drisk"))
			if (item.msg.startsWith("GPU rendering") || item.msg.equals("no GPU setting")) n++;
		return n;
	}

	/**
	 * A condition for TestSupport.idleUntil that holds once a "drisk" log line equals msg exactly.
	 */
	private static Callable<Boolean> logged(final String msg) {
		return new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("drisk"))
					if (item.msg.equals(msg)) return true;
				return false;
			}
		};
	}

	/**
	 * A condition that holds once the settings store records id as the last announcement shown.
	 */
	private static Callable<Boolean> shown(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return SettingsManager.announcementShown() == id;
			}
		};
	}

	private static Callable<Boolean> visible(final View v) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == View.VISIBLE;
			}
		};
	}

	/** GPU checks run so far, once the 500 ms they wait for have passed. */
	private static int gpuChecksLater() {
		// Runs the main looper on for one simulated second, which covers the 500 ms delay, and
		// then counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return gpuChecks();
	}

	/** Job 1: after an upgrade the menu shows with the changes dialog once; its OK runs the GPU check once. */
	@Test
	public void menuShowsChangesDialogOnceAfterUpgrade() {
		// A stored version code of 38 makes the menu treat this start as an upgrade from 38.
		SettingsManager.putVersionCode(38);
		SettingsManager.setMultiFilter("password", false);
		MainActivity main = start(false);

		assertNotNull(main.findViewById(R.id.mainFrame));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.recent_title), shadowOf(dialog).getTitle().toString());
		// The upgrade from 38 turns the password multi filter back on, though the test has just
		// turned it off.
		assertTrue(SettingsManager.multiFilterPassword());
		// After the upgrade the stored version code equals the recent_version string resource, so
		// the next start is not an upgrade.
		assertEquals(Integer.parseInt(main.getString(R.string.recent_version)), SettingsManager.versionCode());
		// While the changes dialog is open no GPU check has run, not even after the delay.
		assertEquals(0, gpuChecksLater());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, gpuChecksLater());
		assertFalse(dialog.isShowing());

		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A second start with the version code now current must not open a new dialog: the latest
		// dialog is still the same object.
		start(false);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// The count stays at one, so the second start adds no GPU check once its delay is over.
		assertEquals(1, gpuChecksLater());
	}

	/** Upgrade branches: from 36 animations go off; above 38 the multi filter stays; no upgrade runs the GPU check at once. */
	@Test
	public void upgradeBranches() {
		SettingsManager.putVersionCode(36);
		SettingsManager.putShowAnimations(true);
		start(false);
		// Upgrading from 36 switches animations off.
		assertFalse(SettingsManager.showAnimations());

		SettingsManager.putVersionCode(39);
		SettingsManager.setMultiFilter("password", false);
		start(false);
		// Upgrading from 39 leaves the multi filter as the test set it.
		assertFalse(SettingsManager.multiFilterPassword());

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		start(false);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		// With no upgrade there is no dialog, so the GPU check runs after its delay without an OK;
		// this single check is the only one, because the upgrade starts above left their dialogs
		// open.
		assertEquals(1, gpuChecksLater());
	}

	/** Job 2: a long press on the logo fetches the announcement and shows it; a tap opens its url, Cancel hides it for good. */
	@Test
	public void longPressShowsAnnouncement() {
		SettingsManager.putVersionCode(56);
		AnnouncementServer.set("id=7\ntype=both\ntitle=News\ndetail1=First line\ndetail2=Second line\nurl=http://127.0.0.1:51880/news\n");
		MainActivity main = start(false);
		View panel = main.findViewById(R.id.announcement);
		// The panel starts hidden because start(false) does not run the due check.
		assertEquals(View.GONE, panel.getVisibility());

		main.findViewById(R.id.electrowolff_logo).performLongClick();
		TestSupport.idleUntil(visible(panel));
		assertEquals("News", TestSupport.text(panel, R.id.announce_title));
		assertEquals("First line", TestSupport.text(panel, R.id.announce_detail1));
		assertEquals("Second line", TestSupport.text(panel, R.id.announce_detail2));
		// The date row is filled by the screen; the test only requires it to be non-empty.
		assertFalse(TestSupport.text(panel, R.id.announce_date).isEmpty());

		panel.performClick();
		// Tapping the panel starts a VIEW intent whose data is the announcement's url, unchanged.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:51880/news", view.getDataString());

		TestSupport.findText(panel, main.getString(R.string.ui_close)).performClick();
		// The close button hides the panel after a delay, so the looper runs on for a second
		// before the panel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(7, SettingsManager.announcementShown());
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Announcement branches: a due check fetches on start; an empty url dismisses on tap; a seen id is ignored; a free-only one is marked shown unseen. */
	@Test
	public void announcementBranches() {
		SettingsManager.putVersionCode(56);
		// An empty url line gives an announcement with nothing to open, so a tap must only dismiss
		// it.
		AnnouncementServer.set("id=8\ntype=full\ntitle=Plain\nurl=\n");
		MainActivity main = start(true);
		View panel = main.findViewById(R.id.announcement);
		TestSupport.idleUntil(visible(panel));
		panel.performClick();
		// A null here means the tap started no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(8, SettingsManager.announcementShown());
		assertEquals(View.GONE, panel.getVisibility());

		main.findViewById(R.id.electrowolff_logo).performLongClick();
		// Id 8 is already recorded as shown, so a new fetch of it leaves an "already shown" log
		// line and keeps the panel hidden.
		TestSupport.idleUntil(logged("already shown"));
		assertEquals(View.GONE, panel.getVisibility());

		AnnouncementServer.set("id=9\ntype=free\ntitle=Free only\nurl=\n");
		main.findViewById(R.id.electrowolff_logo).performLongClick();
		// The "free" type is never displayed in this test, yet its id 9 is still recorded as
		// shown.
		TestSupport.idleUntil(shown(9));
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Job 3: each menu button starts what it names. */
	@Test
	public void buttonsStartWhatTheyName() {
		SettingsManager.putVersionCode(56);
		MainActivity main = start(false);
		View root = main.getWindow().getDecorView();

		// Buttons are found by a tag equal to their label text, so a changed label string must
		// also change the button's tag.
		root.findViewWithTag(main.getString(R.string.ui_local)).performClick();
		assertEquals(LocalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		root.findViewWithTag(main.getString(R.string.ui_online)).performClick();
		assertEquals(MainOnlineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		root.findViewWithTag(main.getString(R.string.ui_tutorial)).performClick();
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), tutorial.getComponent().getClassName());
		// The tutorial opens the game screen on the "earth" map with the tutorial flag set.
		assertEquals("earth", tutorial.getStringExtra("com.game.drisk.MapFile"));
		assertTrue(tutorial.getBooleanExtra("com.game.drisk.Tutorial", false));

		root.findViewWithTag(main.getString(R.string.ui_help)).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(main.getString(R.string.help_text), TestSupport.text(helpActivity.getWindow().getDecorView(), R.id.helpText));

		// Each pair holds a button label and the url its VIEW intent must carry.
		String[][] links = {
				{ main.getString(R.string.ui_more), main.getString(R.string.market_uri_more) },
				{ main.getString(R.string.ui_facebook), "http://www.facebook.com/electrowolff" },
				{ main.getString(R.string.ui_localization), "http://www.getlocalization.com/drisk/" } };
		for (String[] link : links) {
			root.findViewWithTag(link[0]).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[1], view.getDataString());
		}
	}
}
