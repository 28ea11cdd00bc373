/*
 * Action-bar button with the preference icon that opens the preferences screen from the activity
 * given at construction.
 */
package com.quasatec.client.android.action;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quasatec.client.android.PrefsActivity;
import com.quasatec.client.android.R;
import com.markupartist.android.widget.ActionBar;

public class PreferenceAction implements ActionBar.Action {
	Activity activity;

	public PreferenceAction(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getDrawable() {
		return R.drawable.ic_action_preference;
	}

	@Override
	public void performAction(View view) {
		Intent intent = new Intent(activity, PrefsActivity.class);
		// Started for a result with request code 0, so the host activity's onActivityResult sees
		// the return from the preferences screen.
		activity.startActivityForResult(intent, 0);
	}

}
