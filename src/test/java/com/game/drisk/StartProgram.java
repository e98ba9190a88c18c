/*
 * Runs the app's launcher activity under Robolectric with native graphics while GameServer and
 * AnnouncementServer run. The test gives the main looper and the other threads about two seconds.
 * It then draws the decor view into a bitmap, saves it as a PNG and prints the path.
 */
package com.game.drisk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AnnouncementServer;
import standin.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in servers, launches the program as the launcher
 * does, lets the main looper run and writes a PNG of the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class StartProgram {
	@Test
	public void start() throws Exception {
		GameServer.start();
		AnnouncementServer.start();

		// The launcher intent names the activity class, which is loaded by reflection, so the test
		// starts whatever activity the manifest declares as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.game.drisk");
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Twenty passes of idling and a 100 ms sleep give other threads about 2 s to post their
		// results to the main looper.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		View screen = activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the decor view's pixel size follows the configured 640
		// by 400 dp screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The system property screen overrides the default target/screen.png; mkdirs creates any
		// missing parent folders.
		File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown: " + png);
	}
}
