/*
 * Sends a status record out from a context; each implementation picks its own channel.
 */
package com.belnedex.common.sender;

import android.content.Context;

import com.belnedex.common.entities.UMDB;

public interface IUMSender {
    void send(Context ctx, UMDB db);
}
