/*
 * A sliding panel laid over the game or lobby screen that shows game details, a turn countdown,
 * player selectors and a per-game chat list. Either populate overload binds the host activity on
 * its first call and sets up chat: an input watcher, a PosterChat, and a cursor adapter fed by
 * loader id 5. Later calls only refresh the players and reload. A TurnTimer on its own thread
 * stores the remaining time in fields and posts timeLeftRunnable, so updateTimeLeft redraws the
 * countdown on the UI thread. Chat sends and loads go through launchChat, and their outcome
 * returns through the runnables exposed by getChatRunnable and getChatErrorRunnable.
 */
package com.game.drisk.ui.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MultiPSelect;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewChat;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterChat;

/**
 * A FrameLayout whose first child is an OverlaySlider. It also receives loader callbacks for the
 * chat cursor.
 */
public class Overlay extends FrameLayout implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Each style value is a row index into STYLES, so a new style needs a new row and a constant
	 * equal to its index.
	 */
	public static final int
		STYLE_DARK = 0,
		STYLE_LIGHT = 1;

	/**
	 * ARGB colors: opaque white, and opaque black for the last TIME_LEFT_FLASH seconds.
	 */
	private static final int
		TIME_COLOR_NORMAL = 0xffffffff,
		TIME_COLOR_URGENT = 0xff000000;

	/**
	 * Every row lists the middle, tile and fill drawables in that order, matching the indices 0, 1
	 * and 2 that loadStyle reads.
	 */
	private static int[][]
		STYLES = {
			{ R.drawable.overlay_middle_dark, R.drawable.overlay_tile_dark, R.drawable.overlay_fill_dark },
			{ R.drawable.overlay_middle_light, R.drawable.overlay_tile_light, R.drawable.overlay_fill_light }
	    };
	protected static final int
		ARROW_X = DipActivity.dip(8);

	/**
	 * In seconds. At or below this value the countdown stays visible while the panel is closed and
	 * the slider shows a warning. Strictly below it, the text turns the urgent color and the timer
	 * thread toggles drawTimeLeft on each tick. At exactly 60 the text is shown but does not
	 * flash.
	 */
	public static final int
		TIME_LEFT_FLASH = 60;

	protected static final Paint
		PAINT = new Paint();

	/**
	 * Decoded by loadStyle and handed out through the getters below. The arrows do not change with
	 * the style.
	 */
	private Bitmap
		overlayArrowOpen,
		overlayArrowClose,
		overlayMiddle,
		overlayTile,
		overlayFill;

	private DipActivity activity;

	/**
	 * Stays null until the first chatPopulate. Its nullness decides between building the list and
	 * only restarting the loader.
	 */
	private SimpleCursorAdapter adapter;
	private ListViewChat chatBinder;
	private ChatMessage chatMessage;
	private PosterChat chatPoster;
	/**
	 * The loading and error footer, created in chatPopulate. launchChat, chatError and
	 * onLoadFinished dereference it, so chat must be initialised through populate before any of
	 * them runs.
	 */
	private TextView chatStatus;

	/**
	 * chatSendable is true when the input has any text, and launchChat posts only while it is
	 * true. drawTimeLeft is flipped by the timer thread to make the countdown blink.
	 */
	private boolean
		chatSendable,
		drawTimeLeft;

	/**
	 * chatServerUpdated is the server's latest chat time and is compared with the locally stored
	 * one. chatSource is the account id put on outgoing messages. timeLeft is written from the
	 * timer thread in seconds. style indexes STYLES.
	 */
	private int
		chatError,
		chatServerUpdated,
		chatSource,
		timeLeft,
		style;

	private OverlaySlider slider;

	/**
	 * Created and started once by doInfoBar. Later calls reuse it through set instead of starting
	 * another thread.
	 */
	private TurnTimer timer;
	private String timeLeftText;

	/**
	 * Position i stands for player i+1. For example, "/b hi" looks up 'b' at index 1 and addresses
	 * player 2.
	 */
	private char[] chatTargetColors = new char[] { 'r', 'b', 'g', 'y', 'c', 'p' };

	/**
	 * True only between onResume and onPause. updateTimeLeft draws nothing while it is false.
	 */
	private boolean updateTimer;
	/**
	 * Both populate overloads assign this before doInfoBar, so the countdown never reads it before
	 * the timer exists.
	 */
	private GameState gameState;

	/**
	 * Posted by the timer thread and by doneSliding so that the countdown view is touched only on
	 * the UI thread.
	 */
	private Runnable timeLeftRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			updateTimeLeft();
		}
	};

	/**
	 * Re-evaluates the send button on every edit of the chat input.
	 */
	public final TextWatcher chatWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged (Editable s) { }

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
			chatEvaluate(s);
		}
	};

	/**
	 * Reloads the list after a post; other code obtains it through getChatRunnable in order to
	 * post it.
	 */
	private Runnable chatRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			chatPosted();
		}
	};
	/**
	 * Restores the chat controls after a failed request; it is handed out through
	 * getChatErrorRunnable.
	 */
	private Runnable chatErrorRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			chatError();
		}
	};

	/**
	 * Both constructors go through init, so the style bitmaps, the slider and chatMessage exist
	 * before any other call.
	 */
	public Overlay(Context context)
	{
		super(context);
		init();
	}

	public Overlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * The text is sendable when it is not empty. The button is enabled for plain text (target 0),
	 * or for a valid player prefix followed by at least one more character. For example, "hello"
	 * is enabled, while "/r " has length 3 and stays disabled. Empty text is not sendable, so the
	 * button becomes an always-enabled reload.
	 */
	private void chatEvaluate(CharSequence text)
	{
		Log.v("drisk-o", "evaluate: " + text);

		int target = getChatTarget(text);

		setChatSendable(
			text.length() > 0,
			(target == 0) || (text.length() > 3 && target != -1)
		);
	}

	/**
	 * The button state is set before the watcher is registered, because registerChatWatcher
	 * evaluates the current text straight away. The game id goes onto chatMessage before
	 * chatPopulate, because onCreateLoader builds its selection from it.
	 */
	private void chatInitialize(int gameID, int accountID)
	{
		setChatSendable(false, true);
		registerChatWatcher();

		chatMessage.setGameID(gameID);
		chatSource = accountID;
		chatPoster = new PosterChat(this, gameID);
		chatPopulate();
	}

	/**
	 * Runs on the timer thread about every 500 ms under the threshold, so the countdown alternates
	 * between visible and invisible.
	 */
	private void flashTimeLeft()
	{
		drawTimeLeft = !drawTimeLeft;
	}

	/**
	 * Returns 0 for text not starting with '/', a player number 1 to 6 for a "/N " or "/c " prefix
	 * naming a targetable player, and -1 otherwise. Empty text and "/3hi" give -1. A digit is
	 * tried first; a non-digit, or a digit outside 1 to 6, falls through to the color letters. "/r
	 * hi" gives 1 when player 1 is targetable.
	 */
	private int getChatTarget(CharSequence text)
	{
		int target = -1;
		if (!(text.length() == 0))
		{
			if (text.charAt(0) == '/')
			{
				if (text.length() >= 3 && text.charAt(2) == ' ')
				{
					// player number
					try
					{
						// Parses only the single character after the slash; a letter throws and is
						// caught so the color lookup runs instead.
						int num = Integer.parseInt( ((Character) text.charAt(1)).toString() );
						if (num >= 1 && num <= 6)
						{
							return (isPlayerTarget(num) ? num : -1);
						}
					}
					catch (NumberFormatException e) { }

					// player color
					int num = MultiUtil.linearSearch(chatTargetColors, text.charAt(1)) + 1;
					// The color table position plus one is the player number, and that player must
					// still pass isPlayerTarget.
					target = (isPlayerTarget(num) ? num : -1);
				}
			}
			else
			{
				target = 0;
			}
		}
		return target;
	}

	/**
	 * Splits the combined deployment setting into its ownership and placement parts and maps each
	 * to its label. The two labels are then joined with the combined format string.
	 */
	private static String getDeploymentLabel(Resources res, int metaMethod)
	{
		return res.getString(
				R.string.deployment_method_combined,
				resGetArrayLabel(res, R.array.deployment_own_values, R.array.deployment_own_labels, Integer.toString(SettingsManager.deploymentSplitOwn(metaMethod))),
				resGetArrayLabel(res, R.array.deployment_place_values, R.array.deployment_place_labels, Integer.toString(SettingsManager.deploymentSplitPlace(metaMethod)))
			);
	}

	/**
	 * The style bitmaps are loaded before the slider is created and added as a child.
	 */
	private void init()
	{
		Log.v("drisk-o", "init()");
		setStyle(STYLE_DARK);
		slider = new OverlaySlider(this);
		drawTimeLeft = true;
		updateTimer = false;
		addView(slider);
		chatMessage = new ChatMessage();
	}

	/**
	 * Player selectors are tagged with their zero-based index as a string, hence num-1. The result
	 * is true only when such a view exists and reports state 3.
	 */
	private boolean isPlayerTarget(int num)
	{
		MultiPSelect mps = (MultiPSelect) findViewWithTag(Integer.toString(num-1));
		return mps != null && mps.getPlayerState() == 3;
	}

	/**
	 * Builds a cancelable dialog titled with the game id. It inflates the settings layout and
	 * fills it through populateMoreSettings.
	 */
	public static void launchMoreSettings(Activity act, GameState gameState)
	{
		Log.v("drisk-o", "show more settings");

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(String.format(act.getResources().getString(R.string.multi_context_header), gameState.getGameID()));
		builder.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog_settings_more, null);
		populateMoreSettings(act.getResources(), gameState, dialog);

		builder.setView(dialog);
		builder.show();
	}

	/**
	 * Decodes the three bitmaps from the current style's row, plus the arrow bitmaps shared by all
	 * styles.
	 */
	private void loadStyle()
	{
		overlayMiddle = BitmapFactory.decodeResource(getResources(), STYLES[style][0]);
		overlayTile = BitmapFactory.decodeResource(getResources(), STYLES[style][1]);
		overlayFill = BitmapFactory.decodeResource(getResources(), STYLES[style][2]);
		overlayArrowOpen = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_arrow_left);
		overlayArrowClose = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_arrow_right);
	}

	/**
	 * The text values come from the SettingsManager multi settings and are mapped to labels by
	 * resGetArrayLabel. Most icons come from gameState instead, except the two deployment icons,
	 * which use the SettingsManager value.
	 */
	public static void populateMoreSettings(Resources res, GameState gameState, View dialog)
	{
		((TextView) dialog.findViewById(R.id.more_game_creator)).setText(gameState.getCreatorName());

		// turn time
		((TextView) dialog.findViewById(R.id.more_turn_time_value)).setText(
				resGetArrayLabel(res, R.array.turn_values, R.array.turn_labels, Integer.toString(SettingsManager.multiTurnTime()))
			);

		// skip max
		((TextView) dialog.findViewById(R.id.more_skip_max_value)).setText(
				resGetArrayLabel(res, R.array.skip_values, R.array.skip_labels, Integer.toString(SettingsManager.multiSkipMax()))
			);

		// drop behavior
		((TextView) dialog.findViewById(R.id.more_drop_behavior_value)).setText(
				resGetArrayLabel(res, R.array.drop_values, R.array.drop_labels, Integer.toString(SettingsManager.multiDropBehavior()))
			);

		// game mode
		((TextView) dialog.findViewById(R.id.more_game_mode_value)).setText(
				resGetArrayLabel(res, R.array.game_mode_values, R.array.game_mode_labels, Integer.toString(SettingsManager.multiGameMode()))
			);
		ListViewGame.setModeIcon(((ImageView) dialog.findViewById(R.id.more_game_mode_icon)), gameState.getMode());

		// combat resolution
		((TextView) dialog.findViewById(R.id.more_combat_resolution_value)).setText(
				resGetArrayLabel(res, R.array.combat_resolution_values, R.array.combat_resolution_labels, Integer.toString(SettingsManager.multiCombatResolution()))
			);
		ListViewGame.setCombatIcon(((ImageView) dialog.findViewById(R.id.more_combat_resolution_icon)), gameState.getCombatResolution());

		// deployment method
		((TextView) dialog.findViewById(R.id.more_deployment_method_value)).setText(
				getDeploymentLabel(res, SettingsManager.multiDeploymentMethod())
			);
		ListViewGame.setOwnershipIcon(((ImageView) dialog.findViewById(R.id.more_deployment_method_own_icon)), SettingsManager.multiDeploymentMethod());
		ListViewGame.setPlacementIcon(((ImageView) dialog.findViewById(R.id.more_deployment_method_place_icon)), SettingsManager.multiDeploymentMethod());

		// card style
		((TextView) dialog.findViewById(R.id.more_card_style_value)).setText(
				resGetArrayLabel(res, R.array.card_style_values, R.array.card_style_labels, Integer.toString(SettingsManager.multiCardStyle()))
			);
		ListViewGame.setCardsIcon(((ImageView) dialog.findViewById(R.id.more_card_style_icon)), gameState.getCardRedemption());

		// supply lines
		((TextView) dialog.findViewById(R.id.more_supply_lines_value)).setText(
				(SettingsManager.multiSupplyLines()) ? res.getString(R.string.dialog_yes) : res.getString(R.string.dialog_no)
			);
		ListViewGame.setSupplyIcon(((ImageView) dialog.findViewById(R.id.more_supply_lines_icon)), gameState.getSupplyLines());

		// fog of war
		((TextView) dialog.findViewById(R.id.more_fog_of_war_value)).setText(
				(SettingsManager.multiFogOfWar()) ? res.getString(R.string.dialog_yes) : res.getString(R.string.dialog_no)
			);
		ListViewGame.setFogIcon(((ImageView) dialog.findViewById(R.id.more_fog_of_war_icon)), gameState.getFogOfWar());
	}

	/**
	 * Shows the overlay and takes focus. When the server has chat newer than the local copy, it
	 * starts a load (not a post) and flags new chat on the slider if the panel is closed.
	 */
	private void populated(int gameID)
	{
		setVisibility(View.VISIBLE);
		requestFocus();
		if (hasNewChat(gameID, chatServerUpdated))
		{
			launchChat(false);
			if (!isOpen())
				showNewChat();
		}
	}

	/**
	 * A slash message drops its three-character prefix. Its target becomes the absolute player id
	 * that chatBinder gives for the prefix's index, so "/r hello" sends "hello". Any other text
	 * goes to target 0. The message must not be empty because of charAt(0); launchChat only calls
	 * this while chatSendable, which requires text.
	 */
	private boolean processChatInput(String message)
	{
		chatMessage.setSourceID(chatSource);

		if (message.charAt(0) == '/')
		{
			int target = getChatTarget(message);
			chatMessage.setTargetID(Math.abs(chatBinder.getPlayerID(target)));
			chatMessage.setMessage(message.substring(3));
		}
		else
		{
			chatMessage.setTargetID(0);
			chatMessage.setMessage(message);
		}

		return true;
	}

	/**
	 * The values and labels arrays are parallel. For a value found at index 2 the result is
	 * labels[2], and a value missing from the array comes back unchanged as its own label.
	 */
	private static String resGetArrayLabel(Resources res, int valuesArray, int labelsArray, String value)
	{
		String[] values = res.getStringArray(valuesArray);
		String[] labels = res.getStringArray(labelsArray);
		int valuePos = MultiUtil.linearSearch(values, value);

		return (valuePos != -1) ? labels[valuePos] : value;
	}

	private void setTimeLeft(int seconds)
	{
		timeLeft = seconds;
	}

	private void setTimeLeftText(String timeText)
	{
		timeLeftText = timeText;
	}

	/**
	 * Runs on the UI thread. The warning is hidden first, so whenever the condition below fails
	 * the slider shows no warning.
	 */
	private void updateTimeLeft()
	{
		slider.setTimeWarningVisible(false);
		// The countdown is shown only when the game has a turn time, the turn timer is running,
		// the activity is resumed, and the panel is open or the time has dropped to
		// TIME_LEFT_FLASH seconds or less. The warning on the closed slider shows only in that
		// last case.
		if (gameState.getTurnTime() != 0 && timer != null && timer.updating && updateTimer && (isOpen() || timeLeft <= TIME_LEFT_FLASH))
		{
			TextView timeLeftTV = (TextView) findViewById(R.id.overlay_timeLeft);
			timeLeftTV.setText(timeLeftText);
			timeLeftTV.setVisibility(drawTimeLeft ? View.VISIBLE : View.INVISIBLE);
			// The urgent color starts strictly below TIME_LEFT_FLASH, so at exactly 60 seconds the
			// normal color remains.
			timeLeftTV.setTextColor(timeLeft < TIME_LEFT_FLASH ? TIME_COLOR_URGENT : TIME_COLOR_NORMAL);
			if (timeLeft <= TIME_LEFT_FLASH && !isOpen())
				slider.setTimeWarningVisible(drawTimeLeft);
		}
	}

	/* --------- interface --------- */

	public void chatError()
	{
		Log.v("drisk-o", "chat error = " + chatError);
		chatStatus.clearAnimation();
		chatStatus.setBackgroundDrawable(null);

		EditText chatBox = (EditText) findViewById(R.id.chatInput);
		chatBox.setEnabled(true);
		chatStatus.setText(chatBox.getText().length() == 0 ? R.string.multi_chat_error_load : R.string.multi_chat_error_send);
		findViewById(R.id.chatButton).setEnabled(true);
	}

	/**
	 * The first call builds the footer, the adapter and loader 5. Later calls restart loader 5 so
	 * that onCreateLoader queries again with the current game id.
	 */
	public void chatPopulate()
	{
		// if adapter exists, just reload
		if (adapter != null)
		{
			activity.getSupportLoaderManager().restartLoader(5, null, this);
		}
		// otherwise set whole thing up
		else
		{
			ListView lv = (ListView) findViewById(R.id.chatMessages);

			// loading
			chatStatus = new TextView(lv.getContext());
			chatStatus.setTextAppearance(lv.getContext(), R.style.chat_status_font);
			chatStatus.setGravity(Gravity.CENTER);
			lv.addFooterView(chatStatus);

			// set adapter
			adapter = new SimpleCursorAdapter(
				activity,
				R.layout.chat_message,
				null,
				new String[] { "sourceid", "messageTime", "message" },
				new int[] { R.id.chat_source, R.id.chat_time, R.id.chat_message },
				0
			);

			// bind
			adapter.setViewBinder(chatBinder);
			// The adapter starts without a cursor and binds the sourceid, messageTime and message
			// columns through chatBinder. Rows appear once onLoadFinished swaps a cursor in.
			lv.setAdapter(adapter);

			// load
			activity.getSupportLoaderManager().initLoader(5, null, this);
			// The footer stays detached until launchChat adds it again for a request.
			lv.removeFooterView(chatStatus);
			lv.postInvalidate();
		}
	}

	/**
	 * A disabled input means launchChat started a post, so only then is the sent text cleared and
	 * typing allowed again. The list reloads in every case.
	 */
	public void chatPosted()
	{
		// clear input
		EditText input = (EditText) findViewById(R.id.chatInput);
		if (!input.isEnabled())
		{
			input.setText("");
			input.setEnabled(true);
		}

		// reload
		chatPopulate();
	}

	public void close()
	{
		slider.close();
	}

	/**
	 * Only ends the timer loop; the thread stops after its current sleep.
	 */
	public void destroy()
	{
		if (timer != null)
			timer.kill();
	}

	/**
	 * turnTimeUpdated of -1 means no countdown: the timer loop is stopped and the field hidden.
	 * Any other value is the time the turn was last updated, from which TurnTimer derives the
	 * remaining seconds.
	 */
	public void doInfoBar(int gameID, int turnTimeUpdated)
	{
		Resources res = getResources();
		((TextView) findViewById(R.id.overlay_gameID)).setText(String.format(res.getString(R.string.multi_game_id), gameID));

		((TextView) findViewById(R.id.overlay_deploymentMethod)).setText(
				res.getString(R.string.deployment_method_display, getDeploymentLabel(res, SettingsManager.multiDeploymentMethod()))
			);

		((TextView) findViewById(R.id.overlay_turnTime)).setText(
				String.format(
					res.getString(R.string.turn_time_display),
					resGetArrayLabel(res, R.array.turn_values, R.array.turn_labels, Integer.toString(SettingsManager.multiTurnTime()))
				)
			);

		TextView timeLeftTV = (TextView) findViewById(R.id.overlay_timeLeft);
		if (turnTimeUpdated == -1)
		{
			if (timer != null)
			{
				timer.kill();
			}
			timeLeftTV.setVisibility(View.GONE);
		}
		else
		{
			// Resets the blink state so a fresh countdown starts out visible.
			drawTimeLeft = true;
			String timeLeftFormat = res.getString(R.string.turn_timer_display);
			if (timer == null)
			{
				timer = new TurnTimer(turnTimeUpdated, timeLeftFormat);
				new Thread(timer).start();
			}
			else
			{
				timer.set(turnTimeUpdated, timeLeftFormat);
			}
			timeLeftTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called once a slide ends. It redraws the countdown, since its visibility depends on isOpen,
	 * clears the new-chat flag, and shows the contents only while the slider is open.
	 */
	public void doneSliding()
	{
		getHandler().post(getTimeLeftRunnable());
		slider.setChatNewVisible(false);
		((ViewGroup) findViewById(R.id.overlayContents)).setVisibility(
				slider.isOpen() ? View.VISIBLE : View.INVISIBLE
			);
	}

	public Activity getActivity()
	{
		return activity;
	}

	public Runnable getChatErrorRunnable()
	{
		return chatErrorRunnable;
	}

	public Runnable getChatRunnable()
	{
		return chatRunnable;
	}

	/**
	 * A closed panel gets the right-pointing arrow, and an open one the left-pointing arrow.
	 */
	public Bitmap getOverlayArrow(boolean isClosed)
	{
		return isClosed ? overlayArrowClose : overlayArrowOpen;
	}

	protected Bitmap getOverlayFill()
	{
		return overlayFill;
	}

	protected Bitmap getOverlayMiddle()
	{
		return overlayMiddle;
	}

	protected Bitmap getOverlayTile()
	{
		return overlayTile;
	}

	public Runnable getTimeLeftRunnable()
	{
		return timeLeftRunnable;
	}

	public TurnTimer getTurnTimer()
	{
		return timer;
	}

	/**
	 * New chat exists when the locally stored server time for the game's chat is older than the
	 * server's latest time.
	 */
	public boolean hasNewChat(int gameID, int serverUpdated)
	{
		Log.v("drisk-o", "has new chat: " + DatabaseAdapter.getInstance().getChatSTime(gameID) + " < " + serverUpdated);
		return DatabaseAdapter.getInstance().getChatSTime(gameID) < serverUpdated;
	}

	/**
	 * With no activity, or inside the lobby, the overlay counts as landscape; any other activity
	 * is treated as a GameActivity and asked.
	 */
	public boolean isLandscape()
	{
		return getActivity() == null || (getActivity() instanceof LobbyOnlineActivity || ((GameActivity) getActivity()).isLandscapeMode());
	}

	/**
	 * A GONE overlay never counts as open, whatever the slider's state.
	 */
	public boolean isOpen()
	{
		return (getVisibility() == View.GONE) ? false : slider.isOpen();
	}

	/**
	 * The button stays disabled until the request finishes. It posts when text is sendable and a
	 * post was asked for; a disabled input means a post is already in flight, so it returns early.
	 * Otherwise it loads with the local chat time. The footer is removed before being added so it
	 * never appears twice.
	 */
	public void launchChat(boolean doPost)
	{
		findViewById(R.id.chatButton).setEnabled(false);

		EditText chatText = (EditText) findViewById(R.id.chatInput);
		if (chatSendable && doPost)
		{
			if (!chatText.isEnabled())
				return;

			chatText.setEnabled(false);
			processChatInput(chatText.getText().toString());
			chatPoster.post(chatMessage, DatabaseAdapter.getInstance().getChatSTime(chatPoster.getGameID()));
		}
		else
		{
			chatMessage.setSourceID(chatSource);
			chatPoster.load(chatMessage, DatabaseAdapter.getInstance().getChatSTime(chatPoster.getGameID()));
		}
		chatStatus.setBackgroundResource(R.anim.chat_loading);
		((ListView) findViewById(R.id.chatMessages)).removeFooterView(chatStatus);
		((ListView) findViewById(R.id.chatMessages)).addFooterView(chatStatus);
		chatStatus.setText("");
		((AnimationDrawable) chatStatus.getBackground()).start();
		findViewById(R.id.chatMessages).postInvalidate();
	}

	/**
	 * Only id 5 yields a loader: all columns of the game's chat rows, oldest _id first. Any other
	 * id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader (int id, Bundle args)
	{
		Loader<Cursor> loader = null;
		if (id == 5)
		{
			loader = new CursorLoader(
				activity,
				Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"),
				new String[] { "*" },
				"gameid=" + chatMessage.getGameID(),
				null,
				"_id ASC"
			);
		}

		return loader;
	}

	/**
	 * The open state is read before super.onLayout. Afterwards both the slide position and the
	 * target are snapped to the matching end, so after a relayout the slider rests fully open or
	 * fully closed, and the button bounds are recomputed.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		boolean open = slider.isOpen();

		super.onLayout(changed, left, top, right, bottom);

		slider.setSlidePos(
			open ? slider.getSlideTargetOpen() : slider.getSlideTargetClose()
		);
		slider.setSlideTarget(
			open ? slider.getSlideTargetOpen() : slider.getSlideTargetClose()
		);
		slider.updateButtonBounds();
	}

	/**
	 * Swaps in the new chat rows, then stops and removes the loading footer and lets the user
	 * press the button again.
	 */
	@Override
	public void onLoadFinished (Loader<Cursor> loader, Cursor cursor)
	{
		if (loader.getId() == 5)
		{
			adapter.swapCursor(cursor);
			chatStatus.clearAnimation();
			chatStatus.setBackgroundDrawable(null);
			((ListView) findViewById(R.id.chatMessages)).removeFooterView(chatStatus);
			findViewById(R.id.chatButton).setEnabled(true);
		}
	}

	/**
	 * Drops the adapter's reference to the cursor the loader is releasing.
	 */
	@Override
	public void onLoaderReset (Loader<Cursor> loader)
	{
		if (loader.getId() == 5)
		{
			adapter.swapCursor(null);
		}
	}

	/**
	 * Stops countdown drawing while paused; the timer thread keeps running.
	 */
	public void onPause()
	{
		updateTimer = false;
	}

	public void onResume()
	{
		updateTimer = true;
	}

	/**
	 * Moves the contents one pixel past the slide position: right in landscape, left otherwise.
	 * Returns true only when an activity is attached.
	 */
	public boolean orientationChanged()
	{
		boolean result = false;
		if (getActivity() != null)
		{
			Log.v("drisk-o", "orientation changed");
			setMarginLeft(
				isLandscape()
					? slider.getSlidePos() + 1
					: slider.getSlidePos() - 1
			);
			slider.updateButtonBounds();
			result = true;
		}
		return result;
	}
	/**
	 * The first call binds the activity and builds the chat; later calls update the binder's
	 * players and reload. The countdown is disabled (-1) when the game is over or has no turn
	 * time.
	 */
	public void populate(GameActivity act)
	{
		if (activity == null)
		{
			activity = act;
			chatBinder = new ListViewChat(act.getAccount().getID(), act.getMultiMap(), act.getPlayerNames());
			chatInitialize(act.getMultiGameID(), act.getAccount().getID());
		}
		else
		{
			chatBinder.updatePlayers(act.getMultiMap(), act.getPlayerNames());
			chatPopulate();
		}
		gameState = act.getGameState();
		doInfoBar(
			act.getMultiGameID(),
			(!MultiUtil.isGameOver(act.getMultiMap()) && act.getGameState().getTurnTime() != 0) ? act.getGameState().getUpdated() : -1
		);
		// Expects a player selector tagged for every index of the multi map.
		for (int i=0; i<act.getMultiMap().length; i++)
		{
			MultiPSelect mps = (MultiPSelect) findViewWithTag(Integer.toString(i));
			mps.setOverlay(this);
			mps.overlayPlayers(act);
		}

		// Recorded before populated, which compares it with the local chat time.
		chatServerUpdated = act.getChatServerUpdated();
		populated(act.getMultiGameID());
	}

	/**
	 * The lobby variant never runs a countdown and takes its players from gameState.
	 */
	public void populate(LobbyOnlineActivity act, GameState gameState)
	{
		if (activity == null)
		{
			activity = act;
			chatBinder = new ListViewChat(act.getAccount().getID(), act.getPlayers(), act.getPlayerNames());
			chatInitialize(gameState.getGameID(), act.getAccount().getID());
		}
		else
		{
			chatBinder.updatePlayers(act.getPlayers(), act.getPlayerNames());
			chatPopulate();
		}
		this.gameState = gameState;
		doInfoBar(gameState.getGameID(), -1);

		for (int i=0; i<gameState.getPlayers().length; i++)
		{
			MultiPSelect mps = (MultiPSelect) findViewWithTag(Integer.toString(i));
			mps.setOverlay(this);
			mps.setLobby(act, gameState.getCreatorID());
			mps.overlayPlayers(gameState);
		}

		chatServerUpdated = gameState.getChatServerUpdated();
		populated(gameState.getGameID());
	}

	/**
	 * Evaluates the existing text immediately so the button matches it. While the chat box has
	 * focus, Back closes an open overlay and consumes the key.
	 */
	public void registerChatWatcher()
	{
		EditText chatBox = (EditText) findViewById(R.id.chatInput);
		chatBox.addTextChangedListener(chatWatcher);
		chatEvaluate(chatBox.getText());
		chatBox.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey (View v, int keyCode, KeyEvent event)
			{
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK && isOpen())
				{
					close();
					result = true;
				}
				return result;
			}
		});
	}

	public void setChatError(int error)
	{
		chatError = error;
	}

	/**
	 * One button serves as send and reload. When nothing is sendable it shows reload and is always
	 * enabled; otherwise it follows the enabled flag.
	 */
	public void setChatSendable(boolean sendable, boolean enabled)
	{
		chatSendable = sendable;
		ImageButton button = (ImageButton) findViewById(R.id.chatButton);
		button.setImageResource(sendable ? R.drawable.b_chat_send : R.drawable.b_chat_reload);
		button.setEnabled(sendable ? enabled : true);
		button.invalidate();
	}

	/**
	 * index is a zero-based player. An existing prefix is stripped; otherwise text of 137
	 * characters or more is cut to 137 so that the prefix keeps it at 140. For example, 139
	 * characters give substring(0, 137). Selecting the player who is already targeted removes the
	 * prefix, so the choice toggles.
	 */
	public void setChatTarget(int index)
	{
		EditText chatBox = (EditText) findViewById(R.id.chatInput);
		if (chatBox.isEnabled())
		{
			String text = chatBox.getText().toString();
			if (isPlayerTarget(index+1))
			{
				int targetCur = getChatTarget(text);
				if (targetCur > 0)
					text = text.substring(3);
				else if (text.length() >= (140-3))
					text = text.substring(0, text.length()-3 + (140-text.length()));

				if (targetCur != index + 1)
					text = "/" + chatTargetColors[index] + " " + text;

				chatBox.setText(text);
				chatBox.setSelection(text.length());
			}
		}
	}

	/**
	 * Applies only to the chat input and button.
	 */
	@Override
	public void setEnabled(boolean value)
	{
		findViewById(R.id.chatInput).setEnabled(value);
		findViewById(R.id.chatButton).setEnabled(value);
	}

	/**
	 * Puts 36 dip of padding on the left in landscape or on the right otherwise. It then moves the
	 * contents so they start at left with their width kept. Does nothing when the contents view is
	 * absent.
	 */
	public void setMarginLeft(int left)
	{
		Log.v("drisk-o", "set marginLeft: " + left);
		ViewGroup overlay = (ViewGroup) findViewById(R.id.overlayContents);
		if (overlay != null)
		{
			boolean landscape = isLandscape();
			overlay.setPadding(
					DipActivity.dip(landscape ? 36 : 0),
					overlay.getPaddingTop(),
					DipActivity.dip(landscape ? 0 : 36),
					overlay.getPaddingBottom()
				);
			overlay.layout(
				left,
				overlay.getTop(),
				left + overlay.getWidth(),
				overlay.getHeight()
			);
		}
	}

	/**
	 * Only STYLE_DARK and STYLE_LIGHT have rows in STYLES; the bitmaps reload at once.
	 */
	public void setStyle(int style)
	{
		this.style = style;
		loadStyle();
	}

	public void showNewChat()
	{
		slider.setChatNewVisible(true);
	}

	/**
	 * Runs on its own thread, writing the overlay's time fields and posting the UI refresh every
	 * 500 ms until kill clears updating.
	 */
	private class TurnTimer implements Runnable
	{

		/**
		 * A format string that receives the clock text as its only argument.
		 */
		private String text;
		/**
		 * The time of the last turn update, on the same clock as MultiUtil.now().
		 */
		private int updated;

		private boolean updating;

		public TurnTimer(int turnTimeUpdated, String timeLeftFormatted)
		{
			set(turnTimeUpdated, timeLeftFormatted);
		}

		private String doHours(int hours)
		{
			return hours == 0 ? "" : hours + ":";
		}

		private String doMinutes(int minutes)
		{
			return (minutes < 10 ? "0" : "") + minutes + ":";
		}

		private String doSeconds(int seconds)
		{
			return (seconds < 10 ? "0" : "") + seconds;
		}

		/**
		 * 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125 seconds gives
		 * "02:05", because zero hours are omitted.
		 */
		private String getFormatted(int seconds)
		{
			int hours = seconds / 3600; // 3600 = seconds in an hour
			int minutes = seconds % 3600 / 60;
			seconds = seconds % 60;

			return String.format(
				text, doHours(hours) + doMinutes(minutes) + doSeconds(seconds)
			);
		}

		/**
		 * The deadline is updated plus the turn time, and the result is clamped at 0 once it
		 * passes.
		 */
		public int getTimeLeft()
		{
			int timeLeft = updated + SettingsManager.multiTurnTime() - MultiUtil.now();
			return timeLeft < 0 ? 0 : timeLeft;
		}

		public void kill()
		{
			updating = false;
		}

		/**
		 * Each pass stores the value computed on the previous pass, so the display trails by one
		 * tick. A missing handler skips the post for that tick.
		 */
		@Override
		public void run()
		{
			updating = true;

			int timeLeft = getTimeLeft();
			while (updating)
			{
				setTimeLeftText(getFormatted(timeLeft));
				setTimeLeft(timeLeft);

				timeLeft = getTimeLeft();

				if (timeLeft < TIME_LEFT_FLASH)
					flashTimeLeft();

				if (getHandler() != null)
					getHandler().post(getTimeLeftRunnable());

				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Takes effect for the running thread on its next getTimeLeft and getFormatted call.
		 */
		public void set(int updated, String text)
		{
			this.updated = updated;
			this.text = text;
		}
	}

}
