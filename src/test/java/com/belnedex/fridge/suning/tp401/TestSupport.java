package com.belnedex.fridge.suning.tp401;

import android.os.Handler;

import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.utils.SharedPreferencesCacheUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Map;

/** Statics outlive Robolectric's reset between tests: drop the settings cache and dead timers. */
public class TestSupport {

    @SuppressWarnings("unchecked")
    public static void reset() throws Exception {
        Field cache = SharedPreferencesCacheUtil.class.getDeclaredField("s_cache");
        cache.setAccessible(true);
        cache.set(null, null);
        Field timers = UMTimer.class.getDeclaredField("m_timers");
        Field handler = UMTimer.class.getDeclaredField("m_handler");
        timers.setAccessible(true);
        handler.setAccessible(true);
        final Handler h = (Handler) handler.get(UMTimer.getInstance());
        ((Map<String, Runnable>) timers.get(UMTimer.getInstance())).values().removeIf(r -> !h.hasCallbacks(r));
    }

    /** Writes a device node under the working directory, as the pad has it under /. */
    public static File node(String path, String value) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(value);
        }
        return f;
    }
}
