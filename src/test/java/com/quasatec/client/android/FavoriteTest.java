/*
 * Drives FavoriteActivity with favourites placed in storage beforehand. Tapping a row offers two
 * paths: the line page preset to the favourite's stops, or locating at the origin directly.
 * Deletion, by long press or from the action bar, touches only the signed-in user's favourites in
 * the current city. The helpers build favourites, store them through BcEnv, and read storage back
 * after dropping BcEnv's cached array, so the assertions see what was persisted. The ride checks
 * come from LocateTest's located and assertRide.
 */
package com.quasatec.client.android;

import static com.quasatec.client.android.LocateTest.app;
import static com.quasatec.client.android.LocateTest.assertRide;
import static com.quasatec.client.android.LocateTest.located;
import static com.quasatec.client.android.LocateTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcFavorite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The favourite trips: locate at one, open its line page, delete them. */
public class FavoriteTest extends AppTestBase {

	/**
	 * Builds a favourite with every field set from the arguments, in argument order.
	 */
	static BcFavorite fav(int user, int city, int track, String name, int from, String fromName, int to, String toName) {
		BcFavorite f = new BcFavorite();
		f.setUserId(user);
		f.setCityId(city);
		f.setTrackId(track);
		f.setTrackName(name);
		f.setOriginStopId(from);
		f.setOriginStopName(fromName);
		f.setDestStopId(to);
		f.setDestStopName(toName);
		return f;
	}

	/** Stores the favourites, as rides that ended saved them. */
	static void saved(BcFavorite... favs) {
		List<BcFavorite> list = new ArrayList<BcFavorite>();
		for (BcFavorite f : favs) {
			list.add(f);
		}
		BcEnv.setFavorites(app(), list);
		// setFavorites only replaces the list; commitFavorite writes it out, so stored() can read
		// it back once the cache is dropped.
		BcEnv.commitFavorite(app());
	}

	static List<BcFavorite> stored() {
		// Clearing the static favoriteArray means the following read cannot be answered from the
		// list held in memory.
		ReflectionHelpers.setStaticField(BcEnv.class, "favoriteArray", null);
		return BcEnv.getFavorites(app(), false);
	}

	static AlertDialog tapRow(FavoriteActivity a, int position) {
		// The shadow fires the list's item listener at the given position; the dialog that the
		// listener opens is returned.
		shadowOf(a.getListView()).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aFavouriteLocatesToItsDestinationOrOpensItsLinePreset() throws Exception {
		signIn(newUser("pw"), "pw", false);
		// The favourite belongs to the signed-in user in city 10 on track 21, from stop 103 to
		// stop 109.
		saved(fav(BcEnv.getUid(app()), 10, 21, "5路", 103, "中山路", 109, "工业路"));
		FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		View row = row(a.getListView(), 0);
		assertEquals("5路", ((TextView) row.findViewById(R.id.lblLineName)).getText().toString());
		// The description joins the origin and destination names with " -> ".
		assertEquals("中山路 -> 工业路", ((TextView) row.findViewById(R.id.lblLineDesc)).getText().toString());

		// More: the line page, straight at the stops, preset
		AlertDialog dialog = tapRow(a, 0);
		assertEquals(String.format(app().getString(R.string.fav_locate_confirm), "中山路", "工业路"),
				shadowOf(dialog).getMessage().toString());
		// The neutral button opens the line page instead of locating at once.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		LocateActivity2 line = next(a, LocateActivity2.class);
		idle();
		// The flipper shows its second child, the page with the stop spinners, rather than the
		// first.
		assertEquals(1, ((ViewFlipper) line.findViewById(R.id.viewFlipper)).getDisplayedChild());
		// Spinner entries are numbered by position on the line: origin 103 is the 2nd stop and
		// destination 109 the 4th.
		assertEquals("2. 中山路", selected(line, R.id.spnFrom));
		assertEquals("4. 工业路", selected(line, R.id.spnTo));
		click(line, R.id.btnTrial);
		located(line, AtStopActivity.class);
		// The trial started from the preset page ends in the same ride that direct locating gives
		// below.
		assertRide(21, 103, 109, false, 5);

		// Locate: waits at the origin for the favourite's destination
		BcEnv.setDestStopId(app(), -1);
		BcEnv.commit(app());
		tapRow(a, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		located(a, AtStopActivity.class);
		assertRide(21, 103, 109, false, 5);
	}

	@Test
	public void deletingFavouritesKeepsThoseOfOtherUsersAndCities() throws Exception {
		signIn(newUser("pw"), "pw", false);
		int me = BcEnv.getUid(app());
		BcFavorite first = fav(me, 10, 11, "1路", 101, "火车站", 104, "解放路");
		BcFavorite second = fav(me, 10, 21, "5路", 103, "中山路", 109, "工业路");
		BcFavorite otherCity = fav(me, 20, 71, "2路", 201, "海城站", 203, "海滨路");
		// An id of me + 1000 can never equal the signed-in user's id.
		BcFavorite otherUser = fav(me + 1000, 10, 11, "1路", 101, "火车站", 106, "大学路");
		saved(first, second, otherCity, otherUser);
		FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = a.getListView();
		// Of the four stored favourites, only first and second match both user and city 10, so the
		// list has two rows.
		assertEquals(2, list.getAdapter().getCount());

		// a long press on the first row, then its delete
		list.getChildAt(0).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		List<BcFavorite> left = stored();
		// Storage keeps three favourites: second, plus the other city's and the other user's,
		// which were never shown.
		assertEquals(3, left.size());
		assertFalse(left.contains(first));

		// the action bar's delete: all of mine here
		ViewGroup actions = (ViewGroup) ((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2);
		actions.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		left = stored();
		assertEquals(2, left.size());
		// The survivors keep the order in which they were saved.
		assertEquals(otherCity, left.get(0));
		assertEquals(otherUser, left.get(1));
		// Membership in a HashSet needs hashCode to agree with equals for favourites read back
		// from storage.
		assertTrue(new HashSet<BcFavorite>(left).contains(otherUser));
	}
}
