package com.belnedex.common.entities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A status or command record: string key -> string value. A missing key reads as "".
 */
public class UMDB {
    private final Map<String, String> m_db = new LinkedHashMap<String, String>();

    public synchronized String getValue(String k) {
        String v = m_db.get(k);
        return v == null ? "" : v;
    }

    public synchronized void setValue(String k, String v) {
        m_db.put(k, v);
    }

    public void setValue(String k, long v) {
        setValue(k, String.valueOf(v));
    }

    public synchronized boolean containValue(String k) {
        return m_db.containsKey(k);
    }

    public Map<String, String> getDb() {
        return m_db;
    }

    /** Copies every entry of db into this one. */
    public void From(UMDB db) {
        Map<String, String> copy;
        synchronized (db) {
            copy = new LinkedHashMap<String, String>(db.m_db);
        }
        synchronized (this) {
            m_db.putAll(copy);
        }
    }

    @Override
    public synchronized String toString() {
        return m_db.toString();
    }
}
