package com.telsatia.lib.model;

/**
 * The player of this device: the platform's id, the nickname, and the registration state
 * (0 not registered, 1 registered, 2 registered with Facebook).
 */
public class Player {

	public static final int NOT_REGISTERED = 0;
	public static final int REGISTERED = 1;
	public static final int REGISTERED_FACEBOOK = 2;

	private int mYoinkId;
	private String mNickname;
	private int mRegistrationState;

	public Player(int yoinkId, String nickname, int registrationState) {
		mYoinkId = yoinkId;
		mNickname = nickname;
		mRegistrationState = registrationState;
	}

	public int getYoinkId() {
		return mYoinkId;
	}

	public void setYoinkId(int yoinkId) {
		mYoinkId = yoinkId;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public int getRegistrationState() {
		return mRegistrationState;
	}

	public void setRegistrationState(int registrationState) {
		mRegistrationState = registrationState;
	}
}
