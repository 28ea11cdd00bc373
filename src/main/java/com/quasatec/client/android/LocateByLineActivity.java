/*
 * Lets the user pick a transit line and then send a "locateByLine" request for their stop on it. A
 * line comes from a grid of recent lines, parsed from the launching intent's "json" extra, or from
 * a keyword search sent as a "findByLine" request. The recent grid and the results list share the
 * flipper's first child, and showFrame toggles between them. Picking a line sets selectedLineItem,
 * fills the locate form through populateLocateView and flips to the next child. Results that run
 * past one page use MyEndlessAdapter, which reads curKey and curPage as set by the search
 * callback.
 */
package com.quasatec.client.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * Extends ListActivity, so the results list is the view with id android.R.id.list in the layout.
 */
public class LocateByLineActivity extends ListActivity {
	/**
	 * Replaced by each search; the result click listener bounds positions by its size.
	 */
	private List<LineCandidateItem> resultLineItems = new ArrayList<LineCandidateItem>();
	private List<LineCandidateItem> recentLineItems = new ArrayList<LineCandidateItem>();

	private ImageButton btnFindByLine;
	private EditText keyText;
	private ViewFlipper viewFlipper;
	private LinearLayout layoutRecentLinesContainer;
	private LinearLayout layoutResults;
	private ListView listViewResults;

	private TextView lblSelectedLine;
	private TextView lblEndStop1;
	private TextView lblEndStop2;
	/**
	 * Set by a recent-line button or a result click before populateLocateView runs; the locate
	 * buttons read its stops and line index.
	 */
	private LineCandidateItem selectedLineItem;
	private Spinner spnFromStop;
	private RadioButton rdoDirection1;
	private RadioButton rdoDirection2;
    private Button btnLocateOnBus;
    private Button btnLocateAtStop;

