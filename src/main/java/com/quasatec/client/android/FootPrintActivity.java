/*
 * Fetches the user's footprint history from the server once, when the screen is created, and lists
 * it. A "void" request asks for the footprint extra, and FootPrintUtil parses the reply's
 * "footPrints" array into items. An adapter then shows each item as a row with track, stop and
 * time. Tapping any row opens HistoryMapActivity.
 */
package com.quasatec.client.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.FootPrintUtil;
import com.quasatec.client.android.util.FootPrintUtil.FootPrintItem;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootPrintActivity extends ListActivity {

    private List<FootPrintItem> footPrintItems;
    
    /**
     * Formats 24-hour hours and minutes, for example 14:05; every row the adapter draws shares it.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.footprint);
        
        QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
            protected void doWork(JSONObject result) throws JSONException {
                // A reply without "footPrints" is caught and printed here, which leaves the list
                // without an adapter.
                try {
                    JSONArray footPrintArray = result.getJSONArray("footPrints");
                    footPrintItems = FootPrintUtil.parseFootPrintItems(footPrintArray);
                    ListView listView = (ListView) findViewById(android.R.id.list);
                    FootPrintItemAdapter adapter = new FootPrintItemAdapter(FootPrintActivity.this, R.layout.foot_print_row, footPrintItems);
                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        
        // The request action itself is "void"; only the extraResponse flag makes the reply carry
        // footprints.
        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
        jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT);
        task.execute(jsonReq);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked position is not used, so every row opens the same map screen.
        startActivity(new Intent(this, HistoryMapActivity.class));
    }

    class FootPrintItemAdapter extends ArrayAdapter<FootPrintItem> {
        /**
         * The row layout id passed to the constructor, inflated for each new row.
         */
        int resource;
        
        public FootPrintItemAdapter(Context context, int textViewResourceId, List<FootPrintItem> objects) {
            super(context, textViewResourceId, objects);
            resource = textViewResourceId;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            FootPrintItem item = getItem(position);

            View view = convertView;
            // Rows scrolled off screen come back through convertView for reuse; a fresh row is
            // inflated only when none is given.
            if (convertView == null) {
                LayoutInflater vi = getLayoutInflater();
                view = vi.inflate(resource, null);
            }

            TextView lblTrackName = (TextView) view.findViewById(R.id.lblTrackName);
            TextView lblStopName  = (TextView) view.findViewById(R.id.lblStopName);
            TextView lblTime      = (TextView) view.findViewById(R.id.lblTime);

            lblTrackName.setText(item.getTrackName());
            lblStopName.setText(item.getStopName());
            lblTime.setText(formatter.format(item.getTime()));

            // Only track records show a track name. INVISIBLE, rather than GONE, keeps the label's
            // space so the other columns stay aligned across rows.
            if (item.isTrackRecord()) {
                lblTrackName.setVisibility(View.VISIBLE);
            } else {
                lblTrackName.setVisibility(View.INVISIBLE);
            }
            
            return view;
        }
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
