package com.telsatia.lib.manager;

import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the screens' logs and posts them to the server, then clears them.
 */
public class YGLogManager {

	private static YGLogManager sInstance;

	private JSONArray mLogs = new JSONArray();
	private WSRequestFactory mRequestFactory;

	public static synchronized YGLogManager getInstance() {
		if (sInstance == null) {
			sInstance = new YGLogManager();
		}
		return sInstance;
	}

	public void setRequestFactory(WSRequestFactory requestFactory) {
		mRequestFactory = requestFactory;
	}

	public synchronized void addLog(String key, String value, long time) {
		try {
			mLogs.put(new JSONObject().put("key", key).put("value", value).put("time", time));
		} catch (JSONException e) {
		}
	}

	/**
	 * Posts the collected logs, if any, and starts a new collection. Without a request factory
	 * the logs are kept.
	 */
	public synchronized void postLogs() {
		if (mRequestFactory != null && mLogs.length() > 0) {
			WSRequest request = mRequestFactory.createRequestPostLogs(null, mLogs.toString());
			request.submit();
			mLogs = new JSONArray();
		}
	}
}
