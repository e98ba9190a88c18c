/*
 * Drives FriendsActivity tab by tab under Robolectric, after each setUp has reset the app and the
 * server through TestSupport. Each test registers its players, lets them act through the client's
 * connection classes, and only then calls open to log in and build the screen. Waits go through
 * await and awaitGone, which idle the main looper until a text appears or disappears and
 * activity.isLoading() is false, so a check never reads a list that a request is still filling.
 * The dialog helpers always act on the latest shown dialog, so the order of clicks matters.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.account.Encrypt;
import com.game.drisk.account.Friendship;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.ConnectionAccount;
import com.game.drisk.multi.ConnectionPostSendInvites;
import com.game.drisk.multi.LoaderAccount;
import com.game.drisk.multi.PosterSendInvite;
import com.game.drisk.multi.Protocol;
import com.game.drisk.services.TurnNotificationReceiver;
import com.game.drisk.ui.PlayerCard;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social screen against the stand-in server. Other players act from "their devices" through
 * the client's own connection classes, before this device's screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
	/**
	 * Set only by open; it stays null when a test never opens the screen, which is why tearDown
	 * checks it.
	 */
	private ActivityController<FriendsActivity> controller;
	private FriendsActivity activity;

	@Before
	public void setUp() {
		TestSupport.freshApp();
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// Takes the screen back down through pause, stop and destroy, in that order.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** from opens a lobby and invites to to it; returns the lobby's id. */
	private static int invite(final Account from, Account to) {
		// The lobby comes from TestSupport with from as its creator, so the id returned here is
		// the one the invite names.
		int game = TestSupport.lobby(from, "earth", "", from.getID(), 0).getGameID();
		// run() is called on this thread, so the invite is on the server before this method
		// returns and before the screen opens.
		ConnectionPostSendInvites post = new ConnectionPostSendInvites(Protocol.getServerIP(), Protocol.getStatePort(),
				new PosterSendInvite(null) {
					@Override public int getDriskID() { return from.getID(); }
					// The server must report exactly one invite sent; any other count fails the
					// test inside the poster.
					@Override public void updateSuccess(int sent) { assertEquals(1, sent); }
				});
		post.setInvites(new int[] {to.getID()}, game);
		post.run();
		return game;
	}

	/** Opens the screen logged in as me (as after a login). */
	private void open(Account me, Intent intent) {
		// The account goes into settings before setup() runs create, start and resume, so the
		// screen starts already logged in.
		SettingsManager.putAccount(me);
		controller = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
		activity = controller.get();
		// Lets the work that creation posted to the main looper run before the test looks at the
		// screen.
		TestSupport.idle();
	}

	private View root() {
		return activity.getWindow().getDecorView();
	}

	/** Waits for text to show, with no request running, and returns its view. */
	private View await(final String text) {
		// Both parts are needed: a text can be on screen from the previous list while a refresh is
		// still running.
		TestSupport.idleUntil(() -> TestSupport.findText(root(), text) != null && !activity.isLoading());
		return TestSupport.findText(root(), text);
	}

	private void awaitGone(final String text) {
		TestSupport.idleUntil(() -> TestSupport.findText(root(), text) == null && !activity.isLoading());
	}

	private static void click(View v) {
		v.performClick();
		TestSupport.idle();
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private static AlertDialog dialog() {
		// The cast throws if the latest dialog is not an AlertDialog, so callers must have just
		// opened one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok() {
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Types value into the prompt that pressing field opens, and confirms. */
	private void prompt(int field, String value) {
		// The tap opens a dialog whose content view is the EditText; the value is typed there,
		// then the positive button confirms it.
		click(field);
		((EditText) shadowOf(dialog()).getView()).setText(value);
		ok();
	}

	/** The header over name's row: each group in these tests holds one row, so it is on that row. */
	private String category(String name) {
		// The name's label sits two levels below the view that holds the header, so the lookup
		// climbs two parents; await first makes sure the row exists.
		return TestSupport.text((View) await(name).getParent().getParent(), R.id.titleCategoryLabel);
	}

	private void awaitCategory(final String name, final String header) {
		// Polls because a row moves to its new group only after the server answers; category
		// re-awaits the name on every check.
		TestSupport.idleUntil(() -> header.equals(category(name)));
	}

	/** Presses a button on name's row and confirms. */
	private void rowAction(String name, int button) {
		// The row's buttons are siblings of the name's label, one parent up; pressing one opens a
		// confirmation, which ok accepts.
		click(((View) await(name).getParent()).findViewById(button));
		ok();
	}

	private void awaitToast(final String text) {
		TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the card shown to start with text. */
	private static void awaitCard(final String text) {
		// The card shows its text only once its data has loaded, so the check polls the latest
		// dialog's message rather than reading it once.
		TestSupport.idleUntil(() -> shadowOf(dialog()).getMessage().toString().startsWith(text));
	}

	/** The online screens' Friends button opens this screen. */
	@Test
	public void friendsButtonOpensTheScreen() {
		// Only create() is run, which is enough for the button to exist and start the next
		// activity.
		MainOnlineActivity main = Robolectric.buildActivity(MainOnlineActivity.class).create().get();
		click(TestSupport.findText(main.getWindow().getDecorView(), main.getString(R.string.friends)));
		// Robolectric records the started intent instead of launching it, so the test checks only
		// the class it names.
		assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Invites: a refresh lists the lobbies others invited me to; a row opens its lobby, a checked one is deleted. */
	@Test
	public void invitesListOpenDelete() throws Exception {
		Account ann = TestSupport.register("ann"), bob = TestSupport.register("bob"), cy = TestSupport.register("cy");
		// Two lobbies, one from bob and one from cy, each with a single invite to ann.
		int bobs = invite(bob, ann), cys = invite(cy, ann);
		open(ann, new Intent());
		click(R.id.tab_invites);
		click(R.id.reloadButton);
		// The clickable row is two parents above the "Game #" label.
		View row = (View) await("Game #" + bobs).getParent().getParent();
		await("Game #" + cys);

		// Opening the row starts LobbyOnlineActivity with the lobby id as an extra and marks the
		// invite as read in the local database.
		click(row);
		Intent lobby = shadowOf(activity).getNextStartedActivity();
		assertEquals(LobbyOnlineActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals(bobs, lobby.getIntExtra(LobbyOnlineActivity.LOBBY_GAME_ID, 0));
		assertFalse(DatabaseAdapter.getInstance().isUnreadInvite(bobs));

		// a box ticked before a refresh, which unticks every row, is not deleted
		click(((ViewGroup) await("Game #" + bobs).getParent()).getChildAt(0));
		click(R.id.reloadButton);
		// Only cy's box is ticked when Delete is pressed, because the refresh just before cleared
		// the tick on bob's row.
		click(((ViewGroup) await("Game #" + cys).getParent()).getChildAt(0));
		click(R.id.deleteButton);
		awaitGone("Game #" + cys);
		// A further refresh shows that the delete reached the server: bob's lobby comes back and
		// cy's does not.
		click(R.id.reloadButton);
		await("Game #" + bobs);
		assertNull(TestSupport.findText(root(), "Game #" + cys));
	}

	/** Bob sends ann text; ann opens the messages tab from its notification and refreshes. Returns bob's conversation row. */
	private View messageFromBob(String text) throws Exception {
		Account ann = TestSupport.register("ann"), bob = TestSupport.register("bob");
		TestSupport.message(bob, ann, text);
		// This launch extra opens the messages tab directly, as a message notification would.
		open(ann, new Intent().putExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH,
				TurnNotificationReceiver.INTENT_LAUNCH_MESSAGES));
		// This text on screen confirms that the messages tab is the one showing before the
		// refresh.
		await("[ 0 / 100 ]");
		click(R.id.reloadButton);
		return (View) await("bob").getParent().getParent();
	}

	/** Messages: a message notification opens the tab; the conversation is read, answered and deleted. */
	@Test
	public void messagesReadWriteDelete() throws Exception {
		View conversation = messageFromBob("hi ann");
		// The counter reads 1 for bob's single unread message; opening the conversation hides it.
		assertEquals("1", TestSupport.text(root(), R.id.newMessageCount));
		click(conversation);
		await("bob: hi ann");
		assertFalse(activity.findViewById(R.id.newMessageCount).isShown());

		EditText input = (EditText) activity.findViewById(R.id.messageInput);
		input.setText("hello bob");
		click(R.id.messageSend);
		await("Me: hello bob");
		// A successful send clears the input.
		assertEquals("", input.getText().toString());

		// From inside a conversation, back returns to the list; the second back press below, made
		// from the list, finishes the screen.
		activity.onBackPressed();
		click(((ViewGroup) await("bob").getParent()).getChildAt(0));
		click(R.id.deleteButton);
		// The status view shows once the only conversation is gone, and isLoading() must be false
		// too, so the delete request has ended.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.conversationListStatus).isShown() && !activity.isLoading());
		// The refresh proves the delete held on the server as well as in the list.
		click(R.id.reloadButton);
		TestSupport.idleUntil(() -> activity.findViewById(R.id.conversationListStatus).isShown() && !activity.isLoading());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** A game number past int's range in a message is left unlinked; the rest of the message is linked as usual. */
	@Test
	public void oversizedGameNumberInAMessage() throws Exception {
		click(messageFromBob("#99999999999 or #12"));
		TextView text = (TextView) await("bob: #99999999999 or #12");
		// 99999999999 exceeds Integer.MAX_VALUE (2147483647), so only "#12" becomes a
		// ClickableSpan and the span count is 1.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length);
	}

	/** Friends: refresh shows requests to me; adding by name, accepting, blocking and removing change both lists; the dialog picks a friend. */
	@Test
	public void friendsAddAcceptBlockDeletePick() throws Exception {
		Account ann = TestSupport.register("ann"), cy = TestSupport.register("cy"), eve = TestSupport.register("eve");
		TestSupport.register("dee");
		TestSupport.profile(cy, 4, "ann");
		TestSupport.profile(eve, 4, "ann");
		open(ann, new Intent());
		// Before any refresh the friends tab shows its empty-list text; cy's and eve's rows arrive
		// only with the reload.
		await(activity.getString(R.string.multi_no_friends));
		click(R.id.reloadButton);
		assertEquals("Invites", category("cy"));
		await("eve");

		// A request added by name lands under "Sent requests", and a toast confirms it.
		prompt(R.id.newButton, "dee");
		awaitCategory("dee", "Sent requests");
		awaitToast("dee added.");
		// Accepting cy's invite moves the row to Friends, and blocking eve moves her row to
		// Blocked.
		rowAction("cy", R.id.friendAdd);
		awaitCategory("cy", "Friends");
		rowAction("eve", R.id.friendBlock);
		awaitCategory("eve", "Blocked");
		rowAction("dee", R.id.friendDelete);
		awaitGone("dee");

		// Wiping the local cache makes the reload rebuild every group from the server, so matching
		// groups prove the changes were stored there.
		DatabaseAdapter.getInstance().clearFriends();
		click(R.id.reloadButton);
		awaitCategory("cy", "Friends");
		awaitCategory("eve", "Blocked");
		assertNull(TestSupport.findText(root(), "dee"));

		click(R.id.tab_messages);
		TestSupport.idleUntil(() -> activity.findViewById(R.id.conversationListStatus).isShown());
		click(R.id.newButton);
		// Only cy can be picked: eve is blocked and dee was removed, so the dialog lists one
		// entry.
		assertEquals(1, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(0);
		// Picking the friend opens a new conversation with cy and shows its input field.
		await("[ cy (0) ]");
		TestSupport.idleUntil(() -> activity.findViewById(R.id.messageInput).isShown());
	}

	/** Leaderboard: 21 players make two pages by rating; next, first and last page through them; the chooser shows wins. */
	@Test
	public void leaderboardByRatingAndWinsWithPaging() throws Exception {
		Account me = TestSupport.register("pa");
		// pa plus pb through pu makes 21 players, which fill two pages.
		for (char c = 'b'; c <= 'u'; c++) TestSupport.register("p" + c);
		open(me, new Intent());
		click(R.id.tab_leaderboards);
		// The row for the logged-in player, kept apart from the paged list.
		View own = activity.findViewById(R.id.leaderboard_single);
		await("[ 1 / 2 ]");
		assertEquals(" [ Rating ]", TestSupport.text(root(), R.id.titleLeaderboardWhich));
		assertEquals("1000", TestSupport.text(own, R.id.list_leaderboard_score));
		// Previous is disabled on the first page, as Next is on the last.
		assertFalse(activity.findViewById(R.id.leaderboard_footer_prev).isEnabled());

		click(R.id.leaderboard_footer_next);
		// pu is ranked last, #21, on page two.
		assertEquals("#21", TestSupport.text((View) await("pu").getParent(), R.id.list_leaderboard_rank));
		assertEquals("[ 2 / 2 ]", TestSupport.text(root(), R.id.leaderboard_footer_page));
		assertFalse(activity.findViewById(R.id.leaderboard_footer_next).isEnabled());
		click(R.id.leaderboard_footer_first);
		await("[ 1 / 2 ]");
		click(R.id.leaderboard_footer_last);
		await("[ 2 / 2 ]");

		click(R.id.leaderboardButton);
		// Item 1 of the chooser switches the board to wins; with no games played, the player's own
		// score drops to 0.
		shadowOf(dialog()).clickOnItem(1);
		await("[ 1 / 2 ]");
		assertEquals(" [ Wins ]", TestSupport.text(root(), R.id.titleLeaderboardWhich));
		assertEquals("0", TestSupport.text(own, R.id.list_leaderboard_score));
	}

	/** Profile: the name and the password change on the server, the own card shows, and logout clears the account. */
	@Test
	public void profileNamePasswordCardLogout() throws Exception {
		Account ann = TestSupport.register("ann");
		open(ann, new Intent());
		click(R.id.tab_profile);
		assertEquals("ann@mail.test", TestSupport.text(root(), R.id.emailValue));

		// The new name must show both on the profile and in the stored settings.
		prompt(R.id.nameValue, "annie");
		awaitToast(activity.getString(R.string.account_request_success));
		assertEquals("annie", TestSupport.text(root(), R.id.nameValue));
		assertEquals("annie", SettingsManager.getAccountName());
		// Clears the first success toast, otherwise awaitToast below would match it at once,
		// before the password change has answered.
		ShadowToast.reset();
		prompt(R.id.passwordValue, "better");
		awaitToast(activity.getString(R.string.account_request_success));
		// The password is encrypted with the same Encrypt.encrypt call used here for the login
		// account.
		final Account login = new Account(0, ann.getEmail(), Encrypt.encrypt("better"), "", -1, "");
		// Logs in again on this thread with the new password; onFail throws, so a refused login
		// fails the test.
		new ConnectionAccount(Protocol.getServerIP(), Protocol.getUIDPort(), login, new LoaderAccount(null, login) {
			@Override public String getPackageName() { return "com.game.drisk"; }
			@Override public void onSuccess() { }
			@Override public void onFail(int status) { throw new AssertionError("login " + status); }
		}).run();
		// The server's reply fills in the username, which shows that the name change was stored as
		// well.
		assertEquals("annie", login.getUsername());

		click(R.id.playerCardValue);
		awaitCard("annie\nWins: 0");

		// Logout asks for confirmation; after ok the stored account id is -1 and the screen is
		// finishing.
		click(R.id.logoutButton);
		ok();
		assertEquals(-1, SettingsManager.getAccountID());
		assertTrue(activity.isFinishing());
	}

	/** Another player's card opens from a leaderboard row and, by a long press, from a friend row and a lobby slot. */
	@Test
	public void cardOfAnotherPlayer() throws Exception {
		Account ann = TestSupport.register("ann"), bob = TestSupport.register("bob");
		TestSupport.register("cy");
		TestSupport.profile(bob, 4, "ann");
		open(ann, new Intent());
		click(R.id.tab_leaderboards);
		// Tapping a leaderboard row (the name's parent) opens a PlayerCard for that player.
		click((View) await("cy").getParent());
		assertTrue(dialog() instanceof PlayerCard);
		awaitCard("cy\nWins: 0\nLosses: 0");
		dialog().dismiss();

		click(R.id.tab_friends);
		click(R.id.reloadButton);
		((View) await("bob").getParent().getParent()).performLongClick();
		awaitCard("bob\nWins: 0");
		dialog().dismiss();

		final int game = TestSupport.lobby(bob, "earth", "", bob.getID(), 0).getGameID();
		ActivityController<LobbyOnlineActivity> lobby = Robolectric.buildActivity(LobbyOnlineActivity.class,
				new Intent().putExtra(LobbyOnlineActivity.LOBBY_GAME_ID, game)).setup();
		// Waits until the lobby has loaded the right game and no request is running before
		// touching a slot.
		TestSupport.idleUntil(() -> lobby.get().getLobby().getGameID() == game && !lobby.get().isLoading());
		View slot = ((ViewGroup) lobby.get().findViewById(R.id.gamePlayers)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; letting a second pass on the looper runs the long-press
		// timeout, which opens a menu whose item 0 is the card.
		slot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(dialog()).clickOnItem(0);
		// The card must be tied to the lobby screen, not to FriendsActivity.
		assertSame(lobby.get(), ((PlayerCard) dialog()).getActivity());
		awaitCard("bob\nWins: 0");
		// This controller is not the field tearDown destroys, so the test destroys it itself.
		lobby.pause().stop().destroy();
	}

	/** Tournament: the tab shows its web page, whose progress hides the bar; Reload reloads the page. */
	@Test
	public void tournamentTabOpens() throws Exception {
		open(TestSupport.register("ann"), new Intent());
		click(R.id.tab_tournaments);
		WebView web = (WebView) activity.findViewById(R.id.tournamentView);
		assertTrue(web.isShown());
		// The back button starts disabled when the tab first shows.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertFalse(activity.findViewById(R.id.backButton).isEnabled());
		// Reporting full progress hides the progress bar.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(activity.findViewById(R.id.progressBar).isShown());
		click(R.id.reloadButton);
		// Reload runs a javascript: URL in the page rather than calling WebView.reload().
		assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());
	}

	/** Unknown players are refused: a request by an unknown name or a second one, and a message to a cached friend the server does not know. */
	@Test
	public void unknownPlayersAreRefused() throws Exception {
		Account ann = TestSupport.register("ann");
		TestSupport.register("dee");
		// A friend row with id 999, a player the server never registered; sorting it first gives
		// the cached row its group before it is inserted.
		Friendship ghost = new Friendship(ann.getID(), "ann", 999, "ghost", 1);
		ghost.calculateSortOrder(ann.getID());
		// Inserted straight into the local database, so the screen lists ghost even though the
		// server has no such player.
		DatabaseAdapter.getInstance().insertFriendship(ghost);
		open(ann, new Intent());
		// Three requests by name: an unknown name, a first request to dee, and a repeat to dee,
		// each answered by its own toast.
		prompt(R.id.newButton, "nobody");
		awaitToast("nobody was not found.");
		prompt(R.id.newButton, "dee");
		awaitToast("dee added.");
		prompt(R.id.newButton, "dee");
		awaitToast("dee is already on your list.");

		click(R.id.tab_messages);
		click(R.id.newButton);
		// ghost is the only entry to pick, because dee's row is a sent request, not a friend.
		shadowOf(dialog()).clickOnItem(0);
		await("[ ghost (0) ]");
		((EditText) activity.findViewById(R.id.messageInput)).setText("anyone there?");
		click(R.id.messageSend);
		// The server refuses the message; the alert shows the no-user text while the draft stays
		// in the input and Send is enabled again.
		TestSupport.idleUntil(() -> activity.getString(R.string.multi_no_user).equals(shadowOf(dialog()).getMessage().toString()));
		assertEquals("anyone there?", ((EditText) activity.findViewById(R.id.messageInput)).getText().toString());
		assertTrue(activity.findViewById(R.id.messageSend).isEnabled());
	}

	/** A taken or too short name is refused with its alert, the prompt stays open and the name is kept. */
	@Test
	public void profileRefusesBadNames() throws Exception {
		Account ann = TestSupport.register("ann");
		TestSupport.register("bob");
		open(ann, new Intent());
		click(R.id.tab_profile);
		click(R.id.nameValue);
		AlertDialog prompt = dialog();
		EditText name = (EditText) shadowOf(prompt).getView();
		name.setText("bob");
		ok();
		// A taken name is refused by the server, so the alert is polled for; the name prompt stays
		// open behind it.
		TestSupport.idleUntil(() -> activity.getString(R.string.account_username_used).equals(shadowOf(dialog()).getMessage().toString()));
		assertTrue(prompt.isShowing());
		name.setText("ab");
		click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		// A too-short name is refused at once, with no wait, so this check runs without waiting
		// for the server.
		assertEquals(activity.getString(R.string.account_username_short), shadowOf(dialog()).getMessage().toString());
		// Neither attempt changed the name on screen or in settings.
		assertEquals("ann", TestSupport.text(root(), R.id.nameValue));
		assertEquals("ann", SettingsManager.getAccountName());
	}

	/** A card whose server cannot be reached offers a retry, which loads it. */
	@Test
	public void cardRetriesAfterConnectionError() throws Exception {
		open(TestSupport.register("ann"), new Intent());
		click(R.id.tab_profile);
		// Points the server_ip preference elsewhere so the card's request cannot connect.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_ip", "127.0.0.2").commit();
		click(R.id.playerCardValue);
		TestSupport.idleUntil(() -> activity.getString(R.string.multi_server_error).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		PlayerCard shown = null;
		// The latest dialog is the error alert, so the card is searched for among all shown
		// dialogs; the last PlayerCard found is kept.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof PlayerCard) shown = (PlayerCard) d;
		final PlayerCard card = shown;
		// The preference is removed before the retry, so the retry pressed by ok reaches the
		// server again.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("server_ip").commit();
		ok();
		TestSupport.idleUntil(() -> shadowOf(card).getMessage().toString().startsWith("ann\nWins: 0"));
		assertTrue(card.isShowing());
	}

	/** Recreated (e.g. turned), the screen comes back on its tab, in the open conversation, with the draft. */
	@Test
	public void recreatedScreenKeepsTabConversationAndDraft() throws Exception {
		Account ann = TestSupport.register("ann"), bob = TestSupport.register("bob");
		TestSupport.message(bob, ann, "hi ann");
		open(ann, new Intent());
		click(R.id.tab_messages);
		click(R.id.reloadButton);
		click((View) await("bob").getParent().getParent());
		((EditText) activity.findViewById(R.id.messageInput)).setText("half writ");

		// recreate() builds a new activity instance, so the field is refetched from the controller
		// before anything else.
		controller.recreate();
		activity = controller.get();
		TestSupport.idle();
		await("bob: hi ann");
		await("[ bob (1) ]");
		assertEquals("half writ", ((EditText) activity.findViewById(R.id.messageInput)).getText().toString());
	}
}
