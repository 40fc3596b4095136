/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): the device's conversation with the
 * feedback service, kept in the app's preferences across screens and launches. sync() exchanges it
 * with the service (the stand-in server of stubs/server) off the UI thread.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.common.UmengService;
import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
	private static final String TAG = "Conversation";
	private static Conversation sConversation;

	private final Context mApp;
	private final SharedPreferences mPrefs;
	private final String mId;
	private final List<Reply> mReplies = new ArrayList<Reply>();
	private int mDevReplyCount;

	/** The app's one conversation, read from its preferences on first use. */
	public static Conversation of(Context context) {
		Context app = context.getApplicationContext();
		if (sConversation == null || sConversation.mApp != app) {
			sConversation = new Conversation(app);
		}
		return sConversation;
	}

	private Conversation(Context app) {
		mApp = app;
		mPrefs = app.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		if (!mPrefs.contains("id")) {
			mPrefs.edit().putString("id", UUID.randomUUID().toString()).commit();
		}
		mId = mPrefs.getString("id", null);
		mDevReplyCount = mPrefs.getInt("dev_reply_count", 0);
		try {
			JSONArray replies = new JSONArray(mPrefs.getString("replies", "[]"));
			for (int i = 0; i < replies.length(); i++) {
				JSONObject r = replies.getJSONObject(i);
				mReplies.add(new Reply(r.getString("content"), r.getString("reply_id"), r.getString("type"),
						r.getLong("created_at"), r.getString("status"), 0f));
			}
		} catch (JSONException e) {
			Log.w(TAG, "stored conversation unreadable", e);
		}
	}

	/** The live list of replies, oldest first. */
	public List<Reply> getReplyList() {
		return mReplies;
	}

	public void addUserReply(String content) {
		mReplies.add(new Reply(content, UUID.randomUUID().toString(), Reply.TYPE_USER_REPLY,
				System.currentTimeMillis(), Reply.STATUS_NOT_SENT, 0f));
		save();
	}

	/**
	 * Sends the user replies not sent yet and takes the developer replies not had yet; the listener
	 * hears the outcome on the UI thread. Nothing is heard when the service can't be reached.
	 */
	public void sync(final SyncListener listener) {
		final List<Reply> toSend = new ArrayList<Reply>();
		for (Reply reply : mReplies) {
			if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
				// Claimed by this sync so that another one doesn't send it too; set back if it fails.
				reply.status = Reply.STATUS_SENT;
				toSend.add(reply);
			}
		}
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final List<Reply> sent = new ArrayList<Reply>();
				String devReplies = null;
				try {
					for (Reply reply : toSend) {
						UmengService.request("/feedback/" + mId, reply.content);
						sent.add(reply);
					}
					devReplies = UmengService.request("/feedback/" + mId, null);
				} catch (IOException e) {
					Log.w(TAG, "feedback service not reached", e);
				}
				final String answer = devReplies;
				ui.post(new Runnable() {
					@Override
					public void run() {
						onSynced(toSend, sent, answer, listener);
					}
				});
			}
		}.start();
	}

	private void onSynced(List<Reply> toSend, List<Reply> sent, String devReplies, SyncListener listener) {
		for (Reply reply : toSend) {
			if (!sent.contains(reply)) {
				reply.status = Reply.STATUS_NOT_SENT;
			}
		}
		List<Reply> received = new ArrayList<Reply>();
		if (devReplies != null) {
			String[] lines = devReplies.isEmpty() ? new String[0] : devReplies.split("\n");
			for (int i = mDevReplyCount; i < lines.length; i++) {
				Reply reply = new Reply(unescape(lines[i]), UUID.randomUUID().toString(), Reply.TYPE_DEV_REPLY,
						System.currentTimeMillis(), Reply.STATUS_SENT, 0f);
				mReplies.add(reply);
				received.add(reply);
			}
			mDevReplyCount = Math.max(mDevReplyCount, lines.length);
		}
		save();
		if (devReplies != null) {
			listener.onSendUserReply(sent);
			listener.onReceiveDevReply(received);
		}
	}

	/** The service sends one reply a line, with "\n" for a line break and "\\" for a backslash. */
	private static String unescape(String line) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				c = line.charAt(++i) == 'n' ? '\n' : line.charAt(i);
			}
			text.append(c);
		}
		return text.toString();
	}

	private void save() {
		JSONArray replies = new JSONArray();
		try {
			for (Reply reply : mReplies) {
				replies.put(new JSONObject().put("content", reply.content).put("reply_id", reply.reply_id)
						.put("type", reply.type).put("created_at", reply.created_at).put("status", reply.status));
			}
		} catch (JSONException e) {
			Log.w(TAG, "reply not stored", e);
		}
		mPrefs.edit().putString("replies", replies.toString()).putInt("dev_reply_count", mDevReplyCount).commit();
	}
}
