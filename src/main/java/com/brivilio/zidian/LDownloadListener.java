/*
 * Base for download callbacks that can mirror progress in a status-bar notification. A subclass
 * opts in with isShowNotification(true) and supplies onPostExecute. The downloader calls
 * onPreExecute to store the Context, then onExecute for each chunk. The inner helper reads the
 * outer Context and size text and, on completion, clears the outer helper field and sets
 * _isFinish. Reaching 100 cancels the notification and _isFinish then keeps a new one from being
 * created.
 */
package com.brivilio.zidian;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.DecimalFormat;

public abstract class LDownloadListener 
{
	private NotificationHelper _notificationHelper = null;
	private Context _context = null;
	private boolean _isShow = false;
	/**
	 * Size in MB as text, filled on the first onExecute and shown in both the first and the
	 * updated notification titles.
	 */
	private String _fileLength = "";
		
	class NotificationHelper
	{	 
	    //每次启动通知都对其进行一个标示，这样在后期更新状态栏信息时不致于将所有的状态栏信息都更新掉。
	    private final int NotificationID = 1;
	     
	    private PendingIntent _intent;
	     
	    private NotificationManager _notificationManager = null;
	    private Notification _notification = null;
	     
	    //建立通知
	    public void createNotification()
	    {
	        String ns = Context.NOTIFICATION_SERVICE;
	        _notificationManager = (NotificationManager)_context.getSystemService(ns);
	 
	        int icon = android.R.drawable.stat_sys_download;
	        CharSequence tickerText = "下载中...";
	        long when = System.currentTimeMillis();
	        _notification = new Notification(icon, tickerText, when);
	         
	        Intent notificationIntent = new Intent();
	 
	        _intent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
	         
	        CharSequence contentTitle = "文件大小：" + _fileLength + "MB";
	        CharSequence contentText = "下载已完成0%";
	        _notification.setLatestEventInfo(_context, contentTitle, contentText, _intent);
	        //点击后自动取消
	        _notification.flags = Notification.FLAG_AUTO_CANCEL;
	        // Posting again under the same NotificationID later replaces this notification instead
	        // of adding another.
	        _notificationManager.notify(NotificationID, _notification);
	         
	    }
	    //更新进度条
	    public void progressUpdate(int percentageComplete)
	    {
	        CharSequence contentTitle = "文件大小：" + _fileLength + "MB";
	        CharSequence contentText = "下载已完成" + percentageComplete + "%";
	        _notification.setLatestEventInfo(_context, contentTitle, contentText, _intent);
	        _notificationManager.notify(NotificationID, _notification);
	    }	 
	    //下载完成后
	    public void completed()
	    {
	        // cancelAll removes every notification this app has posted, not only NotificationID.
	        _notificationManager.cancelAll();
	        _notificationManager = null;
	        _notificationHelper = null;
	        _notification = null;
	        _isFinish = true;
	    } 
	}
	
	/**
	 * 下载前执行
	 */
	protected void onPreExecute(Context context){
		_context = context;
	}	
	/**
	 * 下载进行时执行
	 */
	protected void onExecute(long fileLength,Integer... values) {
		// The first call only creates the notification, at 0%, with the file size in its title;
		// later calls update it.
		if(_notificationHelper == null && _isShow && !_isFinish){
			_notificationHelper = new NotificationHelper();
			// Bytes to MB with two decimals, e.g. 5242880 bytes gives "5.00".
			float mbLength = fileLength / (1024*1024.0f);
			DecimalFormat df = new DecimalFormat("0.00");
			_fileLength =df.format(mbLength);		
			_notificationHelper.createNotification();
		}else if(_notificationHelper!=null && _isShow){
			_notificationHelper.progressUpdate(values[0]);
		}
		// This check runs even when no notification is shown, and callers must pass at least one
		// value.
		if(values[0] == 100){			
			cancleNotification();
		}
	}	
	/**
	 * 下载结束时执行
	 */
	protected abstract void onPostExecute(boolean done);
	
	protected void isShowNotification(boolean isShow){
		_isShow = isShow;
	}
	
	private boolean _isFinish = false;
	/**
	 * Does nothing when no helper exists, e.g. when notifications were never enabled.
	 */
	protected void cancleNotification(){
		if(_notificationHelper != null)
			_notificationHelper.completed();
	}

}
