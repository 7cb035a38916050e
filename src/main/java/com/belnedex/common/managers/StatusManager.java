package com.belnedex.common.managers;

import com.belnedex.common.entities.UMDB;

/**
 * Holds the control service's current status. The page and the service run in one process, so
 * the status the UI has is that same status.
 */
public class StatusManager {
    private static final StatusManager s_instance = new StatusManager();
    private UMDB m_status = new UMDB();

    public static StatusManager getInstance() {
        return s_instance;
    }

    public static StatusManager getUIStatus() {
        return s_instance;
    }

    public void SetCurrentStatus(UMDB status) {
        m_status = status;
    }

    public UMDB GetCurrentStatus() {
        return m_status;
    }

    public String GetKeyValue(String k) {
        return m_status.getValue(k);
    }
}
