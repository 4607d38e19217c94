package com.telsatia.lib.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPreferenceManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequestFactory;
import com.telsatia.lib.ws.response.WSResponseJSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * The platform's application: on create it reads the app config (server host, prefix, SSL),
 * builds the request factory and loads the saved player. The app declares its resources and
 * screens through the hooks below.
 */
public abstract class YGApplication extends Application {

	private static final int THREAD_POOL_SIZE = 4;

	private HttpClient mHttpClient;
	private ExecutorService mThreadPool;
	private WSRequestFactory mRequestFactory;
	private YGPreferenceManager mPreferences;
	private Player mPlayer;
	private YGBaseActivity mBaseActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		// One client serves the requests and image loads of the whole pool at once.
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

		JSONObject config = (JSONObject) readRawResource(getDefaultAppConfigResId());
		mRequestFactory = new WSRequestFactory(this, config.optString("host"),
				config.optString("prefix"), config.optBoolean("ssl"));
		YGLogManager.getInstance().setRequestFactory(mRequestFactory);

		mPreferences = new YGPreferenceManager(this);
		mPlayer = mPreferences.loadPlayer();
	}

	/**
	 * The JSON object or array that a raw resource of the app holds.
	 */
	public Object readRawResource(int resId) {
		InputStream in = getResources().openRawResource(resId);
		try {
			try {
				return new WSResponseJSONParser().parseContent(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read raw resource " + resId, e);
		}
	}

	/**
	 * 0 not registered, 1 registered, 2 registered with Facebook.
	 */
	public int isRegisteredPlayer() {
		return mPlayer.getRegistrationState();
	}

	/**
	 * The running base activity, or null when none is running.
	 */
	public YGBaseActivity getBaseActivity() {
		return mBaseActivity;
	}

	void setBaseActivity(YGBaseActivity baseActivity) {
		mBaseActivity = baseActivity;
	}

	public WSRequestFactory getRequestFactory() {
		return mRequestFactory;
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public YGPreferenceManager getPreferences() {
		return mPreferences;
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public abstract int getDefaultAppConfigResId();

	public abstract int getDefaultFeedsResId();

	public abstract int getDefaultLeaderboardResId();

	public abstract int getNumLeaderboardType();

	public abstract int getDefaultLeaderboardType();

	public abstract int[][] getLeaderboardTypeMetaData();

	public abstract Class<?> getLauncherActitityClass();

	protected abstract Class<?> getBaseActitityClass();

	public abstract String getAppName();

	public abstract String getAppTag();

	public abstract int getAppId();

	public abstract String getAdMobId();
}