	/**
	 * Zero-based number of the last results page loaded: reset to 0 by each new search and raised
	 * by each page fetch that parses.
	 */
	private int curPage;
	/**
	 * Search key captured when the first page arrives, so later pages query the same key.
	 */
	private String curKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout from scratch, so every view field is looked up again and all
		// listeners are reattached to the new views.
		initializeUI();
	}

    /**
     * Stays -1 until the first onPause; orientation constants are positive, so the first onResume
     * never rebuilds.
     */
    private int lastOrientation = -1;
	@Override
	protected void onResume() {
		super.onResume();

        // Rebuilds only when the orientation changed while the activity was paused.
        if (lastOrientation > 0 && lastOrientation != getResources().getConfiguration().orientation) {
            initializeUI();
        }

		MobclickAgent.onResume(this);
	}

    @Override
    protected void onPause() {
        lastOrientation = getResources().getConfiguration().orientation;
        super.onPause();

        MobclickAgent.onPause(this);
    }

    private void initializeUI() {
		setContentView(R.layout.locate_by_line);

        int orientation = getResources().getConfiguration().orientation;
        Log.d("quasatec", "" + orientation);
        // Grid shape: portrait is 3 by 3 (9 buttons), landscape is 2 by 4 (8 buttons).
        int nRow = 3;
        int nCol = 3;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            nRow = 2;
            nCol = 4;
        }

		layoutRecentLinesContainer = (LinearLayout) findViewById(R.id.layoutRecentLinesContainer);
		layoutResults = (LinearLayout) findViewById(R.id.layoutResults);

		listViewResults = (ListView) findViewById(android.R.id.list);
		btnFindByLine = (ImageButton) findViewById(R.id.btnFind);
		keyText = (EditText) findViewById(R.id.txtKey);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		lblSelectedLine = (TextView) findViewById(R.id.lblSelectedLine);
		lblEndStop1 = (TextView) findViewById(R.id.lblEndStop1);
		lblEndStop2 = (TextView) findViewById(R.id.lblEndStop2);
		spnFromStop = (Spinner) findViewById(R.id.spnFrom);
		rdoDirection1 = (RadioButton) findViewById(R.id.rdoDirection1);
		rdoDirection2 = (RadioButton) findViewById(R.id.rdoDirection2);
        btnLocateOnBus = (Button)findViewById(R.id.btnLocateOnBus);
        btnLocateAtStop = (Button)findViewById(R.id.btnLocateAtStop);

        btnLocateOnBus.setOnClickListener(new LocateOnClickListener(true));
        btnLocateAtStop.setOnClickListener(new LocateOnClickListener(false));

        // populate recent lines
		try {
            // If the extra fails to parse, the grid is skipped but the search button below is
            // still wired, because it sits after the catch.
            JSONObject json = new JSONObject(getIntent().getStringExtra("json"));
            recentLineItems = parseResults(json.getJSONArray("recentTracks"));

            TableRow tr = null;
            for(int i = 0; i < nRow * nCol; i++) {
                // A new row starts every nCol buttons; in portrait rows begin at i = 0, 3 and 6.
                if(i % nCol == 0){
					tr = new TableRow(this);
                    layoutRecentLinesContainer.addView(tr);
				}

                Button btnTrack;
                btnTrack = new Button(this);
                // Converts 60 dp to pixels for the button height; at a density of 2.0 this gives
                // 120 px.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                        getResources().getDisplayMetrics());
                // Zero width with weight 1 makes the buttons in a row share its width equally.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, px, 1.0f);
                params.gravity = Gravity.CENTER;
                btnTrack.setLayoutParams(params);
                btnTrack.setSingleLine(false);
	            // Slots beyond the number of recent lines get blank disabled buttons, so the grid
	            // keeps its shape.
	            if(i < recentLineItems.size()) {
	        	    final LineCandidateItem item = recentLineItems.get(i);
	                btnTrack.setText(item.getLineName());
	                btnTrack.setOnClickListener(new OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					// Order matters: the selection must be set before populateLocateView
	    					// reads it, and the form is filled before it is shown.
	    					selectedLineItem = item;
	    					populateLocateView();
	    					viewFlipper.showNext();
	    				}	            	
	                });
	            } else {
	            	btnTrack.setEnabled(false);
	            }

				tr.addView(btnTrack);
			}

            showFrame(layoutRecentLinesContainer);

		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		btnFindByLine.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard before the request runs.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyText.getWindowToken(), 0);

				final String key = keyText.getText().toString().trim();

				QuasatecAsyncTask task = new QuasatecAsyncTask(LocateByLineActivity.this) {
					@Override
					protected void doWork(JSONObject json) throws JSONException {
						resultLineItems = parseResults(json.getJSONArray("lines"));
						int count = json.getInt("count");
						curPage = 0;
						curKey = key;
						// Paging is used only when the total exceeds the first page; with a page
						// size of 10, a count of 25 gives the endless adapter and a count of 8 the
						// plain one.
						if(count > (curPage + 1) * QuasatecConstants.PAGE_SIZE) {
						listViewResults.setAdapter(new MyEndlessAdapter(resultLineItems));
						} else {
							listViewResults.setAdapter(new LineCandidateItemAdapter(resultLineItems));
						}
						listViewResults.setOnItemClickListener(new OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Guards against positions past the loaded items, such as the
                                // endless adapter's pending row at the end.
                                if(position < resultLineItems.size()) {
                                    // set selected line item
								    selectedLineItem = (LineCandidateItem) listViewResults.getItemAtPosition(position);
                                    // populate locate screen
                                    populateLocateView();
                                    viewFlipper.showNext();
                                }
                            }
                        });

						showFrame(layoutResults);
					}
				};
				
				// The task executes this request and passes the response to doWork above.
				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByLine");
				jsonReq.put("key", key);

				task.execute(jsonReq);
			}
		});
	}

	/**
	 * Labels the line's ends with its first and last stops, loads all its stops into the spinner,
	 * and makes each spinner choice refresh the two direction radio buttons.
	 */
	private void populateLocateView() {
		final List<StopItem> stopItems = selectedLineItem.getStopItems();
		
		// update line name
		lblSelectedLine.setText(selectedLineItem.getLineName());
		lblEndStop1.setText(stopItems.get(0).getName());
		lblEndStop2.setText(stopItems.get(stopItems.size() - 1).getName());
		
		// packing a list of stops into a Spinner
		ArrayAdapter<StopItem> stopAdapter = new ArrayAdapter<StopItem>(
				this, android.R.layout.simple_spinner_item, stopItems);
		stopAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnFromStop.setAdapter(stopAdapter);
		stopAdapter.notifyDataSetChanged();

		spnFromStop.setPromptId(R.string.lbl_current_stop); 

		spnFromStop.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// A stop's index equals its position in stopItems, because parseResults sets it
				// from the loop counter.
				StopItem stopItem = (StopItem) spnFromStop.getSelectedItem();
				StopItem prevStopItem = null, nextStopItem = null;
				// For a line of 5 stops, index 0 has no previous stop and index 4 no next one; in
				// both cases that radio button shows the n/a label and is disabled.
				if(stopItem.getIndex() == 0) {
					prevStopItem = null;
				} else {
					prevStopItem = stopItems.get(stopItem.getIndex() - 1);
				}
				
				if(stopItem.getIndex() >= stopItems.size() - 1) {
					nextStopItem = null;
				} else {
					nextStopItem = stopItems.get(stopItem.getIndex() + 1);
				}

				if(prevStopItem != null) {
					rdoDirection1.setText(prevStopItem.getName());
					// The tag carries the neighbouring stop, whose id the locate click sends as
					// the target.
					rdoDirection1.setTag(prevStopItem);
					rdoDirection1.setEnabled(true);
				} else {
					rdoDirection1.setText(R.string.lbl_na);
					rdoDirection1.setEnabled(false);
				}
				
				if(nextStopItem != null) {
					rdoDirection2.setText(nextStopItem.getName());
					rdoDirection2.setTag(nextStopItem);
					rdoDirection2.setEnabled(true);
				} else {
					rdoDirection2.setText(R.string.lbl_na);
					rdoDirection2.setEnabled(false);
				}
				
				((RadioGroup) rdoDirection1.getParent()).clearCheck();
				// After the check is cleared, the direction toward the earlier stop is chosen by
				// default, or the later one when the selected stop is first on the line.
				if(rdoDirection1.isEnabled()) {
					rdoDirection1.setChecked(true);
				} else {
					rdoDirection2.setChecked(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Each line needs "index", "name", "number", "prefix" and a "stops" array, and each stop needs
	 * "id" and "name"; a missing key throws JSONException and the whole parse fails.
	 */
	private List<LineCandidateItem> parseResults(JSONArray jsonArray) throws JSONException {
		Log.d("quasatec", jsonArray.toString());
		
		List<LineCandidateItem> resultItems = new ArrayList<LineCandidateItem>();
		
		for(int i = 0 ; i < jsonArray.length() ; i++){
			LineCandidateItem lineItem = new LineCandidateItem();
			JSONObject lineObject = jsonArray.getJSONObject(i);
			lineItem.setLineIndex(lineObject.getInt("index"));
			lineItem.setLineName(lineObject.getString("name"));
			lineItem.setLineNumber(lineObject.getInt("number"));
			lineItem.setLinePrefix(lineObject.getString("prefix"));
			JSONArray stopArray = lineObject.getJSONArray("stops");
			for(int j = 0 ; j < stopArray.length(); j++) {
				JSONObject stopObj = stopArray.getJSONObject(j);
				StopItem stopItem = new StopItem();
				stopItem.setId(stopObj.getInt("id"));
				stopItem.setName(stopObj.getString("name"));
				// Position within this line's stop list, used by the spinner listener to find
				// neighbours.
				stopItem.setIndex(j);

				lineItem.getStopItems().add(stopItem);
			}
			resultItems.add(lineItem);
		}
		
		return resultItems;
	}

	/**
	 * INVISIBLE hides a frame but keeps its layout space, so the two frames do not shift each
	 * other.
	 */
	private void showFrame(View view) {
		layoutRecentLinesContainer.setVisibility(view == layoutRecentLinesContainer ? View.VISIBLE : View.INVISIBLE);
		layoutResults.setVisibility(view == layoutResults ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out one level: locate form to list, then results to recent grid, and
		// otherwise hands the key to the parent activity.
		boolean result = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    if(viewFlipper.isShown() && viewFlipper.getDisplayedChild() == 1) {
		    	viewFlipper.showPrevious();
		    	result = true;
		    } else if(layoutResults.isShown()) {
		    	showFrame(layoutRecentLinesContainer);
		    	result = true;
	        } else {
                result = getParent().onKeyDown(keyCode, event);
            }
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}

	/**
	 * The stop list has no setter; parseResults fills it through the getter.
	 */
	private class LineCandidateItem {
		private int lineIndex;
		private String lineName;
		private int lineNumber;
		private String linePrefix;
		private List<StopItem> stopItems = new ArrayList<StopItem>();

		public int getLineIndex() {
			return lineIndex;
		}

		public void setLineIndex(int lineIndex) {
			this.lineIndex = lineIndex;
		}

		public String getLineName() {
			return lineName;
		}

		public void setLineName(String lineName) {
			this.lineName = lineName;
		}

		public List<StopItem> getStopItems() {
			return stopItems;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public void setLineNumber(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		public String getLinePrefix() {
			return linePrefix;
		}

		public void setLinePrefix(String linePrefix) {
			this.linePrefix = linePrefix;
		}
	}

	/**
	 * Renders each line with its name, prefix, number and a first-to-last stop description,
	 * reusing convertView when the list offers one.
	 */
	class LineCandidateItemAdapter extends ArrayAdapter<LineCandidateItem> {

		public LineCandidateItemAdapter(List<LineCandidateItem> objects) {
			super(LocateByLineActivity.this, R.layout.line_candidate_row_desc, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LineCandidateItem item = getItem(position);

			View view = convertView;

			if (view == null) {
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(R.layout.line_candidate_row_desc, null);
			}

			TextView lblLineName = (TextView) view.findViewById(R.id.lblLineName);
			TextView lblLinePrefix = (TextView) view.findViewById(R.id.lblLinePrefix);
			TextView lblLineNumber = (TextView) view.findViewById(R.id.lblLineNumber);

			lblLineName.setText(item.getLineName());
			lblLinePrefix.setText(item.getLinePrefix());
			// Appending an empty string makes the number a text value, so setText does not treat
			// the int as a resource id.
			lblLineNumber.setText(item.getLineNumber() + "");

			TextView lblLineDesc = (TextView) view.findViewById(R.id.lblLineDesc);
			StopItem firstStopItem = item.getStopItems().get(0);
			StopItem lastStopItem = item.getStopItems().get(item.getStopItems().size() - 1);
			lblLineDesc.setText(firstStopItem.getName() + " - " + lastStopItem.getName());

			return view;
		}

	}
	
	/**
	 * toString returns the name, which the spinner's ArrayAdapter shows for each stop.
	 */
	private class StopItem {
		private int id;
		private int index;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		@Override
		public String toString() {
			return name;
		}
	}


	/**
	 * The endless adapter calls cacheInBackground off the UI thread, then appendCachedData on the
	 * UI thread to add the fetched lines to the wrapped adapter.
	 */
	private class MyEndlessAdapter extends EndlessAdapter {
		private List<LineCandidateItem> additionItems;
		private RotateAnimation rotate = null;

		MyEndlessAdapter(List<LineCandidateItem> list) {
			super(new LineCandidateItemAdapter(list));

			// Spins the pending row's throbber about its centre once every 600 ms, repeating
			// without end.
			rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.pending, null);
			View child = row.findViewById(R.id.throbber);
			child.startAnimation(rotate);

			return (row);
		}

		@Override
		protected boolean cacheInBackground() {
			// Each extra page is asked for the key of the search, whatever the field holds now.
			String key = curKey;
			// A page that fails appends nothing, rather than the previous page again.
			additionItems = null;
			
			try {
				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByLine");
				jsonReq.put("key", key);
				// Asks for the page after the last loaded one; right after a search curPage is 0,
				// so page 1 is requested.
				jsonReq.put("page", curPage + 1);

				// The request runs synchronously here, which is allowed because this method runs
				// in the background.
				HttpHelper helper = new HttpHelper(getBaseContext());
				
				JSONObject json = helper.executeRequest(jsonReq);
				
				additionItems = parseResults(json.getJSONArray("lines"));

				// Advanced only after the page parses, so a failed fetch leaves the next request
				// on the same page.
				curPage++;
				// Returns whether to keep loading: only a full page suggests more; with a page
				// size of 10, a page of 7 lines ends paging.
				return (!additionItems.isEmpty() && additionItems.size() >= QuasatecConstants.PAGE_SIZE);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void appendCachedData() {

			// additionItems is null unless the latest fetch has parsed, so nothing is appended
			// otherwise.
			if (additionItems != null) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<LineCandidateItem> adapter = (ArrayAdapter<LineCandidateItem>) getWrappedAdapter();

				for (LineCandidateItem item : additionItems) {
					adapter.add(item);
				}
			}
		}
	}
	
    /**
     * Serves both locate buttons; onBus is true for the on-bus button and false for the at-stop
     * one, and is both sent and passed to StatusUtil.onLocated.
     */
    class LocateOnClickListener implements OnClickListener {
    	boolean onBus;
    	public LocateOnClickListener(boolean onBus) {
    		this.onBus = onBus;
    	}
		@Override
		public void onClick(View v) {
		    int fromStopIndex = spnFromStop.getSelectedItemPosition();
		    // Reads the target stop from the tag of whichever direction radio is checked; the
		    // spinner listener sets these tags.
		    final int targetStopId = rdoDirection1.isChecked() ? ((StopItem)rdoDirection1.getTag()).getId() : ((StopItem)rdoDirection2.getTag()).getId();
			
			// The stop id is read from the selected line's list at the spinner position, so it
			// describes the stop the user is at. Spinner position and list index agree because the
			// spinner adapter wraps this same stop list in populateLocateView.
			final int stopId = selectedLineItem.getStopItems().get(fromStopIndex).getId();
			
			final int lineIndex = selectedLineItem.getLineIndex();
			
			QuasatecAsyncTask task = new QuasatecAsyncTask(LocateByLineActivity.this) {
				@Override
				protected void doWork(JSONObject json) throws JSONException {
					StatusUtil.onLocated(LocateByLineActivity.this, json, onBus);
				}
			};
			
			QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("locateByLine");
			jsonReq.put("stopid", stopId);
			jsonReq.put("lineIndex", lineIndex);
			jsonReq.put("targetStopid", targetStopId);
			jsonReq.put("onBus", onBus);
			// Bitwise OR combines the two flags into one value, asking for both extra parts in the
			// response.
			jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);

			task.execute(jsonReq);

		}
    }
}
