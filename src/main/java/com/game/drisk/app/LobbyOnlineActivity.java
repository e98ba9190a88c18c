/*
 * Runs the online multiplayer lobby screen. After login it rebuilds a lobby from a saved bundle,
 * starts a fresh unsaved lobby with game ID 0, or asks LoaderLobby to fetch an existing one.
 * Loaders and posters get the shared Handler and the callback runnables through the getter
 * methods; those runnables call lobbyLoaded, lobbyPosted, slotPosted, invitesSent or showError,
 * and showError reads the errorCode that setErrorCode stored. The gameState field is the one model
 * that slot views, the overlay and the posters read and edit. lobbyState moves from default to
 * deploying to launched, and a launched lobby finishes itself on create or resume.
 */
package com.game.drisk.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.LoaderLobby;
import com.game.drisk.multi.LoaderPersistent;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterLobby;
import com.game.drisk.multi.PosterSendInvite;
import com.game.drisk.multi.PosterSlot;
import com.game.drisk.multi.Protocol;
import com.game.drisk.ui.overlay.Overlay;

/**
 * This class manages the behavior of loading and displaying the Multiplayer
 * Online Lobby. It launches GameActivity once the game is deployed.
 */
public class LobbyOnlineActivity extends OnlineActivity {

	/**
	 * A lobby whose game does not exist yet on the server never counts as joined, so the database
	 * lookup runs only for existing games.
	 */
	public boolean isCurrentPlayer() {
		if (!gameState.gameExists())
			return false;
		return DatabaseAdapter.getInstance().isCurrentPlayer(gameState.getGameID());
	}

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so runnables posted to it can touch views.
     */
    private Handler handler = new Handler();

    /**
     * Runnable to process a reload from the server.
     */
    private Runnable lobbyLoadedRunnable = new Runnable() {
        public void run() {
            lobbyLoaded();
        }
    };

    /**
     * Runnable to process the post of a game.
     */
    private Runnable lobbyPostedRunnable = new Runnable() {
        public void run() {
            lobbyPosted();
        }
    };

    /**
     * Runnable to process a post of the participants.
     */
    private Runnable slotPostedRunnable = new Runnable() {
        public void run() {
            slotPosted();
        }
    };

    /**
     * Runnable to process the sending of invites.
     */
    private Runnable invitesRunnable = new Runnable() {
        public void run() {
           invitesSent();
        }
    };

    /**
     * Runnable to handle an error response from the server.
     */
    private Runnable errorRunnable = new Runnable() {
        public void run() {
            // showError branches on errorCode, so setErrorCode must run before this runnable is
            // posted; otherwise the previous code, or ERROR_NONE, is used.
            showError();
        }
    };

    /**
     * Starts as ERROR_NONE. slotPosted hands it to gameState.setUpdated and then resets it, so a
     * code from one post does not carry into the next one.
     */
    private int errorCode = Protocol.ERROR_NONE;

    /**
     * Intent extra keys. The password extra is compared in passwordCheck. The game ID extra is
     * read in loginComplete, where a missing value gives 0 and so a new lobby, and in showError
     * for ERROR_GAMEID.
     */
    public static final String LOBBY_PASSWORD = "com.game.drisk.LobbyPassword";
    public static final String LOBBY_GAME_ID = "com.game.drisk.LobbyGame";

    private static final int STATE_DEFAULT = 0;

    private static final int STATE_DEPLOYING = 1;

    private static final int STATE_LAUNCHED = 2;

    /**
     * Saved in onSaveInstanceState and restored in onCreate. launchDeploy and automaticLaunch set
     * it to deploying, which lets lobbyPosted open the game. launchGameActivity, and showError for
     * a started game, set it to launched, which makes onCreate and onResume finish.
     */
    private int lobbyState = STATE_DEFAULT;

    private GameState gameState;

    /**
     * Holds the password once passwordValidate has accepted it. It survives recreation through the
     * bundle, so passwordCheck can check it again without prompting.
     */
    private String lobbyPassword = null;

    private MapGallery mapGallery;

    private MapSelectAdapter mapSelect;

    // loader to retrive lobby or game
    private LoaderLobby lobbyLoader = new LoaderLobby(this);
    // poster to send whole lobby
    private PosterLobby lobbyPoster = new PosterLobby(this);
    // poster to send subsets of lobby
    private PosterSlot slotPoster = new PosterSlot(this);

    // current user slot from the last time lobby was polled
    private int savedUserSlot;

    // long poll class for the lobby
    private LoaderPersistent multiPersistent;

