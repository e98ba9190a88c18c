/*
 * Runs one game session on Android. A background loading thread builds the map and the Game, then
 * the UI thread attaches the board view. After that it drives turns for local, tutorial and online
 * games. For online games, multiLoad asks multiLoader for the server copy and multiLoaded rebuilds
 * the game from the returned bundle, while multiPost sends the state through multiPoster and
 * multiPosted caches the result and resumes play; multiLoaded and multiPosted are exposed as
 * runnables through getters. The per-seat arrays multiMap, playerStatus, playerSkips and
 * playerNames are shared by these paths, mostly through getUserNumber. AI turns run as AIBase
 * threads kept in the ai list, which aiDone shrinks and aiWait drains; static helpers read and
 * write save files, AI weight lines and a text log under SAVE_DIR.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SaveGame;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.Tutorial;
import com.game.drisk.account.Account;
import com.game.drisk.ai.AI;
import com.game.drisk.ai.AI3;
import com.game.drisk.ai.AI4;
import com.game.drisk.ai.AIBase;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.maps.Map;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderGame;
import com.game.drisk.multi.LoaderPersistent;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterGame;
import com.game.drisk.multi.PosterWithdrawGame;
import com.game.drisk.multi.Protocol;
import com.game.drisk.replay.Replay;
import com.game.drisk.services.TurnNotificationReceiver;
import com.game.drisk.ui.GameTransform;
import com.game.drisk.ui.ShakeListener;
import com.game.drisk.ui.ViewMode;
import com.game.drisk.ui.overlay.Overlay;
import com.game.drisk.ui2.GameLayout2;
import com.game.drisk.ui2.LandscapeListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class GameActivity extends OnlineActivity {
	/**
	 * Intent extra keys read by asyncCreate, createGame and finish. MULTI_MAP and PLAYER_NAMES are
	 * only read when MULTIPLAYER_INIT is true and no saved instance exists.
	 */
	public static final String  MAP_FILE               = "com.game.drisk.MapFile";
	public static final String  SAVE_FILE              = "com.game.drisk.SaveFile";
	public static final String  PLAYER_MAP             = "com.game.drisk.StartPlayerMap";
	public static final String  MULTIPLAYER            = "com.game.drisk.Multiplayer";
	public static final String  MULTIPLAYER_INIT       = "com.game.drisk.MultiplayerInit";
	public static final String  MULTI_MAP              = "com.game.drisk.MultiplayerPlayers";
	public static final String  PLAYER_NAMES           = "com.game.drisk.MultiplayerNames";
	public static final String  ACCOUNT_USERID         = "com.game.drisk.AccountID";
	public static final String  TUTORIAL               = "com.game.drisk.Tutorial";
	public static final String  GAME_FROM_NOTIFICATION = "com.game.drisk.FromNotification";

	/**
	 * saveGame appends SAVE_FILE_EXT to the chosen name and FILTER matches it. SAVE_DIR is
	 * resolved under the external storage root by every file helper here.
	 */
	public static final String  SAVE_FILE_EXT          = ".drisk";
	public static final String  SAVE_DIR               = "/Android/data/com.game.drisk/save/";

	/**
	 * Value of playingGame while a local game runs; an online game stores its game ID instead, and
	 * -1 means no game.
	 */
	public static final int     LOCAL_ID               = 1;

	/**
	 * Mode values handed to ViewMode through setViewMode; the constructor starts in
	 * VIEW_MODE_NORMAL.
	 */
	public static final int     VIEW_MODE_NORMAL       = 0;
	public static final int     VIEW_MODE_CONTINENT    = 1;
	public static final int     VIEW_MODE_NODE         = 2;

	/**
	 * orientation starts as ORIENTATION_UNKNOWN, so the first checkOrientation call always sees a
	 * change and calls orientationChanged once.
	 */
	public static final int     ORIENTATION_LANDSCAPE  = 0;
	public static final int     ORIENTATION_PORTRAIT   = 1;
	public static final int     ORIENTATION_UNKNOWN    = -1;

	/**
	 * Set in asyncCreate to the longer screen side divided by 480, e.g. a 1920x1080 display gives
	 * 1920 / 480 = 4.0. Until asyncCreate runs it is 0, so both scale helpers return 0.
	 */
	public static float         SCALE;

	/**
	 * Accepts names that end in SAVE_FILE_EXT: "game1.drisk" passes and "game1.drisk.bak" does
	 * not.
	 */
	public static final FilenameFilter FILTER          = new FilenameFilter() {
		                                                   @Override
		                                                   public boolean accept(File dir, String name) {
			                                                   return name.endsWith(SAVE_FILE_EXT);
		                                                   }
	                                                   };

	/**
	 * Static, so callers outside the activity can read it through playingGame(); the constructor
	 * and onDestroy reset it to -1.
	 */
	private static int          playingGame            = -1;
	/**
	 * Static replay shared with other code through setMultiplayerReplay and getReplayLoaded. The
	 * constructor clears it, so only a replay set after construction reaches newGame and
	 * startReplay.
	 */
	private static Replay       replayLoaded;

	/**
	 * One field holds both the loading and the sending progress dialog; multiLoad checks it to
	 * refuse a second load while one is showing.
	 */
	private ProgressDialog      loadingDialog;

	/**
	 * Written by setMultiError and clearMultiError, then read by multiLoadError, multiPostError
	 * and withdrawnPosted after each server round trip.
	 */
	private int                 multiErrorCode;
	private LoaderGame          multiLoader;
	private LoaderPersistent    multiPersistent;
	private PosterGame          multiPoster;
	private PosterWithdrawGame  multiWithdraw;
	private Account             multiAccount;
	/**
	 * From the MULTIPLAYER extra, -1 by default; a value above 0 selects the online path in
	 * asyncCreate and an online stats tracker.
	 */
	private int                 multiID;

	// multi data
	private int[]               multiMap;

	// multi data from multiLoader
	private byte[]              playerStatus;
	/**
	 * playerStatus and playerSkips are indexed by user number (see getUserNumber), not by seat. In
	 * playerStatus the code tests 1 for skipped and 3 for withdrawn, and writes 0 when clearing
	 * either.
	 */
	private byte[]              playerSkips;
	/**
	 * Seat setup from the PLAYER_MAP extra or the "map_players" bundle key. It is passed to
	 * game.init and written back into every save bundle.
	 */
	private int[]               playerMap;
	private String[]            playerNames;
	/**
	 * Bundle the Game is rebuilt from: a saved instance, a loaded save file or the server bundle.
	 * It stays null for a brand-new local game.
	 */
	private Bundle              gameInstance;

	// multi runnables
	private final Runnable      multiLoadedRunnable        = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       multiLoaded();
		                                                       }
	                                                       };

	private final Runnable      multiPostedRunnable        = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       multiPosted();
		                                                       }
	                                                       };

	private final Runnable      withdrawnPostedRunnable    = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       withdrawnPosted();
		                                                       }
	                                                       };

	/**
	 * Armed by postOnTurn() and cleared by noPostOnTurn(), which multiPost and multiLoaded call.
	 * userTurnStarted posts to the server when it finds the flag set.
	 */
	private boolean             postOnTurn;
	/**
	 * Bumps the turn count before posting, in the same order checkHandleGameover uses when it
	 * posts a finished game.
	 */
	private final Runnable      multiPostRunnable          = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       game.incrementTurnCount();
			                                                       multiPost();
		                                                       }
	                                                       };

	private final Runnable      userTurnStartedRunnable    = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       userTurnStarted();
		                                                       }
	                                                       };

	/**
	 * True from startLoading until onCreateComplete. While it is true, onKeyDown ignores the back
	 * key.
	 */
	private boolean             mLoading                   = false;

	/**
	 * Let code on other threads open a progress dialog, because each is run through runOnUiThread.
	 */
	private Runnable            dialogLoadingRunnable      = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       showDialogLoading();
		                                                       }
	                                                       };

	private Runnable            dialogSendingRunnable      = new Runnable() {
		                                                       @Override
		                                                       public void run() {
			                                                       showDialogSending();
		                                                       }
	                                                       };

	/**
	 * Shared positive action for alerts that must end the activity when dismissed.
	 */
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		                                                             @Override
		                                                             public void onClick(DialogInterface dialogInterface,
				                                                             int i) {
			                                                             finish();
		                                                             }
	                                                             };

	/**
	 * tutorial is read from the intent and cleared by tutorialComplete. created turns true only
	 * after newGame succeeds and gates onResume, onSaveInstanceState and onDestroy.
	 */
	private boolean             tutorial                   = false;
	private boolean             created                    = false;
	/**
	 * refreshEnabled mirrors "not the account's turn" and drives the refresh menu button. running
	 * is set by resumeGame2 and cleared in onPause and onDestroy.
	 */
	private boolean             refreshEnabled;
	private boolean             running;

	private Game                game;
	private Handler             handler;
	private GameLayout2         gameLayout2;
	private GameTransform       gameTransform;
	private Tutorial            tutorialThread;
	private ViewMode            viewMode;

	private int                 orientation;

	/**
	 * Live AI threads started by runAI. resumeGame2 starts a new AI only when the list is empty,
	 * and aiWait spins until aiDone has removed every entry.
	 */
	private ArrayList<AIBase>   ai;

	private StatsTracker        statsTracker;

	private String              mapfile;

	/**
	 * Kept so finish can interrupt a load that is still running.
	 */
	private Thread              mLoadingThread;
	/**
	 * Inflated lazily by toggleMenu. It is reset to null when newGame builds a new layout or the
	 * tutorial ends, so the next toggle inflates the right menu.
	 */
	private LinearLayout        menuView                   = null;

	/**
	 * One reused instance; postVisibility queues changes into it instead of posting a new Runnable
	 * each time.
	 */
	private VisibilityRunnable  visRunnable;

	/**
	 * Makes the notification redirect in finish run only once, even if finish is called again.
	 */
	private boolean             mAlreadyFinished           = false;

	private LandscapeListener   orientationListener;
	private ShakeListener       shakeListener;

	/**
	 * Runs before onCreate. It resets the static playingGame and replayLoaded, so values left by
	 * an earlier instance do not leak into this session.
	 */
	public GameActivity() {
		noPostOnTurn();
		refreshEnabled = false;
		handler = new Handler();
		playingGame = -1;
		replayLoaded = null;
		viewMode = new ViewMode(VIEW_MODE_NORMAL);
		orientation = ORIENTATION_UNKNOWN;
		visRunnable = new VisibilityRunnable();
		Log.v("drisk", "density = " + DipActivity.getDensity());
	}

	/**
	 * Walks the seats after player in order, wrapping around, up to and including stop, and
	 * returns true at the first AI seat. With 4 seats, player 3 and stop 1, it checks seat 0 and
	 * then seat 1; when player equals stop it checks every seat once.
	 */
	private boolean aiBetween(int player, int stop) {
		final Player[] players = game.getMap().getPlayers();

		do {
			// The pre-increment wraps the index: with 4 seats, 3 becomes 4 % 4 = 0.
			player = ++player % players.length;
			Log.v("drisk-m", "aiBetween (" + player + ", " + stop + ") -> "
					+ players[player]);
			if (players[player].isAI())
				return true;
		} while (player != stop);
		return false;
	}

	/**
	 * Interrupts the first AI thread and polls every 100 ms until the list is empty. It relies on
	 * each thread calling aiDone to remove itself, and it blocks the calling thread, which is the
	 * UI thread when onPause calls it.
	 */
	private void aiWait() {
		if (ai != null) {
			Log.v("drisk-a", "stopAIandWait : running = " + ai.size());
			while (ai.size() > 0) {
				ai.get(0).interrupt();
				Log.v("drisk-a", "quit wait " + ai.size());

				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * runs on the loading thread started by startLoading
	 */
	private void asyncCreate(Bundle savedInstanceState) {
		// Display metrics give the physical pixel size. The larger side is used so SCALE is the
		// same in portrait and landscape.
		final float widthPx = getResources().getDisplayMetrics().widthPixels;
		final float heightPx = getResources().getDisplayMetrics().heightPixels;
		SCALE = ((heightPx > widthPx) ? heightPx : widthPx) / 480f;

		orientationListener = new LandscapeListener(this);
		shakeListener = new ShakeListener(this);

		/* sound loading */
		setLoadingTextRunnable(R.string.loading_sounds);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SoundManager.initSounds(this);
		// Setting 2 is the value under which playGeneralSound and playTurnSound never play, so
		// sounds are not loaded for it.
		if (SettingsManager.playSound() != 2)
			SoundManager.loadSounds();

		tutorial = getIntent().getBooleanExtra(TUTORIAL, false);
		multiID = getIntent().getIntExtra(MULTIPLAYER, -1);
		final String savegameFile = getIntent().getStringExtra(SAVE_FILE);

		// Bundle.getInt returns 0 for a missing key, so only a stored ID replaces the intent's
		// value after recreation.
		if (savedInstanceState != null && savedInstanceState.getInt("multi_id") != 0)
			multiID = savedInstanceState.getInt("multi_id");

		statsTracker = new StatsTracker(multiID > 0);
		statsTracker.onCreate(savedInstanceState);

		if (multiID > 0) {
			/* multiplayer handling */
			multiInit(multiID);
			boolean isInitialConnectIntent = getIntent().getBooleanExtra(MULTIPLAYER_INIT,
					false);

			// A restored instance takes priority over the intent and forces the load path, so a
			// recreated activity never re-posts the initial game.
			if (savedInstanceState != null) {
				isInitialConnectIntent = false;
				multiMap = savedInstanceState.getIntArray("multi_map");
				playerStatus = savedInstanceState.getByteArray("multi_status");
				playerNames = savedInstanceState.getStringArray("multi_names");
			} else if (isInitialConnectIntent) {
				multiMap = getIntent().getIntArrayExtra(MULTI_MAP);
				playerNames = getIntent().getStringArrayExtra(PLAYER_NAMES);

				// A fresh status array of zeros marks every user as neither skipped nor withdrawn.
				playerStatus = new byte[playerNames.length];
				Arrays.fill(playerStatus, (byte) 0);
			}

			Log.v("drisk", "onCreate multiplayer (" + multiID + "), multiMap -> "
					+ Arrays.toString(multiMap));

			// On the first connect, the game is built locally from the intent and then posted to
			// the server. Otherwise the server copy is loaded and multiLoaded builds the game from
			// it.
			if (isInitialConnectIntent) {
				createGame(savedInstanceState, true);
				/* it seems this looks weird, as it says connecting before the connection */
				setLoadingTextRunnable(R.string.loading_connecting);
				multiPost();
			} else {
				setLoadingTextRunnable(R.string.loading_connecting);
				multiLoad();
			}
		} else {
			/* local game handling */
			if (savegameFile == null) {
				createGame(savedInstanceState, false);
			} else {
				try {
					Log.v("drisk", "create from save: " + savegameFile);
					final SaveGame savegame = SaveGame.fromFile(savegameFile);
					savedInstanceState = new Bundle();
					savegame.loadBundle(savedInstanceState);
					createGame(savedInstanceState, false);
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alertStorageError(GameActivity.this, finishListener);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns true when the game is over, whether detected now or earlier. Only the call that
	 * first detects the end plays the victory sound, shows the game-over screen and, online, posts
	 * the result.
	 */
	private boolean checkHandleGameover() {
		if (!game.isGameOver()) {
			game.checkGameOver();

			Log.v("drisk", "check game over: " + game.isGameOver());

			if (game.isGameOver()) {
				playTurnSound(SoundManager.FX_EVENT_VICTORY);
				gameLayout2.showGameOver();
				gameLayout2.postInvalidate();

				if (game.isMultiplayer()) {
					// post the result unless the game is over for every player
					if (!MultiUtil.isGameOver(getGameState().getPlayers())) {
						// The turn is counted before posting, as in multiPostRunnable.
						game.incrementTurnCount();
						multiPost();
					}
				}

				return true;
			}
		} else
			return true;

		return false;
	}

	/**
	 * Waits for AI threads first, then destroys the overlay and board views and requests a
	 * collection.
	 */
	private void cleanUp() {
		aiWait();

		if (getOverlay() != null)
			getOverlay().destroy();
		if (gameLayout2 != null)
			gameLayout2.destroy();

		System.gc();
	}

	/**
	 * Resets one user's status to 0. The index is the user number of the player's seat, not the
	 * seat itself.
	 */
	private void clearSkipped(Player player) {
		final int index = getUserNumber(player.getId());
		playerStatus[index] = 0;
	}

	/**
	 * Clears only skipped flags (1); withdrawn users (3) keep their status.
	 */
	private void clearSkippedAll() {
		for (int i = 0; i < playerStatus.length; i++)
			if (playerStatus[i] == 1)
				playerStatus[i] = 0;
	}

	/**
	 * The message depends on whether the game is online; "yes" finishes the activity and "no" only
	 * closes the dialog.
	 */
	private void confirmQuit() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.dialog_icon_drisk).setTitle(R.string.app_name)
				.setMessage(game.isMultiplayer() ? R.string.confirm_multi_quit
						: R.string.confirm_quit).setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, finishListener)
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog.create().show();
	}

	/**
	 * "Yes" goes through launchWithdraw, which decides between a local hand-off and a server
	 * withdraw.
	 */
	private void confirmWithdraw() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.dialog_icon_drisk)
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_withdraw)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								launchWithdraw();
							}
						})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog.create().show();
	}

	/**
	 * Only acts while running. The persistent connection is created once and restarted if it
	 * dropped; onPause kills it and sets it to null, so the next resume builds a new one.
	 */
	private void connectPersistent() {
		if (isRunning())
			if (multiPersistent == null) {
				multiPersistent = new LoaderPersistent(this, multiID, multiAccount.getID(),
						new Runnable() {
							@Override
							public void run() {
								gameUpdated();
							}
						}, new Runnable() {
							@Override
							public void run() {
								chatUpdated();
							}
						});
				multiPersistent.start();
			} else if (!multiPersistent.isConnected())
				multiPersistent.start();
	}

	/**
	 * Takes the map file and seat setup from the bundle when one is given, and from the intent
	 * otherwise. A new non-connect game bumps the games_started stat. multiLoaded also comes here
	 * with the server bundle.
	 */
	private void createGame(Bundle savedInstanceState, boolean isInitialConnectIntent) {
		if (savedInstanceState != null) {
			Log.v("drisk", "create from gameInstance");
			this.gameInstance = savedInstanceState;
			mapfile = this.gameInstance.getString("map_name");
			playerMap = this.gameInstance.getIntArray("map_players");
		} else {
			/* create a new game */
			Log.v("drisk", "create new game");
			mapfile = getIntent().getStringExtra(MAP_FILE);
			playerMap = getIntent().getIntArrayExtra(PLAYER_MAP);

			if (!isInitialConnectIntent) {
				SettingsManager.incrementLocalStat("games_started", 1);
			}
		}

		if (newGame(isInitialConnectIntent)) {
			created = true;
			resumeGame2();
			if (isInitialConnectIntent)
				multiplayerInit();
		}

		// onCreateComplete is posted even when newGame failed; it then returns early because
		// gameLayout2 is still null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCreateComplete();
			}
		});
	}

	/**
	 * Picks the menu layout: multiplayer first, then tutorial, otherwise local.
	 */
	private void createMenuView(RelativeLayout layout) {
		int id = R.layout.menu_game_local;
		if (game.isMultiplayer())
			id = R.layout.menu_game_multi;
		else if (isTutorial())
			id = R.layout.menu_game_tutorial;
		((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(id,
				layout);
	}

	/**
	 * Each menu choice plays a tap sound and hides the menu. Refresh restarts the tutorial in
	 * tutorial mode and otherwise reloads from the server.
	 */
	private void fireMenuItem(View item) {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);

		if (item.getId() == R.id.main_menu) {
			if (game.isGameOver() || tutorial)
				finish();
			else
				confirmQuit();
		} else if (item.getId() == R.id.withdraw)
			confirmWithdraw();
		else if (item.getId() == R.id.settings)
			openSettings();
		else if (item.getId() == R.id.save_game)
			saveGame();
		else if (item.getId() == R.id.load_game)
			loadGame();
		else if (item.getId() == R.id.help)
			showHelp();
		else if (item.getId() == R.id.refresh)
			if (tutorial)
				restartTutorial();
			else
				multiLoad();
		hideMenu();
	}

	/**
	 * Starts at the current player's user number and walks playerStatus circularly, returning the
	 * first user number whose status is 1, or -1 after a full lap. With status [0,1,0] and start
	 * 2, it checks 2, then 0, then 1, and returns 1.
	 */
	private int getFirstSkipped() {
		final int start = getUserNumber(game.getCurrentPlayer().getId());
		int check = start;

		while (playerStatus[check] != 1) {
			check = ++check % playerStatus.length;
			if (check == start)
				return -1;
		}

		return check;
	}

	/**
	 * Turns a user number back into a seat index by counting only seats MultiUtil.isUser accepts.
	 * If those are seats 0, 2 and 3, user number 1 maps to seat 2; a number past the last user
	 * gives -1.
	 */
	private int getPlayerIndex(int userId) {
		int pos = 0;
		for (int index = 0; index < multiMap.length; index++) {
			if (MultiUtil.isUser(multiMap[index])) {
				if (pos == userId)
					return index;
				pos++;
			}
		}

		return -1;
	}

	public static Replay getReplayLoaded() {
		return replayLoaded;
	}

	/**
	 * multiDropBehavior 0 turns the current player into an AI and runs it. Values 1 and 2 hand the
	 * territories out randomly or neutralize them with 3, then move to the next player. Any other
	 * value just skips the player.
	 */
	private void handleWithdrawnPlayer() {
		if (SettingsManager.multiDropBehavior() == 0) {
			game.getCurrentPlayer().convertToAI();
			game.runAI(game.getCurrentPlayer());
		} else if (SettingsManager.multiDropBehavior() == 1) {
			game.getMap().disperseTerritoriesRandomly(game.getCurrentPlayer());
			game.nextPlayer(true);
		} else if (SettingsManager.multiDropBehavior() == 2) {
			game.getMap().neutralizeTerritories(game.getCurrentPlayer(), 3);
			game.nextPlayer(true);
		} else {
			game.skipPlayer();
		}
	}

	/**
	 * ERROR_NONE is the value clearMultiError sets and the value withdrawnPosted treats as success.
	 * Any other code counts as an error.
	 */
	private boolean hasMultiError() {
		return multiErrorCode != Protocol.ERROR_NONE;
	}

	/**
	 * Gives each child a touch listener that highlights it while the finger is inside its bounds
	 * and fires it on ACTION_UP inside. Every event is consumed, so the views' own click handling
	 * never runs. smallMenu only selects the highlight drawable.
	 */
	private void hookMenuItems(ViewGroup parent, final boolean smallMenu) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			child.setOnTouchListener(new View.OnTouchListener() {
				private Rect	mBounds	= new Rect();

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.getDrawingRect(mBounds);
					final int evX = (int) event.getX(), evY = (int) event
							.getY();
					final boolean contained = mBounds.contains(evX, evY);

					v.setBackgroundResource(contained ? (smallMenu ? R.drawable.menu_bar_replay_on
							: R.drawable.menu_on) : 0);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (contained)
							fireMenuItem(v);
						v.setBackgroundResource(0);
					}

					return true;
				}
			});
		}
	}

	/**
	 * On the account's turn, finds a user flagged as skipped. If one exists, its flag is cleared
	 * and the game runs the steps after a skip for that player; returning true stops
	 * multiplayerInit from starting the account's own turn. If none exists, every skip flag is
	 * cleared.
	 */
	private boolean initialCheckSkipped() {
		if (game.isAccountTurn()) {
			final int skipped = getFirstSkipped();
			if (skipped == -1)
				clearSkippedAll();
			else {
				// The conversion goes user number, then seat through getPlayerIndex, then the
				// game's player index through the map.
				final int userId = getPlayerIndex(skipped);
				// convert to game user ID
				final int id = game.getMap().getPlayerIndex(userId);
				final Player player = game.getMap().getPlayerFromIndex(id);
				clearSkipped(player);

				game.runAfterSkipped(id);
				return true;
			}
		}

		return false;

	}

	/**
	 * Reports inactive when no replay is loaded or it is not ready yet.
	 */
	public static boolean isReplayActive() {
		return (replayLoaded != null && replayLoaded.isReady()) ? replayLoaded
				.isActive() : false;
	}

	/**
	 * Request code 0 is handled as a load in onActivityResult.
	 */
	private void loadGame() {
		final Intent intent = new Intent(this, LocalSaveActivity.class);
		intent.putExtra("com.game.drisk.IsSaving", false);
		startActivityForResult(intent, 0);
	}

	private void markWithdrawn() {
		setCurrentWithdrawn(true);
	}

	/**
	 * Builds the account from settings plus the loader, poster and withdraw helpers bound to
	 * gameID. newGame and multiLoad call it lazily when multiLoader is still null.
	 */
	private void multiInit(int gameID) {
		multiAccount = new Account(SettingsManager.getAccountID(),
				SettingsManager.getAccountMode(), SettingsManager.getAccountName(),
				SettingsManager.getAccountEmail());

		multiLoader = new LoaderGame(this, gameID);
		multiPoster = new PosterGame(this, gameID);
		multiWithdraw = new PosterWithdrawGame(this);
	}

	/**
	 * Returns false when there is no error. Any error code returns true, so multiLoaded stops; the
	 * connection error and any code not matched below show the connection error alert.
	 */
	private boolean multiLoadError() {
		if (!hasMultiError())
			return false;
		else if (multiErrorCode == Protocol.ERROR_GAMEID) {
			alertGameGone(this, finishListener);
			DatabaseAdapter.getInstance()
					.deleteGame(multiID, 1);
		} else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
			alertNotPlaying(this, finishListener);
			DatabaseAdapter.getInstance()
					.deleteGame(multiID, 1);
		} else if (multiErrorCode == 131081)
			alertWithdrawn(this, finishListener);
		else if (created)
			alertConnectionError(this, null);
		else
			alertConnectionError(this, finishListener);

		return true;
	}

	/**
	 * Every error path shows an alert and returns true, so multiPosted only dismisses the progress
	 * dialog. A not-turn error reloads on dismissal, and a next-gone error names the current
	 * player and treats them as withdrawn on dismissal.
	 */
	private boolean multiPostError() {
		if (!hasMultiError())
			return false;
		else if (multiErrorCode == Protocol.ERROR_GAMEID) {
			DatabaseAdapter.getInstance()
					.deleteGame(multiID, 1);
			alertNoGame(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
			wasRemoved();
			alertNotPlaying(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NOT_TURN) {
			alertNotTurn(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					multiLoad();
				}
			});
		} else if (multiErrorCode == 65543) {
			wasRemoved();
			alertWithdrawn(this, finishListener);
		} else if (multiErrorCode == Protocol.TYPE_DELETE) {
			wasRemoved();
			alertWithdrawn(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NEXT_GONE)
			alertNextGone(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nextPlayerGone();
				}
			}, getMultiName(game.getCurrentPlayer().getId()));
		else
			showDriskRetry(this, R.string.multi_server_error, R.string.dialog_retry,
					R.string.dialog_discard_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							multiPost();
						}
					}, finishListener).setNegativeButton(R.string.multi_discard, finishListener);

		return true;
	}

	/**
	 * When no matching transient state was restored and it is the local player's seat, without a
	 * pending skip to handle, it refreshes troops and cards and starts the turn.
	 */
	private void multiplayerInit() {
		if (!restoreTransient())
			if (game.getTurn() == game.getMap().getPlayerIndex(game.getLocalPlayer().getId()) && !initialCheckSkipped()) {
				game.updateTroopsCards(true);
				userTurnStarted();
			}
	}

	/**
	 * An initial connect switches on multiplayer settings and builds the network helpers if
	 * needed. playingGame records the game ID for online games and LOCAL_ID otherwise.
	 */
	private void newGame(Map map, int[] playerMap, boolean isInitialConnectIntent) {
		if (isInitialConnectIntent) {
			SettingsManager.setUseMultiplayer(true);
			if (multiLoader == null)
				multiInit(multiID);
		}

		playingGame = isInitialConnectIntent ? multiID : LOCAL_ID;

		setLoadingTextRunnable(R.string.loading_map_populate);
		game = new Game(gameInstance, this, isInitialConnectIntent);
		game.init(map, playerMap);

		setLoadingTextRunnable(R.string.loading_finishing);

		// multiplayer games reuse the existing layout
		if (gameLayout2 != null && game.isMultiplayer()) {
			gameLayout2.setGame(game);
		} else {
			Log.v("drisk", "create gameLayout");
			if (gameLayout2 != null)
				gameLayout2.destroy();
			gameLayout2 = new GameLayout2(this, game);
			menuView = null;
		}
		
		// The replay bar may receive null when no replay was handed in.
		gameLayout2.getReplayBar().setReplay(replayLoaded);

		// The starting position is recorded as the first replay turn.
		Game.getReplay().addTurn(game);

		// A fresh AI list replaces any earlier one, so aiDone calls from older threads no longer
		// affect it.
		ai = new ArrayList<AIBase>();

		if (isTutorial()) {
			tutorialThread = new Tutorial(this);
			tutorialThread.start();
		}
	}

	/**
	 * An online reload reuses the existing map. Otherwise the map is loaded from mapfile, AI
	 * arrays are sized for it, and it is scaled to the display. Any exception shows the map alert
	 * and returns false, so created stays false.
	 */
	private boolean newGame(boolean isInitialConnectIntent) {
		setLoadingTextRunnable(R.string.loading_map_create);
		try {
			Map map;
			if (game != null && game.isMultiplayer())
				map = game.getMap();
			else {
				map = new Map(this, mapfile);
				AI4.initArrays(map);

				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				map.setScale(metrics.widthPixels, metrics.heightPixels);
			}

			newGame(map, playerMap, isInitialConnectIntent);
			
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertMapError(GameActivity.this, finishListener);
				}
			});
		}
		
		return false;
	}

	/**
	 * Runs on the UI thread after createGame. The board view is inserted behind the container's
	 * two other children only while they are its only children, so a reused view is not added
	 * twice. Then the loading screen is hidden and mLoading cleared.
	 */
	private void onCreateComplete() {
		if (gameLayout2 == null)
			return;

		gameLayout2.initOnUIThread();
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.gameLayout);

		if (layout.getChildCount() == 2)
			layout.addView(gameLayout2, 0);

		layout.setKeepScreenOn(true);
		layout.findViewById(R.id.gameLoadingContainer).setVisibility(View.GONE);

		mLoading = false;
	}

	/**
	 * Local settings open with game-mode changes disabled; online games use their own settings
	 * screen.
	 */
	private void openSettings() {
		if (game.isMultiplayer())
			startActivity(new Intent(this, SettingsActivityMultiGame.class));
		else {
			final Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra("SettingsActivity.disableGameMode", true);
			startActivity(settingsIntent);
		}
	}

	public static int playingGame() {
		return playingGame;
	}

	private void populateOverlay() {
		getOverlay().populate(this);
		getOverlay().setEnabled(true);
	}

	/**
	 * Online, withdraw is disabled after game over or when the account is not in multiMap, and
	 * refresh follows refreshEnabled. Locally, outside the tutorial, saving is disabled after game
	 * over. Nothing here re-enables withdraw.
	 */
	private void prepareMenu(LinearLayout menuView) {
		if (game.isMultiplayer()) {
			if (game.isGameOver() || MultiUtil.linearSearch(multiMap, getAccount().getID()) == -1)
				setButtonEnabled(menuView.findViewById(R.id.withdraw), false);
			setButtonEnabled(menuView.findViewById(R.id.refresh), refreshEnabled);
		} else if (!tutorial)
			setButtonEnabled(menuView.findViewById(R.id.save_game), !game.isGameOver());
	}

	/**
	 * Moves each weight up or down by 10% at random, e.g. 2.0 becomes 2.2 or 1.8. The array is
	 * changed in place, so successive calls compound: 2.0, then 2.2, then 1.98.
	 */
	private static String randomizeAIWeights(float[] weights) {
		final Random rand = new Random();
		for (int i = 0; i < weights.length; i++)
			weights[i] += (rand.nextBoolean() ? +1 : -1) * 0.1f * weights[i];
		return AI3.saveWeights(weights);
	}

	public static void randomizeAIWeights() {
		String[] weightLines = readAI();
		float[] weights;
		if (weightLines == null) {
			weightLines = new String[7];
			weights = AI3.WEIGHT_DEFAULTS;
			weightLines[0] = AI3.saveWeights(weights);
		} else
			weights = AI3.parseWeights(weightLines[0]);

		for (int i = 1; i < weightLines.length; i++)
			weightLines[i] = randomizeAIWeights(weights);
		writeAI(weightLines);
	}

	/**
	 * Returns every line of ai.txt, or null when the file cannot be read.
	 */
	public static String[] readAI() {
		try {
			final File dir = new File(Environment.getExternalStorageDirectory(), SAVE_DIR), myFile = new File(
					dir, "ai.txt");
			final FileReader fReader = new FileReader(myFile);
			final BufferedReader bReader = new BufferedReader(fReader);

			final ArrayList<String> lines = new ArrayList<String>();

			String line = bReader.readLine();
			while (line != null) {
				lines.add(line);
				line = bReader.readLine();
			}

			fReader.close();

			return lines.toArray(new String[lines.size()]);
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Stops the tutorial thread, waits for it to finish, and then reloads the whole screen with no
	 * bundle, so a new game is built from the intent.
	 */
	private void restartTutorial() {
		tutorialThread.onDestroy();
		tutorialWait();

		startLoading(null);
	}

	/**
	 * Restores the locally saved mid-turn state only when its stored stamp equals the current
	 * server update value; otherwise it returns false. Skip flags, stats and replay are reloaded,
	 * the turn is forced to the local player, and unless the game is over a post is armed for the
	 * next turn start.
	 */
	private boolean restoreTransient() {
		Log.v("drisk-m", "restoreTransient @ " + getServerUpdated());

		if (DatabaseAdapter.getInstance().hasTransient(multiID) != getServerUpdated())
			return false;

		clearSkippedAll();

		final GameState state = new GameState(multiAccount.getID(), multiID);
		DatabaseAdapter.getInstance().loadTransient(state);

		DatabaseAdapter.getInstance().loadTransientStats(state.getGameID(), statsTracker);
		DatabaseAdapter.getInstance().loadTransientReplay(state.getGameID(), Game.getReplay());

		state.setTurn((byte) game.getMap().getPlayerIndex(game.getLocalPlayer().getId()));

		game.initTransient(state);
		gameLayout2.initTransient(state);

		game.getMap().clearTroopsIn();

		if (!checkHandleGameover())
			postOnTurn();

		gameLayout2.rebuildVisibleTerritories(false);

		return true;
	}

	public static void saveBestAI(AI3 ai) {
		final String[] weightLines = readAI();

		weightLines[0] = AI3.saveWeights(ai.getWeights());
		writeAI(weightLines);
	}

	/**
	 * Request code 1 is handled as a save in onActivityResult.
	 */
	private void saveGame() {
		final Intent intent = new Intent(this, LocalSaveActivity.class);
		intent.putExtra("com.game.drisk.IsSaving", true);
		startActivityForResult(intent, 1);
	}

	/**
	 * Tutorial and online games are never written. For example, the name "_autosave" is stored as
	 * _autosave.drisk in SAVE_DIR, and an autosave failure raises no alert.
	 */
	private void saveGame(String name, boolean auto) {
		if (isTutorial() || getGame().isMultiplayer())
			return;

		final Bundle bundle = new Bundle();
		SaveGame.populateBundle(bundle, game, mapfile, playerMap);

		try {
			final File dir = new File(Environment.getExternalStorageDirectory(), SAVE_DIR);
			SaveGame.toFile(new File(dir, name + SAVE_FILE_EXT).getAbsolutePath(),
					bundle);
		} catch (final IOException e) {
			if (!auto)
				alertStorageError(this, null);
		}
	}

	/**
	 * Stage 2 is skipped unless the current player has conquered a territory. The state is stamped
	 * with the current server update value, which restoreTransient later compares.
	 */
	private void saveTransient(boolean cards) {
		if (game.getStage() == 2 && !game.getCurrentPlayer().hasConqueredTerritory())
			return;

		Log.v("drisk-m", "saveTrans @ " + getServerUpdated());
		final GameState state = new GameState(multiAccount.getID());
		state.buildState(this, multiID);
		state.setUpdated(getServerUpdated());

		if (cards) {
			// With 3 cards the stage becomes 3 | 0x20 = 35; card counts up to 31 stay below the
			// flag bit.
			Log.v("drisk-m", "saveTrans cards -> " + game.getCurrentPlayer().numCards());
			// pack # cards together with a flag into the stage
			state.setStage(game.getCurrentPlayer().numCards() | 0x20);
		}

		DatabaseAdapter.getInstance().saveTransient(state, gameLayout2, statsTracker,
				Game.getReplay());
	}

	/**
	 * The float version scales exactly; the int version rounds, e.g. SCALE 2.25 and 10 give 22.5,
	 * which rounds to 23.
	 */
	public static float scale(float f) {
		return SCALE * f;
	}

	public static int scale(int f) {
		return Math.round(SCALE * f);
	}

	/**
	 * The view must be a LinearLayout. Its children are switched too, so their look follows the
	 * container's state.
	 */
	private void setButtonEnabled(View button, boolean state) {
		final LinearLayout container = (LinearLayout) button;
		container.setEnabled(state);

		for (int i = 0; i < container.getChildCount(); i++)
			container.getChildAt(i).setEnabled(state);
	}

	private void setCurrentWithdrawn(boolean state) {
		setPlayerWithdrawn(game.getCurrentPlayer(), state);
	}

	/**
	 * Touches views, so it must run on the UI thread; the loading thread goes through
	 * setLoadingTextRunnable.
	 */
	private void setLoadingText(int res) {
		TextView textBox = (TextView) findViewById(R.id.gameLoading);
		textBox.setText(res);
		textBox.setVisibility(View.VISIBLE);
	}

	private void setLoadingTextRunnable(final int res) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoadingText(res);
			}
		});
	}

	public static void setMultiplayerReplay(Replay replay) {
		replayLoaded = replay;
	}

	/**
	 * Writes 3 for withdrawn and 0 otherwise, so clearing a withdrawal also clears a skip flag.
	 */
	private void setPlayerWithdrawn(Player player, boolean state) {
		Log.v("drisk-m", "setPlayerWithdrawn(" + player + ", " + state + ")");
		final int index = getUserNumber(player.getId());
		playerStatus[index] = (byte) (state ? 3 : 0);
	}

	/**
	 * Ignored once the game is over.
	 */
	private void setViewMode(int mode) {
		if (game.isGameOver())
			return;
		viewMode.setMode(mode);
		gameLayout2.viewModeChanged();
	}

	/**
	 * Overwrites loadingDialog, so only the newest dialog can be dismissed through the field.
	 */
	private void showDialogLoading() {
		hideMenu();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIcon(R.drawable.dialog_icon_drisk);
		loadingDialog.setTitle(R.string.app_name);
		loadingDialog.setMessage(getResources().getText(R.string.multi_loading_game));
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();
	}

	private void showDialogSending() {
		hideMenu();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(R.string.app_name);
		loadingDialog.setMessage(getResources().getText(R.string.multi_sending_game));
		loadingDialog.setIcon(R.drawable.dialog_icon_drisk);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();
	}

	private void showHelp() {
		startActivity(new Intent(this, HelpActivity.class));

	}

	/**
	 * Resets the content view, shows the first loading text and runs asyncCreate on a new thread.
	 * onCreate, restartTutorial and a loaded save file all start here.
	 */
	private void startLoading(final Bundle savedInstanceState) {
		Log.v("drisk", "GameActivity.startLoading");

		setContentView(R.layout.game_activity);

		setLoadingText(R.string.loading_start);

		mLoading = true;
		mLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				asyncCreate(savedInstanceState);
			}
		});
		mLoadingThread.start();
	}

	/**
	 * Returns true only when a loaded replay with turns is active and turn replays are enabled;
	 * resumeGame2 then stops there. An empty replay is cancelled, and an active one is dropped
	 * when replays are turned off.
	 */
	private boolean startReplay() {
		Log.v("drisk-r", "check for loaded replay: " + replayLoaded);

		if (replayLoaded == null)
			return false;
		
		else if (replayLoaded.getTurns().size() == 0) {
			replayLoaded.actionCancel();
			return false;
		} else if (replayLoaded.isActive()) {
			if (!SettingsManager.showTurnReplay())
				replayLoaded = null;
			else {
				gameLayout2.getReplayBar().startReplay();
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Appends one line prefixed with month/day and time in brackets. Any IO error is ignored.
	 */
	public static void textLog(String log) {
		try {
			final File dir = new File(Environment.getExternalStorageDirectory(), SAVE_DIR), myFile = new File(
					dir, "log.txt");
			myFile.createNewFile();

			final FileWriter fWriter = new FileWriter(myFile, true);

			final SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"[ MM/dd HH:mm:ss ] ");
			final Date date = new Date();
			log = dateFormatter.format(date) + log + "\n";

			fWriter.write(log);
			fWriter.close();
		} catch (final IOException e) {
		}
	}

	/**
	 * Polls every 200 ms until the tutorial thread reports it has stopped, blocking the caller.
	 */
	private void tutorialWait() {
		while (tutorialThread.isTutorialing()) {
			Log.v("drisk", "tutorial wait");

			try {
				Thread.sleep(200);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the local player's status to 0 after a withdraw post fails.
	 */
	private void undoWithdrawn() {
		setPlayerWithdrawn(game.getLocalPlayer(), false);
	}

	/**
	 * Online only. A withdrawn current player is handed on through the drop behaviour. A skipped
	 * player who is not the account is either kicked once over the skip limit or has the flag
	 * cleared and is skipped. A pending post, or another human's turn, posts now; the account's
	 * own turn only arms a post for later.
	 */
	private void userTurnStarted() {
		if (game == null || !game.isMultiplayer())
			return;

		Log.v("drisk", "userTurnStarted player = " + game.getCurrentPlayer());
		Log.v("drisk", "withdrawn: " + playerWithdrawn(game.getCurrentPlayer()) + ", skipped: "
				+ playerSkipped(game.getCurrentPlayer()));

		if (playerWithdrawn(game.getCurrentPlayer())) {
			nextPlayerGone();
			gameLayout2.invalidate();
		} else if (playerSkipped(game.getCurrentPlayer()) && !accountTurn(game.getCurrentPlayer())) {
			if (kickPlayer(game.getCurrentPlayer()))
				nextPlayerGone();
			else {
				clearSkipped(game.getCurrentPlayer());
				game.skipPlayer();
			}

			gameLayout2.invalidate();
		} else if (postOnTurn) {
			gameLayout2.invalidate();
			multiPost();
		} else if (accountTurn(game.getCurrentPlayer()))
			postOnTurn();
		else {
			gameLayout2.invalidate();
			multiPost();
		}

		gameLayout2.rebuildVisibleTerritories(false);

		// Refresh is offered only while waiting on someone else.
		refreshEnabled = !accountTurn(game.getCurrentPlayer());

		checkHandleGameover();
	}

	/**
	 * Clears the old error before posting, so withdrawnPosted reads only this post's result.
	 */
	private void withdrawServer() {
		Log.v("drisk-m", "withdrawServer");
		clearMultiError();
		showDialogSending();
		multiWithdraw.post();
	}

	/**
	 * Overwrites ai.txt with one weight line per entry.
	 */
	public static void writeAI(String[] lines) {
		try {
			final File dir = new File(Environment.getExternalStorageDirectory(), SAVE_DIR), myFile = new File(
					dir, "ai.txt");
			myFile.createNewFile();
			Log.v("drisk-a", "writeAI " + lines.length);

			final FileWriter fWriter = new FileWriter(myFile, false);
			final BufferedWriter bWriter = new BufferedWriter(fWriter);

			for (int i = 0; i < lines.length; i++)
				bWriter.write(lines[i] + "\n");
			bWriter.close();
			fWriter.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the raw multiMap entry for the player's seat. getLocalPlayerIndex compares absolute
	 * values, so a negated entry for the account is found there but does not count as its turn
	 * here.
	 */
	public boolean accountTurn(Player player) {
		return multiMap[player.getId()] == multiAccount.getID();
	}

	/**
	 * Called when an AI thread ends. Its removal is what lets aiWait return and lets resumeGame2
	 * start another AI.
	 */
	public void aiDone(AIBase dying) {
		Log.v("drisk-a", "done (" + dying + ")");
		dying.cleanUp();
		if (ai != null)
			ai.remove(dying);
	}

	/**
	 * Any exception from saving is swallowed, so autosaving never interrupts play.
	 */
	public void autosave() {
		try {
			saveGame("_autosave", true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores callbacks from a persistent connection bound to another game; shows a new-chat
	 * notice when the overlay is closed.
	 */
	public void chatUpdated() {
		if (multiPersistent == null || multiPersistent.getGameID() != multiID)
			return;

		getOverlay().launchChat(false);
		if (!getOverlay().isOpen())
			getOverlay().showNewChat();
	}

	/**
	 * Only a real change rebuilds the layout for the new orientation.
	 */
	public void checkOrientation() {
		final int current = isLandscapeMode() ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
		if (orientation != current) {
			orientation = current;
			gameLayout2.orientationChanged();
			System.gc();
		}
	}

	public void clearMultiError() {
		multiErrorCode = Protocol.ERROR_NONE;
	}

	@Override
	public void doMainLayout() {
		/* nothing here yet */
	}

	/**
	 * Interrupts a running load. An online game opened from a notification returns to
	 * MainOnlineActivity with CLEAR_TOP; once that has happened, later finish calls do nothing.
	 */
	@Override
	public void finish() {
		Log.v("drisk", "finish");
		if (mLoadingThread != null)
			mLoadingThread.interrupt();

		boolean fromNotification = getIntent().getExtras() != null ? getIntent()
				.getExtras().getBoolean(GAME_FROM_NOTIFICATION, false) : false;

		if (game != null && game.isMultiplayer() && fromNotification) {
			if (!mAlreadyFinished) {
				mAlreadyFinished = true;

				Intent gamesIntent = new Intent(getApplicationContext(),
						MainOnlineActivity.class);
				gamesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gamesIntent);

				super.finish();
			}
		} else
			super.finish();
	}

	/**
	 * Reloads only when the persistent connection reports a newer update than the local state.
	 */
	public void gameUpdated() {
		if (multiPersistent == null || multiPersistent.getGameID() != multiID)
			return;

		if (multiPersistent.getUpdated() > getServerUpdated())
			multiLoad();
	}

	@Override
	public Account getAccount() {
		return multiAccount;
	}

	public int getChatServerUpdated() {
		return getGameState() == null ? 0 : getGameState().getChatServerUpdated();
	}

	public Game getGame() {
		return game;
	}

	public GameLayout2 getGameLayout() {
		return gameLayout2;
	}

	/**
	 * Returns whichever of the loader and poster states has the higher server update value; a tie
	 * goes to the poster, e.g. 12 and 12 returns the poster's state. Both helpers must exist, so
	 * multiInit must have run.
	 */
	public GameState getGameState() {
		final GameState loaderState = multiLoader.getGameState();
		final GameState posterState = multiPoster.getGameState();
		if (loaderState == null)
			return posterState;
		else if (posterState == null
				|| loaderState.getServerUpdated() > posterState.getServerUpdated())
			return loaderState;
		else
			return posterState;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Finds the account's seat by absolute value, so a negated entry still matches; -1 when
	 * absent.
	 */
	public int getLocalPlayerIndex() {
		for (int i = 0; i < multiMap.length; i++) {
			if (Math.abs(multiMap[i]) == multiAccount.getID()) {
				return i;
			}
		}
		return -1;
	}

	public int getMultiGameID() {
		return multiID;
	}

	public Runnable getMultiLoadedRunnable() {
		return multiLoadedRunnable;
	}

	public int[] getMultiMap() {
		return multiMap;
	}

	/**
	 * playerNames is indexed by user number, like playerStatus.
	 */
	public String getMultiName(int id) {
		return playerNames[getUserNumber(id)];
	}

	public Runnable getMultiPostRunnable() {
		return multiPostRunnable;
	}

	public Runnable getMultiPostedRunnable() {
		return multiPostedRunnable;
	}

	public Overlay getOverlay() {
		return (Overlay) findViewById(R.id.overlay);
	}

	public String[] getPlayerNames() {
		return playerNames;
	}

	public byte getPlayerSkips(int id) {
		return playerSkips[getUserNumber(id)];
	}

	public byte getPlayerStatus(int id) {
		return playerStatus[getUserNumber(id)];
	}

	public byte[] getPlayerStatus() {
		return playerStatus;
	}

	public int getServerUpdated() {
		return getGameState() == null ? 0 : getGameState().getServerUpdated();
	}

	public StatsTracker getStatsTracker() {
		return statsTracker;
	}

	/**
	 * Counts the seats before playerID that MultiUtil.isUser accepts. If those are seats 0, 2 and
	 * 3, seat 3 gets user number 2.
	 */
	public int getUserNumber(int playerID) {
		int num = 0;
		for (int i = 0; i < playerID; i++) {
			if (MultiUtil.isUser(multiMap[i]))
				num++;
		}
		return num;
	}

	public Runnable getUserTurnStartedRunnable() {
		return userTurnStartedRunnable;
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	public Runnable getWithdrawnPostedRunnable() {
		return withdrawnPostedRunnable;
	}

	/**
	 * Shake input is registered only when shake attacks are on and quick-all is off.
	 */
	public void handleShaker() {
		if (SettingsManager.quickAll() || !SettingsManager.shakeAttack())
			shakeListener.release();
		else
			shakeListener.register();
	}

	public void hideMenu() {
		if (menuView != null)
			menuView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Tutorials are always landscape. Setting 1 follows the orientation listener, 2 forces
	 * landscape, 3 forces portrait, and any other value uses the map's own preference.
	 */
	public boolean isLandscapeMode() {
		if (!game.isTutorial())
			if (SettingsManager.mapOrientation() == 1)
				return orientationListener.isLandscape();
			else if (SettingsManager.mapOrientation() == 2)
				return true;
			else if (SettingsManager.mapOrientation() == 3)
				return false;
			else
				return game.getMap().isLandscape();
		else
			return true;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isTutorial() {
		return tutorial;
	}

	/**
	 * A skip limit of 0 disables kicking; with a limit of 3, a player with 3 skips is kicked.
	 */
	public boolean kickPlayer(Player player) {
		return SettingsManager.multiSkipMax() != 0 && getPlayerSkips(player.getId()) >= SettingsManager.multiSkipMax();
	}

	public void launchChat(View v) {
		getOverlay().launchChat(true);
	}

	public void launchMoreSettings(View v) {
		Overlay.launchMoreSettings(this, getGameState());
	}

	/**
	 * On the account's own turn with other users still connected, the player is marked withdrawn
	 * locally and the drop behaviour applied. As the only connected user, or off turn, the
	 * withdraw goes to the server instead.
	 */
	protected void launchWithdraw() {
		Log.v("drisk-m", "launchWithdraw");
		if (accountTurn(game.getCurrentPlayer())) {
			if (MultiUtil.connectedUserCount(playerStatus) == 1)
				withdrawServer();
			else {
				markWithdrawn();
				handleWithdrawnPlayer();
			}
		} else
			withdrawServer();
	}

	@Override
	public void loginComplete() {
	}

	/**
	 * Refuses to start while a progress dialog is showing. It keeps the current view transform, so
	 * multiLoaded can restore the camera after the rebuild.
	 */
	public void multiLoad() {
		Log.v("drisk-m", "multiLoad");

		if (loadingDialog != null && loadingDialog.isShowing())
			return;

		if (gameLayout2 != null)
			gameTransform = gameLayout2.getTransform();
		runOnUiThread(dialogLoadingRunnable);

		if (multiLoader == null)
			multiInit(multiID);
		multiLoader.load();
	}

	/**
	 * Dismissing can throw IllegalArgumentException when the dialog's window is gone; it is caught
	 * so the load result is still handled.
	 */
	public void multiLoaded() {
		try {
			loadingDialog.dismiss();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (multiLoadError())
			return;

		gameInstance = multiLoader.getBundle();

		// A game whose map is not installed cannot be built, so it stops with the map-update
		// alert.
		if (!hasMapFile(this, gameInstance.getString("map_name"))) {
			alertMapUpdate(this, finishListener);
			return;
		}

		SettingsManager.setMultiSettings(multiLoader.getGameState());

		// cache the loaded game state locally
		DatabaseAdapter.getInstance().cacheSyncGame(multiLoader.getGameState(),
				1);
		DatabaseAdapter.getInstance().deleteGame(multiLoader.getGameState(),
				3);
		statsTracker.wipe();

		// The seat arrays are replaced from the server bundle before createGame, because the game
		// setup and turn checks index them.
		multiMap = gameInstance.getIntArray("map_userid");
		playerNames = gameInstance.getStringArray("map_names");
		playerStatus = gameInstance.getByteArray("map_status");
		playerSkips = gameInstance.getByteArray("map_skips");

		// A fresh load must not inherit a post armed for the old state.
		noPostOnTurn();
		createGame(gameInstance, true);

		if (gameLayout2 != null) {
			refreshEnabled = !accountTurn(game.getCurrentPlayer());
			gameLayout2.setTransform(gameTransform);
			populateOverlay();
		}
	}

	/**
	 * Local games are ignored. Posting clears any armed post, so the same turn is not sent twice.
	 */
	public void multiPost() {
		if (!game.isMultiplayer())
			return;

		Log.v("drisk-m", "multiPost");
		runOnUiThread(dialogSendingRunnable);
		noPostOnTurn();
		multiPoster.post();
	}

	/**
	 * On success, the posted state is cached and the transient copy deleted. The loader adopts the
	 * posted state, so getServerUpdated reflects the post; then play resumes and the replay bar is
	 * hidden.
	 */
	public void multiPosted() {
		if (multiPostError())
			loadingDialog.dismiss();
		else {
			if (DatabaseAdapter.getInstance() == null)
				return;

			multiPoster.getGameState().setPassword("");

			// cache the posted game state locally

			DatabaseAdapter.getInstance().cacheSyncGame(multiPoster.getGameState(),
					1);
			DatabaseAdapter.getInstance().deleteGame(multiPoster.getGameState(),
					3);
			DatabaseAdapter.getInstance().deleteTransient(
					multiPoster.getGameState().getGameID());
			statsTracker.wipe();
			Game.getReplay().clearOld();

			multiLoader.updateGameState(multiPoster.getGameState());
			refreshEnabled = !accountTurn(game.getCurrentPlayer());
			populateOverlay();

			loadingDialog.dismiss();
			resumeGame2();

			postVisibility(gameLayout2.getReplayBar(), View.INVISIBLE);
		}
	}

	/**
	 * After a withdraw the game is reloaded from the server.
	 */
	public void multiWithdrawn() {
		loadingDialog.dismiss();
		multiLoad();
	}

	/**
	 * Marks the current player withdrawn (status 3) before applying the drop behaviour.
	 */
	public void nextPlayerGone() {
		markWithdrawn();
		handleWithdrawnPlayer();
	}

	public void noPostOnTurn() {
		Log.v("drisk-m", "noPostOnTurn");
		postOnTurn = false;
	}

	public int numAI() {
		return ai.size();
	}

	/**
	 * Request 0 loads the chosen save and request 1 saves under the chosen name. SAVE_FILE is
	 * removed from the intent first, otherwise asyncCreate would read that file again instead of
	 * using the chosen one.
	 */
	@Override
	public void onActivityResult(int request, int response, Intent intent) {
		super.onActivityResult(request, response, intent);
		Log.v("drisk", "activityResult req: " + request + ", result: " + response
				+ ", data: " + intent);
		if (request == 0) {
			if (response == RESULT_OK)
				try {
					Log.v("drisk", "instance from file");
					final SaveGame savegame = SaveGame.fromFile(intent.getStringExtra(SAVE_FILE));
					final Bundle instance = new Bundle();
					savegame.loadBundle(instance);

					getIntent().removeExtra(SAVE_FILE);
					startLoading(instance);
				} catch (final Exception e) {
					alertStorageError(this, null);
					e.printStackTrace();
				}
		} else if (request == 1) {
			if (response == RESULT_OK)
				saveGame(intent.getStringExtra(SAVE_FILE), false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("drisk", "onConfig orientation = " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("drisk", "onCreate GameActivity");

		startLoading(savedInstanceState);
	}

	/**
	 * Does nothing more when the game was never created. It stops the tutorial, saves mid-turn
	 * state when it is the account's online turn, resets the static flags and waits for AI threads
	 * in cleanUp.
	 */
	@Override
	protected void onDestroy() {
		Log.v("drisk", "bye");
		super.onDestroy();

		if (!created)
			return;

		if (tutorial) {
			tutorialThread.onDestroy();
			tutorialWait();
		}

		if (game.isMultiplayer() && game.isAccountTurn())
			saveTransient(false);

		running = false;
		created = false;
		playingGame = -1;
		AI4.notReady();

		if (SettingsManager.resetTroopCycle())
			SettingsManager.putTroopCycle(0);

		cleanUp();
	}

	/**
	 * Back is ignored while loading. Otherwise it closes the menu or the overlay first, then
	 * leaves directly when there is no game, the game is over, it is a tutorial, or it is someone
	 * else's online turn; any other case asks for confirmation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mLoading) {
				if (menuView != null && menuView.getVisibility() == View.VISIBLE)
					hideMenu();
				else if (getOverlay() != null && getOverlay().isOpen())
					getOverlay().close();
				else if (game == null)
					finish();
				else if (game.isGameOver() || tutorial)
					finish();
				else if (game.isMultiplayer() && !game.isAccountTurn())
					finish();
				else
					confirmQuit();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
			toggleMenu();

		else
			return super.onKeyDown(keyCode, event);

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			Log.v("drisk-m", "new intent id: "
					+ intent.getIntExtra(MULTIPLAYER, -1));
			/* reload when reopened for this game without a live connection */
			if ((multiPersistent == null || !multiPersistent.isConnected())
					&& intent.getIntExtra(MULTIPLAYER, -1) == multiID
					&& multiID != -1
					&& (loadingDialog == null || !loadingDialog.isShowing()))
				multiLoad();
		}
	}

	/**
	 * Stops sensors, the persistent connection, the tutorial and the replay, then blocks on aiWait
	 * until all AI threads have ended.
	 */
	@Override
	protected void onPause() {
		Log.v("drisk", "onPause");

		shakeListener.release();
		orientationListener.disable();

		running = false;

		if (gameLayout2 != null)
			gameLayout2.getEffectsLayer().onPause();
		if (getOverlay() != null)
			getOverlay().onPause();

		if (multiPersistent != null) {
			multiPersistent.kill();
			multiPersistent = null;
		}

		if (tutorial)
			tutorialThread.onPause();
		
		if(replayLoaded != null)
			replayLoaded.onPause();

		aiWait();

		super.onPause();
		System.gc();
	}

	/**
	 * createGame already called resumeGame2, so running is still true on the first resume and the
	 * game is only resumed after a pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TurnNotificationReceiver.clearNotification(this);
		
		if (!created)
			return;

		SoundManager.asyncLoadIfNeeded();

		if (!running)
			resumeGame2();

		if (tutorial)
			tutorialThread.onResume();
	}

	/**
	 * Stores the game plus the keys asyncCreate reads back on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.v("drisk", "saveInstance");

		if (!created)
			return;

		SaveGame.populateBundle(savedInstanceState, game, mapfile, playerMap);

		savedInstanceState.putInt("multi_id", multiID);
			
		savedInstanceState.putIntArray("multi_map", multiMap);
		savedInstanceState.putByteArray("multi_status", playerStatus);
		savedInstanceState.putStringArray("multi_names", playerNames);

		statsTracker.onSaveInstanceState(savedInstanceState);

		if (game.isMultiplayer() && game.isAccountTurn())
			saveTransient(false);
	}

	public void onShakeEvent() {
		if (gameLayout2 != null)
			gameLayout2.onShakeEvent();
	}

	public void playGeneralSound(int sound) {
		if (SettingsManager.playSound() != 2)
			SoundManager.playSound(sound, 1.0f);
	}

	/**
	 * Setting 2 mutes everything and setting 1 mutes AI turns. Online, turns of other humans are
	 * muted as well.
	 */
	public void playTurnSound(int sound) {
		if (SettingsManager.playSound() == 2
				|| (SettingsManager.playSound() == 1 && game.getCurrentPlayer().isAI()))
			return;

		if (game.isMultiplayer() && !game.isAccountTurn()
				&& !game.getCurrentPlayer().isAI())
			return;

		SoundManager.playSound(sound, 1.0f);
	}

	public boolean playerSkipped(int id) {
		return getPlayerStatus(id) == 1;
	}

	public boolean playerSkipped(Player player) {
		return getPlayerStatus(player.getId()) == 1;
	}

	public boolean playerWithdrawn(int id) {
		return getPlayerStatus(id) == 3;
	}

	public boolean playerWithdrawn(Player player) {
		return playerWithdrawn(player.getId());
	}

	public void postOnTurn() {
		Log.v("drisk-m", "postOnTurn");
		postOnTurn = true;
	}

	/*
	 * applies the visibility change on the UI thread
	 */
	public void postVisibility(View view, int visibility) {
		visRunnable.setVisibility(view, visibility);
		runOnUiThread(visRunnable);
	}

	/**
	 * Restores views, sensors and the persistent connection. An active replay stops it here;
	 * otherwise it records the replay turn count, checks for game over and starts an AI when it is
	 * an AI's turn.
	 */
	public void resumeGame2() {
		Log.v("drisk", "resumeGame");
		
		running = true;

		gameLayout2.checkBoardStyle();
		gameLayout2.rebuildVisibleTerritories(false);
		gameLayout2.getEffectsLayer().onResume();

		checkOrientation();

		if (getOverlay() != null)
			getOverlay().onResume();

		if (SettingsManager.mapOrientation() == 1)
			orientationListener.enable();

		if (game.isMultiplayer() && SettingsManager.usePersistent())
			connectPersistent();
		
		handleShaker();

		// check for loaded replay first
		if (game.isMultiplayer()) {
			if (startReplay())
				return;
			else {
				Log.v("drisk-r", "no replay loaded");
				// Records the turn count minus one for this game.
				DatabaseAdapter.getInstance().updateReplayTurnCount(getMultiGameID(),
						game.getTurnCount() - 1);
			}
		}

		checkHandleGameover();

		// start the AI if it is an AI's turn and none is running yet
		if (!game.isGameOver() && game.getCurrentPlayer().isAI() && ai.size() == 0) {
			Log.v("drisk-a", "resume");
			runAI(game.getCurrentPlayer());
		}
	}

	/**
	 * Non-AI players are ignored. Stage 0 always uses AI. Later stages use AI4 for online games or
	 * players that are not AI type 1, and AI otherwise.
	 */
	public void runAI(Player player) {
		if (!player.isAI())
			return;

		final boolean isAI2 = game.isMultiplayer() || !player.isAIType1();
		final AIBase aiThread = (game.getStage() != 0 && isAI2) ? new AI4(this,
				player) : new AI(this, player);
		ai.add(aiThread);
		aiThread.start();
	}

	public void setMultiError(int code) {
		multiErrorCode = code;
	}

	/**
	 * The first call inflates and hooks the menu; later calls toggle its visibility. Button states
	 * are refreshed on every call.
	 */
	public void toggleMenu() {
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.gameLayout);
		if (menuView == null) {
			createMenuView(layout);
			menuView = (LinearLayout) layout.findViewById(R.id.menu);
			hookMenuItems(menuView, false);
		} else
			menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.INVISIBLE
					: View.VISIBLE);

		prepareMenu(menuView);
	}

	public void tutorialComplete() {
		tutorial = false;
		// The tutorial's menu goes, so the next press builds the local game's menu.
		if (menuView != null)
			((ViewGroup) menuView.getParent()).removeView(menuView);
		menuView = null;
	}

	/**
	 * Saves mid-turn state with the card count packed into the stage. When at most one human
	 * remains, a post is armed for the next turn start.
	 */
	public void userTurnFinished() {
		saveTransient(true);

		if (MultiUtil.humansRemaining(getGameState().getPlayers()) <= 1)
			postOnTurn();
	}

	/**
	 * Deletes the local record of this game.
	 */
	protected void wasRemoved() {
		DatabaseAdapter.getInstance().deleteGame(
				new GameState(multiAccount.getID(), multiID),
				1);
	}

	protected void withdrawnPosted() {
		Log.v("drisk-m", "withdrawnPosted");
		loadingDialog.dismiss();

		// Here ERROR_NONE means the withdraw post succeeded. Any error undoes the local withdrawn
		// mark.
		if (multiErrorCode == Protocol.ERROR_NONE) {
			wasRemoved();
			alertWithdrawn(this, finishListener);
		} else {
			// A connection error keeps the activity open, and the literal code below shows the
			// your-turn alert and reloads on dismissal.
			if (multiErrorCode == Protocol.ERROR_CONNECTION)
				alertConnectionError(this, null);
			else if (multiErrorCode == Protocol.ERROR_GAMEID)
				alertGameGone(this, finishListener);
			else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
				wasRemoved();
				alertNotPlaying(this, finishListener);
			} else if (multiErrorCode == 131080) {
				alertYourTurn(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						multiLoad();
					}
				});
			}

			undoWithdrawn();
		}
	}

	/*
	 * this wrapper allows us to change multiple visibility states without
	 * flooding the UIThread
	 */
	private static class VisibilityRunnable implements Runnable {
		/**
		 * A ConcurrentHashMap lets setVisibility run on any thread while run iterates on the UI
		 * thread; an entry added during a pass is applied in that pass or the next.
		 */
		private final ConcurrentHashMap<View, Integer> mVisMap;

		public VisibilityRunnable() {
			mVisMap = new ConcurrentHashMap<View, Integer>();
		}

		/**
		 * Each entry is removed once applied, so the next run only sees newer changes.
		 */
		@Override
		public void run() {
			Iterator<java.util.Map.Entry<View, Integer>> iterator = mVisMap.entrySet().iterator();
			while (iterator.hasNext()) {
				java.util.Map.Entry<View, Integer> entry = iterator.next();
				entry.getKey().setVisibility(entry.getValue());
				iterator.remove();
			}
		}

		public void setVisibility(View view, int visibility) {
			mVisMap.put(view, visibility);
		}
	}

}
