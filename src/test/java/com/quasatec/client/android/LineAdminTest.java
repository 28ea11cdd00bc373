/*
 * Tests that a line's administrator can edit its notice. The menu of the settings screen offers
 * line admin only to administrators; its chooser lists the lines they hold, and the chosen one
 * opens LineAdminActivity. Submitting text with an expiry set through the date and time pickers
 * makes the notice appear in locate replies for that line's tracks until it expires; an expiry in
 * the past clears it.
 */
package com.quasatec.client.android;

import static com.quasatec.client.android.MenuShareTest.drainStarted;
import static com.quasatec.client.android.MenuShareTest.screen;
import static com.quasatec.client.android.MenuShareTest.select;
import static com.quasatec.client.android.MenuShareTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;


import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A line's administrator edits its notice, which the line's stops then show until it expires. */
public class LineAdminTest extends AppTestBase {

	/** Opens the line admin screen through the menu's chooser of the rider's lines. */
	static LineAdminActivity openFromMenu(String lineName) throws Exception {
		PrefsActivity screen = screen();
		// Menu item 17 is line admin. Earlier started intents are drained so the next one comes
		// from the chooser.
		RoboMenu menu = menu(screen);
		assertEquals(string(R.string.menu_line_admin), menu.findItem(17).getTitle().toString());
		drainStarted(screen);
		select(screen, menu, 17);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.admin_chooser_title), shadowOf(chooser).getTitle().toString());
		// The chooser lists exactly the lines the rider administers, here just one.
		assertEquals(Arrays.asList(lineName), Arrays.asList(shadowOf(chooser).getItems()));
		shadowOf(chooser).clickOnItem(0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(LineAdminActivity.class.getName(), intent.getComponent().getClassName());
		LineAdminActivity a = Robolectric.buildActivity(LineAdminActivity.class, intent).setup().get();
		// A progress dialog shows while the current notice loads; the screen is returned only
		// after it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return a;
	}

	/** Picks the expiry with the date and time pickers, then submits. */
	static void submit(LineAdminActivity a, String message, Calendar until) throws Exception {
		((EditText) a.findViewById(R.id.txtMessage)).setText(message);
		a.findViewById(R.id.btnMessageValidToDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, as the DatePicker expects, so they pass through unchanged.
		date.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
		click(date, DatePickerDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.btnMessageValidToTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(until.get(Calendar.HOUR_OF_DAY), until.get(Calendar.MINUTE));
		click(time, TimePickerDialog.BUTTON_POSITIVE);
		// The toast is reset so the wait ends only on the toast raised by this submit.
		ShadowToast.reset();
		((Button) a.findViewById(R.id.btnSubmit)).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("线路公告已更新", toast());
	}

	@Test
	public void adminSetsTheLineNoticeShownAtItsStopsUntilItExpires() throws Exception {
		String name = newUser("pw");
		signIn(name, "pw", false);
		// Before admin rights are granted, the menu has no item 17.
		assertNull(menu(screen()).findItem(17));
		JSONObject reply = call("applyAdmin", "trackId", 12);
		assertTrue(reply.toString(), reply.getBoolean("success"));
		// Signing in again fetches the new rights, so the menu gains the admin item.
		signIn(name, "pw", false);

		LineAdminActivity a = openFromMenu("1路");
		assertEquals(String.format(string(R.string.admin_title), "1路"), text(a, R.id.lblTitle));
		// With no notice yet, the message is empty and the date button shows its placeholder text.
		assertEquals("", text(a, R.id.txtMessage));
		assertEquals(string(R.string.admin_line_select_date), text(a, R.id.btnMessageValidToDate));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 23);
		tomorrow.set(Calendar.MINUTE, 30);
		submit(a, "明早改道", tomorrow);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
		// After submitting, the buttons show the picked expiry as yyyy-MM-dd and HH:mm.
		assertEquals(day, text(a, R.id.btnMessageValidToDate));
		assertEquals("23:30", text(a, R.id.btnMessageValidToTime));

		// the line's stops in both directions show it; another line's don't
		assertEquals("明早改道", locate(12, 104, 0, false).getString("lineMessage"));
		assertTrue(locate(11, 102, 0, false).getLong("lineMessageTime") > 0);
		assertEquals("", locate(21, 103, 0, false).getString("lineMessage"));

		// opened again, the screen shows what the server keeps
		LineAdminActivity again = openFromMenu("1路");
		assertEquals("明早改道", text(again, R.id.txtMessage));
		assertEquals(day, text(again, R.id.btnMessageValidToDate));
		assertEquals("23:30", text(again, R.id.btnMessageValidToTime));

		// an expiry in the past ends the notice
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		submit(again, "旧公告", past);
		assertEquals("", locate(11, 101, 0, false).getString("lineMessage"));
		// The back button finishes the screen.
		again.findViewById(R.id.btnBack).performClick();
		assertTrue(again.isFinishing());
	}
}
