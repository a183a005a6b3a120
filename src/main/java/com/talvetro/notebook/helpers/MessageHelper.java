/*
 * Wraps Toast.makeText with LENGTH_SHORT so callers can show a brief message in one call.
 */
package com.talvetro.notebook.helpers;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
