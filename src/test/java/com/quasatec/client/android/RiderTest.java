/*
 * Walks a signed-in rider, and a guest, through the personal pages: the status hub of profile,
 * footprints and billboard, the password change, missions, statistics, the history map and trip
 * analysis. Each test signs in and seeds the server by storing BcEvent reports locally and running
 * EventService until the list is empty. It then opens pages through options-menu items and
 * StatsHome rows and waits for their background loads. The dialog, row and image helpers read what
 * each page shows, and two chart datasets are read by reflection to check the computed trip
 * minutes.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapView;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rider's own pages, from a real login against the stand-in server. */
public class RiderTest extends AppTestBase {

	/**
	 * One minute in milliseconds, for the event times below.
	 */
	static final long MIN = 60000;

	/** Logs a new rider (or a guest) in through the login screen; returns a screen of the app's. */
	private static Activity rider(String name, String password) throws Exception {
		signIn(name, password, false);
		// A plain Activity is built only so menu items can be clicked from it; the pages read the
		// sign-in state.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Picks an item of the options menu that the app's screens build with MenuUtil. */
	private static <T extends Activity> T menu(Activity screen, int item, Class<T> type) {
		((RoboMenuItem) menu(screen).findItem(item)).click();
		return next(screen, type);
	}

	/** The activity that a row of the list (StatsHome's) opened. */
	private static <T extends Activity> T next(Activity from, Class<T> type, int row) {
		ListView list = (ListView) from.findViewById(R.id.listNavigator);
		// The row position is passed as both position and id.
		list.performItemClick(row(list, row), row, row);
		return next(from, type);
	}

	/** A report of the type at the stop, at the time. */
	private static BcEvent event(int type, int track, int stop, long time, boolean gps) {
		BcEvent e = new BcEvent();
		e.setType(type);
		e.setTrackId(track);
		e.setStopId(stop);
		e.setGps(gps);
		e.setTime(new Date(time));
		return e;
	}

	/** Stores the reports as the app does and lets the EventService upload them. */
	private static void upload(BcEvent... reports) throws Exception {
		// The application context, used for both BcEnv and the service.
		final Context ctx = RuntimeEnvironment.getApplication();
		List<BcEvent> events = BcEnv.getEvents(ctx);
		// New reports are added after any already stored.
		events.addAll(Arrays.asList(reports));
		BcEnv.setEvents(ctx, events);
		// Commits before starting the service, so the service reads the added reports.
		BcEnv.commit(ctx);
		Robolectric.buildService(EventService.class).create().startCommand(0, 1);
		// An empty list means every report has been sent.
		waitFor(() -> BcEnv.getEvents(ctx).isEmpty());
	}

	private static AlertDialog dialog() {
		// The latest dialog of any kind, cast to AlertDialog; DatePickerDialog and ProgressDialog
		// are both AlertDialog subclasses.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The loaded bitmap of an image view, once it has one. */
	private static Bitmap image(ImageView view) throws Exception {
		// Images load in the background, so the wait ends once a bitmap drawable is set.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void statusItemOpensTheHubOfProfileFootprintsAndBillboard() throws Exception {
		Activity screen = rider(newUser("pw"), "pw");
		// Menu item 11 opens the hub; a signed-in rider gets three tabs.
		UserActivity hub = menu(screen, 11, UserActivity.class);
		assertEquals(3, hub.getTabHost().getTabWidget().getTabCount());
		assertTrue(hub.getLocalActivityManager().getActivity("tab1") instanceof UserProfileActivity);
		hub.getTabHost().setCurrentTab(1);
		assertTrue(hub.getLocalActivityManager().getActivity("tab2") instanceof FootPrintActivity);
		hub.getTabHost().setCurrentTab(2);
		assertTrue(hub.getLocalActivityManager().getActivity("tab3") instanceof BillBoardActivity);

		// the action bar: back, and the preferences
		ViewGroup bar = (ViewGroup) hub.findViewById(R.id.actionbar);
		// The bar's last child holds its action buttons; the first of them opens the preferences.
		ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		actions.getChildAt(0).performClick();
		assertEquals(PrefsActivity.class.getName(), shadowOf((Activity) hub).getNextStartedActivity().getComponent().getClassName());
		// The bar's first child is back, which finishes the hub.
		bar.getChildAt(0).performClick();
		assertTrue(hub.isFinishing());

		// a guest has no profile tab: the hub opens on the footprints
		UserActivity guestHub = menu(rider(null, null), 11, UserActivity.class);
		assertEquals(2, guestHub.getTabHost().getTabWidget().getTabCount());
		assertTrue(guestHub.getLocalActivityManager().getActivity("tab2") instanceof FootPrintActivity);
		// For a guest the back key also finishes the hub.
		guestHub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(guestHub.isFinishing());
	}

	@Test
	public void profileShowsCountsAndSavesPrivacyInfoAndAvatar() throws Exception {
		String name = newUser("pw");
		Activity screen = rider(name, "pw");
		long now = System.currentTimeMillis();
		// Three reports, two of type 3 (stops 101 and 103) and one of type 4 (stop 103), two of
		// them GPS: the profile shows 3 events, 2 GPS and 2 distinct stops.
		upload(event(3, 11, 101, now - 3000, true), event(3, 11, 103, now - 2000, false), event(4, 21, 103, now - 1000, true));
		UserActivity hub = menu(screen, 11, UserActivity.class);
		UserProfileActivity profile = (UserProfileActivity) hub.getLocalActivityManager().getActivity("tab1");
		waitFor(() -> text(profile, R.id.lblNumEvents).length() > 0);
		assertEquals(name, text(profile, R.id.lblUserName));
		assertEquals("1级", text(profile, R.id.lblUserLevel));
		assertEquals("3", text(profile, R.id.lblNumEvents));
		assertEquals("2", text(profile, R.id.lblNumGpsEvents));
		assertEquals("2", text(profile, R.id.lblNumStops));
		// Save stays disabled until a field changes.
		assertFalse(profile.findViewById(R.id.btnUpdateProfile).isEnabled());

		// privacy
		profile.findViewById(R.id.btnPrivacy).performClick();
		AlertDialog privacy = dialog();
		// Privacy item 1 is checked again on the next visit.
		shadowOf(privacy).clickOnItem(1);
		waitFor(() -> !privacy.isShowing());

		// gender, birth, e-mail and intro, then saved
		ListView info = (ListView) profile.findViewById(R.id.listInfo);
		// Rows 0 to 3 are gender, birth date, e-mail and intro, read back in that order at the
		// end.
		info.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(2);
		info.performItemClick(null, 1, 1);
		DatePickerDialog birth = (DatePickerDialog) dialog();
		// DatePicker months count from 0, so month 4 is May and shows as 1990-05-06.
		birth.updateDate(1990, 4, 6);
		click(birth, AlertDialog.BUTTON_POSITIVE);
		info.performItemClick(null, 2, 2);
		((EditText) shadowOf(dialog()).getView()).setText("rider@example.com");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		info.performItemClick(null, 3, 3);
		((EditText) shadowOf(dialog()).getView()).setText("每天坐1路");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(profile.findViewById(R.id.btnUpdateProfile).isEnabled());
		// Cleared so the wait sees only the save's toast.
		ShadowToast.reset();
		profile.findViewById(R.id.btnUpdateProfile).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("资料已更新", toast());

		// the avatar: picked and cropped, previewed, uploaded, reloaded from the server
		profile.findViewById(R.id.btnChangeAvatar).performClick();
		// The pick is started for a result on the hub, the tab's parent.
		Intent pick = shadowOf((Activity) hub).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap picked = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xFFCC3366);
		// The result carries a 75×75 bitmap of one colour in the data extra, so a single pixel
		// identifies it after the round trip.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		// the upload goes off the UI thread: the click is handled before it is sent
		List<Runnable> uploads = new ArrayList<Runnable>();
		// Async tasks are queued instead of run, so no toast right after the click shows the
		// upload is not done on the UI thread.
		ShadowPausedAsyncTask.overrideExecutor(uploads::add);
		ShadowToast.reset();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(toast());
		// The executor is reset, then the queued upload runs on its own thread.
		ShadowPausedAsyncTask.overrideExecutor(null);
		new Thread(uploads.get(0)).start();
		waitFor(() -> toast() != null);
		assertEquals("头像已更新", toast());
		ImageView avatar = (ImageView) profile.findViewById(R.id.imgAvatar);
		// The reloaded avatar must carry the picked colour at (30, 30).
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(30, 30) == 0xFFCC3366);

		// all kept: a new visit shows them
		hub.finish();
		UserActivity again = menu(screen, 11, UserActivity.class);
		UserProfileActivity shown = (UserProfileActivity) again.getLocalActivityManager().getActivity("tab1");
		waitFor(() -> text(shown, R.id.lblNumEvents).length() > 0);
		ListView shownInfo = (ListView) shown.findViewById(R.id.listInfo);
		String[] values = { "女", "1990-05-06", "rider@example.com", "每天坐1路" };
		for (int i = 0; i < 4; i++) {
			assertEquals(values[i], text(row(shownInfo, i), R.id.lblValue));
		}
		shown.findViewById(R.id.btnPrivacy).performClick();
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		assertEquals(0xFFCC3366, image((ImageView) shown.findViewById(R.id.imgAvatar)).getPixel(30, 30));
	}

