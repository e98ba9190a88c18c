package com.game.drisk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.maps.Map;
import com.game.drisk.multi.GameState;
import com.game.drisk.replay.Replay;
import com.game.drisk.ui2.GameLayout2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online games on the stand-in server, two or three accounts taking turns on one device. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
	/**
	 * Set by each call to lobby and read by OnlineChatTest, so lobby must run before open or
	 * before any index into accounts.
	 */
	static Account[] accounts;
	/**
	 * The lobby screen whose started intents every later game screen is built from.
	 */
	static LobbyOnlineActivity lobby;

	@Before
	public void setUp() {
		TestSupport.licensed();
		TestSupport.server();
		// Replays run fast forward, so settle does not wait through each replayed move.
		SettingsManager.putFastForwardReplay(true);
	}

	/** Registers the names; the first opens a new lobby on its screen seating them all, other seats closed. */
	static LobbyOnlineActivity lobby(String... names) throws Exception {
		accounts = new Account[names.length];
		for (int i = 0; i < names.length; i++)
			accounts[i] = TestSupport.register(names[i]);
		SettingsManager.putAccount(accounts[0]);
		lobby = Robolectric.buildActivity(LobbyOnlineActivity.class).setup().get();
		GameState seats = lobby.getLobby();
		// Seats 1 to 5 are set: a seat with a name gets that account, and each further seat is set
		// to 2 with no name, which the tests treat as a closed seat.
		for (int i = 1; i < 6; i++) {
			seats.setPlayer(i, i < names.length ? accounts[i].getID() : 2);
			seats.setWorkingName(i, i < names.length ? names[i] : null);
		}
		return lobby;
	}

	/** Deploys the lobby: the game screen it starts posts the new game. */
	static ActivityController<GameActivity> deploy(LobbyOnlineActivity lobby) {
		lobby.launchDeploy(null);
		return started();
	}

	/** The account opens game 1 as its games list does. */
	static ActivityController<GameActivity> open(Account a) {
		SettingsManager.putAccount(a);
		// Starts the game from the stored lobby screen, so the intent shows up as that screen's
		// next started activity.
		MainOnlineActivity.launchMultiplayerGame(lobby, a, 1);
		return started();
	}

	private static ActivityController<GameActivity> started() {
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class, TestSupport.nextStarted(lobby)).setup();
		settle(screen.get());
		return screen;
	}

	/** Waits until the screen has its game, no load or post is under way and no replay plays. */
	static void settle(final GameActivity g) {
		// All four must hold at once: a game exists, the loading view is gone, no progress dialog
		// shows and no replay is active.
		TestSupport.idleUntil(() -> g.getGame() != null
				&& g.findViewById(R.id.gameLoadingContainer).getVisibility() == View.GONE
				&& !busy(g)
				&& !GameActivity.isReplayActive());
	}

	static SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** Whether a progress dialog of this screen shows. */
	static boolean busy(Activity screen) {
		return dialog(screen, true) != null;
	}

	/** The screen's last progress dialog or alert still showing, or null. */
	static Dialog dialog(Activity screen, boolean progress) {
		Dialog last = null;
		// Keeps the last match in shown order, which holds the newest showing dialog of the asked
		// kind whose base context is this screen.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof ProgressDialog == progress
					&& ((ContextWrapper) d.getContext()).getBaseContext() == screen)
				last = d;
		return last;
	}

	static String message(Activity screen) {
		Dialog alert = dialog(screen, false);
		return alert == null ? null : shadowOf((AlertDialog) alert).getMessage().toString();
	}

	static void clickDialog(Activity screen, int button) {
		((AlertDialog) dialog(screen, false)).getButton(button).performClick();
		TestSupport.idle();
	}

	/** Puts every troop on the first own territory (a long press) and ends the turn; returns it. */
	static int playTurn(GameActivity g) {
		GameLayout2 layout = g.getGameLayout();
		Map map = g.getGame().getMap();
		int t = 0;
		// Walks territories from 0 until one belongs to the current player; there is no bound, so
		// a player with no territory would run past the map.
		while (map.getTerritory(t).getOwner(false) != g.getGame().getCurrentPlayer())
			t++;
		// True makes this a long press, which places every troop on that territory.
		layout.clickCenter(layout.getMapDrawable().getCenter(t), true);
		// Three stage steps take the turn through to its end, and settle then waits for the post
		// to finish.
		layout.nextStage();
		layout.nextStage();
		layout.nextStage();
		settle(g);
		return t;
	}

	/** An online game's dice follow its seed alone, so each device rolls the same, whatever this process rolled before. */
	@Test
	public void diceFollowTheSeedAlone() throws Exception {
		deploy(lobby("ann", "bob"));
		GameActivity g = open(accounts[0]).get();
		settings().putString("multi_combat_resolution", "0").commit();
		SettingsManager.putQuickAll(false);
		// This first run only uses up rolls in this process; its result is ignored.
		rolls(g);
		// Two new Game objects are made for the screen; the rolls that follow each must match,
		// whatever was rolled before.
		new Game(null, g, true);
		int[] first = rolls(g);
		new Game(null, g, true);
		assertArrayEquals(first, rolls(g));
	}

	/** The dice of ten rounds of 3 against 2. */
	private static int[] rolls(GameActivity g) {
		Map map = g.getGame().getMap();
		// Ten rounds of five faces, three attack and two defend, fill 50 entries; round 2 uses
		// entries 10 to 14.
		int[] faces = new int[50];
		for (int round = 0; round < 10; round++) {
			// Reset each round to 11 against 10, so every round rolls three attack dice against
			// two.
			map.getTerritory(0).setTroops(11, 0);
			map.getTerritory(1).setTroops(10, 0);
			g.getGame().attackTerritory(map.getTerritory(0), map.getTerritory(1), new int[2]);
			System.arraycopy(g.getGame().getAttackDi(), 0, faces, round * 5, 3);
			System.arraycopy(g.getGame().getDefendDi(), 0, faces, round * 5 + 3, 2);
		}
		return faces;
	}

	@Test
	public void turnIsPostedAndReplayedToTheNextPlayerWhoPlaysAndWithdraws() throws Exception {
		ActivityController<GameActivity> alice = deploy(lobby("alice", "bob"));
		assertTrue(alice.get().getGame().isAccountTurn());
		int t = playTurn(alice.get());
		int troops = alice.get().getGame().getMap().getTerritory(t).getTroops(false);
		// After alice's turn the turn passes to seat 1, bob.
		assertEquals(1, alice.get().getGameState().getTurn());
		// Destroys alice's screen, so only bob's screen is live when the post is replayed.
		alice.pause().stop().destroy();

		GameActivity bob = open(accounts[1]).get();
		Replay replay = GameActivity.getReplayLoaded();
		assertTrue(replay.isReady() && !replay.isActive());
		assertEquals(1, replay.getTurns().size());
		assertEquals(1, replay.getTurns().get(0).turnCount);
		assertEquals(0, replay.getTurns().get(0).playerID);
		// Bob's board must show the troops alice left on her territory.
		assertEquals(troops, bob.getGame().getMap().getTerritory(t).getTroops(true));
		assertTrue(bob.getGame().isAccountTurn());
		playTurn(bob);
		// Bob's turn hands the turn back to seat 0.
		assertEquals(0, bob.getGameState().getTurn());

		withdraw(bob);
		// After the withdrawal the game is no longer cached on the device for game 1.
		assertFalse(DatabaseAdapter.getInstance().isGameCached(1, 1));
	}

	/**
	 * A screen (no live link) left on Alice's turn while she played it on another device: its post
	 * is refused, and OK reloads the game as the server has it.
	 */
	@Test
	public void postWhenNotYourTurnIsRefusedAndTheClientReloads() throws Exception {
		// The live link is turned off before either screen is built, so the stale screen never
		// hears of the turn played elsewhere.
		settings().putBoolean("multi_use_persistent", false).commit();
		ActivityController<GameActivity> stale = deploy(lobby("alice", "bob"));
		ActivityController<GameActivity> other = open(accounts[0]);
		int t = playTurn(other.get());
		int troops = other.get().getGame().getMap().getTerritory(t).getTroops(false);
		other.pause().stop().destroy();

		GameActivity g = stale.get();
		playTurn(g);
		// The stale screen's post is refused with the not-your-turn message.
		assertEquals(g.getString(R.string.multi_not_turn), message(g));
		clickDialog(g, Dialog.BUTTON_POSITIVE);
		settle(g);
		assertEquals(1, g.getGameState().getTurn());
		assertFalse(g.getGame().isAccountTurn());
		assertEquals(troops, g.getGame().getMap().getTerritory(t).getTroops(true));
	}

	/** A device that has not shown the game yet replays every turn, then shows the board as posted. */
	@Test
	public void replayOfSeveralTurnsEndsOnTheCurrentBoard() throws Exception {
		ActivityController<GameActivity> alice = deploy(lobby("alice", "bob"));
		int t = playTurn(alice.get());
		int troops = alice.get().getGame().getMap().getTerritory(t).getTroops(false);
		alice.pause().stop().destroy();
		ActivityController<GameActivity> bob = open(accounts[1]);
		playTurn(bob.get());
		bob.pause().stop().destroy();

		// Deletes the cached game, so opening it must replay every turn from the start.
		DatabaseAdapter.getInstance().deleteGame(1, 1);
		GameActivity g = open(accounts[0]).get();
		Replay replay = GameActivity.getReplayLoaded();
		assertTrue(replay.isReady() && !replay.isActive());
		assertEquals(2, replay.getTurns().size());
		assertEquals(0, replay.getTurns().get(0).playerID);
		assertEquals(1, replay.getTurns().get(1).playerID);
		// The second turn's replayed troops at t are those alice left there.
		assertEquals(troops, replay.getTurns().get(1).troopMap[t]);
		assertEquals(View.VISIBLE, g.getGameLayout().getReplayBar().getVisibility());
		GameState state = g.getGameState();
		// After the replay the board matches the server's owner and troop maps territory by
		// territory.
		for (int i = 0; i < state.getNumTerritories(); i++) {
			assertEquals(state.getOwnerMap()[i], g.getGame().getMap().getTerritory(i).getOwner(true).getId());
			assertEquals(state.getTroopMap()[i], g.getGame().getMap().getTerritory(i).getTroops(true));
		}
		assertTrue(g.getGame().isAccountTurn());
	}

	/**
	 * Bob withdraws from his screen while Alice has hers open: the push reloads Alice's game, and
	 * when her turn ends Bob's is skipped (the lobby's choice) and hers comes back, posted.
	 */
	@Test
	public void withdrawnPlayersTurnIsSkipped() throws Exception {
		// Sets the lobby's drop behaviour to skip a withdrawn player's turn.
		settings().putString("lobby_drop_behavior", Integer.toString(SettingsManager.DROP_SKIP)).commit();
		GameActivity alice = deploy(lobby("alice", "bob")).get();
		GameActivity bob = open(accounts[1]).get();
		withdraw(bob);
		// Waits until alice's screen records status 3 for seat 1, which the tests expect after bob
		// withdraws.
		TestSupport.idleUntil(() -> alice.getPlayerStatus()[1] == 3);
		settle(alice);

		playTurn(alice);
		GameState posted = alice.getGameState();
		assertEquals(0, posted.getTurn());
		// Turn 0 with a count of 3 shows the turn passed over seat 1 and came back to alice.
		assertEquals(3, posted.getTurnCount());
		assertEquals(3, posted.getPlayerStatus()[1]);
		assertTrue(alice.getGame().isAccountTurn());
	}

	/**
	 * With no live link Alice's screen does not learn that Bob withdrew: the server refuses her
	 * post that hands him the turn, and OK skips him to Carol, posted.
	 */
	@Test
	public void postToAWithdrawnNextPlayerIsRefusedAndHisTurnSkipped() throws Exception {
		settings().putString("lobby_drop_behavior", Integer.toString(SettingsManager.DROP_SKIP))
				.putBoolean("multi_use_persistent", false).commit();
		GameActivity alice = deploy(lobby("alice", "bob", "carol")).get();
		withdraw(open(accounts[1]).get());

		playTurn(alice);
		// The refusal names the withdrawn player.
		assertEquals(alice.getString(R.string.multi_player_withdrawn, "bob"), message(alice));
		clickDialog(alice, Dialog.BUTTON_POSITIVE);
		settle(alice);
		GameState posted = alice.getGameState();
		// After OK the turn goes past bob in seat 1 to carol in seat 2.
		assertEquals(2, posted.getTurn());
		assertEquals(3, posted.getTurnCount());
		assertEquals(3, posted.getPlayerStatus()[1]);
	}

	/** Withdraws from the screen's menu while it is not the account's turn. */
	static void withdraw(final GameActivity g) {
		g.toggleMenu();
		TestSupport.idle();
		View item = g.findViewById(R.id.withdraw);
		// The menu item is pressed with a raw down and up touch at (1, 1), not with performClick.
		item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		clickDialog(g, Dialog.BUTTON_POSITIVE);
		// Returns once the screen shows its withdrawn message.
		TestSupport.idleUntil(() -> g.getString(R.string.multi_withdrawn).equals(message(g)));
	}
}
