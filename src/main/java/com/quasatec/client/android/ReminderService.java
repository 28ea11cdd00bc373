/*
 * Polls a server for how many stops away the bus on the tracked route is, on a background handler
 * thread, and posts an insistent notification when that distance first falls within the distance
 * the caller asked for. Each start command stores the reminder distance and restarts the poll
 * cycle, which reposts itself after each reading until it fires, the user is on a bus, or no track
 * is set. Every successful reading is also sent as an ordered "ReminderResult" broadcast carrying
 * the raw JSON and a triggered/not-triggered status.
 */
package com.quasatec.client.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.HttpHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the track condition every 30 s while the user is not on a bus and a positive track id is
 * set. It broadcasts each reading and notifies once the bus comes within remindDist stops.
 */
public class ReminderService extends Service {

	/**
	 * Values sent under the REMINDER_STATUS extra of each broadcast, telling receivers whether
	 * that reading raised the notification.
	 */
	static final int REMINDER_STATUS_TRIGGERED = 3;
	static final int REMINDER_STATUS_NOT_TRIGGERED = 2;
	static final String REMINDER_STATUS = "REMINDER_STATUS";

	/**
	 * Stays -1 until a command supplies "remindDist"; at -1 the check "distInStop <= remindDist"
	 * can never pass for a distance of 0 or more, so nothing triggers.
	 */
	private int remindDist = -1;

	/** The polls run here, off the main thread, since each one waits for the server. */
	private HandlerThread pollThread = new HandlerThread("ReminderService");

	/**
	 * Bound to the poll thread's looper in onCreate, so every runnable posted here runs off the
	 * main thread.
	 */
	private Handler mHandler;

	/**
	 * A single instance is reused across commands, so its lastDist survives a restart by
	 * handleCommand.
	 */
	private ReminderRunnable reminderRunnable = new ReminderRunnable();

	class ReminderRunnable implements Runnable {
		/**
		 * Distance from the previous successful reading, or -1 before any; it is not updated when
		 * a request or parse fails.
		 */
		private int lastDist = -1;

		public ReminderRunnable() {
		}

		@Override
		public void run() {

			// Polling ends here without reposting when the user is on a bus or the track id is 0
			// or less.
			if (!BcEnv.isOnBus(getBaseContext()) && BcEnv.getTrackId(getBaseContext()) > 0) {
				Log.d("quasatec", "getTrackCondition(auto) start");

				// get track condition
				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getTrackCondition");
				jsonReq.put("trackid", BcEnv.getTrackId(getBaseContext()));

				boolean triggered = false;

				try {
					HttpHelper httpHelper = new HttpHelper(getBaseContext());
					JSONObject jsonResult = httpHelper.executeRequest(jsonReq);

					// Throws JSONException if the reply has no integer "distInStop", which skips
					// the notification and broadcast but still reposts the poll.
					int distInStop = jsonResult.getInt("distInStop");

					// triggered when the bus first comes within remindDist stops
					if (distInStop >= 0 && distInStop <= remindDist && (lastDist > remindDist || lastDist == -1)) {
						triggered = true;
					} else {
						triggered = false;
					}

					if (triggered) {
						// Get a reference to the NotificationManager:
						NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

						// configure the intent
						Intent intent = new Intent(ReminderService.this, AtStopActivity.class);
						intent.putExtra("json", jsonResult.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent
						// whose "json" extra is replaced by the latest reading.
						PendingIntent contentIntent = PendingIntent.getActivity(ReminderService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						int icon = R.drawable.ic_stat_arrive;
						CharSequence tickerText = getResources().getString(R.string.tc_reminder_title);
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon, tickerText, when);

						Context context = getApplicationContext();
						CharSequence contentTitle = getResources().getString(R.string.tc_reminder_title);
						CharSequence contentText = String.format(getResources().getString(R.string.tc_reminder_message),
								BcEnv.getTrackName(getBaseContext()), distInStop);
						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

						// check preference
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReminderService.this);
						// An empty or missing preference leaves the notification without a sound.
						String strRingtonePreference = prefs.getString("prefRingReminder", "");
						Log.d("quasatec", "prefRingReminder: " + strRingtonePreference);
						if ((strRingtonePreference != null) && (strRingtonePreference.length() > 0)) {
							Uri ringtoneUri = Uri.parse(strRingtonePreference);
							if (ringtoneUri != null) {
								notification.sound = ringtoneUri;
							}
						}

						if (prefs.getBoolean("prefVibrate", false)) {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}

						// AUTO_CANCEL removes the notification when tapped; INSISTENT repeats its
						// sound until it is handled.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.flags |= Notification.FLAG_INSISTENT;

						// pass the notification to the NotificationManager:
						mNotificationManager.notify(0, notification);
					}

					// Updated after the trigger test so the next poll compares against this
					// reading.
					lastDist = distInStop;

					// broadcast the event
					Intent nIntent = new Intent("ReminderResult");
					nIntent.putExtra("json", jsonResult.toString());

					if (triggered) {
						nIntent.putExtra(REMINDER_STATUS, REMINDER_STATUS_TRIGGERED);
					} else {
						nIntent.putExtra(REMINDER_STATUS, REMINDER_STATUS_NOT_TRIGGERED);
					}

					sendOrderedBroadcast(nIntent, null);

				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Failed requests leave triggered false, so they also schedule another poll.
				if (!triggered) {
					// follow later
					mHandler.postDelayed(this, QuasatecConstants.REMINDER_REFRESH_INTERVAL);
				} else {
					// After a trigger nothing reposts until handleCommand runs again.
					mHandler.removeCallbacks(reminderRunnable);
				}

			} else {
				mHandler.removeCallbacks(reminderRunnable);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("quasatec", "ReminderService onCreate");
		super.onCreate();
		// The thread must be started before getLooper, which only yields a looper for a live
		// thread.
		pollThread.start();
		mHandler = new Handler(pollThread.getLooper());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("quasatec", "ReminderService onStart");
		handleCommand(intent);
	}

	public void handleCommand(Intent intent) {
		Log.d("quasatec", "ReminderService handleCommand");

		// trigger the check for every 30s
		remindDist = intent.getIntExtra("remindDist", -1);

		// Clearing first keeps repeated start commands from stacking several poll chains; the
		// first poll then runs one interval later, not at once.
		mHandler.removeCallbacks(reminderRunnable);
		mHandler.postDelayed(reminderRunnable, QuasatecConstants.REMINDER_REFRESH_INTERVAL);
	}

	@Override
	public void onDestroy() {
		Log.d("quasatec", "ReminderService onDestroy");
		// Drops the pending poll so it cannot run after the service is destroyed, and ends the
		// poll thread.
		mHandler.removeCallbacks(reminderRunnable);
		pollThread.quit();
		super.onDestroy();
	}

}
