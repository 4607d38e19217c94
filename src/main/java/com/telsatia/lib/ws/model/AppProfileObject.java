/*
 * Wraps one app-profile JSON object, inherited as jsonObj from WSResultObject, and exposes its
 * members through getters that read the JSON on each call and cache nothing. The string getters
 * return an app name, a package name and several image, text or content URLs. getActionData turns
 * the nested "launch" object into an action object.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AppProfileObject extends WSResultObject {

	public static final String APP_NAME_KEY = "title";
	public static final String PACKAGE_NAME_KEY = "package";
	/**
	 * The logo URL is read from the "app_title" member; the app name comes from "title".
	 */
	public static final String LOGO_URL_KEY = "app_title";
	public static final String SCREEN_BG_URL_KEY = "screen_background";
	public static final String FOOTER_BG_URL_KEY = "footer_background";
	public static final String DESC_BG_URL_KEY = "desc_background";
	public static final String DESC_TEXT_URL_KEY = "description";
	public static final String DESC_URL_KEY = "desc_contents";
	public static final String TITLE_SCREEN_URL_KEY = "title_screenshot";
	public static final String ACTION_KEY = "launch";
	public static final String ICON_URL_KEY = "icon";

	public AppProfileObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppProfileObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * isNull is true for a missing key and for a JSON null, so both return null instead of the
	 * empty string optString would give; every string getter in this class uses this pattern.
	 */
	public String getAppName() {
		return (jsonObj.isNull(APP_NAME_KEY)) ? null : jsonObj
				.optString(APP_NAME_KEY);
	}

	public String getPackageName() {
		return (jsonObj.isNull(PACKAGE_NAME_KEY)) ? null : jsonObj
				.optString(PACKAGE_NAME_KEY);
	}

	public String getLogoUrl() {
		return (jsonObj.isNull(LOGO_URL_KEY)) ? null : jsonObj
				.optString(LOGO_URL_KEY);
	}

	public String getScreenBackgroundUrl() {
		return (jsonObj.isNull(SCREEN_BG_URL_KEY)) ? null : jsonObj
				.optString(SCREEN_BG_URL_KEY);
	}

	public String getFooterBackgroundUrl() {
		return (jsonObj.isNull(FOOTER_BG_URL_KEY)) ? null : jsonObj
				.optString(FOOTER_BG_URL_KEY);
	}

	public String getDescBackgroundUrl() {
		return (jsonObj.isNull(DESC_BG_URL_KEY)) ? null : jsonObj
				.optString(DESC_BG_URL_KEY);
	}

	public String getDescUrl() {
		return (jsonObj.isNull(DESC_URL_KEY)) ? null : jsonObj
				.optString(DESC_URL_KEY);
	}

	public String getTitleScreanUrl() {
		return (jsonObj.isNull(TITLE_SCREEN_URL_KEY)) ? null : jsonObj
				.optString(TITLE_SCREEN_URL_KEY);
	}
	
	public String getIconUrl() {
		return (jsonObj.isNull(ICON_URL_KEY)) ? null : jsonObj
				.optString(ICON_URL_KEY);
	}
	
	public String getDescTextUrl() {
		return (jsonObj.isNull(DESC_TEXT_URL_KEY)) ? null : jsonObj
				.optString(DESC_TEXT_URL_KEY);
	}

	/**
	 * Returns null when "launch" is missing or JSON null. Otherwise wraps it in an AppActionObject
	 * without calling toTypedActionObject. If "launch" is not an object, optJSONObject hands null
	 * to that constructor.
	 */
	public ActionObject getActionData() {
		return (jsonObj.isNull(ACTION_KEY)) ? null : new AppActionObject(
				jsonObj.optJSONObject(ACTION_KEY));
	}
}
