package com.game.drisk;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.drisk.db.DatabaseAdapter;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh app, the looper, the views on screen and the stand-in server. */
public class TestSupport {
	/** The settings and the database of this test's application, as DipActivity makes them. */
	public static void freshApp() {
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		DatabaseAdapter.create(RuntimeEnvironment.getApplication());
	}

	/** Records the licence as after an allowed check: the jobs behind it begin here. */
	public static void licensed() {
		freshApp();
		SettingsManager.putLicensed(true);
	}

	/** A fresh world on the stand-in game server. */
	public static void server() {
		GameServer.start();
		GameServer.reset();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while other threads work; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first TextView (or Button) under root whose text is text, or null. */
	public static View findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
