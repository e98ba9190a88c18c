/*
 * Shows the signed-in account's email, account type and username, and lets the user log out, open
 * their player card or change name or password. A name or password tap opens a prompt whose OK
 * button validates the input. On success it sends a ProfileRequest through LoaderProfile with this
 * tab as ConnectionListener. onSuccess and onFail then close the loading dialog and report the
 * result. mCurrentPrompt and mNewUsername carry the open prompt and requested name across that
 * round trip.
 */
package com.game.drisk.ui.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.account.Account;
import com.game.drisk.account.Encrypt;
import com.game.drisk.account.FragmentAccount;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;
import com.game.drisk.ui.PlayerCard;

public class TabProfile extends TabContent
                        implements ConnectionListener {

    private final OnlineListActivity mActivity;
    private FrameLayout mContentFrame;
    /**
     * The open name or password prompt; it stays open on validation or server failure so the user
     * can retry, and onSuccess dismisses and clears it.
     */
    private AlertDialog mCurrentPrompt;
    /**
     * The requested name, applied to the account only when onSuccess reports code 1.
     */
    private String mNewUsername;


    public TabProfile(OnlineListActivity activity) {
        mActivity = activity;
        mContentFrame = new FrameLayout(mActivity);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_profile, mContentFrame);
    }
    
    /**
     * An unchanged name just closes the prompt without a request. isValidName returning 1 shows
     * the too-short message, any other nonzero code the bad-characters message, and 0 sends a type
     * 1 request.
     */
    private void doNameChange(String username) {
        Log.v("drisk-m", "doNameChange: " + username);
        int mCode = 0;
        if (username.equals(mActivity.getAccount().getUsername())) {
            mCurrentPrompt.dismiss();
            return;
        } else {
            mCode = FragmentAccount.isValidName(username);
        }
        if (mCode != 0) {
            // username error
            int mMessage = R.string.account_input_characters;
            if (mCode == 1) {
                mMessage = R.string.account_username_short;
            }
            OnlineActivity.showDriskAlert(mActivity, mMessage, null);
        } else {
            // username change in progress
            mActivity.dialogDrisk(R.string.account_request_sending);
            mNewUsername = username;
            ProfileRequest mRequest =
                    new ProfileRequest(mActivity.getAccount().getID(), 1, username);
            new LoaderProfile(mActivity).setConnectionListener(TabProfile.this).load(mRequest);
        }        
    }
    /**
     * Uses the same code scheme as names, but the password is encrypted before being sent as a
     * type 2 request.
     */
    private void doPasswordChange(String password) {
        Log.v("drisk-m", "doPasswordChange");
        int mCode = 0;
        mCode = FragmentAccount.isValidPassword(password);
        if (mCode != 0) {
            // password error
            int mMessage = R.string.account_input_characters;
            if (mCode == 1) {
                mMessage = R.string.account_password_short;
            }
            OnlineActivity.showDriskAlert(mActivity, mMessage, null);
        } else {
            // password encryption
            try {
                password = Encrypt.encrypt(password);
            } catch (Exception e) {
                // An encryption failure is reported with code 9 and sends nothing.
                int mError = 9;
                String mCaution = mActivity.getResources().getString(R.string.account_request_error, mError);
                OnlineActivity.showDriskAlert(mActivity, mCaution, null);
                e.printStackTrace();
                return;
            }
            // password change in progress
            mActivity.dialogDrisk(R.string.account_request_sending);
            ProfileRequest mRequest = 
                    new ProfileRequest(mActivity.getAccount().getID(), 2, password);
            new LoaderProfile(mActivity).setConnectionListener(TabProfile.this).load(mRequest);
        }       
    }
    /**
     * The account-type label is indexed by mode - 1, so mode 1 reads index 0; mode 2 accounts get
     * the password row hidden.
     */
    private void populateFields() {
        Account account = mActivity.getAccount();
        setValue(R.id.emailValue, account.getEmail());
        setValue(R.id.accountValue,
                mActivity.getResources().getStringArray(R.array.account_type_labels)[account.getMode() - 1]);
        setValue(R.id.nameValue, account.getUsername());
        // no password field for mode 2 accounts
        if (account.getMode() == 2) {
            mContentFrame.findViewById(R.id.passwordLabel).setVisibility(View.GONE);
            mContentFrame.findViewById(R.id.passwordValue).setVisibility(View.GONE);
        }
    }
    private void setValue(int item, String text) {
        ((TextView) mContentFrame.findViewById(item)).setText(text);
    }    

    @Override
    public void doneLoading() {
        
    }

    @Override
    public void fillView(FrameLayout parent) {
        // Hides the delete and list buttons that the messages tab shows, since this tab has no use
        // for them.
        mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
        mActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
        parent.removeAllViews();
        parent.addView(mContentFrame);
        populateFields();
    }

    @Override
    public void launchButton(View button) {
        final int id = button.getId();
        // logout account
        if (id == R.id.logoutButton) {
            // Confirming logs out and finishes the activity.
            OnlineActivity.showDriskConfirm(mActivity, R.string.dialog_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.v("drisk-m", "logout");
                    OnlineActivity.logout(mActivity);
                    mActivity.finish();
                }
            });
        // name change
        } else if (id == R.id.nameValue) {
            final EditText input = new EditText(mActivity);
            input.setHint(R.string.dialog_username);
            input.setText(mActivity.getAccount().getUsername());
            // Input is capped at 32 characters.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
            mCurrentPrompt = OnlineActivity.prompt(mActivity, R.string.account_name_change,
                    R.string.dialog_ok, input, null, null);
            mCurrentPrompt.setCancelable(true);
            // Setting the listener on the Button itself bypasses the dialog's automatic dismiss,
            // so a rejected name leaves the prompt open.
            mCurrentPrompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doNameChange(input.getText().toString());
                }
            });
        // password change
        } else if (id == R.id.passwordValue) {
            final EditText input = new EditText(mActivity);
            input.setHint(R.string.dialog_password);
            // The password variation masks the typed characters.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
            mCurrentPrompt = OnlineActivity.prompt(mActivity, R.string.account_password_change,
                    R.string.dialog_ok, input, null, null);
            mCurrentPrompt.setCancelable(true);
            mCurrentPrompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPasswordChange(input.getText().toString());
                }
            });
        // player card
        } else if (id == R.id.playerCardValue) {
            // Opens the player card of the signed-in account.
            PlayerCard playerCard = new PlayerCard(mActivity, mActivity.getAccount().getID());
            playerCard.loadAndShow();
        }
    }

    @Override
    public void launchRefresh(View button) {
        
    }

    @Override
    public void launchSelect(View button) {
        
    }

    @Override
    public void onFail(int error) {
        Log.v("drisk-m", "Profile onFail: " + error);
        String errorText = null;
        // Code 4 means the username is taken; other codes are shown inside a generic error string.
        // The prompt is left open.
        if (error == 4) {
            errorText = mActivity.getString(R.string.account_username_used);
        } else {
            errorText = mActivity.getString(R.string.account_request_error, error);
        }
        OnlineActivity.showDriskAlert(mActivity, errorText, null);
        mActivity.clearDialog();
    }

    @Override
    public void onFail(Exception e) {
        Log.v("drisk-m", "Profile onFail exception: ");
        e.printStackTrace();
        mActivity.clearDialog();
    }

    @Override
    public void onSuccess(int success) {
        Log.v("drisk-m", "Profile onSuccess: " + success);
        // Code 1 confirms a name change: it updates the account, the field and the activity's
        // stored account. Other codes only close the prompt and show the success toast.
        if (success == 1) {
            mActivity.getAccount().setUsername(mNewUsername);
            setValue(R.id.nameValue, mNewUsername);
            mActivity.setAccount(mActivity.getAccount());
        }
        if (mCurrentPrompt != null) {
            mCurrentPrompt.dismiss();
            mCurrentPrompt = null;
        }
        mActivity.clearDialog();
        Toast.makeText(mActivity, R.string.account_request_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setResponse(Object object) {
        
    }
}
