/*
 * Receives the two Suning push broadcasts, takes the text from the "result_message" or "message"
 * extra and turns it into a UMDB through doResult. doResult Base64-decodes the text and feeds the
 * bytes to one ControlProtocol kept per receiver instance. It then marks the parsed DB with
 * ForceStatUpload = 1 and returns the protocol's own DB object. Any failure yields null.
 */
package com.belnedex.fridge.suning.tp401.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.receiver.BaseReceiver;
import com.belnedex.fridge.suning.protocol.ControlProtocol;

public class SuningPushReceiver extends BaseReceiver {
    static final String TAG = "SuningPushReceiver";

    /**
     * Reused for every message this receiver handles, so each parse works on the same protocol
     * object and its DB.
     */
    private ControlProtocol m_cp;

    public SuningPushReceiver() {
        m_cp = new ControlProtocol();
    }

    @Override
    protected String[] getActionId() {
        return new String[]{
                "com.suning.cloud.push.pushservice.action.RESULT",
                "com.suning.cloud.push.pushservice.action.MESSAGE"};
    }

    @Override
    protected UMDB receiveMsgToDB(String action, Context context, Intent intent) {
        UMDB retDB = null;

        try {
            // A null action makes the String switch throw NullPointerException, which the catch
            // below turns into a null result. An unlisted action also leaves the result null.
            switch (action) {
                // 苏宁后台推送过来的数据，走这个
                case "com.suning.cloud.push.pushservice.action.RESULT":
                    String result = intent.getStringExtra("result_message");
                    Log.v(TAG, "收到Push:" + result);
                    retDB = doResult(result);
                    break;

                // app透传消息走这里
                case "com.suning.cloud.push.pushservice.action.MESSAGE":
                    String message = intent.getStringExtra("message");
                    Log.e(TAG, "收到Message: " + message);
                    retDB = doResult(message);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "receiveMsgToDB exception.... ");
            e.printStackTrace();
        }

        return retDB;
    }

    /**
     * 接口返回结果处理代码
     */
    protected UMDB doResult(String result) {
        byte[] binData = null;

        try {
            binData = Base64.decode(result, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("", "doResult" + e.getStackTrace());
        }

        try {
            m_cp.fromBuffer(binData);

            // Set on every successfully parsed message, whether it came as a result or as a
            // passed-through message.
            m_cp.getDb().setValue("ForceStatUpload", 1L);

            return m_cp.getDb();
        } catch (Exception e) {
            Log.v(TAG, "解析出错:" + result);
            e.printStackTrace();
        }

        // Reached when parsing or the flag update throws.
        return null;
    }
}
