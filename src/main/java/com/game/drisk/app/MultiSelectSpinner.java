/*
 * A spinner that keeps many choices at once. A tap opens a dialog of checkboxes, and the spinner
 * shows the chosen labels joined by commas. items and selected are parallel arrays of the same
 * length, and setItems keeps them that way. Each checkbox change writes back to selected at once
 * and redraws the single text row, so the OK button does not have to commit anything.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.game.drisk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner that allows several choices: a click opens a dialog of checkable labels, and the
 * spinner shows the chosen labels joined by commas.
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
	private final ArrayAdapter<String> adapter;
	/**
	 * The arrays start empty, so a tap before setItems opens an empty dialog and the spinner shows
	 * no row.
	 */
	private String[] items = new String[0];
	private boolean[] selected = new boolean[0];

	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		setAdapter(adapter);
	}

	private void showSelection() {
		StringBuilder text = new StringBuilder();

		// With items A, B, C and A and C chosen, the text is "A, C". With nothing chosen, the text
		// is an empty string.
		for (int i = 0; i < items.length; i++) {
			if (selected[i]) {
				if (text.length() > 0)
					text.append(", ");
				text.append(items[i]);
			}
		}

		// The adapter always holds exactly one row, the joined text.
		adapter.clear();
		adapter.add(text.toString());
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> indices = new ArrayList<Integer>();

		// Indices come back in ascending order, whatever order the user ticked them in.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i])
				indices.add(i);
		}

		return indices;
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the position in items, so it is also the position in selected.
		selected[which] = isChecked;
		showSelection();
	}

	@Override
	public boolean performClick() {
		// A new dialog is built on every tap from the current selected array, so it opens with the
		// boxes ticked as they were left.
		new AlertDialog.Builder(getContext())
			.setMultiChoiceItems(items, selected, this)
			.setPositiveButton(R.string.dialog_ok, null)
			.show();

		return true;
	}

	/**
	 * Replaces the labels and clears the selection.
	 */
	public void setItems(String[] items) {
		this.items = items;
		// Any earlier selection is lost, because the new array is all false.
		selected = new boolean[items.length];
		showSelection();
	}

	public void setSelection(int[] indices) {
		// Clears every choice first, so indices replaces the selection instead of adding to it. An
		// index outside items throws ArrayIndexOutOfBoundsException.
		Arrays.fill(selected, false);

		for (int index : indices)
			selected[index] = true;

		showSelection();
	}
}
