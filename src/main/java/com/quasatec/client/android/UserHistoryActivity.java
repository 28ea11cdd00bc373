/*
 * Shows on a map the stops a user visited within a chosen time window, loaded from a server
 * request. onCreate builds the action bar and the map, adds a location overlay, a history-marker
 * overlay and a tip overlay, then selects a seven-day window and loads it. performUpdateMap sends
 * the dateFrom and dateTo bounds as milliseconds, and its task's doWork clears and refills the
 * marker overlay and updates the window label. The time-window dialog moves only dateFrom and
 * reloads, so dateTo stays at the moment the activity was built. Tapping a marker hands its item
 * to the tip overlay.
 */
package com.quasatec.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.action.ShareAction;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.ItemizedOverlay;
import com.mapbar.android.maps.MapActivity;
import com.mapbar.android.maps.MapController;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.MyLocationOverlay;
import com.mapbar.android.maps.Overlay;
import com.mapbar.android.maps.OverlayItem;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHistoryActivity extends MapActivity {

	/**
	 * Index into R.array.timeWindows, used both as the dialog's preselected choice and for the
	 * label text; 1 matches the seven-day window that onCreate loads first.
	 */
	private int selectedTimeWindow = 1;

	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
	private TextView lblTimeWindow;

	private MapView mMapView;

	private MyLocationOverlay mMyLocationOverlay;

	private MapController mMapController;

	private HistoryItemizedOverlay historyOverlay;

	private List<Overlay> mapOverlays;

	private ActionBar actionBar;
	private ActionBar.Action timeWindowAction = new ActionBar.Action() {
		public void performAction(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(UserHistoryActivity.this);

			// The chosen index both selects the label text and decides how far dateFrom is moved
			// back from dateTo.
			builder.setSingleChoiceItems(getResources().getStringArray(R.array.timeWindows), selectedTimeWindow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					selectedTimeWindow = which;
					switch (which) {
					case 0:
						// Case 0 copies dateTo and sets its time to 00:00:00, so the window runs
						// from the start of that day up to dateTo.
						dateFrom = new Date(dateTo.getTime());
						dateFrom.setHours(0);
						dateFrom.setMinutes(0);
						dateFrom.setSeconds(0);
						performUpdateMap();
						break;
					case 1:
						// 86,400,000 ms per day times 7 is 604,800,000, which still fits in an
						// int; the longer windows use a long literal so their products are
						// computed in long.
						dateFrom = new Date(dateTo.getTime() - (24 * 60 * 60 * 1000) * 7);
						performUpdateMap();
						break;
					case 2:
						dateFrom = new Date(dateTo.getTime() - (24 * 60 * 60 * 1000L) * 30);
						performUpdateMap();
						break;
					case 3:
						dateFrom = new Date(dateTo.getTime() - (24 * 60 * 60 * 1000L) * 90);
						performUpdateMap();
						break;
					case 4:
						dateFrom = new Date(dateTo.getTime() - (24 * 60 * 60 * 1000L) * 180);
						performUpdateMap();
						break;
					}

				}
			});

			builder.setTitle(R.string.fp_time_window_prompt);

			builder.show();
		}

		public int getDrawable() {
			return R.drawable.ic_action_calendar;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_history);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new ShareAction(this));
		actionBar.addAction(timeWindowAction);

		lblTimeWindow = (TextView) findViewById(R.id.lblTimeWindow);

		// 初始化地图
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(8);// 设置地图缩放级别
		// GeoPoint takes integer microdegrees, so a city latitude of 39.9 becomes 39,900,000.
		mMapController.setCenter(new GeoPoint((int) (BcEnv.getCityLatitude(getBaseContext()) * 1000000), (int) (BcEnv.getCityLongitude(getBaseContext()) * 1000000)));

		mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
		// Once the first location fix arrives, the map pans from the city centre to the user's
		// position.
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
			}
		});

		mMapView.getOverlays().add(mMyLocationOverlay);

		mMapView.setClickable(true);
		mMapView.setEnabled(true);

		Drawable poiMarker = getResources().getDrawable(R.drawable.poi_2);

		// Markers are anchored at their bottom centre, so the pin's tip sits on the stop's
		// coordinate.
		historyOverlay = new HistoryItemizedOverlay(poiMarker);
		mMapView.getOverlays().add(historyOverlay);

		mTipBackground = getResources().getDrawable(R.drawable.tip_pointer_button_top);

		// Must exist before any marker is tapped, because HistoryItemizedOverlay.onTap passes
		// items to it.
		mTipItemizedOverlay = new TipItemizedOverlay(UserHistoryActivity.this, mTipBackground);

		mMapView.getOverlays().add(mTipItemizedOverlay);

		// dateTo was set by its field initializer when the activity was constructed, so it is
		// already available here.
		dateFrom = new Date(dateTo.getTime() - (24 * 60 * 60 * 1000) * 7);
		performUpdateMap();
	}

	private Date dateFrom = new Date(0);
	private Date dateTo = new Date();

	private void performUpdateMap() {
		QuasatecAsyncTask task = new QuasatecAsyncTask(UserHistoryActivity.this) {

			@Override
			protected void doWork(JSONObject result) throws JSONException {
				// Clearing first keeps each reload from adding markers to those of the previous
				// window.
				historyOverlay.clear();

				JSONArray jsonArray = result.getJSONArray("userHistory");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String stopName = obj.getString("stopName");
					Date time = new Date(obj.getLong("time"));
					double latitude = obj.getDouble("latitude");
					double longitude = obj.getDouble("longitude");

					// entries without coordinates are not shown on the map
					if (latitude == 0 || longitude == 0)
						continue;

					GeoPoint tempGeopoint = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
					OverlayItem overlayItem = new OverlayItem(tempGeopoint, stopName, formatter.format(time));
					historyOverlay.addOverlayItem(overlayItem);
				}

				// The count passed here is the length of the whole array, so it includes entries
				// skipped for missing coordinates.
				lblTimeWindow.setText(String.format(getResources().getString(R.string.fp_time_window),
						getResources().getStringArray(R.array.timeWindows)[selectedTimeWindow], jsonArray.length()));
			}
		};

		// Both bounds are sent as epoch milliseconds.
		QuasatecJSONRequest req = new QuasatecJSONRequest("getUserHistory");
		req.put("dateFrom", dateFrom.getTime());
		req.put("dateTo", dateTo.getTime());
		task.execute(req);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	class HistoryItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

		public HistoryItemizedOverlay(Drawable defaultMarker) {
			// The super constructor gets the marker after boundCenterBottom has adjusted it for
			// the bottom-centre anchor.
			super(boundCenterBottom(defaultMarker));
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overlayItems.get(i);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		/**
		 * populate() runs after every change so the base class reads size() and createItem() again
		 * and the map shows the new set.
		 */
		public void addOverlayItem(OverlayItem overlay) {
			overlayItems.add(overlay);
			populate();
		}

		/**
		 * Calling populate() on the empty list removes all markers from the map.
		 */
		public void clear() {
			overlayItems.clear();
			populate();
		}

		@Override
		protected boolean onTap(final int i) {
			setFocus(overlayItems.get(i));

			mTipItemizedOverlay.addOverlay(overlayItems.get(i));
			return true;
		}

	}

	private Drawable mTipBackground;

	private TipItemizedOverlay mTipItemizedOverlay;

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run while the activity is visible.
		mMyLocationOverlay.enableMyLocation();
		// The MobclickAgent onResume call here pairs with its onPause call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns off the location updates that onResume turned on, so none run while the activity
		// is paused.
		mMyLocationOverlay.disableMyLocation();
		MobclickAgent.onPause(this);
	}

}
