package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.stub.GameRuntimeView;

/**
 * The game screen: shows the loading screen, then hosts the game runtime. Its menu opens the
 * main menu and the feed overlay; a share from the game is posted on Facebook through the
 * server.
 */
public abstract class YGAIRGameActivity extends Activity {

	protected int mLoadingScreenBG;
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;

	/**
	 * Sets the layout ids (mID_LAYOUT_*) of this app.
	 */
	protected abstract void setLayoutResourceIds();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutResourceIds();
		setContentView(mLoadingScreenBG);

		// The runtime replaces the loading screen once the screen is up.
		new Handler().post(new Runnable() {
			public void run() {
				startGame();
			}
		});
	}

	private void startGame() {
		GameRuntimeView game = new GameRuntimeView(this);
		game.setOnShareListener(new GameRuntimeView.OnShareListener() {
			public void onShare(String message) {
				onPostOnFacebook(new ContentsStatusEvent(message));
			}
		});
		setContentView(game);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_others) {
			startActivity(new Intent(this, YGMainMenuActivity.class));
			return true;
		} else if (item.getItemId() == R.id.mi_popup) {
			FeedOverlay overlay = new FeedOverlay(this);
			overlay.setLayoutResource(FeedOverlay.LAYOUT_SCREEN, mID_LAYOUT_FEED_SCREEN);
			overlay.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts what the event carries on Facebook through the server.
	 */
	protected void onPostOnFacebook(ContentsStatusEvent event) {
		((YGApplication) getApplication()).getRequestFactory()
				.createRequestPostOnFacebook(null, event.getMessage()).submit();
	}
}
