package com.pridalio.android.pushsdk;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Map;

/**
 * 푸쉬 토큰 등록 및 조회를 할 수 있습니다.
 */
public class PushSdk {

    /**
     * 정상처리
     */
    public static final int ERROR_NONE = 0;

    /**
     * 시스템 오류
     */
    public static final int ERROR_SYSTEM_FAIL = 1;

    /**
     * 네트워크 오류
     */
    public static final int ERROR_NETWORK_FAIL = 2;

    /**
     * 서버 오류
     */
    public static final int ERROR_SERVER_FAIL = 3;

    /**
     * 이미 등록/조회 동작중
     */
    public static final int ERROR_ALREADY_IN_PROGRESS = 4;

    /**
     * 잘못된 파라미터
     */
    public static final int ERROR_INVALID_PARAMETERS = 5;

    /**
     * 권한 설정이 필요함
     */
    public static final int ERROR_PERMISSION_REQUIRED = 6;

    /**
     * 응답 파싱 오류
     */
    public static final int ERROR_PARSE_JSON_FAIL = 7;


    /**
     * 등록 리스너 인터페이스
     *
     * {@link #register} 함수 호출 시에 등록 콜백 처리를 담당한다.
     *
     * @see #register(String, String, PushSdk.OnRegister, Map)
     */
    public interface OnRegister {
        /**
         * 등록 후 처리를 위한 콜백함수
         * @param result {@link #ERROR_NONE} 등록 성공, 등록 실패 0이 아닌 값
         */
        void fire(int result);
    }

    /**
     * 조회 리스너 인터페이스
     *
     * {@link #query} 함수 호출 시에 조회 콜백 처리를 담당한다.
     *
     * @see #query(String, String, PushSdk.OnQuery, Map)
     */
    public interface OnQuery {
        /**
         * 조회 후 처리를 위한 콜백함수
         * @param result {@link #ERROR_NONE} 조회 성공, 조회 실패 0이 아닌 값
         * @param data 조회된 토큰 데이터 (result 값이 0일 때만 사용)
         */
        void fire(int result, Map<String, Object> data);
    }

    /**
     * 액티비티
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_ACTIVITY = "activity";
    /**
     * PUSH 타입
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_PUSH_TYPE = "pushType";
    /**
     * GCM 발송 ID
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_SENDER_ID = "senderId";
    /**
     * Tencent access id
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_ACCESS_ID = "accessId";
    /**
     * Tencent access key
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_ACCESS_KEY = "accessKey";
    /**
     * 서버 URL
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_SERVER_URL = "serverUrl";
    /**
     * HTTP 타임아웃 (초 단위)
     * @see #register(String, String, OnRegister, Map)
     * @see #query(String, String, OnQuery, Map)
     */
    public static final String KEY_TIMEOUT = "timeout";
    /**
     * 동의 - 알림
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_AGREE_NOTIFICATION = "isNotificationAgreement";
    /**
     * 동의 - 광고
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_AGREE_AD = "isAdAgreement";
    /**
     * 동의 - 야간 광고
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_AGREE_NIGHT_AD = "isNightAdAgreement";
    /**
     * 채널
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_CHANNEL = "channel";
    /**
     * 국가 코드
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_COUNTRY = "country";
    /**
     * 언어 코드
     * @see #register(String, String, OnRegister, Map)
     */
    public static final String KEY_LANGUAGE = "language";


    /** Google 푸시 지원 */
    public static final String PUSH_TYPE_GCM = "GCM";
    /** Tencent 푸시 지원 */
    public static final String PUSH_TYPE_TENCENT = "TENCENT";


    /**
     * 사용자 단말의 푸시 토큰을 등록한다.
     *
     * 지정한 푸시 타입에 따라서 토큰을 요청하고 발급을 받은 이후에 서버에 사용자 토큰을 등록한다.
     * 사용자 정보(동의여부 등) 변경 혹은 새로운 토큰을 등록하려할 때 사용한다.
     * 푸시 타입에 따라 권한이 요구될 수 있습니다.
     *
     * @param appKey   APP KEY
     * @param userId   사용자 ID
     * @param callback 토큰 등록 결과를 전달하는 콜백 인터페이스
     * @param options  {@link #KEY_ACTIVITY} 값이 반드시 필요하다.
     *                 그외에 {@link #KEY_SERVER_URL}, {@link #KEY_TIMEOUT}, {@link #KEY_AGREE_NOTIFICATION}, {@link #KEY_AGREE_AD},
     *                 {@link #KEY_AGREE_NIGHT_AD}, {@link #KEY_CHANNEL}, {@link #KEY_COUNTRY}, {@link #KEY_LANGUAGE} 함께 전달이 가능하다.
     *                 GCM 푸시를 위해서는 {@link #KEY_SENDER_ID}가, Tencent 푸시를 위해서는 {@link #KEY_ACCESS_ID}와 {@link #KEY_ACCESS_KEY}가 반드시 필요하다.
     * @return {@link #ERROR_NONE} 등록 요청 성공, 그외 등록 요청 실패({@link #ERROR_ALREADY_IN_PROGRESS}, {@link #ERROR_INVALID_PARAMETERS}, {@link #ERROR_PERMISSION_REQUIRED})
     */
    public static int register(String appKey, String userId, OnRegister callback, Map<String, Object> options) {
        // The return value only says whether the request was accepted. The server result arrives
        // later through the callback. Only one register or query may run at a time.
        return PushService.startRegistration(appKey, userId, callback, options);
    }

