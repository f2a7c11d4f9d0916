package com.bralador.ams.notifier.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.translation.Translations;

/*
    The first activity
 */
public class Startup extends Activity {

    TextView helloTextView;
    TextView versionTextView;
    /**
     * Never assigned in this class, so helloText always shows an empty string.
     */
    private static String text = "";
    /**
     * Static flag set just before the notification list is launched. The next onActivityResult
     * then finishes this activity, whatever the request code.
     */
    public static boolean ExitOnNextActivityResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Launch the notification service
        Intent intent = new Intent(this, NotificationService.class);
        // Started on every creation of this activity, before the language and pairing checks.
        startService(intent);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);

        helloTextView = findViewById(R.id.helloText);
        helloTextView.setText(text);

        versionTextView = findViewById(R.id.versionText);
        versionTextView.setText(NotifierApplication.getVersionName());

        checkLanguage();
    }

    @Override
    protected void onResume() {
        NotifierApplication.onResume(this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        NotifierApplication.onPause(this.getClass().getSimpleName());
        super.onPause();
    }

    private void checkLanguage() {
        Log.d("AMS", "checkLanguage");
        if (!isLanguageSet())
            NotifierApplication.launchLanguageSelectActivityForResult(this);// Request for user to select language
        else
            checkSystemLinq(false);
    }

    private void checkSystemLinq(boolean forcelinq) {
        Log.d("AMS", "checkSystemLinq");

        // forcelinq reopens pairing even when already paired. It is used when the notification
        // list returns.
        if (forcelinq || !Settings.isPaired()) {
            // Request for user to link to server
            NotifierApplication.launchLinqSystemActivityForResult(this);
        } else
            startNotificationList();
    }

    private void startNotificationList() {
        Log.d("AMS", "startNotificationList");
       // Assuming the devices is paired
        // first time we need to link to the cow system
        // next times we just launch the NotificationList
        NotifierApplication.registerForFCM();
        ExitOnNextActivityResult = true;
        NotifierApplication.launchNotificationListActivityForResult(this);
    }

    private boolean isLanguageSet() {
        String language = Settings.getLanguage();
        // A stored language alone is not enough. The translations must also parse from the stored
        // XML, otherwise the user is asked for a language again.
        boolean loadedOK = language != null && language.length() > 0 && Translations.setLanguageFromXML();
        if (loadedOK)
            Log.d("AMS", "Language " + language + " already selected and loaded");
        else
            Log.i("AMS", "No language selected");
        return loadedOK;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked before the request code, so while the flag is set the request-code branches
        // below are skipped.
        if (ExitOnNextActivityResult) {
            ExitOnNextActivityResult = false;
            finish();   // To force a re-init of the app when we leave the notification activity and return
            return;
        } else if (requestCode == NotifierApplication.LANGUAGE_REQ_CODE) {
            //If user selects language, we will go to next page
            if (isLanguageSet()) {
                checkSystemLinq(false);
            } else {
                // With no usable language after the selection screen, the app's first screen
                // closes.
                finish();
            }
        } else if (requestCode == NotifierApplication.LINQ_REQ_CODE) {
            //If system previously was linked, we should be ready to read notifications
            //else we need the user to link the system
            if (Settings.isPaired())
                startNotificationList();
            else
                finish();
        } else if (requestCode == NotifierApplication.NOTIFICATIONS_REQ_CODE) {
            checkSystemLinq(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
