package com.zaltevel.fastrebootpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the help text, which says what each feature of the app does.
 */
public class Help extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
