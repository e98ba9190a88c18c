/*
 * Runs the notification poll end to end against the server that TestSupport.server() prepares. In
 * each test the other player's requests are made first; then the device is reset to the receiving
 * account, and the main online screen's setup schedules the alarm. Sending the alarm's
 * PendingIntent reaches TurnNotificationReceiver, and the notification it posts is read back. Each
 * test checks which screen the notification's content intent opens and, where it matters, that the
 * screen loads the right game, lobby or tab.
 */
package com.game.drisk.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.ConnectionPostSendInvites;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterSendInvite;
import com.game.drisk.multi.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurnNotificationReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read by posted(), which waits on its count, and by failedPollIsRetried.
	 */
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		TestSupport.licensed();
		TestSupport.server();
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** This device is mine, logged in as after a login; what the other player's requests left here goes. */
	private static void onMyDevice(Account me) {
		// Clearing the local database first means nothing cached while acting as the other player
		// is left for the receiver to find.
		DatabaseAdapter.getInstance().clearAll();
		SettingsManager.putAccount(me);
	}

	private static void invite(final Account from, int to, GameState lobby) {
		// Sends one invite straight to the server in from's name. Only the sender's ID and an
		// empty success handler are supplied, so the rest of PosterSendInvite goes unused.
		ConnectionPostSendInvites post = new ConnectionPostSendInvites(Protocol.getServerIP(), Protocol.getStatePort(),
				new PosterSendInvite(null) {
					@Override public int getDriskID() { return from.getID(); }
					@Override public void updateSuccess(int sent) { }
				});
		post.setInvites(new int[] {to}, lobby.getGameID());
		// run() executes the post on the calling thread instead of starting a new one.
		post.run();
	}

	/** After the login the program's sync has set the alarm; it fires and its broadcast reaches the receiver. */
	private void alarmFires() throws Exception {
		// Building the main online screen is what schedules the alarm, and idling lets that work
		// finish before the alarm is read.
		Robolectric.buildActivity(MainOnlineActivity.class).setup();
		TestSupport.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Makes sure the alarm found is the one aimed at the receiver.
		assertEquals(TurnNotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Sending the PendingIntent delivers its broadcast, so the receiver polls just as it would
		// when the alarm goes off.
		alarm.operation.send();
	}

	private Notification posted() {
		// Waits until at least one notification is posted, then fetches it by the receiver's fixed
		// ID; a notification posted under any other ID would give null here.
		TestSupport.idleUntil(() -> notes.size() > 0);
		return notes.getNotification(TurnNotificationReceiver.NOTIFICATION_ID);
	}

	/** The screen the notification opens: the last intent of its task stack. */
	private static Intent opens(Notification n) {
		// The content intent holds a task stack: the last intent is the screen on top, and the
		// earlier ones sit below it.
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	private static String text(Notification n) {
		// The text shown is read from the EXTRA_TEXT extra.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Job: my turn in a game started by the other player; the alarm's poll notifies and opens that game. */
	@Test
	public void turnNotificationOpensTheGame() throws Exception {
		Account alice = TestSupport.register("alice"), bob = TestSupport.register("bob");
		// bob is the logged-in account while the game is created and started.
		SettingsManager.putAccount(bob);
		// The lobby is bob's, on the earth map, with no password, and alice and bob are seated in
		// it.
		GameState lobby = TestSupport.lobby(bob, "earth", "", alice.getID(), bob.getID());
		SettingsManager.setMultiSettings(lobby);
		// These are the extras a multiplayer launch carries; the player map and the closed slots
		// are derived from the lobby's players so the game matches the server's lobby.
		Intent go = new Intent(app, GameActivity.class)
				.putExtra("com.game.drisk.MultiplayerInit", true)
				.putExtra("com.game.drisk.MapFile", lobby.getMap())
				.putExtra("com.game.drisk.Multiplayer", lobby.getGameID())
				.putExtra("com.game.drisk.StartPlayerMap", MultiUtil.buildMapPlayer(lobby.getPlayers()))
				.putExtra("com.game.drisk.MultiplayerPlayers", MultiUtil.closeOpenSlots(lobby.getPlayers()))
				.putExtra("com.game.drisk.MultiplayerNames", new String[] {"alice", "bob"})
				.putExtra("com.game.drisk.AccountID", bob.getID());
		final ActivityController<GameActivity> started = Robolectric.buildActivity(GameActivity.class, go).setup();
		// Waits until the server has updated the game, so that the game and whose turn it is exist
		// on the server before the poll runs.
		TestSupport.idleUntil(() -> started.get().getGameState() != null && started.get().getGameState().getServerUpdated() > 0);
		// the first turn (drawn by the game) is "my" turn: that player's device gets the notification
		Account me = started.get().getGame().getTurn() == 0 ? alice : bob;
		// The activity is torn down before the device changes account.
		started.pause().stop().destroy();

		onMyDevice(me);
		alarmFires();
		Intent open = opens(posted());
		assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
		// The -1 default makes a missing extra fail the comparison.
		assertEquals(lobby.getGameID(), open.getIntExtra("com.game.drisk.Multiplayer", -1));

		ActivityController<GameActivity> shown = Robolectric.buildActivity(GameActivity.class, open).setup();
		final GameActivity game = shown.get();
		// The game opened only from the notification's intent must come up on the account's own
		// turn.
		TestSupport.idleUntil(() -> game.getGame() != null && game.getGame().isAccountTurn());
		assertEquals(lobby.getGameID(), game.getGameState().getGameID());
		shown.pause().stop().destroy();
	}

	/** Job: an invite to a lobby with a password opens that lobby, its password passed along. */
	@Test
	public void inviteNotificationOpensTheLobby() throws Exception {
		Account alice = TestSupport.register("alice"), bob = TestSupport.register("bob");
		// bob is in the first seat, 0 is in the second, and the password is "secret".
		GameState lobby = TestSupport.lobby(bob, "earth", "secret", bob.getID(), 0);
		invite(bob, alice.getID(), lobby);

		onMyDevice(alice);
		alarmFires();
		Intent open = opens(posted());
		assertEquals(LobbyOnlineActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lobby.getGameID(), open.getIntExtra(LobbyOnlineActivity.LOBBY_GAME_ID, -1));
		// The password travels in the intent, so the lobby screen can join without asking for it.
		assertEquals("secret", open.getStringExtra(LobbyOnlineActivity.LOBBY_PASSWORD));

		ActivityController<LobbyOnlineActivity> shown = Robolectric.buildActivity(LobbyOnlineActivity.class, open).setup();
		final LobbyOnlineActivity lobbyScreen = shown.get();
		// Waits until the lobby has loaded with the password in place.
		TestSupport.idleUntil(() -> lobbyScreen.getLobby() != null && "secret".equals(lobbyScreen.getLobby().getPassword()));
		// neither the bad-password alert nor the password prompt is left showing
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Passes if no dialog was ever created or if the latest one is closed.
		assertTrue(dialog == null || !dialog.isShowing());
		shown.pause();
	}

	/** Job: a message opens the social screen on its messages tab. */
	@Test
	public void messageNotificationOpensTheMessagesTab() throws Exception {
		Account alice = TestSupport.register("alice"), bob = TestSupport.register("bob");
		TestSupport.message(bob, alice, "hello");

		onMyDevice(alice);
		alarmFires();
		Intent open = opens(posted());
		assertEquals(FriendsActivity.class.getName(), open.getComponent().getClassName());
		// The launch extra selects the messages tab; a missing extra gives -1 and fails.
		assertEquals(TurnNotificationReceiver.INTENT_LAUNCH_MESSAGES,
				open.getIntExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH, -1));

		ActivityController<FriendsActivity> shown = Robolectric.buildActivity(FriendsActivity.class, open).setup();
		TestSupport.idle();
		// Finding the message input shows that the messages tab's views were built.
		assertNotNull(shown.get().findViewById(R.id.messageInput));
		shown.pause();
	}

	/** Kinds switched off in the settings are left out: of a message, a friend request and an invite, the invite alone is told. */
	@Test
	public void switchedOffKindsAreLeftOut() throws Exception {
		Account alice = TestSupport.register("alice"), bob = TestSupport.register("bob");
		TestSupport.message(bob, alice, "hello");
		// A friend request from bob to alice, addressed by her username.
		TestSupport.profile(bob, 4, alice.getUsername());
		invite(bob, alice.getID(), TestSupport.lobby(bob, "earth", "", bob.getID(), 0));
		// Turns off the message and friend kinds in the default preferences. commit writes them
		// before the alarm fires.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("notify_type_message", false).putBoolean("notify_type_friends", false).commit();

		onMyDevice(alice);
		alarmFires();
		Notification n = posted();
		// With only the invite left, the text names it instead of giving a count.
		assertEquals("bob invited you to game #1.", text(n));
		assertEquals(LobbyOnlineActivity.class.getName(), opens(n).getComponent().getClassName());
	}

	/** Several things at once give one summary, singular and plural, that opens the main online screen. */
	@Test
	public void severalThingsGiveOneSummary() throws Exception {
		Account alice = TestSupport.register("alice"), bob = TestSupport.register("bob");
		TestSupport.message(bob, alice, "hello");
		TestSupport.message(bob, alice, "again");
		invite(bob, alice.getID(), TestSupport.lobby(bob, "earth", "", bob.getID(), 0));

		onMyDevice(alice);
		alarmFires();
		Notification n = posted();
		// Two messages and one invite give "1 invite" in the singular and "2 messages" in the
		// plural, both after the "Drisk:" prefix. The summary opens the main online screen, not
		// any single item's screen.
		assertEquals("Drisk: 1 invite, 2 messages", text(n));
		assertEquals(MainOnlineActivity.class.getName(), opens(n).getComponent().getClassName());
	}

	/** A failed poll (the friend list, refused while the server does not know my account yet) is made again 20 s later. */
	@Test
	public void failedPollIsRetried() throws Exception {
		// Account 100 is stored locally before any account is registered on the server, so the
		// first poll is refused.
		onMyDevice(new Account(100, 0, "alice", "alice@mail.test"));
		alarmFires();
		// Waits for the first failure, which the receiver logs under tag drisk-s with retry count
		// 0.
		TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("drisk-s").stream()
				.anyMatch(log -> log.msg.contains("Connection Error [retry: 0]")));
		// Registering now gives alice ID 100, the same as the stored account, so the retry is made
		// for an account the server knows.
		assertEquals(100, TestSupport.register("alice").getID());
		Account bob = TestSupport.register("bob");
		// The invite is addressed to the stored account's ID.
		invite(bob, SettingsManager.getAccountID(), TestSupport.lobby(bob, "earth", "", bob.getID(), 0));

		// Waits by the wall clock for up to 30 s, idling every 100 ms, which leaves room for a
		// retry that comes 20 s after the failure.
		for (long end = System.currentTimeMillis() + 30000; notes.size() == 0 && System.currentTimeMillis() < end; Thread.sleep(100))
			TestSupport.idle();
		// The notification opens the lobby, which shows the retried poll found the invite.
		assertEquals(LobbyOnlineActivity.class.getName(), opens(posted()).getComponent().getClassName());
	}
}
