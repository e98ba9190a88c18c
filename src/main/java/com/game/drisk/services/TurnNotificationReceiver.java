/*
 * Turns a broadcast into at most one status-bar notification about online games, invites, messages
 * and friend requests. onReceive stores the context and account id, then starts a
 * TurnNotificationLoader with the locally stored game stamps; the loader hands results back
 * through setGames, setInvites, setMessages and setFriends before handleNotifications runs, or
 * reports failure through connectionError. handleNotifications syncs those results into
 * DatabaseAdapter, counts what is new and picks either a single-item notification or a combined
 * summary. Every notification is posted under NOTIFICATION_ID, so each new one replaces the
 * previous one.
 */
package com.game.drisk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

public class TurnNotificationReceiver extends BroadcastReceiver
{
	//base notification definitions
	public static final int NOTIFICATION_ID = 1;
	
	
	//intent keys / values
	public static final String INTENT_EXTRA_LAUNCH = "com.game.drisk.notifyMode";
	/**
	 * Launch modes understood by getOnlineStack; of these, only INTENT_LAUNCH_MESSAGES is written
	 * into an intent as an INTENT_EXTRA_LAUNCH extra.
	 */
	public static final int INTENT_LAUNCH_LANDING = 0;
	public static final int INTENT_LAUNCH_MESSAGES = 1;
	public static final int INTENT_LAUNCH_FRIENDS = 2;
	
	
	//attempt to retry if retrieving the notifications fails
	public static final int	   RETRY_MAX = 2;
	/**
	 * Retries counted on this instance and compared with RETRY_MAX, so one receiver makes at most
	 * two extra load attempts after failures.
	 */
	private int 				   retryCount = 0;
	
	
    /**
     * Rows are chosen by SettingsManager.notifyVibratePattern() and use Android's vibrate format:
     * an initial delay, then alternating on and off times in milliseconds; for example
     * {0,250,250,250} buzzes 250 ms, pauses 250 ms, then buzzes 250 ms.
     */
    public static final long[][] VIBRATE_PATTERNS = 
    {
    	/*stutter*/   {0,250,250,250,250,250},
        /*small*/     {0,250,250,250},
        /*single*/    {0,250},
        /*stutterL*/  {0,400,400,400,400,400},
        /*smallL*/    {0,400,400,400},
        /*singleL*/   {0,400},
        /*short-long-short*/   {0,250,250,400,250,250},
        /*long-short-long*/   {0,400,250,250,250,400},
        /*long-short-2*/   {0,400,250,250,250,250},
        /*short-long-2*/   {0,250,250,250,250,400}
    };
	
	/**
	 * Chosen by SettingsManager.notifySoundIndex(); the final -1 entry makes getNotification use
	 * the system default notification sound instead of a bundled raw resource.
	 */
	public static final int[] SOUND_RESOURCE = 
    {
		R.raw.war,R.raw.dice,R.raw.attack2,R.raw.attack3,R.raw.truck_start,R.raw.helicopter,-1
    };
	
