package com.pridalio.android.pushsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The one push notification, id 0, shows the title and text and opens the app. */
    private void assertShown(String title, String text) {
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(android.R.drawable.sym_def_app_icon, notification.icon);
        assertArrayEquals(new long[] { 0L, 100L, 200L, 200L }, notification.vibrate);
        assertEquals(Color.GREEN, notification.ledARGB);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.evrania.gos.MainActivity", open.getComponent().getClassName());
    }

    @Test
    public void gcmMessageIsShown() {
        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Half price today");
        Robolectric.buildService(PushSdk.GcmListener.class).create().get().onMessageReceived("sender", data);
        assertShown("Sale", "Half price today");
    }

    @Test
    public void firebaseMessageIsShownFromNotificationOrData() {
        PushSdk.FcmListener listener = Robolectric.buildService(PushSdk.FcmListener.class).create().get();
        listener.onMessageReceived(null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Notice");
        payload.putString("gcm.n.body", "From the notification");
        payload.putString("title", "ignored");
        listener.onMessageReceived(new RemoteMessage(payload));
        assertShown("Notice", "From the notification");

        Bundle data = new Bundle();
        data.putString("title", "Data");
        data.putString("body", "From the data");
        listener.onMessageReceived(new RemoteMessage(data));
        assertShown("Data", "From the data");
    }

    @Test
    public void xgBroadcastIsShownWithTheAppLabelForNoTitle() {
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("title", "").putExtra("content", "Tencent text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShown("GOS", "Tencent text");
    }

}
