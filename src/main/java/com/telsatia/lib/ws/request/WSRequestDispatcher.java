/*
 * Runs one web-service request at a time on a worker thread and hands its status code and parsed
 * body back on the thread that built the dispatcher. execute stores the request in mRequest and
 * submits a DispatchWorkerThread; the worker calls doInBackground, which checks connectivity,
 * sends the HTTP request, parses the body according to the status, and posts a MainThreadCallback.
 * That callback reaches onPostExecute only while its request is still mRequest, so cancel() or a
 * later execute suppresses stale results. mRequest and mFuture are the shared state, cleared by
 * cancel and onPostExecute.
 */
package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.telsatia.lib.ws.response.WSResponseParser;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public class WSRequestDispatcher {

    /**
     * Codes 1000 and 1001 lie outside the HTTP range, so a caller can tell failures found on the
     * device apart from statuses returned by the server.
     */
    public static final int HTTP_STATUS_APP_UNKNOWN_ERROR = 1000;

    public static final int HTTP_STATUS_APP_NO_NETWORK_ERROR = 1001;

    public static final int HTTP_STATUS_SUCCESSFUL = 200;

    public static final int HTTP_STATUS_MULTIPLE_CHOICES = 300;

    public static final int HTTP_STATUS_CLIENT_ERROR = 400;

    public static final int HTTP_STATUS_SERVER_ERROR = 500;   

    /**
     * A 600 response is not sent to the request's parser; doInBackground reads its body as plain
     * text.
     */
    public static final int HTTP_STATUS_YG_SERVICE_ERROR = 600;

    public static final int YG_SERVICE_ERROR = 10000; 

    /**
     * While non-null a request is in flight and execute refuses new ones; MainThreadCallback also
     * compares against it by identity.
     */
    protected WSRequest mRequest;

    private ConnectivityManager mConnectivityManager;

    private ExecutorService mThreadPool;

    private HttpClient mHttpClient;

    private Future<?> mFuture;

    private final Handler mMainThreadHandler;

    public WSRequestDispatcher(HttpClient httpClient, ConnectivityManager connectivityManager, ExecutorService threadPool) {
        this.mHttpClient = httpClient;
        this.mConnectivityManager = connectivityManager;
        this.mThreadPool = threadPool;
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // dispatcher must be created on a thread that has one, and every callback runs there.
        this.mMainThreadHandler = new Handler();
    }

    /**
     * Returns true only if the pending Future was actually cancelled. Clearing mRequest means that
     * any result the worker still posts is dropped before onPostExecute, so the caller gets no
     * callback after this.
     */
    public boolean cancel() {
        boolean canceled = false;
        if (mRequest != null) {
            if (mFuture != null) {
                // Passing true interrupts a worker that is already running; a task that has
                // already completed returns false here.
                canceled = mFuture.cancel(true);
            }
            mRequest = null;
            mFuture = null;
        }
        return canceled;
    }

    public boolean execute(WSRequest request) {
        if (mRequest != null) {
            // The running request is left untouched, so the caller must cancel it or wait for its
            // callback before submitting another.
            return false;
        } else {
            mRequest = request;
            // start the task within a separated worker thread
            mFuture = mThreadPool.submit(new DispatchWorkerThread(mRequest));
            return true;
        }
    }

    /**
     * This is the main routine executing the main logic of this Asynchronous
     * dispatcher.
     * 
     * @param request
     */
    protected void doInBackground(WSRequest request) {

        // The initial value doubles as a marker: it survives only if the connectivity check
        // passed, which is what the test before sending relies on.
        int statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
        Object requestContent = null;

        // check application level feasibility (excluding http layer) 
        if (mConnectivityManager != null) {
            // With a null ConnectivityManager the check is skipped and the request is always sent.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if ((networkInfo == null) || (!networkInfo.isConnected())) {
                statusCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
            }
        }

        if (statusCode == HTTP_STATUS_APP_UNKNOWN_ERROR) {
            try {

                // STEP-1 : create http request
                HttpUriRequest httpRequest = request.toHttpRequest();

                // STEP-2 : submit http request
                long ts1 = System.currentTimeMillis();
                Log.e("WSRequestDispatcher", "Submit request : " + httpRequest.getURI().toString());
                HttpResponse httpResponse = mHttpClient.execute(httpRequest);
                // For example 204 falls in [200, 300) and goes to the request's own parser, 500
                // and 600 are read as text, and 404 takes the last branch.
                statusCode = httpResponse.getStatusLine().getStatusCode();
                long ts2 = System.currentTimeMillis();
                Log.e("WSRequestDispatcher", "Time of the round-trip : " + (ts2 - ts1) + "ms  (status code:" + statusCode + ")\n" + httpRequest.getURI().toString());

                // STEP-3 : parse response
                if ((statusCode >=HTTP_STATUS_SUCCESSFUL) && (statusCode<HTTP_STATUS_MULTIPLE_CHOICES)) {
                    WSResponseParser responseParser = request.getResponseParser();
                    // extract content from the response
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // buffer the response content
                        entity = new BufferedHttpEntity(entity);
                    }
                    if (entity != null) {
                        InputStream in = null;
                        try {
                            in = entity.getContent();
                            // Any exception from the parser is caught below and reported as an
                            // unknown error; the parsed object becomes the content passed to
                            // receivedResponse.
                            requestContent = responseParser.parseContent(in);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                } else if (statusCode == HTTP_STATUS_YG_SERVICE_ERROR) {
                    WSResponseParser responseParser = new WSResponseStringParser();
                    // extract content from the response
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // buffer the response content
                        entity = new BufferedHttpEntity(entity);
                    }
                    if (entity != null) {
                        InputStream in = null;
                        try {
                            in = entity.getContent();
                            requestContent = responseParser.parseContent(in);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                } else if (statusCode == HTTP_STATUS_SERVER_ERROR) {
                    // Only exactly 500 is read as text; other 5xx codes such as 503 reach the
                    // final branch and return no content.
                    WSResponseParser responseParser = new WSResponseStringParser();
                    // extract content from the response
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // buffer the response content
                        entity = new BufferedHttpEntity(entity);
                    }
                    if (entity != null) {
                        InputStream in = null;
                        try {
                            in = entity.getContent();
                            requestContent = responseParser.parseContent(in);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                } else if (httpResponse.getEntity() != null) {
                    // The body is drained and discarded so the connection can be reused;
                    // requestContent stays null.
                    httpResponse.getEntity().consumeContent();
                }

            } catch (ClientProtocolException e) {
                statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (SocketTimeoutException e) {
                // Must stay before the IOException clause because SocketTimeoutException is a
                // subclass; a timeout is reported as a network failure rather than an unknown
                // error.
                statusCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
            } catch (IOException e) {
                statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (IllegalStateException e) {
                statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (Throwable e) {
                // The catch-all guarantees a callback is still posted; requestContent keeps
                // whatever was parsed before the failure, for example when closing the stream
                // throws.
                statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            }
        }

        // Posted even when the network check failed, so every run of this method produces exactly
        // one callback, which may still be dropped.
        mMainThreadHandler.post(new MainThreadCallback(request, statusCode, requestContent));
    }

    protected void onPostExecute(int statusCode, Object requestContent) {
        // The callback runs before mRequest is cleared, so calling execute from inside
        // receivedResponse returns false; clearing afterwards lets the next execute succeed.
        if (mRequest != null) {
            // send call back to caller
            mRequest.receivedResponse(statusCode, requestContent);

            // reset internal state
            mRequest = null;
            mFuture = null;
        }

    }

    private class DispatchWorkerThread implements Runnable {

        /**
         * Holds the request captured at submit time, so cancel clearing the outer field does not
         * change what the worker sends.
         */
        private WSRequest mRequest;

        public DispatchWorkerThread(WSRequest request) {
            this.mRequest = request;
        }

        @Override
        public void run() {
            // the rest call will be executed in low priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            WSRequestDispatcher.this.doInBackground(mRequest);
        }

    }

    private class MainThreadCallback implements Runnable {

        private WSRequest mRequest;

        private int mStatusCode;

        private Object mContent;

        public MainThreadCallback(WSRequest request, int statusCode, Object content) {
            this.mRequest = request;
            this.mStatusCode = statusCode;
            this.mContent = content;

        }

        @Override
        public void run() {
            // A result whose request was cancelled, and maybe replaced by a new one, is dropped.
            if (mRequest == WSRequestDispatcher.this.mRequest) {
                WSRequestDispatcher.this.onPostExecute(mStatusCode, mContent);
            }
        }

    }

}
