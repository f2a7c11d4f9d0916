/*
 * Re-runs the application's FCM registration each time Firebase reports that the instance token
 * has been refreshed.
 */
package com.bralador.ams.notifier.fcm;

import com.bralador.ams.notifier.NotifierApplication;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FireCloudInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        NotifierApplication.registerForFCM();
    }

}
