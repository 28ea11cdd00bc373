/*
 * Lets the user pick a transit stop, either from a grid of recent stops or by searching with a
 * key, and then choose a line and direction before sending a locate request. initializeUI builds
 * every view from the "json" intent extra. A stop chosen from the grid, the search list or
 * transfer info is stored in selectedStopItem. populateLocateView then fills the line spinner and
 * the ViewFlipper moves forward to the locate view. The spinner callback sets selectedLineItem,
 * which the two locate buttons read, so a line must be reported as selected before either button
 * is used. curKey and curPage are shared between the search handler and the endless adapter that
 * loads further result pages.
 */
package com.quasatec.client.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.StatusUtil;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list screen whose ListView (android.R.id.list) shows search results, while the recent-stops
 * grid and the locate view live in the same layout.
 */
public class LocateByStopActivity extends ListActivity {

    /**
     * Zero-based index of the last result page loaded for curKey: each successful search resets it
     * to 0 and the endless adapter increments it after every page it parses.
     */
    private int curPage;
    /**
     * Trimmed key of the latest successful search, reused by the endless adapter so that later
     * pages belong to the list on screen.
     */
    private String curKey;
    /**
     * Holds -1 until the first onPause, then the orientation at the last pause, which onResume
     * compares against.
     */
    private int lastOrientation = -1;

    private LinearLayout layoutRecentStopsContainer;
    private LinearLayout layoutResults;
    private ListView listViewResults;
    private ImageButton btnFindByStop;
    private EditText keyText;
    private ViewFlipper viewFlipper;
    /**
     * Backing list for the search results, also replaced by transfer info; the list click handler
     * compares positions against its size.
     */
    private List<StopCandidateItem> resultStopItems = new ArrayList<StopCandidateItem>();
    private List<StopCandidateItem> recentStopItems = new ArrayList<StopCandidateItem>();

    private TextView lblSelectedStop;
    private Spinner spnLine;
    private RadioButton rdoDirection1;
    private RadioButton rdoDirection2;
    private Button btnLocateOnBus;
    private Button btnLocateAtStop;
    /**
     * Set by a recent-stop button, a search-list click or transfer info, and read by
     * populateLocateView and the locate buttons.
     */
    private StopCandidateItem selectedStopItem;
    /**
     * Assigned only inside the spinner selection listener in populateLocateView.
     */
    private LineItem selectedLineItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initializeUI();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // The check against 0 skips the very first resume; after that the UI is rebuilt only when
        // the orientation differs from the one recorded in onPause.
        if (lastOrientation > 0 
                && lastOrientation != getResources().getConfiguration().orientation)
        {
            initializeUI();
        }

        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        // Recorded before pausing so that onResume can tell whether a rotation happened while this
        // screen was not in front.
        lastOrientation = getResources().getConfiguration().orientation;
        
