/*
 * Wraps one feed entry's JSON and derives display data from it. The message text holds ":name:"
 * placeholders, which are filled from matching objects under "data" and cached after the first
 * getMessage call. getPhotoUrl reads "data.pic" and, as a side effect, sets the feed action.
 * getFeedAction therefore calls getPhotoUrl first, so its result depends on that parse.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedObject extends WSResultObject {

	public static final String MESSAGE_KEY = "message";
	public static final String PARAMS_KEY = "data";
	public static final String TYPE_KEY = "typeid";
	public static final String TIME_CREATED_KEY = "create_time";
	public static final String FEED_ID_KEY = "feedid";
	public static final String TAG_KEY = "action";
	public static final String YID_KEY = "yid";
	public static final String FEED_ACTION_KEY = "feed_action";

	public static final int ACTION_NONE = 0;
	public static final int ACTION_LEADERBOARD = 1;
	public static final int ACTION_FRIENDS = 2;
	public static final int ACTION_APP = 3;

	public static final String ACTION_KEY_LEADERBAORD = "leaderboard";
	public static final String ACTION_KEY_USER = "user";
	public static final String ACTION_KEY_APP = "app";

	public static final String FEED_PARAM_APP = "app";
	public static final String FEED_PARAM_USER = "user";
	public static final String FEED_PARAM_PIC = "pic";
	public static final String FEED_PARAM_SCORE = "score";

	private final String PARAM_DELIMITER = ":";
	/**
	 * Only getPhotoUrl changes this, and only to ACTION_LEADERBOARD or ACTION_APP; otherwise it
	 * stays ACTION_NONE.
	 */
	private int mFeedAction = ACTION_NONE;
	private String mParsedMessage = null;
	private String mPhotoUrl = null;

	public FeedObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public FeedObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public int getId() {
		return jsonObj.optInt(FEED_ID_KEY);
	}

	public int getYoinkId() {
		return jsonObj.optInt(YID_KEY);
	}

	public String getActionTag() {
		return (jsonObj.isNull(TAG_KEY)) ? null : jsonObj.optString(TAG_KEY);
	}

	/**
	 * If "data.pic" is absent, mPhotoUrl stays null, so the parse is retried on every call.
	 */
	public int getFeedAction() {
		if (mPhotoUrl == null) {
			getPhotoUrl();
		}
		return mFeedAction;
	}

	/**
	 * Example: data {"pic":{"pic":"u.png","action":"App"}} caches "u.png" and sets ACTION_APP,
	 * because the match ignores case.
	 */
	public String getPhotoUrl() {
		if (mPhotoUrl == null) {
			JSONObject paramsObj = getActionParams();
			JSONObject paramObj = (paramsObj == null) ? null : paramsObj.optJSONObject(
					FEED_PARAM_PIC);
			if (paramObj != null) {
				// optString yields "" when the inner "pic" is missing, so the cache is filled even
				// then.
				mPhotoUrl = paramObj.optString(FEED_PARAM_PIC);
				String paramAction = paramObj.optString(TAG_KEY);
				if (ACTION_KEY_LEADERBAORD.equalsIgnoreCase(paramAction)) {
					mFeedAction = FeedObject.ACTION_LEADERBOARD;
				} else if (ACTION_KEY_APP.equalsIgnoreCase(paramAction)) {
					mFeedAction = FeedObject.ACTION_APP;
				}
			}
		}
		return mPhotoUrl;
	}

	public String getMessage() {
		if (mParsedMessage == null) {
			mParsedMessage = parseMessage();
		}
		return mParsedMessage;
	}

	/**
	 * Does not cache; getMessage stores its result. A missing or null "message" gives null.
	 */
	public String parseMessage() {
		String text = (jsonObj.isNull(MESSAGE_KEY)) ? null : jsonObj
				.optString(MESSAGE_KEY);
		String parsedText = null;
		if (text != null) {
			parsedText = formatMessage(text);
		}

		return parsedText;
	}

	/**
	 * Each placeholder is filled from data.<key>.text, and every occurrence of ":key:" is
	 * replaced. Empty or missing text becomes "(unknown)". A key with no object under "data"
	 * leaves its placeholder in place. Example: "Hi :u: got :s:" with data {"u":{"text":"Ann"}}
	 * gives "Hi Ann got :s:".
	 */
	private String formatMessage(String textMsg) {
		String[] params = getParamKeys(textMsg);

		String formattedMessage = textMsg;
		if (params != null) {
			int numParams = params.length;
			JSONObject paramDataObj = jsonObj.optJSONObject(PARAMS_KEY);
			for (int i = 0; i < numParams; i++) {
				String paramName = params[i];
				JSONObject paramObj = (paramDataObj == null) ? null : paramDataObj.optJSONObject(paramName);
				if (paramObj != null) {
					String paramText = paramObj.optString("text");
					if (paramText == null || paramText.length() == 0) {
						paramText = "(unknown)";
					}
					formattedMessage = formattedMessage.replace(PARAM_DELIMITER
							+ paramName + PARAM_DELIMITER, paramText);
				}
			}
		}
		return formattedMessage;
	}

	/**
	 * The message is split on ":" and the odd-indexed pieces become keys. "Hi :u: got :s: pts"
	 * splits into 5 pieces, which gives 5/2 = 2 slots filled with "u" and "s". split drops
	 * trailing empty strings, so ":u:" becomes ["", "u"] and yields one key.
	 */
	public String[] getParamKeys(String message) {
		if (message == null) {
			return null;
		}

		String[] splitWords = message.split(PARAM_DELIMITER);

		int numWords = splitWords.length;
		String[] paramKeys = new String[(numWords / 2)];
		int keyCount = 0;
		for (int i = 1; i < numWords; i += 2) {
			paramKeys[keyCount] = splitWords[i];
			keyCount++;
		}

		return paramKeys;
	}

	/**
	 * getJSONObject throws when "data" is missing or not an object; the catch turns that into
	 * null.
	 */
	public JSONObject getActionParams() {
		JSONObject jsonParams = null;

		try {
			jsonParams = jsonObj.getJSONObject(PARAMS_KEY);
		} catch (JSONException ex) {
			jsonParams = null;
		}

		return jsonParams;
	}

	/**
	 * Converts seconds to milliseconds, so 1500 becomes 1500000; a missing value gives 0.
	 */
	public long getTimeCreated() {
		return (jsonObj.optLong(TIME_CREATED_KEY) * 1000L);
	}
}
