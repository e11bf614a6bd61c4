package com.pridalio.android.pushsdk;

import static com.pridalio.android.pushsdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPushService();
        server = new PushServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for one more registration at the stand-in and returns it. */
    private JSONObject nextRegistration(Runnable refresh) throws Exception {
        int before = server.posted().size();
        TestSupport.resetPushService();
        refresh.run();
        await(() -> server.posted().size() > before);
        return server.posted().get(before);
    }

    @Test
    public void refreshReregistersWithWhatWasSaved() throws Exception {
        Map<String, Object> options = TestSupport.gcm(app, server.url());
        options.put(PushSdk.KEY_AGREE_AD, true);
        List<Integer> registered = new ArrayList<>();
        assertEquals(PushSdk.ERROR_NONE, PushSdk.register("app-1", "user-1", registered::add, options));
        await(() -> !registered.isEmpty());

        FcmIdListener fcm = Robolectric.buildService(FcmIdListener.class).create().get();
        PushService.IdListener gcm = Robolectric.buildService(PushService.IdListener.class).create().get();
        for (JSONObject sent : new JSONObject[] { nextRegistration(fcm::onTokenRefresh),
                nextRegistration(gcm::onTokenRefresh) }) {
            assertEquals("GCM", sent.getString("pushType"));
            assertEquals("user-1", sent.getString("uid"));
            assertEquals("sender-1", sent.getString("senderId"));
            assertTrue(sent.getBoolean("isAdAgreement"));
            assertEquals(TcInstanceId.getToken(app, "sender-1"), sent.getString("token"));
        }
    }

    @Test
    public void refreshWithNothingSavedSendsNothing() throws Exception {
        Robolectric.buildService(FcmIdListener.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.posted().isEmpty());

        assertEquals(PushSdk.ERROR_NONE, PushSdk.register("app-1", "user-1", null, TestSupport.gcm(app, server.url())));
    }

}
