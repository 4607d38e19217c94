/*
 * Tests registration in YGNativeUserFlowActivity. openFlow builds MainActivity and GameActivity,
 * asks MainActivity.openUserFlow to start the flow from the game screen, checks that it was
 * started for result with REQUEST_CODE_USER_FLOW, and builds the flow from that intent. Each test
 * types a nickname and presses a button, then checks the result code and the application's
 * registration state. It then runs the application's onCreate again to show that the state was
 * kept.
 */
package com.telsatia.lib.app;

import static com.telsatia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.roadrush.activity.GameActivity;
import com.telsatia.roadrush.activity.MainActivity;
import com.telsatia.stub.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Registration, opened through the base activity as the game screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class YGNativeUserFlowActivityTest {

	private YGApplication app;

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		app = (YGApplication) RuntimeEnvironment.getApplication();
	}

	private YGNativeUserFlowActivity openFlow() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameActivity game = Robolectric.buildActivity(GameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		main.openUserFlow(game);
		// The main looper is idled before the started activity is read, so a start posted by
		// openUserFlow is recorded.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(game).peekNextStartedActivityForResult().intent;
		assertEquals(YGBaseActivity.REQUEST_CODE_USER_FLOW,
				shadowOf(game).getNextStartedActivityForResult().requestCode);
		return Robolectric.buildActivity(YGNativeUserFlowActivity.class, intent).setup().get();
	}

	private void join(YGNativeUserFlowActivity flow, String nickname, int button) {
		((EditText) flow.findViewById(R.id.et_nickname)).setText(nickname);
		flow.findViewById(button).performClick();
	}

	@Test
	public void joinRegistersAndSavesThePlayer() {
		YGNativeUserFlowActivity flow = openFlow();
		// The padded nickname is saved trimmed, as the later check for "Racer" shows.
		join(flow, " Racer ", R.id.btn_agree);
		waitFor(flow::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
		assertEquals(Player.REGISTERED, app.isRegisteredPlayer());
		int yid = app.getPlayer().getYoinkId();
		// The new yoink id comes from the server's registration reply and must be positive.
		assertTrue(yid > 0);

		app.onCreate();
		assertEquals(Player.REGISTERED, app.isRegisteredPlayer());
		assertEquals("Racer", app.getPlayer().getNickname());
		assertEquals(yid, app.getPlayer().getYoinkId());
	}

	@Test
	public void facebookRegistersWithFacebook() {
		YGNativeUserFlowActivity flow = openFlow();
		// A 16-character name, the upper limit, registered through btn_login_facebook gives
		// REGISTERED_FACEBOOK instead of REGISTERED.
		join(flow, "SixteenCharsLong", R.id.btn_login_facebook);
		waitFor(flow::isFinishing);
		assertEquals(Player.REGISTERED_FACEBOOK, app.isRegisteredPlayer());
		app.onCreate();
		assertEquals(Player.REGISTERED_FACEBOOK, app.isRegisteredPlayer());
	}

	@Test
	public void nicknameOutsideFourToSixteenIsRefused() throws Exception {
		YGNativeUserFlowActivity flow = openFlow();
		// "Ace" is 3 characters, "  Ace  " trims to 3 and "SeventeenCharsLng" is 17, so each press
		// only shows the error.
		for (String nickname : new String[] { "Ace", "  Ace  ", "SeventeenCharsLng" }) {
			join(flow, nickname, R.id.btn_agree);
			assertEquals(View.VISIBLE, flow.findViewById(R.id.iv_nickname_error).getVisibility());
		}
		// A short real sleep and a looper idle give any stray request time to finish, so the
		// not-finishing check means something.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertFalse(flow.isFinishing());
		assertEquals(Player.NOT_REGISTERED, app.isRegisteredPlayer());
	}

	@Test
	public void backLeavesThePlayerUnchanged() {
		YGNativeUserFlowActivity flow = openFlow();
		flow.onBackPressed();
		assertTrue(flow.isFinishing());
		// Back returns RESULT_CANCELED and sends no registration.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
		assertEquals(Player.NOT_REGISTERED, app.isRegisteredPlayer());
	}
}
