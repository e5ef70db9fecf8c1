package com.zaltevel.fastrebootpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog-styled screen that shows the report DoReboot hands it in the extras
 * "NotificationTitle", "NotificationBody" and "NotificationButton"; the button closes it.
 */
public class NotificationPopup extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_popup);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("NotificationTitle"));
        TextView body = findViewById(R.id.popupBody);
        body.setText(intent.getStringExtra("NotificationBody"));
        Button button = findViewById(R.id.popupButton);
        button.setText(intent.getStringExtra("NotificationButton"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
