/*
 * Runs core checks under Robolectric: the launcher entry leads to the login form, stops and tracks
 * read back from BcEnv match the ones stored, MD5_32 returns lowercase hex, and requests sent
 * through HttpHelper or QuasatecAsyncTask reach the server. The tests share state only through the
 * application context. The two network tests need the server that HttpHelper calls to answer.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.util.BcTrack;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.MD5;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CoreTest extends AppTestBase {

	@Test
	public void launcherShowsLoginForm() {
		Context app = RuntimeEnvironment.getApplication();
		// The intent matches what a home screen sends, so resolveActivity picks this package's
		// launcher activity; the same intent then starts LoginActivity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		assertEquals(LoginActivity.class.getName(), launcher);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
		// isShown needs the view and every ancestor to be visible, so each of these five controls
		// must be on screen, not merely in the layout.
		for (int id : new int[] { R.id.txtAccount, R.id.txtpwd, R.id.btnLogin, R.id.btnGuest, R.id.chkRemember }) {
			assertTrue(login.findViewById(id).isShown());
		}
		// Before any input, "remember" starts checked, register is disabled and the invitation
		// text takes no space.
		assertTrue(((CheckBox) login.findViewById(R.id.chkRemember)).isChecked());
		assertFalse(login.findViewById(R.id.btnRegister).isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.txtRegInvitation).getVisibility());
	}

	/** StatusUtil finds the current stop and a track's direction in separate reads of the state; a cleared stop list has none. */
	@Test
	public void stopsAndTracksEqualByIdAcrossReads() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<BcStop> stops = new ArrayList<BcStop>();
		for (int id = 1; id <= 3; id++) {
			BcStop s = new BcStop();
			s.setId(id);
			s.setName("stop" + id);
			BcTrack t = new BcTrack();
			t.setId(10 + id);
			t.setName("line" + id);
			t.setLastStopName("end");
			s.getTracks().add(t);
			s.getSamePassTracks().add(t);
			stops.add(s);
		}
		BcEnv.setCurrentTrackStops(ctx, stops);
		BcEnv.setStopId(ctx, 2);

		// Each BcEnv call is a separate read. Ids ran 1 to 3, so stop 2 sits at index 1, and
		// indexOf finds it there only through equals.
		assertEquals(1, BcEnv.getCurrentTrackStops(ctx).indexOf(BcEnv.getCurrentStop(ctx)));
		BcTrack sameAsStored = BcEnv.getCurrentTrackStops(ctx).get(1).getTracks().get(0);
		assertTrue(BcEnv.getCurrentStop(ctx).getSamePassTracks().contains(sameAsStored));
		// Stop 1's track has id 11 and stop 2's same-pass track has id 12, so tracks with
		// different ids must not match.
		assertFalse(BcEnv.getCurrentStop(ctx).getSamePassTracks().contains(stops.get(0).getTracks().get(0)));
		assertEquals("stop2", BcEnv.getCurrentStop(ctx).toString());

		BcEnv.setCurrentTrackStops(ctx, null);
		assertNull(BcEnv.getCurrentStop(ctx));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// These are the well-known MD5 digests of "abc" and of the empty string, written as 32
		// lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.MD5_32("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.MD5_32(""));
	}

	/** The request JSON travels URL-encoded, so names with &, =, + and Chinese arrive whole. */
	@Test
	public void requestReachesItsServiceWithItsJson() throws Exception {
		HttpHelper http = new HttpHelper(RuntimeEnvironment.getApplication());
		// The nanoTime suffix keeps each run's username new, so register succeeds even where
		// earlier accounts remain. The name also holds characters that URL encoding must carry
		// intact.
		String name = "乘客&a=b+c " + System.nanoTime();
		QuasatecJSONRequest register = new QuasatecJSONRequest("register");
		register.put("username", name);
		register.put("password", "p w&");
		register.put("password2", "p w&");
		assertTrue(http.executeRequest(register).getBoolean("success"));

		QuasatecJSONRequest login = new QuasatecJSONRequest("login");
		login.put("username", name);
		// Register sent the password as typed, but login sends its MD5_32 digest; success shows
		// the server pairs the two.
		login.put("password", MD5.MD5_32("p w&"));
		JSONObject reply = http.executeRequest(login);
		// The reply text becomes the failure message, so a refused login shows what the server
		// answered.
		assertTrue(reply.toString(), reply.getBoolean("success"));
		assertEquals(name, reply.getString("username"));
	}

	/** A reply that is no JSON (here a service the server lacks) ends in doFailed, also when no dialog shows. */
	@Test
	public void failedRequestReachesDoFailed() throws Exception {
		// A one-element array lets the anonymous task set a flag that the lambda below reads,
		// because captured locals must be effectively final.
		final boolean[] failed = { false };
		new QuasatecAsyncTask(RuntimeEnvironment.getApplication(), false) {
			@Override
			protected void doWork(JSONObject result) {
			}

			@Override
			protected void doFailed(JSONObject result) {
				// The flag is set only when doFailed receives null, the case where the reply could
				// not be read as JSON.
				failed[0] = result == null;
			}
		}.execute(new QuasatecJSONRequest("nosuch"));
		// execute returns before the reply arrives, so the test waits until the callback has run.
		waitFor(() -> failed[0]);
	}
}
