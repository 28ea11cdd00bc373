/*
 * Tests the at-stop host screen and its conditions tab, StopConditionActivity, against the server:
 * tabs and action bar, the line message banner, GPS tracking, get-on, correcting the stop's
 * position, waiting reminders, row menus and applying to administer a line. Static helpers find
 * views in the current layout, read the newest queued event from BcEnv and build fixes, which
 * reach the screen either as TrackingService broadcasts or through the shadow LocationManager
 * feeding a running service. Tests that change shared server data put it back in finally blocks.
 * Reports by other riders are made with asOtherRider before the screen reads them.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;
import com.quasatec.client.android.action.HomeAction;
import com.quasatec.client.android.action.ShareAction;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.apache.http.HttpRequestInterceptor;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class AtStopTest extends AtStopTestBase {

	/**
	 * Searches the action bar depth first for the first button whose tag is an ActionBar.Action
	 * accepted by the predicate; with no match the test fails with an AssertionError.
	 */
	static ImageButton action(AtStopActivity host, Predicate<ActionBar.Action> which) {
		for (View v : views(host.findViewById(R.id.actionbar))) {
			if (v.getTag() instanceof ActionBar.Action && which.test((ActionBar.Action) v.getTag())) {
				return (ImageButton) v;
			}
		}
		throw new AssertionError("no such action");
	}

	static List<String> texts(View parent) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(parent)) {
			// Empty text views are skipped, so positions in the result follow only the non-empty
			// ones; in a K2 row the line letter and number come out as two separate entries.
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** The row of that track as the adapter draws it now. */
	static View row(StopConditionActivity sc, int index) {
		return row(sc.getListView(), index);
	}

	/** Long-presses a shown row and returns its context menu. */
	static AlertDialog rowMenu(StopConditionActivity sc, int index) {
		// Reset first so that getLatestAlertDialog returns the dialog from this long press and not
		// an earlier one.
		ShadowAlertDialog.reset();
		rows(sc.getListView()).get(index).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static MenuItem menuItem(AlertDialog menu, int i) {
		// The context menu dialog's adapter holds the MenuItems in menu order, so i is the item's
		// position in the menu.
		return (MenuItem) menu.getListView().getAdapter().getItem(i);
	}

	static BcEvent lastEvent(Context ctx) {
		List<BcEvent> events = BcEnv.getEvents(ctx);
		// The newest event is last; with no queued events this throws IndexOutOfBoundsException.
		return events.get(events.size() - 1);
	}

	/** A fix as TrackingService broadcasts it. */
	static void gps(Context ctx, Location fix) {
		// The broadcast has no required permission; the short idle lets the screen's receiver run
		// before the caller checks the result.
		ctx.sendOrderedBroadcast(new Intent(TrackingService.ACTION_GPS_LOCATION).putExtra(TrackingService.GPS_LOCATION, fix), null);
		idleFor(10);
	}

	static Location fix(double lat, double lng, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		// A fixed 10 m accuracy and the current time make every fix look fresh and precise.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void hostShowsFourTabsTitleAndActions() throws Exception {
		AtStopActivity host = newRiderAtStop();
		TabHost tabs = host.getTabHost();
		// The first tab is the conditions tab, which conditions() reads by the tag "tab1".
		assertEquals("tab1", tabs.getCurrentTabTag());
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			labels.addAll(texts(tabs.getTabWidget().getChildTabViewAt(i)));
		}
		assertEquals(Arrays.asList("车站状况", "到站历史", "车辆经过", "讨论"), labels);
		assertTrue(texts(host.findViewById(R.id.actionbar)).contains("15路 @东湖路"));

		action(host, a -> a instanceof ShareAction).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("推荐给朋友", shadowOf(share).getItems()[2].toString());
		share.dismiss();

		action(host, a -> a instanceof HomeAction).performClick();
		// Home is started with FLAG_ACTIVITY_CLEAR_TOP so that it replaces the screens above it.
		assertTrue((started(HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// get-on presses the conditions tab's button
		action(host, a -> a.getDrawable() == R.drawable.ic_action_geton).performClick();
		// The move to OnBusActivity happens after a delay, so the looper is advanced before the
		// start is checked.
		idleFor(1500);
		started(OnBusActivity.class);
		assertTrue(BcEnv.isOnBus(host));
		// Type 3 is the event that getting on records.
		assertEquals(3, lastEvent(host).getType());
	}

	@Test
	public void guestGetsNoDiscussionTabNorAdminItem() throws Exception {
		signIn(null, null, false);
		AtStopActivity host = locateAtStop(TRACK, STOP);
		// A guest gets no discussion tab, so only three tabs remain.
		assertEquals(3, host.getTabHost().getTabWidget().getTabCount());
		AlertDialog menu = rowMenu(conditions(host), 0);
		assertTrue(menuItem(menu, 3).isEnabled());
		// Item 4 of the row menu, which asks to apply as administrator, is disabled for a guest.
		assertFalse(menuItem(menu, 4).isEnabled());
	}

	@Test
	public void rowsShowTheLinesAndTheLineMessage() throws Exception {
		// Only a line administrator can set the message, so the other rider first applies for
		// track 41 and then posts a message valid for one hour.
		asOtherRider(() -> {
			call("applyAdmin", "trackId", 41);
			call("updateLineInfo", "lineIndex", 4, "message", "末班车延后到23点", "messageValidTo",
					System.currentTimeMillis() + 3600000);
		});
		// The message is cleared in finally so that other tests do not see the banner.
		try {
			StopConditionActivity sc = conditions(newRiderAtStop());
			// One row for this track and one for each of the three other tracks at the stop.
			assertEquals(4, sc.getListView().getAdapter().getCount());
			View k2 = row(sc, 2);
			assertEquals(Arrays.asList("K", "2", "新华路", "距本站"), texts(k2).subList(0, 4));
			assertEquals("人民路", text(row(sc, 1), R.id.lblTrackDestStop));
			// With no data the crowd level shows a dash.
			assertEquals("-", text(k2, R.id.lblCrowdLevel));

			TextView banner = (TextView) sc.findViewById(R.id.lblMessage);
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertTrue(banner.getText().toString().startsWith("线路公告：末班车延后到23点["));
			banner.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("末班车延后到23点\n"));
			// Dismissing the message with the negative button hides the banner.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idleFor(10);
			assertEquals(View.GONE, banner.getVisibility());
		} finally {
			asOtherRider(() -> call("updateLineInfo", "lineIndex", 4, "message", "", "messageValidTo", 0));
		}
	}

	@Test
	public void gpsButtonTracksDistanceAndRecordsNearing() throws Exception {
		AtStopActivity host = newRiderAtStop();
		StopConditionActivity sc = conditions(host);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// GPS is the default trace mode: the screen starts tracking
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		TextView info = (TextView) sc.findViewById(R.id.lblGpsInfo);

		sc.findViewById(R.id.btnGPS).performClick();
		// Turning GPS off stores trace mode "1" and stops the service.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("prefTraceMode", null));
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("GPS已关闭", toast());
		assertEquals(View.GONE, info.getVisibility());
		sc.findViewById(R.id.btnGPS).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TrackingService.class.getName(), start.getComponent().getClassName());
		assertEquals("GPS已开启，正在定位…", toast());

		// the service the button started turns the GPS's first fix and locations into broadcasts
		Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// A first fix sent to the service's status listeners makes the GPS info line visible.
		for (GpsStatus.Listener listener : gps.getGpsStatusListeners()) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}
		idle();
		assertEquals(View.VISIBLE, info.getVisibility());
		Location stop = BcEnv.getCurrentStop(host).getLocation();
		// One degree of latitude is about 111195 m, so this fix lies 40 m north of the stop; 3 m/s
		// is 10.8 km/h, shown as 11.
		gps.simulateLocation(fix(stop.getLatitude() + 40 / 111195.0, stop.getLongitude(), 3));
		idleFor(10);
		assertEquals("您距离车站40米, 时速 11公里", info.getText().toString());
		// Coming within range of the stop records a type 2 event for this stop.
		assertEquals(2, lastEvent(host).getType());
		assertEquals(STOP, lastEvent(host).getStopId());
		gps.simulateLocation(fix(stop.getLatitude(), stop.getLongitude(), 0));
		idleFor(10);
		assertEquals("已进入车站范围, 候车0分钟", info.getText().toString());
		// A fix right at the stop only changes the text; the events are still the locate and the
		// one nearing.
		assertEquals(2, BcEnv.getEvents(host).size());
	}

	/** Rotated while the tracking service runs: the new screen hears its fixes, the old one no more. */
	@Test
	public void recreatedScreenHearsTheRunningTracking() throws Exception {
		signIn(newUser("pw"), "pw", false);
		locate(TRACK, STOP, 0, false);
		ActivityController<AtStopActivity> screen = Robolectric.buildActivity(AtStopActivity.class,
				started(AtStopActivity.class)).setup();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The activity manager is made to report TrackingService as running, so the recreated
		// screen treats tracking as already on.
		ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
		tracking.service = new ComponentName(app, TrackingService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(tracking));
		screen.recreate();
		Location stop = BcEnv.getCurrentStop(app).getLocation();
		// The fix is sent straight as the service's broadcast, so only screens still registered
		// can hear it.
		gps(app, fix(stop.getLatitude() + 40 / 111195.0, stop.getLongitude(), 3));
		assertEquals("您距离车站40米, 时速 11公里", text(conditions(screen.get()), R.id.lblGpsInfo));
		// the locate and one nearing: the destroyed screen records none
		assertEquals(2, BcEnv.getEvents(app).size());
	}

	@Test
	public void longPressOnGetOnAsksHowLongAgo() throws Exception {
		AtStopActivity host = newRiderAtStop();
		conditions(host).findViewById(R.id.btnGetOn).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 backdates getting on by two minutes.
		assertEquals("2分钟前", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		idleFor(1500);
		started(OnBusActivity.class);
		BcEvent getOn = lastEvent(host);
		assertEquals(3, getOn.getType());
		assertEquals(TRACK, getOn.getTrackId());
		long ago = BcEnv.getServerTime(host).getTime() - getOn.getTime().getTime();
		// Two minutes back, plus 10 s for time passing during the test.
		assertTrue(ago >= 120000 && ago < 130000);
	}

	@Test
	public void menuCorrectsTheStopWithTheFixItOfferedAndRefreshes() throws Exception {
		AtStopActivity host = newRiderAtStop();
		StopConditionActivity sc = conditions(host);
		RoboMenu menu = new RoboMenu(sc);
		sc.onCreateOptionsMenu(menu);
		sc.onPrepareOptionsMenu(menu);
		// Item 1, which corrects the stop's position, is disabled until a GPS fix is known.
		assertFalse(menu.findItem(1).isEnabled());

		Location stop = BcEnv.getCurrentStop(host).getLocation();
		// 0.0015 degrees of latitude is about 167 m north of the stored stop position.
		Location offered = fix(stop.getLatitude() + 0.0015, stop.getLongitude() + 0.0005, 0);
		// A GPS status of true is broadcast before the fix.
		host.sendBroadcast(new Intent(TrackingService.ACTION_GPS_STATUS).putExtra(TrackingService.GPS_STATUS, true));
		gps(host, offered);
		sc.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(1).isEnabled());
		try {
			shadowOf(sc).clickMenuItem(1);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// a newer fix while the rider reads the question
			gps(host, fix(stop.getLatitude() + 0.0016, stop.getLongitude(), 0));
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> "车站位置已更新".equals(toast()));
			// The stop takes the fix shown in the dialog, not the newer one that came while the
			// dialog was open.
			assertEquals(offered.getLatitude(), BcEnv.getCurrentStop(host).getLocation().getLatitude(), 1e-9);

			// a later locate carries the corrected position
			locateAtStop(TRACK, STOP);
			assertEquals(offered.getLatitude(), BcEnv.getCurrentStop(host).getLocation().getLatitude(), 1e-9);
			assertEquals(offered.getLongitude(), BcEnv.getCurrentStop(host).getLocation().getLongitude(), 1e-9);
			assertEquals(BcEnv.getUserName(host), BcEnv.getCurrentStop(host).getProviderName());
		} finally {
			// Puts the stop's original position back on the server so that other tests see it
			// unchanged.
			call("updateStopLocation", "stopId", STOP, "latitude", stop.getLatitude(), "longitude", stop.getLongitude());
		}

		// refresh: a bus another rider saw one stop before shows up
		((ToggleButton) sc.findViewById(R.id.btnMode)).performClick();
		// Live mode shows a dash while no bus is known on this track.
		assertEquals("-", text(row(sc, 0), R.id.lblDistInStop));
		long seen = System.currentTimeMillis();
		// Stop 108 comes just before 113 on this track, so a bus seen there is one stop away.
		asOtherRider(() -> report(4, TRACK, 108, seen));
		// Item 2 of the options menu refreshes the conditions.
		shadowOf(sc).clickMenuItem(2);
		waitFor(() -> text(row(sc, 0), R.id.lblDistInStop).equals("1站"));
		// The row shows when the bus was seen, as HH:mm.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(seen)), text(row(sc, 0), R.id.lblDistDesc));
	}

	@Test
	public void reminderNotifiesOnceTheBusIsWithinTheChosenStops() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		signIn(newUser("pw"), "pw", false);
		// 机场专线 (101, 111, 112) at 机场路
		StopConditionActivity sc = conditions(locateAtStop(31, 111));
		shadowOf(sc).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers four distances; item 0 is one stop.
		assertEquals(4, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("候车提醒已开启：车辆距本站1站时", toast());
		Intent start;
		// Other services such as TrackingService were started earlier, so the queue of started
		// services is drained until the ReminderService intent is found.
		while (!(start = shadowOf(app).getNextStartedService()).getComponent().getClassName()
				.equals(ReminderService.class.getName())) {
		}
		assertEquals(1, start.getIntExtra("remindDist", -1));
		// each poll waits for the server off the main thread
		List<Boolean> onMain = Collections.synchronizedList(new ArrayList<Boolean>());
		// Records, for each getTrackCondition request, whether it runs on the main looper's
		// thread.
		HttpRequestInterceptor recorder = (request, context) -> {
			if (request.getRequestLine().getUri().contains("getTrackCondition")) {
				onMain.add(Looper.getMainLooper().isCurrentThread());
			}
		};
		HttpHelper.client.addRequestInterceptor(recorder);
		Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Advancing 30 s runs one poll, which finds no bus within one stop and posts nothing.
		idleFor(30000);
		waitFor(() -> reminderResults(app).size() == 1);
		assertEquals(Arrays.asList(ReminderService.REMINDER_STATUS_NOT_TRIGGERED), reminderResults(app));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Stop 101 comes just before 111 on this line, so the next poll finds the bus one stop
		// away.
		asOtherRider(() -> report(3, 31, 101, System.currentTimeMillis()));
		idleFor(30000);
		waitFor(() -> reminderResults(app).size() == 2);
		idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("公交快到了", shadowOf(n).getContentTitle());
		assertEquals("机场专线距离本站还有1站", shadowOf(n).getContentText());
		assertEquals(Arrays.asList(ReminderService.REMINDER_STATUS_NOT_TRIGGERED, ReminderService.REMINDER_STATUS_TRIGGERED),
				reminderResults(app));
		assertEquals("BroadcastReceiver", toast());
		// A further 60 s brings no new result, so polling ends once the reminder has fired.
		idleFor(60000);
		assertEquals(2, reminderResults(app).size());
		// The interceptor is a lambda, so it is removed by its generated class.
		HttpHelper.client.removeRequestInterceptorByClass(recorder.getClass());
		// One entry per poll, and neither ran on the main thread.
		assertEquals(Arrays.asList(false, false), onMain);

		// a tap opens the at-stop screen with the conditions the service read
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		StopConditionActivity reopened = conditions(open(tap));
		((ToggleButton) reopened.findViewById(R.id.btnMode)).performClick();
		assertEquals("1站", text(row(reopened, 0), R.id.lblDistInStop));
	}

	static List<Integer> reminderResults(Context app) {
		List<Integer> results = new ArrayList<Integer>();
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents()) {
			// Only "ReminderResult" broadcasts count, in the order they were sent; a missing
			// status reads as 0.
			if ("ReminderResult".equals(i.getAction())) {
				results.add(i.getIntExtra(ReminderService.REMINDER_STATUS, 0));
			}
		}
		return results;
	}

	@Test
	public void rowMenuReportsPassesLocatesOnTheLineAndBoards() throws Exception {
		AtStopActivity host = newRiderAtStop();
		StopConditionActivity sc = conditions(host);
		// Row 2 is K2路 in the same direction.
		AlertDialog menu = rowMenu(sc, 2);
		assertEquals("K2路", shadowOf(menu).getTitle().toString());
		assertTrue(menuItem(menu, 1).isEnabled());
		// Item 1 reports the pass of the opposite direction, track 52.
		shadowOf(menu).clickOnItem(1);
		idleFor(1500);
		assertEquals("反向K2路经过已确认\n公交币+1", toast());
		assertEquals(52, lastEvent(host).getTrackId());
		assertEquals(4, lastEvent(host).getType());
		// another report within 5 s is refused
		shadowOf(rowMenu(sc, 2)).clickOnItem(0);
		assertEquals("您的操作过于频繁", toast());
		// The refused report queues nothing: only the locate and the one pass remain.
		assertEquals(2, BcEnv.getEvents(host).size());
		// the live mode counts this rider's passes of the other lines
		((ToggleButton) sc.findViewById(R.id.btnMode)).performClick();
		assertEquals("0", text(row(sc, 2), R.id.lblDistInStop));
		assertEquals("1", text(row(sc, 2), R.id.lblCrowdLevel));

		// Item 2 locates the rider on K2路 at this stop, track 51, without getting on.
		shadowOf(rowMenu(sc, 2)).clickOnItem(2);
		waitFor(() -> BcEnv.getTrackId(host) == 51);
		AtStopActivity k2 = open(started(AtStopActivity.class));
		assertTrue(texts(k2.findViewById(R.id.actionbar)).contains("K2路 @东湖路"));
		assertFalse(BcEnv.isOnBus(host));

		// Item 3 on the K2路 screen's row 0 locates on TRACK again and gets on.
		shadowOf(rowMenu(conditions(k2), 0)).clickOnItem(3);
		waitFor(() -> BcEnv.getTrackId(host) == TRACK);
		started(AtStopActivity.class);
		idleFor(1500);
		started(OnBusActivity.class);
		assertTrue(BcEnv.isOnBus(host));
		assertEquals(TRACK, lastEvent(host).getTrackId());
		assertEquals(3, lastEvent(host).getType());
	}

	@Test
	public void applyingMakesTheRiderTheLinesAdministrator() throws Exception {
		String name = newUser("pw");
		signIn(name, "pw", false);
		StopConditionActivity sc = conditions(locateAtStop(TRACK, STOP));
		// Item 4 asks to apply as the row's line administrator.
		shadowOf(rowMenu(sc, 2)).clickOnItem(4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定申请成为K2路的管理员吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "您已成为K2路的管理员".equals(toast()));

		// the next login lists the line, whose rows then no longer offer to apply
		signIn(name, "pw", false);
		StopConditionActivity again = conditions(locateAtStop(TRACK, STOP));
		assertEquals(Arrays.asList("K2路"), Arrays.asList(BcEnv.getAdminLineNames(again)));
		assertFalse(menuItem(rowMenu(again, 2), 4).isEnabled());
		// Row 0 belongs to a line the rider does not administer, so applying stays enabled there.
		assertTrue(menuItem(rowMenu(again, 0), 4).isEnabled());
	}

	@Test
	public void reportsHereAreScoredAndShownInLaterConditions() throws Exception {
		AtStopActivity host = newRiderAtStop();
		StopConditionActivity sc = conditions(host);
		shadowOf(rowMenu(sc, 2)).clickOnItem(0);
		idleFor(1500);
		assertEquals("同向K2路经过已确认\n公交币+1", toast());
		sc.findViewById(R.id.btnGetOn).performClick();
		idleFor(1500);
		started(OnBusActivity.class);
		// EventService uploads the queued events; the queue being empty shows the upload finished.
		Robolectric.buildService(EventService.class).create().startCommand(0, 1);
		waitFor(() -> BcEnv.getEvents(host).isEmpty());
		// The server scores the two uploaded events at 2.
		assertEquals(2, call("void", "extraResponse", 1).getInt("score"));

		// a rider further along K2路 sees that bus a stop away
		signIn(newUser("pw"), "pw", false);
		// Stop 114 follows 113, so the K2 bus reported at 113 is one stop away.
		StopConditionActivity k2 = conditions(locateAtStop(51, 114));
		((ToggleButton) k2.findViewById(R.id.btnMode)).performClick();
		assertEquals("新华路", text(row(k2, 1), R.id.lblTrackDestStop));
		assertEquals("1站", text(row(k2, 1), R.id.lblDistInStop));
		// and one waiting for 15路 here the wait from locating to getting on
		StopConditionActivity here = conditions(locateAtStop(TRACK, STOP));
		// The locate and the get-on were moments apart, so the average wait for this track shows 0
		// minutes.
		assertEquals("0分钟", text(row(here, 0), R.id.lblDistInStop));
		assertEquals("(平均值)", text(row(here, 0), R.id.lblDistDesc));
	}
}
