/*
 * Fetches the arrival history for the current track and shows it as a table: a header row of lead
 * values, then one row per date with a colored or gray bus icon for each lead. onCreate wires the
 * refresh button and starts the first request. performUpdate sends a getArrivalHistory request
 * through QuasatecAsyncTask, whose doWork callback passes the JSON to updateUI and then stamps the
 * refresh button with the time. updateUI replaces the leads, dates and results fields and rebuilds
 * the table rows on each call.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.MenuUtil;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalHistoryActivity extends Activity {
    /**
     * Lead values from the server, one per table column, replaced on every update.
     */
    private int[] leads;
    /**
     * Date labels, one per table row after the header.
     */
    private String[] dates;
    private Button btnRefresh;
    private TableLayout table;
    private TextView lblPrompt;
    /**
     * Formats the current time as 24-hour hour:minute for the refresh button label.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    /**
     * results[i][j] is true when the history marks lead j on date i; it is sized dates by leads.
     */
    private boolean[][] results;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("quasatec","ArrivalHistoryActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arrival_history);

        lblPrompt = (TextView) findViewById(R.id.lblHistoryPrompt);
        table = (TableLayout) findViewById(R.id.table);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                performUpdate();
            }
        });

        // Stamps the button with the current time before any data has arrived; doWork stamps it
        // again after each update.
        btnRefresh.setText(String.format(getResources().getString(
                R.string.refresh_timed), formatter.format(new Date())));

        performUpdate();
    }

    private void performUpdate() {
        QuasatecAsyncTask task = new QuasatecAsyncTask(this) {

            @Override
            protected void doWork(JSONObject result) throws JSONException {
                updateUI(result);
                btnRefresh.setText(String.format(getResources().getString(
                        R.string.refresh_timed), formatter.format(new Date())));
            }

        };

        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getArrivalHistory");
        task.execute(jsonReq);
    }

    /**
     * The "leads", "dates" and "history" arrays must all be present, or getJSONArray throws
     * JSONException before the existing table is touched.
     */
    private void updateUI(JSONObject result) throws JSONException {
        JSONArray leadArray = result.getJSONArray("leads");
        leads = new int[leadArray.length()];

        int i = 0;
        for (i = 0; i < leadArray.length(); i++) {
            leads[i] = leadArray.getInt(i);
        }

        JSONArray dateArray = result.getJSONArray("dates");
        dates = new String[dateArray.length()];
        for (i = 0; i < dateArray.length(); i++) {
            dates[i] = dateArray.getString(i);
        }

        JSONArray historyArray = result.getJSONArray("history");

        // history is a flat array, one row of leads per date
        results = new boolean[dates.length][leads.length];
        for (i = 0; i < dates.length; i++) {
            for (int j = 0; j < leads.length; j++) {
                // Row-major read: with 3 leads, date 2 and lead 1 read index 3*2+1 = 7, so history
                // must hold at least dates times leads booleans or getBoolean throws.
                results[i][j] = historyArray.getBoolean(leads.length * i + j);
            }
        }

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        table.removeAllViews();
        table.setStretchAllColumns(true);

        TableRow.LayoutParams atrParam = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        atrParam.weight = 1;
        atrParam.gravity = Gravity.CENTER;

        // The prompt gets the number of dates and the current track name from BcEnv.
        lblPrompt.setText(String.format(getResources().getString(
                R.string.ah_prompt), dates.length, BcEnv
                .getTrackName(getBaseContext())));

        // Header row: a date label column followed by one labeled column per lead.
        TableRow row = new TableRow(this);
        TextView txt = new TextView(this);
        txt.setLayoutParams(atrParam);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt.setText(R.string.ah_date);

        row.addView(txt);

        for (i = 0; i < leads.length; i++) {
            txt = new TextView(this);
            txt.setLayoutParams(atrParam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txt.setText(String.format(getResources().getString(
                    R.string.ah_lead), leads[i]));
            row.addView(txt);
        }

        table.addView(row);

        // One row per date: its label, then one icon per lead in the same column order as the
        // header.
        for (i = 0; i < dates.length; i++) {
            row = new TableRow(this);
            row.setPadding(0, 5, 0, 0);
            txt = new TextView(this);
            txt.setLayoutParams(atrParam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txt.setText(dates[i]);

            row.addView(txt);

            for (int j = 0; j < leads.length; j++) {
                ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                // Icons get a fixed 35 by 25 pixel box, with a new params object for each icon.
                TableRow.LayoutParams ivParam = new TableRow.LayoutParams(35,
                        25);
                ivParam.gravity = Gravity.CENTER;
                iv.setLayoutParams(ivParam);

                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // A true entry shows the colored bus, false the gray one.
                iv.setImageResource(results[i][j] ? R.drawable.bus_color
                        : R.drawable.bus_gray);

                row.addView(iv);
            }
            table.addView(row);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is handed to MenuUtil.processBackKey, whose return value decides
            // whether the event counts as consumed.
            return MenuUtil.processBackKey(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuUtil.addGroup1(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        MenuUtil.processGroup1(this, item);
        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
        // Analytics session calls are paired here and in onPause.
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
