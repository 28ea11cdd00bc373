package com.quasatec.client.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a server service: the service's name, which goes into the URL path, and the JSON
 * object of its parameters, which toString returns.
 * */
public class QuasatecJSONRequest {

	private String serviceName;
	
	private JSONObject params = new JSONObject();
	
	public QuasatecJSONRequest(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Takes a String, a boxed number or boolean, or a JSONArray. A null value removes the key.
	 */
	public QuasatecJSONRequest put(String key, Object value) {
		try {
			params.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
