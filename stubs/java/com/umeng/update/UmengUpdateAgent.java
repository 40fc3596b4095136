/*
 * Stand-in for Umeng's update SDK (not served by any registry): asks the update service (the
 * stand-in server of stubs/server) for the newest version of the app and compares it with the
 * installed one.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.common.UmengService;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static boolean sAutoPopup = true;
	private static UmengUpdateListener sListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** Checks off the UI thread; the listener hears the status, see UmengUpdateListener. */
	public static void update(final Context context) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				UpdateResponse response = null;
				int status = 3;
				try {
					Properties answer = new Properties();
					answer.load(new StringReader(UmengService.request("/update?package=" + context.getPackageName(), null)));
					response = new UpdateResponse(answer);
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					status = response.versionCode <= installed ? 1 : onWifi(context) ? 0 : 2;
				} catch (IOException | NumberFormatException | PackageManager.NameNotFoundException e) {
					Log.w(TAG, "update service not reached", e);
				}
				final int updateStatus = status;
				final UpdateResponse updateInfo = response;
				ui.post(new Runnable() {
					@Override
					public void run() {
						if (sListener != null) {
							sListener.onUpdateReturned(updateStatus, updateInfo);
						}
						if (sAutoPopup && (updateStatus == 0 || updateStatus == 2)) {
							showUpdateDialog(context, updateInfo);
						}
					}
				});
			}
		}.start();
	}

	private static boolean onWifi(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Shows the new version and its notes; its update button opens the new package's address. */
	public static void showUpdateDialog(final Context context, final UpdateResponse updateInfo) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + updateInfo.version)
				.setMessage(updateInfo.updateLog)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.path))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
