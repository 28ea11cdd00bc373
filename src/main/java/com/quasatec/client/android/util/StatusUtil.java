/*
 * Turns rider actions into BcEvent records appended to the event list held by BcEnv, and commits
 * BcEnv before any screen change or delayed feedback runs. BcEnv's trip fields (origin, current
 * and destination stop, track, onBus flag, current track stops) are the state these methods share:
 * locating and boarding fill them, arriving moves the current stop, and getting off clears them
 * and starts EventService. The arrive and bus-pass actions first ask isTooFrequent, which looks
 * only at the newest stored event. Arriving, passing and boarding show a progress dialog that a
 * CountDownTimer closes after MOCK_PROGRESS_LENGTH, and only then play sounds, show toasts or
 * change screens.
 */
package com.quasatec.client.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quasatec.client.android.AtStopActivity;
import com.quasatec.client.android.EventService;
import com.quasatec.client.android.OnBusActivity;
import com.quasatec.client.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that record trip events into BcEnv, commit them and drive the matching UI
 * feedback; they run on the UI thread, as most of them show dialogs, toasts or timers.
 */
public class StatusUtil {

    /**
     * Time in ms of the last t() call; it starts at 0, so the first t() returns the milliseconds
     * since the epoch.
     */
    static long t;

    /**
     * Milliseconds each progress dialog stays up before the timer's onFinish runs the feedback;
     * the 1000 ms tick interval does nothing, as every onTick is empty.
     */
    private static long MOCK_PROGRESS_LENGTH = 1400l;

