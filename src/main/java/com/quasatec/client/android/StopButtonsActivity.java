/*
 * Runs the on-board screen for one ride along a track's stop list, with a stop list, a basic and a
 * detail panel, and dialogs for arrival, destination, crowd level and getting off. Ride progress
 * lives in BcEnv (current stop id, destination, origin, events), and updateUI rebuilds the views
 * from it by finding the current stop by id in items. Arrivals come from the row and next-stop
 * buttons or, in GPS mode, from a location broadcast that picks the nearest stop ahead and runs a
 * six-second countdown before performArrive. performArrive records the arrival, refreshes the
 * views, and then either opens the get-off dialog at the destination or last stop or checks the
 * arrival reminder.
 */
package com.quasatec.client.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.BcTrack;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.QuasatecUtil;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.StatusUtil;
import com.quasatec.client.android.util.ToastUtil;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StopButtonsActivity extends ListActivity {

	private View layoutBasic;
	private LinearLayout layoutDetails;
	private ToggleButton btnSwitch;
	private Button btnGetOff;
	private ImageButton btnGPS;
	private Button btnArriveNextStop;
	private TextView lblNextStop;
	private TextView lblNextStopPrompt;
	private TextView lblDestStopPrompt;
	private TextView lblDestStop;
	private TextView lblCrowdLevelPrompt;
	private TextView lblCrowdLevel;
	private TextView lblDistancePrompt;
	private TextView lblDistance;
	private ProgressBar progressBarNext;
	private ProgressBar progressBarTotal;
	private ListView listView;
	private LinearLayout layoutCrowdLevel;
	private LinearLayout layoutDestStop;

	/**
	 * Text colours that lblCrowdLevel had at inflation, so the crowd and destination labels can go
	 * back from red to their normal colour.
	 */
	private ColorStateList defaultColors;

	/**
	 * Stops of the current track in route order, loaded once in onCreate; the current, destination
	 * and origin positions are found by searching it by id on every use.
	 */
	private List<BcStop> items;
	/**
	 * Stop where this ride began, used only to paint the green row marker; -1 means not yet taken
	 * from BcEnv, and the value survives recreation through the saved state.
	 */
	private int originStopId = -1;
	/**
	 * Position of the current stop when the crowd level was last set, or -1 if never; it is not
	 * saved, so after recreation the age prompt starts over.
	 */
	private int lastUpdateCrowdIndex = -1;
	/**
	 * Index into the crowd level arrays of the last chosen level, or -1 when none was chosen.
	 */
	private int curCrowdLevelPosition = -1;
	private int numDownStream;
	/**
	 * True while the basic panel is the one shown; kept in step by showFrame and read when the
	 * views are rebuilt.
	 */
	private boolean basicMode = true;
	private boolean arrivalReminderFired = false;

	/**
	 * Countdown dialogs, rebuilt on each use; the timers reach them through these fields, so each
	 * must be assigned before its timer starts.
	 */
	private AlertDialog progressDialog;
	private AlertDialog optionDialog;
	private boolean isGPSFix;
	/**
	 * Latest fix from the location broadcast; null until the first one, read by the distance
	 * reminder and by the location correction in performArrive.
	 */
	private Location lastKnownLocation;

	/**
	 * Ids of stops already arrived, by GPS or by hand, so proximity does not fire for them again;
	 * the shown code only ever adds to it.
	 */
	private List<Integer> gpsArrivedStops = new ArrayList<Integer>();

	/**
	 * True between onStart and onStop; decides whether the get-off button shows the choice dialog
	 * or goes straight home.
	 */
	private boolean isForeground = true;
	/**
	 * Formats a stop's arrival time as 24-hour hours and minutes in the list rows.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

	/**
	 * Sets the GPS button icon from the boolean GPS_STATUS extra: on with a fix, in progress
	 * without a fix while GPS mode is on, disabled otherwise; it also records isGPSFix for
	 * performArrive.
	 */
	private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isGPSFix = intent.getBooleanExtra("GPS_STATUS", false);

			if (isGPSFix) {
				btnGPS.setImageResource(R.drawable.ic_gps_on);
			} else {
				if (isGpsMode()) {
					btnGPS.setImageResource(R.drawable.ic_gps_progress);
				} else {
					btnGPS.setImageResource(R.drawable.ic_gps_disabled);
				}
			}
		}
	};

	/**
	 * Handles each location broadcast: stores the fix, checks the reminder, and in GPS mode fills
	 * the next-stop panel and decides whether a stop ahead has been reached.
	 */
	private BroadcastReceiver gpsLocationReceiver = new BroadcastReceiver() {
		// Nearest-stop distance from the previous broadcast, used to tell approaching from moving
		// away; it starts at the maximum so the first reading counts as approaching.
		double lastMinDistance = Double.MAX_VALUE;

		@Override
		public void onReceive(Context context, Intent intent) {
			lastKnownLocation = intent.getParcelableExtra("GPS_LOCATION");
			// The reminder is checked on every fix, even when GPS mode is off, so the distance
			// reminder keeps working.
			checkArrivalReminder();

			if (isGpsMode()) {
				double minDistance = Double.MAX_VALUE;
				BcStop nearestStopItem = null;
				// Only stops after the current one are searched; if the current stop is not in
				// items the index is -1 and the whole list is searched.
				int currentStopIndex = getCurrentStopIndex();

				for (int i = currentStopIndex + 1; i < items.size(); i++) {
					BcStop item = items.get(i);
					double distance = lastKnownLocation.distanceTo(item
							.getLocation());

					if (distance < minDistance) {
						minDistance = distance;
						nearestStopItem = item;
					}
				}

				// The next-stop distance, speed and progress are shown only when a next stop
				// exists.
				if (currentStopIndex < items.size() - 1) {
					BcStop nextStopItem = items.get(currentStopIndex + 1);
					// A stop whose latitude is zero has no known position; its distance becomes -1
					// and the label shows "-1米".
					double nextStopDistance = nextStopItem.getLocation()
							.getLatitude() == 0.0f ? -1 : lastKnownLocation
							.distanceTo(nextStopItem.getLocation());
					// unreal distance
					lblNextStopPrompt
							.setText(getResources().getString(R.string.ob_next_stop));
					if (nextStopItem.getProviderName() != null) {
						lblNextStopPrompt
								.setText(getResources().getString(
										R.string.ob_next_stop)
										+ " (位置由"
										+ nextStopItem.getProviderName()
										+ "提供)");
					}

					// Location speed is in metres per second; times 3.6 gives km/h, so 10 m/s
					// shows as 36.
					lblDistancePrompt.setText(getResources().getString(
							R.string.ob_distance)
							+ " (时速"
							+ (int) Math.round(lastKnownLocation.getSpeed() * 3.6)
							+ "公里)");
					lblDistance.setText((int) Math.round(nextStopDistance)
							+ "米");

					// The bar spans the straight-line distance from the current stop to the next
					// one; with stops 500 m apart and 120 m left, max is 500 and progress is 380.
					int distanceBetweenStops = Math.round(nextStopItem
							.getLocation().distanceTo(
									BcEnv.getCurrentStop(getBaseContext())
											.getLocation()));
					progressBarNext.setProgress(0);
					progressBarNext.setMax(distanceBetweenStops);
					progressBarNext.setProgress(distanceBetweenStops
							- (int) Math.round(nextStopDistance));
				}

				// Within 100 m of the nearest stop ahead, arrival fires at once if the distance
				// has stopped shrinking, or at under 20 m while still closing in; for example 60,
				// 35, 15 fires at 15, and 60, 45, 50 fires at 50. Each stop fires at most once.
				if (minDistance < 100) {
					if (minDistance < lastMinDistance) {
						if (minDistance < 20) {
							if (!gpsArrivedStops.contains(nearestStopItem.getId())) {
								performGpsArrive(nearestStopItem);
							}
						}
					} else {
						if (!gpsArrivedStops.contains(nearestStopItem.getId())) {
							performGpsArrive(nearestStopItem);
						}
					}
				}

				// Updated only in GPS mode, so a stale value can remain while GPS mode is off.
				lastMinDistance = minDistance;
			}
		}
	};

	/**
	 * Restores the three saved fields first so that originStopId is taken from BcEnv only on a
	 * fresh start, then loads the stop list and builds the views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			originStopId = savedInstanceState.getInt("originStopId");
			curCrowdLevelPosition = savedInstanceState.getInt("curCrowdLevelPosition");
			arrivalReminderFired = savedInstanceState.getBoolean("arrivalReminderFired");
		}

		items = BcEnv.getCurrentTrackStops(getBaseContext());
		Log.d("quasatec", "items:" + items.size());
		if (originStopId == -1) {
			originStopId = BcEnv.getStopId(this);
		}

		initializeUI();
	}

	protected void onDestroy() {
		Log.d("quasatec", "StopButtonsActivity onDestroy");
		// Releases the location receivers so they are not left registered after the activity is
		// gone.
		unregisterGpsReceivers();
		super.onDestroy();
	}

	/**
	 * Trace mode "0" means GPS mode, and the default is "0", so GPS mode is on when the preference
	 * was never set.
	 */
	private boolean isGpsMode() {
		return "0".equals(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("prefTraceMode", "0"));
	}

	/**
	 * Written with commit, a synchronous write, so isGpsMode reads the new value right after this
	 * returns.
	 */
	private void setGpsMode(boolean gpsMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prefTraceMode", gpsMode ? "0" : "1");
		editor.commit();
	}

	/**
	 * Ids 1 and 2 are handled in onOptionsItemSelected; MenuUtil adds and handles its own group.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.menu_arrival_reminder).setIcon(R.drawable.ic_menu_reminder);
		menu.add(0, 2, 0, R.string.menu_arrival_undo).setIcon(R.drawable.ic_menu_undo);
		MenuUtil.addGroup1(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The stored reminder mode is a numeric string that doubles as the index into
			// arrivalReminders; choosing a mode rearms the reminder and checks it at once.
			int arrivalReminderMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("prefArrivalReminderMode", "0"));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ob_reminder_title);
			builder.setSingleChoiceItems(getResources()
					.getStringArray(R.array.arrivalReminders),
					arrivalReminderMode,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StopButtonsActivity.this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("prefArrivalReminderMode", ""
									+ which);
							editor.commit();

							arrivalReminderFired = false;
							checkArrivalReminder();

							dialog.dismiss();
						}
					}
					);
			builder.show();
			break;
		case 2:
			// Undoes the latest arrival: the stop of the last arrival event loses its arrival
			// time, the stop of the one before becomes the current stop, and the last event is
			// removed and stored.
			builder = new AlertDialog.Builder(this);
			builder.setTitle(BcEnv.getStopName(this));
			builder.setMessage(R.string.ob_cancel_arrival_confirm);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					List<BcEvent> events = BcEnv.getEvents(StopButtonsActivity.this);
					BcEvent lastArriveEvent = null;
					BcEvent secondLastArriveEvent = null;

					// Scans from newest to oldest and stops at the second arrival event found;
					// with fewer than two the state is left as it is and a toast says the arrival
					// was not cancelled.
					for (int i = events.size() - 1; i >= 0; i--) {
						BcEvent e = events.get(i);
						// type 3: arrival
						if (e.getType() == QuasatecConstants.EVENT_BUS_ARRIVE) {
							if (lastArriveEvent != null) {
								secondLastArriveEvent = e;
								break;
							} else {
								lastArriveEvent = e;
							}
						}
					}

					if (lastArriveEvent != null && secondLastArriveEvent != null) {
						for (BcStop stop : items) {
							if (stop.getId() == lastArriveEvent.getStopId()) {
								stop.setArriveTime(null);
							} else if (stop.getId() == secondLastArriveEvent
									.getStopId()) {
								BcEnv.setStopId(StopButtonsActivity.this,
										stop.getId());
								BcEnv.setStopName(StopButtonsActivity.this,
										stop.getName());
							}
						}

						events.remove(lastArriveEvent);
						BcEnv.setEvents(StopButtonsActivity.this, events);
						BcEnv.commit(StopButtonsActivity.this);
						// Rebuilds the list so the undone stop gets its arrive button back and the
						// current row moves back.
						updateUI();

						ToastUtil.show(StopButtonsActivity.this,
								R.string.ob_arrival_canceled,
								Toast.LENGTH_SHORT);
					} else {
						ToastUtil.show(StopButtonsActivity.this,
								R.string.ob_arrival_not_canceled,
								Toast.LENGTH_SHORT);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			break;
		}

		// Runs for every item, including ids 1 and 2, after the switch.
		MenuUtil.processGroup1(this, item);

		return super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onStop() {
		super.onStop();
		isForeground = false;
	}

	protected void onStart() {
		super.onStart();
		isForeground = true;
	}

	private void initializeUI() {
		// Finds and wires every view afresh, so it can run again on a configuration change; it
		// also calls switchGPS on when GPS mode is on, which registers the receivers again.
		setContentView(R.layout.stop_buttons);
		layoutBasic = findViewById(R.id.layoutBasic);
		layoutDetails = (LinearLayout) findViewById(R.id.layoutDetails);

		btnGetOff = (Button) findViewById(R.id.btnGetOff);
		btnGetOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After onStop the dialog is not shown; the tracking ends and the user is returned
				// to the home screen directly.
				if (isForeground) {
					showNextOperation();
				} else {
					switchGPS(false, false);
					Intent intent = new Intent(StopButtonsActivity.this,
							HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});

		btnGPS = (ImageButton) findViewById(R.id.btnGPS);
		btnGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the stored mode and reads it back to choose the branch; turning GPS on
				// shows the in-progress icon until a status broadcast reports a fix.
				setGpsMode(!isGpsMode());
				if (isGpsMode()) {
					btnGPS.setImageResource(R.drawable.ic_gps_progress);
					lblNextStopPrompt.setText(R.string.ob_next_stop);
					switchGPS(true, true);
				} else {
					switchGPS(false, true);
					btnGPS.setImageResource(R.drawable.ic_gps_disabled);
					lblNextStopPrompt.setText(getResources().getString(R.string.ob_next_stop) + getResources().getString(R.string.ob_next_stop_tip_m));
				}
				lblDistancePrompt.setText(getResources().getString(
						R.string.ob_distance));
				// The distance shown before belonged to the other mode, so it is cleared.
				lblDistance.setText("--");
			}
		});

		btnSwitch = (ToggleButton) findViewById(R.id.btnSwitch);
		// A checked switch means the detail panel; the state is taken from basicMode so it matches
		// after the views are rebuilt.
		btnSwitch.setChecked(!basicMode);
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnSwitch.isChecked()) {
					showFrame(layoutDetails);
				} else {
					showFrame(layoutBasic);
				}
			}
		});

		lblNextStop = (TextView) findViewById(R.id.lblNextStop);
		lblNextStopPrompt = (TextView) findViewById(R.id.lblNextStopPrompt);
		lblDestStopPrompt = (TextView) findViewById(R.id.lblDestStopPrompt);
		lblDestStop = (TextView) findViewById(R.id.lblTargetStop);
		lblCrowdLevelPrompt = (TextView) findViewById(R.id.lblCrowdLevelPrompt);
		lblCrowdLevel = (TextView) findViewById(R.id.lblCrowdLevel);
		// Taken before any code sets a red colour, so it holds the layout's own colours.
		defaultColors = lblCrowdLevel.getTextColors();
		lblDistancePrompt = (TextView) findViewById(R.id.lblDistancePrompt);
		lblDistance = (TextView) findViewById(R.id.lblDistance);
		lblDistance.setText("--");

		btnArriveNextStop = (Button) findViewById(R.id.btnArriveNextStop);
		progressBarNext = (ProgressBar) findViewById(R.id.progressBarNext);
		progressBarTotal = (ProgressBar) findViewById(R.id.progressBarTotal);
		listView = getListView();
		// Long press on a row opens the stop options built in onCreateContextMenu.
		registerForContextMenu(listView);

		layoutCrowdLevel = (LinearLayout) findViewById(R.id.layoutCrowdLevel);
		layoutCrowdLevel.setOnClickListener(new CrowdLevelClickListener());

		layoutDestStop = (LinearLayout) findViewById(R.id.layoutTargetStop);
		layoutDestStop.setOnClickListener(new ChangeDestClickListener());

		updateUI();
		showFrame(basicMode ? layoutBasic : layoutDetails);

		if (isGpsMode()) {
			btnGPS.setImageResource(R.drawable.ic_gps_progress);
			// Starts tracking without a toast, since the user did not ask for it here.
			switchGPS(true, false);
		}

		// The stored reminder mode must be a valid index into arrivalReminders, or the lookup
		// throws.
		int arrivalReminderMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("prefArrivalReminderMode", "0"));
		String arrivalReminderText = getResources().getStringArray(
				R.array.arrivalReminders)[arrivalReminderMode];
		lblDestStopPrompt.setText(getResources().getString(
				R.string.ob_target_stop)
				+ " (" + arrivalReminderText + ")");
	}

	/**
	 * Turning on starts TrackingService and listens for its status and location broadcasts;
	 * turning off releases the receivers before stopping the service. The prompt flag only
	 * controls the toast.
	 */
	private void switchGPS(boolean on, boolean prompt) {
		Log.d("quasatec", "switchGPS: " + on);

		if (on) {
			startService(new Intent(StopButtonsActivity.this, TrackingService.class));
			registerReceiver(gpsStatusReceiver, new IntentFilter(
					"ACTION_GPS_STATUS"));
			registerReceiver(gpsLocationReceiver, new IntentFilter(
					"ACTION_GPS_LOCATION"));

			if (prompt) {
				ToastUtil.show(this, R.string.sc_gps_on_prompt,
						Toast.LENGTH_SHORT);
			}
		} else {
			unregisterGpsReceivers();

			stopService(new Intent(StopButtonsActivity.this, TrackingService.class));

			if (prompt) {
				ToastUtil.show(this, R.string.sc_gps_off_prompt,
						Toast.LENGTH_SHORT);
			}
		}
	}

	private void unregisterGpsReceivers() {
		// Unregistering a receiver that is not registered throws. The exception is swallowed,
		// so this is safe when GPS was never on.
		try {
			unregisterReceiver(gpsLocationReceiver);
			unregisterReceiver(gpsStatusReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds every view for the new configuration from the current fields and stored state.
		// initializeUI registers the GPS receivers again, so they are let go of first.
		unregisterGpsReceivers();
		initializeUI();
	}

	/**
	 * For either panel, exactly one ends visible, and basicMode ends true for layoutBasic and
	 * false for layoutDetails; any other view hides both and leaves basicMode true.
	 */
	private void showFrame(View view) {
		if (view == layoutBasic) {
			layoutBasic.setVisibility(View.VISIBLE);
			basicMode = true;
		} else {
			layoutBasic.setVisibility(View.INVISIBLE);
			basicMode = false;
		}

		if (view == layoutDetails) {
			layoutDetails.setVisibility(View.VISIBLE);
			basicMode = false;
		} else {
			layoutDetails.setVisibility(View.INVISIBLE);
			basicMode = true;
		}
	}

	/**
	 * Builds a new adapter over items on each call, then refreshes the title, the next-stop panel,
	 * the crowd level and the destination; any change to BcEnv's current stop needs this call to
	 * show.
	 */
	private void updateUI() {
		int currentStopIndex = getCurrentStopIndex();

		ArrayAdapter<BcStop> adapter = new ArrayAdapter<BcStop>(this,
				R.layout.stop_button_row, R.id.lblStopName, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				BcStop item = getItem(position);

				TextView lblStopName = (TextView) view.findViewById(R.id.lblStopName);
				lblStopName.setText(item.getName());

				TextView lblNumWaiting = (TextView) view.findViewById(R.id.lblNumWaiting);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < item.getTracks().size(); i++) {
					BcTrack track = item.getTracks().get(i);

					// 过滤重复的
					boolean duplicate = false;
					for (int j = 0; j < i; j++) {
						BcTrack t = item.getTracks().get(j);
						if (track.getName().equals(t.getName())) {
							duplicate = true;
							break;
						}
					}

					if (!duplicate) {
						// Index 0 is never a duplicate, so when i > 0 something has always been
						// appended before; tracks A, B, A give "A, B".
						if (i > 0) {
							sb.append(", ");
						}
						sb.append(track.getName());
					}
				}

				lblNumWaiting.setText(sb.toString());

				Button btnArrive = (Button) view.findViewById(R.id.btnArrive);
				TextView lblArriveTime = (TextView) view.findViewById(R.id.lblArriveTime);

				// Rows after the current stop get an arrive button; rows at or before it show
				// their arrival time, or stay blank when none was recorded.
				if (position > getCurrentStopIndex()) {
					btnArrive.setVisibility(View.VISIBLE);
					btnArrive.setFocusable(false);
					ArriveStopListener arriveStopListener = new ArriveStopListener(
							items.get(position));
					btnArrive.setOnClickListener(arriveStopListener);
					btnArrive.setOnLongClickListener(arriveStopListener);

					lblArriveTime.setVisibility(View.GONE);
				} else {
					btnArrive.setVisibility(View.GONE);

					if (item.getArriveTime() != null) {
						lblArriveTime.setVisibility(View.VISIBLE);
						lblArriveTime.setText(formatter.format(item
								.getArriveTime()));
					} else {
						lblArriveTime.setVisibility(View.INVISIBLE);
						lblArriveTime.setText("");
					}
				}

				ImageView imgStop = (ImageView) view.findViewById(R.id.imgStop);
				// Destination red takes precedence over origin green when both are the same stop.
				if (item.getId() == BcEnv.getDestStopId(getBaseContext())) {
					imgStop.setImageResource(R.drawable.ic_stop_red);
				} else if (item.getId() == originStopId) {
					imgStop.setImageResource(R.drawable.ic_stop_green);
				} else {
					imgStop.setImageResource(R.drawable.ic_stop);
				}

				if (item.getId() == BcEnv.getStopId(getBaseContext())) {
					view.setBackgroundResource(R.drawable.row_current_stop);
				} else {
					view.setBackgroundResource(R.drawable.row_stop);
				}

				return view;
			}
		};

		listView.setAdapter(adapter);
		// Scrolls so that one stop before the current one stays visible above it.
		listView.setSelection(currentStopIndex > 0 ? currentStopIndex - 1 : currentStopIndex);

		// The parent must be an OnBusActivity, and the title reads the current stop from items, so
		// the current stop id has to be on this track.
		Log.d("quasatec", "currentStopIndex: " + currentStopIndex);
		((OnBusActivity) getParent()).getCustomActionBar().setTitle(
				BcEnv.getTrackName(getBaseContext()) + " @" + items.get(currentStopIndex).getName());

		if (currentStopIndex < items.size() - 1) {
			BcStop nextStop = items.get(currentStopIndex + 1);
			// The label numbers stops from 1, so with the current stop at index 3 the next one
			// reads "5.name".
			lblNextStop.setText((currentStopIndex + 2) + "." + nextStop.getName());
			btnArriveNextStop.setEnabled(true);
			ArriveStopListener arriveStopListener = new ArriveStopListener(
					nextStop);
			btnArriveNextStop.setOnClickListener(arriveStopListener);
			btnArriveNextStop.setOnLongClickListener(arriveStopListener);
		} else {
			lblNextStop.setText(R.string.ob_na);
			btnArriveNextStop.setEnabled(false);
		}

		// In manual mode the prompt carries a hint after the next-stop text.
		if (!isGpsMode()) {
			lblNextStopPrompt.setText(getResources().getString(
					R.string.ob_next_stop)
					+ " "
					+ getResources().getString(R.string.ob_next_stop_tip_m)
					);
		}

		updateCrowdLevel();
		updateDestStop();
	}

	private void updateCrowdLevel() {
		// Age is counted in stops since the level was set: set at index 2 and now at 4, two stops
		// have passed and three remain; at five or more it shows as expired in red.
		int maxAge = 5;
		int stopsSinceLastCrowdLevel = getCurrentStopIndex()
				- lastUpdateCrowdIndex;

		if (lastUpdateCrowdIndex >= 0) {
			if (stopsSinceLastCrowdLevel >= maxAge) {
				lblCrowdLevelPrompt
						.setText(R.string.ob_crowd_level_expired);
				lblCrowdLevel.setTextColor(Color.RED);
			} else {
				lblCrowdLevelPrompt.setText(String.format(
						getResources().getString(R.string.ob_crowd_level_set),
						(maxAge - stopsSinceLastCrowdLevel)));
				lblCrowdLevel.setTextColor(defaultColors);
			}
		} else {
			lblCrowdLevelPrompt.setText(R.string.ob_crowd_level);
			lblCrowdLevel.setTextColor(defaultColors);
		}

		if (curCrowdLevelPosition < 0) {
			lblCrowdLevel.setText(getResources().getString(
					R.string.ob_na_crwod_level));
		} else {
			int[] crowdLevels = getResources().getIntArray(
					R.array.crowdLevelValues);
			// Shows the numeric value from crowdLevelValues at the chosen position, not the label.
			lblCrowdLevel.setText(crowdLevels[curCrowdLevelPosition] + "级");
		}
	}

	/**
	 * Shows the destination with its 1-based number, turns it red once it is reached or passed,
	 * and fills the total bar from origin to destination.
	 */
	private void updateDestStop() {
		int currentStopIndex = getCurrentStopIndex();
		int originStopIndex = getOriginStopIndex();
		int destStopIndex = getDestStopIndex();

		lblDestStop.setText((destStopIndex + 1) + "."
				+ BcEnv.getDestStopName(getBaseContext()));

		if (currentStopIndex >= destStopIndex) {
			lblDestStop.setTextColor(Color.RED);
		} else {
			lblDestStop.setTextColor(defaultColors);
		}

		progressBarTotal.setProgress(0);
		// Origin comes from BcEnv here, not from the originStopId field; with origin 2,
		// destination 10 and current 5 the bar is 3 of 8.
		progressBarTotal.setMax(destStopIndex - originStopIndex);
		progressBarTotal.setProgress(currentStopIndex - originStopIndex);

		((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Refreshes the destination prompt with the reminder label, then may post a reminder: mode 0
	 * is off, modes 1 to 3 count stops left, and higher modes measure metres to the destination.
	 */
	private void checkArrivalReminder() {
		int arrivalReminderMode = Integer
				.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
						.getString("prefArrivalReminderMode", "0"));
		String arrivalReminderText = getResources().getStringArray(
				R.array.arrivalReminders)[arrivalReminderMode];
		lblDestStopPrompt.setText(getResources().getString(
				R.string.ob_target_stop)
				+ " (" + arrivalReminderText + ")");

		// The reminder fires at most once. The flag is cleared only when the reminder mode or the
		// destination changes, and it survives recreation through the saved state. With no
		// destination on this track there is nothing to remind of.
		if (!arrivalReminderFired && arrivalReminderMode > 0 && getDestStopIndex() >= 0) {
			BcStop destStopItem = items.get(getDestStopIndex());
			// The threshold comes from arrivalReminderValues at the same index as the mode, so
			// both arrays must line up with arrivalReminders.
			int threshold = getResources().getIntArray(R.array.arrivalReminderValues)[arrivalReminderMode];

			if (arrivalReminderMode <= 3) {
				// With a threshold of 2, destination at index 9 and current at 7, two stops remain
				// and the reminder fires; once past the destination the count is negative and
				// nothing fires.
				int stopsRemaining = getDestStopIndex() - getCurrentStopIndex();

				if (stopsRemaining >= 0 && stopsRemaining <= threshold) {
					String message = String.format(
							getResources().getString(
									R.string.ob_reminder_message_1),
							stopsRemaining, destStopItem.getName());
					notifyArrival(message);

					arrivalReminderFired = true;
				}
			} else {
				// The distance modes need a fix, so nothing fires before the first location
				// broadcast.
				if (lastKnownLocation != null) {
					double distanceToDest = lastKnownLocation
							.distanceTo(destStopItem.getLocation());

					if (distanceToDest >= 0 && distanceToDest <= threshold) {
						String message = String.format(
								getResources().getString(
										R.string.ob_reminder_message_2),
								Math.round(distanceToDest),
								destStopItem.getName());
						notifyArrival(message);

						arrivalReminderFired = true;
					}
				}
			}
		}
	}

	/**
	 * Posts the reminder under notification id 0, so a new one replaces the last; tapping it opens
	 * an empty intent.
	 */
	private void notifyArrival(String contentText) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_stat_arrive;
		CharSequence tickerText = getResources().getString(
				R.string.ob_reminder_title);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(
				R.string.ob_reminder_title);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(),
				0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String strRingtonePreference = prefs.getString(
				"prefRingArrivalReminder", "");
		// A chosen ringtone is used only when the stored preference is non-empty.
		if (strRingtonePreference != null && strRingtonePreference.length() > 0) {
			Uri ringtoneUri = Uri.parse(strRingtonePreference);
			if (ringtoneUri != null) {
				notification.sound = ringtoneUri;
			}
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Insistent makes the sound repeat until the notification is cancelled or opened;
		// auto-cancel removes it when tapped.
		notification.flags |= Notification.FLAG_INSISTENT;

		mNotificationManager.notify(0, notification);
	}

	/**
	 * Each stopOptions entry becomes a menu item whose id is its index; onContextItemSelected
	 * handles ids 0 and 1.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			BcStop item = items.get(info.position);
			menu.setHeaderTitle(item.getName());
			String[] menuItems = getResources().getStringArray(R.array.stopOptions);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(0, i, i, menuItems[i]);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int menuItemIndex = menuItem.getItemId();
		// The long-pressed row position indexes items directly, as the list adapter is backed by
		// items.
		BcStop stop = items.get(info.position);

		switch (menuItemIndex) {
		case 0:
			Intent intent = new Intent(this, StopInfoActivity.class);
			intent.putExtra("stopId", stop.getId());
			startActivity(intent);
			break;
		case 1:
			// Setting the destination stores it, redraws it, and rearms the reminder so it is
			// checked against the new stop.
			BcEnv.setDestStopId(getBaseContext(), stop.getId());
			BcEnv.setDestStopName(getBaseContext(), stop.getName());
			BcEnv.commit(getBaseContext());

			updateDestStop();

			arrivalReminderFired = false;
			checkArrivalReminder();
			break;
		}

		return true;
	}

	public Button getBtnArriveNextStop() {
		return btnArriveNextStop;
	}

	/**
	 * Marks the stop first so later fixes do not start another countdown while this one runs;
	 * cancelling leaves it marked, so GPS will not offer that stop again.
	 */
	private void performGpsArrive(final BcStop item) {
		gpsArrivedStops.add(item.getId());
		QuasatecUtil.playNotifyGpsAboutToArrive(this);

		final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {
			public void onTick(long millisUntilFinished) {
				progressDialog.setMessage(String.format(getResources()
						.getString(R.string.ob_submit_progress), item
						.getName()));
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// getButton returns the button only after the dialog has been shown, hence the
				// show just before.
				progressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setText(
								getResources().getString(
										R.string.ob_submit_now)
										+ "("
										+ (millisUntilFinished / 1000) + ")");
			}

			public void onFinish() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Passes no time shift and marks the arrival as coming from GPS, which skips the
				// location correction offer.
				performArrive(item, 0, true);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ob_submit_title);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.ob_submit_now,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						countDownTimer.cancel();
						progressDialog.dismiss();

						performArrive(item, 0, true);
					}
				});

		builder.setNegativeButton(R.string.ob_submit_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						countDownTimer.cancel();
						progressDialog.dismiss();
					}
				});

		// Assigned before the timer starts, because the first tick reads this field.
		progressDialog = builder.create();

		countDownTimer.start();
	}

	/**
	 * Records an arrival at item, shifted by timeShift, and decides whether the rider gets off: at
	 * the destination, or at the last stop when there is no destination or it lies earlier.
	 */
	private void performArrive(BcStop item, int timeShift, boolean fromGPS) {
		boolean getOff;
		if ((getDestStopIndex() >= 0 && items.indexOf(item) == getDestStopIndex())
				|| items.indexOf(item) == items.size() - 1) {
			getOff = true;
		} else {
			getOff = false;
		}

		// Manual arrivals are marked too, so GPS does not fire for a stop already reached.
		gpsArrivedStops.add(item.getId());

		final BcStop fItem = item;
		// Captured now so the dialog callbacks use the fix from the moment of arrival, not a later
		// one.
		final Location arrivalLocation = lastKnownLocation;
		final boolean fGetOff = getOff;
		boolean fixLocationFlag = false;
		boolean prefUpdateLocation = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("prefUpdateLocation", true);

		// A location correction is offered only for a manual, unshifted arrival with the
		// preference on, GPS mode on, a fix and a known location.
		if (prefUpdateLocation && isGpsMode() && isGPSFix && !fromGPS
				&& arrivalLocation != null && timeShift == 0) {
			// The stop's stored position must be at least 80 m from the fix, and the fix must
			// report accuracy of 50 m or better; 120 m away at 30 m accuracy asks, at 70 m
			// accuracy it does not.
			if (item.getLocation().distanceTo(arrivalLocation) >= 80) {
				fixLocationFlag = true;
			} else {
				fixLocationFlag = false;
			}

			if (fixLocationFlag && arrivalLocation.hasAccuracy()
					&& arrivalLocation.getAccuracy() <= 50) {
				fixLocationFlag = true;
			} else {
				fixLocationFlag = false;
			}
		}

		if (fixLocationFlag) {
			final int distance = Math.round(item.getLocation()
					.distanceTo(arrivalLocation));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ob_submit_location_title);
			builder.setMessage(String.format(getResources().getString(
					R.string.ob_submit_location_confirm), item.getName(),
					distance));
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton(R.string.ob_submit_location_ok,
					new DialogInterface.OnClickListener() {
						// Both answers record the arrival with true as the third StatusUtil
						// argument, where the path without a dialog passes fromGPS.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							StatusUtil.onArrived(StopButtonsActivity.this,
									fItem, true, timeShift);
							updateUI();

							// Clicking the get-off button opens the next-step dialog in the
							// foreground, or ends tracking and goes home otherwise.
							if (fGetOff) {
								btnGetOff.performClick();
							} else {
								checkArrivalReminder();
							}

							// Sends the fix as the stop's new position; the empty doWork means the
							// reply is not used.
							QuasatecAsyncTask task = new QuasatecAsyncTask(
									StopButtonsActivity.this, false) {
								@Override
								protected void doWork(JSONObject result)
										throws JSONException {
								}
							};
							QuasatecJSONRequest req = new QuasatecJSONRequest(
									"updateStopLocation");
							req.put("stopId", fItem.getId());
							req.put("trackId", BcEnv.getTrackId(StopButtonsActivity.this));
							req.put("latitude",
									arrivalLocation.getLatitude());
							req.put("longitude",
									arrivalLocation.getLongitude());
							req.put("accuracy", arrivalLocation.getAccuracy());

							task.execute(req);
						}
					});

			builder.setNegativeButton(R.string.ob_submit_location_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							StatusUtil.onArrived(StopButtonsActivity.this,
									fItem, true, timeShift);
							updateUI();

							if (fGetOff) {
								btnGetOff.performClick();
							} else {
								checkArrivalReminder();
							}
						}
					});

			builder.show();
		} else {
			StatusUtil.onArrived(StopButtonsActivity.this, item, fromGPS, timeShift);
			updateUI();

			if (getOff) {
				btnGetOff.performClick();
			} else {
				checkArrivalReminder();
			}
		}
	}

	/**
	 * Asks what to do after getting off: home, transfer, or, if stops remain, carry on; a
	 * 60-second countdown on the home button chooses home when it runs out.
	 */
	public void showNextOperation() {
		final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				if (!optionDialog.isShowing()) {
					optionDialog.show();
				}
				optionDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setText(
								getResources().getString(
										R.string.ob_next_op_home)
										+ "("
										+ (millisUntilFinished / 1000) + ")");
			}

			public void onFinish() {
				if (optionDialog.isShowing()) {
					optionDialog.dismiss();
				}

				// Clicking the home button runs its listener, which ends the ride and goes home.
				optionDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.performClick();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(BcEnv.getStopName(getBaseContext()));
		builder.setMessage(getReportText());
		builder.setPositiveButton(
				getResources().getString(R.string.ob_next_op_home),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						countDownTimer.cancel();

						// Home and transfer both record getting off and stop tracking without a
						// toast before moving on.
						StatusUtil.onGetOff(StopButtonsActivity.this);
						switchGPS(false, false);
						Intent intent = new Intent(StopButtonsActivity.this,
								HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});

		builder.setNeutralButton(
				getResources().getString(R.string.ob_next_op_transfer),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						countDownTimer.cancel();

						StatusUtil.onGetOff(StopButtonsActivity.this);
						switchGPS(false, false);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StopButtonsActivity.this);
						builder.setTitle(R.string.ob_select_transfer_title);

						// Transfer candidates are the tracks listed for the current stop, shown as
						// name and last stop; the dialog cannot be dismissed, so one of its
						// buttons must be used.
						final BcStop currentStop = items.get(getCurrentStopIndex());

						List<BcTrack> candidateTracks = currentStop
								.getTracks();
						final int[] trackIds = new int[candidateTracks.size()];
						String[] trackNames = new String[candidateTracks
								.size()];
						for (int i = 0; i < candidateTracks.size(); i++) {
							BcTrack t = candidateTracks.get(i);
							trackIds[i] = t.getId();
							trackNames[i] = t.getName() + " ("
									+ t.getLastStopName() + ")";
						}

						builder.setItems(trackNames,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										QuasatecAsyncTask task = new QuasatecAsyncTask(
												StopButtonsActivity.this) {
											@Override
											protected void doWork(
													JSONObject result)
													throws JSONException {
												// The located result is handed to
												// StatusUtil.onLocated, which then decides what
												// follows.
												StatusUtil.onLocated(
														StopButtonsActivity.this,
														result, false);
											}
										};
										QuasatecJSONRequest req = new QuasatecJSONRequest(
												"locateById");
										req.put("trackid", trackIds[which]);
										req.put("stopid", BcEnv.getStopId(getBaseContext()));
										req.put("onBus", false);
										// Extra responses are bit flags combined with OR.
										req.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);

										task.execute(req);
									}
								});

						builder.setNeutralButton(
								R.string.ob_select_transfer_near,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										Intent intent = new Intent(
												StopButtonsActivity.this,
												LocateByLocationActivity.class);
										// Opens the nearby-location screen around the current
										// stop's position and closes this one.
										intent.putExtra("location",
												currentStop.getLocation());
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								});

						builder.setNegativeButton(
								R.string.ob_select_transfer_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent(
												StopButtonsActivity.this,
												HomeActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								});
						builder.setCancelable(false);
						builder.show();
					}
				});

		// Carrying on is offered only when stops remain; at the last stop the dialog cannot be
		// cancelled, so the ride must end.
		if (getCurrentStopIndex() < items.size() - 1) {
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							countDownTimer.cancel();
						}
					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					countDownTimer.cancel();
				}
			});
		} else {
			builder.setCancelable(false);
		}

		// Assigned before the timer starts, because the first tick reads this field.
		optionDialog = builder.create();

		countDownTimer.start();
	}

	/**
	 * Summarises the ride from the stored events in order; each locate event resets the counts, so
	 * only events after the last locate count.
	 */
	private String getReportText() {
		StringBuilder sb = new StringBuilder();

		List<BcEvent> events = BcEnv.getEvents(getBaseContext());
		int stopCount = 0;
		BcEvent lastLocateEvent = null;
		BcEvent lastNearEvent = null;
		BcEvent firstArriveEvent = null;
		BcEvent lastArriveEvent = null;

		// event types: 1 locate, 2 near, 3 arrive
		for (BcEvent e : events) {
			if (e.getType() == QuasatecConstants.EVENT_BUS_ARRIVE) {
				stopCount++;
				if (firstArriveEvent == null) {
					firstArriveEvent = e;
				}
				lastArriveEvent = e;
			} else if (e.getType() == QuasatecConstants.EVENT_USER_LOCATE) {
				lastLocateEvent = e;
				lastNearEvent = null;
				firstArriveEvent = null;
				lastArriveEvent = null;
				stopCount = 0;
			} else if (e.getType() == QuasatecConstants.EVENT_USER_NEAR) {
				lastNearEvent = e;
			}
		}

		Log.d("quasatec", "locateEvent:" + lastLocateEvent);
		Log.d("quasatec", "firstArriveEvent:" + firstArriveEvent);

		// Example: locate 8:00, near 8:05, arrivals 8:12, 8:15 and 8:20 give stopCount 3, wait 7
		// minutes from the near event, and ride 8 minutes from first to last arrival.
		if (firstArriveEvent != null) {
			int waitMinutes = (int) Math.round((firstArriveEvent.getTime()
					.getTime() - lastLocateEvent.getTime().getTime())
					/ 60 / 1000.0);
			if (lastNearEvent != null) {
				waitMinutes = (int) Math.round((firstArriveEvent.getTime()
						.getTime() - lastNearEvent.getTime().getTime())
						/ 60 / 1000.0);
			}

			int rideMinutes = (int) Math.round((lastArriveEvent.getTime()
					.getTime() - firstArriveEvent.getTime().getTime())
					/ 60 / 1000.0);
			sb.append("\u6b64\u6b21\u4e58\u8f66");
			// Stops passed is arrivals minus one, since the first arrival is the boarding stop.
			sb.append("\u7ecf\u8fc7" + (stopCount - 1) + "\u7ad9, ");
			sb.append("\u5019\u8f66" + waitMinutes + "\u5206\u949f, ");
			sb.append("\u884c\u8f66" + rideMinutes + "\u5206\u949f\u3002");
			sb.append("\u767b\u5f55transit-portal.example\u53ef\u67e5\u770b\u660e\u7ec6\u3002\n\n\u8bf7\u95ee\u63a5\u4e0b\u6765\u505a\u4ec0\u4e48\uff1f");
		} else {
			sb.append("\u8bf7\u95ee\u63a5\u4e0b\u6765\u505a\u4ec0\u4e48\uff1f");
		}

		return sb.toString();
	}

	public Button getBtnGetOff() {
		return btnGetOff;
	}

	/**
	 * Linear search by the current stop id in BcEnv; returns -1 and logs a warning when that stop
	 * is not on this track.
	 */
	private int getCurrentStopIndex() {
		int currentStopId = BcEnv.getStopId(getBaseContext());
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == currentStopId) {
				return i;
			}
		}

		Log.d("quasatec", "currentStopId: " + currentStopId);
		Log.w("quasatec", "getCurrentStopIndex() returned -1");

		return -1;
	}

	/**
	 * Returns -1 when no destination is set or it is not on this track; checkArrivalReminder and
	 * performArrive test for that.
	 */
	private int getDestStopIndex() {
		int destStopId = BcEnv.getDestStopId(getBaseContext());

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == destStopId) {
				return i;
			}
		}

		return -1;
	}

	private int getOriginStopIndex() {
		// This local hides the originStopId field and reads the origin stored in BcEnv instead.
		int originStopId = BcEnv.getOriginStopId(getBaseContext());

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == originStopId) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled by MenuUtil; volume up is passed to the parent activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return MenuUtil.processBackKey(this);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Log.d("quasatec", "Volumn_up key down.");
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d("quasatec", "StopButtonsActivity onSaveInstanceState");
		// components will save themselves

		outState.putInt("originStopId", originStopId);
		outState.putInt("curCrowdLevelPosition", curCrowdLevelPosition);
		outState.putBoolean("arrivalReminderFired", arrivalReminderFired);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("quasatec", "StopButtonsActivity onRestoreInstanceState");
	}

	// inner classes

	class ArriveStopListener implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Stop this listener arrives at, fixed when the row or next-stop button is bound.
		 */
		BcStop item;

		public ArriveStopListener(BcStop item) {
			this.item = item;
		}

		public void onClick(View v) {
			performArrive(item, 0, false);
		}

		/**
		 * A long press asks for a time shift; the chosen entry of shiftTimes maps to
		 * shiftTimeValues at the same index, and a non-zero shift skips the location correction
		 * offer.
		 */
		public boolean onLongClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StopButtonsActivity.this);
			builder.setTitle(R.string.ob_time_shift);
			builder.setSingleChoiceItems(getResources().getStringArray(R.array.shiftTimes), -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							int timeShift = getResources().getIntArray(R.array.shiftTimeValues)[which];
							performArrive(item, timeShift, false);
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

			return true;
		}
	}

	/**
	 * Lets the user pick a new destination from items, preselecting the current one or none when
	 * it is -1; the labels come from each BcStop's toString, as ArrayAdapter uses it.
	 */
	class ChangeDestClickListener implements View.OnClickListener {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StopButtonsActivity.this);
			builder.setTitle(R.string.ob_target_stop);

			ArrayAdapter<BcStop> adapter = new ArrayAdapter<BcStop>(StopButtonsActivity.this,
					android.R.layout.select_dialog_singlechoice, items);

			builder.setSingleChoiceItems(adapter, getDestStopIndex(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							BcStop item = items.get(which);
							BcEnv.setDestStopId(getBaseContext(), item.getId());
							BcEnv.setDestStopName(getBaseContext(), item.getName());
							BcEnv.commit(getBaseContext());

							updateDestStop();

							arrivalReminderFired = false;
							checkArrivalReminder();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Lets the user report a crowd level; the position and current stop index are kept so the
	 * prompt can show how many stops the report stays fresh.
	 */
	class CrowdLevelClickListener implements View.OnClickListener {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StopButtonsActivity.this);
			builder.setTitle(R.string.crowdLevel);
			builder.setSingleChoiceItems(getResources().getStringArray(R.array.crowdLevelLabels),
					curCrowdLevelPosition,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							int crowdLevel = getResources().getIntArray(
									R.array.crowdLevelValues)[which];
							StatusUtil.onCrowdLevelSet(StopButtonsActivity.this,
									crowdLevel);
							curCrowdLevelPosition = which;
							lastUpdateCrowdIndex = getCurrentStopIndex();
							updateCrowdLevel();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
