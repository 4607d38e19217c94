package com.telsatia.lib.ws.request;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.stub.PlatformServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSRequestDispatcherTest {

	private YGApplication app;
	private final boolean[] done = new boolean[2];

	private final WSRequest.IWSRequestCallback callback = new WSRequest.IWSRequestCallback() {
		public void receivedResponse(WSRequest r) { done[0] = true; }
		public void receivedError(WSRequest r) { done[1] = true; }
	};

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void successBodyIsParsed() {
		WSRequest request = app.getRequestFactory().createRequestGetAppList(callback, "featured", 5);
		request.submit();
		waitFor(() -> done[0] || done[1]);
		assertTrue(done[0]);
		assertEquals(200, request.getResultStatusCode());
		assertEquals(5, ((JSONArray) request.getResult()).length());
	}
}
