/*
 * Robolectric tests that run WebViewActivity and GCMIntentService against a local PushServer,
 * whose users and connects maps record what the app sent. Each test starts a fresh server and
 * points the JVM's HTTP proxy at it, so the app's plain-HTTP requests land there; stop shuts the
 * server and clears both settings. Registration results arrive as started-service intents, which
 * deliverStartedServices hands to the one GCM service by hand. await polls the server's maps and
 * the notification manager instead of reading them once.
 */
package com.evritro.detectstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.pelsatro.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private PushServer server;
    private WebViewActivity activity;
    private final ServiceController<GCMIntentService> gcm = Robolectric.buildService(GCMIntentService.class);

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and port() reports the real one for the proxy
        // setting.
        server = new PushServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        activity.setDebugMode(true);
        // The service must be created here before deliverStartedServices or the tests call
        // startCommand on it.
        gcm.create();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the services that the app asked for, as Android does, in order on one GCM service. */
    private void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop drains the queue
        // and ends on null; the assert fails if the app started any other service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
            gcm.withIntent(intent).startCommand(0, 0);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms and gives up silently after 10 s, leaving the assert that follows to
        // report the failure.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void setPushAppIdRegistersTheUserWithThePushServer() throws Exception {
        activity.setPushAppId("u1");
        deliverStartedServices();
        await(() -> server.users.size() == 1);
        String first = GCMRegistrar.getRegistrationId(activity);
        // PushServer stores the path after /apiPush/addUser under its fifth field:
        // /apiPush/addUser/102/A/1.0/ID/REG/u1 is stored as "102/A/1.0/ID/REG/u1" under REG.
        String user = "102/A/1.0/" + activity.getUniqueID() + "/";
        assertEquals(user + first + "/u1", server.users.get(first));

        activity.setPushAppId("u1");
        deliverStartedServices();
        await(() -> server.users.size() == 2);
        String second = GCMRegistrar.getRegistrationId(activity);
        assertNotEquals(first, second);
        assertEquals(user + second + "/u1", server.users.get(second));
    }

    @Test
    public void pushMessageNotifiesAndItsLaunchReportsTheConnect() throws Exception {
        // A SEND intent is not a RECEIVE, so it must not notify; the count of exactly one below
        // checks that.
        gcm.withIntent(new Intent("com.google.android.c2dm.intent.SEND").putExtra("ticker", "other")).startCommand(0, 0);
        gcm.withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Sale")
                .putExtra("msg", "Half price").putExtra("ticker", "New sale").putExtra("ud", "ud7")).startCommand(0, 0);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).size() > 0);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New sale", notification.tickerText.toString());
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());

        // Launching the activity with the notification's intent must report one connect, so the
        // map holds a count of 1 for that key.
        Robolectric.buildActivity(WebViewActivity.class, opens).setup();
        await(() -> !server.connects.isEmpty());
        assertEquals("{102/A/1.0/abc/ud7=1}", server.connects.toString());

        gcm.withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ud", "ud8")).startCommand(0, 0);
        // The notification with id 0 is expected to be updated in place, so its content intent
        // comes to carry the newer ud.
        Supplier<String> opensUd = () -> shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("ud");
        await(() -> "ud8".equals(opensUd.get()));
        assertEquals("ud8", opensUd.get());
    }
}
