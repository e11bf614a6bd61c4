package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Tencent XG's XGPushConfig (not served): keeps the app's access id and key for
 * {@link XGPushManager}.
 */
public class XGPushConfig {

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("XGPushConfig", Context.MODE_PRIVATE);
    }

    /**
     * @param context the app's context
     * @param accessId the app's XG access id
     */
    public static void setAccessId(Context context, long accessId) {
        preferences(context).edit().putLong("accessId", accessId).commit();
    }

    /**
     * @param context the app's context
     * @param accessKey the app's XG access key
     */
    public static void setAccessKey(Context context, String accessKey) {
        preferences(context).edit().putString("accessKey", accessKey).commit();
    }

}
