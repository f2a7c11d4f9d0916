/*
 * Shows a title-less activity with a transparent window background. Its device, date-time and
 * message texts and its button label come from string extras of the launching intent. Pressing the
 * button returns RESULT_OK with a boolean "dismiss" extra set to true and closes the activity.
 * Pause and resume are reported to NotifierApplication under the class's simple name.
 */
package com.bralador.ams.notifier.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;

public class DismissDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dismissdialog);
        // A ColorDrawable of 0 is fully transparent, so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Intent intent = getIntent();

        ((TextView)findViewById(R.id.devicetext)).setText(intent.getStringExtra("device"));
        ((TextView)findViewById(R.id.datetimetext)).setText(intent.getStringExtra("datetime"));
        ((TextView)findViewById(R.id.messagetext)).setText(intent.getStringExtra("message"));

        Button button = findViewById(R.id.dismissbutton);
        button.setText(intent.getStringExtra("button"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("dismiss", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        NotifierApplication.onPause(getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        NotifierApplication.onResume(getClass().getSimpleName());
        super.onResume();
    }
}
