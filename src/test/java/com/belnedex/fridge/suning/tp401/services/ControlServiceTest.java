/*
 * Tests a SuningControlService created apart from the app and called through its binder stub. The
 * tests cover loading stored settings at start, how mode flags rewrite setpoints, the fast-freeze
 * countdown, reactions to board frames, comm-error detection and pausing the send frame. setUp
 * first pauses the app's own service so that only the test instance polls the simulated board. It
 * also stores ChillTemp "3" before create, so that start can load it.
 */
package com.belnedex.fridge.suning.tp401.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.common.entities.UMDB;
import com.belnedex.common.managers.StatusManager;
import com.belnedex.common.services.IControlService;
import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.ui.UMLauncherApplication;
import com.belnedex.fridge.suning.protocol.kod231xga.KOD231XGAProtocol;
import com.belnedex.fridge.suning.tp401.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
    SuningControlService svc;
    IControlService cs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowLooper.idleMainLooper();
        // the app's own bound instance stops polling: on the pad one service talks to the board
        UMLauncherApplication.getInstance().getCommService().pause();
        UMConfigStorage.setConfigValue("ChillTemp", "3");
        svc = Robolectric.buildService(SuningControlService.class).create().get();
        // asInterface on a binder from the same process returns the local object, so calls run
        // directly without marshalling.
        cs = IControlService.Stub.asInterface(svc.onBind(null));
    }

    String v(String k) throws Exception {
        return cs.getValue(k);
    }

    /**
     * Reads each space-separated key and joins the values with spaces, e.g. keys "ChillTemp
     * VarTemp" give "3 0"; the key string doubles as the failure message.
     */
    void assertValues(String keys, String values) throws Exception {
        StringBuilder got = new StringBuilder();
        for (String k : keys.split(" ")) {
            got.append(got.length() == 0 ? "" : " ").append(v(k));
        }
        assertEquals(keys, values, got.toString());
    }

    @Test
    public void startLoadsStoredSettings() throws Exception {
        // ChillTemp 3 comes from storage, while VarTemp 0 and FreezeTemp -18 are defaults.
        assertValues("PadInitCmplt NoKeyTimeout ChillTemp VarTemp FreezeTemp", "1 1 3 0 -18");
        UMDB first = new UMDB();
        // onStatusInit seeds the sensor readings from the setpoints, so ChillSensorTemp starts at
        // 3 until the first board answer makes it 5.
        svc.onStatusInit(first);
        assertEquals("3 -18", first.getValue("ChillSensorTemp") + " " + first.getValue("FreezeSensorTemp"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the simulated board: sensors mirror the model's defaults
        assertValues("ChillSensorTemp VarSensorTemp FreezeSensorTemp EnvSensorTemp PadCommErr MainSoftVersion",
                "5 0 -18 22 0 1.0");
    }

    @Test
    public void modeRules() throws Exception {
        String temps = "ChillTemp VarTemp FreezeTemp Fresh Holiday FastFreeze";
        // Fresh sets the chill setpoint to 5; Holiday sets chill and variable to 14 and clears
        // Fresh; FastFreeze drops the freezer to -23.
        cs.update("Fresh", "1");
        assertValues(temps, "5 0 -18 1 0 0");
        cs.update("Holiday", "1");
        assertValues(temps, "14 14 -18 0 1 0");
        cs.update("ChillTemp", "4");             // a new chill setpoint ends holiday
        assertValues(temps, "4 0 -18 0 0 0");
        cs.update("FastFreeze", "1");
        assertValues(temps, "4 0 -23 0 0 1");
        cs.update("FreezeTemp", "-20");          // a new freezer setpoint ends fast freeze
        assertValues(temps, "4 0 -20 0 0 0");
        cs.update("Holiday", "1");
        UMDB db = new UMDB();
        db.setValue("Holiday", "0");
        db.setValue("ChildLock", "1");           // with ChildLock nothing is written back
        cs.updateDB(db);
        // Holiday reads 0 after the DB update, but the 14/14 setpoints stay; only a direct Holiday
        // 0 restores 4 and 0.
        assertValues(temps, "14 14 -20 0 0 0");
        cs.update("Holiday", "0");
        assertValues(temps, "4 0 -20 0 0 0");
        cs.update("Fresh", "1");
        cs.update("VarRoomClose", "1");          // room close restores the backups
        assertValues(temps + " VarRoomClose", "4 0 -20 0 0 0 1");
        assertEquals("-20", UMConfigStorage.getConfigValue("FreezeTemp", ""));
        ShadowLooper.idleMainLooper();
        // After the looper runs, byte 3 of the send frame holds chill setpoint 4, byte 5 holds
        // freezer setpoint -20 read as a signed byte, and byte 7 is 1.
        int[] frame = cs.getSendBytes();
        assertEquals(4, frame[3]);
        assertEquals(-20, (byte) frame[5]);
        assertEquals(1, frame[7]);
    }

    @Test
    public void fastFreezeTimer() throws Exception {
        // With ShortTime set and FastFreeze started at time zero, fast freeze is still on after
        // 300 s and over by 302 s, when the freezer returns to the -19 set before it.
        cs.update("ShortTime", "1");
        cs.update("FreezeTemp", "-19");
        cs.update("FastFreeze", "1");
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        cs.update("FastFreeze", "1");            // does not restart the timer
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertValues("FastFreeze FreezeTemp", "1 -23");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertValues("FastFreeze FreezeTemp", "0 -19");
        cs.update("FastFreeze", "1");
        assertTrue(UMTimer.getInstance().isRunning(SuningControlService.TIMER_FASTFREEZE));
        cs.update("FastFreeze", "0");
        assertFalse(UMTimer.getInstance().isRunning(SuningControlService.TIMER_FASTFREEZE));
        cs.update("FastFreeze", "1");
        cs.update("Fresh", "1");                 // fresh mode ends fast freeze and its countdown
        ShadowLooper.idleMainLooper(302, TimeUnit.SECONDS);
        // Once fresh mode has ended fast freeze, the old countdown changes nothing: FastFreeze
        // stays 0, with chill 5 and freezer -18.
        assertValues("Fresh FastFreeze ChillTemp FreezeTemp", "1 0 5 -18");
    }

    /**
     * Builds a one-key DB for onSerialReceived.
     */
    static UMDB board(String k, String value) {
        UMDB db = new UMDB();
        db.setValue(k, value);
        return db;
    }

    @Test
    public void boardFrames() throws Exception {
        cs.update("FastFreeze", "1");
        // A FastFreezeCmplt frame ends fast freeze at once and restores -18.
        svc.onSerialReceived(board("FastFreezeCmplt", "1"));
        assertValues("FastFreeze FreezeTemp", "0 -18");

        // the board ends fast freeze: cleared 10 s later only if the status still reads 0
        cs.update("FastFreeze", "1");
        svc.onSerialReceived(board("FastFreeze", "0"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertValues("FastFreeze FreezeTemp", "1 -23");
        svc.onSerialReceived(board("FastFreeze", "0"));
        // Setting the status to 0 is what lets the delayed check clear fast freeze.
        StatusManager.getInstance().GetCurrentStatus().setValue("FastFreeze", "0");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertValues("FastFreeze FreezeTemp", "0 -18");

        ShadowPowerManager.clearWakeLocks();
        // With the door already open in the status, another open frame takes no wake lock; only a
        // change from closed to open acquires one.
        cs.update("ChillRoomDoorOpen", "1");
        svc.onSerialReceived(board("ChillRoomDoorOpen", "1"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        cs.update("ChillRoomDoorOpen", "0");
        svc.onSerialReceived(board("ChillRoomDoorOpen", "1"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void silentBoardSetsCommError() throws Exception {
        // Pointing the serial path at /dev/null leaves the board silent, and one second is enough
        // for PadCommErr to become 1.
        System.setProperty("kod231xga.serial", "/dev/null");
        try {
            cs.stop();
            cs.start();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("1", v("PadCommErr"));
        } finally {
            System.clearProperty("kod231xga.serial");
        }
        // Restarting with the default path reaches the simulated board again, so the error clears.
        cs.stop();
        cs.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", v("PadCommErr"));
        KOD231XGAProtocol protocol = new KOD231XGAProtocol();
        byte[] frame = protocol.pack(new UMDB());
        assertNull(protocol.unpack(frame));     // not a state frame
        int[] recv = cs.getRecvBytes();
        // The received frame comes back as ints and is narrowed to bytes so that unpack can read
        // it.
        byte[] answer = new byte[recv.length];
        for (int i = 0; i < recv.length; i++) {
            answer[i] = (byte) recv[i];
        }
        assertNotNull(protocol.unpack(answer));
        answer[5]++;
        assertNull(protocol.unpack(answer));    // bad checksum
    }

    @Test
    public void binderCalls() throws Exception {
        ShadowLooper.idleMainLooper();
        UMDB all = new UMDB();
        cs.getAll(all);
        assertEquals("3", all.getValue("ChillTemp"));
        assertEquals("22", all.getValue("EnvSensorTemp"));
        assertArrayEquals(new int[] {0xA5, 0x81, 24}, java.util.Arrays.copyOf(cs.getRecvBytes(), 3));
        cs.pause();
        // While paused, the new ChillTemp 6 stays out of the send frame even after 2 s; resuming
        // sends it.
        cs.update("ChillTemp", "6");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, cs.getSendBytes()[3]);
        cs.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(6, cs.getSendBytes()[3]);
    }
}
