/*
 * Registers and looks up a device push token, running one operation at a time through static
 * fields shared by every caller. startRegistration and startQuery check the caller's options, copy
 * them into the shared params map and set state. Then they either ask the Tencent push library for
 * a token via registerXgPush, or go straight to registerToken or queryToken, which do the HTTP
 * work in an AsyncTask through sendHttpRequest. Completion goes through notifyCallback, which
 * hands the result to the stored callback, drops the cached preferences handle and sets state to
 * DONE so a new call can start. The preferences file name is built from appKey, uid and push type
 * in params, so those must be set before getPreferences runs after a reset. showNotification
 * builds the single notification the listener classes show for incoming messages.
 */
package com.pridalio.android.pushsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 토큰 등록 및 조회할 때, 사용되는 핸들러
 */
final class PushService extends PushSdk {
    /** 기본 채널 */
    static final String DEFAULT_CHANNEL = null;
    /** 등록/조회 상태 */
    static int state = RegistrationState.IDLE;
    /** 로컬스토리지 */
    static SharedPreferences prefs = null;
    /** 사용자 정의 파라미터 */
    static HashMap<String, Object> params = new HashMap<>();
    /** 스레드 핸들러 */
    static Handler handler = null;

    /** 푸시 등록/조회 상태 값의 나열군 */
    static final class RegistrationState {
        /** 대기 */
        public static final int IDLE = 1;
        /** 등록중 */
        public static final int REGISTERING = 2;
        /** 조회중 */
        public static final int QUERYING = 3;
        /** 등록/조회 완료 */
        public static final int DONE = 4;
    }

