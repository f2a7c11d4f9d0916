package com.bralador.ams.notifier.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.barcodereader.BarcodeCaptureActivity;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.ServerCall;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.android.http.ServerResponse;
import com.bralador.android.messaging.CallBackHandler;
import com.bralador.android.messaging.IntentReceiver;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.URL;

/**
 * Pairing screen. It scans a QR code, checks the code's shape, sends it to the server, and stores
 * the id and seed the server returns.
 */
public class LinqSystem extends Activity implements CallBackHandler<IntentEvents> {
    private TextView instructionTextView;
    private static final int RC_BARCODE_CAPTURE = 7411;
    private ImageView buttonStartCamera;
    /**
     * Static, so the last instruction shown survives the activity being recreated. It is cleared
     * after a successful pairing so the next visit shows the photo instruction again.
     */
    private static Spanned instructionText = null;
    private IntentReceiver<IntentEvents> receiver;
    private boolean isLaunchingScanner = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.linqsystem);
        receiver = new IntentReceiver<IntentEvents>(this, IntentEvents.class);

        // Creating the html instruction text
        if (instructionText == null) {
            instructionText = AppTranslation.getTranslationAsHtml(AppTranslation.Key.PhotoInstruction);
        }

        instructionTextView = findViewById(R.id.topText);
        instructionTextView.setText(instructionText);

        buttonStartCamera = findViewById(R.id.buttonStartCamera);
        buttonStartCamera.setOnClickListener(view -> {
            launchBarcodeScanner();
        });
    }


    @Override
    protected void onResume() {
        NotifierApplication.onResume(this.getClass().getSimpleName());
        // Server callbacks are registered only between onResume and onPause.
        receiver.registerCallbacks(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        NotifierApplication.onPause(this.getClass().getSimpleName());
        receiver.unRegisterCallbacks();
        super.onPause();

        // Exit if not doing QR scan
        if (!isLaunchingScanner) {
            // Leaving this screen any way other than opening the scanner closes it, so control
            // returns to the launching activity.
            finish();
        }

        // Reset so the next pause that the scanner does not cause finishes the activity.
        isLaunchingScanner = false;
    }

    /**
     * Starts BarcodeCaptureActivity with RC_BARCODE_CAPTURE. The camera button uses
     * launchBarcodeScanner instead.
     */
    public void launchBarcodeScannerX() {
        try {
            Intent i = new Intent(this, BarcodeCaptureActivity.class);
            i.putExtra("AutoFocus", true);
            i.putExtra("UseFlash", false);
            startActivityForResult(i, RC_BARCODE_CAPTURE);
        } catch (Exception e) {
            Log.e("VMS", "ZX exception " + e);
        }
    }

    public void launchBarcodeScanner() {
        // Must be set before the scan starts, because opening the scanner pauses this activity and
        // onPause would otherwise finish it.
        isLaunchingScanner = true;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /*
        When the barcode scanner returns the linq string
        we must send it back to the server and wait
        for the server to send back status.
        After that we store the ID from the server for future use and close this.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (data != null) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String authCode = result.getContents();
                    if (authCode != null) {
                        // Send the authorization code to vcAlarm server
                        // to validate it and it sends back the id to store
                        Log.e("AMS_NOTIFIER", "QR code read");
                        validateAuthCode(authCode);
                    }
                }
            }
        }
    }

    /*
        Validates the auth code against rules
        And then build a intent to launch a authentication status from the server
     */
    private boolean validateAuthCode(String authCode) {
        boolean valid = true;

        char[] charArray = authCode.toCharArray();
        for (char c : charArray) {
            // Only ASCII digits, lowercase letters, uppercase letters and '_' pass. Any other
            // character rejects the code.
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && c != '_') {
                valid = false;
                break;
            }
        }

        valid = valid && authCode.startsWith("_");
        // The code must start and end with '_' and have '_' at index 15, so it is at least 16
        // long. For example, "_ABCDEFGHIJKLMN_X_" passes: its 14 letters fill indexes 1 to 14.
        valid = valid && authCode.length() > 15 && authCode.charAt(15) == '_';
        valid = valid && authCode.endsWith("_");

        // Warn user is reading is strange
        if (!valid) {
            instructionText = AppTranslation.getTranslationAsHtml(AppTranslation.Key.PoorPictureQuality);
            instructionTextView.setText(instructionText);
        } else {
            // Disabled while waiting for the server. Only prepareGUIFailed enables it again.
            buttonStartCamera.setEnabled(false);
            instructionText = AppTranslation.getTranslationAsHtml(AppTranslation.Key.CommunicatingWithServer);
            instructionTextView.setText(instructionText);
            linqSystemWithAuthCode(authCode);
        }
        return valid;
    }

    /*
        Build the LinqSystemStatus URL
        and send it to the server
    */
    private void linqSystemWithAuthCode(String authCode) {
        // Passed to ServerCall. The answer arrives as IntentEvents.LinqSystemResult in
        // handleCallBack.
        final int maxAttempts = 10;

        ProgressBar progressBar = findViewById(R.id.progressbar_linqsystem);
        progressBar.setVisibility(View.VISIBLE);

        // An unset FCM registration id is sent as an empty string.
        String fcmregid = Settings.getSetting(Settings.Setting.fcmregid, "");
        URL url = URLBuilderVcAlarm.getValidateAuthorizationCodeURL(authCode, fcmregid);
        new ServerCall(url, false, IntentEvents.LinqSystemResult, maxAttempts);
    }


    /*
        Triggered when the server has called back with status on the linq system command
        Reads the id and seed of the response and sets the UI to reflect the status
     */
    @Override
    public void handleCallBack(IntentEvents event, Bundle extras) {
        switch (event) {
            case LinqSystemResult:
                if (extras != null) {
                    String extraString = extras.getString("extra");
                    if (extraString != null) {
                        ServerResponse response = new ServerResponse(extraString);

                        String newID = response.values.get("id");
                        String seed = response.values.get("seed");

                        // A null, empty or "-1" id means the server did not accept the code.
                        if (newID == null || newID.length() == 0 || newID.equals("-1")) {
                            prepareGUIFailed();
                        } else {
                            // All is good
                            instructionText = null;
                            Log.e("AMS_NOTIFIER", "----------- STORING NEW ID:" + newID);
                            Settings.setSetting(Settings.Setting.id, newID);
                            Settings.setSetting(Settings.Setting.seed, seed);
                            finish();
                            return;
                        }

                    } else {
                        prepareGUIFailed();
                    }
                } else {
                    prepareGUIFailed();
                }
                break;
        }
    }


    /**
     * Shared failure path: hides the progress bar, re-enables scanning and shows the bad-reading
     * text.
     */
    private void prepareGUIFailed() {
        findViewById(R.id.progressbar_linqsystem).setVisibility(View.INVISIBLE);
        buttonStartCamera.setEnabled(true);
        instructionText = AppTranslation.getTranslationAsHtml(AppTranslation.Key.BadQrCodeReading);
        instructionTextView.setText(instructionText);
    }
}
