/*
 * Static helpers that the Robolectric tests share. They start MainActivity through its full
 * lifecycle, follow the intent an activity just started by building the target activity from it,
 * fake the active network through the shadow ConnectivityManager, and pump the main looper while
 * background threads finish. All state lives in the Robolectric environment, so each helper acts
 * on whatever the current test has set up.
 */
package com.brivilio.zidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** How the tests drive the app: launches, the menu, the network and waiting for background work. */
final class AppTestSupport {
	private AppTestSupport() {
	}

	/**
	 * Writes the JVM's hosts file (jdk.net.hosts.file, set in pom.xml) so that localhost and
	 * downloads.example name this machine.
	 */
	static void pointNamesHere() throws IOException {
		// The loopback address is looked up at run time, so the entry holds whichever form the JVM
		// prefers; the file is overwritten, so repeated calls leave a single line.
		String entry = InetAddress.getLoopbackAddress().getHostAddress() + " localhost downloads.example\n";
		Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), entry.getBytes(StandardCharsets.US_ASCII));
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity that from started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the intent off the shadow queue, so a second call for the same start finds
		// nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.mWeb);
	}

	static void clickMenu(MainActivity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_wrapper);
		menu.performItemClick(null, position, position);
	}

	/** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for offline. */
	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network; the Wi-Fi slot below reads connected only for
		// TYPE_WIFI, so a query by type agrees with the active network.
		NetworkInfo active = type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		shadowOf(manager).setActiveNetworkInfo(active);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI));
	}

	/** Runs the UI thread's tasks until done holds, as background work posts to it. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times with a 20 ms sleep, about ten seconds in all; idling first lets
		// results posted from other threads run before done is checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static void swipeRight(View view) {
		long now = SystemClock.uptimeMillis();
		// The touch goes 440 px right and 20 px down; at a density of 1 the 80 dp threshold is 80
		// px, and 440 is more than twice 20.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 460, 320, 0));
	}

	static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
