/*
 * Base for the Suning fridge apps. Subclasses supply the model's config, the cloud environment and
 * how a status becomes warnings. This class keeps the warnings in a synchronized map and, outside
 * the remote-service process, binds the daemon service. The daemon becomes reachable through
 * getDameonService once its connection arrives.
 */
package com.belnedex.fridge.suning;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belnedex.common.config.FridgeConfig;
import com.belnedex.common.services.DameonService;
import com.belnedex.common.ui.UMLauncherApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Suning fridge app: its model, its warning list and the daemon that watches its services.
 */
public abstract class SuningBaseApplication extends UMLauncherApplication {
    static final String TAG = "SuningBaseApplication";
    /**
     * LinkedHashMap keeps warnings in insertion order; adding an existing key replaces its text
     * but keeps its place.
     */
    private final Map<String, String> m_warnList = new LinkedHashMap<String, String>();
    private DameonService m_dameonService;
    private final ServiceConnection m_dameonConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only when the daemon runs in this process.
            m_dameonService = ((DameonService.LocalBinder) service).getService();
            onDameonServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_dameonService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The remote-service process skips the bind, so its getDameonService stays null.
        if (!isRemoteService()) {
            bindService(new Intent(this, DameonService.class), m_dameonConnection, BIND_AUTO_CREATE);
        }
    }

    public abstract FridgeConfig getFridgeConfig();

    public abstract String getSuningENV();

    /** Rebuilds the warning list from a new status; true when it changed. */
    public abstract boolean updateWarnList(Object wlObj);

    public String getModel() {
        return getFridgeConfig().getM_FridgeName();
    }

    public synchronized boolean hasWarn(String k) {
        return m_warnList.containsKey(k);
    }

    public synchronized void clearWarn() {
        m_warnList.clear();
    }

    public synchronized void addWarn(String k, String text) {
        m_warnList.put(k, text);
    }

    public void onDameonServiceConnected() {
        Log.d(TAG, "daemon service connected");
    }

    public DameonService getDameonService() {
        // Null before the connection arrives and after the daemon disconnects.
        return m_dameonService;
    }
}
