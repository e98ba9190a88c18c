/*
 * Checks the local statistics screen after one complete game in which only computer players take
 * part. The test sets up that game through the settings store, starts it from the local menu and
 * keeps drawing its screen until the game reports it is over. It then opens the statistics screen
 * through the menu's stats button and reads the counters from their text views. Last, it presses
 * Reset and expects every counter, and the stored value behind one of them, to be zero.
 */
package com.game.drisk.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalStatsActivityTest {
	/**
	 * Ids of every counter view on the statistics screen; the reset check walks this array, so a
	 * counter added to the screen must also be added here.
	 */
	private static final int[] ALL = {
		R.id.stat_value_player_wins, R.id.stat_value_player_losses, R.id.stat_value_ai_wins, R.id.stat_value_ai_losses,
		R.id.stat_value_player_troops_recruited, R.id.stat_value_player_troops_killed, R.id.stat_value_player_troops_lost,
		R.id.stat_value_player_territory_conquered, R.id.stat_value_player_territory_lost,
		R.id.stat_value_ai_troops_recruited, R.id.stat_value_ai_troops_killed, R.id.stat_value_ai_troops_lost,
		R.id.stat_value_ai_territory_conquered, R.id.stat_value_ai_territory_lost,
		R.id.stat_value_games_started, R.id.stat_value_games_finished};

	/** Job 5: after a game the two AIs played to its end the screen shows its counters; Reset zeroes them all. */
	@Test
	public void countersAfterAGameAndReset() throws Exception {
		TestSupport.licensed();
		// Both values go in as strings because the settings store keeps them as string
		// preferences; commit writes them before the activities below read them.
		SettingsManager.getPreferences().edit().putString("ai_speed", "4").putString("ai_style", "2").commit();
		SettingsManager.putMapFile("external");
		// The external map file comes from LocalActivityTest, so the game runs on that test's
		// small map and not on a built-in one.
		SettingsManager.putMapFileExternal(LocalActivityTest.smallMap().getAbsolutePath());
		// The seat map is stored before the local menu is built, because the menu reads its seats
		// at setup.
		SettingsManager.putPlayerMap(new int[] {2, 3, 1, 1, 1, 1});
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		GameActivity game = LocalActivityTest.startGame(LocalActivityTest.go(local));
		// An offscreen 800 by 480 bitmap that each poll draws the game's window into, so the game
		// screen is drawn while the game runs.
		Canvas screen = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		// Each poll draws once and then asks whether the game has ended; the loop returns when
		// isGameOver is true.
		TestSupport.idleUntil(() -> {
			game.getWindow().getDecorView().draw(screen);
			return game.getGame().isGameOver();
		});

		// Clicking the stats button only queues an intent, so the statistics activity is built by
		// hand from the next started intent of the local menu.
		TestSupport.findText(local.getWindow().getDecorView(), local.getString(R.string.ui_stats)).performClick();
		LocalStatsActivity stats = Robolectric.buildActivity(LocalStatsActivity.class,
				shadowOf(local).getNextStartedActivity()).setup().get();
		assertEquals("1", shown(stats, R.id.stat_value_games_started));
		assertEquals("1", shown(stats, R.id.stat_value_games_finished));
		assertEquals("1", shown(stats, R.id.stat_value_ai_wins));
		assertEquals("0", shown(stats, R.id.stat_value_player_wins));
		assertEquals("0", shown(stats, R.id.stat_value_player_troops_recruited));
		assertTrue(Integer.parseInt(shown(stats, R.id.stat_value_ai_troops_recruited)) > 0);
		assertTrue(Integer.parseInt(shown(stats, R.id.stat_value_ai_territory_conquered)) > 0);
		// No human seat recruited or won anything, so every troop an AI killed was lost by another
		// AI, and each territory one conquered another lost; the pairs must match.
		assertEquals(shown(stats, R.id.stat_value_ai_troops_killed), shown(stats, R.id.stat_value_ai_troops_lost));
		assertEquals(shown(stats, R.id.stat_value_ai_territory_conquered), shown(stats, R.id.stat_value_ai_territory_lost));

		TestSupport.findText(stats.getWindow().getDecorView(), stats.getString(R.string.ui_reset)).performClick();
		for (int id : ALL)
			assertEquals("0", shown(stats, id));
		// Checks the stored counter as well, so a reset that cleared only the views and not the
		// store fails here.
		assertEquals(0, SettingsManager.getLocalStat(LocalStatsActivity.STAT_KEY_AI_TROOPS_RECRUITED));
	}

	/**
	 * Reads the text a counter view shows; each counter is shown as a plain decimal string such as
	 * "0".
	 */
	private static String shown(LocalStatsActivity stats, int id) {
		return ((TextView) stats.findViewById(id)).getText().toString();
	}
}
