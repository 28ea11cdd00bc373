/*
 * Tests three of the at-stop screen's tabs (arrival history, bus-pass reporting and discussion) as
 * a new rider located by newRiderAtStop at TRACK and STOP. Each tab's embedded activity is reached
 * with tab(host, index). Other riders' reports are written to the server with asOtherRider before
 * the screen opens, so the tabs load them from there. Results are read from the views, from the
 * events queued in BcEnv and, for posts, from the user record after a fresh sign-in.
 */
package com.quasatec.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AtStopTabsTest extends AtStopTestBase {

	/** Whether each bus in the table row is the coloured one. */
	static List<Boolean> buses(TableRow row) {
		// Child 0 of a history row is the date cell, so counting starts at 1; a row with a date
		// and four bus images yields four flags.
		List<Boolean> buses = new ArrayList<Boolean>();
		for (int i = 1; i < row.getChildCount(); i++) {
			// A bus counts as coloured when its drawable was created from R.drawable.bus_color.
			buses.add(shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.bus_color);
		}
		return buses;
	}

	@Test
	public void arrivalHistoryShowsRecentDatesByLead() throws Exception {
		long yesterday = System.currentTimeMillis() - 24 * 3600000L;
		// a bus came here yesterday seven minutes after this time of day
		asOtherRider(() -> report(3, TRACK, STOP, yesterday + 7 * 60000));
		AtStopActivity host = newRiderAtStop();
		Activity history = tab(host, 1);
		TableLayout table = (TableLayout) history.findViewById(R.id.table);
		// The table fills asynchronously, so the test polls until the first row appears.
		waitFor(() -> table.getChildCount() > 0);
		assertEquals("最近7天15路在本站的到站情况", text(history.getWindow().getDecorView(), R.id.lblHistoryPrompt));
		assertEquals(Arrays.asList("日期", "5分钟内", "10分钟内", "15分钟内", "30分钟内"),
				AtStopTest.texts(table.getChildAt(0)));
		// One header row plus one row for each of the last seven days.
		assertEquals(8, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(1);
		assertEquals(new SimpleDateFormat("MM-dd").format(new Date(yesterday)), AtStopTest.texts(first).get(0));
		// Seven minutes after this time of day is outside 5 minutes but within 10, 15 and 30,
		// giving false, true, true, true.
		assertEquals(Arrays.asList(false, true, true, true), buses(first));
		// The day before yesterday had no report, so every column is empty.
		assertEquals(Arrays.asList(false, false, false, false), buses((TableRow) table.getChildAt(2)));

		Button refresh = (Button) history.findViewById(R.id.btnRefresh);
		assertEquals("刷新 (" + new SimpleDateFormat("HH:mm").format(new Date()) + ")", refresh.getText().toString());
		// Dropping the last row and waiting for eight again shows that refresh rebuilds the whole
		// table.
		table.removeViewAt(7);
		refresh.performClick();
		waitFor(() -> table.getChildCount() == 8);
	}

	@Test
	public void busPassReportsTheCheckedTracks() throws Exception {
		AtStopActivity host = newRiderAtStop();
		Activity pass = tab(host, 2);
		View root = pass.getWindow().getDecorView();
		assertEquals("反向线路 (2)", text(root, R.id.lblOppositeTitle));
		assertEquals("同向线路 (2)", text(root, R.id.lblSameTitle));
		TableLayout opposite = (TableLayout) pass.findViewById(R.id.layoutOppositeDirTracks);
		CheckBox line15back = (CheckBox) ((TableRow) opposite.getChildAt(0)).getChildAt(0);
		CheckBox k2back = (CheckBox) ((TableRow) opposite.getChildAt(1)).getChildAt(0);
		CheckBox k2 = (CheckBox) ((TableRow) ((TableLayout) pass.findViewById(R.id.layoutSameDirTracks)).getChildAt(1))
				.getChildAt(0);
		assertEquals(Arrays.asList("15路", "K2路", "K2路"),
				Arrays.asList(line15back.getText().toString(), k2back.getText().toString(), k2.getText().toString()));
		Button report = (Button) pass.findViewById(R.id.btnBusPass);
		// Reporting stays disabled until at least one track box is checked.
		assertFalse(report.isEnabled());

		// a long press first asks when
		k2.performClick();
		assertTrue(report.isEnabled());
		report.performLongClick();
		AlertDialog when = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("车辆是什么时候经过的？", shadowOf(when).getTitle().toString());
		shadowOf(when).clickOnItem(0);
		// Index 0 is the locate event, so the first pass report is at index 1.
		BcEvent passed = BcEnv.getEvents(host).get(1);
		assertEquals(51, passed.getTrackId());
		assertEquals(4, passed.getType());
		long ago = BcEnv.getServerTime(host).getTime() - passed.getTime().getTime();
		// The first dialog item backdates the pass by one minute; the extra 10 s allows for time
		// passing during the test.
		assertTrue(ago >= 60000 && ago < 70000);
		// After a report the box is unchecked and the button disabled again.
		assertFalse(k2.isChecked());
		assertFalse(report.isEnabled());
		idleFor(1500);
		assertEquals("同向K2路经过已确认\n公交币+1", toast());

		line15back.performClick();
		k2back.performClick();
		report.performClick();
		idleFor(1500);
		// Two checked tracks give the plural confirmation and two coins.
		assertEquals("2车经过已确认\n公交币+2", toast());
		// The locate, the first pass and the two passes just reported.
		assertEquals(4, BcEnv.getEvents(host).size());

		// the conditions' live mode counts the passes of K2路 both ways
		StopConditionActivity sc = (StopConditionActivity) tab(host, 0);
		((ToggleButton) sc.findViewById(R.id.btnMode)).performClick();
		View k2row = AtStopTest.row(sc, 2);
		assertEquals("1", text(k2row, R.id.lblDistInStop));
		assertEquals("1", text(k2row, R.id.lblCrowdLevel));
	}

	@Test
	public void discussionListsAndPostsOnTheCurrentBoard() throws Exception {
		AtStopActivity host = newRiderAtStop();
		int before = BcEnv.getUser(host).getNumMessages();
		Activity talk = tab(host, 3);
		View root = talk.getWindow().getDecorView();
		waitFor(() -> text(root, R.id.lblCurrentBoard).equals("讨论区：15路"));
		ListView list = (ListView) talk.findViewById(android.R.id.list);
		int shown = list.getAdapter().getCount();

		for (String content : new String[] { "车来了吗", "刚过医院路" }) {
			((android.widget.EditText) talk.findViewById(R.id.txtContent)).setText(content);
			talk.findViewById(R.id.btnPost).performClick();
			// The expected count grows with the content's position in the array: shown + 1 after
			// the first post and shown + 2 after the second.
			waitFor(() -> list.getAdapter().getCount() == shown + 1 + Arrays.asList("车来了吗", "刚过医院路").indexOf(content));
			assertEquals("已发表", toast());
		}
		// The newest post is listed first.
		View newest = row(list, 0);
		assertEquals(Arrays.asList(BcEnv.getUserName(host), "刚刚", "刚过医院路"), AtStopTest.texts(newest));
		// The content field is cleared after a successful post.
		assertEquals("", text(root, R.id.txtContent));

		// an empty message is refused
		talk.findViewById(R.id.btnPost).performClick();
		waitFor(() -> latestAlert() != null);
		assertEquals("请输入内容", shadowOf(latestAlert()).getMessage().toString());

		// the city counts both; standalone, without a line, the city's own board shows
		signIn(BcEnv.getUserName(host), "pw", false);
		assertEquals(before + 2, BcEnv.getUser(host).getNumMessages());
		// Started without an intent, the discussion screen shows the city's board.
		DiscussionActivity city = Robolectric.buildActivity(DiscussionActivity.class).setup().get();
		waitFor(() -> text(city.getWindow().getDecorView(), R.id.lblCurrentBoard).equals("讨论区：江城"));
		ListView cityList = city.getListView();
		for (int i = 0; i < cityList.getAdapter().getCount(); i++) {
			// The post made on the line's board must not appear on the city's board.
			assertFalse(AtStopTest.texts(cityList.getAdapter().getView(i, null, cityList)).contains("刚过医院路"));
		}
	}
}
