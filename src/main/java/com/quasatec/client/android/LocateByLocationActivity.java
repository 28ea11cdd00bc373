/*
 * Picks a position in a fixed order: the caller's "location" extra, then the last GPS fix, then
 * the last network fix. It sends that position's latitude and longitude to the findByStop service.
 * There are three ways the screen ends, and each calls finish: a settings prompt when there is no
 * position, a notice when the reply lists no recentStops, or opening LocateActivity with the
 * reply. The screen sets only a title and shows dialogs.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the stops near the given "location" extra, else near the last known fix, and opens
 * LocateActivity with them and the lines that serve them.
 */
public class LocateByLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.lbp_title);

		Location location = getIntent().getParcelableExtra("location");
		if (location == null) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// getLastKnownLocation returns null when that provider has no fix. The network
			// provider is only tried after GPS gives nothing.
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}

		// The dialog cannot be cancelled, so one of its two buttons must be pressed, and both
		// finish the activity. The return keeps a null location out of the request below.
		if (location == null) {
			new AlertDialog.Builder(this).setTitle(R.string.lbp_confirm_provider_title)
					.setMessage(R.string.lbp_confirm_provider_msg)
					.setPositiveButton(R.string.lbp_confirm_provider_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							finish();
						}
					}).setNegativeButton(R.string.lbp_confirm_provider_no, finishOnClick).setCancelable(false).show();
			return;
		}

		QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				// An empty recentStops array means the reply found no stop near the position. The
				// dialog's OK finishes without opening LocateActivity.
				if (result.getJSONArray("recentStops").length() == 0) {
					new AlertDialog.Builder(LocateByLocationActivity.this).setTitle(R.string.lbp_title)
							.setMessage(R.string.lbp_no_nearby_stop).setPositiveButton(R.string.ok, finishOnClick)
							.setCancelable(false).show();
					return;
				}
				Intent intent = new Intent(LocateByLocationActivity.this, LocateActivity.class);
				// The whole reply is passed as its string form under "json".
				intent.putExtra("json", result.toString());
				startActivity(intent);
				finish();
			}
		};

		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByStop");
		jsonReq.put("latitude", location.getLatitude());
		jsonReq.put("longitude", location.getLongitude());
		task.execute(jsonReq);
	}

	/**
	 * Instance field initializers run at construction, so this listener already exists when
	 * onCreate hands it to the dialogs, even though it is declared further down.
	 */
	private DialogInterface.OnClickListener finishOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
}
