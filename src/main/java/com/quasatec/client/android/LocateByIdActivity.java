/*
 * Reads a stop code through an external barcode scanner, checks it with the server and then
 * locates the user at that stop. The scan button starts the scanner with request code 0 if an
 * activity handles the scan action, or shows an alert otherwise. onActivityResult extracts a track
 * id and a stop id from the scanned text and asks "getStopsOfTrack" for that track; only when the
 * stop id is among the returned stops does it show the names and a confirm button. Pressing
 * confirm sends "locateById" through doLocate.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.StatusUtil;
import com.mobclick.android.MobclickAgent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateByIdActivity extends Activity {

	private TextView lblResult;
	private Button btnScan, btnConfirmLocate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locate_by_id);

		lblResult = (TextView) this.findViewById(R.id.lblResult);
		btnScan = (Button) this.findViewById(R.id.btnScan);
		btnConfirmLocate = (Button) this.findViewById(R.id.btnConfirmLocate);
		// Hidden until a scanned code has been checked against the server.
		btnConfirmLocate.setVisibility(View.INVISIBLE);

		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// we first check to see if any app can handle the scan intent.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				// Starting an intent that no activity can handle would throw
				// ActivityNotFoundException.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					// If apks are installed, we start the scan by this
					// intent.
					startActivityForResult(intent, 0);
				} else {
					// No scanner found: a one-button dialog says so and nothing else changes.
					AlertDialog.Builder builder = new AlertDialog.Builder(LocateByIdActivity.this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.lbi_zxing_not_installed);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0) {
			// A new scan takes back the confirm button of the previous one.
			btnConfirmLocate.setVisibility(View.INVISIBLE);
			// Result codes other than OK and CANCELED leave the label as it was.
			if (resultCode == RESULT_OK) {
				final String contents = intent.getStringExtra("SCAN_RESULT");
				// Final so the callbacks below can use them; every path where parsing fails
				// returns, so both are assigned before use.
				final int trackId, stopId;

				// The reluctant leading part lets any text precede the marker, and find searches
				// anywhere in the scanned text.
				Pattern p = Pattern
						.compile(".*?scan.example/l\\?(.*?),(.*)");
				Matcher m = p.matcher(contents);

				if (m.find()) {
					// The lazy first group stops at the first comma, so "...l?12,34" gives track
					// 12 and stop 34. Non-numeric text is not a code of this app.
					try {
						// trim tolerates spaces around the numbers. The second group is greedy, so
						// "12,34,5" leaves "34,5", which fails to parse and is reported as
						// unrecognized.
						trackId = Integer.parseInt(m.group(1).trim());
						stopId = Integer.parseInt(m.group(2).trim());
					} catch (NumberFormatException e) {
						// The message shows the raw scanned text.
						lblResult.setText(String.format(getResources().getString(R.string.scanNoResult), contents));
						return;
					}
				} else {
					lblResult.setText(String.format(getResources().getString(R.string.scanNoResult), contents));
					return;
				}
				
				// Now we ask the trackName
				QuasatecAsyncTask task = new QuasatecAsyncTask(LocateByIdActivity.this) {
					@Override
					protected void doWork(JSONObject result)
							throws JSONException {
						// getString and getJSONArray throw JSONException if the reply lacks these
						// keys.
						String trackName = result.getString("trackName");
						JSONArray stopsArray = result.getJSONArray("stops");
						// This stays null if the track has no stop with the scanned id, and then
						// the code is not recognized.
						String stopName = null;
						
						for (int i = 0; i < stopsArray.length(); ++i) {
							JSONObject stop = stopsArray.getJSONObject(i);
							// The first stop whose id equals the scanned stop id is used.
							if (stopId == stop.getInt("id")) {
								stopName = stop.getString("name");
								break;
							}
						}
						if (stopName == null) {
							lblResult.setText(String.format(getResources().getString(R.string.scanNoResult), contents));
							return;
						}
						
						lblResult.setText(String.format(getResources().getString(R.string.scanResult), trackName, stopName));
						// The confirm button appears only after the track lookup succeeds, so
						// doLocate always gets ids the server returned a track and stop for.
						btnConfirmLocate.setVisibility(View.VISIBLE);
						// Replaces the listener of any earlier scan, so confirm always uses this
						// scan's ids.
						btnConfirmLocate.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								doLocate(trackId, stopId);
							}
						});
					}
				};

				// Only the track id is sent; the stop is checked locally against the reply.
				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getStopsOfTrack");
				jsonReq.put("trackid", trackId);

				task.execute(jsonReq);
			} else if (resultCode == RESULT_CANCELED) {
				lblResult.setText(getResources().getString(R.string.scanCancelled));
			}
		}
	}
	
	/**
	 * Sends a locateById request for a confirmed scan; onBus is always false here, and the result
	 * goes to StatusUtil.onLocated as in a line-based locate.
	 */
	private void doLocate(final int trackId, final int stopId) {		
		QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				StatusUtil
						.onLocated(LocateByIdActivity.this, result, false);
			}
		};

		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("locateById");		
		jsonReq.put("trackid", trackId);
		jsonReq.put("stopid", stopId);	
		jsonReq.put("onBus", false);
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);

		task.execute(jsonReq);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to the parent activity that embeds this one, which decides what it
			// does.
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reported to MobclickAgent, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
