/*
 * An action-bar button that opens the home screen.
 */
package com.quasatec.client.android.action;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quasatec.client.android.HomeActivity;
import com.quasatec.client.android.R;
import com.markupartist.android.widget.ActionBar;

public class HomeAction implements ActionBar.Action {
	Activity activity;

	public HomeAction(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getDrawable() {
		return R.drawable.ic_action_home;
	}

	@Override
	public void performAction(View view) {
		Intent intent = new Intent(activity, HomeActivity.class);
		// CLEAR_TOP finishes the activities above an existing home screen in the task, instead of
		// stacking another home on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

}
