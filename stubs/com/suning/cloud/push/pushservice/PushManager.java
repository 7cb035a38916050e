package com.suning.cloud.push.pushservice;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Suning's push SDK (client side): register and unregister are handed to the
 * PushService stand-in, as the SDK hands them to its service.
 */
public class PushManager {
    public static final String ACTION_METHOD = "com.suning.cloud.push.pushservice.action.METHOD";

    public static void register(Context ctx, String appId, String userId, String mac) {
        call(ctx, "register", appId, userId, mac);
    }

    public static void unregister(Context ctx, String appId, String userId) {
        call(ctx, "unregister", appId, userId, null);
    }

    private static void call(Context ctx, String method, String appId, String userId, String mac) {
        ctx.startService(new Intent(ACTION_METHOD).setPackage(ctx.getPackageName())
                .putExtra("method", method).putExtra("appid", appId)
                .putExtra("user", userId).putExtra("mac", mac));
    }
}
