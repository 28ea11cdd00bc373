/*
 * Action-bar share button: tapping it offers a list of share choices, and each handled choice
 * builds a subject and body and hands them to the system share chooser through shareText. Current
 * status and the app recommendation are built at once from local values. Footprint shares first
 * fetch the footprints with a QuasatecAsyncTask request, then format them as brief or full text,
 * text with a shortened map link, or a KML document, as the stored footprint format preference
 * selects. The activity passed at construction is used for dialogs, preferences, resources and
 * starting the chooser.
 */
package com.quasatec.client.android.action;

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
import android.view.View;

import com.quasatec.client.android.R;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.FootPrintUtil;
import com.quasatec.client.android.util.FootPrintUtil.FootPrintItem;
import com.quasatec.client.android.util.HttpHelper;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ShareAction implements ActionBar.Action {
	/**
	 * Host activity used for dialogs, preference lookups, network helpers and starting the
	 * chooser.
	 */
	Activity activity;

	public ShareAction(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getDrawable() {
		return R.drawable.ic_action_share;
	}

	@Override
	public void performAction(View view) {
		// Shows a list dialog built from the shareNames string array; only indices 0 to 2 are
		// dispatched, so any further entry in that array does nothing when picked.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.share_content_prompt);
		dialogBuilder.setItems(activity.getResources().getStringArray(
				R.array.shareNames),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						// Index order must match the shareNames array: 0 current status, 1
						// footprints, 2 recommending the app.
						case 0:
							shareCurrentStatus();
							break;
						case 1:
							shareFootPrints();
							break;
						case 2:
							shareToFriends();
							break;
						}
					}
				});
		// Cancel has no listener, so it only closes the dialog.
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.show();
	}

	private void shareFootPrints() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// The preference is stored as a string and parsed here; a non-numeric value throws
		// NumberFormatException, and the default "0" selects the brief summary.
		int format = Integer.parseInt(prefs
				.getString("prefFootprintFormat", "0"));
		// 0 gives brief text, 1 full text, 2 full text plus a shortened map link, 3 KML; any other
		// value shares nothing.
		switch (format) {
		case 0:
			shareFootPrintsText(true, false);
			break;
		case 1:
			shareFootPrintsText(false, false);
			break;
		case 2:
			shareFootPrintsText(false, true);
			break;
		case 3:
			shareFootPrintsKML();
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches footprints, serializes them as a KML document with one Placemark per item, and
	 * shares the XML as plain text.
	 */
	private void shareFootPrintsKML() {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject filteredResponse)
					throws JSONException {
				JSONArray footPrints = filteredResponse
						.getJSONArray("footPrints");
				List<FootPrintItem> items = FootPrintUtil
						.parseFootPrintItems(footPrints);

				// Each placemark name is the stop name followed by its time in parentheses, e.g. a
				// stop at 08:15 gets "(08:15)" appended.
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				try {
					serializer.setOutput(writer);
					serializer.startDocument("utf-8", true);
					// Declares the KML namespace as the default namespace used by the root kml
					// element.
					serializer.setPrefix("", "http://www.opengis.net/kml/2.2");
					serializer.startTag("http://www.opengis.net/kml/2.2", "kml");
					for (FootPrintItem item : items) {
						serializer.startTag(null, "Placemark");
						serializer.startTag(null, "name");
						serializer.text(item.getStopName() + "("
								+ timeFormatter.format(item.getTime()) + ")");
						serializer.endTag(null, "name");
						serializer.startTag(null, "Point");
						serializer.startTag(null, "coordinates");
						// KML writes coordinates longitude first, then latitude, separated by a
						// comma.
						serializer
								.text(item.getLongitude() + "," + item.getLatitude());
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

				// The subject date comes from the response TIMESTAMP, read as epoch milliseconds
				// and formatted as year, month and day digits with no separators.
				Date dateReply = new Date(
						filteredResponse
								.getLong("TIMESTAMP"));
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyyMMdd");
				shareText("公交足迹_KML_" + dateFormatter.format(dateReply),
						writer.toString());
			}
		};
		// extraResponse asks for footprint data; the filtered response must hold a footPrints
		// array and a TIMESTAMP, or doWork throws JSONException.
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT);
		task.execute(jsonReq);

	}

	/**
	 * Shares the footprint map as an image: the composed map URL is sent both as the stream URI
	 * and as the text, with a subject dated from the response TIMESTAMP.
	 */
	protected void shareFootPrintsImage() {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject filteredResponse)
					throws JSONException {
				JSONArray footPrints = filteredResponse
						.getJSONArray("footPrints");
				List<FootPrintItem> items = FootPrintUtil
						.parseFootPrintItems(footPrints);
				String longURL = FootPrintUtil.composeMapURL(items);
				Log.d("quasatec", longURL);
				Intent imageShareIntent = new Intent(Intent.ACTION_SEND);
				imageShareIntent.setType("image/png");
				imageShareIntent
						.putExtra(Intent.EXTRA_STREAM, Uri.parse(longURL));
				Date dateReply = new Date(
						filteredResponse
								.getLong("TIMESTAMP"));
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy-MM-dd");
				imageShareIntent.putExtra(Intent.EXTRA_SUBJECT, "公交足迹"
						+ dateFormatter.format(dateReply));
				imageShareIntent.putExtra(Intent.EXTRA_TEXT, longURL);
				activity.startActivity(Intent.createChooser(imageShareIntent,
						"Share Image"));
			}
		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT);
		task.execute(jsonReq);
	}

	/**
	 * isSummary picks the brief over the full text; addMapUrl appends a shortened map link, which
	 * needs a second network call and so runs its own AsyncTask.
	 */
	protected void shareFootPrintsText(final boolean isSummary,
			final boolean addMapUrl) {
		QuasatecAsyncTask task = new QuasatecAsyncTask(activity) {
			@Override
			protected void doWork(JSONObject filteredResponse) throws JSONException {
				JSONArray footPrints = filteredResponse.getJSONArray("footPrints");
				final List<FootPrintItem> items = FootPrintUtil
						.parseFootPrintItems(footPrints);
				if (addMapUrl) {
					// Nested task runs the shortener POST off the main thread, with a progress
					// dialog shown from onPreExecute until onPostExecute.
					AsyncTask<String, Void, JSONObject> shortenTask = new AsyncTask<String, Void, JSONObject>() {

						private ProgressDialog progressDialog;

						@Override
						protected JSONObject doInBackground(String... params) {
							String shortURL = null;
							try {
								JSONObject jsonParams = new JSONObject();
								String longURLString = params[0];
								jsonParams.put("longUrl", longURLString);
								// The endpoint can be overridden with the quasatec.shortener
								// system property; the reply's id field is taken as the short
								// link.
								String jsonResponseString = new HttpHelper(
										activity).performPostJSON(
										System.getProperty("quasatec.shortener", "https://www.googleapis.com/urlshortener/v1/url"),
										jsonParams);
								Log.d("quasatec", jsonResponseString);
								JSONObject jsonResponse = new JSONObject(
										jsonResponseString);
								shortURL = jsonResponse.getString("id");
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Without a short link the text is shared as it is.
							String shareText = null;
							if (isSummary) {
								shareText = FootPrintUtil
										.composeShareTextBrief(items);
							} else {
								shareText = FootPrintUtil
										.composeShareTextFull(items);
							}
							// The short link is appended directly after the text, with no
							// separator added here.
							shareText = shortURL != null ? shareText
									+ shortURL : shareText;
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							// Unlike the KML subject, this date is the device's current date, not
							// the response TIMESTAMP.
							shareText("公交足迹_" + sdf.format(new Date()),
									shareText);
							// The result is never read; onPostExecute only dismisses the dialog.
							return null;
						}

						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = ProgressDialog.show(activity,
									null, activity.getResources().getString(R.string.map_shortening));
						};

						@Override
						protected void onPostExecute(JSONObject result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
						}
					};
					// The long map URL built from the items reaches doInBackground as params[0].
					String longURL = FootPrintUtil.composeMapURL(items);
					shortenTask.execute(longURL);
				} else {
					// Without a map link no second network call is made and the text is shared at
					// once.
					String shareText = null;
					if (isSummary) {
						shareText = FootPrintUtil.composeShareTextBrief(items);
					} else {
						shareText = FootPrintUtil.composeShareTextFull(items);
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					shareText("公交足迹_" + sdf.format(new Date()), shareText);
				}
			}

		};
		QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
		jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT);
		task.execute(jsonReq);
	}

	private void shareToFriends() {
		// Fixed recommendation text and subject, needing no network call or stored state.
		String shareText = "我正在用“公交族”，实时分享公交信息和记录每日公交足迹。低碳生活，你也来加入吧！http://www.transit-app.example";
		shareText("向你推荐“公交族”", shareText);
	}

	private void shareCurrentStatus() {
		String shareText = null;
		// A track id above 0 means a track is set: on a bus the text names the track and the last
		// passed stop, otherwise the stop and the awaited track; with no track a plain logged-in
		// message is shared.
		if (BcEnv.getTrackId(activity) > 0) {
			if (BcEnv.isOnBus(activity)) {
				shareText = "我正在乘坐" + BcEnv.getTrackName(activity) + "，刚刚经过"
						+ BcEnv.getStopName(activity) + "。";
			} else {
				shareText = "我正在" + BcEnv.getStopName(activity) + "等候"
						+ BcEnv.getTrackName(activity) + "。";
			}
		} else {
			shareText = "我刚刚登录公交族。";
		}
		// The subject carries date and minute in the yyyyMMdd_HHmm pattern, so repeated shares on
		// one day still differ by time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		shareText("公交状态_" + sdf.format(new Date()), shareText);
	}

	/**
	 * Sends plain text through the system chooser; the subject is added as EXTRA_SUBJECT only when
	 * not null, but is always passed as the chooser title.
	 */
	private void shareText(String subject, String body) {
		Intent shareTextIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareTextIntent.setType("text/plain");
		shareTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		if (subject != null) {
			shareTextIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					subject);
		}
		activity.startActivity(Intent.createChooser(shareTextIntent, subject));
	}
}
