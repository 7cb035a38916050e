/*
 * Robolectric tests of the application class: what onCreate starts in the main process and skips
 * in a ":push" process, how screen broadcasts and the push-register timer resend the register
 * request, how onTerminate reverses startup, how door-alarm flags drive the warning list, and how
 * the service daemon, the package receiver and fridge model selection behave. Every test first
 * calls TestSupport.reset(), because static caches and timers outlive Robolectric's reset between
 * tests. started() drains Robolectric's record of started services, so each call sees only the
 * services started since the last call or clear.
 */
package com.belnedex.fridge.suning.tp401;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.common.timer.UMTimer;
import com.belnedex.fridge.suning.config.SuningFridgeConfig;
import com.belnedex.fridge.suning.tp401.manager.PackageManagerReceiver;
import com.belnedex.fridge.suning.tp401.services.SuningControlService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Action of the service start that onCreate issues, the daemon reissues and onTerminate stops.
     */
    static final String START = "com.suning.cloud.push.pushservice.action.START";
    /**
     * Action of push-method requests; started() reports these as action, method, app id and MAC
     * joined by spaces.
     */
    static final String METHOD = "com.suning.cloud.push.pushservice.action.METHOD";
    /**
     * Action of the control-service intent, expected among the startup requests and as the service
     * stopped when the app's own package is removed.
     */
    static final String CONTROL = "com.belnedex.common.services.IControlService";
    SuningApplication app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = (SuningApplication) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    List<String> started() {
        List<String> actions = new ArrayList<String>();
        for (Intent it; (it = shadowApp.getNextStartedService()) != null; ) {
            // Only intents with a method extra get the suffix; a missing MAC prints as null, so an
            // unregister reads "... unregister YOUR_PUSH_APP_ID null".
            actions.add(it.getAction() + (it.hasExtra("method") ? " " + it.getStringExtra("method")
                    + " " + it.getStringExtra("appid") + " " + it.getStringExtra("mac") : ""));
        }
        return actions;
    }

    /**
     * The screen receiver is recognised by its ACTION_SCREEN_ON filter, which is how tests tell
     * that startup registered it and termination removed it.
     */
    boolean screenReceiver() {
        for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startInMainProcess() throws Exception {
        // The node starts at "0"; startup writes 800 into it and logs "IRVal=800" as the second
        // entry under its tag.
        File ird = TestSupport.node("sys/devices/platform/ir_sensor/threshold", "0");
        shadowApp.clearStartedServices();
        app.onCreate();
        // Startup posts part of its work to the main looper, and that work must run before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(started().containsAll(List.of(START, METHOD + " register YOUR_PUSH_APP_ID 02:00:00:00:00:00", CONTROL)));
        assertEquals("800", Files.readString(ird.toPath()));
        assertEquals("IRVal=800", ShadowLog.getLogsForTag("SuningApplication").get(1).msg);
        assertTrue(ShadowLog.getLogsForTag("UMStatistics").get(0).msg.endsWith("key=YOUR_STATISTICS_APP_KEY model=KOD231XGA"));
        assertTrue(screenReceiver());
        assertTrue(UMTimer.getInstance().isRunning(SuningApplication.TIMER_PUSH_SERVER_REGISTER));
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNotNull(app.getDameonService());
    }

    @Test
    public void secondProcessStartsNothing() {
        // A process entry named after the package plus ":push" with this test's pid makes
        // isRemoteService() true.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        assertTrue(app.isRemoteService());
        shadowApp.clearStartedServices();
        // An equal binding count after onCreate shows that onCreate bound nothing new.
        int bound = shadowApp.getBoundServiceConnections().size();
        app.onCreate();
        assertEquals(Collections.emptyList(), started());
        assertEquals(bound, shadowApp.getBoundServiceConnections().size());
    }

    @Test
    public void screenOnOffAndPushTimer() throws Exception {
        shadowApp.clearStartedServices();
        // SCREEN_ON sends a register request and a "screen.on.ad" broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(started().contains(METHOD + " register YOUR_PUSH_APP_ID 02:00:00:00:00:00"));
        assertTrue(shadowApp.getBroadcastIntents().stream().anyMatch(i -> "screen.on.ad".equals(i.getAction())));
        // Ten minutes of looper time fire the push-register timer; because started() already
        // drained the first request, finding it again proves that a second one was sent.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(started().contains(METHOD + " register YOUR_PUSH_APP_ID 02:00:00:00:00:00"));

        // The integer 3 is expected back as the string "3" in the um_config preferences after
        // SCREEN_OFF; the loop polls up to 50 times 20 ms, about one second, for the key to
        // appear.
        UMConfigStorage.setConfigValue("ChillTemp", 3);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 50 && !app.getSharedPreferences("um_config", 0).contains("ChillTemp"); i++) {
            Thread.sleep(20);
        }
        assertEquals("3", app.getSharedPreferences("um_config", 0).getString("ChillTemp", null));
    }

    @Test
    public void terminateUndoesStart() {
        shadowApp.clearStartedServices();
        // Termination removes the screen receiver, stops the register timer, sends one unregister
        // request and stops the START service.
        app.onTerminate();
        assertFalse(screenReceiver());
        assertFalse(UMTimer.getInstance().isRunning(SuningApplication.TIMER_PUSH_SERVER_REGISTER));
        assertEquals(List.of(METHOD + " unregister YOUR_PUSH_APP_ID null"), started());
        assertEquals(START, shadowApp.getNextStoppedService().getAction());
        app.onCreate(); // Robolectric terminates the app itself after the test
    }

    @Test
    public void doorAlarmWarnings() {
        // updateWarnList returns true when the list changed: flags 1/0 add the two-minute warning,
        // 1/1 replace it with the five-minute one, 0/0 clear it, and a repeated 0/0 changes
        // nothing and returns false.
        assertTrue(app.updateWarnList(alarms("1", "0")));
        assertTrue(app.hasWarn("ChillDoorOpen2MAlarm"));
        assertTrue(app.updateWarnList(alarms("1", "1")));
        assertTrue(app.hasWarn("ChillDoorOpen5MAlarm"));
        assertFalse(app.hasWarn("ChillDoorOpen2MAlarm"));
        assertTrue(app.updateWarnList(alarms("1", "1"))); // the 2-minute flag never matches the list then
        assertTrue(app.hasWarn("ChillDoorOpen5MAlarm"));
        assertTrue(app.updateWarnList(alarms("0", "0")));
        assertFalse(app.hasWarn("ChillDoorOpen5MAlarm"));
        assertFalse(app.updateWarnList(alarms("0", "0")));
    }

    static com.belnedex.common.entities.UMDB alarms(String m2, String m5) {
        com.belnedex.common.entities.UMDB db = new com.belnedex.common.entities.UMDB();
        db.setValue("ChillDoorOpen2MAlarm", m2);
        db.setValue("ChillDoorOpen5MAlarm", m5);
        return db;
    }

    @Test
    public void daemonRestartsStoppedServices() {
        ShadowLooper.idleMainLooper();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SuningControlService.class);
        // With only the control service reported running, the check after 30 s starts exactly the
        // START service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowApp.clearStartedServices();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(List.of(START), started());
    }

    @Test
    public void packageReplacedStopsCommService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SuningControlService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own package being replaced stops nothing while no service runs; once the
        // control service runs, another package's replacement and the app's own addition still
        // stop nothing, and only removal of the app's package stops it.
        send(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName());
        assertNull(shadowApp.getNextStoppedService());
        shadowOf(am).setServices(List.of(running));
        send(Intent.ACTION_PACKAGE_REPLACED, "com.other");
        send(Intent.ACTION_PACKAGE_ADDED, app.getPackageName());
        assertNull(shadowApp.getNextStoppedService());
        send(Intent.ACTION_PACKAGE_REMOVED, app.getPackageName());
        assertEquals(CONTROL, shadowApp.getNextStoppedService().getAction());
    }

    // Robolectric drops the manifest filter's data scheme, so the intent goes to the receiver as Android hands it
    void send(String action, String pkg) {
        new PackageManagerReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Test
    public void fridgeModels() {
        // Lower-case kod231xga and an unknown name both return false and leave the stored name
        // empty; bcd302wgea succeeds and is stored upper-case, and switching back to KOD231XGA
        // stores that name while the config reports the lower-case id.
        assertFalse(SuningFridgeConfig.setFridgeConfig("kod231xga"));
        assertFalse(SuningFridgeConfig.setFridgeConfig("nope"));
        assertEquals("", UMConfigStorage.getConfigValue(SuningFridgeConfig.OptionFridgeName, ""));
        assertTrue(SuningFridgeConfig.setFridgeConfig("bcd302wgea"));
        assertEquals("BCD302WGEA", UMConfigStorage.getConfigValue(SuningFridgeConfig.OptionFridgeName, ""));
        assertTrue(SuningFridgeConfig.setFridgeConfig("KOD231XGA"));
        assertEquals("kod231xga", SuningFridgeConfig.getFridgeConfig().getM_FridgeID());
        assertEquals("KOD231XGA", UMConfigStorage.getConfigValue(SuningFridgeConfig.OptionFridgeName, ""));
    }
}
