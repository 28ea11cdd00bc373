/*
 * Shows one list row for each line track serving the current stop, built from a JSON payload
 * passed in the launching intent and rebuilt from a server request on demand. updateModel parses
 * that payload into StopConditionItem rows and merges wait-time and crowd-level totals into them
 * by track id. updateUI then renders the rows through an ArrayAdapter, and the mode toggle
 * switches each row between averages and live figures. When GPS mode is set in preferences, a
 * tracking service runs, and its broadcasts drive the GPS label, a one-time near-stop notice and a
 * one-time boarding prompt that counts down to an automatic boarding.
 */
package com.quasatec.client.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.util.BcTrack;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.QuasatecUtil;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.StatusUtil;
import com.quasatec.client.android.util.ToastUtil;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopConditionActivity extends ListActivity {

	/**
	 * Compared with Location.distanceTo, so this is a radius in metres around the current stop's
	 * stored location.
	 */
	private static final int DISTANCE_THRESHOLD = 80;
	/**
	 * Compared with the fix speed after conversion to km/h; speeds from this value up to 80 km/h
	 * count as riding a bus.
	 */
	private static final int SPEED_THRESHOLD = 20;

	/**
	 * Row model shared by the adapter, the context-menu handlers and updateModel; updateModel
	 * clears and refills it on every refresh.
	 */
	private List<StopConditionItem> items = new ArrayList<StopConditionItem>();
	
	private String message;
	private Date messageTime;
	private TextView lblMessage;
	/**
	 * Cleared only when the user closes the line message from its dialog, so later refreshes keep
	 * the message hidden for this screen instance.
	 */
	private boolean showMessage = true;
	/**
	 * Formats a row's event time in the live view; the date-time formatter below stamps the line
	 * message.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private ListView listView;
	private Date refreshTime;
	private Button btnGetOn;
	private ToggleButton btnMode;
	private ImageButton btnGPS;
	private TextView lblGpsInfo;
	
	/**
	 * Latched to true the first time a bus-speed fix arrives, so the boarding prompt appears at
	 * most once per screen state, including after recreation from a saved bundle.
	 */
	private boolean detectedGetOn;
	private boolean isNearStop;
	/**
	 * Wall-clock time of the first fix inside the stop radius; the GPS label uses it to show how
	 * many minutes the user has waited.
	 */
	private long nearTimeLocal;
	/**
	 * Only status broadcasts set this; it gates the update-location menu item.
	 */
	private boolean isGPSFix;
	/**
	 * Replaced by every location broadcast; the update-location action captures it when chosen.
	 */
	private Location lastKnownLocation;
	/**
	 * Created fresh for each detected boarding, before its countdown starts, so the timer
	 * callbacks always have a dialog to show or dismiss.
	 */
	private AlertDialog progressDialog;
	
	private LayoutAnimationController controller;
	private AnimationSet animationSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The near-stop and boarding latches survive recreation so the notice and prompt do not
		// fire again. The fix flag starts false until the service reports its status again.
		if (savedInstanceState != null) {
			isGPSFix = false;
			isNearStop = savedInstanceState.getBoolean("isNearStop");
			nearTimeLocal = savedInstanceState.getLong("nearTimeLocal");
			detectedGetOn = savedInstanceState.getBoolean("detectedGetOn"); 
		}
		
		JSONObject json;
		try {
			// The payload has the same shape as a getStopCondition response, so the refresh menu
			// item can feed its result into the same updateModel and updateUI pair. A malformed or
			// missing extra ends setup at the failing step, and the exception is only printed.
			json = new JSONObject(getIntent().getStringExtra("json"));

			refreshTime = new Date();
			setContentView(R.layout.stop_condition);
			btnGetOn = (Button) findViewById(R.id.btnGetOn);
			GetOnBusListener getOnBusListener = new GetOnBusListener(); 
			btnGetOn.setOnClickListener(getOnBusListener);
			btnGetOn.setOnLongClickListener(getOnBusListener);
			
			btnMode = (ToggleButton) findViewById(R.id.btnMode);
			// Rebinding forces getView to re-read the toggle state; each visible row's two value
			// labels then fade and slide in to mark the switch.
			btnMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
					
					for (int i = 0; i < listView.getChildCount(); i++) {
						View row = listView.getChildAt(i);
						View lblDistInStop = row.findViewById(R.id.lblDistInStop);
						View lblCrowdLevel = row.findViewById(R.id.lblCrowdLevel);
						lblDistInStop.startAnimation(animationSet);
						lblCrowdLevel.startAnimation(animationSet);
					}
				}
			});
			
			btnGPS = (ImageButton) findViewById(R.id.btnGPS);
			// The stored mode flips first, so isGpsMode already reports the new value when the
			// icon and service are chosen below.
			btnGPS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle GPS mode
					setGpsMode(!isGpsMode());

					if (isGpsMode()) {
						btnGPS.setImageResource(R.drawable.ic_gps_progress);
						switchGPS(true, true);
					} else {
						btnGPS.setImageResource(R.drawable.ic_gps_disabled);
						lblGpsInfo.setVisibility(View.GONE);
						switchGPS(false, true);
					}
				}
			});

			lblMessage = (TextView) findViewById(R.id.lblMessage);
			lblGpsInfo = (TextView) findViewById(R.id.lblGpsInfo);
			lblGpsInfo.setVisibility(View.GONE);
			
			// The GPS choice lives in preferences, so a new screen instance restores it. It starts
			// the service only when none runs; otherwise it just re-subscribes to the running
			// service's broadcasts.
			if (isGpsMode()) {
				btnGPS.setImageResource(R.drawable.ic_gps_progress);
				if (!QuasatecUtil.isTrackingServiceRunning(this)) {
					switchGPS(true, false);
				} else {
					// a recreated screen listens again to the service that still runs
					registerGpsReceivers();
				}
			}

			listView = getListView();

			// Fades from transparent and slides down from one own-height above, both over 400 ms;
			// the mode toggle plays it on the row value labels.
			animationSet = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(400);
			animationSet.addAnimation(animation);
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f
					);
			animation.setDuration(400);
			animationSet.addAnimation(animation);
			controller = new LayoutAnimationController(animationSet, 0.25f);

			registerForContextMenu(listView);
			// The model must be filled before updateUI, because the adapter is built over the
			// items list.
			updateModel(json);
			updateUI();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Registered whatever the GPS mode is; a bus-pass broadcast triggers a rebind so the live
		// pass counts are recounted from the stored events.
		registerReceiver(busPassReceiver, new IntentFilter("ACTION_BUS_PASS"));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 3 match the cases in onOptionsItemSelected; MenuUtil adds the shared group
		// after them.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_update_location)
			.setIcon(R.drawable.ic_menu_location);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_refresh_condition)
			.setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.tc_reminder_setting_title)
			.setIcon(R.drawable.ic_menu_reminder);
		
		MenuUtil.addGroup1(this, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 0 is the update-location item, added first. It is enabled only before the user
		// comes near the stop, in GPS mode, with a current fix and at least one received location.
		menu.getItem(0).setEnabled(!isNearStop && isGpsMode() && isGPSFix && lastKnownLocation != null);
		return super.onPrepareOptionsMenu(menu);
	}
	
	// return true to consume event, return false to handle it further
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:	// update location
			// Captured when the menu item is chosen, so later location broadcasts do not change
			// the position that gets sent after confirmation.
			final Location correctLocation = lastKnownLocation;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_update_location);
			builder.setMessage("确定用当前位置纠正 ["
					+ BcEnv.getStopName(getBaseContext()) + "] 的位置吗？");
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// After the server accepts the new coordinates, the matching stop in the
					// locally stored track stop list gets the same location and the list is saved
					// back. If no stop id matches, the list is saved unchanged.
					QuasatecAsyncTask task = new QuasatecAsyncTask(StopConditionActivity.this, true) {
						@Override
						protected void doWork(JSONObject result)
								throws JSONException {
							List<BcStop> currentTrackStops = BcEnv.getCurrentTrackStops(getBaseContext());
							int currentStopId = BcEnv.getStopId(getBaseContext());
							for (int i = 0; i < currentTrackStops.size(); i++) {
								BcStop stop = currentTrackStops.get(i);
								if (stop.getId() == currentStopId) {
									stop.setLocation(correctLocation);
									break;
								}
							}
							BcEnv.setCurrentTrackStops(getBaseContext(), currentTrackStops);
							BcEnv.commit(getBaseContext());
						}
					};
					QuasatecJSONRequest req = new QuasatecJSONRequest("updateStopLocation");
					req.put("stopId", BcEnv.getStopId(getBaseContext()));
					req.put("trackId", BcEnv.getTrackId(getBaseContext()));
					req.put("latitude", correctLocation.getLatitude());
					req.put("longitude", correctLocation.getLongitude());
					req.put("accuracy", correctLocation.getAccuracy());
					task.execute(req);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			break;
		case 2:	// refresh condition
			// A fresh refresh time is taken, then the same parse-and-render path as onCreate runs
			// on the server's answer.
			QuasatecAsyncTask task = new QuasatecAsyncTask(StopConditionActivity.this) {
				@Override
				protected void doWork(JSONObject result) throws JSONException {
					refreshTime = new Date();
					updateModel(result);
					updateUI();
				}
			};
			QuasatecJSONRequest json = new QuasatecJSONRequest("getStopCondition");
			json.put("trackid", BcEnv.getTrackId(this.getBaseContext()));
			// Asks the server to include the line message, which updateModel reads as lineMessage
			// and lineMessageTime.
			json.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE);
			task.execute(json);
			break;
		case 3: {	// waiting reminder
			AlertDialog.Builder reminderBuilder = new AlertDialog.Builder(this);
			reminderBuilder.setTitle(R.string.tc_reminder_setting_title);
			reminderBuilder.setItems(R.array.reminderNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// reminderNames and reminderValues are parallel arrays: the chosen label's
					// index picks the distance passed to ReminderService, and the same label
					// appears in the toast.
					Intent intent = new Intent(StopConditionActivity.this, ReminderService.class);
					intent.putExtra("remindDist", getResources().getIntArray(R.array.reminderValues)[which]);
					startService(intent);
					ToastUtil.show(StopConditionActivity.this, String.format(getResources().getString(
							R.string.tc_reminder_on_prompt), getResources().getStringArray(R.array.reminderNames)[which]),
							Toast.LENGTH_SHORT);
				}
			});
			reminderBuilder.show();
			break;
		}
		}

		// Runs for every selection after the switch, so MenuUtil handles the shared group items as
		// well as any it recognises among these.
		MenuUtil.processGroup1(this, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("quasatec", "StopConditionActivity onSaveInstanceState");
		
		// Only the latches and the near-stop time are saved; the fix state and last location come
		// back from the next service broadcasts.
		outState.putBoolean("isNearStop", isNearStop);
		outState.putLong("nearTimeLocal", nearTimeLocal);
		outState.putBoolean("detectedGetOn", detectedGetOn);
	}
	
	private boolean isGpsMode() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preference value "0" means GPS mode and "1" means non-GPS; an unset preference defaults
		// to GPS mode.
		return "0".equals(prefs.getString("prefTraceMode", "0"));
	}

	private void setGpsMode(boolean gpsMode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prefTraceMode", gpsMode ? "0" : "1");
		// commit writes synchronously, so an isGpsMode call right after reads the new value.
		editor.commit();
	}

	// prompt: display toast or not
	private void switchGPS(boolean on, boolean prompt) {
		Log.d("quasatec", "switchGPS: " + on);
		
		// When switching on, the service is started before the receivers register. When switching
		// off, the receivers are removed before the service stops, so no broadcast from it reaches
		// this screen afterwards.
		if (on) {
			startService(new Intent(this, TrackingService.class));
			// register to listen to status/location changes
			registerGpsReceivers();

			if (prompt) {
				ToastUtil.show(this, R.string.sc_gps_on_prompt, Toast.LENGTH_SHORT);
			}
		} else {
			unregisterGpsReceivers();
			
			stopService(new Intent(this, TrackingService.class));
			if (prompt) {
				ToastUtil.show(this, R.string.sc_gps_off_prompt, Toast.LENGTH_SHORT);
			}
		}
	}

	private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as no fix. Without a fix, the icon still depends on the
			// stored mode, so it shows progress while GPS mode is on and disabled otherwise.
			isGPSFix = intent.getBooleanExtra("GPS_STATUS", false);						
			if (isGPSFix) {
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				lblGpsInfo.setVisibility(View.VISIBLE);
			} else {
				if (isGpsMode()) {
					btnGPS.setImageResource(R.drawable.ic_gps_progress);
				} else {
					btnGPS.setImageResource(R.drawable.ic_gps_disabled);
				}
				lblGpsInfo.setVisibility(View.GONE);
			}
		}
	};

	private BroadcastReceiver gpsLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lastKnownLocation = intent.getParcelableExtra("GPS_LOCATION");

			if (isGpsMode()) {
				// getSpeed is in m/s; for example, 6 m/s becomes 21.6 km/h, which falls inside the
				// 20 to 80 boarding window.
				double speed = lastKnownLocation.getSpeed() * 3.6;	// 1m/s = 3.6km/h
				// Distance in metres from this fix to the stored location of the stop the user is
				// at.
				double distance = lastKnownLocation.distanceTo(BcEnv.getCurrentStop(getBaseContext()).getLocation()); 
				
				// if isNearStop, distance info conveys no value
				if (isNearStop) {
					// Whole minutes since first entering the radius, truncated by the cast: 150000
					// ms gives 2.5, shown as 2.
					int nMin = (int) ((System.currentTimeMillis() - nearTimeLocal) / 1000.0 / 60.0);
					lblGpsInfo.setText("已进入车站范围, 候车" + nMin + "分钟");
				} else {
					lblGpsInfo.setText("您距离车站" + Math.round(distance) + "米, 时速 " + Math.round(speed)
							+ "公里");
				}
				
				// Enters the near state once, on the first fix within 80 m. Later fixes only
				// update the waiting label, even if the user walks away.
				if (!isNearStop && distance <= DISTANCE_THRESHOLD) {
					isNearStop = true;
					nearTimeLocal = System.currentTimeMillis();
					
					StatusUtil.onNeared(StopConditionActivity.this);
				}
				
				// The latch is set before the dialog is built, so fixes arriving during the
				// countdown do not start another prompt.
				if (speed >= SPEED_THRESHOLD && speed <= 80 && !detectedGetOn) {
					detectedGetOn = true;
					
					// auto "get on bus" countdown
					final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							progressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setText(getResources().getString(R.string.sc_confirm_geton)
										+ "(" + (millisUntilFinished / 1000) + ")");
						}
						@Override
						public void onFinish() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							performOnBus(-15, true);
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(StopConditionActivity.this);
					builder.setTitle(BcEnv.getStopName(getBaseContext()));
					builder.setMessage(R.string.sc_detected_geton);
					builder.setInverseBackgroundForced(true);
					// Confirming stops the countdown and boards with the same -15 shift and GPS
					// flag that the automatic path uses.
					builder.setPositiveButton(R.string.sc_confirm_geton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							countDownTimer.cancel();
							progressDialog.dismiss(); 
							performOnBus(-15, true);
						}
					});
					// Declining only stops the countdown; detectedGetOn stays true, so no further
					// prompt appears for this screen state.
					builder.setNegativeButton(R.string.sc_not_geton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							countDownTimer.cancel();
							progressDialog.dismiss();
						}
					});
					progressDialog = builder.create();
					countDownTimer.start();
				}
			}
		}
	};

	/**
	 * Each getX call throws JSONException when its key is missing, so a payload lacking any of the
	 * three arrays or the line message fields aborts the update midway. In that case items may
	 * already have been cleared or partly refilled.
	 */
	private void updateModel(JSONObject json) throws JSONException {
		items.clear();

		JSONObject obj;
		StopConditionItem sci;

		JSONArray tcArray = json.getJSONArray("stopCondition");
		for (int i = 0; i < tcArray.length(); i++) {
			obj = tcArray.getJSONObject(i);
			
			sci = new StopConditionItem();
			sci.setTrackId(obj.getInt("trackId"));
			sci.setOppositeTrackId(obj.getInt("trackIdOpposite"));
			sci.setTrackDestStop(obj.getString("trackDestStop"));
			sci.setLineName(obj.getString("lineName"));
			sci.setLineNumber(obj.getInt("lineNumber"));
			sci.setLinePrefix(obj.getString("linePrefix"));
			sci.setDistInStop(obj.getInt("distInStop"));
			// An event time of zero or less is stored as null, which the live view shows as "-".
			sci.setEventTime(obj.getLong("eventTime") > 0 ? new Date(obj.getLong("eventTime")) : null);
			sci.setCrowdLevel(obj.getInt("crowdLevel"));
			items.add(sci);
		}

		JSONArray waitArray = json.getJSONArray("waitTime");
		for (int i = 0; i < waitArray.length(); i++) {
			obj = waitArray.getJSONObject(i);
			// Each aggregate entry goes to the first row with the same track id. Rows without an
			// entry keep zero counts and render as "-".
			for (StopConditionItem item : items) {
				if (item.getTrackId() == obj.getInt("trackId")) {
					item.setWaitTimeSum(obj.getInt("trackSum"));
					item.setWaitTimeCount(obj.getInt("trackCount"));
					break;	// in one-to-many relationship(here), break when got result
				}
			}
		}

		JSONArray crowdLevelArray = json.getJSONArray("crowdLevel");
		for (int i = 0; i < crowdLevelArray.length(); i++) {
			obj = crowdLevelArray.getJSONObject(i);
			for (StopConditionItem item : items) {
				if (item.getTrackId() == obj.getInt("trackId")) {
					item.setCrowdLevelSum(obj.getInt("trackSum"));
					item.setCrowdLevelCount(obj.getInt("trackCount"));
					break;
				}
			}
		}
		
		// lineMessage
		message = json.getString("lineMessage");
		// lineMessageTime is read as epoch milliseconds for the date-time formatter.
		messageTime = new Date(json.getLong("lineMessageTime"));
	}

	private void updateUI() {
		// action bar title
		((AtStopActivity) getParent()).getCustomActionBar().setTitle(BcEnv.getTrackName(getBaseContext()) + " @"
				+ BcEnv.getStopName(getBaseContext()));
		
		// The label shows only while the user has not closed it and the message is non-empty. Its
		// click listener is replaced on every refresh, so the dialog shows the latest message.
		if (showMessage && message.length() > 0) {
			lblMessage.setVisibility(View.VISIBLE);
			lblMessage.setText(String.format(getResources().getString(R.string.line_message), message + "["
					+ dateTimeFormatter.format(messageTime) + "]"));
			lblMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(StopConditionActivity.this);
					builder.setTitle(R.string.line_message_dialog_title);
					builder.setMessage(message + "\n" + dateTimeFormatter.format(messageTime));
					builder.setPositiveButton(R.string.line_message_ok, null);
					builder.setNegativeButton(R.string.line_message_close,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									showMessage = false;
									lblMessage.setVisibility(View.GONE);
								}
							});
					builder.show();
				}
			});
		} else {
			lblMessage.setVisibility(View.GONE);
		}

		// A new adapter is built on every refresh over the same items list. Because convertView
		// rows are reused, every branch below sets both the text and the visibility of each value
		// and description label.
		ArrayAdapter<StopConditionItem> adapter = new ArrayAdapter<StopConditionItem>(this,
				R.layout.line_row_condition, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					LayoutInflater vi = getLayoutInflater();
					view = vi.inflate(R.layout.line_row_condition, null);
				}

				StopConditionItem item = getItem(position);
				
				// views
				TextView lblLineNumber = (TextView) view.findViewById(R.id.lblLineNumber);
				TextView lblLinePrefix = (TextView) view.findViewById(R.id.lblLinePrefix);
				TextView lblTrackDestStop = (TextView) view.findViewById(R.id.lblTrackDestStop);
				TextView lblDistInStop = (TextView) view.findViewById(R.id.lblDistInStop);
				TextView lblDistPrompt = (TextView) view.findViewById(R.id.lblDistPrompt);
				TextView lblDistDesc = (TextView) view.findViewById(R.id.lblDistDesc);
				TextView lblCrowdLevel = (TextView) view.findViewById(R.id.lblCrowdLevel);
				TextView lblCrowdLevelPrompt = (TextView) view.findViewById(R.id.lblCrowdLevelPrompt);
				TextView lblCrowdLevelDesc = (TextView) view.findViewById(R.id.lblCrowdLevelDesc);

				// assembly views
				lblLineNumber.setText("" + item.getLineNumber());
				lblLinePrefix.setText(item.getLinePrefix());
				lblTrackDestStop.setText(item.getTrackDestStop());
				
				// The unchecked toggle shows averages. For example, a wait sum of 1800000 and a
				// count of 3 give 600000 ms, shown as 10 minutes, and a crowd sum of 7 over 2
				// rounds 3.5 to 4, shown as 4/5.
				if (!btnMode.isChecked()) {
					lblDistPrompt.setText(R.string.sc_dist_prompt);
					lblDistDesc.setText("(平均值)");
					// A count of zero would divide by zero, and a negative sum shows "-" rather
					// than a negative wait.
					if (item.getWaitTimeCount() > 0 && item.getWaitTimeSum() >= 0) {
						lblDistDesc.setVisibility(View.VISIBLE);
						long wt = Math.round(item.getWaitTimeSum()
								/ (double) item.getWaitTimeCount() / 1000 / 60);
						lblDistInStop.setText(Html
								.fromHtml((wt) + "<small>分钟</small>"));
					} else {
						lblDistDesc.setVisibility(View.GONE);
						lblDistInStop.setText("-");
					}

					lblCrowdLevelPrompt.setText(R.string.sc_crowd_prompt);
					lblCrowdLevelDesc.setText("(平均值)");
					if (item.getCrowdLevelCount() > 0) {
						lblCrowdLevelDesc.setVisibility(View.VISIBLE);
						lblCrowdLevel.setText(
							Math.round(item.getCrowdLevelSum() / (double)item.getCrowdLevelCount()) + "/5"
						);
					} else {
						lblCrowdLevelDesc.setVisibility(View.GONE);
						lblCrowdLevel.setText("-");
					}
				} else {
					// In live mode, rows for other tracks show how many bus-pass events were
					// recorded locally for that track and for its opposite track. For example, two
					// events on the row's track and one on its opposite give 2 and 1.
					if (BcEnv.getTrackId(getBaseContext()) != item.getTrackId()) {
						int nSamePassed = 0;
						int nOppoPassed = 0;
						
						List<BcEvent> events = BcEnv.getEvents(getBaseContext());
						for (BcEvent e : events) {
							// event type 4: bus passed
							if (e.getType() == QuasatecConstants.EVENT_BUS_PASS) {
								if (e.getTrackId() == item.getTrackId()) {
									nSamePassed++;
								} else if (e.getTrackId() == item.getOppositeTrackId()) {
									nOppoPassed++;
								}
							}
						}
						
						lblDistPrompt.setText(R.string.sc_same_direction);
						lblDistInStop.setText(nSamePassed + "");
						lblDistDesc.setVisibility(View.VISIBLE);
						lblDistDesc.setText(R.string.sc_bus_pass);
						
						lblCrowdLevelDesc.setVisibility(View.VISIBLE);
						lblCrowdLevelPrompt.setText(R.string.sc_oppo_direction);
						lblCrowdLevelDesc.setText(R.string.sc_bus_pass);
						lblCrowdLevel.setText(nOppoPassed + "");
					} else {
						lblDistPrompt.setText(R.string.sc_dist_prompt);
						if (item.getDistInStop() > 0) {
							lblDistInStop.setText(Html.fromHtml((item.getDistInStop()) + "<small>站</small>"));
							lblDistDesc.setVisibility(View.VISIBLE);
							lblDistDesc.setText(item.getEventTime() == null ? "-" : formatter.format(item.getEventTime()));
						} else {
							lblDistInStop.setText("-");
							lblDistDesc.setVisibility(View.GONE);
						}
						
						lblCrowdLevelPrompt.setText(R.string.sc_crowd_prompt);
						lblCrowdLevelDesc.setVisibility(View.GONE);
						if (item.getCrowdLevel() > 0) {
							lblCrowdLevel.setText(Html.fromHtml(item.getCrowdLevel() + "<small>/5</small>"));
						} else {
							lblCrowdLevel.setText("-");
						}
					}
				}
				
				// The row for the track the user is waiting for gets a distinct background, set
				// each time so that reused views lose a stale highlight.
				if (item.getTrackId() == BcEnv.getTrackId(getBaseContext())) {
					view.setBackgroundResource(R.drawable.row_current_stop);
				} else {
					view.setBackgroundResource(R.drawable.row_stop);
				}
				
				return view;
			}
		};

		listView.setAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Entries take ids equal to their index in lineOptions, which onContextItemSelected
		// switches on. Disabling items 1 and 4 relies on that array having at least five entries.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			StopConditionItem lineItem = items.get(info.position);

			menu.setHeaderTitle(lineItem.getLineName());
			String[] menuItems = getResources().getStringArray(
					R.array.lineOptions);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}

			// disable the opposite-direction item if the line has no opposite track
			menu.getItem(1).setEnabled(lineItem.getOppositeTrackId() > 0);
			
			// Case-sensitive, null-tolerant comparison by line name against the stored admin line
			// names.
			boolean adminThisLine = false;
			String[] adminLineNames = BcEnv.getAdminLineNames(getBaseContext());
			for (int i = 0; i < adminLineNames.length; i++) {
				if (TextUtils.equals(adminLineNames[i], lineItem.getLineName())) {
					adminThisLine = true;
					break;
				}
			}
			// disable the apply-admin item if already admin of this line or anonymous
			menu.getItem(4).setEnabled(!adminThisLine && !BcEnv.isAnonymous(getBaseContext()));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int menuItemIndex = menuItem.getItemId();
		// info.position indexes items directly, which holds because the adapter is built over the
		// same list.
		final StopConditionItem lineItem = items.get(info.position);

		switch (menuItemIndex) {
		case 0: // to-direction has bus
			// A bus pass is reported only if the row's track is among the current stop's tracks;
			// otherwise nothing is sent.
			List<BcTrack> tracks = BcEnv.getCurrentStop(getBaseContext()).getTracks();
			for (BcTrack track : tracks) {
				if (track.getId() == lineItem.getTrackId()) {
					StatusUtil.onBusPass(StopConditionActivity.this,
							Collections.singletonList(track), 0);
				}
			}
			break;
		case 1: // opposite-direction has bus
			// Same lookup as above, but matching the row's opposite track id; a row with no
			// opposite track has this entry disabled.
			tracks = BcEnv.getCurrentStop(getBaseContext()).getTracks();
			for (BcTrack track : tracks) {
				if (track.getId() == lineItem.getOppositeTrackId()) {
					StatusUtil.onBusPass(StopConditionActivity.this,
							Collections.singletonList(track), 0);
				}
			}
			break;
		case 2: {	// locate at this stop on this track
			QuasatecAsyncTask task = new QuasatecAsyncTask(StopConditionActivity.this) {
				@Override
				protected void doWork(JSONObject result) throws JSONException {
					StatusUtil.onLocated(StopConditionActivity.this, result, false);
				}
			};
			// Relocates the user to this stop on the chosen row's track, asking for both the line
			// message and the stop condition, combined by bitwise OR, in one response.
			QuasatecJSONRequest json = new QuasatecJSONRequest("locateById");
			json.put("trackid", lineItem.getTrackId());
			json.put("stopid", BcEnv.getStopId(getBaseContext()));
			json.put("onBus", false);
			json.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);
			task.execute(json);
			break;
		}
		case 3: {	// get on this bus
			QuasatecAsyncTask task = new QuasatecAsyncTask(StopConditionActivity.this) {
				@Override
				protected void doWork(JSONObject result) throws JSONException {
					StatusUtil.onLocated(StopConditionActivity.this, result, false);
					// Boarding runs only after the relocation result has been applied, so the
					// get-on is recorded against the newly chosen track.
					performOnBus(0, false);
				}
			};
			QuasatecJSONRequest json = new QuasatecJSONRequest("locateById");
			json.put("trackid", lineItem.getTrackId());
			json.put("stopid", BcEnv.getStopId(getBaseContext()));
			json.put("onBus", false);
			json.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);
			task.execute(json);
			break;
		}
		case 4: {	// apply for admin of this line
			AlertDialog.Builder builder = new AlertDialog.Builder(StopConditionActivity.this);
			builder.setTitle(getResources().getStringArray(R.array.lineOptions)[4]);
			builder.setMessage(String.format(getResources().getString(R.string.sc_apply_confirm),
					lineItem.getLineName()));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The request succeeds or fails with no local state to update, so the result
					// handler is empty.
					QuasatecAsyncTask task = new QuasatecAsyncTask(StopConditionActivity.this) {
						@Override
						protected void doWork(JSONObject result)
								throws JSONException {
						}
					};
					QuasatecJSONRequest json = new QuasatecJSONRequest("applyAdmin");
					json.put("trackId", lineItem.getTrackId());
					task.execute(json);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			break;
		}
		}
		// Returns true for every selection, marking the context menu event as handled here.
		return true;
	}
	
	/**
	 * Registered from the GPS toggle, from onCreate when the service already runs, and from
	 * switchGPS.
	 */
	private void registerGpsReceivers() {
		registerReceiver(gpsStatusReceiver, new IntentFilter("ACTION_GPS_STATUS"));
		registerReceiver(gpsLocationReceiver, new IntentFilter("ACTION_GPS_LOCATION"));
	}

	/** Unregistering a receiver that is not registered throws; that is swallowed. */
	private void unregisterGpsReceivers() {
		try {
			unregisterReceiver(gpsLocationReceiver);
			unregisterReceiver(gpsStatusReceiver);
		} catch (Exception e) {}
	}

	/**
	 * The GPS receivers are dropped first so no location broadcast can raise another prompt while
	 * or after StatusUtil records the boarding with the given time shift.
	 */
	protected void performOnBus(int timeShift, boolean fromGPS) {
		unregisterGpsReceivers();
		StatusUtil.onGetOnBus(this, fromGPS, timeShift);
	}
	
	/**
	 * A plain click boards with no time shift. A long click offers shiftTimes labels, and the
	 * chosen label's index picks its value from the parallel shiftTimeValues array.
	 */
	private class GetOnBusListener implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StopConditionActivity.this);
			builder.setTitle(R.string.as_get_on_time_shift);
			builder.setSingleChoiceItems(
					getResources().getStringArray(R.array.shiftTimes), -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
	
							int timeShift = getResources().getIntArray(R.array.shiftTimeValues)[which];
							performOnBus(timeShift, false);
						}
					});
			builder.show();
			return true;
		}
	
		@Override
		public void onClick(View v) {
			performOnBus(0, false);
		}
	}

	/**
	 * Null until onCreate has inflated the layout.
	 */
	public Button getBtnGetOn() {
		return btnGetOn;
	}
	
	/**
	 * One row of the stop condition list. The sum and count pairs hold server totals that getView
	 * turns into averages, and they stay zero when updateModel finds no matching entry.
	 */
	private class StopConditionItem {
		private int trackId;
		private int oppositeTrackId;
		private String lineName;
		private int lineNumber;
		private String linePrefix;
		private String trackDestStop;
		private Date eventTime;
		private int distInStop;

		private int crowdLevel;

		private int waitTimeSum;
		private int waitTimeCount;

		private int crowdLevelSum;
		private int crowdLevelCount;

		public int getTrackId() {
			return trackId;
		}

		public void setTrackId(int trackId) {
			this.trackId = trackId;
		}
		
		public int getOppositeTrackId() {
			return oppositeTrackId;
		}

		public void setOppositeTrackId(int oppositeTrackId) {
			this.oppositeTrackId = oppositeTrackId;
		}

		public String getLineName() {
			return lineName;
		}

		public void setLineName(String lineName) {
			this.lineName = lineName;
		}
		
		public int getLineNumber() {
			return lineNumber;
		}

		public void setLineNumber(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		public String getLinePrefix() {
			return linePrefix;
		}

		public void setLinePrefix(String linePrefix) {
			this.linePrefix = linePrefix;
		}

		public String getTrackDestStop() {
			return trackDestStop;
		}

		public void setTrackDestStop(String trackDestStop) {
			this.trackDestStop = trackDestStop;
		}

		public Date getEventTime() {
			return eventTime;
		}

		public void setEventTime(Date eventTime) {
			this.eventTime = eventTime;
		}

		public int getDistInStop() {
			return distInStop;
		}

		public void setDistInStop(int distInStop) {
			this.distInStop = distInStop;
		}

		public int getCrowdLevel() {
			return crowdLevel;
		}

		public void setCrowdLevel(int crowdLevel) {
			this.crowdLevel = crowdLevel;
		}

		public int getWaitTimeSum() {
			return waitTimeSum;
		}

		public void setWaitTimeSum(int waitTimeSum) {
			this.waitTimeSum = waitTimeSum;
		}

		public int getWaitTimeCount() {
			return waitTimeCount;
		}

		public void setWaitTimeCount(int waitTimeCount) {
			this.waitTimeCount = waitTimeCount;
		}

		public int getCrowdLevelSum() {
			return crowdLevelSum;
		}

		public void setCrowdLevelSum(int crowdLevelSum) {
			this.crowdLevelSum = crowdLevelSum;
		}

		public int getCrowdLevelCount() {
			return crowdLevelCount;
		}

		public void setCrowdLevelCount(int crowdLevelCount) {
			this.crowdLevelCount = crowdLevelCount;
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d("quasatec", "StopConditionActivity onDestroy");
		// Undoes the bus-pass registration made in onCreate. The GPS receivers may not be
		// registered, which unregisterGpsReceivers tolerates, and the tracking service is left
		// running.
		unregisterReceiver(busPassReceiver);
		unregisterGpsReceivers();
		super.onDestroy();
	}
	
	/**
	 * A rebind recounts the live bus-pass figures in getView from the stored events.
	 */
	private BroadcastReceiver busPassReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MenuUtil's result decides whether the back key is consumed; all other keys keep the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return MenuUtil.processBackKey(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
