/*
 * A runner, not a check: it asserts nothing, and for each line it prints the call, its result and
 * the new log lines to standard out. run splits each line into words, call finds a method by name
 * and argument count, and convert turns each word into the parameter's primitive type. The logged
 * field carries the log position from one printLogs call to the next.
 */
package com.pelsatro.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evritro.applicationchecker.ApplicationChecker;
import com.evritro.detectstory.GCMIntentService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: plays the Unity scripts' part, with Robolectric playing Android. It launches
 * WebViewActivity from the launcher (with the extra "ud" when -Dunity.ud is given), then makes the
 * calls of the file named by -Dunity.calls, one a line: "methodName arg ..." on
 * UnityPlayer.currentActivity, "ApplicationChecker.methodName arg ..." statically. An argument
 * with spaces goes in double quotes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // getLaunchIntentForPackage gives null when no launcher activity is declared for that
        // package, and then putExtra throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evritro.detectstory");
        if (System.getProperty("unity.ud") != null) {
            launch.putExtra("ud", System.getProperty("unity.ud"));
        }
        Robolectric.buildActivity(WebViewActivity.class, launch).setup();
        System.out.println("launched " + launch.getComponent().getClassName());
        printLogs();
        // One GCM service is created up front and receives every service intent that any call
        // starts.
        ServiceController<GCMIntentService> gcm = Robolectric.buildService(GCMIntentService.class).create();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            List<String> words = new ArrayList<String>();
            // A quoted run keeps its spaces and loses its quotes; anything else splits at
            // whitespace. For example, "load \"a b\" true" gives [load, a b, true], and "" gives
            // an empty argument.
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            // A blank line yields no words and is skipped, so it prints nothing.
            if (words.isEmpty()) {
                continue;
            }
            String name = words.remove(0);
            String result;
            try {
                result = call(name, words);
            } catch (InvocationTargetException e) {
                result = e.getCause().toString();
            } catch (Exception e) {
                result = e.toString();
            }
            // Android runs what the call posted and starts the services it asked for.
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                gcm.withIntent(service).startCommand(0, 0);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            System.out.println(name + "(" + String.join(", ", words) + ") -> " + result);
            printLogs();
        }
    }

    /**
     * Index of the first ShadowLog entry not yet looked at.
     */
    private int logged = 0;

    /** Prints what the stand-in engine and the analytics stand-in logged since last time. */
    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Every entry moves logged forward, even one with another tag, so no entry is examined
        // twice.
        for (; logged < logs.size(); logged++) {
            if (logs.get(logged).tag.equals("Unity") || logs.get(logged).tag.equals("GoogleAnalytics")) {
                System.out.println("  " + logs.get(logged).tag + ": " + logs.get(logged).msg);
            }
        }
    }

    private static String call(String name, List<String> args) throws Exception {
        // The launch in run sets this; if it is still null, getClass below throws and run prints
        // that as the result.
        Object target = UnityPlayer.currentActivity;
        List<Method> methods = new ArrayList<Method>();
        if (name.startsWith("ApplicationChecker.")) {
            target = null;
            name = name.substring("ApplicationChecker.".length());
            // getDeclaredMethods also finds private methods, and setAccessible below lets them be
            // called; for the activity, getMethods finds only public ones, including inherited
            // ones.
            methods.addAll(Arrays.asList(ApplicationChecker.class.getDeclaredMethods()));
        } else {
            methods.addAll(Arrays.asList(target.getClass().getMethods()));
        }
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            // The first method with this name and argument count wins, so among overloads with
            // equal counts the choice depends on reflection's order, which is not specified.
            if (method.getName().equals(name) && types.length == args.size()) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(types[i], args.get(i));
                }
                method.setAccessible(true);
                // The target is null for the static ApplicationChecker methods.
                Object result = method.invoke(target, values);
                // A void method prints "done", and a null result prints "null".
                return method.getReturnType() == void.class ? "done" : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String value) {
        // Only these four primitive types are parsed; any other parameter gets the raw string.
        // parseBoolean yields false for anything but "true" in any case, while the numeric parsers
        // throw NumberFormatException.
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        }
        return value;
    }
}
