/*
 * Shows short toasts through one eagerly created shared instance, on the application context, so
 * callers need no activity.
 */
package com.belnedex.common.utils;

import android.widget.Toast;

import com.belnedex.common.ui.apps.UMApplication;

public class ToastMng {
    private static final ToastMng s_instance = new ToastMng();

    public static ToastMng getInstance() {
        return s_instance;
    }

    public void showToast(String text) {
        Toast.makeText(UMApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
