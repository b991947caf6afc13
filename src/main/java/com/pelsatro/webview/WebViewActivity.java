/*
 * Hosts a Unity player activity with an overlaid WebView and exposes helper methods for the Unity
 * side covering analytics, push registration, local notifications, device information and
 * launching other apps. onCreate builds the view layers: a FrameLayout holding the hidden WebView
 * and a hidden progress bar, then a LinearLayout added above it that serves as a touch blocker. A
 * page can reach Unity in two ways: navigating to an "etanal" URL is forwarded through
 * UnitySendMessage to the object and method stored by InstallPlatformName, and JavaScript can call
 * UnityInterface.pushMessage, which hands a string to pollWebViewMessage. updateWebView controls
 * loading, margins and visibility by posting view changes to the UI thread, while every analytics
 * call shares one lazily built tracker cache.
 */
package com.pelsatro.webview;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.evritro.detectstory.R;
import com.evritro.localpush.NotificationPublisher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;

public class WebViewActivity extends UnityPlayerNativeActivity  {
	private ProgressBar mProgress;
	private WebView mWebView;
	private JSInterface mJSInterface;
	/**
	 * Margins last applied by updateWebView, compared with incoming values so layout params are
	 * rebuilt only when one of the four changes.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
	/**
	 * Becomes true after the first URL is queued, so later calls load a URL only when loadRequest
	 * is true.
	 */
	private boolean mInitialLoad;
	LinearLayout linearlayout;
	/**
	 * Set by setPushAppId; static so it outlives this activity instance.
	 */
	public static String UserID;
	/**
	 * Set by onCreate only while still null, so the first created activity stays registered.
	 */
	private static WebViewActivity instance = null;
	
	public static String UnicUserID = "";
	private static String mAppId = "";
	private static boolean mIsDebug = false;
	// Google Analytics のトラッキングID
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	public static int GENERAL_TRACKER = 0;
	public static WebViewActivity getInstance(){
		if(instance == null){
			instance = new WebViewActivity();
		}
		return instance;
	}
	public enum TrackerName {
		APP_TRACKER, 
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
		
	}
	
	
	
