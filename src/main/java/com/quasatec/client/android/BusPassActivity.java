/*
 * Shows the passing tracks of the current stop as two groups of checkboxes, one for the opposite
 * direction and one for the same direction, and reports the checked ones through
 * StatusUtil.onBusPass. updateList rebuilds both tables on every resume from BcEnv's current stop
 * and refills chkTracks, the one list that both the button-state check and the pass action read.
 * Ticking a box re-checks whether the pass button should be enabled. A plain click reports with no
 * time shift, while a long click first asks for a shift from a list. After reporting, every box is
 * cleared and the button is disabled again.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcStop;
import com.quasatec.client.android.util.BcTrack;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.StatusUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BusPassActivity extends Activity {

    public static final String           ACTION_BUS_PASS = "ACTION_BUS_PASS";
    
    /**
     * Holds every checkbox of both tables in the order they were added, and each one carries its
     * BcTrack as its tag. updateList clears and refills it.
     */
    private List<CheckBox>               chkTracks       = new ArrayList<CheckBox>();
    
    private Button                       btnBusPass;
    
    /**
     * Number of checkboxes per table row; at 1, every track gets its own row.
     */
    private final int                    COLUMNS         = 1;
    private TableLayout                  layoutOppositeDirTracks;
    private TableLayout                  layoutSameDirTracks;
    private TextView                     lblOppositeTitle;
    private TextView                     lblSameTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_pass);

        layoutOppositeDirTracks  = (TableLayout) findViewById(R.id.layoutOppositeDirTracks);
        layoutSameDirTracks      = (TableLayout) findViewById(R.id.layoutSameDirTracks);
        lblOppositeTitle         = (TextView)    findViewById(R.id.lblOppositeTitle);
        lblSameTitle             = (TextView)    findViewById(R.id.lblSameTitle);

        btnBusPass       = (Button)       findViewById(R.id.btnBusPass);

        final BusPassListener busPassListener = new BusPassListener();
        btnBusPass.setOnClickListener(busPassListener);
        btnBusPass.setOnLongClickListener(busPassListener);

        // Starts disabled because no box is ticked yet; updateList, run from onResume, fills the
        // tables.
        btnBusPass.setEnabled(false);
    }

    /**
     * The click and the long click of the pass button share this listener, so both paths end in
     * performBusPass.
     */
    class BusPassListener implements View.OnClickListener, View.OnLongClickListener {

        public boolean onLongClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BusPassActivity.this);
            builder.setTitle(R.string.shiftTimePrompt);
            // Passing -1 preselects no item. The chosen position indexes shiftTimeValues, so that
            // array must line up with shiftTimes entry for entry.
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.shiftTimes), -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            int timeShift = getResources().getIntArray(R.array.shiftTimeValues)[which];
                            performBusPass(timeShift);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true consumes the long press, so the plain click handler does not also
            // report.
            return true;
        }
        
        public void onClick(View v) {
            performBusPass(0);
        }
        
        /**
         * Reports the ticked tracks with the given shift, then resets the form so the same
         * selection cannot be reported twice.
         */
        private void performBusPass(int timeShift) {
            // collect the checked tracks
            List<BcTrack> passTracks = new ArrayList<BcTrack>();
            for (CheckBox checkbox : chkTracks) {
                if (checkbox.isChecked()) {
                    passTracks.add((BcTrack) checkbox.getTag());
                }
            }
         
            StatusUtil.onBusPass(BusPassActivity.this, passTracks, timeShift);
            
            // reset the checkboxes
            for (CheckBox chkTrack : chkTracks) {
                chkTrack.setChecked(false);
            }
            btnBusPass.setEnabled(false);
        }
    }
    
    /**
     * Enables the pass button as soon as any box is ticked and disables it when none is; the scan
     * stops at the first ticked box.
     */
    private void updateButtonState() {
        boolean atLeastOneChecked = false;
        for (CheckBox checkbox : chkTracks) {
            if (checkbox.isChecked()) {
                atLeastOneChecked = true;
                break;
            }
        }
        btnBusPass.setEnabled(atLeastOneChecked);
    }

    /**
     * Rebuilds both tables from scratch for the current stop. The old checkboxes are dropped from
     * chkTracks first, so no stale track can be reported.
     */
    private void updateList() {
        BcStop currentStop = BcEnv.getCurrentStop(getBaseContext());
        chkTracks.clear();
        layoutOppositeDirTracks.removeAllViews();
        layoutSameDirTracks.removeAllViews();

        // Converts 50 dip to pixels for the screen density, for example 75 px at density 1.5.
        int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        
        int i = 0;
        TableRow tr = null;
        // A width of 0 with a weight of 1 makes the cells in a row share its width equally. One
        // params object is reused for all cells.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, heightPX, 1.0f);
        layoutParams.gravity = Gravity.CENTER;
        for (BcTrack item : currentStop.getOppoPassTracks()) {
            // A new row starts whenever i is a multiple of COLUMNS, so tr is always set before the
            // first addView.
            if ((i % COLUMNS == 0)) {
                tr = new TableRow(this);
                layoutOppositeDirTracks.addView(tr);
            }
            
            CheckBox chkTrack = new CheckBox(this);
            chkTrack.setTag(item);
            chkTrack.setLayoutParams(layoutParams);
            chkTrack.setSingleLine(false);
            chkTrack.setText(item.getName());
            chkTrack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateButtonState();
                }
            });
            tr.addView(chkTrack);

            chkTracks.add(chkTrack);
            i++;
        }
        // If the last row is only partly filled, it holds i % COLUMNS cells, and empty TextViews
        // pad it up to COLUMNS so its cells get the same width as in full rows. For example, 2
        // columns and 3 tracks add one pad.
        if (i % COLUMNS != 0) { // we need to add dummy cell 
            for (int j = (i % COLUMNS); j < COLUMNS; j++) {
                TextView view = new TextView(this);
                view.setLayoutParams(layoutParams);
                tr.addView(view);
            }
        }

        // The counter restarts so the same-direction table begins with a fresh row; tr is
        // reassigned in the first iteration.
        i = 0;
        for (BcTrack item : currentStop.getSamePassTracks()) {
            if ((i % COLUMNS == 0)) {
                tr = new TableRow(this);
                layoutSameDirTracks.addView(tr);
            }
            
            CheckBox chkTrack = new CheckBox(this);
            chkTrack.setTag(item);
            chkTrack.setLayoutParams(layoutParams);
            chkTrack.setSingleLine(false);
            chkTrack.setText(item.getName());
            chkTrack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateButtonState();
                }
            });
            tr.addView(chkTrack);

            chkTracks.add(chkTrack);
            i++;
        }
        if (i % COLUMNS != 0) { // we need to add dummy cell 
            for (int j = (i % COLUMNS); j < COLUMNS; j++) {
                TextView view = new TextView(this);
                view.setLayoutParams(layoutParams);
                tr.addView(view);
            }
        }
        
        // All checkboxes are new and unticked, so the button goes back to disabled.
        btnBusPass.setEnabled(false);

        // Each title embeds the number of tracks in its group through the format string.
        lblOppositeTitle.setText(String.format(getResources().getString(R.string.bp_opposite_direction), currentStop.getOppoPassTracks().size()));
        lblSameTitle.setText(String.format(getResources().getString(R.string.bp_same_direction), currentStop.getSamePassTracks().size()));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return MenuUtil.processBackKey(this);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up is handed on to the parent activity's key handling.
            return getParent().onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuUtil.addGroup1(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        MenuUtil.processGroup1(this, item);
        return super.onOptionsItemSelected(item);
    }
    
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The list is rebuilt on each resume so it follows the current stop, which may have
        // changed while the screen was paused.
        updateList();
    }
    
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
