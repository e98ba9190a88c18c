/*
 * Runs two or three lobby screens side by side in one process, each for a different account,
 * against the server prepared by TestSupport.server(). The signed-in account lives in
 * SettingsManager and is shared between the screens. So open() stores the account before building
 * a screen, and click() stores that screen's own account again before each press. Every server
 * step is followed by waitForServer(), so assertions run only after the reply. In the player
 * arrays a taken slot holds its account id and an open slot holds 0, as the slot moves in the last
 * test show.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lobby of an online game: made, filled and started against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LobbyOnlineActivityTest {
	private Account alice, bob;

	@Before
	public void setUp() throws Exception {
		TestSupport.licensed();
		TestSupport.server();
		alice = TestSupport.register("alice");
		bob = TestSupport.register("bob");
	}

	/** The lobby screen of game id (0: a new one) as account sees it, loaded. */
	private static LobbyOnlineActivity open(Account account, Intent intent) {
		// Stored before the build so that setup runs under this account.
		SettingsManager.putAccount(account);
		LobbyOnlineActivity lobby = Robolectric.buildActivity(LobbyOnlineActivity.class, intent).setup().get();
		waitForServer();
		return lobby;
	}

	private static LobbyOnlineActivity open(Account account, int id) {
		return open(account, new Intent().putExtra(LobbyOnlineActivity.LOBBY_GAME_ID, id));
	}

	/** Until no progress dialog shows. */
	private static void waitForServer() {
		TestSupport.idleUntil(() -> !TestSupport.progressShowing());
	}

	/** A finger's tap on slot of the lobby's player list. */
	private static void tapSlot(LobbyOnlineActivity lobby, int slot) {
		// Slots are the children of gamePlayers in order, so slot is a child index.
		View view = ((LinearLayout) lobby.findViewById(R.id.gamePlayers)).getChildAt(slot);
		long t = SystemClock.uptimeMillis();
		// The pair is dispatched straight to the view at (5, 5) in its own coordinates; the up
		// event comes 50 ms after the down, well under Android's long-press timeout, so it counts
		// as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Clicks button of lobby, whose player is the one signed in on this device meanwhile. */
	private static void click(LobbyOnlineActivity lobby, int button) {
		// Another screen may have been opened since then, leaving a different account stored;
		// restoring this screen's account makes the press act for its player.
		SettingsManager.putAccount(lobby.getAccount());
		lobby.findViewById(button).performClick();
		waitForServer();
	}

	private static void confirm() {
		// Presses yes on the latest alert, lets the main looper run its handler, then waits for
		// any request that started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		waitForServer();
	}

	@Test
	public void createJoinAndStartWhenFull() {
		LobbyOnlineActivity mine = open(bob, 0);
		// Taps slots 2 to 5 once each. Alice's view below then shows each of them as 1, which
		// leaves slot 1 (0) as the only open slot.
		for (int slot = 2; slot < 6; slot++)
			tapSlot(mine, slot);
		click(mine, R.id.createButton);
		confirm();
		// The game id exists only after create and its confirmation; a positive id shows that the
		// server made the lobby.
		int id = mine.getLobby().getGameID();
		assertTrue(id > 0);

		LobbyOnlineActivity theirs = open(alice, id);
		assertArrayEquals(new int[] {bob.getID(), 0, 1, 1, 1, 1}, theirs.getPlayers());
		// Alice takes the last open slot; with none left, her apply starts the game straight away
		// on her screen.
		tapSlot(theirs, 1);
		click(theirs, R.id.applyButton);

		Intent game = shadowOf(theirs).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// The start intent flags a multiplayer start and carries the slot array, now with alice's
		// id in slot 1.
		assertTrue(game.getBooleanExtra("com.game.drisk.MultiplayerInit", false));
		assertArrayEquals(new int[] {bob.getID(), alice.getID(), 1, 1, 1, 1}, game.getIntArrayExtra("com.game.drisk.MultiplayerPlayers"));
	}

	/** A passworded lobby: its friend invited opens it from the invite list without the password; Go starts it. */
	@Test
	public void passwordedLobbyInviteAndGo() {
		// Each profile names the other: bob's profile by alice's name, alice's profile by bob's id
		// as a string.
		TestSupport.profile(bob, 4, "alice");
		TestSupport.profile(alice, 3, Integer.toString(bob.getID()));
		LobbyOnlineActivity mine = open(bob, 0);
		mine.findViewById(R.id.settingsButton).performClick();
		// The rules screen is built from the intent that the settings button started. Its
		// lobby_password set before create makes the new lobby passworded, as the next asserts
		// show.
		SettingsActivityLobby rules = Robolectric.buildActivity(SettingsActivityLobby.class, shadowOf(mine).getNextStartedActivity()).setup().get();
		((EditTextPreference) rules.findPreference("lobby_password")).setText("pw");
		click(mine, R.id.createButton);
		confirm();
		assertEquals("pw", mine.getLobby().getPassword());
		// Go stays disabled while slot 1 is still open.
		assertFalse(mine.findViewById(R.id.goButton).isEnabled());

		mine.findViewById(R.id.inviteButton).performClick();
		// The neutral button of the invite dialog leads to the friends list after a server call;
		// its first item is the one invited.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForServer();
		AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(friends).clickOnItem(0);
		friends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		waitForServer();
		// The confirmation names one invited player.
		assertEquals(mine.getResources().getString(R.string.multi_invited_list_single, 1), TestSupport.alert());

		SettingsManager.putAccount(alice);
		FriendsActivity social = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		social.findViewById(R.id.tab_invites).performClick();
		social.findViewById(R.id.reloadButton).performClick();
		// The invites tab loads from the server; the wait ends once one row shows.
		TestSupport.idleUntil(() -> ((ListView) social.findViewById(R.id.gamesList)).getCount() == 1);
		ListView invites = (ListView) social.findViewById(R.id.gamesList);
		// The list is measured and laid out by hand so that its first row view exists to click.
		invites.measure(0, 0);
		invites.layout(0, 0, 480, 800);
		invites.getChildAt(0).performClick();
		LobbyOnlineActivity theirs = open(alice, shadowOf(social).getNextStartedActivity());
		// Coming from the invite, the lobby opens with no password prompt.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		tapSlot(theirs, 1);
		click(theirs, R.id.applyButton);

		// Bob's screen sees alice only after a reload. Then Go is enabled and starts the game,
		// with the untapped slots 2 to 5 passed as 2.
		click(mine, R.id.reloadButton);
		assertTrue(mine.findViewById(R.id.goButton).isEnabled());
		click(mine, R.id.goButton);
		Intent game = shadowOf(mine).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertArrayEquals(new int[] {bob.getID(), alice.getID(), 2, 2, 2, 2}, game.getIntArrayExtra("com.game.drisk.MultiplayerPlayers"));
	}

	/** A member moves and leaves; a slot taken meanwhile is refused; the creator's delete ends the lobby for all. */
	@Test
	public void slotsMoveLeaveTakenAndDelete() throws Exception {
		// unticked in the online settings: a screen sees others' changes only when it reloads
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("multi_use_persistent", false).commit();
		Account carol = TestSupport.register("carol");
		// Slots 1 and 2 are created open (0), and the rest are set to 2.
		int id = TestSupport.lobby(bob, "earth", "", bob.getID(), 0, 0, 2, 2, 2).getGameID();
		// Carol's screen is opened before alice moves; with persistent updates off, it keeps
		// showing slot 2 as open.
		LobbyOnlineActivity late = open(carol, id);
		LobbyOnlineActivity theirs = open(alice, id);
		tapSlot(theirs, 1);
		click(theirs, R.id.applyButton);
		// Tapping slot 2 and applying moves alice from slot 1 into it, as bob's freshly opened
		// view confirms.
		tapSlot(theirs, 2);
		click(theirs, R.id.applyButton);
		assertArrayEquals(new int[] {bob.getID(), 0, alice.getID(), 2, 2, 2}, open(bob, id).getPlayers());

		tapSlot(late, 2);
		// Carol's stale view lets her ask for slot 2, and the server refuses it as full.
		click(late, R.id.applyButton);
		assertEquals(late.getString(R.string.multi_slot_full), TestSupport.alert());

		// Tapping her own slot and applying makes alice leave, so slot 2 is open again.
		tapSlot(theirs, 2);
		click(theirs, R.id.applyButton);
		LobbyOnlineActivity mine = open(bob, id);
		assertArrayEquals(new int[] {bob.getID(), 0, 0, 2, 2, 2}, mine.getPlayers());

		mine.findViewById(R.id.deleteButton).performClick();
		confirm();
		assertEquals(mine.getString(R.string.multi_deleted), TestSupport.alert());
		// Alice's screen learns of the deletion only when it reloads, and then reports that there
		// is no game.
		click(theirs, R.id.reloadButton);
		assertEquals(theirs.getString(R.string.multi_no_game), TestSupport.alert());
	}
}
