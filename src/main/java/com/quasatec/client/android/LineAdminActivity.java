/*
 * Edits a line's message and the moment it stops being valid, for the line index passed in the
 * starting intent. On creation it sends "getLineAdminInfo" and fills the text field and the date
 * and time buttons from the reply. Both picker dialogs edit one shared Calendar, messageValidTo,
 * and label their buttons from it. Submit sends the text and that Calendar, as epoch milliseconds,
 * in an "updateLineInfo" request.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LineAdminActivity extends Activity {

	private TextView lblTitle;

	private EditText txtMessage;

	private Button btnMessageValidToDate;

	private Button btnMessageValidToTime;

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

	/**
	 * Starts as the current time, so when the server reports no expiry the pickers open on now;
	 * each picker changes only its own fields.
	 */
	private Calendar messageValidTo = Calendar.getInstance();

	private Button btnSubmit;

	private Button btnBack;

	private int lineIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.line_admin);

		// -1 is used when the intent carries no lineIndex, and it is sent unchanged in both
		// requests.
		lineIndex = getIntent().getIntExtra("lineIndex", -1);
		String lineName = getIntent().getStringExtra("lineName");

		lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(String.format(getResources().getString(
				R.string.admin_title), lineName));

		txtMessage = (EditText) findViewById(R.id.txtMessage);

		btnMessageValidToDate = (Button) findViewById(R.id.btnMessageValidToDate);
		btnMessageValidToTime = (Button) findViewById(R.id.btnMessageValidToTime);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnBack = (Button) findViewById(R.id.btnBack);

		btnMessageValidToDate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						messageValidTo.set(Calendar.YEAR, year);
						messageValidTo.set(Calendar.MONTH, monthOfYear);
						messageValidTo.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						btnMessageValidToDate.setText(dateFormatter
								.format(messageValidTo.getTime()));
					}
				};

				DatePickerDialog dialog = new DatePickerDialog(
						LineAdminActivity.this, mDateSetListener,
						messageValidTo.get(Calendar.YEAR), messageValidTo
								.get(Calendar.MONTH), messageValidTo
								.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		btnMessageValidToTime.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						messageValidTo.set(Calendar.HOUR_OF_DAY, hourOfDay);
						messageValidTo.set(Calendar.MINUTE, minute);
						// Seconds are zeroed so the stored time falls on the whole minute shown;
						// picking hour 9 and minute 5 labels the button "09:05".
						messageValidTo.set(Calendar.SECOND, 0);

						btnMessageValidToTime.setText(timeFormatter
								.format(messageValidTo.getTime()));
					}
				};

				// The final true selects 24-hour mode, matching the HH:mm label format.
				TimePickerDialog dialog = new TimePickerDialog(
						LineAdminActivity.this, mTimeSetListener,
						messageValidTo.get(Calendar.HOUR_OF_DAY), messageValidTo
								.get(Calendar.MINUTE), true);
				dialog.show();
			}
		});

		btnSubmit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				QuasatecAsyncTask task = new QuasatecAsyncTask(
						LineAdminActivity.this) {
					@Override
					protected void doWork(JSONObject result)
							throws JSONException {
					}
				};

				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest(
						"updateLineInfo");
				jsonReq.put("lineIndex", lineIndex);
				jsonReq.put("message", txtMessage.getText().toString());
				// Seconds are zeroed again because the Calendar still holds the current time's
				// seconds when no time was picked; getTime().getTime() gives milliseconds since
				// the epoch.
				messageValidTo.set(Calendar.SECOND, 0);
				jsonReq.put("messageValidTo", messageValidTo.getTime()
						.getTime());

				task.execute(jsonReq);
			}
		});

		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 获取线路信息
		QuasatecAsyncTask task = new QuasatecAsyncTask(LineAdminActivity.this) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				String message = result.getString("message");
				txtMessage.setText(message);

				long timeValue = result.getLong("messageValidTo");
				// A value of 0 or less leaves the Calendar at the current time and the buttons
				// with their layout labels.
				if (timeValue > 0) {
					messageValidTo.setTime(new Date(timeValue));
					btnMessageValidToDate.setText(dateFormatter
							.format(messageValidTo.getTime()));
					btnMessageValidToTime.setText(timeFormatter
							.format(messageValidTo.getTime()));
				}
			}
		};

		QuasatecJSONRequest request = new QuasatecJSONRequest("getLineAdminInfo");
		request.put("lineIndex", lineIndex);
		task.execute(request);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
