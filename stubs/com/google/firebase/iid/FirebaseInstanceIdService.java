// Stand-in for Firebase Instance ID's token service (com.google.firebase.iid, since removed from
// Firebase). No server refreshes a token, so onTokenRefresh is never called by it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
