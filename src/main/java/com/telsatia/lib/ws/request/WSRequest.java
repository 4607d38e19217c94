package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;
import android.net.Uri;

import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects of this class represent a particular REST request sent to a Web Service.
 */
public class WSRequest {

	private static final String CHAR_KEY_VALUE_SEPARATOR = "=";
	private static final String CHAR_PATH_SEPARATOR = "/";
	private static final String CHAR_PARAM_SEPARATOR = "&";
	private static final String DEFAULT_SCHEMA = "http";
	private static final String SECURE_SCHEMA = "https";

	private HashMap<String, String> mHeaders;
	private HashMap<String, File> mAttachments;
	private HashMap<String, String> mParams;
	private String mFullUrl;
	private String mServicePrefix;
	private String mServiceHostname;
	private String mServiceName;
	private String mActionName;
	/**
	 * By default requests use GET over https.
	 */
	private boolean mIsIdempotent = true;
	private boolean mIsSecure = true;
	private int mStatusCode;
	private Object mResult;
	
	protected IWSRequestCallback mCallback;
	protected ExecutorService mThreadPool;
	protected HttpClient mHttpClient;
	protected ConnectivityManager mConnectivityManager;
	protected WSRequestDispatcher mDispatcher;
	protected WSResponseParser mResponseParser;
	

	/**
	 * callback and connectivityManager may be null. The other three are required. Hostname starts
	 * as "" and the prefix as "/".
	 */
	public WSRequest(IWSRequestCallback callback, WSResponseParser responseParser, HttpClient httpClient, 
			ConnectivityManager connectivityManager, ExecutorService threadPool) {
		if (responseParser == null) {
			throw new IllegalArgumentException("The variable 'responseParser' cannot be null");
		}

		if (httpClient == null) {
			throw new IllegalArgumentException("The variable 'httpClient' cannot be null");
		}
		if (threadPool == null) {
			throw new IllegalArgumentException("The variable 'threadPool' cannot be null");
		}
		
		mCallback = callback;
		mResponseParser = responseParser;
		mHttpClient = httpClient;
		mConnectivityManager = connectivityManager;
		mThreadPool = threadPool;
		mServiceHostname = "";
		mServicePrefix = CHAR_PATH_SEPARATOR;
	}

	/**
	 * @param isIdempotent
	 *            Indicates whether to use an idempotent method ('GET') or non-idempotent method ('POST').
	 */
	public void setIsIdempotent(final boolean isIdempotent) {
		mIsIdempotent = isIdempotent;
	}

	/**
	 * @param enableSSL
	 *            Indicates whether to make secure requests.
	 */
	public void setUseSSL(final boolean enableSSL) {
		mIsSecure = enableSSL;
	}

	/**
	 * Sets the name of the hostname.
	 */
	public void setServiceHostname(final String hostname) {
		if (hostname == null) {
			throw new IllegalArgumentException("The variable 'hostname' cannot be null");
		}
		mServiceHostname = hostname;
	}

	/**
	 * Sets a new URL path prefix for requests.
	 * 
	 * @param prefix
	 *            String to use as a prefix; only the path separator if null.
	 */
	public void setServicePrefix(final String prefix) {
		// Normalises the prefix so it starts and ends with "/". "api" and "/api" both become
		// "/api/", and null becomes "/".
		StringBuilder sb = new StringBuilder();

		if (prefix == null) {
			sb.append(CHAR_PATH_SEPARATOR);
		}
		else {
			if (!prefix.startsWith(CHAR_PATH_SEPARATOR)) {
				sb.append(CHAR_PATH_SEPARATOR);
			}
			sb.append(prefix);
			if (!prefix.endsWith(CHAR_PATH_SEPARATOR)) {
				sb.append(CHAR_PATH_SEPARATOR);
			}
		}

		mServicePrefix = sb.toString();
	}

	/**
	 * @param service
	 *            Name of the service segment of the URL path.
	 */
	public void setService(final String service) {
		if (service == null) {
			throw new IllegalArgumentException("The variable 'service' cannot be null");
		}
		mServiceName = service;
	}

	/**
	 * @param action
	 *            Name of the action segment at the end of the URL path.
	 */
	public void setAction(final String action) {
		if (action == null) {
			throw new IllegalArgumentException("The variable 'action' cannot be null");
		}
		mActionName = action;
	}

