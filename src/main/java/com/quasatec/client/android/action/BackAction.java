/*
 * Action-bar button showing the back icon; tapping it closes the current activity.
 */
package com.quasatec.client.android.action;

import android.app.Activity;
import android.view.View;

import com.quasatec.client.android.R;
import com.markupartist.android.widget.ActionBar;

public class BackAction implements ActionBar.Action {

	public BackAction() {
	}

	@Override
	public int getDrawable() {
		return R.drawable.ic_action_back;
	}

	@Override
	public void performAction(View view) {
		// The view's context must be an Activity, or this cast throws.
		Activity activity = (Activity) view.getContext();
		activity.finish();
	}
}
