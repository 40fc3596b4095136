/*
 * Stand-in part: how the Umeng stand-ins (feedback, update) reach their service, the stand-in server
 * of stubs/server. Its address is the setting umeng.server, by default this machine.
 */
package com.umeng.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UmengService {
	private static final String DEFAULT_ADDRESS = "http://localhost:8765";
	private static final int TIMEOUT_MS = 5000;

	private UmengService() {
	}

	/** Sends body (none: a GET) to path on the service and returns its answer. */
	public static String request(String path, String body) throws IOException {
		URL url = new URL(System.getProperty("umeng.server", DEFAULT_ADDRESS) + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
