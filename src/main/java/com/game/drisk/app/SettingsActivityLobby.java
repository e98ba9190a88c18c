/*
 * Shows the lobby settings screen.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.game.drisk.R;

public class SettingsActivityLobby extends PreferenceActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DipActivity.dipActivityCreate(this);
        
        addPreferencesFromResource(R.layout.settings_lobby);
        
        // lobby_password is disabled when the is_created extra is true and enabled when that extra
        // is false or absent.
        if (getIntent().getExtras() != null)
        {
            findPreference("lobby_password")
                .setEnabled(getIntent().getExtras().getBoolean("is_created", false)
                    ? false : true);
        }
    }
}
