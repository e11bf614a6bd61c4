package com.pridalio.android.pushsdk;

import static com.pridalio.android.pushsdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterQueryTest {

    private PushServer server;
    private final List<HttpServer> answering = new ArrayList<>();
    private Activity activity;
    private final List<Integer> registered = new ArrayList<>();
    private final List<Integer> queried = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPushService();
        server = new PushServer(0);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
        for (HttpServer fixed : answering) {
            fixed.stop(0);
        }
    }

    private Map<String, Object> gcm(String serverUrl) {
        return TestSupport.gcm(activity, serverUrl);
    }

    private Map<String, Object> tencent() {
        Map<String, Object> options = new HashMap<>();
        options.put(PushSdk.KEY_ACTIVITY, activity);
        options.put(PushSdk.KEY_PUSH_TYPE, PushSdk.PUSH_TYPE_TENCENT);
        options.put(PushSdk.KEY_ACCESS_ID, 2100L);
        options.put(PushSdk.KEY_ACCESS_KEY, "key-1");
        options.put(PushSdk.KEY_SERVER_URL, server.url());
        return options;
    }

    /** Registers, waits for the callback and returns its result. */
    private int register(String userId, Map<String, Object> options) throws Exception {
        registered.clear();
        assertEquals(PushSdk.ERROR_NONE, PushSdk.register("app-1", userId, registered::add, options));
        await(() -> !registered.isEmpty());
        return registered.get(0);
    }

    /** Queries, waits for the callback and returns its result. */
    private int query(String userId, Map<String, Object> options) throws Exception {
        queried.clear();
        data.clear();
        assertEquals(PushSdk.ERROR_NONE, PushSdk.query("app-1", userId, (result, map) -> {
            queried.add(result);
            data.add(map);
        }, options));
        await(() -> !queried.isEmpty());
        return queried.get(0);
    }

    /** A server that answers every request with the given status and body. */
    private String answering(int status, String body) throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> PushServer.send(exchange, status, body));
        fixed.start();
        answering.add(fixed);
        return "http://127.0.0.1:" + fixed.getAddress().getPort();
    }

    /** Grants or refuses the permission to write settings (Robolectric grants it by default). */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void registerSendsAndSavesTheUsersSettings() throws Exception {
        Map<String, Object> options = gcm(server.url());
        options.put(PushSdk.KEY_AGREE_NOTIFICATION, true);
        options.put(PushSdk.KEY_AGREE_AD, true);
        options.put(PushSdk.KEY_AGREE_NIGHT_AD, false);
        options.put(PushSdk.KEY_CHANNEL, "news");
        options.put(PushSdk.KEY_COUNTRY, "KR");
        options.put(PushSdk.KEY_LANGUAGE, "ko");
        assertEquals(PushSdk.ERROR_NONE, register("user-1", options));

        JSONObject sent = server.posted().get(0);
        String token = TcInstanceId.getToken(activity, "sender-1");
        assertEquals("GCM", sent.getString("pushType"));
        assertEquals("user-1", sent.getString("uid"));
        assertEquals("sender-1", sent.getString("senderId"));
        assertEquals(token, sent.getString("token"));
        assertTrue(sent.getBoolean("isNotificationAgreement"));
        assertTrue(sent.getBoolean("isAdAgreement"));
        assertFalse(sent.getBoolean("isNightAdAgreement"));
        assertEquals("news", sent.getString("channel"));
        assertEquals("KR", sent.getString("country"));
        assertEquals("ko", sent.getString("language"));
        assertEquals(TimeZone.getDefault().getID(), sent.getString("timezoneId"));
        assertNotNull(server.record("app-1", "GCM", token));

        // Without agreement options, the saved ones are sent again.
        assertEquals(PushSdk.ERROR_NONE, register("user-1", gcm(server.url())));
        JSONObject again = server.posted().get(1);
        assertTrue(again.getBoolean("isNotificationAgreement"));
        assertTrue(again.getBoolean("isAdAgreement"));
        assertEquals("KR", again.getString("country"));

        // A new sender ID sends its own token, not the one left from the last registration.
        Map<String, Object> other = gcm(server.url());
        other.put(PushSdk.KEY_SENDER_ID, "sender-2");
        assertEquals(PushSdk.ERROR_NONE, register("user-1", other));
        assertEquals(TcInstanceId.getToken(activity, "sender-2"), server.posted().get(2).getString("token"));
    }

    @Test
    public void queryReturnsTheRegisteredRecord() throws Exception {
        assertEquals(PushSdk.ERROR_NONE, register("user-1", gcm(server.url())));
        assertEquals(PushSdk.ERROR_NONE, query("user-1", gcm(server.url())));
        assertEquals("user-1", data.get(0).get("uid"));
        assertEquals(TcInstanceId.getToken(activity, "sender-1"), data.get(0).get("token"));
    }

    @Test
    public void badOptionsAndOverlappingCallsAreRefused() throws Exception {
        Map<String, Object> options = gcm(server.url());
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.register("", "user-1", null, options));
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.register("app-1", null, null, options));
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.query("app-1", "", null, options));
        Map<String, Object> noActivity = gcm(server.url());
        noActivity.remove(PushSdk.KEY_ACTIVITY);
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.register("app-1", "user-1", null, noActivity));
        Map<String, Object> unsupported = gcm(server.url());
        unsupported.put(PushSdk.KEY_PUSH_TYPE, "APNS");
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.register("app-1", "user-1", null, unsupported));
        Map<String, Object> noSender = gcm(server.url());
        noSender.remove(PushSdk.KEY_SENDER_ID);
        assertEquals(PushSdk.ERROR_INVALID_PARAMETERS, PushSdk.query("app-1", "user-1", null, noSender));

        assertEquals(PushSdk.ERROR_NONE, PushSdk.register("app-1", "user-1", registered::add, options));
        assertEquals(PushSdk.ERROR_ALREADY_IN_PROGRESS, PushSdk.register("app-1", "user-1", null, options));
        assertEquals(PushSdk.ERROR_ALREADY_IN_PROGRESS, PushSdk.query("app-1", "user-1", null, options));
        await(() -> !registered.isEmpty());
        assertEquals(PushSdk.ERROR_NONE, (int) registered.get(0));
    }

    @Test
    public void serverNetworkAndParseFailuresReachTheCallback() throws Exception {
        assertEquals(PushSdk.ERROR_SERVER_FAIL,
                register("user-1", gcm(answering(200, "{\"header\":{\"isSuccessful\":false}}"))));
        assertEquals(PushSdk.ERROR_SERVER_FAIL, register("user-1", gcm(answering(500, "{}"))));
        assertEquals(PushSdk.ERROR_PARSE_JSON_FAIL, register("user-1", gcm(answering(200, "not json"))));
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertEquals(PushSdk.ERROR_NETWORK_FAIL, register("user-1", gcm("http://127.0.0.1:" + closed)));
        assertEquals(PushSdk.ERROR_SERVER_FAIL, query("user-1", gcm(server.url())));
    }

    @Test
    public void tencentRegisterNeedsWriteSettingsPermission() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertEquals(PushSdk.ERROR_PERMISSION_REQUIRED, PushSdk.register("app-1", "user-1", registered::add, tencent()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registered.isEmpty());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        assertEquals(PushSdk.ERROR_NONE, register("user-1", tencent()));
        JSONObject sent = server.posted().get(0);
        assertEquals("TENCENT", sent.getString("pushType"));
        assertFalse(sent.has("senderId"));
        assertNotNull(server.record("app-1", "TENCENT", sent.getString("token")));
        SharedPreferences saved = activity.getSharedPreferences("toast.pushsdk.app-1.user-1@TENCENT", Context.MODE_PRIVATE);
        assertEquals(2100L, saved.getLong("accessId", 0));
        assertEquals("key-1", saved.getString("accessKey", null));
    }

    @Test
    public void tencentQueryWithoutSavedTokenAsksXg() throws Exception {
        assertEquals(PushSdk.ERROR_NONE, register("user-1", tencent()));
        String token = server.posted().get(0).getString("token");
        activity.getSharedPreferences("toast.pushsdk.app-1.user-1@TENCENT", Context.MODE_PRIVATE).edit().clear().commit();

        assertEquals(PushSdk.ERROR_NONE, query("user-1", tencent()));
        assertEquals(token, data.get(0).get("token"));
        assertEquals("user-1", data.get(0).get("uid"));
    }

}
