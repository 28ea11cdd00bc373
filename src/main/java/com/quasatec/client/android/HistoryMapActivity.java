/*
 * Shows the user's recorded footprints as a static map image. onCreate sends a request for
 * footprint data; when the response reaches doWork, its footPrints array is parsed into items and
 * turned into a static-map URL that draws one blue path through every point and one numbered blue
 * marker per point. A nested AsyncTask then fetches that URL and decodes it into a bitmap for the
 * ImageView, or shows the IOException message in an alert. doWork sets the url field before
 * starting the nested task, which reads it. onResume and onPause forward to MobclickAgent.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.FootPrintUtil;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMapActivity extends Activity {
    private ImageView imgMap;
    /**
     * Map URL built in doWork. The nested download task reads this field, so it has to be set
     * before that task is executed.
     */
    private String url;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        imgMap = (ImageView) findViewById(R.id.imgMap);

        QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
            @Override
            protected void doWork(JSONObject result)
                    throws JSONException {
                // The response must carry a footPrints array. A missing key makes getJSONArray
                // throw JSONException out of doWork, and no map is requested.
                JSONArray jsonArray = result.getJSONArray("footPrints");
                List<FootPrintUtil.FootPrintItem> footPrintItems = FootPrintUtil.parseFootPrintItems(jsonArray);

                StringBuilder sb = new StringBuilder();

                // The quasatec.staticmap system property can override the base URL. Without it,
                // the built-in static map address is used.
                sb.append(System.getProperty("quasatec.staticmap", "http://maps.google.com/maps/api/staticmap"));
                // The requested image size is the view's width and height in pixels at the moment
                // the response arrives.
                sb.append("?size=" + imgMap.getWidth() + "x" + imgMap.getHeight());
                sb.append("&format=png");
                sb.append("&sensor=true");
                sb.append("&path=color:0x0000ff|weight:5");
                // Points 1.0,2.0 and 3.0,4.0 give a path of
                // "&path=color:0x0000ff|weight:5|1.0,2.0|3.0,4.0". The next loop then adds
                // "&markers=color:blue|label:0|1.0,2.0&markers=color:blue|label:1|3.0,4.0".
                for (FootPrintUtil.FootPrintItem item : footPrintItems) {
                    sb.append("|");
                    sb.append(item.getLatitude());
                    sb.append(",");
                    sb.append(item.getLongitude());
                }
                for (FootPrintUtil.FootPrintItem item : footPrintItems) {
                    // indexOf returns the first equal item's position, so markers are labelled 0,
                    // 1, 2 in list order. Two equal items would share the first one's label.
                    int index = footPrintItems.indexOf(item);

                    sb.append("&markers=color:blue");
                    sb.append("|label:" + index);
                    sb.append("|");
                    sb.append(item.getLatitude());
                    sb.append(",");
                    sb.append(item.getLongitude());
                }

                url = sb.toString();
                Log.d("quasatec", url);

                // The image is downloaded off the UI thread, then shown on it.
                new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        try {
                            // The content of the URL is cast straight to an InputStream. The
                            // finally block closes it even if decoding throws.
                            InputStream in = (InputStream) new URL(url).getContent();
                            try {
                                // BitmapFactory returns null for data it cannot decode, and that
                                // null reaches setImageBitmap.
                                return BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result instanceof IOException) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryMapActivity.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(((IOException) result).getMessage());
                            builder.show();
                        } else {
                            imgMap.setImageBitmap((Bitmap) result);
                        }
                    }
                }.execute();
            }
        };

        // The extraResponse code asks the server to include footprint data in the reply, which
        // doWork reads from the footPrints key.
        QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("void");
        jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_FOOT_PRINT);
        task.execute(jsonReq);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume and pause are reported to MobclickAgent in matching pairs.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
}
