/*
 * Builds a group of options-menu items and carries out their actions: addGroup1 adds items with
 * fixed ids, and processGroup1 switches on those ids to log out, open preferences or feedback,
 * pick an administered line, or offer sharing choices. Most sharing paths end in shareText, which
 * sends plain text through the system chooser. The footprint variants first fetch footprint data
 * from the server in a QuasatecAsyncTask, then turn it into text, KML or a map link.
 * processBackKey shows a confirm dialog that can go home or log out, stopping TrackingService
 * first. Session state such as the current stop, track and on-bus flag is read and reset through
 * BcEnv.
 */
package com.quasatec.client.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;

import com.quasatec.client.android.HomeActivity;
import com.quasatec.client.android.LineAdminActivity;
import com.quasatec.client.android.LoginActivity;
import com.quasatec.client.android.MissionsActivity;
import com.quasatec.client.android.PrefsActivity;
import com.quasatec.client.android.R;
import com.quasatec.client.android.StatsHomeActivity;
import com.quasatec.client.android.TrackingService;
import com.quasatec.client.android.UserActivity;
import com.feedback.UMFeedbackService;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stateless helper; every method is static except shareFootPrintsImage, and each takes the
 * Activity it works on.
 */
public class MenuUtil {
	/**
	 * General first group of menu items.
	 * Status, missions, statistics, 
	 * Share:
	 * 	- current status with friends 
	 *  - footprints, 
	 *  - and share the link of the app
	 *  Line admin (only for line administrators)
	 *  Setting (preferences)
	 * Feedback, 
	 * 
	 * @param menu
	 */
	public static void addGroup1(Activity activity, Menu menu) {
		// status menu group
		menu.add(0, 11, 0, R.string.menu_status)
			.setIcon(R.drawable.ic_menu_user)
			.setIntent(new Intent(activity, UserActivity.class));
		// Items 11, 18 and 19 carry an Intent and have no case in processGroup1, while items 15,
		// 17, 12 and 14 have no Intent and are handled by id in processGroup1.
		menu.add(0, 18, 0, R.string.menu_mission)
			.setIcon(R.drawable.ic_menu_mission)
			.setIntent(new Intent(activity, MissionsActivity.class));
		menu.add(0, 19, 0, R.string.title_stats_home)
			.setIcon(R.drawable.ic_nav_chart)
			.setIntent(new Intent(activity, StatsHomeActivity.class));
		// share menu group
		menu.add(0, 15, 0, R.string.menu_share)
			.setIcon(android.R.drawable.ic_menu_share);
		// Line admin menu group
		int[] adminLines = BcEnv.getAdminLineIndices(activity);
		// The line admin item is added only when BcEnv reports at least one administered line
		// index, so the case-17 chooser is reached only when there is a line to pick.
		if (adminLines.length > 0) {
			menu.add(0, 17, 0, R.string.menu_line_admin)
				.setIcon(R.drawable.ic_menu_line_admin);
		}
		// settings menu group
		menu.add(0, 12, 0, R.string.menu_pref)
			.setIcon(android.R.drawable.ic_menu_preferences);
		// Feedback
		menu.add(0, 14, 0, R.string.menu_feedback)
			.setIcon(android.R.drawable.ic_menu_send);
	}
	
	
	/**
	 * Dispatches on the item id; ids with no case here fall through the switch and nothing
	 * happens.
	 */
	public static void processGroup1(final Activity activity, MenuItem item) {
		switch(item.getItemId()) {
		case 13: {
			// The false argument is passed on to QuasatecAsyncTask; doWork runs with the server's
			// answer to the logout request and clears the stored stop, track and on-bus state.
			QuasatecAsyncTask task = new QuasatecAsyncTask(activity, false) {
				@Override
				protected void doWork(JSONObject result) throws JSONException {
					BcEnv.setStopId(activity, -1);
					BcEnv.setStopName(activity, null);
					BcEnv.setTrackId(activity, -1);
					BcEnv.setTrackName(activity, null);
					BcEnv.setOnBus(activity, false);
				}
			};
			QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("logout");
			task.execute(jsonReq);
			// Navigation does not wait for the logout task: the login screen starts and this
			// activity finishes straight after execute is called.
			Intent intent = new Intent(activity, LoginActivity.class);
			// With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
			// finished instead of a second login screen being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			break;
		}
		case 15:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle(R.string.share_content_prompt);
            builder.setItems(activity.getResources().getStringArray(R.array.shareNames), 
        		new DialogInterface.OnClickListener() {

        			public void onClick(DialogInterface dialog, int which) {
        				// which is the position in the shareNames array, so its order must stay 0
        				// current status, 1 footprints, 2 share with friends; any other position
        				// does nothing.
        				switch (which) {
        				case 0:
        					shareCurrentStatus(activity);
        					break;
        				case 1:
        					shareFootPrints(activity);
        					break;
        				case 2:
        					shareToFriends(activity);
        					break;
        				}
        			}            	
            	});
            // A null listener means Cancel just closes the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();								
			break;

		case 14:
			UMFeedbackService.openUmengFeedbackSDK(activity);
			break;
		case 12:
			Intent myIntent = new Intent(activity, PrefsActivity.class);
			// Request code 0 means the preferences result comes back to this activity's
			// onActivityResult.
			activity.startActivityForResult(myIntent, 0);								
			break;
		case 17: {
			AlertDialog.Builder adminBuilder = new AlertDialog.Builder(activity);
			adminBuilder.setTitle(R.string.admin_chooser_title);
			final String[] adminLineNames = BcEnv.getAdminLineNames(activity);
			final int[] adminLineIndices = BcEnv.getAdminLineIndices(activity);
            // which indexes both arrays, so getAdminLineNames and getAdminLineIndices must return
            // parallel arrays of the same length, or the wrong line is opened or an index is out
            // of bounds.
            adminBuilder.setItems(adminLineNames, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				Intent intent = new Intent(activity, LineAdminActivity.class);
        				intent.putExtra("lineIndex", adminLineIndices[which]);
        				intent.putExtra("lineName", adminLineNames[which]);
        				activity.startActivity(intent);
        			}            	
            	});
            adminBuilder.show();
			break;
		}
		}
	}


	/**
	 * Always returns true to its caller, whatever button is later pressed, since the dialog is
	 * only shown here.
	 */
	public static boolean processBackKey(final Activity activity) {
		// custom dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		// The Home button is left out when already on HomeActivity.
		if (!(activity instanceof HomeActivity)) {
			builder.setPositiveButton(activity.getResources().getString(R.string.btn_home),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The tracking service is stopped before leaving, on both the Home and the
					// Logout paths.
					activity.stopService(new Intent(activity, TrackingService.class));
					Intent intent = new Intent(activity, HomeActivity.class);        	        	
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.finish();
				}
			});
		}
		builder.setNeutralButton(activity.getResources().getString(R.string.btn_logout), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.stopService(new Intent(activity, TrackingService.class));
				QuasatecUtil.logout(activity);
			}
		});

		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null); 
		builder.setMessage(R.string.confirm_logout); 
		AlertDialog ad = builder.create(); 
		ad.show();
		return true;
	}

	private static void shareFootPrints(Activity activity) {
		// format footprints
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preference is stored as a string, so it is parsed; a missing value gives 0, a
		// non-numeric value throws NumberFormatException, and a value outside 0 to 3 shares
		// nothing.
		int value = Integer.parseInt(sp.getString("prefFootprintFormat", "0"));
		
		// 0 gives brief text, 1 full text, 2 full text with a shortened map link, and 3 a KML
		// document.
		switch (value) {
		case 0:
			shareFootPrintsText(activity, true, false);			
			break;
		case 1:
			shareFootPrintsText(activity, false, false);
			break;
		case 2:
			shareFootPrintsText(activity, false, true);
			break;
		case 3:
			shareFootPrintsKML(activity);
			break;			
		}		
	}


	/**
	 * Fetches footprints, writes each one as a KML Placemark with a Point, and shares the XML as
	 * plain text.
	 */
	private static void shareFootPrintsKML(final Activity activity) {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				// The response must hold a footPrints array and a TIMESTAMP long, or getJSONArray
				// or getLong throws JSONException.
				final JSONArray jsonArray = result.getJSONArray("footPrints");
				List<FootPrintUtil.FootPrintItem> footPrintItems = FootPrintUtil.parseFootPrintItems(jsonArray);
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				XmlSerializer serializer = Xml.newSerializer();
		        StringWriter writer = new StringWriter();
		        try {
					serializer.setOutput(writer);
					serializer.startDocument("utf-8", true);
					serializer.setPrefix("", "http://www.opengis.net/kml/2.2");
					serializer.startTag("http://www.opengis.net/kml/2.2", "kml");
					for (FootPrintUtil.FootPrintItem item : footPrintItems) {
						serializer.startTag(null, "Placemark"); 
						serializer.startTag(null, "name");
						// A stop named Central reached at 08:05 gives the name Central(08:05).
						serializer.text(item.getStopName() + "(" + formatter.format(item.getTime()) + ")");
						serializer.endTag(null, "name");
						serializer.startTag(null, "Point");
						serializer.startTag(null, "coordinates");
						// KML coordinates put longitude first: longitude 10.0 and latitude 20.0
						// give 10.0,20.0.
						serializer.text(item.getLongitude() + "," + item.getLatitude());
						serializer.endTag(null, "coordinates");
						serializer.endTag(null, "Point");
						serializer.endTag(null, "Placemark");
					}	
					serializer.endTag("http://www.opengis.net/kml/2.2", "kml"); 
					serializer.endDocument();  
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        Log.d("quasatec", writer.toString());

		        // The subject date is taken from the server's TIMESTAMP in milliseconds, formatted
		        // as yyyyMMdd.
		        final Date date = new Date(result.getLong("TIMESTAMP"));
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
				shareText(activity, "\u516c\u4ea4\u8db3\u8ff9_KML_" + dateFormatter.format(date), writer.toString());
			}			
		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		// The extraResponse code makes the request ask for footprint data; doWork reads it from
		// footPrints.
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT); 
		task.execute(jsonReq);
	}


	/**
	 * Turns the footprints into a map image URL and shares it both as an image/png stream Uri and
	 * as text, with a yyyy-MM-dd subject taken from the server TIMESTAMP.
	 */
	protected void shareFootPrintsImage(final Activity activity) {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				final JSONArray jsonArray = result.getJSONArray("footPrints");
				List<FootPrintUtil.FootPrintItem> footPrintItems = FootPrintUtil.parseFootPrintItems(jsonArray);
				final String picURL = FootPrintUtil.composeMapURL(footPrintItems);
				Log.d("quasatec", picURL);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/png");
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse(picURL));
				final Date date = new Date(result.getLong("TIMESTAMP"));
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				share.putExtra(Intent.EXTRA_SUBJECT, "\u516c\u4ea4\u8db3\u8ff9" + dateFormatter.format(date));
				share.putExtra(Intent.EXTRA_TEXT, picURL);
				activity.startActivity(Intent.createChooser(share, "Share Image"));			
			}			
		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT); 
		task.execute(jsonReq);
	}

	/**
	 * brief picks composeShareTextBrief over composeShareTextFull, and addMapUrl adds a shortened
	 * map link before the text is shared.
	 */
	protected static void shareFootPrintsText(final Activity activity, final boolean brief, final boolean addMapUrl) {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject result) throws JSONException {
				final JSONArray jsonArray = result.getJSONArray("footPrints");
				final List<FootPrintUtil.FootPrintItem> footPrintItems = FootPrintUtil.parseFootPrintItems(jsonArray);
				if (addMapUrl) {
					// shorten the map URL before appending it to the shared text
					AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
						private ProgressDialog progressDialog;

						@Override
						protected JSONObject doInBackground(String... params) {
							String shortUrl = null;
							try {
								JSONObject jsonReq = new JSONObject();
								String longUrl = params[0];
								jsonReq.put("longUrl", longUrl);
								HttpHelper httpHelper = new HttpHelper(activity);
								String jsonResponseStr 
									= httpHelper.performPostJSON(System.getProperty("quasatec.shortener", "https://www.googleapis.com/urlshortener/v1/url"), jsonReq);
								Log.d("quasatec", jsonResponseStr);
								JSONObject jsonRespone = new JSONObject(jsonResponseStr);
								shortUrl = jsonRespone.getString("id");
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Without a short link the text is shared as it is.
							String body;
							if (brief) {
								body = FootPrintUtil.composeShareTextBrief(footPrintItems);											
							} else {
								body = FootPrintUtil.composeShareTextFull(footPrintItems);
							}
							// On an IOException or JSONException shortUrl stays null; otherwise
							// the short link is appended straight after the body with no
							// separator.
							if (shortUrl != null) {
								body += shortUrl;
							}
							SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
							// Unlike the KML and image paths, the subject date here is the
							// device's current date, not the server TIMESTAMP.
							shareText(activity, "\u516c\u4ea4\u8db3\u8ff9_" + dateFormatter.format(new Date()), body);
							return null;
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = ProgressDialog.show(activity, null, 
								activity.getResources().getString(R.string.map_shortening));
						}
						
						@Override
						protected void onPostExecute(JSONObject result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
						}
					};
					// The long map URL is built on the calling thread and passed to doInBackground
					// as params[0].
					String longUrl = FootPrintUtil.composeMapURL(footPrintItems);
					task.execute(longUrl);
				} else {
					String body;
					if (brief) {
						body = FootPrintUtil.composeShareTextBrief(footPrintItems);											
					} else {
						body = FootPrintUtil.composeShareTextFull(footPrintItems);
					}
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					shareText(activity, "\u516c\u4ea4\u8db3\u8ff9_" + dateFormatter.format(new Date()), body);
				}
			}			
		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT); 
		task.execute(jsonReq);
	}
	
	private static void shareToFriends(final Activity activity) {
		// A fixed message and subject, with no session state involved.
		String msg = "\u6211\u6b63\u5728\u7528\u516c\u4ea4\u65cfAndroid\u5ba2\u6237\u7aef\uff0c\u5b9e\u65f6\u5206\u4eab\u516c\u4ea4\u4fe1\u606f\u548c\u8bb0\u5f55\u6bcf\u65e5\u516c\u4ea4\u8db3\u8ff9\u3002\u4f4e\u78b3\u751f\u6d3b\uff0c\u4f60\u4e5f\u6765\u52a0\u5165\u5427\uff01http://www.transit-app.example";
		shareText(activity, "\u5411\u4f60\u63a8\u8350\u516c\u4ea4\u65cf", msg);
	}


	private static void shareCurrentStatus(final Activity activity) {
		String msg;
		// A track id above 0 counts as an active track; after logout it is -1, so that case takes
		// the plain third message.
		if (BcEnv.getTrackId(activity) > 0) {
			// On the bus the message names the track and then the stop; waiting, it names the stop
			// and then the track.
			if (BcEnv.isOnBus(activity)) {
				msg = "\u6211\u6b63\u5728\u4e58\u5750" + BcEnv.getTrackName(activity) +
						"\uff0c\u521a\u521a\u7ecf\u8fc7" +
						BcEnv.getStopName(activity) + "\u3002";
			} else {
				msg = "\u6211\u6b63\u5728" + 
							BcEnv.getStopName(activity) +
							"\u7b49\u5019" +
							BcEnv.getTrackName(activity) + "\u3002";
			}
		} else {
			msg = "\u6211\u521a\u521a\u767b\u5f55\u516c\u4ea4\u65cf\u3002";
		}
		// The subject ends in the current time, so a share at 14:05 has a suffix ending in _1405.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmm");
		shareText(activity, "\u516c\u4ea4\u72b6\u6001_" + dateFormatter.format(new Date()), msg);
	}
	
	/**
	 * The title is used both as the chooser title and, when not null, as EXTRA_SUBJECT; the
	 * message always goes in EXTRA_TEXT.
	 */
	static void shareText(Activity activity, String title, String message) {
		// send the text through an app chooser
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, message);
		if (title != null) {
			share.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		activity.startActivity(Intent.createChooser(share, title));
	}
}
