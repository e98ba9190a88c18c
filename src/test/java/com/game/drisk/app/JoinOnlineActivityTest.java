/*
 * Drives the join screen against the server prepared by TestSupport.server(), with the accounts
 * alice and bob registered again before each test. Each test creates lobbies as bob, then opens
 * the screen signed in as alice through open() and clicks rows through tap(). tap() lays out the
 * list first so that its row views exist. Started activities are read back from the screen's
 * shadow, so the first test checks the game id handed to the lobby screen rather than the lobby
 * itself. The second test builds that lobby screen from the intent to check its password prompt.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Joining: open lobbies browsed on the stand-in server, a lobby picked from the list or by id. */
@RunWith(RobolectricTestRunner.class)
public class JoinOnlineActivityTest {
	private Account alice, bob;
	private JoinOnlineActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.licensed();
		TestSupport.server();
		alice = TestSupport.register("alice");
		bob = TestSupport.register("bob");
	}

	private void open() {
		// The account is stored before the activity is built, so the screen is set up under alice;
		// settle then runs pending work before the list is read.
		SettingsManager.putAccount(alice);
		screen = Robolectric.buildActivity(JoinOnlineActivity.class).setup().get();
		list = (ListView) screen.findViewById(R.id.gamesList);
		TestSupport.settle(screen);
	}

	/** Taps the row whose id text is text and waits for the list to settle. */
	private void tap(String text) {
		TestSupport.layout(list);
		// The child index is passed as the adapter position, which matches only while the list
		// shows from position 0; every matching row is clicked, not only the first.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.list_game_id)).getText().toString().equals(text))
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		TestSupport.settle(screen);
	}

	@Test
	public void browseWithFilterLoadMoreAndJoin() {
		// Twelve lobbies in all. The later checks on Game #1, Game #11 and the direct id 12 expect
		// the earth ones to get ids 1 to 11 and the random one 12.
		for (int i = 0; i < 11; i++)
			TestSupport.lobby(bob, "earth", "", bob.getID(), 0);
		TestSupport.lobby(bob, "random", "", bob.getID(), 0);
		open();

		TestSupport.refresh(screen);
		// One page holds 10 lobbies, so of the 12 only 10 rows show, with one row more for loading
		// the rest.
		assertEquals(10, list.getAdapter().getCount() - 1); // and the load-more row

		// only the maps ticked in the filter: Earth
		TestSupport.findText(screen.getWindow().getDecorView(), screen.getString(R.string.ui_filter)).performClick();
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) filter.findViewById(R.id.filter_map)).setChecked(true);
		filter.findViewById(R.id.filter_map_value).performClick();
		AlertDialog maps = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(maps).clickOnItem(1);
		maps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancelling the outer filter dialog after the positive press in the maps dialog still
		// applies the filter, as the refreshed list shows.
		filter.cancel();
		TestSupport.idle();
		TestSupport.refresh(screen);
		TestSupport.layout(list);
		// With the random lobby filtered out 11 remain, highest id first; 10 show and the label
		// counts the 1 left.
		assertEquals("Game #11", ((TextView) list.getChildAt(0).findViewById(R.id.list_game_id)).getText().toString());
		assertEquals(screen.getString(R.string.multi_load_more_amount, 1), ((TextView) screen.findViewById(R.id.load_more_label)).getText().toString());

		tap("load_more");
		assertEquals(11, list.getAdapter().getCount() - 1);
		// Once the last lobby has loaded nothing is left to fetch, so the load-more button hides.
		assertEquals(View.GONE, screen.findViewById(R.id.loadMoreButton).getVisibility());

		tap("Game #1");
		Intent lobby = shadowOf(screen).getNextStartedActivity();
		assertEquals(LobbyOnlineActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals(1, lobby.getIntExtra(LobbyOnlineActivity.LOBBY_GAME_ID, 0));

		TestSupport.findText(screen.getWindow().getDecorView(), screen.getString(R.string.ui_direct)).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("12");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(12, shadowOf(screen).getNextStartedActivity().getIntExtra(LobbyOnlineActivity.LOBBY_GAME_ID, 0));
	}

	private static void answer(String password) {
		// The latest alert is checked to be the password prompt before it is answered, so a test
		// fails here if some other dialog came first.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_prompt_password), shadowOf(prompt).getMessage());
		((EditText) shadowOf(prompt).getView()).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** A passworded lobby picked from the list asks its password, refuses a wrong one and asks again, and only once. */
	@Test
	public void lobbyPasswordIsChecked() {
		TestSupport.lobby(bob, "earth", "pw", bob.getID(), 0);
		open();
		TestSupport.refresh(screen);
		tap("Game #1");
		LobbyOnlineActivity lobby = Robolectric.buildActivity(LobbyOnlineActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The lobby screen shows a progress dialog while it loads; once the latest dialog is
		// something else, the password prompt is up.
		TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));

		answer("nope");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lobby.getString(R.string.multi_bad_password), shadowOf(refused).getMessage());
		// Dismissing the refusal brings the prompt back, which answer() checks by its message.
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		answer("pw");
		// With the right password the prompt closes and the screen stays open.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(lobby.isFinishing());

		// the password given is kept: a reload does not ask again
		lobby.findViewById(R.id.reloadButton).performClick();
		TestSupport.idleUntil(() -> !TestSupport.progressShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
