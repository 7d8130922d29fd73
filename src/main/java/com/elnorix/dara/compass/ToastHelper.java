/*
 * Shows a short toast with a custom view: white message text in a TextView on a black
 * LinearLayout, built anew on each show call from the stored context and message.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class ToastHelper {

    private final Context context;
    private final String message;

    public ToastHelper(Context context, String message) {
        this.context = context;
        this.message = message;
    }


    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(5, 5, 5, 1);
        // The text area is always two lines tall, so a one-line message leaves a blank line and
        // longer text does not enlarge the toast.
        tv.setLines(2);
        layout.addView(tv);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