    /**
     * A missing key or wrong type throws JSONException, which is only printed: the BcEnv setters
     * already run keep their values, while the commit and the screen change are skipped.
     */
    public static void onLocated(Activity activity, JSONObject location, boolean onBus) {
        Log.d("quasatec", "onLocated, onBus: " + onBus);
        try {
            JSONArray jsonNearbyStops = location.getJSONArray("stops");
            List<BcStop> nearbyStops = new ArrayList<BcStop>();
            for (int i = 0; i < jsonNearbyStops.length(); i++) {
                JSONObject jsonNearbyStop = jsonNearbyStops.getJSONObject(i);
                BcStop nearbyStop = new BcStop();
                nearbyStop.setId(jsonNearbyStop.getInt("id"));
                nearbyStop.setName(jsonNearbyStop.getString("name"));
                Location loc = new Location("reverseGeocoded");
                loc.setLatitude(jsonNearbyStop.getDouble("lat"));
                loc.setLongitude(jsonNearbyStop.getDouble("long"));
                nearbyStop.setLocation(loc);

                // providerName is the only optional stop field; every other key read here must be
                // present.
                if (jsonNearbyStop.has("providerName")) {
                    nearbyStop.setProviderName(jsonNearbyStop.getString("providerName"));
                }

                JSONArray jsonPassTracks = jsonNearbyStop.getJSONArray("tracks");
                for (int j = 0; j < jsonPassTracks.length(); j++) {
                    JSONObject jsonPassTrack = jsonPassTracks.getJSONObject(j);
                    BcTrack track = new BcTrack();
                    track.setId(jsonPassTrack.getInt("id"));
                    track.setName(jsonPassTrack.getString("name"));
                    track.setLastStopName(jsonPassTrack.getString("lastStopName"));

                    nearbyStop.getTracks().add(track);

                    // A positive direction adds the track to the same-direction list, a negative
                    // one to the opposite list, and 0 to neither; every track goes into
                    // getTracks().
                    int direction = jsonPassTrack.getInt("direction");
                    if (direction > 0) {
                        nearbyStop.getSamePassTracks().add(track);
                    }
                    else if (direction < 0) {
                        nearbyStop.getOppoPassTracks().add(track);
                    }
                }
                nearbyStops.add(nearbyStop);
            }
            BcEnv.setCurrentTrackStops(activity, nearbyStops);

            // Removing the stops array keeps it out of the JSON extra handed to the next screen
            // below.
            location.remove("stops");
            // Origin and current stop both start as the located stopId.
            BcEnv.setOriginStopId(activity, location.getInt("stopId"));
            BcEnv.setOriginStopName(activity, location.getString("stopName"));
            BcEnv.setStopId(activity, location.getInt("stopId"));
            BcEnv.setStopName(activity, location.getString("stopName"));
            BcEnv.setDestStopId(activity, location.getInt("destStopId"));
            BcEnv.setDestStopName(activity, location.getString("destStopName"));
            BcEnv.setTrackId(activity, location.getInt("trackId"));
            BcEnv.setTrackName(activity, location.getString("trackName"));
            BcEnv.setOnBus(activity, onBus);

            List<BcEvent> events = BcEnv.getEvents(activity);
            BcEvent event = new BcEvent();
            event.setTrackId(BcEnv.getTrackId(activity));
            event.setStopId(BcEnv.getStopId(activity));
            event.setType(QuasatecConstants.EVENT_USER_LOCATE);
            // The locate event is always recorded as off-bus and without GPS, whatever onBus is.
            event.setOnBus(false);
            event.setGps(false);
            event.setWifi(QuasatecUtil.isWifiOn(activity));
            event.setTime(BcEnv.getServerTime(activity));
            events.add(event);
            BcEnv.setEvents(activity, events);

            Intent intent = null;
            if (onBus) {
                // Stamps the arrival time on the located stop in the stored track list, then
                // stores the list again so the change is kept.
                int currentStopId = BcEnv.getStopId(activity);
                List<BcStop> currentTrackStops = BcEnv.getCurrentTrackStops(activity);
                for (BcStop stop : currentTrackStops) {
                    if (stop.getId() == currentStopId) {
                        stop.setArriveTime(BcEnv.getServerTime(activity));
                        BcEnv.setCurrentTrackStops(activity, currentTrackStops);
                        break;
                    }
                }

                intent = new Intent(activity, OnBusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("json", location.toString());
            }
            else {
                intent = new Intent(activity, AtStopActivity.class);
                intent.putExtra("json", location.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Commit runs before the new screen starts and this activity finishes.
            BcEnv.commit(activity);

            activity.startActivity(intent);
            activity.finish();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a near event for the current track and stop, marked on-bus and from GPS, commits and
     * plays the success sound; there is no frequency check or dialog.
     */
    public static void onNeared(Activity activity) {
        List<BcEvent> events = BcEnv.getEvents(activity);
        BcEvent event = new BcEvent();
        event.setTrackId(BcEnv.getTrackId(activity));
        event.setStopId(BcEnv.getStopId(activity));
        event.setType(QuasatecConstants.EVENT_USER_NEAR);
        event.setOnBus(true);
        event.setGps(true);
        event.setWifi(QuasatecUtil.isWifiOn(activity));
        event.setTime(BcEnv.getServerTime(activity));
        events.add(event);
        BcEnv.setEvents(activity, events);
        BcEnv.commit(activity);
        QuasatecUtil.playNotifySuccess(activity);
    }

    /**
     * Repeated settings at the same track and stop keep one crowd-level event: only the newest type 5
     * event is checked, and it is changed in place inside the list that setEvents then stores.
     */
    public static void onCrowdLevelSet(Activity activity, int crowdLevel) {
        List<BcEvent> events = BcEnv.getEvents(activity);
        BcEvent lastCrowdLevelEvent = null;
        // The whole list is scanned so the last match wins: with crowd events at positions 0 and
        // 3, position 3 is the one compared.
        for (BcEvent e : events) {
            if (e.getType() == QuasatecConstants.EVENT_CROWD_LEVEL) {
                lastCrowdLevelEvent = e;
            }
        }

        // update the last crowd level event instead of inserting a new one if
        // its track and stop are the current ones
        if (lastCrowdLevelEvent != null
                && lastCrowdLevelEvent.getTrackId() == BcEnv.getTrackId(activity)
                && lastCrowdLevelEvent.getStopId() == BcEnv.getStopId(activity)) {
            lastCrowdLevelEvent.setTime(BcEnv.getServerTime(activity));
            lastCrowdLevelEvent.setCrowdLevel(crowdLevel);
        }
        else {
            // A new event is needed when no crowd event exists yet or the newest one belongs to
            // another track or stop.
            BcEvent event = new BcEvent();
            event.setTrackId(BcEnv.getTrackId(activity));
            event.setStopId(BcEnv.getStopId(activity));
            event.setType(QuasatecConstants.EVENT_CROWD_LEVEL);
            event.setOnBus(true);
            event.setGps(false);
            event.setWifi(QuasatecUtil.isWifiOn(activity));
            event.setTime(BcEnv.getServerTime(activity));
            event.setCrowdLevel(crowdLevel);
            events.add(event);
        }
        BcEnv.setEvents(activity, events);
        BcEnv.commit(activity);
        QuasatecUtil.playNotifySuccess(activity);
        ToastUtil.show(activity, "拥挤度已设置为 " + crowdLevel + " 级", Toast.LENGTH_SHORT);
    }

    /**
     * Ignored, with a toast, if the newest event is an arrive event at most 10 s old. timeShift
     * moves both the stop's arrival time and the event time, and BcEnv's current stop becomes
     * arriveStop before the commit.
     */
    public static void onArrived(final Activity activity, BcStop arriveStop, boolean fromGPS, int timeShift) {
        if (isTooFrequent(activity, QuasatecConstants.EVENT_BUS_ARRIVE, 10 * 1000)) {
            return;
        }

        // Indeterminate and not cancelable, so it stays up until the timer's onFinish dismisses
        // it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                activity.getResources().getString(R.string.prog_mock), true, false);

        arriveStop.setArriveTime(BcEnv.getServerTime(activity, timeShift));
        List<BcEvent> events = BcEnv.getEvents(activity);
        BcEvent event = new BcEvent();
        event.setTrackId(BcEnv.getTrackId(activity));
        // The event takes arriveStop's id rather than BcEnv's current stop, which is only updated
        // a few lines below.
        event.setStopId(arriveStop.getId());
        event.setType(QuasatecConstants.EVENT_BUS_ARRIVE);
        event.setOnBus(true);
        event.setGps(fromGPS);
        event.setWifi(QuasatecUtil.isWifiOn(activity));
        event.setTime(BcEnv.getServerTime(activity, timeShift));
        events.add(event);
        BcEnv.setEvents(activity, events);
        BcEnv.setStopId(activity, arriveStop.getId());
        BcEnv.setStopName(activity, arriveStop.getName());
        BcEnv.commit(activity);

        CountDownTimer timer = new CountDownTimer(MOCK_PROGRESS_LENGTH, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Any exception from dismiss is swallowed so the sounds and toast below still run.
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                }
                QuasatecUtil.playNotifySuccess(activity);
                QuasatecUtil.playNotifyArrive(activity);

                // At the destination stop the arrival toast is left out; the sounds still play.
                boolean atDestStop = BcEnv.getDestStopId(activity) == BcEnv.getStopId(activity);
                if (!atDestStop) {
                    String msg = "到达" + BcEnv.getCurrentStop(activity).getName() + "\n公交币+1";
                    ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
                }
                // Position of the current stop in the stored track stop list, or -1 if it is not
                // found there.
                int curStopIdx = BcEnv.getCurrentTrackStops(activity).indexOf(BcEnv.getCurrentStop(activity));
                // Fires on every fifth stop after the first, e.g. index 5 or 10 but not 0 or 7,
                // sending a request named void whose result doWork ignores.
                if (curStopIdx > 0 && curStopIdx % 5 == 0) {
                    QuasatecAsyncTask task = new QuasatecAsyncTask(activity, false) {
                        @Override
                        protected void doWork(JSONObject jsonResult) throws JSONException {
                        }
                    };
                    QuasatecJSONRequest jsRequest = new QuasatecJSONRequest("void");
                    task.execute(jsRequest);
                }
            }
        };
        timer.start();
    }

    /**
     * A favorite is saved only if the rider left a stop other than the origin. A new favorite goes
     * first, and an equal one is not added again. After that the trip's track, origin, destination
     * and stops go back to -1 or null, and onBus to false.
     */
    public static void onGetOff(Activity activity) {
        if (BcEnv.getOriginStopId(activity) != BcEnv.getStopId(activity)) {
            List<BcFavorite> favs = BcEnv.getFavorites(activity, false);
            BcFavorite fav = new BcFavorite();
            fav.setUserId(BcEnv.getUid(activity));
            // The city id comes from the prefCityCode preference, read as the string 10 when it is
            // unset, and parseInt turns it into the int stored on the favorite.
            fav.setCityId(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("prefCityCode", "10")));
            fav.setTrackId(BcEnv.getTrackId(activity));
            fav.setTrackName(BcEnv.getTrackName(activity));
            fav.setOriginStopId(BcEnv.getOriginStopId(activity));
            fav.setOriginStopName(BcEnv.getOriginStopName(activity));
            fav.setDestStopId(BcEnv.getStopId(activity));
            fav.setDestStopName(BcEnv.getStopName(activity));
            // contains uses BcFavorite's equality to detect a route that is already saved;
            // setFavorites and commitFavorite run even when nothing was added.
            if (!favs.contains(fav)) {
                favs.add(0, fav);
            }
            BcEnv.setFavorites(activity, favs);
            BcEnv.commitFavorite(activity);
        }

        // The cleared trip state is committed before EventService starts.
        BcEnv.setOnBus(activity, false);
        BcEnv.setOriginStopId(activity, -1);
        BcEnv.setOriginStopName(activity, null);
        BcEnv.setDestStopId(activity, -1);
        BcEnv.setDestStopName(activity, null);
        BcEnv.setTrackId(activity, -1);
        BcEnv.setTrackName(activity, null);
        BcEnv.setCurrentTrackStops(activity, null);
        BcEnv.commit(activity);
        // The ride's events go up to the server.
        activity.startService(new Intent(activity, EventService.class));
    }

    /**
     * Records one pass event per given track at the current stop, blocked if the newest event is a
     * pass event at most 5 s old, then broadcasts ACTION_BUS_PASS and later toasts a confirmation.
     */
    public static void onBusPass(final Activity activity, List<BcTrack> passTracks, int timeOffset) {
        if (isTooFrequent(activity, QuasatecConstants.EVENT_BUS_PASS, 5 * 1000)) {
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                activity.getResources().getString(R.string.prog_mock), true, false);
        List<BcEvent> events;
        // Read once, so every event in the batch shares the same time, shifted by timeOffset.
        Date serverTime = BcEnv.getServerTime(activity, timeOffset);
        // The loop variable t shadows the static field t. Each iteration reads the list, appends
        // one event and stores it back.
        for (BcTrack t : passTracks) {
            events = BcEnv.getEvents(activity);
            BcEvent event = new BcEvent();
            event.setTrackId(t.getId());
            event.setStopId(BcEnv.getStopId(activity));
            event.setType(QuasatecConstants.EVENT_BUS_PASS);
            event.setOnBus(false);
            event.setGps(false);
            event.setWifi(QuasatecUtil.isWifiOn(activity));
            event.setTime(serverTime);
            events.add(event);
            BcEnv.setEvents(activity, events);
        }

        BcEnv.commit(activity);
        // The broadcast is sent only after the commit.
        activity.sendBroadcast(new Intent("ACTION_BUS_PASS"));

        // A final variable lets the anonymous timer below read the list.
        final List<BcTrack> tracks = passTracks;
        CountDownTimer timer = new CountDownTimer(MOCK_PROGRESS_LENGTH, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                }
                QuasatecUtil.playNotifySuccess(activity);
                // For one track the text starts with the same or opposite direction label, chosen
                // by whether the current stop's same-direction list holds it, followed by its
                // name; otherwise it is a count, e.g. three tracks give the count 3 and +3 coins,
                // and an empty list gives 0 and +0.
                String msg = tracks.size() == 1 ? (BcEnv.getCurrentStop(activity).getSamePassTracks().contains(tracks.get(0))
                        ? "同向" : "反向") + tracks.get(0).getName() + "经过已确认" : tracks.size() + "车经过已确认";
                msg = msg + "\n公交币+" + tracks.size();
                ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
            }
        };
        timer.start();
    }

