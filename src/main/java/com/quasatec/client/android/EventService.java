/*
 * Runs in the background to upload the locally stored events in one request and then stops itself.
 * On each start it reads BcEnv's events, turns every event not of the user-locate type into a JSON
 * object, and sends the array as "uploadEvents". A successful reply clears the stored event list
 * and commits it; a failed one leaves the list for the next start.
 */
package com.quasatec.client.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcEvent;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only through start requests.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("quasatec", "EventService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("quasatec", "EventService onStartCommand");

        try {
            JSONArray jsonArray = new JSONArray();
            
            // Declared final so the success callback can clear this same list before saving it.
            final List<BcEvent> events = BcEnv.getEvents(getBaseContext());
            for (BcEvent event : events) {
                if (event.getType() != QuasatecConstants.EVENT_USER_LOCATE) { // events of type 1 are not submitted
                    
                    // convert to json
                    JSONObject obj = new JSONObject();
                    obj.put("trackId", event.getTrackId());
                    obj.put("stopId",  event.getStopId());
                    obj.put("type",    event.getType());
                    obj.put("time",    event.getTime().getTime());
                    obj.put("gps",     event.isGps());
                    obj.put("wifi",    event.isWifi());
                    obj.put("onBus",   event.isOnBus());
                    obj.put("crowdLevel", event.getCrowdLevel());
                    jsonArray.put(obj);
                }
            }
            
            Log.d("quasatec", "Going to submit " + jsonArray.length() + " events.");
            
            // An empty array skips the network call entirely.
            if (jsonArray.length() > 0) {
                QuasatecAsyncTask task = new QuasatecAsyncTask(this, false) {
                    protected void doWork(JSONObject result) throws JSONException {
                        // Clears the whole list, including the user-locate events that were never
                        // sent, then writes it back and commits so the uploaded events are not
                        // sent again.
                        events.clear(); // success
                        
                        BcEnv.setEvents(getBaseContext(), events);
                        BcEnv.commit(getBaseContext());
                        stopSelf();
                    }
                    protected void doFailed(JSONObject result) throws JSONException {
                        stopSelf(); // failed
                    }
                };
                
                QuasatecJSONRequest req = new QuasatecJSONRequest("uploadEvents");
                req.put("events", jsonArray);
                task.execute(req);
            } else {
                stopSelf(); // nothing to send
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        Log.d("quasatec", "EventService onDestroy");
        super.onDestroy();
    }
}
