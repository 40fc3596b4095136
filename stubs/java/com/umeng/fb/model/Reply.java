/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): one message of a conversation.
 */
package com.umeng.fb.model;

public class Reply {
	public static final String TYPE_DEV_REPLY = "dev_reply";
	public static final String TYPE_USER_REPLY = "user_reply";
	public static final String STATUS_NOT_SENT = "not_sent";
	public static final String STATUS_SENT = "sent";

	public String content;
	public String reply_id;
	public String type;
	public long created_at;
	public String status;

	public Reply(String content, String reply_id, String type, long created_at, String status,
			float audio_duration) {
		this.content = content;
		this.reply_id = reply_id;
		this.type = type;
		this.created_at = created_at;
		this.status = status;
	}
}
