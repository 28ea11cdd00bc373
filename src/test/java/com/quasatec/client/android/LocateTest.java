/*
 * Robolectric tests that drive each way a rider can say where they are. The first is the line
 * page, reached with a "lines" extra holding search results. The second is the nearby-stops
 * screen, fed a location fix. The third is the tab host that the nearby screen opens, with its
 * by-line, by-stop and by-id pages. Each test signs in a new user, builds the screen with the
 * extras the previous screen would pass, works its widgets and waits until the screen finishes. It
 * then checks the started intent's json extra and reads the ride back through BcEnv. The ids,
 * names and counts asserted come from the data that the inherited helpers sign in and call
 * against.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.widget.Tip;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Saying where the rider is: the line page, nearby stops, and the by-line, by-stop and by-id tabs. */
public class LocateTest extends AppTestBase {

	/**
	 * The Robolectric application, used as the Context for every BcEnv read and every intent built
	 * here.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		// Spinner selection listeners are delivered asynchronously, so idle() runs before any
		// assertion reads widgets that depend on the new choice.
		idle();
	}

	static String selected(Activity a, int id) {
		// Relies on the adapter items' toString giving the shown label, such as "1. 火车站"; it
		// throws if nothing is selected.
		return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
	}

	/** Waits until the screen has located the rider and returns the one it opened. */
	static Intent located(Activity a, Class<?> next) throws Exception {
		// Locating is asynchronous and ends with the screen finishing itself, so isFinishing is
		// the signal that the result is in.
		waitFor(a::isFinishing);
		// Takes the first activity the shadow recorded as started; a screen that finished without
		// starting one makes the next line throw.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		assertTrue(new JSONObject(intent.getStringExtra("json")).has("stopCondition"));
		return intent;
	}

	/** What StatusUtil.onLocated records, as read back from storage. */
	static void assertRide(int trackId, int stopId, int destStopId, boolean onBus, int stops) {
		// Clearing BcEnv's static obj makes the getters below load again, so they answer from
		// storage rather than from the object already held in memory.
		ReflectionHelpers.setStaticField(BcEnv.class, "obj", null);
		assertEquals(trackId, BcEnv.getTrackId(app()));
		assertEquals(stopId, BcEnv.getStopId(app()));
		// Right after locating, the origin stop is the stop the rider was located at.
		assertEquals(stopId, BcEnv.getOriginStopId(app()));
		assertEquals(destStopId, BcEnv.getDestStopId(app()));
		assertEquals(onBus, BcEnv.isOnBus(app()));
		List<BcStop> trackStops = BcEnv.getCurrentTrackStops(app());
		assertEquals(stops, trackStops.size());
		// The events list must not be empty, or get(size - 1) throws; the last entry must be the
		// type 1 event for this track and stop.
		List<BcEvent> events = BcEnv.getEvents(app());
		BcEvent last = events.get(events.size() - 1);
		assertEquals(1, last.getType());
		assertEquals(trackId, last.getTrackId());
		assertEquals(stopId, last.getStopId());
	}

	// ---- 1. the line page

