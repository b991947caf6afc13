package com.pelsatro.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evritro.applicationchecker.ApplicationChecker;
import com.evritro.detectstory.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evritro.detectstory");
        // Fails unless the manifest's launcher activity is WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(WebViewActivity.class, launcher).setup().get();
        // The field name must match the activity's field, or getDeclaredField throws
        // NoSuchFieldException.
        Field field = WebViewActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where the activity's posted view
        // changes are made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchBuildsHiddenWebViewAndSendsStartHit() {
        assertEquals(View.GONE, webView.getVisibility());
        assertNotNull(shadowOf(webView).getJavascriptInterface("UnityInterface"));
        assertEquals("[{&cd=OnStart, &t=screenview, &tid=UA-XXXXXXXX-X}]", logs("GoogleAnalytics").toString());
        assertEquals("1.0", activity.GetAppVersion());
    }

    @Test
    public void updateWebViewLoadsPlacesShowsAndHides() {
        activity.updateWebView("http://a.example/", false, true, 1, 2, 3, 4);
        activity.updateWebView("http://b.example/", false, true, 1, 2, 3, 4);
        idle();
        // Both calls had false as the first flag, and the loaded URL is still the first one; only
        // the later call with true is expected to load b.
        assertEquals("http://a.example/", shadowOf(webView).getLastLoadedUrl());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // The four margins are joined into one string so a single assert checks them in argument
        // order: left, top, right, bottom.
        assertEquals("1 2 3 4", margins.leftMargin + " " + margins.topMargin + " " + margins.rightMargin + " " + margins.bottomMargin);
        assertEquals(View.VISIBLE, webView.getVisibility());

        activity.updateWebView("http://b.example/", true, false, 1, 2, 3, 4);
        idle();
        assertEquals("http://b.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());

        activity.makeTransparentWebViewBackground();
        // This is checked without idle(), so the background is expected to change at once.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void pageMessagesReachUnity() throws Exception {
        // An empty message queue gives null.
        assertNull(activity.pollWebViewMessage());
        final Object bridge = shadowOf(webView).getJavascriptInterface("UnityInterface");
        final Method push = bridge.getClass().getMethod("pushMessage", String.class);
        push.setAccessible(true);
        // The bridge is called from another thread, as WebView calls JavaScript interfaces off the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    push.invoke(bridge, "hello");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        String message = null;
        // Polls for up to 5 s because the message arrives from the other thread.
        for (long end = System.currentTimeMillis() + 5000; message == null && System.currentTimeMillis() < end; ) {
            message = activity.pollWebViewMessage();
        }
        assertEquals("hello", message);

        // This sets the game object and method that etanal URLs report to, so it must come before
        // the page events.
        activity.InstallPlatformName("obj", "method");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "etanal://type=abc", null);
        client.onPageStarted(webView, "http://a.example/", null);
        // Only the etanal URL is passed on, with its type value, abc, and the http URL sends
        // nothing, so exactly one line is logged.
        assertEquals("[obj.method(abc)]", logs("Unity").toString());
    }

    @Test
    public void touchModeAddsAndRemovesBlockingLayer() {
        activity.SetTouchMode(true);
        idle();
        // The blocking layer is the first child and fills the full height.
        View layer = activity.linearlayout.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().height);
        // true means the layer consumed the touch, so it does not reach the views below.
        assertTrue(layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        activity.SetTouchMode(false);
        idle();
        assertEquals(0, activity.linearlayout.getChildCount());
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        // 2900 available blocks of ShadowStatFs's 4096 bytes are 11,878,400 bytes, which the
        // method is expected to give as 11 MB.
        ShadowStatFs.registerStats("/data/game", 10000, 5000, 2900);
        assertEquals(11, activity.getFreeSpaceAtMB("/data/game"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(123456789L, activity.GetFreeHeapMemorySize());
        // The SDK level the test runs at.
        assertEquals(35, activity.GetBuildVersion());
        assertEquals("com.evritro.detectstory", activity.getBundleId());
        assertEquals(0, activity.getProtection());

        String id = activity.getUniqueID();
        // The id is stable between calls, but changing the device id and number changes it, so it
        // is expected to be built from these telephony values.
        assertEquals(id, activity.getUniqueID());
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("device-2");
        shadowOf(telephony).setLine1Number("5550100");
        assertNotEquals(id, activity.getUniqueID());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        assertEquals("5550100", service.getPhoneNumber());
        assertEquals("device-2", service.getDeviceId_2());
    }

    @Test
    public void otherAppsAreFoundAndLaunched() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The package is installed and given a launcher activity, so a lookup of its launch intent
        // finds Main.
        shadowOf(activity.getPackageManager()).installPackage(game);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.game";
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), main);

        // A partial name, com.example, is expected to match the installed com.example.game, and
        // the list is split at ';'.
        assertTrue(activity.checkInstallApp("zzz;com.example"));
        assertFalse(activity.checkInstallApp("zzz;qqq"));
        activity.runApp("com.example.game");
        // An unknown package starts nothing, so only one started activity is queued.
        activity.runApp("com.unknown");
        assertEquals("com.example.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(true, callChecker("IsSchemeAvailable", "com.example.game"));
        assertEquals(false, callChecker("IsSchemeAvailable", "com.unknown"));
        callChecker("LaunchProcess", "com.example.game");
        callChecker("LaunchProcess", "com.unknown");
        assertEquals("com.example.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Object callChecker(String name, String argument) throws Exception {
        // getDeclaredMethod also finds private methods; the null receiver is for the static call.
        Method method = ApplicationChecker.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    public void analyticsCallsSendHitsWithTheirFields() {
        activity.sendGAUserId("u1");
        activity.sendGAEvent("shop", "buy", "sword");
        activity.sendGAEventValue("shop", "buy", "sword", 3.9f);
        activity.sendGAScreen("Shop");
        List<String> hits = logs("GoogleAnalytics");
        // Index 0 is the start hit. The uid set here stays on the tracker and appears on every
        // later hit, and &cd stays OnStart until sendGAScreen sets Shop.
        assertEquals("{&cd=OnStart, &ea=User Sign In, &ec=UX, &t=event, &tid=UA-XXXXXXXX-X, &uid=u1}", hits.get(1));
        assertEquals("{&cd=OnStart, &ea=buy, &ec=shop, &el=sword, &t=event, &tid=UA-XXXXXXXX-X, &uid=u1}", hits.get(2));
        assertEquals("{&cd=OnStart, &ea=buy, &ec=shop, &el=sword, &ev=3, &t=event, &tid=UA-XXXXXXXX-X, &uid=u1}", hits.get(3));
        assertEquals("{&cd=Shop, &t=screenview, &tid=UA-XXXXXXXX-X, &uid=u1}", hits.get(4));
    }

    @Test
    public void localPushNotifiesAtItsTimeUntilCleared() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        activity.setLocalPush("unused", "Come back", "tomorrow");
        // "tomorrow" does not fit the date format, so no alarm is expected.
        assertNull(alarms.peekNextScheduledAlarm());

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // One hour ahead, formatted to whole seconds; hence the trigger is compared with the
        // parsed text, not with the current time.
        String when = format.format(new Date(System.currentTimeMillis() + 3600000L));
        activity.setLocalPush("unused", "Come back", when);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(format.parse(when).getTime(), alarm.getTriggerAtMs());

        // Firing the alarm's PendingIntent delivers it, and idle() runs the work that it posts
        // before the notification is read.
        alarm.operation.send();
        idle();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("detectstory", notification.tickerText.toString());
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing is expected to cancel both the alarm and the notification already shown.
        activity.clearLocalPush();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(manager).size());
    }
}
