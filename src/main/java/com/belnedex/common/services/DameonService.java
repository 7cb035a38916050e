/*
 * Watchdog service: onCreate starts a repeating named UMTimer that calls checkServices every 30
 * seconds, and onDestroy stops that timer. addObserveService pairs a service name with the action
 * used to restart it. checkServices asks SystemUtils.isServiceExisted about each pair and starts
 * any missing service again by its action, limited to this package. A bound client reaches the
 * service object through LocalBinder.
 */
package com.belnedex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.utils.SystemUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The daemon: every CHECK_PERIOD it starts again, by its action, each observed service that is
 * no longer running.
 */
public class DameonService extends Service {
    static final String TAG = "DameonService";
    static final String TIMER_CHECK = "DameonCheck";
    static final int CHECK_PERIOD = 30 * 1000;
    /**
     * Maps a service name to its restart action in insertion order; adding a name again keeps its
     * place but takes the new action.
     */
    private final Map<String, String> m_services = new LinkedHashMap<String, String>();

    public class LocalBinder extends Binder {
        public DameonService getService() {
            return DameonService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UMTimer.getInstance().startTimer(TIMER_CHECK, CHECK_PERIOD, new UMTimer.UMTimerOutListener() {
            @Override
            public void UMTimeOut(String strTimerName) {
                checkServices();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // Stopping the named timer keeps it from calling checkServices on a destroyed service.
        UMTimer.getInstance().stopTimer(TIMER_CHECK);
        super.onDestroy();
    }

    public synchronized void addObserveService(String serviceName, String action) {
        m_services.put(serviceName, action);
    }

    /**
     * Synchronized with addObserveService so the map is not changed while it is iterated; UMTimer
     * runs this on the main thread.
     */
    synchronized void checkServices() {
        for (Map.Entry<String, String> entry : m_services.entrySet()) {
            if (!SystemUtils.isServiceExisted(this, entry.getKey())) {
                Log.i(TAG, "restart " + entry.getKey());
                // setPackage keeps the implicit action from reaching a service in another app.
                startService(new Intent(entry.getValue()).setPackage(getPackageName()));
            }
        }
    }
}
