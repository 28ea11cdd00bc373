/*
 * Lists the user's saved favorite routes and lets the user query or delete them. The list shown
 * comes from BcEnv.getFavorites with true. Every deletion edits the list from getFavorites with
 * false, writes it back through setFavorites and commitFavorite, and then removes the entry from
 * the adapter. Tapping a row offers either a locate request, whose result goes to
 * StatusUtil.onLocated, or a line lookup that opens LocateActivity2. A long press opens a context
 * menu whose first option deletes that favorite. The action bar holds a back action and the
 * delete-all action.
 */
package com.quasatec.client.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcFavorite;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.StatusUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends ListActivity {

    /**
     * Backed by the favorites list built in onCreate, so clearing or removing through it changes
     * what getView and the row click read by position.
     */
    private ArrayAdapter<BcFavorite> adapter;
    private ActionBar          actionBar;
    private ListView           listView;
    
    /**
     * After confirmation, removes the shown favorites from the stored ones and commits the rest
     * before clearing what is shown.
     */
    private ActionBar.Action deleteAction = new ActionBar.Action() {
        @Override
        public void performAction(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this);
            builder.setTitle(R.string.fav_title);
            builder.setMessage(R.string.fav_delete_all_confirm);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<BcFavorite> all = BcEnv.getFavorites(FavoriteActivity.this, false);
                    all.removeAll(BcEnv.getFavorites(FavoriteActivity.this, true));
                    BcEnv.setFavorites(FavoriteActivity.this, all);
                    BcEnv.commitFavorite(FavoriteActivity.this);
                    adapter.clear();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
        
        @Override
        public int getDrawable() {
            return R.drawable.ic_action_delete;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is hidden because the layout carries its own ActionBar widget.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorite);
        
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.fav_title);
        actionBar.setHomeAction(new BackAction());
        actionBar.addAction(deleteAction);
        
        listView = getListView();

        // ArrayAdapter keeps this list as its backing store, so adapter.remove and adapter.clear
        // shrink it too. That keeps the positions used in getView and the row click in step with
        // the rows shown.
        final List<BcFavorite> favorites = BcEnv.getFavorites(this, true);
        adapter = new ArrayAdapter<BcFavorite>(this, R.layout.favorite_row, R.id.lblLineName, favorites) {
            public View getView(int position, View convertView, ViewGroup parent) {
                BcFavorite favorite = favorites.get(position);
                
                // The base view fills lblLineName from the favorite's toString; the next lines
                // overwrite it with the track name and the "origin -> destination" text.
                View view = super.getView(position, convertView, parent);
                
                TextView lblLineName = (TextView) view.findViewById(R.id.lblLineName);
                TextView lblLineDesc = (TextView) view.findViewById(R.id.lblLineDesc);
                lblLineName.setText(favorite.getTrackName());
                lblLineDesc.setText(favorite.getOriginStopName() + " -> " + favorite.getDestStopName());
                
                return view;
            }
        };
        listView.setAdapter(adapter);
        
        // A tap does not act right away; it opens a dialog with locate, more and cancel buttons.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog buttons below can still read it once the dialog is
                // answered.
                final BcFavorite fav = favorites.get(position);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this);
                builder.setTitle(fav.getTrackName());
                builder.setMessage(String.format(getResources().getString(R.string.fav_locate_confirm), fav.getOriginStopName(), fav.getDestStopName()));
                // Locates the favorite's track from its origin stop toward its destination with
                // onBus false, and hands the reply to StatusUtil.onLocated.
                builder.setPositiveButton(R.string.fav_locate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        QuasatecAsyncTask task = new QuasatecAsyncTask(FavoriteActivity.this) {
                            protected void doWork(JSONObject result) throws JSONException {
                                StatusUtil.onLocated(FavoriteActivity.this, result, false);
                            }
                        };
                        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("locateById");
                        jsonReq.put("trackid",  fav.getTrackId());
                        jsonReq.put("stopid",   fav.getOriginStopId());
                        jsonReq.put("destStopid", fav.getDestStopId());
                        jsonReq.put("onBus", false);
                        // The two response flags are ORed so that one request asks for both line
                        // messages and stop conditions.
                        jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_LINE_MESSAGE | QuasatecConstants.RESP_CODE_STOP_CONDITION);
                        task.execute(jsonReq);
                    }
                });
                // Looks up the whole line and passes its "lines" array as a JSON string, together
                // with both stop ids, to LocateActivity2.
                builder.setNeutralButton(R.string.fav_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        QuasatecAsyncTask task = new QuasatecAsyncTask(FavoriteActivity.this) {
                            protected void doWork(JSONObject result) throws JSONException {
                                Intent intent = new Intent(FavoriteActivity.this, LocateActivity2.class);
                                intent.putExtra("lines",        result.getJSONArray("lines").toString());
                                intent.putExtra("originStopId", fav.getOriginStopId());
                                intent.putExtra("destStopId",   fav.getDestStopId());
                                startActivity(intent);
                            }
                        };

                        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("findByLine");
                        jsonReq.put("trackId", fav.getTrackId());
                        task.execute(jsonReq);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });
        
        // From here on, a long press on a row triggers onCreateContextMenu below.
        registerForContextMenu(listView);         
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the favorites list gets this menu. Each option's item id and order are its index in
        // favoriteOptions, which onContextItemSelected switches on.
        if (v.getId()==android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            final List<BcFavorite> favorites = BcEnv.getFavorites(this, true);
            final BcFavorite fav = favorites.get(info.position);
            menu.setHeaderTitle(fav.getTrackName());

            String[] menuItems = getResources().getStringArray(R.array.favoriteOptions);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int menuItemIndex = menuItem.getItemId();

        final List<BcFavorite> favorites = BcEnv.getFavorites(this, true);
        // The favorite is picked by the menu's list position from a freshly read copy of the shown
        // list.
        final BcFavorite fav = favorites.get(info.position);
        
        switch (menuItemIndex) {
        case 0: // delete current item
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(fav.getTrackName());
            builder.setMessage(R.string.fav_delete_confirm);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The deletion is saved through all stored favorites. adapter.remove then
                    // finds the shown entry by equals(), since fav comes from a different list.
                    List<BcFavorite> all = BcEnv.getFavorites(FavoriteActivity.this, false);
                    all.remove(fav);
                    BcEnv.setFavorites(FavoriteActivity.this, all);
                    BcEnv.commitFavorite(FavoriteActivity.this);
                    adapter.remove(fav);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
            break;
        }

        // Any selection is reported as handled.
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
