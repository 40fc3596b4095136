/*
 * Shows the app name with its version and leaves by three routes, the back button, a right swipe
 * over the main layout and the system back key, all ending in onBackPressed, which finishes the
 * activity and plays the slide-back transition.
 */
package com.brivilio.zidian;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivilio.uc.ToRightGestureListener;

/**
 * About page: the app's name and version and how to reach its makers.
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		TextView app = (TextView) findViewById(R.id.aboutus_app);
		// If the package manager cannot find this package, the label falls back to the bare app
		// name with no version.
		try {
			app.setText(getString(R.string.app_name) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			app.setText(R.string.app_name);
		}
		findViewById(R.id.btn_aboutus_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.aboutus_main).setOnTouchListener(new ToRightGestureListener() {
			@Override
			protected void onToRightGesture() {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
}
