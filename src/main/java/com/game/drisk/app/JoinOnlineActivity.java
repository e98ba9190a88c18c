/*
 * Lists online games a player can join, pages more of them in, and opens a lobby either by tapping
 * a row or by typing a game number. Loads go through the parent's loadBrowseGames, which is
 * overridden here to remember the offset. When gamesLoaded fires, the results are cached at that
 * offset, the list is rebuilt, the earlier scroll spot is restored and the refresh button is
 * enabled again. A filter dialog is filled from SettingsManager and written back when it is
 * cancelled, converting between stored value strings and spinner positions. The filter's map lists
 * drop their second entry, so every map conversion skips index 1 to keep positions aligned.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.util.Arrays;
import java.util.List;

public class JoinOnlineActivity extends OnlineListActivity {
  private EditText idInput;

  private View filterLayout;
  private AlertDialog.Builder filterDialog;

  /**
   * Offset of the most recent browse request, which gamesLoaded uses to cache the results at the
   * right place. It starts at Integer.MAX_VALUE, the same value loadGames passes for a fresh load.
   */
  private int browseOffset = Integer.MAX_VALUE;

  /**
   * List position and pixel offset of the first visible row. They are saved before a load-more
   * request and restored by scrollToLoaded once the games arrive.
   */
  private int scrollIndex;
  private int scrollY = 0;

  // filter related

  private int[] buildSelectedIndices(int array, String[] selectedValues) {
    // Maps each stored value string to its position in the values array named by array. The result
    // always has one entry per selected value, and a value that is not found keeps the default 0.
    int[] selectedIndices = new int[selectedValues.length];
    String[] indices = getResources().getStringArray(array);

    // the filter's map list leaves out the second entry

    if (array == R.array.map_files) {
      // For map_files, every entry except index 1 is copied so positions match the spinner's
      // shortened map_names list; for example, values [a, b, c, d] become [a, c, d], and c then
      // maps to position 1.
      String[] indicesFixed = new String[indices.length - 1];
      int index = 0;
      for (int i = 0; i < indices.length; i++) {
        if (i != 1) {
          indicesFixed[index] = indices[i];
          index++;
        }
      }
      indices = indicesFixed;
    }

    for (int i = 0; i < selectedValues.length; i++) {
      int position = MultiUtil.linearSearch(indices, selectedValues[i]);
      if (position != -1)
        selectedIndices[i] = position;
    }

    return selectedIndices;
  }

  /**
   * Compares the password typed into the prompt with the one shown in the game row. The lobby
   * opens with it only on an exact, case-sensitive match; otherwise the bad-password alert is
   * shown.
   */
  private void checkPasswordAndLaunch(final String realPassword,
      final String password, int id) {
    if (realPassword.equals(password))
      launchLobby(id, realPassword);
    else
      OnlineActivity.alertBadPassword(this, null);
  }

  /**
   * Asks for a game number in a numeric-only field. The field is kept in idInput because
   * processDirectInput reads it after the Join button is pressed.
   */
  private void directPrompt() {
    idInput = new EditText(this);
    idInput.setInputType(InputType.TYPE_CLASS_NUMBER);

    OnlineActivity.prompt(this, R.string.dialog_prompt_lobby, R.string.dialog_join, idInput, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        processDirectInput();
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    }).setCancelable(true);
  }

  /**
   * Looks the checkbox up in the inflated filter layout, so launchFilter must have set
   * filterLayout first.
   */
  private void doFilterDialogCheck(int id, boolean state) {
    CheckBox check = ((CheckBox) filterLayout.findViewById(id));
    check.setChecked(state);
  }

  /**
   * Overload for integer settings: the stored numbers are turned into strings so they can be
   * matched against the string values array the same way as the other filters.
   */
  private MultiSelectSpinner doFilterDialogList(int id, int labels, int values, int[] selectedValuesInt) {
    Log.v("drisk-m", "list int " + Arrays.toString(selectedValuesInt));

    // convert integer values to strings

    String[] selectedValues = MultiUtil.arrayIntToString(selectedValuesInt);

    // do the string version and return the spinner

    return setSpinnerValues(id, labels, buildSelectedIndices(values, selectedValues));
  }

  private MultiSelectSpinner doFilterDialogList(int id, int labels, int values, String[] selectedValues) {
    Log.v("drisk-m", "list " + Arrays.toString(selectedValues));
    return setSpinnerValues(id, labels, buildSelectedIndices(values, selectedValues));
  }

  private boolean getFilterDialogCheck(int id) {
    return ((CheckBox) filterLayout.findViewById(id)).isChecked();
  }

  /**
   * Does the reverse of buildSelectedIndices, turning the spinner's selected positions into
   * strings from the array passed as labels (callers pass the values array). For map_files, index
   * 1 is dropped first, so spinner position 1 yields the array's third entry.
   */
  private String[] getFilterDialogSpinner(int id, int labels) {
    MultiSelectSpinner spinner = (MultiSelectSpinner) filterLayout.findViewById(id);
    List<Integer> raw = spinner.getSelectedIndicies();
    String[] strings = getResources().getStringArray(labels);

    // the filter's map list leaves out the second entry

    if (labels == R.array.map_files) {
      String[] stringsFixed = new String[strings.length - 1];
      int index = 0;
      for (int i = 0; i < strings.length; i++) {
        if (i != 1) {
          stringsFixed[index] = strings[i];
          index++;
        }
      }
      strings = stringsFixed;
    }

    String[] values = new String[raw.size()];
    for (int i = 0; i < values.length; i++)
      values[i] = strings[raw.get(i)];
    return values;
  }

  /**
   * Used by refresh; it loads with Integer.MAX_VALUE rather than the cached offset that load-more
   * continues from.
   */
  private void loadGames() {
    loadBrowseGames(Integer.MAX_VALUE);
  }

  // filter related

  private void populateFilterDialog() {
    // Copies every saved filter into the dialog: the on/off checkboxes first, then each spinner's
    // item list and selection. Each checkbox and spinner pair corresponds to a key that
    // saveFilters writes back.
    doFilterDialogCheck(R.id.filter_password, SettingsManager.multiFilterPassword());
    doFilterDialogCheck(R.id.filter_full, SettingsManager.multiFilterFull());
    doFilterDialogCheck(R.id.filter_ai, SettingsManager.multiFilterAI());

    doFilterDialogCheck(R.id.filter_mode, SettingsManager.multiFilterMode());
    doFilterDialogCheck(R.id.filter_map, SettingsManager.multiFilterMap());
    doFilterDialogCheck(R.id.filter_deployment_own, SettingsManager.multiFilterDeploymentOwn());
    doFilterDialogCheck(R.id.filter_deployment_place, SettingsManager.multiFilterDeploymentPlace());
    doFilterDialogCheck(R.id.filter_fog, SettingsManager.multiFilterFog());
    doFilterDialogCheck(R.id.filter_supply, SettingsManager.multiFilterSupply());
    doFilterDialogCheck(R.id.filter_cards, SettingsManager.multiFilterCards());
    doFilterDialogCheck(R.id.filter_combat, SettingsManager.multiFilterCombat());
    doFilterDialogCheck(R.id.filter_turn_time, SettingsManager.multiFilterTurnTime());
    doFilterDialogCheck(R.id.filter_number_slots, SettingsManager.multiFilterNumberSlots());

    doFilterDialogList(R.id.filter_mode_value, R.array.game_mode_labels, R.array.game_mode_values, SettingsManager.multiFilterModeValue());
    // Maps pass map_names and map_files, the one pair whose second entry the filter leaves out.
    doFilterDialogList(R.id.filter_map_value, R.array.map_names, R.array.map_files, SettingsManager.multiFilterMapValue());
    doFilterDialogList(R.id.filter_deployment_own_value, R.array.deployment_own_labels, R.array.deployment_own_values,
        SettingsManager.multiFilterDeploymentOwnValue());
    doFilterDialogList(R.id.filter_deployment_place_value, R.array.deployment_place_labels, R.array.deployment_place_values,
        SettingsManager.multiFilterDeploymentPlaceValue());
    doFilterDialogList(R.id.filter_fog_value, R.array.boolean_labels, R.array.boolean_values, SettingsManager.multiFilterFogValue());
    doFilterDialogList(R.id.filter_supply_value, R.array.boolean_labels, R.array.boolean_values, SettingsManager.multiFilterSupplyValue());
    doFilterDialogList(R.id.filter_cards_value, R.array.card_style_labels, R.array.card_style_values, SettingsManager.multiFilterCardsValue());
    doFilterDialogList(R.id.filter_combat_value, R.array.combat_resolution_labels, R.array.combat_resolution_values,
        SettingsManager.multiFilterCombatValue());
    doFilterDialogList(R.id.filter_turn_time_value, R.array.turn_labels, R.array.turn_values, SettingsManager.multiFilterTurnTimeValue());
    doFilterDialogList(R.id.filter_number_slots_value, R.array.number_slots_labels, R.array.number_slots_values,
        SettingsManager.multiFilterNumberSlotsValue());
  }

  /**
   * Opens the lobby for the typed number with an empty password. Empty or non-numeric text, or a
   * number too large for an int, makes parseInt throw NumberFormatException, and a toast is shown
   * instead.
   */
  private void processDirectInput() {
    try {
      launchLobby(Integer.parseInt(idInput.getText().toString()), "");
    } catch (NumberFormatException e) {
      Toast.makeText(this, R.string.toast_bad_id, 2000).show();
    }
  }

  /**
   * Restores the scroll spot saved when Load more was tapped; setSelectionFromTop places row
   * scrollIndex scrollY pixels from the top of the list.
   */
  private void scrollToLoaded() {
    ListView list = (ListView) findViewById(R.id.gamesList);
    list.setSelectionFromTop(scrollIndex, scrollY);
  }

  /**
   * Fills a filter spinner with label strings and selects the given positions. For map_names,
   * index 1 is removed so the labels line up with the shortened values used by
   * buildSelectedIndices.
   */
  private MultiSelectSpinner setSpinnerValues(int id, int labels, int[] indices) {
    MultiSelectSpinner spinner = (MultiSelectSpinner) filterLayout.findViewById(id);

    Log.v("drisk-m", "set spinner [" + Arrays.toString(indices) + "] : " + Arrays.toString(getResources().getStringArray(labels)));

    String[] strings = getResources().getStringArray(labels);

    // the filter's map list leaves out the second entry

    if (labels == R.array.map_names) {
      String[] stringsFixed = new String[strings.length - 1];
      int index = 0;
      for (int i = 0; i < strings.length; i++) {
        if (i != 1) {
          stringsFixed[index] = strings[i];
          index++;
        }
      }
      strings = stringsFixed;
    }

    spinner.setItems(strings);
    spinner.setSelection(indices);

    return spinner;
  }

  // setup related

  private void showLoadMore() {
    // Here loaded is the count DatabaseAdapter reports, and getCountUnlimited is -1 when no total
    // is known. With a known total the label shows how many remain; for example, a total of 50
    // with 20 loaded gives 30.
    int loaded = DatabaseAdapter.getInstance().getCount(2);

    String labelLoadMore = getResources().getString(R.string.multi_load_more);

    if (getCountUnlimited() > -1)
      labelLoadMore = String.format(getResources().getString(R.string.multi_load_more_amount),
          getCountUnlimited() - loaded);

    ((TextView) findViewById(R.id.load_more_label)).setText(labelLoadMore);

    Log.v("drisk-m", "load more: loaded = " + loaded + ", unlimited = " + getCountUnlimited());

    FrameLayout loadMore = ((FrameLayout) findViewById(R.id.loadMoreButton));
    // The row is hidden when nothing is loaded. Otherwise it shows while fewer than the total are
    // loaded or the total is unknown, so 50 loaded of 50 hides it.
    if (loaded == 0)
      loadMore.setVisibility(View.GONE);
    else
      loadMore.setVisibility(loaded < getCountUnlimited() || getCountUnlimited() == -1 ? View.VISIBLE : View.GONE);
  }

  @Override
  public void doMainLayout() {
    setContentView(R.layout.multi_join);
  }

  public void enableRefresh() {
    View refresh = findViewById(R.id.reloadButton);
    refresh.setEnabled(true);
  }

  /**
   * Runs after a browse request finishes. It caches this page at the offset remembered by
   * loadBrowseGames, then rebuilds the list, which also updates the Load more row.
   */
  @Override
  protected void gamesLoaded() {
    super.gamesLoaded();

    GameState[] games = getGames();

    DatabaseAdapter.getInstance().cacheBrowseGames(games, browseOffset);

    // The list is rebuilt before scrolling so that the restored position refers to the new rows.
    populateList();
    scrollToLoaded();
    enableRefresh();
  }

  public void launchDirect(View view) {
    directPrompt();
  }

  /**
   * Builds a new dialog each time. filterLayout is kept in a field because the filter getters and
   * setters look up its views. Filters are saved from the cancel listener.
   */
  public void launchFilter(View view) {
    filterDialog = new AlertDialog.Builder(this);
    filterLayout = getLayoutInflater().inflate(R.layout.dialog_filter, null);
    filterDialog.setView(filterLayout);

    filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        saveFilters();
      }
    });

    populateFilterDialog();
    filterDialog.show();
  }

  /**
   * Starts the lobby screen with the game number and password as extras; an empty string is passed
   * when no password is needed.
   */
  public void launchLobby(int id, String password) {
    Intent lobby = new Intent(this, LobbyOnlineActivity.class);

    lobby.putExtra("com.game.drisk.LobbyGame", id);
    lobby.putExtra("com.game.drisk.LobbyPassword", password);

    startActivity(lobby);
  }

  /**
   * A row whose id text is load_more fetches the next page; any other row opens that game.
   */
  public void launchLobby(View view) {
    String idString = ((TextView) view.findViewById(R.id.list_game_id)).getText().toString();

    if (idString.equals("load_more")) {
      ListView list = (ListView) findViewById(R.id.gamesList);
      // Saves the first visible row and its top offset so scrollToLoaded can put the list back
      // after the page loads; with no child views the offset is 0.
      scrollIndex = list.getFirstVisiblePosition();
      View v = list.getChildAt(0);
      scrollY = (v == null) ? 0 : v.getTop();
      Log.v("drisk-m", "scroll Y => " + scrollY);
      loadBrowseGames(DatabaseAdapter.getInstance().getBrowseOffset());
    } else {
      // Every non-digit character in the label is removed before parsing, so "No. 42" becomes 42.
      String number = idString.replaceAll("[^0-9]", "");
      final String realPassword = ((TextView) view.findViewById(R.id.list_game_password)).getText().toString();
      final int gameID = Integer.parseInt(number);

      // Prompts for a password only when the game has one and the player is not already in that
      // game; otherwise the lobby opens with an empty password.
      if (!realPassword.equals("") && !DatabaseAdapter.getInstance().isCurrentPlayer(gameID)) {
        OnlineActivity.promptPassword(this, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            checkPasswordAndLaunch(realPassword, OnlineActivity.getPasswordInput(), gameID);
          }
        }, null);
      } else
        launchLobby(gameID, "");
    }
  }

  /**
   * Callers may pass null, in which case the reload button is looked up. The button stays disabled
   * until gamesLoaded or loadFail enables it again.
   */
  public void launchRefresh(View view) {
    if (view == null)
      view = findViewById(R.id.reloadButton);

    view.setEnabled(false);
    loadGames();
  }

  /**
   * Records the requested offset after the parent starts the load, so that gamesLoaded caches the
   * results at that offset.
   */
  @Override
  protected void loadBrowseGames(int offset) {
    super.loadBrowseGames(offset);

    browseOffset = offset;
  }

  @Override
  protected void loadFail() {
    super.loadFail();
    enableRefresh();
  }

  @Override
  public void loginComplete() {
    // After login only the list is rebuilt; no browse request is sent here.
    populateList();
  }

  @Override
  protected void populateList() {
    // Each rebuild attaches the click listener again and recalculates the Load more row.
    ListView list = (ListView) findViewById(R.id.gamesList);
    populateListSmall(list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        launchLobby(view);
      }
    });

    showLoadMore();
  }

  // filter related

  public void saveFilters() {
    // Writes each checkbox state, plus the selected value strings for filters with a spinner,
    // under keys matching the settings populateFilterDialog reads. It needs the layout from
    // launchFilter.
    SettingsManager.setMultiFilter("password", getFilterDialogCheck(R.id.filter_password));
    SettingsManager.setMultiFilter("full", getFilterDialogCheck(R.id.filter_full));
    SettingsManager.setMultiFilter("ai", getFilterDialogCheck(R.id.filter_ai));

    SettingsManager.setMultiFilter("mode", getFilterDialogCheck(R.id.filter_mode),
        getFilterDialogSpinner(R.id.filter_mode_value, R.array.game_mode_values));
    SettingsManager.setMultiFilter("map", getFilterDialogCheck(R.id.filter_map),
        getFilterDialogSpinner(R.id.filter_map_value, R.array.map_files));
    SettingsManager.setMultiFilter("deployment_own", getFilterDialogCheck(R.id.filter_deployment_own),
        getFilterDialogSpinner(R.id.filter_deployment_own_value, R.array.deployment_own_values));
    SettingsManager.setMultiFilter("deployment_place", getFilterDialogCheck(R.id.filter_deployment_place),
        getFilterDialogSpinner(R.id.filter_deployment_place_value, R.array.deployment_place_values));
    SettingsManager.setMultiFilter("fog", getFilterDialogCheck(R.id.filter_fog),
        getFilterDialogSpinner(R.id.filter_fog_value, R.array.boolean_values));
    SettingsManager.setMultiFilter("supply", getFilterDialogCheck(R.id.filter_supply),
        getFilterDialogSpinner(R.id.filter_supply_value, R.array.boolean_values));
    SettingsManager.setMultiFilter("cards", getFilterDialogCheck(R.id.filter_cards),
        getFilterDialogSpinner(R.id.filter_cards_value, R.array.card_style_values));
    SettingsManager.setMultiFilter("combat", getFilterDialogCheck(R.id.filter_combat),
        getFilterDialogSpinner(R.id.filter_combat_value, R.array.combat_resolution_values));
    SettingsManager.setMultiFilter("turn_time", getFilterDialogCheck(R.id.filter_turn_time),
        getFilterDialogSpinner(R.id.filter_turn_time_value, R.array.turn_values));
    SettingsManager.setMultiFilter("number_slots", getFilterDialogCheck(R.id.filter_number_slots),
        getFilterDialogSpinner(R.id.filter_number_slots_value, R.array.number_slots_values));
  }
}
