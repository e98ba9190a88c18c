/*
 * Counts per-player game statistics in a 6 by 5 table and reports them in three ways. Game events
 * (attacks, conquests, reinforcements) add to table cells through addToStat, and outside
 * multiplayer they also add to persistent local totals in SettingsManager. The table is saved to
 * and restored from a Bundle one row per player, and sendStats writes only its nonzero cells to a
 * data stream. Column 0 counts territories conquered, 1 territories lost, 2 troops recruited, 3
 * troops killed and 4 troops lost, as used by the event methods.
 */
package com.game.drisk;

import android.os.Bundle;
import android.util.Log;

import com.game.drisk.maps.Territory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class StatsTracker {
	private static final String STATS_KEY_PLAYER0 = "game_stats_player0";
	private static final String STATS_KEY_PLAYER1 = "game_stats_player1";
	private static final String STATS_KEY_PLAYER2 = "game_stats_player2";
	private static final String STATS_KEY_PLAYER3 = "game_stats_player3";
	private static final String STATS_KEY_PLAYER4 = "game_stats_player4";
	private static final String STATS_KEY_PLAYER5 = "game_stats_player5";
	
	/**
	 * When true, events update only this table and never the SettingsManager totals.
	 */
	private final boolean multiplayer;
	/**
	 * Row is the player ID (0 to 5) and column the stat index; out-of-range IDs or indexes throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[][] stats;
	
	public StatsTracker( final boolean multiplayer) {
		this.multiplayer = multiplayer;
		stats = new int[6][5]; 
	}
	
	/**
	 * Read-modify-write on one cell; toadd may be negative.
	 */
	public void addToStat( int player_id, int stat_index, int toadd) {
		setStat( player_id, stat_index, getStat( player_id, stat_index) + toadd);
	}
	
	public void addToStat( Player player, int stat_index, int toadd) {
		addToStat( player.getId(), stat_index, toadd);
	}
	
	/**
	 * Gives the number of triples sendStats will write, since both walk the same cells with the
	 * same test.
	 */
	public int getNonZeroCount() {
		int c = 0;
		for( int i=0; i < stats.length; i++) {
			for( int k=0; k < stats[i].length; k++)	 {
				if( stats[i][k] != 0) {
					c++;
				}
			}
		}
		return c;
	}
	
	/**
	 * Returns the row array itself, so writing into it changes this tracker.
	 */
	public int[] getPlayerStats( int player_id) {
		return stats[ player_id];
	}
	
	public int getStat( int player_id, int stat_index) {
		return stats[ player_id][ stat_index];
	}

	public int getStat( Player player, int stat_index) {
		return getStat( player.getId(), stat_index);
	}
	
	/**
	 * The two counts passed in are turned into losses from each territory's current troops: a
	 * defender with 5 troops and 2 passed in loses (5-1)-2 = 2, and an attacker with 6 troops and
	 * 4 passed in loses 6-4 = 2.
	 */
	public void onAttacked( Territory attacked, Territory attacked_by, int attacked_lost, int attacker_lost) {
		attacked_lost = (attacked.getTroops( false)-1) - attacked_lost;
		attacker_lost = attacked_by.getTroops( false) - attacker_lost;
		
		// Defender's own losses go to column 4 and the troops it killed to column 3; the attacker
		// below gets the mirror.
		addToStat( attacked.getOwner( false), 4, attacked_lost);
		addToStat( attacked.getOwner( false), 3, attacker_lost);
		
		if( !multiplayer) {
			SettingsManager.incrementLocalStat( attacked.getOwner( false).isAI()?"ai_troops_lost":"player_troops_lost", attacked_lost);
			SettingsManager.incrementLocalStat( attacked.getOwner( false).isAI()?"ai_troops_killed":"player_troops_killed", attacker_lost);
		}
		
		// An attacker owned by the no-player ID earns no stats and adds nothing to the local
		// totals.
		if( attacked_by.getOwner( false).getId() != Player.PLAYER_NOPLAYER) {
			addToStat( attacked_by.getOwner( false), 4, attacker_lost);
			addToStat( attacked_by.getOwner( false), 3, attacked_lost);
			if( !multiplayer) {
				SettingsManager.incrementLocalStat( attacked_by.getOwner( false).isAI()?"ai_troops_lost":"player_troops_lost", attacker_lost);
				SettingsManager.incrementLocalStat( attacked_by.getOwner( false).isAI()?"ai_troops_killed":"player_troops_killed", attacked_lost);
			}
		}
	}
	
	public void onConquer( Player attacker, Player attacked) {
		addToStat( attacker, 0, 1); // territory conquered
		if( !multiplayer) {
			SettingsManager.incrementLocalStat( attacker.isAI()?"ai_territory_conquered":"player_territory_conquered", 1);
		}
		// Territory taken from the no-player ID counts as a conquest for the attacker but as no
		// loss for anyone.
		if( attacked.getId() != Player.PLAYER_NOPLAYER) {
			addToStat( attacked, 1, 1); // territory lost
			if( !multiplayer) {
				SettingsManager.incrementLocalStat( attacked.isAI()?"ai_territory_lost":"player_territory_lost", 1);
			}
		}
	}
	
	/**
	 * Restores rows only when the player 0 key is present; the other five keys are then read
	 * without checking, each row replaced by the Bundle's array.
	 */
	public void onCreate( Bundle game_state) {
		if( game_state != null && game_state.containsKey( STATS_KEY_PLAYER0)) {
			stats[0] = game_state.getIntArray( STATS_KEY_PLAYER0);
			stats[1] = game_state.getIntArray( STATS_KEY_PLAYER1);
			stats[2] =game_state.getIntArray( STATS_KEY_PLAYER2);
			stats[3] =game_state.getIntArray( STATS_KEY_PLAYER3);
			stats[4] =game_state.getIntArray( STATS_KEY_PLAYER4);
			stats[5] =game_state.getIntArray( STATS_KEY_PLAYER5);
		}
	}
	
	public void onReinforce( Player player, int count) {
		addToStat( player, 2, count);
		if( !multiplayer) {
			SettingsManager.incrementLocalStat( player.isAI()?"ai_troops_recruited":"player_troops_recruited", count);
		}
	}
	
	public void onReinforce( Territory territory, int count) {
		onReinforce( territory.getOwner( false), count);
	}
	
	/**
	 * Saves each row under its own key so onCreate can read them back in the same order.
	 */
	public void onSaveInstanceState( Bundle game_state) {
		Log.v( "drisk", toString());
		game_state.putIntArray( STATS_KEY_PLAYER0, stats[0]);
		game_state.putIntArray( STATS_KEY_PLAYER1, stats[1]);
		game_state.putIntArray( STATS_KEY_PLAYER2, stats[2]);
		game_state.putIntArray( STATS_KEY_PLAYER3, stats[3]);
		game_state.putIntArray( STATS_KEY_PLAYER4, stats[4]);
		game_state.putIntArray( STATS_KEY_PLAYER5, stats[5]);
	}
	
	/**
	 * Writes the nonzero-cell count, then one (player, stat, value) int triple per nonzero cell in
	 * row order; if only stats[1][2] is 7, the stream gets 1, then 1, 2, 7.
	 */
	public void sendStats( DataOutputStream data_stream) throws IOException {
		data_stream.writeInt( getNonZeroCount());
		for( int i=0; i < stats.length; i++) {
			for( int k=0; k < stats[i].length; k++) {
				if( stats[i][k] != 0) {
					data_stream.writeInt( i);
					data_stream.writeInt( k);
					data_stream.writeInt( stats[i][k]);
				}
			}
		}
	}
	
	public void setStat( int player_id, int stat_index, int new_stat) {
		stats[player_id][stat_index] = new_stat;
	}
	
	public void setStat( Player player, int stat_index, int new_stat) {
		setStat( player.getId(), stat_index, new_stat);
	}
	
	public String toString() {
		return "Stats[p0: " + Arrays.toString( stats[0])+"]";
	}
	
	/**
	 * Zeroes every cell in place, keeping the existing row arrays.
	 */
	public void wipe() {
		for( int i=0; i < stats.length; i++) {
			Arrays.fill( stats[i], 0);
		}
	}
}
