/*
 * Checks how menu position 1 handles the companion app in each state: a package file recorded in
 * preferences, no network, the app already installed, Wi-Fi, and mobile data with a confirmation,
 * plus the silent refresh of an old package at launch. A local HttpServer on port 80 answers for
 * downloads.example once the hosts file points that name here. A one-shot raw socket server checks
 * how DataRequest.download treats status and Content-Length, and LDownloadListener's notification
 * is checked by calling its callbacks directly.
 */
package com.brivilio.zidian;

import static com.brivilio.zidian.AppTestSupport.clickMenu;
import static com.brivilio.zidian.AppTestSupport.launch;
import static com.brivilio.zidian.AppTestSupport.network;
import static com.brivilio.zidian.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The companion app 天天练: opening, downloading (from downloads.example, this machine) and preloading. */
@RunWith(RobolectricTestRunner.class)
public class SchoolFantasyTest {
	/**
	 * Tests compare file length with this to tell a fresh download from the 10-byte old package.
	 */
	private static final int SIZE = 50000;
	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer downloads;

	@Before
	public void pointNamesHere() throws Exception {
		// Runs before each test because the app resolves downloads.example through the JVM hosts
		// file.
		AppTestSupport.pointNamesHere();
	}

	@After
	public void stopServer() {
		if (downloads != null) {
			downloads.stop(0);
		}
	}

