package com.game.drisk.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.account.FragmentAccountDialog;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.services.TurnNotificationReceiver;

import java.util.Calendar;

public abstract class OnlineActivity extends DipActivity {
    public static class OverrideRunnable implements Runnable {
        private static Activity activity;

        public static final int TYPE_UPDATE = 0;
        public static final int TYPE_BAN = 1;

        private static int type;

        public static void setActivity(Activity act) {
            activity = act;
        }

        public static void setType(int t) {
            type = t;
        }

        @Override
        public void run() {
            // Any type other than TYPE_UPDATE or TYPE_BAN does nothing.
            if (type == TYPE_UPDATE) {
                promptUpdate(activity);
            } else if (type == TYPE_BAN) {
                alertBan(activity);
                // Logout runs right after the ban dialog is shown, not when it is dismissed, so
                // the account is cleared while the alert is still on screen.
                logout(activity);
            }
        }
    }

    private static final int ALARM_CODE = 1;

    public static final int PLAY_SERVICES_OKAY = 1000;
    public static final int PLAY_SERVICES_UNAVAILABLE = 1001;

    private static final Runnable overrideRunnable = new OverrideRunnable();

    // google play stuff
    public static final String PLAY_SENDER_ID = "YOUR_PLAY_SENDER_ID";

    /** Prompt interface */
    private static EditText promptInput;

    /**
     * Tells the user that the login was rejected
     */
    public static void alertBadLogin(Context activity,
            OnClickListener clickListener) {
        showDriskAlert(activity, R.string.multi_bad_login, clickListener);
    }

    protected static void alertBadPassword(Context activity,
            android.content.DialogInterface.OnClickListener clickListener) {
        showDriskAlert(activity, R.string.multi_bad_password, clickListener);
    }

