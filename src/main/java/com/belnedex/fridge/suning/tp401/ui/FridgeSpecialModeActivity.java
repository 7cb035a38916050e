/*
 * Runs a service-mode screen for a fridge controller panel: it shows software versions, sensor and
 * actuator states and Wi-Fi strength, and lets a technician switch diagnose, forced-run, shop-show
 * and short-time modes, calibrate the touch panel, test audio, and reset settings. Every clickable
 * control goes to onClick, which writes mode flags through update and then shows only the panel
 * tied to the control pressed. A one-second UI timer, service connection and new database data all
 * call initDeviceState, which reads values through getValue and redraws the status texts on the UI
 * thread. One shared timer listener dispatches by timer name to the UI refresh, the audio level
 * meters, and two multi-tap triggers that open system settings or a firmware recovery dialog.
 * Touch calibration writes to a device file and then polls the result on a Handler.
 */
package com.belnedex.fridge.suning.tp401.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.common.entities.UMDB;
import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.ui.UMLauncherApplication;
import com.belnedex.common.ui.apps.UMApplication;
import com.belnedex.common.utils.AudioUtils;
import com.belnedex.common.utils.ShellUtils;
import com.belnedex.common.utils.SystemUtils;
import com.belnedex.common.utils.ToastMng;
import com.belnedex.common.utils.WifiAdmin;
import com.belnedex.content.logic.logic.IUMLogicListener;
import com.belnedex.content.logic.logic.system.UMSystemLogic;
import com.belnedex.fridge.suning.tp401.R;
import com.belnedex.fridge.suning.tp401.SuningApplication;
import com.belnedex.fridge.suning.ui.SuningLauncherBaseActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 特殊模式页面
 */
public class FridgeSpecialModeActivity extends SuningLauncherBaseActivity implements View.OnClickListener, Observer {
    /**
     * Timer names are the keys UMTimer uses and the values the shared listener switches on, so
     * each name must stay unique and be stopped in onDestroy.
     */
    private static final String UIRefreshTimer = "FridgeSpecialUIRefresh";
    private static final String AndroidRecoverTimer = "AndroidRecovery";

    private static final String SettingEntryTimer = "SettingEntryTimer";

    private ToggleButton tb_voiceRec;
    private ProgressBar pb_voiceRec;
    private ToggleButton tb_voicePlay;
    private ProgressBar pb_voicePlay;
    private ToggleButton tb_voicePlayLeft;
    private ProgressBar pb_voicePlayLeft;
    private ToggleButton tb_voicePlayRight;
    private ProgressBar pb_voicePlayRight;

    /**
     * Created during construction, which happens on the main thread, so the no-argument Handler
     * binds to the main looper and TPCheckRunnable can touch views directly.
     */
    private Handler mHandler = new Handler();
    private TPCheckRunnable mTPCheckRunnable = new TPCheckRunnable();
    /**
     * Number of failed calibration reads since the last start; it is reset to 0 on each TP check
     * click and compared against 4 in TPCheckRunnable.
     */
    private int TPCheckTimeCount = 0;

    private static final String AudioRefreshTimer = "FridgeSpecialAudioRefresh";

    private int mSetFridgeModel = 0;

    /**
     * Device file the touch calibration is started by writing to and whose content is read back as
     * the result; both static shell helpers build their commands from it.
     */
    private static final String regFile = "sys/devices/platform/mtk-tpd/calibrate";

    /**
     * Order matters: setBtnListener fills the view fields that initData and the audio handlers
     * use, so it must run first. The UI refresh timer ticks every 1000 ms and each tick reaches
     * initDeviceState through m_timerOutListenter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fridge_special_mode);

        setBtnListener();

        initData();
        // Both audio objects are set up once at 44100 Hz and then shared by the record and play
        // toggles below until onDestroy releases them.
        AudioUtils.getInstance().initAudioRecord(1,
                44100);
        AudioUtils.getInstance().initAudioTrack(2,
                44100);

        UMTimer.getInstance().startTimer(UIRefreshTimer, 1000,
                m_timerOutListenter);
    }

    @Override
    protected Boolean IsNeedMainBar() {
        return false;
    }

    /**
     * Stops every timer this screen may have started, including the one-shot tap timers, so the
     * shared listener cannot fire on a destroyed activity, then frees the audio objects and drops
     * any pending calibration poll.
     */
    @Override
    protected void onDestroy() {
        // 关闭定时器
        UMTimer.getInstance().stopTimer(UIRefreshTimer);
        UMTimer.getInstance().stopTimer(AndroidRecoverTimer);
        UMTimer.getInstance().stopTimer(SettingEntryTimer);
        UMTimer.getInstance().stopTimer(AudioRefreshTimer);

        AudioUtils.getInstance().release();
        if(mHandler != null && mTPCheckRunnable != null){
            mHandler.removeCallbacks(mTPCheckRunnable);
        }
        super.onDestroy();
    }

