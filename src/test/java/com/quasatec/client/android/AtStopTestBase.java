package com.quasatec.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.MD5;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.StatusUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logs in through the login screen and locates at a stop the way the app does. */
public abstract class AtStopTestBase extends AppTestBase {

	/** 15路 towards 光谷广场 (102, 108, 113, 114) at 东湖路, where K2路 (51) runs the same way and
	 * 15路 (42) and K2路 (52) the opposite way. */
	static final int TRACK = 41, STOP = 113;

	/** The login screen of the last login, a real activity to locate from. */
	static LoginActivity login;

	interface Calls {
		void run() throws Exception;
	}

	static String uniqueName(String prefix) {
		return prefix + System.nanoTime() % 1000000;
	}

	static void register(String name) throws Exception {
		call("register", "username", name, "password", "pw", "password2", "pw");
	}

	/** Logs in through the login screen (intro off), which then starts Home. */
	static LoginActivity loginAs(String name) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefShowIntro", false).commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.txtAccount)).setText(name);
		((TextView) login.findViewById(R.id.txtpwd)).setText("pw");
		login.findViewById(name == null ? R.id.btnGuest : R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		started(HomeActivity.class);
		return login;
	}

	/** Sends locateById as the app does and hands the reply to onLocated, which opens the at-stop
	 * screen; returns that screen. */
	static AtStopActivity locate(final Activity from, int trackId, int stopId) throws Exception {
		QuasatecAsyncTask task = new QuasatecAsyncTask(from) {
			@Override
			protected void doWork(JSONObject result) {
				StatusUtil.onLocated(from, result, false);
			}
		};
		task.execute(new QuasatecJSONRequest("locateById").put("trackid", trackId).put("stopid", stopId)
				.put("onBus", false).put("extraResponse", 768));
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return open(started(AtStopActivity.class));
	}

	static AtStopActivity open(Intent intent) {
		return Robolectric.buildActivity(AtStopActivity.class, intent).setup().get();
	}

	static AtStopActivity newRiderAtStop(String prefix) throws Exception {
		String name = uniqueName(prefix);
		register(name);
		return locate(loginAs(name), TRACK, STOP);
	}

	/** Runs the calls in a new rider's session, then puts the current session back. */
	static void asOtherRider(Calls calls) throws Exception {
		List<Cookie> saved = new ArrayList<Cookie>(HttpHelper.client.getCookieStore().getCookies());
		HttpHelper.client.getCookieStore().clear();
		String name = uniqueName("other");
		register(name);
		call("login", "username", name, "password", MD5.MD5_32("pw"));
		calls.run();
		HttpHelper.client.getCookieStore().clear();
		for (Cookie c : saved) {
			HttpHelper.client.getCookieStore().addCookie(c);
		}
	}

	/** Uploads one event of the current session's rider. */
	static void report(int type, int trackId, int stopId, long time) throws Exception {
		call("uploadEvents", "events", new JSONArray().put(new JSONObject().put("trackId", trackId)
				.put("stopId", stopId).put("type", type).put("time", time)));
	}

	/** A service call in the current session, for setup and checks. */
	static JSONObject call(String service, Object... keyValues) throws Exception {
		QuasatecJSONRequest req = new QuasatecJSONRequest(service);
		for (int i = 0; i < keyValues.length; i += 2) {
			req.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new HttpHelper(RuntimeEnvironment.getApplication()).executeRequest(req);
	}

	/** Started activity intents are recorded app-wide; skips to the next one of that class. */
	static Intent started(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		fail("not started: " + type.getSimpleName());
		return null;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The latest toast's text, or null. */
	static String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return null;
		}
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static StopConditionActivity conditions(AtStopActivity host) {
		return (StopConditionActivity) host.getLocalActivityManager().getActivity("tab1");
	}

	/** The list's row views as laid out now. */
	static List<View> rows(ListView list) {
		idle(100);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** All views under the parent, depth first. */
	static List<View> views(View parent) {
		List<View> all = new ArrayList<View>();
		all.add(parent);
		if (parent instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) parent).getChildAt(i)));
			}
		}
		return all;
	}
}
