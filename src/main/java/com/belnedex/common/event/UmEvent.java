package com.belnedex.common.event;

import android.content.Intent;
import android.os.Bundle;

import com.belnedex.common.ui.apps.UMApplication;

/**
 * App events: each one is sent as a broadcast whose action is the event's name.
 */
public class UmEvent {
    private static final UmEvent s_instance = new UmEvent();

    public static UmEvent get() {
        return s_instance;
    }

    public void fireEvent(String name, Bundle data) {
        Intent intent = new Intent(name);
        if (data != null) {
            intent.putExtras(data);
        }
        UMApplication.getInstance().sendBroadcast(intent);
    }
}
