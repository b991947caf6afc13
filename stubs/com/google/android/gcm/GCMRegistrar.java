// Stand-in for the GCM client library and Google's GCM service (neither is served here). The
// stand-in service hands out a new registration id on each register() and, as Google's does,
// delivers registration results in REGISTRATION intents started at <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PROPERTY_REG_ID = "regId";

    public static void checkDevice(Context context) {
        // The stand-in device always has the GCM service.
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Answers at once with a new random id and ignores senderIds; the library asks Google's
     * service, which answers later.
     */
    public static void register(Context context, String... senderIds) {
        deliver(context, "registration_id", UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        deliver(context, "unregistered", getRegistrationId(context));
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, String extra, String value) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(packageName, packageName + ".GCMIntentService");
        intent.putExtra(extra, value);
        context.startService(intent);
    }
}
