/*
 * Lists saved games found in the app's save folder on external storage and returns the user's
 * choice to the activity that started it. The SAVING extra selects the mode. In load mode a tap
 * returns the save's absolute path. In save mode a tap copies the save's name into the text field,
 * and the save button returns the typed name, asking first when it matches an existing save. A
 * long press offers deletion and then rebuilds the list from disk. Both modes finish with
 * RESULT_OK and put the result under "com.game.drisk.SaveFile" on the launching intent.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.game.drisk.R;
import com.game.drisk.SaveGame;

import java.io.File;
import java.util.ArrayList;

public class LocalSaveActivity extends DipActivity {

	public static final String SAVING = "com.game.drisk.IsSaving";

	public static final int LOAD_SELECT = 0;
	public static final int SAVE_SELECT = 1;
	
	/**
	 * True when the activity was launched with SAVING set. It is read once in onCreate and decides
	 * what a tap on a list item does.
	 */
	private boolean isSave;
	private ListView lv;
	
	/**
	 * Builds the list from disk each time it is called, so it reflects the folder as it is now.
	 */
	private SaveGameItem[] buildList() {
		ArrayList<SaveGameItem> saves = new ArrayList<SaveGameItem>();
		
		// Without mounted storage the user gets the storage alert and an empty array comes back.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdRoot = Environment.getExternalStorageDirectory();
			
			File folder = new File(sdRoot, "/Android/data/com.game.drisk/save/");
			
			// A missing folder means there are no saves yet, so the list is empty rather than an
			// error.
			if (!folder.isDirectory()) return new SaveGameItem[0];
	
			String[] files = folder.list(GameActivity.FILTER);
			
			Log.v("files", Integer.toString(files.length));
			
			for (int i = 0; i < files.length; i++) {
				try {
					File sf = new File(folder, files[i]);
					
					// Each file is parsed in full, and any exception skips only that file, so one
					// unreadable save does not hide the others.
					SaveGame sg = SaveGame.fromFile(sf.getAbsolutePath());
					
					saves.add(new SaveGameItem(sg, sf));
				} catch (Exception ex) {
					// saves that fail to load are left out of the list
				}
			}
		} else {
			OnlineActivity.alertStorageError(this, null);
		}
		
		return saves.toArray(new SaveGameItem[saves.size()]);
	}
	
	private void confirmDelete(final SaveGameItem saveGame, int p) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = getResources().getString(R.string.confirm_delete);
		
		String toDelete = String.format(title, saveGame.getName());
		
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(toDelete);
		
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteSave(saveGame.getSaveFile());

				// Rebuilding the adapter from disk after the delete keeps the list in step with
				// the folder.
				lv.setAdapter(new SaveAdapter(LocalSaveActivity.this, R.layout.save_item, buildList()));
			}
		});
		builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void confirmOverwrite(final String oldName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Reuses the confirm_delete format string, filled with the existing save's name, as the
		// overwrite question.
		String title = getResources().getString(R.string.confirm_delete);
		
		String toDelete = String.format(title, oldName);
		
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(toDelete);
		
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes returns the existing name so the caller gets that save's name back, while No
				// leaves the screen open for another choice.
				returnSaveName(oldName);
			}
		});
		builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteSave(File saveFile) {
		saveFile.delete();
	}
	
	public void itemClicked(SaveGameItem sgi) {
		if (isSave) {
			// In save mode the name goes into the field with the cursor at its end, ready for
			// editing.
			EditText et = (EditText)findViewById(R.id.save_name);
			
			et.setText(sgi.getName());
			et.setSelection(et.getText().length());
		} else {
			// Load mode returns the full path rather than the display name.
			launchGame(sgi.getSaveFile().getAbsolutePath());
		}
	}
	
	public void launchGame(String saveFile) {
		Log.v("drisk", "launchGame " + saveFile);
		
		// The result is put on the same intent that started this activity, so any extras it
		// already carried go back with it.
		Intent i = getIntent();
		
		i.putExtra("com.game.drisk.SaveFile", saveFile);
		
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_select);

    	LinearLayout mainFrame = (LinearLayout)findViewById(R.id.save_select);

    	// Defaults to load mode when the extra is absent.
    	isSave = getIntent().getBooleanExtra(SAVING, false);
    	
    	if (!isSave) {
    		// The name input row is removed entirely in load mode, so only the list shows.
    		mainFrame.removeView(findViewById(R.id.save_input));
    	} else {
	        ImageButton bSave = (ImageButton)findViewById(R.id.save_button);
	
			bSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { saveClicked(); }
			});
    	}

        lv = (ListView)findViewById(R.id.save_list);
        
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> av, final View v, int p, long id) {
					confirmDelete((SaveGameItem)lv.getItemAtPosition(p), p);
					
					// Returning true consumes the long press so it does not also fire the item
					// click.
					return true;
				}
        });
        
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.v("click", lv.getItemAtPosition(position).toString());
				itemClicked((SaveGameItem)lv.getItemAtPosition(position));
			}

		});
        
		lv.setAdapter(new SaveAdapter(this, R.layout.save_item, buildList()));
    }

    public void returnSaveName(String name) {
		Log.v("drisk", "returnSaveName " + name);

		Intent i = getIntent();
		
		i.putExtra("com.game.drisk.SaveFile", name);
		
		setResult(RESULT_OK, i);
		finish();
    }
    
    public void saveClicked() {
		String fileName = ((EditText)findViewById(R.id.save_name)).getText().toString();
		
		// An empty name does nothing. The match ignores case and passes on the stored name, so
		// typing "game1" when "Game1" exists asks to overwrite and, on Yes, returns "Game1".
		if (!fileName.equals("")) {
			int count = lv.getCount();
			for (int i = 0; i < count; i++) {
				SaveGameItem sgi = (SaveGameItem)lv.getItemAtPosition(i);
				
				if (sgi.getName().equalsIgnoreCase(fileName)) {
					confirmOverwrite(sgi.getName());
					return;
				}
			}
		
			// With no match, the typed name is returned unchanged.
			returnSaveName(fileName);
		}
    }
}
