/*
 * Tests saving and loading local games from end to end. A game started through LocalActivityTest's
 * helpers is saved through the menu's save screen or through autosave, then reloaded from the
 * file. Robolectric does not pass results between activities. So each test builds the started
 * screen from the recorded intent and hands its result back with receiveResult. setUp seats two
 * players on seats 0 and 1 and turns random_start off. It marks external storage as mounted, and
 * the saves are written under GameActivity.SAVE_DIR there.
 */
package com.game.drisk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalSaveActivityTest {
	private File saves;

	@Before
	public void setUp() {
		TestSupport.licensed();
		// Marked mounted so that external storage counts as available; the saves directory lies
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsManager.getPreferences().edit().putBoolean("random_start", false).commit();
		// Seats 0 and 1 both hold 0, which makes a two-player game.
		SettingsManager.putPlayerMap(new int[] {0, 0, 1, 1, 1, 1});
		saves = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
	}

	/** Job 4: the menu's Save writes the game, the setup's Load lists it and the autosave, and loading restores turn and stage. */
	@Test
	public void savedGameIsListedAndLoadsAtItsTurnAndStage() {
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		GameActivity game = LocalActivityTest.startGame(LocalActivityTest.go(local));
		// Ends turn 0, then places turn 1's troops and moves on one stage, so the save is taken in
		// the attack stage of turn 1.
		endTurn(game);
		placeAll(game);
		game.getGameLayout().nextStage();
		Map map = game.getGame().getMap();
		// Snapshots of who owns each territory and how many troops it holds, compared with the
		// loaded game at the end.
		int[] owners = map.getOwnershipMap();
		int[] troops = map.getTroopMap();

		game.toggleMenu();
		// Idled so that the opened menu's save button is there to tap.
		TestSupport.idle();
		TestSupport.tap(game.findViewById(R.id.save_game));
		ShadowActivity.IntentForResult saving = shadowOf(game).getNextStartedActivityForResult();
		Activity saveScreen = Robolectric.buildActivity(LocalSaveActivity.class, saving.intent).setup().get();
		((EditText) saveScreen.findViewById(R.id.save_name)).setText("first");
		saveScreen.findViewById(R.id.save_button).performClick();
		// The save screen's result is handed back by hand; the file is checked only after the game
		// has received it.
		shadowOf(game).receiveResult(saving.intent, shadowOf(saveScreen).getResultCode(), shadowOf(saveScreen).getResultIntent());
		assertTrue(new File(saves, "first.drisk").isFile());

		TestSupport.findText(local.getWindow().getDecorView(), local.getString(R.string.ui_load)).performClick();
		ShadowActivity.IntentForResult loading = shadowOf(local).getNextStartedActivityForResult();
		LocalSaveActivity list = Robolectric.buildActivity(LocalSaveActivity.class, loading.intent).setup().get();
		// Opened from Load, the screen lists saves and has no save button.
		assertNull(list.findViewById(R.id.save_button));
		ListView rows = (ListView) list.findViewById(R.id.save_list);
		// Two rows: the autosave at position 0 and first at position 1.
		assertEquals(2, rows.getCount());
		// Row views are taken straight from the adapter, so no layout is needed to read them.
		View row = rows.getAdapter().getView(1, null, rows);
		assertNotNull(TestSupport.findText(row, "first"));
		assertNotNull(TestSupport.findText(row, list.getString(R.string.map) + ": Earth"));
		assertFalse(((TextView) row.findViewById(R.id.save_date)).getText().toString().isEmpty());
		// One entry per seat, six in all.
		assertEquals(6, ((ViewGroup) row.findViewById(R.id.player_list)).getChildCount());
		assertNotNull(TestSupport.findText(rows.getAdapter().getView(0, null, rows), "_autosave"));

		shadowOf(rows).performItemClick(1);
		// The chosen save is handed back to the setup screen, which then starts the game from it.
		shadowOf(local).receiveResult(loading.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Game loaded = LocalActivityTest.startGame(shadowOf(local).getNextStartedActivity()).getGame();
		assertEquals(1, loaded.getTurn());
		assertEquals(Game.STAGE_ATTACK, loaded.getStage());
		assertArrayEquals(owners, loaded.getMap().getOwnershipMap());
		assertArrayEquals(troops, loaded.getMap().getTroopMap());
	}

	/** A save keeps the hands, the troops still to place (pending ones included) and the capitals, which bring capital mode back. */
	@Test
	public void saveKeepsHandsTroopsToPlaceAndCapitals() {
		SettingsManager.putGameMode(1);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		GameActivity game = LocalActivityTest.startGame(LocalActivityTest.go(local));
		// The two cards drawn for the current player must come back in the loaded hands.
		Game.drawCard(game.getGame().getCurrentPlayer());
		Game.drawCard(game.getGame().getCurrentPlayer());
		Territory own = owned(game);
		game.getGameLayout().reinforceHandler(own, false);
		game.getGameLayout().reinforceHandler(own, false);
		assertEquals(1, own.getTroopsIn());
		// The count still to place is read after the presses and must come back as the loaded
		// game's available troops.
		int toPlace = game.getGame().getWorkingTroops();
		Map map = game.getGame().getMap();
		String[] hands = map.getCardMap();
		// Both sides pass through flipIfCapital, so capital territories are compared in the same
		// form before and after.
		int[] troops = map.flipIfCapital(map.getTroopMap());
		game.autosave();

		// The mode is reset before loading, so the 1 read afterwards can only come from the save.
		SettingsManager.putGameMode(0);
		Game loaded = LocalActivityTest.startGame(new Intent()
				.putExtra(GameActivity.SAVE_FILE, new File(saves, "_autosave.drisk").getAbsolutePath())).getGame();
		assertEquals(1, SettingsManager.gameMode());
		assertArrayEquals(hands, loaded.getMap().getCardMap());
		assertEquals(toPlace, loaded.getAvailableTroops());
		assertArrayEquals(troops, loaded.getMap().flipIfCapital(loaded.getMap().getTroopMap()));
	}

	/** A long press asks, and yes deletes the save and its row. */
	@Test
	public void longPressDeletesSave() {
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		GameActivity game = LocalActivityTest.startGame(LocalActivityTest.go(local));
		game.autosave();
		// Built with no intent, the screen lists saves, and only the autosave exists.
		LocalSaveActivity list = Robolectric.buildActivity(LocalSaveActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.save_list);
		assertEquals(1, rows.getCount());

		// The long-click listener is called directly at position 0, so no row view is needed.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(0, rows.getCount());
		// Yes removes both the row and the file.
		assertFalse(new File(saves, "_autosave.drisk").exists());
	}

	/** Saving under a name that exists (in any case) asks first, and yes returns the stored name. */
	@Test
	public void savingOverAnExistingNameAsksFirst() throws Exception {
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		LocalActivityTest.startGame(LocalActivityTest.go(local)).autosave();
		// SAVING set to true opens the screen for saving, with its name field and save button.
		LocalSaveActivity saving = Robolectric.buildActivity(LocalSaveActivity.class,
				new Intent().putExtra(LocalSaveActivity.SAVING, true)).setup().get();
		((EditText) saving.findViewById(R.id.save_name)).setText("_AUTOSAVE");
		saving.findViewById(R.id.save_button).performClick();
		// The clash asks first, so the screen stays open until yes is pressed.
		assertFalse(saving.isFinishing());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(saving.isFinishing());
		// The result carries the stored name's case, not the typed one.
		assertEquals("_autosave", shadowOf(saving).getResultIntent().getStringExtra(GameActivity.SAVE_FILE));
	}

	/** A save that cannot be read is left out of the list, and loading a save that is gone ends the game screen with the storage error. */
	@Test
	public void brokenOrMissingSaveFiles() throws Exception {
		// Built first; Files.write below fails unless the saves directory already exists.
		Robolectric.buildActivity(LocalActivity.class).setup();
		Files.write(new File(saves, "broken.drisk").toPath(), "not a save".getBytes("UTF-8"));
		LocalSaveActivity list = Robolectric.buildActivity(LocalSaveActivity.class).setup().get();
		// The unreadable file gives no row, and it is the only file there.
		assertEquals(0, ((ListView) list.findViewById(R.id.save_list)).getCount());

		final GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent()
				.putExtra(GameActivity.SAVE_FILE, new File(saves, "gone.drisk").getAbsolutePath())).setup().get();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(TestSupport.findText(alert.getWindow().getDecorView(), game.getString(R.string.error_storage)));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Dismissing the storage error finishes the game screen.
		assertTrue(game.isFinishing());
	}

	private static Territory owned(GameActivity game) {
		// Returns the first territory the current player owns, or null when there is none.
		for (Territory t : game.getGame().getMap().getTerritories())
			if (t.getOwner(false) == game.getGame().getCurrentPlayer())
				return t;
		return null;
	}

	/** Places all troops on one territory with a long press. */
	private static void placeAll(GameActivity game) {
		game.getGameLayout().reinforceHandler(owned(game), true);
	}

	private static void endTurn(GameActivity game) {
		placeAll(game);
		// One nextStage per stage from reinforce through fortify, FORTIFY - REINFORCE + 1 calls in
		// all, which ends the turn.
		for (int stage = Game.STAGE_REINFORCE; stage <= Game.STAGE_FORTIFY; stage++)
			game.getGameLayout().nextStage();
	}
}
