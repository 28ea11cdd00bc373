/*
 * Shows travel-time statistics between two chosen stops as either a bar chart or a scatter chart,
 * switched through a ViewFlipper. The user picks an origin and a destination through a
 * search-then-pick dialog (ChooseStopListener), which stores the stop ids in fields and relabels
 * the screen. The analysis button sends a "getOdTime" request with those ids and the filter flags.
 * The response rebuilds the single series held by each chart dataset. onCreate must build both
 * charts before any listener can repaint them, and it preloads stops saved in BcEnv.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.PixelUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackAnalysisActivity extends Activity {
	private ActionBar actionBar;

	private LinearLayout layoutChartBar;
	private LinearLayout layoutChartScatter;
	private ViewFlipper viewFlipper;
	private Button btnChooseOrigin;
	private Button btnChooseDest;
	private Button btnAnalysis;
	private Button btnSwapOd;
	private TextView lblOrigin;
	private TextView lblDestination;
	/**
	 * Two checkbox states edited by the filter dialog; index 0 is sent as selfFilter and index 1
	 * as realFilter.
	 */
	private boolean[] filterFlags = new boolean[2];
	/**
	 * Index of the chosen analysis type; it is also used directly as the ViewFlipper child index.
	 */
	private int analysisType;
	/**
	 * Stop ids stay 0 until chosen; updateButtons treats any id of 0 or less as unset.
	 */
	private int originStopId;
	private int destStopId;

	private XYMultipleSeriesDataset mDatasetBar = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRendererBar = new XYMultipleSeriesRenderer();
	private GraphicalView mChartViewBar;

	private XYMultipleSeriesDataset mDatasetScatter = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRendererScatter = new XYMultipleSeriesRenderer();
	private GraphicalView mChartViewScatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.track_analysis);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(analysisTypeAction);
		actionBar.addAction(filterAction);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		layoutChartBar = (LinearLayout) findViewById(R.id.chart);
		layoutChartScatter = (LinearLayout) findViewById(R.id.chart2);

		createBarChart();
		createScatterChart();

		lblOrigin = (TextView) findViewById(R.id.lblOrigin);
		lblDestination = (TextView) findViewById(R.id.lblDestination);
		btnChooseOrigin = (Button) findViewById(R.id.btnChooseOrigin);
		btnChooseDest = (Button) findViewById(R.id.btnChooseDest);
		btnAnalysis = (Button) findViewById(R.id.btnAnalysis);
		btnSwapOd = (Button) findViewById(R.id.btnSwapOd);

		// Each anonymous subclass decides which side of the trip the picked stop fills, then
		// re-evaluates the button states.
		btnChooseOrigin.setOnClickListener(new ChooseStopListener(getResources().getString(R.string.ta_origin))
		{
			@Override
			protected void doWithStop(int stopId, String stopName) {
				originStopId = stopId;
				lblOrigin.setText(stopName);
				updateButtons();
			}
		});

		btnChooseDest.setOnClickListener(new ChooseStopListener(getResources().getString(R.string.ta_dest))
		{
			@Override
			protected void doWithStop(int stopId, String stopName) {
				destStopId = stopId;
				lblDestination.setText(stopName);
				updateButtons();
			}
		});

		// Swaps both the ids and the visible names so labels and request parameters stay paired.
		btnSwapOd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int tempId = originStopId;
				originStopId = destStopId;
				destStopId = tempId;
				String tempName = lblOrigin.getText().toString();
				lblOrigin.setText(lblDestination.getText());
				lblDestination.setText(tempName);
				mChartViewBar.repaint();
				mChartViewScatter.repaint();
			}
		});

		btnAnalysis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The callback receives the server's JSON result and refills both charts from the
				// same "data" array.
				QuasatecAsyncTask task = new QuasatecAsyncTask(TrackAnalysisActivity.this) {
					@Override
					protected void doWork(JSONObject result) throws JSONException {
						JSONArray jsonArray = result.getJSONArray("data");
						double yMax = 0;
						int i;
						CategorySeries series = new CategorySeries("");
						for (i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							// Milliseconds become whole seconds by integer division, then minutes:
							// 125500 ms gives 125 s, then about 2.083 minutes.
							double consumeTime = obj.getLong("consumeTime") / 1000 / 60.0;
							series.add(consumeTime);
							yMax = Math.max(yMax, consumeTime);
						}
						// Leaves 10% headroom above the longest time, so a 40-minute maximum sets
						// the axis top at 44.
						mRendererBar.setYAxisMax(1.1 * yMax);
						// Each dataset always holds exactly one series, the empty one added at
						// creation, so removing index 0 before adding keeps it matched to the
						// single series renderer.
						mDatasetBar.removeSeries(0);
						mDatasetBar.addSeries(series.toXYSeries());
						mChartViewBar.repaint();

						XYSeries scatterSeries = new XYSeries("", 0);
						for (i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							double consumeTime = obj.getLong("consumeTime") / 1000 / 60.0;
							Date originTimeObj = new Date(obj.getLong("originTime"));
							// Converts the start time to a fractional hour of the local day for
							// the 0–24 x axis; 07:30:00 becomes 7.5.
							double originTime = originTimeObj.getHours() + originTimeObj.getMinutes()
									/ 60.0 + originTimeObj.getSeconds() / 3600.0;
							scatterSeries.add(originTime, consumeTime);
							Log.d("quasatec", "Scatter data: " + originTime + ", " + consumeTime);
						}
						// Reuses the bar chart's maximum, so both charts share the same y scale.
						mRendererScatter.setYAxisMax(1.1 * yMax);
						mDatasetScatter.removeSeries(0);
						mDatasetScatter.addSeries(scatterSeries);
						mChartViewScatter.repaint();
					}
				};
				QuasatecJSONRequest req = new QuasatecJSONRequest("getOdTime");
				req.put("originStopId", originStopId);
				req.put("destStopId", destStopId);
				req.put("selfFilter", filterFlags[0]);
				req.put("realFilter", filterFlags[1]);
				task.execute(req);

			}
		});

		// A stored stop id above 0 pre-fills the origin, so the user may not need to search.
		if (BcEnv.getStopId(this) > 0) {
			originStopId = BcEnv.getStopId(this);
			lblOrigin.setText(BcEnv.getStopName(this));
		}
		if (BcEnv.getDestStopId(this) > 0) {
			destStopId = BcEnv.getDestStopId(this);
			lblDestination.setText(BcEnv.getDestStopName(this));
		}
		updateButtons();
	}

	/**
	 * Opens a multi-choice dialog bound to filterFlags; ticking a box writes straight into the
	 * array, and OK only closes the dialog.
	 */
	private ActionBar.Action filterAction = new ActionBar.Action() {

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_filter;
		}

		@Override
		public void performAction(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TrackAnalysisActivity.this);
			builder.setTitle(R.string.ta_filter_title);
			builder.setMultiChoiceItems(getResources().getStringArray(R.array.analysisFilters), filterFlags,
					new OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							filterFlags[which] = isChecked;
						}
					});
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}

	};

	/**
	 * Opens a single-choice dialog preselected at analysisType; a selection closes it at once and
	 * flips to the matching chart page.
	 */
	private ActionBar.Action analysisTypeAction = new ActionBar.Action() {

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_chart;
		}

		@Override
		public void performAction(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TrackAnalysisActivity.this);
			builder.setTitle(R.string.ta_type_title);
			builder.setSingleChoiceItems(getResources().getStringArray(R.array.analysisTypes), analysisType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							analysisType = which;
							viewFlipper.setDisplayedChild(which);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}

	};

	/**
	 * Analysis and swap need both stops set, that is, both ids greater than 0.
	 */
	private void updateButtons() {
		btnAnalysis.setEnabled(originStopId > 0 && destStopId > 0);
		btnSwapOd.setEnabled(originStopId > 0 && destStopId > 0);
	}

	private void createBarChart() {
		// Text sizes go through dp2px so they scale with screen density.
		mRendererBar.setChartTitleTextSize(PixelUtil.dp2px(15, this));
		mRendererBar.setAxisTitleTextSize(PixelUtil.dp2px(12, this));
		mRendererBar.setLabelsTextSize(PixelUtil.dp2px(10, this));
		mRendererBar.setLegendTextSize(PixelUtil.dp2px(10, this));
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(0xff1e90ff);
		mRendererBar.addSeriesRenderer(r);
		mRendererBar.setChartTitle(getResources().getString(R.string.ta_chart_title_bar));
		mRendererBar.setXTitle(getResources().getString(R.string.ta_chart_x_axis_bar));
		mRendererBar.setYTitle(getResources().getString(R.string.ta_chart_y_axis));
		mRendererBar.setXAxisMin(0);
		mRendererBar.setXAxisMax(8);
		mRendererBar.setYAxisMin(0);
		mRendererBar.setYAxisMax(100);
		mRendererBar.setAxesColor(Color.DKGRAY);
		mRendererBar.setLabelsColor(Color.DKGRAY);
		// Only one series renderer exists, so index 0 is the only valid index here.
		mRendererBar.getSeriesRendererAt(0).setDisplayChartValues(false);
		mRendererBar.setXLabels(10);
		mRendererBar.setYLabels(10);
		mRendererBar.setXLabelsAlign(Align.CENTER);
		mRendererBar.setYLabelsAlign(Align.LEFT);
		// Panning works horizontally only, across the fixed 0–8 initial x window.
		mRendererBar.setPanEnabled(true, false);
		mRendererBar.setZoomRate(1.1f);
		mRendererBar.setBarSpacing(0.5);
		mRendererBar.setShowLegend(false);
		mRendererBar.setShowGrid(true);
		mRendererBar.setApplyBackgroundColor(true);
		mRendererBar.setBackgroundColor(Color.WHITE);
		mRendererBar.setMarginsColor(Color.WHITE);

		// The empty placeholder series gives the dataset its one slot before any data arrives.
		XYSeries series = new XYSeries("", 0);
		mDatasetBar.addSeries(series);
		mChartViewBar = ChartFactory.getBarChartView(this, mDatasetBar, mRendererBar, Type.DEFAULT);
		layoutChartBar.addView(mChartViewBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void createScatterChart() {
		mRendererScatter.setChartTitleTextSize(PixelUtil.dp2px(15, this));
		mRendererScatter.setAxisTitleTextSize(PixelUtil.dp2px(12, this));
		mRendererScatter.setLabelsTextSize(PixelUtil.dp2px(10, this));
		mRendererScatter.setLegendTextSize(PixelUtil.dp2px(10, this));
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(0xff1e90ff);
		r.setPointStyle(PointStyle.DIAMOND);
		r.setFillPoints(true);
		mRendererScatter.addSeriesRenderer(r);
		mRendererScatter.setChartTitle(getResources().getString(R.string.ta_chart_title_scatter));
		mRendererScatter.setXTitle(getResources().getString(R.string.ta_chart_x_axis_scatter));
		mRendererScatter.setYTitle(getResources().getString(R.string.ta_chart_y_axis));
		mRendererScatter.setXAxisMin(0);
		// The x range spans the 24 hours of a day, in line with the fractional-hour values.
		mRendererScatter.setXAxisMax(24);
		mRendererScatter.setYAxisMin(0);
		mRendererScatter.setYAxisMax(100);
		mRendererScatter.setAxesColor(Color.DKGRAY);
		mRendererScatter.setLabelsColor(Color.DKGRAY);
		mRendererScatter.setPointSize(10);
		mRendererScatter.getSeriesRendererAt(0).setDisplayChartValues(false);
		mRendererScatter.setXLabels(12);
		mRendererScatter.setYLabels(10);
		mRendererScatter.setXLabelsAlign(Align.CENTER);
		mRendererScatter.setYLabelsAlign(Align.LEFT);
		mRendererScatter.setPanEnabled(false, false);
		mRendererScatter.setZoomRate(1.1f);
		mRendererScatter.setShowLegend(false);
		mRendererScatter.setShowGrid(true);
		mRendererScatter.setApplyBackgroundColor(true);
		mRendererScatter.setBackgroundColor(Color.WHITE);
		mRendererScatter.setMarginsColor(Color.WHITE);

		XYSeries series = new XYSeries("", 0);
		mDatasetScatter.addSeries(series);
		mChartViewScatter = ChartFactory.getScatterChartView(this, mDatasetScatter, mRendererScatter);
		layoutChartScatter.addView(mChartViewScatter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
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
	 * Runs a two-step stop search: a text dialog sends the typed key as a "findByStop" request,
	 * and the returned stops are shown as a pick list. Subclasses receive the chosen stop through
	 * doWithStop.
	 */
	abstract class ChooseStopListener implements View.OnClickListener {

		private String title;

		public ChooseStopListener(String title) {
			this.title = title;
		}

		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TrackAnalysisActivity.this);
			builder.setTitle(title);
			final EditText txtKey = new EditText(v.getContext());
			txtKey.setHint(R.string.ta_stop_hint);
			builder.setView(txtKey);
			builder.setPositiveButton(R.string.ta_stop_find,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							String value = txtKey.getText().toString();
							QuasatecAsyncTask task = new QuasatecAsyncTask(TrackAnalysisActivity.this) {
								@Override
								protected void doWork(JSONObject result) throws JSONException {
									JSONArray jsonArray = result.getJSONArray("stops");
									// The parallel arrays share indexes, so the pick-list position
									// selects both the id and the name.
									final String[] stopNames = new String[jsonArray.length()];
									final int[] stopIds = new int[jsonArray.length()];
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject obj = jsonArray.getJSONObject(i);
										stopIds[i] = obj.getInt("id");
										stopNames[i] = obj.getString("name");
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(TrackAnalysisActivity.this);
									builder.setTitle(title);
									// A checked index of -1 preselects nothing; an empty "stops"
									// array yields a list with only Cancel to press.
									builder.setSingleChoiceItems(stopNames, -1,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int selected) {
													dialog.dismiss();
													doWithStop(stopIds[selected], stopNames[selected]);
												}
											});
									builder.setNegativeButton(R.string.cancel, null);
									builder.show();
								}
							};
							QuasatecJSONRequest req = new QuasatecJSONRequest("findByStop");
							req.put("key", value);
							task.execute(req);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}

		/**
		 * Called once per selection with the id and name from the same result row.
		 */
		protected abstract void doWithStop(int stopId, String stopName);

	};
}
