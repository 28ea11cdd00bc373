/*
 * Tests the share target that writes shared text to a file in the .quasatec folder of external
 * storage, driving it through Robolectric. The three helpers open the activity from a send intent,
 * read an EditText's text and read a file back as UTF-8. The first test signs in, gets a send
 * intent through the MenuShareTest helpers and checks that the activity is offered for it. It then
 * saves, overwrites only after a prompt, and cancels. The second test covers read-only storage and
 * a title that climbs out of the folder.
 */
package com.quasatec.client.android;

import static com.quasatec.client.android.MenuShareTest.screen;
import static com.quasatec.client.android.MenuShareTest.share;
import static com.quasatec.client.android.MenuShareTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.EditText;

import com.quasatec.client.android.action.ShareAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** SaveToFileActivity, the share target that keeps shared text in a file. */
public class SaveToFileTest extends AppTestBase {

	static SaveToFileActivity open(Intent send) {
		// setup() takes the activity through create, start and resume, so its views exist before a
		// test reads or clicks them.
		return Robolectric.buildActivity(SaveToFileActivity.class, send).setup().get();
	}

	static String field(SaveToFileActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sharedTextIsSavedUnderItsTitleAskingBeforeOverwriting() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn(newUser("pw"), "pw", false);
		PrefsActivity screen = screen();
		Intent send = share(screen, () -> new ShareAction(screen).performAction(null), 2);
		boolean offered = false;
		for (ResolveInfo r : screen.getPackageManager().queryIntentActivities(send, 0)) {
			// The |= keeps the flag true once any resolved activity matches, so other share
			// targets in the list do not matter.
			offered |= r.activityInfo.name.equals(SaveToFileActivity.class.getName());
		}
		assertTrue(offered);

		SaveToFileActivity a = open(send);
		// The default file name is the subject plus ".txt", and the content field is prefilled
		// with the shared text.
		String name = send.getStringExtra(Intent.EXTRA_SUBJECT) + ".txt";
		assertEquals(name, field(a, R.id.txtFileName));
		assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), field(a, R.id.txtContent));
		File file = new File(Environment.getExternalStorageDirectory(), ".quasatec/" + name);
		// Removes any file from an earlier run so that this first save does not meet the overwrite
		// prompt.
		file.delete();
		a.findViewById(R.id.btnSave).performClick();
		assertEquals(string(R.string.share_save_success), toast());
		// After a successful save the activity finishes.
		assertTrue(a.isFinishing());
		assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), read(file));

		// the same name again: asked first; "no" keeps the screen and the file
		SaveToFileActivity again = open(send);
		((EditText) again.findViewById(R.id.txtContent)).setText("改过的内容");
		again.findViewById(R.id.btnSave).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.share_save_overwrite_prompt), shadowOf(ask).getMessage().toString());
		// Answering no must leave the screen open and the file with its first content.
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(again.isFinishing());
		assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), read(file));
		again.findViewById(R.id.btnSave).performClick();
		// Saving again and confirming replaces the file with the edited text.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertEquals("改过的内容", read(file));

		// Cancel closes without saving
		SaveToFileActivity cancelled = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TITLE, "草稿").putExtra(Intent.EXTRA_TEXT, "x"));
		// This intent has a title and no subject; cancelling must finish the activity without
		// writing the file the title would name.
		cancelled.findViewById(R.id.btnCancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertFalse(new File(file.getParentFile(), "草稿.txt").exists());
	}

	@Test
	public void savingNeedsStorageAndStaysInItsFolder() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "内容");
		// With read-only storage, saving shows the no-sdcard toast and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		SaveToFileActivity a = open(new Intent(send).putExtra(Intent.EXTRA_SUBJECT, "只读"));
		a.findViewById(R.id.btnSave).performClick();
		assertEquals(string(R.string.share_save_no_sdcard), toast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".quasatec/只读.txt").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A title of "../外面.txt" would resolve outside .quasatec, so the save must fail and leave
		// no file in the storage root.
		SaveToFileActivity outside = open(new Intent(send).putExtra(Intent.EXTRA_TITLE, "../外面.txt"));
		outside.findViewById(R.id.btnSave).performClick();
		// The failure string holds a %s placeholder, which is dropped so the check only needs the
		// toast to begin with the fixed text; the toast itself is the assertion message.
		assertTrue(toast(), toast().startsWith(string(R.string.share_save_fail).replace("%s", "")));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "外面.txt").exists());
	}
}
