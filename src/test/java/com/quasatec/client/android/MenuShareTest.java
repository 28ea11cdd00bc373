/*
 * Tests of the options menu's first group, ShareAction and the back-key dialog, with PrefsActivity
 * as the host screen. share() opens the share dialog either from the menu or from the action and
 * picks an item. It then unwraps the ACTION_SEND intent from the chooser, so tests compare the
 * shared text. The footprint text follows the prefFootprintFormat preference. For the linked
 * format, follow() reads where the short link redirects. The system properties quasatec.shortener
 * and quasatec.staticmap give the addresses of those services.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.quasatec.client.android.action.ShareAction;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.QuasatecUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu's first group, sharing and the back-key dialog, on a screen that offers them. */
public class MenuShareTest extends AppTestBase {

	/** A screen of the app to hold the menu and its dialogs. */
	static PrefsActivity screen() {
		return Robolectric.buildActivity(PrefsActivity.class).setup().get();
	}

	static void select(Activity screen, RoboMenu menu, int id) {
		// Calls the group handler directly with the found item, as the screen's menu handling
		// would.
		MenuUtil.processGroup1(screen, menu.findItem(id));
	}

	static void drainStarted(Activity a) {
		// Pops every recorded start, so the next getNextStartedActivity sees only what comes
		// after.
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Picks an item of the share dialog; returns the ACTION_SEND that the chooser offers. */
	static Intent share(Activity screen, Runnable open, int which) throws Exception {
		ShadowAlertDialog.reset();
		// The dialog and the started intent read below must both come from this open, so older
		// ones are cleared first.
		drainStarted(screen);
		open.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.share_content_prompt), shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(which);
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polls. The chooser may start
		// later than the click because the text can be built asynchronously.
		waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		// The chooser carries the real send intent as its EXTRA_INTENT.
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send;
	}