    // bundle to hold lobby information
    private Bundle lobbyInstance;

    /**
     * Sets the main layout and the map gallery.
     */
    @Override
    public void doMainLayout() {
        setContentView(R.layout.multi_lobby);
        mapSelect = new MapSelectAdapter(this, false);
        mapGallery = (MapGallery) findViewById(R.id.mapGallery);
        mapGallery.setAdapter(mapSelect);
        // The first selection comes from the user's saved lobby map. mapSelected ignores events
        // while gameState is still null, so this cannot change a lobby before login.
        mapGallery.setSelection(mapSelect.getMapIndex(SettingsManager.lobbyMapFile()));
        mapGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> view, View arg1, int position, long arg3) {
                mapSelected(position);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Called when a new map has been selected. Updates current game and
     * settings for the map for new games.
     * 
     * @param id
     */
    protected void mapSelected(int id) {
        if (gameState != null) {
            gameState.setMap(mapSelect.getMapFile(id));
            // updateViews disables the gallery for non-creators and for creators of existing
            // lobbies without a password. A pick is therefore saved as the default map only in a
            // new lobby or in a passworded lobby owned by this user; otherwise it changes only
            // gameState.
            if (mapGallery.isEnabled()) {
                SettingsManager.putLobbyMapFile(gameState.getMap());
            }
        }
    }

    /**
     * Selects the given map in the map gallery.
     * 
     * @param map
     */
    protected void setMap(String map) {
        int position = mapSelect.getMapIndex(map);
        Log.v("drisk-m", "set map " + map + ", pos -> " + position);
        mapGallery.setSelection(position);
    }

    /**
     * Restores the lobby state from a saved instance and finishes if the game
     * was already launched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            lobbyState = savedInstanceState.getInt("lobbyState");
            lobbyPassword = savedInstanceState.getString("lobbyPassword");
        }
        // finish() does not stop the rest of onCreate, so the saved lobby bundle below is still
        // captured.
        if (lobbyState == STATE_LAUNCHED) {
            finish();
        }
		Log.v("drisk-m", "set lobby bundle -> " + (savedInstanceState != null));
        // A bundle counts as a saved lobby only when it carries an "_id" int. loginComplete then
        // rebuilds gameState from it instead of loading from the server.
        if (savedInstanceState != null && savedInstanceState.getInt("_id", -1) != -1) {
            lobbyInstance = savedInstanceState;
        }
    }

    /**
     * Handle onPause() and stop multiplayer persistent.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The long poll is stopped and cleared, so onResume builds a fresh one through
        // doPersistent. gameUpdated checks for null and drops updates that arrive while paused.
        if (multiPersistent != null) {
            multiPersistent.kill();
            multiPersistent = null;
        }
    }

    /**
     * Handle onResume() and launch multiplayer persistent
     */
    @Override
    public void onResume() {
        super.onResume();
        // Before login gameState is null, so the long poll waits until updateViews calls
        // doPersistent.
        if (lobbyState == STATE_LAUNCHED) {
            finish();
        } else if (gameState != null) {
           doPersistent();
        }
    }
    
    /**
     * Handle onSaveInstanceState() and save current lobby state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		Log.v("drisk-m", "save lobby bundle");
        // Before login only the state and password are saved. With no "_id" in the bundle,
        // onCreate will not treat it as a saved lobby and the lobby is loaded again from the
        // intent.
        if (gameState != null) {
            gameState.saveLobbyToBundle(outState);
        }
        outState.putInt("lobbyState", lobbyState);
        outState.putString("lobbyPassword", lobbyPassword);
    }

    /**
     * Clears the player slot selection for a player slot.
     * 
     * @param players List of players.
     * @param slot Player slot to clear.
     */
    private void clearSlotSelf(LinearLayout players, int slot) {
        // Slot views are tagged with their slot number as a string, for example "2" for slot 2. A
        // MultiPSelect with that tag must exist, or the cast result is null and clearSelf fails.
        MultiPSelect selectView = (MultiPSelect) (players.findViewWithTag(Integer.toString(slot)));
        selectView.clearSelf();
    }

    /**
     * Hooks all slot views to the provided multiplayer lobby.
     * 
     * @param creatorID ID of the lobby creator.
     */
    private void hookSlotViews(LinearLayout players, int creatorID) {
        // Only MultiPSelect children are hooked; other views in the list are skipped. Each one
        // gets the creator ID so it can behave as the creator's or a participant's slot.
        for (int i = 0; i < players.getChildCount(); i++) {
            View playerView = players.getChildAt(i);
            if (playerView instanceof MultiPSelect) {
                MultiPSelect selectView = (MultiPSelect) playerView;
                selectView.setLobby(this, creatorID);
            }
        }
    }

    /**
     * Moves a player name from one slot to another.
     * 
     * @param from Slot to move from.
     * @param to Slot to move to.
     */
    private void moveSlotName(int from, int to) {
        // This moves only the working name. The names reach the lobby when doApplySlot or
        // postFullLobby calls commitWorkingNames.
        gameState.moveWorkingName(from, to);
    }

    private Overlay getOverlay() {
        return (Overlay) findViewById(R.id.overlay);
    }

    public void lobbyLoaded() {
        // The loaded lobby replaces gameState outright, so local unsent slot or name edits are
        // lost on every reload.
        gameState = lobbyLoader.getLobby();
        Log.v("drisk-m", "lobbyLoaded: " + gameState.toString());
        DatabaseAdapter.getInstance().markInviteRead(gameState.getGameID());
        cacheSyncLobby();
        // The cache is synced and the invite marked read before the map check. With a missing map
        // file the views are never filled and the alert's button closes the activity.
        if (!hasMapFile(this, gameState.getMap())) {
            alertMapUpdate(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            // The order matters: settings first, then views and overlay, then the current slot,
            // the reload button and the dialog. Only after that does passwordCheck run, so any
            // prompt appears over a fully shown lobby.
            SettingsManager.setMultiSettings(gameState);
            updateViews();
            populateOverlay();
            savedUserSlot = currentUserSlot();
            setReloadEnabled(true);
            clearDialog(false);
            passwordCheck();
        }
    }
    
    /**
     * Check to see if we need to prompt the user for a password.
     */
    private void passwordCheck() {
        // public game, no problem
        if (gameState.getPassword().equals("")) {
            return;
        }
        // from invite screen with correct password
        String pass = getIntent().getStringExtra(LOBBY_PASSWORD);
        if (pass != null && pass.equals(gameState.getPassword())) {
            return;
        }
        // current player, no problem
        if (DatabaseAdapter.getInstance().isCurrentPlayer(gameState.getGameID())) {
            // A database entry is not enough on its own; the account must still sit in a slot of
            // the loaded players array, since -1 means it does not.
            int pos = MultiUtil.linearSearch(gameState.getPlayers(), getAccount().getID());
            if (pos != -1) {
                return;
            }
        }
        // not current player, or no player slot
        if (lobbyPassword == null) {
            pass = getIntent().getStringExtra(LOBBY_PASSWORD);
        } else {
            pass = lobbyPassword;
        }
        // check password
        if (pass == null || pass.equals("")) {
            passwordPrompt();
        } else {
            passwordValidate(pass);
        }
    }
    
    /**
     * Prompt the user for the password.
     */
    private void passwordPrompt() {
        // OK sends the typed text to passwordValidate and Cancel finishes the activity, so the
        // only way to stay is a matching password.
        promptPassword(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                passwordValidate(OnlineActivity.getPasswordInput());
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    
    /**
     * Validate the use input. If bad, prompt again.
     * @param pass
     */
    private void passwordValidate(String pass) {
        // A wrong password leads to an alert and then a new prompt, repeating until it matches or
        // the user cancels. A match is stored in lobbyPassword for later checks and for
        // recreation.
        if (!gameState.getPassword().equals(pass)) {
            alertBadPassword(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    passwordPrompt();
                }
            });
        } else {
            lobbyPassword = pass;
        }
    }

    /**
     * Populates the overlay with the current lobby.
     */
    private void populateOverlay() {
        // The layout may have no overlay, in which case nothing happens. Both branches fill the
        // overlay, but only a user who holds a slot can interact with it.
        if (getOverlay() == null) {
            return;
        }
        // only enable the overlay for players in a slot
        if (currentUserSlot() == -1) {
            getOverlay().populate(this, gameState);
            getOverlay().setEnabled(false);
        } else {
            getOverlay().populate(this, gameState);
            getOverlay().setEnabled(true);
        }
    }

    /**
     * Restores the working name for a player slot.
     * @param pos Position to restore.
     */
    public void restoreSlotName(int pos) {
        gameState.restoreWorkingName(pos);
    }

    /**
     * Clear and save the name for this player slot.
     * @param pos Player slot to clear.
     */
    public void clearSlotName(int pos) {
        gameState.clearWorkingName(pos);
    }

    public Runnable getErrorRunnable() {
        return errorRunnable;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public Runnable getInvitesRunnable() {
        return invitesRunnable;
    }

    public GameState getLobby() {
        return gameState;
    }

    public Runnable getLobbyLoadedRunnable() {
        return lobbyLoadedRunnable;
    }

    public Runnable getLobbyPostedRunnable() {
        return lobbyPostedRunnable;
    }

    public int getPlayer(int whichPlayer) {
        // Reads the raw players array without a bounds check, so whichPlayer must be a valid slot
        // index.
        return gameState.getPlayers()[whichPlayer];
    }

    public int getPlayerID(int whichPlayer) {
        int id = gameState.getPlayerID(whichPlayer);
        // Slot IDs below 100 are replaced with this account's ID. Example: an ID of 5 returns the
        // account ID, while 1234 is returned unchanged.
        if (id < 100) {
            return getAccount().getID();
        } else {
            return id;
        }
    }

    public String getPlayerName(int whichPlayer) {
        return gameState.getPlayerName(whichPlayer);
    }

    public String[] getPlayerNames() {
        return gameState.getPlayerNames();
    }

    public int[] getPlayers() {
        return gameState.getPlayers();
    }

    public Runnable getSlotPostedRunnable() {
        return slotPostedRunnable;
    }

    public void hideApplyButton() {
        findViewById(R.id.applyButton).setVisibility(View.GONE);
    }

    public void launchApply(final View v) {
        
        // There are three paths. With no player slot the user is alerted. The owner posts the
        // whole lobby, and for a lobby not yet on the server a button press (non-null v) is
        // confirmed first. Anyone else posts only the slot changes.
        if (!gameState.hasPlayerSlot()) {
            alertNeedPlayerSlot(this);
        } else if (gameState.ownedBy(getAccount().getID())) {
            if (v ==null || gameState.gameExists()) {
                doApplyLobby(v);
            } else {
                confirmCreate(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doApplyLobby(v);
                    }
                });
            }
        } else {
            doApplySlot(v);
        }
    }
    
    private void doApplyLobby(View v) {
        // Only the deploy path, which passes a null view, marks the post as new. That makes
        // postFullLobby pick a random map if one is needed.
        boolean createOption = v == null;
        postFullLobby(createOption);
    }
    
    private void doApplySlot(View v) {
        dialogDrisk(R.string.multi_sending_lobby);
        // Working names are committed into gameState before the slot poster sends.
        gameState.commitWorkingNames();
        slotPoster.post();
    }

    public void launchChat(final View v) {
        getOverlay().launchChat(true);
    }

    public void launchDelete(View v) {
       confirmDelete(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteLobby();
            }
        });
    }
    
    private void deleteLobby() {
        dialogDrisk(R.string.multi_sending_lobby);
        // Deletion goes through the same slot poster as a slot apply, behind the same sending
        // dialog.
        slotPoster.post();
    }

    public void launchDeploy(View v) {
        // The state is set before posting, so lobbyPosted can launch the game when the post
        // returns and canDeploy holds. The null view skips the create confirmation.
        lobbyState = STATE_DEPLOYING;
        launchApply(null);
    }

    /**
     * Launch the invite window.
     * 
     * @param sender
     */
    public void launchInvites(View sender) {
        FriendshipUtils.FriendSelectListener listener = new FriendshipUtils.FriendSelectListener() {
            public void friendsSelected(Friendship f[]) {
                // An empty selection sends nothing. Each friendship is turned into the other
                // party's ID, relative to this account.
                if (f.length == 0)
                    return;
                int arr[] = new int[f.length];
                for (int i = 0; i < f.length; i++) {
                    arr[i] = f[i].getOtherID(getAccount().getID());
                }
                sendInvites(arr);
            }
        };
        FriendshipUtils.doFriendSelect(this, true, listener);
    }

    @Override
    public void loginComplete() {
        // Once a lobby exists a repeated login callback changes nothing. Otherwise the order is: a
        // saved bundle first, then a new lobby when the intent has no game ID (0), and otherwise a
        // server load.
        if (gameState != null) { 
            return;
        }
        int gameId = getIntent().getIntExtra(LOBBY_GAME_ID, 0);
        if (lobbyInstance != null) {
            Log.v("drisk-m", "read lobby bundle");
            gameState = new GameState(getAccount().getID());
            // Current lobby settings are grabbed first and the bundle is read after, so the
            // bundle's values are applied last.
            gameState.grabLobbySettings();
            gameState.readLobbyFromBundle(lobbyInstance);
            updateViews();
            populateOverlay();
        } else if (gameId == 0) {
            // The new lobby has game ID 0. updateViews hides delete, invite and apply for it, and
            // doPersistent starts no long poll until it has a server ID.
            gameState = new GameState(getAccount().getID());
            gameState.newLobby(getAccount(), SettingsManager.lobbyMapFile());
            // The creator starts in the slot saved in their settings.
            movePlayerTo(SettingsManager.lobbyCreatorSlot());
            updateViews();
        } else {
            loadLobby(gameId);
        }
    }
    
    /**
     * Move the current player to the selected slot.
     * @param newPos
     */
    public void movePlayerTo(int newPos) {
        // Example: moving from slot 1 to slot 3 sets slot 1 to 0, moves the working name from 1 to
        // 3, clears slot 1's view and puts the account ID in slot 3. A user with no slot just gets
        // their username written into the new slot. setSlot enables Apply.
        int oldPos = currentUserSlot();
        if (oldPos != -1) {
            setSlot(oldPos, 0);
            moveSlotName(oldPos, newPos);
            LinearLayout playersView = (LinearLayout) findViewById(R.id.gamePlayers);
            clearSlotSelf(playersView, oldPos);
        } else {
            setSlotName(newPos, getAccount().getUsername());
        }
        setSlot(newPos, getAccount().getID());
    }

    /**
     * Update views, such as the list of participants.
     */
    private void updateViews() {
        boolean isCreator = gameState.ownedBy(getAccount().getID());
        // Game ID 0 means the lobby is not on the server yet, so the server-only buttons are
        // hidden. For an existing lobby the creator's controls depend on whether a password is
        // set.
        if (gameState.getGameID() == 0) {
            // hide delete, invite and apply buttons
            findViewById(R.id.deleteButton).setVisibility(View.GONE);
            findViewById(R.id.inviteButton).setVisibility(View.GONE);
            findViewById(R.id.applyButton).setVisibility(View.GONE);
        } else {
            if (isCreator) {
            	// if password enabled, enable apply button
                if (gameState.isPassworded()) {
                    showApplyButton();
                    findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                    mapGallery.setEnabled(true);
                } else {
                    hideApplyButton();
                    findViewById(R.id.settingsButton).setVisibility(View.GONE);
                    mapGallery.setEnabled(false);
                }
                findViewById(R.id.createButton).setVisibility(View.GONE);
                findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
                findViewById(R.id.deleteButton).setEnabled(true);
                findViewById(R.id.inviteButton).setVisibility(View.VISIBLE);
            } else {
                mapGallery.setEnabled(false);
            }
            showReloadButton();
            showGameDetails();
        }
        findViewById(R.id.gameBox).setVisibility(View.VISIBLE);
        LinearLayout playersView = (LinearLayout) findViewById(R.id.gamePlayers);
        hookSlotViews(playersView, gameState.getCreatorID());
        setMap(gameState.getMap());
        // This block runs after either branch and overrides what it set. Non-creators see Apply
        // disabled until setSlot enables it, and Invite only while they hold a slot.
        if (!isCreator) {
            findViewById(R.id.goButton).setVisibility(View.INVISIBLE);
            showApplyButton();
            findViewById(R.id.applyButton).setEnabled(false);
            findViewById(R.id.deleteButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.settingsButton).setVisibility(View.GONE);
            findViewById(R.id.inviteButton).setVisibility(currentUserSlot() == -1 ? View.INVISIBLE : View.VISIBLE);
        }
        findViewById(R.id.lobbyButtons).setVisibility(View.VISIBLE);
        enableDisableGo();
        // Every view refresh also makes sure the long poll is running, which is how it first
        // starts after a load or a post.
        doPersistent();
    }

    public void launchMoreSettings(View v) {
        Overlay.launchMoreSettings(this,gameState);
    }
    
    public void launchRefresh(View v) {
        // The result arrives through lobbyLoaded, which replaces gameState with the server copy.
        loadLobby(gameState.getGameID());
    }

    /**
     * Launch the lobby settings activity.
     */
    public void launchSettings(View v) {
        Intent poster = new Intent(this, SettingsActivityLobby.class);
        // Tells the settings screen whether the lobby already exists on the server.
        poster.putExtra("is_created", gameState.gameExists());
        startActivity(poster);
    }

    /**
     * The slot of the current user in this lobby.
     * 
     * @return the slot, or -1 if the user has no slot
     */
    public int currentUserSlot() {
        // Returns the slot index, or -1 when the account is in no slot; every caller here relies
        // on -1 meaning "no slot".
        return GameState.playersContains(gameState.getPlayers(), getAccount().getID());
    }

    private void loadLobby(int gameId) {
        // Reload stays disabled until lobbyLoaded turns it back on, which stops overlapping loads
        // from the button.
        setReloadEnabled(false);
        dialogDrisk(R.string.multi_loading_lobby);
        lobbyLoader.setGameID(gameId);
        lobbyLoader.load();
    }

    /**
     * Handles a lobby post. Will attempt to launch the game if the player is
     * ready.
     */
    public void lobbyPosted() {
        showApplyButton();
        showReloadButton();
        showGameDetails();
        // The same cache calls as cacheSyncLobby's in-slot branch, without the sync with argument
        // 2.
        DatabaseAdapter.getInstance().cacheSyncGame(gameState, 1);
        DatabaseAdapter.getInstance().deleteGame(gameState, 3);
        // Launching needs both a deploy request and a lobby that canDeploy. Otherwise the views
        // are refreshed, the dialog is closed and Apply stays usable.
        if (lobbyState == STATE_DEPLOYING && gameState.canDeploy()) {
            launchGameActivity();
        } else {
            SettingsManager.setMultiSettings(gameState);
            updateViews();
            populateOverlay();
            clearDialog();
            findViewById(R.id.applyButton).setEnabled(true);
        }
    }

    /**
     * Once a game is updated from the server, this is called
     */
    public void gameUpdated() {
        // Updates are dropped once the long poll has been stopped in onPause, or while a dialog is
        // loading, so reloads do not pile up.
        if (multiPersistent == null) {
            return;
        }
        if (isLoading()) {
            return;
        }
        launchRefresh(null);
    }

    /**
     * Once a chat is updated. Will show the new chat notice if the overlay is
     * closed.
     */
    public void chatUpdated() {
        // A poll tied to a different game ID belongs to an old lobby and is ignored.
        if (multiPersistent == null || multiPersistent.getGameID() != gameState.getGameID()) {
            return; // chat has moved, do nothing
        }
        if (isLoading()) { 
            return;
        }
        getOverlay().launchChat(false);
        // A new-chat notice appears only when the overlay is closed, since an open overlay already
        // shows the chat.
        if (!getOverlay().isOpen()) {
            getOverlay().showNewChat();
        }
    }

    /**
     * Handles a post of the whole lobby. Will post the lobby in the background
     * and start a dialog.
     */
    public void postFullLobby(final boolean isNew) {
        dialogDrisk(R.string.multi_sending_lobby);
        // Only the owner copies their current lobby settings into gameState, so a participant's
        // post keeps the settings that were loaded.
        if (gameState.ownedBy(getAccount().getID())) {       	
            gameState.grabLobbySettings();
        }
        gameState.commitWorkingNames();
        if (isNew) {
            // A random map is chosen only for a new post; an existing lobby keeps its map.
            gameState.pickRandomMapIfNeeded(getResources());
        }
        lobbyPoster.post();
    }

    /**
     * Launch the game activity class to play the game.
     */
    private void launchGameActivity() {
        SettingsManager.setMultiSettings(gameState);
        Intent poster = new Intent(this, GameActivity.class);
        poster.putExtra("com.game.drisk.MultiplayerInit", true);
        poster.putExtra("com.game.drisk.MapFile", gameState.getMap());
        poster.putExtra("com.game.drisk.Multiplayer", gameState.getGameID());
        // The start player map comes from the raw players array, while the players extra has its
        // open slots closed by MultiUtil.
        poster.putExtra("com.game.drisk.StartPlayerMap", MultiUtil.buildMapPlayer(gameState
                .getPlayers()));
        poster.putExtra("com.game.drisk.MultiplayerPlayers", MultiUtil
                .closeOpenSlots(gameState.getPlayers()));
        poster.putExtra("com.game.drisk.MultiplayerNames", gameState.getPlayerNames());
        poster.putExtra("com.game.drisk.AccountID", getAccount().getID());
        // The state is set before startActivity, so returning to this lobby finishes it in
        // onResume. The cache is synced with argument 1 and cleared for arguments 3 and 2.
        lobbyState = STATE_LAUNCHED;
        DatabaseAdapter.getInstance().cacheSyncGame(gameState, 1);
        DatabaseAdapter.getInstance().deleteGame(gameState, 3);
        DatabaseAdapter.getInstance().deleteGame(gameState, 2);
        startActivity(poster);
    }

    /**
     * Reloads the lobby after a slot password response.
     */
    protected void postedSlotPassword() {
        launchRefresh(null);
    }

    /**
     * Called once the lobby and participant list have been updated. This will
     * update the view and attempt to launch the game.
     */
    protected void slotPosted() {
        // The error code from the post is handed to gameState and then reset before the cache,
        // overlay and views are refreshed.
        gameState.setUpdated(errorCode);
        setErrorCode(Protocol.ERROR_NONE);
        cacheSyncLobby();
        populateOverlay();
        updateViews();
        // When the lobby is full a deploy post starts and the sending dialog stays open for it;
        // otherwise the dialog is closed. Apply ends disabled because the changes have been sent.
        if (!automaticLaunch()) {
            clearDialog();
        }
        findViewById(R.id.applyButton).setEnabled(false);
    }

    /**
     * @return true if the full lobby is being posted to deploy the game
     */
    private boolean automaticLaunch() {
        boolean async = true;
        // Every slot is filled, so deployment starts at once. A participant's post can trigger
        // this too, in which case postFullLobby skips grabbing settings.
        if (MultiUtil.isFull(gameState.getPlayers())) {
            lobbyState = STATE_DEPLOYING;
            postFullLobby(true);
        } else {
            async = false;
        }
        return async;
    }

    private void doPersistent() {
        // Nothing runs when the setting turns the long poll off, or for a lobby with game ID 0. An
        // existing but disconnected poll is restarted rather than rebuilt.
        if (!SettingsManager.usePersistent()) {
            return;
        }
        if (gameState.getGameID() == 0) {
            return;
        }
        if (multiPersistent == null) {
            // Game changes call gameUpdated and chat changes call chatUpdated, which both check
            // that this poll is still current.
            multiPersistent = new LoaderPersistent(this, gameState.getGameID(), 
                    getAccount().getID(),
                    new Runnable() {
                        public void run() {
                            gameUpdated();
                        }
                    }, new Runnable() {
                        public void run() {
                            chatUpdated();
                        }
                    });
            multiPersistent.start();
        } else if (!multiPersistent.isConnected()) {
            multiPersistent.start();
        }
    }

    /**
     * Request that all the invitees be invited to the game.
     * 
     * @param invitees People to invite to the game.
     */
    private void sendInvites(int[] invitees) {
        dialogDrisk(R.string.multi_sending_game);
        // The sending dialog stays open until invitesSent closes it and reports errorCode.
        new PosterSendInvite(this).sendInvites(invitees, gameState.getGameID());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setErrorCode(int error) {
        errorCode = error;
    }

    public void setReloadEnabled(boolean enable) {
        findViewById(R.id.reloadButton).setEnabled(enable);
    }

    public void setLobbyID(int lobbyID, int gameID) {
        gameState.lobbyCreated(lobbyID, gameID);
    }

    /**
     * Updates the player information for a slot and the player ID.
     * 
     * @param selSlot Slot to set.
     * @param newID People ID in that slot.
     */
    public void setSlot(int selSlot, int newID) {
        gameState.setPlayer(selSlot, newID);
        // Any slot change makes there be something to apply, so Apply is enabled.
        findViewById(R.id.applyButton).setEnabled(true);
    }

    /**
     * Updates the player name in a slot.
     * 
     * @param pos Slot to update.
     * @param string Name to update to.
     */
    public void setSlotName(int pos, String string) {
        gameState.setWorkingName(pos, string);
    }

    public void showApplyButton() {
        findViewById(R.id.applyButton).setVisibility(View.VISIBLE);
        findViewById(R.id.createButton).setVisibility(View.GONE);
    }

    protected void showError() {
        if (errorCode == Protocol.ERROR_NONE) {
            clearDialog();
        } else if (errorCode == 65543) {
            alertDeleted(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseAdapter.getInstance().deleteGame(gameState, 1);
                    DatabaseAdapter.getInstance().deleteGame(gameState, 3);
                    DatabaseAdapter.getInstance().deleteGame(gameState, 2);
                    finish();
                }
            });
        } else if (errorCode == Protocol.ERROR_SLOT_FULL) {
            alertSlotFull(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchRefresh(null);
                    clearDialog();
                }
            });
        } else if (errorCode == Protocol.ERROR_GAME_STARTED) {
            // A player who is in a slot is taken straight to the started game, and the early
            // return skips the alert and the final clearDialog. A non-player's cached records are
            // removed before the alert.
            if (gameState != null) {
                if (MultiUtil.linearSearch(gameState.getPlayers(), getAccount().getID()) != -1) {
                    // the game has launched and we are a current player
                    lobbyState = STATE_LAUNCHED; // finish this activity on resume
                    MainOnlineActivity.launchMultiplayerGame(this, getAccount(), gameState.getGameID());
                    return;
                } else {
                    DatabaseAdapter.getInstance().deleteGame(gameState, 1);
                    DatabaseAdapter.getInstance().deleteGame(gameState, 3);
                    DatabaseAdapter.getInstance().deleteGame(gameState, 2);
                }
            }
            alertGameStarted(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();                   
                }
            });
        } else if (errorCode == Protocol.ERROR_PASSWORD) {            
            postedSlotPassword();
        } else if (errorCode == Protocol.ERROR_GAMEID) {
            // An error may come before any lobby loads, so the ID falls back to the intent extra;
            // a loaded lobby's ID wins.
            int lobbyID = getIntent().getIntExtra(LobbyOnlineActivity.LOBBY_GAME_ID, 0);
            if (gameState != null) {
                lobbyID = gameState.getGameID();
            }
            DatabaseAdapter.getInstance().deleteGame(lobbyID, 1);
            DatabaseAdapter.getInstance().deleteGame(lobbyID, 3);
            DatabaseAdapter.getInstance().deleteGame(lobbyID, 2);
            alertGameGone(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }         
            });
        } else if (errorCode == Protocol.ERROR_CONNECTION) {
            // With no lobby loaded there is nothing to show, so the connection alert closes the
            // activity. With a lobby it only closes the dialog.
            if (gameState == null) {
                alertConnectionError(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }); 
            } else {
                alertConnectionError(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearDialog();
                    }
                }); 
            }
        } else { // any other error
            alertServerError(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clearDialog();
                }
            });
        }
        // Every branch except the started-game jump for a slot holder reaches this call, after its
        // alert has been requested.
        clearDialog();
    }

    public void showGameDetails() {
        ImageView image;
        image = (ImageView) findViewById(R.id.list_game_mode);
        ListViewGame.setModeIcon(image, gameState.getMode());
        image = (ImageView) findViewById(R.id.list_game_combat);
        ListViewGame.setCombatIcon(image, gameState.getCombatResolution());
        image = (ImageView) findViewById(R.id.list_game_cards);
        ListViewGame.setCardsIcon(image, gameState.getCardRedemption());
        image = (ImageView) findViewById(R.id.list_game_supply);
        ListViewGame.setSupplyIcon(image, gameState.getSupplyLines());
        image = (ImageView) findViewById(R.id.list_game_fog);
        ListViewGame.setFogIcon(image, gameState.getFogOfWar());
        image = (ImageView) findViewById(R.id.list_game_ownership);
        // The ownership icon and the placement icon are both set from the initial deployment
        // value.
        ListViewGame.setOwnershipIcon(image, gameState.getInitialDeployment());
        image = (ImageView) findViewById(R.id.list_game_placement);
        ListViewGame.setPlacementIcon(image, gameState.getInitialDeployment());
        TextView text;
        text = (TextView) findViewById(R.id.gameId);
        ListViewGame.setGameID(text, gameState.getGameID());
        LinearLayout layout = (LinearLayout) findViewById(R.id.lobbyDetails);
        layout.setVisibility(View.VISIBLE);
    }

    public void showReloadButton() {
        findViewById(R.id.reloadButton).setVisibility(View.VISIBLE);
    }

    /**
     * Update lobby to be cached in the database.
     */
    private void cacheSyncLobby() {
        // A user in no slot has argument 1 deleted and is cached only under 2. A slot holder is
        // cached under 1 and 2 with 3 deleted, the same pattern lobbyPosted uses.
        if (currentUserSlot() == -1) {
           DatabaseAdapter.getInstance().deleteGame(gameState, 1);
           DatabaseAdapter.getInstance().cacheSyncGame(gameState, 2);
        } else {
            DatabaseAdapter.getInstance().cacheSyncGame(gameState, 1);
            DatabaseAdapter.getInstance().deleteGame(gameState, 3);
            DatabaseAdapter.getInstance().cacheSyncGame(gameState, 2);
        }
    }

    /**
     * Enables the go button if the game can be deployed.
     */
    public void enableDisableGo() {
        // Re-evaluated on every updateViews, so Go follows canDeploy after each load or post.
        findViewById(R.id.goButton).setEnabled(gameState.canDeploy());
    }

    /**
     * Shows the result of sending invites.
     */
    private void invitesSent() {
        clearDialog();
        // errorCode is passed to the alert as it is and is not reset here.
        alertInvitesSent(this, null, errorCode);
    }
}
