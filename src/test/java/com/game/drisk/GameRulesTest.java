/*
 * Runs the game's rule code on the earth map inside a Robolectric GameActivity. Each test calls
 * start, which launches the activity, waits for its board and then overwrites every territory's
 * owner and troops, so each rule is checked against a board the test sets itself. The tests drive
 * Game and Map directly rather than through touches. Preferences are written with commit before
 * the game reads them. tearDown destroys the activity that start created, so every test must call
 * start first.
 */
package com.game.drisk;

import android.content.Intent;

import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the game rests on, on earth (16 territories, 4 continents, sea links 1-8 and 7-12). */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	private ActivityController<GameActivity> controller;
	private Game game;
	private Map map;
	/**
	 * Seats 0 and 1 of the map, read by start after the game is built, so each start replaces
	 * them.
	 */
	private Player human, ai;

	@Before
	public void setUp() {
		TestSupport.licensed();
		SettingsManager.setUseMultiplayer(false);
		// commit writes synchronously, so random_start is already false when start builds the
		// game.
		SettingsManager.getPreferences().edit().putBoolean("random_start", false).commit();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** A local game on earth, the human (seat 0) to play; then every territory is set as given. */
	private void start(int[] seats, int[] owners, int... troops) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.MAP_FILE, "earth").putExtra(GameActivity.PLAYER_MAP, seats);
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		// The game and map are read only once the layout is attached, which this loop waits for.
		TestSupport.idleUntil(() -> controller.get().getGameLayout() != null && controller.get().getGameLayout().getParent() != null);
		game = controller.get().getGame();
		map = game.getMap();
		human = map.getPlayerAt(0);
		ai = map.getPlayerAt(1);
		// owners holds player ids for getPlayerFromId; an empty troops list puts 1 troop on every
		// territory, otherwise troops needs all 16 values.
		for (int i = 0; i < 16; i++) {
			map.getTerritory(i).setOwner(map.getPlayerFromId(owners[i]), 0);
			map.getTerritory(i).setTroops(troops.length == 0 ? 1 : troops[i], 0);
		}
	}

	private static void put(String key, String value) {
		// commit rather than apply, so the next game call already sees the new value.
		SettingsManager.getPreferences().edit().putString(key, value).commit();
	}

	private int[] attack(int from, int to) {
		int[] result = new int[2];
		// The game fills result; the tests read result[0] as the attacker's troops and result[1]
		// as the defender's.
		game.attackTerritory(map.getTerritory(from), map.getTerritory(to), result);
		return result;
	}

	private int redeem(Player p, int type, int... cards) {
		for (int card : cards)
			p.addCard(new Card(card));
		// The trade's worth is read as the change in the available pool around redeemCards.
		int before = game.getAvailableTroops();
		game.redeemCards(p, type);
		return game.getAvailableTroops() - before;
	}

	/**
	 * Dice (d6, d9): up to 3 attack against 2 defence dice, highest against highest, ties to the
	 * defender, one round a call unless quick_all; 1-for-1: both lose one a round, stopping at 1 against 1.
	 */
	@Test
	public void combatResolvesByMode() {
		// Territory 0 (11 troops) attacks 1 (10 troops) for the dice runs; 2 holds 2 troops and 3
		// holds 1 for the later cases.
		start(new int[] {0, 2, 1, 1, 1, 1}, new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 11, 10, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		SettingsManager.putQuickAll(false);
		// Indexed by face value and kept across both modes, which works because mode 0's faces 1
		// to 6 lie within mode 1's 1 to 9.
		boolean[] seen = new boolean[10];
		for (String mode : new String[] {"0", "1"}) {
			put("combat_resolution", mode);
			for (int round = 0; round < 200; round++) {
				int[] result = attack(0, 1), att = game.getAttackDi(), def = game.getDefendDi();
				assertEquals(3, att.length);
				assertEquals(2, def.length);
				int won = 0;
				// The test takes the last entries as the highest dice, so k = 1 pairs the highest
				// with the highest and k = 2 the next two.
				for (int k = 1; k <= 2; k++) {
					if (att[att.length - k] > def[def.length - k]) won++;
					seen[att[att.length - k]] = seen[def[def.length - k]] = true;
				}
				// Each lost pair costs one troop: with won = 1 the expected result is {10 - 2 + 1,
				// 10 - 1} = {9, 9}, and the same expectation holds for all 200 rounds, so a single
				// round leaves the board's counts as they were.
				assertArrayEquals(new int[] {10 - 2 + won, 10 - won}, result);
			}
			boolean[] faces = new boolean[10];
			// Mode 0 must have shown every face from 1 to 6 and mode 1 every face from 1 to 9.
			Arrays.fill(faces, 1, mode.equals("0") ? 7 : 10, true);
			assertArrayEquals(faces, seen);
		}
		// Territory 3 holds 1 troop, so only one defence die is rolled.
		attack(0, 3);
		assertEquals(1, game.getDefendDi().length);
		// 3 troops give 2 attack dice, where 11 gave 3.
		map.getTerritory(0).setTroops(3, 0);
		attack(0, 1);
		assertEquals(2, game.getAttackDi().length);
		map.getTerritory(0).setTroops(11, 0);
		SettingsManager.putQuickAll(true);
		int[] result = attack(0, 1);
		// With quick_all the fight goes on until one side's count in the result is zero.
		assertTrue(result[0] == 0 || result[1] == 0);

		put("combat_resolution", "2");
		// With quick_all, 1-for-1 from 11 against 10 runs down to the stop at 1 against 1.
		assertArrayEquals(new int[] {1, 1}, attack(0, 1));
		assertArrayEquals(new int[] {8, 0}, attack(0, 2));
		SettingsManager.putQuickAll(false);
		// Without quick_all a 1-for-1 call is a single round, costing each side one troop.
		assertArrayEquals(new int[] {9, 9}, attack(0, 1));
	}

	/** A set is three of a type or one of each (which wins); its worth follows card_style and the sets traded. */
	@Test
	public void cardSetsAreWorthTheirStyle() {
		// Id 0 holds 0 to 7 and 12, id 2 holds 8 to 11, 13 and 14, and id 1 holds only 15, so
		// taking 15 later removes that player.
		start(new int[] {0, 2, 2, 1, 1, 1}, new int[] {0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 2, 2, 1});
		put("card_style", "1");
		// Each call adds three TYPE_1 cards and trades them; style 1's worth climbs to 15 and then
		// starts again at 4.
		for (int value : new int[] {4, 6, 8, 10, 12, 15, 4})
			assertEquals(value, redeem(human, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1));
		put("card_style", "0");
		for (int value : new int[] {6, 8, 10, 12, 15, 20, 25})
			assertEquals(value, redeem(human, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1));
		// Every trade used all three cards just added, so none are left.
		assertEquals(0, human.numCards());
		put("card_style", "3");
		assertEquals(4 + 8, redeem(human, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2));
		put("card_style", "4");
		assertEquals(4 + 2 * 9, redeem(human, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2));
		put("card_style", "5");
		assertEquals(10, redeem(human, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2));
		// Under style 5 the random card type comes out as TYPE_2.
		assertEquals(Card.TYPE_2, Card.randomType());
		put("card_style", "-1");
		assertEquals(2, redeem(human, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2, Card.TYPE_2));

		put("card_style", "2");
		human.addCard(new Card(Card.TYPE_3));
		human.addCard(new Card(Card.TYPE_3));
		human.addCard(new Card(Card.TYPE_3));
		// Three TYPE_3 cards make a TYPE_3 set.
		assertEquals(Card.TYPE_3, human.getTypeRedeemable());
		assertEquals(8, redeem(human, Card.TYPE_3));
		assertEquals(4, redeem(human, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1, Card.TYPE_1));
		human.addCard(new Card(Card.TYPE_2));
		human.addCard(new Card(Card.TYPE_2));
		human.addCard(new Card(Card.TYPE_2));
		human.addCard(new Card(Card.TYPE_1));
		human.addCard(new Card(Card.TYPE_3));
		// Three TYPE_2 plus a TYPE_1 and a TYPE_3 could make either set; one of each is chosen,
		// which uses one TYPE_2 and leaves two cards that make no set.
		assertEquals(Card.TYPE_ONEEACH, human.getTypeRedeemable());
		assertEquals(10, redeem(human, Card.TYPE_ONEEACH));
		assertEquals(2, human.getCardCount(Card.TYPE_2));
		assertFalse(human.canRedeem());

		// five cards at the start of a turn are traded at once
		put("card_style", "5");
		human.getCards().clear();
		for (int i = 0; i < 5; i++)
			human.addCard(new Card(Card.TYPE_1));
		// true trades at once: five TYPE_1 cards lose one set of three, leaving 2, and that set's
		// 10 troops (style 5) come on top of the reinforcements.
		game.updateTroopsCards(true);
		assertEquals(2, human.numCards());
		assertEquals(map.getReinforceAmount(human) + 10, game.getAvailableTroops());

		// taking a player's last territory takes their cards, traded down to four
		human.addCard(new Card(Card.TYPE_1));
		for (int i = 0; i < 3; i++)
			ai.addCard(new Card(Card.TYPE_3));
		game.nextStage();
		// Taking 15 from 12 removes id 1: its three TYPE_3 cards join the human's three TYPE_1,
		// making six cards, more than four. One set is traded, the TYPE_3 one worth 10 under style
		// 5, which leaves the three TYPE_1 cards.
		game.attackerWins(map.getTerritory(12), map.getTerritory(15), 3);
		assertEquals(0, ai.numCards());
		assertEquals(3, human.getCardCount(Card.TYPE_1));
		assertEquals(10, game.getAvailableTroops());
		// The forced trade returns the game to the reinforce stage; id 2 still holds territories,
		// so the game goes on.
		assertEquals(Game.STAGE_REINFORCE, game.getStage());
		assertFalse(game.isGameOver());
	}

	/** Reinforcements: a third of the territories held, at least 3, and the bonus of every whole continent. */
	@Test
	public void reinforcementsCountTerritoriesAndContinents() {
		// The human holds 0, 1, 2 and 4: 4 / 3 = 1, raised to the minimum of 3.
		start(new int[] {0, 2, 1, 1, 1, 1}, new int[] {0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		assertEquals(3, map.getReinforceAmount(human));
		map.getTerritory(3).setOwner(human, 0);
		// With 0 to 4 held, 5 / 3 = 1 still gives 3, and territory 3 completes a continent worth
		// 3.
		assertEquals(3 + 3, map.getReinforceAmount(human));
		for (int i = 4; i < 15; i++)
			map.getTerritory(i).setOwner(human, 0);
		// With 0 to 14 held, 15 / 3 = 5, plus the bonuses 3, 2 and 2 of the three whole
		// continents.
		assertEquals(5 + 3 + 2 + 2, map.getReinforceAmount(human));
		map.getTerritory(15).setOwner(human, 0);
		// All 16 held: 16 / 3 = 5, and territory 15 completes the fourth continent, worth 3.
		assertEquals(5 + 3 + 2 + 2 + 3, map.getReinforceAmount(human));
		game.updateTroopsCards(false);
		// With no cards held, the pool is exactly the reinforcement of 15.
		assertEquals(15, game.getAvailableTroops());
		assertEquals(24 - 16, map.getPlacementTroops(human));
	}

	/** Fortify targets: with supply lines, every own territory connected through own ones (sea links too); else own neighbours. */
	@Test
	public void fortifyFollowsOwnTerritory() {
		// The human holds 0, 1, 2, 8, 9 and 13; 0 reaches 8 over the 1-8 sea link and 9 through 8,
		// while 13 connects to none of them.
		start(new int[] {0, 2, 1, 1, 1, 1}, new int[] {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1});
		// Connected targets include the start territory itself, but neighbour targets don't, as
		// the two cases for 13 show.
		assertEquals(names(0, 1, 2, 8, 9), names(game.getFortifyTargets(map.getTerritory(0), true)));
		assertEquals(names(1, 2), names(game.getFortifyTargets(map.getTerritory(0), false)));
		assertEquals(names(8), names(game.getFortifyTargets(map.getTerritory(9), false)));
		assertEquals(names(13), names(game.getFortifyTargets(map.getTerritory(13), true)));
		assertEquals(names(), names(game.getFortifyTargets(map.getTerritory(13), false)));
	}

	private HashSet<Integer> names(int... indexes) {
		HashSet<Integer> set = new HashSet<>();
		for (int i : indexes)
			set.add(i);
		return set;
	}

	private HashSet<Integer> names(Territory[] territories) {
		HashSet<Integer> set = new HashSet<>();
		for (Territory t : territories)
			set.add(t.index);
		return set;
	}

	/**
	 * Domination is won by holding every territory not neutral; capital mode by holding every
	 * capital, whatever else is held. A win counts in the local stats; capitals save as negative troops.
	 */
	@Test
	public void winDetectionByGameMode() {
		// The human holds 0 to 13, id 1 holds 14 and id 6 holds 15.
		start(new int[] {0, 2, 1, 1, 1, 1}, new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 6});
		assertFalse(game.checkGameOver());
		put("game_mode", "1");
		map.getTerritory(0).setCapital(true);
		map.getTerritory(14).setCapital(true);
		// The capitals 0 and 14 have different owners, so capital mode isn't won yet.
		assertFalse(game.checkGameOver());
		// The troop map flipped for saving marks the capitals, so it contains one.
		assertTrue(Map.containsCapital(map.flipIfCapital(map.getTroopMap())));
		assertEquals(0, SettingsManager.getLocalStat("games_finished"));
		map.getTerritory(14).setOwner(human, 0);
		map.getTerritory(15).setOwner(ai, 0);
		// The human holds both capitals while id 1 still holds 15, and capital mode is won; the
		// win updates all three stats.
		assertTrue(game.checkGameOver());
		assertEquals(1, SettingsManager.getLocalStat("games_finished"));
		assertEquals(1, SettingsManager.getLocalStat("player_wins"));
		assertEquals(1, SettingsManager.getLocalStat("ai_losses"));

		put("game_mode", "0");
		// Domination fails while id 1 holds 15; once 15 belongs to the no-player, every
		// non-neutral territory is the human's.
		assertFalse(game.checkGameOver());
		map.getTerritory(15).setOwner(map.getNoPlayer(), 0);
		assertTrue(game.checkGameOver());
		// Back in mode 0 the flipped map holds no capital although 0 and 14 are still marked, so
		// the flipping follows game_mode.
		assertFalse(Map.containsCapital(map.flipIfCapital(map.getTroopMap())));
	}
}
