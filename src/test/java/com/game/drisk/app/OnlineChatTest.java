package com.game.drisk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.account.Account;
import com.game.drisk.db.DatabaseContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.game.drisk.app.OnlineGameTest.accounts;
import static org.junit.Assert.assertFalse;

/** Lobby and game chat (the overlay) on the stand-in server, several accounts on one device. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChatTest {
	@Before
	public void setUp() {
		TestSupport.licensed();
		TestSupport.server();
	}

	/** Types the text in the screen's chat box and sends it with the chat button. */
	static void say(Activity screen, String text) {
		final EditText input = (EditText) screen.findViewById(R.id.chatInput);
		input.setText(text);
		screen.findViewById(R.id.chatButton).performClick();
		// The send has finished when the box is enabled again and has been emptied.
		TestSupport.idleUntil(() -> input.isEnabled() && input.length() == 0);
	}

	/** The chat lines the screen lists, as "source: message". */
	static List<String> chat(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.chatMessages);
		ListAdapter adapter = list.getAdapter();
		// Unwraps a header adapter, so only chat rows are counted and header views are not.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built afresh with no view to reuse, so the texts are those the adapter
			// sets for that position.
			View row = adapter.getView(i, null, list);
			// The two texts are joined with nothing between them, so the separator must come from
			// the source text: "bob" and "hello" show as "bob: hello".
			lines.add(((TextView) row.findViewById(R.id.chat_source)).getText() + ""
					+ ((TextView) row.findViewById(R.id.chat_message)).getText());
		}
		return lines;
	}

	static void waitForChat(final Activity screen, final String... lines) {
		TestSupport.idleUntil(() -> chat(screen).equals(Arrays.asList(lines)));
	}

	/**
	 * Bob, in Alice's lobby, says hello: Alice's lobby shows it at once. Alice starts the game, Bob's
	 * lobby follows into it, and his whisper to seat 1 shows on Alice's game screen at once.
	 */
	@Test
	public void chatReachesTheOtherScreenLiveInLobbyAndGameWithWhispers() throws Exception {
		final LobbyOnlineActivity alice = OnlineGameTest.lobby("alice", "bob");
		// Creating the lobby on the server is what gives it game id 1, which bob's screen is then
		// opened with.
		alice.launchApply(null);
		TestSupport.idleUntil(() -> alice.getLobby().getGameID() == 1 && !alice.isLoading());
		// The account is switched before bob's screen is built, because the screen takes the
		// account from the settings store at setup.
		SettingsManager.putAccount(accounts[1]);
		final LobbyOnlineActivity bob = Robolectric.buildActivity(LobbyOnlineActivity.class,
				new Intent().putExtra(LobbyOnlineActivity.LOBBY_GAME_ID, 1)).setup().get();
		TestSupport.idleUntil(() -> bob.getLobby() != null && !bob.isLoading());

		say(bob, "hello");
		waitForChat(bob, "bob: hello");
		waitForChat(alice, "bob: hello");

		SettingsManager.putAccount(accounts[0]);
		GameActivity aliceGame = OnlineGameTest.deploy(alice).get();
		// The game screen must carry over the lobby's chat.
		waitForChat(aliceGame, "bob: hello");
		// Bob's lobby follows the game by starting the game screen; that intent is built into
		// bob's game screen.
		Intent forwarded = TestSupport.nextStarted(bob);
		SettingsManager.putAccount(accounts[1]);
		GameActivity bobGame = Robolectric.buildActivity(GameActivity.class, forwarded).setup().get();
		OnlineGameTest.settle(bobGame);

		// Seats are counted from 1: "/1" whispers to alice, the first seat, and "/2" in the next
		// test to bob.
		say(bobGame, "/1 psst");
		waitForChat(aliceGame, "bob: hello", "bob whispers to alice: psst");
	}

	/** Alice whispers to seat 2 and says hi: Carol's device lists only the hi, Bob's both. */
	@Test
	public void whisperReachesOnlyItsTarget() throws Exception {
		GameActivity alice = OnlineGameTest.deploy(OnlineGameTest.lobby("alice", "bob", "carol")).get();
		EditText input = (EditText) alice.findViewById(R.id.chatInput);
		input.setText("/4 closed seat");
		// Seat 4 was closed by lobby, so a whisper to it cannot be sent and the chat button is
		// disabled.
		assertFalse(alice.findViewById(R.id.chatButton).isEnabled());
		say(alice, "/2 psst");
		say(alice, "hi all");
		waitForChat(alice, "alice whispers to bob: psst", "alice: hi all");

		// Carol is not the whisper's target, so her device lists only the public line.
		waitForChat(onNewDevice(accounts[2]), "alice: hi all");
		waitForChat(onNewDevice(accounts[1]), "alice whispers to bob: psst", "alice: hi all");
	}

	/**
	 * Opens the game on a device that has not loaded its chat (an empty chat store), then taps the
	 * chat reload: a chat load that ends before the screen is first laid out is dropped, which
	 * only the instant stand-in makes happen here.
	 */
	private static GameActivity onNewDevice(Account a) throws Exception {
		// Deletes every stored chat row, so the device has no chat loaded for the game.
		RuntimeEnvironment.getApplication().getContentResolver()
				.delete(Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"), null, null);
		final GameActivity g = OnlineGameTest.open(a).get();
		// The button becomes enabled once the screen is ready; the click then loads the chat
		// again.
		TestSupport.idleUntil(() -> g.findViewById(R.id.chatButton).isEnabled());
		g.findViewById(R.id.chatButton).performClick();
		return g;
	}
}