	/**
	 * Per-name tracker cache filled by getTracker; a tracker is created at most once per
	 * TrackerName.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Synchronized so concurrent callers cannot both miss the cache and create two trackers for
	 * the same name; after the first call the cached tracker is returned.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
		
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
		    } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
		    	t = analytics.newTracker(R.xml.global_tracker);
		    } else {
		    	t = analytics.newTracker(R.layout.activity_main);
		    }
			mTrackers.put(trackerId, t);
			
		}
		return mTrackers.get(trackerId);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Every start sends an app view hit with screen name "OnStart", and the same tracker is
		// reused by the sendGA methods.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		// true にするとクラッシュ時のレポートを取得可能
		t.enableExceptionReporting(true);
		
		t.setScreenName("OnStart");
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}
	@Override
	public void onStop() {
		super.onStop();
		

	}
    @Override
	protected void onResume() {
	        super.onResume();
	}
    int protection = 0;
    public int getProtection()
    {
    	return protection;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(instance == null){
			instance = this;
		}
		Intent intent = getIntent();
		// Optional "ud" extra; when present it is reported to the push server at the end of
		// onCreate.
		String ud = intent.getStringExtra("ud");
		mWebView = new WebView(this);
		FrameLayout layout = new FrameLayout(this);
		// The frame is added on top of the Unity content view, and the WebView fills it unless
		// updateWebView later sets margins.
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
		});
		
		mProgress = new ProgressBar(this,null, android.R.attr.progressBarStyleHorizontal);
		// A 5 pixel tall bar across the top of the frame, range 0 to 100, hidden from the start.
		layout.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 5));
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);


		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){  
			    // etanal:// で始まるURLは Unity へメッセージとして渡す
			    if(url != null && url.startsWith("etanal")){
			    	 String sendUrl = url.replace("etanal://type=", "");
			        // Uses the object and method names from InstallPlatformName; both are empty
			        // strings until it is called.
			        UnityPlayer.UnitySendMessage(_name, _method, sendUrl);  
			    }else{
			           // Only non-etanal URLs reach the default handler.
			           super.onPageStarted (view, url, favicon);  
			    } 
			}  
		});
		mJSInterface = new JSInterface();
		// The bridge is registered only on API 17 and above, where @JavascriptInterface methods
		// are the only ones exposed; below that pollWebViewMessage never receives anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
		}
		// Stays hidden until updateWebView is called with visibility true.
		mWebView.setVisibility(View.GONE);

		linearlayout = new LinearLayout(this);
		// Added after the frame, so its children sit above the WebView and can intercept touches.
		addContentView(linearlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		if(ud != null){
			sendPushType(ud);
		}
		
	}

	@Override protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	 /**
	  * Builds the endpoint from fixed segments plus the app version and ud, then fires a
	  * background GET whose reply is ignored.
	  */
	 private void sendPushType(String ud){
		    String baseUrl;
		    // Runs from onCreate, so it uses whatever mIsDebug holds then, which is false unless
		    // setDebugMode ran earlier in the process.
		    if(mIsDebug){
		    	baseUrl = "http://api-dev.example/apiPush/pushConnectUsers";
		    	
		    }else {
		    	baseUrl = "https://api.example/apiPush/pushConnectUsers";
		    }
		    String appId = "102";
		    String version = GetAppVersion();
		    String deviceType = "A";
		    String userKey = "abc";
		    // For example with version "1.2" and ud "u1" in release mode the URL ends in
		    // "/pushConnectUsers/102/A/1.2/abc/u1"; an empty version leaves a double slash.
		    String connectUrl = baseUrl + "/" + appId + "/" + deviceType + "/" + version + "/" + userKey+ "/" + ud;
		    new AsyncJob(this).execute(connectUrl);
	    }
	 /**
	  * true adds a full-screen touch-consuming spinner to the overlay, and false removes every
	  * overlay child; two block calls add two spinners, and one release clears both.
	  */
	 public void SetTouchMode(boolean blockTouches){
			if(blockTouches){
		        runOnUiThread(new Runnable(){
					@Override
					public void run() {
		        		// タッチを吸収するプログレスバーを全面に表示する
		        		ProgressBar touchBlocker = new ProgressBar(getApplication(), null, android.R.attr.progressBarStyleLarge);
		        		touchBlocker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		                
		                touchBlocker.setOnTouchListener(new View.OnTouchListener(){

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Returning true consumes every touch event so nothing beneath the
								// overlay receives it.
								return true;
							}
		                });
		                linearlayout.addView(touchBlocker);
					}
		        });
		 	}else{
		        runOnUiThread(new Runnable(){
					@Override
					public void run() {
		        		linearlayout.removeAllViews();
		        	}
		        });
		 	}
	 }
    /**
     * Returns availMem from ActivityManager.MemoryInfo, the memory available to the whole system
     * in bytes, not this app's heap.
     */
    public long GetFreeHeapMemorySize() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }
    public int GetBuildVersion(){
    	return  Build.VERSION.SDK_INT;
    }
    /**
     * Returns an empty string when the package lookup fails.
     */
    public String GetAppVersion() {
    	String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
    public String getBundleId(){
    	return getPackageName();

    }
    
    public boolean checkInstallApp(String packageList){
    	// An empty entry matches any package because indexOf("") is 0; for example "a;;b", or an
    	// empty packageList that splits to one empty string, makes this return true whenever any
    	// app is installed.
    	String[] packageNames = packageList.split(";");
    	List<ApplicationInfo> packs = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    	for (ApplicationInfo app : packs) {
    		for (String name : packageNames) {
    			// This is a substring test, so "com.example" also matches "com.example.game".
    			// Entries in packageList are separated by ";".
    			if(app.packageName.indexOf(name) >= 0){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Does nothing when the package has no launchable activity.
     */
    public void runApp(String packageName){
    	Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
    	if(intent != null){
    		startActivity(intent);
    	}
    }
    
    // Google Analytics にユーザーIDを送る
	public void sendGAUserId(String userId){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Setting "&uid" on the tracker keeps the user ID on this hit and on later hits sent
		// through the same cached tracker.
		t.set("&uid", userId);
		t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("User Sign In").build());
		
	}
	// イベントを送る場合はcategoryとlabelを入れる
	public void sendGAEvent(String category, String action, String label){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	
	}
	// イベントを送る場合はcategoryとlabelを入れる
	public void sendGAEventValue(String category,String action,   String label, float fValue){
		// The cast truncates toward zero, so 2.9 is sent as 2 and -1.5 as -1.
		long lValue = (long)fValue;
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(lValue).build());
		
	}
	
	public void sendGAScreen(String screenName){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
    // Push通知を受け取る場合は必ず呼ばないとダメ　必要ない場合は呼ばないで。
    public void setPushAppId(String aid) {
            UserID = aid;
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            // getRegistrationId returns an empty string when the device is not registered, in
            // which case it registers once; otherwise it unregisters and registers again.
            if(GCMRegistrar.getRegistrationId(this).equals("")){
                    GCMRegistrar.register(this,"YOUR_GCM_SENDER_ID");
            }else{
                    GCMRegistrar.unregister(this);
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
    }

    // アプリのIDを設定する
    public void setAppId(String appId) {
            mAppId = appId;
    }
    
    /**
     * Affects only later calls such as sendPushType; it is static, so it applies to every
     * instance.
     */
    public void setDebugMode(boolean isDebug) {
            mIsDebug = isDebug;
    }
    public static boolean GetDebugMode(){
        return mIsDebug;
    }

    public int getFreeSpaceAtMB(String path) {
    	long free = DeviceMemoryInfo.getFreeSpace(path);
    	// Divides by 1024 twice with integer truncation, so 3,000,000 becomes 2; the cast to int
    	// keeps only the low 32 bits of the long.
    	return (int)(free/1024L/1024L);
    }
    
    public void updateWebView(final String lastRequestedUrl, boolean loadRequest, final boolean visibility, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin)
	{
		// Loads when a URL is given and either loading is requested or nothing has been loaded
		// yet; the flag is set on the calling thread before the posted load runs.
		if (lastRequestedUrl != null && (loadRequest || !mInitialLoad))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mWebView.loadUrl(lastRequestedUrl);
				}
			});
			mInitialLoad = true;
		}

		// The fields are updated here and then read by the posted runnable, so it applies the
		// latest values at the time it runs.
		if (leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin || bottomMargin != mBottomMargin)
		{
			mLeftMargin = leftMargin;
			mTopMargin = topMargin;
			mRightMargin = rightMargin;
			mBottomMargin = bottomMargin;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
					layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
					mWebView.setLayoutParams(layoutParams);
				}
			});
		}

		// Compares the wanted state with the current one and posts only a change; requestFocus
		// gives the shown page keyboard focus.
		if (visibility != (mWebView.getVisibility() == View.VISIBLE))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (visibility)
					{
						mWebView.setVisibility(View.VISIBLE);
						mWebView.requestFocus();
					}
					else
					{
						mWebView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * SynchronousQueue holds no items, so poll returns a message only while a pushMessage call is
	 * blocked waiting for a taker, and null otherwise.
	 */
	public String pollWebViewMessage()
	{
		return mJSInterface.mMessageQueue.poll();
	}

	public void makeTransparentWebViewBackground()
	{
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}
    public String getUniqueID() 
    {
    	final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	final String tmDevice, tmSerial, androidId;
    	// String concatenation turns a null return into the text "null", so hashCode never sees
    	// null.
    	tmDevice = "" + tm.getDeviceId();
    	tmSerial = "" + tm.getSimSerialNumber();
    	androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
    			android.provider.Settings.Secure.ANDROID_ID);
    	// The most significant half is androidId's hash widened with its sign; the least
    	// significant half puts tmDevice's hash in the upper 32 bits and tmSerial's hash, masked
    	// to unsigned, in the lower 32.
    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
    	UnicUserID = deviceUuid.toString();
    	return UnicUserID;
    }
    public void setLocalPush(String title,String message,String strDate){
    	 Resources resources = this.getResources();
         String pkgName      = this.getPackageName();
         String localPushTitle    = "";
         // Looks up the "app_name" string by name; resId 0 means not found, leaving an empty
         // title.
         int resId = resources.getIdentifier( "app_name", "string", pkgName );
         if ( resId != 0 ){
        	 localPushTitle = resources.getString(resId);
        }
         settingLocalPush(localPushTitle,message,strDate);
    }
    public void settingLocalPush(String title,String message,String strDate) {
		 String strFormat = "yyyy/MM/dd HH:mm:ss";
		 SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
			  Date formatDate;
			try {
				formatDate = sdf.parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return ;
			}
		  // The text is parsed in the default time zone as "yyyy/MM/dd HH:mm:ss"; unparsable text
		  // returns above without scheduling anything.
		  long when = formatDate.getTime(); 	 
		  
		  Context context = getApplicationContext();
		  AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  // Fixed request code: with FLAG_UPDATE_CURRENT each new call replaces the pending alarm,
		  // so only one local push is scheduled at a time.
		  int notificationId      = 11;
		  
		  Intent notificationIntent = new Intent(this, NotificationPublisher.class);
		  notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CLASS, "com.pelsatro.webview.WebViewActivity"); // アプリを起動するクラスを指定.
		  notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
		  notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_MESSAGE, message);
		  PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, notificationIntent,
		            PendingIntent.FLAG_UPDATE_CURRENT);

		  // RTC_WAKEUP uses wall-clock milliseconds and can wake the device; a time in the past
		  // fires right away.
		  alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
	 }
   public void clearLocalPush() {
	   
		// Removes notifications already shown by this app before the scheduled alarm is cancelled.
		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		

		// 予約済みのアラームを取り消し
		Context context = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int notificationId      = 11;

		Intent notificationIntent = new Intent(this, NotificationPublisher.class);
		// Extras are not compared when matching PendingIntents, so this extra-less intent with the
		// same class and request code 11 finds the alarm set by settingLocalPush.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);

   }
	private class JSInterface
	{
		/**
		 * Public so pollWebViewMessage can reach it; it holds no items and only hands a value from
		 * one thread directly to another.
		 */
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

		@JavascriptInterface
		public void pushMessage(String message)
		{
			try
			{
				// Blocks the JavaScript bridge thread until pollWebViewMessage takes the value; an
				// interrupt drops the message.
				mMessageQueue.put(message);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}

		JSInterface()
		{
		}

	}
	
	private  String _name = "";
	private   String _method = "";
	/**
	 * Names of the Unity object and method that receive etanal URLs from onPageStarted.
	 */
	public void InstallPlatformName(String name, String method){
		_name = name;
		_method = method;
	}
	 public class AsyncJob extends AsyncTask<String,String,String> {
		private  WebViewActivity _main;

		public AsyncJob(WebViewActivity main){
			_main = main;
		}

		@Override
		protected String doInBackground(String... value) {
			// Only the first argument is used.
			String requestUrl = value[0];
			
			HttpURLConnection http = null;
			try{
				URL u = new URL(requestUrl);

				http = (HttpURLConnection) u.openConnection();
				InputStream isText = http.getInputStream();
				// Reads at most one chunk of up to 2048 bytes and discards it; any failure is
				// swallowed, and the finally block still releases the connection.
				byte[] bText = new byte[2048];
				isText.read(bText);
				isText.close();
			}
			catch(Exception e) {
			}
			finally {
				if (http != null) http.disconnect();
			}
			

		
			
			// Always null, so onPostExecute has nothing to handle.
			return null;
		}
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	 
   			
}
