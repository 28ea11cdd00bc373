/*
 * Shows the screens defined in the preferences XML resource. Android saves each change to the
 * default shared preferences.
 */
package com.quasatec.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
