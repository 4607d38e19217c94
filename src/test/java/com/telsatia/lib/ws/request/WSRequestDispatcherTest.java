/*
 * Sends requests built by the application's request factory to PlatformServer and checks status
 * codes, results and which callback fires. The shared callback only counts calls, and run submits
 * a request and waits until either count moves, so tests reset a counter before reusing run.
 * Successful bodies are parsed as JSON; a 404 leaves a null result, while 500 and 600 errors carry
 * the body as text. The tests also cover connection reuse after 404s, posted profile members, the
 * no-network status and cancellation.
 */
package com.telsatia.lib.ws.request;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.stub.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests of the factory against the server stand-in, as the app's screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class WSRequestDispatcherTest {

	private YGApplication app;
	/**
	 * Callback counts, read by waitFor between runs of the main looper.
	 */
	private int responses;
	private int errors;

	private final WSRequest.IWSRequestCallback callback = new WSRequest.IWSRequestCallback() {
		public void receivedResponse(WSRequest r) {
			responses++;
		}

		public void receivedError(WSRequest r) {
			errors++;
		}
	};

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns as soon as any callback has fired, so a count left over from an earlier call would
	 * make it return at once.
	 */
	private WSRequest run(WSRequest request) {
		request.submit();
		waitFor(() -> responses + errors > 0);
		return request;
	}

	@Test
	public void successBodyIsParsedAsJson() {
		WSRequest list = app.getRequestFactory().createRequestGetAppList(callback, "featured", 5);
		// The query string is cut off so only the endpoint is compared.
		assertEquals("http://localhost:8765/api/app/list", list.getURI().toString().split("\\?")[0]);
		run(list);
		assertEquals(1, responses);
		assertEquals(200, list.getResultStatusCode());
		// The list holds as many apps as the count asked for, 5.
		assertEquals(5, ((JSONArray) list.getResult()).length());

		responses = 0;
		WSRequest profile = run(app.getRequestFactory().createRequestGetUserProfile(callback, 1));
		assertEquals(1, responses);
		assertEquals(1, ((JSONObject) profile.getResult()).optInt("yid"));
	}

	@Test
	public void postedProfileMembersReachTheServer() throws Exception {
		WSRequest register = run(app.getRequestFactory().createRequestRegisterPlayer(callback, "Poster", false));
		int yid = ((JSONObject) register.getResult()).getInt("yid");
		// createRequestSetUserProfile takes no user id, so the player's yoink id is set to the
		// newly registered one first.
		app.getPlayer().setYoinkId(yid);
		responses = 0;

		run(app.getRequestFactory().createRequestSetUserProfile(callback, 101, "{\"display_name\":\"Renamed\"}"));
		assertEquals(1, responses);
		JSONObject user = PlatformServer.start().getUser(yid);
		assertEquals("Renamed", user.getString("display_name"));
		// The request carried 101 as the last played app, and the server stored it beside the
		// posted name.
		assertEquals(101, user.getInt("last_played_app"));
	}

	@Test
	public void clientErrorGoesToReceivedError() {
		WSRequest request = run(app.getRequestFactory().createRequestGetAppList(callback, "no_such_list", 5));
		assertEquals(1, errors);
		assertEquals(404, request.getResultStatusCode());
		assertNull(request.getResult());

		// Each unread 404 body held one of the client's pooled connections until none were left.
		for (int id = 901; id <= 903; id++) {
			// Reset per request so run waits for this request's own callback.
			errors = 0;
			assertEquals(404, run(app.getRequestFactory().createRequestGetAppProfile(callback, id)).getResultStatusCode());
			assertEquals(1, errors);
		}
		errors = 0;
		// responses is still 0 here, so the next check counts only this success.
		assertEquals(200, run(app.getRequestFactory().createRequestGetAppList(callback, "featured", 5)).getResultStatusCode());
		assertEquals(1, responses);
	}

	@Test
	public void serverAndServiceErrorsCarryTheBodyAsText() {
		WSRequest broken = app.getRequestFactory().createRequestGetAppProfile(callback, 0);
		// A non-numeric app_id makes the server fail with 500, and the body comes back as text.
		broken.addParam("app_id", "not-a-number");
		run(broken);
		assertEquals(500, broken.getResultStatusCode());
		assertTrue(((String) broken.getResult()).startsWith("server error"));

		errors = 0;
		WSRequest missing = app.getRequestFactory().createRequestGetAppList(callback, "featured", 5);
		// Without count the service answers 600, and the result is its message text.
		missing.removeParam("count");
		run(missing);
		assertEquals(1, errors);
		assertEquals(600, missing.getResultStatusCode());
		assertEquals("missing param: count", missing.getResult());
	}

	@Test
	public void noNetworkGives1001() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the request end with HTTP_STATUS_APP_NO_NETWORK_ERROR
		// through receivedError.
		shadowOf(cm).setActiveNetworkInfo(null);
		WSRequest request = run(app.getRequestFactory().createRequestGetAppList(callback, "featured", 5));
		assertEquals(1, errors);
		assertEquals(WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR, request.getResultStatusCode());
	}

	@Test
	public void cancelDropsTheCallback() throws Exception {
		WSRequest request = app.getRequestFactory().createRequestGetAppList(callback, "featured", 5);
		request.submit();
		request.cancel();
		// Thirty rounds of 10 ms sleep and looper idling give a finished request time to post;
		// cancel must have dropped its callback.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(responses + errors > 0);

		// A dispatcher that runs a new request after a cancel hands it its own result only.
		WSRequest list = app.getRequestFactory().createRequestGetAppList(callback, "featured", 5);
		WSRequest profile = app.getRequestFactory().createRequestGetUserProfile(callback, 1);
		// A dispatcher built directly over the application's client and thread pool, with null as
		// its second argument.
		WSRequestDispatcher dispatcher = new WSRequestDispatcher(app.getHttpClient(), null, app.getThreadPool());
		dispatcher.execute(list);
		// Sleeps until something is queued on the main looper, up to about five seconds: the list
		// result has been posted but not yet delivered.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		dispatcher.cancel();
		// Cancelling leaves the dispatcher reusable: execute accepts the next request and returns
		// true.
		assertTrue(dispatcher.execute(profile));
		waitFor(() -> responses > 0);
		// The profile gets its own result, and the posted list result never reaches the list
		// request.
		assertEquals(1, ((JSONObject) profile.getResult()).optInt("yid"));
		assertNull(list.getResult());
	}
}