	@Test
	public void lineSearchListsCandidatesThenLocatesOnBusTheOtherWay() throws Exception {
		// The user is signed in first because locating records the ride in that user's stored
		// state.
		signIn(newUser("pw"), "pw", false);
		// what home's line search sends and passes on
		JSONObject reply = call("findByLine", "key", "1");
		LocateActivity2 a = Robolectric.buildActivity(LocateActivity2.class,
				new Intent(app(), LocateActivity2.class).putExtra("lines", reply.getJSONArray("lines").toString()))
				.setup().get();
		ListView list = a.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Row 2 is the third line in the list; the asserts check its number, name, stop count and
		// the two end stops.
		View row = row(list, 2);
		assertEquals("1", ((TextView) row.findViewById(R.id.lblLineNumber)).getText().toString());
		assertEquals("夜班1路", ((TextView) row.findViewById(R.id.lblLineName)).getText().toString());
		assertEquals("全程4站", ((TextView) row.findViewById(R.id.lblTrackDestStop)).getText().toString());
		assertEquals("火车站 - 解放路", ((TextView) row.findViewById(R.id.lblLineDesc)).getText().toString());

		// Picking a line flips the ViewFlipper to child 1, the stop page; From defaults to the
		// line's first stop and To to its last.
		shadowOf(list).performItemClick(0);
		idle();
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("1路", text(a, R.id.lblSelectedLine));
		assertEquals("1. 火车站", selected(a, R.id.spnFrom));
		assertEquals("6. 大学路", selected(a, R.id.spnTo));
		assertTrue(a.findViewById(R.id.btnOnBus).isEnabled());

		// the other direction swaps the ends
		click(a, R.id.btnDirection);
		assertEquals("1. 大学路", selected(a, R.id.spnFrom));
		assertEquals("6. 火车站", selected(a, R.id.spnTo));
		// Spinner positions are zero-based and labels are one-based: position 3 shows "4. 中山路",
		// the stop with id 103.
		select(a, R.id.spnFrom, 3);
		select(a, R.id.spnTo, 4);
		assertEquals("4. 中山路", selected(a, R.id.spnFrom));
		click(a, R.id.btnOnBus);
		Intent next = located(a, OnBusActivity.class);
		assertFalse(new JSONObject(next.getStringExtra("json")).has("stops"));
		// Track 12 is the direction reached by the button. From is stop 103 and To, at position 4,
		// is stop 102. The 6 stops are those of that direction.
		assertRide(12, 103, 102, true, 6);
		assertNotNull(BcEnv.getCurrentStop(app()));

		// back from the stop page goes to the list
		LocateActivity2 b = Robolectric.buildActivity(LocateActivity2.class,
				new Intent(app(), LocateActivity2.class).putExtra("lines", reply.getJSONArray("lines").toString()))
				.setup().get();
		shadowOf(b.getListView()).performItemClick(1);
		click(b, R.id.btnDirection);
		// On the stop page, back flips to the list (child 0) instead of finishing the activity.
		b.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, ((ViewFlipper) b.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertFalse(b.isFinishing());
		// another line starts on its first direction, so the button shows its other one (the
		// stops chosen on 15路 carry over where the line has them)
		shadowOf(b.getListView()).performItemClick(0);
		click(b, R.id.btnDirection);
		assertEquals("1. 大学路", selected(b, R.id.spnFrom));
		assertEquals("5. 人民路", selected(b, R.id.spnTo));
	}

	// ---- 2. nearby stops, and 3. the tabs they open

	/** Home's row 1 with a last known fix, or the transfer's Nearby with a location extra. */
	static LocateByLocationActivity nearby(double lat, double lng, boolean extra) {
		// One network-provider fix serves both entry paths the doc comment names; only where the
		// screen finds it differs.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		Intent intent = new Intent(app(), LocateByLocationActivity.class);
		if (extra) {
			intent.putExtra("location", fix);
		} else {
			// With no extra, the screen has to find the fix as the last known location of the
			// shadowed LocationManager.
			shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		}
		// setup() runs the lifecycle through resume, so the lookup of nearby stops has started by
		// the time this returns.
		return Robolectric.buildActivity(LocateByLocationActivity.class, intent).setup().get();
	}

	/** The locate tabs for a rider near 中山路. */
	static LocateActivity tabs() throws Exception {
		// These coordinates are the ones the nearby test shows sort 中山路 (id 103) first.
		LocateByLocationActivity near = nearby(30.5845, 114.2975, false);
		waitFor(near::isFinishing);
		// next is given the finished screen and the tab activity class it is expected to start.
		return next(near, LocateActivity.class);
	}

	static Button gridButton(Activity tab, int container, int i) {
		ViewGroup grid = (ViewGroup) tab.findViewById(container);
		// The container holds rows of three buttons. Index i is row i / 3, column i % 3, so i = 8
		// is row 2, column 2, the ninth button.
		return (Button) ((ViewGroup) grid.getChildAt(i / 3)).getChildAt(i % 3);
	}

	@Test
	public void nearbyStopsOpenTheLocateTabsNearestFirst() throws Exception {
		signIn(newUser("pw"), "pw", false);
		// The fix is put in as a last known location (extra is false).
		LocateByLocationActivity near = nearby(30.5845, 114.2975, false);
		waitFor(near::isFinishing);
		Intent intent = shadowOf(near).getNextStartedActivity();
		assertEquals(LocateActivity.class.getName(), intent.getComponent().getClassName());
		JSONObject json = new JSONObject(intent.getStringExtra("json"));
		// recentStops is ordered nearest first: 103, then 102, then 104.
		JSONArray stops = json.getJSONArray("recentStops");
		assertEquals(103, stops.getJSONObject(0).getInt("id"));
		assertEquals(102, stops.getJSONObject(1).getInt("id"));
		assertEquals(104, stops.getJSONObject(2).getInt("id"));
		// 中山路's lines come first
		assertEquals("1路", json.getJSONArray("recentTracks").getJSONObject(0).getString("name"));
		assertEquals("5路", json.getJSONArray("recentTracks").getJSONObject(1).getString("name"));

		// The intent the nearby screen started is reused to build the tab host, so the tabs see
		// the same json.
		LocateActivity host = Robolectric.buildActivity(LocateActivity.class, intent).setup().get();
		TabHost tabHost = host.getTabHost();
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		Activity byLine = host.getLocalActivityManager().getActivity("tab1");
		assertEquals("1路", gridButton(byLine, R.id.layoutRecentLinesContainer, 0).getText().toString());
		// Slot 8 exists in the grid but is disabled with this data.
		assertFalse(gridButton(byLine, R.id.layoutRecentLinesContainer, 8).isEnabled());
		assertEquals("中山路", gridButton(tab(host, 1), R.id.layoutRecentStopsContainer, 0).getText().toString());
	}

	@Test
	public void noFixOrNoStopNearIsToldAndOnABusTheTransferHasNoScanTab() throws Exception {
		signIn(newUser("pw"), "pw", false);
		// No intent extra and no last known location, so the screen asks about the location
		// provider; its negative button finishes the screen.
		LocateByLocationActivity none = Robolectric.buildActivity(LocateByLocationActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.lbp_confirm_provider_msg), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(none.isFinishing());

		// 海城 is far from every stop of 江城
		LocateByLocationActivity far = nearby(36.0700, 120.3800, true);
		// The earlier provider alert may still be the latest one, so the wait compares the message
		// text. String.valueOf keeps a null message from throwing while the lookup runs.
		waitFor(() -> app().getString(R.string.lbp_no_nearby_stop).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Nothing is started when no stop is near the fix.
		assertNull(shadowOf(far).getNextStartedActivity());

		// the transfer's Nearby, from a bus
		BcEnv.setOnBus(app(), true);
		// The on-bus flag is committed before the screen is built, so the host reads it when it
		// sets up its tabs.
		BcEnv.commit(app());
		LocateByLocationActivity transfer = nearby(30.5845, 114.2975, true);
		waitFor(transfer::isFinishing);
		LocateActivity host = next(transfer, LocateActivity.class);
		// Two tabs instead of the three seen when not on a bus.
		assertEquals(2, host.getTabHost().getTabWidget().getTabCount());
	}

	/** Searches the by-line or by-stop tab for the key; returns the results list once shown. */
	static ListView search(Activity tab, String key) throws Exception {
		((EditText) tab.findViewById(R.id.txtKey)).setText(key);
		click(tab, R.id.btnFind);
		// The search answers asynchronously, so the results layout being shown marks that the list
		// adapter is filled.
		waitFor(() -> tab.findViewById(R.id.layoutResults).isShown());
		return (ListView) tab.findViewById(android.R.id.list);
	}

	@Test
	public void byLineTabLocatesAtStopThroughOnLocated() throws Exception {
		signIn(newUser("pw"), "pw", false);
		LocateActivity host = tabs();
		Activity byLine = host.getLocalActivityManager().getActivity("tab1");
		ListView list = search(byLine, "路");
		// a page of 10 lines and the pending row
		assertEquals(11, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals("5路", text(byLine, R.id.lblSelectedLine));
		assertEquals("体育路", text(byLine, R.id.lblEndStop1));
		assertEquals("新华路", text(byLine, R.id.lblEndStop2));
		RadioButton towards1 = (RadioButton) byLine.findViewById(R.id.rdoDirection1);
		RadioButton towards2 = (RadioButton) byLine.findViewById(R.id.rdoDirection2);
		// With From at position 1, both direction radios are labelled with the stop each direction
		// runs towards.
		select(byLine, R.id.spnFrom, 1);
		assertEquals("体育路", towards1.getText().toString());
		assertEquals("医院路", towards2.getText().toString());
		assertTrue(towards1.isChecked());
		// From position 0 leaves only one direction, so direction 1 reads N/A and is disabled, and
		// direction 2 becomes checked.
		select(byLine, R.id.spnFrom, 0);
		assertEquals(app().getString(R.string.lbl_na), towards1.getText().toString());
		assertFalse(towards1.isEnabled());
		assertTrue(towards2.isChecked());

		// back: to the results, to the recent lines
		byLine.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, ((ViewFlipper) byLine.findViewById(R.id.viewFlipper)).getDisplayedChild());
		byLine.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(byLine.findViewById(R.id.layoutRecentLinesContainer).isShown());

		// The first recent line is the one nearest the rider, 1路, as the nearby test showed.
		gridButton(byLine, R.id.layoutRecentLinesContainer, 0).performClick();
		assertEquals("1路", text(byLine, R.id.lblSelectedLine));
		select(byLine, R.id.spnFrom, 2);
		towards2.setChecked(true);
		click(byLine, R.id.btnLocateAtStop);
		located(byLine, AtStopActivity.class);
		// Direction 2 of 1路 gives track 11 here, against track 12 in the line-page test. The track
		// id follows the direction picked.
		assertRide(11, 103, 106, false, 6);
	}

	@Test
	public void byLineTabPagesItsSearch() throws Exception {
		signIn(newUser("pw"), "pw", false);
		Activity byLine = tabs().getLocalActivityManager().getActivity("tab1");
		ListView list = search(byLine, "路");
		// 11 lines: a page of 10 and the pending row, which loads the second page and goes
		assertEquals(11, list.getAdapter().getCount());
		// The pending row has no item; getting its view through row() is what starts loading the
		// second page.
		assertNull(list.getAdapter().getItem(10));
		row(list, 10);
		waitFor(() -> list.getAdapter().getItem(10) != null);
		// The count stays 11: the second page holds one line, which takes the pending row's place,
		// and no new pending row is added.
		assertEquals(11, list.getAdapter().getCount());
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 11; i++) {
			names.add(text(row(list, i), R.id.lblLineName));
		}
		// Eleven distinct names show that the two pages share no line.
		assertEquals(11, names.size());
		assertEquals("28路", text(row(list, 10), R.id.lblLineName));
	}

	@Test
	public void byStopTabPagesItsSearchAndLocatesOnBusThroughOnLocated() throws Exception {
		signIn(newUser("pw"), "pw", false);
		LocateActivity host = tabs();
		Activity byStop = tab(host, 1);
		ListView list = search(byStop, "路");
		// 11 stops: a page of 10 and the pending row, which loads the second page
		assertEquals(11, list.getAdapter().getCount());
		row(list, 10);
		// Both conditions are waited on, since the count is already 11 while the pending row is
		// still the last item.
		waitFor(() -> list.getAdapter().getCount() == 11 && list.getAdapter().getItem(10) != null);
		View row = row(list, 10);
		assertEquals("东湖路", ((TextView) row.findViewById(R.id.lblStopName)).getText().toString());
		assertEquals("东", ((TextView) row.findViewById(R.id.lblStopInitial)).getText().toString());
		// stopDesc is formatted with 2 as its argument for this stop.
		assertEquals(String.format(app().getString(R.string.stopDesc), 2),
				((TextView) row.findViewById(R.id.lblStopDesc)).getText().toString());

		shadowOf(list).performItemClick(1);
		idle();
		assertEquals("中山路", text(byStop, R.id.lblSelectedStop));
		assertEquals("1路", selected(byStop, R.id.spnLineToTake));
		// Position 1 of the lines at 中山路 is 5路; its direction radios are labelled with each
		// direction's end stop.
		select(byStop, R.id.spnLineToTake, 1);
		assertEquals("开往新华路", text(byStop, R.id.rdoDirection1));
		assertEquals("开往体育路", text(byStop, R.id.rdoDirection2));
		((RadioButton) byStop.findViewById(R.id.rdoDirection2)).setChecked(true);
		click(byStop, R.id.btnLocateOnBus);
		located(byStop, OnBusActivity.class);
		// Direction 2 of 5路 from stop 103 gives track 22, destination 107 and 5 stops.
		assertRide(22, 103, 107, true, 5);
	}

	@Test
	public void byIdTabTellsOfNoScannerAndLocatesAtAScannedStop() throws Exception {
		signIn(newUser("pw"), "pw", false);
		LocateActivity host = tabs();
		LocateByIdActivity byId = (LocateByIdActivity) tab(host, 2);
		// No scanner app is installed under Robolectric, so the scan button reports that in an
		// alert.
		click(byId, R.id.btnScan);
		assertEquals(app().getString(R.string.lbi_zxing_not_installed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// what a scanner app would return
		byId.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
		assertEquals("无法识别的二维码：hello", text(byId, R.id.lblResult));
		// A link whose second value is not a number is also reported as unreadable.
		byId.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://www.scan.example/l?21,x"));
		assertEquals("无法识别的二维码：http://www.scan.example/l?21,x", text(byId, R.id.lblResult));
		byId.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals(app().getString(R.string.scanCancelled), text(byId, R.id.lblResult));
		// After a cancel the confirm button stays invisible, so nothing can be located without a
		// good scan.
		assertEquals(View.INVISIBLE, byId.findViewById(R.id.btnConfirmLocate).getVisibility());

		// A well-formed scan gives track 21 and stop 108. Their names are looked up
		// asynchronously, and the confirm button is shown once they are in.
		byId.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://www.scan.example/l?21,108"));
		waitFor(() -> byId.findViewById(R.id.btnConfirmLocate).getVisibility() == View.VISIBLE);
		assertEquals("线路：5路\n车站：医院路", text(byId, R.id.lblResult));
		click(byId, R.id.btnConfirmLocate);
		located(byId, AtStopActivity.class);
		// At stop 108 on track 21, the destination is 110 and the track has 5 stops.
		assertRide(21, 108, 110, false, 5);
	}

	/**
	 * Depth-first search of a view tree that returns the first Tip found, or null if the tree has
	 * none.
	 */
	static Tip tip(View v) {
		if (v instanceof Tip) {
			return (Tip) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Tip t = tip(((ViewGroup) v).getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void aClosedTipStaysClosedAndOnlyItself() throws Exception {
		signIn(newUser("pw"), "pw", false);
		LocateActivity host = tabs();
		Tip byLine = tip(host.getLocalActivityManager().getActivity("tab1").getWindow().getDecorView());
		assertEquals(app().getString(R.string.locate_by_line_tips),
				((TextView) byLine.findViewById(R.id.lblTip)).getText().toString());
		// Closing hides the tip with GONE, not INVISIBLE.
		byLine.findViewById(R.id.btnClose).performClick();
		assertEquals(View.GONE, byLine.getVisibility());

		// Building the tabs again shows whether the closed state was kept. The by-line tip stays
		// gone while the by-stop tip is still visible.
		host = tabs();
		assertEquals(View.GONE, tip(host.getLocalActivityManager().getActivity("tab1").getWindow().getDecorView()).getVisibility());
		Tip byStop = tip(tab(host, 1).getWindow().getDecorView());
		assertEquals(View.VISIBLE, byStop.getVisibility());
		assertEquals(app().getString(R.string.locate_by_stop_tips),
				((TextView) byStop.findViewById(R.id.lblTip)).getText().toString());
	}
}
