/*
 * Tests the three-page intro shown after a login that asks for it. The tests cover each page's
 * content, the title and the buttons while paging, and the last page's city and trace-mode
 * spinners. Go saves the city code and trace mode and turns the intro off. With the same city it
 * opens home directly; with another city it first demands a logout through a dialog, after which
 * the next login arrives in the new city with the intro starting there.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.quasatec.client.android.util.BcEnv;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class IntroTest extends AppTestBase {

	private static IntroActivity2 intro() throws Exception {
		// The third argument true makes login return the intro instead of home.
		return (IntroActivity2) login(newUser("pw"), "pw", true);
	}

	private static String page(IntroActivity2 a, int id) throws Exception {
		String url = shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
		// Stripping the asset URL prefix turns the WebView's last URL into a path the AssetManager
		// can open.
		InputStream in = a.getAssets().open(url.replace("file:///android_asset/", ""));
		// The "\\A" delimiter makes the Scanner return the whole stream as a single token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private static void assertButtons(IntroActivity2 a, int prev, int next, int go) {
		assertEquals(prev, a.findViewById(R.id.btnPrev).getVisibility());
		assertEquals(next, a.findViewById(R.id.btnNext).getVisibility());
		assertEquals(go, a.findViewById(R.id.btnGo).getVisibility());
	}

	/** On the last page, the spinners hold the login reply's cities and the trace modes. */
	private static IntroActivity2 lastPage(String city, int traceMode) throws Exception {
		IntroActivity2 a = intro();
		a.findViewById(R.id.btnNext).performClick();
		a.findViewById(R.id.btnNext).performClick();
		Spinner cities = (Spinner) a.findViewById(R.id.spnCities);
		// The spinner holds the two cities from the login reply, with 江城 selected first.
		assertEquals(2, cities.getCount());
		assertEquals("江城", cities.getSelectedItem());
		for (int i = 0; i < cities.getCount(); i++) {
			// A city name that matches no entry leaves 江城 selected.
			if (cities.getItemAtPosition(i).equals(city)) {
				cities.setSelection(i);
			}
		}
		Spinner modes = (Spinner) a.findViewById(R.id.spnTraceModes);
		// The spinner holds one entry per traceModes string, and traceMode is the index selected.
		assertEquals(a.getResources().getStringArray(R.array.traceModes).length, modes.getCount());
		modes.setSelection(traceMode);
		return a;
	}

	@Test
	public void threePagesWithPrevNextAndPageTitle() throws Exception {
		IntroActivity2 a = intro();
		assertTrue(page(a, R.id.page01).contains("公交族"));
		assertTrue(page(a, R.id.page02).contains("公交币"));
		assertTrue(page(a, R.id.page03).contains("城市"));
		assertEquals("使用引导（第1页，共3页）", a.getTitle().toString());
		// On the first page, prev is INVISIBLE and still keeps its space, while go is GONE.
		assertButtons(a, View.INVISIBLE, View.VISIBLE, View.GONE);

		a.findViewById(R.id.btnNext).performClick();
		assertEquals("使用引导（第2页，共3页）", a.getTitle().toString());
		assertButtons(a, View.VISIBLE, View.VISIBLE, View.GONE);

		a.findViewById(R.id.btnNext).performClick();
		assertEquals("使用引导（第3页，共3页）", a.getTitle().toString());
		// On the last page, next gives way to go.
		assertButtons(a, View.VISIBLE, View.GONE, View.VISIBLE);
		assertTrue(a.findViewById(R.id.spnCities).isShown());

		a.findViewById(R.id.btnPrev).performClick();
		a.findViewById(R.id.btnPrev).performClick();
		assertEquals("使用引导（第1页，共3页）", a.getTitle().toString());
		assertButtons(a, View.INVISIBLE, View.VISIBLE, View.GONE);
	}

	@Test
	public void goWithTheSameCitySavesChoicesAndOpensHome() throws Exception {
		IntroActivity2 a = lastPage("江城", 1);
		a.findViewById(R.id.btnGo).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// 江城 is stored as city code "10", and the trace mode as the string form of its index.
		assertEquals("10", prefs.getString("prefCityCode", null));
		assertEquals("1", prefs.getString("prefTraceMode", null));
		assertFalse(prefs.getBoolean("prefShowIntro", true));
		assertTrue(a.isFinishing());
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getStringExtra("json").contains("\"cities\""));
		// The home intent carries the login reply, including its cities, with CLEAR_TOP set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void anotherCityLogsOutAndTheNextLoginIsThere() throws Exception {
		IntroActivity2 a = lastPage("海城", 0);
		String name = BcEnv.getUserName(a);
		a.findViewById(R.id.btnGo).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// 海城 is stored as "20". The choices are saved before the logout dialog appears.
		assertEquals("20", prefs.getString("prefCityCode", null));
		assertEquals("0", prefs.getString("prefTraceMode", null));
		assertFalse(prefs.getBoolean("prefShowIntro", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.pref_city_logout), shadowOf(dialog).getMessage().toString());
		// The dialog cannot be cancelled, and the intro stays open until it is confirmed.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(a.isFinishing());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		LoginActivity again = next(a, LoginActivity.class);
		// the login screen sends the new city; the intro, shown again, starts from it
		prefs.edit().putBoolean("prefShowIntro", true).commit();
		again.findViewById(R.id.btnLogin).performClick();
		waitFor(again::isFinishing);
		assertEquals(name, BcEnv.getUserName(again));
		assertEquals("海城", BcEnv.getUser(again).getCityName());
		IntroActivity2 b = next(again, IntroActivity2.class);
		assertEquals("海城", ((Spinner) b.findViewById(R.id.spnCities)).getSelectedItem());
		assertEquals(0, ((Spinner) b.findViewById(R.id.spnTraceModes)).getSelectedItemPosition());
		b.findViewById(R.id.btnNext).performClick();
		b.findViewById(R.id.btnNext).performClick();
		ShadowAlertDialog.reset();
		b.findViewById(R.id.btnGo).performClick();
		// With the city unchanged no dialog appears, and home opens directly.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(HomeActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}
}
