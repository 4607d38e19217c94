/*
 * Drives the app the way a user would and prints each screen as an indented view tree, instead of
 * asserting. Robolectric records the intents an activity starts but does not launch them, so each
 * screen is built by hand from its parent's recorded intent. Results are handed back with
 * receiveResult. The path runs from the launcher to the game, through a share that opens the user
 * flow, then to the main menu with its feed dialog, to the profile, and back out until the
 * launcher finishes. Work that happens asynchronously is awaited with waitFor on a visible sign
 * that it is done.
 */
package com.telsatia.roadrush;

import static com.telsatia.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGMainMenuActivity;
import com.telsatia.lib.app.UserProfileActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.roadrush.activity.GameActivity;
import com.telsatia.roadrush.activity.MainActivity;
import com.telsatia.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the server stand-in and the app's launcher under
 * Robolectric, builds each activity that it starts, and prints each screen's visible views. Its
 * name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoadRush {

	@Test
	public void launch() throws Exception {
		// start gives back the one running server, so its post list can already hold entries; that
		// is why the post count is read before the share.
		PlatformServer server = PlatformServer.start();
		YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent gameIntent = shadowOf(main).getNextStartedActivity();
		ActivityController<GameActivity> gameController = Robolectric.buildActivity(GameActivity.class, gameIntent);
		// Only create runs at first, so the loading screen can be printed before resume and the
		// looper replace it.
		GameActivity game = gameController.create().get();
		print("Game screen, loading", game);
		gameController.start().resume().visible();
		// Runs the queued main-thread tasks; after this the first child of the content is the game
		// view, as GameActivityTest checks.
		ShadowLooper.idleMainLooper();
		print("Game screen", game);

		System.out.println("\n>> tap the game: share a run");
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// For a player without Facebook registration, the share is expected to start the user flow
		// instead of posting.
		Intent flowIntent = shadowOf(game).getNextStartedActivity();
		YGNativeUserFlowActivity flow = Robolectric.buildActivity(YGNativeUserFlowActivity.class, flowIntent)
				.setup().get();
		print("User flow", flow);
		System.out.println("\n>> nickname \"Racer\", Join");
		((EditText) flow.findViewById(R.id.et_nickname)).setText("Racer");
		flow.findViewById(R.id.btn_agree).performClick();
		// Registration completes asynchronously, so waitFor polls until the flow activity finishes
		// itself.
		waitFor(flow::isFinishing);
		System.out.println("registered: yid " + app.getPlayer().getYoinkId() + ", state " + app.isRegisteredPlayer());
		// The index posts is where the new post will land, since it is read before the held share
		// is released.
		int posts = server.getFacebookPosts().length();
		// Hands the flow's result code to the game as if the flow had returned, which releases the
		// held share; it is posted asynchronously, hence the wait on the next line.
		shadowOf(game).receiveResult(flowIntent, shadowOf(flow).getResultCode(), null);
		waitFor(() -> server.getFacebookPosts().length() > posts);
		System.out.println("posted on Facebook: " + server.getFacebookPosts().optJSONObject(posts));

		System.out.println("\n>> menu: Other games");
		// The menu click is simulated through the shadow, and the main menu is built from the
		// intent that the click recorded.
		shadowOf(game).clickMenuItem(R.id.mi_others);
		YGMainMenuActivity menu = Robolectric.buildActivity(YGMainMenuActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		// Waits until the Go button is enabled, so the menu prints in its ready state.
		waitFor(() -> menu.findViewById(R.id.btn_go_button).isEnabled());
		print("Main menu", menu);
		// Prints the dialog that the menu shows over itself, as its own tree.
		printDialog();

		System.out.println("\n>> back: close the feeds; Go");
		// Back on that same dialog closes it before Go is tapped.
		ShadowDialog.getLatestDialog().onBackPressed();
		menu.findViewById(R.id.btn_go_button).performClick();
		// Prints the intent that Go started, or null if it started none.
		System.out.println("started: " + shadowOf(menu).getNextStartedActivity());

		System.out.println("\n>> Profile");
		menu.findViewById(R.id.btn_profile).performClick();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// Same readiness wait as for the menu, this time on the market button.
		waitFor(() -> profile.findViewById(R.id.btn_market).isEnabled());
		print("User profile", profile);
		System.out.println("\n>> Close, Close");
		profile.findViewById(R.id.btn_close).performClick();
		menu.findViewById(R.id.btn_close_button).performClick();
		// Close on each screen is expected to finish it; both flags show whether it did.
		System.out.println("profile finishing: " + profile.isFinishing() + ", main menu finishing: " + menu.isFinishing());

		System.out.println("\n>> game ends");
		game.finish();
		// Hands the game's result to the launcher by hand, which is expected to finish it as well.
		shadowOf(main).receiveResult(gameIntent, Activity.RESULT_OK, null);
		System.out.println("launcher finishing: " + main.isFinishing());
	}

	/**
	 * Prints only a dialog that is still showing; getLatestDialog returns null when no dialog has
	 * been shown.
	 */
	private static void printDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print("  over it, " + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Prints from the content frame, so window decor and the action bar are left out.
	 */
	private static void print(String title, Activity activity) {
		print(title + " (" + activity.getClass().getSimpleName() + ")",
				activity.findViewById(android.R.id.content));
	}

	private static void print(String title, View root) {
		System.out.println("\n== " + title + " ==");
		print(root, "");
	}

	/**
	 * Depth-first printer that indents each level by two more spaces.
	 */
	private static void print(View view, String indent) {
		// Skips hidden views, and views that have been laid out at zero width or height, together
		// with their subtrees; views not laid out yet are printed, because their size is not yet
		// known.
		if (view.getVisibility() != View.VISIBLE || (view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0))) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Only views with a positive id are named by their resource entry; others print just their
		// class.
		if (view.getId() != View.NO_ID && view.getId() > 0) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		// Empty text is left out, so views without text don't print empty quotes.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (!view.isEnabled()) {
			line.append(" (disabled)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