    /**
     * Boarding is stored as an arrive event at the current stop and sets onBus. Unlike onArrived
     * there is no frequency check and the current stop is left as it is.
     */
    public static void onGetOnBus(final Activity activity, boolean fromGPS, int timeOffset) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                activity.getResources().getString(R.string.prog_mock), true, false);
        int currentStopId = BcEnv.getStopId(activity);

        List<BcEvent> events = BcEnv.getEvents(activity);
        BcEvent event = new BcEvent();
        event.setTrackId(BcEnv.getTrackId(activity));
        event.setStopId(currentStopId);
        event.setType(QuasatecConstants.EVENT_BUS_ARRIVE);
        event.setOnBus(true);
        event.setGps(fromGPS);
        event.setWifi(QuasatecUtil.isWifiOn(activity));
        // The event time is shifted by timeOffset, but the stop's arrival time set below is not.
        event.setTime(BcEnv.getServerTime(activity, timeOffset));
        events.add(event);
        BcEnv.setEvents(activity, events);
        BcEnv.setOnBus(activity, true);

        List<BcStop> currentTrackStops = BcEnv.getCurrentTrackStops(activity);
        for (BcStop stop : currentTrackStops) {
            if (stop.getId() == currentStopId) {
                stop.setArriveTime(BcEnv.getServerTime(activity));
                BcEnv.setCurrentTrackStops(activity, currentTrackStops);
                break;
            }
        }

        BcEnv.commit(activity);

        CountDownTimer timer = new CountDownTimer(MOCK_PROGRESS_LENGTH, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                }
                QuasatecUtil.playNotifySuccess(activity);
                Intent intent = new Intent(activity, OnBusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                // The toast is shown after finish(); ToastUtil builds it on the application
                // context.
                ToastUtil.show(activity, "已登上" + BcEnv.getTrackName(activity), Toast.LENGTH_SHORT);
            }
        };
        timer.start();
    }

    /**
     * Returns the ms since the previous call and resets the mark, e.g. calls at 1000 and 1250 ms
     * make the second return 250.
     */
    public static long t() {
        long r = System.currentTimeMillis() - t;
        t = System.currentTimeMillis();
        return r;
    }

    /**
     * True only when the newest event has the given type and is at most timeThreshold ms older
     * than server time, and a warning toast is then shown. With a threshold of 10000: same type
     * 8000 ms ago gives true, another type 1000 ms ago gives false, and an empty list gives false.
     * A newest event with a future time gives a negative gap and counts as too frequent.
     */
    public static boolean isTooFrequent(Context context, int eventType, long timeThreshold) {
        // Protect against too quick actions
        boolean isTooFrequent = false;
        List<BcEvent> events = BcEnv.getEvents(context);
        if (events.isEmpty()) {
            isTooFrequent = false;
        }
        else {
            BcEvent lastEvent = events.get(events.size() - 1);
            long timePassed = BcEnv.getServerTime(context).getTime()
                    - lastEvent.getTime().getTime();
            Log.d("quasatec", "timePassed: " + timePassed);
            if (timePassed <= timeThreshold && lastEvent.getType() == eventType) {
                ToastUtil.show(context, "您的操作过于频繁", Toast.LENGTH_SHORT);
                isTooFrequent = true;
            }
            else {
                isTooFrequent = false;
            }
        }
        return isTooFrequent;
    }
}
