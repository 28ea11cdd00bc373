package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.MD5;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.StatusUtil;
import com.quasatec.server.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// As on Android, whose URLConnection.getContent has no image handlers: the stream itself.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					contentReader = Thread.currentThread();
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	/** The thread that last read a URL's content (the history map's download). */
	static volatile Thread contentReader;

	private static int users;

	@Before
	public void resetApp() throws Exception {
		// BcEnv and the HTTP client keep their state in static fields, which outlive a test.
		ReflectionHelpers.setStaticField(BcEnv.class, "obj", null);
		ReflectionHelpers.setStaticField(BcEnv.class, "favoriteArray", null);
		HttpHelper.client.getCookieStore().clear();
		// What the framework needs to start a tab's activity.
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		for (Field f : Flags.class.getFields()) {
			if (f.getName().startsWith("FLAG_")) {
				flags.setFlag((String) f.get(null), false);
			}
		}
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Runs the main looper until the condition holds; server calls finish on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** A new user's name, registered on the server. */
	protected static String newUser(String password) throws Exception {
		String name = "rider" + (++users) + "_" + System.nanoTime() % 100000;
		callSucceeding("register", "username", name, "password", password, "password2", password);
		return name;
	}

	/** A registered user, logged in outside the app (in the city of that code, or the default one if null). */
	protected static String outsideLogin(String city) throws Exception {
		String name = newUser("pw");
		callSucceeding("login", "username", name, "password", MD5.MD5_32("pw"), "cityCode", city);
		return name;
	}

	/** A request in the current session, sent through the app's HttpHelper: the service, then its keys and values. */
	protected static JSONObject call(String service, Object... keyValues) throws Exception {
		QuasatecJSONRequest req = new QuasatecJSONRequest(service);
		for (int i = 0; i < keyValues.length; i += 2) {
			req.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new HttpHelper(RuntimeEnvironment.getApplication()).executeRequest(req);
	}

	/** A request as call sends it, which the server must accept. */
	protected static JSONObject callSucceeding(String service, Object... keyValues) throws Exception {
		JSONObject reply = call(service, keyValues);
		assertTrue(reply.toString(), reply.getBoolean("success"));
		return reply;
	}

	/** The activity that the given one started, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Started activity intents are recorded app-wide; skips to the next one of that class. */
	protected static Intent started(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		fail("not started: " + type.getSimpleName());
		return null;
	}

	/**
	 * Logs in through the login screen, as a guest if name is null; the intro is skipped unless
	 * showIntro. Returns the intent of the screen it started, the intro or home.
	 */
	protected static Intent signIn(String name, String password, boolean showIntro) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefShowIntro", showIntro).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		if (name == null) {
			login.findViewById(R.id.btnGuest).performClick();
		} else {
			((EditText) login.findViewById(R.id.txtAccount)).setText(name);
			((EditText) login.findViewById(R.id.txtpwd)).setText(password);
			login.findViewById(R.id.btnLogin).performClick();
		}
		waitFor(login::isFinishing);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals((showIntro ? IntroActivity2.class : HomeActivity.class).getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Logs in as signIn does and returns the started IntroActivity2 or HomeActivity, created and resumed. */
	protected static Activity login(String name, String password, boolean showIntro) throws Exception {
		Class<? extends Activity> type = showIntro ? IntroActivity2.class : HomeActivity.class;
		return Robolectric.buildActivity(type, signIn(name, password, showIntro)).setup().get();
	}

	/**
	 * Locates the rider as the app's locate screens do: a QuasatecAsyncTask sends locateById (with
	 * the destination unless destStopId is 0) and its doWork hands the reply to StatusUtil.onLocated,
	 * which starts the at-stop or on-bus screen. Returns the reply as the server sent it.
	 */
	protected static JSONObject locate(int trackId, int stopId, int destStopId, boolean onBus) throws Exception {
		final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		final JSONObject[] reply = new JSONObject[1];
		QuasatecJSONRequest req = new QuasatecJSONRequest("locateById");
		req.put("trackid", trackId);
		req.put("stopid", stopId);
		if (destStopId != 0) {
			req.put("destStopid", destStopId);
		}
		req.put("onBus", onBus);
		req.put("extraResponse", 768);
		new QuasatecAsyncTask(from) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				reply[0] = new JSONObject(result.toString());
				StatusUtil.onLocated(from, result, onBus);
			}
		}.execute(req);
		waitFor(from::isFinishing);
		return reply[0];
	}

	/** The options menu's first group, as a screen's onCreateOptionsMenu builds it. */
	protected static RoboMenu menu(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		MenuUtil.addGroup1(screen, menu);
		return menu;
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper on for that long, its timers included. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks the activity's view, then runs what that posted. */
	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Presses the dialog's button; its handler runs on the main looper. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row view that the list's adapter draws now for the position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The latest toast's text, or null. */
	protected static String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return null;
		}
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Switches the host to its tab at index and returns that tab's activity. */
	protected static Activity tab(TabActivity host, int index) {
		host.getTabHost().setCurrentTab(index);
		idle();
		return host.getLocalActivityManager().getActivity(host.getTabHost().getCurrentTabTag());
	}

	/** The latest AlertDialog, or null while there is none or it is a server call's progress dialog. */
	protected static AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}
}
