/*
 * Base for a fridge model: a subclass passes its id and name to the constructor, and each instance
 * starts with its own empty UMDB of default settings, which callers fill through getM_defaultDB.
 */
package com.belnedex.common.config;

import com.belnedex.common.entities.UMDB;

/**
 * A fridge model: its id, its name and its default settings.
 */
public abstract class FridgeConfig {
    protected String m_FridgeID;
    protected String m_FridgeName;
    protected UMDB m_defaultDB = new UMDB();

    protected FridgeConfig(String id, String name) {
        m_FridgeID = id;
        m_FridgeName = name;
    }

    public String getM_FridgeID() {
        return m_FridgeID;
    }

    public String getM_FridgeName() {
        return m_FridgeName;
    }

    public UMDB getM_defaultDB() {
        return m_defaultDB;
    }
}
