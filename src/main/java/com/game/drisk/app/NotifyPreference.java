/*
 * Turns a notification list preference into a live demo: confirming the dialog on the
 * vibrate-pattern key vibrates the chosen pattern once, and on any other key plays the chosen
 * sound. Both read the selection index through SettingsManager and look it up in the
 * TurnNotificationReceiver tables.
 */
package com.game.drisk.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.services.TurnNotificationReceiver;

/** custom notification sound chooser, demonstrate/vibrate on selection */
public class NotifyPreference extends ListPreference {

  public NotifyPreference(Context context) {
    super(context);
  }
  public NotifyPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void playSound(int soundRes) throws Exception {
    MediaPlayer p = new MediaPlayer();
    p.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    // A sound resource of -1 selects the system's default notification sound; any other value is
    // loaded as an android.resource URI inside the app package.
    if (soundRes == -1) // default
      p.setDataSource(getContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
    else
      p.setDataSource(getContext(),
          Uri.parse("android.resource://com.game.drisk/" + soundRes));
    // prepare runs synchronously before start, and any failure propagates to the caller.
    p.prepare();
    p.start();
    // The player releases itself once playback completes.
    p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
  }

  @Override protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // Runs after the base class has stored the choice; a cancelled dialog demonstrates nothing.
    if (!positiveResult) return;
    if (getKey().equals("notify_vibrate_pattern")) {
      Log.v("drisk-m","vibrate chosen "+SettingsManager.notifyVibratePattern());
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      long[] pattern = TurnNotificationReceiver.VIBRATE_PATTERNS[SettingsManager.notifyVibratePattern()];
      // A repeat index of -1 plays the pattern only once.
      v.vibrate(pattern,-1);
    } else {
      int soundRes = TurnNotificationReceiver.SOUND_RESOURCE[SettingsManager.notifySoundIndex()];
      // A failure to play the sound is only printed and never reaches the user.
      try {
        playSound(soundRes);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
