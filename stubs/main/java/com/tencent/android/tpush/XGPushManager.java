package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Tencent XG's XGPushManager (not served): registers this app install and gives
 * it a token, made once and kept.
 */
public class XGPushManager {

    /** Error code when no access id or key was set. */
    static final int ERROR_NO_ACCESS = 10001;

    /**
     * Registers this install, answering with its token, or failing when {@link XGPushConfig}
     * holds no access id or key.
     *
     * @param context the app's context
     * @param callback gets the token on success
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = XGPushConfig.preferences(context);
        if (!prefs.contains("accessId") || prefs.getString("accessKey", null) == null) {
            callback.onFail(null, ERROR_NO_ACCESS, "access id or key is not set");
            return;
        }
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        callback.onSuccess(token, 0);
    }

}
