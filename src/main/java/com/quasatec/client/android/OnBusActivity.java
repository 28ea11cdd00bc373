package com.quasatec.client.android;

import android.app.TabActivity;

import com.markupartist.android.widget.ActionBar;

public class OnBusActivity extends TabActivity {
    private ActionBar actionBar;

	public ActionBar getActionBar_2() {
		return actionBar;
	}
}
