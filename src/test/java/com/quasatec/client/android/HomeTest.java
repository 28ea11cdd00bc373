/*
 * Exercises HomeActivity against the server. The tests cover the user panel's level, coins,
 * progress bar and avatar, the search row that opens LocateActivity2 with matching lines, the
 * navigator rows and their message count, and the ticker of recent happenings. They also cover the
 * upload of locally stored events when home opens, and logout. Activity by other riders is created
 * outside the app by logging in, calling services, then clearing HttpHelper's shared cookie store.
 * Events are written as int arrays {type, track, stop, minutes ago} and become JSON for the server
 * or BcEvent objects for local storage.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcHappeningItem;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {

	/**
	 * Milliseconds in a minute; it scales the minutes-ago column into timestamps.
	 */
	private static final long MINUTE = 60000;

	/** Events as the server takes them: {type, trackId, stopId, minutes ago}. */
	private static JSONArray events(long now, int[]... events) throws Exception {
		JSONArray array = new JSONArray();
		for (int[] e : events) {
			// Time is now minus the given minutes, so {3, 11, 102, 30} is stamped half an hour
			// back. crowdLevel is 3 for type 5 and 0 for every other type.
			array.put(new JSONObject().put("type", e[0]).put("trackId", e[1]).put("stopId", e[2])
					.put("time", now - e[3] * MINUTE).put("crowdLevel", e[0] == 5 ? 3 : 0));
		}
		return array;
	}

	/** Another rider reports the events outside the app. */
	private static String otherRider(String city, JSONArray events) throws Exception {
		String name = outsideLogin(city);
		callSucceeding("uploadEvents", "events", events);
		// Clearing the shared cookie store drops this rider's session, so the app's next login
		// starts without it.
		HttpHelper.client.getCookieStore().clear();
		return name;
	}

	/** A new user logs in through the login screen in the city. */
	private static HomeActivity home(String city) throws Exception {
		// The city code is written before the login screen runs, so the new user logs in within
		// that city.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefCityCode", city).commit();
		return (HomeActivity) login(newUser("pw"), "pw", false);
	}

	private static Intent started(Activity a, Class<?> type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so repeated calls check the started screens
		// one at a time, in order.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void showsTheUserHisLevelAndAvatar() throws Exception {
		// six arrivals and six passing buses, and a stop neared, which earns nothing
		int[][] reports = new int[13][];
		for (int i = 0; i < reports.length; i++) {
			// For i from 0 to 11 the type alternates 3, 4; i = 12 gives type 2. Stops cycle 102 to
			// 105, and times run from 30 to 18 minutes ago.
			reports[i] = new int[] { i < 12 ? 3 + i % 2 : 2, 11, 102 + i % 4, 30 - i };
		}
		String name = otherRider("10", events(System.currentTimeMillis(), reports));

		HomeActivity home = (HomeActivity) login(name, "pw", false);
		assertEquals(name, text(home, R.id.lblUserName));
		// The twelve type-3 and type-4 reports earned one coin each; the type-2 report earned
		// none. That gives 12 coins, level 2, with 30 needed for the next level.
		assertEquals("等级：2级", text(home, R.id.lblUserLevel));
		assertEquals("城市：江城", text(home, R.id.lblUserRole));
		assertEquals("公交币：12（升级需30）", text(home, R.id.lblUserScore));
		// level 2 runs from 10 to 30 coins
		ProgressBar bar = (ProgressBar) home.findViewById(R.id.progressBar);
		// The bar spans the level's range. With the level running from 10 to 30: max = 30 − 10 =
		// 20 and progress = 12 − 10 = 2.
		assertEquals(20, bar.getMax());
		assertEquals(2, bar.getProgress());

		// no avatar uploaded: the server's plain one
		ImageView avatar = (ImageView) home.findViewById(R.id.imgAvatar);
		// The avatar loads asynchronously, so the test waits until a bitmap replaces the
		// placeholder.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals(75, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		// The image view's tag holds the URL it was loaded from, which ends with this user's uid.
		assertTrue(avatar.getTag().toString().endsWith("/avatar?uid=" + BcEnv.getUid(home)));
		avatar.performClick();
		started(home, UserProfileActivity.class);

		// a guest
		HomeActivity guest = (HomeActivity) login(null, null, false);
		assertEquals(guest.getString(R.string.home_anonymous_name), text(guest, R.id.lblUserName));
		assertEquals("公交币：0（升级需10）", text(guest, R.id.lblUserScore));
	}

	@Test
	public void findRowSearchesLinesAndOpensLocate() throws Exception {
		HomeActivity home = home("10");
		View row = ((ListView) home.findViewById(R.id.listNavigator)).getChildAt(0);
		EditText key = (EditText) row.findViewById(R.id.txtKey);
		View find = row.findViewById(R.id.btnFind);
		// The find button stays hidden until the key field takes focus.
		assertEquals(View.GONE, find.getVisibility());
		key.requestFocus();
		assertEquals(View.VISIBLE, find.getVisibility());

		// An empty key raises an alert and starts no screen.
		find.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.loc_empty_key), shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(home).getNextStartedActivity());

		// A key with surrounding spaces still finds two lines, 5路 then 15路.
		key.setText(" 5 ");
		find.performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		// The matched lines travel as a JSON string extra. Each carries name, index, number and
		// the stop lists of both directions, stops and stops2.
		JSONArray lines = new JSONArray(started(home, LocateActivity2.class).getStringExtra("lines"));
		assertEquals(2, lines.length());
		JSONObject line5 = lines.getJSONObject(0);
		assertEquals("5路", line5.getString("name"));
		assertEquals(2, line5.getInt("index"));
		assertEquals(5, line5.getInt("number"));
		assertEquals("体育路", line5.getJSONArray("stops").getJSONObject(0).getString("name"));
		assertEquals(110, line5.getJSONArray("stops").getJSONObject(4).getInt("id"));
		assertEquals("新华路", line5.getJSONArray("stops2").getJSONObject(0).getString("name"));
		assertEquals("15路", lines.getJSONObject(1).getString("name"));

		// a part of the name finds a line without a number
		key.setText("机场");
		find.performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		lines = new JSONArray(started(home, LocateActivity2.class).getStringExtra("lines"));
		assertEquals(1, lines.length());
		assertEquals("机场专线", lines.getJSONObject(0).getString("name"));
		assertEquals(0, lines.getJSONObject(0).getInt("number"));
	}

	@Test
	public void rowsOpenTheirScreensAndCountMessages() throws Exception {
		String name = outsideLogin("10");
		// The void call returns the current message count, so the row must show that count plus
		// the one message posted next, however many existed before.
		int before = callSucceeding("void", "extraResponse", 1).getInt("numMessages");
		callSucceeding("postMessage", "content", "今天5路很准时");
		HttpHelper.client.getCookieStore().clear();

		HomeActivity home = (HomeActivity) login(name, "pw", false);
		ListView list = (ListView) home.findViewById(R.id.listNavigator);
		String[] links = home.getResources().getStringArray(R.array.homeLinks);
		View row4 = row(list, 4);
		// Row 4's label is its link text followed by the count in parentheses.
		assertEquals(links[4] + " (" + (before + 1) + ")", text(row4, android.R.id.text1));

		// Rows 1 to 4 map to screens[i - 1]; row 0 is the search row tested above.
		Class<?>[] screens = { LocateByLocationActivity.class, FavoriteActivity.class, BillBoardActivity.class,
				DiscussionActivity.class };
		for (int i = 1; i <= 4; i++) {
			list.performItemClick(row(list, i), i, i);
			started(home, screens[i - 1]);
		}
	}

	@Test
	public void tickerShowsWhoDidWhatOneRowEveryThreeSeconds() throws Exception {
		String rider = otherRider("20", events(System.currentTimeMillis(), new int[] { 4, 81, 201, 2 },
				new int[] { 3, 71, 202, 1 }));

		HomeActivity home = home("20");
		List<BcHappeningItem> happening = BcEnv.getHappening(home);
		assertEquals(rider, happening.get(0).getWho());
		assertEquals("报告2路到达五四广场", happening.get(0).getAction());
		assertEquals(rider, happening.get(1).getWho());
		assertEquals("报告3路经过海城站", happening.get(1).getAction());

		ListView ticker = (ListView) home.findViewById(R.id.listHappening);
		// The ticker wraps around. At a given tick, row i shows item (first + tick + i) mod size;
		// with two items, first 0 and tick 1, row 0 shows item 1.
		int first = ticker.getFirstVisiblePosition();
		for (int tick = 0; tick < 3; tick++) {
			for (int i = 0; i < ticker.getChildCount(); i++) {
				BcHappeningItem item = happening.get((first + tick + i) % happening.size());
				View row = ticker.getChildAt(i);
				assertEquals(item.getWho(), text(row, R.id.lblWho));
				assertEquals(item.getAction(), text(row, R.id.lblAction));
				if (item == happening.get(0)) {
					assertEquals("1分钟前", text(row, R.id.lblTime));
				} else if (item == happening.get(1)) {
					assertEquals("2分钟前", text(row, R.id.lblTime));
				}
			}
			// Advancing the clock by three seconds scrolls the ticker by exactly one row.
			idleFor(3000);
			assertEquals(first + tick + 1, ticker.getFirstVisiblePosition());
		}

		// a refresh that brings no happenings leaves the ticker empty
		BcEnv.setHappening(home, new ArrayList<BcHappeningItem>());
		// populate is private, so it is invoked by reflection to redraw from the empty list.
		ReflectionHelpers.callInstanceMethod(home, "populate");
		idleFor(3000);
		assertEquals(0, ticker.getCount());
	}

	private static void storeEvents(long now, int[]... events) {
		List<BcEvent> stored = new ArrayList<BcEvent>();
		for (int[] e : events) {
			BcEvent event = new BcEvent();
			event.setType(e[0]);
			event.setTrackId(e[1]);
			event.setStopId(e[2]);
			event.setTime(new Date(now - e[3] * MINUTE));
			event.setCrowdLevel(e[0] == 5 ? 3 : 0);
			// Every stored event is marked as reported on the bus.
			event.setOnBus(true);
			stored.add(event);
		}
		BcEnv.setEvents(RuntimeEnvironment.getApplication(), stored);
		BcEnv.commit(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storedEventsGoUpWhenHomeOpens() throws Exception {
		long now = System.currentTimeMillis();
		// An hour-old report by another rider means the ticker's first row is this user's newer
		// upload, not simply the only entry.
		otherRider("20", events(now, new int[] { 2, 71, 201, 60 }));
		storeEvents(now, new int[] { 1, 71, 201, 10 }, new int[] { 2, 71, 202, 9 }, new int[] { 3, 71, 202, 8 },
				new int[] { 4, 81, 201, 7 }, new int[] { 5, 71, 202, 6 }, new int[] { 3, 71, 203, 5 });

		HomeActivity home = home("20");
		// The stored list empties once the upload has been accepted.
		waitFor(() -> BcEnv.getEvents(home).isEmpty());
		// two arrivals and a passing bus; the locate (type 1) is not sent
		assertEquals("公交币：3（升级需10）", text(home, R.id.lblUserScore));
		assertEquals(3, ((ProgressBar) home.findViewById(R.id.progressBar)).getProgress());
		assertEquals(5, callSucceeding("getUserStatus").getInt("numEventsTotal"));
		String state = PreferenceManager.getDefaultSharedPreferences(home).getString("state", null);
		// The persisted state's events array is empty too, so the cleared list also reached
		// storage.
		assertEquals(0, new JSONObject(state).getJSONArray("events").length());

		BcHappeningItem newest = (BcHappeningItem) ((ListView) home.findViewById(R.id.listHappening)).getItemAtPosition(0);
		assertEquals(BcEnv.getUserName(home), newest.getWho());
		assertEquals("报告2路到达海滨路", newest.getAction());
	}

	@Test
	public void storedEventsStayWhenTheUploadIsRefused() throws Exception {
		storeEvents(System.currentTimeMillis(), new int[] { 3, 71, 202, 8 });
		// Passing true makes the login land on the intro instead of home.
		IntroActivity2 intro = (IntroActivity2) login(newUser("pw"), "pw", true);
		// the session ends before home opens
		callSucceeding("logout");
		intro.findViewById(R.id.btnNext).performClick();
		intro.findViewById(R.id.btnNext).performClick();
		intro.findViewById(R.id.btnGo).performClick();
		HomeActivity home = next(intro, HomeActivity.class);
		// tasks run one after another: once a later one is answered, the upload has been
		final boolean[] answered = { false };
		new QuasatecAsyncTask(home, false) {
			@Override
			protected void doWork(JSONObject result) {
			}

			@Override
			protected void doFailed(JSONObject result) {
				answered[0] = true;
			}
		}.execute(new QuasatecJSONRequest("void"));
		waitFor(() -> answered[0]);
		// The refused event stays stored and earns nothing.
		assertEquals(1, BcEnv.getEvents(home).size());
		assertEquals("公交币：0（升级需10）", text(home, R.id.lblUserScore));
	}

	@Test
	public void backKeyLogsOutAndTheSessionEnds() throws Exception {
		HomeActivity home = home("10");
		// onKeyDown returns true, so the back key is consumed and the activity stays open.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.confirm_logout), shadowOf(dialog).getMessage().toString());
		// The confirm dialog shows no positive button; the negative one closes it and home
		// remains.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button is the logout action; it finishes home and opens the login screen.
		assertEquals(home.getString(R.string.btn_logout), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(home.isFinishing());
		LoginActivity login = next(home, LoginActivity.class);

		// a later call without a new login: the server has ended the session
		ShadowAlertDialog.reset();
		new QuasatecAsyncTask(login) {
			@Override
			protected void doWork(JSONObject result) {
			}
		}.execute(new QuasatecJSONRequest("void"));
		waitFor(() -> latestAlert() != null);
		AlertDialog expired = latestAlert();
		assertEquals(login.getString(R.string.msg_session_expired), shadowOf(expired).getMessage().toString());
		// Confirming the expiry alert finishes this login screen and starts a new LoginActivity.
		click(expired, AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
		started(login, LoginActivity.class);
	}
}