    /**
     * 로컬 스토리지 핸들러를 반환한다.
     *
     * @param context 어플리케이션 정보
     * @return 로컬 스토리지의 핸들러를 반환
     */
    static SharedPreferences getPreferences(Context context) {
        // The handle is cached, and the file name is fixed when it is first built: appKey A, uid
        // u1 and type GCM give "toast.pushsdk.A.u1@GCM", and missing keys become "null" segments.
        // Later changes to params have no effect until prefs is set back to null.
        if (prefs == null) {
            prefs = context.getSharedPreferences("toast.pushsdk." + params.get("appKey") +
                    "." + params.get("uid") + "@" + params.get(KEY_PUSH_TYPE), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * 로컬 스토리지를 초기화한다.
     */
    static void resetPreferences() {
        // Only the cached handle is dropped; the next getPreferences call rebuilds the file name
        // from whatever params then holds.
        prefs = null;
    }

    /**
     * 콜백을 전달할 스레드 핸들러를 생성한다.
     */
    private static void ensureHandler() {
        // Created once and bound to the looper of the first thread that passes a callback, or to
        // the main looper if that thread has none; later calls from other threads reuse it.
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new Handler(looper);
        }
    }

    /**
     * 문자열이 널 또는 널문자열인지 체크한다.
     *
     * @param value 확인할 대상값
     * @return true 널값 또는 널문자열 false 값 있는 문자열
     */
    private static boolean isBlank(String value) {
        // Only null and "" count as blank, so a value such as " " passes.
        return value == null || value.equals("");
    }

    /**
     * 푸시메시지의 종류 유효성을 확인하고 설정값을 반영한다.
     *
     * GCM이거나 Tencent인 경우만 지원한다.
     *
     * @param pushType 푸시메시지 종류
     * @param options 설정값
     * @return true 올바른 값 false 잘못된 값
     */
    private static boolean validatePushOptions(String pushType, Map<String, Object> options) {
        // A key mapped to null is caught here as blank; the later equals checks are
        // case-sensitive, so "gcm" is rejected as unsupported.
        if (isBlank(pushType)) {
            Log.w("PUSH_SDK", "the push type is null!");
            return false;
        }
        if (pushType.equals(PUSH_TYPE_GCM)) {
            // Only the presence of the key is checked, so senderId mapped to null still passes and
            // null is copied into params.
            if (!options.containsKey(KEY_SENDER_ID)) {
                Log.w("PUSH_SDK", "the push type is " + PUSH_TYPE_GCM + ", but can't find " + KEY_SENDER_ID + " in options!");
                return false;
            }
            params.put(KEY_SENDER_ID, options.get(KEY_SENDER_ID));
        } else if (pushType.equals(PUSH_TYPE_TENCENT)) {
            if (!options.containsKey(KEY_ACCESS_ID) || !options.containsKey(KEY_ACCESS_KEY)) {
                Log.w("PUSH_SDK", "the push type is Tencent, but can't find access id or key in options!");
                return false;
            }
            // Values are copied as they are; registerXgPush and registerToken later cast the
            // access id to Long, so callers must pass a Long. Keys of the other push type left
            // from earlier calls stay in params.
            params.put(KEY_ACCESS_ID, options.get(KEY_ACCESS_ID));
            params.put(KEY_ACCESS_KEY, options.get(KEY_ACCESS_KEY));
        } else {
            Log.w("PUSH_SDK", pushType + " is not supported the push type!");
            return false;
        }
        return true;
    }

    /**
     * 지정한 푸시 타입에 따라서 토큰을 요청하고 발급을 받은 이후에 서버에 사용자 토큰을 등록한다.
     * 사용자 정보(동의여부 등) 변경 혹은 새로운 토큰을 등록하려할 때 사용한다.
     * 푸시 타입에 따라 권한이 요구될 수 있다.
     *
     * @param appKey 앱키
     * @param userId 사용자 ID
     * @param callback 등록 결과를 전달하는 콜백 인터페이스 설정
     * @param options 등록 작업에 대한 옵션을 정의
     * @return 0 등록 요청 성공 0아닌 값 등록 요청 실패
     */
    public static int startRegistration(String appKey, String userId, OnRegister callback, Map<String, Object> options) {
        // A new call is accepted only from IDLE or DONE; while REGISTERING or QUERYING it returns
        // at once without touching params.
        if (state != RegistrationState.IDLE && state != RegistrationState.DONE) {
            return ERROR_ALREADY_IN_PROGRESS;
        }
        if (options == null) {
            Log.w("PUSH_SDK", "options is null!");
            return ERROR_INVALID_PARAMETERS;
        }
        // state is set before validation, so each failing branch below puts it back to IDLE; a new
        // early return that skips this would leave later calls getting ERROR_ALREADY_IN_PROGRESS.
        state = RegistrationState.REGISTERING;
        if (isBlank(appKey)) {
            Log.w("PUSH_SDK", "register,invalid appKey!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        // params is written as validation goes on, so a call that fails further down can still
        // leave this attempt's appKey, uid and activity in params.
        params.put("appKey", appKey);
        if (isBlank(userId)) {
            Log.w("PUSH_SDK", "register,invalid userId!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("uid", userId);
        if (!options.containsKey(KEY_ACTIVITY)) {
            Log.w("PUSH_SDK", "register,no activity!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        // The context is kept in params and reused for preferences, the AsyncTask result handlers
        // and Tencent registration.
        final Context context = (Context)options.get(KEY_ACTIVITY);
        params.put(KEY_ACTIVITY, context);
        String channel;
        // A missing channel gives DEFAULT_CHANNEL (null), which is accepted; an explicit "" is
        // rejected; any other string passes.
        if (options.containsKey(KEY_CHANNEL)) {
            channel = (String) options.get(KEY_CHANNEL);
        } else {
            channel = DEFAULT_CHANNEL;
        }
        if (channel != null && channel.equals("")) {
            Log.w("PUSH_SDK", "register,invalid channel!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put(KEY_CHANNEL, channel);
        String pushType;
        // The push type defaults to GCM when absent. A key present with a null value goes to
        // validatePushOptions and fails there as blank.
        if (options.containsKey(KEY_PUSH_TYPE)) {
            pushType = (String) options.get(KEY_PUSH_TYPE);
        } else {
            pushType = PUSH_TYPE_GCM;
        }
        if (!validatePushOptions(pushType, options)) {
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put(KEY_PUSH_TYPE, pushType);
        // The callback is stored under the name that notifyCallback looks up. The handler is only
        // created when there is something to call back.
        if (callback != null) {
            params.put("onRegister", callback);
            ensureHandler();
        }
        params.put(KEY_SERVER_URL, options.containsKey(KEY_SERVER_URL) ? options.get(KEY_SERVER_URL) :
                "https://api-push.cloud.pridalio.com");
        // appKey, uid and push type were all put into params above, as the file name needs them; a
        // handle still cached from an earlier operation is reused as it is.
        SharedPreferences prefs = getPreferences(context);
        params.put("oldToken", prefs.getString("token", ""));
        // Each agreement flag falls back to the value saved by the last successful registration
        // and then to false, so leaving an option out keeps the earlier consent instead of
        // clearing it.
        params.put(KEY_AGREE_NOTIFICATION, options.containsKey(KEY_AGREE_NOTIFICATION) ? options.get(KEY_AGREE_NOTIFICATION) :
                prefs.getBoolean(KEY_AGREE_NOTIFICATION, false));
        params.put(KEY_AGREE_AD, options.containsKey(KEY_AGREE_AD) ? options.get(KEY_AGREE_AD) :
                prefs.getBoolean(KEY_AGREE_AD, false));
        params.put(KEY_AGREE_NIGHT_AD, options.containsKey(KEY_AGREE_NIGHT_AD) ? options.get(KEY_AGREE_NIGHT_AD) :
                prefs.getBoolean(KEY_AGREE_NIGHT_AD, false));
        // Country and language fall back the same way, to saved values and then to "US" and "en".
        params.put(KEY_COUNTRY, options.containsKey(KEY_COUNTRY) ? options.get(KEY_COUNTRY) :
                prefs.getString(KEY_COUNTRY, "US"));
        params.put(KEY_LANGUAGE, options.containsKey(KEY_LANGUAGE) ? options.get(KEY_LANGUAGE) :
                prefs.getString(KEY_LANGUAGE, "en"));
        // Seconds as a Double; sendHttpRequest casts it to Double, so a caller must pass 10.0, not
        // 10.
        params.put(KEY_TIMEOUT, options.containsKey(KEY_TIMEOUT) ? options.get(KEY_TIMEOUT) :
                30.0D);
        // Set only by the first registration that finds it missing; later calls reuse that zone
        // id.
        if (!params.containsKey("timezoneId")) {
            params.put("timezoneId", TimeZone.getDefault().getID());
        }
        // A token left by an earlier call is dropped, so each registration sends a fresh one.
        params.remove("token");
        // Tencent returns registerXgPush's code, which may be ERROR_PERMISSION_REQUIRED. GCM
        // returns ERROR_NONE once the background task starts, and the real result arrives through
        // the callback.
        if (pushType.equals(PUSH_TYPE_TENCENT)) {
            return registerXgPush(context);
        } else {
            registerToken(context);
        }
        return ERROR_NONE;
    }

    /**
     * 서버에 사용자 토큰을 등록한다.
     *
     * @param context 컨텍스트 정보
     */
    static void registerToken(final Context context) {
        // requestToken runs on a background thread; onPostExecute runs on the main thread, saves
        // values on success, then ends the operation.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void[] params) {
                return requestToken();
            }
            /** 사용자 토큰 정보 생성 및 요청 작업 */
            private Integer requestToken() {
                try {
                    // A token is fetched only when params has no token key. startRegistration
                    // drops any earlier one, so only the Tencent callback's token is kept.
                    if (!PushService.params.containsKey("token")) {
                    	String token = null;
                    	// On the Tencent path the token was already put by registerXgPush's
                    	// success callback, so this block is skipped. A non-GCM type reaching it
                    	// stores a null token.
                    	if (PushService.params.get(KEY_PUSH_TYPE).equals(PUSH_TYPE_GCM)) {
							token = TcInstanceId.getToken(context, (String) PushService.params.get(KEY_SENDER_ID));
						}
                        PushService.params.put("token", token);
                    }
                    // A server S and appKey K give S/push/v1.3/appkey/K/tokens.
                    String url = PushService.params.get(KEY_SERVER_URL) + String.format("/push/v1.3/appkey/%s/tokens",
                            PushService.params.get("appKey"));
                    // Each listed key is copied from params into the body; oldToken and the access
                    // values are not among them.
                    JSONObject json = buildJsonParams(PushService.params, KEY_PUSH_TYPE, "uid", KEY_SENDER_ID,
                            KEY_AGREE_NOTIFICATION, KEY_AGREE_AD, KEY_AGREE_NIGHT_AD, KEY_CHANNEL, KEY_COUNTRY, KEY_LANGUAGE,
                            "token", "timezoneId");
                    JSONObject response = sendHttpRequest(url, json);
                    // A non-200 reply (null) and a body whose header.isSuccessful is not true both
                    // map to ERROR_SERVER_FAIL; a body with no header object throws inside the
                    // check and ends as ERROR_SYSTEM_FAIL.
                    if (response == null || !response.optJSONObject("header").optBoolean("isSuccessful")) {
                        Log.w("PUSH_SDK", String.valueOf(response));
                        return ERROR_SERVER_FAIL;
                    }
                } catch (IOException e) {
                    // Connect and read timeouts are IOExceptions and land here as
                    // ERROR_NETWORK_FAIL; casting errors from params land in the last catch as
                    // ERROR_SYSTEM_FAIL.
                    Log.w("PUSH_SDK", "register,IOException=" + Log.getStackTraceString(e));
                    return ERROR_NETWORK_FAIL;
                } catch (JSONException e) {
                    Log.w("PUSH_SDK", "register,JSONException=" + Log.getStackTraceString(e));
                    return ERROR_PARSE_JSON_FAIL;
                } catch (Exception e) {
                    Log.w("PUSH_SDK", "register,UnexpectedException=" + Log.getStackTraceString(e));
                    return ERROR_SYSTEM_FAIL;
                }
                return ERROR_NONE;
            }
            @Override
            protected void onPostExecute(Integer result) {
                // Only success writes storage, so a failed attempt leaves the earlier saved values
                // untouched.
                if (result == ERROR_NONE) {
                    // The shared file keeps the last appKey, uid and token, which token
                    // re-registration reads back.
                    SharedPreferences.Editor prefs =
                            context.getSharedPreferences("toast.pushsdk", Context.MODE_PRIVATE).edit();
                    prefs.putString("appKey", (String) PushService.params.get("appKey"));
                    prefs.putString("uid", (String) PushService.params.get("uid"));
                    prefs.putString("token", (String) PushService.params.get("token"));
                    prefs.commit();
                    // This second editor writes to the per-app, per-user, per-type file that
                    // startRegistration reads its fallback values from.
                    prefs = getPreferences(context).edit();
                    // putString with null removes the key, so a GCM run clears a stored access key
                    // and a Tencent run clears a stored sender id.
                    prefs.putString(KEY_SENDER_ID, (String) PushService.params.get(KEY_SENDER_ID));
                    if (PushService.params.get(KEY_ACCESS_ID) != null) {
                        prefs.putLong(KEY_ACCESS_ID, (Long) PushService.params.get(KEY_ACCESS_ID));
                    }
                    prefs.putString(KEY_ACCESS_KEY, (String) PushService.params.get(KEY_ACCESS_KEY));
                    prefs.putString(KEY_SERVER_URL, (String) PushService.params.get(KEY_SERVER_URL));
                    prefs.putString("token", (String) PushService.params.get("token"));
                    // The agreement values must be Boolean in options. The two ad flags are
                    // skipped when null, and the notification flag is not.
                    prefs.putBoolean(KEY_AGREE_NOTIFICATION,
                            (Boolean) PushService.params.get(KEY_AGREE_NOTIFICATION));
                    if (PushService.params.get(KEY_AGREE_AD) != null) {
                        prefs.putBoolean(KEY_AGREE_AD,
                                (Boolean) PushService.params.get(KEY_AGREE_AD));
                    }
                    if (PushService.params.get(KEY_AGREE_NIGHT_AD) != null) {
                        prefs.putBoolean(KEY_AGREE_NIGHT_AD,
                                (Boolean) PushService.params.get(KEY_AGREE_NIGHT_AD));
                    }
                    prefs.putString(KEY_CHANNEL, (String) PushService.params.get(KEY_CHANNEL));
                    prefs.putString(KEY_COUNTRY, (String) PushService.params.get(KEY_COUNTRY));
                    prefs.putString(KEY_LANGUAGE, (String) PushService.params.get(KEY_LANGUAGE));
                    prefs.commit();
                }
                // Called on every outcome, so the callback fires and state becomes DONE whether or
                // not the request worked.
                notifyCallback("onRegister", result);
            }
        }.execute();
    }

    /**
     * 사용자 단말의 푸시 토큰 정보를 조회한다.
     *
     * @param appKey 앱키
     * @param userId 조회하고자 하는 사용자 ID
     * @param callback 조회 결과를 전달하는 콜백 인터페이스 설정
     * @param options 조회 작업에 대한 옵션을 정의
     * @return 0 조회 요청 성공 0아닌 값 조회 요청 실패
     */
    public static int startQuery(String appKey, String userId, OnQuery callback, Map<String, Object> options) {
        // Same guard and validation order as startRegistration; each failure after the state
        // change below puts state back to IDLE.
        if (state != RegistrationState.IDLE && state != RegistrationState.DONE) {
            return ERROR_ALREADY_IN_PROGRESS;
        }
        if (options == null) {
            Log.w("PUSH_SDK", "options is null!");
            return ERROR_INVALID_PARAMETERS;
        }
        // state is set before validation, so the branches below that fail must restore IDLE.
        state = RegistrationState.QUERYING;
        if (isBlank(appKey)) {
            Log.w("PUSH_SDK", "query,invalid appKey!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("appKey", appKey);
        if (isBlank(userId)) {
            Log.w("PUSH_SDK", "query,invalid userId!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("uid", userId);
        if (!options.containsKey(KEY_ACTIVITY)) {
            Log.w("PUSH_SDK", "query,no activity!");
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        final Context context = (Context)options.get(KEY_ACTIVITY);
        params.put(KEY_ACTIVITY, context);
        String pushType;
        if (options.containsKey(KEY_PUSH_TYPE)) {
            pushType = (String) options.get(KEY_PUSH_TYPE);
        } else {
            pushType = PUSH_TYPE_GCM;
        }
        if (!validatePushOptions(pushType, options)) {
            state = RegistrationState.IDLE;
            return ERROR_INVALID_PARAMETERS;
        }
        params.put(KEY_PUSH_TYPE, pushType);
        if (callback != null) {
            params.put("onQuery", callback);
            ensureHandler();
        }
        // No agreement, channel, country or language values are read for a query; only server URL
        // and timeout are added.
        params.put(KEY_SERVER_URL, options.containsKey(KEY_SERVER_URL) ? options.get(KEY_SERVER_URL) :
                "https://api-push.cloud.pridalio.com");
        params.put(KEY_TIMEOUT, options.containsKey(KEY_TIMEOUT) ? options.get(KEY_TIMEOUT) :
                30.0D);
        // The file name needs appKey, uid and push type, all put into params above.
        SharedPreferences prefs = getPreferences(context);
        // This always stores a token key, even with a null value. Tencent without a saved token
        // asks XG for one first.
        params.put("token", prefs.getString("token", null));
        // Tencent with no saved token gets one from the push library first, and its success
        // callback calls queryToken. GCM with no saved token lets queryToken fetch one itself.
        if (pushType.equals(PUSH_TYPE_TENCENT) && params.get("token") == null) {
            return registerXgPush(context);
        } else {
            queryToken(context);
        }
        return ERROR_NONE;
    }

    /**
     * 사용자 토큰 정보를 서버에 요청한다.
     *
     * @param context 컨텍스트 정보
     */
    static void queryToken(final Context context) {
        // The task returns either a JSONObject on success or an Integer error code, and
        // onPostExecute tells them apart by type.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void[] params) {
                return requestToken();
            }
            /** 사용자 토큰 정보 생성 및 요청 작업 */
            private Object requestToken() {
                Object result;
                try {
                    // Fetches a token when the key is missing or null, using the stored sender id.
                    if (!PushService.params.containsKey("token") ||
                            PushService.params.get("token") == null) {
                        String token = TcInstanceId.getToken(context, (String) PushService.params.get(KEY_SENDER_ID));
                        PushService.params.put("token", token);
                    }
                    // URLEncoder turns a space into '+', so type GCM and token "a b" give
                    // "?pushType=GCM&token=a+b".
                    String url = PushService.params.get(KEY_SERVER_URL) + String.format("/push/v1.3/appkey/%s/tokens",
                            PushService.params.get("appKey")) + "?" + KEY_PUSH_TYPE + "=" +
                            PushService.params.get(KEY_PUSH_TYPE) + "&token=" +
                            URLEncoder.encode((String) PushService.params.get("token"), "utf-8");
                    // With no body, the connection never enables output and is sent as a GET.
                    JSONObject response = sendHttpRequest(url, null);
                    // A 200 reply without a "token" object gives null here, which onPostExecute
                    // turns into ERROR_SERVER_FAIL.
                    result = response != null ? response.optJSONObject("token") : ERROR_SERVER_FAIL;
                } catch (IOException e) {
                    Log.w("PUSH_SDK", "query,IOExecption=" + Log.getStackTraceString(e));
                    result = ERROR_NETWORK_FAIL;
                } catch (JSONException e) {
                    Log.w("PUSH_SDK", "query,JSONExecption=" + Log.getStackTraceString(e));
                    result = ERROR_PARSE_JSON_FAIL;
                } catch (Exception e) {
                    Log.w("PUSH_SDK", "query,execption=" + Log.getStackTraceString(e));
                    result = ERROR_SYSTEM_FAIL;
                }
                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof JSONObject) {
                    HashMap<String, Object> data = new HashMap<>();
                    // Only top-level keys are copied; nested values stay as JSONObject or
                    // JSONArray inside the map.
                    Iterator<String> keys = ((JSONObject)result).keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, ((JSONObject)result).opt(key));
                    }
                    notifyCallback("onQuery", ERROR_NONE, data);
                } else {
                    // Error codes pass through as they are; a null result, meaning no token
                    // object, becomes ERROR_SERVER_FAIL.
                    notifyCallback("onQuery", result != null ? (Integer)result : ERROR_SERVER_FAIL, null);
                }
            }
        }.execute();
    }

    /**
     * Tencent 푸시를 등록한다.
     *
     * 설정 쓰기 권한이 없으면 권한 설정 화면을 띄우고 {@link #ERROR_PERMISSION_REQUIRED}를 반환한다.
     *
     * @param context 컨텍스트 정보
     * @return 오류 코드
     */
    private static int registerXgPush(final Context context) {
        // canWrite is looked up by reflection; where the method does not exist or the call fails,
        // allowed stays true and registration goes ahead.
        boolean allowed = true;
        try {
            allowed = (Boolean)Settings.System.class.getMethod("canWrite",
                    Context.class).invoke(null, context);
        } catch (Exception e) {}
        // Without write-settings permission the settings screen for this package is opened, the
        // pending callback is dropped so nothing fires, and the operation ends as DONE; the caller
        // must call again after the user grants it.
        if (!allowed) {
            String packageName = context.getPackageName();
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
                    Uri.fromParts("package", packageName, null));
            context.startActivity(intent);
            // The callback to drop is chosen by state: REGISTERING removes onRegister, any other
            // state removes onQuery.
            params.remove(state == RegistrationState.REGISTERING ? "onRegister" : "onQuery");
            prefs = null;
            state = RegistrationState.DONE;
            return ERROR_PERMISSION_REQUIRED;
        }
        // The access id must be a Long, as checked only by this cast.
        XGPushConfig.setAccessId(context, (Long) params.get(KEY_ACCESS_ID));
        XGPushConfig.setAccessKey(context, (String) params.get(KEY_ACCESS_KEY));
        // The result comes back later. Success stores the token string and continues with register
        // or query based on state at that moment. Failure passes the library's own errCode to the
        // callback, so values outside the ERROR_ constants can reach the caller.
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int errCode) {
                PushService.params.put("token", data.toString());
                if (PushService.state == RegistrationState.REGISTERING) {
                    registerToken(context);
                } else {
                    queryToken(context);
                }
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w("PUSH_SDK", "callForXgToken,failed with error(" + errCode + ") '" + msg + "'!");
                if (PushService.state == RegistrationState.REGISTERING) {
                    notifyCallback("onRegister", errCode);
                } else {
                    notifyCallback("onQuery", errCode, null);
                }
            }
        });
        // ERROR_NONE here only means the library registration was started.
        return ERROR_NONE;
    }

    /**
     * 사용자 정보를 JSON을 생성해준다.
     *
     * @param params 사용자가 지정한 설정값
     * @param keys 설정 항목
     * @return JSON 객체
     * @throws JSONException JSON 생성 오류
     */
    static JSONObject buildJsonParams(Map<String, Object> params, String... keys) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : keys) {
            // A null value removes the key in org.json, so missing or null entries are left out of
            // the body, not sent as null.
            json.put(key, params.get(key));
        }
        return json;
    }

    /**
     * 서버에 요청을 수행한다.
     *
     * @param urlString 서버의 주소
     * @param json 요청 항목값
     * @return JSON 객체, 응답 코드가 200이 아니면 null
     * @throws IOException
     * @throws JSONException 응답 파싱 오류
     */
    static JSONObject sendHttpRequest(String urlString, JSONObject json) throws IOException, JSONException {
        // Seconds to milliseconds: 30.0 gives 30000 and 2.5 gives 2500, used for both connect and
        // read timeouts.
        int timeout = (int) ((Double)params.get(KEY_TIMEOUT) * 1000.0D);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (json != null) {
            connection.setDoOutput(true);
            BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset, UTF-8 on Android, which matches the
            // declared content type.
            output.write(json.toString().getBytes());
            output.flush();
            output.close();
        }
        BufferedReader reader;
        StringBuilder response;
        JSONObject result = null;
        // getResponseCode sends the request; only 200 is read and parsed, and every other status
        // gives null.
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                response = new StringBuilder();
                // Lines are joined without separators, which JSON parsing does not need.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    response.append(line);
                }
                reader.close();
                try {
                    result = new JSONObject(response.toString());
                } catch (JSONException e) {
                    // The raw body is logged, the connection closed, and the exception rethrown so
                    // callers report ERROR_PARSE_JSON_FAIL.
                    Log.w("PUSH_SDK", "sendHttpRequest,exception,response=" + response);
                    connection.disconnect();
                    throw e;
                }
                connection.disconnect();
                break;
            default:
                connection.disconnect();
                break;
        }
        return result;
    }

    /**
     * 결과를 콜백 함수를 통해서 전달한다.
     * 스레드 핸들러가 있으면 handler를 통해서 호출한다.
     *
     * @param onName 콜백 함수 명
     * @param args 콜백 함수에 전달되는 파라미터 목록
     */
    static void notifyCallback(final String onName, final Object... args) {
        // Looked up by name; when no callback is stored, nothing is called but the cleanup below
        // still runs.
        final Object callback = params.get(onName);
        if (callback != null) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // The first public method named fire is invoked by reflection. Exceptions
                    // thrown by the callback are logged and go no further.
                    Method[] methods = callback.getClass().getMethods();
                    int m = 0;
                    while (m < methods.length) {
                        if (!methods[m].getName().equals("fire")) {
                            ++m;
                            continue;
                        }
                        try {
                            methods[m].setAccessible(true);
                            // args is passed as the whole argument list, so it must match fire:
                            // one Integer for OnRegister, an Integer and a Map or null for
                            // OnQuery.
                            methods[m].invoke(callback, args);
                        } catch (Exception e) {
                            Log.w("PUSH_SDK", "notifyCallback,exception=" + Log.getStackTraceString(e));
                        }
                        break;
                    }
                }
            };
            // With a handler, fire runs later on the handler's looper thread, after the cleanup
            // below has already set DONE; without one it runs now on the calling thread.
            if (handler != null) {
                handler.post(runner);
            } else {
                runner.run();
            }
        }
        // Removing the callback makes it fire once. Clearing prefs makes the next call rebuild the
        // file name, and DONE lets a new register or query start.
        params.remove(onName);
        prefs = null;
        state = RegistrationState.DONE;
    }

    /**
     * 전달된 메시지를 기본 Notification으로 출력한다.
     *
     * @param context 어플리케이션 정보
     * @param title 푸시 제목
     * @param message 푸시 메시지
     */
    public static void showNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses id 0, so a new one replaces the one shown before.
        manager.cancel(0);
        // The app's launch intent is copied; CLEAR_TOP with SINGLE_TOP brings an existing instance
        // forward and NEW_TASK allows starting from a service context.
        Intent intent = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its intent
        // each time.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Vibration pattern: wait 0 ms, vibrate 100, pause 200, vibrate 200; the light is green,
        // 300 ms on and 1000 ms off.
        builder.setVibrate(new long[] { 0L, 100L, 200L, 200L });
        builder.setLights(Color.GREEN, 300, 1000);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A null or empty title falls back to the application label.
            builder.setContentTitle(title != null && title.length() > 0 ?
                    title : info.loadLabel(context.getPackageManager()));
            builder.setContentText(message);
            // A missing icon is only logged and the build goes ahead with icon 0.
            if (info.icon == 0) {
                Log.w("PUSH_SDK", "onMessageReceived,invalid icon(icon must be set in <application> of AndroidManifest.xml)!");
            }
            builder.setSmallIcon(info.icon);
        } catch (Exception e) {
            // If reading the application info fails, title, text and icon stay unset, yet the
            // notification is still posted below.
            Log.w("PUSH_SDK", "onMessageReceived,e=" + e);
        }
        manager.notify(0, builder.build());
    }

    /**
     * GCM InstanceID 관련 리스너 클래스
     * Token이 유효하지 않을 경우 다시 등록 절차를 진행한다.
     *
     * @see GcmIdListener
     */
    public static class IdListener extends GcmIdListener { }

}
