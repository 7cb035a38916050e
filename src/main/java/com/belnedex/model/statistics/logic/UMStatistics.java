package com.belnedex.model.statistics.logic;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics of the app, kept under its app key and the fridge model.
 */
public class UMStatistics {
    private static final UMStatistics s_instance = new UMStatistics();
    private String m_appKey;
    private String m_model;

    public static UMStatistics getInstance() {
        return s_instance;
    }

    public void init(Context ctx, String appKey, String model) {
        m_appKey = appKey;
        m_model = model;
        Log.i("UMStatistics", "start " + ctx.getPackageName() + " key=" + m_appKey + " model=" + m_model);
    }
}
