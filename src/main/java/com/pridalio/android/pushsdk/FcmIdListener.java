package com.pridalio.android.pushsdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Public FCM InstanceID listener
 *
 * Token이 유효하지 않을 경우 다시 등록 절차를 진행한다.
 *
 * @see PushSdk.FcmListener
 * @see PushSdk#register(String, String, PushSdk.OnRegister, java.util.Map)
 */
public class FcmIdListener extends FirebaseInstanceIdService {

    /**
     * FCM token이 유효하지 않아서 onTokenRefresh를 호출한다.
     * 이 시점에서는 PushSDK의 토큰도 유효하지 않다는 의미이므로 토큰을 다시 등록 되어야 한다.
     * 따라서 PushSDK 등록시에 사용되었던 정보로 다시 등록 절차를 진행하여 서버의 토큰을 갱신한다.
     *
     * @see FirebaseInstanceIdService#onTokenRefresh()
     */
    @Override
    public void onTokenRefresh() {
        // Re-registers with the appKey, user ID and token saved earlier. If any of them is
        // missing, nothing is sent.
        TokenInvalidationHandler.handleInvalidToken(this);
    }

}
