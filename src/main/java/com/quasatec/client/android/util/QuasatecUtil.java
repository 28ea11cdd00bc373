/*
 * Groups static helpers that screens and QuasatecAsyncTask share: reading the app's version from
 * the package manager, a help dialog the user can switch off, vibration and ringtone feedback
 * driven by preferences, logout, and checks for Wi-Fi and for a running TrackingService. Each
 * feedback helper reads the default SharedPreferences on every call, so changes to prefVibrate,
 * prefVibrateIntensity or the ringtone keys take effect at the next call. No method keeps state
 * between calls.
 */
package com.quasatec.client.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;

import com.quasatec.client.android.LoginActivity;
import com.quasatec.client.android.R;
import com.quasatec.client.android.TrackingService;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasatecUtil {

	/**
	 * Returns -1 when the package lookup fails; QuasatecAsyncTask sends this value as VERSION with
	 * each request.
	 */
	public static int getApplicationVersionCode(Context context) {

		PackageManager manager = context.getPackageManager();
		int versionCode = -1;
		
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	/**
	 * Same lookup as getApplicationVersionCode, but returns null instead of -1 on failure.
	 */
	public static String getApplicationVersionName(Context context) {

		PackageManager manager = context.getPackageManager();
		String versionName = null;
		
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

	/**
	 * Show help message dialog.
	 * */
	public static void showTutor(final Context ctx, String content) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Shows nothing once the user has pressed the disable button, because that stores
		// prefShowIntro as false; the default is true.
		if (!prefs.getBoolean("prefShowIntro", true)) {
			return;
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
		ab.setTitle(R.string.intro_title);
		
		DialogInterface.OnClickListener bl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Neutral only closes the dialog; negative also turns off every later help dialog.
				if (which == DialogInterface.BUTTON_NEUTRAL) {
					// "OK" is clicked.
					dialog.dismiss();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					// Disable intro message.
					dialog.dismiss();
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("prefShowIntro", false);
					editor.commit();
				}
			}
		};
		
		ab.setNeutralButton(ctx.getResources().getString(R.string.ok), bl);
		ab.setNegativeButton(ctx.getResources().getString(R.string.intro_disable), bl);
		
		// Set special styled content.
		ab.setMessage(Html.fromHtml(content));
		
		ab.show();
	}
		
	/**
	 * Play notification for success UI operation.
	 * Actually it should be called "playNotify."
	 * */
	public static void playNotifySuccess(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("prefVibrate", false)) {
			Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			// Short vibration.
			int intensity = prefs.getInt("prefVibrateIntensity", 0) * 10;
			// The preference is scaled by 10 into milliseconds: a value of 5 vibrates 50 ms, and
			// the default 0 gives a zero-length vibration.
			mVibrator.vibrate(intensity);
		}
	}
	
	public static void playNotifyFailer(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("prefVibrate", false)) {
			Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			// Short vibration.
			int intensity = prefs.getInt("prefVibrateIntensity", 0) * 10;
			// Three times the success length, so a value of 5 gives 150 ms and failure is felt
			// longer than success.
			mVibrator.vibrate(intensity * 3);
		}
	}
	
	public static void playNotifyArrive(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = prefs.getString("prefRingArrive", "");
		// No ringtone is set by default, so arrival stays silent until one is chosen; a URI for
		// which getRingtone returns null is skipped.
		if (strRingtonePreference == null || strRingtonePreference.length() <= 0) {
			return;
		}
		
		Uri ringtoneUri = Uri.parse(strRingtonePreference);
		Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
		if (ringtone != null) {
			ringtone.play();
		}
	}
	
	public static void playNotifyGpsSuccess(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("prefVibrate", false)) {
			Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			int intensity = prefs.getInt("prefVibrateIntensity", 0) * 10;
			// The pattern is wait, vibrate, pause, vibrate in milliseconds; with intensity 5 it is
			// 0, 50, 400, 50, and repeat -1 plays it once.
			long[] pattern = {0, intensity, 400, intensity};
			int repeat = -1;
			mVibrator.vibrate(pattern, repeat);
		}
	}
	
	public static void playNotifyGpsAboutToArrive(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("prefVibrate", false)) {
			Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			int intensity = prefs.getInt("prefVibrateIntensity", 0) * 10;
			// Same double pulse as the GPS success notice, but with only a 100 ms gap.
			long[] pattern = {0, intensity, 100, intensity};
			int repeat = -1;
			mVibrator.vibrate(pattern, repeat);
		}
	}
	
	public static void playReminderAlarm(Context context) {
		// Play the ringtone, and vibrate only if allowed.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike arrival, the reminder falls back to the system's default alarm sound, so it rings
		// even when no ringtone has been chosen.
		String strRingtonePreference = prefs.getString("prefRingReminder", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
		Uri ringtoneUri = Uri.parse(strRingtonePreference);
		Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
		if (ringtone != null) {
			ringtone.play();
		}
		
		if (prefs.getBoolean("prefVibrate", false)) {
			Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// A fixed pattern of three 200 ms pulses, independent of prefVibrateIntensity.
			long[] pattern = {20, 200, 20, 200, 20, 200};
			int repeat = -1;
			mVibrator.vibrate(pattern, repeat);
		}
	}
	
	/** Logout and return to login screen. */
	public static void logout(Activity currentActivity) {
		// showProgress is false, so this task shows no progress or server-error dialogs. Its
		// result is ignored.
		QuasatecAsyncTask task = new QuasatecAsyncTask(currentActivity, false) {
			
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				//
			}
		};
		
		// execute returns at once, so the login screen opens and this activity finishes without
		// waiting for the server's reply to the logout request.
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("logout");
		task.execute(jsonReq);
		
		Intent intent = new Intent(currentActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		currentActivity.startActivity(intent);
		currentActivity.finish();
	}
	
	/** Check whether Wifi on? */
	public static boolean isWifiOn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean wifiOn = false;
		// No active network counts as Wi-Fi off.
		if (cm.getActiveNetworkInfo() != null) {
			wifiOn = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
		}
		
		return wifiOn;
	}
	
	/** Check whether tracking service is running. */
	public static boolean isTrackingServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for the full list of running services; a match is by fully
	    // qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TrackingService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
