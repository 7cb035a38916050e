/*
 * Base broadcast receiver: register builds one filter from every action getActionId returns and
 * registers this receiver with it. onReceive turns each matching intent into a record through the
 * subclass's receiveMsgToDB and hands that record to the listener.
 */
package com.belnedex.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnedex.common.entities.UMDB;

/**
 * Receives the broadcasts of getActionId(), turns each into a db and hands it to m_listener.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    protected IReceiverListener m_listener;

    protected abstract String[] getActionId();

    protected abstract UMDB receiveMsgToDB(String action, Context context, Intent intent);

    public void register(Context ctx, IReceiverListener listener) {
        // The listener is set before registering, so a broadcast that arrives right after
        // registerReceiver already finds it.
        m_listener = listener;
        IntentFilter filter = new IntentFilter();
        for (String action : getActionId()) {
            filter.addAction(action);
        }
        ctx.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UMDB db = receiveMsgToDB(intent.getAction(), context, intent);
        // A subclass returns null to drop an intent that it does not turn into a record.
        if (db != null && m_listener != null) {
            m_listener.onReceived(db);
        }
    }
}
