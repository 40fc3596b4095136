/*
 * Asks the package manager for the launch intent and loads the class it names, so the run follows
 * the manifest rather than naming an activity. After idling the main looper it prints the title,
 * the loaded URL and each menu row, then draws the decor view into a bitmap under native graphics.
 */
package com.brivilio.zidian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does from its manifest, with Robolectric as the host: the Application,
 * then the launcher activity, set up and shown. Prints what the screen shows and writes a picture of
 * the window to target/launch.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		AppTestSupport.pointNamesHere();
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName throws if the named class is not on the test classpath.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
		// Runs tasks posted during setup, so the printed title and menu show what the activity
		// queued after onCreate.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title bar: " + ((TextView) activity.findViewById(R.id.title)).getText());
		System.out.println("Page: " + shadowOf((WebView) activity.findViewById(R.id.mWeb)).getLastLoadedUrl());
		ListView menu = (ListView) activity.findViewById(R.id.menu_wrapper);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Rows come straight from the adapter with no recycled view, so every entry is printed
			// whether or not the list has laid it out.
			View item = menu.getAdapter().getView(i, null, menu);
			System.out.println("Menu: " + ((TextView) item.findViewById(R.id.menu_item_title)).getText());
		}

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
		// is zero, so this depends on setup having laid out the window.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/launch.png");
		// PNG is lossless, so the quality of 100 has no effect; the stream closes even if
		// compression fails.
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: " + png.getAbsolutePath());
	}
}