	static String text(Intent send) {
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	static void footprintFormat(String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefFootprintFormat", value).commit();
	}

	/** Taps the settings screen's item of that type; returns the dialog it opens. */
	static AlertDialog openItem(PrefsActivity settings, Class<?> type) {
		ListAdapter items = settings.getListView().getAdapter();
		int position = 0;
		// Linear scan for the first item of that type. If there is none, getItem runs past the end
		// and throws.
		while (!type.isInstance(items.getItem(position))) {
			position++;
		}
		// Drives the preference screen's own item click, with a null view, to open that
		// preference's dialog.
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Where a short link leads. */
	static String follow(String shortUrl) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are turned off so the 302 and its Location header are read instead of the
		// target page.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void menuOffersShareLineAdminOnlyToAdminsPreferencesAndFeedback() throws Exception {
		signIn(newUser("pw"), "pw", false);
		PrefsActivity screen = screen();
		RoboMenu menu = menu(screen);
		// Item ids 15, 12 and 14 are share, preferences and feedback.
		assertEquals(string(R.string.menu_share), menu.findItem(15).getTitle().toString());
		assertEquals(string(R.string.menu_pref), menu.findItem(12).getTitle().toString());
		assertEquals(string(R.string.menu_feedback), menu.findItem(14).getTitle().toString());
		// Item 17 is absent for this user, who is not an admin.
		assertNull(menu.findItem(17));

		// share: the three choices
		ShadowAlertDialog.reset();
		select(screen, menu, 15);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.shareNames)),
				Arrays.asList(shadowOf(dialog).getItems()));
		assertEquals(string(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// feedback: the stand-in opens nothing
		drainStarted(screen);
		select(screen, menu, 14);
		assertNull(shadowOf(screen).getNextStartedActivity());

		// preferences, with the About dialog showing the version
		select(screen, menu, 12);
		// Preferences are started for a result, so they appear in the for-result queue.
		Intent prefs = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get();
		AlertDialog aboutDialog = openItem(settings, AboutPreference.class);
		assertEquals(string(R.string.pref_about_title), shadowOf(aboutDialog).getTitle().toString());
		String message = shadowOf(aboutDialog).getMessage().toString();
		// The About message starts with the app name and version.
		assertTrue(message, message.startsWith("公交族 1.0（版本 1）"));
	}

	@Test
	public void theVibrationStrengthChosenInTheSettingsSetsTheVibrationLength() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefVibrate", true).commit();
		PrefsActivity settings = screen();
		AlertDialog dialog = openItem(settings, VibrateIntensityPreference.class);
		// the dialog opens on 5, the strength LoginActivity stores; 8 is chosen
		SeekBar bar = (SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		// Progress is the strength minus one: stored strength 5 shows as 4, and progress 7 saves
		// strength 8.
		assertEquals(4, bar.getProgress());
		bar.setProgress(7);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		QuasatecUtil.playNotifySuccess(settings);
		// The vibration length is strength times ten: strength 8 gives 80 ms.
		assertEquals(80, shadowOf((Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void shareActionSharesStatusFootprintsInEachFormatAndTheApp() throws Exception {
		signIn(newUser("pw"), "pw", false);
		PrefsActivity screen = screen();
		ShareAction action = new ShareAction(screen);
		Runnable open = () -> action.performAction(null);
		assertEquals(R.drawable.ic_action_share, action.getDrawable());

		// Item 0 shares the status; just after login it says the user has just logged in.
		assertEquals("我刚刚登录公交族。", text(share(screen, open, 0)));
		footprintFormat("0");
		Intent none = share(screen, open, 1);
		// Item 1 shares footprints; with none recorded, format 0 says there are none yet.
		assertTrue(none.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("公交足迹_"));
		assertEquals("我今天的公交足迹: 暂无。", text(none));

		// Two locates record one stop on each of two lines, which the footprint texts below list.
		locate(11, 101, 0, false);
		locate(21, 103, 0, false);
		assertEquals("我正在中山路等候5路。", text(share(screen, open, 0)));
		// Format 0 abbreviates each line's stops and ends with the total of stops passed.
		assertEquals("我今天的公交足迹: 1路:火车站,...,火车站;5路:中山路,...,中山路; 共经过2站。", text(share(screen, open, 1)));
		footprintFormat("1");
		String full = "我今天的公交足迹: \n1路:火车站\n5路:中山路\n共经过2站。";
		// Format 1 puts each line on its own line of text.
		assertEquals(full, text(share(screen, open, 1)));

		// full with a short link that the shortener resolves to the static map of the footprints
		footprintFormat("2");
		String withLink = text(share(screen, open, 1));
		// The short link's prefix is the shortener address with "shortener" replaced by "s/".
		assertTrue(withLink, withLink.startsWith(full + System.getProperty("quasatec.shortener").replace("shortener", "s/")));
		// Everything after the format 1 text is the short link, and it must redirect to a static
		// map of the footprints.
		String map = follow(withLink.substring(full.length()));
		assertTrue(map, map.startsWith(System.getProperty("quasatec.staticmap") + "?size=400x300"));
		assertTrue(map, map.contains("|30.58,114.29|30.585,114.298&markers=color:blue|label:0|30.58,114.29"));
		// a shortener that answers with no short link: the text goes without one
		String shortener = System.getProperty("quasatec.shortener");
		// With the shortener pointed at a path that gives no short link, the text goes out without
		// one. The finally block restores the property for later tests.
		System.setProperty("quasatec.shortener", shortener.replace("shortener", "nosuch"));
		try {
			assertEquals(full, text(share(screen, open, 1)));
		} finally {
			System.setProperty("quasatec.shortener", shortener);
		}

		footprintFormat("3");
		Intent kml = share(screen, open, 1);
		assertTrue(kml.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("公交足迹_KML_"));
		// Format 3 is KML, with one Placemark per stop named with its time and longitude written
		// before latitude.
		assertTrue(text(kml), text(kml).matches(".*<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>火车站\\(\\d\\d:\\d\\d\\)</name>"
				+ "<Point><coordinates>114.29,30.58</coordinates></Point></Placemark><Placemark><name>中山路.*"));

		// Item 2 recommends the app itself.
		Intent app = share(screen, open, 2);
		assertEquals("向你推荐“公交族”", app.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(text(app).endsWith("http://www.transit-app.example"));
	}

	/** The menu's share has its own copy of the code; footprint texts must match the action's. */
	@Test
	public void menuSharesTheSameStatusAndFootprints() throws Exception {
		signIn(newUser("pw"), "pw", false);
		locate(51, 113, 0, false);
		PrefsActivity screen = screen();
		RoboMenu menu = menu(screen);
		Runnable open = () -> select(screen, menu, 15);
		Runnable action = () -> new ShareAction(screen).performAction(null);

		String status = text(share(screen, open, 0));
		assertTrue(status, status.contains("东湖路") && status.contains("K2路"));
		for (String format : new String[] { "0", "1", "3" }) {
			footprintFormat(format);
			// For formats 0, 1 and 3, the menu's text and the action's text must be identical.
			assertEquals(text(share(screen, action, 1)), text(share(screen, open, 1)));
		}
		footprintFormat("2");
		String linked = text(share(screen, open, 1)), expected = text(share(screen, action, 1));
		// The link texts themselves are not compared. The text before the link, taken at the menu
		// text's link offset, must match, and both links must redirect to the same map.
		int at = linked.indexOf("http://");
		assertEquals(expected.substring(0, at), linked.substring(0, at));
		assertEquals(follow(expected.substring(at)), follow(linked.substring(at)));
		assertTrue(text(share(screen, open, 2)).endsWith("http://www.transit-app.example"));
	}

	@Test
	public void backKeyDialogGoesHomeLogsOutOrCancels() throws Exception {
		signIn(newUser("pw"), "pw", false);
		PrefsActivity screen = screen();
		// The back key is handled (true) by opening the logout dialog.
		assertTrue(MenuUtil.processBackKey(screen));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.confirm_logout), shadowOf(dialog).getMessage().toString());
		assertEquals(string(R.string.btn_home), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(string(R.string.btn_logout), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// The negative button only closes the dialog; the screen stays.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(screen.isFinishing());

		// Home: tracking stops, home opens over a cleared stack
		drainStarted(screen);
		// Home stops TrackingService, starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP set and
		// finishes this screen.
		MenuUtil.processBackKey(screen);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(TrackingService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		// Logout: back to the login screen, and the server's session ends
		PrefsActivity other = screen();
		drainStarted(other);
		MenuUtil.processBackKey(other);
		// The neutral button logs out: the login screen opens and this one finishes.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
		// The logout reaches the server asynchronously, so the wait polls until a call is answered
		// with "session expired". Checked exceptions are wrapped because the lambda cannot throw
		// them.
		waitFor(() -> {
			try {
				return "session expired".equals(call("void").optString("msg"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
