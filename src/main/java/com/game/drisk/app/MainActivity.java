/*
 * Runs the app's main menu. It checks the license in the paid edition, shows the menu, handles
 * update notes, a one-time GPU rendering prompt and a server announcement, and starts other
 * screens from button handlers. In the free edition onCreate goes straight to the menu layout.
 * Otherwise it builds a LicenseChecker, sets licenseStatus from the stored flag or starts a server
 * check, and licenseUI picks the layout from that status. setLicenseStatus stores a new status,
 * and getHandler with getLicenseRunnable let other code post licenseUI onto the main thread.
 * Announcements are fetched on a worker thread at most once a day unless forced, and
 * populateAnnouncement shows one only when it is newer than the last one recorded.
 */
package com.game.drisk.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.license.DriskLicenseCallback;
import com.google.android.gms.plus.PlusOneButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.lenovo.banner_2;

public class MainActivity extends DipActivity {
	
	/**
	 * Version codes compared with the stored version in doUpdated. An install last run at exactly
	 * 36 has animations turned off, and one at 38 or lower has clearMultiFilter applied.
	 */
	private static final int ANIMATIONS_SET_OFF_VERSION = 36;
	private static final int RESET_FILTER_VERSION = 38;
	/**
	 * Each entry clears all settings when an update crosses it, going from a stored version below
	 * it to a recent version at or above it. The array is empty, so that loop does nothing now.
	 */
	private static final int[] CLEAR_SETTINGS_ON_VERSION = { };
	
	private static final int PLUS_ONE_REQUEST_CODE = 935;

	// 0 = checking, 1 = licensed, 2 = denied
	private int licenseStatus;
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	
	private LicenseChecker licenseChecker;

	private PlusOneButton mPlusOneButton;

	private Announcement mAnnouncement;

	/**
	 * Works in whole hours by integer division. For example, 30 hours since the last check gives
	 * 30 and fetches, while 23 hours 59 minutes gives 23 and skips. The time is saved before the
	 * request starts, so a failed fetch still waits a day unless forced.
	 */
	private void checkForAnnouncement(final boolean force) {
    	long s = System.currentTimeMillis();
    	
    	long lastCheckMillis = SettingsManager.announcementChecked();
    	
    	long lastCheck = ((s - lastCheckMillis) / 1000) / 60 / 60;

    	if (lastCheck >= 24 || force) {
        	SettingsManager.putAnnouncementChecked(System.currentTimeMillis());
        	
        	// Network access runs off the main thread, and failures are only printed.
        	new Thread(new Runnable() {
        		public void run() {
        			try {
            			HttpURLConnection conn = (HttpURLConnection) new URL(getResources().getString(R.string.announcement_url)).openConnection();
            			
            			Announcement a = new Announcement();
            			
            			// The response's Last-Modified time becomes the announcement's date.
            			a.setUpdated(conn.getLastModified());
            			a.setActivity(MainActivity.this);
            			
            			a.read(conn.getInputStream());
        			} catch (Exception ex) {
        				ex.printStackTrace();
        			}
        		}
        	}).start();
    	}

	}
	
	private void doLicensing() {
		// A stored licensed flag skips the server. Otherwise status 0 makes licenseUI show the
		// checking layout while the server check runs.
		if (SettingsManager.licensed()) {
			//is licensed
			licenseStatus = 1;
		} else {
			licenseStatus = 0;

			//check the server
		    licenseChecker.checkAccess(new DriskLicenseCallback(this));
		}
	}
	
