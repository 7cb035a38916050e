package com.belnedex.common.sender;

import android.content.Context;
import android.content.Intent;

import com.belnedex.common.entities.UMDB;

import java.util.Map;

/**
 * Tells the UI of a new status: a broadcast that carries the db's entries as extras.
 */
public class UISender implements IUMSender {
    public static final String ACTION_NEW_DB = "com.belnedex.common.action.NEW_DB";

    @Override
    public void send(Context ctx, UMDB db) {
        Intent intent = new Intent(ACTION_NEW_DB);
        intent.setPackage(ctx.getPackageName());
        for (Map.Entry<String, String> entry : db.getDb().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        ctx.sendBroadcast(intent);
    }
}
