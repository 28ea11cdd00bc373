/*
 * Shows three leaderboards fetched in one getBillBoard request: users by total score, by weekly
 * score and by stops explored, each in its own ListView inside a ViewFlipper paged by previous and
 * next buttons. performUpdate's doWork callback refills the three item lists from the matching
 * JSON arrays and attaches a new UserAdapter to each list. UserAdapter fills each row with a rank,
 * an avatar loaded from a URL built from the API endpoint, the user name and a labeled score.
 * updateButtonVisibility runs after every flip so the buttons hide at the ends.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.ImageUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillBoardActivity extends Activity {
    private ActionBar actionBar;
    private ViewFlipper viewFlipper;
    private Button btnPrev;
    private Button btnNext;

    private ListView listUserTotal;
    private ListView listUserWeek;
    private ListView listUserStopsTotal;

    /**
     * Backing lists for the three adapters, kept as fields so each refresh clears and refills them
     * in place.
     */
    private List<UserBillBoardItem> userItemsTotal = new ArrayList<UserBillBoardItem>();
    private List<UserBillBoardItem> userItemsWeek = new ArrayList<UserBillBoardItem>();
    private List<UserBillBoardItem> userStopItemsTotal = new ArrayList<UserBillBoardItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.billboard);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setHomeAction(new BackAction());

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        btnPrev = (Button) findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewFlipper.showPrevious();
                updateButtonVisibility();
            }

        });
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewFlipper.showNext();
                updateButtonVisibility();
            }

        });

        performUpdate();
        // Sets the buttons for the first page at once, while the request is still pending and the
        // lists are empty.
        updateButtonVisibility();
    }

    /**
     * Prev hides on the first child and Next on the last: with three pages, page 0 shows only
     * Next, page 1 both, page 2 only Prev. INVISIBLE keeps each button's space, so the layout does
     * not shift.
     */
    private void updateButtonVisibility() {
        if (viewFlipper.getCurrentView() != viewFlipper.getChildAt(0)) {
            btnPrev.setVisibility(View.VISIBLE);
        } else {
            btnPrev.setVisibility(View.INVISIBLE);
        }

        if (viewFlipper.getCurrentView() == viewFlipper.getChildAt(viewFlipper
                .getChildCount() - 1)) {
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }
    }

    private void performUpdate() {
        QuasatecAsyncTask task = new QuasatecAsyncTask(this) {

            @Override
            protected void doWork(JSONObject result) throws JSONException {
                // Each entry needs userId, userName and an int score; a missing key throws
                // JSONException, leaving the list being filled half refilled, the later lists
                // untouched and no new adapters set.
                userItemsTotal.clear();
                JSONArray userData = result
                        .getJSONArray("billboard_user_total");
                for (int i = 0; i < userData.length(); i++) {
                    JSONObject obj = userData.getJSONObject(i);
                    UserBillBoardItem item = new UserBillBoardItem();
                    item.setUserId(obj.getString("userId"));
                    item.setUserName(obj.getString("userName"));
                    item.setScore(obj.getInt("score"));
                    userItemsTotal.add(item);
                }

                userItemsWeek.clear();
                userData = result.getJSONArray("billboard_user_week");
                for (int i = 0; i < userData.length(); i++) {
                    JSONObject obj = userData.getJSONObject(i);
                    UserBillBoardItem item = new UserBillBoardItem();
                    item.setUserId(obj.getString("userId"));
                    item.setUserName(obj.getString("userName"));
                    item.setScore(obj.getInt("score"));
                    userItemsWeek.add(item);
                }

                userStopItemsTotal.clear();
                userData = result.getJSONArray("billboard_visit_stops_total");
                for (int i = 0; i < userData.length(); i++) {
                    JSONObject obj = userData.getJSONObject(i);
                    UserBillBoardItem item = new UserBillBoardItem();
                    item.setUserId(obj.getString("userId"));
                    item.setUserName(obj.getString("userName"));
                    item.setScore(obj.getInt("score"));
                    userStopItemsTotal.add(item);
                }

                // Adapters are made only after all three lists are filled, each backed by its
                // list, so the rows keep the server's order and rank follows it.
                listUserTotal = (ListView) findViewById(R.id.listUserTotal);
                listUserTotal
                        .setAdapter(new UserAdapter(BillBoardActivity.this,
                                R.layout.bill_board_row, R.id.lblUserName,
                                userItemsTotal, "公交币"));

                listUserWeek = (ListView) findViewById(R.id.listUserWeek);
                listUserWeek
                        .setAdapter(new UserAdapter(BillBoardActivity.this,
                                R.layout.bill_board_row, R.id.lblUserName,
                                userItemsWeek, "公交币"));

                listUserStopsTotal = (ListView) findViewById(R.id.listUserStopsTotal);
                listUserStopsTotal.setAdapter(new UserAdapter(
                        BillBoardActivity.this, R.layout.bill_board_row,
                        R.id.lblUserName, userStopItemsTotal, "已探索车站"));
            }

        };

        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getBillBoard");
        task.execute(jsonReq);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Holds one leaderboard entry; toString is what ArrayAdapter first writes into lblUserName
     * before getView overwrites it with the bare name.
     */
    private class UserBillBoardItem {
        private String userId;
        private String userName;
        private int score;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public String toString() {
            return userName + "(" + score + ")";
        }
    }

    /**
     * Pairs a line name with a total event count, shown by toString as name(count).
     */
    private class LineBillBoardItem {
        private String lineName;
        private int numEventsTotal;

        public String getLineName() {
            return lineName;
        }

        public void setLineName(String lineName) {
            this.lineName = lineName;
        }

        public int getNumEventsTotal() {
            return numEventsTotal;
        }

        public void setNumEventsTotal(int numEventsTotal) {
            this.numEventsTotal = numEventsTotal;
        }

        public String toString() {
            return lineName + "(" + numEventsTotal + ")";
        }
    }

    /**
     * Renders a leaderboard row, with the score label text supplied per list through scoreName.
     */
    class UserAdapter extends ArrayAdapter<UserBillBoardItem> {
        private List<UserBillBoardItem> items;
        private String scoreName;

        public UserAdapter(Context context, int resource,
                int textViewResourceId, List<UserBillBoardItem> items,
                String scoreName) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
            this.scoreName = scoreName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates bill_board_row or reuses convertView and sets lblUserName
            // from toString; the lines below overwrite that text and fill the other views.
            View view = super.getView(position, convertView, parent);
            UserBillBoardItem item = items.get(position);
            ImageView imgAvatar = (ImageView) view
                    .findViewById(R.id.imgAvatar);
            // Removes every "/api" from END_POINT and appends avatar?uid= with the id, so an
            // endpoint ending in "/api/" with user 42 ends in "/avatar?uid=42"; replaceAll reads
            // the pattern as a regex, which here is plain text.
            String avatarUrl = QuasatecConstants.END_POINT.replaceAll(
                    "/api", "")
                    + "avatar?uid=" + item.getUserId();
            ImageUtil.loadImage(imgAvatar, avatarUrl);

            TextView lblIndex = (TextView) view.findViewById(R.id.lblIndex);
            // Rank is 1-based from the list position, so position 0 shows "1.".
            lblIndex.setText((position + 1) + ".");

            TextView lblUserName = (TextView) view
                    .findViewById(R.id.lblUserName);
            lblUserName.setText(item.getUserName());
            TextView lblScore = (TextView) view.findViewById(R.id.lblScore);
            // A score of 120 shows as the adapter's scoreName followed by ": 120".
            lblScore.setText(scoreName + ": " + item.getScore());

            return view;
        }
    }
}
