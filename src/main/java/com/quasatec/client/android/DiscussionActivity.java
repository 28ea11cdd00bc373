/*
 * Loads the message list from the getMessages service when the screen is created and sends the
 * box's text to postMessage on each click of the post button. Both calls use QuasatecAsyncTask
 * subclasses, and each subclass's doWork receives the reply's JSON object. After a post's doWork
 * runs, the box is emptied and loadMessages fetches the whole list again. Nothing is merged into
 * the list in place.
 */
package com.quasatec.client.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of the current board (the line the rider is located on, else his city), newest
 * first, with a box to post one. A tab of AtStopActivity and OnBusActivity; Home opens it alone.
 */
public class DiscussionActivity extends ListActivity {
	private TextView lblCurrentBoard;
	private EditText txtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discussion);

		lblCurrentBoard = (TextView) findViewById(R.id.lblCurrentBoard);
		txtContent = (EditText) findViewById(R.id.txtContent);
		findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuasatecAsyncTask task = new QuasatecAsyncTask(DiscussionActivity.this) {
					@Override
					protected void doWork(JSONObject result) throws JSONException {
						// This runs with the postMessage reply. Emptying the box and reloading
						// here, rather than right after execute, keeps the text in the box until a
						// reply has come back.
						txtContent.setText("");
						loadMessages();
					}
				};
				QuasatecJSONRequest req = new QuasatecJSONRequest("postMessage");
				// The text is read when the button is clicked, and it is sent as it stands, even
				// when the box is empty.
				req.put("content", txtContent.getText().toString());
				task.execute(req);
			}
		});

		// This is the first load. Every later load in this class follows a post.
		loadMessages();
	}

	private void loadMessages() {
		QuasatecAsyncTask task = new QuasatecAsyncTask(this, false) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				// The board name from the reply fills the placeholder in the dsc_current_board
				// format string.
				lblCurrentBoard.setText(String.format(getResources().getString(R.string.dsc_current_board),
						result.getString("board")));

				List<JSONObject> messages = new ArrayList<JSONObject>();
				JSONArray array = result.getJSONArray("messages");
				for (int i = 0; i < array.length(); i++) {
					messages.add(array.getJSONObject(i));
				}
				// The stock ArrayAdapter would put each item's toString, the raw JSON, into
				// lblContent. getView lets the adapter inflate or reuse the row and then
				// overwrites all three fields from the same message.
				setListAdapter(new ArrayAdapter<JSONObject>(DiscussionActivity.this, R.layout.message_row,
						R.id.lblContent, messages) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						// A missing key gives empty text, and a missing time gives 0, a Date at
						// the epoch. Times are shown relative to BcEnv's server time, not the
						// device clock.
						JSONObject message = getItem(position);
						((TextView) view.findViewById(R.id.lblUserName)).setText(message.optString("userName"));
						((TextView) view.findViewById(R.id.lblContent)).setText(message.optString("content"));
						((TextView) view.findViewById(R.id.lblTime)).setText(TimeUtil.getRelativeTime(
								new Date(message.optLong("time")), BcEnv.getServerTime(getBaseContext())));
						return view;
					}
				});
			}
		};
		task.execute(new QuasatecJSONRequest("getMessages"));
	}
}
