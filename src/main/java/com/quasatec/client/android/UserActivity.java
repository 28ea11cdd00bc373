/*
 * Hosts a tabbed user area under an action bar with back and preference actions. A profile tab is
 * added only for non-anonymous users, followed by footprint and billboard tabs, each backed by its
 * own activity. Selecting tab 0 therefore opens the profile for signed-in users and the footprint
 * tab otherwise. The back key closes the whole activity rather than being handled by the current
 * tab.
 */
package com.quasatec.client.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TabHost;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.action.PreferenceAction;
import com.quasatec.client.android.util.BcEnv;
import com.markupartist.android.widget.ActionBar;

public class UserActivity extends TabActivity {
	
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.user);
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new PreferenceAction(this));

		TabHost tabHost = getTabHost();
		
		// Anonymous users get no profile tab, which shifts the remaining tabs down one index.
		if (!BcEnv.isAnonymous(getBaseContext())) {
			// Tab for User Profile
			Intent intent = new Intent(this, UserProfileActivity.class);
			tabHost.addTab(tabHost.newTabSpec("tab1")
					.setIndicator(
							getResources().getString(R.string.tab_user_center),
							getResources().getDrawable(R.drawable.ic_tab_user_profile)
						)
					.setContent(intent));
		}

		// Tab for Footprint
		Intent intent = new Intent(this, FootPrintActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(
						getResources().getString(R.string.tab_user_path),
						getResources().getDrawable(R.drawable.ic_tab_path)
					)
				.setContent(intent));

		// Tab for BillBoard
		Intent intent1 = new Intent(this, BillBoardActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(
						getResources().getString(R.string.tab_billboard),
						getResources().getDrawable(R.drawable.ic_tab_billboard)
					)
				.setContent(intent1));

		
		tabHost.setCurrentTab(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed here and finishes the host; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

}
