/*
 * Fixes choices for the whole build: isFreeVersion always reports the full build, and FONT is the
 * platform's default typeface.
 */
package com.game.drisk.app;

import android.graphics.Typeface;

/**
 * Build-wide choices: this is the full build, and text uses the platform's plain typeface.
 */
public class Drisk {
	public static final Typeface FONT = Typeface.DEFAULT;

	public static boolean isFreeVersion() {
		return false;
	}
}
