/*
 * Runs doInBackground on this thread, then posts doInUI to the activity's UI thread, so a
 * subclass's result is shown after its work ends.
 */
package com.brivilio.zidian;

import android.app.Activity;

public abstract class LThread extends Thread{

	private Activity mActivity;
	public LThread(Activity activity){
		mActivity = activity;
	}
	@Override
	public void run() {
		doInBackground();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doInUI();				
			}
		});		
	}
	
	protected abstract void doInBackground();
	protected abstract void doInUI();
}
