/*
 * Shows the online game settings screen after DipActivity's common setup, with no further changes
 * to its preferences.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.game.drisk.R;

public class SettingsActivityMultiGame extends PreferenceActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DipActivity.dipActivityCreate(this);
        
        addPreferencesFromResource(R.layout.settings_game_online);
    }
}
