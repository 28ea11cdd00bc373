/*
 * Hosts the at-stop screen as tabs: stop condition, arrival history, bus pass and, when
 * BcEnv.isAnonymous is false, discussion. It parses the launching intent's "json" extra and passes
 * that same text on to the stop-condition tab. The action bar gets home, share and a get-on action
 * that clicks the get-on button inside the stop-condition tab's activity. The window can appear
 * over the lock screen.
 */
package com.quasatec.client.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.quasatec.client.android.action.HomeAction;
import com.quasatec.client.android.action.ShareAction;
import com.quasatec.client.android.util.BcEnv;
import com.markupartist.android.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class AtStopActivity extends TabActivity {
    private ActionBar actionBar;
    private JSONObject result;

    /**
     * Finds the stop-condition activity by its tab tag "tab1", so that tag must match the one
     * given in onCreate; if no activity exists under that tag the lookup yields null.
     */
    private ActionBar.Action getOnAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			StopConditionActivity stopCondition = (StopConditionActivity)getLocalActivityManager().getActivity("tab1");
			stopCondition.getBtnGetOn().performClick();
		}

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_geton;
		}
    	
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the screen show over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.atstop);

        try {
            // If the extra is not valid JSON, initData throws and every step after it, including
            // the action bar actions and all tabs, is skipped; the exception is only printed.
            initData();
            
            actionBar = (ActionBar)findViewById(R.id.actionbar);
            this.actionBar.setHomeAction(new HomeAction(this));
            actionBar.addAction(new ShareAction(this));
            actionBar.addAction(getOnAction);
            
            TabHost tabs = getTabHost();

            Intent tab1 = new Intent(this, StopConditionActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("json", result.toString());
            tab1.putExtras(bundle);

            tabs.addTab(tabs
                    .newTabSpec("tab1")
                    .setIndicator(
                            getResources().getString(R.string.tab_track_cond),
                            getResources().getDrawable(
                                    R.drawable.ic_tab_track_cond))
                    .setContent(tab1));

            Intent tab2 = new Intent(this, ArrivalHistoryActivity.class);
            tabs.addTab(tabs
                    .newTabSpec("tab12")
                    .setIndicator(
                            getResources().getString(
                                    R.string.tab_arrival_history),
                            getResources().getDrawable(R.drawable.ic_tab_history))
                    .setContent(tab2));

            Intent tab3 = new Intent(this, BusPassActivity.class);
            tabs.addTab(tabs
                    .newTabSpec("tab3")
                    .setIndicator(
                            getResources().getString(R.string.tab_bus_pass),
                            getResources().getDrawable(R.drawable.ic_tab_pass))
                    .setContent(tab3));
            
            // The discussion tab is added only for non-anonymous users, so the screen has three or
            // four tabs.
            if (!BcEnv.isAnonymous(getBaseContext())) {
	            Intent tab4 = new Intent(this, DiscussionActivity.class);
	            tabs.addTab(tabs
	                    .newTabSpec("tab4")
	                    .setIndicator(
	                            getResources().getString(R.string.tabDiscussion),
	                            getResources().getDrawable(R.drawable.ic_tab_discuss))
	                    .setContent(tab4));                        	
            }

            tabs.setCurrentTab(0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requires the launching intent to carry extras with a "json" string holding a JSON object.
     */
    private void initData() throws JSONException {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String jsonStr = bundle.getString("json");
        result = new JSONObject(jsonStr);
    }
    
	/**
	 * Gives tab activities access to the action bar; it is null if initData threw before the bar
	 * was looked up.
	 */
	public ActionBar getCustomActionBar() {
		return actionBar;
	}
}
