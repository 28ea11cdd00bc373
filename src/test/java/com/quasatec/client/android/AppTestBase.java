package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.server.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	}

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
			shadowOf(Looper.getMainLooper()).idle();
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
		QuasatecJSONRequest req = new QuasatecJSONRequest("register");
		req.put("username", name);
		req.put("password", password);
		req.put("password2", password);
		JSONObject reply = new HttpHelper(RuntimeEnvironment.getApplication()).executeRequest(req);
		assertEquals(reply.toString(), true, reply.getBoolean("success"));
		return name;
	}

	/** The activity that the given one started, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in through the login screen; the intro is skipped unless showIntro. */
	protected static Activity login(String name, String password, boolean showIntro) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putBoolean("prefShowIntro", showIntro).commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtAccount)).setText(name);
		((EditText) login.findViewById(R.id.txtpwd)).setText(password);
		((Button) login.findViewById(R.id.btnLogin)).performClick();
		waitFor(() -> login.isFinishing());
		return showIntro ? next(login, IntroActivity2.class) : next(login, HomeActivity.class);
	}
}
