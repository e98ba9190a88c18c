/*
 * Runs the local-game setup screen: a map gallery, a row of player slots and a go button that
 * starts GameActivity. The chosen map and the slot states are saved to SettingsManager as they
 * change, and playerMap is also kept in the instance state across recreation. The go button is
 * enabled only while at least two slots are filled. Loading a save goes through LocalSaveActivity
 * with request code 0, and its result starts the game from that file. A context menu on the
 * gallery includes or excludes every map for the random pick.
 */
package com.game.drisk.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class LocalActivity extends DipActivity {
  public static final int LICENSE_ALLOWED = 1;
  public static final int LICENSE_DENIED = 2;
  public static final int LICENSE_UNCHECKED = 0;

  private ProgressDialog dialogInit;

  private MapSelectAdapter mapSelect;
  private ImageButton goButton;
  /**
   * Slot state per player, indexed by player id; a state of 1 means the slot is empty. It is
   * shared by the slot views, hasTwoPlayers and the game launch.
   */
  private int[] playerMap = null;

  private Bundle savedInstanceState;

  // context menu selection

  private void contextSelect(boolean state) {
    // Sets inclusion for every map from index 2 on, leaving the first two gallery entries alone. A
    // map whose checkbox view does not exist yet is written straight to settings; otherwise its
    // checkbox is toggled and the adapter is told to redraw.
    int mapCount = mapSelect.getCount();

    for (int i = 2; i < mapCount; i++) {
      if (mapSelect.getCheck(i) == null) {
        Log.v("drisk", "check[" + i + "] (" + mapSelect.getMapFile(i) + ") = " + mapSelect.getCheck(i));
        SettingsManager.putMapInclusion(mapSelect.getMapFile(i), state);
      } else {
        mapSelect.getCheck(i).setChecked(state);
        mapSelect.notifyDataSetChanged();
        Log.v("drisk", "check[" + i + "] (" + mapSelect.getMapFile(i) + ") = " + mapSelect.getCheck(i).isChecked());
      }
    }
  }

  /**
   * Creates the save folder on external storage if needed, then builds the gallery and the player
   * slots. The gallery starts at the saved map, writes each new selection back to settings and
   * sends taps to launchMapClick.
   */
  private void doMainLayout() {
    File saveDirectory = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.game.drisk/save/");
    if (!saveDirectory.exists())
      saveDirectory.mkdirs();

    setContentView(R.layout.local);

    mapSelect = new MapSelectAdapter(this, true);

    Gallery g = ((Gallery) findViewById(R.id.mapGallery));
    g.setAdapter(mapSelect);
    g.setSelection(mapSelect.getMapIndex(SettingsManager.mapFile()));
    registerForContextMenu(g);

    Log.v("drisk", "select map (" + SettingsManager.mapFile() + ") = " + mapSelect.getMapIndex(SettingsManager.mapFile()));

    g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        SettingsManager.putMapFile(mapSelect.getMapFile(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        launchMapClick();
      }
    });

    goButton = (ImageButton) findViewById(R.id.goButton);
    // Slots are filled from the stored player map; the loop reads one entry for each slot view.
    playerMap = SettingsManager.getPlayerMap();
    LinearLayout playerSelectLayout = (LinearLayout) findViewById(R.id.player_select);
    for (int i = 0; i < playerSelectLayout.getChildCount(); i++) {
      PlayerSelectSingle item = (PlayerSelectSingle) playerSelectLayout.getChildAt(i);
      item.set(this, i, playerMap[i]);
    }

    goButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        Log.v("touch", event.toString());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          goButtonDown(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          goButtonDown(false);
        }
        // Returning false leaves the event unconsumed, so the button keeps its normal press
        // handling; the game starts only on release.
        return false;
      }
    });

    // A recreated activity takes its player map from the saved instance state, replacing the copy
    // read from settings, before the go button state is set.
    if (savedInstanceState != null)
      playerMap = savedInstanceState.getIntArray("playerSelect");
    goButton.setEnabled(hasTwoPlayers());

    if (SettingsManager.mapTip())
      doMapTip();
  }

  // do first-time help tip

  private void doMapTip() {
    Toast.makeText(this, R.string.help_settings_map_toast, Toast.LENGTH_LONG).show();
    SettingsManager.putMapTip();
  }

  /**
   * Stores the chosen file's absolute path as the external map, then tells the gallery adapter to
   * redraw.
   */
  private void externalSelected(File file) {
    Log.v("drisk", "external selection: " + file.getAbsolutePath());

    SettingsManager.putMapFileExternal(file.getAbsolutePath());
    mapSelect.notifyDataSetChanged();
  }

  /**
   * Collects the map files from index 2 on that settings mark as included; the first two entries
   * of map_files are never in the random pool.
   */
  private static String[] getIncludedMapList(Resources res) {
    String[] mapFiles = res.getStringArray(R.array.map_files);
    ArrayList<String> included = new ArrayList<String>();

    for (int i = 2; i < mapFiles.length; i++)
      if (SettingsManager.mapInclusion(mapFiles[i]))
        included.add(mapFiles[i]);

    String[] includedStringList = included.toArray(new String[included.size()]);
    return includedStringList;
  }

  private static String getRandomIncludedMap(Resources res) {
    String includedStringList[] = getIncludedMapList(res);

    // With no map included, the random pick falls back to earth.
    if (includedStringList.length == 0)
      return "earth";

    return includedStringList[(new Random()).nextInt(includedStringList.length)];
  }

  /**
   * Acts only on release. An unavailable map brings up the update prompt. Otherwise "random" is
   * replaced by one of the included maps (for example, with two included maps nextInt(2) picks
   * index 0 or 1), and the player map goes along as an extra.
   */
  private void goButtonDown(boolean down) {
    if (!down) {
      Intent game = new Intent(this, GameActivity.class);
      String mapFile = SettingsManager.mapFile();

      if (!MapSelectAdapter.isMapAvailable(mapFile)) {
        OnlineActivity.promptUpdate(this);
      } else {
        game.putExtra("com.game.drisk.MapFile", mapFile.equals("random") ? getRandomIncludedMap(getResources()) : mapFile);
        game.putExtra("com.game.drisk.StartPlayerMap", playerMap);

        startActivity(game);
      }
    }
  }

  private void launchMapClick() {
    // Tapping a normal map shows the tip. Tapping the external entry opens DialogFile at the last
    // chosen file if it is still a file, and at the storage root otherwise.
    if (!SettingsManager.mapFile().equals("external"))
      doMapTip();
    else {
      File startDir = new File(SettingsManager.mapFileExternal());

      if (SettingsManager.mapFileExternal().equals("") || !startDir.isFile())
        startDir = Environment.getExternalStorageDirectory();

      DialogFile df = new DialogFile(this, Environment.getExternalStorageDirectory(), startDir, new DialogFile.OnFileSelectedListener() {
        @Override
        public void onFileSelected(File file) {
          externalSelected(file);
        }
      });

      df.show();
    }
  }

  /**
   * Counts slots whose state is not 1 and returns true as soon as a second one is found; for
   * example, states [0, 1, 2, 1] return true at index 2. With zero or one filled slot it returns
   * false.
   */
  public boolean hasTwoPlayers() {
    boolean haveTwo = true;
    int played = 0;

    // a state of 1 marks an empty player slot
    for (int i = 0; i < playerMap.length; i++) {
      if (playerMap[i] != 1) {
        played++;

        if (played == 2)
          return haveTwo;
      }
    }

    return false;
  }

  /**
   * Opens the save list in loading mode; onActivityResult checks for request code 0.
   */
  public void launchSelect(View view) {
    Intent select = new Intent(this, LocalSaveActivity.class);
    select.putExtra("com.game.drisk.IsSaving", false);

    startActivityForResult(select, 0);
  }

  public void launchSettings(View view) {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  public void launchStats(View view) {
    startActivity(new Intent(this, LocalStatsActivity.class));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.v("result", "req: " + requestCode + ", result: " + resultCode + ", data: " + data);

    // Only a successful result from the save list starts a game, passing on the chosen save file.
    if (requestCode == 0 && resultCode == RESULT_OK) {
      Intent game = new Intent(this, GameActivity.class);
      game.putExtra("com.game.drisk.SaveFile", data.getStringExtra("com.game.drisk.SaveFile"));
      startActivity(game);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.context_select_all) {
      contextSelect(true);
    } else if (item.getItemId() == R.id.context_select_none) {
      contextSelect(false);
    } else
      return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept so that doMainLayout can restore the player map after building the layout.
    this.savedInstanceState = savedInstanceState;
    SettingsManager.clearUseMultiplayer();

    doMainLayout();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.local_context_menu, menu);

    menu.setHeaderIcon(R.drawable.dialog_icon_drisk);
    menu.setHeaderTitle(R.string.local_context_header);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the player map so recreation keeps the slot choices; doMainLayout reads it back under
    // the same key.
    super.onSaveInstanceState(outState);

    if (playerMap != null)
      outState.putIntArray("playerSelect", playerMap);
  }

  public void playerMapChanged(PlayerSelectSingle view) {
    // Called when a slot view changes: it updates that player's entry, saves the whole map and
    // checks again whether the go button can be enabled.
    playerMap[view.getPlayerID()] = view.getPlayerState();
    SettingsManager.putPlayerMap(playerMap);
    goButton.setEnabled(hasTwoPlayers());
  }

  protected void showDialogInit() {
    // Builds a progress dialog that the user cannot cancel and shows it at once.
    dialogInit = new ProgressDialog(this);
    dialogInit.setTitle(R.string.app_name);
    dialogInit.setMessage(getResources().getText(R.string.dialog_initializing));
    dialogInit.setIcon(R.drawable.dialog_icon_drisk);
    dialogInit.setCancelable(false);
    dialogInit.setIndeterminate(false);
    dialogInit.show();
  }
}
