package com.zaltevel.fastrebootpro;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Helpers shared by the app's screens.
 */
public class SharedFunctions {

    /**
     * Shows a dialog with the given title and message and one button, captioned with the given
     * text, that closes it.
     */
    public static void showDialog(Context context, String title, String body, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(button, null)
                .show();
    }
}
