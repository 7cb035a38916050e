/*
 * Base of every Suning model config. Subclasses pass an id and a display name, and the constructor
 * then fills the default settings store with string values.
 */
package com.belnedex.fridge.suning.config.fridge;

import com.belnedex.common.config.FridgeConfig;

/**
 * A Suning fridge model with its default settings.
 */
public class SuningBaseFridgeConfig extends FridgeConfig {

    protected SuningBaseFridgeConfig(String id, String name) {
        super(id, name);
        // Only ChillTemp and FreezeTemp start non-zero; every other setting starts at 0.
        m_defaultDB.setValue("ChillTemp", "5");
        m_defaultDB.setValue("VarTemp", "0");
        m_defaultDB.setValue("FreezeTemp", "-18");
        m_defaultDB.setValue("ChillRoomClose", "0");
        m_defaultDB.setValue("VarRoomClose", "0");
        m_defaultDB.setValue("FastFreeze", "0");
        m_defaultDB.setValue("Fresh", "0");
        m_defaultDB.setValue("Holiday", "0");
        m_defaultDB.setValue("ChildLock", "0");
    }
}
