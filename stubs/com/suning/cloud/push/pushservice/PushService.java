package com.suning.cloud.push.pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Suning's push service and server: it logs each registration it is handed. The
 * server's pushes are broadcasts (action ...action.RESULT, extra result_message, or
 * ...action.MESSAGE, extra message, Base64 text), which a run sends itself.
 */
public class PushService extends Service {
    static final String TAG = "PushService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PushManager.ACTION_METHOD.equals(intent.getAction())) {
            Log.i(TAG, intent.getStringExtra("method") + " appid=" + intent.getStringExtra("appid")
                    + " mac=" + intent.getStringExtra("mac"));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