        super.onPause();
        
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The rebuild inflates a fresh layout for the new orientation, so the visible frame and
        // any selection shown on screen start over.
        initializeUI();
    }
    
    private void initializeUI()
    {
        // Replacing the whole view hierarchy is the reason every findViewById and listener below
        // must run again on each call.
        setContentView(R.layout.locate_by_stop);

        int rows;
        int cols;

        // Sets the recent-stop grid size: landscape gives 2 rows of 4 (8 buttons) and portrait
        // gives 3 rows of 3 (9 buttons).
        if(this.getResources().getConfiguration().orientation
        		== Configuration.ORIENTATION_LANDSCAPE){
            rows  = 2;
            cols = 4;
        }
        else{
            rows  = 3;
            cols = 3;
        }

        layoutRecentStopsContainer = (LinearLayout)findViewById(R.id.layoutRecentStopsContainer);
        layoutResults = (LinearLayout)findViewById(R.id.layoutResults);
        listViewResults = (ListView)findViewById(android.R.id.list);
        btnFindByStop = (ImageButton)findViewById(R.id.btnFind);
        keyText = (EditText)findViewById(R.id.txtKey);
        viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);

        lblSelectedStop = (TextView)findViewById(R.id.lblSelectedStop);
        spnLine = (Spinner)findViewById(R.id.spnLineToTake);
        rdoDirection1 = (RadioButton)findViewById(R.id.rdoDirection1);
        rdoDirection2 = (RadioButton)findViewById(R.id.rdoDirection2);
        btnLocateOnBus = (Button)findViewById(R.id.btnLocateOnBus);
        btnLocateAtStop = (Button)findViewById(R.id.btnLocateAtStop);

        btnLocateOnBus.setOnClickListener(new LocateOnClickListener(true));
        btnLocateAtStop.setOnClickListener(new LocateOnClickListener(false));

        try
        {
            // If this JSON fails to parse or has no "recentStops", the catch skips everything
            // after it, including the find button listener and the transfer handling.
            JSONObject result = new JSONObject(getIntent().getStringExtra("json"));
            recentStopItems = parseResults(result.getJSONArray("recentStops"));

            TableRow tr = null;

            // Always creates rows*cols buttons, whatever the number of recent stops; in portrait,
            // i = 0, 3 and 6 each start a new TableRow.
            for (int i = 0 ; i < rows * cols ; i ++) {
                if(i % cols == 0){
                    tr = new TableRow(this);
                    layoutRecentStopsContainer.addView(tr);
                }

                Button btnRecentStop = new Button(LocateByStopActivity.this);
                // Converts 60 dp to pixels for the button height; at a display density of 1.5, for
                // example, this gives 90 px.
                int heightPX = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics() );
                // A width of 0 with weight 1 splits each row evenly among its cols buttons.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        0, heightPX, 1);
                layoutParams.gravity = Gravity.CENTER;
                btnRecentStop.setLayoutParams(layoutParams);
                btnRecentStop.setSingleLine(false);

                // Slots beyond the recent stops become disabled blank buttons, so the grid keeps
                // its full shape.
                if(i < recentStopItems.size()){
                    final StopCandidateItem item = recentStopItems.get(i);
                    btnRecentStop.setText(item.getStopName());

                    btnRecentStop.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	selectedStopItem = item;
                        	populateLocateView();
                            viewFlipper.showNext();
                        }
                    });
                }
                else {
                    btnRecentStop.setEnabled(false);
                }

                tr.addView(btnRecentStop);
            }

            btnFindByStop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                	// Close soft keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before the request so the results panel is not
                    // covered.
                    imm.hideSoftInputFromWindow(keyText.getWindowToken(), 0);   
                	
                    // Captured as final so that doWork can store exactly the key that was sent.
                    final String key = keyText.getText().toString().trim();
                    
                	QuasatecAsyncTask task = new QuasatecAsyncTask(LocateByStopActivity.this) {

                        protected void doWork(JSONObject result) throws JSONException
                        {
                            showFrame(layoutResults);
                            resultStopItems = parseResults(result.getJSONArray("stops"));
                            int recordCount = result.getInt("count");
                            // The page counter and key are updated only when a result arrives, so
                            // the endless adapter continues the search that produced the list
                            // shown.
                            curPage = 0;
                            curKey = key;

                            // An endless adapter is used only when the total exceeds one page: if
                            // PAGE_SIZE were 10, a count of 25 would give the endless list and a
                            // count of 10 the plain one.
                            if (recordCount > (curPage + 1) * QuasatecConstants.PAGE_SIZE) {
                                listViewResults.setAdapter(new MyEndlessAdapter(resultStopItems));
                            } else {
                                listViewResults.setAdapter(new StopCandidateItemAdapter(resultStopItems));
                            }

                            listViewResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                                {
                                    // Positions at or beyond the item count are ignored, so a tap
                                    // on a row past the stop items does not open the locate view.
                                    if (position < resultStopItems.size()) {
                                        selectedStopItem = (StopCandidateItem) listViewResults.
                                                getItemAtPosition(position);
                                        populateLocateView();
                                        viewFlipper.showNext();
                                    }
                                }
                            });
                        }
                    };

                    // The first request carries only the key; later pages come from the endless
                    // adapter, which adds a "page" field.
                    QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByStop");
                    jsonReq.put("key", key);
                    task.execute(jsonReq);
                }
            });
            
            // When transfer info is present, its first stop is selected and the locate view is
            // shown at once, without a search.
            if(result.has("transferInfo")){
                JSONArray transferArray = result.getJSONArray("transferInfo");
            	resultStopItems = parseResults(transferArray);
            	selectedStopItem = resultStopItems.get(0);
            	populateLocateView();
                viewFlipper.showNext();
            }

            // Runs last, so the recent-stops panel is visible and the results panel hidden,
            // whether or not the flipper moved to the locate view.
            showFrame(layoutRecentStopsContainer);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the chosen stop and loads its lines into the spinner; LineItem.toString supplies each
     * line name, and selectedLineItem is set only when the spinner reports a selection.
     */
    private void populateLocateView(){
    	lblSelectedStop.setText(selectedStopItem.getStopName());
    	
    	final ArrayAdapter<LineItem> lineAdapter = new ArrayAdapter<LineItem>(this,
    			android.R.layout.simple_spinner_item,
    			selectedStopItem.getLineItems());
    	lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spnLine.setAdapter(lineAdapter);
        lineAdapter.notifyDataSetChanged();
        spnLine.setPrompt(getResources().getString(R.string.lbs_current_line));
    	spnLine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLineItem = (LineItem)spnLine.getSelectedItem();

                // Directions are stored in the same order as track ids in parseResults, so the
                // first radio button maps to track index 0 and the second to index 1.
                ArrayList<String> directions = selectedLineItem.getDirections();
                rdoDirection1.setText(directions.get(0));
                // Each line change resets the choice to the first direction.
                rdoDirection1.setChecked(true);

                // For a line with one direction, the second radio button shows the n/a label and
                // is disabled, so the index-1 track is not picked through the UI.
                if(directions.size() > 1){
                    rdoDirection2.setText(directions.get(1));
                	rdoDirection2.setEnabled(true);
                }
                else{
                    rdoDirection2.setText(R.string.lbs_na);
                	rdoDirection2.setEnabled(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Turns an array of stop objects (id, name, tracks) into StopCandidateItems; any missing key
     * throws JSONException to the caller.
     */
    private List<StopCandidateItem> parseResults(JSONArray jsonArray) throws JSONException
    {
        List<StopCandidateItem> items = new ArrayList<StopCandidateItem>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            StopCandidateItem stopCandidateItem = new StopCandidateItem();

            JSONObject stopObject = jsonArray.getJSONObject(i);
            stopCandidateItem.setStopId(stopObject.getInt("id"));
            stopCandidateItem.setStopName(stopObject.getString("name"));

            JSONArray trackArray = stopObject.getJSONArray("tracks");
            LineItem lineItem = null;
            JSONObject trackObj;
            int lastLineIndex = -1;

            for (int j = 0; j < trackArray.length(); j++)
            {
                trackObj = trackArray.getJSONObject(j);
                int lineIndex = trackObj.getInt("lineIndex");

                // Only adjacent tracks with the same lineIndex are merged: lineIndex values 5, 5,
                // 7 give two LineItems (two tracks, then one), while 5, 7, 5 give three.
                if (lastLineIndex < 0 || lineIndex != lastLineIndex)
                {
                    lineItem = new LineItem();
                    lineItem.setIndex(lineIndex);
                    // A line's name comes from the first track of its run.
                    lineItem.setLineName(trackObj.getString("name"));
                    stopCandidateItem.getLineItems().add(lineItem);
                }

                lineItem.getTrackIds().add(trackObj.getInt("id"));
                lineItem.getDirections().add(trackObj.getString("direction"));
                lastLineIndex = lineIndex;
            }

            items.add(stopCandidateItem);
        }

        return items;
    }

    /**
     * Shows one of the two panels and hides the other; passing any other view hides both, and
     * INVISIBLE keeps their layout space.
     */
    private void showFrame(View view)
    {
        if (view == layoutRecentStopsContainer) {
        	layoutRecentStopsContainer.setVisibility(View.VISIBLE);
        }
        else {
        	layoutRecentStopsContainer.setVisibility(View.INVISIBLE);
        }

        if (view == layoutResults) {
        	layoutResults.setVisibility(View.VISIBLE);
        }
        else {
        	layoutResults.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bConsumed;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Back first moves from the locate view to the previous child, then from search
            	// results to the recent-stops grid, and only then goes to the parent activity.
            	if (viewFlipper.isShown() && viewFlipper.getDisplayedChild() == 1){
                    viewFlipper.showPrevious();
                    bConsumed = true;
            	}
                else if(layoutResults.isShown()) {
                	showFrame(layoutRecentStopsContainer);
                    bConsumed = true;
                }
                else {
                    bConsumed = getParent().onKeyDown(keyCode, event);
                }
                break;
            default:
                bConsumed = super.onKeyDown(keyCode, event);
                break;
        }

        return bConsumed;
    }
    
    /**
     * One line serving a stop, with one track id and one direction per track in matching
     * positions.
     */
    class LineItem {
        int index;
        String lineName;

        /** Track IDs for this candidate line */
        private ArrayList<Integer> trackIds = new ArrayList<Integer>();
        
        /** Directions for showing to user */
        private ArrayList<String> directions = new ArrayList<String>();

        public int getIndex() {
            return index;
        }
        
        public void setIndex(int index) {
            this.index = index;
        }
        
        public String getLineName() {
            return lineName;
        }
        
        public void setLineName(String lineName) {
            this.lineName = lineName;
        }
        
        public ArrayList<Integer> getTrackIds() {
            return trackIds;
        }
        
        public void setTrackIds(ArrayList<Integer> trackIds) {
            this.trackIds = trackIds;
        }
        
        public ArrayList<String> getDirections() {
            return directions;
        }
        
        public void setDirections(ArrayList<String> directions) {
            this.directions = directions;
        }
        
        @Override
        public String toString() {
            return lineName;
        }
    }
    
    class LocateOnClickListener implements View.OnClickListener
    {
    	/**
    	 * True for the on-bus button and false for the at-stop button; it is sent with the request
    	 * and passed to StatusUtil.onLocated.
    	 */
    	boolean onBus;

        public LocateOnClickListener(boolean onBus) {
			super();
			this.onBus = onBus;
		}

        public void onClick(View v) {
        	
            final int stopId = selectedStopItem.getStopId();
            // Picks the track at index 0 when the first direction is checked and index 1
            // otherwise, following the order that parseResults built.
            final int trackId = selectedLineItem.getTrackIds().get(rdoDirection1.isChecked() ? 0 : 1);
            
        	QuasatecAsyncTask task = new QuasatecAsyncTask(LocateByStopActivity.this) {
            
                protected void doWork(JSONObject result) throws JSONException
                {
                    StatusUtil.onLocated(LocateByStopActivity.this, result, onBus);
                }
            };

            QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("locateByStop");
            // Joins the two ids with an underscore: track 12 at stop 345 becomes "12_345".
            jsonReq.put("trackid_stopid", trackId + "_" + stopId);
            jsonReq.put("onBus", onBus);
            // The two response codes are combined with bitwise OR so that a single request asks
            // for both extras.
            jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);
            task.execute(jsonReq);
        }
    }
    
    /**
     * A stop from the server with its id, display name and the lines grouped from its tracks.
     */
    private class StopCandidateItem {
        /** Stop id */
        private int stopId;
        
        /** Name of the stop */
        private String stopName;
        
        /** Lines associated with this stop */
        private ArrayList<LineItem> lineItems = new ArrayList<LineItem>();

        public int getStopId() {
            return stopId;
        }
        
        public void setStopId(int stopId) {
            this.stopId = stopId;
        }
        
        public String getStopName() {
            return stopName;
        }
        
        public void setStopName(String stopName) {
            this.stopName = stopName;
        }

        public ArrayList<LineItem> getLineItems() {
            return lineItems;
        }
        
        public void setLineItems(ArrayList<LineItem> lineItems) {
            this.lineItems = lineItems;
        }
    }

    /** A customized endless adapter */
    private class MyEndlessAdapter extends EndlessAdapter
    {
        /**
         * Spins the throbber one full turn about its centre every 600 ms and repeats until the
         * view goes away.
         */
        private RotateAnimation rotate = null;
        private List<StopCandidateItem> additionItems;

        MyEndlessAdapter(List<StopCandidateItem> list)
        {
            super(new StopCandidateItemAdapter(list));

            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            rotate.setDuration(600);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected View getPendingView(ViewGroup parent)
        {
            View row = getLayoutInflater().inflate(R.layout.pending, null);
            View child = row.findViewById(R.id.throbber);

            child.startAnimation(rotate);

            return (row);
        }

        @Override
        protected boolean cacheInBackground()
        {
            // Reads the shared key once, so the whole request uses a single value.
            String key = curKey;
            // A page that fails appends nothing, rather than the previous page again.
            additionItems = null;

            try
            {
                QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByStop");
                jsonReq.put("key", key);
                // Asks for the page after curPage; curPage moves on only after that page parses,
                // so a failed request leaves it unchanged.
                jsonReq.put("page", curPage + 1);

                HttpHelper httpHelper = new HttpHelper(getBaseContext());
                JSONObject result = httpHelper.executeRequest(jsonReq);

                additionItems = parseResults(result.getJSONArray("stops"));
                curPage ++;

                if(additionItems.isEmpty()){
                    return false;
                }

                // A short page is treated as the last: if PAGE_SIZE were 10, a page of 7 stops
                // loading while a page of 10 asks for another.
                if(additionItems.size() < QuasatecConstants.PAGE_SIZE){
                    return false;
                }

                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void appendCachedData()
        {
            // additionItems is null after a failed fetch, so nothing is added in that case.
            if (additionItems != null)
            {
                // The cast holds because the constructor always wraps a StopCandidateItemAdapter.
                ArrayAdapter<StopCandidateItem> adapter = (ArrayAdapter<StopCandidateItem>) getWrappedAdapter();

                for (StopCandidateItem item : additionItems)
                {
                    adapter.add(item);
                }
            }
        }
    }

    /**
     * Renders one search result row from the stop_row_desc layout.
     */
    class StopCandidateItemAdapter extends ArrayAdapter<StopCandidateItem>
    {
        public StopCandidateItemAdapter(List<StopCandidateItem> objects)
        {
            super(LocateByStopActivity.this, R.layout.stop_row_desc, 0, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            final StopCandidateItem item = getItem(position);
            View view = convertView;

            // Inflates a row only when no recycled view is passed in; otherwise the recycled row
            // is refilled.
            if (convertView == null)
            {
                view = getLayoutInflater().inflate(R.layout.stop_row_desc, null);
            }

            String stopName = item.getStopName();
            // initial holds the first character of the name and prefix the last one.
            String initial = stopName.substring(0, 1);
            String prefix = stopName.substring(stopName.length() - 1, stopName.length());

            TextView lblStopInitial = (TextView) view.findViewById(R.id.lblStopInitial);
            lblStopInitial.setText(initial);

            TextView lblStopPrefix = (TextView) view.findViewById(R.id.lblStopPrefix);
            // The last character is shown unless it is ")": "Central A" shows "A", while "Main St
            // (N)" shows nothing.
            if (prefix != null && !prefix.equals(")"))
            {
                lblStopPrefix.setText(prefix);
            }
            else
            {
                lblStopPrefix.setText("");
            }

            TextView lblStopName = (TextView) view.findViewById(R.id.lblStopName);
            lblStopName.setText(stopName);

            TextView lblStopDesc = (TextView) view.findViewById(R.id.lblStopDesc);
            // Fills the stopDesc string resource with the number of lines grouped for this stop.
            lblStopDesc.setText(String.format(
                    getResources().getString(R.string.stopDesc), item.getLineItems().size()));

            return view;
        }
    }
    
}
