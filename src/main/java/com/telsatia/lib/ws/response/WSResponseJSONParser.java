/*
 * Reads the whole body as UTF-8 text through the string parser, then lets the org.json tokener
 * read one value from it; a JSONException yields null, while an IOException from reading still
 * reaches the caller.
 */
package com.telsatia.lib.ws.response;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Gives the response body as a JSONObject or a JSONArray, whichever it holds; null when the body
 * is not JSON.
 */
public class WSResponseJSONParser extends WSResponseStringParser {

	@Override
	public Object parseContent(InputStream in) throws IOException {
		try {
			return new JSONTokener((String) super.parseContent(in)).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}
}