	private void doMainLayout() {
		//set main content
    	setContentView(R.layout.main);
    	
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

		ImageView eWolff = (ImageView)findViewById(R.id.electrowolff_logo);
		
		eWolff.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				checkForAnnouncement(true);
				
				return true;
			}
		});
    	
		// After an update, the notes dialog runs the GPU check from its OK button, so the two
		// prompts do not open together. Without an update, the check runs now.
		if (!doUpdated()) {
			runGPUCheck();
		}
		
		checkForAnnouncement(false);
	}

	private boolean doUpdated() {
		int localVersion = SettingsManager.versionCode(),
			recentVersion = Integer.parseInt(getResources().getString(R.string.recent_version));
		
		// Any difference counts, an older resource value as well as a newer one.
		boolean recentDialog = recentVersion != localVersion;
		
		if (recentDialog) {
			// These checks read the version stored before this update, since putVersionCode comes
			// later. For example, stored 35 with recent 40 clears the filter but leaves animations
			// alone, as 35 is not 36.
			if (SettingsManager.versionCode() == ANIMATIONS_SET_OFF_VERSION) {
				SettingsManager.putShowAnimations(false);
			}
			if (SettingsManager.versionCode() <= RESET_FILTER_VERSION) {
				SettingsManager.clearMultiFilter();
			}
			for (int i = 0; i < CLEAR_SETTINGS_ON_VERSION.length; i++) {
				if (SettingsManager.versionCode() < CLEAR_SETTINGS_ON_VERSION[i] && recentVersion >= CLEAR_SETTINGS_ON_VERSION[i]) {
					SettingsManager.clear();
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.dialog_icon_drisk);
			builder.setTitle(R.string.recent_title);
			
			ScrollView svs = new ScrollView(this);
			TextView msg = new TextView(this);
			
			msg.setPadding(dip(16), dip(16), dip(16), dip(16));
			msg.setText(R.string.recent_details);
			msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			
			svs.addView(msg);

			builder.setView(svs);

			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					runGPUCheck();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			// Saving the new version means the notes dialog shows once per version change.
			SettingsManager.putVersionCode(recentVersion);
		}
		
		return recentDialog;
	}
	
	private void licenseCheckerInit() {
		AESObfuscator obfuscator = new AESObfuscator(DriskLicenseCallback.getSALT(), getPackageName(), DriskLicenseCallback.getDevice(getContentResolver()));

	    ServerManagedPolicy policy = new ServerManagedPolicy(this, obfuscator);

	    //Construct the LicenseChecker with a policy.
	    licenseChecker = new LicenseChecker(this, policy, DriskLicenseCallback.getKey());
	}
	
	private void licenseUI() {
		if (licenseStatus == 0) {
			//UI content
			setContentView(R.layout.license_checking);
			
		} else if (licenseStatus == 1) {
			doMainLayout();
			// The +1 button exists only after doMainLayout has set the main layout, so it is set
			// up here and not for the other statuses.
			mPlusOneButton.initialize(getString(R.string.plus_one_url), PLUS_ONE_REQUEST_CODE);

		} else if (licenseStatus == 2) {
			//UI content
			setContentView(R.layout.license_denied);
		}
	}

	/**
	 * Lets licenseUI be posted through handler by code outside this class.
	 */
	private final Runnable licenseRunnable = new Runnable() {
		public void run() {
			licenseUI();
		}
	};

	private final Runnable gpuChecker = new Runnable() {
		@SuppressLint("NewApi")
		private boolean gpuCheck() {
			boolean gpuAlert = false;
			
			try {
				// Reflection probes for View.isHardwareAccelerated. Where the method is absent,
				// the NoSuchMethodException branch only logs.
				View.class.getMethod("isHardwareAccelerated");
				
				View mainFrame = findViewById(R.id.mainFrame);
				
				// The dialog is shown only when the main frame draws with hardware acceleration,
				// and its button opens the system settings screen. mainFrame must be in the
				// current layout.
				if (mainFrame.isHardwareAccelerated()) {
					Log.v("drisk", "GPU rendering enabled");

					OnlineActivity.confirmGPU(MainActivity.this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    		
                			startActivity(i);
                    	}
                	});

					gpuAlert = true;
				} else {
					Log.v("drisk", "GPU rendering disabled");
				}
			} catch (NoSuchMethodException nsme) {
				//no GPU accelerated API to speak of
				Log.v("drisk", "no GPU setting");
			}

			return gpuAlert;
		}
		
		public void run() {
			// The result of gpuCheck is not used here.
			gpuCheck();
		}
	};

	private void runGPUCheck() {
		// Runs at most once per install. The flag is set as soon as the check is queued 500 ms
		// ahead, so it is not repeated even if the activity closes first.
		if (!SettingsManager.GPUChecked()) {
			new Handler().postDelayed(gpuChecker, 500);
			
			SettingsManager.putGPUChecked(true);
		}
	}

	public void cancelAnnouncement(View v) {
		Log.v("drisk", "cancelAnnouncement");

		if (mAnnouncement != null) {
			// Dismisses only an announcement newer than the last one recorded. Its ID is stored
			// first, then the panel fades out and is set GONE when the animation ends, so it stops
			// taking space.
			if (SettingsManager.announcementShown() < mAnnouncement.getID()) {
				//if announcement not yet shown
		        SettingsManager.putAnnouncementShown(mAnnouncement.getID());

		        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		        anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.announcement).setVisibility(View.GONE);
					}
					
					public void onAnimationRepeat(Animation animation) {}
					
					public void onAnimationStart(Animation animation) {}
				});

		        findViewById(R.id.announcement).startAnimation(anim);
			}
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public Runnable getLicenseRunnable() {
		return licenseRunnable;
	}

	public void launchAnnouncement(View v) {
		Log.v("drisk", "launchAnnouncement");
		
		if (mAnnouncement != null) {
			if (SettingsManager.announcementShown() < mAnnouncement.getID()) {
				// With no URL, tapping the announcement dismisses it instead of opening a link.
				if (!mAnnouncement.getUrl().equals("")) {
			        Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(mAnnouncement.getUrl()));
					
					startActivity(i);
				} else {
					cancelAnnouncement(v);
				}
			}
		}
	}
	
	public void launchFacebook(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.facebook.com/electrowolff"));
		
		startActivity(i);
	}
	
	public void launchHelp(View v) {
		Intent i = new Intent(this, HelpActivity.class);
		
		startActivity(i);
	}
	
	public void launchLocal(View v) {
		Intent i = new Intent(this, LocalActivity.class);
		
		startActivity(i);
	}
	
	public void launchLocalization(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.getlocalization.com/drisk/"));

		startActivity(i);
	}

	public void launchMore(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		
        String url = "";
        
        // distribution portal is fixed at build time
        switch (0) {
			case 0:
	        	url = getResources().getString(R.string.market_uri_more);
				break;
			case 1:
		        url = getResources().getString(R.string.amazon_uri_more);
				break;
			case 2:
			case 3:
				break;
		}
        
        // An empty URL starts nothing.
        if (!url.equals("")) {
        	i.setData(Uri.parse(url));
			
			startActivity(i);
        }
	}
	
	public void launchOnline(View v) {
		// The free edition shows an update prompt instead of opening online play.
		if (Drisk.isFreeVersion()) {
			//show update dialog
			OnlineActivity.promptUpdate(this);
		} else {
			Intent i = new Intent(this, MainOnlineActivity.class);
			
			startActivity(i);
		}
	}
	
	public void launchRetry(View v) {
		Log.v("drisk", "license retry");
		
		// Re-reads the flag or restarts the server check, then redraws for the resulting status.
		doLicensing();
		licenseUI();
	}

	public void launchTutorial(View v) {
		Intent i = new Intent(this, GameActivity.class);
		
		i.putExtra("com.game.drisk.MapFile", "earth");
		// Passes a zeroed six-slot start-player array together with the tutorial flag.
		i.putExtra("com.game.drisk.StartPlayerMap", new int[6]);
		i.putExtra("com.game.drisk.Tutorial", true);
		
		startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		
		super.onCreate(savedInstanceState);

    	// The free edition skips licensing, so licenseChecker stays null.
    	if (Drisk.isFreeVersion()) {
    		doMainLayout();
    	} else {
    		licenseCheckerInit();
    		doLicensing();
    		licenseUI();
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// licenseChecker is null in the free edition, hence the check.
		if (licenseChecker != null) licenseChecker.onDestroy();
	}

    @Override
    public void onResume() {
		super.onResume();
		
		// The button is null until doMainLayout has run, and it is set up again on each resume.
		if (mPlusOneButton != null) {
			mPlusOneButton.initialize(getString(R.string.plus_one_url), PLUS_ONE_REQUEST_CODE);
		}
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        outState.putInt("licenseStatus", licenseStatus);
	}

	public void populateAnnouncement(Announcement a) {
        Log.v("drisk", "check announce [shown: " + SettingsManager.announcementShown() + " vs loaded: " + a.getID() + "]");

        // IDs at or below the last one recorded are ignored, so a dismissed announcement does not
        // reappear.
        if (a.getID() <= SettingsManager.announcementShown()) {
        	Log.v("drisk", "already shown");
        } else {
        	mAnnouncement = a;

        	// An announcement meant for one edition only is recorded as shown in the other
        	// edition, so it is never displayed there.
        	if (!mAnnouncement.isTypeBoth() && mAnnouncement.isTypeFree() != Drisk.isFreeVersion()) {
        		// not meant for this version, mark it as shown
        		SettingsManager.putAnnouncementShown(mAnnouncement.getID());
        	} else {
	            LinearLayout announce = (LinearLayout)findViewById(R.id.announcement);

	    		// Formats a short date and time in the device locale from the Last-Modified
	    		// milliseconds.
	    		DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
	            
	            ((TextView)announce.findViewById(R.id.announce_title)).setText(a.getTitle());
	            ((TextView)announce.findViewById(R.id.announce_detail1)).setText(a.getDetail1());
	            ((TextView)announce.findViewById(R.id.announce_detail2)).setText(a.getDetail2());
	            ((TextView)announce.findViewById(R.id.announce_date)).setText(df.format(new Date(a.getUpdated())));

		        announce.setVisibility(View.VISIBLE);
        	}
        }
	}
	
	public void setLicenseStatus(int licenseStatus) {
		this.licenseStatus = licenseStatus;

		// Only status 1 stores a true flag. Status 0 or 2 stores false, so the next launch checks
		// the server again.
		SettingsManager.putLicensed(licenseStatus == 1);
	}
}
