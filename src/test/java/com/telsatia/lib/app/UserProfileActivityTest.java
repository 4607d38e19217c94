/*
 * Drives the profile screen under Robolectric against PlatformServer. Each test sets the player on
 * the application, then walks from MainActivity through the main menu's profile button and builds
 * UserProfileActivity from the intent the menu started. Because loading and saving finish on
 * workers and post back, most checks wait on view state through waitFor. Network loss is simulated
 * by clearing the shadow ConnectivityManager's active network and later restoring the saved one.
 * Tests cover loading and the market button, nickname validation, saving, the discard-changes
 * dialog, load failures and the logs sent on close.
 */
package com.telsatia.lib.app;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.roadrush.activity.MainActivity;
import com.telsatia.stub.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile screen, opened from the main menu's profile button, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	private PlatformServer server;
	private YGApplication app;
	private ActivityController<UserProfileActivity> controller;
	private UserProfileActivity profile;

	@Before
	public void setUp() throws Exception {
		// Started before each test so requests have somewhere to go; its user records and logs are
		// read back in the asserts.
		server = PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the profile of player yid from the main menu, with extras for the profile screen. */
	private void open(int yid, Intent extras) {
		// Registration is set before any activity is built, since the menu enables its profile
		// button only for registered players.
		app.getPlayer().setYoinkId(yid);
		app.getPlayer().setRegistrationState(Player.REGISTERED);
		// The MainActivity instance is never used again; building it only prepares the app the way
		// a normal launch does.
		Robolectric.buildActivity(MainActivity.class).setup();
		YGMainMenuActivity menu = Robolectric.buildActivity(YGMainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_profile).performClick();
		// Reusing the menu's intent gives the screen the extras the app itself passes, plus any
		// the test adds, such as USER_ID.
		Intent intent = shadowOf(menu).getNextStartedActivity().putExtras(extras);
		controller = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
		profile = controller.get();
	}

	private void openLoaded(int yid) {
		open(yid, new Intent());
		// The market button is used as the sign that the profile has finished loading.
		waitFor(() -> profile.findViewById(R.id.btn_market).isEnabled());
	}

	private View view(int id) {
		return profile.findViewById(id);
	}

	private String nickname() {
		return ((TextView) view(R.id.tv_nickname)).getText().toString();
	}

	private void type(String nickname) {
		((EditText) view(R.id.et_nickname)).setText(nickname);
	}

	private void edit(int yid) {
		openLoaded(yid);
		view(R.id.btn_edit).performClick();
	}

	@Test
	public void showsThePlayerAndTheLastPlayedAppWhoseButtonOpensItsMarket() {
		openLoaded(1);
		assertEquals("Speedy", nickname());
		assertEquals("Sky Hopper", ((TextView) view(R.id.tv_app_text)).getText().toString());
		// The photo and app icon arrive after the text fields, so the test waits until both
		// ImageViews hold bitmaps.
		waitFor(() -> ((ImageView) view(R.id.iv_user_photo)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) view(R.id.iv_app_icon)).getDrawable() instanceof BitmapDrawable);
		assertTrue(view(R.id.btn_edit).isEnabled());

		view(R.id.btn_market).performClick();
		// The market intent is read from the application's shadow rather than the activity's,
		// because that is where the start is recorded.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsatia.skyhopper", market.getDataString());
	}

	@Test
	public void editShowsTheFieldAndValidatesAsTheUserTypes() {
		open(1, new Intent());
		waitFor(() -> view(R.id.btn_edit).isEnabled());
		view(R.id.btn_edit).performClick();
		assertEquals(View.VISIBLE, view(R.id.et_nickname).getVisibility());
		assertEquals(View.GONE, view(R.id.tv_nickname).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.iv_edit_mode).getVisibility());
		// Save starts disabled before anything has been typed.
		assertFalse(view(R.id.btn_save).isEnabled());

		// Validity is judged on the trimmed text, 4 to 16 characters: "abc" (3) fails,
		// "sixteen_chars_ok" (16) passes, "seventeen_chars_x" (17) fails, "  ab  " trims to 2 and
		// fails, "  abcd  " trims to 4 and passes.
		String[] names = { "abc", "abcd", "sixteen_chars_ok", "seventeen_chars_x", "  ab  ", "  abcd  " };
		boolean[] valid = { false, true, true, false, false, true };
		for (int i = 0; i < names.length; i++) {
			type(names[i]);
			assertEquals(names[i], valid[i], view(R.id.btn_save).isEnabled());
			// The error icon switches between VISIBLE and INVISIBLE, so it keeps its layout space
			// while hidden.
			assertEquals(names[i], valid[i] ? View.INVISIBLE : View.VISIBLE,
					view(R.id.iv_nickname_error).getVisibility());
		}
	}

	@Test
	public void saveSendsTheNewNicknameAndKeepsIt() throws Exception {
		edit(2);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Without a network the save fails; the screen leaves edit mode and the loaded nickname
		// stays on screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		type("Unsaved");
		view(R.id.btn_save).performClick();
		waitFor(() -> view(R.id.tv_nickname).getVisibility() == View.VISIBLE);
		assertEquals("Drifter", nickname());
		// The saved network info is restored so the second save reaches the server.
		shadowOf(cm).setActiveNetworkInfo(network);

		view(R.id.btn_edit).performClick();
		type("Renamed");
		view(R.id.btn_save).performClick();
		waitFor(() -> view(R.id.tv_nickname).getVisibility() == View.VISIBLE);
		assertEquals("Renamed", nickname());
		// The server record receives both the new display name and this app's id as
		// last_played_app, so one save sends both members.
		assertEquals("Renamed", server.getUser(2).getString("display_name"));
		assertEquals(app.getAppId(), server.getUser(2).getInt("last_played_app"));
		assertEquals("Renamed", app.getPlayer().getNickname());
		// Running the application's onCreate again must still give the new nickname, so it is kept
		// beyond the in-memory player.
		app.onCreate();
		assertEquals("Renamed", app.getPlayer().getNickname());
	}

	@Test
	public void unchangedNameLeavesEditModeAndAnInvalidOneShowsTheError() {
		edit(1);
		// Typing another name and then the loaded one brings the text back to the original, and
		// saving that unchanged name leaves edit mode at once with no wait.
		type("Speedy!");
		type("Speedy");
		view(R.id.btn_save).performClick();
		assertEquals(View.VISIBLE, view(R.id.tv_nickname).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_edit).getVisibility());

		view(R.id.btn_edit).performClick();
		// The padded text passes the live check (it trims to 16) but Save rejects it: the error
		// shows, Save turns off and the field stays in edit mode; untrimmed, the text is 18
		// characters.
		type(" sixteen_chars_ok ");
		assertTrue(view(R.id.btn_save).isEnabled());
		view(R.id.btn_save).performClick();
		assertEquals(View.VISIBLE, view(R.id.iv_nickname_error).getVisibility());
		assertFalse(view(R.id.btn_save).isEnabled());
		assertEquals(View.VISIBLE, view(R.id.et_nickname).getVisibility());
	}

	@Test
	public void cancelOrBackWithAChangedNameAsks() throws Exception {
		edit(2);
		type("KeptName");
		// A changed name makes Cancel open a confirm dialog; its yes button saves the name, which
		// the server then holds.
		view(R.id.btn_cancel).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.btn_yes).performClick();
		assertFalse(popup.isShowing());
		assertEquals(View.VISIBLE, view(R.id.tv_nickname).getVisibility());
		waitFor(() -> "KeptName".equals(server.getUser(2).optString("display_name")));

		view(R.id.btn_edit).performClick();
		type("Dropped");
		// The back key with a changed name opens a new dialog; its no button drops the edit and
		// puts the kept name back in both the label and the field.
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(popup, second);
		second.findViewById(R.id.btn_no).performClick();
		assertEquals("KeptName", nickname());
		assertEquals("KeptName", ((EditText) view(R.id.et_nickname)).getText().toString());

		view(R.id.btn_edit).performClick();
		// "abc" is too short, so Cancel asks nothing: the latest dialog is still the previous one
		// and edit mode closes.
		type("abc");
		view(R.id.btn_cancel).performClick();
		assertSame(second, ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, view(R.id.et_nickname).getVisibility());
	}

	@Test
	public void failedLoadShowsTheErrorDialogWhichClosesTheScreen() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no network the load ends in the connection-error image of the error dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(1, new Intent());
		waitFor(() -> messageImage() == R.drawable.error_msg_connection);

		shadowOf(cm).setActiveNetworkInfo(network);
		// The USER_ID extra asks for user 999 instead of the player's own profile; that load ends
		// in the server-error image, and closing its dialog finishes the screen.
		open(1, new Intent().putExtra(UserProfileActivity.USER_ID, 999));
		waitFor(() -> messageImage() == R.drawable.error_msg_server);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_close).performClick();
		waitFor(profile::isFinishing);
	}

	/**
	 * Returns 0 until the latest dialog is a YGErrorDialog, so waitFor keeps polling; after that
	 * it gives the resource id the message image was created from.
	 */
	private int messageImage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof YGErrorDialog)) {
			return 0;
		}
		ImageView image = (ImageView) dialog.findViewById(R.id.iv_message);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void closeFinishesAndPostsTheLogs() {
		openLoaded(1);
		// The log count taken before closing separates the new entries from earlier ones.
		int before = server.getLogs().length();
		view(R.id.btn_close).performClick();
		assertTrue(profile.isFinishing());
		// The logs are waited for only after pause, which follows the close.
		controller.pause();
		waitFor(() -> server.getLogs().length() > before);
		String logs = server.getLogs().toString();
		for (String key : new String[] { "user_profile.start", "user_profile.exit.click", "user_profile.end" }) {
			// Each key is matched with its quotes so it cannot match as part of a longer key.
			assertTrue(key, logs.contains("\"" + key + "\""));
		}
	}
}