    /**
     * Looks up the four audio toggles and their level bars into fields and routes every tappable
     * control to this activity's onClick. Any new control must be registered here or onClick never
     * sees it.
     */
    private void setBtnListener() {
        tb_voiceRec = (ToggleButton) findViewById(R.id.tb_voicerec);
        pb_voiceRec = (ProgressBar) findViewById(R.id.pb_voicerec);
        tb_voicePlay = (ToggleButton) findViewById(R.id.tb_voiceplay);
        pb_voicePlay = (ProgressBar) findViewById(R.id.pb_voiceplay);
        tb_voicePlayLeft = (ToggleButton) findViewById(R.id.tb_voiceplayleft);
        pb_voicePlayLeft = (ProgressBar) findViewById(R.id.pb_voiceplayleft);
        tb_voicePlayRight = (ToggleButton) findViewById(R.id.tb_voiceplayright);
        pb_voicePlayRight = (ProgressBar) findViewById(R.id.pb_voiceplayright);

        tb_voiceRec.setOnClickListener(this);
        tb_voicePlay.setOnClickListener(this);
        tb_voicePlayLeft.setOnClickListener(this);
        tb_voicePlayRight.setOnClickListener(this);

        // 点击程序版本号
        findViewById(R.id.tv_apkVersion).setOnClickListener(this);

        // 返回用户模式
        findViewById(R.id.btn_BackToNormal).setOnClickListener(this);

        // 各RadioButton
        findViewById(R.id.rbtn_Version).setOnClickListener(this);
        findViewById(R.id.rbtn_DeviceState).setOnClickListener(this);
        findViewById(R.id.rbtn_Diagnose).setOnClickListener(this);
        findViewById(R.id.rbtn_ShortTime).setOnClickListener(this);
        findViewById(R.id.rbtn_Force).setOnClickListener(this);
        findViewById(R.id.rbtn_DeviceCheck).setOnClickListener(this);
        findViewById(R.id.rbtn_ShopShow).setOnClickListener(this);
        findViewById(R.id.rbtn_TPCheck).setOnClickListener(this);
        findViewById(R.id.rbtn_Recover).setOnClickListener(this);
        findViewById(R.id.rbtn_AudioCheck).setOnClickListener(this);

        // 恢复出厂
        findViewById(R.id.tv_recovered).setOnClickListener(this);

        // 各CheckBox
        findViewById(R.id.cb_Test).setOnClickListener(this);
        findViewById(R.id.cb_Formal).setOnClickListener(this);
        findViewById(R.id.cb_ShortTime).setOnClickListener(this);
        findViewById(R.id.cb_ShopShow).setOnClickListener(this);
        findViewById(R.id.cb_CompressorDiagnose).setOnClickListener(this);
        findViewById(R.id.cb_FanDiagnose).setOnClickListener(this);
        findViewById(R.id.cb_Valve1Diagnose).setOnClickListener(this);
        findViewById(R.id.cb_Valve2Diagnose).setOnClickListener(this);
        findViewById(R.id.cb_FreshLightDiagnose).setOnClickListener(this);
        findViewById(R.id.cb_ChillLightDiagnose).setOnClickListener(this);
        findViewById(R.id.cb_HeaterDiagnose).setOnClickListener(this);
        findViewById(R.id.cb_ForceRF).setOnClickListener(this);
        findViewById(R.id.cb_ForceVF).setOnClickListener(this);
        findViewById(R.id.cb_ForceRVF).setOnClickListener(this);
        findViewById(R.id.cb_ForceF).setOnClickListener(this);
        // The test and formal checkboxes keep their listeners but are hidden, so their onClick
        // cases can only run if this visibility is changed.
        findViewById(R.id.cb_Test).setVisibility(View.GONE);
        findViewById(R.id.cb_Formal).setVisibility(View.GONE);
    }

