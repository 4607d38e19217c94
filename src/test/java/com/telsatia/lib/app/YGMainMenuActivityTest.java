/*
 * Exercises YGMainMenuActivity as the game opens it: MainActivity starts GameActivity, whose
 * mi_others menu item starts the menu, and that intent builds the controller. create() stops after
 * onCreate so a test can check state before start; open() then runs start, postCreate, resume and
 * visible. Registration state decides which buttons are enabled and whether the feed overlay
 * appears. Tests cover the featured-app gallery with its wrap-around indicator, the market,
 * profile, feedback and join buttons, the feed overlay and its leaderboard, network failure and
 * the logs posted on close.
 */
package com.telsatia.lib.app;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.roadrush.activity.GameActivity;
import com.telsatia.roadrush.activity.MainActivity;
import com.telsatia.stub.PlatformServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main menu, opened from the game's menu (mi_others) as the player reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class YGMainMenuActivityTest {

	private PlatformServer server;
	private YGApplication app;
	private ActivityController<YGMainMenuActivity> controller;
	private YGMainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	private void open(int registrationState) {
		create(registrationState);
		controller.start().postCreate(null).resume().visible();
	}

	private void create(int registrationState) {
		app.getPlayer().setRegistrationState(registrationState);
		// The nickname set here later appears in the feedback mail's subject.
		app.getPlayer().setNickname("Racer");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameActivity game = Robolectric.buildActivity(GameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Clicking the game's mi_others item records the menu start, whose intent builds the
		// controller.
		shadowOf(game).clickMenuItem(R.id.mi_others);
		controller = Robolectric.buildActivity(YGMainMenuActivity.class, shadowOf(game).getNextStartedActivity());
		menu = controller.create().get();
	}

	private YGGallery gallery() {
		return (YGGallery) menu.findViewById(R.id.gal_game_gallery);
	}

	private void waitForGallery() {
		// The go button is enabled once the gallery has its apps, so its state marks the end of
		// loading.
		waitFor(() -> menu.findViewById(R.id.btn_go_button).isEnabled());
	}

	@Test
	public void galleryShowsTheFeaturedAppsOnceLoaded() {
		create(Player.REGISTERED);
		// Before start the gallery has not loaded, so go is still disabled.
		assertFalse(menu.findViewById(R.id.btn_go_button).isEnabled());
		controller.start().postCreate(null).resume().visible();
		waitForGallery();
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.grp_loading).getVisibility());
		YGGallery.GalleryAdapter adapter = (YGGallery.GalleryAdapter) gallery().getAdapter();
		// The adapter holds the 5 featured apps plus one extra item at each end, which is how the
		// gallery wraps; the indicator has one dot per real app.
		assertEquals(5 + 2, adapter.getCount());
		assertEquals(5, ((YGGalleryIndicator) menu.findViewById(R.id.gal_indicator)).getChildCount());
		ImageView icon = (ImageView) gallery().getSelectedView().findViewById(R.id.iv_app_icon);
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void galleryWrapsAtBothEndsAndTheIndicatorFollows() {
		open(Player.REGISTERED);
		waitForGallery();
		YGGalleryIndicator indicator = (YGGalleryIndicator) menu.findViewById(R.id.gal_indicator);
		// Selecting the extra item at 0 moves to position 5, the last real app, so dot 4 lights;
		// positions 1 to 5 map to dots 0 to 4.
		gallery().setSelection(0);
		waitFor(() -> gallery().getSelectedItemPosition() == 5 && indicator.getChildAt(4).isSelected());
		assertFalse(indicator.getChildAt(0).isSelected());

		// The extra item at 6 moves to position 1, the first real app, and dot 0.
		gallery().setSelection(6);
		waitFor(() -> gallery().getSelectedItemPosition() == 1 && indicator.getChildAt(0).isSelected());

		// Position 3 maps to dot 2, and the first dot is no longer selected.
		gallery().setSelection(3);
		waitFor(() -> indicator.getChildAt(2).isSelected() && !indicator.getChildAt(0).isSelected());
	}

	@Test
	public void goOpensTheMarketPageOfTheSelectedApp() {
		open(Player.REGISTERED);
		waitForGallery();
		// Position 2 is the second real app (dot 1); go opens that app's market page.
		gallery().setSelection(2);
		waitFor(() -> ((YGGalleryIndicator) menu.findViewById(R.id.gal_indicator)).getChildAt(1).isSelected());
		menu.findViewById(R.id.btn_go_button).performClick();
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsatia.puzzlepond", market.getDataString());
	}

	@Test
	public void registeredPlayerGetsProfileFriendsAndTheFeedOverlay() {
		open(Player.REGISTERED);
		assertTrue(menu.findViewById(R.id.btn_profile).isEnabled());
		assertTrue(menu.findViewById(R.id.btn_friend_list).isEnabled());
		// For a registered player the join button is INVISIBLE, and the feed overlay dialog is
		// already showing.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_join).getVisibility());
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof FeedOverlay && overlay.isShowing());
	}

	@Test
	public void unregisteredPlayerGetsTheJoinButtonToTheUserFlow() {
		open(Player.NOT_REGISTERED);
		assertFalse(menu.findViewById(R.id.btn_profile).isEnabled());
		assertFalse(menu.findViewById(R.id.btn_friend_list).isEnabled());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_join).getVisibility());
		menu.findViewById(R.id.btn_join).performClick();
		// peek leaves the recorded start in place so the following get can still read its request
		// code.
		Intent flow = shadowOf(menu).peekNextStartedActivityForResult().intent;
		assertEquals(YGNativeUserFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals(YGBaseActivity.REQUEST_CODE_USER_FLOW, shadowOf(menu).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void profileAndFeedbackButtons() {
		open(Player.REGISTERED);
		menu.findViewById(R.id.btn_profile).performClick();
		assertEquals(UserProfileActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.btn_feedback).performClick();
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@roadrush.example", mail.getDataString());
		// The subject carries the nickname set in create, and the body holds an app-and-version
		// line and an SDK line.
		assertEquals("Road Rush feedback from Racer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("App: Road Rush 1.0") && body.contains("SDK: "));
	}

	@Test
	public void closeAndBackFinishAndPostTheLogs() throws Exception {
		open(Player.REGISTERED);
		// The profile click is there only to produce the my_profile.click log entry.
		menu.findViewById(R.id.btn_profile).performClick();
		menu.findViewById(R.id.btn_close_button).performClick();
		assertTrue(menu.isFinishing());
		// Closing the menu also dismisses the feed overlay dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		int before = server.getLogs().length();
		controller.pause();
		waitFor(() -> server.getLogs().length() > before);
		String logs = server.getLogs().toString();
		for (String key : new String[] { "main_menu.start", "main_menu.my_profile.click", "main_menu.end" }) {
			assertTrue(key, logs.contains("\"" + key + "\""));
		}

		// A fresh menu checks that the back key likewise finishes it and dismisses the overlay.
		open(Player.REGISTERED);
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noNetworkShowsTheErrorAndTheNextStartLoadsAgain() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open(Player.REGISTERED);
		waitFor(() -> menu.findViewById(R.id.iv_network_error).getVisibility() == View.VISIBLE);
		// After a failed load the loading group is hidden and go stays disabled.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.grp_loading).getVisibility());
		assertFalse(menu.findViewById(R.id.btn_go_button).isEnabled());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Stopping and restarting the activity with the network back makes it load again, clearing
		// the error and filling the gallery.
		controller.pause().stop().restart();
		waitForGallery();
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.iv_network_error).getVisibility());
		assertNotNull(gallery().getAdapter());
	}

	@Test
	public void feedOverlayListsTheFeedsAndOpensTheLeaderboard() {
		open(Player.REGISTERED);
		FeedOverlay overlay = (FeedOverlay) ShadowDialog.getLatestDialog();
		ListView feeds = (ListView) overlay.findViewById(R.id.lv_feeds);
		// PlatformServer returns two feeds; the first names a user, a score and an app.
		assertEquals(2, feeds.getAdapter().getCount());
		View item = feeds.getAdapter().getView(0, null, feeds);
		assertEquals("Speedy scored 12800 in Road Rush", text(item, R.id.tv_feed_message));
		// Whole days since the fixed creation time the feed holds: elapsed milliseconds divided by
		// 86,400,000 with integer division.
		long days = (System.currentTimeMillis() - 1765843200000L) / (24 * 60 * 60 * 1000L);
		assertEquals(days + " days ago", text(item, R.id.tv_feed_time));
		ImageView photo = (ImageView) item.findViewById(R.id.iv_photo);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

		// Clicking the second feed keeps the feed list; clicking the first switches the overlay to
		// the leaderboard.
		feeds.performItemClick(feeds.getAdapter().getView(1, null, feeds), 1, 1);
		assertNotNull(overlay.findViewById(R.id.lv_feeds));
		feeds.performItemClick(item, 0, 0);
		ListView scores = (ListView) overlay.findViewById(R.id.lv_leader_board);
		assertEquals(3, scores.getAdapter().getCount());
		// Leaderboard rows read rank, name and score with two spaces before the score; the top row
		// is repeated in tv_score_global_top1.
		assertEquals("1. Speedy  12800", scores.getAdapter().getItem(0));
		assertEquals("Top score: 1. Speedy  12800", text(overlay.getWindow().getDecorView(), R.id.tv_score_global_top1));
		assertEquals("Score", overlay.findViewById(R.id.btn_type_score).getContentDescription());

		// The first back returns from the leaderboard to the feed list with the overlay still
		// showing; only the second dismisses it.
		overlay.onBackPressed();
		assertNotNull(overlay.findViewById(R.id.lv_feeds));
		assertTrue(overlay.isShowing());
		overlay.onBackPressed();
		assertFalse(overlay.isShowing());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
