package com.telsatia.lib.ws.request;

import android.content.Context;
import android.net.ConnectivityManager;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.response.WSResponseJSONParser;

/**
 * Builds the platform's requests, configured with the server of the app config and the app's
 * HttpClient, ConnectivityManager and thread pool. Each request names the player ("yid").
 */
public class WSRequestFactory {

	public static final String PARAM_YOINK_ID = "yid";

	private YGApplication mApp;
	private String mHostname;
	private String mPrefix;
	private boolean mUseSSL;

	public WSRequestFactory(YGApplication app, String hostname, String prefix, boolean useSSL) {
		mApp = app;
		mHostname = hostname;
		mPrefix = prefix;
		mUseSSL = useSSL;
	}

	private WSRequest createRequest(WSRequest.IWSRequestCallback callback, String service,
			String action, boolean isIdempotent) {
		WSRequest request = new WSRequest(callback, new WSResponseJSONParser(), mApp.getHttpClient(),
				(ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE),
				mApp.getThreadPool());
		request.setServiceHostname(mHostname);
		request.setServicePrefix(mPrefix);
		request.setUseSSL(mUseSSL);
		request.setService(service);
		request.setAction(action);
		request.setIsIdempotent(isIdempotent);
		request.addParam(PARAM_YOINK_ID, String.valueOf(mApp.getPlayer().getYoinkId()));
		return request;
	}

	/**
	 * The apps of a named list ("featured"), at most count of them.
	 */
	public WSRequest createRequestGetAppList(WSRequest.IWSRequestCallback callback, String listName,
			int count) {
		WSRequest request = createRequest(callback, "app", "list", true);
		request.addParam("list", listName);
		request.addParam("count", String.valueOf(count));
		return request;
	}

	public WSRequest createRequestGetAppProfile(WSRequest.IWSRequestCallback callback, int appId) {
		WSRequest request = createRequest(callback, "app", "profile", true);
		request.addParam("app_id", String.valueOf(appId));
		return request;
	}

	public WSRequest createRequestGetUserProfile(WSRequest.IWSRequestCallback callback, int userId) {
		WSRequest request = createRequest(callback, "user", "profile", true);
		request.addParam("user_id", String.valueOf(userId));
		return request;
	}

	/**
	 * Posts the members of profileJson as params, with the app's id.
	 */
	public WSRequest createRequestSetUserProfile(WSRequest.IWSRequestCallback callback, int appId,
			String profileJson) {
		WSRequest request = createRequest(callback, "user", "update", false);
		request.addParam("app_id", String.valueOf(appId));
		request.addParamWithJSON(profileJson);
		return request;
	}

	/**
	 * Registers the player under a nickname from this app; with Facebook when facebook is true.
	 */
	public WSRequest createRequestRegisterPlayer(WSRequest.IWSRequestCallback callback,
			String nickname, boolean facebook) {
		WSRequest request = createRequest(callback, "user", "register", false);
		request.addParam("app_id", String.valueOf(mApp.getAppId()));
		request.addParam("display_name", nickname);
		request.addParam("facebook", String.valueOf(facebook));
		return request;
	}

	public WSRequest createRequestPostLogs(WSRequest.IWSRequestCallback callback, String logsJson) {
		WSRequest request = createRequest(callback, "log", "post", false);
		request.addParam("logs", logsJson);
		return request;
	}

	public WSRequest createRequestPostOnFacebook(WSRequest.IWSRequestCallback callback,
			String message) {
		WSRequest request = createRequest(callback, "facebook", "post", false);
		request.addParam("app_id", String.valueOf(mApp.getAppId()));
		request.addParam("message", message);
		return request;
	}
}
