/*
 * Hosts the login, register and optional Google tabs inside an AlertDialog and forwards the
 * dialog's buttons to whichever tab is current. onCreate must run before configureDialog so both
 * listeners exist when they are attached. overrideListeners uses mDialog, so it must come after
 * configureDialog, and after the dialog is shown, since only then does getButton return the button
 * views. OK calls onOkay on the current tab's FragmentAccount, while Cancel and Back both finish
 * the activity. Activity results are passed on to the current tab, which lets the Google tab see
 * its sign-in result.
 */
package com.game.drisk.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.game.drisk.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** Tabbed account dialog.
 *	Used for login, register and creating or linking a Google account. */
public class FragmentAccountDialog extends Fragment {
	/**
	 * The tab tags also serve as fragment tags, which onOkay and onActivityResult use to find the
	 * current tab's fragment.
	 */
	private static final String TAB_ID_LOGIN = "tab_login";
	private static final String TAB_ID_REGISTER = "tab_register";
	private static final String TAB_ID_GOOGLE = "tab_google";
	
	// Provides the button handling.
	private AlertDialog mDialog;
	private DialogInterface.OnClickListener mNegativeListener;
	private DialogInterface.OnClickListener mPositiveListener;
	private FragmentTabHost mTabHost;
	private View mView;
	
	/**
	 * Title and icon are set only on Honeycomb and later.
	 */
	public void configureDialog (AlertDialog dialog) {
		mDialog = dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDialog.setTitle(R.string.app_name);
			mDialog.setIcon(R.drawable.dialog_icon_drisk);
		}
		
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), mNegativeListener);
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_login), mPositiveListener);
	}
	
	/**
	 * Tab fragments are created in this fragment's child fragment manager, inside the
	 * tabFrameLayout container. onOkay and onActivityResult rely on finding them there by the
	 * current tab tag.
	 */
	public void initTabHost (FragmentTabHost tabHost) {
		mTabHost = tabHost;
		
		mTabHost.setup(mTabHost.getContext(), getChildFragmentManager(), R.id.tabFrameLayout);
	    
	    // Login
	    String text = getResources().getString(R.string.dialog_login);
	    mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_LOGIN).setIndicator(text), FragmentAccountLogin.class, null);
	    
	    // Register
	    text = getResources().getString(R.string.dialog_register);
	    mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_REGISTER).setIndicator(text), FragmentAccountRegister.class, null);
	    
	    // GPlus account option only present if compatible
	    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
		    text = getResources().getString(R.string.dialog_google);
		    mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_GOOGLE).setIndicator(text), FragmentAccountGoogle.class, null);
	    }

	    // OnChanged event
	    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener () {
		    @Override public void onTabChanged (String tabId)
		    {
		    	FragmentAccountDialog.this.onTabChanged(tabId);
		    }
	    });
	    
	}
	
	/**
	 * The cast assumes every tab fragment is a FragmentAccount, which holds for all three tabs
	 * added in initTabHost.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Log.v("drisk-m", "FragmentAccountDialog.onActivityResult ["
				+ requestCode + " = " + resultCode + "]");
		(((FragmentAccount)getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag())))
				.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Cancelling closes the whole hosting activity, not just the dialog.
	 */
	protected void onCancel() {
		Log.v("drisk-m", "FragmentLogin.onCancel");
		getActivity().finish();
	}
	
	/**
	 * The listeners are built here so they are non-null when configureDialog later attaches them
	 * to the buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPositiveListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				onOkay();
			}
		};
		
		mNegativeListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				onCancel();
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and then reused. On later calls it is first detached from its
		// old parent, because a view can have only one parent.
		if (mView == null) {
			mView = inflater.inflate(R.layout.account_dialog_tabs, container, false);
		} else {
			// Already exists but needs to be removed from previous container.
			((ViewGroup)mView.getParent()).removeView(mView);
		}
		return mView;
	}
	
	/**
	 * Validation and sending the request are left entirely to the current tab.
	 */
	protected void onOkay () {
		Log.v("drisk-m", "FragmentLogin.onOkay");
		
		FragmentAccount frag = ((FragmentAccount)getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag()));
		frag.onOkay();
		return;
	}
	
	/**
	 * Only the register tab labels the positive button with the register text; the login and
	 * Google tabs both show the login text.
	 */
	protected void onTabChanged (String tabId)
    {
		String message = tabId.equals(TAB_ID_REGISTER) ? getResources().getString(R.string.dialog_register)
				: getResources().getString(R.string.dialog_login);
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(message);
    }
	
	/**
	 * The dialog's default button handling dismisses it on any click. Replacing the button views'
	 * click listeners keeps it open, so a tab can show field errors or its wait dialog.
	 */
	public void overrideListeners(final AlertDialog dialog) {
    	// Override listener to prevent dialog closing.
    	mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener
    		(new View.OnClickListener() {
            	@Override public void onClick(View v) {
            		mNegativeListener.onClick (mDialog, DialogInterface.BUTTON_NEGATIVE);
            	}
            });
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener
			(new View.OnClickListener() {
				@Override public void onClick (View v) {
					mPositiveListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		// Override event for back key.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// The back key goes through the same path as Cancel and finishes the activity.
			@Override public void onCancel (DialogInterface dialog) {
				mNegativeListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
    }
}
