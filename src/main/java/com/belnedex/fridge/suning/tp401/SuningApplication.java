/*
 * Sets up the app's main process. It starts the Suning push client and registers it with the
 * device MAC, sets the IR threshold, starts statistics and listens for screen on and off. onCreate
 * and each screen-on start a named timer, with period 10 * 60 * 1000 = 600000 and listener
 * ReRegisterPushServer, so a screen-on also re-registers at once. Screen-off only flushes cached
 * preferences. updateWarnList turns two refrigerator-door alarm flags from the device DB into at
 * most one warning. onTerminate undoes the receiver, timer and push setup.
 */
package com.belnedex.fridge.suning.tp401;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.suning.cloud.push.pushservice.PushManager;
import com.belnedex.common.config.FridgeConfig;
import com.belnedex.common.entities.UMDB;
import com.belnedex.common.event.UmEvent;
import com.belnedex.common.managers.DeviceManager;
import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.utils.SharedPreferencesCacheUtil;
import com.belnedex.common.utils.SystemUtils;
import com.belnedex.common.voice.IFlyTTS;
import com.belnedex.common.voice.TTSManager;
import com.belnedex.fridge.suning.SuningBaseApplication;
import com.belnedex.fridge.suning.config.SuningFridgeConfig;
import com.belnedex.fridge.suning.tp401.services.SuningControlService;
import com.belnedex.model.statistics.logic.UMStatistics;

public class SuningApplication extends SuningBaseApplication {
    private static final String TAG = "SuningApplication";
    public static final String TIMER_PUSH_SERVER_REGISTER = "PushServerRegister";
    public static final int TIMER_PUSH_SERVER_REGISTER_CIRCLE = 10 * 60 * 1000;
    private static final String PUSH_SERVICE_ACTION = "com.suning.cloud.push.pushservice.action.START";
    private static final String PUSH_SERVICE_APPID = "YOUR_PUSH_APP_ID";
    private static final String SUNING_PUSH_SERVICE_NAME = "com.suning.cloud.push.pushservice.PushService";

    private static final String SUNING_ENV = "PRD";

    public static final int THRESHOLD_IR = 800;

    /**
     * Re-initialises DeviceManager with the application context before reading the MAC, so the
     * timer and the receiver can both call this without relying on earlier setup.
     */
    void ReRegisterPushServer() {
        DeviceManager.getInstance().initContext(getApplicationContext());
        String deviceMac = DeviceManager.getInstance().getMac();
        PushManager.register(getApplicationContext(), PUSH_SERVICE_APPID, "",
                deviceMac);
    }

    UMTimer.UMTimerOutListener m_registerPushTimerOutListener = new UMTimer.UMTimerOutListener() {
        @Override
        public void UMTimeOut(String strTimerName) {
            ReRegisterPushServer();
        }

    };

    private BroadcastReceiver m_bcRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent it) {
            // Only these two actions are in the filter registered in onCreate, so no other branch
            // is needed.
            if (it.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                ReRegisterPushServer();
                UmEvent.get().fireEvent("screen.on.ad", null);
                // Starts the same named timer that onCreate started, with the same period and
                // listener.
                UMTimer.getInstance().startTimer(
                        TIMER_PUSH_SERVER_REGISTER,
                        TIMER_PUSH_SERVER_REGISTER_CIRCLE,
                        m_registerPushTimerOutListener);
            } else if (it.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                SharedPreferencesCacheUtil.saveAllASync();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate() so the value is in place during the base class setup.
        m_multiApk = true;

        super.onCreate();

        // Everything below runs only in the main process.
        if (isRemoteService()) { // 如果是第二进程
            return;
        }

        Log.d(TAG, "启动苏宁Push服务");
        Intent intentP = new Intent(PUSH_SERVICE_ACTION);
        intentP.addCategory(Intent.CATEGORY_DEFAULT);
        intentP.setPackage(getPackageName());
        // setPackage limits the intent to this app's own package, which Android requires for a
        // service intent that does not name a component.
        startService(intentP); // 启动Push服务
        // 注册Push服务
        DeviceManager.getInstance().initContext(getApplicationContext());
        // Passes the MAC as the last argument, matching what ReRegisterPushServer sends later.
        PushManager.register(this, PUSH_SERVICE_APPID, "",
                DeviceManager.getInstance().getMac());

        SystemUtils.setIRDValue(THRESHOLD_IR);
        Log.d(TAG, "IRVal=" + SystemUtils.getIRDValue());

        // 初始化统计服务
        UMStatistics.getInstance().init(this, "YOUR_STATISTICS_APP_KEY",
                getModel());

        // init SCreen
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(m_bcRecevier, filter);

        // First start of the re-register timer; the screen-on branch starts it again.
        UMTimer.getInstance().startTimer(TIMER_PUSH_SERVER_REGISTER,
                TIMER_PUSH_SERVER_REGISTER_CIRCLE, m_registerPushTimerOutListener);

        TTSManager.createInstance(IFlyTTS.class);
    }

    /**
     * Throws ClassCastException if the base singleton is some other subclass.
     */
    public static SuningApplication getUMInstance() {
        return (SuningApplication)SuningApplication.getInstance();
    }

    @Override
    public FridgeConfig getFridgeConfig() {
        return SuningFridgeConfig.getFridgeConfig();
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(m_bcRecevier);
        UMTimer.getInstance().stopTimer(
                TIMER_PUSH_SERVER_REGISTER);
        PushManager.unregister(this, PUSH_SERVICE_APPID, "");  // 反注册

        Intent intentP = new Intent(PUSH_SERVICE_ACTION);
        intentP.addCategory(Intent.CATEGORY_DEFAULT);
        intentP.setPackage(getPackageName());
        stopService(intentP); // 停止Push服务

        super.onTerminate();
    }

    @Override
    public boolean updateWarnList(Object wlObj) {
        UMDB db = (UMDB)wlObj;
        boolean ret = false;

        // ret becomes true when either alarm's flag ("1" or not) disagrees with whether that
        // warning is currently held.
        if(db.getValue("ChillDoorOpen2MAlarm").equals("1")!=hasWarn("ChillDoorOpen2MAlarm")) {
            ret = true;
        }
        if(db.getValue("ChillDoorOpen5MAlarm").equals("1")!=hasWarn("ChillDoorOpen5MAlarm")) {
            ret = true;
        }

        if(ret) {
            // Rebuilds the list with at most one entry, and the 5-minute alarm takes priority over
            // the 2-minute one. Example: no warnings are held, 2M is "1" and 5M is "0". The 2M
            // check differs, so the list is cleared and only the 2-minute warning is added. The
            // next identical call finds both flags in agreement and returns false.
            clearWarn();
            if(db.getValue("ChillDoorOpen5MAlarm").equals("1")) {
                addWarn("ChillDoorOpen5MAlarm", "冷藏门开5分钟报警");
            } else if(db.getValue("ChillDoorOpen2MAlarm").equals("1")) {
                addWarn("ChillDoorOpen2MAlarm", "冷藏门开2分钟报警");
            }
        }

        // true means the warning list was rebuilt.
        return ret;
    }

    @Override
    public void onDameonServiceConnected() {
        super.onDameonServiceConnected();
        //增加监控服务，如果后边有其他需要监控的服务，按照这种方式添加
        getDameonService().addObserveService(SUNING_PUSH_SERVICE_NAME, PUSH_SERVICE_ACTION);
        getDameonService().addObserveService(SuningControlService.class.getName(),
                "com.belnedex.common.services.IControlService");
    }

    @Override
    public String getSuningENV() {
        return SUNING_ENV;
    }

}
