/*
 * Tracks whether the device is held in landscape, using sensor angles in degrees. The constructor
 * reads the current display rotation, and values 0 or 2 switch on inversion of the angle test.
 * Each known reading updates mLandscape and calls the activity's checkOrientation.
 */
package com.game.drisk.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.game.drisk.app.GameActivity;

public class LandscapeListener extends OrientationEventListener {
	private final GameActivity mGameActivity;
	private boolean mLandscape = true;
	private boolean mInverseOrientation = false;
	
	@SuppressLint("NewApi")
	public LandscapeListener(final GameActivity activity) {
		super(activity, SensorManager.SENSOR_DELAY_UI);
		
		final Display d = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		final int orientation;
		// Display.getRotation exists from API level 8; older platforms only offer getOrientation.
		if (Build.VERSION.SDK_INT >= 8) {
			orientation = d.getRotation();
		} else {
			orientation = d.getOrientation();
		}
		
		if (orientation == 0 || orientation == 2) {
			mInverseOrientation = true;
		}
		
		mGameActivity = activity;
	}
	
	/**
	 * Exclusive bounds: 100 and 280 count as landscape, while 45, 135, 225 and 315 do not.
	 */
	private boolean checkLandscape(int orientation) {
		return (orientation > 225 && orientation < 315) // 270 +- 45
				|| (orientation > 45 && orientation < 135); // 90 +- 45
	}
	
	public boolean isLandscape() {
		return mLandscape;
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		// The sensor reports unknown when the device lies flat; the last value is kept.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return; // Don't change anything.
		}
		
		boolean newOrientation = checkLandscape(orientation);
		if (mInverseOrientation) {
			newOrientation = !newOrientation;
		}
		
		mLandscape = newOrientation;
		
		// Called on every known reading, including ones that leave mLandscape unchanged.
		mGameActivity.checkOrientation();
	}
}