    /**
     * 사용자 단말의 푸시 토큰 정보를 조회한다.
     *
     * 지정한 사용자 ID에 해당하는 푸시 토큰 정보를 가져온다.
     *
     * @param appKey   APP KEY
     * @param userId   조회하고자 하는 사용자 ID
     * @param callback 조회 결과를 전달하는 콜백 인터페이스 설정
     * @param options  {@link #KEY_ACTIVITY} 값이 반드시 필요하다.
     *                 그외에 {@link #KEY_SERVER_URL}, {@link #KEY_TIMEOUT}, {@link #KEY_PUSH_TYPE} 값을 설정할 수 있다.
     *                 GCM 푸시를 위해서는 {@link #KEY_SENDER_ID}가, Tencent 푸시를 위해서는 {@link #KEY_ACCESS_ID}와 {@link #KEY_ACCESS_KEY}가 반드시 필요하다.
     * @return {@link #ERROR_NONE} 조회 요청 성공, 그외 조회 요청 실패({@link #ERROR_ALREADY_IN_PROGRESS}, {@link #ERROR_INVALID_PARAMETERS}, {@link #ERROR_PERMISSION_REQUIRED})
     */
    public static int query(String appKey, String userId, OnQuery callback, Map<String, Object> options) {
        // Query and register share one state. While either is running, the other returns
        // ERROR_ALREADY_IN_PROGRESS.
        return PushService.startQuery(appKey, userId, callback, options);
    }

    /**
     * GCM 관련 리스너 클래스
     *
     * @see PushSdk#register(String, String, PushSdk.OnRegister, Map)
     */
    public static class GcmListener extends GcmListenerService {

        /**
         * The GCM payload is read only from the data bundle keys title and body.
         */
        @Override
        public void onMessageReceived(String from, Bundle data) {
            // A null or empty title is replaced by the application label inside showNotification.
            PushService.showNotification(this, data.getString("title"), data.getString("body"));
        }

    }


    /**
     * FCM 관련 리스너 클래스
     *
     * @see PushSdk#register(String, String, PushSdk.OnRegister, Map)
     */
    public static class FcmListener extends FirebaseMessagingService {

        /**
         * Called when message is received.
         *
         * @param remoteMessage Object representing the message received from FCM.
         */
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            // A null message is ignored. A notification payload takes precedence over data fields.
            if (remoteMessage != null) {
                // Check if message contains a notification payload.
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification == null) {
                    // Without a notification payload, the title and body come from the data map
                    // keys title and body.
                    Map<String, String> params = remoteMessage.getData();
                    PushService.showNotification(this, params.get("title"), params.get("body"));
                } else {
                    // Both branches lead to the same notification, so FCM and GCM messages look
                    // identical to the user.
                    PushService.showNotification(this, notification.getTitle(), notification.getBody());
                }
            }
        }

    }

    /**
     * Xg 관련 리스너 클래스
     *
     * @see PushSdk#register(String, String, PushSdk.OnRegister, Map)
     */
    public static class XgListener extends XGPushBaseReceiver {
        @Override
        public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        }

        @Override
        public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        }

        @Override
        public void onSetTagResult(Context context, int errorCode, String tagName) {
        }

        @Override
        public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        }

        @Override
        public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        }

        @Override
        public void onUnregisterResult(Context context, int errorCode) {
        }

        /**
         * 전달된 메시지를 기본 Notification으로 출력한다.
         *
         * @param context 어플리케이션 정보
         * @param message 푸시 메시지
         */
        @Override
        public void onTextMessage(Context context, XGPushTextMessage message) {
            // Tencent text messages use getContent as the body. Every push source posts
            // notification id 0, so each new message replaces the previous one.
            PushService.showNotification(context, message.getTitle(), message.getContent());
        }

    }

}
