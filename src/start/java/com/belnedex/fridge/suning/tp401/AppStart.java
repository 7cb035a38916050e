package com.belnedex.fridge.suning.tp401;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: does Android's part under Robolectric. Robolectric creates the application from the
 * manifest; services the app binds are created and bound for real (robolectric.bindRealServices).
 * This opens the MAIN activity, runs the main looper so the timers fire, then runs the steps of
 * -Dsteps (';'-separated: click:ID, send:ACTION[:package], push:JSON), and prints the page's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> processes = new HashMap<>();
    private int delivered = 0;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // the pad's microphone: a quiet room's noise, at 44100 16-bit samples a second
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i < offset + size; i += 2) {
                    buf[i + 1] = (byte) (Math.random() * 16 - 8);
                }
                return size;
            }
        });
        run(2);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> page = (Class<Activity>) Class.forName(main.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(page, main).setup().get();
        run(Integer.getInteger("start.seconds", 5));
        // ActivityManager reports the services that the app started or bound as running
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Intent it : shadowOf(app).getAllStartedServices()) {
            ResolveInfo r = app.getPackageManager().resolveService(it, 0);
            if (r != null) {
                running.add(new ActivityManager.RunningServiceInfo());
                running.get(running.size() - 1).service = new ComponentName(app, r.serviceInfo.name);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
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
                if (a.length > 1) { // Robolectric drops manifest filters' data: hand it over as Android does
                    for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                        ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
                    }
                }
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

    /** Runs the main looper; services of another process get the intents started for them. */
    private void run(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent it : shadowOf(app).getAllStartedServices().subList(delivered, shadowOf(app).getAllStartedServices().size())) {
                ResolveInfo r = app.getPackageManager().resolveService(it, 0);
                if (r != null && !r.serviceInfo.processName.equals(app.getPackageName())) {
                    if (!processes.containsKey(r.serviceInfo.name)) {
                        processes.put(r.serviceInfo.name, Robolectric.buildService(
                                Class.forName(r.serviceInfo.name).asSubclass(Service.class)).create().get());
                    }
                    processes.get(r.serviceInfo.name).onStartCommand(it, 0, ++delivered);
                } else {
                    delivered++;
                }
            }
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
