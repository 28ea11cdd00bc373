/*
 * Shows a short toast with a fixed text for each broadcast it receives, reading nothing from the
 * intent.
 */
package com.quasatec.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quasatec.client.android.util.ToastUtil;

public class ArriveStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ToastUtil.show(context, "BroadcastReceiver", Toast.LENGTH_SHORT);
	}

}
