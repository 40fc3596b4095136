/*
 * Runs the app's update check, feedback chat, reply notice and analytics against a local
 * UmengStubServer on a free port, whose address the umeng.server property gives. The server keeps
 * its state in plain files in a temp directory: update.properties names the newest version and
 * each conversation is a text log under feedback. Tests set answers and check what was sent by
 * writing and reading those files, and wait for background requests with waitFor.
 */
package com.brivilio.zidian;

import static com.brivilio.zidian.AppTestSupport.clickMenu;
import static com.brivilio.zidian.AppTestSupport.launch;
import static com.brivilio.zidian.AppTestSupport.network;
import static com.brivilio.zidian.AppTestSupport.next;
import static com.brivilio.zidian.AppTestSupport.swipeRight;
import static com.brivilio.zidian.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.umeng.stub.UmengStubServer;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Update check, feedback chat, reply notice and analytics, against the stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class UmengServicesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Path data;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		AppTestSupport.pointNamesHere();
		// A fresh directory per test, so versions and conversations do not carry over.
		data = Files.createTempDirectory("umeng");
		server = UmengStubServer.start(0, data);
		// The real port is read back from the server; the property is cleared after each test.
		System.setProperty("umeng.server", "http://localhost:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("umeng.server");
	}

	private void newestVersion(int versionCode) throws Exception {
		// versionName is built as "1." plus the code; the tests expect code 2 to count as newer
		// than the app and code 1 as current.
		Files.write(data.resolve("update.properties"), ("versionCode=" + versionCode
				+ "\nversionName=1." + versionCode + "\nnotes=更快\nurl=http://downloads.example/zidian.apk\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateFromMenuAnswersEachStatus() throws Exception {
		MainActivity activity = launch();
		newestVersion(2);
		clickMenu(activity, 4);
		AlertDialog dialog = waitForDialog();
		// The positive button opens the update url; a stopped server gives the timeout toast;
		// offline, the toast appears at once, so the network check runs before any request.
		assertEquals("发现新版本 1.2", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Uri.parse("http://downloads.example/zidian.apk"), shadowOf(activity).getNextStartedActivity().getData());

		newestVersion(1);
		clickMenu(activity, 4);
		waitFor(() -> ShadowToast.showedToast("已经是最新版本"));

		server.stop(0);
		clickMenu(activity, 4);
		waitFor(() -> ShadowToast.showedToast("网络请求超时，请稍后再试"));

		network(-1);
		clickMenu(activity, 4);
		assertEquals("请检查手机联网状态", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchChecksSilentlyForUpdateOnce() throws Exception {
		// With mUpdateChecked false, auto-popup on and no listener, the agent's own dialog is
		// expected on the first launch; the test expects no dialog on the second.
		ReflectionHelpers.setStaticField(MainActivity.class, "mUpdateChecked", false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateListener(null);
		newestVersion(2);
		launch();
		assertEquals("发现新版本 1.2", shadowOf(waitForDialog()).getTitle().toString());

		ShadowAlertDialog.reset();
		launch();
		// Sleeping and then idling gives a background check time to post a dialog, so its absence
		// means something, though only for checks that answer within 300 ms.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void send(ConversationActivity chat, String text) {
		((EditText) chat.findViewById(R.id.fb_send_content)).setText(text);
		chat.findViewById(R.id.fb_send_btn).performClick();
	}

	/**
	 * Builds the row from the adapter, so any position can be read without layout.
	 */
	private static String row(ConversationActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.fb_reply_list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.fb_reply_content))
				.getText().toString();
	}

	/** What the server keeps of the device's conversation. */
	private String serverLog() {
		// Reads only the first conversation file; with none the log is empty.
		File[] conversations = data.resolve("feedback").toFile().listFiles();
		try {
			return conversations.length == 0 ? "" : new String(Files.readAllBytes(conversations[0].toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void feedbackChatGreetsSendsRepliesAndGoesBack() throws Exception {
		MainActivity activity = launch();
		clickMenu(activity, 5);
		ConversationActivity chat = next(activity, ConversationActivity.class);
		ListView list = (ListView) chat.findViewById(R.id.fb_reply_list);
		// A new chat starts with one greeting row; empty text adds nothing; view type 0 is the
		// greeting and 1 a user message; the server logs each message as a "user: " line in order.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("你好，请输入你的宝贵意见吧！", row(chat, 0));

		send(chat, "第一条");
		send(chat, "");
		send(chat, "第二条");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("第二条", row(chat, 2));
		assertEquals(0, list.getAdapter().getItemViewType(0));
		assertEquals(1, list.getAdapter().getItemViewType(2));
		waitFor(() -> serverLog().equals("user: 第一条\nuser: 第二条\n"));

		network(-1);
		// Offline, sending shows a toast and adds no row.
		send(chat, "第三条");
		assertEquals("请检查手机联网状态", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getAdapter().getCount());

		// A right swipe over the reply list finishes the chat.
		swipeRight(list);
		assertTrue(chat.isFinishing());

		ConversationActivity fromNotice = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// When the chat is the task root, back is expected to start MainActivity.
		shadowOf(fromNotice).setIsTaskRoot(true);
		fromNotice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(fromNotice).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void developerReplyReachesChatAndLaunchPostsNotice() throws Exception {
		MainActivity activity = launch();
		clickMenu(activity, 5);
		ConversationActivity chat = next(activity, ConversationActivity.class);
		send(chat, "有个错字");
		waitFor(() -> serverLog().contains("有个错字"));
		// Appending a "dev: " line acts as a developer reply; the next launch must post a notice
		// opening ConversationActivity, where the reply is the third row.
		Files.write(data.resolve("feedback").toFile().listFiles()[0].toPath(),
				"dev: 谢谢，已改正\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		launch();
		waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("收到新回复", shadowOf(notice).getContentTitle().toString());
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());

		ConversationActivity reopened = Robolectric.buildActivity(ConversationActivity.class, opens).setup().get();
		ListView list = (ListView) reopened.findViewById(R.id.fb_reply_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("谢谢，已改正", row(reopened, 2));
	}

	@Test
	public void screensReportSessionsToAnalytics() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause();
		// The test expects exactly two MobclickAgent log lines from setup followed by pause.
		assertEquals(2, ShadowLog.getLogsForTag("MobclickAgent").size());
	}
}
