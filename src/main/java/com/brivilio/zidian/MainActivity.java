/*
 * Shows one web page per activity instance, taken from the top of a URL stack kept in the
 * Application object (UrlList), and navigates by finishing and relaunching itself: an intercepted
 * http link pushes a URL, while back or a right swipe pops one. A sliding side menu switches
 * sections, launches or downloads a companion APK, runs a manual update check and opens the
 * feedback and about screens. Static fields carry scroll offsets, the menu-tip choice and the
 * update-check flag across relaunches within one process. Download progress persists in the
 * "mFile_history" preferences under mFile, mPreLoadOnce and mInstallOnce.
 */
package com.brivilio.zidian;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.brivilio.uc.Helper;
import com.brivilio.uc.ToRightGestureListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends SlidingFragmentActivity implements AdapterView.OnItemClickListener {	
	private UrlList mUrlList;
	
	/**
	 * Static so scroll offsets survive the finish-and-relaunch navigation; keyed by page URL,
	 * written in onStop and read by the delayed runnable in onCreate.
	 */
	private static Map<String,Integer> mPositions = new HashMap<String,Integer>();
	/**
	 * -1 means not yet decided in this process, 1 means show the menu tip, 0 means hide it; being
	 * static, the random choice is made once and kept by every later instance.
	 */
	private static int mTipShowed = -1; 
	/**
	 * Time of the last back press that showed the exit toast; a second press less than 2000 ms
	 * later exits.
	 */
	private long mExitTime;
	/**
	 * Makes delList pop the shared URL stack at most once per instance.
	 */
	private boolean mBackOnce = false;
	private boolean mAppearOnce = false;
	SharedPreferences mPrefs;
	private WebView mBrowser;
	private RelativeLayout mpbCircle = null;
	private RelativeLayout mPageError = null;
	/**
	 * Whether the progress overlay has been inflated and added into the WebView, so
	 * onProgressChanged adds it only once per instance.
	 */
	private boolean mIsAdd = false;
	private String mUrl = "";
	/**
	 * Holds the first http link this instance intercepted; the relaunch in
	 * shouldOverrideUrlLoading runs only while this is still the empty literal, so one link per
	 * instance can start a new page.
	 */
	private String mLastUrl = "";
	/**
	 * True when the user asked for the download, which then toasts and opens the installer; false
	 * for a silent preload that only caches the file.
	 */
	private boolean mIsInstall = false;
	/**
	 * Downloads are written to mFileName (mRealFileName plus ".tmp") and renamed to mRealFileName
	 * only on success.
	 */
	private String mFileName = "";
	private String mRealFileName = "";
	/**
	 * Created inside the download worker; kept so a later request can switch its notification mode
	 * or cancel its notification.
	 */
	LDownloadListener mListener = null;
	
	/**
	 * Row order must match mMenuIcons and the position switch in onItemClick.
	 */
	private static final int[] mMenuTitles = new int[] {
	    R.string.llzw,
	    R.string.ttl,
	    R.string.llcy,
	    R.string.xhzd,
	    R.string.update,
	    R.string.feedback,
	    R.string.aboutus
	};
	
	/**
	 * Parallel to mMenuTitles; getView indexes both arrays with the same position, so they must
	 * keep equal length.
	 */
	private static final int[] mMenuIcons = new int[] {
	    R.drawable.zuowen,
	    R.drawable.tiantianlian,
	    R.drawable.chengyu,
	    R.drawable.zidian,
	    R.drawable.update,
	    R.drawable.feedback,
	    R.drawable.about
	};
	
	/**
	 * Recording 0 makes later instances in this process hide the tip at once.
	 */
	private void hideTip(){
		ImageView tip = (ImageView)findViewById(R.id.img_tip);
		tip.setVisibility(View.GONE);
		mTipShowed = 0;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The menu list becomes the view behind the page that the sliding menu reveals.
        setBehindContentView(R.layout.main_menu);
        ListView mMenuWrapper = (ListView)findViewById(R.id.menu_wrapper);
        mMenuWrapper.setAdapter(new MenuAdapter(this));
        mMenuWrapper.setOnItemClickListener(this);
        final SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.65f);
        sm.setMode(SlidingMenu.LEFT);
        // TOUCHMODE_MARGIN lets the menu be dragged open only from the screen edge, leaving page
        // swipes to the WebView.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // Opening the menu counts as having seen the tip.
        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {  
            @Override  
            public void onOpened() {  
                hideTip();
            }  
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
            	sm.showMenu();
			}
		});
        // The Application object is the shared stack and section type, which is how state passes
        // from one relaunched instance to the next.
        mUrlList = (UrlList)getApplication();
        String type = mUrlList.getType();
        int color = R.color.zidian;
        if (type == "zuowen") {
        	color = R.color.zuowen;
        } else if (type == "chengyu") {
			color = R.color.chengyu;
		}
        RelativeLayout m_bar = (RelativeLayout) findViewById(R.id.m_bar);
        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        RelativeLayout btn_menu = (RelativeLayout) findViewById(R.id.btn_menu);
        m_bar.setBackgroundResource(color);
        btn_back.setBackgroundResource(color);
        btn_menu.setBackgroundResource(color);
        // Pages below the first show a back button instead of the menu button, and menu swiping is
        // switched off there.
        btn_back.setVisibility(canGoBack() ? View.VISIBLE : View.GONE);
        btn_menu.setVisibility(canGoBack() ? View.GONE : View.VISIBLE);
        if (canGoBack()) {
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
        // Show the menu tip for roughly a quarter of the sessions
        if (mTipShowed < 0) {
			if (Math.random()*100 < 25) {
				mTipShowed = 1;
			} else {
				mTipShowed = 0;
			}
		}
        // With 1 the tip stays visible until the menu is first opened.
        if (mTipShowed == 0) {
        	ImageView tip = (ImageView)findViewById(R.id.img_tip);
    		tip.setVisibility(View.GONE);
		}
        // A right swipe on the page does the same as the back button.
        ToRightGestureListener listener = new ToRightGestureListener(){
      		protected void onToRightGesture(){
      			goBack();
      		}
      	};
        // The page to show is whatever URL sits on top of the shared stack.
        mUrl = mUrlList.getList();
    	mBrowser = (WebView)findViewById(R.id.mWeb);
    	mBrowser.setOnTouchListener(listener);
    	mBrowser.setHorizontalScrollBarEnabled(false);
    	mBrowser.setVerticalScrollBarEnabled(false);
    	if (!mAppearOnce) {
    		mAppearOnce = true;
    		mBrowser.setWebChromeClient(new WebChromeClient() {
    			@Override
    		    public void onReceivedTitle(WebView view, String title) {
    		        super.onReceivedTitle(view, title);
    		        // Titles containing these not-found markers are taken as error pages and leave
    		        // the bar title unchanged.
    		        if(!title.contains("not") && !title.contains("找不到")){
    		        	TextView txtTitle = (TextView)findViewById(R.id.title);
    		        	// Limit of 22 GBK bytes: about 11 Chinese characters at 2 bytes each, or
    		        	// 22 ASCII characters.
    		        	txtTitle.setText(myCut(title,22));
    		        }
    		    }
    			@Override
    			public void onProgressChanged(WebView view, int newProgress) {
    				super.onProgressChanged(view, newProgress);
    				if (newProgress >= 100) {
    					if (mpbCircle != null) {
    						mpbCircle.setVisibility(View.GONE);
    					}
    				} else {
    					if (!mIsAdd) {
    						// The overlay is inflated on the first partial progress report and
    						// stays a child of the WebView, only toggled afterwards.
    						mpbCircle = (RelativeLayout)LayoutInflater.from(MainActivity.this).inflate(R.layout.progress_circle, null);
    						mBrowser.addView(mpbCircle, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    						mIsAdd = true;
    					}
    					if (mpbCircle != null) {
    						mpbCircle.setVisibility(View.VISIBLE);
    					}
    				}
    			}
    			
    		});
    	}
        mBrowser.setLongClickable(true);
        mBrowser.getSettings().setJavaScriptEnabled(true);
        // Cached copies are used whenever present, even stale ones, so visited pages still open
        // offline.
        mBrowser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mBrowser.setWebViewClient(new WebViewClient() {
			// On a load failure the bar shows the section name and a new error overlay is inflated
			// and laid over the page; each failure adds another overlay.
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				TextView txtTitle = (TextView)findViewById(R.id.title);
				if (mUrlList.getType().equals("zidian")) {
					txtTitle.setText(R.string.xhzd);
				} else if (mUrlList.getType().equals("chengyu")) {
					txtTitle.setText(R.string.llcy);
				} else if (mUrlList.getType().equals("zuowen")) {
					txtTitle.setText(R.string.llzw);
				}
				mPageError = (RelativeLayout)LayoutInflater.from(MainActivity.this).inflate(R.layout.page_not_available, null);
				mBrowser.addView(mPageError, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				mPageError.setVisibility(View.VISIBLE);
			}
			// Non-http URLs return false so the WebView loads them itself; every http URL returns
			// true and is never loaded here, and only the first one relaunches the activity on it.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				boolean isOverride = false;
				if (!url.startsWith("http://")) {
					isOverride = false;
				} else {
					isOverride = true;
					if (mLastUrl == "" && url != mLastUrl) {
						mLastUrl = url;
						// The new instance reads its URL from mUrlList in onCreate, so setList
						// just after startActivity still takes effect before it loads.
						finish();
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, MainActivity.class);
						startActivity(intent);
						// The boolean from setList chooses between the zoom and the
						// slide-from-right animation.
						if (mUrlList.setList(url)) {
							overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						} else {
							overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
						}
					}
				}
				return isOverride;
			 }
		}); 
        
        // Restore the saved scroll position once the page has content
        mHandler.postDelayed(new Runnable() {
        	  @Override
        	    public void run() {
        	        // Polls every 100 ms until the page has content, then restores the offset
        	        // saved for this URL once and stops reposting.
        	        if (mBrowser.getContentHeight() > 0) {
        	        	String url = mBrowser.getUrl();
        	        	if(mPositions.containsKey(url)){
        	        		mBrowser.scrollTo(0, mPositions.get(url));
        	        	}
        	            mHandler.removeCallbacks(this);
        	        } else {
        	            mHandler.postDelayed(this, 100);
        	        }
        	    }
        }, 100);
    	
    	// Loading starts after both clients are set, so the title, progress and error callbacks
    	// see this load.
    	mBrowser.loadUrl(mUrl);
    	
        fbSync();
        
        // Static flag, so the silent update check runs once per process rather than on every
        // relaunch.
        if (!mUpdateChecked) {
        	mUpdateChecked = true;
        	UmengUpdateAgent.update(this);
		}
        
        // Must be assigned before preLoadSchoolFantasy, which reads mPrefs.
        mPrefs = getSharedPreferences("mFile_history", Context.MODE_PRIVATE);
        
        preLoadSchoolFantasy();
        
    }
	
	/**
	 * Silent preload of the companion APK, only when that package is not installed and a network
	 * is up. mPreLoadOnce allows one attempt per session and is cleared on exit. When the cached
	 * file is seven days old or more it is deleted, the preferences are reset and, on Wi-Fi only,
	 * a silent download starts.
	 */
	private void preLoadSchoolFantasy() {
		boolean mPreLoadOnce;
		Intent isAppDownload = getPackageManager().getLaunchIntentForPackage("com.brivilio.SchoolFantasy");
	    if (isAppDownload == null && isConnected()) {
	    	// The string "null" is the stored sentinel for no cached file; new File("null") then
	    	// does not exist.
	    	String mFile = mPrefs.getString("mFile","null");
	    	File fFile = new File(mFile);
	    	mPreLoadOnce = mPrefs.getBoolean("mPreLoadOnce", false);
			if (!mPreLoadOnce) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("mPreLoadOnce", true);
				editor.commit();
				// lastModified returns 0 for a missing file, so with no cache the age test always
				// passes; 7*24*3600*1000 is 604,800,000 ms, within int range.
				long time = fFile.lastModified();
				// Re-download when the cached package is a week old or more
				if (new Date().getTime() - time >= 7*24*3600*1000) {
					if (fFile.exists()) {
						fFile.delete();
					}
					editor = mPrefs.edit();
					editor.putString("mFile", "null");
					editor.putBoolean("mInstallOnce", false);
					editor.commit();
					ConnectivityManager connetctivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);                    
					NetworkInfo wifiNetworkInfo = connetctivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNetworkInfo.isConnected()) {
						mIsInstall = false;
						startDownloadSchoolFantasy();
					}
				}
			}
	    }
	}
	
	/**
	 * Switches any existing listener to the current mIsInstall first, so a user request during a
	 * silent preload makes it visible. mInstallOnce blocks a second download while one is
	 * recorded; it is cleared on failure, on the weekly refresh and on exit with no finished file.
	 * doInBackground downloads to the .tmp path and reports success through the listener; doInUI
	 * then acts on that result.
	 */
	private void startDownloadSchoolFantasy(){
		boolean installOnce;
		if (mListener != null) {
			mListener.isShowNotification(mIsInstall);
		}
		installOnce = mPrefs.getBoolean("mInstallOnce", false);
		if (!installOnce) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("mInstallOnce", true);
			editor.commit();
			String sFile = getCacheFileByUrl("SchoolFantasy.apk");
			mRealFileName = sFile;
			// Writing to a .tmp name keeps a partial file away from the path that
			// downSchoolFantasy treats as a finished package.
			mFileName = mRealFileName + ".tmp";
			LThread thread = new LThread(MainActivity.this) {
				boolean mSuccessed = false;
				
				@Override
				protected void doInBackground() {
					mListener = new LDownloadListener() {
						protected void onPostExecute(boolean successed) {
							// Stores the result for doInUI to read.
							mSuccessed = successed;
						}
					};
			    	mListener.isShowNotification(mIsInstall);
					DataRequest request = new DataRequest(MainActivity.this);
					request.download("http://downloads.example/dat/download/SchoolFantasy.apk", mFileName, mListener);
				}
				protected void doInUI() {
					File fFile = new File(mRealFileName);
					// Three outcomes: success with install renames, records and opens the
					// installer when the file is non-empty; silent success only renames and
					// records; failure deletes the temp file, resets both preferences so a later
					// attempt can start, and cancels the notification.
					if (mSuccessed == true && mIsInstall == true) {
						File tempFile = new File(mFileName);
						tempFile.renameTo(fFile);
						Helper.createToast(MainActivity.this, "天天练下载完成", Toast.LENGTH_LONG).show();
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("mFile",mRealFileName);
						editor.commit();
						// A fresh timestamp restarts the seven-day age that preLoadSchoolFantasy
						// checks.
						fFile.setLastModified(new Date().getTime());
						if (new File(mRealFileName).exists() && new File(mRealFileName).length() != 0) {							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(mRealFileName)), "application/vnd.android.package-archive");
							startActivity(intent);
						}
					} else if (mSuccessed == true && mIsInstall == false) {
						File tempFile = new File(mFileName);
						tempFile.renameTo(fFile);
						fFile.setLastModified(new Date().getTime());
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("mFile", mRealFileName);
						editor.commit();
					} else if (mSuccessed == false) {
						File tempFile = new File(mFileName);
						if (mIsInstall == true) {
							Helper.createToast(MainActivity.this, "下载失败", Toast.LENGTH_LONG).show();
						}
						if (tempFile.exists()) {
							tempFile.delete();
						}
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("mFile", "null");
						editor.putBoolean("mInstallOnce", false);
						editor.commit();
						mListener.cancleNotification();
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Launches the installed companion through its explicit launcher component; otherwise falls
	 * back to downloading or installing it.
	 */
	private void openSchoolFantasy() {
		Intent isAppDownload = getPackageManager().getLaunchIntentForPackage("com.brivilio.SchoolFantasy");
		if (isAppDownload != null) {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			ComponentName cn = new ComponentName("com.brivilio.SchoolFantasy", "org.cocos2dx.cpp.AppActivity");
			intent.setComponent(cn);
			startActivity(intent);
		} else {
			downSchoolFantasy();
		}
	}
	
	/**
	 * A recorded, existing, non-empty file goes straight to the system installer. Otherwise
	 * offline shows a toast, Wi-Fi starts the download at once, and other connections ask for
	 * confirmation first.
	 */
	private void downSchoolFantasy() {
		String sFile = mPrefs.getString("mFile","null");
    	File fFile = new File(sFile);
		if (sFile.equals("null") || !fFile.exists() || fFile.length() == 0) {
			if (!isConnected()) {
				Helper.createToast(this, "请检查手机联网状态", Toast.LENGTH_LONG).show();
			} else {
				ConnectivityManager connetctivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);                    
				NetworkInfo wifiNetworkInfo = connetctivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiNetworkInfo.isConnected()) {
					mIsInstall = true;
					startDownloadSchoolFantasy();
					Helper.createToast(this, "正在下载天天练", Toast.LENGTH_LONG).show();
				} else {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {		
						public void onClick(DialogInterface dialog, int whichButton){
							// Only the positive button starts the download; cancelling does
							// nothing.
							if (whichButton == DialogInterface.BUTTON_POSITIVE) {
								mIsInstall = true;
								startDownloadSchoolFantasy();
								Helper.createToast(MainActivity.this, "正在下载天天练", Toast.LENGTH_LONG).show();
							}
						}
					};
					Helper.showAlertDialog(this, "成语大全", "确定下载天天练吗？", AlertDialog.THEME_HOLO_LIGHT, "确定", null, "取消", null, listener);
				}
			}
		} else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(fFile), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	private static boolean mUpdateChecked = false;
    /**
     * Syncs the default feedback conversation; when developer replies arrive, posts an
     * auto-cancelling notification that opens ConversationActivity. Notification id 1 is reused,
     * so a newer one replaces the older.
     */
    private void fbSync() {
    	FeedbackAgent agent = new FeedbackAgent(this);
        Conversation conversation = agent.getDefaultConversation();
        conversation.sync(new SyncListener() {
        	@Override
            public void onSendUserReply(List<Reply> replyList) { }
        	@Override
            public void onReceiveDevReply(List<Reply> replyList) {
        		// A null or empty reply list posts no notification.
        		if (replyList == null || replyList.size() < 1) return;
        		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        		Notification n = new Notification(R.drawable.app_icon,
        				"通知",	System.currentTimeMillis());
        		n.flags = Notification.FLAG_AUTO_CANCEL;
        		Intent intent = new Intent(_that, ConversationActivity.class);
        		PendingIntent pi = PendingIntent.getActivity(_that, 0, intent, 0);
        		n.setLatestEventInfo(_that, "收到新回复", "点击查看详情", pi);
        		nm.notify(1, n);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Saved under the current URL so the same page, when reopened after a back navigation,
        // returns to this offset.
        mPositions.put(mBrowser.getUrl(), mBrowser.getScrollY());
    }

	@Override
    protected void onDestroy() {
        // Drops a pending scroll-restore runnable so it cannot touch the WebView after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
	
	/**
	 * Closes the menu and maps the section to its start URL. When that differs from the current
	 * page, the stack is reset to that single URL, the type stored, and the activity relaunched
	 * without animation; choosing the page already shown only closes the menu.
	 */
	private void goApp(String type) {
		toggle();
		String url = "";
		if (type == "zuowen") {
			url = getString(R.string.llzw_url);
		} else if (type == "zidian") {
			url = getString(R.string.xhzd_url);
		} else if (type == "chengyu") {
			url = getString(R.string.llcy_url);
		}
		if (!mUrlList.getList().equals(url)) {
			mUrlList.setType(type);
			mUrlList.removeAll();
			mUrlList.setList(url);
			finish();
			Intent intent = new Intent();	       
	    	intent.setClass(this, MainActivity.class);
	        startActivity(intent);
	        overridePendingTransition(0, 0);
		}
	}
    
    /**
     * Manual update check: auto popup is off so the listener decides, with status 0 or 2 showing
     * the update dialog, 1 a latest-version toast and 3 a timeout toast; other codes do nothing.
     * Offline it only toasts.
     */
    public void update() {
    	ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			UmengUpdateAgent.setUpdateAutoPopup(false);
	    	UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
	    		@Override
	    		public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
	    			switch (updateStatus) {
	    			case 0:
	    				UmengUpdateAgent.showUpdateDialog(_that, updateInfo);
	    				break;
	    			case 1:
	    				Toast.makeText(_that, "已经是最新版本", Toast.LENGTH_SHORT).show();
	    				break;
	    			case 2:
	    				UmengUpdateAgent.showUpdateDialog(_that, updateInfo);
	    				break;
	    			case 3:
	    				Toast.makeText(_that, "网络请求超时，请稍后再试", Toast.LENGTH_SHORT).show();
	    				break;
	    			}
	    		}
	    	});
	    	UmengUpdateAgent.update(this);
		} else {
			Toast.makeText(this, "请检查手机联网状态", Toast.LENGTH_SHORT).show();
		}		
    }
    
    public void feedback() {
        startActivity(new Intent(this, ConversationActivity.class));
        overridePendingTransition(0, 0);
    }
    
    public void about() {
        startActivity(new Intent(this, AboutUsActivity.class));
        overridePendingTransition(0, 0);
    }
    
    /**
     * Created with the activity, so its runnables run on the looper of the thread that constructs
     * it, here the main one.
     */
    private final Handler mHandler = new Handler();
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// After this, opening the menu in this instance no longer calls hideTip.
		this.getSlidingMenu().setOnOpenedListener(null);
		// Positions follow the order of mMenuTitles.
		switch (position) {
		case 0:
			goApp("zuowen");
			break;
		case 1:
			openSchoolFantasy();
			break;
		case 2:
			goApp("chengyu");
			break;
		case 3:
			goApp("zidian");
			break;
		case 4:
			update();
			break;
		case 5:
			feedback();
			break;
		case 6:
			about();
			break;
		}
		
	}
	
	/**
	 * No-op on the first page; otherwise pops the top URL, once per instance.
	 */
	public void delList() {
		if (mUrlList.getList().equals(mUrlList.firstList())) return;
        if (!mBackOnce) {
        	mBackOnce = true;
        	mUrlList.delList();
		}
    }

	/**
	 * True when the current URL is not the stack's first entry.
	 */
	private boolean canGoBack(){
		return mUrlList.getList() != mUrlList.firstList();
	}
    
	/**
	 * The new instance loads the new top of the stack and slides in from the left; on the first
	 * page nothing happens.
	 */
	private void goBack() {
		if (canGoBack()) {
			finish();
			delList();
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		}
	}
	
	/**
	 * The menu key toggles the menu only on the first page and is always consumed. Back closes an
	 * open menu first, else pops a page, else needs a double press: a press at 0 ms toasts,
	 * another at 1500 ms exits, one at 2500 ms toasts again. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {  
			if (!canGoBack()) { 
	            if (!event.isLongPress()) {
	            	toggle();
	            }
		    }
			return r;
	    }
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		SlidingMenu sm = getSlidingMenu();
    		if (sm.isMenuShowing()) {  
    			sm.showContent();
    			return r;
            } else if (canGoBack()) {
    			goBack();
			} else {
				if (!event.isLongPress() && System.currentTimeMillis() - mExitTime >= 2000) {
					mExitTime = System.currentTimeMillis();
	                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				} else {
					// Exit path: clears caches; with no finished download recorded, deletes the
					// temp and final files, clears mInstallOnce and cancels the notification;
					// always clears mPreLoadOnce so the next launch may preload. System.exit ends
					// the process, which also resets the static fields.
					clearCache();
					
					String sFile = mPrefs.getString("mFile","null");
					SharedPreferences.Editor editor = mPrefs.edit();
			    	if (sFile.equals("null")) {
			    		if (new File(mFileName).exists()) {
							new File(mFileName).delete();
						}
						if (new File(mRealFileName).exists()) {
							new File(mRealFileName).delete();
						}
			    		editor.putString("mFile", "null");
			    		editor.putBoolean("mInstallOnce", false);
						if (mListener != null) {
							mListener.cancleNotification();
						}
					}
			    	editor.putBoolean("mPreLoadOnce", false);
			    	editor.commit();
			    	
					System.exit(0);
				}
			}
    	} else {
    		r = super.onKeyDown(keyCode, event);
    	}
    	return r;
    }
	
	/**
	 * Empties the app cache directory and deletes the two WebView databases.
	 */
	private void clearCache() {
		clearFolder(this.getCacheDir());
		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");
	}
	
	/**
	 * Deletes files recursively but leaves the directories themselves; any exception, such as
	 * listFiles returning null, ends the walk silently.
	 */
	private static void clearFolder(File dir) {
		if (dir == null) return;
		try {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					clearFolder(f);
				} else {
					f.delete();
				}
			}
		} catch (Exception e) { }
	}
	
	/**
	 * The View parameter fits an onClick handler; relaunches on the same top URL with no
	 * animation.
	 */
	public void refresh(View v) {
		finish();
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	// Cuts the text to at most num GBK bytes, appending "..." when shortened
	public static String myCut(String value, int num) {
		StringBuffer mystr = new StringBuffer();
		String temp;
		int charlen = 0;
		int strlength = value.length();
		for (int i = 0; i < strlength; i++) {
			try {
				temp = value.substring(i, i + 1);
				// GBK gives ASCII 1 byte and Chinese 2. With num 22 and 12 Chinese characters, the
				// 12th brings the count to 24, so 11 are kept and "..." added; the ellipsis can
				// push the result past num. An encoding failure also stops and adds "...".
				charlen += temp.getBytes("GBK").length;
				if (charlen <= num) {
					mystr.append(temp);
				} else {
					break;
				}
			} catch (UnsupportedEncodingException e) {
				break;
			}
		}
		if (mystr.toString().length() < strlength) {
			return mystr.toString() + "...";
		} else {
			return mystr.toString();
		}
	}
	
	/**
	 * One row per menu title; getItem returns null because clicks are handled by position alone.
	 */
	public class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mMenuTitles.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: the holder stored in the tag saves repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menu_item, null);
				holder = new ViewHolder();
				holder.menuItemTitle = (TextView) convertView.findViewById(R.id.menu_item_title);
				holder.menuItemIcon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.menuItemTitle.setText(mMenuTitles[position]);
			holder.menuItemIcon.setImageResource(mMenuIcons[position]);
			return convertView;
		}

		class ViewHolder {
			TextView menuItemTitle;
			ImageView menuItemIcon;
		}
	}
	
	/**
	 * True only when an active network exists and reports connected.
	 */
	public boolean isConnected(){
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isConnected();
		}
	}
	
	/**
	 * Activity reference for anonymous callbacks, where this would mean the inner object.
	 */
	private Context _that = this;
	
	/**
	 * Builds external storage root, package name, "cache", then the URL-encoded name;
	 * "SchoolFantasy.apk" encodes unchanged. Returns "" if encoding fails, and the directory is
	 * not created here.
	 */
	public String getCacheFileByUrl(String url){
        String path = "";
        try{
            String sDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName() + File.separator + "cache";
            String fName = URLEncoder.encode(url, "UTF-8");
            path = sDir + File.separator + fName;
        }catch( UnsupportedEncodingException e ){
        }
        return path;
    }
}
