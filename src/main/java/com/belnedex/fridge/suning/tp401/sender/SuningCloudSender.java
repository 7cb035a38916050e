/*
 * send runs on the caller's thread to build the address from the application's environment and the
 * device MAC, and to serialise the status. It then queues the POST on a single worker thread, so
 * uploads go out one at a time in the order sent. Each upload's outcome is only logged.
 */
package com.belnedex.fridge.suning.tp401.sender;

import android.content.Context;
import android.util.Log;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.managers.DeviceManager;
import com.belnedex.common.sender.IUMSender;
import com.belnedex.fridge.suning.SuningBaseApplication;
import com.belnedex.fridge.suning.protocol.ControlProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the status to Suning's cloud: a POST of the ControlProtocol payload to the address of
 * the app's environment, on a background thread.
 */
public class SuningCloudSender implements IUMSender {
    static final String TAG = "SuningCloudSender";
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();

    /** The upload address of an environment; the system property suning.cloud.ENV sets it. */
    static String getCloudUrl(String env) {
        // The environment is lower-cased for the default host, while the property key keeps its
        // case.
        return System.getProperty("suning.cloud." + env,
                "https://fridge-" + env.toLowerCase() + ".suning.com/upload");
    }

    @Override
    public void send(Context ctx, UMDB db) {
        // The application must be a SuningBaseApplication, or this cast throws.
        String env = ((SuningBaseApplication) ctx.getApplicationContext()).getSuningENV();
        final String url = getCloudUrl(env) + "?mac=" + DeviceManager.getInstance().getMac();
        // Serialised now, so changes made to db after send are not uploaded.
        final byte[] body = ControlProtocol.toBuffer(db);
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                post(url, body);
            }
        });
    }

    private void post(String url, byte[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // getResponseCode completes the exchange; connecting and reading each give up after 5
            // seconds.
            Log.d(TAG, "upload " + conn.getResponseCode() + ": " + url);
            conn.disconnect();
        } catch (IOException e) {
            // Failures are logged and dropped; nothing retries.
            Log.w(TAG, "upload failed: " + url + " " + e);
        }
    }
}
