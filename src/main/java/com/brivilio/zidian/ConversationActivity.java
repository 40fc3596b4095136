/*
 * Shows a feedback conversation as a chat list and lets the user post replies to it. onCreate
 * loads the default conversation from FeedbackAgent and binds it to the list through ReplyAdapter.
 * It then syncs and scrolls to the newest row. The adapter reads the reply list from mConversation
 * on every call and keeps no list of its own. The send button and the initial load both call
 * sync(), whose callback redraws the list when developer replies arrive.
 */
package com.brivilio.zidian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivilio.uc.ToRightGestureListener;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ConversationActivity extends Activity {

	private ListView mListView;
	private Button sendBtn;
	private EditText inputEdit;
	/**
	 * Set once in onCreate before the adapter, the send handler or sync() can use it.
	 */
	Conversation mConversation;
	ReplyAdapter adapter;
	private Activity mContext=this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		mListView = (ListView) findViewById(R.id.fb_reply_list);
		sendBtn = (Button) findViewById(R.id.fb_send_btn);
		inputEdit = (EditText) findViewById(R.id.fb_send_content);

		FeedbackAgent agent = new FeedbackAgent(this);
		mConversation = agent.getDefaultConversation();
		adapter = new ReplyAdapter();
		mListView.setAdapter(adapter);

		sendBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				 // With no connected network only a toast is shown, and the typed text stays in
				 // the box because the clearing below runs only in the connected branch.
				 ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			     NetworkInfo mNetworkInfo = connectionManager.getActiveNetworkInfo();
			        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			        	String content = inputEdit.getText().toString();
						// The box is cleared even for empty text; only non-empty text becomes a
						// reply, and whitespace counts as non-empty for TextUtils.isEmpty.
						inputEdit.getEditableText().clear();
						if (!TextUtils.isEmpty(content)) {
							mConversation.addUserReply(content);
							adapter.notifyDataSetChanged();
							sync();
							//实现键盘隐藏
				    		View view=getWindow().peekDecorView();
				    		// peekDecorView can return null when the window has no decor view yet,
				    		// so the keyboard is hidden only when there is one.
				    		if(view!=null){
				    		        InputMethodManager inputmanger=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    		        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				    		}
							// Scroll to the last row so the reply just added is visible.
							mListView.setSelection(mListView.getAdapter().getCount() - 1);
						}
				    }else{
				    	Toast.makeText(mContext, "请检查手机联网状态", Toast.LENGTH_SHORT).show();
				    }
			}
		});
		//监听向右手势
    	mListView.setLongClickable(true);
        mListView.setOnTouchListener(new ToRightGestureListener() {			
			@Override
			protected void onToRightGesture() {
				mContext.onBackPressed();
			}
		});
		// The selection below uses the count available now, before any synced reply has arrived.
		sync();
		mListView.setSelection(mListView.getAdapter().getCount() - 1);
	}

	public void sync() {

		// Sent user replies need no redraw because the send handler already refreshed the list;
		// only incoming developer replies do.
		mConversation.sync(new SyncListener() {
			public void onSendUserReply(List<Reply> replyList) {
			}

			public void onReceiveDevReply(List<Reply> replyList) {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the root activity opens MainActivity with a slide animation instead of leaving
		// the app.
		if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) {
			finish();
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled rows apart, so a reused convertView always has the
			// layout that matches its reply's type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 for "dev_reply" replies, 1 for every other type.
			return "dev_reply".equals(getReplyList().get(position).type) ? 0 : 1;
		}

		private List<Reply> getReplyList() {
			List<Reply> replys = mConversation.getReplyList();
			// An empty list gets a greeting reply of type "dev_reply" added to it, so the screen
			// shows at least that row.
			if (replys.isEmpty()) {
				replys.add(new Reply("你好，请输入你的宝贵意见吧！", "0", "dev_reply", new Date()
						.getTime(), "sent", 0.0f));
			}
			return replys;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Reply reply = getReplyList().get(position);
			// Inflation and ViewHolder setup happen only for a fresh row; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				if ("dev_reply".equals(reply.type)) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.custom_fb_dev_reply, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.custom_fb_user_reply, null);
				}
				ViewHolder holder = new ViewHolder();
				holder.replyContent = (TextView) convertView
						.findViewById(R.id.fb_reply_content);
				holder.replyDate = (TextView) convertView
						.findViewById(R.id.fb_reply_date);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
		
			holder.replyContent.setText(reply.content);
			 // created_at is read as epoch milliseconds and shown to the second in local time.
			 Date replyTime = new Date(reply.created_at);  
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			holder.replyDate.setText(sdf.format(replyTime));
			 holder.replyDate.setVisibility(View.VISIBLE);
			return convertView;
		}
	}

	class ViewHolder {
		TextView replyContent;
		TextView replyDate;
	}
}
