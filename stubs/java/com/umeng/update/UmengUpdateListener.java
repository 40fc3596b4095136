/*
 * Stand-in for Umeng's update SDK (not served by any registry): hears the outcome of
 * UmengUpdateAgent.update on the UI thread.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * updateStatus: 0 a newer version and on Wi-Fi, 1 none newer, 2 a newer version but not on Wi-Fi,
	 * 3 no answer in time.
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