	/** Serves the package where the app fetches it: downloads.example points at this machine. */
	private void serveDownloads() throws Exception {
		// Bound to port 80 on loopback so a request for downloads.example with no port reaches it;
		// a backlog of 0 takes the system default.
		downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		downloads.createContext("/dat/download/SchoolFantasy.apk", exchange -> {
			// The declared length equals the bytes written, so a complete download is exactly SIZE
			// bytes.
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[SIZE]);
			}
		});
		downloads.start();
	}

	private static File packageFile(MainActivity activity) {
		// Takes the file name through the activity's own cache path, so the test checks the path
		// the app writes.
		return new File(activity.getCacheFileByUrl("SchoolFantasy.apk"));
	}

	/** A 10-byte package left by an earlier download. */
	private static void writeOldPackage(File apk) throws Exception {
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[10]);
		}
	}

	private static void assertInstallStarted(MainActivity activity, File apk) {
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void openInstallsDownloadedPackageOrAsksForNetworkOrLaunchesInstalledApp() throws Exception {
		MainActivity activity = launch();
		File apk = packageFile(activity);
		writeOldPackage(apk);
		// With the old file recorded as the package and present, the click is expected to start
		// the installer on it rather than download.
		activity.mPrefs.edit().putString("mFile", apk.getPath()).commit();
		clickMenu(activity, 1);
		assertInstallStarted(activity, apk);

		assertTrue(apk.delete());
		// With the file gone and no network, the click only shows a toast and starts nothing.
		network(-1);
		clickMenu(activity, 1);
		assertEquals("请检查手机联网状态", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The app is faked as installed, with a PackageInfo, its activity and a MAIN/LAUNCHER
		// filter, so its launch intent resolves to that component.
		ComponentName game = new ComponentName("com.brivilio.SchoolFantasy", "org.cocos2dx.cpp.AppActivity");
		PackageInfo installed = new PackageInfo();
		installed.packageName = game.getPackageName();
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = game.getPackageName();
		shadowOf(app.getPackageManager()).installPackage(installed);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		clickMenu(activity, 1);
		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void onWifiDownloadRenamesPackageAndStartsInstall() throws Exception {
		serveDownloads();
		MainActivity activity = launch();
		network(ConnectivityManager.TYPE_WIFI);
		clickMenu(activity, 1);
		// On Wi-Fi no dialog is expected; after the finish toast the package holds SIZE bytes, no
		// .tmp file remains, mFile holds its path and the installer is started.
		assertEquals("正在下载天天练", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowToast.showedToast("天天练下载完成"));
		File apk = packageFile(activity);
		assertEquals(SIZE, apk.length());
		assertFalse(new File(apk.getPath() + ".tmp").exists());
		assertEquals(apk.getPath(), activity.mPrefs.getString("mFile", "null"));
		assertInstallStarted(activity, apk);
	}

	@Test
	public void onMobileDataConfirmedDownloadThatFailsSaysSoAndResets() throws Exception {
		MainActivity activity = launch();
		network(ConnectivityManager.TYPE_MOBILE);
		clickMenu(activity, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定下载天天练吗？", shadowOf(dialog).getMessage().toString());
		// Mobile data asks first; idling the looper lets work posted by the click run before the
		// toast is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("正在下载天天练"));
		// Nothing serves downloads.example here, so the download fails.
		waitFor(() -> ShadowToast.showedToast("下载失败"));
		// A failed download must leave no .tmp file, set mFile to the string "null", store false
		// for mInstallOnce and start no installer.
		assertFalse(new File(packageFile(activity).getPath() + ".tmp").exists());
		assertEquals("null", activity.mPrefs.getString("mFile", ""));
		assertFalse(activity.mPrefs.getBoolean("mInstallOnce", true));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launchOnWifiSilentlyReplacesWeekOldPackage() throws Exception {
		serveDownloads();
		network(ConnectivityManager.TYPE_WIFI);
		// Built without setup, so the package path is known and an old file is planted before
		// onCreate runs; it is recorded in mFile_history, which the test later reads back through
		// activity.mPrefs.
		ActivityController<MainActivity> launching = Robolectric.buildActivity(MainActivity.class);
		File apk = packageFile(launching.get());
		writeOldPackage(apk);
		// 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days before now.
		apk.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		app.getSharedPreferences("mFile_history", 0).edit().putString("mFile", apk.getPath()).commit();

		MainActivity activity = launching.setup().get();
		// Done once mFile is set again; SIZE bytes show the 10-byte file was replaced, and no
		// installer or finish toast shows the refresh was silent.
		waitFor(() -> apk.getPath().equals(activity.mPrefs.getString("mFile", "null")));
		assertEquals(SIZE, apk.length());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowToast.showedToast("天天练下载完成"));
	}

	@Test
	public void downloadNotificationShowsSizeAndPercentUntilDone() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LDownloadListener listener = new LDownloadListener() {
			protected void onPostExecute(boolean done) {
			}
		};
		listener.isShowNotification(true);
		listener.onPreExecute(app);
		// 5242880 bytes is 5 × 1024 × 1024, shown as 5.00MB in the title; progress 40 appears in
		// the text and 100 removes the notification.
		listener.onExecute(5242880, 0);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("文件大小：5.00MB", shadowOf(shown).getContentTitle().toString());
		listener.onExecute(5242880, 40);
		shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("下载已完成40%", shadowOf(shown).getContentText().toString());
		listener.onExecute(5242880, 100);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	/** Answers one request with the given status, a Content-Length of 100 and the given number of body bytes. */
	private static int serveOnce(String status, int bodyBytes) throws Exception {
		// Port 0 lets the system pick a free port, which is returned before the thread accepts;
		// the socket serves a single connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket client = s.accept()) {
				InputStream in = client.getInputStream();
				// Stops at a newline with at most two bytes still waiting, the blank line's CR LF
				// after the last header, so it suits a bodiless request that arrives in one piece.
				while (in.read() != '\n' || in.available() > 2) {
					// the request, up to its last line
				}
				OutputStream out = client.getOutputStream();
				// Content-Length is always 100, so 60 body bytes make a short body and 150 an
				// overlong one.
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 100\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(new byte[bodyBytes]);
			} catch (Exception e) {
				// the test sees what the client got
			}
		}).start();
		return server.getLocalPort();
	}

	private boolean download(String status, int bodyBytes, File file) throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// The result is read straight after download returns, so the callback must have run by
		// then; a null would throw on unboxing.
		new DataRequest(app).download("http://localhost:" + serveOnce(status, bodyBytes) + "/f.apk", file.getPath(),
				new LDownloadListener() {
					protected void onPostExecute(boolean done) {
						result.set(done);
					}
				});
		return result.get();
	}

	@Test
	public void downloadSucceedsOnlyWithOkStatusAndEveryByteAndStopsAtContentLength() throws Exception {
		File file = new File(app.getCacheDir(), "dl/f.apk");
		// 404 fails and leaves no file; 60 of 100 bytes fails; 150 succeeds with the file cut to
		// the declared 100.
		assertFalse(download("404 Not Found", 100, file));
		assertFalse(file.exists());
		assertFalse(download("200 OK", 60, file));
		assertTrue(download("200 OK", 150, file));
		assertEquals(100, file.length());
	}
}
