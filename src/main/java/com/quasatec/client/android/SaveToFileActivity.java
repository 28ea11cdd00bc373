/*
 * Shows an editor filled with shared text and a file name taken from the launching intent, and
 * writes the edited text into a ".quasatec" folder on external storage. Saving asks before
 * overwriting an existing file, rejects names that resolve outside that folder, and reports
 * success or failure with a toast before the activity closes.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quasatec.client.android.util.ToastUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Lets the user edit shared text and save it under ".quasatec" on external storage. The content and
 * file name come from the launching intent.
 */
public class SaveToFileActivity extends Activity {

	private EditText txtContent;
	private EditText txtFileName;
	private Button btnSave;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_to_file);
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtFileName = (EditText) findViewById(R.id.txtFileName);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// Either extra may be absent; the fields then stay as the layout defines them.
		String content = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		String filename = getIntent().getStringExtra(Intent.EXTRA_TITLE);

		if (filename == null) {
			filename = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		}

		if (filename != null) {
			// A name with no dot anywhere gets ".txt": "notes" becomes "notes.txt", while "v1.2
			// notes" is kept unchanged.
			if (!filename.contains(".")) {
				filename = filename + ".txt";
			}
			txtFileName.setText(filename);
		}

		if (content != null) {
			txtContent.setText(content);
		}

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured as final so the dialog's listener can reuse the same name after the
				// user confirms.
				final String fileNameFinal = txtFileName.getText().toString();
				// the file is saved to external storage, so check for an existing one there
				File existingFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.quasatec", fileNameFinal);
				if (existingFile.exists()) {
					// prompt user to confirm overwriting the file
					AlertDialog.Builder builder = new AlertDialog.Builder(SaveToFileActivity.this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.share_save_overwrite_prompt);
					builder.setPositiveButton(R.string.share_save_overwrite_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSaveToExternal(fileNameFinal);
							finish();
						}
					});

					// A null listener just dismisses the dialog, leaving the activity open for
					// another name.
					builder.setNegativeButton(R.string.share_save_overwrite_no, null);
					builder.show();
				} else {
					// The activity finishes after the attempt whether the save succeeded or not;
					// the outcome is shown only by the toast.
					doSaveToExternal(fileNameFinal);
					finish();
				}
			}

			// Writes to the app's own files directory through openFileOutput instead of external
			// storage, with the same toast feedback.
			private void doSaveToInternal(String fileName) {
				try {
					FileOutputStream fos = openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					try {
						osw.write(txtContent.getText().toString());
						osw.flush();
					} finally {
						osw.close();
						fos.close();
					}

					ToastUtil.show(SaveToFileActivity.this, R.string.share_save_success, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(SaveToFileActivity.this, String.format(getResources().getString(R.string.share_save_fail), e.getMessage()),
							Toast.LENGTH_SHORT);
				}
			}

			private void doSaveToExternal(String fileName) {
				try {
					String status = Environment.getExternalStorageState();
					// When storage is not mounted no file is written and a no-SD-card toast is
					// shown instead.
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.quasatec");
						if (!sdCardDir.exists()) {
							sdCardDir.mkdirs();
						}

						Log.d("quasatec", sdCardDir.getAbsolutePath());

						File saveFile = new File(sdCardDir, fileName);
						// A name such as "../x.txt" resolves to the parent of the folder, fails
						// this test, and reaches the catch below, whose toast shows the exception
						// message.
						if (!isInsideDirectory(sdCardDir, saveFile)) {
							throw new IOException("Invalid file name: " + fileName);
						}
						FileOutputStream fos = new FileOutputStream(saveFile);
						OutputStreamWriter osw = new OutputStreamWriter(fos);
						try {
							osw.write(txtContent.getText().toString());
							osw.flush();
						} finally {
							// The writer is closed in finally so the file handle is released even
							// if write or flush throws.
							osw.close();
							fos.close();
						}

						ToastUtil.show(SaveToFileActivity.this, R.string.share_save_success, Toast.LENGTH_SHORT);
					} else {
						ToastUtil.show(SaveToFileActivity.this, R.string.share_save_no_sdcard, Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(SaveToFileActivity.this, String.format(getResources().getString(R.string.share_save_fail), e.getMessage()),
							Toast.LENGTH_SHORT);
				}
			}
		});

		// Leaves without writing anything.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * The trailing separator stops a sibling such as ".quasatec2" from matching the ".quasatec"
	 * prefix. An empty name resolves to the directory itself and fails.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		// Canonical paths resolve ".." and symbolic links first, so "a/../b.txt" is accepted
		// because it ends up inside the folder.
		return file.getCanonicalPath().startsWith(dirPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so each resume is matched by a pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
