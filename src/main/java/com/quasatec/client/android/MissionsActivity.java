/*
 * Shows the user's missions. onCreate sends one getMissions request, and the QuasatecAsyncTask
 * callback rebuilds missionItems, shows the total and completed counts, and installs a list
 * adapter over that list. MissionItem is a plain holder filled from each JSON entry. The adapter's
 * getView reads it to fill a mission_row view, shows the level only for multi-level missions and
 * loads a badge image when avatars are enabled. The list is fetched once per creation.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.ImageUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsActivity extends Activity {
	private ActionBar actionBar;
	private TextView lblStatus;
	private ListView listView;

	/**
	 * Backs the adapter. It is cleared before each parse so that entries are not added twice.
	 */
	private List<MissionItem> missionItems = new ArrayList<MissionItem>();
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.missions);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());

		lblStatus = (TextView) findViewById(R.id.lblStatus);
		listView = (ListView) findViewById(android.R.id.list);

		QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
			protected void doWork(JSONObject result) throws JSONException {
				missionItems.clear();
				int numCompleted = 0;
				JSONArray jsonArray = result.getJSONArray("missions");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					MissionItem item = new MissionItem();
					item.setId(obj.getString("id"));
					item.setName(obj.getString("name"));
					item.setDescription(obj.getString("description"));
					item.setIcon(obj.getString("icon"));
					item.setCompleted(obj.getBoolean("completed"));
					item.setLevel(obj.getInt("level"));
					item.setMultiLevel(obj.getBoolean("multiLevel"));

					if (item.isCompleted()) {
						numCompleted++;
					}
					missionItems.add(item);
				}

				// Fills the status format with the total and the completed count; for example, 8
				// entries with 3 completed pass 8 and 3.
				lblStatus.setText(String.format(getResources().getString(R.string.mission_status), missionItems.size(), numCompleted));

				// A new adapter is set after every parse. getView is overridden, so rows come from
				// mission_row and not from the adapter's default row.
				listView.setAdapter(new ArrayAdapter<MissionItem>(MissionsActivity.this, android.R.id.text1, missionItems) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						MissionItem item = getItem(position);
						View view = convertView;
						// Recycled rows are reused. Every text, visibility and image is set again
						// below, so values from a previous mission do not carry over.
						if (convertView == null) {
							view = getLayoutInflater().inflate(R.layout.mission_row, null);
						}

						TextView lblName = (TextView) view.findViewById(android.R.id.text1);
						TextView lblDescription = (TextView) view.findViewById(android.R.id.text2);
						TextView lblLevel = (TextView) view.findViewById(R.id.lblLevel);
						lblName.setText(item.getName());
						lblDescription.setText(item.getDescription());
						lblLevel.setText("" + item.getLevel());

						// INVISIBLE hides the level but keeps its space, so row layout stays the
						// same whether or not the level shows; it shows only for multi-level
						// missions above level 0.
						if (item.isMultiLevel() && item.getLevel() > 0)
							lblLevel.setVisibility(View.VISIBLE);
						else
							lblLevel.setVisibility(View.INVISIBLE);

						ImageView imgBadge = (ImageView) view.findViewById(android.R.id.icon);
						// The avatar preference is read for each row, so a change takes effect on
						// the next redraw without a new request.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissionsActivity.this);
						if (prefs.getBoolean("prefShowAvatar", true)) {
							imgBadge.setVisibility(View.VISIBLE);
							// The base is the endpoint with every "/api" removed. A level-0
							// mission gets the placeholder path, and any higher level appends the
							// item's own icon path after a slash.
							String imageUrl = QuasatecConstants.END_POINT.replaceAll("/api", "") + "/" + (item.getLevel() > 0 ? item.getIcon() : "images/mission/NullMission.png");
							ImageUtil.loadImage(imgBadge, imageUrl);
						}
						else {
							imgBadge.setVisibility(View.GONE);
						}
						return view;
					}
				});
			}
		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getMissions");

		task.execute(jsonReq);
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

	/**
	 * Plain holder for one mission entry, filled field by field from the response. The rows use
	 * name, description, icon, level and multiLevel, and the status count uses completed.
	 */
	class MissionItem {
		private String id;
		private String name;
		private String description;
		private String icon;
		private boolean completed;
		private int level;
		private boolean multiLevel;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public boolean isCompleted() {
			return completed;
		}

		public void setCompleted(boolean completed) {
			this.completed = completed;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public boolean isMultiLevel() {
			return multiLevel;
		}

		public void setMultiLevel(boolean multiLevel) {
			this.multiLevel = multiLevel;
		}
	}
}
