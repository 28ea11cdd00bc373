/*
 * Lets the user pick a bus line and a boarding and target stop from a JSON list of candidate lines
 * passed in the launching intent, then sends a locate request for that choice. onCreate parses the
 * "lines" extra into LineCandidateItem objects; with one candidate it goes straight to stop
 * selection, otherwise a list shows each line and a tap calls chooseStops. A ViewFlipper holds the
 * pages: chooseStops flips to child 1, and onKeyDown treats child 0 as the first page. The chosen
 * line and the two chosen stops are shared fields that the spinner listeners fill,
 * updateEnablement reads to unlock controls, and performLocate sends to the server through a
 * QuasatecAsyncTask.
 */
package com.quasatec.client.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.StatusUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateActivity2 extends ListActivity {

	private ActionBar actionBar;
	
	private TextView lblLocatePrompt;
	private TextView lblSelectedLine;
	private Spinner spnFrom;
	private Spinner spnTo;
	private Button btnAtStop;
	private Button btnOnBus;
	private Button btnTrial;
	private Button btnDirection;
	private ListView listView;
	private ArrayAdapter<LineCandidateItem> adapter;
	private ViewFlipper viewFlipper;
	
	/**
	 * Starts as an empty list, not null; onKeyDown reads its size to tell whether the line list
	 * page was skipped.
	 */
	private List<LineCandidateItem> resultLineItems = new ArrayList<LineCandidateItem>();
	/**
	 * Set only by the spinner listeners; while it or selectedToItem is null the locate buttons
	 * stay disabled.
	 */
	private StopItem selectedFromItem;
	private StopItem selectedToItem;
	/**
	 * The line whose stops fill both spinners; null until one is chosen, either automatically when
	 * there is a single candidate or by tapping a row.
	 */
	private LineCandidateItem selectedLineItem;

	//Direction of the line, 0 for stops1, 1 for stops2.
	private int curDirection;

	/**
	 * Routes the action bar's home button through the same Back handling as the hardware key; the
	 * null event does no harm because the Back branch of onKeyDown never reads it.
	 */
	private ActionBar.Action backAction = new ActionBar.Action() {
	    public void performAction(View view) {
	    	LocateActivity2.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	    }

	    public int getDrawable() {
	        return R.drawable.ic_action_back;
	    }
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the layout supplies its own
		// ActionBar in place of the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locate2);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(backAction);

		lblLocatePrompt = (TextView) findViewById(R.id.lblLocatePrompt);
		lblSelectedLine = (TextView) findViewById(R.id.lblSelectedLine);
		spnFrom = (Spinner) findViewById(R.id.spnFrom);
		spnTo = (Spinner) findViewById(R.id.spnTo);
		btnAtStop = (Button) findViewById(R.id.btnAtStop);
		btnOnBus = (Button) findViewById(R.id.btnOnBus);
		btnTrial = (Button) findViewById(R.id.btnTrial);
		listView = (ListView) findViewById(android.R.id.list);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		btnDirection = (Button) findViewById(R.id.btnDirection);
		
		// Deal with the *intent*
		try {
			// The "lines" extra is a JSON array string; a malformed value raises JSONException,
			// which the catch below only prints.
			String linesStr = this.getIntent().getStringExtra("lines");
			JSONArray linesArray = new JSONArray(linesStr);
			resultLineItems = parseLines(linesArray);

			spnFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Stores the choice for performLocate and re-evaluates which controls are
					// usable; the destination spinner does the same below.
					selectedFromItem = (StopItem) spnFrom.getSelectedItem();
					updateEnablement();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			spnTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedToItem = (StopItem) spnTo.getSelectedItem();
					updateEnablement();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// The three buttons differ only in the two flags sent: at stop (false, false), on bus
			// (true, false), trial (false, true).
			btnAtStop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performLocate(false, false);
				}
			});

			btnOnBus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performLocate(true, false);
				}
			});

			btnTrial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performLocate(false, true);
				}
			});

			// No line is chosen yet, so both spinners and all locate buttons start disabled.
			updateEnablement();

			// A single candidate skips the list page; onKeyDown checks the same size so Back then
			// closes the activity rather than flipping back to a list that was never used.
			if (resultLineItems.size() == 1) {
				this.selectedLineItem = resultLineItems.get(0);
				chooseStops();
			} else {
				// The base adapter fills lblLineName in each row by id; getView then sets the
				// row's other labels.
				adapter = new ArrayAdapter<LineCandidateItem>(this, R.layout.line_row_desc, R.id.lblLineName, resultLineItems) {
					public View getView(int position, View convertView, ViewGroup parent) {
						LineCandidateItem item = getItem(position);
						View view = super.getView(position, convertView, parent);

						TextView lblLineNumber = (TextView)view.findViewById(R.id.lblLineNumber);
						TextView lblLinePrefix = (TextView)view.findViewById(R.id.lblLinePrefix);
						TextView lblTrackDestStop = (TextView) view.findViewById(R.id.lblTrackDestStop);
						TextView lblLineName = (TextView)view.findViewById(R.id.lblLineName);
						TextView lblLineDesc = (TextView)view.findViewById(R.id.lblLineDesc);

						// Indexing the first and last stop works because parseLines keeps only
						// lines with at least one direction-0 stop.
						StopItem firstStopItem = item.getStopItems().get(0),
								lastStopItem = item.getStopItems().get(item.getStopItems().size() - 1);

						// A positive number is shown as digits; otherwise the first two characters
						// of the name are shown, so number 0 with name "Night 3" shows "Ni".
						lblLineNumber.setText(item.getLineNumber() > 0 ? item.getLineNumber() + "" : item.getLineName().substring(0, 2));
						lblLinePrefix.setText(item.getLinePrefix());
						// The stop count comes from the direction-0 list only.
						lblTrackDestStop.setText("全程" + item.getStopItems().size() + "站");
						lblLineName.setText(item.getLineName());
						lblLineDesc.setText(firstStopItem.getName() + " - " + lastStopItem.getName());

						return view;
					}
				};

				listView.setAdapter(adapter);
				// Tapping a row records that line and moves to stop selection.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						selectedLineItem = adapter.getItem(position);
						chooseStops();
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

			
	}

	/**
	 * Shows the stop page for selectedLineItem, which must already be set. It hides the direction
	 * toggle for lines without a second stop list, resets to direction 0 and fills both spinners,
	 * then, when the intent carries positive originStopId and destStopId extras, selects the stops
	 * with those ids.
	 */
	private void chooseStops() {
		flipTo(1);
		lblSelectedLine.setText(selectedLineItem.getLineName());

		if (selectedLineItem.getStopItems2().isEmpty()) {
			btnDirection.setVisibility(View.GONE);
		} else {
			btnDirection.setVisibility(View.VISIBLE);
		}

		// A fresh listener replaces any earlier one each time a line is chosen; each press flips
		// curDirection 0→1→0 and rebuilds the spinners.
		btnDirection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curDirection = 1 - curDirection;

				onDirectionSelected(curDirection);
			}
		});

		// Every newly chosen line starts in direction 0, whatever direction the previous line was
		// left in.
		curDirection = 0;
		onDirectionSelected(curDirection);

		//Now we will restore the previous spinner selection
		final int originStopId = this.getIntent().getIntExtra("originStopId", -1);
		final int destStopId = this.getIntent().getIntExtra("destStopId", -1);
		// Both ids must be positive, so the -1 default of an absent extra skips this; stops are
		// matched by id in the direction-0 list and their position becomes the spinner selection.
		if (originStopId > 0 && destStopId > 0) {
			List<StopItem> stopItems = selectedLineItem.getStopItems();
			for (int i = 0; i < stopItems.size(); ++i) {
				if (stopItems.get(i).getId() == originStopId) {
					spnFrom.setSelection(i);
				}
				if (stopItems.get(i).getId() == destStopId) {
					spnTo.setSelection(i);
				}
			}
		}
	}

	/**
	 * Rebuilds both spinners from the stop list of direction dir. The current items are read first
	 * because the new adapters replace them; indexOf uses StopItem.equals, so a stop is found in
	 * the other direction's list by id. For example, from A to D becomes from D to A when both ids
	 * exist in the new list.
	 */
	private void onDirectionSelected(int dir) {
		StopItem originStop = (StopItem) spnFrom.getSelectedItem();
		StopItem destStop = (StopItem) spnTo.getSelectedItem();

		List<StopItem> stopItems;

		if (dir == 0) {
			stopItems = selectedLineItem.getStopItems();
		} else {
			stopItems = selectedLineItem.getStopItems2();
		}

		// Each spinner gets its own adapter over the same list, so both hold the same StopItem
		// objects, which updateEnablement relies on when it compares them by reference.
		ArrayAdapter<StopItem> adapter = new ArrayAdapter<StopItem>(this, android.R.layout.simple_spinner_item, stopItems);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnFrom.setAdapter(adapter);

		adapter = new ArrayAdapter<StopItem>(this, android.R.layout.simple_spinner_item, stopItems);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTo.setAdapter(adapter);

		// Going the other way, the old destination becomes the origin and vice versa.
		if (stopItems.indexOf(destStop) >= 0) {
			spnFrom.setSelection(stopItems.indexOf(destStop));
		} else {
			spnFrom.setSelection(0);
		}

		if (stopItems.indexOf(originStop) >= 0) {
			spnTo.setSelection(stopItems.indexOf(originStop));
		} else {
			// With no match the destination falls back to the last stop, so a fresh line spans
			// from its first to its last stop.
			spnTo.setSelection(stopItems.size() - 1);
		}

	}

	/**
	 * Builds a "locateByLine" request from the origin stop, line index and target stop, and runs
	 * it on a QuasatecAsyncTask whose doWork passes the JSON result and onBus to
	 * StatusUtil.onLocated. The buttons that call it are enabled only when all three selections
	 * are set, so the getId calls never see null.
	 */
	private void performLocate(final boolean onBus, final boolean trial) {
		QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				StatusUtil.onLocated(LocateActivity2.this, result, onBus);
			}
		};

		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("locateByLine");
		jsonReq.put("stopid", selectedFromItem.getId());
		jsonReq.put("lineIndex", selectedLineItem.getLineIndex());
		jsonReq.put("targetStopid", selectedToItem.getId());
		jsonReq.put("onBus", onBus);
		jsonReq.put("trial", trial);
		// The two response codes are OR-ed into one bit mask so the reply carries both extras.
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);

		task.execute(jsonReq);
	}

	/**
	 * Called only with 1 here: from the list page that takes one step, and if the stop page
	 * already shows, the loop does nothing.
	 */
	private void flipTo(int index) {
		// Advance the flipper until the requested child is shown.
		while (viewFlipper.getChildAt(index) != viewFlipper.getCurrentView())
			viewFlipper.showNext();
	}

	/**
	 * Unlocks controls in the order a user fills them: the origin spinner once a line is chosen,
	 * the destination once an origin is chosen, and the locate buttons only when both stops are
	 * set and differ. Stops are compared by reference, which works because both spinners hold the
	 * same objects. btnOnBus and btnTrial copy btnAtStop's state, so it must be set first.
	 */
	private void updateEnablement() {
		spnFrom.setEnabled(selectedLineItem != null);
		spnTo.setEnabled(selectedLineItem != null && selectedFromItem != null);
		btnAtStop.setEnabled(selectedLineItem != null
				&& selectedFromItem != null && selectedToItem != null && (selectedFromItem != selectedToItem));
		btnOnBus.setEnabled(btnAtStop.isEnabled());
		btnTrial.setEnabled(btnAtStop.isEnabled());
	}

	/**
	 * Converts the intent's JSON into line items; any missing key or wrong type throws
	 * JSONException out to onCreate. Each stop's index is its position in its own array, so the
	 * first stop's toString reads "1. name".
	 */
	private List<LineCandidateItem> parseLines(JSONArray linesArray)
			throws JSONException {
		List<LineCandidateItem> resultItems = new ArrayList<LineCandidateItem>();

		for (int i = 0; i < linesArray.length(); i++) {
			LineCandidateItem lineItem = new LineCandidateItem();

			JSONObject lineObject = linesArray.getJSONObject(i);

			lineItem.setLineIndex(lineObject.getInt("index"));
			lineItem.setLineName(lineObject.getString("name"));
			lineItem.setLineNumber(lineObject.getInt("number"));
			lineItem.setLinePrefix(lineObject.getString("prefix"));

			JSONArray stopArray = lineObject.getJSONArray("stops");

			for (int j = 0; j < stopArray.length(); j++) {
				JSONObject stopObject = stopArray.getJSONObject(j);
				StopItem stopItem = new StopItem();

				stopItem.setId(stopObject.getInt("id"));
				stopItem.setName(stopObject.getString("name"));
				stopItem.setIndex(j);

				lineItem.getStopItems().add(stopItem);
			}

			// The second direction is optional; without "stops2" the list stays empty, which later
			// hides the direction toggle.
			if (lineObject.has("stops2")) {
				JSONArray stopArray2 = lineObject.getJSONArray("stops2");

				for (int j = 0; j < stopArray2.length(); j++) {
					JSONObject stopObject = stopArray2.getJSONObject(j);
					StopItem stopItem = new StopItem();

					stopItem.setId(stopObject.getInt("id"));
					stopItem.setName(stopObject.getString("name"));
					stopItem.setIndex(j);

					lineItem.getStopItems2().add(stopItem);
				}
			} else {
				lineItem.getStopItems2().clear();
			}

			// Lines with no direction-0 stops are logged and left out, so every kept line has a
			// first and last stop for the list rows and spinners.
			if (!lineItem.getStopItems().isEmpty()) {
				resultItems.add(lineItem);
			} else {
				Log
						.w("quasatec", "Empty line with NO stop:"
								+ lineItem.getLineName());
			}
		}

		return resultItems;
	}
	
	/**
	 * One candidate line: the lineIndex that performLocate sends back, display fields, and the
	 * stop lists for direction 0 and direction 1; the getters return the live lists that
	 * parseLines fills in place.
	 */
	private class LineCandidateItem {
		private int lineIndex;
		private String lineName;
		private int lineNumber;
		private String linePrefix;
		private List<StopItem> stopItems = new ArrayList<LocateActivity2.StopItem>();
		private List<StopItem> stopItems2 = new ArrayList<LocateActivity2.StopItem>();
		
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

		public List<StopItem> getStopItems2() {
			return stopItems2;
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
	 * A stop in one direction of a line; id identifies it and index is its 0-based position in
	 * that direction's list.
	 */
	private class StopItem {
		private int id;
		private String name;
		private int index;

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
			// Integer addition runs before concatenation, so index 2 and name "Park" give "3.
			// Park", the text the spinners show.
			return index + 1 + ". " + this.name;
		}

		/**
		 * Two stops are equal when their ids match, regardless of name or index; indexOf in
		 * onDirectionSelected relies on this.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof StopItem))
				return false;

			return ((StopItem) other).getId() == this.getId();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the menu group shared through MenuUtil; processGroup1 below handles its items.
		MenuUtil.addGroup1(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuUtil.processGroup1(this, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported to MobclickAgent in matching pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity from the first page, or whenever there is a single candidate
		// since that case never showed the list; from the stop page with several candidates it
		// returns to the list. The Back key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()
					|| resultLineItems.size() == 1) {
				finish();
			} else {
				viewFlipper.showPrevious();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
