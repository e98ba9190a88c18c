/*
 * Collects the helpers the Robolectric tests call. freshApp and licensed point SettingsManager and
 * the database at the test application. idle and idleUntil run the main looper while background
 * connections work, and the view helpers find, tap and lay out widgets. register, lobby,
 * startGame, profile and message put state on GameServer through the client's own connection
 * classes or a raw socket. Most of these run the request on the calling thread and turn a failure
 * callback into an AssertionError, so a test fails at the step that went wrong.
 */
package com.game.drisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.account.Account;
import com.game.drisk.account.Encrypt;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.ConnectionAccount;
import com.game.drisk.multi.ConnectionBase;
import com.game.drisk.multi.ConnectionChat;
import com.game.drisk.multi.ConnectionPostLobby;
import com.game.drisk.multi.ConnectionProfile;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderAccount;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.PosterChat;
import com.game.drisk.multi.PosterLobby;
import com.game.drisk.multi.ProfileRequest;
import com.game.drisk.multi.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import standin.AnnouncementServer;
import standin.GameServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh app, the looper, the views on screen and the stand-in server. */
public class TestSupport {
	/** The settings and the database of this test's application, as DipActivity makes them. */
	public static void freshApp() {
		// This runs first because every later SettingsManager call in the test reads these
		// preferences.
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		DatabaseAdapter.create(RuntimeEnvironment.getApplication());
	}

	/** Records the licence as after an allowed check: the jobs behind it begin here. */
	public static void licensed() {
		freshApp();
		// freshApp runs first so the flag lands in this test's preferences.
		SettingsManager.putLicensed(true);
	}

	/**
	 * Starts both stand-in servers at once, before a test connects to either: a client's port, held in
	 * TIME_WAIT, could otherwise take the fixed port of the one started later.
	 */
	public static void servers() {
		GameServer.start();
		AnnouncementServer.start();
	}

