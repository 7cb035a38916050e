/*
 * Drives the whole app headless in one JUnit method. start prints the log so far and feeds the
 * microphone fake noise. It then opens the launch activity and replays each step, calling run
 * after every one, and finally dumps the views. run is the only clock: it advances the main looper
 * in 100 ms slices and after each slice plays Android's process and service bookkeeping. It also
 * reports new activities, reboots, wake locks and dialogs. The fields carry that bookkeeping
 * between calls; delivered and reboots only grow.
 */
package com.belnedex.fridge.suning.tp401;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: does Android's part under Robolectric. Robolectric creates the application from the
 * manifest; services the app binds are created and bound for real (robolectric.bindRealServices).
 * This opens the MAIN activity, runs the main looper so the timers fire, then runs the steps of
 * -Dsteps (';'-separated: click:ID[*N], dialog:BUTTON, send:ACTION[:package], push:JSON,
 * message:JSON, wait:SECONDS), and prints the page, an open dialog and the latest toast. What the
 * app asks of Android (activities, reboots, wake locks) is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services of another process, built here by class name and reused on later starts.
     */
    private final Map<String, Service> processes = new HashMap<>();
    /**
     * Class names of services started and not yet stopped, in start order; run turns this set into
     * ActivityManager's running list.
     */
    private final Set<String> running = new LinkedHashSet<>();
    /**
     * How many started-service intents run has already handled; the list only grows, so this
     * indexes its first new entry.
     */
    private int delivered = 0;
    private int reboots = 0;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last showing dialog, used by dialog steps and the final print.
     */
    private AlertDialog dialog;

    @Test
    public void start() throws Exception {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) { // the log from before the test method
            // Log types run from VERBOSE = 2 to ASSERT = 7, so subtracting 2 indexes VDIWEA: a
            // WARN (5) prints W.
            System.out.println("VDIWEA".charAt(l.type - 2) + "/" + l.tag + ": " + l.msg);
        }
        ShadowLog.stream = System.out;
        // the pad's microphone: a quiet room's noise, at 44100 16-bit samples a second
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 88200 seconds keeps real time, since 44100 samples × 2 bytes
                    // pass each second: 4410 bytes take 50 ms.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i < offset + size; i += 2) {
                    // Samples are little-endian, so only the high byte is set, to -8..7 after the
                    // cast truncates; a high byte of 3 gives a sample near 768.
                    buf[i + 1] = (byte) (Math.random() * 16 - 8);
                }
                return size;
            }
        });
        // Two seconds for anything the application scheduled while starting, before any page
        // opens.
        run(2);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> page = (Class<Activity>) Class.forName(main.getComponent().getClassName());
        // setup takes the page through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(page, main).setup().get();
        // start.seconds, default 5, lets the page's timers run before the first step.
        run(Integer.getInteger("start.seconds", 5));
        // With no steps, the split yields one empty step that matches no action and only waits 2
        // seconds.
        for (String step : System.getProperty("steps", "").split(";")) {
            // Limit 2 keeps everything after the first colon together, so JSON containing colons
            // stays whole.
            String[] s = step.split(":", 2);
            if (s[0].equals("click")) { // ID*N clicks N times at tap speed
                // click:ID*3 splits into ID and 3 and clicks three times; with no count, it clicks
                // once.
                String[] c = s[1].split("\\*");
                View v = activity.findViewById(activity.getResources().getIdentifier(c[0], "id", app.getPackageName()));
                for (int i = 0; i < (c.length > 1 ? Integer.parseInt(c[1]) : 1); i++) {
                    v.performClick();
                }
            } else if (s[0].equals("dialog")) {
                // NEUTRAL (-3), NEGATIVE (-2) and POSITIVE (-1) are consecutive, so this tries all
                // three and clicks each one whose text matches.
                for (int b = AlertDialog.BUTTON_NEUTRAL; b <= AlertDialog.BUTTON_POSITIVE; b++) {
                    if (s[1].contentEquals(dialog.getButton(b).getText())) {
                        dialog.getButton(b).performClick();
                    }
                }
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
            } else if (s[0].equals("push") || s[0].equals("message")) { // the push SDK's two actions
                boolean push = s[0].equals("push");
                // The JSON goes Base64-encoded on one line, e.g. {"a":1} as eyJhIjoxfQ==, under
                // result_message for push and message for message.
                app.sendBroadcast(new Intent("com.suning.cloud.push.pushservice.action." + (push ? "RESULT" : "MESSAGE"))
                        .putExtra(push ? "result_message" : "message", Base64.encodeToString(
                                s[1].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
            // Each step gets 2 seconds of looper time afterwards; wait:N gets N seconds instead
            // and does nothing else.
            run(s[0].equals("wait") ? Integer.parseInt(s[1]) : 2);
        }
        ShadowLog.stream = null;
        System.out.println("==== " + page.getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        print(activity.getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) {
            printDialog();
        }
        System.out.println("==== toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs the main looper; services of another process get the intents started for them, and
     * ActivityManager reports the services started and not stopped since as running.
     */
    private void run(int seconds) throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Ten 100 ms slices a second: run(2) advances the clock in 20 slices and checks Android's
        // records after each one.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only intents from index delivered onward are new; each is counted once, either here
            // or by the ++delivered below.
            for (Intent it : shadowOf(app).getAllStartedServices().subList(delivered, shadowOf(app).getAllStartedServices().size())) {
                ResolveInfo r = app.getPackageManager().resolveService(it, 0);
                if (r != null) {
                    running.add(r.serviceInfo.name);
                }
                // A service in a separate process gets onStartCommand directly from here, with the
                // running count as startId. A service in the app's own process, or one that does
                // not resolve, is only counted.
                if (r != null && !r.serviceInfo.processName.equals(app.getPackageName())) {
                    // Built and created on its first start, then reused, so its state carries
                    // across starts.
                    if (!processes.containsKey(r.serviceInfo.name)) {
                        processes.put(r.serviceInfo.name, Robolectric.buildService(
                                Class.forName(r.serviceInfo.name).asSubclass(Service.class)).create().get());
                    }
                    processes.get(r.serviceInfo.name).onStartCommand(it, 0, ++delivered);
                } else {
                    delivered++;
                }
            }
            for (Intent it; (it = shadowOf(app).getNextStoppedService()) != null; ) {
                ResolveInfo r = app.getPackageManager().resolveService(it, 0);
                running.remove(r == null ? null : r.serviceInfo.name);
            }
            // Rebuilt every slice, so ActivityManager.getRunningServices reports each started
            // service until it stops.
            List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
            for (String name : running) {
                services.add(new ActivityManager.RunningServiceInfo());
                services.get(services.size() - 1).service = new ComponentName(app, name);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
            // Android's record of what the app asked of it
            for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("Android: start activity " + it);
            }
            // reboots indexes the growing list of reasons, so each reboot prints once.
            for (; reboots < shadowOf(pm).getRebootReasons().size(); reboots++) {
                System.out.println("Android: reboot " + shadowOf(pm).getRebootReasons().get(reboots));
            }
            // Compared by identity, so each new lock prints once.
            if (ShadowPowerManager.getLatestWakeLock() != wakeLock) {
                wakeLock = ShadowPowerManager.getLatestWakeLock();
                System.out.println("Android: wake lock " + shadowOf(wakeLock).getTag() + " (screen on)");
            }
            // Before any dialog both sides are null and the check stops there; a new dialog is
            // taken only once it is showing.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                printDialog();
            }
        }
    }

    private void printDialog() {
        System.out.print("==== dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        // Runs from POSITIVE (-1) down to NEUTRAL (-3), printing only the buttons that are shown.
        for (int b = AlertDialog.BUTTON_POSITIVE; b >= AlertDialog.BUTTON_NEUTRAL; b--) {
            System.out.print(dialog.getButton(b).isShown() ? " [" + dialog.getButton(b).getText() + "]" : "");
        }
        System.out.println();
    }

    private static void print(View v) {
        // Only TextViews and ProgressBars with an id print. A ProgressBar prints its progress over
        // max, e.g. 30/100, and a CompoundButton, being a TextView, adds its check mark.
        if ((v instanceof TextView || v instanceof ProgressBar) && v.getId() != View.NO_ID) {
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": "
                    + (v instanceof TextView ? ((TextView) v).getText() : ((ProgressBar) v).getProgress()
                            + "/" + ((ProgressBar) v).getMax())
                    + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "  [x]" : "  [ ]") : "")
                    + (v.isShown() ? "" : "  (hidden)"));
        }
        // Children print depth-first in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
