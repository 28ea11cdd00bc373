package com.quasatec.client.android;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.util.BcTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of the current ride: its name, its position and the lines through it. Started with the
 * int extra "stopId".
 */
public class StopInfoActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_info);

		int stopId = getIntent().getIntExtra("stopId", -1);
		List<BcStop> stops = BcEnv.getCurrentTrackStops(this);
		for (BcStop stop : stops) {
			if (stop.getId() == stopId) {
				((TextView) findViewById(R.id.lblStopName)).setText(stop.getName());

				Location loc = stop.getLocation();
				String position = String.format("%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
				if (stop.getProviderName() != null) {
					position += " (位置由" + stop.getProviderName() + "提供)";
				}
				((TextView) findViewById(R.id.lblStopDesc)).setText(position);

				// The tracks through the stop, each to its last stop.
				List<String> lines = new ArrayList<String>();
				for (BcTrack t : stop.getTracks()) {
					lines.add(t.getName() + " (" + t.getLastStopName() + ")");
				}
				((ListView) findViewById(R.id.listTracks)).setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, lines));
				break;
			}
		}
	}
}
