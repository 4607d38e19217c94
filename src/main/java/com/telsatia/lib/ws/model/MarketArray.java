package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The markets of a market action; a missing array has no markets.
 */
public class MarketArray {

	private JSONArray mArray;

	public MarketArray(JSONArray array) {
		mArray = array;
	}

	public int length() {
		return (mArray == null) ? 0 : mArray.length();
	}

	public MarketObject get(int index) {
		JSONObject obj = mArray.optJSONObject(index);
		return (obj == null) ? null : new MarketObject(obj);
	}
}
