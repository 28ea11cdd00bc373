package com.quasatec.client.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasatec.client.android.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Logs in through the login screen and locates at a stop the way the app does. */
public abstract class AtStopTestBase extends AppTestBase {

	/** 15路 towards 光谷广场 (102, 108, 113, 114) at 东湖路, where K2路 (51) runs the same way and
	 * 15路 (42) and K2路 (52) the opposite way. */
	static final int TRACK = 41, STOP = 113;

	interface Calls {
		void run() throws Exception;
	}

	/** Locates at the stop as the app does (see locate) and opens the at-stop screen it starts. */
	static AtStopActivity locateAtStop(int trackId, int stopId) throws Exception {
		locate(trackId, stopId, 0, false);
		return open(started(AtStopActivity.class));
	}

	static AtStopActivity open(Intent intent) {
		return Robolectric.buildActivity(AtStopActivity.class, intent).setup().get();
	}

	static AtStopActivity newRiderAtStop() throws Exception {
		signIn(newUser("pw"), "pw", false);
		return locateAtStop(TRACK, STOP);
	}

	/** Runs the calls in a new rider's session, then puts the current session back. */
	static void asOtherRider(Calls calls) throws Exception {
		List<Cookie> saved = new ArrayList<Cookie>(HttpHelper.client.getCookieStore().getCookies());
		HttpHelper.client.getCookieStore().clear();
		outsideLogin(null);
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

	static StopConditionActivity conditions(AtStopActivity host) {
		return (StopConditionActivity) host.getLocalActivityManager().getActivity("tab1");
	}

	/** The list's row views as laid out now. */
	static List<View> rows(ListView list) {
		idleFor(100);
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
