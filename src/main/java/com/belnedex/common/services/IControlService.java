/*
 * Binder interface of the control service, for use inside one process: Stub attaches itself under
 * DESCRIPTOR, and asInterface casts the local object that queryLocalInterface finds, with no proxy
 * for a remote binder. Through it callers write settings, read the status and the last frame
 * bytes, and start, stop, pause or resume the service.
 */
package com.belnedex.common.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.belnedex.common.entities.UMDB;

/**
 * The control service's interface. The page and the service run in one process, so the binder
 * is always the service's local Stub.
 */
public interface IControlService extends IInterface {
    String DESCRIPTOR = "com.belnedex.common.services.IControlService";

    void update(String k, String v) throws RemoteException;

    void updateDB(UMDB db) throws RemoteException;

    void getAll(UMDB db) throws RemoteException;

    String getValue(String k) throws RemoteException;

    int[] getSendBytes() throws RemoteException;

    int[] getRecvBytes() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void resume() throws RemoteException;

    void pause() throws RemoteException;

    abstract class Stub extends Binder implements IControlService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IControlService asInterface(IBinder obj) {
            // A binder from another process has no local interface, so this returns null for it; a
            // null binder also gives null.
            return obj == null ? null : (IControlService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
