/*
 * Builds the speech engine by reflection through a public Context constructor, giving it the
 * application and replacing any earlier engine. Any reflection failure becomes an
 * IllegalArgumentException naming the class.
 */
package com.belnedex.common.voice;

import android.content.Context;

import com.belnedex.common.ui.apps.UMApplication;

/**
 * Creates and keeps the app's speech engine.
 */
public class TTSManager {
    private static Object s_engine;

    public static synchronized void createInstance(Class<?> engineClass) {
        try {
            s_engine = engineClass.getConstructor(Context.class).newInstance(UMApplication.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(engineClass.getName(), e);
        }
    }
}
