/*
 * Listens to the accelerometer and turns strong movement into a shake event for the GameActivity.
 * Each reading's size is expressed in multiples of gravity and compared with a threshold. A time
 * gate then lets through at most one event per interval. register and release switch the listening
 * on and off, and the registered flag keeps register from adding the listener twice.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.game.drisk.app.GameActivity;

/**
 * Reports a shake of the device to the GameActivity, at most once per SHAKE_INTERVAL ms.
 */
public class ShakeListener implements SensorEventListener {
	// Acceleration, in multiples of gravity, that counts as a shake.
	private static final float SHAKE_THRESHOLD = 2.5f;
	/**
	 * Milliseconds that must pass after one reported shake before another is reported.
	 */
	private static final long SHAKE_INTERVAL = 1000;

	private final GameActivity gameActivity;
	private final SensorManager sensorManager;
	private boolean registered = false;
	/**
	 * Starts at 0, so the first shake always passes the time test.
	 */
	private long lastShake = 0;

	public ShakeListener(GameActivity gameActivity) {
		this.gameActivity = gameActivity;
		sensorManager = (SensorManager) gameActivity.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// accuracy is not used
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// A device lying still reads about 1 g. A reading of 25 m/s² gives 25 / 9.81 ≈ 2.55, which
		// is above the threshold.
		float force = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();

		if (force > SHAKE_THRESHOLD && now - lastShake > SHAKE_INTERVAL) {
			// The time is recorded before the activity is called, so readings during the same
			// shake are ignored.
			lastShake = now;
			Log.v("drisk", "shake, force = " + force);
			gameActivity.onShakeEvent();
		}
	}

	/**
	 * Listens to the accelerometer; events arrive on the main thread.
	 */
	public void register() {
		// registered takes the result of registerListener, so if registration fails, a later call
		// tries again.
		if (!registered)
			registered = sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void release() {
		// Can be called when nothing is registered; register can be called again afterwards.
		sensorManager.unregisterListener(this);
		registered = false;
	}
}
