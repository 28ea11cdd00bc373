/*
 * Drives the on-bus screen from start to finish. Each test signs in, or rides as a guest, and
 * locates on track 11 at a stop. It then builds OnBusActivity and takes its first tab, the
 * StopButtonsActivity that holds the stop list and the ride panel. Helpers feed that tab clicks,
 * GPS broadcasts and shifted event times, then check the stop stored in BcEnv, the stored events,
 * toasts, dialogs, notifications and what the server reports back. The stored event list is shared
 * state: arrivals are read from it by type, and later() ages it so the next report gets past the
 * ten-second guard against repeats.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcFavorite;
import com.quasatec.client.android.util.HttpHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Riding 1路 (track 11: 火车站 人民路 中山路 解放路 江滩路 大学路) after a real on-bus locate. */
public class OnBusTest extends AppTestBase {

	/**
	 * Kept so tests can drive the host's lifecycle (pause, stop, destroy) after setup.
	 */
	private ActivityController<OnBusActivity> busScreen;
	private OnBusActivity bus;
	/**
	 * The first tab's activity; views, menus and BcEnv reads all go through it as the context.
	 */
	private StopButtonsActivity sb;
	/**
	 * Name of the rider registered by ride(); compared with the stop's providerName on the server.
	 */
	private String user;

	/** Locates on the bus at the stop as the locate screens do, then opens the screen it starts. */
	private void locateOnBus(int stopId) throws Exception {
		// Track 11 is the line in the class comment; its stops 101 to 106 are list rows 0 to 5, as
		// the row and next-stop checks below show.
		locate(11, stopId, 0, true);
		// setup() runs create, start and resume, so the tab host and its first tab exist before
		// the lookup below.
		busScreen = Robolectric.buildActivity(OnBusActivity.class, started(OnBusActivity.class)).setup();
		bus = busScreen.get();
		// The stop list lives in the local activity tagged tab1.
		sb = (StopButtonsActivity) bus.getLocalActivityManager().getActivity("tab1");
		idle();
	}

	private void ride(int stopId) throws Exception {
		// A signed-in user, unlike the guest in guestRidesWithoutDiscussion, gets the second tab;
		// the name is kept for the position check.
		user = newUser("pw");
		signIn(user, "pw", false);
		locateOnBus(stopId);
	}

	private String str(int id) {
		return sb.getString(id);
	}

