/*
 * Shows the online settings screen and turns push notification off when SettingsManager's play
 * service registration string is empty.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

public class SettingsActivityOnline extends PreferenceActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DipActivity.dipActivityCreate(this);
        
        addPreferencesFromResource(R.layout.settings_online);
        
        // Push is disabled, unchecked and labelled as unavailable, and notify_frequency loses its
        // dependency so that it stays enabled while the push box is off.
        if (SettingsManager.getPlayServiceReg().equals(""))
        {
            CheckBoxPreference notifyCheck =
                (CheckBoxPreference) findPreference("notify_push");
            notifyCheck.setEnabled(false);
            notifyCheck.setChecked(false);
            notifyCheck.setSummary(R.string.notify_push_disabled);
            
            Preference freqList =
                findPreference("notify_frequency");
            freqList.setEnabled(true);
            freqList.setDependency(null);
        }
    }
}