    /**
     * This method will try nicely asking the user that a ban has been placed on
     * their account.
     */
    public static void alertBan(final Activity activity) {
        showDriskAlert(activity, R.string.multi_banned,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dI, int which) {
                        // CLEAR_TOP removes activities above an existing MainActivity in the task
                        // instead of stacking a new copy on top.
                        Intent intent = new Intent(activity, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.finish();
                        activity.startActivity(intent);
                    }
                });
    }

    protected static void alertConnectionError(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_server_error, clickListener);
    }

    protected static void alertDeleted(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_deleted, clickListener);
    }

    protected static void alertDeletedList(final Context context,
            OnClickListener clickListener, int num) {
        // A count of exactly 1 uses the singular text, every other value including 0 uses the
        // plural; the chosen string is expected to hold one format slot for the number.
        String msg = context.getResources()
                .getString(
                        num == 1 ? R.string.multi_deleted_list_single
                                : R.string.multi_deleted_list_plural);
        msg = String.format(msg, num);
        showDriskAlert(context, msg, clickListener);
    }

    protected static void alertGameGone(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_no_game, clickListener);
    }

    protected static void alertGameStarted(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_game_started, clickListener);
    }

    protected static void alertInvitesSent(final Context context,
            OnClickListener clickListener, int num) {
        String msg = context.getResources()
                .getString(
                        num == 1 ? R.string.multi_invited_list_single
                                : R.string.multi_invited_list_plural);
        msg = String.format(msg, num);
        showDriskAlert(context, msg, clickListener);
    }

    protected static void alertMapError(Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.error_map, clickListener);
    }

    /**
     * Show that a map update is needed to access this game
     * 
     * @param clickListener
     *            press ok click listener
     */
    protected static void alertMapUpdate(Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_map_update, clickListener);
    }

    protected static void alertNeedPlayerSlot(Context context) {
        showDriskAlert(context, R.string.multi_need_player_slot,
                null);
    }

    protected static void alertNextGone(Context context,
            OnClickListener clickListener, String playerName) {
        String msg = context.getResources().getString(
                R.string.multi_player_withdrawn);
        msg = String.format(msg, playerName);
        showDriskAlert(context, msg, clickListener);
    }

    protected static void alertNoGame(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_no_game, clickListener);
    }

    protected static void alertNotPlaying(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_not_playing,
                clickListener);
    }

    protected static void alertNotTurn(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_not_turn,
                clickListener);
    }

    /**
     * Tells the user that no such user exists
     */
    public static void alertNoUser(Context activity,
            OnClickListener clickListener) {
        showDriskAlert(activity, R.string.multi_no_user, clickListener);
    }

    /**
     * Tells the user that the server reported an error
     */
    public static void alertServerError(Context activity,
            OnClickListener clickListener) {
        showDriskAlert(activity, R.string.multi_server_error, clickListener);
    }

    protected static void alertSlotFull(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_slot_full, clickListener);
    }

    protected static void alertStorageError(Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.error_storage, clickListener);
    }

    protected static void alertWithdrawn(Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_withdrawn, clickListener);
    }

    protected static void alertYourTurn(final Context context,
            OnClickListener clickListener) {
        showDriskAlert(context, R.string.multi_your_turn, clickListener);
    }

    /*
     * checks current state of alarm/service and updates settings
     */
    public static void checkServices(OnlineActivity activity) {
        Log.v("drisk-s", "check alarm -> " + SettingsManager.notifyFrequency()
                + " : " + SettingsManager.notifyFrequencyRunning());
        Log.v("drisk-s",
                "push avail = "
                        + !SettingsManager.getPlayServiceReg().equals("")
                        + " , enabled = " + SettingsManager.notifyPush());
        Intent intent = new Intent(activity, TurnNotificationReceiver.class);
        // Extras are not part of intent matching, so the lookup above finds the alarm regardless
        // of which account id it carries.
        intent.putExtra("drisk_id", activity.getAccount().getID());
        AlarmManager alarm = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        // first see if pending intent exists
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(activity, ALARM_CODE, intent,
                        PendingIntent.FLAG_NO_CREATE);
        // if push is in full effect then cancel any existing alarms
        if (!SettingsManager.getPlayServiceReg().equals("")
                && SettingsManager.notifyPush()) {
            if (pendingIntent != null) {
                alarm.cancel(pendingIntent);
            }
        }
        // if alarm frequency or running alarm frequency has changed
        // or no pending intent exists
        else if (SettingsManager.notifyFrequency() != SettingsManager
                .notifyFrequencyRunning() || pendingIntent == null) {
            if (pendingIntent != null) {
                alarm.cancel(pendingIntent);
            }
            // FLAG_CANCEL_CURRENT replaces the old pending intent so the new drisk_id extra is
            // delivered rather than a stale one.
            pendingIntent = PendingIntent.getBroadcast(activity, ALARM_CODE,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            createNotificationAlarm(pendingIntent, alarm);
        }
    }

    public static void confirmCreate(Context activity,
            DialogInterface.OnClickListener clickListener) {
        showDriskConfirm(activity, R.string.multi_confirm_create, clickListener);
    }

    public static void confirmDelete(Context context,
            DialogInterface.OnClickListener clickListener) {
        showDriskConfirm(context, R.string.multi_confirm_delete, clickListener);
    }

    /**
     * Asks the user to confirm GPU rendering
     * 
     * @param context
     * @param clickListener
     */
    protected static void confirmGPU(Context context,
            OnClickListener clickListener) {
        showDriskConfirm(context, R.string.gpu_rendering, clickListener);
    }

    public static void confirmRefresh(Context activity,
            DialogInterface.OnClickListener clickListener) {
        showDriskConfirm(activity, R.string.multi_confirm_refresh,
                clickListener);
    }

    private static void createNotificationAlarm(
            PendingIntent pendingIntent, AlarmManager alarm) {

        // start notification new time
        if (SettingsManager.notifyFrequency() != 0) {
            Calendar cal = Calendar.getInstance();
            // The first alarm fires one interval from now; for example a frequency of 30 schedules
            // it 30 minutes ahead, then repeats every notifyFrequencyInMS milliseconds.
            cal.add(Calendar.MINUTE, SettingsManager.notifyFrequency());
            Log.v("drisk-s",
                    "setRepeating alarm @ " + SettingsManager.notifyFrequency());
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    SettingsManager.notifyFrequencyInMS(), pendingIntent);
        }
        // Recorded even when no alarm was set, so this value must stay in step with what
        // checkServices compares against.
        SettingsManager.putNotifyFrequencyRunning(SettingsManager
                .notifyFrequency());
    }

    /**
     * Shows the count and its image when the count is at least one, hides
     * both otherwise
     */
    private void doCount(int count, int countViewId, int imageViewId) {
        Log.v("drisk-f", "update count " + count);
        TextView countView = (TextView) findViewById(countViewId);
        ImageView countImage = (ImageView) findViewById(imageViewId);
        // The text is left unchanged for counts below one, since the view is hidden in that case
        // anyway.
        if (count >= 1) {
            countView.setText(Integer.toString(count));
        }
        countView.setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
        countImage.setVisibility(count < 1 ? View.GONE : View.VISIBLE);
        countView.invalidate();
        countImage.invalidate();
    }

    /**
     * The activity and type live in static fields and the returned runnable is one shared
     * instance, so a later call before this one runs replaces the activity and type it will act
     * on.
     */
    public static Runnable getOverrideRunnable(Activity activity, int type) {
        OverrideRunnable.setActivity(activity);
        OverrideRunnable.setType(type);
        return overrideRunnable;
    }

    /**
     * Input gathered from password prompt
     */
    public static String getPasswordInput() {
        // Valid only after promptPassword or promptUser has created the shared input; both prompts
        // reuse the same field, so it returns whichever prompt was shown last.
        return promptInput.getText().toString();
    }

    /**
     * Gets the intent which should be used to launch the app in market place so
     * a user can update
     * 
     * @param version
     * @param resources
     */
    public static Intent getUpdateIntent(int version, Resources resources) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(resources.getString(R.string.market_uri)));
        return intent;
    }

    /**
     * Input gathered from prompt
     */
    public static String getUserInput() {
        return promptInput.getText().toString();
    }

    /**
     * Check the list of map files against the file name provided
     * 
     * @param context
     * @param fileName
     */
    public static boolean hasMapFile(Context context, String fileName) {
        String[] files = context.getResources().getStringArray(
                R.array.map_files);
        return MultiUtil.linearSearch(files, fileName) != -1;
    }

    /**
     * Check the list of map labels against the label name provided
     * 
     * @param context
     * @param label
     */
    public static boolean hasMapLabel(Context context, String label) {
        String[] labels = context.getResources().getStringArray(
                R.array.map_names);
        return MultiUtil.linearSearch(labels, label) != -1;
    }

    /**
     * Cancels the running alarm
     * 
     * @param context
     */
    public static void killAlarm(Context context) {
        // This intent carries no drisk_id extra but still matches the scheduled alarm, because
        // extras are ignored when pending intents are compared.
        Intent intent = new Intent(context, TurnNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, ALARM_CODE, intent,
                        PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            alarm.cancel(pendingIntent);
        }
    }

    /**
     * Order matters only for cleanliness: the notification and alarm are stopped before local data
     * and the stored account are erased.
     */
    public static void logout(Activity activity) {
        TurnNotificationReceiver.clearNotification(activity);
        AlarmManager alarm = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        Intent intentService = new Intent(activity,
                TurnNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(activity, ALARM_CODE, intentService,
                        PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarm.cancel(pendingIntent);
        }
        DatabaseAdapter.getInstance().clearAll();
        SettingsManager.clearAccount();
    }

    /**
     * Displays a prompt dialog with ok and cancel buttons
     * 
     * @param activity
     *            the activity the dialog view will be rendered on
     * @param msg
     *            the message to be shown in the label
     * @param okMsgId
     *            the string id of the okay message
     * @param input
     *            the edit text to be used as the view
     * @param clickOK
     *            the click listener to process when take an action on the okay
     *            button
     * @param clickCancel
     *            the click listener to process when take an action on the
     *            cancel button
     */
    public static AlertDialog prompt(Context activity, int msg, int okMsgId,
            EditText input, DialogInterface.OnClickListener clickOK,
            DialogInterface.OnClickListener clickCancel) {
        // alert
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);// get app name
        builder.setIcon(R.drawable.dialog_icon_drisk);// get drisk icon
        builder.setMessage(msg);// message displayed in label
        builder.setView(input);// dialog view
        builder.setPositiveButton(okMsgId, clickOK);
        builder.setNegativeButton(R.string.dialog_cancel, clickCancel);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        return dialog;
    }

    /**
     * Ask the user to input a drisk user password
     * 
     * @param activity
     * @param clickOK
     * @param clickCancel
     */
    public static void promptPassword(Context activity,
            DialogInterface.OnClickListener clickOK,
            DialogInterface.OnClickListener clickCancel) {
        promptInput = new EditText(activity);
        InputFilter[] filterArray = new InputFilter[1];
        // The password field accepts at most 10 characters, while the user prompt allows 255.
        filterArray[0] = new InputFilter.LengthFilter(10);
        promptInput.setFilters(filterArray);
        prompt(activity, R.string.dialog_prompt_password, R.string.dialog_ok,
                promptInput, clickOK, clickCancel);
    }

    /**
     * Asks the user to update drisk, uses default market icon
     * 
     * @param activity
     */
    public static void promptUpdate(Activity activity) {
        activity.getPackageName();
        promptUpdate(activity, R.drawable.dialog_icon_market);
    }

    /**
     * This method will try nicely asking the user to update the application.
     * With a prompt
     */
    public static void promptUpdate(final Activity activity, int icon) {
        // The version argument is not used by getUpdateIntent, so 0 is passed.
        final Intent goMarket = getUpdateIntent(0, activity.getResources());

        // ask
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setIcon(icon);
        // The free build shows a buy prompt rather than an update prompt, and choosing OK there
        // keeps the activity open; the full build closes the activity on OK.
        builder.setMessage(Drisk.isFreeVersion() ? R.string.dialog_only_full
                : R.string.dialog_update_available);
        builder.setCancelable(false);
        builder.setPositiveButton(
                Drisk.isFreeVersion() ? R.string.dialog_buy
                        : R.string.dialog_update,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dI, int number) {
                        activity.startActivity(goMarket);
                    }
                });
        builder.setNegativeButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dI, int number) {
                        if (!Drisk.isFreeVersion()) {
                            activity.finish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Ask the user to input a drisk email
     * 
     * @param activity
     * @param clickOK
     * @param clickCancel
     */
    public static void promptUser(Context activity,
            DialogInterface.OnClickListener clickOK,
            DialogInterface.OnClickListener clickCancel) {
        promptInput = new EditText(activity);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(255);
        promptInput.setFilters(filterArray);
        prompt(activity, R.string.dialog_prompt_user, R.string.dialog_ok,
                promptInput, clickOK, clickCancel);
    }

    private static void showAlert(Context context, String message,
            OnClickListener clickListener, int title, int icon) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setIcon(icon);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.dialog_ok, clickListener);
        alert.show();
    }

    /**
     * Common implementation showing the dialog, handles cases for dialog being
     * already opened
     * 
     * @param title
     * @param text
     * @param icon
     */
    private void showDialog(int title, int text, int icon) {
        // Any loading dialog already open is dismissed first so only one is ever showing.
        if (loadingDialog != null) {
            clearDialog();
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(getResources().getText(text));
        loadingDialog.setIcon(icon);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
    }

    /**
     * Pops up a dialog with the application name and application icon
     * 
     * @param context
     *            context to display dialog in
     * @param message
     *            resource id of string to be displayed as the alert
     * @param clickListener
     *            press ok click listener
     */
    public static void showDriskAlert(Context context, int message,
            android.content.DialogInterface.OnClickListener clickListener) {
        String sMessage = context.getResources().getString(message);
        showDriskAlert(context, sMessage, clickListener);
    }

    /**
     * Pops up a dialog with the application name and application icon
     * 
     * @param context
     *            context to display dialog in
     * @param message
     *            string to be displayed as the alert
     * @param clickListener
     *            press ok click listener
     */
    public static void showDriskAlert(Context context, String message,
            android.content.DialogInterface.OnClickListener clickListener) {
        showAlert(context, message, clickListener, R.string.app_name,
                R.drawable.dialog_icon_drisk);
    }

    /**
     * Pops up a dialog with the application name and application icon
     * 
     * @param context
     *            context to display dialog in
     * @param message
     *            resource id of string to be displayed as the alert
     * @param clickListener
     *            press ok click listener
     */
    public static void showDriskConfirm(Context context, int message,
            android.content.DialogInterface.OnClickListener clickListener) {
        String sMessage = context.getResources().getString(message);
        showDriskConfirm(context, sMessage, clickListener);
    }

    /**
     * Pops up a dialog with the application name and application icon
     * 
     * @param context
     *            context to display dialog in
     * @param message
     *            string to be displayed as the alert
     * @param clickListener
     *            press ok click listener
     */
    public static void showDriskConfirm(Context context, String message,
            android.content.DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.drawable.dialog_icon_drisk);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.dialog_ok, clickListener);
        alert.setNegativeButton(R.string.dialog_cancel, null);
        alert.show();
    }

    /**
     * Shows the login prompt for drisk users
     */
    private void showDriskLogin() {
        // The login dialog is built once and reused; later calls only show it again.
        if (mDialogLogin == null) {
            Context context = new ContextThemeWrapper(this,
                    R.style.BorderSiege);

            LayoutInflater li = LayoutInflater.from(context);
            View dialogView = li.inflate(R.layout.account_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            mDialogLogin = builder.create();
            mFragmentLogin = (FragmentAccountDialog) getSupportFragmentManager()
                    .findFragmentById(R.id.account_content);
            mFragmentLogin.configureDialog(mDialogLogin);
            FragmentTabHost tabHost = (FragmentTabHost) dialogView
                    .findViewById(R.id.tabHost);
            mFragmentLogin.initTabHost(tabHost);
            // show dialog
            mDialogLogin.show();
            // Listeners are overridden after show because the dialog buttons exist only once the
            // dialog is shown.
            mFragmentLogin.overrideListeners(mDialogLogin);
        } else {
            mDialogLogin.show();
        }
        // allow the soft keyboard in the dialog
        mDialogLogin.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    /**
     * Shows a retry dialog with the application name and icon and the given
     * button labels
     */
    public static AlertDialog.Builder showDriskRetry(Context ctx,
            int msgStringId, int buttonPositive, int buttonNeg,
            DialogInterface.OnClickListener posClick,
            DialogInterface.OnClickListener negClick) {
        return showRetry(ctx, R.string.app_name, msgStringId,
                R.drawable.dialog_icon_drisk, buttonPositive, buttonNeg,
                posClick, negClick);
    }

    /**
     * Shows a retry dialog with the application name and icon
     */
    public static AlertDialog.Builder showDriskRetry(Context ctx,
            int msgStringId, DialogInterface.OnClickListener posClick,
            DialogInterface.OnClickListener negClick) {
        return showRetry(ctx, R.string.app_name, msgStringId,
                R.drawable.dialog_icon_drisk, posClick, negClick);
    }

    /**
     * Shows the retry dialog
     * 
     * @param ctx
     * @param title
     * @param msgStringId
     * @param icon
     * @param buttonPositive
     * @param buttonNeg
     * @param posClick
     * @param negClick
     */
    private static AlertDialog.Builder showRetry(Context ctx, int title,
            int msgStringId, int icon, int buttonPositive, int buttonNeg,
            DialogInterface.OnClickListener posClick,
            DialogInterface.OnClickListener negClick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(msgStringId);
        builder.setPositiveButton(buttonPositive, posClick);
        builder.setNegativeButton(buttonNeg, negClick);
        // The dialog is already shown here; the returned builder only allows showing another copy.
        builder.show();

        return builder;
    }

    /**
     * Shows the retry dialog with retry and cancel buttons
     * 
     * @param ctx
     * @param title
     * @param msgStringId
     * @param icon
     * @param posClick
     * @param negClick
     */
    private static AlertDialog.Builder showRetry(Context ctx, int title,
            int msgStringId, int icon,
            DialogInterface.OnClickListener posClick,
            DialogInterface.OnClickListener negClick) {

        return showRetry(ctx, title, msgStringId, icon, R.string.dialog_retry,
                R.string.dialog_cancel, posClick, negClick);
    }

    // saved instance state
    private Bundle savedInstance;
    // handler to use
    private Handler handler = new Handler();
    // account
    private Account multiAccount;
    // loading dialog
    private ProgressDialog loadingDialog;
    // internal dialog for handling fragment login
    private AlertDialog mDialogLogin;
    // internal handler to use an account dialog
    private FragmentAccountDialog mFragmentLogin;
    // log in failed
    private Runnable getDriskLoginFailRunnable = new Runnable() {
        @Override
        public void run() {
            driskLoginFail(null);
        }
    };

    public void clearDialog() {
        clearDialog(false);
    }

    protected void clearDialog(boolean reEnableApply) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (reEnableApply) {
            // apply
            View view = findViewById(R.id.applyButton);
            if (view != null)
                view.setEnabled(true);
        }
    }

    // show the loading dialog with the drisk title and icon
    public void dialogDrisk(int message) {
        showDialog(R.string.app_name, message, R.drawable.dialog_icon_drisk);
    }

    /**
     * Anything which implements this class has to implement this method to load
     * layout
     */
    public abstract void doMainLayout();

    public void doSocialCounts() {
        int inviteCount = 0;
        int messageCount = 0;
        int friendCount = 0;
        if (getAccount() != null) {
            inviteCount = DatabaseAdapter.getInstance().getCountInvites(0);
            // Counts shown are zero when no account is set, which hides all three badges.
            messageCount = DatabaseAdapter.getInstance().getCountMessage(-1);
            friendCount = DatabaseAdapter.getInstance().getCountFriendInvites(
                    getAccount().getID());
        }
        doCount(inviteCount, R.id.newInviteCount, R.id.newInviteImage);
        doCount(messageCount, R.id.newMessageCount, R.id.newMessageImage);
        doCount(friendCount, R.id.newFriendCount, R.id.newFriendImage);
    }

    /**
     * Displays a generic drisk server error message
     * 
     * @param e
     */
    public void driskLoginFail(Exception e) {
        Log.v("drisk-m", "drisk login fail");
        showDriskAlert(this, R.string.multi_server_error, null);
    }

    public Account getAccount() {
        return multiAccount;
    }

    public Runnable getDriskLoginFailRunnable() {
        return getDriskLoginFailRunnable;
    }

    public Handler getHandler() {
        return handler;
    }

    public Bundle getInstance() {
        return savedInstance;
    }

    protected boolean isLoading() {
        return loadingDialog == null ? false : loadingDialog.isShowing();
    }

    public void launchFriends(View v) {
        if (!(this instanceof FriendsActivity)) {
            // go to friend activity
            Intent intent = new Intent(this, FriendsActivity.class);
            startActivity(intent);
        }
    }

    public abstract void loginComplete();

    /**
     * Passes results meant for the login dialog on to its fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("drisk-m", "mDialogLogin = " + mDialogLogin);
        if(mDialogLogin != null){
            Log.v("drisk-m", "mDialogLogin.isShowing = " + mDialogLogin.isShowing());
        }
        Log.v("drisk-m", "mFragmentLogin = " + mFragmentLogin);
        // if from our login prompt dialog
        if (requestCode == 346864) {
            if (mDialogLogin != null && mDialogLogin.isShowing()
                    && mFragmentLogin != null) {
                mFragmentLogin.onActivityResult(requestCode, resultCode, data);
            }
        }
        Log.v("drisk-m", "OnlineActivity.onActivityResult [" + requestCode + " = " + resultCode + "]");
    }

    /**
     * On create
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // always call super first
        this.savedInstance = savedInstanceState;

        doMainLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dismiss dialogs
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (mDialogLogin != null)
            mDialogLogin.dismiss();
    }

    /**
     * On resume, this is used to see if need to get drisk account information
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean isGameActivity = this instanceof GameActivity;
        // clear a stored account with an invalid id
        if (SettingsManager.getAccountID() < 100) {
            logout(this);
        }
        // prompt for login
        if (!isGameActivity && SettingsManager.getAccountID() == -1) {
            showDriskLogin();
            TextView username = (TextView) findViewById(R.id.username);
            username.setText("");
            doSocialCounts();
        } else {
            // set drisk information
            setAccount(new Account(SettingsManager.getAccountID(),
                    SettingsManager.getAccountMode(),
                    SettingsManager.getAccountName(),
                    SettingsManager.getAccountEmail()));
            if (!isGameActivity) {
                syncToAccount();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setAccount(Account account) {
        multiAccount = account;
        SettingsManager.putAccount(account);
        View usernameView = findViewById(R.id.username);
        if (usernameView != null) {
            TextView username = ((TextView) usernameView);
            username.setText(multiAccount.getUsername());
        }
    }

    /**
     * This should be called at the point in which the server and client have
     * verified that the user account has been verified
     */
    public void syncToAccount() {
        checkServices(this);
        doSocialCounts();
        // The welcome toast and dismissal happen only when this sync follows a login shown in the
        // dialog.
        if (mDialogLogin != null && mDialogLogin.isShowing()) {
            Toast.makeText(
                    this,
                    multiAccount.getUsername() + " ("
                            + multiAccount.getEmail() + ")", Toast.LENGTH_SHORT)
                    .show();
            mDialogLogin.dismiss();
        }
        loginComplete();
    }

}
