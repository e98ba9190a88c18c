/*
 * Shows sixteen locally stored game statistics and can reset them all: overall game counts, the
 * human player's totals and the AI's totals. Each STAT_KEY constant names a value kept by
 * SettingsManager. populateStats reads each key and writes it into its matching TextView.
 * launchReset clears every key and then calls populateStats again, so the screen shows the cleared
 * values. Adding a statistic needs its key, a line in populateStats and a line in launchReset.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

public class LocalStatsActivity extends DipActivity {

	 /**
	  * Keys under which SettingsManager stores each count. Being public, they are visible to other
	  * classes that work with the same values.
	  */
	 public static final String STAT_KEY_GAMES_STARTED = "games_started";
	 public static final String STAT_KEY_GAMES_FINISHED = "games_finished";

	 public static final String STAT_KEY_PLAYER_WINS = "player_wins";
	 public static final String STAT_KEY_PLAYER_LOSSES = "player_losses";

	 public static final String STAT_KEY_PLAYER_TROOPS_RECRUITED = "player_troops_recruited";
	 public static final String STAT_KEY_PLAYER_TROOPS_KILLED = "player_troops_killed";
	 public static final String STAT_KEY_PLAYER_TROOPS_LOST = "player_troops_lost";

	 public static final String STAT_KEY_PLAYER_TERRITORY_CONQUERED = "player_territory_conquered";
	 public static final String STAT_KEY_PLAYER_TERRITORY_LOST = "player_territory_lost";

	 public static final String STAT_KEY_AI_WINS = "ai_wins";
	 public static final String STAT_KEY_AI_LOSSES = "ai_losses";

	 public static final String STAT_KEY_AI_TROOPS_RECRUITED = "ai_troops_recruited";
	 public static final String STAT_KEY_AI_TROOPS_KILLED = "ai_troops_killed";
	 public static final String STAT_KEY_AI_TROOPS_LOST = "ai_troops_lost";

	 public static final String STAT_KEY_AI_TERRITORY_CONQUERED = "ai_territory_conquered";
	 public static final String STAT_KEY_AI_TERRITORY_LOST = "ai_territory_lost";

	/**
	 * Looks up the view by resource id and shows the stored integer as decimal text. The current
	 * layout must contain a TextView with that id, or the cast or setText fails.
	 */
	private void populateStat(String key, int id) {
		TextView stat = (TextView)findViewById(id);
		
		stat.setText(Integer.toString(SettingsManager.getLocalStat(key)));
	}
	
	/**
	 * Runs on create and after a reset. The key and view id in each pair must match, or a value
	 * lands in the wrong field.
	 */
	private void populateStats() {
		populateStat(STAT_KEY_GAMES_STARTED, R.id.stat_value_games_started);
		populateStat(STAT_KEY_GAMES_FINISHED, R.id.stat_value_games_finished);
		populateStat(STAT_KEY_PLAYER_WINS, R.id.stat_value_player_wins);
		populateStat(STAT_KEY_PLAYER_LOSSES, R.id.stat_value_player_losses);
		populateStat(STAT_KEY_PLAYER_TROOPS_RECRUITED, R.id.stat_value_player_troops_recruited);
		populateStat(STAT_KEY_PLAYER_TROOPS_KILLED, R.id.stat_value_player_troops_killed);
		populateStat(STAT_KEY_PLAYER_TROOPS_LOST, R.id.stat_value_player_troops_lost);
		populateStat(STAT_KEY_PLAYER_TERRITORY_CONQUERED, R.id.stat_value_player_territory_conquered);
		populateStat(STAT_KEY_PLAYER_TERRITORY_LOST, R.id.stat_value_player_territory_lost);
		populateStat(STAT_KEY_AI_WINS, R.id.stat_value_ai_wins);
		populateStat(STAT_KEY_AI_LOSSES, R.id.stat_value_ai_losses);
		populateStat(STAT_KEY_AI_TROOPS_RECRUITED, R.id.stat_value_ai_troops_recruited);
		populateStat(STAT_KEY_AI_TROOPS_KILLED, R.id.stat_value_ai_troops_killed);
		populateStat(STAT_KEY_AI_TROOPS_LOST, R.id.stat_value_ai_troops_lost);
		populateStat(STAT_KEY_AI_TERRITORY_CONQUERED, R.id.stat_value_ai_territory_conquered);
		populateStat(STAT_KEY_AI_TERRITORY_LOST, R.id.stat_value_ai_territory_lost);
	}
	
	/**
	 * Its single View parameter is the form an android:onClick handler in a layout needs. It
	 * clears all sixteen keys, including games started and finished, and then redraws, so the
	 * reset shows at once without reopening the screen.
	 */
	public void launchReset(View v) {
		SettingsManager.clearLocalStat(STAT_KEY_GAMES_STARTED);
		SettingsManager.clearLocalStat(STAT_KEY_GAMES_FINISHED);
		
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_WINS);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_LOSSES);
		
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_RECRUITED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_KILLED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_LOST);
		
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TERRITORY_CONQUERED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TERRITORY_LOST);
		
		SettingsManager.clearLocalStat(STAT_KEY_AI_WINS);
		SettingsManager.clearLocalStat(STAT_KEY_AI_LOSSES);
		
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_RECRUITED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_KILLED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_LOST);
		
		SettingsManager.clearLocalStat(STAT_KEY_AI_TERRITORY_CONQUERED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TERRITORY_LOST);
		
		populateStats();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before populateStats, since findViewById searches it.
        setContentView(R.layout.local_stats);
        
        populateStats();
    }
}
