/*
 * Stand-in for Umeng's update SDK (not served by any registry): the newest version that the update
 * service knows of.
 */
package com.umeng.update;

import java.util.Properties;

public class UpdateResponse {
	public final int versionCode;
	public final String version;
	public final String updateLog;
	public final String path;

	UpdateResponse(Properties answer) {
		versionCode = Integer.parseInt(answer.getProperty("versionCode", "0").trim());
		version = answer.getProperty("versionName", "");
		updateLog = answer.getProperty("notes", "");
		path = answer.getProperty("url", "");
	}
}
