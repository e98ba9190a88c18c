package com.game.drisk.app;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.multi.ConnectionPostSlot;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.PosterSlot;
import com.game.drisk.multi.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My games: the list of the logged-in account's games, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainOnlineActivityTest {
	/**
	 * alice is the logged-in account; bob is the account that creates every game.
	 */
	private Account alice, bob;
	private MainOnlineActivity screen;
	/**
	 * The games list view, set again by each call to open.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.licensed();
		TestSupport.server();
		alice = TestSupport.register("alice");
		bob = TestSupport.register("bob");
	}

	private void open() {
		SettingsManager.putAccount(alice);
		screen = Robolectric.buildActivity(MainOnlineActivity.class).setup().get();
		list = (ListView) screen.findViewById(R.id.gamesList);
		// Waits for the screen's first load, which the first test expects to leave the list empty
		// until a refresh.
		TestSupport.settle(screen);
	}

	/** The game ids the list shows, in its order. */
	private String shown() {
		// The list is laid out before it is read, because a ListView has no row children until
		// layout.
		TestSupport.layout(list);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			ids.append(((TextView) list.getChildAt(i).findViewById(R.id.list_game_id)).getText()).append(';');
		return ids.toString();
	}

	/** Long-presses the row of game id and returns its context menu. */
	private AlertDialog menu(int id) {
		shown();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.list_game_id)).getText().toString().endsWith("#" + id))
				list.getChildAt(i).performLongClick();
		// Returns the latest alert dialog of any kind; the caller expects it to be the menu opened
		// by the long press.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(AlertDialog menu, int item) {
		shadowOf(menu).clickOnItem(item);
		TestSupport.settle(screen);
	}

	@Test
	public void listRefreshWithdrawAndClean() throws Exception {
		// Game 1 is a lobby; games 2 and 3 are started games in which alice's seat is marked by
		// her negated id.
		TestSupport.lobby(bob, "earth", "", bob.getID(), alice.getID(), 0);
		GameState lost1 = TestSupport.lobby(bob, "earth", "", bob.getID(), alice.getID());
		TestSupport.startGame(lost1.getGameID(), bob.getID(), bob.getID(), -alice.getID(), 2, 2, 2, 2);
		GameState lost2 = TestSupport.lobby(bob, "earth", "", bob.getID(), alice.getID());
		TestSupport.startGame(lost2.getGameID(), bob.getID(), bob.getID(), -alice.getID(), 2, 2, 2, 2);
		open();
		assertEquals("", shown());

		TestSupport.refresh(screen);
		// Games appear only after an explicit refresh.
		assertEquals("Game #1;Game #2;Game #3;", shown());

		// Item 0 removes game 2 from the list.
		choose(menu(2), 0);
		assertEquals("Game #1;Game #3;", shown());

		// Item 1 on game 1 clears the other finished games: game 3 goes, and a dialog reports that
		// one game was deleted.
		choose(menu(1), 1);
		assertEquals("Game #1;", shown());
		assertEquals(screen.getString(R.string.multi_deleted_list_single, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		TestSupport.refresh(screen);
		// A later refresh does not bring the removed games back.
		assertEquals("Game #1;", shown());
	}

	/** Remove does nothing for a game still going on; a game the server no longer has leaves the list on refresh. */
	@Test
	public void removeOnlyFinishedAndForgetGamesGone() throws Exception {
		GameState lobby = TestSupport.lobby(bob, "earth", "", bob.getID(), alice.getID(), 0);
		open();
		TestSupport.refresh(screen);
		// Item 0 on the lobby, which is still going on, must leave it in the list.
		choose(menu(1), 0);
		assertEquals("Game #1;", shown());

		// Posts the lobby to the state port as bob in seat 0, run on this thread; the test expects
		// the server to drop game 1 after this post.
		new ConnectionPostSlot(Protocol.getServerIP(), Protocol.getStatePort(), new PosterSlot(null) {
			@Override public GameState getLobby() { return lobby; }
			@Override public int getDriskID() { return bob.getID(); }
			@Override public int currentUserSlot() { return 0; }
			@Override public void updateError(int code) { }
		}).run();
		TestSupport.refresh(screen);
		assertEquals("", shown());
		// With no games left the status line asks the user to join a game.
		assertEquals(screen.getString(R.string.multi_no_games_join), ((TextView) screen.findViewById(R.id.gamesListStatus)).getText().toString());
	}
}
