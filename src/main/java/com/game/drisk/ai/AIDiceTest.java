/*
 * Plays one fixed attack, from the territory with ID 5 to the one with ID 8, over and over in the
 * attack stage. After each round it logs how many rounds were captures and the average troops left
 * in the target. Play ends after 500 rounds or once the application stops running. Every other
 * stage hook does nothing.
 */
package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Player;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;

public class AIDiceTest extends AIBase {
	public AIDiceTest(GameActivity app, Player p) {
		super(app, p);
	}
	// repeats the same attack and logs the results
	protected void attack() {
		int rounds = 0, wins = 0, leftSum = 0;
		while (this.application.isRunning()) {
			rounds++;
			Territory s = this.map.getTerritoryFromID(5), d = this.map.getTerritoryFromID(8);
			this.doAttack(s, d);
			if (d.getTroops(false) < 4) Log.v("drisk", "LOW WIN");
			// A round counts as a win when both territories share an owner after the attack.
			if (d.getOwner(false) == s.getOwner(false)) wins += 1;
			leftSum += d.getTroops(false);
			// Restores 10 troops against 1, owned by the player at index 3, so every round starts
			// alike.
			s.setTroops(10, 0);
			d.setTroops(1, 0);
			d.setOwner(map.getPlayerAt(3), 0);
			if (rounds == 500) break;
		}
		// Integer division, so the average is truncated; it is 0 when no round was played.
		Log.v("drisk", "**DONE ** rounds = "+rounds+", wins = "+wins+", avg left = "+(rounds > 0 ? leftSum/rounds : 0));
	}
	protected void attackWithold(Territory s, Territory d) {
	}
	protected void fortify() {
		
	}
	public Territory getBestPlacement() {
		return null;
	}
	protected void ownership() {
		
	}
	protected void placement() {
		
	}
	protected void reinforce() {
		
	}
}
