package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Runs one AI player's turn on its own thread, driving the game through the same layout handlers a
 * human click would use.
 */
public abstract class AIBase extends Thread implements Runnable {
	/**
	 * Indexed by SettingsManager.aiSpeed(), so that value must stay in 0..4; index 4 means no
	 * pause between actions.
	 */
	private static final int[] DELAY_ACTION = {1800, 650, 150, 25, 0};
	/**
	 * Stage-level counterpart of DELAY_ACTION with the same five speed slots.
	 */
	private static final int[] DELAY_STAGE = {2500, 1200, 300, 50, 0};
	private static final int DELAY_TRAINING = 200;
	public static final boolean TRAINING = false;
	public static final float TRAIN_MARGIN = 0.1f;
	/**
	 * Static and shared by every AI instance; initArrays must run before rebuildVisibleTerritories
	 * or the visibility checks.
	 */
	protected static boolean[] visibleTerritories = null, visibleContinents = null;
	protected GameActivity application;
	protected GameLayout2 gameLayout2;
	protected Map map;
	protected Player player;
	private final StageRunnable stageRunnable;
	// constructor
	public AIBase(GameActivity app, Player p) {
		this.application = app;
		this.player = p;
		this.gameLayout2 = app.getGameLayout();
		this.map = app.getGame().getMap();
		this.stageRunnable = new StageRunnable(this.gameLayout2);
		this.setName("AI[player: "+this.player+"]");
	}
	
	// self-finish
	private void finish() {
		this.application.aiDone(this);
	}
	
	/**
	 * Sizes the visibility arrays to the map; call again whenever the map changes, or indexing by
	 * territory index or continent id can overflow.
	 */
	public static void initArrays(Map m) {
		visibleTerritories = new boolean[m.getTerritories().length];
		visibleContinents = new boolean[m.getContinents().length];
	}
	
	// waits until the game leaves the given stage
	private void stageWait(int stage) {
		// Polls every 50 ms and gives up early if delay reports an interrupt or a stopped game.
		while (stage == this.gameLayout2.getGame().getStage()) {
			if (!this.delay(50)) return;
		}
	}
	
