package com.belnedex.fridge.suning.tp401;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The start: does Android's part under Robolectric. Robolectric creates the application from the
 * manifest; services the app binds are created and bound for real (robolectric.bindRealServices).
 * This opens the MAIN activity, runs the main looper so the timers fire, then runs the steps of
 * -Dsteps (';'-separated: click:ID, send:ACTION[:package], push:JSON), and prints the page's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        run(2);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> page = (Class<Activity>) Class.forName(main.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(page, main).setup().get();
        run(Integer.getInteger("start.seconds", 5));
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] s = step.split(":", 2);
            if (s[0].equals("click")) {
                activity.findViewById(activity.getResources()
                        .getIdentifier(s[1], "id", app.getPackageName())).performClick();
            } else if (s[0].equals("send")) {
                String[] a = s[1].split(":");
                Intent intent = new Intent(a[0]);
                if (a.length > 1) {
                    intent.setData(Uri.parse("package:" + a[1]));
                }
                app.sendBroadcast(intent);
            } else if (s[0].equals("push")) {
                app.sendBroadcast(new Intent("com.suning.cloud.push.pushservice.action.RESULT")
                        .putExtra("result_message", Base64.encodeToString(
                                s[1].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
            run(2);
        }
        ShadowLog.stream = null;
        System.out.println("==== " + page.getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void print(View v) {
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": "
                    + ((TextView) v).getText() + (v.isShown() ? "" : "  (hidden)"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
