/*
 * Builds the home screen: the user's name, avatar, level, city and score bar; a navigator list
 * whose first row is a line-search box and whose next four rows open other screens; and an
 * auto-scrolling ticker of recent happenings. onCreate wires the views and looks up the optional
 * smooth-scroll method before the ticker runnable can use it. It then fills the screen from BcEnv
 * through populate and uploads stored offline events when any exist. A successful upload writes
 * the returned status and happenings back into BcEnv, clears the stored events and calls populate
 * again. The ticker is posted in onResume and removed in onPause.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.BcHappeningItem;
import com.quasatec.client.android.util.BcUser;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.ImageUtil;
import com.quasatec.client.android.util.MenuUtil;
import com.quasatec.client.android.util.TimeUtil;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {
    private TextView lblUserName;
    private TextView lblUserLevel;
    private TextView lblUserRole;
    private TextView lblUserScore;
    private ImageView imgAvatar;
    private ProgressBar progressBar;
    private TextView lblHappening;
    private ListView listHappening;
    private ListView listNavigator;

    /**
     * AbsListView.smoothScrollToPosition(int), found by reflection in initCompatibility. It stays
     * null when the platform lacks that method, and the ticker then jumps with setSelection
     * instead.
     */
    private Method mSmoothScrollToPosition;
    /**
     * Created in onCreate only when BcEnv has at least one happening. populate skips it while it
     * is null.
     */
    private ArrayAdapter<BcHappeningItem> happeningAdapter;

    /**
     * Ticker row counter. Each tick adds 1 before scrolling, and onResume resets it to 2, so the
     * first tick after a resume moves to row 3.
     */
    private int curPosition = 2;
    /**
     * Ticker that reposts itself every 3 seconds. It stays null when there were no happenings at
     * startup, and onResume and onPause check for that.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);

        // Has to run before the ticker first fires, because the runnable chooses smooth scrolling
        // or setSelection depending on whether this lookup succeeded.
        initCompatibility();

        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lblUserName = (TextView) findViewById(R.id.lblUserName);
        lblUserLevel = (TextView) findViewById(R.id.lblUserLevel);
        lblUserRole = (TextView) findViewById(R.id.lblUserRole);
        lblUserScore = (TextView) findViewById(R.id.lblUserScore);
        lblHappening = (TextView) findViewById(R.id.lblHappening);
        listHappening = (ListView) findViewById(R.id.listHappening);
        listNavigator = (ListView) findViewById(R.id.listNavigator);

        // Final so the navigator adapter can read it. Both the message count on row 4 and
        // areAllItemsEnabled come from this object.
        final BcUser user = BcEnv.getUser(getBaseContext());

        String[] links = getResources().getStringArray(R.array.homeLinks);
        // Row 0 is a search row from navigator_row_find. Every other row uses navigator_row with
        // its label from homeLinks, and rows 1 to 4 also get an icon.
        ArrayAdapter<String> navigatorAdapter = new ArrayAdapter<String>(this, android.R.id.text1, links) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;

                // A recycled view is kept only when its id matches the layout for this row type,
                // so a search row is never reused as a link row or the other way round. Otherwise
                // a fresh row is inflated.
                if (convertView != null) {
                    if (position == 0 && convertView.getId() == R.layout.navigator_row_find) {
                        view = convertView;
                    }
                    if (position != 0 && convertView.getId() == R.layout.navigator_row) {
                        view = convertView;
                    }
                }

                if (view == null) {
                    if (position == 0) {
                        LayoutInflater vi = getLayoutInflater();
                        view = vi.inflate(R.layout.navigator_row_find, null);
                    } else {
                        LayoutInflater vi = getLayoutInflater();
                        view = vi.inflate(R.layout.navigator_row, null);
                    }
                }

                if (position == 0) {
                    // The search button starts hidden and appears once the key field's focus
                    // changes.
                    final ImageButton btnFind = (ImageButton) view.findViewById(R.id.btnFind);

                    btnFind.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The key field is looked up through the activity, not through this
                            // row view.
                            EditText txtKey = (EditText) findViewById(R.id.txtKey);

                            // An empty or blank key shows an alert and sends nothing. Otherwise
                            // the keyboard is hidden and the trimmed key goes to findByLine.
                            if (txtKey.getText().toString().trim().length() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.loc_empty_key);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                            } else {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txtKey.getWindowToken(), 0);

                                String key = txtKey.getText().toString().trim();

                                // The reply's lines array is passed on as a JSON string in the
                                // lines extra. A reply without it throws JSONException out of
                                // doWork, and LocateActivity2 is not started.
                                QuasatecAsyncTask task = new QuasatecAsyncTask(HomeActivity.this) {
                                    @Override
                                    protected void doWork(JSONObject result)
                                            throws JSONException {
                                        Intent intent;

                                        intent = new Intent(HomeActivity.this, LocateActivity2.class);
                                        intent.putExtra("lines", result.getJSONArray("lines").toString());
                                        startActivity(intent);
                                    }
                                };

                                QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByLine");
                                jsonReq.put("key", key);
                                task.execute(jsonReq);
                            }
                        }
                    });
                    btnFind.setVisibility(View.GONE);

                    final EditText txtKey = (EditText) view.findViewById(R.id.txtKey);
                    // Any focus change, whether gaining or losing, makes the button visible;
                    // nothing here hides it again.
                    txtKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            btnFind.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    TextView txtItem = (TextView) view.findViewById(android.R.id.text1);
                    txtItem.setText(links[position]);
                    // Text is black when isEnabled reports the row as enabled and gray otherwise.
                    // isEnabled here simply defers to the base adapter.
                    txtItem.setTextColor(isEnabled(position) ? Color.BLACK : Color.GRAY);

                    ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
                    // Positions beyond 4 keep whatever icon the inflated or recycled row already
                    // carried.
                    switch (position) {
                        case 1:
                            icon.setImageResource(R.drawable.ic_nav_map);
                            break;
                        case 2:
                            icon.setImageResource(R.drawable.ic_nav_favorite);
                            break;
                        case 3:
                            icon.setImageResource(R.drawable.ic_nav_billboard);
                            break;
                        case 4:
                            // The user's message count is shown after the label; a count of 3
                            // appends " (3)".
                            txtItem.setText(txtItem.getText() + " (" + user.getNumMessages() + ")");
                            icon.setImageResource(R.drawable.ic_nav_discussion);
                            break;
                    }
                }
                return view;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returns false for an anonymous user, so the list is told that not every row is
                // enabled.
                return !user.isAnonymous();
            }

            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }
        };
        listNavigator.setAdapter(navigatorAdapter);
        listNavigator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;

                // Row 0 is the search row and has no click action here. Rows 1 to 4 open their
                // screens, and any other position does nothing.
                switch (position) {
                    case 1:
                        intent = new Intent(HomeActivity.this, LocateByLocationActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(HomeActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(HomeActivity.this, BillBoardActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(HomeActivity.this, DiscussionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        List<BcHappeningItem> happenings = BcEnv.getHappening(getBaseContext());
        // CircularArrayAdapter divides by the list size in its constructor, so it is only built
        // for a non-empty list.
        if (!happenings.isEmpty()) {
            // R.id.lblWho is passed to the ArrayAdapter constructor, but this getView inflates
            // happening_row itself and fills all three labels.
            happeningAdapter = new CircularArrayAdapter<BcHappeningItem>(this, R.id.lblWho, happenings) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;

                    if (convertView == null) {
                        view = getLayoutInflater().inflate(R.layout.happening_row, null);
                    }

                    BcHappeningItem item = getItem(position);

                    TextView lblWho = (TextView) view.findViewById(R.id.lblWho);
                    TextView lblAction = (TextView) view.findViewById(R.id.lblAction);
                    TextView lblTime = (TextView) view.findViewById(R.id.lblTime);

                    lblWho.setText(item.getWho());
                    lblAction.setText(item.getAction());
                    // The time is shown relative to the server time stored in BcEnv, not the
                    // device clock.
                    lblTime.setText(TimeUtil.getRelativeTime(item.getTime(), BcEnv.getServerTime(getBaseContext())));

                    return view;
                }
            };

            listHappening.setAdapter(happeningAdapter);

            runnable = new Runnable() {
                public void run() {
                    // Each tick moves one row further. Through the circular adapter, any index
                    // wraps back onto the real list; with 3 happenings, row 7 shows item 1.
                    curPosition += 1;

                    if (mSmoothScrollToPosition != null) {
                        try {
                            mSmoothScrollToPosition.invoke(listHappening, curPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listHappening.setSelection(curPosition);
                    }

                    // Apply recursively
                    listHappening.postDelayed(this, 3000L);
                }
            };
        }

        populate();

        // Only stored events trigger the upload. With none, the screen shows the cached BcEnv data
        // without making a request.
        if (!BcEnv.getEvents(getBaseContext()).isEmpty()) {
            // Submit offline events.
            startRefresh();
        }
    }

    /**
     * Uploads every stored event except EVENT_USER_LOCATE ones as JSON objects, with each time in
     * epoch milliseconds, and asks for happening and status data in the reply. A JSONException
     * while building the array is logged and nothing is sent.
     */
    private void startRefresh() {
        try {
            final JSONArray jsonArray = new JSONArray();
            List<BcEvent> events = BcEnv.getEvents(getBaseContext());
            for (BcEvent event : events) {
                // Locate events are left out of the upload, but they are still cleared along with
                // the rest after a successful reply.
                if (event.getType() == QuasatecConstants.EVENT_USER_LOCATE) {
                    continue;
                }

                JSONObject obj = new JSONObject();
                obj.put("trackId", event.getTrackId());
                obj.put("stopId", event.getStopId());
                obj.put("type", event.getType());
                obj.put("time", event.getTime().getTime());
                obj.put("gps", event.isGps());
                obj.put("wifi", event.isWifi());
                obj.put("onBus", event.isOnBus());
                obj.put("crowdLevel", event.getCrowdLevel());
                jsonArray.put(obj);
            }
            Log.d("quasatec", "Going to submit " + jsonArray.length() + " events.");

            QuasatecAsyncTask task = new QuasatecAsyncTask(this, false) {
                @Override
                protected void doWork(JSONObject result)
                        throws JSONException {
                    // A missing status key throws JSONException before setUser runs. A missing
                    // happening key throws after the user is saved but before the events are
                    // cleared.
                    BcUser user = BcEnv.getUser(getBaseContext());
                    user.setLevel(result.getInt("level"));
                    user.setScore(result.getInt("score"));
                    user.setScoreUp(result.getInt("scoreUp"));
                    user.setScoreDown(result.getInt("scoreDown"));
                    user.setCityName(result.getString("cityName"));
                    user.setNumMessages(result.getInt("numMessages"));
                    BcEnv.setUser(getBaseContext(), user);

                    List<BcHappeningItem> items = new ArrayList<BcHappeningItem>();
                    JSONArray jsonArray = result.getJSONArray("happening");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BcHappeningItem item = new BcHappeningItem();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        item.setWho(obj.getString("who"));
                        item.setAction(obj.getString("action"));
                        item.setTime(new Date(obj.getLong("time")));
                        items.add(item);
                    }
                    BcEnv.setHappening(getBaseContext(), items);

                    // Clears the same list the upload was built from, so the skipped locate events
                    // go too. commit runs only after the user, the happenings and the empty event
                    // list have all been set.
                    events.clear();
                    // Local events are cleared.
                    BcEnv.setEvents(getBaseContext(), events);
                    BcEnv.commit(getBaseContext());
                    Log.d("quasatec", "Local events cleared.");

                    // Repaints the header and the ticker with the values just saved.
                    populate();
                }
            };

            QuasatecJSONRequest req = new QuasatecJSONRequest("uploadEvents");
            req.put("events", jsonArray);
            // The two response codes are combined with a bitwise OR, so one reply carries both the
            // happening list and the user status.
            req.put("extraResponse", QuasatecConstants.RESP_CODE_HAPPENING | QuasatecConstants.RESP_CODE_STATUS);
            task.execute(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the user stored in BcEnv and reloads the ticker rows. Called at
     * startup and after each successful upload.
     */
    private void populate() {
        BcUser user = BcEnv.getUser(getBaseContext());

        if (BcEnv.isAnonymous(getBaseContext())) {
            lblUserName.setText(R.string.home_anonymous_name);
        } else {
            lblUserName.setText(user.getName());
        }

        // replaceAll removes every "/api" from the endpoint before "avatar?uid=" and the user id
        // are appended. An endpoint ending in "/api/" becomes one ending in "/avatar?uid=42" for
        // user 42.
        String avatarUrl = QuasatecConstants.END_POINT.replaceAll("/api", "") + "avatar?uid=" //$NON-NLS-1$
                + user.getId();
        ImageUtil.loadImage(imgAvatar, avatarUrl);
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserProfileActivity.class);
                startActivity(intent);
            }
        });

        // The bar spans from scoreDown to scoreUp. With scoreDown 100, scoreUp 200 and score 150,
        // max is 100 and progress is 50, so the bar is half full.
        progressBar.setProgress(0);
        progressBar.setMax(user.getScoreUp() - user.getScoreDown());
        progressBar.setProgress(user.getScore() - user.getScoreDown());

        lblUserLevel.setText(String.format(getResources().getString(R.string.home_level), user.getLevel()));
        lblUserRole.setText(String.format(getResources().getString(R.string.home_city), user.getCityName()));
        lblUserScore.setText(String.format(getResources().getString(R.string.home_score), user.getScore(), user.getScoreUp()));

        // The adapter only exists when there were happenings at startup.
        if (happeningAdapter != null) {
            happeningAdapter.clear();
            // The rows are rebuilt from BcEnv's current list after clear, then
            // notifyDataSetChanged redraws the ticker.
            List<BcHappeningItem> happenings = BcEnv.getHappening(getBaseContext());
            for (BcHappeningItem item : happenings) {
                happeningAdapter.add(item);
            }
            happeningAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up smoothScrollToPosition by reflection. NoSuchMethodException is swallowed, so
     * mSmoothScrollToPosition simply stays null.
     */
    private void initCompatibility() {
        try {
            mSmoothScrollToPosition = AbsListView.class.getMethod("smoothScrollToPosition", new Class[]{int.class});
        } catch (NoSuchMethodException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the shared menu group; the base class result decides whether the menu is shown.
        MenuUtil.addGroup1(this, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuUtil handles the item, but the base result is returned whether or not the item
        // matched.
        MenuUtil.processGroup1(this, item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume restarts the ticker at row 2 and jumps there before the first tick.
        curPosition = 2;
        if (listHappening != null) {
            listHappening.setSelection(curPosition);
        }

        Log.d("quasatec", "HomeActivity onResume"); //$NON-NLS-1$
        MobclickAgent.onResume(this);

        // The first tick runs as soon as the view's message queue reaches it, then every 3
        // seconds. onPause removes it so it stops while the screen is paused.
        if (listHappening != null && runnable != null)
            listHappening.post(runnable);

        if (imgAvatar != null) {
            // Unlike populate, which uses the stored user's id, this reload takes the uid straight
            // from BcEnv.
            String avatarUrl = QuasatecConstants.END_POINT.replaceAll("/api", "") + "avatar?uid=" //$NON-NLS-1$
                    + BcEnv.getUid(getBaseContext());

            ImageUtil.loadImage(imgAvatar, avatarUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("quasatec", "HomeActivity onPause"); //$NON-NLS-1$
        MobclickAgent.onPause(this);

        if (listHappening != null && runnable != null) {
            // Without this, the runnable would keep reposting itself while the activity is paused.
            listHappening.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("quasatec", "onStop " + getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("quasatec", "onDestroy " + getClass().getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("quasatec", "HomeActivity onSaveInstanceState");
        // Carries the launching intent's json extra into the saved state bundle.
        outState.putString("json", getIntent().getStringExtra("json"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // MenuUtil handles the back key, and its return value becomes the key result. Other
            // keys go to the base class.
            return MenuUtil.processBackKey(this);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Makes the happening list look endless. getCount claims Integer.MAX_VALUE rows while the list
     * holds any, and getItem wraps positions back onto the real list, so the ticker can keep
     * scrolling forward. The list must not be empty when the constructor runs, since it divides by
     * its size.
     */
    class CircularArrayAdapter<T> extends ArrayAdapter<T> {

        /**
         * The same list the base adapter was given; getCount and getItem read its current size.
         */
        private List<T> objects;

        /**
         * The largest multiple of the list size not above HALF_MAX_VALUE, so this position maps to
         * item 0. With 4 items, HALF_MAX_VALUE % 4 is 3 and MIDDLE is 1073741820.
         */
        public final int MIDDLE;
        /**
         * Integer.MAX_VALUE divided by 2, rounded down: 1073741823.
         */
        public static final int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;

        public CircularArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);

            this.objects = objects;

            MIDDLE = HALF_MAX_VALUE - HALF_MAX_VALUE % objects.size();
        }

        @Override
        public int getCount() {
            // An emptied list reports 0 rows, so getItem is never asked to take a position modulo
            // zero.
            return objects.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public T getItem(int position) {
            // Wraps the position onto the real list; with 3 items, position 5 returns item 2.
            return objects.get(position % objects.size());
        }
    }
}
