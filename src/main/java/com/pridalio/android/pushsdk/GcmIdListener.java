package com.pridalio.android.pushsdk;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * GCM InstanceID listener
 *
 * Token이 유효하지 않을 경우 다시 등록 절차를 진행한다.
 *
 * @see PushSdk.GcmListener
 * @see PushSdk#register(String, String, PushSdk.OnRegister, java.util.Map)
 */
class GcmIdListener extends InstanceIDListenerService {

    /**
     * GCM token이 유효하지 않아서 onTokenRefresh를 호출한다.
     * 이 시점에서는 PushSDK의 토큰도 유효하지 않다는 의미이므로 토큰을 다시 등록 되어야 한다.
     * 따라서 PushSDK 등록시에 사용되었던 정보로 다시 등록 절차를 진행하여 서버의 토큰을 갱신한다.
     *
     * @see InstanceIDListenerService#onTokenRefresh()
     */
    @Override
    public void onTokenRefresh() {
        // Same re-registration path as the FCM listener. It always re-registers as GCM, using the
        // stored sender ID and server URL.
        TokenInvalidationHandler.handleInvalidToken(this);
    }

}
