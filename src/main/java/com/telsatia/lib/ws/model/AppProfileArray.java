package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of app profiles, as the app list service returns it.
 */
public class AppProfileArray {

	private JSONArray mArray;

	public AppProfileArray(JSONArray array) {
		mArray = array;
	}

	public int length() {
		return mArray.length();
	}

	public AppProfileObject get(int index) {
		JSONObject obj = mArray.optJSONObject(index);
		return (obj == null) ? null : new AppProfileObject(obj);
	}
}
