/*
 * Holds a parsed JSON object that model subclasses read through the protected field; the String
 * constructor parses first and throws JSONException on malformed text.
 */
package com.telsatia.lib.ws.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model: wraps the JSON object that a web service returned.
 */
public class WSResultObject {

	protected JSONObject jsonObj;

	public WSResultObject(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
	}

	public WSResultObject(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}
}
