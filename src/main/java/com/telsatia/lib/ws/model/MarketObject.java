/*
 * Wraps one market entry's JSON: a market type string and a URL nested under "data". A list of
 * these is read through MarketArray.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketObject extends WSResultObject {

	public static final String TYPE_KEY = "market_type";
	public static final String MARKET_GOOGLE = "goog";
	
	public static final String DATA_KEY = "data";
	public static final String URL_KEY = "url";
	
	public MarketObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public MarketObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public String getMarketType() {
		return (jsonObj.isNull(TYPE_KEY)) ? null : jsonObj
				.optString(TYPE_KEY);
	}
	
	/**
	 * Returns null when "data" is missing or not an object, since the exception is swallowed, or
	 * when "url" is missing or JSON null.
	 */
	public String getUrl() {
		String url = null;
		JSONObject dataObj;
		try {
			dataObj = jsonObj.getJSONObject(DATA_KEY);
			if (dataObj != null && !dataObj.isNull(URL_KEY)) {
				url = dataObj.optString(URL_KEY);
			}
		} catch (JSONException e) {
			
		}
		return url;
	}
}
