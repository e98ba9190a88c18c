/*
 * Lets the user browse below a root folder in a dialog and pick one file. open lists a folder into
 * the adapter and keeps the sorted File array beside it. The up offset maps list rows back to that
 * array. onItemClick either opens a picked folder, which refills the same list, or passes a picked
 * file to the listener and closes.
 */
package com.game.drisk.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File chooser: lists the folders, then the files, of one folder below root. Picking a folder
 * opens it, ".." goes up (never above root) and picking a file reports it and closes.
 */
public class DialogFile extends Dialog implements AdapterView.OnItemClickListener {
	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}

	/**
	 * Folders always sort before files; within each group, names sort alphabetically without
	 * regard to case.
	 */
	private static final Comparator<File> FOLDERS_FIRST = new Comparator<File>() {
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory())
				return a.isDirectory() ? -1 : 1;
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private final File root;
	private final OnFileSelectedListener listener;
	private final ArrayAdapter<String> adapter;
	private File current;
	private File[] files;
	// 1 when the first row is "..", so row n shows files[n - up]
	private int up;

	/**
	 * A file as start opens the folder holding it.
	 */
	public DialogFile(Context context, File root, File start, OnFileSelectedListener listener) {
		super(context);

		this.root = root;
		this.listener = listener;

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);

		// Handing a file as start opens its parent folder, so the list shows the file among its
		// siblings.
		open(start.isFile() ? start.getParentFile() : start);
	}

	private void open(File folder) {
		current = folder;
		setTitle(folder.getAbsolutePath());

		files = folder.listFiles();
		// listFiles gives null for a folder it cannot read, and that case shows an empty list
		// rather than failing.
		if (files == null)
			files = new File[0];
		Arrays.sort(files, FOLDERS_FIRST);

		// With root /sdcard, the folder /sdcard/maps starts with "/sdcard/" and gets up = 1. The
		// folder /sdcard itself does not, so it gets up = 0 and there is no ".." at the root.
		up = folder.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator) ? 1 : 0;

		adapter.clear();
		if (up == 1)
			adapter.add("..");
		for (File file : files)
			adapter.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With up = 1, row 0 goes to the parent folder and row 3 picks files[2]; with up = 0, row
		// 3 picks files[3].
		File picked = position < up ? current.getParentFile() : files[position - up];

		if (picked.isDirectory()) {
			open(picked);
		} else {
			// The listener is told before the dialog is dismissed.
			listener.onFileSelected(picked);
			dismiss();
		}
	}
}
