/*
 * Wraps the WifiManager of the application context. startScan requests a scan, getWifiList returns
 * the results the system holds, and getWifiLevel maps an RSSI onto five levels.
 */
package com.belnedex.common.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {
    private final WifiManager m_wifiManager;

    public WifiAdmin(Context ctx) {
        m_wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        m_wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> list = m_wifiManager.getScanResults();
        // A null list from the manager becomes an empty one, so callers can iterate without a
        // check.
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    /** The signal level 0..4 of an RSSI. */
    public static int getWifiLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
}
