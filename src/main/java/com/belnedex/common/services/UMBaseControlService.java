package com.belnedex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.managers.StatusManager;
import com.belnedex.common.receiver.BaseReceiver;
import com.belnedex.common.receiver.IReceiverListener;
import com.belnedex.common.sender.IUMSender;
import com.belnedex.common.sender.UISender;
import com.belnedex.common.serials.SerialProtocol;

import java.util.Map;

/**
 * The control service: keeps the status, writes settings to the main board, polls the board for
 * its state, takes remote commands from the receiver, tells the UI and the cloud of each change.
 * Its binder is the local Stub that does the work.
 */
public abstract class UMBaseControlService<T extends UMDB> extends Service implements IControlService {
    static final String TAG = "UMBaseControlService";
    static final int POLL_PERIOD = 1000;

    private T m_status;
    private IUMSender m_svrSender;
    private final IUMSender m_uiSender = new UISender();
    private BaseReceiver m_receiver;
    private SerialProtocol m_serial;
    private boolean m_polling = false;
    private int[] m_sendBytes = new int[0];
    private int[] m_recvBytes = new int[0];
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_poll = new Runnable() {
        @Override
        public void run() {
            pollBoard();
        }
    };

    private final IControlService.Stub m_binder = new IControlService.Stub() {
        @Override
        public void update(String k, String v) {
            UMDB db = new UMDB();
            db.setValue(k, v);
            write(db);
        }

        @Override
        public void updateDB(UMDB db) {
            UMDB copy = new UMDB();
            copy.From(db);
            write(copy);
        }

        @Override
        public void getAll(UMDB db) {
            db.From(m_status);
        }

        @Override
        public String getValue(String k) {
            return m_status.getValue(k);
        }

        @Override
        public int[] getSendBytes() {
            return m_sendBytes;
        }

        @Override
        public int[] getRecvBytes() {
            return m_recvBytes;
        }

        @Override
        public void start() {
            m_serial.open();
            setPolling(true);
        }

        @Override
        public void stop() {
            setPolling(false);
            m_serial.close();
        }

        @Override
        public void resume() {
            setPolling(true);
        }

        @Override
        public void pause() {
            setPolling(false);
        }
    };

    public abstract T initMyDB();

    /** Fills the first status. */
    protected abstract int onStatusInit(UMDB db);

    protected abstract IUMSender initSvrSender();

    protected abstract SerialProtocol getSerialProtocol();

    protected abstract BaseReceiver initReceiver();

    /** A changed db, before it is merged into the status and written to the board. */
    protected void onSerialPreWrite(UMDB db) {
        Log.d(TAG, "write " + db);
    }

    /** A frame from the board, before it is merged into the status. */
    protected void onSerialReceived(UMDB db) {
        // nothing to do in the base service: the frame is merged into the status after this
    }

    /** The status changes about to be uploaded; null uploads nothing. */
    protected UMDB onRemoteCtrlSend(UMDB db) {
        return db;
    }

    /** A remote command, before it is applied. */
    protected void onRemoteCtrlReceived(UMDB db) {
        Log.d(TAG, "remote " + db);
    }

    protected IUMSender getUISender() {
        return m_uiSender;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_status = initMyDB();
        onStatusInit(m_status);
        StatusManager.getInstance().SetCurrentStatus(m_status);
        m_svrSender = initSvrSender();
        m_serial = getSerialProtocol();
        m_receiver = initReceiver();
        m_receiver.register(this, new IReceiverListener() {
            @Override
            public void onReceived(UMDB db) {
                onRemoteCtrlReceived(db);
                apply(db);
            }
        });
        m_serial.open();
        setPolling(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public IBinder asBinder() {
        return m_binder;
    }

    @Override
    public void onDestroy() {
        setPolling(false);
        m_serial.close();
        unregisterReceiver(m_receiver);
        super.onDestroy();
    }

    private void write(UMDB db) {
        onSerialPreWrite(db);
        apply(db);
    }

    /** Merges db into the status, tells of the change and sends the new settings to the board. */
    private void apply(UMDB db) {
        publish(merge(db));
        schedulePoll(0);
    }

    private UMDB merge(UMDB db) {
        UMDB changed = new UMDB();
        for (Map.Entry<String, String> entry : db.getDb().entrySet()) {
            String k = entry.getKey();
            if (!m_status.containValue(k) || !m_status.getValue(k).equals(entry.getValue())) {
                m_status.setValue(k, entry.getValue());
                changed.setValue(k, entry.getValue());
            }
        }
        return changed;
    }

    /** The UI gets the whole status; the cloud gets the changes, or all with ForceStatUpload. */
    private void publish(UMDB changed) {
        if (changed.getDb().isEmpty()) {
            return;
        }
        m_uiSender.send(this, m_status);
        UMDB upload = new UMDB();
        upload.From(m_status.getValue("ForceStatUpload").equals("1") ? m_status : changed);
        upload = onRemoteCtrlSend(upload);
        if (upload != null) {
            m_svrSender.send(this, upload);
        }
    }

    private void setPolling(boolean polling) {
        m_polling = polling;
        schedulePoll(0);
    }

    private void schedulePoll(long delay) {
        m_handler.removeCallbacks(m_poll);
        if (m_polling) {
            m_handler.postDelayed(m_poll, delay);
        }
    }

    /** Sends the settings frame and merges the board's answer; no answer sets PadCommErr. */
    private void pollBoard() {
        byte[] frame = m_serial.pack(m_status);
        m_sendBytes = toInts(frame);
        byte[] answer = m_serial.transfer(frame);
        UMDB db = answer == null ? null : m_serial.unpack(answer);
        if (db == null) {
            db = new UMDB();
            db.setValue("PadCommErr", "1");
        } else {
            m_recvBytes = toInts(answer);
            onSerialReceived(db);
            db.setValue("PadCommErr", "0");
        }
        publish(merge(db));
        schedulePoll(POLL_PERIOD);
    }

    private static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }
}
