package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * The untyped "launch" action of an app profile or a notification.
 */
public class AppActionObject extends ActionObject {

	public AppActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}
}