	/** A fresh world on the stand-in game server. */
	public static void server() {
		servers();
		GameServer.reset();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the window once, as a device does after an invalidate, then idles. The canvas has the
	 * screen's size but no pixels: Robolectric's legacy bitmaps can't take a bitmap at a negative offset.
	 */
	public static void frame(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas();
		// The shadow gives the pixel-less canvas the window's width and height, which view drawing
		// reads.
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		shadow.setWidth(screen.getWidth());
		shadow.setHeight(screen.getHeight());
		screen.draw(canvas);
		idle();
	}

	/**
	 * Runs the main looper until the condition holds, while other threads work; fails after 10 s.
	 * A condition that meets a part still being built (NullPointerException) doesn't hold yet.
	 */
	public static void idleUntil(Callable<Boolean> condition) {
		// The 10 s deadline counts from the first call.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// Idling before each check runs whatever other threads have posted to the main
				// looper.
				idle();
				try {
					if (condition.call()) return;
				} catch (NullPointerException notYet) {
					// A NullPointerException counts as not yet until the deadline; rethrown after
					// it, it is wrapped in the RuntimeException below like any other exception.
					if (System.currentTimeMillis() > end) throw notYet;
				}
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
				// The 20 ms sleep lets background threads move on between passes.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Assertion failures, the time-out included, pass through unchanged; other exceptions,
			// such as an InterruptedException from the sleep, become RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first TextView (or Button) under root whose text is text, or null. */
	public static View findText(View root, String text) {
		// contentEquals compares characters, so styled text still matches; the search is depth
		// first, so the first match in child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text of the TextView id under root. */
	public static String text(View root, int id) {
		// A view that isn't a TextView throws ClassCastException, and an id not found under root
		// throws NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A touch pressed and released inside the view. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events sit at (1, 1) in the view's own coordinates with the same time, a tap with
		// no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Waits for the activity to start another; returns the intent it started. */
	public static Intent nextStarted(Activity activity) {
		final Intent[] intent = new Intent[1];
		// The one-element array lets the lambda hand back the intent; getNextStartedActivity
		// removes the intent from the shadow's queue, so each one is returned once.
		idleUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Whether the latest dialog is a progress dialog still showing: a request to the server under way. */
	public static boolean progressShowing() {
		Dialog latest = ShadowAlertDialog.getLatestDialog();
		// False when the latest dialog is an alert or when no dialog was shown.
		return latest instanceof ProgressDialog && latest.isShowing();
	}

	/** The message of the latest alert. */
	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the preference in the screen's list, then the entry in its choice dialog. */
	public static void choose(PreferenceActivity settings, String key, String entry) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Rows are matched to the preference by identity, and the click opens the preference's
		// choice dialog, which is read as the latest dialog after idling.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == preference)
				list.performItemClick(rows.getView(i, null, list), i, i);
		idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// If no entry text matches, nothing is clicked.
		for (int i = 0; i < choices.getCount(); i++)
			if (entry.contentEquals((CharSequence) choices.getItemAtPosition(i)))
				choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		idle();
	}

	/** Until the online list's server answer is in and the list has read it from the cache. */
	public static void settle(OnlineListActivity screen) {
		idleUntil(() -> screen.findViewById(R.id.reloadButton).isEnabled() && !screen.getSupportLoaderManager().hasRunningLoaders()
				&& !progressShowing());
	}

	/** Presses the online list's reload and settles. */
	public static void refresh(OnlineListActivity screen) {
		screen.findViewById(R.id.reloadButton).performClick();
		settle(screen);
	}

	/** Lays the list out tall enough that each of its rows is a child view. */
	public static void layout(ListView list) {
		// The EXACTLY specs force 480 by 4000 px whatever the list asks for, and layout places the
		// list there.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	/** An account registered on the stand-in by the client's own request (password: the name), as after its login. */
	public static Account register(String name) throws Exception {
		// The stored password is the encrypted name, so a login uses the name as the password.
		final Account a = new Account(1, name + "@mail.test", Encrypt.encrypt(name), name, -1, "");
		// run is called directly rather than on a new thread; onFail throws, so a refused
		// registration fails the test.
		new ConnectionAccount(Protocol.getServerIP(), Protocol.getUIDPort(), a, new LoaderAccount(null, a) {
			@Override public String getPackageName() { return "com.game.drisk"; }
			@Override public void onSuccess() { }
			@Override public void onFail(int status) { throw new AssertionError("register " + status); }
		}).run();
		// The returned account carries the id that a holds after the request.
		return new Account(a.getID(), 1, name, a.getEmail());
	}

	/** creator's lobby holding players (the other slots closed), posted as the lobby screen's create posts it. */
	public static GameState lobby(Account creator, String map, String password, int... players) {
		final GameState lobby = new GameState(creator.getID());
		lobby.newLobby(creator, map);
		lobby.setPassword(password);
		for (int i = 0; i < 6; i++)
			lobby.setPlayer(i, i < players.length ? players[i] : 2);
		new ConnectionPostLobby(Protocol.getServerIP(), Protocol.getStatePort(), new PosterLobby(null) {
			@Override public GameState getLobby() { return lobby; }
			// updateSuccess stores the server's id in the lobby, which the returned GameState then
			// carries.
			@Override public void updateSuccess(int id, int updated) { lobby.lobbyCreated(id, updated); }
			@Override public void updateError(int code) { throw new AssertionError("lobby " + code); }
		}).run();
		return lobby;
	}

	/** poster's first post of a game, as GameActivity's, with these slots (negative: lost) and no territories. */
	public static void startGame(int game, int poster, int... players) throws Exception {
		try (Socket s = new Socket(Protocol.getServerIP(), Protocol.getStatePort())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// 0x10004 opens the post and must come back as the reply.
			out.writeInt(0x10004);
			ConnectionBase.sendVersion(out);
			out.writeInt(game);
			out.writeInt(poster);
			out.write(new byte[] {0, 0, 1, 0, 0, 0, 0});
			for (int p : players)
				out.writeInt(p);
			// One byte is written per slot of magnitude 100 or more, 0 when positive and 2 when
			// negative; smaller slot values get none.
			for (int p : players)
				if (Math.abs(p) >= 100)
					out.writeByte(p > 0 ? 0 : 2);
			out.write(new byte[18 + 8]);
			// Any other reply fails the test; the socket closes with the try block.
			if (new DataInputStream(s.getInputStream()).readInt() != 0x10004)
				throw new AssertionError("post refused");
		}
	}

	/** account's profile request (mode 4: friendship asked by name; 3: accepted by id) from that player's device. */
	public static void profile(Account account, int mode, String data) {
		// As in register, the request runs on this thread and a failure throws AssertionError.
		new ConnectionProfile(Protocol.getServerIP(), Protocol.getUIDPort(), new LoaderProfile(null) {
			@Override public void onSuccess(ProfileRequest response) { }
			@Override public void onFail(int code) { throw new AssertionError("profile " + code); }
		}, new ProfileRequest(account.getID(), mode, data)).run();
	}

	/** from's private message to to, sent through the client's chat post; the sender's copy (this database stands for the receiver's) is dropped. */
	public static void message(final Account from, Account to, String text) {
		ChatMessage m = new ChatMessage();
		m.setGameID(-1);
		m.setSourceID(from.getID());
		m.setSourceName(to.getUsername());
		m.setTargetID(to.getID());
		m.setMessage(text);
		ConnectionChat chat = new ConnectionChat(Protocol.getServerIP(), Protocol.getChatPort(), new PosterChat(null, -1) {
			@Override public int getDriskID() { return from.getID(); }
			@Override public void chatPosted(int target) { }
		});
		// The mode and the message must be set before run sends the post.
		chat.setMode(ConnectionChat.MODE_POST);
		chat.setMessage(m);
		chat.run();
		DatabaseAdapter.getInstance().clearChat(-2);
	}
}
