/*
 * Hosts tabs for locating by line and by stop, plus a third tab by id unless BcEnv reports being
 * on a bus. The "json" extra is parsed to pick the starting tab, and only the first two tabs
 * receive this activity's intent extras.
 */
package com.quasatec.client.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TabHost;

import com.quasatec.client.android.util.BcEnv;

import org.json.JSONException;
import org.json.JSONObject;

public class LocateActivity extends TabActivity {
	private JSONObject result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// A malformed "json" extra throws JSONException, which is caught below and skips all
			// tab setup.
			result = new JSONObject(getIntent().getStringExtra("json"));

			TabHost tabHost = getTabHost();
			LayoutInflater.from(this).inflate(R.layout.empty,
					tabHost.getTabContentView(), true);

			Intent intent = new Intent(this, LocateByLineActivity.class);
			// fillIn copies the caller's extras, including "json", into the child intent;
			// FILL_IN_ACTION also lets the caller's action be copied.
			intent.fillIn(getIntent(), Intent.FILL_IN_ACTION);
			tabHost.addTab(tabHost
					.newTabSpec("tab1")
					.setIndicator(
							getResources().getString(R.string.tabByLine),
							getResources().getDrawable(R.drawable.ic_tab_bus))
					.setContent(intent));

			Intent intent2 = new Intent(this, LocateByStopActivity.class);
			intent2.fillIn(getIntent(), Intent.FILL_IN_ACTION);
			tabHost.addTab(tabHost
					.newTabSpec("tab2")
					.setIndicator(
							getResources().getString(R.string.tabByStop),
							getResources().getDrawable(R.drawable.ic_tab_stop))
					.setContent(intent2));

			if (!BcEnv.isOnBus(getBaseContext())) {
				Intent intent3 = new Intent(this, LocateByIdActivity.class);
				tabHost.addTab(tabHost
						.newTabSpec("tab3")
						.setIndicator(
								getResources().getString(R.string.tabById),
								getResources().getDrawable(R.drawable.ic_tab_code2d))
						.setContent(intent3));
			}

			if (result.has("transferInfo")) {
				// Index 1 is the by-stop tab, opened first when the reply carries transfer
				// information.
				tabHost.setCurrentTab(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
