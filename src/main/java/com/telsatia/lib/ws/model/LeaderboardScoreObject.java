package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONObject;

/**
 * A player as the leaderboard and the user profile service give it.
 */
public class LeaderboardScoreObject extends WSResultObject {

	public static final String NICKNAME_KEY = "display_name";
	public static final String PHOTO_URL1_KEY = "photo_url1";
	public static final String PHOTO_URL2_KEY = "photo_url2";
	public static final String LAST_PLAYED_APP_KEY = "last_played_app";
	public static final String SCORE_KEY = "score";

	public LeaderboardScoreObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public String getNickName() {
		return (jsonObj.isNull(NICKNAME_KEY)) ? null : jsonObj.optString(NICKNAME_KEY);
	}

	public String getPhotoUrl1() {
		return (jsonObj.isNull(PHOTO_URL1_KEY)) ? null : jsonObj.optString(PHOTO_URL1_KEY);
	}

	public String getPhotoUrl2() {
		return (jsonObj.isNull(PHOTO_URL2_KEY)) ? null : jsonObj.optString(PHOTO_URL2_KEY);
	}

	public int getLastPlayedAppId() {
		return jsonObj.optInt(LAST_PLAYED_APP_KEY);
	}

	public long getScore() {
		return jsonObj.optLong(SCORE_KEY);
	}
}
