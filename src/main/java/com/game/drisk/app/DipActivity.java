/*
 * Every screen gets its set-up here before its own onCreate builds a layout. It points
 * SettingsManager at the shared preferences, makes sure the DatabaseAdapter exists, stores the
 * display density in a static field and applies the chosen locale. The static dip helpers read
 * that density, so they are only right after some context has passed through dipActivityCreate.
 */
package com.game.drisk.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.db.DatabaseAdapter;

import java.util.Locale;

/**
 * Base of every screen: sets up the settings, the database, the screen density and the chosen
 * locale before a subclass builds its layout, and converts dip sizes to pixels.
 */
public class DipActivity extends FragmentActivity {
	/**
	 * Stays 1 until a screen or receiver has been created, since GameActivity reads it in its
	 * constructor.
	 */
	private static float density = 1f;

	/**
	 * Applies the custom locale, or the device locale saved on the first run when none is chosen.
	 */
	public static void checkCustomLocale(Context context) {
		// The device locale is stored only on the first run. Later runs with no custom choice fall
		// back to that stored value, not to whatever the device uses now.
		if (SettingsManager.defaultLocale() == null)
			SettingsManager.putDefaultLocale(Locale.getDefault().toString());

		String custom = SettingsManager.customLocale();
		// An empty custom string counts as no choice. A tag "pt_BR" splits into language "pt" and
		// country "BR", while "de" gives language "de" with an empty country.
		String[] tag = (custom == null || custom.equals("") ? SettingsManager.defaultLocale() : custom).split("_");
		Locale locale = new Locale(tag[0], tag.length > 1 ? tag[1] : "");

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());

		// The configuration is rewritten only when the locale differs, so repeated calls with the
		// same choice change nothing.
		if (!locale.equals(config.locale)) {
			Log.v("drisk", "locale: " + locale);
			Locale.setDefault(locale);
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static int dip(int dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int)(dp * density + 0.5f);
	}

	public static float dip(float dp) {
		// The float form does no rounding, so 3 dp at density 1.5 stays 4.5.
		return dp * density;
	}

	/**
	 * Set-up for contexts that are not a DipActivity, such as preference screens and receivers.
	 */
	public static void dipActivityCreate(Context context) {
		// Uses the application context, so the preferences do not hold on to a single activity.
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));

		// The database is created only once per process; later screens reuse the existing
		// instance.
		if (DatabaseAdapter.getInstance() == null)
			DatabaseAdapter.create(context.getApplicationContext());

		// A static field that every screen and receiver overwrites with the same display's value.
		density = context.getResources().getDisplayMetrics().density;

		checkCustomLocale(context);
	}

	public static float getDensity() {
		return density;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Before super, so the locale is in place for anything the platform restores.
		dipActivityCreate(this);

		super.onCreate(savedInstanceState);
	}
}
