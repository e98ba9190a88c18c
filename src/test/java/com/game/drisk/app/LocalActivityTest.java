/*
 * Drives the local setup screen and the game screen it starts, with no server involved. The tests
 * press Go through go(), which returns the intent the screen started, or null when none was.
 * startGame() builds the game screen from such an intent and idles until it has loaded.
 * smallMap(), go() and startGame() have package access so that LocalSaveActivityTest calls them
 * too. External maps are read from external storage, so the map file is written there first.
 */
package com.game.drisk.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {
	@Before
	public void setUp() {
		TestSupport.licensed();
		// Stored before any screen is built, so every screen and game in the test reads it.
		SettingsManager.getPreferences().edit().putBoolean("random_start", false).commit();
	}

	/** Job 1: an external map picked in the gallery's file dialog and seats cycled to human, AI and empty start that game. */
	@Test
	public void setupStartsGameWithChosenMapAndSeats() throws Exception {
		File mapFile = smallMap();
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		Gallery gallery = (Gallery) local.findViewById(R.id.mapGallery);
		MapSelectAdapter maps = (MapSelectAdapter) gallery.getAdapter();
		// The gallery starts with the random entry, then the external one, then the included maps.
		assertEquals("random", maps.getMapFile(0));
		assertEquals("external", maps.getMapFile(1));
		assertEquals("earth", maps.getMapFile(2));

		gallery.setSelection(MapSelectAdapter.EXTERNAL_MAP_INDEX);
		// The selection is set and the looper idled so that getSelectedView returns the external
		// entry's view for the click.
		TestSupport.idle();
		gallery.performItemClick(gallery.getSelectedView(), MapSelectAdapter.EXTERNAL_MAP_INDEX, 1);
		Dialog files = ShadowDialog.getLatestDialog();
		// The file dialog's list is the first child of its content view; rows are matched by file
		// name.
		ListView list = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(mapFile.getName()))
				list.performItemClick(null, i, i);
		assertFalse(files.isShowing());
		TestSupport.idle();
		// Once a file is picked, the gallery shows its name for the external entry.
		assertNotNull(TestSupport.findText(gallery, mapFile.getName()));

		ViewGroup seats = (ViewGroup) local.findViewById(R.id.player_select);
		// Seat 1 is clicked once and seats 2 to 5 three times each, which gives the player map {0,
		// 2, 1, 1, 1, 1} asserted below.
		seats.getChildAt(1).performClick();
		for (int i = 2; i < 6; i++)
			for (int k = 0; k < 3; k++)
				seats.getChildAt(i).performClick();
		Intent intent = go(local);
		// The intent names the external entry, not the path; as the unreadable-map test shows, the
		// game screen takes the path from the stored external map setting.
		assertEquals("external", intent.getStringExtra(GameActivity.MAP_FILE));
		assertArrayEquals(new int[] {0, 2, 1, 1, 1, 1}, intent.getIntArrayExtra(GameActivity.PLAYER_MAP));

		GameActivity game = startGame(intent);
		// The game follows the seats: the four territories of the small map, two players, seat 0
		// (0) human and seat 1 (2) an AI, while seats at 1 take no part.
		assertEquals(4, game.getGame().getMap().getTerritories().length);
		assertEquals(2, game.getGame().getMap().getPlayerCount());
		assertFalse(game.getGame().getMap().getPlayerAt(0).isAI());
		assertTrue(game.getGame().getMap().getPlayerAt(1).isAI());
	}

	/** Go needs two seats, also when the screen reopens with a stored single seat; "random" starts an included map. */
	@Test
	public void goNeedsTwoSeatsAndResolvesRandomMap() {
		SettingsManager.putPlayerMap(new int[] {0, 1, 1, 1, 1, 1});
		SettingsManager.putMapFile("random");
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		// Only seat 0 is taken, so Go starts nothing.
		assertNull(go(local));

		ViewGroup seats = (ViewGroup) local.findViewById(R.id.player_select);
		seats.getChildAt(5).performClick();
		// One click on seat 5 makes a second seat, and the stored "random" turns into earth in the
		// started intent.
		assertEquals("earth", go(local).getStringExtra(GameActivity.MAP_FILE));
		for (int k = 0; k < 3; k++)
			seats.getChildAt(5).performClick();
		// Three more clicks leave seat 5 out again, so Go is refused once more.
		assertNull(go(local));
	}

	/** A map file that the reader cannot read gives the map error and no game. */
	@Test
	public void unreadableExternalMapShowsMapError() throws Exception {
		File broken = new File(Environment.getExternalStorageDirectory(), "broken.xml");
		// A bare map element, which the map reader rejects.
		Files.write(broken.toPath(), "<map/>".getBytes("UTF-8"));
		SettingsManager.putMapFileExternal(broken.getAbsolutePath());
		final GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent()
				.putExtra(GameActivity.MAP_FILE, "external")
				.putExtra(GameActivity.PLAYER_MAP, new int[6])).setup().get();
		// Loading ends in a dialog rather than a game, so the wait is for any dialog to appear.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				game.getString(R.string.error_map)));
		assertNull(game.getGame());
	}

	/** The four-territory map of the test resources, as a file on external storage. */
	static File smallMap() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "small_map.xml");
		// Read from the classpath next to this test class and copied over any earlier copy, so
		// every run starts from the same file.
		try (InputStream in = LocalActivityTest.class.getResourceAsStream("small_map.xml")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Presses and releases Go; returns the game it started, or null. */
	static Intent go(LocalActivity local) {
		TestSupport.tap(local.findViewById(R.id.goButton));
		// The shadow returns null when nothing was started, which the two-seat test relies on;
		// each call also takes the intent off the queue.
		return shadowOf(local).getNextStartedActivity();
	}

	/** Starts the game screen as the intent asks and waits until it has loaded. */
	static GameActivity startGame(Intent intent) {
		final GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// The wait needs both: the game object set and the loading view hidden.
		TestSupport.idleUntil(() -> game.getGame() != null
				&& game.findViewById(R.id.gameLoadingContainer).getVisibility() == View.GONE);
		return game;
	}
}
