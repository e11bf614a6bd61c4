package com.pridalio.android.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * 토큰이 유효하지 않게 된 경우 재등록을 지원하는 역할을 한다.
 *
 * @see PushService.IdListener
 * @see FcmIdListener
 */
final class TokenInvalidationHandler {

    /**
     * 토큰이 유효하지 않다는 통보를 받으면 이곳을 호출한다.
     * 등록시에 저장한 사용자 정보를 사용하여 토큰을 다시 등록한다.
     *
     * @param context 컨텍스트 정보
     */
    static void handleInvalidToken(final Context context) {
        Log.w("PUSH_SDK", "warning,token invalidated!");
        SharedPreferences prefs =
                context.getSharedPreferences("toast.pushsdk", Context.MODE_PRIVATE);
        String appKey = prefs.getString("appKey", null);
        String userId = prefs.getString("uid", null);
        String token = prefs.getString("token", null);
        // Any missing value ends re-registration silently.
        if (appKey == null || userId == null || token == null) {
            return;
        }
        // appKey, uid and the GCM push type go into params before getPreferences, which builds
        // its file name from them.
        PushService.params.put("appKey", appKey);
        PushService.params.put("uid", userId);
        PushService.params.put(PushSdk.KEY_PUSH_TYPE, PushSdk.PUSH_TYPE_GCM);
        prefs = PushService.getPreferences(context);
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put(PushSdk.KEY_ACTIVITY, context);
        // Always re-registers as GCM, whatever push type was used before.
        options.put(PushSdk.KEY_PUSH_TYPE, PushSdk.PUSH_TYPE_GCM);
        options.put(PushSdk.KEY_SENDER_ID, prefs.getString(PushSdk.KEY_SENDER_ID, null));
        options.put(PushSdk.KEY_SERVER_URL, prefs.getString(PushSdk.KEY_SERVER_URL, null));
        // The result is discarded. Re-registration runs with no feedback.
        PushSdk.OnRegister callback = new PushSdk.OnRegister() {
            @Override
            public void fire(int result) {
            }
        };
        // A non-zero result means nothing started, so the cached preferences are cleared for the
        // next operation.
        if (PushService.startRegistration(appKey, userId, callback, options) != 0) {
            PushService.resetPreferences();
        }
    }

}
