package com.pridalio.android.pushsdk;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * GCM 토큰을 발급받는다.
 */
final class TcInstanceId {

    /**
     * 발송 ID에 대한 GCM 토큰을 요청한다.
     *
     * @param context 컨텍스트 정보
     * @param senderId GCM 발송 ID
     * @return GCM 토큰
     * @throws IOException 토큰 발급 실패
     */
    static String getToken(Context context, String senderId) throws IOException {
        return InstanceID.getInstance(context).getToken(senderId, "GCM");
    }

}
