/*
 * Shows toasts that use the app's custom toast layout, placed at the bottom centre and raised by
 * 100 dp.
 */
package com.quasatec.client.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.client.android.R;

public class ToastUtil {

    /**
     * Resolves the resource text, then defers to the String overload.
     */
    public static void show(Context context, int messageResourceId, int duration) {
        ToastUtil.show(context, context.getResources().getText(messageResourceId).toString(), duration);
    }

    public static void show(Context context, String message, int duration) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        // The toast is built on the application context; only the inflater uses the context that
        // was passed in.
        Toast toast = new Toast(context.getApplicationContext());
        // The 100 dp vertical offset is turned into pixels by PixelUtil.dp2px and cast to int.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) PixelUtil.dp2px(100, context));
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
