/*
 * Checks that the local game's settings screen feeds the game itself. A deployment choice made
 * there is read back through SettingsManager and shapes how the next game starts. The screen
 * opened from the game menu locks the game mode, while one built without the game's intent leaves
 * it open. setUp marks the app licensed and stores a six-slot player map before any activity is
 * built.
 */
package com.game.drisk.app;

import android.content.Intent;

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
		TestSupport.choose(settings, "deployment_own", "Manual ownership");
		// The stored method is a bit mask: manual ownership is combined with placement that stays
		// automatic.
		assertEquals(SettingsManager.DEPLOYMENT_OWN_MANUAL | SettingsManager.DEPLOYMENT_PLACE_AUTO,
				SettingsManager.deploymentMethod());

		Game game = LocalActivityTest.startGame(LocalActivityTest.go(local)).getGame();
		// With manual ownership the game starts in the ownership stage, and every territory is
		// still unowned so that players claim them.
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
		// Lets the menu finish opening before its settings view is tapped.
		TestSupport.idle();
		TestSupport.tap(game.findViewById(R.id.settings));
		Intent fromGame = shadowOf(game).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), fromGame.getComponent().getClassName());
		// The intent started from the game disables game_mode, while a screen built with no intent
		// at all keeps it enabled.
		assertFalse(Robolectric.buildActivity(SettingsActivity.class, fromGame).setup().get()
				.findPreference("game_mode").isEnabled());
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference("game_mode").isEnabled());
	}
}
