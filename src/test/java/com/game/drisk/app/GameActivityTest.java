/*
 * Plays GameActivity on the earth map under Robolectric, in a landscape screen qualifier with
 * multiplayer turned off. start replaces any running activity and waits until the board layout
 * exists and is attached, so every gesture helper reads live geometry from board. Input is
 * synthetic MotionEvents and accelerometer events dispatched to the activity, with the main looper
 * advanced by hand so that tap, double-tap and long-press timeouts expire as they would on a
 * device. until draws a frame before each check, so territory centers, bar positions and game
 * state are current whenever the game is read back through getGame, its map and the stats tracker.
 */
package com.game.drisk.app;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SaveGame;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui.Center;
import com.game.drisk.ui2.GameLayout2;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameLayout2 board;

	@Before
	public void setUp() {
		// At mdpi one dp is one pixel, so the board is 640 by 400 and coordinates such as (320,
		// 200) are its center.
		RuntimeEnvironment.setQualifiers("w640dp-h400dp-land-mdpi");
		TestSupport.licensed();
		SettingsManager.setUseMultiplayer(false);
		SettingsManager.getPreferences().edit().putString("ai_speed", "4").putBoolean("random_start", false).commit();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Starts a game with the extras LocalActivity gives and waits for the board. */
	private void start(Intent intent) {
		// Destroys the running game first, so loading the saved game in the first test never
		// leaves two activities alive.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		// The layout must be both created and attached before touches can reach it; board is
		// cached once it is.
		until(() -> activity.getGameLayout() != null && activity.getGameLayout().getParent() != null);
		board = activity.getGameLayout();
		frame();
	}

	private static Intent newGame(int... seats) {
		return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.MAP_FILE, "earth").putExtra(GameActivity.PLAYER_MAP, seats);
	}

	private void frame() {
		TestSupport.frame(activity);
	}

	private void until(final Callable<Boolean> condition) {
		// Draws a frame before every check so that positions and stage changes are up to date when
		// the condition reads them.
		TestSupport.idleUntil(() -> {
			frame();
			return condition.call();
		});
	}

	private void touch(int action, float x, float y, long down) {
		// The event carries the gesture's own down time and the current time, and is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Lets time pass on the main looper (gesture timeouts). */
	private static void later(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private void press(float x, float y, long hold) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		later(hold);
		touch(MotionEvent.ACTION_UP, x, y, down);
		// 400 ms is longer than the double-tap timeout, so a single tap is confirmed before the
		// next gesture starts.
		later(400);
		frame();
	}

	private void tap(float x, float y) {
		press(x, y, 0);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		// Four moves, 20 ms apart, each a quarter of the way; a drag from x 10 to 630 steps by 155
		// each time.
		for (int i = 1; i <= 4; i++) {
			later(20);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, down);
		}
		touch(MotionEvent.ACTION_UP, x2, y2, down);
		later(400);
		frame();
	}

	private void tap(Territory t) {
		// Taps the territory's drawn center, which already includes the current pan and zoom.
		Center c = board.getMapDrawable().getCenter(t.index);
		tap(c.getDrawCenterX(), c.getDrawCenterY());
	}

	private void longPress(Territory t) {
		Center c = board.getMapDrawable().getCenter(t.index);
		// Holding 100 ms past the long-press timeout makes sure the long press fires.
		press(c.getDrawCenterX(), c.getDrawCenterY(), ViewConfiguration.getLongPressTimeout() + 100);
	}

	/** Slides the stage bar from its left end past the next stage. */
	private void slideBar() {
		int y = board.getGameBar().getSlideY();
		// Drags along the bar's slide row from x 10 to just short of the right edge.
		drag(10, y, board.getWidth() - 5, y);
	}

	private void tapBarButton() {
		tap(board.getGameBar().getButtonCenter().x, board.getGameBar().getButtonCenter().y);
	}

	private Game game() {
		return activity.getGame();
	}

	/** Waits for the human's turn in the stage; false once the game has left a setup stage. */
	private boolean humanTurn(int stage) {
		// In a setup stage the wait also ends when the stage moves on; otherwise it needs no AI
		// running and a human current player. Ownership claiming, for example, loops until the
		// stage changes and this returns false.
		until(() -> stage < Game.STAGE_REINFORCE && game().getStage() != stage
				|| activity.numAI() == 0 && !game().getCurrentPlayer().isAI());
		return game().getStage() == stage;
	}

	/** The weakest enemy next to t. */
	private Territory enemyNeighbour(Territory t) {
		Territory found = null;
		for (Link link : game().getMap().getLinksFrom(t)) {
			Territory other = link.getOther(t);
			// A neighbour counts as an enemy when its owner differs from t's; among those, the
			// fewest troops wins and ties keep the first found; null when none.
			if (other.getOwner(false) != t.getOwner(false) && (found == null || other.getTroops(false) < found.getTroops(false)))
				found = other;
		}
		return found;
	}

	/**
	 * A human (seat 0) and an AI set up earth by hand and play a turn each, the human by touch: claim,
	 * place, reinforce, attack one dice round a tap, move a troop back after the conquest, fortify and
	 * end the turn (earning a card). Then a saved game with the AI down to one territory is loaded:
	 * the human trades its cards, takes the last territory and wins, and the local stats count it.
	 */
	@Test
	public void aGameIsPlayedToAWinner() throws Exception {
		SettingsManager.getPreferences().edit().putString("deployment_own", "1").putString("deployment_place", "8")
				.putString("card_style", "5").putString("ai_style", "0").commit();
		start(newGame(0, 2, 1, 1, 1, 1));
		Map map = game().getMap();
		Player human = map.getPlayerAt(0), ai = map.getPlayerAt(1);

		while (humanTurn(Game.STAGE_OWNERSHIP))
			tap(map.getTerritories(6)[0]);
		assertEquals(8, map.getTerritoryCount(human));
		// every troop goes to the territory with the most enemy neighbours
		Territory stack = null;
		for (Territory t : map.getTerritories(human))
			if (stack == null || enemies(t) > enemies(stack))
				stack = t;
		while (humanTurn(Game.STAGE_PLACING))
			tap(stack);
		// The other seven territories keep one troop each, so the stack holds the rest: 24 - 7 =
		// 17.
		assertEquals(24 - 7, stack.getTroops(false));

		assertTrue(humanTurn(Game.STAGE_REINFORCE));
		int reinforcements = game().getAvailableTroops();
		// Two taps leave one troop queued on the stack; the long press then queues every available
		// troop.
		tap(stack);
		tap(stack);
		assertEquals(1, stack.getTroopsIn());
		longPress(stack);
		assertEquals(reinforcements, stack.getTroopsIn());
		assertEquals(0, game().getAvailableTroops());
		slideBar();
		assertEquals(Game.STAGE_ATTACK, game().getStage());
		// Sliding the bar commits the queued troops: 17 plus the turn's reinforcements.
		assertEquals(17 + reinforcements, stack.getTroops(false));

		// The bar button toggles quickAll, which starts off here; it is pressed again after the
		// conquest and then reads on.
		tapBarButton();
		assertFalse(SettingsManager.quickAll());
		Territory target = enemyNeighbour(stack);
		// one defender, as the saved game below sets its board, so the dice can't wear the attack down
		target.setTroops(1, 0);
		tap(stack);
		tap(target);
		while (target.getOwner(false) != human) {
			// Example: with s = 17 and d = 1 the attacker rolls 3 dice and the defender 1, so
			// pairs is 1; if the attacker's highest die beats the defender's, won is 1 and the
			// target falls with 0 left.
			int s = stack.getTroops(false), d = target.getTroops(false);
			tap(target);
			int[] att = game().getAttackDi(), def = game().getDefendDi();
			assertTrue(board.drawDice());
			assertEquals(Math.min(3, s - 1), att.length);
			assertEquals(Math.min(2, d), def.length);
			// highest against highest, ties to the defender
			int pairs = Math.min(att.length, def.length), won = 0;
			for (int k = 1; k <= pairs; k++)
				if (att[att.length - k] > def[def.length - k]) won++;
			boolean taken = target.getOwner(false) == human;
			assertEquals(d - won, taken ? 0 : target.getTroops(false));
			// The attacker loses one troop per pair it did not win; after a conquest the troops
			// moved into the target still count on the attacker's side.
			assertEquals(s - pairs + won, stack.getTroops(false) + (taken ? target.getTroops(false) : 0));
		}
		// After the conquest a single troop remains on the stack.
		assertEquals(1, stack.getTroops(false));
		// Tapping the stack queues one troop back from the target: +1 on the stack, -1 on the
		// target.
		tap(stack);
		assertEquals(1, stack.getTroopsIn());
		assertEquals(-1, target.getTroopsIn());
		tapBarButton();
		assertTrue(SettingsManager.quickAll());

		slideBar();
		assertEquals(Game.STAGE_FORTIFY, game().getStage());
		// The fortify stage starts with the conquered territory as the current one.
		assertEquals(target, board.getCurrentTerritory());
		tap(stack);
		tap(stack);
		assertEquals(2, stack.getTroops(false));
		assertEquals(1, stack.getTroopsIn());
		// The AI's stat 2 and the turn count are taken before the turn ends; both must grow over
		// the AI's turn.
		int recruited = activity.getStatsTracker().getStat(ai, 2), turns = game().getTurnCount();
		slideBar();
		// The troop queued in fortify lands only when the turn ends: 2 before the slide, 3 after.
		assertEquals(3, stack.getTroops(false));
		assertEquals(1, human.numCards());
		assertTrue(game().getCurrentPlayer().isAI());
		assertTrue(humanTurn(Game.STAGE_REINFORCE));
		// Two turns pass: the human's, which the slide ended, and the AI's.
		assertEquals(turns + 2, game().getTurnCount());
		assertTrue(activity.getStatsTracker().getStat(ai, 2) > recruited);

		// External storage must read as mounted for the save file to be written and loaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sixteen territories at two troops each, all the human's except the last, which the AI
		// holds with one troop.
		int[] owners = new int[16], troops = new int[16];
		Arrays.fill(troops, 2);
		owners[15] = 1;
		troops[15] = 1;
		Bundle saved = new Bundle();
		saved.putString("map_name", "earth");
		saved.putIntArray("map_players", new int[] {0, 2, 1, 1, 1, 1});
		saved.putIntArray("map_ownership", owners);
		saved.putIntArray("map_troops", troops);
		saved.putStringArray("map_cards", new String[] {"1:1:1:", ""});
		saved.putInt("stage", Game.STAGE_REINFORCE);
		saved.putInt("available_troops", 5);
		File file = new File(Environment.getExternalStorageDirectory(), "end" + GameActivity.SAVE_FILE_EXT);
		SaveGame.toFile(file.getPath(), saved);
		start(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(GameActivity.SAVE_FILE, file.getPath()));
		map = game().getMap();
		human = map.getPlayerAt(0);
		Territory from = map.getTerritory(14), last = map.getTerritory(15);

		tap(board.getAboveBoard().getCardsIcon().getCenter().x, board.getAboveBoard().getCardsIcon().getCenter().y);
		tap(board.getCardsOverlay().getCardCenter().x, board.getCardsOverlay().getCardCenter().y);
		assertEquals(0, human.numCards());
		// Trading the cards adds 10 troops to the 5 the save left available.
		assertEquals(5 + 10, game().getAvailableTroops());
		// All troops go to the territory next to the last one, the bar moves on to attack, and the
		// long press on the last territory carries the attack through.
		longPress(from);
		slideBar();
		tap(from);
		longPress(last);
		// The game ends only once no AI is running, so the check waits for that before reading the
		// result.
		until(() -> activity.numAI() == 0);
		assertTrue(game().isGameOver());
		assertTrue(map.hasTotalControl(human));
		assertEquals(1, SettingsManager.getLocalStat("games_started"));
		assertEquals(1, SettingsManager.getLocalStat("games_finished"));
		assertEquals(1, SettingsManager.getLocalStat("player_wins"));
		assertEquals(1, SettingsManager.getLocalStat("ai_losses"));
		assertEquals(0, SettingsManager.getLocalStat("ai_wins"));
	}

	private void pinch(float cx, float cy, float fromSpan, float toSpan) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// DOWN for the first finger, POINTER_DOWN for pointer index 1, four moves, then POINTER_UP
		// for index 1 and the final UP.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
		for (int step = 0; step < actions.length; step++) {
			// Steps 0–1 use fromSpan, steps 2–5 move a quarter each, and steps 6–7 hold toSpan;
			// 200 to 400 gives 200, 200, 250, 300, 350, 400, 400, 400.
			float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(4, step - 1)) / 4;
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				at[i] = new MotionEvent.PointerCoords();
				// The two fingers sit at cx minus and plus half the span, on one horizontal line.
				at[i].x = cx + (i == 0 ? -span : span) / 2;
				at[i].y = cy;
			}
			// The first and last events carry only one pointer; every other event carries both.
			int count = step == 0 || step == actions.length - 1 ? 1 : 2;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[step], count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
			later(20);
		}
		frame();
	}

	private void turnDevice(float x, float y) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// x and y are the gravity components the accelerometer reports, sent to every registered
		// listener with the current time.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		frame();
	}

	/**
	 * The map view: the view cycle button turns normal, continent and node view; a drag pans the
	 * markers with it, a pinch zooms, a double tap on the sea resets both; the bar follows the
	 * orientation setting (portrait: along the right edge) and, on "device", the turned device.
	 */
	@Test
	public void mapViewCyclesPansZoomsAndTurns() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer must exist before start, so the activity finds a sensor when it
		// registers its listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start(newGame(0, 2, 1, 1, 1, 1));
		assertTrue(humanTurn(Game.STAGE_REINFORCE));

		float cycleX = board.getAboveBoard().getViewCycle().getBounds().centerX(), cycleY = board.getAboveBoard().getViewCycle().getBounds().centerY();
		// Each tap on the cycle button moves one mode along: continent, node, then back to normal.
		for (int mode : new int[] {GameActivity.VIEW_MODE_CONTINENT, GameActivity.VIEW_MODE_NODE, GameActivity.VIEW_MODE_NORMAL}) {
			tap(cycleX, cycleY);
			assertEquals(mode, activity.getViewMode().getMode());
		}

		Center marker = board.getMapDrawable().getCenter(0);
		int x = marker.getDrawCenterX(), y = marker.getDrawCenterY();
		drag(300, 150, 380, 190);
		assertTrue(board.getTransform().getPanX() > 0);
		// A drag of 80 by 40 pans the board, and the marker moves by exactly the pan.
		assertEquals(x + board.getTransform().getPanX(), marker.getDrawCenterX());
		assertEquals(y + board.getTransform().getPanY(), marker.getDrawCenterY());
		// Spreading the fingers from 200 to 400 zooms in, but the scale stays capped at 2.
		pinch(320, 200, 200, 400);
		assertTrue(board.getScale() > 1.2f);
		assertTrue(board.getScale() <= 2f);
		long down = SystemClock.uptimeMillis();
		// Two taps 100 ms apart fall within the double-tap timeout; the double tap resets the
		// scale to 1 and the pan to 0.
		touch(MotionEvent.ACTION_DOWN, 320, 75, down);
		touch(MotionEvent.ACTION_UP, 320, 75, down);
		later(100);
		touch(MotionEvent.ACTION_DOWN, 320, 75, SystemClock.uptimeMillis());
		touch(MotionEvent.ACTION_UP, 320, 75, SystemClock.uptimeMillis());
		later(400);
		assertEquals(1f, board.getScale(), 0f);
		assertEquals(0, board.getTransform().getPanX());
		assertEquals(x, marker.getDrawCenterX());

		SettingsManager.getPreferences().edit().putString("map_orientation", "3").commit();
		// Pausing and resuming makes the activity apply the new orientation setting.
		controller.pause().resume();
		frame();
		assertFalse(activity.isLandscapeMode());
		longPress(game().getMap().getTerritories(0)[0]);
		assertEquals(0, game().getAvailableTroops());
		// In portrait the bar runs along the right edge, so the drag goes from bottom to top at
		// the bar's center line.
		int bar = board.getWidth() - board.getGameBar().drawHeight / 2;
		drag(bar, board.getHeight() - 10, bar, 5);
		assertEquals(Game.STAGE_ATTACK, game().getStage());

		SettingsManager.getPreferences().edit().putString("map_orientation", "1").commit();
		controller.pause().resume();
		// This setting follows the device: swapping the gravity axes flips isLandscapeMode. With
		// the next setting the mode stays landscape whatever the turn.
		turnDevice(0, 9.8f);
		boolean upright = activity.isLandscapeMode();
		turnDevice(9.8f, 0);
		assertEquals(!upright, activity.isLandscapeMode());
		SettingsManager.getPreferences().edit().putString("map_orientation", "2").commit();
		controller.pause().resume();
		turnDevice(0, 9.8f);
		turnDevice(9.8f, 0);
		assertTrue(activity.isLandscapeMode());
	}

	private int enemies(Territory t) {
		// Counts neighbours whose owner differs from t's; the first test stacks its troops on the
		// territory with the highest count.
		int n = 0;
		for (Link link : game().getMap().getLinksFrom(t))
			if (link.getOther(t).getOwner(false) != t.getOwner(false)) n++;
		return n;
	}
}