	@Test
	public void passwordChangeIsCheckedByTheServer() throws Exception {
		String name = newUser("old");
		// Menu item 19 opens StatsHome; its row 3 is the profile.
		UserProfileActivity profile = next(menu(rider(name, "old"), 19, StatsHomeActivity.class), UserProfileActivity.class, 3);
		waitFor(() -> text(profile, R.id.lblNumEvents).length() > 0);
		// Each try holds the old password, the new one, its repeat and the expected error; the
		// last try has no error and succeeds.
		String[][] tries = { { "wrong", "new", "new", "原密码不正确" }, { "old", "new", "neu", "两次输入的新密码不一致" },
				{ "old", "new", "new", null } };
		for (String[] t : tries) {
			profile.findViewById(R.id.btnChangePassword).performClick();
			View form = shadowOf(dialog()).getView();
			View ok = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
			((EditText) form.findViewById(R.id.txtOldPassword)).setText(t[0]);
			((EditText) form.findViewById(R.id.txtNewPassword)).setText(t[1]);
			// OK stays disabled until all three fields are filled.
			assertFalse(ok.isEnabled());
			((EditText) form.findViewById(R.id.txtNewPassword2)).setText(t[2]);
			assertTrue(ok.isEnabled());
			// Both are cleared so the wait catches only this try's toast or alert.
			ShadowAlertDialog.reset();
			ShadowToast.reset();
			ok.performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null || latestAlert() != null);
			if (t[3] != null) {
				assertEquals(t[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		}
		// The toast of the last, successful try.
		assertEquals("密码已修改", toast());
		// Signing in with the new password shows the server kept it.
		rider(name, "new");
	}

	@Test
	public void footprintsListTodaysStopsAndOpenTheirMap() throws Exception {
		Activity screen = rider(newUser("pw"), "pw");
		long now = System.currentTimeMillis();
		// Two arrivals on track 21, then a locate on track 11 at 102, give three footprints.
		upload(event(3, 21, 107, now - 3000, false), event(3, 21, 103, now - 2000, false));
		locate(11, 102, 105, false);
		UserActivity hub = menu(screen, 11, UserActivity.class);
		hub.getTabHost().setCurrentTab(1);
		FootPrintActivity footprints = (FootPrintActivity) hub.getLocalActivityManager().getActivity("tab2");
		waitFor(() -> footprints.getListView().getAdapter() != null);
		ListView list = footprints.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Oldest first: 107 at now-3000, 103 at now-2000, then the locate at 102.
		String[][] rows = { { "5路", "体育路" }, { "5路", "中山路" }, { "1路", "人民路" } };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(rows[i][0], text(row, R.id.lblTrackName));
			// The line name is hidden when a row repeats the line of the row above.
			assertEquals(i == 1 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.lblTrackName).getVisibility());
			assertEquals(rows[i][1], text(row, R.id.lblStopName));
		}
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 3000)), text(row(list, 0), R.id.lblTime));

		list.performItemClick(row(list, 1), 1, 1);
		HistoryMapActivity map = next(hub, HistoryMapActivity.class);
		ImageView img = (ImageView) map.findViewById(R.id.imgMap);
		Bitmap bitmap = image(img);
		// The map image is sized to its view.
		assertEquals(img.getWidth(), bitmap.getWidth());
		assertEquals(img.getHeight(), bitmap.getHeight());
		// downloaded off the UI thread
		assertNotSame(Looper.getMainLooper().getThread(), contentReader);
	}

	@Test
	public void billboardRanksCoinsAndStops() throws Exception {
		String name = newUser("pw");
		Activity screen = rider(name, "pw");
		long now = System.currentTimeMillis();
		BcEvent[] reports = new BcEvent[20];
		for (int i = 0; i < 20; i++) {
			// Twenty reports: 14 of type 3 on stops 101 to 114, then 6 of type 4 on 101 to 106
			// again; the board shows 20 coins and 14 stops explored.
			reports[i] = event(i < 14 ? 3 : 4, 11, 101 + i % 14, now - 60000 + i, true);
		}
		upload(reports);
		BillBoardActivity board = next(menu(screen, 19, StatsHomeActivity.class), BillBoardActivity.class, 2);
		int[] lists = { R.id.listUserTotal, R.id.listUserWeek, R.id.listUserStopsTotal };
		// The third list getting an adapter is taken as the lists being loaded.
		waitFor(() -> ((ListView) board.findViewById(lists[2])).getAdapter() != null);
		String[] scores = { "公交币: 20", "公交币: 20", "已探索车站: 14" };
		for (int l = 0; l < 3; l++) {
			ListView list = (ListView) board.findViewById(lists[l]);
			View mine = null;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = row(list, i);
				assertEquals((i + 1) + ".", text(row, R.id.lblIndex));
				// The rider's own row is found by name wherever it ranks; ranks are shown from 1.
				mine = text(row, R.id.lblUserName).equals(name) ? row : mine;
			}
			assertNotNull(mine);
			assertEquals(scores[l], text(mine, R.id.lblScore));
			assertNotNull(image((ImageView) mine.findViewById(R.id.imgAvatar)));
		}

		View prev = board.findViewById(R.id.btnPrev), next = board.findViewById(R.id.btnNext);
		ViewFlipper flipper = (ViewFlipper) board.findViewById(R.id.viewFlipper);
		// Three pages: prev is hidden on the first and next on the last.
		assertEquals(View.INVISIBLE, prev.getVisibility());
		next.performClick();
		next.performClick();
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, next.getVisibility());
		prev.performClick();
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	@Test
	public void missionsAndStatisticsOpenFromTheMenu() throws Exception {
		Activity screen = rider(newUser("pw"), "pw");
		upload(event(3, 11, 101, System.currentTimeMillis() - 1000, true));
		MissionsActivity missions = menu(screen, 18, MissionsActivity.class);
		waitFor(() -> text(missions, R.id.lblStatus).length() > 0);
		// One arrival leaves one of the five missions completed.
		assertEquals("共5项任务，已完成1项", text(missions, R.id.lblStatus));
		ListView list = (ListView) missions.findViewById(android.R.id.list);
		View register = row(list, 0), arrive = row(list, 1), pass = row(list, 2);
		assertEquals("注册用户", text(register, android.R.id.text1));
		assertEquals(View.INVISIBLE, register.findViewById(R.id.lblLevel).getVisibility());
		assertEquals(View.VISIBLE, arrive.findViewById(R.id.lblLevel).getVisibility());
		assertEquals("1", text(arrive, R.id.lblLevel));
		assertEquals(View.INVISIBLE, pass.findViewById(R.id.lblLevel).getVisibility());
		// badges: the mission's own, a grey one for what is not achieved yet
		int badge = image((ImageView) arrive.findViewById(android.R.id.icon)).getPixel(10, 10);
		assertEquals(0xFFBBBBBB, image((ImageView) pass.findViewById(android.R.id.icon)).getPixel(10, 10));
		assertTrue(badge != 0xFFBBBBBB);
		// With prefShowAvatar off, a freshly built row hides the icon.
		PreferenceManager.getDefaultSharedPreferences(missions).edit().putBoolean("prefShowAvatar", false).commit();
		assertEquals(View.GONE, row(list, 1).findViewById(android.R.id.icon).getVisibility());

		StatsHomeActivity stats = menu(screen, 19, StatsHomeActivity.class);
		Class<?>[] opens = { UserHistoryActivity.class, TrackAnalysisActivity.class, BillBoardActivity.class,
				UserProfileActivity.class };
		// Rows 0 to 3 open history, trip analysis, billboard and profile.
		for (int i = 0; i < 4; i++) {
			next(stats, opens[i].asSubclass(Activity.class), i);
		}

		// a guest: the billboard only
		StatsHomeActivity guest = menu(rider(null, null), 19, StatsHomeActivity.class);
		ListAdapter rows = ((ListView) guest.findViewById(R.id.listNavigator)).getAdapter();
		for (int i = 0; i < 4; i++) {
			// For a guest only row 2, the billboard, is enabled.
			assertEquals(i == 2, rows.isEnabled(i));
		}
		next(guest, BillBoardActivity.class, 2);
	}

	@Test
	public void historyMapShowsTheWindowsStopsAndTheTappedOnesTip() throws Exception {
		Activity screen = rider(newUser("pw"), "pw");
		long now = System.currentTimeMillis();
		// One report 40 days back, one 3 days back, plus today's locate: the 7-day window shows 2,
		// 90 days shows 3 and today shows 1.
		upload(event(3, 11, 104, now - 40 * 24 * 60 * MIN, false), event(3, 11, 101, now - 3 * 24 * 60 * MIN, false));
		locate(11, 102, 105, false);
		UserHistoryActivity history = next(menu(screen, 19, StatsHomeActivity.class), UserHistoryActivity.class, 0);
		MapView map = (MapView) history.findViewById(R.id.mapView);
		// GeoPoint takes microdegrees, so 30585000 is 30.585°; with no known fix the map centres
		// there at zoom 8.
		Point city = map.getProjection().toPixels(new GeoPoint(30585000, 114300000), null);
		assertEquals(map.getWidth() / 2.0, city.x, 1);
		assertEquals(map.getHeight() / 2.0, city.y, 1);
		assertEquals(8, map.getZoomLevel());
		waitFor(() -> text(history, R.id.lblTimeWindow).length() > 0);
		assertEquals("最近7天：共2个足迹", text(history, R.id.lblTimeWindow));

		ViewGroup bar = (ViewGroup) history.findViewById(R.id.actionbar);
		// The second action button opens the time-window choice.
		View window = ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(1);
		String[] labels = { "最近90天：共3个足迹", "今天：共1个足迹" };
		// Items 3 and 0 are the 90-day and today windows.
		int[] picks = { 3, 0 };
		for (int i = 0; i < 2; i++) {
			window.performClick();
			shadowOf(dialog()).clickOnItem(picks[i]);
			final String label = labels[i];
			waitFor(() -> text(history, R.id.lblTimeWindow).equals(label));
		}

		// today's one stop: a tap on its marker shows its name and time
		Point p = map.getProjection().toPixels(new GeoPoint(30582500, 114294000), null);
		tap(map, p.x, p.y - 5);
		// The tip overlay is the last one added.
		TipItemizedOverlay tip = (TipItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		assertEquals(1, tip.size());
		assertEquals("人民路", tip.getItem(0).getTitle());
		// The snippet is the date and time in the pattern year, month, day, hour and minute.
		assertTrue(tip.getItem(0).getSnippet().matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d时\\d\\d分"));

		// with a fix known, the map moves on to the rider
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(115.1);
		shadowOf((LocationManager) history.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A new screen reads the last known GPS fix and centres on it.
		MapView again = (MapView) Robolectric.buildActivity(UserHistoryActivity.class).setup().get().findViewById(R.id.mapView);
		Point me = again.getProjection().toPixels(new GeoPoint(31200000, 115100000), null);
		assertEquals(again.getWidth() / 2.0, me.x, 1);
		assertEquals(again.getHeight() / 2.0, me.y, 1);
	}

	private static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one spot, 50 ms apart, make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tripAnalysisChartsTheRidesBetweenTwoStops() throws Exception {
		long now = System.currentTimeMillis();
		rider(newUser("pw"), "pw");
		// Another rider's ride from 102 to 105, 30 minutes long.
		upload(event(3, 11, 102, now - 50 * MIN, false), event(3, 11, 105, now - 20 * MIN, false));
		Activity screen = rider(newUser("pw"), "pw");
		// the rider's own: 10 minutes by GPS, 20 minutes whose end GPS missed; the other direction
		// ends no trip
		upload(event(3, 11, 102, now - 90 * MIN, true), event(3, 12, 105, now - 85 * MIN, true),
				event(3, 11, 105, now - 80 * MIN, true), event(3, 11, 102, now - 45 * MIN, true),
				event(3, 11, 103, now - 42 * MIN, true), event(3, 11, 105, now - 25 * MIN, false));
		// Locating at 102 toward 105 sets the pair the analysis opens with.
		locate(11, 102, 105, false);
		TrackAnalysisActivity ta = next(menu(screen, 19, StatsHomeActivity.class), TrackAnalysisActivity.class, 1);
		assertEquals("人民路", text(ta, R.id.lblOrigin));
		assertEquals("江滩路", text(ta, R.id.lblDestination));

		// All trips by start time: own 10 min (-90 to -80), the other rider's 30 (-50 to -20), own
		// 20 (-45 to -25).
		analyse(ta, 10, 30, 20);
		XYSeries points = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(ta, "mDatasetScatter")).getSeriesAt(0);
		Date start = new Date(now - 90 * MIN);
		// The scatter x is the start as hours of the day; y is the trip's minutes.
		assertEquals(start.getHours() + start.getMinutes() / 60.0 + start.getSeconds() / 3600.0, points.getX(0), 1e-9);
		assertEquals(10, points.getY(0), 1e-9);

		// the filters: the rider's own trips, then those GPS saw too
		ViewGroup bar = (ViewGroup) ta.findViewById(R.id.actionbar);
		ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		// The second action is the filter: item 0 keeps own trips, and item 1 keeps those GPS also
		// saw.
		actions.getChildAt(1).performClick();
		shadowOf(dialog()).clickOnItem(0);
		analyse(ta, 10, 20);
		actions.getChildAt(1).performClick();
		shadowOf(dialog()).clickOnItem(1);
		analyse(ta, 10);
		// The first action's item 1 shows the flipper's second page.
		actions.getChildAt(0).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(1, ((ViewFlipper) ta.findViewById(R.id.viewFlipper)).getDisplayedChild());

		ta.findViewById(R.id.btnSwapOd).performClick();
		assertEquals("江滩路", text(ta, R.id.lblOrigin));
		assertEquals("人民路", text(ta, R.id.lblDestination));
		choose(ta, R.id.btnChooseOrigin, "人民");
		choose(ta, R.id.btnChooseDest, "中山");
		assertEquals("中山路", text(ta, R.id.lblDestination));
		// 102 to 103 for this rider under the GPS filter: 3 minutes (-45 to -42).
		analyse(ta, 3);

		// 江滩路 to 中山路 goes back along the track: no trip, though no locate lies between
		choose(ta, R.id.btnChooseOrigin, "江滩");
		analyse(ta);
		// a second ride, begun by the locate above: no trip pairs the first ride's arrival at
		// 中山路 with the second's at 人民路 (the swapped pair), nor at 大学路
		long later = System.currentTimeMillis();
		// Both at the same instant, after the locate above.
		upload(event(3, 11, 102, later, true), event(3, 11, 106, later, true));
		choose(ta, R.id.btnChooseOrigin, "中山");
		choose(ta, R.id.btnChooseDest, "人民");
		analyse(ta);
		choose(ta, R.id.btnChooseDest, "大学");
		analyse(ta);
	}

	/** Runs the analysis; the bar chart then shows the trips' minutes. */
	private static void analyse(TrackAnalysisActivity ta, double... minutes) throws Exception {
		// Each run replaces the bar dataset's first series, so a new series object shows the run
		// has finished.
		XYMultipleSeriesDataset bars = ReflectionHelpers.getField(ta, "mDatasetBar");
		XYSeries before = bars.getSeriesAt(0);
		ta.findViewById(R.id.btnAnalysis).performClick();
		waitFor(() -> bars.getSeriesAt(0) != before);
		XYSeries after = bars.getSeriesAt(0);
		assertEquals(minutes.length, after.getItemCount());
		for (int i = 0; i < minutes.length; i++) {
			assertEquals(minutes[i], after.getY(i), 1e-9);
		}
	}

	/** Finds stops by the key and picks the first. */
	private static void choose(TrackAnalysisActivity ta, int button, String key) throws Exception {
		ta.findViewById(button).performClick();
		AlertDialog ask = dialog();
		((EditText) shadowOf(ask).getView()).setText(key);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// Waits past the search's progress dialog for the result list, then picks its first stop.
		waitFor(() -> dialog() != ask && !(dialog() instanceof ProgressDialog));
		shadowOf(dialog()).clickOnItem(0);
	}
}