	/**
	 * Set in onReceive and used by every later callback to build intents, read resources and reach
	 * the NotificationManager.
	 */
	private Context context;
	private int driskID;
	
	
	//updates
	private TurnNotificationLoader		loader;
	/**
	 * The five fields below hold the loader's results and are read only by handleNotifications,
	 * which reads the lengths of games, invites and friends, so those three setters must have run
	 * first.
	 */
	private GameState[]					games;
	private GameState[]					invites;
	private int							numMessages;
	private String						messageName; //if numMessages == 1, display the name
	private Friendship[]				friends;
	
	
	/**
	 * Cancels the single shared notification id, removing whatever summary or single-item
	 * notification is currently shown.
	 */
	public static void clearNotification(Context context)
	{
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TurnNotificationReceiver.NOTIFICATION_ID);
	}
	
	
	/**
	 * check if we need to immediately refresh the game screen
	 */
	private boolean checkRefresh(int gameID, int playingGame)
	{
		// True when the update is for the game shown in GameActivity; handleNotifications then
		// returns without posting anything.
		boolean isGame = false;

		if((playingGame != 1) && (gameID == playingGame))
		{
			isGame = true;

			// With the persistent setting on, the game is only reported as open and no relaunch is
			// started.
			if(SettingsManager.usePersistent())
				return isGame;

			startRefresh(playingGame);
		}

		return isGame;
	}
	
	
	private void doFriend(String userName)
	{
		// Each do* method follows the same steps: build the base notification, format a text,
		// attach a PendingIntent from a back stack, and post it over the previous notification.
		Notification notify = getNotification(context, R.string.multi_notify_ticker);

		//default to text
		String message = context.getResources().getString(R.string.multi_notify_one_friend);
		message = String.format(message, userName);

		Resources resources = context.getResources();

		TaskStackBuilder stackBuilder = getOnlineStack(INTENT_LAUNCH_FRIENDS);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the
		// new extras instead of keeping stale ones.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, pendingIntent);

		showNotification(notify);
	}

	private void doGame(int gameID, boolean deploy)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);

		//default to text
		String message = context.getResources().getString((deploy) ? R.string.multi_notify_deploy : R.string.multi_notify_one_game);
		message = String.format(message, gameID);

		Resources resources = context.getResources();

		TaskStackBuilder stackBuilder = (deploy) ? getLobbyStack(gameID) : getGameStack(gameID); 
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, pendingIntent);

		showNotification(notify);
	}

	private void doInvite(int gameID, String source)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);

		//default to text
		String message = context.getResources().getString(R.string.multi_notify_one_invite);
		// The invite format string takes the inviting player's name first, then the game id.
		message = String.format(message, source, gameID);

		Resources resources = context.getResources();

		TaskStackBuilder stackBuilder = getLobbyStack(gameID);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, pendingIntent);

		showNotification(notify);
	}

	private void doMessage(String source)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);

		//default to text
		String message = context.getResources().getString(R.string.multi_notify_one_message);
		message = String.format(message, source);

		Resources resources = context.getResources();

		TaskStackBuilder stackBuilder = getOnlineStack(INTENT_LAUNCH_MESSAGES);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, pendingIntent);

		showNotification(notify);
	}

	private void doMultiple(int numTurns, int numInvites, int numMessages, int numFriends)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);

		// Parts are joined with ", " only once message is non-empty; for numTurns 2 and
		// numMessages 1 the result is the plural turns text with 2, a comma, then the single
		// message text with 1, all prefixed below by the base string and a space.
		String message = "";
		String base;

		if(numTurns > 0)
		{
			base = context.getResources().getString((numTurns == 1) ? R.string.multi_notify_multiple_turns_single : R.string.multi_notify_multiple_turns_plural);
			message += String.format(base, numTurns);
		}

		if(numInvites > 0)
		{
			base = context.getResources().getString((numInvites == 1) ? R.string.multi_notify_multiple_invites_single : R.string.multi_notify_multiple_invites_plural);
			message += (message.equals("")) ? "" : ", ";
			message += String.format(base, numInvites);
		}

		if(numMessages > 0)
		{
			base = context.getResources().getString((numMessages == 1) ? R.string.multi_notify_multiple_messages_single : R.string.multi_notify_multiple_messages_plural);
			message += (message.equals("")) ? "" : ", ";
			message += String.format(base, numMessages);
		}

		if(numFriends > 0)
		{
			base = context.getResources().getString((numFriends == 1) ? R.string.multi_notify_multiple_friends_single : R.string.multi_notify_multiple_friends_plural);
			message += (message.equals("")) ? "" : ", ";
			message += String.format(base, numFriends);
		}

		//pre-pend
		message = context.getResources().getString(R.string.multi_notify_multiple_base) + " " + message;

		Resources resources = context.getResources();

		TaskStackBuilder stackBuilder = getOnlineStack(INTENT_LAUNCH_LANDING);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, pendingIntent);

		showNotification(notify);
	}
	
	private void doUpdate()
	{
		// The version string serves both as the ticker text and as the message body.
		Notification notify = getNotification(context, R.string.multi_notify_version);

		String message = context.getResources().getString(R.string.multi_notify_version);
		
		Resources resources = context.getResources();

		Intent intent = OnlineActivity.getUpdateIntent(0, context.getResources());
		
		// getUpdateIntent may return null; an empty Intent still lets PendingIntent.getActivity
		// produce a usable intent for the notification.
		if(intent == null)
			intent = new Intent();

		notify.setLatestEventInfo(context, resources.getString(R.string.app_name), message, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		showNotification(notify);
	}


	private TaskStackBuilder getGameStack(int gameID)
	{
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		// Adds the parent activities declared for GameActivity so Back from the opened game goes
		// up through the app instead of leaving it.
		builder.addParentStack(GameActivity.class);

		Intent gameIntent = new Intent(context, GameActivity.class);
		gameIntent.putExtra("com.game.drisk.Multiplayer", gameID);
		gameIntent.putExtra("com.game.drisk.AccountID", driskID);
		gameIntent.putExtra("com.game.drisk.FromNotification", true);
		builder.addNextIntent(gameIntent);
		return builder;
	}

	private TaskStackBuilder getLobbyStack(int gameID)
	{
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		builder.addParentStack(LobbyOnlineActivity.class);

		Intent lobbyIntent = new Intent(context, LobbyOnlineActivity.class);
		lobbyIntent.putExtra("com.game.drisk.LobbyGame", gameID);
		// Reads the cached row with sort code 3, the same code handleNotifications uses when
		// caching invites, to pass along the game's password.
		Cursor invite = DatabaseAdapter.getInstance().selectGame(gameID, 3);
		// When no cached row exists the password extra is null.
		lobbyIntent.putExtra("com.game.drisk.LobbyPassword", invite.getCount() == 0 ? null : invite.getString(invite.getColumnIndex("password")));
		invite.close();

		builder.addNextIntent(lobbyIntent);
		return builder;
	}

	/**
	 * get base notification, configured light, sound and vibrate
	 */
	public static Notification getNotification(Context context, int textid)
	{
		// Static so other classes can build a notification with the same light, sound and vibrate
		// settings.
		Notification notify = new Notification(R.drawable.ic_notification, context.getResources().getString(textid), System.currentTimeMillis());
		
		// Auto-cancel dismisses the notification once the user taps it.
		int flags = Notification.FLAG_AUTO_CANCEL;
		
		notify.flags = flags;
		
		if(SettingsManager.notifyLight())
		{
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.ledARGB = Color.GREEN;
			// Blinks the LED green for 300 ms on and 300 ms off.
			notify.ledOnMS = 300;
			notify.ledOffMS = 300;
		}
		
		if(SettingsManager.notifySound())
		{
			int index = SOUND_RESOURCE[SettingsManager.notifySoundIndex()];
			
			if(index == -1)
				notify.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			else
				notify.sound = Uri.parse("android.resource://com.game.drisk/" + index);
		}
		
		if(SettingsManager.notifyVibrate())
		{
			notify.vibrate = VIBRATE_PATTERNS[SettingsManager.notifyVibratePattern()];
		}
		
		return notify;
	}

	private TaskStackBuilder getOnlineStack(int type)
	{
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		Intent intent;

		// Friends and messages both open FriendsActivity, told apart only by the
		// INTENT_EXTRA_LAUNCH extra; every other type, INTENT_LAUNCH_LANDING included, opens
		// MainOnlineActivity.
		if(type == INTENT_LAUNCH_FRIENDS)
		{
			intent = new Intent(context, FriendsActivity.class);
			builder.addParentStack(FriendsActivity.class);
		}
		else if(type == INTENT_LAUNCH_MESSAGES)
		{
			intent = new Intent(context, FriendsActivity.class);
			intent.putExtra(INTENT_EXTRA_LAUNCH, INTENT_LAUNCH_MESSAGES);
			builder.addParentStack(FriendsActivity.class);
		}
		else //default
		{
			intent = new Intent(context, MainOnlineActivity.class);
			builder.addParentStack(MainOnlineActivity.class);
		}

		builder.addNextIntent(intent);
		return builder;
	}
	
	/**
	 * abstraction to show a notification
	 * @param notification
	 */
	private void showNotification(Notification notification)
	{
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
	
	
	public void connectionError(Exception e)
	{
		Log.v("drisk-s", "notificationLoader Connection Error [retry: " + retryCount + "]");
		
		e.printStackTrace();
		
		// After RETRY_MAX failures nothing more happens and no notification is changed.
		if(retryCount < RETRY_MAX)
		{
			retryCount++;
			
			// Reuses the loader created in onReceive and sends the current stamps again, with a
			// final argument of 20 where the first load passes 0.
			loader.loadNotifications(driskID, DatabaseAdapter.getInstance().getPlayerGameStamps(), DatabaseAdapter.getInstance().getInviteGameStamps(), 20);
		}
	}
	
	public int getDriskID()
	{
		return driskID;
	}
	
	public void handleNotifications()
	{
		Log.v("drisk-s", "updated games: " + games.length);
		Log.v("drisk-s", "updated invites: " + invites.length);
		Log.v("drisk-s", "updated messages: " + numMessages);
		Log.v("drisk-s", "updated friends: " + friends.length);
		
		// When all four result sets are empty nothing is cached, and any notification already
		// shown stays as it is.
		if((games.length != 0) || (invites.length != 0) || (numMessages != 0) || (friends.length != 0))
		{
			//check if we have updated invitations
			int countInvite = 0;
			int gameInvite = 0;
			String sourceInvite = null;
			// Counts invites that still exist and are not yet cached under code 3; this must run
			// before cacheSyncGames below, or every invite would already look cached. gameInvite
			// and sourceInvite keep the last invite that matched.
			for(GameState invite : invites)
			{
				if(SettingsManager.notifyTypeInvite() && invite.gameExists() && !DatabaseAdapter.getInstance().isGameCached(invite.getGameID(), 3))
				{
					gameInvite = invite.getGameID();
					sourceInvite = invite.getSourceName();
					countInvite++;
				}
			}
			
			//cache the synced games and invites
			DatabaseAdapter.getInstance().cacheSyncGames(games, 1);
			DatabaseAdapter.getInstance().cacheSyncGames(invites, 3);

			
			// These two counts come from the database after caching, not from this batch, and
			// decide only whether to clear the notification; countFriend is logged as invites.
			int countGame = DatabaseAdapter.getInstance().getCountGameSort(new int[] {0, 1, 2});
			int countFriend = DatabaseAdapter.getInstance().getCountInvites(0);
			
			
			//check if we have any updated friend-ship requests
			int countRequest = 0;
			String requester = null;
			
			// A request counts only if another user sent it, its status is 0, and it is not yet
			// stored locally; the lookup must happen before setFriends overwrites the local copy.
			if(SettingsManager.notifyTypeFriends())
			{
				for(Friendship friendship : friends)
				{
					//only new requests
					if((friendship.getUserID() != driskID) && (friendship.getStatus() == 0))
					{
						if(DatabaseAdapter.getInstance().getFriendship(friendship.getUserID(), friendship.getFriendID()) == null)
						{
							countRequest++;
							requester = friendship.getUserName();
						}
					}
				}
			}
			
			DatabaseAdapter.getInstance().setFriends(friends);
			
			
			Log.v("drisk-s", "count [ turn: " + countGame + ", invites: " + countFriend + ", messages: " + numMessages + ", friends: " + countRequest + "] ");
			
			//check if we have something to notify
			if((countGame == 0) && (countFriend == 0) && (numMessages == 0) && (countRequest == 0))
			{
				clearNotification(context);
			}
			else
			{
				// Id of the game open in GameActivity, passed to checkRefresh for each updated
				// game.
				int playing = GameActivity.playingGame();
				
				int countTurn = 0;
				int game = 0;
				boolean deploy = false;
				//determine if it's our turn in any of these games
				for(GameState state : games)
				{
					if(SettingsManager.notifyTypeUpdate() && state.gameExists())
					{
						// Returning here skips any notification, even for other categories in this
						// batch.
						if(checkRefresh(state.getGameID(), playing))
							return;
						
						if(!MultiUtil.isGameOver(state.getPlayers()))
						{
							if(MultiUtil.isTurn(state.getPlayers(), state.getTurn(), driskID))
							{
								game = state.getGameID();
								countTurn++;
							}
							else if(state.getTurn() == -1 && state.ownedBy(driskID) && MultiUtil.canDeploy(state.getPlayers(), !state.isPassworded()))
							{
								game = state.getGameID();
								countTurn++;
								deploy = true;
							}
						}
					}
				}
				
				
				
				// Exactly one category with a count of 1 gets a specific notification; for example
				// countInvite 1 and countTurn 1 totals 2 and calls doMultiple(1, 1, 0, 0). If the
				// batch counts total 0 while database counts are non-zero, nothing is posted and
				// the old notification stays.
				if((countInvite == 1) && (countTurn == 0) && (numMessages == 0) && (countRequest == 0))
				{
					//launch notification for a turn invite
					doInvite(gameInvite, sourceInvite);
				}
				else if((countInvite == 0) && (countTurn == 1) && (numMessages == 0) && (countRequest == 0))
				{
					//launch notification for a turn update
					doGame(game, deploy);
				}
				else if((countInvite == 0) && (countTurn == 0) && (numMessages == 1) && (countRequest == 0))
				{
					//launch notification for a message
					doMessage(messageName);
				}
				else if((countInvite == 0) && (countTurn == 0) && (numMessages == 0) && (countRequest == 1))
				{
					//launch notification for a friend request
					doFriend(requester);
				}
				else
				{
					//multiple notification
					if((countInvite + countTurn + numMessages + countRequest) >= 2)
						doMultiple(countTurn, countInvite, numMessages, countRequest);
				}
			}
		}
		
		return;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		// Stored for use by the loader callbacks that arrive after this method returns.
		this.context = context;
		
		//in case notification started during boot process
		DipActivity.dipActivityCreate(context);
		
		// The account always comes from settings; the intent's drisk_id extra only decides whether
		// loading starts.
		driskID = SettingsManager.getAccountID();
		
		//proceed if the intent carries an account id or push notifications are enabled
		if((intent.getIntExtra("drisk_id", -1) != -1) || SettingsManager.notifyPush())
		{
			Log.v("drisk-s", "onReceive " + driskID);
			
			//only notify an account that has logged into the server
			if(driskID != -1)
			{
				// The loader reports back to this receiver through the setters,
				// handleNotifications, connectionError and promptUpdate.
				loader = new TurnNotificationLoader(this);
				loader.loadNotifications(driskID, DatabaseAdapter.getInstance().getPlayerGameStamps(), DatabaseAdapter.getInstance().getInviteGameStamps(), 0);
			}
		}
		
		
	}
	
	/**
	 * prompt the user that an updated version of this app exists
	 * @param version
	 */
	public void promptUpdate(int version)
	{
		// Remembering the version means each newer version is announced only once.
		if(version > SettingsManager.notifiedVersion())
		{
			SettingsManager.putNotifiedVersion(version);
			
			doUpdate();
		}

		//set action in the settings for push notifications
		OnlineActivity.killAlarm(context);
		// Runs whether or not the version is newer, so any call stops the polling alarm and
		// records a frequency of 0.
		SettingsManager.putNotifyFrequencyRunning(0);
	}
	
	
	/**
	 * when we receive the numbers of updated games, save them here for later processing if we need to notify the user
	 * @param updated
	 */
	public void setGames(GameState[] updated)
	{
		this.games = updated;
	}
	
	/**
	 * save updated invites for later processing
	 * @param invites
	 */
	public void setInvites(GameState[] invites)
	{
		this.invites = invites;
	}
	
	public void setMessages(int total, String name)
	{
		// With message notifications off the count is forced to 0 and messageName keeps its old
		// value, so messages are ignored later.
		if(SettingsManager.notifyTypeMessage())
		{
			//set notifications for all messages
			numMessages = total;
			messageName = name;
		}
		else
			numMessages = 0;
	}

	/**
	 * set any updated friendships for later processing
	 * @param friends
	 */
	public void setFriends(Friendship[] friends)
	{
		this.friends = friends;
	}
	
	
	public void startRefresh(int game)
	{
		Log.v("drisk-s", "refresh game " + game);
		
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra("com.game.drisk.Multiplayer", game);
		intent.putExtra("com.game.drisk.AccountID", driskID);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
		// context rather than an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}

}
