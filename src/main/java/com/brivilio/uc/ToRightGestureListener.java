package com.brivilio.uc;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onToRightGesture when a touch sweeps mostly horizontally to the right, past a minimal
 * distance. It never consumes the events, so the view still scrolls and clicks.
 */
public abstract class ToRightGestureListener implements View.OnTouchListener {
	private static final int MIN_DISTANCE_DP = 80;
	private float mDownX;
	private float mDownY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down and up points count. A sweep that goes out and comes back is judged by
		// where it ends.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			float dy = Math.abs(event.getY() - mDownY);
			// The distance is in dp, so at a density of 2.0 the finger must travel more than 160
			// pixels right, and more than twice its vertical drift.
			if (dx > MIN_DISTANCE_DP * v.getResources().getDisplayMetrics().density && dx > 2 * dy) {
				onToRightGesture();
			}
		}
		return false;
	}

	protected abstract void onToRightGesture();
}
