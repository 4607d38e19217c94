package com.telsatia.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.telsatia.lib.model.Player;

/**
 * Keeps the player in the app's SharedPreferences.
 */
public class YGPreferenceManager {

	private static final String PREFS_NAME = "yg_platform";
	private static final String KEY_YOINK_ID = "yid";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_REGISTRATION = "registration";

	private SharedPreferences mPrefs;

	public YGPreferenceManager(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void savePlayer(Player player) {
		mPrefs.edit()
			.putInt(KEY_YOINK_ID, player.getYoinkId())
			.putString(KEY_NICKNAME, player.getNickname())
			.putInt(KEY_REGISTRATION, player.getRegistrationState())
			.commit();
	}

	/**
	 * The saved player, or an unregistered one when none was saved.
	 */
	public Player loadPlayer() {
		return new Player(mPrefs.getInt(KEY_YOINK_ID, 0),
				mPrefs.getString(KEY_NICKNAME, ""),
				mPrefs.getInt(KEY_REGISTRATION, Player.NOT_REGISTERED));
	}
}
