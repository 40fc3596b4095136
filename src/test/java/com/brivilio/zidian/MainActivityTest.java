/*
 * Drives MainActivity through Robolectric and judges it by what it shows and which activity it
 * starts next. Each page lives in its own MainActivity, so navigation is tested by following the
 * intent the old one started and reading the URL the new WebView loaded. Links go through the
 * WebView client's shouldOverrideUrlLoading, the bar's colour tells the section, and transitions
 * are read from the shadow's pending enter animation. Some tests set MainActivity's static fields
 * by reflection to pick the launch-time behaviour under test.
 */
package com.brivilio.zidian;

import static com.brivilio.zidian.AppTestSupport.clickMenu;
import static com.brivilio.zidian.AppTestSupport.launch;
import static com.brivilio.zidian.AppTestSupport.next;
import static com.brivilio.zidian.AppTestSupport.swipeRight;
import static com.brivilio.zidian.AppTestSupport.visible;
import static com.brivilio.zidian.AppTestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The two pages differ only in their last path segment, so the app treats them as the same
	 * kind of page.
	 */
	private static final String WORD = "http://m.zidian.example/zidian/w-4e00.html";
	private static final String NEXT_WORD = "http://m.zidian.example/zidian/w-4e01.html";

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The bar's background must be a ColorDrawable or the cast fails.
	 */
	private static int barColor(MainActivity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.m_bar).getBackground()).getColor();
	}

	/**
	 * The client must claim the URL and the current activity must be finishing; the returned
	 * activity is the one built from the started intent.
	 */
	private static MainActivity follow(MainActivity activity, String url) {
		assertTrue(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url));
		assertTrue(activity.isFinishing());
		return next(activity, MainActivity.class);
	}

	/** A drag to the right from the content's left margin. */
	private static void dragFromMargin(MainActivity activity) {
		// Events go to the SlidingMenu root so its own touch handling sees them; starting at x =
		// 10 and moving 190 px opens the menu on a root page.
		View root = activity.getSlidingMenu();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 200, 300, 0));
	}

	private static void key(MainActivity activity, int code) {
		// Calls onKeyDown directly, so only the activity's own key handling runs, not the window's
		// dispatch.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void launchLoadsStartPageUnderSectionColourWithMenuTip() {
		// With mTipShowed at 1 the test expects the tip image on launch and expects opening the
		// menu to hide it.
		ReflectionHelpers.setStaticField(MainActivity.class, "mTipShowed", 1);
		MainActivity activity = launch();
		assertEquals(app.getString(R.string.app_url), shadowOf(web(activity)).getLastLoadedUrl());
		assertEquals(app.getColor(R.color.zidian), barColor(activity));
		assertTrue(visible(activity, R.id.btn_menu));
		assertFalse(visible(activity, R.id.btn_back));
		assertTrue(visible(activity, R.id.img_tip));

		activity.findViewById(R.id.btn_menu).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertFalse(visible(activity, R.id.img_tip));
	}

	@Test
	public void titleIsCutToTwentyTwoBytesAndProgressCoversPageUntilLoaded() {
		MainActivity activity = launch();
		WebView web = web(activity);
		TextView title = (TextView) activity.findViewById(R.id.title);
		// The title is cut by a byte count in which each CJK character counts two and each ASCII
		// character one: twelve characters make 24 bytes, over 22, so eleven (22 bytes) are kept
		// and "..." is added, while "ab" plus ten characters is exactly 22 and stays whole.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "一二三四五六七八九十百千");
		assertEquals("一二三四五六七八九十百...", title.getText().toString());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "ab一二三四五六七八九十");
		assertEquals("ab一二三四五六七八九十", title.getText().toString());
		// The test expects this title to be ignored, leaving the previous one.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "404 not found");
		assertEquals("ab一二三四五六七八九十", title.getText().toString());

		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		// The progress view is taken as the WebView's last child: shown at 30, gone at 100.
		View progress = web.getChildAt(web.getChildCount() - 1);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void linkIsRecordedAndOpensItsPageWithBackButton() {
		MainActivity start = launch();
		// A mailto link is not claimed, so the WebView keeps it.
		assertFalse(shadowOf(web(start)).getWebViewClient().shouldOverrideUrlLoading(web(start), "mailto:a@zidian.example"));
		MainActivity word = follow(start, WORD);
		assertEquals(R.anim.in_from_right, shadowOf(start).getPendingTransitionEnterAnimationResourceId());
		assertEquals(WORD, shadowOf(web(word)).getLastLoadedUrl());
		assertTrue(visible(word, R.id.btn_back));
		assertFalse(visible(word, R.id.btn_menu));
		// On a linked page the back button replaces the menu button and the margin drag must not
		// open the menu.
		dragFromMargin(word);
		assertFalse(word.getSlidingMenu().isMenuShowing());

		// A linked page of the same kind replaces the last entry and zooms in.
		MainActivity nextWord = follow(word, NEXT_WORD);
		assertEquals(R.anim.zoomin, shadowOf(word).getPendingTransitionEnterAnimationResourceId());
		assertEquals(NEXT_WORD, shadowOf(web(nextWord)).getLastLoadedUrl());
		// Back from the second word page reaches the start page, not the first word page, because
		// the second replaced the first in the history.
		nextWord.findViewById(R.id.btn_back).performClick();
		assertEquals(app.getString(R.string.app_url), shadowOf(web(next(nextWord, MainActivity.class))).getLastLoadedUrl());
	}

	@Test
	public void backButtonSwipeAndBackKeyReopenPreviousPage() {
		String start = app.getString(R.string.app_url);
		// Three ways back, the button, a right swipe on the WebView and the back key, must each
		// start a MainActivity on the start page.
		MainActivity word = follow(launch(), WORD);
		word.findViewById(R.id.btn_back).performClick();
		assertEquals(R.anim.in_from_left, shadowOf(word).getPendingTransitionEnterAnimationResourceId());
		MainActivity back = next(word, MainActivity.class);
		assertEquals(start, shadowOf(web(back)).getLastLoadedUrl());
		assertTrue(visible(back, R.id.btn_menu));

		word = follow(back, WORD);
		swipeRight(web(word));
		assertEquals(start, shadowOf(web(next(word, MainActivity.class))).getLastLoadedUrl());

		word = follow(launch(), WORD);
		key(word, KeyEvent.KEYCODE_BACK);
		assertEquals(start, shadowOf(web(next(word, MainActivity.class))).getLastLoadedUrl());
	}

	@Test
	public void backKeyAtRootAsksOnceThenClearsCacheAndExits() throws Exception {
		MainActivity activity = launch();
		// An empty file in the cache directory shows whether the exit path clears the cache; the
		// first back press only shows a toast and keeps it.
		File cached = new File(activity.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(cached.exists());

		SecurityManager manager = System.getSecurityManager();
		// A temporary SecurityManager turns System.exit into an exception carrying the status, so
		// the test JVM survives; checkPermission allows everything so the old manager can be set
		// back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			key(activity, KeyEvent.KEYCODE_BACK);
			fail("the app did not exit");
		} catch (SecurityException exited) {
			assertEquals("exit 0", exited.getMessage());
		} finally {
			// Restored in finally, so later tests run without the exit trap even when an assertion
			// fails.
			System.setSecurityManager(manager);
		}
		assertFalse(cached.exists());
		// With a default of true these reads give false, so the exit path must have stored false
		// for both flags.
		assertFalse(activity.mPrefs.getBoolean("mPreLoadOnce", true));
		assertFalse(activity.mPrefs.getBoolean("mInstallOnce", true));
	}

	@Test
	public void menuButtonAndKeysToggleMenuOfSevenEntries() {
		MainActivity activity = launch();
		SlidingMenu menu = activity.getSlidingMenu();
		activity.findViewById(R.id.btn_menu).performClick();
		assertTrue(menu.isMenuShowing());
		ListView entries = (ListView) activity.findViewById(R.id.menu_wrapper);
		// Seven rows in this order; other tests rely on it through clickMenu: 0 and 2 open
		// sections, 1 the companion app, 4 the update check, 5 feedback, 6 about.
		assertEquals(7, entries.getAdapter().getCount());
		String[] titles = {"作文", "天天练", "成语", "字典", "更新", "反馈", "关于"};
		for (int i = 0; i < titles.length; i++) {
			View item = entries.getAdapter().getView(i, null, entries);
			assertEquals(titles[i], ((TextView) item.findViewById(R.id.menu_item_title)).getText().toString());
			assertTrue(((android.widget.ImageView) item.findViewById(R.id.menu_item_icon)).getDrawable() != null);
		}
		// While the menu is open, back closes it instead of asking to exit; the menu key toggles
		// it; the margin drag opens it on a root page.
		key(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isMenuShowing());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isMenuShowing());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isMenuShowing());
		dragFromMargin(activity);
		assertTrue(menu.isMenuShowing());
	}

	@Test
	public void sectionFromMenuResetsHistoryToItsPageAndColour() {
		// A section chosen from a linked page starts a root page for that section: new URL and bar
		// colour, and the menu button in place of back.
		MainActivity word = follow(launch(), WORD);
		clickMenu(word, 2);
		MainActivity idioms = next(word, MainActivity.class);
		assertEquals(app.getString(R.string.llcy_url), shadowOf(web(idioms)).getLastLoadedUrl());
		assertEquals(app.getColor(R.color.chengyu), barColor(idioms));
		assertTrue(visible(idioms, R.id.btn_menu));
		assertFalse(visible(idioms, R.id.btn_back));

		clickMenu(idioms, 0);
		MainActivity compositions = next(idioms, MainActivity.class);
		assertEquals(app.getString(R.string.llzw_url), shadowOf(web(compositions)).getLastLoadedUrl());
		assertEquals(app.getColor(R.color.zuowen), barColor(compositions));
	}

	@Test
	public void pageErrorShowsRefreshThatReopensPage() {
		MainActivity activity = launch();
		WebView web = web(activity);
		// After a load error the test expects the app name as title and an error view as the
		// WebView's last child, whose first child restarts the same URL in a new activity.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", app.getString(R.string.app_url));
		assertEquals("字典", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		ViewGroup error = (ViewGroup) web.getChildAt(web.getChildCount() - 1);
		assertEquals(View.VISIBLE, error.getVisibility());
		error.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.app_url), shadowOf(web(next(activity, MainActivity.class))).getLastLoadedUrl());
	}

	@Test
	public void scrollPositionIsRestoredOnNextVisitOnceLoaded() {
		// The first activity scrolls to 300 and is paused and stopped, which must save the
		// position; a new launch starts at 0 until the page has a height.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		web(first.get()).scrollTo(0, 300);
		first.pause().stop();

		WebView web = web(launch());
		assertEquals(0, web.getScrollY());
		// The page's content arrives: the WebView reports a height.
		final Object provider = ReflectionHelpers.getField(web, "mProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] {WebViewProvider.class}, (proxy, method, args) ->
						method.getName().equals("getContentHeight") ? 2000 : method.invoke(provider, args)));
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		assertEquals(300, web.getScrollY());
	}

	@Test
	public void aboutShowsAppAndVersionAndGoesBack() {
		MainActivity activity = launch();
		clickMenu(activity, 6);
		AboutUsActivity about = next(activity, AboutUsActivity.class);
		// The label joins the app name and the package's versionName with a space; the back button
		// finishes with in_from_left.
		assertEquals("字典 1.0", ((TextView) about.findViewById(R.id.aboutus_app)).getText().toString());
		about.findViewById(R.id.btn_aboutus_back).performClick();
		assertTrue(about.isFinishing());
		assertEquals(R.anim.in_from_left, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
	}
}
