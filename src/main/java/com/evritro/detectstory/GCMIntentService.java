/*
 * Handles GCM callbacks: after registration it builds a path-style URL from app, version, device,
 * registration and user identifiers and sends a GET to a push server chosen by WebViewActivity's
 * debug flag. When a message arrives, it posts a status-bar notification that opens
 * WebViewActivity carrying the message's "ud" value. The version and unique ID are read from
 * WebViewActivity.getInstance(). The error and unregistration callbacks do nothing.
 */
package com.evritro.detectstory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.pelsatro.webview.WebViewActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
    // Google Project ID
    static String mPushProjectId_dev = "YOUR_GCM_SENDER_ID";
    static String mPushProjectId_dep = "YOUR_GCM_SENDER_ID";
    public GCMIntentService() {
        // The base class receives the deployment sender ID, not the dev one.
        super(mPushProjectId_dep);
    }
    
    final String mUrl = "http://dev.pushserver.example/apiPush/addUser";
    final String mUrlProduct = "https://pushserver.example/apiPush/addUser";
    
    final String mAppId = "102";
    final String mVersion = "1.0.0";
    
    private String TAG = "GCMIntentService";
    
    @Override
    protected void onError(Context context, String errorId) {
        

    }

    /**
     * Method called on receiving a new message.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// Only the RECEIVE action leads to a notification; any other action is ignored.
    	if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
	    	// メッセージを受け取った際の表示処理.
	    	showMessage(context, intent);
    	}
    }
    /** メッセージを受け取った際の表示処理 */
    private void showMessage(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        String ticker = intent.getStringExtra("ticker");
        String ud = intent.getStringExtra("ud");
        // FLAG_ACTIVITY_NEW_TASK is needed because a service context, not an activity, starts this
        // intent.
        Intent i = new Intent(context, WebViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("ud",ud);
		
        // NotificationManager インスタンスを取得する
        NotificationManager notificationManager =
          (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras each new
        // message overwrites, so tapping an older notification opens with the latest "ud".
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification オブジェクトの生成
        Notification notification = new Notification();
        // アイコン
        notification.icon = R.drawable.app_icon;
        // ステータスバーに表示するテキスト
        notification.tickerText = ticker;
        // 通知を発行する時間を指定
        notification.when = System.currentTimeMillis();

        // 通知時のバイブレート設定
        notification.vibrate = new long[]{500, 100, 500, 100};
        // 通知時のアラーム設定（androidが持つサウンドファイルを指定）
         notification.sound = Uri.parse("/system/media/audio/notifications/20_Cloud.ogg");
        // 消去可能フラグ(FLAG_AUTO_CANCEL)を設定する
        notification.flags = Notification.FLAG_AUTO_CANCEL;
     
        // Notification の詳細情報を設定する
        notification.setLatestEventInfo(context, title, msg, pendingIntent);

        // 通知（ステータスバー）を実行する
        notificationManager.notify(0, notification);
    }
	public String getPhoneNumber()
	{
	    // Needs READ_PHONE_STATE, and the result may be null or empty when the SIM does not hold a
	    // number.
	    TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
	    return mgr.getLine1Number();
	}
	/**
	 * 端末のデバイスIDを取得します。
	 * @return	デバイスID（取得できない場合はnull）
	 * <uses-permission android:name="android.permission.READ_PHONE_STATE"></uses-permission>
	 */
	public String getDeviceId_2(){
		//デバイスID取得のためのクラスを生成
		TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		//デバイスIDを取得
		return mgr.getDeviceId();
		}

    /**
     * Method called on device registered.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        String requestURL;
        
        // Debug mode picks the HTTP development endpoint; otherwise the HTTPS production one is
        // used.
        if(WebViewActivity.GetDebugMode()){
			requestURL = mUrl;
		}else{
			requestURL = mUrlProduct;
		}
        // For example, version "2.0", unique ID "abc", registration "R" and user "u" give base +
        // "/102/A/2.0/abc/R/u". Values are appended unencoded, so a slash inside one shifts the
        // later segments.
        requestURL += "/"+mAppId;
        requestURL += "/A";
        requestURL += "/"+WebViewActivity.getInstance().GetAppVersion();
        requestURL += "/"+WebViewActivity.getInstance().getUniqueID();
        requestURL += "/"+registrationId;
        requestURL += "/"+WebViewActivity.UserID;

        HttpURLConnection http = null;
        try {
            URL url = new URL(requestURL);
            http = (HttpURLConnection) url.openConnection();
              // Opening the input stream sends the request; at most 2048 bytes of the reply are
              // read and then dropped.
              InputStream isText = http.getInputStream();
              byte[] bText = new byte[2048];
              isText.read(bText);
              isText.close();
        } catch (Exception e) {
        } finally {
            // Runs whether the request succeeded or threw.
            if (http != null) http.disconnect();
        }
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }
}