    /**
     * Clears all audio toggles and bars, fills the MAC and two version lines, and draws the first
     * device state. The version lines sit inside one try, so an exception from any of the three
     * lookups skips the lines after it but still reaches initDeviceState.
     */
    private void initData() {
        tb_voicePlay.setChecked(false);
        pb_voicePlay.setProgress(0);
        tb_voicePlayLeft.setChecked(false);
        pb_voicePlayLeft.setProgress(0);
        tb_voicePlayRight.setChecked(false);
        pb_voicePlayRight.setProgress(0);
        tb_voiceRec.setChecked(false);
        pb_voiceRec.setProgress(0);

        // 设置MAC地址
        try {
            ((TextView) findViewById(R.id.tv_Mac)).setText("MAC地址: "
                    + SuningApplication.getInstance().getDeviceCode());

            // 设置彩屏程序版本号
            ((TextView) findViewById(R.id.tv_apkVersion)).setText("彩屏显示程序版本号: V "
                    + SystemUtils.getVersionName(FridgeSpecialModeActivity.this));

            ((TextView) findViewById(R.id.tv_MasterVersion))
                    .setText("主控板程序版本号: V " + getValue("MainSoftVersion"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        initDeviceState();
    }

    /**
     * Restores user settings: each key is written both to UMConfigStorage and through update with
     * the same value (chill 5, variable 0, freeze -18, all switches 0). When adding a key, keep
     * the two lists in step.
     */
    void fridgeSetDefault() {
        UMConfigStorage.setConfigValue("ChillTemp", 5);
        UMConfigStorage.setConfigValue("VarTemp", 0);
        UMConfigStorage.setConfigValue("FreezeTemp", -18);
        UMConfigStorage.setConfigValue("ChillRoomClose", 0);
        UMConfigStorage.setConfigValue("VarRoomClose", 0);
        UMConfigStorage.setConfigValue("FastFreeze", 0);
        UMConfigStorage.setConfigValue("Fresh", 0);
        UMConfigStorage.setConfigValue("Holiday", 0);
        UMConfigStorage.setConfigValue("ChildLock", 0);

        update("ChillTemp", 5);
        update("VarTemp", 0);
        update("FreezeTemp", -18);
        update("ChillRoomClose", 0);
        update("VarRoomClose", 0);
        update("FastFreeze", 0);
        update("Fresh", 0);
        update("Holiday", 0);
        update("ChildLock", 0);
    }

    /**
     * Turns off every audio toggle and zeroes every bar. Each audio case calls this and then
     * re-checks only its own toggle, so at most one toggle is checked at a time; the level refresh
     * relies on that.
     */
    void audioViewReset() {
        pb_voiceRec.setProgress(0);
        tb_voiceRec.setChecked(false);
        pb_voicePlay.setProgress(0);
        tb_voicePlay.setChecked(false);
        pb_voicePlayLeft.setProgress(0);
        tb_voicePlayLeft.setChecked(false);
        pb_voicePlayRight.setProgress(0);
        tb_voicePlayRight.setChecked(false);
    }

    /**
     * Runs in two stages. The switch performs the action for the pressed control and may set the
     * Diagnose, Force or AudioCheck flags. The block after it then sets each panel visible or gone
     * from those flags and the pressed id.
     */
    @Override
    public void onClick(View v) {
        // 根据点击事件做判断，判断当前点击了哪个按钮
        boolean Diagnose = false;
        boolean Force = false;
        boolean AudioCheck = false;
        switch (v.getId()) {
        /**
         * 版本号点击事件
         */
        case R.id.tv_apkVersion:
            // Tap counter for the settings entry. The first tap starts a 4-second timer and sets
            // the count to 0, and each later tap while the timer reports running adds 1. The
            // listener needs a count above 5, so seven taps are needed: the first sets 0 and the
            // next six reach 6.
            if (!UMTimer.getInstance().isRunning(SettingEntryTimer)) {
                mSettingEntryTimerCounter = 0;
                // 开启Timer定时
                UMTimer.getInstance().startTimer(SettingEntryTimer, 1000 * 4, 1,
                        m_timerOutListenter);
            } else {
                mSettingEntryTimerCounter++;
            }
            break;
        case R.id.rbtn_Version:
            break;
        /**
         * 设备状态点击事件
         */
        case R.id.rbtn_AudioCheck:
            AudioCheck = true;
            break;
        case R.id.rbtn_DeviceState:
            break;
        case R.id.rbtn_DeviceCheck:
            break;

        /**
         * 听诊模式点击事件
         */
        case R.id.rbtn_ShortTime:
            break;

        /**
         * 强制运行点击事件
         */
        case R.id.rbtn_Force:
            // Entering forced run turns shop show and test mode off before the force panel is
            // shown.
            update("Show", "0");
            update("TestMode", "0");
            Force = true;
            break;

        /**
         * 诊断模式点击事件
         */
        case R.id.rbtn_Diagnose:
            // Entering diagnose clears all four forced-run flags and shop show, then sets TestMode
            // to 1.
            update("ForceF", "0");
            update("ForceRF", "0");
            update("ForceVF", "0");
            update("ForceRVF", "0");
            update("Show", "0");
            update("TestMode", "1");
            Diagnose = true;
            break;

        /**
         * TP校准点击事件
         */
        case R.id.rbtn_TPCheck:
            // Starts calibration, resets the failure count, and schedules the first result read 1
            // s later. removeCallbacks first means repeated taps restart a single poll chain
            // instead of stacking several.
            if (null != mHandler && null != mTPCheckRunnable) {
                ((TextView) findViewById(R.id.tv_TPCheck)).setText("TP正在校准中\n请勿触碰屏幕!");
                startTPCheck();
                TPCheckTimeCount = 0;
                mHandler.removeCallbacks(mTPCheckRunnable);
                mHandler.postDelayed(mTPCheckRunnable, 1000);
            }
            break;

        /**
         * 恢复出厂点击事件
         */
        case R.id.rbtn_Recover:
            // Settings are reset locally first. The label is then updated from the callbacks of
            // recoverSystem, which report success or failure.
            fridgeSetDefault();
            ((TextView) findViewById(R.id.tv_recovered)).setText("恢复中...");
            new UMSystemLogic().recoverSystem(new IUMLogicListener() {
                @Override
                public void onSuccess(Object result, long from, long to) {
                    ((TextView) findViewById(R.id.tv_recovered)).setText("恢复成功");
                }

                @Override
                public void onError(String msg) {
                    ((TextView) findViewById(R.id.tv_recovered)).setText("恢复失败");
                }
            });
            break;

        /**
         * 出厂设置点击事件（连续点击）
         */
        case R.id.tv_recovered:
            // Same seven-tap scheme as the version label, but with its own counter and timer.
            // Reaching the count opens the firmware recovery dialog rather than settings.
            if (!UMTimer.getInstance().isRunning(AndroidRecoverTimer)) {
                mRecoverTimerCounter = 0;
                // 开启Timer定时
                UMTimer.getInstance().startTimer(AndroidRecoverTimer,
                        1000 * 4, 1, m_timerOutListenter);
            } else {
                mRecoverTimerCounter++;
            }
            break;

        /**
         * 返回用户模式点击事件
         */
        case R.id.btn_BackToNormal:
            // The back control is read as a CheckBox, and the screen closes only when the tap left
            // it checked; it is unchecked first so it is not left checked after the screen closes.
            if (((CheckBox) findViewById(R.id.btn_BackToNormal)).isChecked()) {
                ((CheckBox) findViewById(R.id.btn_BackToNormal))
                        .setChecked(false);
                this.finish();
            }
            break;
        case R.id.rbtn_ShopShow:
            // Shop show clears forced run and test mode but leaves the Show flag as it is;
            // cb_ShopShow sets that flag.
            update("ForceF", "0");
            update("ForceRF", "0");
            update("ForceVF", "0");
            update("ForceRVF", "0");
            update("TestMode", "0");
            break;
        case R.id.cb_Formal:
            ((CheckBox) findViewById(R.id.cb_Formal)).setChecked(false);
            ToastMng.getInstance().showToast("设置成功!");
            break;
        case R.id.cb_Test:
            ((CheckBox) findViewById(R.id.cb_Test)).setChecked(false);
            ToastMng.getInstance().showToast("设置成功!");
            break;

        /**
         * 听诊模式CheckBox点击事件
         */
        case R.id.cb_ShortTime:
            // Each mode checkbox mirrors its checked state into one flag, "1" when checked and "0"
            // when not. initDeviceState later re-reads ShortTime and Show and may re-check or
            // uncheck these boxes to match.
            if (((CheckBox) findViewById(R.id.cb_ShortTime)).isChecked()) {
                update("ShortTime", "1");
            } else {
                update("ShortTime", "0");
            }
            break;
        case R.id.cb_ShopShow:
            if (((CheckBox) findViewById(R.id.cb_ShopShow)).isChecked()) {
                update("Show", "1");
            } else {
                update("Show", "0");
            }
            break;

        /**
         * 诊断模式CheckBox点击事件
         */
        case R.id.cb_CompressorDiagnose:
            // Setting Diagnose keeps the diagnose panel visible after the click, because the
            // visibility block below hides every panel whose flag or id does not match.
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_CompressorDiagnose))
                    .isChecked()) {
                update("TestCompressor", "1");
            } else {
                update("TestCompressor", "0");
            }
            break;
        case R.id.cb_FanDiagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_FanDiagnose)).isChecked()) {
                update("TestFan", "1");
            } else {
                update("TestFan", "0");
            }
            break;
        case R.id.cb_HeaterDiagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_HeaterDiagnose)).isChecked()) {
                update("TestHeater", "1");
            } else {
                update("TestHeater", "0");
            }
            break;
        case R.id.cb_ChillLightDiagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_ChillLightDiagnose))
                    .isChecked()) {
                update("TestChillLight", "1");
            } else {
                update("TestChillLight", "0");
            }
            break;
        case R.id.cb_FreshLightDiagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_FreshLightDiagnose))
                    .isChecked()) {
                update("TestFreshLight", "1");
            } else {
                update("TestFreshLight", "0");
            }
            break;
        case R.id.cb_Valve1Diagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_Valve1Diagnose)).isChecked()) {
                update("TestV1", "1");
            } else {
                update("TestV1", "0");
            }
            break;
        case R.id.cb_Valve2Diagnose:
            Diagnose = true;
            if (((CheckBox) findViewById(R.id.cb_Valve2Diagnose)).isChecked()) {
                update("TestV2", "1");
            } else {
                update("TestV2", "0");
            }
            break;

        /**
         * 强制运行CheckBox点击事件
         */
        case R.id.cb_ForceF:
            // Forced-run boxes set their flag here. initDeviceState clears the flag and unchecks
            // the box once the matching Cmplt value reads "1".
            Force = true;
            if (((CheckBox) findViewById(R.id.cb_ForceF)).isChecked()) {
                update("ForceF", "1");
            } else {
                update("ForceF", "0");
            }
            break;
        case R.id.cb_ForceRF:
            Force = true;
            if (((CheckBox) findViewById(R.id.cb_ForceRF)).isChecked()) {
                update("ForceRF", "1");
            } else {
                update("ForceRF", "0");
            }
            break;
        case R.id.cb_ForceVF:
            Force = true;
            if (((CheckBox) findViewById(R.id.cb_ForceVF)).isChecked()) {
                update("ForceVF", "1");
            } else {
                update("ForceVF", "0");
            }
            break;
        case R.id.cb_ForceRVF:
            Force = true;
            if (((CheckBox) findViewById(R.id.cb_ForceRVF)).isChecked()) {
                update("ForceRVF", "1");
            } else {
                update("ForceRVF", "0");
            }
            break;

        /**
         * 音频
         */
        case R.id.tb_voiceplayleft:
            AudioCheck = true;
            if (tb_voicePlayLeft.isChecked()) {
                // Recording is stopped before playback of the shared file starts. The level timer
                // is restarted at 100 ms, and the reset-then-check keeps this toggle as the only
                // one checked. The second argument (0 here, 2 and 1 in the other play cases) is
                // the only difference between the three play toggles.
                AudioUtils.getInstance().AudioRecordStop();
                AudioUtils.getInstance().AudioTrackPlay(
                        "/sdcard/audiorec.pcm", 0, null);
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                UMTimer.getInstance().startTimer(AudioRefreshTimer, 100,
                        m_timerOutListenter);
                audioViewReset();
                tb_voicePlayLeft.setChecked(true);
            } else {
                // Turning the toggle off stops playback and the meter and zeroes this toggle's
                // bar.
                AudioUtils.getInstance().AudioTrackStop();
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                pb_voicePlayLeft.setProgress(0);
            }
            break;

        case R.id.tb_voiceplay:
            AudioCheck = true;
            if (tb_voicePlay.isChecked()) {
                AudioUtils.getInstance().AudioRecordStop();
                AudioUtils.getInstance().AudioTrackPlay(
                        "/sdcard/audiorec.pcm", 2, null);
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                UMTimer.getInstance().startTimer(AudioRefreshTimer, 100,
                        m_timerOutListenter);
                audioViewReset();
                tb_voicePlay.setChecked(true);
            } else {
                AudioUtils.getInstance().AudioTrackStop();
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                pb_voicePlay.setProgress(0);
            }
            break;
        case R.id.tb_voiceplayright:
            AudioCheck = true;
            if (tb_voicePlayRight.isChecked()) {
                AudioUtils.getInstance().AudioRecordStop();
                AudioUtils.getInstance().AudioTrackPlay(
                        "/sdcard/audiorec.pcm", 1, null);
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                UMTimer.getInstance().startTimer(AudioRefreshTimer, 100,
                        m_timerOutListenter);
                audioViewReset();
                tb_voicePlayRight.setChecked(true);
            } else {
                AudioUtils.getInstance().AudioTrackStop();
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                pb_voicePlayRight.setProgress(0);
            }
            break;
        case R.id.tb_voicerec:
            AudioCheck = true;
            // Recording into the same file the play toggles read stops any playback first, so
            // record and play never run together from this screen.
            if (tb_voiceRec.isChecked()) {
                AudioUtils.getInstance().AudioTrackStop();
                AudioUtils.getInstance().AudioRecordStart("/sdcard/audiorec.pcm");
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                UMTimer.getInstance().startTimer(AudioRefreshTimer, 100,
                        m_timerOutListenter);
                audioViewReset();
                tb_voiceRec.setChecked(true);
            } else {
                AudioUtils.getInstance().AudioRecordStop();
                UMTimer.getInstance().stopTimer(AudioRefreshTimer);
                pb_voiceRec.setProgress(0);
            }
            break;
        }

        // Each panel is visible only if the pressed id or a flag set above selects it. For
        // example, tapping cb_FanDiagnose sets Diagnose, so the diagnose panel stays and every
        // other panel is hidden.
        findViewById(R.id.ly_Version).setVisibility((v.getId() == R.id.rbtn_Version
                || v.getId() == R.id.tv_apkVersion) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ly_Diagnose).setVisibility(
                Diagnose ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_DeviceState).setVisibility(
                v.getId() == R.id.rbtn_DeviceState ? View.VISIBLE : View.GONE);
        findViewById(R.id.ly_Force).setVisibility(Force ? View.VISIBLE : View.GONE);
        findViewById(R.id.ly_TBCheck).setVisibility(
                v.getId() == R.id.rbtn_TPCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.ly_Factroy).setVisibility(
                (v.getId() == R.id.rbtn_Recover || v.getId() == R.id.tv_recovered) ? View.VISIBLE
                        : View.GONE);
        findViewById(R.id.ly_AudioCheck).setVisibility(
                AudioCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.ly_ShopShow).setVisibility(
                (v.getId() == R.id.rbtn_ShopShow || v.getId() == R.id.cb_ShopShow) ? View.VISIBLE
                        : View.GONE);
        findViewById(R.id.ly_ShortTime).setVisibility(
                (v.getId() == R.id.rbtn_ShortTime || v.getId() == R.id.cb_ShortTime) ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Tap counts for the two multi-tap triggers. They are read by the listener when the 4-second
     * timer fires and set to 0 once the threshold is passed.
     */
    private int mRecoverTimerCounter = 0;
    private int mSettingEntryTimerCounter = 0;
    /**
     * One listener serves all four timers and branches on the timer name, so a timer started with
     * another name would be ignored here.
     */
    UMTimer.UMTimerOutListener m_timerOutListenter = new UMTimer.UMTimerOutListener() {
        @Override
        public void UMTimeOut(String timerName) {
            switch (timerName) {
            /**
             * 系统恢复
             */
            case AndroidRecoverTimer:
                // Runs when the recovery tap window ends. With more than 5 extra taps, a
                // non-cancelable dialog asks for confirmation, and only the positive button starts
                // the ROM recovery; the negative button does nothing.
                if (mRecoverTimerCounter > 5) {
                    mRecoverTimerCounter = 0;
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            FridgeSpecialModeActivity.this).create();
                    alertDialog.setTitle("恢复出厂");
                    alertDialog.setMessage("是否恢复到出厂默认固件");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // 系统恢复
                                    SystemUtils
                                            .ROMRecover(UMLauncherApplication
                                                    .getInstance());
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                }
                            });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                break;

            /**
             * 设置页面
             */
            case SettingEntryTimer:
                // With more than 5 extra taps in the window, the count is cleared and both the
                // system settings and Wi-Fi ADB launches are started.
                if (mSettingEntryTimerCounter > 5) {
                    mSettingEntryTimerCounter = 0;

                    SystemUtils.launchSettings(UMApplication.getInstance());
                    SystemUtils.launchWifiADB(UMApplication.getInstance()
                            .getApplicationContext());
                }
                break;
            case AudioRefreshTimer:
                // Scales the energy to the 0–100 bar with integer division by 32768, so 16384
                // gives 50 and 32767 gives 99. Only the first checked toggle in this order is
                // updated, which matches the single-toggle rule kept by audioViewReset.
                if (tb_voicePlay.isChecked()) {
                    pb_voicePlay.setProgress(AudioUtils.getInstance()
                            .getPlayEnergy() * 100 / 32768);
                } else if (tb_voicePlayLeft.isChecked()) {
                    pb_voicePlayLeft.setProgress(AudioUtils.getInstance()
                            .getPlayEnergy() * 100 / 32768);
                } else if (tb_voicePlayRight.isChecked()) {
                    pb_voicePlayRight.setProgress(AudioUtils.getInstance()
                            .getPlayEnergy() * 100 / 32768);
                } else if (tb_voiceRec.isChecked()) {
                    pb_voiceRec.setProgress(AudioUtils.getInstance()
                            .getRecEnergy() * 100 / 32768);
                }
                break;
            case UIRefreshTimer:
                initDeviceState();
                break;
            }
        }
    };

    /**
     * The state is redrawn as soon as the service connects rather than waiting for the next
     * one-second tick.
     */
    @Override
    protected void onServiceConnected() {
        initDeviceState();
    }

    @Override
    protected void onServiceDisconnected() {

    }

    /**
     * Called from timer ticks, service callbacks and data updates, so all view work is wrapped in
     * runOnUiThread. When PadCommErr is "1", every sensor line shows ERROR. Otherwise the lines
     * show live values, and the mode checkboxes are synced to the stored flags.
     */
    private void initDeviceState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 判断Pad端是否与主控板通信正常
                boolean commErrf = getValue("PadCommErr").equals("1");
                if (commErrf) {
                    ((TextView) findViewById(R.id.tv_EnvironmentTemp))
                            .setText("环境温度传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_RefrigerateTemp))
                            .setText("冷藏温度传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_RefrigerateDefrosting))
                            .setText("冷藏蒸发传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_VarTemp))
                            .setText("变温温度传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_VarDefrosting))
                            .setText("变温蒸发传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_FreezeTemp))
                            .setText("冷冻传感器: " + ERROR);
                    ((TextView) findViewById(R.id.tv_RefrigerateDoor))
                            .setText("冷藏室门: " + ERROR);
                    ((TextView) findViewById(R.id.tv_CompressMotor))
                            .setText("压缩机: " + ERROR);
                    ((TextView) findViewById(R.id.tv_Valve1Status))
                            .setText("V1电磁阀状态: " + ERROR);
                    ((TextView) findViewById(R.id.tv_Valve2Status))
                            .setText("V2电磁阀状态: " + ERROR);
                    ((TextView) findViewById(R.id.tv_HeaterStatus))
                            .setText("电加热状态: " + ERROR);
                    ((TextView) findViewById(R.id.tv_FanStatus))
                            .setText("风机状态: " + ERROR);
                    ((TextView) findViewById(R.id.tv_FreshLightStatus))
                            .setText("保鲜灯状态: " + ERROR);
                    ((TextView) findViewById(R.id.tv_ChillLightStatus))
                            .setText("冷藏照明灯状态: " + ERROR);

                    ((TextView) findViewById(R.id.tv_commStatus))
                            .setText("通信状态: " + "失败");
                } else {
                    // 当返回指令运行成功（ForceFCmplt为1)时，就进行强制运行状态清零
                    if (getValue("ForceFCmplt").equals("1")) {
                        // A "1" in a Cmplt value means the forced run finished, so its flag is
                        // cleared here and its checkbox unchecked below. A box the user checked is
                        // therefore unchecked on a later refresh once completion is reported.
                        update("ForceF", "0");
                    }
                    if (getValue("ForceRFCmplt").equals("1")) {
                        update("ForceRF", "0");
                    }
                    if (getValue("ForceVFCmplt").equals("1")) {
                        update("ForceVF", "0");
                    }
                    if (getValue("ForceRVFCmplt").equals("1")) {
                        update("ForceRVF", "0");
                    }
                    if (getValue("ForceFCmplt").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ForceF))
                                .setChecked(false);
                    }
                    if (getValue("ForceRFCmplt").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ForceRF))
                                .setChecked(false);
                    }
                    if (getValue("ForceVFCmplt").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ForceVF))
                                .setChecked(false);
                    }
                    if (getValue("ForceRVFCmplt").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ForceRVF))
                                .setChecked(false);
                    }
                    // These checkboxes follow the stored flag on every refresh, so the screen
                    // shows ShortTime and Show as stored, even if the box was changed by hand.
                    if (getValue("ShortTime").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ShortTime))
                                .setChecked(true);
                    } else {
                        ((CheckBox) findViewById(R.id.cb_ShortTime))
                                .setChecked(false);
                    }
                    if (getValue("Show").equals("1")) {
                        ((CheckBox) findViewById(R.id.cb_ShopShow))
                                .setChecked(true);
                    } else {
                        ((CheckBox) findViewById(R.id.cb_ShopShow))
                                .setChecked(false);
                    }

                    ((TextView) findViewById(R.id.tv_EnvironmentTemp))
                            .setText("环境温度传感器: " + SystemUtils.ReadTemp() + "℃");

                    // 读取冷藏温度传感器
                    ((TextView) findViewById(R.id.tv_RefrigerateTemp))
                            .setText("冷藏温度传感器: "
                                    + getValue("ChillSensorTemp") + "℃");
                    // 冷藏蒸发传感器
                    ((TextView) findViewById(R.id.tv_RefrigerateDefrosting))
                            .setText("冷藏蒸发传感器: "
                                    + getValue("ChillEvaTemp") + "℃");
                    // 变温温度传感器
                    ((TextView) findViewById(R.id.tv_VarTemp))
                            .setText("变温温度传感器: "
                                    + getValue("VarSensorTemp") + "℃");
                    // 变温蒸发传感器
                    ((TextView) findViewById(R.id.tv_VarDefrosting))
                            .setText("变温蒸发传感器: "
                                    + getValue("VarEvaTemp") + "℃");
                    // 冷冻传感器
                    ((TextView) findViewById(R.id.tv_FreezeTemp))
                            .setText("冷冻传感器: "
                                    + getValue("FreezeSensorTemp") + "℃");

                    // 冷藏室门
                    ((TextView) findViewById(R.id.tv_RefrigerateDoor))
                            .setText("冷藏室门: "
                                    + (getValue("ChillRoomDoorOpen")
                                            .equals("1") ? "开" : "关"));
                    // 压缩机
                    ((TextView) findViewById(R.id.tv_CompressMotor))
                            .setText("压缩机状态: "
                                    + (getValue("CompressorStatus")
                                            .equals("1") ? "开" : "关"));
                    // V1电磁阀
                    ((TextView) findViewById(R.id.tv_Valve1Status))
                            .setText("V1电磁阀状态: "
                                    + (getValue("Valve1Status").equals("1") ? "开"
                                            : "关"));
                    // V2电磁阀
                    ((TextView) findViewById(R.id.tv_Valve2Status))
                            .setText("V2电磁阀状态: "
                                    + (getValue("Valve2Status").equals("1") ? "开"
                                            : "关"));
                    // 电加热
                    ((TextView) findViewById(R.id.tv_HeaterStatus))
                            .setText("电加热状态: "
                                    + (getValue("HeaterStatus").equals("1") ? "开"
                                            : "关"));
                    // 风机
                    ((TextView) findViewById(R.id.tv_FanStatus))
                            .setText("风机状态: "
                                    + (getValue("FanStatus").equals("1") ? "开"
                                            : "关"));
                    // 保鲜灯
                    ((TextView) findViewById(R.id.tv_FreshLightStatus))
                            .setText("保鲜灯状态: "
                                    + (getValue("FreshLightStatus")
                                            .equals("1") ? "开" : "关"));
                    // 冷藏照明灯
                    ((TextView) findViewById(R.id.tv_ChillLightStatus))
                            .setText("冷藏照明灯状态: "
                                    + (getValue("ChillLightStatus")
                                            .equals("1") ? "开" : "关"));
                    // 通信成功
                    ((TextView) findViewById(R.id.tv_commStatus))
                            .setText("通信状态: " + "成功");
                }
                ((TextView) findViewById(R.id.tv_motionStatus))
                        .setText("红外值: " + SystemUtils.getIRValue());

                // Keeps the strongest access point found. Because the comparison is strict, a tie
                // keeps the earlier entry, and a level of 0 or less is never chosen. An empty
                // list, or one with only such levels, leaves the index at -1 and shows "无".
                int maxwifiLevel = 0;
                int maxwifiIndex = -1;

                // WiFi管理
                WifiAdmin wifiAdmin = new WifiAdmin(
                        FridgeSpecialModeActivity.this);
                // 扫描WiFi热点
                wifiAdmin.startScan();
                // 查看扫描到的WiFi热点，取信号最强的一个
                List<ScanResult> list = wifiAdmin.getWifiList();
                for (ScanResult AP : list) {
                    if (WifiAdmin.getWifiLevel(AP.level) > maxwifiLevel) {
                        maxwifiLevel = WifiAdmin.getWifiLevel(AP.level);
                        maxwifiIndex = list.indexOf(AP);
                    }
                }

                if (maxwifiIndex != -1) {
                    ((TextView) findViewById(R.id.tv_WiFiStatus))
                            .setText("WiFi强度: " + maxwifiLevel + " ("
                                    + list.get(maxwifiIndex).SSID + ")");
                } else {
                    ((TextView) findViewById(R.id.tv_WiFiStatus))
                            .setText("WiFi强度: 无");
                }
            }
        });
    }

    /**
     * getOutput returns the text held in this builder.
     */
    private static StringBuilder sResultBuilder = new StringBuilder("");
    public static final String ERROR = "ERROR";
    /**
     * Only RESULT_SUCCESS is compared against the shell result code. Any other code makes the
     * helpers return "ERR.JE".
     */
    public static final int RESULT_EXCEPTION = -2;
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_SUCCESS = 0;

    /**
     * Polls the calibration result once per second. Success requires the exact text "0xf 0xf ",
     * including the trailing space. Each other reply adds one failure, and the fifth failure
     * (count 5 > 4) shows failed and stops the chain, so at most five reads are made after a
     * start.
     */
    private class TPCheckRunnable implements Runnable {
        @Override
        public void run() {
            // 读取TP校准结果
            String checkResult = getTPCheckResult();
            if (checkResult.equals("0xf 0xf ")) {
                ((TextView) findViewById(R.id.tv_TPCheck)).setText(checkResult
                        + ".\nTP校准成功!");
            } else {
                TPCheckTimeCount += 1;
                if (TPCheckTimeCount > 4) {
                    ((TextView) findViewById(R.id.tv_TPCheck))
                            .setText(checkResult + ".\nTP校准失败!");
                } else {
                    mHandler.removeCallbacks(mTPCheckRunnable);
                    mHandler.postDelayed(mTPCheckRunnable, 1000);
                }
            }
        }
    }

    @Override
    protected void onNewUpdateRequest(int updateType) {

    }

    /**
     * Starts calibration by writing 1 to the device file through a shell command. It returns the
     * command's success message, or "ERR.JE" when the result code is not RESULT_SUCCESS.
     */
    public static String startTPCheck() {
        ShellUtils.CommandResult rst = ShellUtils.execCommand("echo 1 > "
                + regFile, false, true);

        String res = null;
        if (rst.result == RESULT_SUCCESS) {
            res = rst.successMsg;
        } else {
            res = "ERR.JE";
        }

        return res;
    }

    /**
     * Reads the device file with cat and returns its output, or "ERR.JE" on a non-success code.
     * That text can never equal the success pattern, so a failed read counts as a calibration
     * failure.
     */
    public static String getTPCheckResult() {
        ShellUtils.CommandResult rst = ShellUtils.execCommand("cat " + regFile,
                false, true);

        String res = null;
        if (rst.result == RESULT_SUCCESS) {
            res = rst.successMsg;
        } else {
            res = "ERR.JE";
        }

        return res;
    }

    public static String getOutput() {
        return sResultBuilder.toString();
    }

    /**
     * New database data triggers the same full redraw as the UI timer.
     */
    @Override
    protected void onNewUMDbData(UMDB data) {
        initDeviceState();
    }

    @Override
    protected void onStartLoadData() {

    }

    /**
     * This Observer callback takes an Observable and is separate from the update calls with a
     * string key used elsewhere in this class. It does nothing.
     */
    @Override
    public void update(Observable o, Object data) {

    }
}
