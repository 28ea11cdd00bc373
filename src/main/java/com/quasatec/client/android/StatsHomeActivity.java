/*
 * Shows a four-entry navigation list for statistics screens, each row with its own icon, and opens
 * the matching activity when a row is tapped. For an anonymous user only the third entry stays
 * enabled and the others are drawn in gray.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.BcEnv;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

public class StatsHomeActivity extends Activity {

	private ActionBar actionBar;
	private ListView listNavigatorStats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.stats_home);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());

		listNavigatorStats = (ListView) findViewById(R.id.listNavigator);
		// The order of this array must match the position switches below, which map positions 0 to
		// 3 to icons and target activities.
		String[] links = getResources().getStringArray(R.array.statsHomeLinks);

		ArrayAdapter<String> adapterStats = new ArrayAdapter<String>(StatsHomeActivity.this, R.layout.navigator_row, android.R.id.text1, links) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView txtItem = (TextView) view.findViewById(android.R.id.text1);
				// Disabled rows are grayed using the same isEnabled rule the list uses to block
				// clicks.
				txtItem.setTextColor(isEnabled(position) ? Color.BLACK : Color.GRAY);

				ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
				// Rows past position 3 get no icon here, so a recycled row would keep the icon of
				// the row it last showed.
				switch (position) {
					case 0:
					icon.setImageResource(R.drawable.ic_nav_history);
					break;

					case 1:
					icon.setImageResource(R.drawable.ic_nav_chart);
					break;

					case 2:
					icon.setImageResource(R.drawable.ic_nav_billboard);
					break;

					case 3:
					icon.setImageResource(R.drawable.ic_nav_user);
					break;
				}

				return view;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the ListView ask isEnabled for each row instead of
				// treating every row as clickable.
				return BcEnv.isAnonymous(StatsHomeActivity.this) ? false : true;
			}

			@Override
			public boolean isEnabled(int position) {
				// if it's anonymous, only enable the billboard entry
				return BcEnv.isAnonymous(StatsHomeActivity.this) ? position == 2 : super.isEnabled(position);
			}
		};

		listNavigatorStats.setAdapter(adapterStats);

		listNavigatorStats.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only enabled rows are delivered here, so an anonymous user can reach position 2
				// alone.
				switch (position) {
					case 0:
					Intent intent = new Intent(StatsHomeActivity.this, UserHistoryActivity.class);
					startActivity(intent);
					break;

					case 1:
					intent = new Intent(StatsHomeActivity.this, TrackAnalysisActivity.class);
					startActivity(intent);
					break;

					case 2:
					intent = new Intent(StatsHomeActivity.this, BillBoardActivity.class);
					startActivity(intent);
					break;

					case 3:
					intent = new Intent(StatsHomeActivity.this, UserProfileActivity.class);
					startActivity(intent);
					break;
				}
			}
		});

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
