package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService (not served):
 * a service that the host hands each GCM message to.
 */
public class GcmListenerService extends Service {

    /**
     * Called by the host for each message.
     *
     * @param from sender ID
     * @param data the message's data bundle
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
