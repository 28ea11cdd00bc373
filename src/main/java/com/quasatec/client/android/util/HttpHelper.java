package com.quasatec.client.android.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the server. All of them share one client, whose cookie store keeps the
 * session that login opens.
 * */
public class HttpHelper {
	public static DefaultHttpClient client = null;
	
	static {
		getHttpClient();
	}
	
	/* The request under way, so that a cancelled task can abort it */
	volatile HttpRequestBase httpMethod;
	
	public HttpHelper(Context context) {
	}
	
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
			// Pooled, so that requests from several threads may overlap, as the platform's client
			// allowed.
			client = new DefaultHttpClient(new PoolingClientConnectionManager(), httpParameters);			
		}
		return client;
	}
	
	public JSONObject executeRequest(QuasatecJSONRequest jsonReq)
			throws IOException, JSONException {
		String url = QuasatecConstants.END_POINT + jsonReq.getServiceName() + "?json=" + 
				URLEncoder.encode(jsonReq.toString());
		url += "&r=" + (int)(Math.random() * 1000);
		
		HttpGet request = new HttpGet(url);
		httpMethod = request;
		HttpResponse httpResponse = getHttpClient().execute(request);
		String jsonRespStr = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
		Log.d("quasatec", jsonRespStr);
		return new JSONObject(jsonRespStr);
	}
	
	/** Posts the object as an application/json body and returns the reply's body. */
	public String performPostJSON(String url, JSONObject body) throws IOException {
		HttpPost request = new HttpPost(url);
		StringEntity entity = new StringEntity(body.toString(), HTTP.UTF_8);
		entity.setContentType("application/json");
		request.setEntity(entity);
		httpMethod = request;
		HttpResponse httpResponse = getHttpClient().execute(request);
		return EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
	}
}
