/*
 * Converts between the UMDB store and the cloud's JSON bytes. fromBuffer parses incoming bytes
 * into a fresh store, which getDb then returns. toBuffer serialises any store without touching the
 * held one.
 */
package com.belnedex.fridge.suning.protocol;

import com.belnedex.common.entities.UMDB;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * The cloud payload: a UTF-8 JSON object of key/value strings.
 */
public class ControlProtocol {
    private UMDB m_db = new UMDB();

    public void fromBuffer(byte[] buffer) throws JSONException {
        JSONObject json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
        UMDB db = new UMDB();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            // Values that are not strings keep their JSON text, so 5 becomes "5" and true becomes
            // "true".
            db.setValue(k, json.get(k).toString());
        }
        // Swapped in only after every key is read, so a parse error leaves the previous store in
        // place.
        m_db = db;
    }

    public static byte[] toBuffer(UMDB db) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : db.getDb().entrySet()) {
                // In org.json a null value removes the name, so null entries are left out of the
                // payload.
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public UMDB getDb() {
        return m_db;
    }
}
