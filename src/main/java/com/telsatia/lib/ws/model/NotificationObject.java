/*
 * Wraps one notification's JSON, reading its id, type, message, app name, icon URL and creation
 * time on each call. getActionData converts the nested "launch" object into a typed action.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationObject extends WSResultObject {

	public static final String NOTIFICATION_ID_KEY = "id";
	public static final String TYPE_KEY = "type";
	public static final String MESSAGE_KEY = "message";
	public static final String APP_NAME_KEY = "app_name";
	public static final String ICON_URL_KEY = "icon_url";
	public static final String TIME_CREATED_KEY = "create_time";
	public static final String ACTION_KEY = "launch";
	public static final int NOTIFICATION_TYPE_SYSTEM = 1;
	public static final int NOTIFICATION_TYPE_APP = 2;

	public NotificationObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public NotificationObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public int getId() {
		return jsonObj.optInt(NOTIFICATION_ID_KEY);
	}

	/**
	 * Gives 0 when "type" is missing, which matches neither NOTIFICATION_TYPE constant.
	 */
	public int getType() {
		return jsonObj.optInt(TYPE_KEY);
	}

	public String getMessage() {
		return (jsonObj.isNull(MESSAGE_KEY)) ? null : jsonObj
				.optString(MESSAGE_KEY);
	}

	public String getAppName() {
		return (jsonObj.isNull(APP_NAME_KEY)) ? null : jsonObj
				.optString(APP_NAME_KEY);
	}

	public String getIconUrl() {
		return (jsonObj.isNull(ICON_URL_KEY)) ? null : jsonObj
				.optString(ICON_URL_KEY);
	}

	/**
	 * Seconds become milliseconds; a missing value gives 0.
	 */
	public long getTimeCreated() {
		return (jsonObj.optLong(TIME_CREATED_KEY) * 1000L);
	}
	
	/**
	 * No null check is made here: an AppActionObject is always built, receiving null when "launch"
	 * is missing or not an object. The result of toTypedActionObject is returned.
	 */
	public ActionObject getActionData() {
		ActionObject action = new AppActionObject(
				jsonObj.optJSONObject(ACTION_KEY));
		return action.toTypedActionObject();
	}
}
