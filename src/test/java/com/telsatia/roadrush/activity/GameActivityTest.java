/*
 * Robolectric tests that reach the game through the launcher and check what a share does. launch
 * builds MainActivity, takes the intent it started and builds GameActivity from it; share clicks
 * the game view once the looper has run. Outcomes are read from the PlatformServer's Facebook post
 * list, which posts reach asynchronously. Each test therefore counts posts first and waits for the
 * count to grow. The player's registration state on the application, and whether a base activity
 * exists, decide whether a share posts at once or waits for the user flow.
 */
package com.telsatia.roadrush.activity;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.FeedOverlay;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGMainMenuActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.model.AppActionObject;
import com.telsatia.stub.GameRuntimeView;
import com.telsatia.stub.PlatformServer;

import org.json.JSONObject;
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
 * The app from its launcher: the base activity, the game screen, its menu and the share.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Tests compare against a count taken just before, and never assume this server's post list is
	 * empty.
	 */
	private PlatformServer server;
	private YGApplication app;
	/**
	 * Kept so that a test can destroy the launcher after launch.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	private GameActivity launch() {
		// setup runs create, start and resume, so both activities are fully up when launch
		// returns.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		Intent game = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(GameActivity.class, game).setup().get();
	}

	private void share(GameActivity game) {
		// Idling first lets the loading layout be replaced by the game view; without this, child 0
		// would be the loading layout and the click would share nothing.
		ShadowLooper.idleMainLooper();
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
	}

	private int posts() {
		return server.getFacebookPosts().length();
	}

	@Test
	public void startShowsTheLoadingScreenThenTheGameAndEndsWithIt() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Creating the launcher makes it the application's base activity.
		assertSame(main, app.getBaseActivity());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).create();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// The loading text is the first child of a layout that is itself the content's first
		// child.
		TextView loading = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("Loading...", loading.getText().toString());
		// The switch to the game view is posted to the main looper, so it only shows after idling.
		ShadowLooper.idleMainLooper();
		assertTrue(content.getChildAt(0) instanceof GameRuntimeView);

		// The game's result handed to the launcher makes the launcher finish too.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuOpensTheMainMenuAndTheFeedOverlay() {
		GameActivity game = launch();
		shadowOf(game).clickMenuItem(R.id.mi_others);
		assertEquals(YGMainMenuActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// mi_popup shows a FeedOverlay dialog over the game without starting any activity.
		shadowOf(game).clickMenuItem(R.id.mi_popup);
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof FeedOverlay);
		assertTrue(overlay.isShowing());
		assertNotNull(overlay.findViewById(R.id.lv_feeds));
	}

	@Test
	public void facebookPlayerPostsTheShareAtOnce() throws Exception {
		// Set before launch, so the game sees a Facebook-registered player from the start.
		app.getPlayer().setRegistrationState(Player.REGISTERED_FACEBOOK);
		GameActivity game = launch();
		int before = posts();
		share(game);
		// Posting is asynchronous, so this waits for exactly one new post.
		waitFor(() -> posts() == before + 1);
		JSONObject post = server.getFacebookPosts().getJSONObject(before);
		assertEquals("I finished run 1 in Road Rush!", post.getString("message"));
		assertEquals(101, post.getInt("app_id"));
		// No activity was started, so a Facebook player skips the user flow.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void otherPlayersPostTheHeldShareOnceTheUserFlowReturns() throws Exception {
		// Both non-Facebook states must route the share through the user flow, started with the
		// flow extra "nuf_fb".
		for (int state : new int[] { Player.NOT_REGISTERED, Player.REGISTERED }) {
			app.getPlayer().setRegistrationState(state);
			GameActivity game = launch();
			int before = posts();
			share(game);
			Intent flow = shadowOf(game).getNextStartedActivity();
			assertEquals(YGNativeUserFlowActivity.class.getName(), flow.getComponent().getClassName());
			assertEquals("nuf_fb", flow.getStringExtra(YGBaseActivity.EXTRA_FLOW));
			// The sleep and idle give a wrongly sent post time to arrive, so an unchanged count
			// shows that the share is held back, not merely slow.
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			assertEquals(before, posts());

			// Returning RESULT_OK from the flow releases the held share.
			shadowOf(game).receiveResult(flow, Activity.RESULT_OK, null);
			waitFor(() -> posts() == before + 1);
			// A second result on the user-flow request code must not post again; the count is
			// expected to stay at one more than before.
			game.onActivityResult(YGBaseActivity.REQUEST_CODE_USER_FLOW, Activity.RESULT_OK, null);
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			assertEquals(before + 1, posts());
		}
	}

	@Test
	public void withoutBaseActivityTheShareIsPostedAtOnce() {
		GameActivity game = launch();
		// Destroying the launcher clears the application's base activity, and without it the share
		// posts without opening the user flow.
		mainController.destroy();
		assertNull(app.getBaseActivity());
		int before = posts();
		share(game);
		waitFor(() -> posts() == before + 1);
	}

	@Test
	public void doActionStartsTheTypedActionsIntent() throws Exception {
		GameActivity game = launch();
		// doAction is called on the launcher but starts the intent from the game passed in; a
		// "market" action with a "goog" entry becomes ACTION_VIEW on that entry's data url.
		main.doAction(game, new AppActionObject(new JSONObject("{\"activity\":\"market\",\"markets\":"
				+ "[{\"market_type\":\"goog\",\"data\":{\"url\":\"market://details?id=x\"}}]}")));
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=x"), market.getData());

		// An action with an unknown activity type starts nothing and does not throw.
		main.doAction(game, new AppActionObject(new JSONObject("{\"activity\":\"unknown\"}")));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
