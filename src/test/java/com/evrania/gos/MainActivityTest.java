package com.evrania.gos;

import static com.pridalio.android.pushsdk.TestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalio.android.pushsdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThenQueries() throws Exception {
        TestSupport.resetPushService();
        PushServer server = new PushServer(0);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("appKey", "app-1").putExtra("userId", "user-1")
                    .putExtra("senderId", "sender-1").putExtra("serverUrl", server.url());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            await(() -> shown(activity).contains("queried"));
            String token = server.posted().get(0).getString("token");
            String screen = shown(activity);
            System.out.println(screen);
            assertTrue(screen, screen.startsWith("register: 0\nregistered: 0\nquery: 0\nqueried: 0 {"));
            assertTrue(screen, screen.contains("uid=user-1") && screen.contains("token=" + token));
            assertNotNull(server.record("app-1", "GCM", token));
        } finally {
            server.stop();
        }
    }

    private static String shown(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
    }

}
