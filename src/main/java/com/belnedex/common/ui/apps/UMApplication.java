/*
 * Base Application that stores itself as the static instance and gives DeviceManager its context
 * in onCreate, so getInstance and getDeviceCode work only after that. isRemoteService finds this
 * process's pid among the running processes and compares its name with the package name.
 */
package com.belnedex.common.ui.apps;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.belnedex.common.managers.DeviceManager;

public class UMApplication extends Application {
    private static UMApplication s_instance;

    public static UMApplication getInstance() {
        return s_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        DeviceManager.getInstance().initContext(this);
    }

    /** The device code is the Wi-Fi MAC. */
    public String getDeviceCode() {
        return DeviceManager.getInstance().getMac();
    }

    /** True in a process of this app other than the main one. */
    public boolean isRemoteService() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                // The main process is named after the package, so any other name, such as the
                // package name with a suffix, counts as remote.
                return !getPackageName().equals(info.processName);
            }
        }
        // A pid with no matching entry counts as the main process.
        return false;
    }
}