	private View row(int position) {
		return row(sb.getListView(), position);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The arrivals so far, oldest first. */
	private List<BcEvent> arrivals() {
		List<BcEvent> list = new ArrayList<BcEvent>();
		for (BcEvent e : BcEnv.getEvents(sb)) {
			// Type 3 marks an arrival; other stored events, such as the type 5 crowd report, are
			// skipped.
			if (e.getType() == 3) {
				list.add(e);
			}
		}
		return list;
	}

	/** Moves the stored events back, as if the ride had gone on; arrivals 10 s apart are refused. */
	private void later(long ms) {
		List<BcEvent> events = BcEnv.getEvents(sb);
		for (BcEvent e : events) {
			// Every stored time moves back by ms, so the last report looks that much older to the
			// repeat guard.
			e.setTime(new Date(e.getTime().getTime() - ms));
		}
		// The shifted list is stored back so the screen reads the older times.
		BcEnv.setEvents(sb, events);
	}

	private void arriveNext() {
		// 20 s back clears the 10 s guard: the previous arrival now looks 20 s old, so this click
		// is accepted.
		later(20000);
		sb.findViewById(R.id.btnArriveNextStop).performClick();
		// Gives the screen's delayed work, such as the arrival toast, time to run before the
		// caller checks it.
		idleFor(1500);
	}

	private void fix(double lat, double lng, boolean gpsFix) {
		// The status broadcast goes first, so the fix that follows is taken with GPS marked on or
		// off.
		sb.sendBroadcast(new Intent("ACTION_GPS_STATUS").putExtra("GPS_STATUS", gpsFix));
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(10);
		// A speed of 10 m/s shows on the panel as 36 km/h (10 × 3.6), as
		// gpsCountdownReportsTheArrival checks.
		loc.setSpeed(10);
		sb.sendBroadcast(new Intent("ACTION_GPS_LOCATION").putExtra("GPS_LOCATION", loc));
		idle();
	}

	/** Text is measured as on a device, so that the panel's fit on the default screen shows. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void openShowsTheRide() throws Exception {
		// Boarding at 102 makes row 1 the current stop.
		ride(102);
		assertEquals(2, bus.getTabHost().getTabWidget().getTabCount());
		ViewGroup actionBar = bus.getCustomActionBar();
		assertEquals("1路 @人民路", ((TextView) actionBar.getChildAt(1)).getText().toString());

		assertEquals(6, sb.getListView().getAdapter().getCount());
		// Row 1, the boarding stop, is green; row 5, the default destination and last stop, is
		// red; the others are plain.
		int[] marks = { R.drawable.ic_stop, R.drawable.ic_stop_green, R.drawable.ic_stop, R.drawable.ic_stop,
				R.drawable.ic_stop, R.drawable.ic_stop_red };
		for (int i = 0; i < 6; i++) {
			View row = row(i);
			assertEquals(marks[i], shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgStop)).getDrawable())
					.getCreatedFromResId());
			assertEquals(i == 1 ? R.drawable.row_current_stop : R.drawable.row_stop,
					shadowOf(row.getBackground()).getCreatedFromResId());
			// Only stops after the current one can be reported, so arrive buttons show from row 2
			// on.
			assertEquals(i > 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btnArrive).getVisibility());
		}
		// the boarding stop shows when the bus was there; each stop its other lines, once each
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.lblArriveTime).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.lblArriveTime).getVisibility());
		assertEquals("1路, 机场专线, 夜班1路", ((TextView) row(0).findViewById(R.id.lblNumWaiting)).getText());

		// The next stop after 102, shown as its position on the track and its name.
		assertEquals("3.中山路", text(sb, R.id.lblNextStop));
		assertEquals("6.大学路", text(sb, R.id.lblTargetStop));
		// With no reminder chosen, the prompt carries the no-reminder suffix;
		// arrivalReminderByStopsAndByMetres shows it change.
		assertEquals(str(R.string.ob_target_stop) + " (不提醒)", text(sb, R.id.lblDestStopPrompt));
		assertEquals(str(R.string.ob_na_crwod_level), text(sb, R.id.lblCrowdLevel));
		assertEquals(str(R.string.ob_crowd_level), text(sb, R.id.lblCrowdLevelPrompt));
		ProgressBar total = (ProgressBar) sb.findViewById(R.id.progressBarTotal);
		// Max 4 counts the stops from boarding (row 1) to the destination (row 5); progress is 0
		// because nothing has been reported yet.
		assertEquals(4, total.getMax());
		assertEquals(0, total.getProgress());
		// the panel fits the default screen: its last views get a height
		View dest = sb.findViewById(R.id.lblTargetStop);
		assertTrue(dest.isShown() && dest.getHeight() > 0);
		assertTrue(total.isShown() && total.getHeight() > 0);
	}

	@Test
	public void guestRidesWithoutDiscussion() throws Exception {
		signIn(null, null, false);
		locateOnBus(102);
		// A guest gets only the stop-list tab; the second tab needs a signed-in user.
		assertEquals(1, bus.getTabHost().getTabWidget().getTabCount());
		assertEquals("3.中山路", text(sb, R.id.lblNextStop));
	}

	/** An arrive button or the next-stop button; the fifth stop sends the heartbeat, the last ends the ride. */
	@Test
	public void arriveByRowAndNextStopButton() throws Exception {
		ride(102);
		// Interceptors may run off the main thread, hence the synchronized list.
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		// Records each request URI so the test can see when the /void request goes out.
		HttpRequestInterceptor recorder = (request, context) -> sent.add(request.getRequestLine().getUri());
		HttpHelper.client.addRequestInterceptor(recorder);
		try {
			// Row 3 is the fourth stop; reporting it goes from 102 past 103 straight to 104.
			row(3).findViewById(R.id.btnArrive).performClick();
			assertEquals(104, BcEnv.getStopId(sb));
			assertEquals("5.江滩路", text(sb, R.id.lblNextStop));
			assertEquals(3, ((ProgressBar) sb.findViewById(R.id.progressBarTotal)).getMax() - 1);
			idleFor(1500);
			assertEquals("到达解放路\n公交币+1", toast());
			BcEvent e = arrivals().get(0);
			assertEquals(104, e.getStopId());
			assertEquals(11, e.getTrackId());
			// The report came from a button, not from a fix, so it is not marked as GPS.
			assertFalse(e.isGps());

			// a second report within 10 s is refused
			sb.findViewById(R.id.btnArriveNextStop).performClick();
			assertEquals("您的操作过于频繁", toast());
			assertEquals(104, BcEnv.getStopId(sb));

			// Each arriveNext ages the events first, so these reports get past the guard that
			// refused the click above.
			arriveNext();
			assertEquals(105, BcEnv.getStopId(sb));
			// At the fifth stop, 105, no /void request has gone out yet.
			assertFalse(sent.toString().contains("/void"));
			arriveNext();
			assertEquals(106, BcEnv.getStopId(sb));
			// Awaited rather than asserted at once, because the request is sent off the main
			// thread.
			waitFor(() -> sent.toString().contains("/void?"));
			// At the last stop nothing is left to report: the button is disabled and the next-stop
			// label shows the not-available text.
			assertFalse(sb.findViewById(R.id.btnArriveNextStop).isEnabled());
			assertEquals(str(R.string.ob_na), text(sb, R.id.lblNextStop));
			// the destination: the get-off dialog opens
			assertTrue(dialog().isShowing());
			assertEquals("大学路", shadowOf(dialog()).getTitle().toString());
		} finally {
			// Removing by class drops this interceptor; otherwise it would keep recording in later
			// tests that use the static HttpHelper.client.
			HttpHelper.client.removeRequestInterceptorByClass(recorder.getClass());
		}
	}

	/** A manual report far from where the stop is stored offers to correct its position. */
	@Test
	public void arrivalFarFromTheStopCorrectsItsPosition() throws Exception {
		ride(102);
		// 150 m north of 中山路
		fix(30.5850 + 150 / 111195.0, 114.2980, true);
		sb.findViewById(R.id.btnArriveNextStop).performClick();
		AlertDialog d = dialog();
		assertEquals(str(R.string.ob_submit_location_title), shadowOf(d).getTitle().toString());
		assertEquals("中山路与您的GPS位置相差150米，用您的位置校正吗？", shadowOf(d).getMessage().toString());
		// Accepting records the arrival at 103 with the GPS flag and sends the rider's position
		// for the stop.
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(103, BcEnv.getStopId(sb));
		assertTrue(arrivals().get(0).isGps());

		// the server now gives the stop the rider's position
		waitFor(() -> {
			try {
				// Index 2 of the track's stops is 103, since index 0 is 101.
				JSONObject stop = call("locateById", "trackid", 11, "stopid", 101).getJSONArray("stops").getJSONObject(2);
				// The server must credit this user and hold the fix's latitude to within 1e-6
				// degrees, about 0.1 m.
				return user.equals(stop.optString("providerName"))
						&& Math.abs(stop.getDouble("lat") - (30.5850 + 150 / 111195.0)) < 1e-6;
			} catch (Exception e) {
				// Checked exceptions from the call and JSON reads are rethrown unchecked so the
				// lambda fits the condition.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void longPressRecordsTheArrivalEarlier() throws Exception {
		ride(102);
		// A long press, unlike a click, asks how far back to date the arrival.
		sb.findViewById(R.id.btnArriveNextStop).performLongClick();
		assertEquals(str(R.string.ob_time_shift), shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(3);
		// Read from shiftTimeValues at index 3, the item clicked, so the check follows any change
		// to the array.
		long shift = sb.getResources().getIntArray(R.array.shiftTimeValues)[3];
		assertEquals(103, BcEnv.getStopId(sb));
		// Expected time is the server's time now plus the shift; the 5 s slack covers the time
		// between the click and this read.
		long expected = BcEnv.getServerTime(sb).getTime() + shift;
		assertTrue(Math.abs(arrivals().get(0).getTime().getTime() - expected) < 5000);
		// Row 2 (stop 103) shows the shifted arrival as HH:mm in the default time zone.
		assertEquals(new java.text.SimpleDateFormat("HH:mm").format(arrivals().get(0).getTime()),
				((TextView) row(2).findViewById(R.id.lblArriveTime)).getText().toString());
	}

	@Test
	public void gpsButtonSwitchesTracking() throws Exception {
		ride(102);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Locating on the bus has already started the tracking service.
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		sb.findViewById(R.id.btnGPS).performClick();
		// prefTraceMode "1" goes with GPS off and the tracking service stopped; "0" goes with GPS
		// on.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(sb).getString("prefTraceMode", "0"));
		assertEquals(str(R.string.sc_gps_off_prompt), toast());
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_gps_disabled, shadowOf(((android.widget.ImageButton) sb.findViewById(R.id.btnGPS))
				.getDrawable()).getCreatedFromResId());
		// With GPS off, the next-stop prompt adds the manual-report tip.
		assertEquals(str(R.string.ob_next_stop) + str(R.string.ob_next_stop_tip_m), text(sb, R.id.lblNextStopPrompt));

		sb.findViewById(R.id.btnGPS).performClick();
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(sb).getString("prefTraceMode", "0"));
		assertEquals(str(R.string.sc_gps_on_prompt), toast());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/** Nearing the next stop under GPS counts down 6 s, then reports the arrival. */
	@Test
	public void gpsCountdownReportsTheArrival() throws Exception {
		ride(102);
		// 60 m south of stop 103, the next stop; the distance label shows exactly that.
		fix(30.5850 - 60 / 111195.0, 114.2980, true);
		assertEquals("60米", text(sb, R.id.lblDistance));
		assertEquals(str(R.string.ob_distance) + " (时速36公里)", text(sb, R.id.lblDistancePrompt));
		fix(30.5850 - 15 / 111195.0, 114.2980, true);
		ProgressBar next = (ProgressBar) sb.findViewById(R.id.progressBarNext);
		// At 15 m away, the next-stop bar shows its max minus the remaining metres.
		assertEquals(next.getMax() - 15, next.getProgress());

		// After 1 s the countdown dialog is up, but the stop has not changed yet.
		idleFor(1000);
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals(String.format(str(R.string.ob_submit_progress), "中山路"), shadowOf(d).getMessage().toString());
		assertEquals(102, BcEnv.getStopId(sb));
		// After 6 s more the dialog closes and the arrival at 103 is recorded, marked as GPS.
		idleFor(6000);
		assertFalse(d.isShowing());
		assertEquals(103, BcEnv.getStopId(sb));
		assertTrue(arrivals().get(0).isGps());
		// a stop once detected is not detected again
		fix(30.5850 - 15 / 111195.0, 114.2980, true);
		// 7 s covers a whole 6 s countdown, so a second detection would have been stored by now.
		idleFor(7000);
		assertEquals(1, arrivals().size());
	}

	@Test
	public void switchShowsTheListOrThePanel() throws Exception {
		ride(102);
		View basic = sb.findViewById(R.id.layoutBasic), details = sb.findViewById(R.id.layoutDetails);
		// The list shows first; the panel stays in layout as INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, basic.getVisibility());
		assertEquals(View.INVISIBLE, details.getVisibility());
		sb.findViewById(R.id.btnSwitch).performClick();
		assertEquals(View.INVISIBLE, basic.getVisibility());
		assertEquals(View.VISIBLE, details.getVisibility());
		sb.findViewById(R.id.btnSwitch).performClick();
		assertEquals(View.VISIBLE, basic.getVisibility());
	}

	/** A crowd level is reported and shown, and counts as expired five stops later. */
	@Test
	public void crowdLevelAgesOut() throws Exception {
		// Boarding at the first stop, 101, so the crowd report carries stop 101.
		ride(101);
		sb.findViewById(R.id.layoutCrowdLevel).performClick();
		// Item 2 is level 3: the levels count from 1.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("3级", text(sb, R.id.lblCrowdLevel));
		// The prompt gives five stops of validity.
		assertEquals(String.format(str(R.string.ob_crowd_level_set), 5), text(sb, R.id.lblCrowdLevelPrompt));
		BcEvent e = BcEnv.getEvents(sb).get(BcEnv.getEvents(sb).size() - 1);
		assertEquals(5, e.getType());
		assertEquals(3, e.getCrowdLevel());
		assertEquals(101, e.getStopId());

		// Ages the stored events so the arrival below is not refused by the 10 s guard.
		later(20000);
		// Row 5 is 106, five stops after 101, where the report has expired and its level turns
		// red.
		row(5).findViewById(R.id.btnArrive).performClick();
		assertEquals(str(R.string.ob_crowd_level_expired), text(sb, R.id.lblCrowdLevelPrompt));
		assertEquals(android.graphics.Color.RED, ((TextView) sb.findViewById(R.id.lblCrowdLevel)).getCurrentTextColor());
	}

	@Test
	public void destinationIsPickedFromTheStops() throws Exception {
		ride(102);
		sb.findViewById(R.id.layoutTargetStop).performClick();
		// The default destination is the last stop, row 5.
		assertEquals(5, dialog().getListView().getCheckedItemPosition());
		// Item 3 is the fourth stop, 104.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(104, BcEnv.getDestStopId(sb));
		assertEquals("4.解放路", text(sb, R.id.lblTargetStop));
		// Max 2 counts the stops from boarding at 102 to the new destination 104, as
		// openShowsTheRide's 4 counts them to 106.
		assertEquals(2, ((ProgressBar) sb.findViewById(R.id.progressBarTotal)).getMax());
		assertEquals(R.drawable.ic_stop_red, shadowOf(((android.widget.ImageView) row(3).findViewById(R.id.imgStop))
				.getDrawable()).getCreatedFromResId());
	}

	/** A long press on a stop: its info, or make it the destination. */
	@Test
	public void stopMenuShowsInfoOrSetsTheDestination() throws Exception {
		ride(102);
		// Switches the view and lets layout run so the list has children for the context menu.
		sb.findViewById(R.id.btnSwitch).performClick();
		idle();
		ListView list = sb.getListView();
		// Child 2 is stop 103; menu item 1 makes it the destination, and item 0 opens its info.
		list.showContextMenuForChild(list.getChildAt(2));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(103, BcEnv.getDestStopId(sb));
		assertEquals("3.中山路", text(sb, R.id.lblTargetStop));

		list.showContextMenuForChild(list.getChildAt(2));
		shadowOf(dialog()).clickOnItem(0);
		StopInfoActivity info = next(sb, StopInfoActivity.class);
		assertEquals("中山路", text(info, R.id.lblStopName));
		// Coordinates show with five decimals.
		assertEquals("30.58500, 114.29800", text(info, R.id.lblStopDesc));
		ListView lines = (ListView) info.findViewById(R.id.listTracks);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			shown.add(lines.getAdapter().getItem(i).toString());
		}
		// Each line through 103 appears twice, once with each of two stop names in brackets.
		assertEquals("[1路 (大学路), 1路 (火车站), 5路 (新华路), 5路 (体育路), 夜班1路 (解放路), 夜班1路 (火车站)]",
				shown.toString());
	}

	@Test
	public void arrivalReminderByStopsAndByMetres() throws Exception {
		ride(102);
		NotificationManager nm = (NotificationManager) sb.getSystemService(Context.NOTIFICATION_SERVICE);
		// Options item 1 opens the reminder choice; item 0, no reminder, is checked at first.
		shadowOf(sb).clickMenuItem(1);
		assertEquals(0, dialog().getListView().getCheckedItemPosition());
		// Item 3 sets three stops ahead, stored as the string "3".
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(sb).getString("prefArrivalReminderMode", "0"));
		assertEquals(str(R.string.ob_target_stop) + " (提前3站)", text(sb, R.id.lblDestStopPrompt));
		// From 102 the destination 106 is four stops away, more than three, so nothing is posted
		// yet.
		assertEquals(0, shadowOf(nm).size());

		// At 103 three stops remain, so the reminder is posted.
		arriveNext();
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("还有3站到达大学路", shadowOf(n).getContentText().toString());
		// a PendingIntent of no Intent is refused on current Android
		assertNotNull(shadowOf(n.contentIntent).getSavedIntent());

		// within 500 m of the destination, by the GPS fix
		nm.cancelAll();
		shadowOf(sb).clickMenuItem(1);
		// Item 4 switches to the distance mode.
		shadowOf(dialog()).clickOnItem(4);
		// A fix 301 m short of the destination at 30.5925, 114.3100 shows as 300 m in the text.
		fix(30.5925 - 301 / 111195.0, 114.3100, true);
		assertEquals("距大学路还有300米", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

		// no destination on this track, as getting off leaves it: no reminder
		BcEnv.setDestStopId(sb, -1);
		nm.cancelAll();
		shadowOf(sb).clickMenuItem(1);
		shadowOf(dialog()).clickOnItem(3);
		// With destination -1, choosing the stops mode again posts nothing.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void undoTakesBackTheLastArrival() throws Exception {
		ride(102);
		// Options item 2 is undo; with no arrival yet it reports that nothing was cancelled.
		shadowOf(sb).clickMenuItem(2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(str(R.string.ob_arrival_not_canceled), toast());

		arriveNext();
		arriveNext();
		// Two reports take the ride from 102 to 104.
		assertEquals(104, BcEnv.getStopId(sb));
		shadowOf(sb).clickMenuItem(2);
		assertEquals("解放路", shadowOf(dialog()).getTitle().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(str(R.string.ob_arrival_canceled), toast());
		// Undo goes back one stop and drops that arrival, leaving the one at 103.
		assertEquals(103, BcEnv.getStopId(sb));
		assertEquals(1, arrivals().size());
		assertEquals("4.解放路", text(sb, R.id.lblNextStop));
		// Stop 104, row 3, can be reported again.
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.btnArrive).getVisibility());
	}

	private void pressGetOff() {
		// The action bar's third child holds the actions; its second child is get-off.
		ViewGroup actions = (ViewGroup) bus.getCustomActionBar().getChildAt(2);
		actions.getChildAt(1).performClick();
		idle();
	}

	/** Getting off: the ride report, Cancel, then Home by itself after 60 s; the ride goes up. */
	@Test
	public void getOffReportsTheRideAndUploadsIt() throws Exception {
		ride(102);
		arriveNext();
		sb.findViewById(R.id.layoutCrowdLevel).performClick();
		// Item 3 is crowd level 4, which the server later reports for the bus.
		shadowOf(dialog()).clickOnItem(3);
		arriveNext();

		pressGetOff();
		AlertDialog d = dialog();
		assertEquals("解放路", shadowOf(d).getTitle().toString());
		String report = shadowOf(d).getMessage().toString();
		// The report is matched on a count of 1 and on the portal host; the failure output shows
		// the whole message.
		assertTrue(report, report.contains("\u7ecf\u8fc7" + 1 + "\u7ad9") && report.contains("transit-portal.example"));
		// Cancel keeps the rider on the bus even after the 60 s delay has passed.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(61000);
		assertTrue(BcEnv.isOnBus(sb));
		assertFalse(sb.isFinishing());

		pressGetOff();
		// With no cancel, 61 s passes the 60 s delay and the screen ends the ride by itself.
		idleFor(61000);
		assertTrue(sb.isFinishing());
		assertFalse(BcEnv.isOnBus(sb));
		// The ride is saved as a favourite from boarding at 102 to getting off at 104.
		BcFavorite fav = BcEnv.getFavorites(sb, false).get(0);
		assertEquals(102, fav.getOriginStopId());
		assertEquals(104, fav.getDestStopId());
		assertEquals(11, fav.getTrackId());
		Intent home = shadowOf(sb).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The flags are exactly CLEAR_TOP and no other.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

		Intent service;
		// Skips other started services until the EventService one; if none were queued,
		// getNextStartedService would return null and the loop would throw.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(EventService.class.getName()));
		// Runs the queued command by hand; the wait below ends once every stored event has been
		// uploaded.
		Robolectric.buildService(EventService.class, service).create().startCommand(0, 1);
		waitFor(() -> BcEnv.getEvents(sb).isEmpty());

		// the server counts the arrivals, keeps the stops and reports the bus and its crowd
		JSONObject status = call("void", "extraResponse", 65);
		// Two arrivals, at 103 and 104, at one coin each, as the +1 toast shows.
		assertEquals(2, status.getInt("score"));
		JSONArray footPrints = status.getJSONArray("footPrints");
		assertEquals(104, footPrints.getJSONObject(footPrints.length() - 1).getInt("stopId"));
		JSONObject located = call("locateById", "trackid", 11, "stopid", 105, "extraResponse", 512);
		JSONObject condition = located.getJSONArray("stopCondition").getJSONObject(0);
		assertEquals(11, condition.getInt("trackId"));
		assertEquals(1, condition.getInt("distInStop"));
		assertEquals(4, condition.getInt("crowdLevel"));
	}

	/** Transfer: a line through this stop, located at the stop; or the stops nearby. */
	@Test
	public void transferToALineHereOrNearby() throws Exception {
		ride(102);
		arriveNext();
		pressGetOff();
		// Neutral on the get-off dialog leaves the bus and opens the transfer list.
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(BcEnv.isOnBus(sb));
		assertEquals(str(R.string.ob_select_transfer_title), shadowOf(dialog()).getTitle().toString());
		assertEquals("5路 (新华路)", dialog().getListView().getAdapter().getItem(2).toString());
		shadowOf(dialog()).clickOnItem(2);
		// Picking a line finishes this screen, opens AtStopActivity for track 21 at 103 and stores
		// track 21.
		waitFor(sb::isFinishing);
		Intent atStop = shadowOf(sb).getNextStartedActivity();
		assertEquals(AtStopActivity.class.getName(), atStop.getComponent().getClassName());
		JSONObject json = new JSONObject(atStop.getStringExtra("json"));
		assertEquals(21, json.getInt("trackId"));
		assertEquals(103, json.getInt("stopId"));
		assertEquals(21, BcEnv.getTrackId(sb));

		// Locating again on track 11 at 103 starts a second ride.
		locateOnBus(103);
		pressGetOff();
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		// The second neutral, on the transfer list, opens the nearby search at the stop's
		// position.
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent nearby = shadowOf(sb).getNextStartedActivity();
		assertEquals(LocateByLocationActivity.class.getName(), nearby.getComponent().getClassName());
		assertEquals(30.5850, ((Location) nearby.getParcelableExtra("location")).getLatitude(), 1e-9);
	}

	/** Volume-up reports the next stop through the host; back asks home or logout, and home closes the screen. */
	@Test
	public void keys() throws Exception {
		ride(102);
		// Volume-up sent to the host reports the next stop on the tab.
		bus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(103, BcEnv.getStopId(sb));

		// Back on the tab asks for home or logout; the positive button is home.
		sb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(sb.getString(R.string.btn_home), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// home closes the screen, which then hears no fix: none reports an arrival
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		busScreen.pause().stop().destroy();
		// Aged so that the 10 s guard cannot be what holds back an arrival.
		later(20000);
		// A fix 15 m before 104 (30.5875, 114.3020) and 7 s of countdown time still leave the stop
		// at 103.
		fix(30.5875 - 15 / 111195.0, 114.3020, true);
		idleFor(7000);
		assertEquals(103, BcEnv.getStopId(sb));
	}

	/** Arriving at the destination while the screen is away goes home and ends the tracking. */
	@Test
	public void getOffWhileAwayEndsTheTracking() throws Exception {
		ride(102);
		// Paused and stopped but not destroyed: the screen is in the background yet still takes
		// the click.
		busScreen.pause().stop();
		later(20000);
		// Row 5 is the destination 106; arriving there while away finishes the screen and stops
		// the tracking service.
		row(5).findViewById(R.id.btnArrive).performClick();
		assertTrue(sb.isFinishing());
		assertEquals(TrackingService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void rotationRebuildsTheScreenInPlace() throws Exception {
		ride(102);
		// The panel is switched on first, so the rebuild must keep that choice.
		sb.findViewById(R.id.btnSwitch).performClick();
		android.content.res.Configuration c = new android.content.res.Configuration(sb.getResources().getConfiguration());
		c.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		View before = sb.findViewById(R.id.lblNextStop);
		// The rebuild makes a new lblNextStop view that has the same text.
		sb.onConfigurationChanged(c);
		assertTrue(before != sb.findViewById(R.id.lblNextStop));
		assertEquals("3.中山路", text(sb, R.id.lblNextStop));
		assertEquals(View.VISIBLE, sb.findViewById(R.id.layoutDetails).getVisibility());
		assertTrue(((android.widget.ToggleButton) sb.findViewById(R.id.btnSwitch)).isChecked());

		// a fix 50 m before the next stop is heard once, so no arrival yet
		fix(30.5850 - 50 / 111195.0, 114.2980, true);
		// 7 s is longer than the countdown, so any arrival would be stored by now.
		idleFor(7000);
		assertEquals(102, BcEnv.getStopId(sb));
	}
}
