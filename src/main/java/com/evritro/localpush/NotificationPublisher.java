/*
 * Receives a broadcast and posts a local notification whose tap opens the activity named in the
 * intent's "clsname" extra. Its texts come from "ticktitle" and "message". The app's own icon
 * serves as both the small and the large icon. If the class or the package info cannot be found,
 * the method returns without notifying.
 */
package com.evritro.localpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * These are the extra keys that the broadcasting intent is expected to carry.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CLASS = "clsname";
    public static String NOTIFICATION_TITLE = "ticktitle";
    public static String NOTIFICATION_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("Unity","receive");
    	postNotification(context, intent);
    }
    
    
    private void postNotification(Context context,Intent intent) {


		String className = intent.getStringExtra(NOTIFICATION_CLASS);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String message = intent.getStringExtra(NOTIFICATION_MESSAGE);

		Class cls = null;
		try {
			// The class must be given by its fully qualified name; an unknown name is logged and
			// no notification is posted.
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// A fixed ID means each new local notification replaces the one before it.
		int id = 1234;
		
        Intent i = new Intent(context, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ud","testttt");
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// PendingIntent
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int iconId = ai.icon;
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), iconId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(title);
        builder.setSmallIcon(iconId);
        // The title goes only to the ticker, while the message fills the content title line.
        builder.setContentTitle(message);
        builder.setLargeIcon(bmp);
        builder.setWhen(System.currentTimeMillis());
        // Uses the system default sound, vibration and lights, and tapping dismisses the
        // notification.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.notify(id, builder.build());

    }
}
