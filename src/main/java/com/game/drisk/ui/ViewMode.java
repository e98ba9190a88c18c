/*
 * Holds the board's current view mode and answers, for that mode, whether a draw layer is drawn or
 * a view item is shown. Both answers come from a bit mask per mode, looked up by the mode's index.
 * cycleMode steps through the modes and wraps around.
 */
package com.game.drisk.ui;

import android.view.View;

import com.game.drisk.app.GameActivity;

/**
 * The board's view mode (GameActivity.VIEW_MODE_*) and, per mode, which draw layers and view items
 * are off. Draw layers: 0 background, 1 continents, 2 links, 3 territories, 4 highlights, 5 dice,
 * 6 mountains, 7 crosshair. View items: 1 cards icon, 3 cycle buttons, 4 centers, 6 animations.
 */
public class ViewMode {
	/**
	 * The number of modes, assuming VIEW_MODE_NODE is the last mode and the modes are numbered
	 * from 0.
	 */
	private static final int MODES = GameActivity.VIEW_MODE_NODE + 1;
	// Bit n set = draw layer n is off. The continent mode drops the highlights, so every continent
	// shows at full strength; the node mode drops the territory areas, so all links show.
	private static final int[] DRAW_OFF = { 0, 1 << 4, 1 << 3 };
	// Bit n set = view item n is hidden.
	private static final int[] VIEW_OFF = { 0, 0, 0 };

	private int mode;

	public ViewMode(int mode) {
		setMode(mode);
	}

	public void cycleMode() {
		// Goes from the last mode back to mode 0.
		setMode((mode + 1) % MODES);
	}

	public boolean draw(int layer) {
		// In mode 1 the mask is 16, so layer 4 (16 & 16) is off, while layer 3 (16 & 8 = 0) is
		// drawn.
		return (DRAW_OFF[mode] & (1 << layer)) == 0;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * @return View.VISIBLE or View.INVISIBLE
	 */
	public int getView(int item) {
		// Every entry of VIEW_OFF is 0, so every item is visible in every mode.
		return (VIEW_OFF[mode] & (1 << item)) == 0 ? View.VISIBLE : View.INVISIBLE;
	}

	public void setMode(int mode) {
		// Takes the value as given, without checking it; a value outside the modes makes draw and
		// getView index past their tables.
		this.mode = mode;
	}

	public boolean view(int item) {
		return getView(item) == View.VISIBLE;
	}
}
