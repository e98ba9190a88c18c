/*
 * Shows the local game settings screen, optionally with the game mode setting locked.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

public class SettingsActivity extends PreferenceActivity
{
    public static final String EXTRA_DISABLE_MODE = "SettingsActivity.disableGameMode";
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // SettingsManager is pointed at the default shared preferences, and the custom locale is
        // applied before the preference screen is inflated, so the screen's strings use that
        // locale.
        SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        DipActivity.checkCustomLocale(this);
        
        addPreferencesFromResource(R.layout.settings_game_local);
        
        // With no extras the game_mode preference keeps its defaults; with the flag true it is
        // disabled and its summary explains why.
        if (getIntent().getExtras() != null)
        {
            findPreference("game_mode")
                .setEnabled(!getIntent().getExtras().getBoolean(EXTRA_DISABLE_MODE, false));
            findPreference("game_mode")
                .setSummary(getIntent().getExtras().getBoolean(EXTRA_DISABLE_MODE, false)
                    ? R.string.game_mode_explain_disabled : R.string.game_mode_explain);
        }
    }
}
