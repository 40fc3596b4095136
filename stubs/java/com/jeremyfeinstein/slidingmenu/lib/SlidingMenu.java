/*
 * Stand-in for the SlidingMenu library's SlidingMenu, which no registry serves: a layout that keeps
 * the menu behind and the content above, and slides the content to the right to show the menu.
 * Only the members that the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;
	private static final int MARGIN_DP = 48;

	public interface OnOpenedListener {
		void onOpened();
	}

	private View mMenu;
	private View mContent;
	private int mMode = LEFT;
	private int mBehindOffset;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mMenuShowing;
	private float mDownX = -1;
	private OnOpenedListener mOnOpenedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View menu) {
		mMenu = menu;
		mMenu.setVisibility(GONE);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = mBehindOffset;
		addView(mMenu, 0, params);
	}

	public void setContent(View content) {
		mContent = content;
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Slides the content right, leaving the behind offset of it in view, and shows the menu. */
	public void showMenu() {
		mMenu.setVisibility(VISIBLE);
		// Jumps straight into place; the library animates the slide.
		mContent.setTranslationX(getWidth() - mBehindOffset);
		mMenuShowing = true;
		if (mOnOpenedListener != null) {
			mOnOpenedListener.onOpened();
		}
	}

	public void showContent() {
		mContent.setTranslationX(0);
		mMenu.setVisibility(GONE);
		mMenuShowing = false;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		if (mMenu != null) {
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
			mMenu.requestLayout();
		}
	}

	/**
	 * Stored only, as is the fade degree; unlike the library, nothing is drawn.
	 */
	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOnOpenedListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragOpensMenu(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		dragOpensMenu(ev);
		return mDownX >= 0;
	}

	/** TOUCHMODE_MARGIN: a drag to the right that starts at the content's left margin opens the menu. */
	private boolean dragOpensMenu(MotionEvent ev) {
		// Unlike the library, a fullscreen touch mode also turns dragging off here.
		if (mMenuShowing || mTouchModeAbove != TOUCHMODE_MARGIN) {
			mDownX = -1;
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX() <= MARGIN_DP * getResources().getDisplayMetrics().density ? ev.getX() : -1;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownX >= 0
				&& ev.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			mDownX = -1;
			showMenu();
			return true;
		}
		return false;
	}
}
