/*
 * Thin wrappers over the pad's device nodes, Android system services and a root shell, with no
 * state kept between calls. Node reads share readNode, which turns any failure into -1. Node
 * writes report a failure only as a printed stack trace.
 */
package com.belnedex.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.belnedex.common.ui.apps.UMApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The pad's system functions. Device nodes are relative to the working directory, which on the
 * pad is /.
 */
public class SystemUtils {
    static final String IRD_NODE = "sys/devices/platform/ir_sensor/threshold";
    static final String IR_NODE = "sys/devices/platform/ir_sensor/value";
    static final String TEMP_NODE = "sys/devices/virtual/thermal/thermal_zone0/temp";

    /** The node's value as an int, -1 when it can't be read. */
    static int readNode(String path) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                // An empty node makes readLine return null and trim throw. That, a missing file
                // and non-numeric text all land in the catch and give -1, so a node holding -1
                // reads the same as a failure.
                return Integer.parseInt(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** Sets the IR sensor's threshold. */
    public static void setIRDValue(int value) {
        try {
            FileWriter writer = new FileWriter(IRD_NODE);
            // Written as decimal text, so 35 becomes the characters 3 and 5.
            writer.write(String.valueOf(value));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getIRDValue() {
        return readNode(IRD_NODE);
    }

    /** The IR sensor's reading. */
    public static int getIRValue() {
        return readNode(IR_NODE);
    }

    /** The pad's temperature in ℃ (the node holds millidegrees). */
    public static int ReadTemp() {
        int temp = readNode(TEMP_NODE);
        // Integer division drops the fraction: 45678 millidegrees gives 45.
        return temp == -1 ? -1 : temp / 1000;
    }

    public static boolean isServiceExisted(Context ctx, String className) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the list. Only the component's class name is
        // compared, not its package name.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static void wakeScreen() {
        PowerManager pm = (PowerManager) UMApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // The lock releases itself after 10 seconds; ACQUIRE_CAUSES_WAKEUP turns the screen on
        // instead of only keeping it on.
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "SystemUtils:wake").acquire(10 * 1000);
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Reboots into recovery. */
    public static void ROMRecover(Context ctx) {
        ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
    }

    public static void launchSettings(Context ctx) {
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // page.
        ctx.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Turns on adb over Wi-Fi, port 5555. */
    public static void launchWifiADB(Context ctx) {
        // Runs through su without collecting output; restarting adbd makes it listen on the new
        // port.
        ShellUtils.execCommand("setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd", true, false);
    }
}
