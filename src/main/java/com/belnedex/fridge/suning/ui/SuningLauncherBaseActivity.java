/*
 * Base of the fridge pages: binds the control service for reads and writes and listens for the
 * new-status broadcast. Subclasses get hooks in a fixed order: onServiceConnected, then
 * onStartLoadData on each bind, and onServiceDisconnected when the link drops. onNewUMDbData comes
 * after the application's warning list has been rebuilt. While unbound, getValue returns "" and
 * update drops the write.
 */
package com.belnedex.fridge.suning.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Window;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.managers.StatusManager;
import com.belnedex.common.sender.UISender;
import com.belnedex.common.services.IControlService;
import com.belnedex.common.ui.UMLauncherApplication;
import com.belnedex.fridge.suning.SuningBaseApplication;

/**
 * A page of the fridge: bound to the control service, told of each new status.
 */
public abstract class SuningLauncherBaseActivity extends Activity {
    private IControlService m_service;

    private final ServiceConnection m_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface gives the local object in the same process and a proxy otherwise.
            m_service = IControlService.Stub.asInterface(service);
            SuningLauncherBaseActivity.this.onServiceConnected();
            // Data loading starts only after the subclass has seen the connection.
            onStartLoadData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_service = null;
            SuningLauncherBaseActivity.this.onServiceDisconnected();
        }
    };

    private final BroadcastReceiver m_dbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UMDB db = new UMDB();
            Bundle extras = intent.getExtras();
            for (String k : extras.keySet()) {
                // Every extra is read with getString, so an extra that is not a String becomes
                // null.
                db.setValue(k, extras.getString(k));
            }
            // The warnings follow the whole status, not only the entries this db carries.
            ((SuningBaseApplication) getApplication())
                    .updateWarnList(StatusManager.getUIStatus().GetCurrentStatus());
            onNewUMDbData(db);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is set, so subclasses set their layout
        // after calling this.
        if (!IsNeedMainBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The launcher app keeps the service bound, so the page can read it at once.
        m_service = UMLauncherApplication.getInstance().getCommService();
        bindService(UMLauncherApplication.getInstance().getCommServiceIntent(), m_connection,
                BIND_AUTO_CREATE);
        // From here each status broadcast reaches the page, until onDestroy unregisters the
        // receiver.
        registerReceiver(m_dbReceiver, new IntentFilter(UISender.ACTION_NEW_DB));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(m_dbReceiver);
        // Receiver and binding are released in reverse of their setup.
        unbindService(m_connection);
        super.onDestroy();
    }

    protected abstract Boolean IsNeedMainBar();

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();

    protected abstract void onNewUMDbData(UMDB data);

    protected abstract void onStartLoadData();

    protected abstract void onNewUpdateRequest(int updateType);

    /** The service's value of k, or "" until it is bound. */
    public String getValue(String k) {
        if (m_service == null) {
            return "";
        }
        try {
            // A RemoteException, such as from a dead service, also gives "".
            return m_service.getValue(k);
        } catch (RemoteException e) {
            return "";
        }
    }

    public void update(String k, Object value) {
        if (m_service == null) {
            return;
        }
        try {
            // Values travel as text: 5 is sent as "5", and null as "null".
            m_service.update(k, String.valueOf(value));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
