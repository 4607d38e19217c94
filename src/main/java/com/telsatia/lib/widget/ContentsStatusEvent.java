package com.telsatia.lib.widget;

/**
 * What the game content reports: here a share, carrying the message to post.
 */
public class ContentsStatusEvent {

	private String mMessage;

	public ContentsStatusEvent(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
