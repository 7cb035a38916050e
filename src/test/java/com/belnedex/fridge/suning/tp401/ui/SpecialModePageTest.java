/*
 * Tests the special-mode activity against the app's comm service. The tests cover the device rows,
 * the radio buttons that switch panels, and the diagnose, force, short-time and shop-show switches
 * with the status flags they write. They also cover door alarms, touch-panel calibration through a
 * sysfs node, factory defaults, the hidden click sequences, the audio check and the return to user
 * mode. setUp writes the IR node and one scanned access point before building the activity, then
 * advances a second so that the first refresh fills the rows. Several tests pause the comm service
 * so that the simulated board does not replace the values they write.
 */
package com.belnedex.fridge.suning.tp401.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.common.services.IControlService;
import com.belnedex.common.ui.UMLauncherApplication;
import com.belnedex.fridge.suning.tp401.R;
import com.belnedex.fridge.suning.tp401.SuningApplication;
import com.belnedex.fridge.suning.tp401.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpecialModePageTest {
    FridgeSpecialModeActivity page;
    IControlService cs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The IR row shows this node's content, 345.
        TestSupport.node("sys/devices/platform/ir_sensor/value", "345");
        ScanResult ap = new ScanResult();
        ap.SSID = "home";
        ap.level = -50;
        SuningApplication app = (SuningApplication) SuningApplication.getInstance();
        // One access point "home" at level -50, which the WiFi row shows as strength 4 with its
        // SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(ap));
        ShadowLooper.idleMainLooper();
        cs = UMLauncherApplication.getInstance().getCommService();
        page = Robolectric.buildActivity(FridgeSpecialModeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    CompoundButton box(int id) {
        return (CompoundButton) page.findViewById(id);
    }

    void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            page.findViewById(id).performClick();
        }
    }

    @Test
    public void openShowsDeviceRows() throws Exception {
        assertEquals("MAC地址: 02:00:00:00:00:00", text(R.id.tv_Mac));
        assertEquals("彩屏显示程序版本号: V 1.0.0", text(R.id.tv_apkVersion));
        assertEquals("主控板程序版本号: V 1.0", text(R.id.tv_MasterVersion));
        assertEquals("冷藏温度传感器: 5℃", text(R.id.tv_RefrigerateTemp));
        assertEquals("压缩机状态: 关", text(R.id.tv_CompressMotor));
        assertEquals("通信状态: 成功", text(R.id.tv_commStatus));
        assertEquals("红外值: 345", text(R.id.tv_motionStatus));
        assertEquals("WiFi强度: 4 (home)", text(R.id.tv_WiFiStatus));
        // With PadCommErr 1, the next refresh turns the sensor row to ERROR and the comm row to
        // its failure text.
        cs.pause();
        cs.update("PadCommErr", "1");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("冷藏温度传感器: ERROR", text(R.id.tv_RefrigerateTemp));
        assertEquals("通信状态: 失败", text(R.id.tv_commStatus));
    }

    @Test
    public void radioButtonsShowTheirPanels() {
        // Buttons and panels are paired by index: after button b is clicked, only panel b is
        // visible.
        int[] buttons = {R.id.rbtn_Version, R.id.rbtn_DeviceState, R.id.rbtn_Diagnose, R.id.rbtn_ShortTime,
                R.id.rbtn_Force, R.id.rbtn_ShopShow, R.id.rbtn_TPCheck, R.id.rbtn_Recover, R.id.rbtn_AudioCheck};
        int[] panels = {R.id.ly_Version, R.id.rl_DeviceState, R.id.ly_Diagnose, R.id.ly_ShortTime,
                R.id.ly_Force, R.id.ly_ShopShow, R.id.ly_TBCheck, R.id.ly_Factroy, R.id.ly_AudioCheck};
        for (int b = 0; b < buttons.length; b++) {
            click(buttons[b], 1);
            for (int p = 0; p < panels.length; p++) {
                assertEquals(b + "/" + p, b == p, page.findViewById(panels[p]).getVisibility() == View.VISIBLE);
            }
        }
        // The compressor diagnose checkbox switches back to the diagnose panel, hiding the audio
        // panel.
        click(R.id.cb_CompressorDiagnose, 1);
        assertEquals(View.GONE, page.findViewById(R.id.ly_AudioCheck).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ly_Diagnose).getVisibility());
    }

    @Test
    public void diagnoseForceShortTimeAndShopShow() throws Exception {
        // Entering diagnose clears ForceRF and Show and sets TestMode; the fan checkbox then
        // toggles TestFan between 1 and 0.
        cs.update("ForceRF", "1");
        click(R.id.rbtn_Diagnose, 1);
        assertEquals("0 0 1", cs.getValue("ForceRF") + " " + cs.getValue("Show") + " " + cs.getValue("TestMode"));
        click(R.id.cb_FanDiagnose, 1);
        assertEquals("1", cs.getValue("TestFan"));
        click(R.id.cb_FanDiagnose, 1);
        assertEquals("0", cs.getValue("TestFan"));

        click(R.id.rbtn_Force, 1);
        assertEquals("0", cs.getValue("TestMode"));
        click(R.id.cb_ForceF, 1);
        assertEquals("1", cs.getValue("ForceF"));
        cs.pause();
        // ForceFCmplt in the status clears ForceF and unchecks its box on the next refresh.
        cs.update("ForceFCmplt", "1");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", cs.getValue("ForceF"));
        assertFalse(box(R.id.cb_ForceF).isChecked());

        click(R.id.cb_ShortTime, 1);
        click(R.id.cb_ShopShow, 1);
        assertEquals("1 1", cs.getValue("ShortTime") + " " + cs.getValue("Show"));
        // A ShortTime 0 from the status unchecks only that box; shop show stays checked.
        cs.update("ShortTime", "0");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(box(R.id.cb_ShortTime).isChecked());
        assertTrue(box(R.id.cb_ShopShow).isChecked());
        cs.update("ForceVF", "1");
        cs.update("TestMode", "1");
        // Entering shop show clears ForceVF and TestMode and keeps Show at 1.
        click(R.id.rbtn_ShopShow, 1);
        assertEquals("0 0 1", cs.getValue("ForceVF") + " " + cs.getValue("TestMode") + " " + cs.getValue("Show"));
    }

    @Test
    public void doorAlarmReachesTheWarnings() throws Exception {
        cs.pause();
        // The paused service keeps the alarm flag, and running the looper carries the status
        // change into the app's warning list.
        cs.update("ChillDoorOpen5MAlarm", "1");
        ShadowLooper.idleMainLooper();
        assertTrue(((SuningApplication) page.getApplication()).hasWarn("ChillDoorOpen5MAlarm"));
    }

    @Test
    public void touchPanelCalibration() throws Exception {
        File node = TestSupport.node("sys/devices/platform/mtk-tpd/calibrate", "");
        // The first click writes 1 to the calibrate node.
        click(R.id.rbtn_TPCheck, 1);
        assertEquals("1", Files.readString(node.toPath()).trim());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(R.id.rbtn_TPCheck, 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The page later reads the node back and shows its content, a dot and a result line;
        // content 1 gives the failure text, while 0xf 0xf gives the success text.
        assertEquals("TP正在校准中\n请勿触碰屏幕!", text(R.id.tv_TPCheck));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("1.\nTP校准失败!", text(R.id.tv_TPCheck));
        click(R.id.rbtn_TPCheck, 1);
        Files.writeString(node.toPath(), "0xf 0xf \n");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0xf 0xf .\nTP校准成功!", text(R.id.tv_TPCheck));
    }

    @Test
    public void factoryDefaults() throws Exception {
        // A file in the files directory that the recovery is expected to delete.
        File data = new File(page.getFilesDir(), "cache.db");
        data.createNewFile();
        cs.update("ChillTemp", "2");
        click(R.id.rbtn_Recover, 1);
        // Recovery resets ChillTemp to 5 in storage and in the service at once while the label
        // shows its in-progress text; the success text and the deletion follow once the looper
        // runs.
        assertEquals("恢复中...", text(R.id.tv_recovered));
        assertEquals("5", UMConfigStorage.getConfigValue("ChillTemp", ""));
        assertEquals("5", cs.getValue("ChillTemp"));
        ShadowLooper.idleMainLooper();
        assertEquals("恢复成功", text(R.id.tv_recovered));
        assertFalse(data.exists());
    }

    @Test
    public void hiddenClickEntries() {
        for (int burst = 0; burst < 2; burst++) { // fewer than 7 clicks in each 4 s window
            click(R.id.tv_recovered, 4);
            click(R.id.tv_apkVersion, 4);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // Bursts of fewer than seven clicks open no dialog and start no activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(page.getApplication()).getNextStartedActivity());

        // Seven clicks on each view open a dialog whose positive button requests a reboot with
        // reason recovery, and start the system settings activity.
        click(R.id.tv_recovered, 7);
        click(R.id.tv_apkVersion, 7);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowPowerManager pm = shadowOf((PowerManager) page.getApplication().getSystemService(Context.POWER_SERVICE));
        assertEquals(List.of("recovery"), pm.getRebootReasons());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(page.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void audioCheck() throws Exception {
        // The recording is written to /sdcard/audiorec.pcm, so the directory has to exist.
        new File("/sdcard").mkdirs();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buf[i + 1] = 0x20;   // samples of 0x2000 = 8192
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        click(R.id.tb_voicerec, 1);
        // Each round sleeps 20 ms of real time for the recording thread and runs 100 ms of looper
        // time for its progress posts; a steady amplitude of 8192 ends at progress 25.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(25, ((ProgressBar) page.findViewById(R.id.pb_voicerec)).getProgress());
        click(R.id.tb_voicerec, 1);
        // Stopping the recording leaves a non-empty PCM file.
        assertTrue(new File("/sdcard/audiorec.pcm").length() > 0);

        List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
        // Collects every buffer written to an audio track; the loop below polls up to 100 times 20
        // ms for the first one.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        click(R.id.tb_voiceplayleft, 1);
        assertTrue(box(R.id.tb_voiceplayleft).isChecked());
        for (int i = 0; i < 100 && played.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Starting two-channel playback unchecks the left-only toggle.
        click(R.id.tb_voiceplay, 1);
        assertFalse(box(R.id.tb_voiceplayleft).isChecked());
        assertTrue(box(R.id.tb_voiceplay).isChecked());
        click(R.id.tb_voiceplay, 1);
        assertFalse(box(R.id.tb_voiceplay).isChecked());
        // Samples are 16-bit little-endian and interleaved, so byte 1 is the high byte of the
        // first left sample (0x20, or 32, as recorded) and byte 3 is the high byte of the first
        // right sample (0).
        byte[] left = played.get(0);
        assertEquals("left on, right off", "32 0", left[1] + " " + left[3]);
    }

    @Test
    public void backToUserMode() {
        // The test checkbox ends unchecked and hidden with a success toast; the back button then
        // finishes the activity.
        click(R.id.cb_Test, 1);
        assertFalse(box(R.id.cb_Test).isChecked());
        assertEquals(View.GONE, page.findViewById(R.id.cb_Test).getVisibility());
        assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_BackToNormal, 1);
        assertTrue(page.isFinishing());
    }
}
