/*
 * Robolectric tests of the login screen: registering in the sliding drawer, logging in with and
 * without remembering the password, a wrong password and the guest path. Each test builds a fresh
 * LoginActivity, types into its fields and clicks a button. It then waits either for an alert or
 * for the activity to finish. Results are read from the alert text, the next started activity, the
 * preferences and the session that BcEnv stores.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	private LoginActivity open() {
		// setup() runs the lifecycle through resume, so fields refilled from storage are already
		// in place.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(LoginActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String alertAfter(LoginActivity a, int button) throws Exception {
		// Resetting first means an alert left from an earlier step cannot satisfy the wait below.
		ShadowAlertDialog.reset();
		a.findViewById(button).performClick();
		waitFor(() -> latestAlert() != null);
		return shadowOf(latestAlert()).getMessage().toString();
	}

	@Test
	public void registerInTheDrawer() throws Exception {
		LoginActivity a = open();
		SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.drawer);
		drawer.open();
		Button register = (Button) a.findViewById(R.id.btnRegister);
		// The suffix varies with the clock, so the name differs from run to run.
		String name = "新乘客" + System.nanoTime() % 100000;
		type(a, R.id.txtRegUserName, name);
		type(a, R.id.txtRegPassword, "secret");
		// Register stays disabled until the confirm field has text. It is then enabled even when
		// the two passwords differ, and the click reports the mismatch.
		assertFalse(register.isEnabled());
		type(a, R.id.txtRegPassword2, "other");
		assertTrue(register.isEnabled());

		assertEquals("两次输入的密码不一致", alertAfter(a, R.id.btnRegister));
		// A mismatch keeps what was typed in the user name field.
		assertEquals(name, text(a, R.id.txtRegUserName));

		type(a, R.id.txtRegPassword2, "secret");
		register.performClick();
		// A successful registration fills the login account field with the new name. The wait ends
		// there; the register fields are then cleared and the drawer closed.
		waitFor(() -> text(a, R.id.txtAccount).equals(name));
		assertEquals("", text(a, R.id.txtRegUserName));
		assertEquals("", text(a, R.id.txtRegPassword));
		assertFalse(drawer.isOpened());

		drawer.open();
		type(a, R.id.txtRegUserName, name);
		type(a, R.id.txtRegPassword, "x");
		type(a, R.id.txtRegPassword2, "x");
		// Registering the same name a second time is refused with an alert that names it.
		assertEquals("用户名" + name + "已被注册", alertAfter(a, R.id.btnRegister));
	}

	@Test
	public void loginOpensIntroFirstThenHomeAndRemembers() throws Exception {
		String name = newUser("pw1");
		LoginActivity a = open();
		type(a, R.id.txtAccount, name);
		type(a, R.id.txtpwd, "pw1");
		a.findViewById(R.id.btnLogin).performClick();
		// A successful login finishes the screen after starting the next one.
		waitFor(a::isFinishing);

		Intent next = shadowOf(a).getNextStartedActivity();
		// On first login the intro opens next, and its json extra carries the cities.
		assertEquals(IntroActivity2.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("json").contains("\"cities\""));
		assertEquals(name, BcEnv.getUserName(a));
		// A uid above 0 marks a signed-in user; the wrong-password test expects -1 when there is
		// none.
		assertTrue(BcEnv.getUid(a) > 0);
		assertFalse(BcEnv.isAnonymous(a));
		assertEquals("江城", BcEnv.getUser(a).getCityName());
		assertEquals(1, BcEnv.getUser(a).getLevel());
		assertEquals(2, BcEnv.getCityIds(a).length);
		assertEquals(0, BcEnv.getAdminLineIndices(a).length);

		// the intro has been seen: the next login opens home, with name and password refilled;
		// the password is kept only as its MD5
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("prefShowIntro", false).commit();
		// No stored preference value equals the plain password.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getAll().containsValue("pw1"));
		LoginActivity again = open();
		assertEquals(name, text(again, R.id.txtAccount));
		// Only non-empty is checked, since the refilled field holds the stored form rather than
		// what was typed.
		assertTrue(text(again, R.id.txtpwd).length() > 0);
		again.findViewById(R.id.btnLogin).performClick();
		waitFor(again::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notRememberedPasswordIsNotRefilled() throws Exception {
		String name = newUser("pw2");
		LoginActivity a = open();
		type(a, R.id.txtAccount, name);
		type(a, R.id.txtpwd, "pw2");
		((CheckBox) a.findViewById(R.id.chkRemember)).setChecked(false);
		a.findViewById(R.id.btnLogin).performClick();
		waitFor(a::isFinishing);

		LoginActivity again = open();
		assertEquals(name, text(again, R.id.txtAccount));
		// The name is refilled but the password field is left empty, and the box comes back
		// unchecked.
		assertEquals("", text(again, R.id.txtpwd));
		assertFalse(((CheckBox) again.findViewById(R.id.chkRemember)).isChecked());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String name = newUser("right");
		LoginActivity a = open();
		type(a, R.id.txtAccount, name);
		type(a, R.id.txtpwd, "wrong");
		assertEquals("用户名或密码错误", alertAfter(a, R.id.btnLogin));
		assertFalse(a.isFinishing());
		// A refused login starts nothing and leaves the screen open.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(-1, BcEnv.getUid(a));
	}

	@Test
	public void guestGetsAnAnonymousSession() throws Exception {
		LoginActivity a = open();
		a.findViewById(R.id.btnGuest).performClick();
		waitFor(a::isFinishing);
		assertTrue(BcEnv.isAnonymous(a));
		assertTrue(BcEnv.getUser(a).isAnonymous());
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// The toast uses a custom view, so its text is read from the R.id.text view inside it.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_guest_tips), toast.getText().toString());
	}
}
