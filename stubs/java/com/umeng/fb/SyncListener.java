/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): hears the outcome of
 * Conversation.sync on the UI thread.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
	/** The user replies that reached the service in this sync. */
	void onSendUserReply(List<Reply> replyList);

	/** The developer replies that this sync brought, only the new ones. */
	void onReceiveDevReply(List<Reply> replyList);
}
