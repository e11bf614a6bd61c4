package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' InstanceIDListenerService (not served):
 * a service whose token-refresh callback the host calls.
 */
public class InstanceIDListenerService extends Service {

    /** Called by the host when the app's token is refreshed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
