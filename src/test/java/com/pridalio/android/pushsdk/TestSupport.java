package com.pridalio.android.pushsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the tests: PushService as a new process has it, and waiting for results. */
public final class TestSupport {

    /** Clears PushService's static state, as a new process would have it. */
    public static void resetPushService() {
        PushService.state = PushService.RegistrationState.IDLE;
        PushService.params.clear();
        PushService.prefs = null;
        PushService.handler = null;
    }

    /** GCM options with sender ID sender-1 for the given server. */
    static Map<String, Object> gcm(Context context, String serverUrl) {
        Map<String, Object> options = new HashMap<>();
        options.put(PushSdk.KEY_ACTIVITY, context);
        options.put(PushSdk.KEY_SENDER_ID, "sender-1");
        options.put(PushSdk.KEY_SERVER_URL, serverUrl);
        return options;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

}
