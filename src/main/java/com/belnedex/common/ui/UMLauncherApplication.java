/*
 * Application that, in its main process and with m_multiApk set, starts the control service and
 * binds it by COMM_SERVICE_ACTION within this package. The connection keeps the IControlService it
 * gets from the binder, so getCommService returns null until the bind completes and again after a
 * disconnect. stopCommService unbinds if a bind succeeded, then stops the service.
 */
package com.belnedex.common.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belnedex.common.services.IControlService;
import com.belnedex.common.ui.apps.UMApplication;

/**
 * The launcher app: starts the comm (control) service, keeps it bound, and stops it.
 */
public class UMLauncherApplication extends UMApplication {
    public static final String COMM_SERVICE_ACTION = "com.belnedex.common.services.IControlService";
    /** Set when this APK carries the comm service itself and so starts it. */
    protected boolean m_multiApk = false;
    /**
     * Holds bindService's result, so unbindService runs only after a bind that succeeded.
     */
    private boolean m_commBound = false;
    private IControlService m_commService;
    private final ServiceConnection m_commConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Null when the binder comes from another process, because asInterface finds only a
            // local interface.
            m_commService = IControlService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_commService = null;
        }
    };

    public static UMLauncherApplication getInstance() {
        return (UMLauncherApplication) UMApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // m_multiApk starts false, so a subclass must set it before onCreate runs for the service
        // to start; the isRemoteService check keeps the app's other processes from starting it
        // too.
        if (m_multiApk && !isRemoteService()) {
            startCommService();
        }
    }

    public Intent getCommServiceIntent() {
        return new Intent(COMM_SERVICE_ACTION).setPackage(getPackageName());
    }

    public void startCommService() {
        // Starting before binding keeps the service running after an unbind, until stopService is
        // called.
        startService(getCommServiceIntent());
        m_commBound = bindService(getCommServiceIntent(), m_commConnection, BIND_AUTO_CREATE);
    }

    public void stopCommService() {
        if (m_commBound) {
            unbindService(m_commConnection);
            m_commBound = false;
            m_commService = null;
        }
        // Runs even when nothing was bound, so a service started without a bind is still stopped.
        stopService(getCommServiceIntent());
    }

    /** The comm service once it is bound, else null. */
    public IControlService getCommService() {
        return m_commService;
    }
}
