// Stand-in for Firebase Cloud Messaging's FirebaseInstanceIdService (Google's push service, not to
// be had here): the service the push service calls when the token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
