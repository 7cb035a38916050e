package com.belnedex.content.logic.logic.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnedex.common.ui.apps.UMApplication;
import com.belnedex.common.utils.SharedPreferencesCacheUtil;
import com.belnedex.content.logic.logic.IUMLogicListener;

import java.io.File;

/**
 * Factory reset of the app's data: clears its files, cache and stored preferences except the
 * fridge settings, then reports on the main thread.
 */
public class UMSystemLogic {

    public void recoverSystem(final IUMLogicListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context ctx = UMApplication.getInstance();
                boolean ok = clear(ctx.getFilesDir(), null) & clear(ctx.getCacheDir(), null)
                        & clear(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"),
                                SharedPreferencesCacheUtil.PREFS_NAME + ".xml");
                if (ok) {
                    listener.onSuccess(null, 0, 0);
                } else {
                    listener.onError("recover failed");
                }
            }
        });
    }

    /** Deletes everything under dir but keep; true when all of it went. */
    private static boolean clear(File dir, String keep) {
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals(keep)) {
                    if (f.isDirectory()) {
                        ok &= clear(f, null);
                    }
                    ok &= f.delete();
                }
            }
        }
        return ok;
    }
}
