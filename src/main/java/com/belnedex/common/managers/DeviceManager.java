/*
 * Singleton that keeps a context and reads the Wi-Fi MAC address through it; initContext must run
 * before getMac, or getMac fails on a null context.
 */
package com.belnedex.common.managers;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device's identity: its Wi-Fi MAC address.
 */
public class DeviceManager {
    private static final DeviceManager s_instance = new DeviceManager();
    private Context m_context;

    public static DeviceManager getInstance() {
        return s_instance;
    }

    public void initContext(Context ctx) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an activity alive.
        m_context = ctx.getApplicationContext();
    }

    public String getMac() {
        WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }
}
