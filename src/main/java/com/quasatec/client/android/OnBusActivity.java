package com.quasatec.client.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;

import com.quasatec.client.android.action.HomeAction;
import com.quasatec.client.android.action.ShareAction;
import com.quasatec.client.android.util.BcEnv;
import com.markupartist.android.widget.ActionBar;

public class OnBusActivity extends TabActivity {
    private ActionBar actionBar;

    /**
     * Presses the get-off button of the activity in the tab tagged "tab1".
     */
    private ActionBar.Action getOffAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			getStopButtons().getBtnGetOff().performClick();
		}

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_getoff;
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.onbus);

        // The tab sets the title, so the bar must exist before the tab starts.
        actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setHomeAction(new HomeAction(this));
        actionBar.addAction(new ShareAction(this));
        actionBar.addAction(getOffAction);

        TabHost tabs = getTabHost();

        // Started after a locate with the reply as "json", or after getting on with no extras.
        Intent tab1 = new Intent(this, StopButtonsActivity.class);
        tab1.putExtra("json", getIntent().getStringExtra("json"));
        tabs.addTab(tabs
                .newTabSpec("tab1")
                .setIndicator(
                        getResources().getString(R.string.tabOnBus),
                        getResources().getDrawable(R.drawable.ic_tab_onbus))
                .setContent(tab1));

        if (!BcEnv.isAnonymous(getBaseContext())) {
            Intent tab2 = new Intent(this, DiscussionActivity.class);
            tabs.addTab(tabs
                    .newTabSpec("tab2")
                    .setIndicator(
                            getResources().getString(R.string.tabDiscussion),
                            getResources().getDrawable(R.drawable.ic_tab_discuss))
                    .setContent(tab2));
        }

        tabs.setCurrentTab(0);
    }

    private StopButtonsActivity getStopButtons() {
        return (StopButtonsActivity)getLocalActivityManager().getActivity("tab1");
    }

    /**
     * The stop list passes the volume-up key here: it reports the arrival at the next stop.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Button btnArriveNextStop = getStopButtons().getBtnArriveNextStop();
            // At the last stop there is no next stop to arrive at.
            if (btnArriveNextStop.isEnabled()) {
                btnArriveNextStop.performClick();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public ActionBar getCustomActionBar() {
		return actionBar;
	}
}
