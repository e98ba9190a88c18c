/*
 * Shows the help layout. The DipActivity base has already applied the settings, database and
 * locale by the time the layout is set.
 */
package com.game.drisk.app;

import android.os.Bundle;

import com.game.drisk.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends DipActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
	}
}
