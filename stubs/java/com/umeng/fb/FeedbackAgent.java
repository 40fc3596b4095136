/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): hands out the device's one
 * conversation with the feedback service.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public Conversation getDefaultConversation() {
		return Conversation.of(mContext);
	}
}
