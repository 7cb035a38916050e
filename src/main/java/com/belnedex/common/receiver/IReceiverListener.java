/*
 * Callback that takes each record a BaseReceiver builds from a broadcast.
 */
package com.belnedex.common.receiver;

import com.belnedex.common.entities.UMDB;

public interface IReceiverListener {
    void onReceived(UMDB db);
}
