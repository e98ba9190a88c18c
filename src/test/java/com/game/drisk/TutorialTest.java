/*
 * Drives the tutorial from the main menu under Robolectric. The Tutorial button's intent starts
 * GameActivity, and until draws a frame on every looper pass and interrupts the Tutorial threads
 * once the board is attached. After a Restart the toasts shown are checked against STEPS, every
 * message the tutorial shows. Once the tutorial ends, the test checks the game's state and the
 * local game's menu.
 */
package com.game.drisk;

import android.content.Intent;
import android.view.KeyEvent;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LocalSaveActivity;
import com.game.drisk.app.MainActivity;
import com.game.drisk.ui2.GameLayout2;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/**
	 * The test checks that each of these was shown, not the order in which they came.
	 */
	private static final int[] STEPS = {R.string.tutorial_welcome, R.string.tutorial_zoompan_1, R.string.tutorial_zoompan_pan,
			R.string.tutorial_zoompan_pinch, R.string.tutorial_zoompan_reset, R.string.tutorial_cards_1, R.string.tutorial_cards_2,
			R.string.tutorial_reinforce_1, R.string.tutorial_reinforce_cycle, R.string.tutorial_reinforce_view,
			R.string.tutorial_reinforce_2, R.string.tutorial_reinforce_3, R.string.tutorial_reinforce_4, R.string.tutorial_reinforce_5,
			R.string.tutorial_reinforce_done, R.string.tutorial_attack_1, R.string.tutorial_attack_2, R.string.tutorial_attack_3,
			R.string.tutorial_attack_4, R.string.tutorial_attack_done, R.string.tutorial_fortify_1, R.string.tutorial_fortify_2,
			R.string.tutorial_fortify_3, R.string.tutorial_fortify_4, R.string.tutorial_fortify_5, R.string.tutorial_fortify_done,
			R.string.tutorial_complete};

	private GameActivity activity;

	/** Runs the screen until the condition holds, cutting the tutorial's waits short once its board shows. */
	private void until(final Callable<Boolean> condition) {
		TestSupport.idleUntil(() -> {
			// Drawing on every pass stands in for the redraws a device makes.
			TestSupport.frame(activity);
			if (activity.getGameLayout() != null && activity.getGameLayout().getParent() != null)
				for (Thread thread : Thread.getAllStackTraces().keySet())
					if (thread instanceof Tutorial) thread.interrupt();
			return condition.call();
		});
	}

	private void menu() {
		// Only the key down is sent, then a frame draws the result.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestSupport.frame(activity);
	}

	private boolean shown() {
		return activity.getGameLayout() != null && activity.getGameLayout().getParent() != null;
	}

	/**
	 * The main menu's Tutorial button starts the tutorial on earth; its menu's Restart shows a new
	 * board, on which the scripted steps run to tutorial_complete: the ghost player trades its three
	 * cards, conquers (earning one), and the turn passes on.
	 */
	@Test
	public void tutorialRestartsAndRunsToTheEnd() {
		RuntimeEnvironment.setQualifiers("w640dp-h400dp-land-mdpi");
		TestSupport.licensed();
		SettingsManager.putAnnouncementChecked(System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		// The button is found by its tag, the ui_tutorial string.
		main.getWindow().getDecorView().findViewWithTag(main.getString(R.string.ui_tutorial)).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric doesn't start the activity the intent names, so the test builds GameActivity
		// from that intent itself.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		until(() -> shown() && ShadowToast.showedToast(activity.getString(R.string.tutorial_zoompan_1)));

		GameLayout2 first = activity.getGameLayout();
		menu();
		TestSupport.tap(activity.findViewById(R.id.refresh));
		// Clearing the toast history here means the STEPS checks count only toasts from the
		// restarted board.
		ShadowToast.reset();
		until(() -> shown() && activity.getGameLayout() != first);
		// Restart replaced the layout: the old one is detached and the new one attached.
		assertFalse(first.isAttachedToWindow());
		assertTrue(activity.getGameLayout().isAttachedToWindow());

		Game game = activity.getGame();
		menu();
		menu();
		until(() -> !activity.isTutorial());
		for (int step : STEPS)
			assertTrue(activity.getString(step), ShadowToast.showedToast(activity.getString(step)));
		assertEquals(activity.getString(R.string.tutorial_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(16, game.getMap().getTerritories().length);
		// One card set traded, one card earned by conquering, and turn 1 in its reinforce stage.
		assertEquals(1, game.getCardSet());
		assertEquals(1, game.getMap().getPlayerAt(0).numCards());
		assertEquals(1, game.getTurn());
		assertEquals(Game.STAGE_REINFORCE, game.getStage());
		assertEquals(1f, activity.getGameLayout().getScale(), 0f);

		// Once the tutorial is complete, the menu is the local game's, and Save opens the save screen.
		menu();
		// The tutorial's Restart item is gone from the menu.
		assertNull(activity.findViewById(R.id.refresh));
		assertTrue(activity.findViewById(R.id.settings).isShown());
		assertTrue(activity.findViewById(R.id.save_game).isEnabled());
		TestSupport.tap(activity.findViewById(R.id.save_game));
		assertEquals(LocalSaveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
