// Stand-in for the GCM client library's base service (not served here): it hands REGISTRATION
// intents to onRegistered, onUnregistered or onError, keeping the registration id for
// GCMRegistrar.getRegistrationId, and RECEIVE intents to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * This stub ignores the sender ids, while the GCM library's base service keeps them for its
     * own registration calls.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);
}
