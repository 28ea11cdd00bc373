package com.quasatec.client.android.util;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientUtil {
	private static DefaultHttpClient client = null;
	
	public static synchronized HttpClient getHttpClient() {
		if (client == null) {			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);			
		}
		return client;
	}
	
	public static JSONObject executeRequest(QuasatecJSONRequest jsonReq)
			throws IOException, JSONException {
		String url = "http://www.transit-app.example/api/" + jsonReq.getServiceName() + "?json=" + 
				URLEncoder.encode(jsonReq.toString());
		url += "&r=" + (int)(Math.random() * 1000);
		
		HttpGet request = new HttpGet(url);
		HttpResponse httpResponse = getHttpClient().execute(request);
		String jsonRespStr = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
		Log.d("quasatec", jsonRespStr);
		JSONObject jsonResp = new JSONObject(jsonRespStr);
		
		return jsonResp;		
	}
}