	/**
	 * Adds a new parameter to the request.
	 * 
	 * @param key
	 *            Name of the parameter.
	 * @param value
	 *            Value of the parameter.
	 */
	public void addParam(final String key, final String value) {
		if (key != null) {
			if (mParams == null) {
				mParams = new HashMap<String, String>();
			}
			// A null value is stored as "", so it is sent as "key=".
			mParams.put(key, (value == null) ? "" : value);
		}
	}
	
	/**
	 * Adds every string-valued member of a JSON object as a parameter of the request.
	 * 
	 * @param json
	 *            JSON object text holding the parameters.
	 */
	public void addParamWithJSON(final String json) {
		// Text that is not valid JSON is ignored without error. Members that getString rejects are
		// skipped, and existing params with the same key are overwritten.
		if (json != null) {					
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e) {
				return;
			}
			Iterator<String> keys = jsonObj.keys();
			if (keys != null) {
				if (mParams == null) {
					mParams = new HashMap<String, String>();
				}
				while (keys.hasNext()) {
					String key = keys.next();
					String value;
					try {
						value = jsonObj.getString(key);
						if (value != null) {
							mParams.put(key, value);
						}
					} catch (JSONException e) {
						continue;
					}	
				}
			}
		}
	}

	/**
	 * @param key
	 *            Name of the parameter to remove if exists.
	 */
	public void removeParam(final String key) {
		if ((key != null) && (mParams != null)) {
			mParams.remove(key);
		}
	}

	/**
	 * Adds a new header to the request.
	 * 
	 * @param key
	 *            Name of the header.
	 * @param value
	 *            Value of the header.
	 */
	public void addHeader(final String key, final String value) {
		if (key != null) {
			if (mHeaders == null) {
				mHeaders = new HashMap<String, String>();
			}
			mHeaders.put(key, (value == null) ? "" : value);
		}
	}

	public WSResponseParser getResponseParser() {
		return mResponseParser;
	}

	/**
	 * Converts the request into an object of class HttpUriRequest, to be use with an HTTP client.
	 * 
	 * @return An HttpUriRquest object, or null if any data is missing or disabled.
	 */
	public HttpUriRequest toHttpRequest() {
		// Returns null when no URI can be built. For POST the params go into the multipart body
		// instead of the query string. Headers are added after the body for both methods.
		HttpUriRequest req = null;

		if (mResponseParser != null) {
			final URI uri = getURI();

			if (uri != null) {
				if (mIsIdempotent) {
					req = new HttpGet(uri);
				}
				else {
					HttpPost post = new HttpPost(uri);
					addParamsToPostRequest(post);
					req = post;					
				}
				if (mHeaders != null) {
					Iterator<Map.Entry<String, String>> headerIter = mHeaders.entrySet().iterator();
					if (headerIter != null) {
						while (headerIter.hasNext()) {
							final Map.Entry<String, String> header = headerIter.next();
							req.addHeader(header.getKey(), header.getValue());
						}
					}
				}
			}
		}
		return req;
	}

	public void setFullUrl(String fullUrl) {
		mFullUrl = fullUrl;
	}
	
	/**
	 * Obtains the path portion of the URL describing the request.
	 * 
	 * @return The path portion of the URL.
	 */
	public String getPath() {
		// For example, "/api/" + "user" + "/" + "get" gives "/api/user/get". setService and
		// setAction must be called first, or the segment reads "null". This never returns null.
		return mServicePrefix + mServiceName + CHAR_PATH_SEPARATOR + mActionName;
	}

	/**
	 * Creates the URI describing the request.
	 * 
	 * @return The URI of the request, or null if any data is missing.
	 */
	public URI getURI() {
		URI uri = null;
		final String path = getPath();
		
		// A full URL, when set, replaces scheme, host, path and query, so params are not appended
		// to it for GET.
		if (path != null || mFullUrl != null) {
			try {
				if (mFullUrl != null) {
					uri = new URI(mFullUrl);
				} else {
					final String schema = (mIsSecure) ? SECURE_SCHEMA : DEFAULT_SCHEMA;
					String query = null;
	
					if (mIsIdempotent) {
						query = getQuery();
					}
					// The multi-argument URI constructor quotes characters that are illegal in
					// the path. The query is already encoded by getQuery, so it is appended as it
					// is. A URISyntaxException leaves uri null.
					uri = new URI(schema, mServiceHostname, path, null, null);
					if (query != null) {
						uri = new URI(uri.toString() + "?" + query);
					}
				}
			} catch (URISyntaxException e) {

			}
		}
		return uri;
	}

	/**
	 * Builds "k1=v1&k2=v2" in HashMap iteration order, not insertion order, with keys and values
	 * percent-encoded, so "&" and "=" inside them stay data. Returns null when there are no params.
	 */
	public String getQuery() {
		String query = null;

		if ((mParams != null) && (mParams.size() > 0)) {
			final StringBuilder queryBuilder = new StringBuilder();
			final Iterator<Map.Entry<String, String>> paramIter = mParams.entrySet().iterator();

			if (paramIter != null) {
				while (paramIter.hasNext()) {
					final Map.Entry<String, String> param = paramIter.next();
					queryBuilder.append(Uri.encode(param.getKey()));
					queryBuilder.append(CHAR_KEY_VALUE_SEPARATOR);
					queryBuilder.append(Uri.encode(param.getValue()));
					queryBuilder.append(CHAR_PARAM_SEPARATOR);
				}
				// Drops the trailing "&" left by the loop, so {a=1} gives "a=1".
				queryBuilder.deleteCharAt(queryBuilder.length() - 1);
				query = queryBuilder.toString();
			}
		}
		return query;
	}

	/**
	 * String params come first, then files. A param whose encoding is unsupported is skipped and
	 * the rest are still sent.
	 */
	public void addParamsToPostRequest(HttpPost request) {

		if (request != null) {

	    	MultipartEntity entity = new MultipartEntity();
	    	
			if ((mParams != null) && (mParams.size() > 0)) {
				final Iterator<Map.Entry<String, String>> paramIter = mParams.entrySet().iterator();
	
				if (paramIter != null) {
					while (paramIter.hasNext()) {
						final Map.Entry<String, String> param = paramIter.next();
						try {
							entity.addPart(param.getKey(), new StringBody(param.getValue()));
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
			}
			
			if ((mAttachments != null) && (mAttachments.size() > 0)) {
				final Iterator<Map.Entry<String, File>> attachmentIter = mAttachments.entrySet().iterator();

				if (attachmentIter != null) {
					while (attachmentIter.hasNext()) {
						final Map.Entry<String, File> param = attachmentIter.next();
						entity.addPart(param.getKey(), new FileBody(param.getValue()));
					}
				}
			}
			request.setEntity(entity);
		}
	}
	/**
	 * Add a file to be uploaded, keyed by its file name.
	 * 
	 * @param path
	 *            Path of the file to be sent as part of the request; ignored if it does not exist.
	 */
	public void addAttachment(String path) {
		// Attachments are keyed by file name, so two files with the same name in different
		// directories keep only the later one. Paths that do not exist are ignored.
		if (path != null) {
			File attachment = new File(path);
			if (attachment.exists()) {
				String filename = attachment.getName();
				if (mAttachments == null) {
					mAttachments = new HashMap<String, File>();
				}
				mAttachments.put(filename, attachment);
			}
		}
	}

	/**
	 * Submits the request for processing by passing it to a dispatcher and executing it.
	 */
	public void submit() {
		// A request runs once per dispatcher. Further calls are ignored until receivedResponse or
		// cancel clears mDispatcher.
		if (mDispatcher == null) {
			mDispatcher = new WSRequestDispatcher(mHttpClient, mConnectivityManager, mThreadPool);
			mDispatcher.execute(this);
		}
	}

	/**
	 * Clearing the dispatcher lets submit() start the request again.
	 */
	public void cancel() {
		if (mDispatcher != null) {
			mDispatcher.cancel();
			mDispatcher = null;
		}
	}
	
	/**
	 * Status and result are stored before the callback so it can read them. 2xx and 3xx count as
	 * success; anything else goes to receivedError. mDispatcher is cleared only after the
	 * callback, so calling submit() from inside it is ignored.
	 */
	public void receivedResponse(int resultStatusCode, Object result) {
		mStatusCode = resultStatusCode;
		mResult = result;
		if (mCallback != null) {
			if (resultStatusCode >= HttpStatus.SC_OK && resultStatusCode < HttpStatus.SC_BAD_REQUEST) {
				mCallback.receivedResponse(this);
			} else {
				mCallback.receivedError(this);
			}
		}
		mDispatcher = null;
	}
	
	public int getResultStatusCode() {
		return mStatusCode;
	}
	
	public Object getResult() {
		return mResult;
	}
	
	public static interface IWSRequestCallback {
		public void receivedResponse(WSRequest wsRequest);
		public void receivedError(WSRequest wsRequest);
	}
}
