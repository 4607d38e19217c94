/*
 * Unit tests of how WSRequest turns its settings into an Apache HttpClient request: the address
 * from hostname, prefix, service and action, GET params in the query, a full-URL override, and a
 * multipart POST that carries params, attachments and headers. Each test starts from newRequest,
 * so every expected address begins with localhost:8765, api, user and profile. Only toHttpRequest
 * and the URI getters are called, so no test sends anything over the network.
 */
package com.telsatia.lib.ws.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSRequestTest {

	/**
	 * Builds the request with a string response parser, a fresh DefaultHttpClient and a
	 * single-thread executor, and leaves the two null constructor arguments unset.
	 */
	private WSRequest newRequest() {
		WSRequest request = new WSRequest(null, new WSResponseStringParser(), new DefaultHttpClient(),
				null, Executors.newSingleThreadExecutor());
		request.setServiceHostname("localhost:8765");
		request.setServicePrefix("api");
		request.setService("user");
		request.setAction("profile");
		return request;
	}

	@Test
	public void uriIsBuiltFromHostPrefixServiceAndAction() {
		WSRequest request = newRequest();
		// Without setUseSSL the scheme is https, and the bare prefix "api" gets a slash on each
		// side.
		assertEquals("https://localhost:8765/api/user/profile", request.getURI().toString());
		request.setUseSSL(false);
		// A prefix that already has slashes, "/v2/", must not give doubled slashes in the path.
		request.setServicePrefix("/v2/");
		assertEquals("http://localhost:8765/v2/user/profile", request.getURI().toString());
		// With a null prefix, the path starts straight at the service.
		request.setServicePrefix(null);
		assertEquals("/user/profile", request.getPath());
	}

	@Test
	public void getCarriesParamsInTheQuery() {
		WSRequest request = newRequest();
		assertNull(request.getQuery());
		request.addParam("user_id", "7");
		// A null value, JSON that does not parse, and a removed param must each leave no pair in
		// the query; the split count of 3 below checks that only user_id, nick and msg remain.
		request.addParam("name", null);
		// Each member of the JSON object becomes its own param, and the space in "a b" is expected
		// as %20, not as +.
		request.addParamWithJSON("{\"nick\":\"a b\"}");
		request.addParamWithJSON("not json");
		// The reserved characters in the value must be escaped (& as %26 and = as %3D), so they
		// cannot split the pair.
		request.addParam("msg", "a&b=c");
		request.removeParam("name");
		HttpUriRequest http = request.toHttpRequest();
		// A request left idempotent, as newRequest leaves it, becomes a GET.
		assertTrue(http instanceof HttpGet);
		String query = http.getURI().getRawQuery();
		assertTrue(query, query.contains("user_id=7") && query.contains("nick=a%20b") && query.contains("msg=a%26b%3Dc"));
		assertEquals(3, query.split("&").length);
	}

	@Test
	public void fullUrlReplacesTheWholeAddress() {
		WSRequest request = newRequest();
		request.addParam("user_id", "7");
		// The full URL replaces host, prefix, service and action, and the user_id param no longer
		// appears in the address.
		request.setFullUrl("http://localhost:8765/img/photo.png");
		assertEquals("http://localhost:8765/img/photo.png", request.toHttpRequest().getURI().toString());
	}

	@Test
	public void postSendsParamsAndAttachmentsAsMultipart() throws Exception {
		File file = File.createTempFile("shot", ".png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		WSRequest request = newRequest();
		// Marking the request non-idempotent is what makes it a POST.
		request.setIsIdempotent(false);
		request.addParam("display_name", "Zed");
		request.addAttachment(file.getPath());
		// A path to a file that does not exist must not add a part; the last assertion expects no
		// part named "file" in the body.
		request.addAttachment("/no/such/file");
		request.addHeader("X-App", "roadrush");

		HttpUriRequest http = request.toHttpRequest();
		assertTrue(http instanceof HttpPost);
		// On a POST the params go in the body, so the URI has no query.
		assertNull(http.getURI().getQuery());
		assertEquals("roadrush", http.getFirstHeader("X-App").getValue());
		HttpPost post = (HttpPost) http;
		assertTrue(post.getEntity().getContentType().getValue().startsWith("multipart/form-data"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		post.getEntity().writeTo(body);
		// ISO-8859-1 maps every byte to exactly one char, so the binary bytes of the file cannot
		// break decoding of the body text.
		String text = body.toString("ISO-8859-1");
		assertTrue(text, text.contains("name=\"display_name\"") && text.contains("Zed"));
		assertTrue(text, text.contains("filename=\"" + file.getName() + "\""));
		assertTrue(text, !text.contains("name=\"file\""));
	}
}
