/*
 * A TextView that shows a game's turn time: a live countdown for active games, otherwise the label
 * matching the configured turn length. The caller sets the update time, turn length and active
 * flag with setValues and then calls update. The format and label arrays are loaded once and
 * shared by all instances.
 */
package com.game.drisk.multi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.game.drisk.R;

public class ListViewTimer extends TextView {
	private static String timerFormat;
	private static String[] timerValues;
	private static String[] timerLabels;
	
	private static String doSeconds(int time) {
		String out = "";
		if (time < 10)
			out = "0";
		out = out + time;
		return out;
	}
			
	private static String doMinutes(int time) {
		String out = "";
		if (time < 10)
			out = "0";
		out = out + time + ":";
		return out;
	}
	
	private static String doHours(int time) {
		String out = "";
		if (time != 0)
			out = time + ":";
		return out;
	}
	
	/**
	 * For 3725 seconds: 1 hour, 2 minutes and 5 seconds give 1:02:05; with zero hours that part is
	 * omitted, so 125 gives 02:05.
	 */
	private static String getFormatted(int timeLeft) {
		int hours = timeLeft / 3600;
		int minutes = (timeLeft % 3600) / 60;
		int seconds = timeLeft % 60;
		String finished = doHours(hours) + doMinutes(minutes) + doSeconds(seconds);
		String out = String.format(timerFormat, finished);
		return out;
	}

	private int updated;
	private int turnTime;
	private boolean active;
	
	public ListViewTimer(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (timerFormat == null) {
			timerFormat = context.getResources().getString(R.string.turn_timer_display_simple);
			timerValues = context.getResources().getStringArray(R.array.turn_values);
			timerLabels = context.getResources().getStringArray(R.array.turn_labels);
		}
	}
	
	private int getTimeLeft() {
		// The deadline is the update time plus the turn length, both in seconds; a deadline
		// already passed is clamped to 0.
		int out = updated + turnTime - MultiUtil.now();
		if (out < 0)
			out = 0;
		return out;
	}
	
	public void setValues(int updated, int limit, boolean active) {
		this.updated = updated;
		this.turnTime = limit;
		this.active = active;
	}
	
	public void update() {
		// A turn time of 0 shows the first label; an inactive game with an unlisted time keeps its
		// previous text.
		if (turnTime == 0) {
			setText(timerLabels[0]);
		} else if (active) {
			int timeLeft = getTimeLeft();
			setText(getFormatted(timeLeft));
		} else {
			int index = MultiUtil.linearSearch(timerValues, Integer.toString(turnTime));
			if (index != -1)
				setText(timerLabels[index]);
		}
	}

}
