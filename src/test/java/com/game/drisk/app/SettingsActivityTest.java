package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.maps.Territory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Before
	public void setUp() {
		TestSupport.licensed();
		SettingsManager.putPlayerMap(new int[] {0, 0, 1, 1, 1, 1});
	}

	/** Job 2: manual ownership chosen in the setup's settings is what SettingsManager returns, and the next game starts with claiming. */
	@Test
	public void changedChoiceIsUsedByTheGame() {
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		TestSupport.findText(local.getWindow().getDecorView(), local.getString(R.string.ui_settings)).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(local).getNextStartedActivity()).setup().get();
		choose(settings, "deployment_own", "Manual ownership");
		assertEquals(SettingsManager.DEPLOYMENT_OWN_MANUAL | SettingsManager.DEPLOYMENT_PLACE_AUTO,
				SettingsManager.deploymentMethod());

		Game game = LocalActivityTest.startGame(LocalActivityTest.go(local)).getGame();
		assertEquals(Game.STAGE_OWNERSHIP, game.getStage());
		for (Territory t : game.getMap().getTerritories())
			assertTrue(t.getOwner(false).isNoPlayer());
	}

	/** The game's menu opens the same settings with the game mode locked; the setup's leaves it open. */
	@Test
	public void gameMenuLocksGameMode() {
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		GameActivity game = LocalActivityTest.startGame(LocalActivityTest.go(local));
		game.toggleMenu();
		TestSupport.idle();
		LocalActivityTest.tap(game.findViewById(R.id.settings));
		Intent fromGame = shadowOf(game).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), fromGame.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(SettingsActivity.class, fromGame).setup().get()
				.findPreference("game_mode").isEnabled());
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference("game_mode").isEnabled());
	}

	/** Taps the preference in the screen's list, then the entry in its choice dialog. */
	private static void choose(SettingsActivity settings, String key, String entry) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == preference)
				list.performItemClick(rows.getView(i, null, list), i, i);
		TestSupport.idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++)
			if (entry.contentEquals((CharSequence) choices.getItemAtPosition(i)))
				choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		TestSupport.idle();
	}
}