	// methods
	protected void addTargetLinks(HashSet<Link> al, Territory t, Player check, boolean quickMode) {
		// With quickMode, a territory holding only one applied troop cannot attack, so it adds no
		// links.
		if (t.getTroopsApplied() == 1 && quickMode) return;
		// other territories
		for (Link l: this.map.getLinksFrom(t)) {
			Territory t2 = l.getOther(t);
			// check for 2x 2
			if ((SettingsManager.combatResolution() == 2) && t.getTroops(false) == 2 && t2.getTroops(false) == 1) continue;
			// not same owner?
			if (t2.getOwner(false) != check) {
				al.add(l);
			}
		}
	}
	// stage logic, implemented by each AI
	protected abstract void attack();
	protected abstract void attackWithold(Territory s, Territory d);
	protected boolean canAttackForContinent(Territory t) {
		// true if t borders the only territory of its continent that we don't own
		Continent c = t.getContinent();
		// Only passes when exactly one territory of the continent is not ours, so
		// getNotOurTerritory has a single answer.
		if (c.controlCount(this.player) == c.getTerritoryCount()-1) {
			Territory notOur = t.getContinent().getNotOurTerritory(this.player);
			Link[] links = this.map.getLinksFrom(notOur);
			for (Link l: links) {
				// getOwn returns our end of the link; matching t means t borders the missing
				// territory.
				if (l.getOwn(this.player) == t) return true;
			}
		}
		return false;
	}
	public void cleanUp() {
		this.application = null;
		this.gameLayout2 = null;
		this.map = null;
		this.player = null;
	}
	// commits troops and clears the selection
	protected void clearAllSelection() {
		this.gameLayout2.getGame().getMap().commitTroops(true);
		this.gameLayout2.clearAll();
	}
	protected int continentControlAttack(Territory t) {
		Continent c = t.getContinent();
		float numOurs = c.controlCount(this.player);
		float total = c.getTerritoryCount();
		// Bonus scaled by the share held, e.g. bonus 5 with 3 of 4 owned gives round(3.75) = 4.
		return Math.round(c.getBonus() * (numOurs/total));
	}
	// returns false once interrupted or no longer running
	protected boolean delay() {
		return this.delay(TRAINING ? DELAY_TRAINING : DELAY_ACTION[SettingsManager.aiSpeed()]);
	}
	protected boolean delay(long t) {
		try {
			Thread.sleep(t);
		}
		catch (InterruptedException x) {
			return false;
		}
		// Returns false even after a full sleep once the activity stops, so every caller can exit
		// through this one check.
		return this.application.isRunning();
	}
	// methods used in all AI do to the attack
	protected boolean doAttack(final Territory s, final Territory d) {
		Player enemy = d.getOwner(false);
		// Pending troop numbers are committed and the selection cleared first, so the clicks below
		// start from a clean state.
		this.gameLayout2.getGame().getMap().commitTroops(true);
		this.gameLayout2.clearAll(); // full clear
		// simulate click, delaying as needed
		this.gameLayout2.attackHandler(s, false); // source
		if (!this.updateAndDelay()) return false;
		this.gameLayout2.attackHandler(d, false); // target
		if (!SettingsManager.quickAttack()) {
			if (!this.updateAndDelay()) return false;
			Log.v("drisk-a", "attack: "+s+" -> "+d);
			// A second tap on the target confirms the attack unless quick attack is on.
			this.gameLayout2.attackHandler(d, false); // double-click
		}
		if (!this.updateAndDelay()) return false;
		// wait for the effectLayer to not be animating
		if (this.gameLayout2.getEffectsLayer().isAnimating()) {
			while (this.gameLayout2.getEffectsLayer().isAnimating()) {
				if (!this.delay(50)) return false;
			}
			if (!this.updateAndDelay()) return false;
		}
		// make sure the game isn't over; if so, leave
		if (this.gameLayout2.getGame().isGameOver()) return false;
		// Clears the banner when the enemy was eliminated or we now hold the whole continent.
		if (this.map.getTerritoryCount(enemy) == 0 || d.getContinent().totalControl(this.player, false)) {
			this.gameLayout2.getNotificationBar().clearNotification();
		}
		// Stage 2 here means the attack pushed the game back to reinforcement, so no troop move
		// follows.
		if (this.gameLayout2.getGame().getStage() == 2) return false;
		
		// if captured, let the AI decide how many troops to move
		if (s.getOwner(false) == d.getOwner(false)) attackWithold(s, d);
		return true;
	}
	protected void doFortify(Territory s, Territory d, int fortAmount) {
		// select source and target, then move the troops
		if (fortAmount < 1) return;
		if (s != this.gameLayout2.getCurrentTerritory()) {
			this.clearAllSelection();
			this.gameLayout2.fortifyHandler(s, false);
			if (!this.updateAndDelay()) return;
		}
		if (this.gameLayout2.getTargetTerritory() != d) {
			this.gameLayout2.fortifyHandler(d, false);
		}
		if (!this.updateAndDelay()) return;
		// do the fortify
		d.addTroopsIn(fortAmount);
		s.addTroopsIn(fortAmount*-1);
		if (!this.updateAndDelay()) {
			// if we're no longer running, remove #'s and just leave
			d.clearTroopsIn();
			s.clearTroopsIn();
			return;
		}
	}
	// do the OWNERSHIP and PLACEMENT stages
	protected void doInitial(int st) {
		if (!this.delay()) return;
		Log.v("drisk-a", "doInitial, stage = "+st);
		if (st == 0) { // OWNERSHIP
			this.ownership();
		}
		else if (st == 1) { // PLACEMENT
			this.placement();
		}
	}
	protected void doPlacement(Territory pt) {
		if (!this.updateAndDelay()) return;
		this.gameLayout2.placementHandler(pt, false);
		// quick mode
		if (!SettingsManager.quickSetup()) {
			if (!this.updateAndDelay()) return;
			this.gameLayout2.placementHandler(pt, false);
		}
		if (!this.updateAndDelay()) return;
	}
	// do the other stages: REINFORCEMENT, ATTACK and FORTIFICATION
	protected void doStage(int st) {
		if (!this.delay()) return;
		// clear any lingering selection
		this.clearAllSelection();
		int currentState;
		// stages
		if (st == 2) { // REINFORCEMENT
			// With no troops left, cards are turned in first so reinforce has troops to place.
			if (this.application.getGame().getAvailableTroops() == 0) this.application.getGame().updateTroopsCards(true);
			this.reinforce();
		}
		else if (st == 3) { // ATTACK
			this.attack();
			if (this.gameLayout2.getGame().isGameOver()) return;
		}
		else if (st == 4) { // FORTIFICATION
			this.fortify();
		}
		if (!this.application.isRunning()) return;
		// we always "next" ; make sure we're correct
		currentState = this.gameLayout2.getGame().getStage();
		// Only advance when the subclass left the stage unchanged; otherwise wait out the attack
		// stage it ended in.
		if (currentState == st) {
			this.nextStage();
			this.stageWait(currentState);
		}
		else {
			this.stageWait(3);
		}
		if (!this.updateAndDelay()) return;
	}
	// fortification stage logic
	protected abstract void fortify();
	// finds the best Territory to place a troop in
	public abstract Territory getBestPlacement();
	public Player getPlayer() {
		return this.player;
	}
	protected Territory getSingleFriendly(Territory st) {
		Player player = st.getOwner(false);
		Territory foundTarget = null;
		Link[] links = this.map.getLinksFrom(st);
		Territory t2;
		for (Link l: links) {
			t2 = l.getOther(st);
			if (t2.getOwner(false) == player) {
				// A second friendly neighbour means no single answer, so null; null too when there
				// is none.
				if (foundTarget != null) return null;
				foundTarget = l.getOther(st);
			}
		}
		return foundTarget;
	}
	protected int getSurroundedBy(Territory t, Player p, boolean friendly, boolean applied) {
		Link[] linkArray = this.map.getLinksFrom(t);
		int count = 0;
		Territory st;
		for (Link l: linkArray) {
			st = l.getOther(t);
			// for unclaimed
			if (st.getOwner(false).getId() == 6) continue;
			// applied sums applied troops instead of counting neighbours.
			if (friendly && st.ownedBy(p, false)) count += (applied ? st.getTroopsApplied() : 1);
			if (!friendly && !st.ownedBy(p, false)) count += (applied ? st.getTroopsApplied() : 1);
		}
		return count;
	}
	protected Link[] getTargetLinks(Player p, Map map, boolean filterLowTroops) {
		Territory[] landTerritories = map.getTerritories(p);
		HashSet <Link> linkHashSet = new HashSet <Link>();
		for (Territory t: landTerritories) {
			this.addTargetLinks(linkHashSet, t, p, filterLowTroops);
		}
		// The HashSet removes links reached from both of our ends.
		return linkHashSet.toArray(new Link[linkHashSet.size()]);
	}
	protected boolean goodFortify(Territory s, Territory d) {
		// A single applied troop must stay, so nothing can be moved out.
		if (s.getTroopsApplied() == 1) return false;
		Territory[] fortifiable = this.gameLayout2.getGame().getFortifyTargets(s, SettingsManager.supplyLines());
		return this.linearSearch(fortifiable, d);
	}
	protected boolean isContinentVisible(Continent c) {
		return visibleContinents[c.getId()];
	}
	protected boolean isSolo(Territory t, boolean enemy) {
		int neighbors = this.map.getLinksFrom(t).length;
		int ourCount = this.getSurroundedBy(t, this.player, true, false);
		int enemyCount = this.getSurroundedBy(t, this.player, false, false);
		return enemy ? (enemyCount == neighbors) : (ourCount == neighbors);
	}
	protected boolean isTerritoryVisible(Territory t) {
		return visibleTerritories[t.index];
	}
	protected boolean linearSearch(Territory[] tArray, Territory target) {
		for (Territory t: tArray) {
			if (t == target) return true;
		}
		return false;
	}
	// advance the stage on the UI thread
	protected void nextStage() {
		// The stage change touches the UI, so it is posted to the UI thread rather than run here.
		this.application.runOnUiThread(this.stageRunnable);
	}
	// initial stages, implemented by each AI
	protected abstract void ownership();
	protected abstract void placement();
	// marks territories bordering our own as visible; a continent is visible only if all its territories are
	protected void rebuildVisibleTerritories() {
		// is fog?
		if (SettingsManager.fogOfWar()) {
			// reset all, we're adding all known
			Arrays.fill(visibleTerritories, false);
			for (Link l: this.map.getLinks()) {
				if (l.getT1().getOwner(false) == this.player || l.getT2().getOwner(false) == this.player) {
					visibleTerritories[l.getT1().index] = true;
					visibleTerritories[l.getT2().index] = true;
				}
			}
			Arrays.fill(visibleContinents, true);
			for (Territory t: this.map.getTerritories()) {
				// One unseen territory makes its whole continent invisible.
				if (!visibleTerritories[t.index]) { // mark its owner Continent invisible
					visibleContinents[t.getContinent().getId()] = false;
				}
			}
		}
		else { // player can see all Continents, all Territories
			Arrays.fill(visibleTerritories, true);
			Arrays.fill(visibleContinents, true);
		}
	}
	// stage logic, implemented by each AI
	protected abstract void reinforce();
	// runs the AI through the current stage(s):
	//  ownership- and placement-time, reinforcement, attack and fortification
	public void run() {
		Log.v("drisk-a", "AI run ("+this.player+")");
		// wait until this is the only AI running
			while (this.application.numAI() > 1) {
				if (!this.delay(50)) {
					this.finish();
					return;
				}
			}
		// check stage
		int stage = this.gameLayout2.getGame().getStage();
		// Stages 0 and 1 are one action per run, then the thread ends.
		if (stage < 2) {
			this.doInitial(stage);
			this.finish();
			return;
		}
		// play stages until fortification
		while (stage != 4) {
			Log.v("drisk-a", "stage: "+stage+" ("+this.player+")");
			this.doStage(stage);
			if (!this.application.isRunning() || this.gameLayout2.getGame().isGameOver()) break;
			stage = this.gameLayout2.getGame().getStage();
		}
		// Fortification (stage 4) is played once after the loop, which exits on reaching it.
		if (this.application.isRunning() && !this.gameLayout2.getGame().isGameOver()) this.doStage(stage);
		this.finish();
	}
	public void setPlayer(Player p) {
		this.player = p;
	}
	// quick shortcut
	protected boolean updateAndDelay() {
		if (!this.application.isRunning()) return false;
		this.updateView();
		return this.delay();
	}
	protected void updateView() {
		// Waits for any draw in progress so the invalidate is not lost mid-frame.
		while (this.gameLayout2.isDrawing()) {
			if (!this.delay(50)) return;
		}
		this.gameLayout2.postInvalidate();
	}
	// runs nextStage on the layout
	private class StageRunnable implements Runnable {
		private GameLayout2 gameLayout;
		// constructor
		public StageRunnable(GameLayout2 gl) {
			this.gameLayout = gl;
		}
		// method
		public void run() {
			this.gameLayout.nextStage();
		}
	}
}
