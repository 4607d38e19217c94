package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action that the platform sends with an app or a notification. Its "activity" member names
 * its type; toTypedActionObject gives the subclass for that type.
 */
public class ActionObject extends WSResultObject {

	public static final String ACTIVITY_KEY = "activity";
	public static final String ACTIVITY_MARKET = "market";

	public ActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public ActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * The intent that runs this action, or null when it has none.
	 */
	public Intent generateIntent(Context context) {
		return null;
	}

	/**
	 * Returns the subclass that the action's type names, or null for a missing or unknown type.
	 */
	public ActionObject toTypedActionObject() {
		String type = (jsonObj == null) ? null : jsonObj.optString(ACTIVITY_KEY);
		if (ACTIVITY_MARKET.equalsIgnoreCase(type)) {
			return new MarketActionObject(jsonObj);
		}
		return null;
	}
}
